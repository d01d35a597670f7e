/*
 * Parses article JSON into plain data holders, including nested download entries. from builds one
 * Article and fills in defaults for absent keys, while list maps an array to Articles and skips
 * entries that are not objects.
 */
package com.telteza.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Article {
    public int id;
    public String title = "";
    public String category = "";
    public String cover = "";
    public String summary = "";
    public String content = "";
    public String catEname = "";
    public int views;
    public long createdAt;
    public List<Download> downloads = new ArrayList<>();

    public static Article from(JSONObject j) {
        Article a = new Article();
        // optInt and optLong yield 0 when a key is missing or not numeric, so id, views and
        // createdAt then default to 0.
        a.id = j.optInt("id");
        a.title = j.optString("title");
        a.category = j.optString("category");
        a.cover = j.optString("cover");
        a.summary = j.optString("summary");
        a.content = j.optString("content");
        a.catEname = j.optString("catEname");
        a.views = j.optInt("views");
        a.createdAt = j.optLong("createdAt");
        // Only downloads with a non-empty url are kept
        JSONArray downloads = j.optJSONArray("downloads");
        if (downloads != null) {
            for (int i = 0; i < downloads.length(); i++) {
                JSONObject d = downloads.optJSONObject(i);
                // Entries that are not objects or have an empty url are dropped, so downloads can
                // be shorter than the JSON array; if the array is absent, the list stays empty.
                if (d != null && !d.optString("url").isEmpty()) {
                    a.downloads.add(Download.from(d));
                }
            }
        }
        return a;
    }

    public static List<Article> list(JSONArray arr) {
        List<Article> out = new ArrayList<>();
        // A null array gives an empty list rather than null.
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            if (j != null) out.add(from(j));
        }
        return out;
    }

    /**
     * One download link of an article; Article.from only creates these for entries whose url is
     * non-empty.
     */
    public static class Download {
        public String type = "";
        public String url = "";
        public String name = "";

        public static Download from(JSONObject j) {
            Download d = new Download();
            d.type = j.optString("type");
            d.url = j.optString("url");
            d.name = j.optString("name");
            return d;
        }
    }
}
