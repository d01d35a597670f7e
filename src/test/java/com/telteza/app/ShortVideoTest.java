/*
 * Robolectric tests of the vertical pager of short dramas. The activity keeps one ExoPlayer per
 * page in its private players array, keyed by page position. The tests read that array to check
 * that the shown page plays, its next neighbour is loaded but paused, and players of pages left
 * behind are released. They also drive the episode chips on a page and the intro sheet, including
 * an episode picked just before the activity is paused.
 */
package com.telteza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.telteza.app.model.Movie;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 12: the short dramas in a vertical pager. */
@RunWith(RobolectricTestRunner.class)
public class ShortVideoTest {
    @BeforeClass public static void stubs() throws Exception { Stubs.start(); }

    /**
     * Reads the activity's private players field through HomeTest.field.
     */
    static SparseArray<ExoPlayer> players(ShortVideoActivity a) { return HomeTest.field(a, "players"); }

    /**
     * Gives an empty string when the page has no player or the player has no item, so isEmpty()
     * means not loaded.
     */
    static String uri(ExoPlayer p) { return p == null || p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().localConfiguration.uri.toString(); }

    static List<Integer> keys(SparseArray<?> s) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < s.size(); i++) out.add(s.keyAt(i));
        return out;
    }

    static View page(ShortVideoActivity a, int pos) {
        // The pager's child 0 is its inner RecyclerView. The holder lookup returns null for a page
        // that is not laid out, so call this only for bound pages.
        RecyclerView rv = (RecyclerView) ((ViewPager2) a.findViewById(R.id.pager)).getChildAt(0);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test public void pagerPlaysTheCurrentDramaPreparesNeighboursAndReleasesTheRest() {
        ShortVideoActivity a = Robolectric.buildActivity(ShortVideoActivity.class).setup().get();
        ViewPager2 pager = a.findViewById(R.id.pager);
        int dramas = 0;
        for (JSONObject o : Stubs.data("movies")) if (o.optString("category").equals("短剧")) dramas++;
        // Copied into total because the lambda below needs an effectively final value, and dramas
        // changes in the loop.
        int total = dramas;
        Stubs.until(() -> pager.getAdapter().getItemCount() == total && !uri(players(a).get(0)).isEmpty());
        List<Movie> list = HomeTest.field(a, "data");
        for (Movie m : list) assertEquals("短剧", m.category);
        // Page 0 starts on episode 1 of the first drama, set to play, and the loading view is
        // gone.
        assertEquals(Api.BASE + "/media/" + list.get(0).id + "-1.wav", uri(players(a).get(0)));
        assertTrue(players(a).get(0).getPlayWhenReady());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());

        pager.setCurrentItem(1, false);
        Stubs.until(() -> !uri(players(a).get(2)).isEmpty() && !uri(players(a).get(1)).isEmpty());
        // Idling a second lets the delayed play and pause settle before playWhenReady is checked.
        // Only page 1 plays, while pages 0 and 2 hold players that are paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(players(a).get(1).getPlayWhenReady());
        assertFalse(players(a).get(0).getPlayWhenReady());
        assertFalse(players(a).get(2).getPlayWhenReady());
        // Page 2, the next page, is already loaded with its first episode.
        assertEquals(Api.BASE + "/media/" + list.get(2).id + "-1.wav", uri(players(a).get(2)));

        pager.setCurrentItem(4, false);
        Stubs.until(() -> !uri(players(a).get(5)).isEmpty() && !uri(players(a).get(4)).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After jumping to page 4, only the players for pages 4 and 5 remain; those for pages 0, 1
        // and 2 were released.
        assertEquals(java.util.Arrays.asList(4, 5), keys(players(a)));

        View cur = page(a, 4);
        LinearLayout chips = cur.findViewById(R.id.epChips);
        // A page shows one chip per episode, at most 12.
        assertEquals(Math.min(12, list.get(4).currentEpisodes().size()), chips.getChildCount());
        ExoPlayer p = players(a).get(4);
        View screen = cur.findViewById(R.id.player);
        // A one-element array so the listener's lambda can set it.
        boolean[] tapped = {false};
        // The tap lands while the drama plays: it pauses it.
        p.addListener(new Player.Listener() {
            // The tapped flag makes the screen tap fire once, on the first start after the chip
            // tap; later starts are left alone.
            @Override public void onIsPlayingChanged(boolean playing) { if (playing && !tapped[0]) { tapped[0] = true; screen.performClick(); } }
        });
        // Chip 2 is episode 3, so the player moves to the <id>-3.wav address before the tap pauses
        // it.
        chips.getChildAt(2).performClick();
        Stubs.until(() -> uri(players(a).get(4)).endsWith(list.get(4).id + "-3.wav") && tapped[0]);
        assertFalse(p.getPlayWhenReady());
    }

    @Test public void sheetShowsTheDramaItsEpisodesAndRelated() {
        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<ShortVideoActivity> c = Robolectric.buildActivity(ShortVideoActivity.class).setup();
        ShortVideoActivity a = c.get();
        Stubs.until(() -> !uri(players(a).get(0)).isEmpty());
        List<Movie> list = HomeTest.field(a, "data");
        // The intro button opens a sheet with the drama's title, all its episodes, and related
        // titles that are other short dramas.
        page(a, 0).findViewById(R.id.btnIntro).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(list.get(0).title, HomeTest.text(d, R.id.sheetTitle));
        RecyclerView eps = d.findViewById(R.id.rvSheetEpisodes), rel = d.findViewById(R.id.rvSheetRelated);
        assertEquals(list.get(0).currentEpisodes().size(), eps.getAdapter().getItemCount());
        Stubs.until(() -> rel.getAdapter().getItemCount() > 0);
        for (Movie m : ((MovieAdapter) rel.getAdapter()).all()) { assertNotEquals(list.get(0).id, m.id); assertEquals("短剧", m.category); }
        // Picking episode index 1 closes the sheet and starts resolving episode 2.
        eps.getLayoutManager().findViewByPosition(1).performClick();
        assertFalse(d.isShowing());
        // Leaving while the picked episode's link resolves: it does not start in the background, and plays on return.
        c.pause();
        Stubs.until(() -> uri(players(a).get(0)).endsWith(list.get(0).id + "-2.wav"));
        // The episode is loaded while paused but not set to play; resuming is what starts it.
        assertFalse(players(a).get(0).getPlayWhenReady());
        c.resume();
        assertTrue(players(a).get(0).getPlayWhenReady());
    }
}
