/*
 * Search screen with two modes: when the keyword is empty it shows popular-title chips and an
 * endlessly appended three-column grid of movies sorted by views; otherwise it loads matching
 * movies and articles in pages, side by side. doSearch resets paging and starts the first page of
 * both lists, and onScroll decides which list to extend next. Each loader sets its busy flag and
 * runs an Api call through Async.io; the apply methods then clear the flag, store the server total
 * and page, and replace or append adapter items. Keyword replies are applied only while their
 * keyword still equals q, and updateTip shows the empty notice once both lists are empty and idle.
 */
package com.telteza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteza.app.model.Article;
import com.telteza.app.model.Movie;

import java.util.ArrayList;

public class SearchActivity extends Activity {

    private EditText input;
    private View hotArea;
    private FlowLayout hotWords;
    private RecyclerView rvResult;
    private RecyclerView rvArt;
    private RecyclerView rvHot;
    private TextView resultLabel;
    private TextView artLabel;
    private MovieAdapter resultAdapter;
    private MovieAdapter hotAdapter;
    private ArticleAdapter artAdapter;
    private ProgressBar hotLoading;
    private TextView tip;

    /**
     * Holds the trimmed keyword last submitted through doSearch, not the live input text; an empty
     * value means hot mode for onScroll and blocks the keyword loaders.
     */
    private String q = "";
    /**
     * resPage and artPage hold the last page applied, while hotPage holds the next page to
     * request, because applyHotPage stores p + 1; totals come from the server replies and start at
     * 0.
     */
    private int resPage = 1, resTotal = 0, artPage = 1, artTotal = 0, hotPage = 1, hotTotal = 0;
    /**
     * Busy flags drop new page requests while one is in flight, since the scroll listener fires on
     * every scroll step near the bottom.
     */
    private boolean resBusy = false, artBusy = false, hotBusy = false;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_search);
        input = findViewById(R.id.input);
        hotArea = findViewById(R.id.hotArea);
        hotWords = findViewById(R.id.hotWords);
        rvHot = findViewById(R.id.rvHot);
        rvResult = findViewById(R.id.rvResult);
        rvArt = findViewById(R.id.rvArt);
        resultLabel = findViewById(R.id.resultLabel);
        artLabel = findViewById(R.id.artLabel);
        tip = findViewById(R.id.tip);
        hotLoading = findViewById(R.id.hotLoading);

        // Both movie adapters open the player through openVideo; only the result grid uses the
        // tall item layout.
        hotAdapter = new MovieAdapter(this::openVideo);
        resultAdapter = new MovieAdapter(this::openVideo, R.layout.item_movie_tall);

        // 热门无限：三列网格 + 滚动到底追加
        GridLayoutManager hgm = new GridLayoutManager(this, 3);
        rvHot.setLayoutManager(hgm);
        rvHot.setAdapter(hotAdapter);

        GridLayoutManager gm = new GridLayoutManager(this, 3);
        rvResult.setLayoutManager(gm);
        rvResult.setAdapter(resultAdapter);

        artAdapter = new ArticleAdapter(this::openArticle);
        rvArt.setLayoutManager(new LinearLayoutManager(this));
        rvArt.setAdapter(artAdapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSearch).setOnClickListener(v -> doSearch());

        // A non-blank "q" extra prefills the input and starts a search at once, before the hot
        // lists are requested.
        String q0 = getIntent().getStringExtra("q");
        if (q0 != null && !q0.trim().isEmpty()) {
            input.setText(q0.trim());
            doSearch();
        }
        Util.bottomNav(this, getWindow().getDecorView().findViewById(android.R.id.content), "");

        // Any editor action, including the keyboard's search key, runs doSearch; returning true
        // consumes the event.
        input.setOnEditorActionListener((v, actionId, event) -> {
            doSearch();
            return true;
        });
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable s) {}
        });

        // 统一滚动到底触发：无关键词 → 热门追加；否则影视结果续页，影视加载完后文章续页
        NestedScrollView scroll = findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener(this::onScroll);

        // Hot words and the first hot page are requested even when a "q" extra started a search,
        // so hot mode is already filled if the keyword is cleared later.
        loadHotWords();
        loadHotMore();
    }

    /**
     * Static forwarders take the activity as their first argument and call the matching instance
     * method.
     */
    public static void onBackClick(SearchActivity a, View v) { a.finish(); }
    public static void onSearchClick(SearchActivity a, View v) { a.doSearch(); }
    public static void onScrollChanged(SearchActivity a, NestedScrollView v, int sx, int sy, int ox, int oy) { a.onScroll(v, sx, sy, ox, oy); }

    private void onScroll(NestedScrollView v, int sx, int sy, int ox, int oy) {
        // Measures how far the bottom of the last child lies below the visible area; e.g. a child
        // bottom of 5000, height 1800 and scrollY 2400 give 800, which is under 900, so another
        // page is requested.
        View child = v.getChildAt(v.getChildCount() - 1);
        if (child == null) return;
        int diff = (child.getBottom() - (v.getHeight() + v.getScrollY()));
        if (diff < 900) {
            // Articles are extended only after the loaded movies reach resTotal; before the first
            // movie reply resTotal is 0, so the call falls to loadArt, whose busy flag holds it
            // back.
            if (q.isEmpty()) loadHotMore();
            else if (resultAdapter.getItemCount() < resTotal) loadRes(false);
            else loadArt(false);
        }
    }

    /** 空关键词回到热门区；有关键词只看真实命中（影视 + 文章，分页懒加载）。 */
    private void doSearch() {
        q = input.getText().toString().trim();
        // An empty keyword only switches back to the hot area; the result adapters keep their
        // items but are hidden.
        if (q.isEmpty()) {
            hotArea.setVisibility(View.VISIBLE);
            resultLabel.setVisibility(View.GONE);
            rvResult.setVisibility(View.GONE);
            artLabel.setVisibility(View.GONE);
            rvArt.setVisibility(View.GONE);
            tip.setVisibility(View.GONE);
            return;
        }
        hotArea.setVisibility(View.GONE);
        resultLabel.setVisibility(View.VISIBLE);
        rvResult.setVisibility(View.VISIBLE);
        resultLabel.setText("正在搜索…");
        // Paging is reset and both adapters cleared so the previous keyword's items don't stay on
        // screen while the new first pages load.
        resPage = 1; resTotal = 0;
        artPage = 1; artTotal = 0;
        resultAdapter.set(new ArrayList<>());
        artAdapter.set(new ArrayList<>());
        tip.setVisibility(View.GONE);
        loadRes(true);
        loadArt(true);
        input.clearFocus();
    }

    private void loadRes(boolean first) {
        // A new search (first) goes ahead even while an older query's page is in flight; that
        // reply is dropped below because its keyword is no longer q.
        if ((resBusy && !first) || q.isEmpty()) return;
        resBusy = true;
        // A first request always asks for page 1; otherwise it asks for the page after the last
        // one applied, at 30 items per page.
        int p = first ? 1 : resPage + 1;
        // The keyword is captured here so that both callbacks can drop replies for an older
        // keyword, leaving q's state and busy flag to the newer request.
        final String kw = q;
        Async.io(() -> Api.movies("", kw, "time", p, 30),
                mp -> { if (kw.equals(q)) applyResultPage(p, mp); },
                e -> { if (kw.equals(q)) { resBusy = false; updateTip(); } });
    }

    /**
     * Static forms of the movie fetch and callbacks; these apply the reply directly, without the
     * keyword comparison made inside loadRes.
     */
    public static Api.MoviePage fetchResultPage(int p, String kw) throws Exception { return Api.movies("", kw, "time", p, 30); }
    public static void onResultError(SearchActivity a, Exception e) { a.resBusy = false; a.updateTip(); }
    public static void onResultPage(SearchActivity a, int p, Api.MoviePage mp) { a.applyResultPage(p, mp); }

    private void applyResultPage(int p, Api.MoviePage mp) {
        resBusy = false;
        resTotal = mp.total;
        // resPage advances only on success, so a failed page is requested again on the next scroll
        // near the bottom.
        resPage = p;
        if (p == 1) resultAdapter.set(mp.items);
        else resultAdapter.add(mp.items);
        // The label shows the server's total hit count, not the number of items loaded so far.
        resultLabel.setText("相关影片 · " + resTotal);
        updateTip();
    }

    /** 搜索命中文章：与影视并行加载、懒加载 */
    private void loadArt(boolean first) {
        // As in loadRes, a new search is not held back by the old query's request.
        if ((artBusy && !first) || q.isEmpty()) return;
        artBusy = true;
        // Articles come 20 per page, with the same paging rule as movies.
        int p = first ? 1 : artPage + 1;
        final String kw = q;
        Async.io(() -> Api.articles("", kw, "time", 0, p, 20),
                ap -> { if (kw.equals(q)) applyArticlePage(p, ap); },
                e -> { if (kw.equals(q)) { artBusy = false; updateTip(); } });
    }

    public static Api.ArticlePage fetchArticlePage(int p, String kw) throws Exception { return Api.articles("", kw, "time", 0, p, 20); }
    public static void onArticleError(SearchActivity a, Exception e) { a.artBusy = false; a.updateTip(); }
    public static void onArticlePage(SearchActivity a, int p, Api.ArticlePage ap) { a.applyArticlePage(p, ap); }

    private void applyArticlePage(int p, Api.ArticlePage ap) {
        artBusy = false;
        artTotal = ap.total;
        artPage = p;
        if (p == 1) artAdapter.set(ap.items);
        else artAdapter.add(ap.items);
        // The article label and list appear only once at least one article has loaded, so a search
        // without article hits shows movies alone.
        boolean any = artAdapter.getItemCount() > 0;
        artLabel.setVisibility(any ? View.VISIBLE : View.GONE);
        rvArt.setVisibility(any ? View.VISIBLE : View.GONE);
        updateTip();
    }

    private void updateTip() {
        // 影视或文章任一命中即可，都没有且已加载完（无忙碌）才显示空态
        boolean empty = resultAdapter.getItemCount() == 0 && artAdapter.getItemCount() == 0
                && !resBusy && !artBusy;
        tip.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) tip.setText("没有找到「" + q + "」相关内容");
    }

    private void loadHotWords() {
        // The chips come from the 10 most viewed movies on page 1; on failure the chip row simply
        // stays empty.
        Async.io(() -> Api.movies("", "", "views", 1, 10),
                mp -> fillHotWords(mp),
                e -> { });
    }

    public static void onHotWordsPage(SearchActivity a, Api.MoviePage mp) { a.fillHotWords(mp); }
    public static void onHotWordClick(SearchActivity a, Movie m, View v) { a.input.setText(m.title); a.doSearch(); }

    private void fillHotWords(Api.MoviePage mp) {
        // Old chips are removed first so a repeated fill doesn't duplicate them.
        hotWords.removeAllViews();
        for (Movie m : mp.items) {
            // Movies with an empty title get no chip.
            if (m.title.isEmpty()) continue;
            final TextView tv = new TextView(this);
            tv.setText(m.title);
            tv.setTextSize(13f);
            tv.setTextColor(getColor(R.color.text));
            tv.setBackgroundResource(R.drawable.bg_chip);
            tv.setPadding(Util.dp(tv, 14f), Util.dp(tv, 7f), Util.dp(tv, 14f), Util.dp(tv, 7f));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fp.rightMargin = Util.dp(tv, 10f);
            fp.topMargin = Util.dp(tv, 8f);
            tv.setLayoutParams(fp);
            // Tapping a chip copies its title into the input and searches, switching to keyword
            // mode.
            tv.setOnClickListener(v -> { input.setText(m.title); doSearch(); });
            hotWords.addView(tv);
        }
    }

    private void loadHotMore() {
        if (hotBusy) return;
        // Stops once the loaded count reaches hotTotal; the hotPage > 1 check lets the first
        // request through while hotTotal is still 0.
        if (hotAdapter.getItemCount() >= hotTotal && hotPage > 1) return;
        hotBusy = true;
        // The page number is captured so the reply is applied to the page it was requested for.
        final int p = hotPage;
        Async.io(() -> Api.movies("", "", "views", p, 30),
                mp -> applyHotPage(p, mp),
                e -> { hotBusy = false; hotLoading.setVisibility(View.GONE); });
    }

    public static Api.MoviePage fetchHotPage(int p) throws Exception { return Api.movies("", "", "views", p, 30); }
    public static void onHotMoreError(SearchActivity a, Exception e) { a.hotBusy = false; a.hotLoading.setVisibility(View.GONE); }
    public static void onHotMorePage(SearchActivity a, int p, Api.MoviePage mp) { a.applyHotPage(p, mp); }

    private void applyHotPage(int p, Api.MoviePage mp) {
        hotBusy = false;
        hotTotal = mp.total;
        // hotPage becomes the next page to request, e.g. after page 1 it is 2.
        hotPage = p + 1;
        if (p == 1) hotAdapter.set(mp.items);
        else hotAdapter.add(mp.items);
        hotLoading.setVisibility(View.GONE);
    }

    public static void onArticleClicked(SearchActivity a, Article art) { a.openArticle(art); }
    public static void onMovieClicked(SearchActivity a, Movie m) { a.openVideo(m); }

    private void openArticle(Article a) {
        Intent it = new Intent(this, ArticleDetailActivity.class);
        it.putExtra("id", a.id);
        it.putExtra("title", a.title);
        startActivity(it);
    }
    private void openVideo(Movie m) {
        // The chosen Movie object is stored in Cache.current in addition to the id and title
        // extras.
        Cache.current = m;
        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("id", m.id);
        it.putExtra("title", m.title);
        startActivity(it);
    }
}
