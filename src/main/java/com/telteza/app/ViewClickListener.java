/*
 * Routes a click by mode, casting the stored target: 0 treats it as a Dialog, 1 as a
 * ShortVideoActivity, and any other value as a SplashActivity. The target must match its mode, or
 * the cast throws ClassCastException when the view is clicked.
 */
package com.telteza.app;

import android.app.Dialog;
import android.view.View;

/** Dispatches clicks to ShortVideoActivity or SplashActivity by mode. */
public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ViewClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: ShortVideoActivity.dismissDialog((Dialog) target, view); return;
            case 1: ShortVideoActivity.requestFinish((ShortVideoActivity) target, view); return;
            default: SplashActivity.onRootClick((SplashActivity) target, view); return;
        }
    }
}
