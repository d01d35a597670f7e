/*
 * Adapts four callback interfaces into one object that forwards each event to a static activity
 * handler, casting the stored target and arg to the types that handler expects. Only run(Object)
 * looks at kind; the other three methods always call the same handler, so a mismatched target or
 * arg fails with ClassCastException when the event arrives.
 */
package com.telteza.app;

import android.app.Dialog;

import com.telteza.app.model.Movie;

import java.util.List;

/**
 * 按 kind 把回调分派到各 Activity。
 */
public final class ActivityCallback implements Util.OnPick, Async.Then, Util.OnChip, MovieAdapter.OnMovie {
    public final int kind;
    public final Object target;
    public final Object arg;

    public ActivityCallback(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void on(int i) {
        MovieListActivity.onSubSelected((MovieListActivity) target, (List) arg, i);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run(Object p) {
        // Kind 1 goes to the player failure handler; every other value, including 0, fills related
        // items on the short video screen.
        switch (kind) {
            case 1:
                PlayerActivity.onResolveFailedStatic((PlayerActivity) target, (String) arg, (Exception) p);
                return;
            default:
                ShortVideoActivity.fillRelated((Movie) target, (MovieAdapter) arg, (Api.MoviePage) p);
                return;
        }
    }

    @Override
    public void on(int i, String s) {
        PlayerActivity.castToDeviceStatic((PlayerActivity) target, (List) arg, i, s);
    }

    @Override
    public void on(Movie m) {
        ShortVideoActivity.playMovieFromSheet((ShortVideoActivity) target, (Dialog) arg, m);
    }
}
