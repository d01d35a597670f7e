package com.telteza.app;

import android.view.View;

// Routes a click on a RankActivity view to the handler chosen by action.
public final class RankClickListener implements View.OnClickListener {

    public final int action;
    public final RankActivity activity;

    public RankClickListener(RankActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Any action other than 0 or 1 opens the search handler.
        switch (action) {
            case 0:  RankActivity.closeOnClick(activity, view); break;
            case 1:  RankActivity.closeFromTab(activity, view); break;
            default: RankActivity.searchClick(activity, view); break;
        }
    }
}
