/*
 * Routes an async result to ShortVideoActivity by mode, casting arg to match the mode: 0 takes
 * Api.MoviePage for appendMovies, 1 and other values take an Exception, and 2 takes a String for
 * applyCategory. Passing the wrong type for a mode throws ClassCastException.
 */
package com.telteza.app;

/** Dispatches async results to ShortVideoActivity by mode. */
public final class ShortVideoCallback implements Async.Then {
    public final int mode;
    public final ShortVideoActivity activity;

    public ShortVideoCallback(ShortVideoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public final void run(Object arg) {
        switch (mode) {
            case 0: ShortVideoActivity.appendMovies(activity, (Api.MoviePage) arg); return;
            case 1: ShortVideoActivity.handleLoadMoreError(activity, (Exception) arg); return;
            case 2: ShortVideoActivity.applyCategory(activity, (String) arg); return;
            default: ShortVideoActivity.showLoadFirstError(activity, (Exception) arg); return;
        }
    }
}
