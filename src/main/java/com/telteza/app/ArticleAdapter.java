/*
 * Shows articles in a RecyclerView, each row with a title, a category/date/views line and an
 * optional cover, and passes taps to a listener the caller supplies.
 */
package com.telteza.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telteza.app.model.Article;

import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.VH> {
    public interface OnArticle { void on(Article a); }
    private final List<Article> data = new ArrayList<>();
    private final OnArticle callback;
    public ArticleAdapter(OnArticle callback) { this.callback = callback; }
    /**
     * set replaces the whole list and redraws everything, while add appends and notifies only the
     * inserted range, so rows already shown stay in place when paging; add with null or empty does
     * nothing.
     */
    public void set(List<Article> list) { data.clear(); if (list != null) data.addAll(list); notifyDataSetChanged(); }
    public void add(List<Article> list) { if (list == null || list.isEmpty()) return; int s = data.size(); data.addAll(list); notifyItemRangeInserted(s, list.size()); }
    @Override public int getItemCount() { return data.size(); }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup p, int type) {
        return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_article, p, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int i) {
        Article a = data.get(i);
        h.title.setText(a.title);
        String meta = a.category + " · " + Util.date(a.createdAt);
        // The read count is shown only when positive, so a zero count leaves just category and
        // date.
        if (a.views > 0) meta += " · " + Util.num(a.views) + " 阅读";
        h.meta.setText(meta);
        boolean cover = a.cover != null && !a.cover.isEmpty();
        // Rows are recycled, so visibility is set both ways; otherwise a row without a cover could
        // keep the image slot of an earlier row.
        h.cover.setVisibility(cover ? View.VISIBLE : View.GONE);
        if (cover) Util.img(h.cover, a.cover);
        h.itemView.setOnClickListener(v -> { if (callback != null) callback.on(a); });
    }

    /**
     * Sends the same event as a row tap; a null callback makes both a no-op.
     */
    public static void handleItemClick(ArticleAdapter ad, Article a, View v) { if (ad.callback != null) ad.callback.on(a); }

    public static class VH extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title, meta;
        public VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.title);
            meta = v.findViewById(R.id.meta);
            cover = v.findViewById(R.id.cover);
        }
    }
}
