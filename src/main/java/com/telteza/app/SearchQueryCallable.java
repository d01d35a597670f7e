/*
 * A background task that fetches one page for the stored query and index. Kind 0 returns an
 * article page and any other kind a search-result page, both as an untyped Object.
 */
package com.telteza.app;

import java.util.concurrent.Callable;

public final class SearchQueryCallable implements Callable {

    public final int kind;
    public final String query;
    public final int index;

    public SearchQueryCallable(int index, int kind, String query) {
        this.kind = kind;
        this.query = query;
        this.index = index;
    }

    @Override
    public final Object call() throws Exception {
        switch (kind) {
            case 0: return SearchActivity.fetchArticlePage(index, query);
            default: return SearchActivity.fetchResultPage(index, query);
        }
    }
}
