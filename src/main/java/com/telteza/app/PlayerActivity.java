/*
 * Plays the episodes of one movie with ExoPlayer, shows its details and episode grid, pages in
 * random related movies, and offers DLNA casting and a landscape fullscreen mode. onCreate takes
 * the movie from Cache.current and the start source and episode from the intent, wires the views,
 * then builds the player, binds the episodes, starts playback and asks for the first related page.
 * playIndex clamps the episode number, resolves its address through Async.io, and start loads the
 * result. curUrl, the address last handed to start, is shared by the error listener, which retries
 * an m3u8 once through Api.proxied, and by casting. Related loading is gated by relBusy, relPage
 * and relTotal, and is triggered again as the scroll view nears its bottom.
 */
package com.telteza.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteza.app.model.Movie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 播放页：ExoPlayer + 选集 + 相关推荐(加载更多) + 投屏 DLNA + 横屏全屏。 */
public class PlayerActivity extends Activity {

    /**
     * Taken from Cache.current in onCreate; when it is null the activity finishes before any other
     * setup.
     */
    private Movie movie;
    /**
     * Index into movie.sources; eps() falls back to movie.currentEpisodes() when it is out of
     * range or that source has no episodes.
     */
    private int srcIndex = 0;
    /**
     * Index into eps(); playIndex clamps it into range, so an out-of-range "ep" extra plays the
     * first or last episode.
     */
    private int epIndex = 0;

    private PlayerView playerView;
    private ProgressBar loading;
    private ExoPlayer player;
    private TextView title, tags, desc, btnExpand, epName, btnPrev, btnNext, btnSource;
    private RecyclerView rvEpisodes, rvRelated;
    private EpisodeAdapter epAdapter;
    private MovieAdapter relatedAdapter;
    /**
     * Stays empty until a resolve callback calls start; showCastDialog refuses to cast while it is
     * empty.
     */
    private String curUrl = "";
    /**
     * Reset by every playIndex, so each episode gets at most one proxied retry in onPlayerError.
     */
    private boolean proxyTried = false;
    /**
     * relPage is the next page to request and advances only on success; relTotal is the total
     * reported by the last reply and stays 0 until the first one.
     */
    private int relPage = 1, relTotal = 0;
    /**
     * Set while a related request is in flight so repeated scroll events do not start overlapping
     * requests; cleared on both success and failure.
     */
    private boolean relBusy = false;
    /**
     * Fixed for this instance and passed to every related page, so all pages share one seed; it
     * lies between 200000 and 299999, e.g. a clock ending in 12345 gives 212345.
     */
    private final int relSeed = 200000 + (int) (System.currentTimeMillis() % 100000);
    private boolean fullscreen = false;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        playerView = findViewById(R.id.player);
        loading = findViewById(R.id.loading);
        title = findViewById(R.id.title);
        tags = findViewById(R.id.tags);
        desc = findViewById(R.id.desc);
        btnExpand = findViewById(R.id.btnExpand);
        epName = findViewById(R.id.epName);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        btnSource = findViewById(R.id.btnSource);
        rvEpisodes = findViewById(R.id.rvEpisodes);
        rvRelated = findViewById(R.id.rvRelated);

        // Both extras default to 0.
        epIndex = getIntent().getIntExtra("ep", 0);
        srcIndex = getIntent().getIntExtra("src", 0);

        // A null movie means there is nothing to show, so the user gets a toast and the activity
        // closes without wiring any view.
        movie = Cache.current;
        if (movie == null) { toast("影片信息已失效，请返回重试"); finish(); return; }

        bindInfo();

        epAdapter = new EpisodeAdapter(new EpisodeAdapter.OnEp() {
            @Override public void on(int position) { playIndex(position); }
        });
        rvEpisodes.setLayoutManager(new GridLayoutManager(this, 4));
        rvEpisodes.setAdapter(epAdapter);

        relatedAdapter = new MovieAdapter(new MovieAdapter.OnMovie() {
            @Override public void on(Movie m) { playChosenMovie(m); }
        });
        rvRelated.setLayoutManager(new GridLayoutManager(this, 3));
        rvRelated.setAdapter(relatedAdapter);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v){ finish(); } });
        btnPrev.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ playIndex(epIndex - 1); } });
        btnNext.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ playIndex(epIndex + 1); } });
        btnExpand.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            // A limit of exactly 3 marks the collapsed state; tapping switches between 3 lines and
            // no limit and swaps the button label.
            boolean expand = desc.getMaxLines() == 3;
            desc.setMaxLines(expand ? Integer.MAX_VALUE : 3);
            btnExpand.setText(expand ? "收起 ›" : "展开全部 ›");
        } });
        findViewById(R.id.btnFull).setOnClickListener(new View.OnClickListener() { public void onClick(View v){ toggleFullscreen(); } });
        findViewById(R.id.btnCast).setOnClickListener(new View.OnClickListener() { public void onClick(View v){ showCastDialog(); } });

        // The source switcher appears only when there are at least two sources; choosing one
        // rebinds the grid and restarts at the first episode.
        if (movie.sources.size() > 1) {
            btnSource.setVisibility(View.VISIBLE);
            btnSource.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String[] names = new String[movie.sources.size()];
                    // Each label is the source name followed by its episode count.
                    for (int i = 0; i < names.length; i++) names[i] = movie.sources.get(i).name + "（" + movie.sources.get(i).episodes.size() + "集）";
                    Util.pick(PlayerActivity.this, "切换资源", names, srcIndex, new Util.OnChip() {
                        @Override public void on(int which, String v) {
                            srcIndex = which;
                            bindEpisodes();
                            playIndex(0);
                        }
                    });
                }
            });
        }

        ((NestedScrollView) findViewById(R.id.scroll)).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            // Every scroll change is forwarded; the distance check and the guards in
            // loadRelatedMore decide whether anything loads.
            @Override public void onScrollChange(NestedScrollView v, int x, int y, int ox, int oy) { onListScrolled(v); }
        });

        setupPlayer();
        bindEpisodes();
        playIndex(epIndex);                  // 进页面先自动开播
        loadRelatedMore();                   // 再异步推荐
    }

    /**
     * Measures the pixels between the bottom of the last child and the visible bottom edge, e.g.
     * child bottom 3000, height 1800, scrollY 400 gives 800, which is under 900 and requests more.
     */
    private void onListScrolled(NestedScrollView v) {
        View child = v.getChildAt(v.getChildCount() - 1);
        if (child == null) return;
        int diff = child.getBottom() - (v.getHeight() + v.getScrollY());
        if (diff < 900) loadRelatedMore();
    }

    /**
     * These static helpers take the activity explicitly and do the same work as the matching
     * listeners and callbacks: forward to a private method or set fields and start playback.
     */
    public static void onListScrolledStatic(PlayerActivity p, NestedScrollView v, int x, int y, int ox, int oy) { p.onListScrolled(v); }
    public static void playEpisodeAtStatic(PlayerActivity p, int i) { p.playIndex(i); }
    public static void onSourceChosenStatic(PlayerActivity p, int which, String v) { p.srcIndex = which; p.bindEpisodes(); p.playIndex(0); }
    public static void playChosenMovieStatic(PlayerActivity p, Movie m) { p.playChosenMovie(m); }
    public static String resolvePlayUrlStatic(PlayerActivity p, String u) throws Exception { return p.resolvePlayUrl(u); }
    public static void onResolvedUrlStatic(PlayerActivity p, String play) { p.curUrl = play; p.start(play); }
    public static void onResolveFailedStatic(PlayerActivity p, String url, Exception e) { p.curUrl = url; p.start(url); }
    public static void onRelatedFailedStatic(PlayerActivity p, Exception e) { p.relBusy = false; }
    public static void postDevicesToUiStatic(PlayerActivity p, List<DlnaCast.Device> devices) { p.showDevices(devices); }
    public static void castToDeviceStatic(PlayerActivity p, List<DlnaCast.Device> devices, int which, String name) { p.castTo(devices, which, name); }

    /**
     * Joins the non-empty remarks, year, area and category with " · " and strips a trailing
     * separator, e.g. "HD" and "2020" alone give "HD · 2020 · ", which becomes "HD · 2020".
     */
    private void bindInfo() {
        title.setText(movie.title);
        StringBuilder t = new StringBuilder();
        if (!movie.remarks.isEmpty()) t.append(movie.remarks).append(" · ");
        if (!movie.year.isEmpty()) t.append(movie.year).append(" · ");
        if (!movie.area.isEmpty()) t.append(movie.area).append(" · ");
        if (!movie.category.isEmpty()) t.append(movie.category);
        tags.setText(t.toString().replaceAll(" · $", ""));
        // A null or empty description hides the text. Otherwise the line count is checked in a
        // posted Runnable, because the text layout does not exist until the view has been laid
        // out.
        if (movie.description == null || movie.description.isEmpty()) desc.setVisibility(View.GONE);
        else {
            desc.setVisibility(View.VISIBLE);
            desc.setText(movie.description.trim());
            desc.post(new Runnable() {
                public void run() {
                    // 布局完成后判断是否超过3行：是则显示“展开全部”
                    int lines = desc.getLayout() != null ? desc.getLayout().getLineCount() : 0;
                    if (lines > 3) btnExpand.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Returns an empty list when there is no movie, so callers can test isEmpty instead of
     * checking for null.
     */
    private List<Movie.Episode> eps() {
        if (movie == null) return Collections.emptyList();
        if (srcIndex < movie.sources.size() && !movie.sources.get(srcIndex).episodes.isEmpty()) return movie.sources.get(srcIndex).episodes;
        return movie.currentEpisodes();
    }

    /**
     * Highlights the current epIndex, which may be stale after a source switch until playIndex
     * selects again.
     */
    private void bindEpisodes() {
        List<Movie.Episode> e = eps();
        epAdapter.set(e, epIndex);
        if (e.isEmpty()) toast("暂无可播放剧集");
    }

    private void playIndex(int i) {
        List<Movie.Episode> e = eps();
        if (e.isEmpty()) return;
        // Clamps into range, e.g. with 10 episodes -1 becomes 0 and 12 becomes 9, so Prev on the
        // first episode or Next on the last replays it.
        int n = Math.max(0, Math.min(i, e.size() - 1));
        epIndex = n;
        epAdapter.select(n);
        final Movie.Episode ep = e.get(n);
        epName.setText(ep.name + "  (" + (n + 1) + "/" + e.size() + ")");
        // Prev and Next are dimmed at the ends of the list but stay clickable.
        btnPrev.setTextColor(getColor(n > 0 ? R.color.text : R.color.text_dim));
        btnNext.setTextColor(getColor(n < e.size() - 1 ? R.color.text : R.color.text_dim));
        loading.setVisibility(View.VISIBLE);
        proxyTried = false;
        final String url = ep.url;
        // If resolving throws, the raw episode URL is played instead. curUrl is set before start
        // so the error handler and casting see the address actually loaded. A reply for an
        // episode that is no longer the chosen one (a later tap or source switch) is dropped.
        Async.io(() -> resolvePlayUrl(url),
                play -> { if (ep == eps().get(epIndex)) { curUrl = play; start(play); } },
                ex -> { if (ep == eps().get(epIndex)) { curUrl = url; start(url); } });
    }

    /**
     * Runs inside the Async.io task. Any exception from Api.resolve reaches the failure callback
     * in playIndex, which then plays the raw URL.
     */
    private String resolvePlayUrl(String u) throws Exception {
        // 直链（mp4/m3u8）原样播放，其余交给 Api.resolve 解析
        if (playable(u)) return u;
        return Api.resolve(u);
    }

    /**
     * A case-insensitive substring test anywhere in the URL, so an ".mp4" or ".m3u8" inside a
     * query string also counts as a direct link.
     */
    private boolean playable(String u) {
        String lower = u.toLowerCase();
        return lower.contains(".m3u8") || lower.contains(".mp4");
    }

    private void setupPlayer() {
        // Every HTTP request the player makes uses this agent string, a 15 s connect and 20 s read
        // timeout, redirects between http and https, and a fixed Referer header.
        DefaultHttpDataSource.Factory src = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 13) ExampleApp/3.3.0")
                .setConnectTimeoutMs(15000).setReadTimeoutMs(20000).setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(Collections.singletonMap("Referer", "https://www.example-video.example/"));
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(src)).build();
        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // The spinner is shown only while buffering and hidden in every other state.
                loading.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            }
            @Override public void onPlayerError(PlaybackException e) {
                loading.setVisibility(View.GONE);
                String u = curUrl;
                // proxyTried is set before the retry, so if the proxied stream fails too, the next
                // error shows its code name in a toast.
                if (!proxyTried && u.contains(".m3u8")) {
                    proxyTried = true;
                    start(Api.proxied(u)); return;
                }
                toast("播放失败：" + e.getErrorCodeName());
            }
        });
    }

    /**
     * Replaces whatever is loaded. Exceptions thrown while building or preparing the item give a
     * toast; errors during playback arrive in onPlayerError instead.
     */
    private void start(String playUrl) {
        try {
            player.setMediaItem(MediaItem.fromUri(playUrl));
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception ex) { toast("播放地址无效"); }
    }

    /**
     * Once a page has loaded, loading stops when the adapter holds at least relTotal items. Before
     * the first reply relPage is 1, so the first request always goes out.
     */
    private void loadRelatedMore() {
        if (relBusy) return;
        if (relatedAdapter.getItemCount() >= relTotal && relPage > 1) return;
        relBusy = true;
        // The page and category are captured so that the request and its reply refer to the same
        // page.
        final int p = relPage;
        final String cat = movie.category;
        Async.io(() -> {
                    // Requests 18 items per page in "rand" order with the shared seed.
                    Api.MoviePage pg = Api.movies(cat, "", "", "", "rand", relSeed, p, 18);
                    List<Movie> extra = pg.items;
                    // When the first page has fewer than 9 items, it is topped up on this
                    // background thread from an uncategorised query with a different seed, up to
                    // 18 items. Any failure there leaves the first page as it was.
                    if (p == 1 && extra.size() < 9) {
                        try {
                            Api.MoviePage fb = Api.movies("", "", "", "", "rand", relSeed + 500, 1, 18);
                            for (Movie m : fb.items) {
                                // extra and pg.items are the same list, so movies added here are
                                // part of the page that is returned. The current movie and ids
                                // already present are skipped.
                                if (m.id != movie.id && !has(extra, m.id) && extra.size() < 18) extra.add(m);
                            }
                        } catch (Exception ignored) {}
                    }
                    return pg;
                },
                pg -> {
                    // relPage advances only here, so a page that fails is requested again on the
                    // next scroll.
                    relBusy = false; relTotal = pg.total; relPage++;
                    List<Movie> filtered = new ArrayList<>();
                    // Drops the current movie and ids already present in this batch; earlier pages
                    // are not checked.
                    for (Movie m : pg.items) if (m.id != movie.id && !has(filtered, m.id)) filtered.add(m);
                    // Page 1 replaces the grid, later pages are appended.
                    if (p == 1) relatedAdapter.set(filtered);
                    else relatedAdapter.add(filtered);
                },
                ex -> { relBusy = false; });
    }

    private boolean has(List<Movie> list, int id) {
        for (Movie m : list) if (m.id == id) return true;
        return false;
    }

    /**
     * Util.play handles opening the chosen related movie.
     */
    private void playChosenMovie(Movie m) { Util.play(this, m); }

    /**
     * Discovery may report on another thread; showDevices moves the work to the UI thread with
     * runOnUiThread.
     */
    private void showCastDialog() {
        if (curUrl.isEmpty()) { toast("视频尚未就绪，请稍后再试"); return; }
        toast("正在搜索可投屏设备…");
        DlnaCast.discover(new DlnaCast.Cb() {
            @Override public void on(List<DlnaCast.Device> devices) { showDevices(devices); }
        });
    }

    private void showDevices(List<DlnaCast.Device> devices) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The list can arrive after the activity has started finishing, when no dialog
                // should be shown.
                if (isFinishing()) return;
                if (devices.isEmpty()) { toast("未发现可投屏设备（请确认电视/盒子与手机在同一 WiFi，且支持 DLNA）"); return; }
                String[] names = new String[devices.size()];
                for (int i = 0; i < devices.size(); i++) names[i] = devices.get(i).name;
                // -1 opens the picker with no device preselected.
                Util.pick(PlayerActivity.this, "投屏到设备", names, -1, new Util.OnChip() {
                    @Override public void on(int which, String v) { castTo(devices, which, v); }
                });
            }
        });
    }

    /**
     * Sends curUrl as it is when the device is picked, so a proxied retry address is what gets
     * cast. The movie title is sent as the title when a movie is loaded.
     */
    private void castTo(List<DlnaCast.Device> devices, int which, String v) {
        DlnaCast.Device d = devices.get(which);
        boolean ok = DlnaCast.cast(d, curUrl, movie == null ? "示例视频" : movie.title);
        toast(ok ? "已投屏到「" + v + "」" : "投屏失败，请重试");
    }

    /**
     * Entering fullscreen fills the window with the player box, hides the scroll content and
     * system bars and locks sensor landscape. Leaving restores the 212 dp height, the content and
     * portrait.
     */
    private void toggleFullscreen() {
        fullscreen = !fullscreen;
        View box = findViewById(R.id.playerBox), content = findViewById(R.id.scroll);
        if (fullscreen) {
            // 横屏全屏：播放器铺满，隐藏剧集/推荐
            box.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            content.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            box.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    Util.dp(box, 212)));
            content.setVisibility(View.VISIBLE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Back leaves fullscreen first; only a press in normal mode closes the activity.
     */
    @Override public void onBackPressed() { if (fullscreen) { toggleFullscreen(); return; } super.onBackPressed(); }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

    /**
     * Pausing stops playback but keeps the player; onDestroy releases it and sets it to null, so
     * the later null checks skip it.
     */
    @Override public void onPause() { super.onPause(); if (player != null) player.setPlayWhenReady(false); }
    @Override public void onDestroy() { if (player != null) { player.release(); player = null; } super.onDestroy(); }
}
