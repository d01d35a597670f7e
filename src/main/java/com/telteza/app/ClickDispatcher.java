/*
 * Sends a view click to one of twelve static handlers on other classes, picked by an integer code
 * fixed at construction. The handler receives the target as its owner, the argument as the clicked
 * item, and the view. Both target and argument are cast to the types that handler expects, so a
 * code paired with the wrong objects fails with a ClassCastException only when the click happens.
 */
package com.telteza.app;

import android.view.View;

import com.telteza.app.model.Article;
import com.telteza.app.model.Movie;

public final class ClickDispatcher implements View.OnClickListener {

    // action selects the handler; target is its owner and argument the clicked item.

    public final int action;
    public final Object target;
    public final Object argument;

    public ClickDispatcher(Object target, Object argument, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View v) {
        // Codes 0 to 10 are matched one by one. Every other value, negatives included, falls to
        // the hot-word handler, which casts the argument to Movie.
        switch (action) {
            case 0: RankActivity.CarouselAdapter.playItem((RankActivity.CarouselAdapter) target, (Movie) argument, v); break;
            case 1: ArticleAdapter.handleItemClick((ArticleAdapter) target, (Article) argument, v); break;
            case 2: ArticleDetailActivity.onDownloadClick((ArticleDetailActivity) target, (Article.Download) argument, v); break;
            case 3: ArticleGridAdapter.onItemClicked((ArticleGridAdapter) target, (Article) argument, v); break;
            case 4: ArticleListActivity.onArticleClick((ArticleListActivity) target, (Article) argument, v); break;
            case 5: MainActivity.onWfArticleClick((MainActivity) target, (Article) argument, v); break;
            case 6: MainActivity.onWfMovieClick((MainActivity) target, (Movie) argument, v); break;
            case 7: MovieAdapter.onItemClick((MovieAdapter) target, (Movie) argument, v); break;
            // Code 8 expects an array of Movie and code 9 a String, unlike the single-item cases
            // around them.
            case 8: RankActivity.playFeatured((RankActivity) target, (Movie[]) argument, v); break;
            case 9: RankActivity.searchHot((RankActivity) target, (String) argument, v); break;
            case 10: RankActivity.playGridCard((RankActivity) target, (Movie) argument, v); break;
            default: SearchActivity.onHotWordClick((SearchActivity) target, (Movie) argument, v);
        }
    }
}
