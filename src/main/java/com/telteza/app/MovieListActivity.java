/*
 * Shows a paged three-column grid of movies, filtered by channel, subcategory, area, type, year
 * and sort order. The filter choices live in string fields, and rebuildFilterRows redraws every
 * filter row from the category list and the facet lists. Each selection updates its field, redraws
 * the rows and calls reload. reload fetches page 1 under a new generation number, and scrolling
 * near the end calls loadMore for the next page. Replies whose generation is out of date are
 * dropped, and each successful reload also refreshes the facet options through fillFacets.
 */
package com.telteza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telteza.app.model.Category;
import com.telteza.app.model.Movie;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** 电影分类筛选页：频道 → 栏目 → 地区/类型/年份/排序，上滑加载更多。 */
public class MovieListActivity extends Activity {
    private RecyclerView rv;
    private SwipeRefreshLayout refresh;
    private MovieAdapter adapter;
    private LinearLayout filterRows;

    /**
     * Holds top-level categories and their children together, linked by parentId; it is filled by
     * loadCats.
     */
    private List<Category> allCats = new ArrayList<>();
    /**
     * An empty string means "全部" (no filter), and the same holds for sub, area, year and tag.
     */
    private String category = "";
    private String sub = "";
    private String area = "";
    private String year = "";
    private String tag = "";
    /**
     * One of "time", "views" or "rating", matching indexes 0, 1 and 2 of the sort row.
     */
    private String sort = "time";
    /**
     * page is the last page loaded, and total is the item count reported by the latest reply.
     */
    private int page = 1;
    private int total = 0;
    /**
     * While true, the scroll listener starts no further loadMore, so pages are requested one at a
     * time.
     */
    private boolean loading = false;
    /** Bumped by each reload, so replies to requests made before it are dropped. */
    private int loadGen = 0;
    /**
     * These lists are empty until the first page reply arrives, so the area and year rows start
     * with only "全部".
     */
    private List<String> facetAreas = new ArrayList<>();
    private List<String> facetYears = new ArrayList<>();
    private List<String> facetTags = new ArrayList<>();

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_movie_list);
        rv = findViewById(R.id.rv);
        refresh = findViewById(R.id.refresh);
        filterRows = findViewById(R.id.filterRows);

        String preset = getIntent().getStringExtra("category");
        if (preset != null && !preset.isEmpty()) category = preset;

        // Tapping a movie hands it to Util.play instead of opening a detail screen here.
        adapter = new MovieAdapter(m -> Util.play(this, m));
        GridLayoutManager lm = new GridLayoutManager(this, 3);
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);

        refresh.setColorSchemeColors(getColor(R.color.brand));
        refresh.setOnRefreshListener(this::reload);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) {
                // Only downward scrolls count, and only while no request is in flight.
                if (dy <= 0 || loading) return;
                // The next page loads when the last visible item is within 6 of the end and fewer
                // items are shown than total. For example, 30 items, total 100 and last visible 24
                // gives 24 >= 24, so loadMore runs.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 6 && adapter.getItemCount() < total) loadMore();
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSearch).setOnClickListener(v ->
                startActivity(new Intent(this, SearchActivity.class)));
        findViewById(R.id.tabRank).setOnClickListener(v ->
                startActivity(new Intent(this, RankActivity.class)));

        Util.bottomNav(this, getWindow().getDecorView().findViewById(android.R.id.content), "movie");

        // Categories and the first page load at the same time. The filter rows are drawn when
        // categories arrive and again whenever the facets change.
        loadCats();
        reload();
    }

    /**
     * These static entry points forward to the activity's own methods, mirroring the listeners set
     * in onCreate and loadCats.
     */
    public static void onBackClick(MovieListActivity a, View v) { a.finish(); }
    public static void onSearchClick(MovieListActivity a, View v) { a.startActivity(new Intent(a, SearchActivity.class)); }
    public static void onRankClick(MovieListActivity a, View v) { a.startActivity(new Intent(a, RankActivity.class)); }
    public static void onMovieClick(MovieListActivity a, Movie m) { Util.play(a, m); }
    public static void onCatsLoaded(MovieListActivity a, List<Category> list) { a.allCats = list; a.rebuildFilterRows(); }

    private void loadCats() {
        // Errors are ignored, so the channel row keeps only "全部" until a category list arrives.
        Async.io(Api::categories, list -> { allCats = list; rebuildFilterRows(); }, e -> { });
    }

    private List<Category> topCats() {
        List<Category> top = new ArrayList<>();
        for (Category c : allCats)
            if (!"art".equals(c.type) && c.parentId == 0 && c.movieCount > 0) top.add(c);
        return top;
    }

    private void rebuildFilterRows() {
        // The rows are rebuilt from scratch each time, and each row's listener captures the label
        // list built in this call.
        filterRows.removeAllViews();
        List<Category> top = topCats();

        List<String> catLabels = new ArrayList<>();
        catLabels.add("全部");
        for (Category c : top) catLabels.add(c.name);
        int ci = 0;
        // Label i+1 corresponds to top.get(i) because "全部" sits at 0; an unknown category leaves
        // the selection at 0.
        for (int i = 0; i < top.size(); i++) if (top.get(i).name.equals(category)) ci = i + 1;
        Util.filterRow(this, filterRows, "频道", catLabels, ci, i -> {
            // Changing the channel clears sub, since the old subcategory belongs to the previous
            // channel.
            category = (i == 0) ? "" : catLabels.get(i); sub = ""; rebuildFilterRows(); reload();
        });

        List<String> subs = subNames();
        if (!subs.isEmpty()) {
            subs.add(0, "全部");
            int si = 0;
            // The loop starts at 1, so an empty sub keeps the selection on "全部".
            for (int i = 1; i < subs.size(); i++) if (subs.get(i).equals(sub)) si = i;
            Util.filterRow(this, filterRows, "栏目", subs, si, i -> {
                sub = (i == 0) ? "" : subs.get(i); rebuildFilterRows(); reload();
            });
        }

        List<String> areas = new ArrayList<>(facetAreas);
        areas.add(0, "全部");
        // indexOf returns -1 for a value that is no longer offered, and that case falls back to
        // "全部".
        int ai = areas.indexOf(area); if (ai < 0) ai = 0;
        Util.filterRow(this, filterRows, "地区", areas, ai, i -> {
            area = (i == 0) ? "" : areas.get(i); rebuildFilterRows(); reload();
        });

        // The type row appears only when the facets include tags, while the area and year rows are
        // always shown.
        if (!facetTags.isEmpty()) {
            List<String> tags = new ArrayList<>(facetTags);
            tags.add(0, "全部");
            int ti = tags.indexOf(tag); if (ti < 0) ti = 0;
            Util.filterRow(this, filterRows, "类型", tags, ti, i -> {
                tag = (i == 0) ? "" : tags.get(i); rebuildFilterRows(); reload();
            });
        }

        List<String> years = new ArrayList<>(facetYears);
        years.add(0, "全部");
        int yi = years.indexOf(year); if (yi < 0) yi = 0;
        Util.filterRow(this, filterRows, "年份", years, yi, i -> {
            year = (i == 0) ? "" : years.get(i); rebuildFilterRows(); reload();
        });

        List<String> sorts = new ArrayList<>();
        sorts.add("最近更新"); sorts.add("人气最高"); sorts.add("评分最高");
        int si2 = "views".equals(sort) ? 1 : "rating".equals(sort) ? 2 : 0;
        Util.filterRow(this, filterRows, "排序", sorts, si2, i -> {
            sort = (i == 1) ? "views" : (i == 2) ? "rating" : "time"; rebuildFilterRows(); reload();
        });
    }

    /**
     * These static handlers repeat the row listeners above, so changes to the filter logic belong
     * in both places.
     */
    public static void onCategorySelected(MovieListActivity a, List<String> labels, int i) { a.category = (i == 0) ? "" : labels.get(i); a.sub = ""; a.rebuildFilterRows(); a.reload(); }
    public static void onSubSelected(MovieListActivity a, List<String> subs, int i) { a.sub = (i == 0) ? "" : subs.get(i); a.rebuildFilterRows(); a.reload(); }
    public static void onAreaSelected(MovieListActivity a, List<String> areas, int i) { a.area = (i == 0) ? "" : areas.get(i); a.rebuildFilterRows(); a.reload(); }
    public static void onTagSelected(MovieListActivity a, List<String> tags, int i) { a.tag = (i == 0) ? "" : tags.get(i); a.rebuildFilterRows(); a.reload(); }
    public static void onYearSelected(MovieListActivity a, List<String> years, int i) { a.year = (i == 0) ? "" : years.get(i); a.rebuildFilterRows(); a.reload(); }
    public static void onSortSelected(MovieListActivity a, int i) { a.sort = (i == 1) ? "views" : (i == 2) ? "rating" : "time"; a.rebuildFilterRows(); a.reload(); }

    /**
     * This collects the names of children that have movies, under the selected channel or under
     * every top channel when none is chosen. LinkedHashSet keeps the first order seen and merges
     * names that repeat across channels.
     */
    private List<String> subNames() {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (Category c : topCats()) {
            if (!category.isEmpty() && !c.name.equals(category)) continue;
            for (Category x : allCats) if (x.parentId == c.id && x.movieCount > 0) s.add(x.name);
        }
        return new ArrayList<>(s);
    }

    /**
     * A chosen subcategory replaces the channel in the request.
     */
    private String reqCat() { return sub.isEmpty() ? category : sub; }

    /** 用返回的 facet 刷新地区/年份/类型可选项，有变化时重建筛选行。 */
    private void fillFacets(Api.MoviePage pg) {
        // changed is computed before the assignment. A reply whose lists are all empty never
        // replaces the existing options.
        boolean changed = !(pg.areas.equals(facetAreas) && pg.years.equals(facetYears) && pg.tags.equals(facetTags));
        if (!pg.areas.isEmpty() || !pg.years.isEmpty() || !pg.tags.isEmpty()) { facetAreas = pg.areas; facetYears = pg.years; facetTags = pg.tags; }
        if (changed) rebuildFilterRows();
    }

    public static void triggerReload(MovieListActivity a) { a.reload(); }
    /**
     * These mirror the callbacks in reload and loadMore.
     */
    public static void onReloadSuccess(MovieListActivity a, Api.MoviePage pg) { a.loading = false; a.refresh.setRefreshing(false); a.total = pg.total; a.adapter.set(pg.items); a.fillFacets(pg); }
    public static void onReloadError(MovieListActivity a, Exception e) { a.loading = false; a.refresh.setRefreshing(false); a.toast("加载失败，请检查网络"); }
    public static void onLoadMoreError(MovieListActivity a, Exception e) { a.loading = false; }

    private void reload() {
        page = 1;
        loading = true;
        // Each reload increments loadGen, so replies to any earlier reload or loadMore see a
        // different gen and return early.
        final int gen = ++loadGen;
        // The request fetches page 1 with 30 items per page; the empty string and 0 arguments are
        // always passed unchanged.
        Async.io(() -> Api.movies(reqCat(), area, year, tag, "", sort, 0, 1, 30), pg -> {
            if (gen != loadGen) return;
            loading = false; refresh.setRefreshing(false);
            total = pg.total; adapter.set(pg.items); fillFacets(pg);
        }, e -> { if (gen == loadGen) { loading = false; refresh.setRefreshing(false); toast("加载失败，请检查网络"); } });
    }

    private void loadMore() {
        loading = true;
        // loadMore keeps the current generation. page advances only on success, so a failed page
        // is requested again on the next qualifying scroll.
        int next = page + 1, gen = loadGen;
        Async.io(() -> Api.movies(reqCat(), area, year, tag, "", sort, 0, next, 30), pg -> {
            if (gen != loadGen) return;
            // add appends to the grid, while reload replaces the whole list with set.
            loading = false; page = next; total = pg.total; adapter.add(pg.items);
        }, e -> { if (gen == loadGen) loading = false; });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
