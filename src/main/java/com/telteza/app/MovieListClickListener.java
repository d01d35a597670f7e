/*
 * Maps clicks on MovieListActivity views to the back, search or rank handler by the action code
 * supplied at construction.
 */
package com.telteza.app;

import android.view.View;

public final class MovieListClickListener implements View.OnClickListener {
    public final int action;
    public final MovieListActivity activity;

    public MovieListClickListener(MovieListActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Any code besides 0 and 1 goes to the rank handler.
        switch (action) {
            case 0:
                MovieListActivity.onBackClick(activity, view);
                break;
            case 1:
                MovieListActivity.onSearchClick(activity, view);
                break;
            default:
                MovieListActivity.onRankClick(activity, view);
                break;
        }
    }
}
