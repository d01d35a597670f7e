/*
 * Adapts a list of movies into RecyclerView cells, by default with the item_movie layout, showing
 * each movie's title, poster and optional remarks badge. set replaces the whole list and add
 * appends to it. Tapping a cell passes its movie to the OnMovie callback given to the constructor.
 */
package com.telteza.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telteza.app.model.Movie;

import java.util.ArrayList;
import java.util.List;

public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.VH> {
    public interface OnMovie { void on(Movie m); }
    private final List<Movie> data = new ArrayList<>();
    private final OnMovie cb; private final int layoutRes;

    public MovieAdapter(OnMovie cb) { this(cb, R.layout.item_movie); }
    public MovieAdapter(OnMovie cb, int layoutRes) { this.cb = cb; this.layoutRes = layoutRes; }

    /**
     * A null list clears the adapter and leaves it empty.
     */
    public void set(List<Movie> list) { data.clear(); if (list != null) data.addAll(list); notifyDataSetChanged(); }
    /**
     * Only the newly appended range is announced, starting at the old size: with 9 existing items
     * and 6 added, positions 9 to 14 are inserted.
     */
    public void add(List<Movie> list) { if (list == null || list.isEmpty()) return; int s = data.size(); data.addAll(list); notifyItemRangeInserted(s, list.size()); }
    /**
     * Returns the adapter's own backing list, so changes made through it bypass the notify calls.
     */
    public List<Movie> all() { return data; }
    @Override public int getItemCount() { return data.size(); }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
        return new VH(LayoutInflater.from(p.getContext()).inflate(layoutRes, p, false));
    }
    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        Movie m = data.get(pos);
        h.title.setText(m.title);
        Util.img(h.poster, m.poster);
        // Holders are recycled, so visibility must be set in both branches; otherwise a cell could
        // keep a stale remarks badge.
        if (m.remarks == null || m.remarks.isEmpty()) h.remarks.setVisibility(View.GONE);
        else { h.remarks.setVisibility(View.VISIBLE); h.remarks.setText(m.remarks); }
        // The listener is replaced on every bind so it always refers to the movie at this
        // position.
        h.itemView.setOnClickListener(v -> { if (cb != null) cb.on(m); });
    }
    public static void onItemClick(MovieAdapter ad, Movie m, View v) { if (ad.cb != null) ad.cb.on(m); }
    public static class VH extends RecyclerView.ViewHolder {
        ImageView poster; TextView title, remarks;
        public VH(@NonNull View v) {
            super(v);
            poster = v.findViewById(R.id.poster); title = v.findViewById(R.id.title); remarks = v.findViewById(R.id.remarks);
        }
    }
}
