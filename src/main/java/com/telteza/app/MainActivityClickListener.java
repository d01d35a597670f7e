/*
 * Routes a click on a MainActivity view to one of seven static MainActivity handlers. The action
 * code fixed at construction picks the handler, so one class can serve as the click listener for
 * many different views.
 */
package com.telteza.app;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 5 each map to a fixed handler; any other value, including negatives, falls
        // through to the carousel handler.
        switch (action) {
            case 0:
                MainActivity.openMovieList(activity, view);
                break;
            case 1:
                MainActivity.openFilter(activity, view);
                break;
            case 2:
                MainActivity.openArticleList(activity, view);
                break;
            case 3:
                MainActivity.openSearch(activity, view);
                break;
            case 4:
                MainActivity.onHeroCardClick(activity, view);
                break;
            case 5:
                MainActivity.onBannerClick(activity, view);
                break;
            default:
                MainActivity.onCarouselClick(activity, view);
                break;
        }
    }
}
