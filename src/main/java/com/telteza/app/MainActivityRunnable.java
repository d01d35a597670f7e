/*
 * When run, moves MainActivity's carousel or banner to the stored position value; the action code
 * chooses which of the two.
 */
package com.telteza.app;

public final class MainActivityRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final int value;

    public MainActivityRunnable(MainActivity activity, int value, int action) {
        this.action = action;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        // Action 0 selects the carousel; every other action, not only 1, selects the banner.
        if (this.action != 0) {
            MainActivity.showBannerAt(this.activity, this.value);
        } else {
            MainActivity.showCarouselAt(this.activity, this.value);
        }
    }
}
