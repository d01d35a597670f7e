/*
 * Lists articles in two hand-filled columns under a row of category chips and pages in more as the
 * scroll nears the bottom. The category comes from the intent extra and can change through a chip;
 * selectChip clears both columns and the paging state. maybeLoad fetches one page on the Async
 * pool, and appendPage adds its cards on the main thread. busy keeps one request at a time, and
 * ended stops paging after an empty page. loadGen is captured per request, so replies from before
 * a chip change are dropped.
 */
package com.telteza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.telteza.app.model.Article;
import com.telteza.app.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * 图文列表页：顶部分类 chips + 两列瀑布流文章卡片，滚动到底部附近自动加载下一页。
 */
public class ArticleListActivity extends Activity {
    private LinearLayout chips, wfColA, wfColB;
    private ProgressBar wfLoading;
    private TextView title;

    // ---- 文章分类标签（首项"全部"=空）----
    private List<String> chipNames = new ArrayList<>();
    private int chipSel = 0;               // 当前选中下标，0=全部
    private String category = "";

    // ---- 文章分页状态 ----
    private int page = 1, total = 0;
    /**
     * busy blocks overlapping requests until a reply or an error arrives; ended stops paging after
     * an empty page until a chip resets it.
     */
    private boolean busy = false, ended = false;
    private int loadGen = 0;               // 每次切换分类 +1，之前请求的返回被丢弃

    // ---- 瀑布流 ----
    private int toggler = 0; // 循环切换卡片封面比例

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_article_list);
        chips = findViewById(R.id.chips); wfColA = findViewById(R.id.wfColA);
        wfColB = findViewById(R.id.wfColB); wfLoading = findViewById(R.id.wfLoading);
        title = findViewById(R.id.title);

        // 入参 category：空=热文
        String cat = getIntent().getStringExtra("category");
        category = cat == null ? "" : cat;
        title.setText(category.isEmpty() ? "热文" : category);
        findViewById(R.id.btnBack).setOnClickListener(v -> closeList(v));
        findViewById(R.id.btnSearch).setOnClickListener(v -> openSearch(v));
        Util.bottomNav(this, getWindow().getDecorView().findViewById(android.R.id.content), "art");

        NestedScrollView sv = findViewById(R.id.scroll); // 滚动到底部附近 → 分页
        sv.setOnScrollChangeListener(this::checkScrollEnd);

        // 1) 拉文章分类标签并渲染
        loadChips();
        // 2) 加载瀑布流第一页
        maybeLoad();
    }

    @Override public void onResume() {
        super.onResume();
        Util.bottomNav(this, getWindow().getDecorView().findViewById(android.R.id.content), "art");
    }

    private void checkScrollEnd(NestedScrollView v, int x, int y, int ox, int oy) {
        // The last child is the scrolled content, and diff is how far its bottom lies below the
        // visible area. Example: bottom 5000, height 2000 and scrollY 2200 give 800, which starts
        // a load.
        View child = v.getChildAt(v.getChildCount() - 1);
        if (child == null) return;
        int diff = (child.getBottom() - (v.getHeight() + v.getScrollY()));
        // This fires on every scroll step; the busy and ended checks in maybeLoad keep it to one
        // request.
        if (diff < 900) maybeLoad(); // 距底部 900px 内即开始加载下一页
    }

    /** 拉文章分类标签，首项补"全部"。 */
    private void loadChips() {
        Async.io(() -> Api.artCategories(),
                list -> applyChips(list),
                e -> {});
    }

    public static void onChipsLoaded(ArticleListActivity a, List list) { a.applyChips((List<Category>) list); }
    public static void ignoreChipsError(Exception e) {}

    /**
     * Builds names with 全部 at index 0, so category i maps to chip i + 1. Example: [A, B] with
     * category B gives [全部, A, B] and selection 2. A category that matches no name leaves 全部
     * selected while the list still filters by it.
     */
    private void applyChips(List<Category> list) {
        List<String> names = new ArrayList<>();
        names.add("全部");
        int sel = 0;
        for (int i = 0; i < list.size(); i++) {
            names.add(list.get(i).name);
            if (list.get(i).name.equals(category)) sel = i + 1;
        }
        chipNames = names;
        chipSel = sel;
        renderChips();
    }

    /** 渲染分类 chips（"全部"+文章分类）。 */
    private void renderChips() {
        Util.chips(chips, chipNames, chipSel, (i, label) -> selectChip(i, label));
    }

    public static void onChipSelected(ArticleListActivity a, int i, String label) { a.selectChip(i, label); }
    public static void onSearchClick(ArticleListActivity a, View v) { a.openSearch(v); }
    public static void onListBackClick(ArticleListActivity a, View v) { a.closeList(v); }

    // ---- 搜索 / 返回 ----
    private void openSearch(View v) { startActivity(new Intent(this, SearchActivity.class)); }
    private void closeList(View v) { finish(); }

    // ================== 文章分页：拉取 + 追加卡片 ==================
    private void maybeLoad() {
        // Returns at once while a request is pending or the list has ended.
        if (busy || ended) return;
        busy = true; wfLoading.setVisibility(View.VISIBLE);
        // p and gen are copied before the background call, so each reply is tied to the page and
        // chip choice at request time. A reply from an older gen changes nothing, not even busy,
        // which selectChip already cleared.
        int p = page, gen = loadGen;
        Async.io(() -> requestArticles(p),
                pg -> { if (gen == loadGen) appendPage(pg); },
                e -> { if (gen == loadGen) handlePageError(e); });
    }

    public static Api.ArticlePage fetchArticlePage(ArticleListActivity a, int page) throws Exception { return a.requestArticles(page); }
    public static void onPageLoaded(ArticleListActivity a, Api.ArticlePage page) { a.appendPage(page); }
    public static void onPageLoadFailed(ArticleListActivity a, Exception e) { a.handlePageError(e); }
    public static void onArticleClick(ArticleListActivity a, Article article, View view) { a.openArticle(article, view); }
    public static void onScroll(ArticleListActivity a, NestedScrollView view, int x, int y, int ox, int oy) { a.checkScrollEnd(view, x, y, ox, oy); }

    private Api.ArticlePage requestArticles(int p) throws Exception { return Api.articles(category, "", p, 20); }

    /**
     * Chip 0 maps to the empty category. Paging state and both columns are reset before page 1 is
     * requested, even while an older page is in flight; its reply is then dropped.
     */
    private void selectChip(int i, String label) {
        chipSel = i; category = (i == 0) ? "" : label;
        title.setText(category.isEmpty() ? "热文" : category);
        renderChips();
        wfColA.removeAllViews(); wfColB.removeAllViews();
        page = 1; total = 0; ended = false; busy = false; loadGen++;
        maybeLoad();
    }

    private void appendPage(Api.ArticlePage pg) {
        // An empty page marks the end, but page still advances.
        busy = false; total = pg.total; if (pg.items.isEmpty()) ended = true;
        for (Article a : pg.items) append(a);
        page++; wfLoading.setVisibility(View.GONE);
    }

    /**
     * page is left unchanged, so the next scroll near the bottom retries the same page.
     */
    private void handlePageError(Exception e) { busy = false; wfLoading.setVisibility(View.GONE); }

    private void openArticle(Article a, View v) {
        Intent i = new Intent(this, ArticleDetailActivity.class); i.putExtra("id", a.id); startActivity(i);
    }

    /** 瀑布流一格：封面(上) + 标题(下)。封面高度按循环切换的比例设置，宽为半屏列宽。 */
    private void append(Article a) {
        // 追加到卡片较少的一列（简易瀑布流）
        LinearLayout colTarget = wfColA.getChildCount() <= wfColB.getChildCount() ? wfColA : wfColB;

        View card = LayoutInflater.from(this).inflate(R.layout.item_waterfall_article, colTarget, false);
        ImageView img = card.findViewById(R.id.cover);
        TextView txt = card.findViewById(R.id.title);
        txt.setText(a.title);
        Util.img(img, a.cover);

        // 宽固定（屏宽一半，扣除内边距与列间距），高度按本卡比例
        int screenW = getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080px screen with 72px of insets gives colW 504.
        int colW = (screenW - Util.dp(colTarget, 24)) / 2;
        toggler++;
        int m = toggler % 3;
        // m（宽:高）: 0=9:16, 1=5:4, 2=4:5
        float ratio = (m == 0) ? (9f / 16f) : (m == 1) ? 1.25f : (4f / 5f);
        // height = colW / ratio; with colW 504 the first card (toggler 1, m 1) gets 403, then 630
        // and 896, and the cycle repeats.
        img.getLayoutParams().height = (int) (colW / ratio);

        card.setOnClickListener(v -> openArticle(a, v));
        colTarget.addView(card);
    }
}
