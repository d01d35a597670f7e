/*
 * Robolectric tests of MainActivity against the Stubs data: the home sections with their timed
 * banner and carousel, waterfall paging through movies and articles, the failure toast when the
 * site is down, and the bottom bar. The class also holds view helpers that ArticlesTest and
 * MoviesTest use. text reads a TextView, field reads a private field reflectively, and titles
 * collects every R.id.title text under a view.
 */
package com.telteza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 3 and 4: the home screen and the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @BeforeClass public static void stubs() throws Exception { Stubs.start(); }

    /**
     * Both text overloads cast the found view to TextView, so the id must name one.
     */
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static String text(android.app.Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static List<String> titles(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Depth-first, parent before children, so titles come out in layout order.
     */
    private static void collect(View v, List<String> out) {
        if (v.getId() == R.id.title && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Waits for the first waterfall card before any checks run.
     */
    private MainActivity loaded() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.until(() -> ((LinearLayout) a.findViewById(R.id.wfColA)).getChildCount() > 0);
        return a;
    }

    @Test public void homeShowsTheSiteAndTurnsTheBanner() {
        MainActivity a = loaded();
        List<String> byTime = Stubs.titlesBy("movies", "updatedAt");
        // The today row holds the nine most recently updated movies, in order.
        assertEquals(byTime.subList(0, 9), titles(a.findViewById(R.id.rvToday)));
        assertEquals(byTime.get(0), text(a, R.id.bannerTitle));
        // The banner shows five dots.
        assertEquals(5, ((LinearLayout) a.findViewById(R.id.bannerDots)).getChildCount());
        assertEquals(Stubs.titlesBy("movies", "views").get(0), text(a, R.id.heroTitle));
        // The hero shows the most-viewed movie, and its meta ends with a play count in 万.
        assertTrue(text(a, R.id.heroMeta).endsWith("万次播放"));
        assertEquals(Stubs.titlesBy("articles", "createdAt").subList(0, 6), titles(a.findViewById(R.id.rvArtGrid)));
        assertEquals(9, titles(a.findViewById(R.id.rvGuess)).size());
        // The expected carousel order comes from the activity's private carouselList.
        List<com.telteza.app.model.Movie> carousel = field(a, "carouselList");
        assertEquals(carousel.get(0).title, text(a, R.id.carouselTitle));
        for (int turn = 1; turn <= 2; turn++) {
            // The first turn is waited 5300 ms and the next one 5000 ms; each time, banner and
            // carousel both step to item number turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(turn == 1 ? 5300 : 5000));
            assertEquals(byTime.get(turn), text(a, R.id.bannerTitle));
            assertEquals(carousel.get(turn).title, text(a, R.id.carouselTitle));
        }
        android.widget.ImageView poster = ((RecyclerView) a.findViewById(R.id.rvToday)).getLayoutManager().findViewByPosition(0).findViewById(R.id.poster);
        // A BitmapDrawable means Glide has finished loading the first poster.
        Stubs.until(() -> poster.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        a.findViewById(R.id.secToday).findViewById(R.id.sectionMore).performClick();
        assertEquals(MovieListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnSearch).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The hero section hides its more link.
        assertEquals(View.GONE, a.findViewById(R.id.secHero).findViewById(R.id.sectionMore).getVisibility());
    }

    @Test public void waterfallRunsUntilBothSourcesAreDry() {
        MainActivity a = loaded();
        LinearLayout colA = a.findViewById(R.id.wfColA), colB = a.findViewById(R.id.wfColB);
        NestedScrollView scroll = a.findViewById(R.id.scroll);
        // Every movie and every article should end up in the waterfall exactly once.
        int all = Stubs.data("movies").size() + Stubs.data("articles").size();
        // At most 40 scrolls, stopping early once every card is shown.
        for (int i = 0; i < 40 && colA.getChildCount() + colB.getChildCount() < all; i++) {
            int before = colA.getChildCount() + colB.getChildCount();
            scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
            // Each scroll waits until the card count grows or the loading row leaves VISIBLE, so a
            // final empty page cannot stall the loop.
            Stubs.until(() -> colA.getChildCount() + colB.getChildCount() > before || a.findViewById(R.id.wfLoading).getVisibility() != View.VISIBLE);
        }
        List<String> shown = titles(colA);
        shown.addAll(titles(colB));
        assertEquals(all, shown.size());
        // A set of the same size shows that no card is repeated.
        assertEquals(all, new java.util.HashSet<>(shown).size());
        // Scrolling away and back to the end must not start another load once both sources are
        // exhausted.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.wfLoading).getVisibility());
    }

    @Test public void homeSaysSoWhenTheSiteIsDown() throws Exception {
        // The whole check runs inside Stubs.siteDown.
        Stubs.siteDown(() -> {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            Stubs.until(() -> "加载失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
            // Nothing from the failed load reaches the today row.
            assertEquals(0, ((RecyclerView) a.findViewById(R.id.rvToday)).getAdapter().getItemCount());
        });
    }

    @Test public void bottomBarMarksHomeAndOpensEachTab() {
        MainActivity a = loaded();
        assertEquals(a.getColor(R.color.brand), ((TextView) a.findViewById(R.id.navHomeText)).getCurrentTextColor());
        assertEquals(a.getColor(R.color.text_dim), ((TextView) a.findViewById(R.id.navArtText)).getCurrentTextColor());
        a.findViewById(R.id.navHome).performClick();
        // Home is the current tab, so tapping it starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        int[] tabs = {R.id.navMovie, R.id.navShort, R.id.navArt};
        Class<?>[] screens = {MovieListActivity.class, ShortVideoActivity.class, ArticleListActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            a.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // On the articles screen the art tab is marked, and the window holds exactly one
        // FrostNavView.
        ArticleListActivity art = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        assertEquals(art.getColor(R.color.brand), ((TextView) art.findViewById(R.id.navArtText)).getCurrentTextColor());
        assertEquals(1, countNav(art.getWindow().getDecorView()));
    }

    /**
     * Counts FrostNavView instances anywhere in the tree, v included.
     */
    private static int countNav(View v) {
        int n = v instanceof FrostNavView ? 1 : 0;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) n += countNav(((android.view.ViewGroup) v).getChildAt(i));
        return n;
    }
}
