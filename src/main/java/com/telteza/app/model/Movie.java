/*
 * Parses movie JSON into Movie objects along with their playable episodes, given either as a flat
 * list or per source. Episode.list filters out entries without a url, from drops sources left with
 * no episodes, and currentEpisodes chooses which list to play from.
 */
package com.telteza.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Movie {
    public int id;
    public String title = "";
    public String category = "";
    public String year = "";
    /**
     * Set from optDouble with an explicit fallback, so it is 0 when missing or not numeric.
     */
    public double rating;
    public String poster = "";
    public String remarks = "";
    public String area = "";
    public String actor = "";
    public String director = "";
    public String description = "";
    public String videoUrl = "";
    public int views;
    public long updatedAt;
    public List<Episode> episodes = new ArrayList<>();
    public List<Source> sources = new ArrayList<>();

    /**
     * A playable entry; list only returns episodes with a non-empty url, though name may be empty.
     */
    public static class Episode {
        public String name = "";
        public String url = "";

        public static List<Episode> list(JSONArray arr) {
            List<Episode> out = new ArrayList<>();
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.optJSONObject(i);
                if (j == null) continue;
                Episode e = new Episode();
                e.name = j.optString("name");
                e.url = j.optString("url");
                // Skipping url-less entries shifts indexes: with three entries where the second
                // lacks a url, the third ends up at index 1.
                if (!e.url.isEmpty()) out.add(e);
            }
            return out;
        }
    }

    public static class Source {
        public String name = "";
        /**
         * Always non-empty for sources stored by Movie.from.
         */
        public List<Episode> episodes = new ArrayList<>();
    }

    public static Movie from(JSONObject j) {
        Movie m = new Movie();
        m.id = j.optInt("id");
        m.title = j.optString("title");
        m.category = j.optString("category");
        m.year = j.optString("year");
        m.rating = j.optDouble("rating", 0);
        m.poster = j.optString("poster");
        m.remarks = j.optString("remarks");
        m.area = j.optString("area");
        m.actor = j.optString("actor");
        m.director = j.optString("director");
        m.description = j.optString("description");
        m.videoUrl = j.optString("videoUrl");
        m.views = j.optInt("views");
        m.updatedAt = j.optLong("updatedAt");
        // A missing episodes array yields an empty list through Episode.list, never null.
        m.episodes = Episode.list(j.optJSONArray("episodes"));
        JSONArray srcs = j.optJSONArray("sources");
        if (srcs != null) {
            for (int i = 0; i < srcs.length(); i++) {
                JSONObject so = srcs.optJSONObject(i);
                if (so == null) continue;
                Source s = new Source();
                s.name = so.optString("name");
                s.episodes = Episode.list(so.optJSONArray("episodes"));
                // A source whose episodes were all filtered out is not added, so sources holds no
                // empty source and its indexes can differ from the JSON positions.
                if (!s.episodes.isEmpty()) m.sources.add(s);
            }
        }
        return m;
    }

    /** 当前集列表：优先 episodes；否则用第一个 source 的 episodes。 */
    public List<Episode> currentEpisodes() {
        // Returns the field list itself, not a copy, so changes to the result alter the Movie;
        // when both lists are empty, the empty flat list is returned.
        if (!episodes.isEmpty()) return episodes;
        if (!sources.isEmpty()) return sources.get(0).episodes;
        return episodes;
    }

    public static List<Movie> list(JSONArray arr) {
        List<Movie> out = new ArrayList<>();
        // A null array gives an empty list rather than null.
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            if (j != null) out.add(from(j));
        }
        return out;
    }
}
