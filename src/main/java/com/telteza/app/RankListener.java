/*
 * Forwards each scroll change unchanged to RankActivity's bottom-scroll handler. Async results go
 * to one of three handlers, cast to the type that handler expects.
 */
package com.telteza.app;

// Scroll and async-result callbacks for RankActivity; action selects the result handler.
public final class RankListener implements androidx.core.widget.NestedScrollView.OnScrollChangeListener, Async.Then {

    public final int action;
    public final RankActivity activity;

    public RankListener(RankActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onScrollChange(androidx.core.widget.NestedScrollView v, int sx, int sy, int oldSx, int oldSy) {
        RankActivity.onScrollBottom(activity, v, sx, sy, oldSx, oldSy);
    }

    @Override
    public void run(Object arg0) {
        // Code 1 goes to the load-more failure handler and code 2 to the page-loaded handler.
        // Every other value, 0 included, treats the argument as an Exception from the first load.
        switch (action) {
            default: RankActivity.loadFailed(activity, (Exception) arg0); break;
            case 1: RankActivity.loadMoreFailed(activity, (Exception) arg0); break;
            case 2: RankActivity.loadDone(activity, (Api.MoviePage) arg0); break;
        }
    }
}
