/*
 * Hands a finished search page to SearchActivity together with the index given at creation, so the
 * handler knows which request this page answers.
 */
package com.telteza.app;

public final class SearchPageCallback implements Async.Then {

    public final int kind;
    public final SearchActivity activity;
    public final int index;

    public SearchPageCallback(SearchActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run(Object arg0) {
        // Kind 0 expects an article page. Kind 1 and every other value expect a movie page, for
        // search results and more hot words respectively.
        switch (kind) {
            case 0: SearchActivity.onArticlePage(activity, index, (Api.ArticlePage) arg0); break;
            case 1: SearchActivity.onResultPage(activity, index, (Api.MoviePage) arg0); break;
            default: SearchActivity.onHotMorePage(activity, index, (Api.MoviePage) arg0); break;
        }
    }
}
