/*
 * Does no work itself: each callback passes the bound activity and its own arguments to a static
 * SearchActivity method. One instance can therefore be registered with article and movie adapters,
 * a scroll view and an async call at once.
 */
package com.telteza.app;

import com.telteza.app.model.Article;
import com.telteza.app.model.Movie;

/** Item, scroll and async-result callbacks for {@code SearchActivity};
 * {@code action} selects the result handler in {@link #run(Object)}. */
public final class SearchListener implements Async.Then, MovieAdapter.OnMovie, ArticleAdapter.OnArticle, androidx.core.widget.NestedScrollView.OnScrollChangeListener {

    public final int action;
    public final SearchActivity activity;

    public SearchListener(SearchActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    // ArticleAdapter.OnArticle.on(Article)
    @Override public void on(Article article) {
        SearchActivity.onArticleClicked(activity, article);
    }

    // MovieAdapter.OnMovie.on(Movie)
    @Override public void on(Movie item) {
        SearchActivity.onMovieClicked(activity, item);
    }

    @Override
    public void onScrollChange(androidx.core.widget.NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        SearchActivity.onScrollChanged(activity, v, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    @Override
    public void run(Object arg0) {
        // Only code 0 carries a success value, a movie page of hot words. Codes 1 and 2, and every
        // other value, pass an Exception to the result, article and hot-word load-more error
        // handlers.
        switch (action) {
            case 0: SearchActivity.onHotWordsPage(activity, (Api.MoviePage) arg0); break;
            case 1: SearchActivity.onResultError(activity, (Exception) arg0); break;
            case 2: SearchActivity.onArticleError(activity, (Exception) arg0); break;
            default: SearchActivity.onHotMoreError(activity, (Exception) arg0); break;
        }
    }
}
