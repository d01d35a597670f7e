/*
 * Robolectric tests of MovieListActivity, FilterActivity and RankActivity against the Stubs movie
 * data. Filter rows are found by their title label and read or tapped through row, rowItems and
 * tap, which depend on the layout Util.filterRow builds. Lists are read from the MovieAdapter, and
 * expected orders come from Stubs.titlesBy. sortWhilePaging checks, in both list screens, that a
 * sort tapped while a page is loading discards that page. find, findAll and texts search any view
 * tree; ArticlesTest also uses texts.
 */
package com.telteza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telteza.app.model.Movie;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 5, 6 and 7: the movie list with its filter rows, the filter screen and the rank. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    @BeforeClass public static void stubs() throws Exception { Stubs.start(); }

    /**
     * The rv adapter must be a MovieAdapter, and all() gives the movies it shows.
     */
    static List<Movie> shown(Activity a) { return ((MovieAdapter) ((RecyclerView) a.findViewById(R.id.rv)).getAdapter()).all(); }

    /** The labels of the filter row with this title; empty when there is no such row. */
    static List<String> row(Activity a, String title) {
        List<String> out = new ArrayList<>();
        // rowItems gives null when no row has this title, and the list then stays empty.
        View items = rowItems(a, title);
        if (items != null) for (int i = 0; i < ((ViewGroup) items).getChildCount(); i++) out.add(((TextView) ((ViewGroup) items).getChildAt(i)).getText().toString());
        return out;
    }

    private static View rowItems(Activity a, String title) {
        LinearLayout rows = a.findViewById(R.id.filterRows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) rows.getChildAt(i);
            // Matches the layout from Util.filterRow: child 0 is the title, and child 1 is the
            // scroll view whose child 0 holds the chips.
            if (((TextView) r.getChildAt(0)).getText().toString().equals(title)) return ((ViewGroup) r.getChildAt(1)).getChildAt(0);
        }
        return null;
    }

    /**
     * The label must be in the row; indexOf picks its chip by position.
     */
    static void tap(Activity a, String title, String label) {
        ((ViewGroup) rowItems(a, title)).getChildAt(row(a, title).indexOf(label)).performClick();
    }

    static List<String> titles(List<Movie> l) {
        List<String> out = new ArrayList<>();
        for (Movie m : l) out.add(m.title);
        return out;
    }

    private static <T extends Activity> T open(Class<T> c) {
        T a = Robolectric.buildActivity(c).setup().get();
        // MovieListActivity fills 频道 and FilterActivity fills 分类, so more than one label across
        // both means the filter rows have loaded.
        Stubs.until(() -> shown(a).size() > 0 && row(a, "分类").size() + row(a, "频道").size() > 1);
        return a;
    }

    private static void scrollToEnd(Activity a, int expected) {
        RecyclerView rv = a.findViewById(R.id.rv);
        // Starts from the top and scrolls 3000 px per poll until at least expected movies are
        // loaded.
        rv.scrollToPosition(0);
        Stubs.until(() -> { rv.scrollBy(0, 3000); return shown(a).size() >= expected; });
    }

    /** A sort chip tapped while the next page is out: that page is dropped and paging restarts. */
    private static void sortWhilePaging(Activity a, String label, String key) {
        // Scrolls until the activity's private loading flag is true, so the sort tap lands while a
        // page request is out.
        Stubs.until(() -> { ((RecyclerView) a.findViewById(R.id.rv)).scrollBy(0, 3000); return HomeTest.<Boolean>field(a, "loading"); });
        tap(a, "排序", label);
        // A fresh first page of 30, led by the top title for key, shows that no rows from the
        // dropped page remain.
        Stubs.until(() -> shown(a).size() == 30 && shown(a).get(0).title.equals(Stubs.titlesBy("movies", key).get(0)));
        scrollToEnd(a, 40);
        // Once 40 are loaded, the list must equal the whole sorted stub list, in order.
        assertEquals(Stubs.titlesBy("movies", key), titles(shown(a)));
    }

    @Test public void movieListRowsNarrowTheListAndAColumnWinsOverItsChannel() throws Exception {
        MovieListActivity a = open(MovieListActivity.class);
        // The first page is 30 movies ordered by updatedAt.
        assertEquals(Stubs.titlesBy("movies", "updatedAt").subList(0, 30), titles(shown(a)));
        assertEquals(Arrays.asList("全部", "电影", "电视剧", "综艺", "短剧"), row(a, "频道"));
        assertTrue(row(a, "栏目").containsAll(Arrays.asList("动作片", "国产剧")));
        sortWhilePaging(a, "评分最高", "rating");

        tap(a, "频道", "电影");
        Stubs.until(() -> shown(a).size() == 18);
        // Picking the 电影 channel narrows 栏目 to that channel's columns.
        assertEquals(Arrays.asList("全部", "动作片", "喜剧片", "科幻片"), row(a, "栏目"));
        tap(a, "栏目", "动作片");
        Stubs.until(() -> shown(a).size() == 6);
        // With the column filter on, all six rows belong to 动作片.
        for (Movie m : shown(a)) assertEquals("动作片", m.category);
        tap(a, "排序", "人气最高");
        // Waits for the 人气最高 reply, then checks that views never rise further down the list.
        Stubs.until(() -> shown(a).get(0).views >= shown(a).get(1).views);
        for (int i = 1; i < shown(a).size(); i++) assertTrue(shown(a).get(i - 1).views >= shown(a).get(i).views);
        // The area is taken from the list itself, so at least that movie must stay after
        // filtering.
        String area = shown(a).get(0).area;
        tap(a, "地区", area);
        Stubs.until(() -> { for (Movie m : shown(a)) if (!m.area.equals(area)) return false; return true; });

        SwipeRefreshLayout refresh = a.findViewById(R.id.refresh);
        // The listener is read from SwipeRefreshLayout's private mListener and called directly, as
        // a pull gesture would.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        refresh.setRefreshing(true);
        List<Movie> before = shown(a);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        Stubs.until(() -> !refresh.isRefreshing());
        // The refresh reloads with the current filters, giving the same titles.
        assertEquals(titles(before), titles(shown(a)));

        a.findViewById(R.id.tabRank).performClick();
        assertEquals(RankActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void filterRowsSortAndNarrowThenPage() {
        FilterActivity a = open(FilterActivity.class);
        assertEquals(Stubs.titlesBy("movies", "updatedAt").subList(0, 30), titles(shown(a)));
        // The 地区 and 年份 rows are waited for on their own, after the list has loaded.
        Stubs.until(() -> row(a, "地区").size() > 1 && row(a, "年份").size() > 1);
        // In 分类, the channels and their columns share one row.
        assertTrue(row(a, "分类").containsAll(Arrays.asList("全部", "电影", "动作片", "短剧")));
        sortWhilePaging(a, "最热播放", "views");
        tap(a, "分类", "科幻片");
        // 科幻片 leaves five movies.
        Stubs.until(() -> shown(a).size() == 5);
        for (Movie m : shown(a)) assertEquals("科幻片", m.category);
        // Taps the second 年份 label; the list must then hold only that year.
        tap(a, "年份", row(a, "年份").get(1));
        String year = row(a, "年份").get(1);
        Stubs.until(() -> { for (Movie m : shown(a)) if (!m.year.equals(year)) return false; return true; });
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : findAll(v)) out.add(t.getText().toString());
        return out;
    }

    @Test public void rankSplitsTheTopAndLoadsMore() {
        RankActivity a = Robolectric.buildActivity(RankActivity.class).setup().get();
        List<String> byViews = Stubs.titlesBy("movies", "views");
        // The featured block is filled once the 11th most-viewed title shows.
        Stubs.until(() -> texts(a.findViewById(R.id.rankFeatured)).contains(byViews.get(10)));
        List<String> featured = texts(a.findViewById(R.id.rankFeatured));
        // Featured holds ranks 11 to 20 (indices 10 to 19) and not rank 10.
        for (String t : byViews.subList(10, 20)) assertTrue(t, featured.contains(t));
        assertFalse(featured.contains(byViews.get(9)));
        List<String> all = texts(a.getWindow().getDecorView());
        // Ranks 21 to 30 appear elsewhere on screen, and rank 31 does not appear until more are
        // loaded.
        for (String t : byViews.subList(20, 30)) assertTrue(t, all.contains(t));
        assertFalse(all.contains(byViews.get(30)));
        // The first RecyclerView in the tree is the carousel, and it holds ten movies.
        RecyclerView carousel = find(a.getWindow().getDecorView(), RecyclerView.class);
        assertEquals(10, carousel.getAdapter().getItemCount());
        assertTrue(all.contains(byViews.get(0)));

        NestedScrollView scroll = find(a.getWindow().getDecorView(), NestedScrollView.class);
        // Each poll scrolls to the bottom, so more are loaded until rank 40 shows.
        Stubs.until(() -> { scroll.scrollTo(0, scroll.getChildAt(0).getBottom()); return texts(a.getWindow().getDecorView()).contains(byViews.get(39)); });

        // all was read before loading more, and it already holds a search chip for the top title.
        assertTrue(all.contains("搜索 " + byViews.get(0)));
        View chip = null;
        // The last clickable TextView with the second title is used; it opens SearchActivity with
        // that title as q.
        for (TextView t : findAll(a.getWindow().getDecorView())) if (t.getText().toString().equals(byViews.get(1)) && t.hasOnClickListeners()) chip = t;
        chip.performClick();
        android.content.Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(byViews.get(1), in.getStringExtra("q"));
    }

    /**
     * Depth-first; returns the first view of type c, v itself included, or null.
     */
    static <V extends View> V find(View v, Class<V> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { V f = find(((ViewGroup) v).getChildAt(i), c); if (f != null) return f; }
        return null;
    }

    /**
     * Collects v and every TextView below it, subclasses included, parent before children.
     */
    static List<TextView> findAll(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(findAll(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
