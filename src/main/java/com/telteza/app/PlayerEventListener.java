/*
 * One object serves several PlayerActivity listener roles, forwarding episode, source, movie,
 * device and scroll events to its static methods; kind matters only in run.
 */
package com.telteza.app;

import androidx.core.widget.NestedScrollView;

import com.telteza.app.model.Movie;

import java.util.List;

public final class PlayerEventListener implements EpisodeAdapter.OnEp, Async.Then, Util.OnChip, MovieAdapter.OnMovie, DlnaCast.Cb, NestedScrollView.OnScrollChangeListener {
    public final int kind;
    public final PlayerActivity player;
    public PlayerEventListener(PlayerActivity a, int k) { kind = k; player = a; }

    @Override public void onScrollChange(NestedScrollView v, int x, int y, int ox, int oy) {
        PlayerActivity.onListScrolledStatic(player, v, x, y, ox, oy);
    }
    @Override public void on(int i) {
        PlayerActivity.playEpisodeAtStatic(player, i);
    }
    /**
     * Kind 1 treats the value as the resolved URL String, and every other kind passes it as an
     * Exception to onRelatedFailedStatic, so the kind must match what the caller delivers.
     */
    @Override public void run(final Object value) {
        switch (kind) {
        case 1:
            PlayerActivity.onResolvedUrlStatic(player, (String) value);
            return;
        default:
            PlayerActivity.onRelatedFailedStatic(player, (Exception) value);
            return;
        }
    }
    @Override public void on(int i, String v) {
        PlayerActivity.onSourceChosenStatic(player, i, v);
    }
    @Override public void on(Movie m) {
        PlayerActivity.playChosenMovieStatic(player, m);
    }
    @Override public void on(List devices) { PlayerActivity.postDevicesToUiStatic(player, devices); }
}
