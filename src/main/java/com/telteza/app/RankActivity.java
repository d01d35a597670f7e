/*
 * Builds a ranking screen entirely in code and fills it from one shared list of movies fetched by
 * view count. load() requests page 1 of 30 through Async.io, and loadDone stores the result in
 * items and calls render(). render() splits the list: entries 0–9 go to a snapping horizontal
 * carousel, 10–19 to a featured card, 20 onward to a two-column grid, and the first six titles
 * become hot-search chips. Scrolling near the bottom of the outer NestedScrollView calls loadMore,
 * which appends later pages to items and only adds grid rows for the new entries. A main-looper
 * Handler advances the carousel every 3500 ms, and updateCaption keeps that rotation index in step
 * with whichever card is centred.
 */
package com.telteza.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telteza.app.model.Movie;

import java.util.ArrayList;
import java.util.List;

/**
 * 榜单页：中轴放大轮播 + 人气新片榜 + 大家都在看。
 */
public class RankActivity extends Activity {

    /**
     * Single source for every section: indices 0–9 feed the carousel, 10–19 the featured card, 20
     * onward the grid, and loadMore appends later pages to the end.
     */
    private final List<Movie> items = new ArrayList<>();
    private int page = 1, total = 0;
    /**
     * True while a request is in flight; onScrollBottom checks it so only one loadMore runs at a
     * time.
     */
    private boolean loading = false;

    private RecyclerView carousel;
    private CarouselAdapter carouselAdapter;
    private TextView capTitle, capMeta;
    /**
     * Bound to the main looper so rotateTask touches the RecyclerView on the UI thread.
     */
    private final Handler rotateHandler = new Handler(Looper.getMainLooper());

    /**
     * Adapter position the auto-rotation moves to next; updateCaption overwrites it with the
     * centred card so a manual swipe becomes the new starting point.
     */
    private int rotatePos = 0;

    /**
     * Reposts itself on every run, even when the carousel is empty, so the loop keeps going until
     * onDestroy removes it. With 10 cards and rotatePos 9, (9 + 1) % 10 wraps back to 0.
     */
    private final Runnable rotateTask = new Runnable() {
        @Override public void run() {
            if (carousel != null && carouselAdapter != null && carouselAdapter.getItemCount() > 0) {
                rotatePos = (rotatePos + 1) % carouselAdapter.getItemCount();
                carousel.smoothScrollToPosition(rotatePos);
            }
            rotateHandler.postDelayed(this, 3500L);
        }
    };
    /**
     * -1 matches no position, so the first updateCaption call always writes the caption.
     */
    private int captionPos = -1;
    /**
     * Cleared by loadMoreDone once a page is empty or the total is reached; loadMore is not called
     * again after that.
     */
    private boolean hasMore = true;
    private LinearLayout gridBox, hotChips;
    private TextView searchHint;

    /**
     * buildRoot must run before the findViewById calls, because it assigns the btnRankBack and
     * tabBackToFilter ids to views it creates. The first rotation tick comes 3500 ms after
     * creation.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildRoot());
        Util.bottomNav(this, getWindow().getDecorView().findViewById(android.R.id.content), "movie");
        findViewById(R.id.btnRankBack).setOnClickListener(v -> finish());
        findViewById(R.id.tabBackToFilter).setOnClickListener(v -> finish());
        load();
        rotateHandler.postDelayed(rotateTask, 3500L);
    }

    @Override public void onDestroy() {
        // Without this the self-reposting rotateTask would keep running, and keep referencing this
        // activity, after it is destroyed.
        rotateHandler.removeCallbacks(rotateTask);
        super.onDestroy();
    }

    /**
     * Stacks a vertical scrolling column under an overlaid bottom nav bar, and stores the
     * carousel, caption, grid and search views in fields for later filling.
     */
    private View buildRoot() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.bg));

        NestedScrollView scroll = new NestedScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // The 90dp bottom padding keeps the last content clear of the 48dp nav bar and its 10dp
        // bottom margin.
        col.setPadding(0, 0, 0, dp(90));
        scroll.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Passing root with attachToRoot false lets the inflater build layout params from the
        // parent without attaching; addView below attaches it with np.
        View nav = getLayoutInflater().inflate(R.layout.view_bottom_nav, root, false);
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), Gravity.BOTTOM);
        np.setMargins(dp(72), 0, dp(72), dp(10));
        root.addView(nav, np);

        /* 顶栏：返回 + 筛选/榜单 + 占位 */
        LinearLayout hdr = new LinearLayout(this);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        hdr.setPadding(dp(8), dp(8), dp(8), dp(4));
        ImageView back = new ImageView(this);
        back.setId(R.id.btnRankBack);
        back.setImageResource(R.drawable.ic_back_white);
        back.setBackgroundResource(R.drawable.bg_glass_dark);
        back.setPadding(dp(8), dp(8), dp(8), dp(8));
        hdr.addView(back, dp(40), dp(40));
        /* 筛选 / 榜单 切换 */
        LinearLayout cat = new LinearLayout(this);
        cat.setOrientation(LinearLayout.HORIZONTAL);
        cat.setGravity(Gravity.CENTER);
        cat.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView tabN = new TextView(this);
        tabN.setId(R.id.tabBackToFilter);
        tabN.setText("筛选");
        tabN.setTextSize(16);
        tabN.setTextColor(getColor(R.color.text_dim));
        tabN.setPadding(dp(14), dp(6), dp(14), dp(6));
        cat.addView(tabN);
        TextView tabH = new TextView(this);
        tabH.setText("榜单");
        tabH.setTextSize(17); tabH.setTypeface(null, Typeface.BOLD);
        tabH.setTextColor(getColor(R.color.brand));
        tabH.setPadding(dp(14), dp(6), dp(14), dp(6));
        cat.addView(tabH);
        hdr.addView(cat);
        // An empty 40dp view mirrors the back button's width so the weighted tab group stays
        // centred.
        hdr.addView(new View(this), dp(40), dp(40));
        col.addView(hdr);

        /* 顶部轮播 */
        carousel = new RecyclerView(this);
        carousel.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        carouselAdapter = new CarouselAdapter();
        carousel.setAdapter(carouselAdapter);
        // Snaps the card nearest the centre into the middle when a fling or smooth scroll stops.
        new LinearSnapHelper().attachToRecyclerView(carousel);
        // Scale and caption are recomputed on every scroll step, whether the scroll comes from a
        // swipe, rotateTask or layoutCarousel.
        carousel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                applyCarouselScale(rv);
                updateCaption(rv);
            }
        });
        // 340dp is only an initial height; layoutCarousel replaces it with 0.42 × the measured
        // width.
        col.addView(carousel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(340)));

        /* 居中海报的标题与信息 */
        capTitle = new TextView(this);
        capTitle.setTextSize(17);
        capTitle.setTypeface(null, Typeface.BOLD);
        capTitle.setTextColor(getColor(R.color.text));
        capTitle.setGravity(Gravity.CENTER);
        capTitle.setPadding(0, dp(8), 0, 0);
        col.addView(capTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        capMeta = new TextView(this);
        capMeta.setTextSize(12);
        capMeta.setTextColor(getColor(R.color.text_dim));
        capMeta.setGravity(Gravity.CENTER);
        capMeta.setPadding(0, dp(4), 0, 0);
        col.addView(capMeta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        /* 热词搜索栏：占位框 + 热词搜索词 */
        col.addView(searchBlock());

        /* 人气新片榜：一张新片卡 */
        col.addView(sectionTitle("人气新片榜", dp(16)));
        LinearLayout featured = new LinearLayout(this);
        featured.setOrientation(LinearLayout.VERTICAL);
        featured.setId(R.id.rankFeatured);
        featured.setPadding(dp(12), 0, dp(12), 0);
        col.addView(featured);

        /* 大家都在看：2 列 + 滚到底加载更多 */
        col.addView(sectionTitle("大家都在看", dp(20)));
        gridBox = new LinearLayout(this);
        gridBox.setOrientation(LinearLayout.VERTICAL);
        gridBox.setPadding(dp(12), 0, dp(12), 0);
        col.addView(gridBox);

        // The NestedScrollView listener passes the new and old scroll offsets on to
        // onScrollBottom.
        scroll.setOnScrollChangeListener((NestedScrollView v, int sx, int sy, int ox, int oy) -> {
            onScrollBottom(v, sx, sy, ox, oy);
        });
        return root;
    }

    /**
     * Assigns searchHint and hotChips, which fillHotWords fills later, so buildRoot has to run
     * before the first render.
     */
    private View searchBlock() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(12), dp(12), 0);
        /* 占位关键词搜索框 */
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundResource(R.drawable.bg_search_pill);
        int p = dp(12); bar.setPadding(p, dp(9), p, dp(9));
        searchHint = new TextView(this);
        searchHint.setText("搜一下 发现好影片");
        searchHint.setTextSize(13); searchHint.setTextColor(getColor(R.color.text_mute));
        searchHint.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(searchHint);
        ImageView ico = new ImageView(this); ico.setImageResource(R.drawable.ic_search);
        bar.addView(ico, dp(22), dp(22));
        bar.setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        box.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        /* 热词搜索栏 */
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hotChips = new LinearLayout(this);
        hotChips.setOrientation(LinearLayout.HORIZONTAL);
        hotChips.setPadding(0, dp(10), 0, 0);
        hs.addView(hotChips);
        box.addView(hs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /**
     * top is already in pixels; callers pass dp(16) or dp(20).
     */
    private View sectionTitle(String t, int top) {
        TextView tv = new TextView(this);
        tv.setText(t); tv.setTextSize(16); tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(getColor(R.color.text));
        tv.setPadding(dp(12), top, dp(12), dp(8));
        return tv;
    }

    /**
     * Hands Async.io the first-page fetch plus a success callback into loadDone and a failure
     * callback into loadFailed.
     */
    private void load() {
        loading = true;
        Async.io(RankActivity::loadTopMoviePage,
                (Api.MoviePage r) -> loadDone(r),
                e -> loadFailed(e));
    }

    /**
     * Static forwarders to the private instance methods; fetchMovies(p) returns the same request
     * as loadMoviePage(p).
     */
    public static void loadDone(RankActivity a, Api.MoviePage r) { a.loadDone(r); }
    public static void loadFailed(RankActivity a, Exception e) { a.loadFailed(e); }
    public static void loadMoreFailed(RankActivity a, Exception e) { a.loadMoreFailed(e); }
    public static Api.MoviePage fetchMovies(int p) throws Exception { return loadMoviePage(p); }

    /**
     * Replaces the list instead of appending and resets page to 1, so a reload starts paging over
     * from the first page.
     */
    private void loadDone(Api.MoviePage r) {
        loading = false; page = 1; total = r.total;
        items.clear(); items.addAll(r.items);
        render();
    }

    /**
     * Clearing loading is all that is needed for state; the existing views and items stay as they
     * were.
     */
    private void loadFailed(Exception e) {
        loading = false; toast("加载失败，请检查网络");
    }

    /**
     * page is only advanced in loadMoreDone, so a failed request leaves it unchanged and the next
     * bottom-scroll asks for the same page again.
     */
    private void loadMore() {
        loading = true;
        int next = page + 1;
        Async.io(() -> loadMoviePage(next),
                (Api.MoviePage r) -> loadMoreDone(next, r),
                e -> loadMoreFailed(e));
    }

    private void loadMoreDone(int nextPage, Api.MoviePage r) {
        loading = false;
        page = nextPage;
        // The total is compared with the count once this page is appended. An empty page also
        // ends paging, even if the total has not been reached.
        hasMore = !r.items.isEmpty() && items.size() + r.items.size() < r.total;
        // from is the size before appending, so appendGrid builds rows for the new entries only.
        // Example: 30 items plus a page of 30 with total 75 gives 60 < 75 and paging continues; a
        // following page of 15 gives 75, which is not below 75, so paging stops.
        int from = items.size();
        items.addAll(r.items);
        appendGrid(from);
    }

    /**
     * hasMore stays true, so scrolling near the bottom again retries.
     */
    private void loadMoreFailed(Exception e) {
        loading = false;
    }

    /* 按 views 排序取第 1 页 30 部：前 10 轮播，11-20 新片卡，其余网格。 */
    private static Api.MoviePage loadTopMoviePage() throws Exception {
        // Same request as loadMoviePage(1).
        return Api.movies("", "", "", "", "", "views", 0, 1, 30);
    }

    private static Api.MoviePage loadMoviePage(int p) throws Exception {
        return Api.movies("", "", "", "", "", "views", 0, p, 30);
    }

    /**
     * With an empty list it only shows a toast and leaves the existing views in place.
     */
    private void render() {
        if (items.isEmpty()) { toast("暂无榜单数据"); return; }
        /* 前 10 → 轮播（中轴放大滚轮）；第 11-20 → 新片卡；余下 → 网格 */
        List<Movie> top = items.subList(0, Math.min(10, items.size()));
        // set copies the sublist entries into the adapter's own list, so later appends to items do
        // not go through this sublist view.
        carouselAdapter.set(top);
        // Posted so layoutCarousel runs after the RecyclerView has been laid out and getWidth() is
        // non-zero.
        carousel.post(this::layoutCarousel);
        /* 新片卡：第 11-20 条 */
        LinearLayout ff = findViewById(R.id.rankFeatured);
        ff.removeAllViews();
        // The featured card reads list.get(0), so it is only built when at least 11 items exist.
        if (items.size() > 10)
            ff.addView(featuredCard(items.subList(10, Math.min(20, items.size()))));
        /* 首次加载：先放 items[20..)；之后 loadMore 追加 */
        gridBox.removeAllViews();
        // With 30 items this builds five rows, (20,21) through (28,29); with 20 or fewer the loop
        // adds nothing.
        appendGrid(20);
        fillHotWords();
    }

    /** 从起始位置追加网格行（2 列）。 */
    private void appendGrid(int from) {
        // Pairs items i and i + 1 into one row. With an odd count the last row gets a blank filler
        // with the same weight, so the lone card keeps half the width.
        for (int i = from; i < items.size(); i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(gridCard(items.get(i)), gridCol());
            if (i + 1 < items.size()) row.addView(gridCard(items.get(i + 1)), gridCol());
            else row.addView(new View(this), gridCol());
            gridBox.addView(row);
        }
    }

    /* ---- 轮播（RecyclerView + 吸附 + 缩放） ---- */
    /** 轮播适配器：横向，中心大、两侧小。 */
    public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.VH> {
        private final List<Movie> data = new ArrayList<>();
        public void set(List<Movie> l) { data.clear(); data.addAll(l); notifyDataSetChanged(); }
        @Override public VH onCreateViewHolder(ViewGroup p, int v) {
            // Sized from the parent's width at creation time; at 1080 px this gives a 291 × 421 px
            // card.
            int cw = (int) (p.getWidth()*0.27f);
            FrameLayout lay = new FrameLayout(p.getContext());
            lay.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline o) {
                    o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(10)); } });
            lay.setClipToOutline(true);
            lay.setElevation(dp(4));
            ImageView img = new ImageView(p.getContext());
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            lay.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(cw, (int) (cw*1.45f));
            // The -7dp margins on both sides overlap adjacent cards by 14dp, which hides the gaps
            // left once the side cards are scaled down.
            lp.leftMargin = -dp(7); lp.rightMargin = -dp(7);
            lay.setLayoutParams(lp);
            return new VH(lay, img);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            Movie c = data.get(pos); Util.imgPlain(h.poster, c.poster);
            h.itemView.setOnClickListener(v -> Util.play(RankActivity.this, c));
        }
        @Override public int getItemCount() { return data.size(); }
        /**
         * Static counterpart of the click listener, reaching the enclosing activity through
         * host().
         */
        public static void playItem(CarouselAdapter ad, Movie c, View v) { Util.play(ad.host(), c); }
        private RankActivity host() { return RankActivity.this; }
        public class VH extends RecyclerView.ViewHolder {
            final ImageView poster;
            public VH(View v, ImageView p) { super(v); poster = p; }
        }
    }

    /**
     * The new height, 0.42W, exceeds the full-size card height of 0.27 × 1.45 ≈ 0.39W, leaving
     * room for the centre card and its elevation. Scrolling back by a full width returns to the
     * first card.
     */
    private void layoutCarousel() {
        /* 高度 ≈ 中心卡片高度(1.45*0.27*W) */
        carousel.getLayoutParams().height = (int)(carousel.getWidth()*0.42f);
        carousel.requestLayout();
        /* 滚回起点 */
        carousel.scrollBy(-carousel.getWidth(), 0);
        // Called directly because scrollBy does not trigger onScrolled when the list is already at
        // its start, and the scale and caption still need their first values.
        applyCarouselScale(carousel);
        updateCaption(carousel);
    }

    /** 按到中线的距离缩放并调整透明度，中心条 Z 轴顶到最上。 */
    private void applyCarouselScale(RecyclerView rv) {
        // Before the first layout the width is 0 and there is nothing to measure against.
        if (rv.getWidth() <= 0) return;
        float half = rv.getWidth()*0.27f;
        int cx = rv.getWidth()/2;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            float mid = (c.getLeft() + c.getRight())/2f;
            float d = Math.abs(mid - cx);
            float t = d/Math.max(1f, half);
            float s = Math.max(0.58f, 1f - 0.11f*t);
            float alpha = Math.max(0.5f, 1f - 0.14f*t);
            c.setScaleX(s);
            c.setScaleY(s);
            c.setAlpha(alpha);
            c.setElevation(dp(4));
            // Only a card within half a card width of the centre gets the 10dp lift, so it draws
            // above the overlapping neighbours.
            c.setTranslationZ(t < 0.5f ? dp(10) : 0f);
        }
    }

    /** 更新居中海报下方的标题与信息。 */
    private void updateCaption(RecyclerView rv) {
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        if (lm == null || rv.getWidth() == 0) return;
        int cx = rv.getWidth()/2;
        int best = -1; int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            int mid = (c.getLeft() + c.getRight())/2;
            int d = Math.abs(mid - cx);
            if (d < bestD) { bestD = d; best = i; }
        }
        if (best < 0) return;
        int pos = lm.findFirstVisibleItemPosition() + best;
        if (pos < 0 || pos >= items.size()) return;
        // Text is only rewritten when the centred card changes, not on every scroll step. Example
        // meta: empty area, category X and year 2020 give "X / 2020 上映".
        if (pos != captionPos) {
            captionPos = pos;
            rotatePos = pos;
            Movie m = items.get(pos);
            capTitle.setText(m.title);
            StringBuilder b = new StringBuilder();
            if (m.area != null && !m.area.isEmpty()) b.append(m.area);
            if (m.category!=null && !m.category.isEmpty()) { if (b.length()>0) b.append(" / "); b.append(m.category); }
            if (m.year!=null && !m.year.isEmpty()) { if (b.length()>0) b.append(" / "); b.append(m.year).append(" 上映"); }
            capMeta.setText(b.toString());
        }
    }

    /* ---- 新片卡 ---- */
    /** 新片卡：左侧大海报 + 右侧片单列表，点列表项切换左侧海报。 */
    private View featuredCard(List<Movie> list) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackgroundResource(R.drawable.bg_card);
        int pd = dp(10); card.setPadding(pd, pd, pd, pd);
        card.setGravity(Gravity.CENTER_VERTICAL);
        /* 左：大海报卡（标题浮层覆盖） */
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        int pw = (int) ((getResources().getDisplayMetrics().widthPixels - dp(44)) * 0.58f);
        int ph = (int) (pw * 9f / 16f);
        FrameLayout hero = new FrameLayout(this);
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setClipToOutline(true);
        img.setOutlineProvider(roundOutline());
        hero.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView ov = new TextView(this);
        ov.setTextSize(12); ov.setTypeface(null, Typeface.BOLD); ov.setTextColor(0xFFFFFFFF);
        ov.setShadowLayer(dp(3), 0, dp(1), 0xB3000000);
        ov.setPadding(dp(8), 0, dp(8), dp(6));
        ov.setGravity(Gravity.BOTTOM|Gravity.START);
        hero.addView(ov, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        left.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ph));
        TextView sub = new TextView(this);
        sub.setTextSize(11); sub.setTextColor(getColor(R.color.text_dim));
        sub.setMaxLines(1); sub.setPadding(0, dp(5), 0, 0);
        left.addView(sub);
        card.addView(left, new LinearLayout.LayoutParams(pw, ViewGroup.LayoutParams.WRAP_CONTENT));
        /* 右：片单列表——显示 3 行高度，内部可滚动 */
        int rowH = ph / 3;
        NestedScrollView rscroll = new NestedScrollView(this);
        rscroll.setVerticalScrollBarEnabled(false);
        rscroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        rscroll.addView(right, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        /* 列表项点击 → 切换左侧主视图并高亮当前项（不跳播放页） */
        final Movie[] featured = {list.get(0)};
        final List<TextView> titles = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Movie c = list.get(i);
            final int idx = i;
            View row = rankRow(c, rowH, titles);
            row.setOnClickListener(v -> {
                featured[0] = c;
                Util.imgPlain(img, c.poster);
                ov.setText(c.title);
                sub.setText(subInfo(c));
                // rankRow fills titles in the same order as list, so index idx here is the clicked
                // row's title.
                for (int j = 0; j < titles.size(); j++) {
                    boolean cur = j == idx;
                    titles.get(j).setTextColor(getColor(cur ? R.color.brand : R.color.text));
                    titles.get(j).setTypeface(null, cur ? Typeface.BOLD : Typeface.NORMAL);
                }
            });
            right.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowH));
        }
        /* 预填首片 */
        Util.imgPlain(img, featured[0].poster);
        ov.setText(featured[0].title);
        sub.setText(subInfo(featured[0]));
        if (!titles.isEmpty()) { titles.get(0).setTextColor(getColor(R.color.brand)); titles.get(0).setTypeface(null,Typeface.BOLD); }
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowH*3);
        rp.leftMargin = dp(10);
        card.addView(rscroll, rp);
        /* 点击大图 → 播放当前片 */
        img.setOnClickListener(v -> Util.play(this, featured[0]));
        return card;
    }

    /** 热词搜索词：挂到热词搜索栏。 */
    private void fillHotWords() {
        if (hotChips==null) return; hotChips.removeAllViews();
        int k = Math.min(6, items.size());
        for (int i = 0; i < k; i++) {
            final String kw = items.get(i).title;
            TextView tv = new TextView(this);
            tv.setText(kw); tv.setTextSize(13); tv.setTextColor(getColor(R.color.text));
            tv.setBackgroundResource(R.drawable.bg_chip);
            tv.setPadding(dp(14), dp(7), dp(14), dp(7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8); tv.setLayoutParams(lp);
            tv.setOnClickListener(v -> {
                Intent in = new Intent(this, SearchActivity.class);
                in.putExtra("q", kw); startActivity(in);
            });
            hotChips.addView(tv);
        }
        /* 占位框里显示首词 */
        if (searchHint != null && k > 0) searchHint.setText("搜索 " + items.get(0).title);
    }

    /** 新片卡右侧列表的一行：小海报 + 片名 + 副信息。 */
    private View rankRow(Movie c, int rowH, List<TextView> titles) {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(3), 0, dp(3));
        /* 海报 */
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setClipToOutline(true); thumb.setOutlineProvider(roundOutline());
        Util.imgPlain(thumb, c.poster);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams((int)(rowH*0.72f), rowH-dp(6));
        tp.rightMargin = dp(8); r.addView(thumb, tp);
        /* 文字：片名 + 副信息 */
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        TextView nm = new TextView(this);
        nm.setText(c.title); nm.setTextSize(13); nm.setTextColor(getColor(R.color.text));
        nm.setMaxLines(1); nm.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(nm); titles.add(nm);
        TextView info = new TextView(this);
        info.setText(subInfo(c)); info.setTextSize(10); info.setTextColor(getColor(R.color.text_mute));
        info.setMaxLines(1); info.setPadding(0, dp(2), 0, 0);
        txt.addView(info);
        r.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return r;
    }

    /* ---- 交互 ---- */
    public static void closeOnClick(RankActivity a, View v) { a.finish(); }
    /**
     * Static helpers that repeat the actions of the instance click and scroll listeners, each
     * forwarding to the given activity.
     */
    public static void closeFromTab(RankActivity a, View v) { a.finish(); }
    public static void searchClick(RankActivity a, View v) { a.startActivity(new Intent(a, SearchActivity.class)); }
    public static void searchHot(RankActivity a, String kw, View v) { Intent in = new Intent(a, SearchActivity.class); in.putExtra("q", kw); a.startActivity(in); }
    public static void playFeatured(RankActivity a, Movie[] featured, View v) { Util.play(a, featured[0]); }
    public static void playGridCard(RankActivity a, Movie c, View v) { Util.play(a, c); }
    public static void onScrollBottom(RankActivity a, NestedScrollView s, int x, int y, int ox, int oy) { a.onScrollBottom(s, x, y, ox, oy); }

    /**
     * childBottom − viewport height is the largest scroll offset, so loading starts within 160dp
     * of the end. Example: bottom 5000, height 2000 and dp(160) = 480 give a trigger at y ≥ 2520.
     * It fires on every scroll step past that point, and loading and hasMore filter the repeats.
     */
    private void onScrollBottom(NestedScrollView s, int x, int y, int ox, int oy) {
        if (s.getChildAt(0) == null) return;
        if (y >= s.getChildAt(0).getBottom() - s.getHeight() - dp(160)
                && !loading && hasMore) loadMore();
    }

    /* ---- UI 辅助 ---- */
    /** 列表项副信息：地区 · 年代 · 分类 */
    private String subInfo(Movie m) {
        StringBuilder b = new StringBuilder();
        if (m.area != null && !m.area.isEmpty()) b.append(m.area);
        if (m.year != null && !m.year.isEmpty()) { if (b.length()>0) b.append(" · "); b.append(m.year); }
        if (m.category != null && !m.category.isEmpty()) { if (b.length()>0) b.append(" · "); b.append(m.category); }
        if (b.length()==0) b.append("人气 ").append(m.views);
        return b.toString();
    }

    /**
     * A zero width with weight 1 splits the row evenly; each column, including the second, gets an
     * 8dp right margin.
     */
    private LinearLayout.LayoutParams gridCol() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.rightMargin = dp(8); return lp;
    }

    /** 大家都在看网格卡：海报+片名+地区/年份+简介。 */
    private View gridCard(Movie c) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0, 0, 0, dp(16));
        card.setOnClickListener(v -> Util.play(RankActivity.this, c));
        int ch = (getResources().getDisplayMetrics().widthPixels - dp(36))/2;
        ch = (int)(9f*(ch - dp(30))/16f);
        /* 海报 */
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        ImageView p = new ImageView(this);
        p.setScaleType(ImageView.ScaleType.CENTER_CROP);
        p.setClipToOutline(true); p.setOutlineProvider(roundOutline());
        Util.imgPlain(p, c.poster);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams((int)(ch*0.72f), ch);
        pp.rightMargin = dp(4);
        row.addView(p, pp);
        FrameLayout hero = new FrameLayout(this);
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setClipToOutline(true); img.setOutlineProvider(roundOutline());
        Util.imgPlain(img, c.poster);
        hero.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        /* 角标：c.remarks 显示在右下角 */
        if (c.remarks != null && !c.remarks.isEmpty()) {
            TextView dur = new TextView(this);
            dur.setText(c.remarks); dur.setTextSize(9); dur.setTextColor(0xFFFFFFFF);
            dur.setBackgroundResource(R.drawable.bg_duration);
            dur.setPadding(dp(5), dp(2), dp(5), dp(2));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.END);
            lp.setMargins(0,0,dp(4),dp(4));
            hero.addView(dur, lp);
        }
        row.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ch));
        card.addView(row);
        /* 名 */
        TextView nm = new TextView(this);
        nm.setText(c.title); nm.setTextSize(14); nm.setTypeface(null, Typeface.BOLD);
        nm.setTextColor(getColor(R.color.text)); nm.setMaxLines(1);
        nm.setEllipsize(TextUtils.TruncateAt.END); nm.setPadding(0, dp(8), 0, 0);
        card.addView(nm);
        /* 地区 / 上映年份 */
        TextView stat = new TextView(this);
        StringBuilder sb = new StringBuilder();
        if (c.area != null && !c.area.isEmpty()) sb.append(c.area).append(" / ");
        if (c.year != null && !c.year.isEmpty()) sb.append(c.year).append("上映");
        // A single space keeps the line's height when area and year are both empty, so cards in a
        // row stay aligned.
        stat.setText(sb.length()>0? sb.toString() : " ");
        stat.setTextSize(11); stat.setTextColor(getColor(R.color.text_dim));
        stat.setMaxLines(1); stat.setPadding(0, dp(3), 0, 0);
        card.addView(stat);
        /* 简介 */
        if (c.description != null && c.description.length()>2) {
            TextView intro = new TextView(this);
            intro.setText(c.description.replace("\n"," ").trim());
            intro.setTextSize(11); intro.setTextColor(getColor(R.color.text_mute));
            intro.setMaxLines(2); intro.setEllipsize(TextUtils.TruncateAt.END);
            intro.setLineSpacing(dp(2), 1f); intro.setPadding(0, dp(4), 0, 0);
            card.addView(intro);
        }
        return card;
    }

    /**
     * Rounds corners to 8dp; it only clips because each caller also calls setClipToOutline(true).
     */
    private ViewOutlineProvider roundOutline() {
        return new ViewOutlineProvider() { @Override public void getOutline(View v, Outline o) {
            o.setRoundRect(0,0,v.getWidth(),v.getHeight(), dp(8)); } };
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; at density 2.75, dp(16) = 44.5
     * truncated to 44.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
