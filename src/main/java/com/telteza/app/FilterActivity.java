/*
 * Shows a three-column movie grid that can be filtered by category, area and year, sorted,
 * refreshed by pulling down, and extended by scrolling near the end. Rows of chips are built by
 * addRow. Picking a chip sets one filter field, stores the chip index in sel and calls reload.
 * reload fetches page 1 of 30 items and replaces the grid, while loadMore fetches the next page
 * and appends it. Both share the loading flag and the loadGen counter, so stale replies are
 * dropped. The area and year rows appear only once a reply first carries non-empty facet lists.
 */
package com.telteza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telteza.app.model.Category;
import com.telteza.app.model.Movie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分类浏览页：横向标签条可筛 分类/地区/年份 + 三列网格 + 排序 + 下拉刷新 + 触底加载更多。
 * 地区/年份选项来自后端返回。
 */
public class FilterActivity extends Activity {

    private RecyclerView rv;
    private SwipeRefreshLayout refresh;
    private LinearLayout filterRows;
    private MovieAdapter adapter;

    /**
     * An empty string means no filter on that field, and chip index 0 ("全部") always maps back to
     * it.
     */
    private String category = "";
    private String area     = "";
    private String year     = "";
    /**
     * One of "time", "views" or "rating", matching sort chips 0, 1 and 2 through sortIndex and
     * buildSortRow.
     */
    private String sort     = "time";
    /**
     * page is the last page loaded. total is the item count from the latest reply, compared with
     * the adapter size to decide whether more pages exist.
     */
    private int page = 1;
    private int total = 0;
    /**
     * True while a request is in flight, so the scroll listener does not start another loadMore.
     */
    private boolean loading = false;
    /** Bumped by each reload, so replies to requests made before it are dropped. */
    private int loadGen = 0;
    /**
     * Set the first time buildFacetRows runs, so the area and year rows are added only once.
     */
    private boolean facetsReady = false;
    private List<String> facetAreas = new ArrayList<>();
    private List<String> facetYears = new ArrayList<>();

    /**
     * Maps each row title to its selected chip index, used as the initial highlight when that row
     * is built.
     */
    private final Map<String, Integer> sel = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_filter);

        rv = findViewById(R.id.rv);
        refresh = findViewById(R.id.refresh);
        filterRows = findViewById(R.id.filterRows);

        // A missing extra is treated as no category filter.
        category = getIntent().getStringExtra("category"); if (category==null) category = "";
        sel.put("分类",0); sel.put("地区",0); sel.put("年份",0);
        // sort starts as "time", so this stores index 0.
        sel.put("排序", sortIndex(sort));

        adapter = new MovieAdapter((Movie m) -> Util.play(FilterActivity.this, m));
        GridLayoutManager glm = new GridLayoutManager(this, 3);
        rv.setLayoutManager(glm);
        rv.setAdapter(adapter);

        refresh.setColorSchemeColors(getColor(R.color.brand));
        refresh.setOnRefreshListener(() -> reload());

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv2, int dx, int dy) {
                // Only downward scrolls can trigger paging. For example, with 30 items loaded and
                // total 100, loadMore runs once the last visible position reaches 24 (30 - 6).
                if (dy<=0 || loading) return;
                int last = glm.findLastVisibleItemPosition();
                if (last >= adapter.getItemCount()-6 && adapter.getItemCount() < total) loadMore();
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSearch).setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        Util.bottomNav(this, getWindow().getDecorView().findViewById(android.R.id.content), "movie");

        buildCategoryRow();
        buildSortRow();
        // Initial load. Its reply may also supply the facets that build the area and year rows.
        reload();
    }

    /** 地区/年份 chip 一旦有数据就常驻（只构建一次） */
    private void buildFacetRows() {
        if (facetsReady) return;
        // Set before building, so later replies with facets add no duplicate rows, and changed
        // facets are not shown.
        facetsReady = true;
        // Works on a copy so that inserting "全部" at 0 leaves facetAreas untouched. Chip i then
        // maps to areas.get(i).
        List<String> areas = new ArrayList<>(facetAreas); areas.add(0, "全部");
        addRow("地区", areas, i -> { area = i==0 ? "" : areas.get(i); sel.put("地区", i); reload(); },
                sel.getOrDefault("地区", 0));
        List<String> years = new ArrayList<>(facetYears); years.add(0, "全部");
        addRow("年份", years, i -> { year = i==0 ? "" : years.get(i); sel.put("年份", i); reload(); },
                sel.getOrDefault("年份", 0));
    }

    private void buildCategoryRow() {
        Async.io(Api::categories, (List<Category> cats) -> {
            List<String> names = new ArrayList<>(); names.add("全部");
            int idx = 0;
            // The index is i+1 because "全部" takes slot 0. If category equals cats[2].name, idx is
            // 3. With no match it stays 0.
            for (int i=0;i<cats.size();i++) { names.add(cats.get(i).name); if (cats.get(i).name.equals(category)) idx = i+1; }
            sel.put("分类", idx);
            // The empty error callback means no category row is added if the request fails.
            addRow("分类", names, i -> { category = i==0 ? "" : names.get(i); sel.put("分类", i); reload(); });
        }, e -> {});
    }

    private void buildSortRow() {
        List<String> sorts = Arrays.asList("最新上线","最热播放","最好评");
        // The inverse of sortIndex: 1 gives "views", 2 gives "rating", and anything else gives
        // "time".
        addRow("排序", sorts, i -> { sort = i==1 ? "views" : (i==2 ? "rating" : "time"); sel.put("排序", i); reload(); });
    }

    private int sortIndex(String s) { return "views".equals(s) ? 1 : ("rating".equals(s) ? 2 : 0); }

    /**
     * Receives the index of the chip the user picked.
     */
    public interface OnPick { void on(int i); }

    private void addRow(String title, List<String> labels, OnPick pick) {
        // Highlights the index stored in sel for this title, or 0 if none is stored.
        addRow(title, labels, pick, sel.getOrDefault(title, 0));
    }

    private void addRow(String title, List<String> labels, OnPick pick, int selected) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int pad = Util.dp(row, 2); row.setPadding(0, pad, 0, pad);

        TextView lab = new TextView(this);
        lab.setText(title); lab.setTextSize(12); lab.setTextColor(getColor(R.color.text));
        lab.setBackgroundResource(R.drawable.bg_chip); int p = Util.dp(lab, 5);
        lab.setPadding(Util.dp(lab,10),p,Util.dp(lab,10),p);
        row.addView(lab);

        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);
        LinearLayout items = new LinearLayout(this); items.setOrientation(LinearLayout.HORIZONTAL);
        // Caps a stored index at the last chip. An empty label list gives -1, so no chip is
        // highlighted.
        int initialSel = Math.min(selected, labels.size()-1);
        // A one-element array lets every chip's click lambda read and update the row's shared
        // selection.
        final int[] state = { initialSel };
        for (int i=0;i<labels.size();i++) {
            TextView iv = new TextView(this);
            iv.setText(labels.get(i)); iv.setTextSize(12);
            iv.setTextColor(getColor(i==state[0] ? android.R.color.white : R.color.text));
            iv.setBackgroundResource(i==state[0] ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            int ph = Util.dp(iv, 5);
            iv.setPadding(Util.dp(iv,12),ph,Util.dp(iv,12),ph);
            LinearLayout.LayoutParams ipl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ipl.leftMargin = Util.dp(iv, 8); iv.setLayoutParams(ipl);
            iv.setTypeface(null, i==state[0] ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            final int fi = i;
            iv.setOnClickListener(v -> {
                // Tapping the chip that is already selected does nothing, which avoids a needless
                // reload.
                if (state[0]==fi) return;
                state[0] = fi;
                restyleChips(items, fi);
                pick.on(fi);
            });
            items.addView(iv);
        }
        hsv.addView(items);
        row.addView(hsv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        filterRows.addView(row);
    }

    /**
     * The parameter sel hides the field of the same name. Here it is only the chip index to
     * highlight.
     */
    private void restyleChips(LinearLayout items, int sel) {
        for (int i=0;i<items.getChildCount();i++) {
            View cv = items.getChildAt(i);
            boolean on = (i==sel);
            cv.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            if (cv instanceof TextView) {
                ((TextView) cv).setTextColor(getColor(on ? android.R.color.white : R.color.text));
                ((TextView) cv).setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            }
        }
    }

    private void reload() {
        // Setting loading here also stops the scroll listener from starting loadMore until this
        // reply arrives.
        page = 1; loading = true;
        // Each reload takes a new generation. If two chips are tapped quickly (gens 1 and 2), the
        // gen 1 reply fails the check and is dropped.
        final int gen = ++loadGen;
        Async.io(
                () -> Api.movies(category, area, year, "", sort, 0, 1, 30),
                (Api.MoviePage p) -> {
                    if (gen != loadGen) return;
                    loading = false; refresh.setRefreshing(false);
                    total = p.total;
                    adapter.set(p.items);
                    // 返回的 facets 为空时不覆盖已有的值
                    if (!p.areas.isEmpty() || !p.years.isEmpty()) {
                        facetAreas = p.areas; facetYears = p.years; buildFacetRows();
                    }
                },
                e -> { if (gen == loadGen) { loading = false; refresh.setRefreshing(false); toast("加载失败，请检查网络"); } });
    }

    private void loadMore() {
        loading = true;
        // loadGen is captured, not bumped, so a reload started meanwhile voids this reply. page
        // advances only on success, so a failed page is asked for again on the next scroll.
        final int next = page + 1, gen = loadGen;
        Async.io(
                () -> Api.movies(category, area, year, "", sort, 0, next, 30),
                (Api.MoviePage p) -> {
                    if (gen != loadGen) return;
                    loading = false;
                    page = next;
                    total = p.total;
                    adapter.add(p.items);
                },
                e -> { if (gen == loadGen) loading = false; });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
