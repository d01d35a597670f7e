/*
 * Turns category JSON into Category records. list converts an array, skips non-object entries and
 * returns an empty list for null input.
 */
package com.telteza.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {
    public int id;
    public String name = "";
    public String type = "";
    /**
     * parentId becomes 0 when the key is absent, since optInt falls back to 0.
     */
    public int parentId;
    public int movieCount;
    public int articleCount;

    public static Category from(JSONObject j) {
        Category c = new Category();
        c.id = j.optInt("id");
        c.name = j.optString("name");
        c.type = j.optString("type");
        c.parentId = j.optInt("parentId");
        c.movieCount = j.optInt("movieCount");
        // The movie and article counts also fall back to 0 when their keys are missing or not
        // numeric.
        c.articleCount = j.optInt("articleCount");
        return c;
    }

    public static List<Category> list(JSONArray arr) {
        List<Category> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            if (j != null) out.add(from(j));
        }
        return out;
    }
}
