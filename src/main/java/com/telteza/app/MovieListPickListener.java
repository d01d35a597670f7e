/*
 * Handles filter picks for MovieListActivity. The action code decides whether the chosen index
 * applies to category, area, tag or year, and the list stored at construction is passed along with
 * it.
 */
package com.telteza.app;

import java.util.ArrayList;

public final class MovieListPickListener implements Util.OnPick {
    public final int action;
    public final MovieListActivity activity;
    /**
     * The constructor stores the caller's list reference as is, and every handler receives that
     * same object.
     */
    public final ArrayList movies;

    public MovieListPickListener(MovieListActivity activity, ArrayList movies, int action) {
        this.action = action;
        this.activity = activity;
        this.movies = movies;
    }

    @Override
    public final void on(int index) {
        // Codes other than 0, 1 and 2 select the year handler.
        switch (action) {
            case 0:
                MovieListActivity.onCategorySelected(this.activity, this.movies, index);
                break;
            case 1:
                MovieListActivity.onAreaSelected(this.activity, this.movies, index);
                break;
            case 2:
                MovieListActivity.onTagSelected(this.activity, this.movies, index);
                break;
            default:
                MovieListActivity.onYearSelected(this.activity, this.movies, index);
                break;
        }
    }
}
