/*
 * Runnable that forwards its activity to one of four static ShortVideoActivity methods chosen by
 * the action code: 0 requestPlayPending, 1 requestPrepareNext, 2 requestReleaseExcept, and any
 * other value requestPagerSetup.
 */
package com.telteza.app;

public final class ShortVideoTask implements Runnable {
    public final int action;
    public final ShortVideoActivity activity;

    public ShortVideoTask(ShortVideoActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ShortVideoActivity.requestPlayPending(activity);
                return;
            case 1:
                ShortVideoActivity.requestPrepareNext(activity);
                return;
            case 2:
                ShortVideoActivity.requestReleaseExcept(activity);
                return;
            default:
                ShortVideoActivity.requestPagerSetup(activity);
                return;
        }
    }
}
