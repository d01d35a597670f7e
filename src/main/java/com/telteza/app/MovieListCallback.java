/*
 * Lets one MovieListActivity object answer movie-tap, pick, async-result and swipe-to-refresh
 * callbacks, forwarding each to a static activity method. The kind passed at construction decides
 * which handler and cast apply to an async result.
 */
package com.telteza.app;

import com.telteza.app.model.Movie;

import java.util.List;

public final class MovieListCallback implements MovieAdapter.OnMovie, Util.OnPick, Async.Then, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
    public final int kind;
    public final MovieListActivity activity;

    public MovieListCallback(MovieListActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        MovieListActivity.triggerReload(this.activity);
    }

    /**
     * The picked index is handed on as a sort option position.
     */
    @Override
    public void on(int position) {
        MovieListActivity.onSortSelected(this.activity, position);
    }

    /**
     * Kind 2 expects an Api.MoviePage, kinds 3 and 4 an Exception from reload or load-more, and
     * every other kind a List for onCatsLoaded; a payload that does not match its kind throws on
     * the cast.
     */
    @Override
    public void run(Object object) {
        switch (this.kind) {
            case 2:
                MovieListActivity.onReloadSuccess(this.activity, (Api.MoviePage) object);
                break;
            case 3:
                MovieListActivity.onReloadError(this.activity, (Exception) object);
                break;
            case 4:
                MovieListActivity.onLoadMoreError(this.activity, (Exception) object);
                break;
            default:
                MovieListActivity.onCatsLoaded(this.activity, (List) object);
                break;
        }
    }

    @Override
    public void on(Movie movie) {
        MovieListActivity.onMovieClick(this.activity, movie);
    }
}
