/*
 * Robolectric tests of the search screen against the stub server. They cover the hot-word chips
 * and the hot grid that loads another page on scrolling, and typed queries. They also cover a
 * query that replaces one still in flight and a query handed in through the q extra. Expected
 * result counts come from the stub data itself, by counting titles that contain the query.
 */
package com.telteza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 8: hot words, the endless hot grid, and queries typed or handed in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @BeforeClass public static void stubs() throws Exception { Stubs.start(); }

    /**
     * Item count of the adapter behind the RecyclerView with that id.
     */
    static int count(SearchActivity a, int id) { return ((RecyclerView) a.findViewById(id)).getAdapter().getItemCount(); }

    /**
     * Counts stub records of that kind whose title contains q, which is the size the result lists
     * are expected to reach.
     */
    static int matching(String kind, String q) {
        int n = 0;
        for (JSONObject o : Stubs.data(kind)) if (o.optString("title").contains(q)) n++;
        return n;
    }

    @Test public void hotWordsAndEndlessHotGrid() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        FlowLayout hot = a.findViewById(R.id.hotWords);
        // The first load shows 10 hot words and 30 grid items.
        Stubs.until(() -> hot.getChildCount() == 10 && count(a, R.id.rvHot) == 30);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < hot.getChildCount(); i++) words.add(((TextView) hot.getChildAt(i)).getText().toString());
        // The words are the 10 most-viewed movie titles, in order.
        assertEquals(Stubs.titlesBy("movies", "views").subList(0, 10), words);
        assertEquals(View.GONE, a.findViewById(R.id.hotLoading).getVisibility());
        NestedScrollView scroll = a.findViewById(R.id.scroll);
        // The scroll is redone on each check because the content grows as pages arrive; one more
        // page adds 10 items, taking the grid to 40.
        Stubs.until(() -> { scroll.scrollTo(0, scroll.getChildAt(0).getBottom()); return count(a, R.id.rvHot) == 40; });

        // Tapping a word copies it into the input, runs the search and hides the hot area.
        hot.getChildAt(2).performClick();
        assertEquals(words.get(2), ((EditText) a.findViewById(R.id.input)).getText().toString());
        Stubs.until(() -> count(a, R.id.rvResult) > 0);
        assertEquals(View.GONE, a.findViewById(R.id.hotArea).getVisibility());
    }

    @Test public void typedQueryShowsMoviesAndArticlesThenTheEmptyTip() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        String q = "孤岛";
        ((EditText) a.findViewById(R.id.input)).setText(" " + q + " ");
        a.findViewById(R.id.btnSearch).performClick();
        Stubs.until(() -> count(a, R.id.rvResult) == matching("movies", q) && count(a, R.id.rvArt) == matching("articles", q));
        // The movie label carries the result count, the article label is shown, and the empty tip
        // stays hidden.
        assertEquals("相关影片 · " + matching("movies", q), ((TextView) a.findViewById(R.id.resultLabel)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.artLabel).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tip).getVisibility());

        // A new query while the last one's movie and article requests are still out replaces it.
        ((EditText) a.findViewById(R.id.input)).setText("之");
        a.findViewById(R.id.btnSearch).performClick();
        ((EditText) a.findViewById(R.id.input)).setText("无此片名");
        a.findViewById(R.id.btnSearch).performClick();
        // Right after the second search the tip is still hidden. It appears only once that query's
        // empty answer comes back, naming the query and hiding the article list.
        assertEquals(View.GONE, a.findViewById(R.id.tip).getVisibility());
        Stubs.until(() -> a.findViewById(R.id.tip).getVisibility() == View.VISIBLE);
        assertEquals("没有找到「无此片名」相关内容", ((TextView) a.findViewById(R.id.tip)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.rvArt).getVisibility());

        ((EditText) a.findViewById(R.id.input)).setText("");
        a.findViewById(R.id.btnSearch).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.hotArea).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tip).getVisibility());
    }

    @Test public void queryFromTheExtraSearchesAtOnce() {
        // The q extra starts the search on launch without a button press.
        Intent in = new Intent(Intent.ACTION_VIEW).setClassName("com.telteza.app", SearchActivity.class.getName()).putExtra("q", "之");
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, in).setup().get();
        Stubs.until(() -> count(a, R.id.rvResult) == matching("movies", "之"));
        RecyclerView rv = a.findViewById(R.id.rvResult);
        View first = rv.getLayoutManager().findViewByPosition(0);
        first.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        // A result tap opens the player with the movie's id and leaves that same Movie object in
        // Cache.current.
        assertEquals(((MovieAdapter) rv.getAdapter()).all().get(0).id, open.getIntExtra("id", -1));
        assertSame(((MovieAdapter) rv.getAdapter()).all().get(0), Cache.current);
    }
}
