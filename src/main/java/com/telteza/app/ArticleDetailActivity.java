/*
 * Shows one article, chosen by the int extra "id": title, meta line, optional cover, HTML body
 * with inline images, attachment links, related articles and a random grid of movies. onCreate
 * binds the views and adapters, then load() fetches the detail on the Async pool, and applyDetail
 * fills the screen on the main thread. Only after that succeeds does a second background request
 * fetch the movie grid, and a failure there is ignored. Inline images load through Glide into
 * placeholder drawables, which resize and redraw the body text when each image arrives.
 */
package com.telteza.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telteza.app.model.Article;
import com.telteza.app.model.Movie;

import java.util.List;
import java.util.Random;

/** 整篇图文：标题 + 封面 + 全文 + 相关文章推荐 + 您可能还喜欢 */
public class ArticleDetailActivity extends Activity {
    private int articleId;
    private TextView title, meta, content, guessTitle;
    private ImageView cover;
    private LinearLayout attachBox, relatedHero;
    private TextView relatedTitle;
    private ImageView relatedHeroImg;
    private TextView relatedHeroTitle;
    private RecyclerView rvRelated, rvGuess;
    private ArticleAdapter relatedAdapter;
    private MovieAdapter guessAdapter;
    // "您可能还喜欢"随机推荐的种子，每次打开页面生成一个
    private final int guessSeed = new Random().nextInt(500000) + 300000;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_article_detail);
        // A missing extra gives id 0, which is still sent to the detail request.
        articleId = getIntent().getIntExtra("id", 0);

        title = findViewById(R.id.title); meta = findViewById(R.id.meta);
        content = findViewById(R.id.content); cover = findViewById(R.id.cover);
        attachBox = findViewById(R.id.attachBox);
        relatedTitle = findViewById(R.id.relatedTitle); relatedHero = findViewById(R.id.relatedHero);
        relatedHeroImg = findViewById(R.id.relatedHeroImg); relatedHeroTitle = findViewById(R.id.relatedHeroTitle);
        guessTitle = findViewById(R.id.guessTitle);

        rvRelated = findViewById(R.id.rvRelated);
        rvGuess = findViewById(R.id.rvGuess);
        // 相关文章列表（点击打开该文章）
        relatedAdapter = new ArticleAdapter(article -> onRelatedArticleClicked(article));
        rvRelated.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvRelated.setAdapter(relatedAdapter);
        // 您可能还喜欢：3 列
        guessAdapter = new MovieAdapter(m -> openMovie(m));
        rvGuess.setLayoutManager(new GridLayoutManager(this, 3));
        rvGuess.setAdapter(guessAdapter);

        relatedHero.setOnClickListener(v -> onRelatedHeroClick(v));
        findViewById(R.id.btnBack).setOnClickListener(v -> closeScreen(v));

        load();
    }

    // 内联图片的占位 Drawable，图片加载完成后再设置尺寸，并画出加载到的图片
    public static class PlaceholderDrawable extends BitmapDrawable {
        Drawable image;
        /**
         * Drawing is delegated to image, so while it is null (pending, failed or cleared) the
         * placeholder paints nothing.
         */
        @Override public void draw(Canvas c) { if (image != null) image.draw(c); }
    }

    /** 把后台返回的 HTML 转成可显示的 CharSequence，其中 <img> 以内联图片显示。 */
    private CharSequence richHtml(String html) {
        // Null and empty input both give an empty string, so Html never parses null.
        if (TextUtils.isEmpty(html)) return "";
        // 去掉 script/style，统一 <br>，段落结束换成空行
        String step = html
                .replaceAll("(?is)<script[^>]*>.*?</script>", "")
                .replaceAll("(?is)<style[^>]*>.*?</style>", "")
                .replaceAll("(?is)<br\\s*/?>", "<br>")
                .replaceAll("(?is)</p>", "<br><br>");
        // Html calls this once per <img> while parsing. It returns an empty placeholder at once
        // and starts a Glide load. The placeholder keeps its default zero-size bounds until the
        // image arrives and then draws it. It also keeps them if the URL is empty or starting
        // the load throws.
        final Html.ImageGetter ig = src -> {
            PlaceholderDrawable ph = new PlaceholderDrawable();
            final String url = Api.imgUrl(src);
            if (!url.isEmpty()) {
                try {
                    Glide.with(getApplicationContext()).load(url).into(new CustomTarget<Drawable>() {
                        @Override public void onResourceReady(Drawable res, Transition<? super Drawable> t) {
                            // 把内联图缩放到不超过文字区域宽度
                            int maxW = content.getWidth() > 0 ? content.getWidth() : Util.dp(content, 320);
                            // Scaling only shrinks, because scale is capped at 1. Example: a
                            // 1080x600 image in a 720px-wide view gets scale 0.667 and bounds
                            // 720x400. A 300px-wide image keeps its own size.
                            int w = res.getIntrinsicWidth(), h = res.getIntrinsicHeight();
                            // Before the view is laid out its width is 0, so 320dp is used
                            // instead. An unknown intrinsic size leaves scale at 1.
                            float scale = 1f; if (w>0 && h>0) scale = Math.min(1f, (float)maxW / w);
                            // Math.max keeps each side at least 1px, so a tiny scale cannot
                            // collapse the image to zero size.
                            ph.setBounds(0,0, Math.max(1,(int)(w*scale)), Math.max(1,(int)(h*scale)));
                            // The image shares the placeholder's bounds, so its draw fills exactly
                            // the space the span measured.
                            res.setBounds(ph.getBounds()); ph.image = res;
                            // Setting the same text again makes the TextView lay out anew, so the
                            // span is measured with the new bounds; invalidate then redraws it.
                            content.setText(content.getText()); content.invalidate();
                        }
                        // When Glide clears the target, the image reference is dropped, so the
                        // placeholder paints nothing instead of a cleared drawable.
                        @Override public void onLoadCleared(Drawable p) { ph.image = null; }
                    });
                } catch (Throwable ignored) {}
            }
            return ph;
        };
        // Legacy mode is used with no tag handler, so only tags Html knows are styled, and every
        // <img> goes through ig.
        return Html.fromHtml(step, Html.FROM_HTML_MODE_LEGACY, ig, null);
    }

    private void load() {
        // 拉文章详情（含相关文章），成功后渲染
        Async.io(() -> loadArticleDetail(),
                detail -> applyDetail(detail),
                e -> showLoadFailure(e));
    }

    /**
     * Static bridges that forward to the private instance methods; ignoreLoadError discards its
     * exception.
     */
    public static Api.MoviePage fetchGuessMovies(ArticleDetailActivity a) throws Exception { return a.loadGuessMovies(); }
    public static void onMovieClicked(ArticleDetailActivity a, Movie m) { a.openMovie(m); }
    public static void showLoadError(ArticleDetailActivity a, Exception e) { a.showLoadFailure(e); }
    public static void ignoreLoadError(Exception e) { }

    private Api.ArticleDetail loadArticleDetail() throws Exception { return Api.articleDetail(articleId); }
    /**
     * Uses fixed arguments with "rand" and this screen's guessSeed, so repeated calls from one
     * instance send the same request.
     */
    private Api.MoviePage loadGuessMovies() throws Exception { return Api.movies("","","","", "rand", guessSeed, 1, 9); }

    /**
     * An empty page leaves the title's visibility and the grid as they were.
     */
    private void bindGuessMovies(Api.MoviePage page) {
        if (!page.items.isEmpty()) {
            guessTitle.setVisibility(View.VISIBLE);
            guessAdapter.set(page.items);
        }
    }

    private void applyDetail(Api.ArticleDetail detail) {
        Article a = detail.article;
        title.setText(a.title);
        // The meta line is the category and the formatted date; the view count is appended only
        // when it is above zero.
        String meta = a.category + " · " + Util.date(a.createdAt);
        if (a.views > 0) meta += " · " + Util.num(a.views) + " 阅读";
        this.meta.setText(meta);
        // The cover view is made visible only for a non-empty URL; otherwise it keeps its layout
        // visibility.
        if (!TextUtils.isEmpty(a.cover)) { cover.setVisibility(View.VISIBLE); Util.imgPlain(cover, a.cover); }
        // 正文：HTML + 内联图，链接可点击
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(richHtml(a.content));
        // 文末上传的附件（点击用系统打开）
        renderAttachments(a);
        // 相关文章推荐
        List<Article> related = detail.related;
        // The first related article fills the hero, and only the rest go to the list, so with
        // exactly one related article the list adapter is never set. Example: five related
        // articles give one hero and four list rows.
        if (related != null && !related.isEmpty()) {
            relatedTitle.setVisibility(View.VISIBLE);
            Article hero = detail.related.get(0);
            relatedHero.setTag(hero);
            relatedHero.setVisibility(View.VISIBLE);
            Util.imgPlain(relatedHeroImg, hero.cover);
            relatedHeroTitle.setText(hero.title);
            if (detail.related.size() > 1) relatedAdapter.set(detail.related.subList(1, detail.related.size()));
        }
        // 您可能还喜欢：随机推荐
        Async.io(() -> loadGuessMovies(),
                page -> bindGuessMovies(page),
                err -> {}
        );
    }

    private void showLoadFailure(Exception e) { content.setText("加载失败，请检查网络后重试"); }

    /**
     * The instanceof check makes a tap before the tag is set do nothing.
     */
    private void onRelatedHeroClick(View v) { Object t = relatedHero.getTag(); if (t instanceof Article) openArticle(((Article) t).id); }
    private void onRelatedArticleClicked(Article article) { openArticle(article.id); }
    private void closeScreen(View v) { finish(); }

    /**
     * Each call starts a new instance, so following related articles stacks screens that Back
     * unwinds one by one.
     */
    private void openArticle(int id) { Intent i=new Intent(this, ArticleDetailActivity.class); i.putExtra("id", id); startActivity(i); }
    private void openMovie(Movie m) { Util.play(this, m); }

    public static void onDownloadClick(ArticleDetailActivity a, Article.Download d, View v) { a.openAttachment(d, v); }
    /** 打开附件链接 */
    private void openAttachment(Article.Download d, View v) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Api.absolute(d.url)));
            startActivity(i);
        } catch (Exception ignored) {}
    }

    private void renderAttachments(Article a) {
        // Clearing first keeps repeated calls from stacking captions and rows.
        attachBox.removeAllViews();
        TextView cap = new TextView(this);
        cap.setText("上传的附件："); cap.setTextSize(12); cap.setTextColor(getColor(R.color.text_dim));
        attachBox.addView(cap);
        boolean any = false;
        for (Article.Download d : a.downloads) {
            // Entries with a null or empty URL get no row and do not count toward any.
            if (d.url == null || d.url.isEmpty()) continue;
            TextView file = new TextView(this);
            file.setText("📎 " + d.name); file.setTextSize(13);
            file.setTextColor(getColor(R.color.brand));
            file.setPadding(0, Util.dp(file,7), 0, Util.dp(file,7));
            file.setOnClickListener(v -> openAttachment(d, file));
            attachBox.addView(file); any = true;
        }
        // With no usable attachment, the whole box, caption included, is GONE.
        attachBox.setVisibility(any ? View.VISIBLE : View.GONE);
    }
}
