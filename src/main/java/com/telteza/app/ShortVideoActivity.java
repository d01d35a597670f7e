/*
 * Runs a vertical short-video feed in which a ViewPager2 pages through movies fetched page by page
 * in a seeded random order, and each page position gets its own ExoPlayer held in players.
 * Selecting a page schedules three delayed tasks on the main handler: play that page, release
 * players more than one position away, then prepare the next page without playing. prepareMedia
 * resolves the episode link on a background thread and uses preparingKey, preparedKey and
 * wantPlay, all keyed by position, to drop stale results and decide whether the player starts.
 * Player callbacks record the first rendered frame in frameReady, and refreshOverlay reads it to
 * hide the cover and loading hint.
 */
package com.telteza.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.telteza.app.model.Category;
import com.telteza.app.model.Movie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 短视频竖屏流。
 *
 *  - ViewPager2 竖向翻页，每个位置一个 Media3 ExoPlayer；
 *  - 只保留 current 及前后各 1 条的 ExoPlayer 实例，其它全部释放；
 *  - 下一条只 prepare 不 play；
 *  - 首帧渲染前显示封面和加载提示。
 */
@OptIn(markerClass = UnstableApi.class)
public class ShortVideoActivity extends Activity {

    /** 每个位置的 ExoPlayer 及绑定的 PlayerView。 */
    private final SparseArray<ExoPlayer> players = new SparseArray<>();
    /**
     * PlayerView currently bound to each adapter position; filled in onBindViewHolder and cleared
     * by value in onViewRecycled, so refreshOverlay and prepareMedia only reach views that are on
     * screen or cached.
     */
    private final SparseArray<PlayerView> boundViews = new SparseArray<>();
    /**
     * Selected episode index per position; a missing entry means episode 0.
     */
    private final SparseArray<Integer> epSel = new SparseArray<>();
    /**
     * Media key whose link is being resolved for a position; a second request with the same key
     * returns early instead of starting another resolve.
     */
    private final Map<Integer, String> preparingKey = new HashMap<>();
    /**
     * Media key last handed to the player at a position, used to skip preparing the same episode
     * again.
     */
    private final Map<Integer, String> preparedKey = new HashMap<>();
    /**
     * Positions that should play once their media is ready; read when an async resolve finishes,
     * so a play or pause request made meanwhile still takes effect.
     */
    private final Set<Integer> wantPlay = new HashSet<>();
    /**
     * True once the player at a position has rendered its first frame; reset to false on a new
     * prepare or when the player goes idle.
     */
    private final Map<Integer, Boolean> frameReady = new HashMap<>();

    private final List<Movie> data = new ArrayList<>();
    /**
     * page is the next page number to request, total is the server's item count from the last
     * page, and current is the selected pager position.
     */
    private int page = 1, total = 0, current = 0;
    private String category = "";
    /**
     * True while one loadMore request is in flight, so overlapping calls are dropped.
     */
    private boolean busy = false;
    /** 每次进入短视频页固定一个随机种子，翻页时随机顺序保持一致。 */
    private final int seed = new Random().nextInt(500_000) + 400_000;

    /**
     * Main-looper handler that holds the delayed play, release and prefetch tasks so they can be
     * cancelled and rescheduled.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private ViewPager2 pager;
    private ProgressBar loading;
    private TextView empty;
    private final Adapter adapter = new Adapter();

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        FrostNavView.setVideoScreen(true);
        setContentView(R.layout.activity_short_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pager = findViewById(R.id.pager);
        loading = findViewById(R.id.loading);
        empty = findViewById(R.id.empty);
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        pager.setAdapter(adapter);
        // Keeps one neighbour page laid out on each side, so its PlayerView is bound and can
        // receive a prepared player.
        pager.setOffscreenPageLimit(1);
        // 关闭内部 RecyclerView 的条目动画，并设置视图缓存数量。
        pager.post(this::setupPager);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int pos) {
                current = pos;
                // 播放、释放和预加载都延迟执行，连续翻页时只保留最后一次。
                pendingPlay = pos;
                ui.removeCallbacks(playTask);
                // With 140 ms before playing, 600 ms before releasing and 900 ms before
                // prefetching, a fast swipe through several pages cancels the earlier posts and
                // only the final page is handled.
                ui.postDelayed(playTask, 140);
                ui.removeCallbacks(releaseTask);
                ui.postDelayed(releaseTask, 600);
                ui.removeCallbacks(prefetchTask);
                ui.postDelayed(prefetchTask, 900);
                // 快到末尾就加载更多。
                if (pos >= data.size() - 3) loadMore();
            }
        });
        Util.bottomNav(this, getWindow().getDecorView().findViewById(android.R.id.content), "short");
        loadFirst();
    }

    private void setupPager() {
        if (pager.getChildCount() > 0 && pager.getChildAt(0) instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) pager.getChildAt(0);
            rv.setItemAnimator(null);
            rv.setItemViewCacheSize(3);
        }
    }

    /**
     * Static entry points below forward to private members of the given activity.
     */
    public static void requestPagerSetup(ShortVideoActivity a) { a.setupPager(); }
    public static void requestFinish(ShortVideoActivity a, View v) { a.finish(); }

    @Override public void onResume() {
        super.onResume();
        FrostNavView.setVideoScreen(true);
        Util.bottomNav(this, getWindow().getDecorView().findViewById(android.R.id.content), "short");
        ExoPlayer cur = players.get(current);
        // Only the current page resumes. Neighbours stay paused. Its play wish is set again, so a
        // link still resolving starts playing when it arrives.
        if (cur != null) { wantPlay.add(current); cur.setPlayWhenReady(true); }
    }
    @Override public void onPause() {
        super.onPause();
        FrostNavView.setVideoScreen(false);
        for (int i = 0; i < players.size(); i++) {
            ExoPlayer p = players.valueAt(i);
            p.setPlayWhenReady(false);
        }
        // A link still resolving must not start playing in the background.
        wantPlay.clear();
    }
    @Override public void onDestroy() {
        // Callbacks are removed first so no delayed task can reach a player after it is released.
        ui.removeCallbacksAndMessages(null);
        for (int i = 0; i < players.size(); i++) players.valueAt(i).release();
        players.clear(); boundViews.clear();
        super.onDestroy();
    }

    /**
     * Shows the spinner, fetches the short-video category name off the main thread, then chains
     * into loadMore with it.
     */
    private void loadFirst() {
        loading.setVisibility(View.VISIBLE);
        Async.io(() -> {
            // 取短视频分类名，没有则为空。
            String cat = "";
            Category s = Api.shortCategory();
            if (s != null) cat = s.name;
            return cat;
        }, (String cat) -> {
            category = cat;
            loadMore();
        }, e -> { loading.setVisibility(View.GONE); toast("加载失败，请检查网络"); });
    }

    public static void applyCategory(ShortVideoActivity a, String cat) { a.category = cat; a.loadMore(); }
    public static void showLoadFirstError(ShortVideoActivity a, Exception e) { a.loading.setVisibility(View.GONE); a.toast("加载失败，请检查网络"); }
    public static void appendMovies(ShortVideoActivity a, Api.MoviePage page2) { a.appendPage(page2); }
    /**
     * Same error handling as loadMore: clears busy and shows the empty view only if nothing has
     * loaded.
     */
    public static void handleLoadMoreError(ShortVideoActivity a, Exception e) { a.busy = false; a.loading.setVisibility(View.GONE); a.empty.setVisibility(a.data.isEmpty() ? View.VISIBLE : View.GONE); }

    private void loadMore() {
        if (busy) return;
        // Stops once every item is loaded, but only when a category is set; with an empty category
        // name only busy limits further requests.
        if (!category.isEmpty() && !data.isEmpty() && data.size() >= total) return;
        busy = true;
        // Copied to a final local because the lambda needs an effectively final value.
        final int p = page;
        // Requests page p, 10 items, in "rand" order with the fixed seed, so successive pages
        // continue one stable random order.
        Async.io(() -> Api.movies(category, "", "", "", "rand", seed, p, 10),
            this::appendPage,
            e -> { busy = false; loading.setVisibility(View.GONE); empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE); });
    }

    /**
     * Appends a fetched page and notifies only the inserted range, so pages already on screen are
     * not rebound.
     */
    private void appendPage(Api.MoviePage page2) {
        busy = false;
        total = page2.total;
        int from = data.size();
        data.addAll(page2.items);
        page++;
        adapter.notifyItemRangeInserted(from, page2.items.size());
        loading.setVisibility(View.GONE);
        empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
        // Starts playback only after the first page: with 10 items returned, data size 10 equals
        // 10 so position 0 plays; after the second page 20 differs from 10.
        if (data.size() == page2.items.size() && !data.isEmpty()) play(0);
    }

    /**
     * Debounced play for the last selected page; notifyItemChanged rebinds that page so its
     * episode chips appear, since chips are only built when pos equals current.
     */
    private final Runnable playTask = () -> {
        int pos = this.pendingPlay;
        if (pos >= 0) {
            play(pos);
            adapter.notifyItemChanged(this.pendingPlay);
        }
    };

    /**
     * Prepares the page after current without playing it, so swiping forward starts faster.
     */
    private final Runnable prefetchTask = () -> {
        int n = current + 1;
        if (n >= 0 && n < data.size()) prepareMedia(n, false);
    };

    /**
     * Uses current at run time, not the page selected when the task was posted.
     */
    private final Runnable releaseTask = () -> releaseExcept(current);

    private int pendingPlay = -1;

    public static void requestPlayPending(ShortVideoActivity a) { a.playTask.run(); }
    public static void requestPrepareNext(ShortVideoActivity a) { a.prefetchTask.run(); }
    public static void requestReleaseExcept(ShortVideoActivity a) { a.releaseTask.run(); }
    /**
     * Same rule as prepareMedia: direct links pass through, anything else goes to Api.resolve.
     */
    public static String resolveUrl(ShortVideoActivity a, String url) throws Exception { return a.playable(url) ? url : Api.resolve(url); }

    private void play(int pos) {
        prepareMedia(pos, true);
    }

    /**
     * Called with autoplay true for the shown page and false for the prefetched one. The play wish
     * is recorded before any early return, so a resolve already in flight picks it up when it
     * finishes.
     */
    private void prepareMedia(int pos, boolean autoplay) {
        if (pos < 0 || pos >= data.size()) return;
        Movie m = data.get(pos);
        List<Movie.Episode> eps = m.currentEpisodes();
        if (eps.isEmpty()) return;
        // Clamps the stored choice into range: index 7 with 5 episodes becomes 4, and with no
        // entry it is 0.
        int s = Math.max(0, Math.min(epSel.get(pos, 0), eps.size() - 1));
        // Example: movie id 42, episode 3 gives "42#3"; changing episode changes the key and
        // forces a new prepare.
        String mediaKey = m.id + "#" + s;
        // 绑定当前 player 到 PlayerView。
        ExoPlayer p = obtain(pos);
        PlayerView pv = boundViews.get(pos);
        if (pv != null && pv.getPlayer() != p) pv.setPlayer(p);
        if (autoplay) wantPlay.add(pos);
        else wantPlay.remove(pos);

        // Same episode already loaded and not idle: only the play wish and overlay are updated,
        // and playback continues from where it is.
        if (mediaKey.equals(preparedKey.get(pos)) && p.getMediaItemCount() > 0 && p.getPlaybackState() != Player.STATE_IDLE) {
            p.setPlayWhenReady(autoplay);
            refreshOverlay(pos);
            return;
        }
        if (mediaKey.equals(preparingKey.get(pos))) return;

        preparingKey.put(pos, mediaKey);
        // Marks the frame as not ready so the cover and loading hint show until the new media
        // renders.
        frameReady.put(pos, false);
        refreshOverlay(pos);
        final String url = eps.get(s).url;
        // 非直链地址在后台线程解析为可播放地址；解析失败时直接用原地址。
        Async.io(() -> {
            if (playable(url)) return url;
            return Api.resolve(url);
        }, resolved -> {
            if (!mediaKey.equals(preparingKey.get(pos))) return; // 结果已过期
            preparingKey.remove(pos);
            preparedKey.put(pos, mediaKey);
            // The mapping was updated above, but the player at this position has been released or
            // replaced, so media is not loaded into it.
            if (players.get(pos) != p) return; // 这个位置的 player 已释放
            try {
                MediaItem item = MediaItem.fromUri(resolved);
                p.setMediaItem(item);
                p.prepare();
                p.setPlayWhenReady(wantPlay.contains(pos));
            } catch (Exception ignored) {}
        }, ignored -> {
            if (!mediaKey.equals(preparingKey.get(pos))) return;
            preparingKey.remove(pos);
            preparedKey.put(pos, mediaKey);
            try {
                MediaItem item = MediaItem.fromUri(url);
                p.setMediaItem(item);
                p.prepare();
                p.setPlayWhenReady(wantPlay.contains(pos));
            } catch (Exception ignored2) {}
        });
    }

    /**
     * Case-insensitive substring test, so "clip.MP4?t=1" counts as a direct link.
     */
    private boolean playable(String url) {
        String l = url.toLowerCase();
        return l.contains(".m3u8") || l.contains(".mp4");
    }

    /** 取或新建 player；不做 prepare。 */
    private ExoPlayer obtain(int pos) {
        ExoPlayer p = players.get(pos);
        if (p != null) return p;
        DefaultHttpDataSource.Factory httpFac = new DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 13) SampleApp/3.3.0")
            .setConnectTimeoutMs(15000).setReadTimeoutMs(20000)
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(Collections.singletonMap("Referer", "https://www.video-site.example/"));
        p = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFac))
            .build();
        p.setPlayWhenReady(false);
        players.put(pos, p);
        final int index = pos;
        p.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Going idle clears frame readiness, which brings the cover back.
                if (state == Player.STATE_IDLE) frameReady.put(index, false);
                refreshOverlay(index);
            }
            @Override public void onRenderedFirstFrame() {
                frameReady.put(index, true);
                refreshOverlay(index);
            }
        });
        return p;
    }

    /**
     * The cover and loading views are looked up in the PlayerView's parent, so nothing happens for
     * positions without a bound view.
     */
    private void refreshOverlay(int pos) {
        PlayerView pv = boundViews.get(pos);
        if (pv == null || !(pv.getParent() instanceof View)) return;
        View holder = (View) pv.getParent();
        View cover = holder.findViewById(R.id.cover);
        View loading = holder.findViewById(R.id.videoLoading);
        if (cover == null || loading == null) return;
        boolean ready = Boolean.TRUE.equals(frameReady.get(pos));
        if (ready) {
            if (cover.getVisibility() != View.GONE) cover.setVisibility(View.GONE);
            hideLoading(loading);
        } else {
            // Cancels any running cover animation and restores full alpha before showing it.
            if (cover.getVisibility() != View.VISIBLE) {
                cover.animate().cancel();
                cover.setAlpha(1f);
                cover.setVisibility(View.VISIBLE);
            }
            showLoading(loading);
        }
    }

    /**
     * Walks backwards because entries are removed from the SparseArray during the loop. Example
     * with keep 5: players at 3 and 7 are released and their state cleared, while 4 and 6 are only
     * paused and lose their play wish.
     */
    private void releaseExcept(int keep) {
        for (int i = players.size() - 1; i >= 0; i--) {
            int k = players.keyAt(i);
            // 保留 current 及相邻各 1 条，其他释放
            if (Math.abs(k - keep) > 1) {
                ExoPlayer p = players.valueAt(i);
                p.release();
                players.remove(k);
                preparingKey.remove(k);
                preparedKey.remove(k);
                frameReady.remove(k);
                wantPlay.remove(k);
            } else if (k != keep) {
                players.valueAt(i).setPlayWhenReady(false);
                wantPlay.remove(k);
            }
        }
    }

    /**
     * Fades the hint in over 180 ms. The "pulsing" tag stops a second pulse loop from starting on
     * the same text.
     */
    private void showLoading(View loading) {
        if (loading.getVisibility() != View.VISIBLE) {
            loading.animate().cancel();
            loading.setAlpha(0f);
            loading.setVisibility(View.VISIBLE);
            loading.animate().alpha(1f).setDuration(180).start();
        }
        View loadText = loading.findViewById(R.id.loadText);
        if (loadText != null && loadText.getTag() == null) {
            loadText.setTag("pulsing");
            pulse(loadText);
        }
    }

    /**
     * Clearing the tag makes the pulse loop stop at its next check; resetView runs when the 180 ms
     * fade-out ends.
     */
    private void hideLoading(View loading) {
        if (loading.getVisibility() == View.GONE) return;
        loading.animate().cancel();
        loading.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            resetView(loading);
        }).start();
        View loadText = loading.findViewById(R.id.loadText);
        if (loadText != null) {
            loadText.setTag(null);
        }
    }

    private static void resetView(View v) {
        v.setVisibility(View.GONE);
        v.setAlpha(1f);
    }

    public static void requestPulse(ShortVideoActivity a, View v) { a.pulse(v); }
    /**
     * Runs the fade-back half of one pulse cycle, with the same tag and attachment checks.
     */
    public static void requestPulseTick(ShortVideoActivity a, View v) {
        if (!"pulsing".equals(v.getTag()) || !v.isAttachedToWindow()) return;
        v.animate().alpha(1f).setDuration(620).withEndAction(() -> a.pulse(v)).start();
    }

    /**
     * Fades to 0.42 alpha and back to 1 over 620 ms each, then repeats while the view stays tagged
     * and attached.
     */
    private void pulse(View v) {
        if (!"pulsing".equals(v.getTag()) || !v.isAttachedToWindow()) return;
        v.animate().alpha(0.42f).setDuration(620).withEndAction(() -> {
            if (!"pulsing".equals(v.getTag()) || !v.isAttachedToWindow()) return;
            v.animate().alpha(1f).setDuration(620).withEndAction(() -> pulse(v)).start();
        }).start();
    }

    // ------------------------------------------------------------ adapter
    public class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @Override public int getItemCount() { return data.size(); }

        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_short_page, parent, false);
            return new VH(v);
        }

        /**
         * Rebinding sets this position's player on the view, or null if none exists yet, and
         * refreshOverlay then restores the cover and hint state for a reused view.
         */
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            Movie m = data.get(pos);
            h.title.setText(m.title);
            Util.imgPlain(h.cover, m.poster);
            StringBuilder meta = new StringBuilder();
            if (!m.remarks.isEmpty()) meta.append(m.remarks).append(" · ");
            if (!m.year.isEmpty()) meta.append(m.year).append(" · ");
            if (!m.category.isEmpty()) meta.append(m.category);
            // Parts are joined with " · " and a trailing separator is stripped, so remarks "HD"
            // and category "Drama" give "HD · Drama".
            h.meta.setText(meta.toString().replaceAll(" · $", ""));
            boundViews.put(pos, h.player);
            h.player.setPlayer(players.get(pos));
            refreshOverlay(pos);
            h.player.setOnClickListener(v -> togglePlayback(pos, v));

            // 当前页显示前 12 集的选集 chip，点击直接切换
            h.epChips.removeAllViews();
            List<Movie.Episode> eps = m.currentEpisodes();
            final int sel = epSel.get(pos, 0);
            // Chips are built only for the current page and at most the first 12 episodes; the
            // selected one uses the "on" background.
            if (!eps.isEmpty() && pos == current) {
                h.epScroll.setVisibility(View.VISIBLE);
                int show = Math.min(eps.size(), 12);
                for (int i = 0; i < show; i++) {
                    final int idx = i;
                    TextView dot = new TextView(h.itemView.getContext());
                    dot.setText(eps.get(i).name);
                    dot.setTextSize(11f);
                    boolean on = (i == sel);
                    dot.setTextColor(on ? 0xFFFFFFFF : 0xFFC9D6E8);
                    dot.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_badge);
                    dot.setPadding(Util.dp(dot, 12), Util.dp(dot, 5), Util.dp(dot, 12), Util.dp(dot, 5));
                    LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    plp.rightMargin = Util.dp(dot, 8);
                    dot.setLayoutParams(plp);
                    dot.setOnClickListener(v -> selectEpisodeChip(pos, idx, v));
                    h.epChips.addView(dot);
                }
            } else {
                h.epScroll.setVisibility(View.GONE);
            }

            h.btnIntro.setOnClickListener(v -> openSheet(pos));
            h.title.setOnClickListener(v -> openSheet(pos));
        }

        /**
         * Pausing uses pause(); resuming sets the play wish directly without touching wantPlay.
         */
        private void togglePlayback(int pos, View v) {
            ExoPlayer p = players.get(pos);
            if (p == null) return;
            if (p.isPlaying()) {
                p.pause();
            } else {
                p.setPlayWhenReady(true);
            }
        }

        /**
         * Stores the choice, which changes the media key so prepareMedia loads the new episode,
         * then rebinds to move the highlight.
         */
        private void selectEpisodeChip(int pos, int idx, View v) {
            epSel.put(pos, idx);
            play(pos);
            adapter.notifyItemChanged(pos);
        }

        @Override public void onViewRecycled(@NonNull VH h) {
            // 回收时解除视图与 player 的绑定，player 本身不释放
            for (int i = boundViews.size() - 1; i >= 0; i--) if (boundViews.valueAt(i) == h.player) boundViews.removeAt(i);
            h.player.setPlayer(null);
        }

        public class VH extends RecyclerView.ViewHolder {
            PlayerView player; ImageView cover; TextView title, meta, btnIntro;
            HorizontalScrollView epScroll;
            LinearLayout epChips;
            public VH(View v) {
                super(v);
                player = v.findViewById(R.id.player);
                cover = v.findViewById(R.id.cover);
                title = v.findViewById(R.id.title);
                meta = v.findViewById(R.id.meta);
                btnIntro = v.findViewById(R.id.btnIntro);
                epScroll = v.findViewById(R.id.epScroll);
                epChips = v.findViewById(R.id.epChips);
            }
        }
    }

    public static void dismissDialog(Dialog dlg, View v) { dlg.dismiss(); }
    public static void playMovieFromSheet(ShortVideoActivity a, Dialog dlg, Movie mv) { dlg.dismiss(); Util.play(a, mv); }
    /**
     * Related titles use the movie id plus 77 as the seed, page 1, six items.
     */
    public static Api.MoviePage fetchRelated(ShortVideoActivity a, Movie m) throws Exception { return Api.movies(a.category, "", "", "", "rand", m.id + 77, 1, 6); }
    public static void fillRelated(Movie m, MovieAdapter relA, Api.MoviePage pg) {
        List<Movie> rels = new ArrayList<>();
        // Drops the movie itself from the related list.
        for (Movie x : pg.items) if (x.id != m.id) rels.add(x);
        relA.set(rels);
    }

    /** 展开底部选集 + 简介 + 相关 sheet */
    private void openSheet(int pos) {
        Movie m = data.get(pos);
        View sv = LayoutInflater.from(this).inflate(R.layout.sheet_short, null);
        Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(sv);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.setWindowAnimations(R.style.SheetAnim);
        }
        TextView title = sv.findViewById(R.id.sheetTitle);
        TextView desc = sv.findViewById(R.id.sheetDesc);
        RecyclerView rvEps = sv.findViewById(R.id.rvSheetEpisodes);
        RecyclerView rvRel = sv.findViewById(R.id.rvSheetRelated);
        title.setText(m.title);
        desc.setText(m.description != null && !m.description.isEmpty() ? m.description.trim() : "暂无简介");
        sv.findViewById(R.id.btnClose).setOnClickListener(v -> dlg.dismiss());

        List<Movie.Episode> eps = m.currentEpisodes();
        int s = epSel.get(pos, 0);
        EpisodeAdapter epA = new EpisodeAdapter(i -> {
            epSel.put(pos, i); dlg.dismiss(); play(pos); adapter.notifyItemChanged(pos);
        });
        epA.set(eps, s);
        // Columns clamp to 3..5: one episode gives 3, four give 4, nine give 5.
        rvEps.setLayoutManager(new GridLayoutManager(this, Math.min(5, Math.max(3, Math.min(eps.size(), 5)))));
        rvEps.setAdapter(epA);

        MovieAdapter relA = new MovieAdapter(mv -> { dlg.dismiss(); Util.play(this, mv); });
        rvRel.setLayoutManager(new GridLayoutManager(this, 3));
        rvRel.setAdapter(relA);
        // Fetches related titles asynchronously; failures are ignored and the grid stays empty.
        Async.io(() -> Api.movies(category, "", "", "", "rand", m.id + 77, 1, 6),
            pg -> fillRelated(m, relA, pg),
            ignored -> {});

        dlg.show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
