/*
 * Lets one object act as the chip, episode and async-result callback for MovieDetailActivity,
 * forwarding each interface call to a static activity method; kind only matters for async results.
 */
package com.telteza.app;

import com.telteza.app.model.Movie;

public final class MovieDetailCallback implements Util.OnChip, EpisodeAdapter.OnEp, Async.Then {
    public final int kind;
    public final MovieDetailActivity detail;

    public MovieDetailCallback(MovieDetailActivity detail, int kind) {
        this.kind = kind;
        this.detail = detail;
    }

    @Override
    public void on(int index) {
        MovieDetailActivity.playEpisodeAt(this.detail, index);
    }

    @Override
    public void run(Object object) {
        // Kind 2 treats the result as a loaded Movie; any other kind casts it to Exception, so a
        // payload that does not match its kind throws ClassCastException.
        if (this.kind != 2) {
            MovieDetailActivity.onLoadError(this.detail, (Exception) object);
        } else {
            MovieDetailActivity.onMovieLoaded(this.detail, (Movie) object);
        }
    }

    @Override
    public void on(int index, String sourceName) {
        MovieDetailActivity.onSourceSelected(this.detail, index, sourceName);
    }
}
