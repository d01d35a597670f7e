/*
 * Routes a click to SearchActivity's static handlers by mode: 0 goes to onBackClick and any other
 * value to onSearchClick, with the stored activity and the clicked view.
 */
package com.telteza.app;

import android.view.View;

/** Dispatches clicks to SearchActivity by mode. */
public final class SearchClickListener implements View.OnClickListener {
    public final int mode;
    public final SearchActivity activity;

    public SearchClickListener(SearchActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: SearchActivity.onBackClick(activity, view); return;
            default: SearchActivity.onSearchClick(activity, view); return;
        }
    }
}
