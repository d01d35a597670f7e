/*
 * A background task that fetches one page by index. Kind 0 loads rank movies and any other kind
 * loads a hot-word page; the result comes back as an untyped Object.
 */
package com.telteza.app;

import java.util.concurrent.Callable;

public final class ItemCallable implements Callable {

    public final int kind;
    public final int index;

    public ItemCallable(int index, int kind) {
        this.kind = kind;
        this.index = index;
    }

    @Override
    public final Object call() throws Exception {
        switch (kind) {
            case 0:  return RankActivity.fetchMovies(index);
            default: return SearchActivity.fetchHotPage(index);
        }
    }
}
