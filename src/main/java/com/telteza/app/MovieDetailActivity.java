/*
 * Shows one movie's details loaded by id, lets the user choose a source and episode, and starts
 * PlayerActivity. onCreate wires the views and calls load, which fetches the movie off the main
 * thread and then calls bind to fill the text, poster and source button. bindEpisodes fills the
 * episode grid from currentEps, which every play action also reads. playEp passes only the episode
 * and source indexes, so Cache.current must hold the movie before PlayerActivity starts.
 */
package com.telteza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteza.app.model.Movie;

import java.util.Collections;
import java.util.List;

/**
 * Detail screen for one movie. It loads by the "id" extra, lets the user pick a source and
 * episode, then opens PlayerActivity with indexes only, handing its movie on in Cache.current.
 */
public class MovieDetailActivity extends Activity {
    /**
     * Taken from the "id" extra; it is 0 when the extra is absent.
     */
    private int movieId;
    private Movie movie;
    /**
     * Index into movie.sources. If it falls outside that list, or the chosen source has no
     * episodes, currentEps falls back to movie.currentEpisodes().
     */
    private int srcIndex = 0;

    private TextView barTitle, title, meta, remarks, actor, desc, btnExpand, btnSource, btnPlay;
    private ImageView poster;
    private RecyclerView rvEpisodes;
    private LinearLayout sourceRow;
    private EpisodeAdapter epAdapter;
    private boolean expanded = false;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_movie_detail);
        // getIntExtra returns the default 0 when the caller passed no "id".
        movieId = getIntent().getIntExtra("id", 0);

        barTitle = findViewById(R.id.barTitle);
        // The title passed by the caller fills the bar until the detail arrives; bind then
        // overwrites it with movie.title.
        barTitle.setText(getIntent().getStringExtra("title"));
        title = findViewById(R.id.title); meta = findViewById(R.id.meta); remarks = findViewById(R.id.remarks);
        actor = findViewById(R.id.actor); desc = findViewById(R.id.desc); btnExpand = findViewById(R.id.btnExpand);
        btnSource = findViewById(R.id.btnSource); btnPlay = findViewById(R.id.btnPlay);
        poster = findViewById(R.id.poster); rvEpisodes = findViewById(R.id.rvEpisodes);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // The adapter reports a position within the current currentEps list, and playEp clamps it
        // to that list.
        epAdapter = new EpisodeAdapter(pos -> playEp(pos));
        rvEpisodes.setLayoutManager(new GridLayoutManager(this, 5));
        rvEpisodes.setAdapter(epAdapter);

        // The collapsed limit of 4 lines must stay equal to the value toggleExpand restores.
        desc.setMaxLines(4);
        btnExpand.setOnClickListener(v -> toggleExpand());
        // The main play button always asks for index 0, the first episode of the current source.
        btnPlay.setOnClickListener(v -> playEp(0));

        load();
    }

    /**
     * These static entry points forward to the instance methods of d. onSourceSelected and
     * onMovieLoaded repeat the lambdas in pickSource and load, so any change to one should be made
     * in the other.
     */
    public static void onBackClick(MovieDetailActivity d, View v) { d.finish(); }
    public static void onExpandClick(MovieDetailActivity d, View v) { d.toggleExpand(); }
    public static void onPlayClick(MovieDetailActivity d, View v) { d.playEp(0); }
    public static void showSourcePicker(MovieDetailActivity d, View v) { d.pickSource(); }
    public static void onSourceSelected(MovieDetailActivity d, int i, String name) { d.srcIndex = i; d.bindEpisodes(); }
    public static void playEpisodeAt(MovieDetailActivity d, int i) { d.playEp(i); }
    public static void onMovieLoaded(MovieDetailActivity d, Movie m) { d.movie = m; Cache.current = m; d.bind(); }
    public static void onLoadError(MovieDetailActivity d, Exception e) { d.toast("详情加载失败：" + e.getMessage()); }

    private void toggleExpand() {
        expanded = !expanded;
        // Integer.MAX_VALUE removes the line limit while the text is expanded.
        desc.setMaxLines(expanded ? Integer.MAX_VALUE : 4);
        btnExpand.setText(expanded ? "收起 ‹" : "展开全部 ›");
    }

    private void load() {
        // Async.io runs the request and then either the success or the error callback. On success
        // the movie is stored both locally and in Cache.current before bind runs.
        Async.io(() -> Api.movieDetail(movieId), m -> { movie = m; Cache.current = m; bind(); },
                e -> toast("详情加载失败：" + e.getMessage()));
    }

    private void bind() {
        // bind needs a loaded movie, and every later step reads its fields.
        if (movie == null) return;
        barTitle.setText(movie.title);
        title.setText(movie.title);

        StringBuilder meta2 = new StringBuilder();
        // Year and area are each followed by a separator and the category is always appended. For
        // example, year 2020, area X, category Y and rating 8.5 give "2020 · X · Y · 评分 8.5"; a
        // rating of 0 or less is left out.
        if (!TextUtils.isEmpty(movie.year)) meta2.append(movie.year).append(" · ");
        if (!TextUtils.isEmpty(movie.area)) meta2.append(movie.area).append(" · ");
        meta2.append(movie.category);
        if (movie.rating > 0) meta2.append(" · 评分 ").append(movie.rating);
        meta.setText(meta2.toString());
        if (TextUtils.isEmpty(movie.remarks)) remarks.setVisibility(View.GONE);
        else { remarks.setVisibility(View.VISIBLE); remarks.setText(movie.remarks); }

        StringBuilder who = new StringBuilder();
        // Actor names joined by "&" are shown with " / ", so "A&B" becomes "A / B". The director
        // goes on a new line only when an actor line already exists.
        if (!TextUtils.isEmpty(movie.actor)) who.append("主演：").append(movie.actor.replace("&", " / "));
        if (!TextUtils.isEmpty(movie.director))
            who.append(who.length() > 0 ? "\n" : "").append("导演：").append(movie.director);
        actor.setText(who.toString());
        // The cast view is hidden when both actor and director are empty.
        if (who.length() == 0) actor.setVisibility(View.GONE);

        desc.setText(TextUtils.isEmpty(movie.description) ? "暂无简介" : movie.description);
        // The expand button appears only for descriptions longer than 90 characters. A null or
        // empty description shows the placeholder text and no button.
        btnExpand.setVisibility(movie.description != null && movie.description.length() > 90 ? View.VISIBLE : View.GONE);

        Util.img(poster, movie.poster);

        // The source button is shown only when there are two or more sources, and its label
        // carries the source count.
        if (movie.sources.size() > 1) {
            btnSource.setVisibility(View.VISIBLE);
            btnSource.setText("资源切换（" + movie.sources.size() + "）");
            btnSource.setOnClickListener(v -> pickSource());
        } else btnSource.setVisibility(View.GONE);

        bindEpisodes();
    }

    private void pickSource() {
        // Each label is the source name plus its episode count. The current srcIndex is
        // preselected, and a pick updates srcIndex and redraws the episode grid.
        int n = movie.sources.size();
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            int c = movie.sources.get(i).episodes.size();
            names[i] = movie.sources.get(i).name + "（" + c + "集）";
        }
        Util.pick(this, "选择资源", names, srcIndex, (i, s) -> { srcIndex = i; bindEpisodes(); });
    }

    private void bindEpisodes() {
        List<Movie.Episode> eps = currentEps();
        epAdapter.set(eps, -1);
        // A list with more than one episode gets a label naming episode 1.
        btnPlay.setText(eps.size() > 1 ? "播放第 1 集" : "立即播放");
    }

    private List<Movie.Episode> currentEps() {
        // This returns an empty list while the movie is not loaded yet, so the grid and playEp can
        // run before load completes.
        if (movie == null) return Collections.emptyList();
        if (srcIndex < movie.sources.size() && !movie.sources.get(srcIndex).episodes.isEmpty())
            return movie.sources.get(srcIndex).episodes;
        return movie.currentEpisodes();
    }

    private void playEp(int pos) {
        List<Movie.Episode> eps = currentEps();
        if (eps.isEmpty()) { toast("暂无播放地址"); return; }
        // The index is clamped into the list. With 5 episodes, pos 7 becomes 4 and pos -1 becomes
        // 0.
        int i = Math.max(0, Math.min(pos, eps.size() - 1));
        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("ep", i); it.putExtra("src", srcIndex);
        // The movie is set again here because the player is started with indexes only and reads
        // the movie from Cache.current.
        Cache.current = movie;
        startActivity(it);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
