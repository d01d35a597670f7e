/*
 * Shows articles as cover-and-title cells and reports a tapped cell's article through the
 * OnArticle callback given at construction.
 */
package com.telteza.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteza.app.model.Article;

import java.util.ArrayList;
import java.util.List;

/** 图文小卡片列表：封面 + 标题 */
public class ArticleGridAdapter extends RecyclerView.Adapter<ArticleGridAdapter.VH> {
    public interface OnArticle { void on(Article article); }
    private final List<Article> list = new ArrayList<>();
    private final OnArticle cb;
    public ArticleGridAdapter(OnArticle cb) { this.cb = cb; }

    /**
     * Replaces the whole list and refreshes everything; null just empties it.
     */
    public void set(List<Article> items) { list.clear(); if (items != null) list.addAll(items); notifyDataSetChanged(); }
    /**
     * Appends and notifies only the new range, starting at the old size. Example: 20 items plus 10
     * new ones notifies an insertion at 20 for 10 items. Null or empty input does nothing.
     */
    public void add(List<Article> items) { if (items == null || items.isEmpty()) return; int s = list.size(); list.addAll(items); notifyItemRangeInserted(s, items.size()); }
    @Override public int getItemCount() { return list.size(); }

    @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_cell, parent, false));
    }

    @Override public void onBindViewHolder(VH h, int position) {
        final Article a = list.get(position);
        h.title.setText(a.title);
        Util.img(h.cover, a.cover);
        // The listener is set on each bind, so a recycled cell reports the article it now shows.
        h.itemView.setOnClickListener(v -> onCellClicked(a, v));
    }

    public static void onItemClicked(ArticleGridAdapter ad, Article a, View v) { ad.onCellClicked(a, v); }
    /**
     * A null callback makes taps do nothing.
     */
    private void onCellClicked(Article article, View view) {
        if (cb != null) cb.on(article);
    }

    public static class VH extends RecyclerView.ViewHolder {
        ImageView cover; TextView title;
        public VH(View v) { super(v); cover = v.findViewById(R.id.cover); title = v.findViewById(R.id.title); }
    }
}
