/*
 * Runnable holding an activity and a view that calls ShortVideoActivity.requestPulse for action 0
 * and requestPulseTick for any other action, passing both on.
 */
package com.telteza.app;

import android.view.View;

public final class ShortVideoViewTask implements Runnable {
    public final int action;
    public final ShortVideoActivity activity;
    public final View view;

    public ShortVideoViewTask(ShortVideoActivity activity, View view, int action) {
        this.action = action;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ShortVideoActivity.requestPulse(activity, view);
                return;
            default:
                ShortVideoActivity.requestPulseTick(activity, view);
                return;
        }
    }
}
