/*
 * RecyclerView adapter for episode chips: it keeps its own copy of the episode list and one
 * selected position, and reports taps by adapter position to the OnEp callback.
 */
package com.telteza.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telteza.app.model.Movie;

import java.util.ArrayList;
import java.util.List;

/** 选集网格：当前集高亮，点击回调位置。 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.VH> {
    public interface OnEp { void on(int i); }
    private final List<Movie.Episode> data = new ArrayList<>();
    private final OnEp cb;
    /**
     * Position drawn as selected; any value that matches no row highlights nothing.
     */
    private int selected = -1;

    public EpisodeAdapter(OnEp cb) { this.cb = cb; }

    /** selected 为 -1 时不标记任何一集。 */
    public void set(List<Movie.Episode> list, int selected) { data.clear(); if (list != null) data.addAll(list); this.selected = selected; notifyDataSetChanged(); }
    /**
     * Only the old and the new row are redrawn, not the whole list; negative positions are
     * skipped, so select(-1) just clears the mark.
     */
    public void select(int i) { int old = selected; selected = i; if (old >= 0) notifyItemChanged(old); if (i >= 0) notifyItemChanged(i); }
    @Override public int getItemCount() { return data.size(); }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
        return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_episode, p, false));
    }
    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        boolean on = pos == selected;
        h.name.setText(data.get(pos).name);
        h.name.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        h.name.setTextColor(on ? 0xFFFFFFFF : h.name.getContext().getColor(R.color.text));
        // The click reports the position this row was bound at; cb may be null, and taps then do
        // nothing.
        h.itemView.setOnClickListener(v -> { if (cb != null) cb.on(pos); });
    }
    public static class VH extends RecyclerView.ViewHolder {
        TextView name;
        public VH(@NonNull View v) { super(v); name = v.findViewById(R.id.name); }
    }
}
