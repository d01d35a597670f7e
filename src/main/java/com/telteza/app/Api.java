/*
 * Fetches JSON from the site's REST API over HttpURLConnection and turns it into model objects and
 * small page holders. Each fetch builds its address with url(), downloads through get(), parses
 * with getJson() and reads fields with opt* lookups, so missing keys become defaults rather than
 * errors. Every category helper calls categories() again, so each one costs a full request.
 * Address helpers make media links absolute HTTPS and route off-site images and streams through
 * the site's proxy endpoints.
 */
package com.telteza.app;

import com.telteza.app.model.Article;
import com.telteza.app.model.Category;
import com.telteza.app.model.Movie;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 站点 REST API 客户端。 */
public class Api {
    /** 站点地址；系统属性 api.base 可指向别的站点（如本机的替身站）。 */
    public static final String BASE = System.getProperty("api.base", "https://www.videosite.example");
    private static final String UA = "VideoApp/3.3.0 (Android)";

    /**
     * One page of movie results plus the filter options the server reported for the same query;
     * the lists start empty so callers can iterate without null checks.
     */
    public static class MoviePage {
        public int total;
        public List<Movie> items = new ArrayList<>();
        public List<String> areas = new ArrayList<>();
        public List<String> years = new ArrayList<>();
        public List<String> tags = new ArrayList<>();
    }

    public static class ArticlePage {
        public int total;
        public List<Article> items = new ArrayList<>();
    }

    public static class ArticleDetail {
        public Article article;
        public List<Article> related = new ArrayList<>();
    }

    /**
     * Null becomes an empty string, and an encoding failure also yields empty, so a bad value
     * drops out quietly.
     */
    private static String enc(String v) {
        try {
            return URLEncoder.encode(v == null ? "" : v, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** 拼接站点 URL，只带上非空的查询参数。 */
    public static String url(String path, String... kv) {
        StringBuilder sb = new StringBuilder(BASE).append(path);
        boolean first = true;
        // Arguments are key/value pairs; an unpaired trailing key is ignored because the loop
        // needs i+1 in range. Example: url("/api/movies", "q", "a b", "page", "") gives BASE +
        // "/api/movies?q=a+b", since the empty page value is skipped and URLEncoder turns the
        // space into +.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String v = kv[i + 1];
            if (v == null || v.isEmpty()) continue;
            sb.append(first ? '?' : '&').append(kv[i]).append('=').append(enc(kv[i + 1]));
            first = false;
        }
        return sb.toString();
    }

    private static String get(String u) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Referer", BASE + "/");
            int code = c.getResponseCode();
            // Error responses are read from the error stream and the status is checked only after
            // reading, so the exception text holds both, e.g. "HTTP 404 " followed by the body.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is == null) throw new Exception("HTTP " + code);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            String body = new String(bo.toByteArray(), StandardCharsets.UTF_8);
            if (code >= 400) throw new Exception("HTTP " + code + " " + body);
            return body;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public static JSONObject getJson(String u) throws Exception {
        return new JSONObject(get(u));
    }

    /**
     * Never returns null: a missing or non-array key yields a fresh empty array.
     */
    public static JSONArray arr(JSONObject o, String k) {
        JSONArray a = o.optJSONArray(k);
        return a == null ? new JSONArray() : a;
    }

    /* 分类与列表 */
    public static List<Category> categories() throws Exception {
        JSONObject o = getJson(url("/api/categories"));
        return Category.list(o.optJSONArray("categories"));
    }

    public static List<Category> vodTop() throws Exception {
        List<Category> out = new ArrayList<>();
        // Top-level video categories: not of type art, no parent (parentId 0) and at least one
        // movie.
        for (Category c : categories()) if (!"art".equals(c.type) && c.parentId == 0 && c.movieCount > 0) out.add(c);
        return out;
    }

    public static List<Category> subCategories(String parentName) throws Exception {
        List<Category> all = categories();
        int pid = -1;
        // The first non-article category whose name matches supplies the parent id; -1 stays as
        // the not-found marker and gives an empty list.
        for (Category c : all) if (!"art".equals(c.type) && c.name.equals(parentName)) { pid = c.id; break; }
        List<Category> out = new ArrayList<>();
        if (pid < 0) return out;
        for (Category c : all) if (c.parentId == pid && c.movieCount > 0) out.add(c);
        return out;
    }

    public static List<Category> artCategories() throws Exception {
        List<Category> out = new ArrayList<>();
        for (Category c : categories()) if ("art".equals(c.type) && c.articleCount > 0) out.add(c);
        return out;
    }

    public static MoviePage movies(String category, String q, String sort, int page, int pageSize) throws Exception {
        // Shorter overloads fill the extra filters with empty strings and seed 0, which url() then
        // leaves out of the query.
        return movies(category, "", "", q, sort, 0, page, pageSize);
    }

    public static MoviePage movies(String category, String area, String year, String q, String sort, int seed, int page, int pageSize) throws Exception {
        return movies(category, area, year, "", q, sort, seed, page, pageSize);
    }

    public static MoviePage movies(String category, String area, String year, String tag, String q, String sort, int seed, int page, int pageSize) throws Exception {
        // Seed is sent only when positive, so 0 means no seed parameter; page and pageSize are
        // always sent. The same rules apply to articles().
        JSONObject o = getJson(url("/api/movies", "category", category, "area", area, "year", year, "tag", tag, "q", q, "sort", sort,
                "seed", seed > 0 ? String.valueOf(seed) : "",
                "page", String.valueOf(page), "pageSize", String.valueOf(pageSize)));
        MoviePage p = new MoviePage();
        p.total = o.optInt("total");
        p.items = Movie.list(o.optJSONArray("items"));
        JSONObject facets = o.optJSONObject("facets");
        if (facets != null) {
            JSONArray areas = facets.optJSONArray("areas");
            JSONArray years = facets.optJSONArray("years");
            JSONArray tags = facets.optJSONArray("tags");
            for (int i = 0; areas != null && i < areas.length(); i++) p.areas.add(areas.optString(i));
            for (int i = 0; years != null && i < years.length(); i++) p.years.add(years.optString(i));
            // Blank tags are skipped, whereas blank area or year entries are kept.
            for (int i = 0; tags != null && i < tags.length(); i++) { String tg = tags.optString(i); if (!tg.isEmpty()) p.tags.add(tg); }
        }
        return p;
    }

    public static Movie movieDetail(int id) throws Exception {
        return Movie.from(getJson(url("/api/movies/" + id)).getJSONObject("movie"));
    }

    public static Category shortCategory() throws Exception {
        Category fallback = null;
        for (Category c : categories()) {
            if ("art".equals(c.type) || c.movieCount <= 0 || c.name == null) continue;
            // A category named exactly 短剧 returns at once; otherwise the first one whose name
            // merely contains it is kept, and null comes back when neither appears.
            if (c.name.equals("短剧")) return c;
            if (fallback == null && c.name.contains("短剧")) fallback = c;
        }
        return fallback;
    }

    public static ArticlePage articles(String category, String q, int page, int pageSize) throws Exception {
        return articles(category, q, "new", 0, page, pageSize);
    }

    public static ArticlePage articles(String category, String q, String sort, int seed, int page, int pageSize) throws Exception {
        JSONObject o = getJson(url("/api/articles", "category", category, "q", q, "sort", sort, "seed", seed > 0 ? String.valueOf(seed) : "", "page", String.valueOf(page), "pageSize", String.valueOf(pageSize)));
        ArticlePage p = new ArticlePage();
        p.total = o.optInt("total");
        p.items = Article.list(o.optJSONArray("items"));
        return p;
    }

    public static ArticleDetail articleDetail(int id) throws Exception {
        JSONObject o = getJson(url("/api/articles/" + id));
        ArticleDetail d = new ArticleDetail();
        // getJSONObject throws when article is absent, so such a response fails the whole call;
        // related is read with optJSONArray, which gives null instead of throwing.
        d.article = Article.from(o.getJSONObject("article"));
        d.related = Article.list(o.optJSONArray("related"));
        return d;
    }

    /** 通过服务端解析播放地址，返回可播放的地址。 */
    public static String resolve(String vodPlayUrl) throws Exception {
        JSONObject o = getJson(url("/api/resolve-play", "url", vodPlayUrl));
        // A false or missing ok flag raises an exception with the server's error text, or 解析失败
        // when none is given.
        if (!o.optBoolean("ok")) throw new Exception(o.optString("error", "解析失败"));
        return o.optString("url");
    }

    /** 经 /api/hls 代理的播放地址。 */
    public static String proxied(String u) {
        return url("/api/hls", "url", u);
    }

    /** 相对路径补全为绝对地址，http 改为 https。 */
    public static String absolute(String u) {
        if (u == null || u.isEmpty()) return "";
        if (u.startsWith("http://") || u.startsWith("https://")) return u.replaceFirst("^http://", "https://");
        if (u.startsWith("//")) return "https:" + u;
        if (u.startsWith("/")) return BASE + u;
        return BASE + "/" + u;
    }

    /** 图片 URL：站外图片经 /api/img 代理。 */
    public static String imgUrl(String src) {
        String a = absolute(src);
        // Empty input and links already on the site come back unproxied; anything else is passed,
        // fully encoded, as the url parameter of /api/img.
        if (a.isEmpty() || a.startsWith(BASE)) return a;
        try { return BASE + "/api/img?url=" + URLEncoder.encode(a, "UTF-8"); } catch (Exception e) { return a; }
    }
}
