/*
 * Robolectric tests that drive the movie detail page, the player and casting against the stub
 * server that Stubs.start brings up once per class. detail() opens a series' page the way
 * Util.play does from the home screen, then waits until Cache.current holds that movie. player()
 * builds a PlayerActivity from an intent and waits for its first media item. playing() reads back
 * that item's address, and pickInDialog() taps an entry in the newest list dialog. Several player
 * intents carry no movie id, so detail() runs first to leave the wanted movie in Cache.current.
 */
package com.telteza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.telteza.app.model.Movie;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 9, 10 and 11: movie detail, the player and casting. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @BeforeClass public static void stubs() throws Exception { Stubs.start(); }

    /**
     * Returns the URI of the player's current item, or an empty string before any item is set, so
     * callers can poll on isEmpty() to mean nothing has started yet.
     */
    static String playing(PlayerActivity a) {
        MediaItem m = ((PlayerView) a.findViewById(R.id.player)).getPlayer().getCurrentMediaItem();
        return m == null ? "" : m.localConfiguration.uri.toString();
    }

    /**
     * Waits until the latest alert dialog is on screen, taps the entry at zero-based index which,
     * and checks that the tap dismissed it; which = 1 picks the second source or renderer.
     */
    static void pickInDialog(int which) {
        Stubs.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(which);
        assertFalse(d.isShowing());
    }

    /** The detail page of a series with two sources, opened as Util.play opens it. */
    private MovieDetailActivity detail(JSONObject m) {
        // A real home activity is needed as the caller of Util.play, whose started intent is
        // captured here rather than launched.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only id and title are set, so the detail page must fetch everything else itself.
        Movie mv = new Movie(); mv.id = m.optInt("id"); mv.title = m.optString("title");
        Util.play(home, mv);
        Intent in = shadowOf(home).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), in.getComponent().getClassName());
        MovieDetailActivity a = Robolectric.buildActivity(MovieDetailActivity.class, in).setup().get();
        // The bar title comes straight from the intent, while the body title appears only after
        // the fetched movie lands in Cache.current, hence the wait below.
        assertEquals(mv.title, HomeTest.text(a, R.id.barTitle));
        Stubs.until(() -> Cache.current != null && Cache.current.id == mv.id && HomeTest.text(a, R.id.title).equals(mv.title));
        return a;
    }

    /**
     * Entry 20 of the stub movies is the two-source series that the detail and player tests rely
     * on.
     */
    private static JSONObject series() { return Stubs.data("movies").get(20); }

    /**
     * Counts the episodes of the source at zero-based index source in the raw JSON, which gives
     * the expected size of the episode lists.
     */
    private static int episodes(JSONObject m, int source) { return m.optJSONArray("sources").optJSONObject(source).optJSONArray("episodes").length(); }

    private PlayerActivity player(Intent in) {
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, in).setup().get();
        Stubs.until(() -> !playing(a).isEmpty());
        return a;
    }

    @Test public void detailSwitchesSourceAndOpensThePlayerOnAnEpisode() {
        JSONObject m = series();
        MovieDetailActivity a = detail(m);
        RecyclerView eps = a.findViewById(R.id.rvEpisodes);
        assertEquals(episodes(m, 0), eps.getAdapter().getItemCount());
        // The source button shows the number of sources, and the play button names the first
        // episode, numbered from 1.
        assertEquals("资源切换（2）", HomeTest.text(a, R.id.btnSource));
        assertEquals("播放第 1 集", HomeTest.text(a, R.id.btnPlay));
        a.findViewById(R.id.btnSource).performClick();
        pickInDialog(1);
        // Reads the adapter's private data list to check that picking source 1 swapped in that
        // source's episodes, whose addresses all contain /hls/.
        List<Movie.Episode> shown = HomeTest.field(eps.getAdapter(), "data");
        assertEquals(episodes(m, 1), shown.size());
        for (Movie.Episode e : shown) assertTrue(e.url, e.url.contains("/hls/"));
        eps.getLayoutManager().findViewByPosition(2).performClick();
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), in.getComponent().getClassName());
        // Row 2 is sent as ep 2, so ep is the zero-based episode index, and src carries the picked
        // source index 1.
        assertEquals(2, in.getIntExtra("ep", -1));
        assertEquals(1, in.getIntExtra("src", -1));
        // Opening another movie's page moves Cache.current to that movie; the player-title
        // assertion below checks that the first page's play button still opens the series.
        detail(Stubs.data("movies").get(0));
        a.findViewById(R.id.btnPlay).performClick();
        in = shadowOf(a).getNextStartedActivity();
        // The play button labelled episode 1 sends ep 0.
        assertEquals(0, in.getIntExtra("ep", -1));
        assertEquals(m.optString("title"), HomeTest.text(player(in), R.id.title));
    }

    @Test public void playerResolvesStepsAndSwitchesSource() throws Exception {
        JSONObject m = series();
        detail(m);
        int n = episodes(m, 0);
        PlayerActivity a = player(new Intent().putExtra("ep", 1).putExtra("src", 0));
        // ep 1 is the second episode, so the player resolves its link to the /media/<id>-2.wav
        // address, labels it episode 2 of n and highlights row 1 in white.
        assertEquals(Api.BASE + "/media/" + m.optInt("id") + "-2.wav", playing(a));
        assertEquals("第2集  (2/" + n + ")", HomeTest.text(a, R.id.epName));
        RecyclerView eps = a.findViewById(R.id.rvEpisodes);
        assertEquals(0xFFFFFFFF, ((TextView) eps.getLayoutManager().findViewByPosition(1)).getCurrentTextColor());
        // Prev twice, then next to the end and once more (both ends clamp); each tap waits for its own start.
        for (int t = 0, k = 2; t < n + 2; t++) {
            boolean prev = t < 2;
            // k is the one-based episode now playing, kept within 1..n. Starting from k = 2: prev
            // gives 1, and a second prev clamps at 1. Then n - 1 nexts reach n, and a final next
            // clamps at n, so the loop runs n + 2 times.
            int want = k = Math.max(1, Math.min(n, k + (prev ? -1 : 1)));
            Player p = ((PlayerView) a.findViewById(R.id.player)).getPlayer();
            MediaItem before = p.getCurrentMediaItem();
            a.findViewById(prev ? R.id.btnPrev : R.id.btnNext).performClick();
            // The wait is for a new MediaItem object, not just the address, so even a clamped tap
            // must restart its episode before the loop goes on.
            Stubs.until(() -> p.getCurrentMediaItem() != before && playing(a).endsWith("-" + want + ".wav"));
            assertEquals("第" + want + "集  (" + want + "/" + n + ")", HomeTest.text(a, R.id.epName));
            // Row want - 1 is the zero-based row of the playing episode and must be the white one.
            assertEquals(0xFFFFFFFF, ((TextView) eps.getLayoutManager().findViewByPosition(want - 1)).getCurrentTextColor());
        }
        // Two quick taps: the first tap's reply, back only after the second tap, starts nothing.
        List<String> started = new ArrayList<>();
        ((PlayerView) a.findViewById(R.id.player)).getPlayer().addListener(new Player.Listener() {
            // Only transitions after the loop are recorded, so just the two taps below are
            // counted.
            @Override public void onMediaItemTransition(MediaItem item, int reason) { started.add(item.localConfiguration.uri.toString()); }
        });
        a.findViewById(R.id.btnPrev).performClick();
        // The pause lets the first tap's request go out before the second tap. From episode n the
        // two taps end on n - 2, and exactly one start is recorded.
        Thread.sleep(300);
        a.findViewById(R.id.btnPrev).performClick();
        Stubs.until(() -> playing(a).endsWith("-" + (n - 2) + ".wav"));
        assertEquals(1, started.size());

        // Related titles load later and must never include the movie being played.
        RecyclerView related = a.findViewById(R.id.rvRelated);
        Stubs.until(() -> related.getAdapter().getItemCount() > 0);
        for (Movie r : ((MovieAdapter) related.getAdapter()).all()) assertNotEquals(m.optInt("id"), r.id);

        TextView desc = a.findViewById(R.id.desc);
        // The description starts clamped at three lines, and expanding lifts the limit.
        assertEquals(3, desc.getMaxLines());
        a.findViewById(R.id.btnExpand).performClick();
        assertEquals(Integer.MAX_VALUE, desc.getMaxLines());
        // Full screen hides the scroll area; back first restores it instead of finishing the
        // activity.
        a.findViewById(R.id.btnFull).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.scroll).getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.scroll).getVisibility());
        assertFalse(a.isFinishing());

        // Switching to source 1 from inside the player reloads it with that source's HLS address,
        // /hls/<id>/1.m3u8.
        a.findViewById(R.id.btnSource).performClick();
        pickInDialog(1);
        Stubs.until(() -> playing(a).equals(Api.BASE + "/hls/" + m.optInt("id") + "/1.m3u8"));
    }

    @Test public void deadStreamIsRetriedOnceThroughTheRelayThenReported() throws Exception {
        // Detail 5 is loaded into Cache.current directly. Its first source carries the dead-line
        // name checked here, and the extra-less intent below plays it.
        Cache.current = Api.movieDetail(5);
        assertEquals("失效线路", Cache.current.sources.get(0).name);
        PlayerActivity a = player(new Intent());
        String dead = Api.BASE + "/hls/gone/1.m3u8";
        // The direct address fails, so the player moves to the relay address from Api.proxied.
        // When that also fails, a playback-failed toast appears, and the last assertion checks
        // that the player stayed on the relay address rather than trying again.
        Stubs.until(() -> playing(a).equals(Api.proxied(dead)));
        Stubs.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("播放失败："));
        assertEquals(Api.proxied(dead), playing(a));
    }

    @Test public void castListsRenderersAndTellsThePickedOneToPlay() throws Exception {
        JSONObject m = series();
        detail(m);
        // Built with create() only, so no media item is set yet and the cast button answers with a
        // not-ready toast.
        PlayerActivity early = Robolectric.buildActivity(PlayerActivity.class, new Intent()).create().get();
        early.findViewById(R.id.btnCast).performClick();
        assertEquals("视频尚未就绪，请稍后再试", ShadowToast.getTextOfLatestToast());

        PlayerActivity a = player(new Intent());
        a.findViewById(R.id.btnCast).performClick();
        // With a stream playing, cast first shows a searching toast and then a dialog listing the
        // renderers found; entry 1 is named 卧室盒子.
        assertEquals("正在搜索可投屏设备…", ShadowToast.getTextOfLatestToast());
        Stubs.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("卧室盒子", d.getListView().getAdapter().getItem(1).toString());
        pickInDialog(1);
        assertEquals("已投屏到「卧室盒子」", ShadowToast.getTextOfLatestToast());
        // The renderer log must hold a PLAY line with the renderer name, the address now playing
        // and the movie title, separated by " | ".
        assertTrue(Stubs.log(Stubs.RENDERER_LOG).contains("PLAY 卧室盒子 | " + playing(a) + " | " + m.optString("title")));

        String ssdp = System.getProperty("dlna.ssdp");
        int unused;
        // Binding port 0 lets the system pick a free UDP port. Closing the socket at once leaves
        // nothing listening there, so discovery sent to it finds no renderer.
        try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) { unused = s.getLocalPort(); }
        System.setProperty("dlna.ssdp", "127.0.0.1:" + unused);
        try {
            a.findViewById(R.id.btnCast).performClick();
            Stubs.until(() -> ShadowToast.getTextOfLatestToast().startsWith("未发现可投屏设备"));
        } finally {
            // The property is put back in finally so that later tests discover the stub renderer
            // again.
            System.setProperty("dlna.ssdp", ssdp);
        }
    }
}
