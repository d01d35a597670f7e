/*
 * Builds the home screen: onCreate wires the views, section headers and tap targets, then load
 * fetches five lists in one Async.io call and applyPages fills three grids, a rotating banner, a
 * hero card and a second carousel. The banner and the carousel each advance through a Runnable
 * that reposts itself on one main-looper Handler, and onDestroy clears that Handler. After the top
 * is applied, and again whenever scrolling nears the bottom, maybeLoadWaterfall fetches one page
 * of random movies and articles and spreads them over two columns. wfBusy, wfEnded, wfPage and the
 * two totals are shared state that keeps these fetches one at a time and in page order.
 */
package com.telteza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telteza.app.Api.ArticlePage;
import com.telteza.app.Api.MoviePage;
import com.telteza.app.model.Article;
import com.telteza.app.model.Movie;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity {
    private FrameLayout bannerBox; private ImageView bannerImg; private TextView bannerTitle, bannerTags;
    private LinearLayout bannerDots;
    private final List<Movie> bannerList = new ArrayList<>();
    /**
     * Index into bannerList of the movie on screen; it is only meaningful while bannerList is
     * non-empty.
     */
    private int bannerIdx = 0;

    private ImageView carouselImg; private TextView carouselTitle; private LinearLayout carouselDots;
    private final List<Movie> carouselList = new ArrayList<>();
    private int carouselIdx = 0;

    private View heroCard;
    private ImageView heroImg;
    private TextView heroTitle, heroMeta, heroBadge;

    private MovieAdapter todayAdapter, guessAdapter;
    private ProgressBar loading;

    private ArticleGridAdapter artGridAdapter;

    // 全站精彩瀑布流
    private LinearLayout wfColA, wfColB;
    private ProgressBar wfLoading;
    private int wfPage = 1;
    /**
     * MAX_VALUE marks a total as not yet known, so page 1 always requests both sources; each total
     * is replaced by the server's count after the first page.
     */
    private int wfMovieTotal = Integer.MAX_VALUE, wfArtTotal = Integer.MAX_VALUE;
    private boolean wfBusy = false, wfEnded = false;
    /**
     * A six-digit value from 100000 to 999999, fixed for the activity's life and sent with every
     * "rand" request, so all waterfall pages use one seed; carousel and waterfall articles use
     * seed + 77.
     */
    private final int seed = new Random().nextInt(900000) + 100000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each tick advances one slide and then reposts itself, so a single post keeps the rotation
     * going until it is removed.
     */
    private final Runnable bannerTick = new Runnable() { @Override public void run() { stepBanner(); handler.postDelayed(this, 5000); } };
    private final Runnable carouselTick = new Runnable() { @Override public void run() { stepCarousel(); handler.postDelayed(this, 4200); } };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_main);

        bannerBox = findViewById(R.id.bannerBox); bannerImg = findViewById(R.id.bannerImg);
        bannerTitle = findViewById(R.id.bannerTitle); bannerTags = findViewById(R.id.bannerTags); bannerDots = findViewById(R.id.bannerDots);

        carouselImg = findViewById(R.id.carouselImg); carouselTitle = findViewById(R.id.carouselTitle); carouselDots = findViewById(R.id.carouselDots);

        heroCard = findViewById(R.id.heroCard);
        heroImg = heroCard.findViewById(R.id.heroImg); heroTitle = heroCard.findViewById(R.id.heroTitle);
        heroMeta = heroCard.findViewById(R.id.heroMeta); heroBadge = heroCard.findViewById(R.id.heroBadge);

        wfColA = findViewById(R.id.wfColA); wfColB = findViewById(R.id.wfColB);
        loading = findViewById(R.id.loading); wfLoading = findViewById(R.id.wfLoading);

        // 顶部轮播区固定高度
        int bh = (int) (getResources().getDisplayMetrics().heightPixels * 0.44);
        // The box is 44% of the screen height, truncated: a 2400-pixel screen gives 1056.
        bannerBox.getLayoutParams().height = bh;

        // 三个平级列表
        todayAdapter = new MovieAdapter(this::openMovie);
        guessAdapter = new MovieAdapter(this::openMovie);
        artGridAdapter = new ArticleGridAdapter(this::openArticle);
        // Today and Guess use three columns; articles (below) use two.
        RecyclerView rvToday = findViewById(R.id.rvToday); rvToday.setLayoutManager(new GridLayoutManager(this, 3)); rvToday.setAdapter(todayAdapter);
        RecyclerView rvGuess = findViewById(R.id.rvGuess); rvGuess.setLayoutManager(new GridLayoutManager(this, 3)); rvGuess.setAdapter(guessAdapter);
        RecyclerView rvArt = findViewById(R.id.rvArtGrid); rvArt.setLayoutManager(new GridLayoutManager(this, 2)); rvArt.setAdapter(artGridAdapter);

        header(R.id.secToday, "今日更新", v -> startActivity(new Intent(this, MovieListActivity.class)));
        header(R.id.secHero,  "热门视频", null);
        header(R.id.secGuess, "猜你喜欢", v -> startActivity(new Intent(this, FilterActivity.class)));
        findViewById(R.id.secRand).setVisibility(View.GONE);
        header(R.id.secHot,   "今日热文", v -> startActivity(new Intent(this, ArticleListActivity.class)));
        header(R.id.secWf,    "全站精彩", null);

        findViewById(R.id.btnSearch).setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));

        // The tag is set only once applyPages has a hero movie, so taps before that do nothing.
        heroCard.setOnClickListener(v -> { if (heroCard.getTag() instanceof Movie) openMovie((Movie) heroCard.getTag()); });
        // bannerIdx is read at tap time, so the tap opens whichever slide is showing.
        bannerImg.setOnClickListener(v -> { if (!bannerList.isEmpty()) openMovie(bannerList.get(bannerIdx)); });
        carouselImg.setOnClickListener(v -> { if (!carouselList.isEmpty()) openMovie(carouselList.get(carouselIdx)); });

        // 瀑布流：滚到底自动加载下一页
        NestedScrollView scroll = findViewById(R.id.scroll);
        // diff is the distance in pixels from the bottom of the scroll content to the bottom of
        // the viewport; under 900 triggers a load, and the wfBusy and wfEnded checks inside
        // maybeLoadWaterfall stop repeated scroll events from stacking requests.
        scroll.setOnScrollChangeListener((NestedScrollView sv, int scrollX, int scrollY, int oldX, int oldY) -> {
            View child = sv.getChildAt(sv.getChildCount() - 1);
            if (child == null) return;
            int diff = (child.getBottom() - (sv.getScrollY() + sv.getHeight()));
            if (diff < 900) maybeLoadWaterfall();
        });

        Util.bottomNav(this, getWindow().getDecorView().findViewById(android.R.id.content), "home");
        load();
    }
    /**
     * The bottom navigation is built again on every resume, not only in onCreate.
     */
    @Override public void onResume() { super.onResume(); Util.bottomNav(this, getWindow().getDecorView().findViewById(android.R.id.content), "home"); }
    @Override public void onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null); }

    /**
     * These static helpers repeat the onCreate click actions for a given activity instance.
     */
    public static void openMovieList(MainActivity a, View v) { a.startActivity(new Intent(a, MovieListActivity.class)); }
    public static void openFilter(MainActivity a, View v) { a.startActivity(new Intent(a, FilterActivity.class)); }
    public static void openArticleList(MainActivity a, View v) { a.startActivity(new Intent(a, ArticleListActivity.class)); }
    public static void openSearch(MainActivity a, View v) { a.startActivity(new Intent(a, SearchActivity.class)); }
    public static void onHeroCardClick(MainActivity a, View v) { if (a.heroCard.getTag() instanceof Movie) a.openMovie((Movie) a.heroCard.getTag()); }
    public static void onBannerClick(MainActivity a, View v) { if (!a.bannerList.isEmpty()) a.openMovie(a.bannerList.get(a.bannerIdx)); }
    public static void onCarouselClick(MainActivity a, View v) { if (!a.carouselList.isEmpty()) a.openMovie(a.carouselList.get(a.carouselIdx)); }

    /**
     * Hides the "more" link when no listener is given; otherwise it shows the link and attaches
     * the listener.
     */
    private void header(int secId, String title, View.OnClickListener more) {
        View sec = findViewById(secId);
        ((TextView) sec.findViewById(R.id.sectionTitle)).setText(title);
        TextView m = sec.findViewById(R.id.sectionMore);
        if (more == null) m.setVisibility(View.GONE); else { m.setVisibility(View.VISIBLE); m.setOnClickListener(more); }
    }

    private void load() {
        loading.setVisibility(View.VISIBLE);
        // loadPages runs as the job, with applyPages as the result handler and onLoadError as the
        // failure handler.
        Async.io(this::loadPages, this::applyPages, e -> onLoadError(e));
    }
    /**
     * The five requests run one after another; if any one throws, none of the results reach
     * applyPages.
     */
    private Object[] loadPages() throws Exception {
        MoviePage today = Api.movies("", "", "time", 1, 9);
        MoviePage hero  = Api.movies("", "", "views", 1, 1);
        MoviePage guess = Api.movies("", "", "", "", "rand", seed, 1, 9);
        MoviePage carou = Api.movies("", "", "", "", "rand", seed + 77, 1, 5);
        ArticlePage arts = Api.articles("", "", "new", 0, 1, 6);
        return new Object[]{today, hero, guess, carou, arts};
    }
    /**
     * Array positions must match the order built in loadPages: today, hero, guess, carousel,
     * articles.
     */
    private void applyPages(Object[] r) {
        MoviePage today = (MoviePage) r[0]; MoviePage hero = (MoviePage) r[1]; MoviePage guess = (MoviePage) r[2];
        MoviePage carou = (MoviePage) r[3]; ArticlePage arts = (ArticlePage) r[4];

        todayAdapter.set(today.items);
        guessAdapter.set(guess.items);
        artGridAdapter.set(arts.items);

        // The banner reuses the first five of the nine "today" movies; with three items it gets
        // three.
        bannerList.clear(); for (int i = 0; i < Math.min(5, today.items.size()); i++) bannerList.add(today.items.get(i));
        // Callbacks are removed before reposting, so a second apply cannot start a second, faster
        // rotation.
        if (!bannerList.isEmpty()) { showBanner(0); buildDots(bannerDots, bannerList.size(), bannerIdx); handler.removeCallbacks(bannerTick); handler.postDelayed(bannerTick, 5000); }
        if (!hero.items.isEmpty()) {
            Movie h = hero.items.get(0); heroCard.setTag(h); heroTitle.setText(h.title);
            StringBuilder meta = new StringBuilder();
            // Only the first space-separated actor name is kept, e.g. "A B C" gives "A", followed
            // by two spaces.
            if (!h.actor.isEmpty()) meta.append(h.actor.split(" ")[0]).append("  ");
            if (!h.category.isEmpty()) meta.append(h.category).append("  ");
            meta.append(Util.num(h.views)).append("次播放"); heroMeta.setText(meta.toString());
            if (h.remarks.isEmpty()) heroBadge.setVisibility(View.GONE); else { heroBadge.setVisibility(View.VISIBLE); heroBadge.setText(h.remarks); }
            Util.img(heroImg, h.poster);
        }
        carouselList.clear(); carouselList.addAll(carou.items);
        if (!carouselList.isEmpty()) { showCarousel(0); buildDots(carouselDots, carouselList.size(), carouselIdx); handler.removeCallbacks(carouselTick); handler.postDelayed(carouselTick, 4200); }

        loading.setVisibility(View.GONE);
        // 顶部就绪后启动瀑布流
        maybeLoadWaterfall();
    }

    /**
     * The waterfall does not start when the top load fails.
     */
    private void onLoadError(Exception e) { loading.setVisibility(View.GONE); toast("加载失败，请检查网络"); }

    // ---------- 全站精彩：影视+文章一起，随机 ----------
    private void maybeLoadWaterfall() {
        // Only one waterfall page can be in flight, and none once the end is reached.
        if (wfBusy || wfEnded) return;
        wfBusy = true; wfLoading.setVisibility(View.VISIBLE);
        // The page number is copied before the async call because applyWaterfallPage increments
        // wfPage.
        final int page = wfPage;
        // On failure only wfBusy is cleared and wfPage stays the same, so the next scroll near the
        // bottom retries that page.
        Async.io(() -> loadWaterfallPage(page), this::applyWaterfallPage, e -> { wfBusy = false; wfLoading.setVisibility(View.GONE); });
    }
    private Object[] loadWaterfallPage(int p) throws Exception {
        // A source is requested only while items remain before page p: (p - 1) * size < total.
        // With 20 movies, page 4 (items 19-20) is requested and page 5 is not.
        MoviePage ms = (wfMovieTotal == Integer.MAX_VALUE || (p - 1) * 6 < wfMovieTotal) ? Api.movies("", "", "", "", "rand", seed, p, 6) : null;
        // Articles come three per page, so with 7 articles pages 1 to 3 are requested (0, 3, 6 <
        // 7) and page 4 is not (9 ≥ 7).
        ArticlePage as = (wfArtTotal == Integer.MAX_VALUE || (p - 1) * 3 < wfArtTotal) ? Api.articles("", "", "rand", seed + 77, p, 3) : null;
        return new Object[]{ms, as};
    }
    private void applyWaterfallPage(Object[] r) {
        MoviePage ms = (MoviePage) r[0]; ArticlePage as = (ArticlePage) r[1];
        if (ms != null) { wfMovieTotal = ms.total; for (Movie m : ms.items) appendWfMovie(m); }
        if (as != null) { wfArtTotal = as.total; for (Article a : as.items) appendWfArticle(a); }
        // The feed ends only when neither source returned anything, either because it was skipped
        // or because it came back empty.
        wfEnded = (ms == null || ms.items.isEmpty()) && (as == null || as.items.isEmpty());
        wfBusy = false; wfPage++; wfLoading.setVisibility(View.GONE);
    }
    /**
     * Movies go to the shorter column, with ties going to A, while articles send ties to B. Six
     * movies into empty columns alternate A, B and end 3 to 3; the first article of three then
     * goes to B, the second to A and the third to B.
     */
    private void appendWfMovie(Movie m) { (wfColA.getChildCount() <= wfColB.getChildCount() ? wfColA : wfColB).addView(wfMovieView(m)); }
    private void appendWfArticle(Article a) { (wfColB.getChildCount() <= wfColA.getChildCount() ? wfColB : wfColA).addView(wfArticleView(a)); }
    private View wfMovieView(Movie m) {
        // Inflating with a parent but without attaching gives the view LinearLayout params; either
        // column can receive it because both are LinearLayouts.
        View v = LayoutInflater.from(this).inflate(R.layout.item_movie, wfColA, false);
        ImageView p = v.findViewById(R.id.poster); TextView t = v.findViewById(R.id.title); TextView r = v.findViewById(R.id.remarks);
        t.setText(m.title); Util.img(p, m.poster);
        if (m.remarks.isEmpty()) r.setVisibility(View.GONE); else { r.setVisibility(View.VISIBLE); r.setText(m.remarks); }
        v.setOnClickListener(x -> openMovie(m));
        return v;
    }
    private View wfArticleView(Article a) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_waterfall_article, wfColB, false);
        ImageView c = v.findViewById(R.id.cover); TextView t = v.findViewById(R.id.title);
        t.setText(a.title); Util.img(c, a.cover);
        // The cover is 1.2 times the column width: a 1080-pixel screen with Util.dp returning 72
        // gives (1080 - 72) / 2 = 504 and a height of 604.
        int colW = (getResources().getDisplayMetrics().widthPixels - Util.dp(wfColA, 24)) / 2;
        c.getLayoutParams().height = (int) (colW * 1.2f);
        v.setOnClickListener(x -> openArticle(a));
        return v;
    }

    public static void onWfMovieClick(MainActivity a, Movie m, View v) { a.openMovie(m); }
    public static void onWfArticleClick(MainActivity a, Article art, View v) { a.openArticle(art); }
    private void openMovie(Movie m) { Util.play(this, m); }
    /**
     * Only the article id is passed on, as the "id" extra.
     */
    private void openArticle(Article a) { Intent i = new Intent(this, ArticleDetailActivity.class); i.putExtra("id", a.id); startActivity(i); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ---------- 顶部 Banner ----------
    private void buildDots(LinearLayout layout, int count, int current) {
        // Clears old dots first, so a rebuild leaves exactly count dots, with the one at current
        // highlighted.
        layout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View d = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Util.dp(layout, 5), Util.dp(layout, 5));
            // The last dot has no right margin, so the row ends flush.
            lp.rightMargin = (i == count - 1) ? 0 : Util.dp(layout, 5);
            d.setLayoutParams(lp); d.setBackgroundResource(i == current ? R.drawable.bg_dot_on : R.drawable.bg_dot);
            layout.addView(d);
        }
    }
    private void markDots(LinearLayout layout, int idx) {
        for (int i = 0; i < layout.getChildCount(); i++) layout.getChildAt(i).setBackgroundResource(i == idx ? R.drawable.bg_dot_on : R.drawable.bg_dot);
    }
    public static void showBannerAt(MainActivity a, int i) { a.showBanner(i); }
    private void showBanner(int i) {
        // Assumes i is within bannerList; stepBanner keeps it there by wrapping.
        bannerIdx = i; Movie m = bannerList.get(i);
        bannerTitle.setText(m.title);
        String tags = (m.remarks.isEmpty() ? "" : m.remarks + " · ") + (m.year.isEmpty() ? "" : m.year + " · ") + m.category;
        // A trailing " · " is stripped when the later parts are empty: remarks "HD" with no year
        // or category gives "HD · " and then "HD".
        bannerTags.setText(tags.replaceAll(" · $", ""));
        String src = Api.absolute(m.poster);
        // With no usable poster the view shows the surface color. Otherwise Glide loads Api.imgUrl
        // with the absolute poster URL as a thumbnail, both center-cropped, using the application
        // context so the request is not tied to this activity.
        if (src.isEmpty()) bannerImg.setImageResource(R.color.surface);
        else Glide.with(getApplicationContext()).load(Api.imgUrl(m.poster)).thumbnail(Glide.with(getApplicationContext()).load(src).centerCrop()).centerCrop().into(bannerImg);
        // The new slide fades in from alpha 0 over 420 ms.
        bannerImg.setAlpha(0f); bannerImg.animate().alpha(1f).setDuration(420).start();
        markDots(bannerDots, i);
    }
    /**
     * Fades out over 260 ms and then shows the next slide, wrapping: with five items, index 4 goes
     * to 0.
     */
    private void stepBanner() { if (bannerList.isEmpty()) return; final int next = (bannerIdx + 1) % bannerList.size(); bannerImg.animate().alpha(0f).setDuration(260).withEndAction(() -> showBanner(next)).start(); }

    // ---------- 轮播区 ----------
    public static void showCarouselAt(MainActivity a, int i) { a.showCarousel(i); }
    /**
     * Same steps as showBanner but with a title only and 380 ms fade-in.
     */
    private void showCarousel(int i) {
        carouselIdx = i; Movie m = carouselList.get(i); carouselTitle.setText(m.title);
        String src = Api.absolute(m.poster);
        if (src.isEmpty()) carouselImg.setImageResource(R.color.surface);
        else Glide.with(getApplicationContext()).load(Api.imgUrl(m.poster)).thumbnail(Glide.with(getApplicationContext()).load(src).centerCrop()).centerCrop().into(carouselImg);
        carouselImg.setAlpha(0f); carouselImg.animate().alpha(1f).setDuration(380).start(); markDots(carouselDots, i);
    }
    /**
     * Wraps like stepBanner, with a 240 ms fade-out.
     */
    private void stepCarousel() { if (carouselList.isEmpty()) return; final int next = (carouselIdx + 1) % carouselList.size(); carouselImg.animate().alpha(0f).setDuration(240).withEndAction(() -> showCarousel(next)).start(); }

}
