/*
 * Sends clicks on MovieDetailActivity views to the back, expand, play or source-picker handler,
 * according to the action code given when the listener is created.
 */
package com.telteza.app;

import android.view.View;

public final class MovieDetailClickListener implements View.OnClickListener {
    public final int action;
    public final MovieDetailActivity activity;

    public MovieDetailClickListener(MovieDetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Any code other than 0, 1 or 2 opens the source picker.
        switch (action) {
            case 0:
                MovieDetailActivity.onBackClick(activity, view);
                break;
            case 1:
                MovieDetailActivity.onExpandClick(activity, view);
                break;
            case 2:
                MovieDetailActivity.onPlayClick(activity, view);
                break;
            default:
                MovieDetailActivity.showSourcePicker(activity, view);
                break;
        }
    }
}
