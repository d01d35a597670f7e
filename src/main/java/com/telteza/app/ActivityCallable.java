/*
 * Wraps one of three activity calls as a Callable so it can run off the main thread; kind picks
 * the call, and the activity and argument are cast to the types that call needs.
 */
package com.telteza.app;

import android.app.Activity;

import com.telteza.app.model.Movie;

import java.util.concurrent.Callable;

public final class ActivityCallable implements Callable {
    public final int kind;
    public final Object argument;
    public final Activity activity;

    public ActivityCallable(Activity a, Object arg, int k) {
        kind = k;
        activity = a;
        argument = arg;
    }

    @Override
    public final Object call() throws Exception {
        // Kinds 1 and 0 are matched exactly, and every other value falls through to the
        // ShortVideoActivity URL call.
        switch (kind) {
        case 1:
            return ShortVideoActivity.fetchRelated((ShortVideoActivity) activity, (Movie) argument);
        case 0:
            return PlayerActivity.resolvePlayUrlStatic((PlayerActivity) activity, (String) argument);
        default:
            return ShortVideoActivity.resolveUrl((ShortVideoActivity) activity, (String) argument);
        }
    }
}
