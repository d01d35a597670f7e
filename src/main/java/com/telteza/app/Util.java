/*
 * Static helpers shared by the screens, mostly independent of each other: filterRow builds its
 * chips through chips, and both image loaders go through load. Every view made by chips and
 * filterRow is created in code, sized through dp, and reports taps through OnChip or OnPick.
 */
package com.telteza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.telteza.app.model.Movie;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 各页面共用：尺寸换算、计数与日期、图片加载、跳转详情、选择框、标签条、筛选行和底部导航。 */
public class Util {
    public interface OnPick { void on(int i); }
    public interface OnChip { void on(int i, String label); }

    /** dp 换算为整像素，按该 View 所在屏幕的密度四舍五入。 */
    public static int dp(View v, float dp) { return (int) (dp * v.getResources().getDisplayMetrics().density + .5f); }

    /** 紧凑计数：不足一万原样，万、亿保留一位小数（舍去）。 */
    public static String num(int n) {
        if (n < 10000) return String.valueOf(n);
        // Integer division by 1000 and then by 10.0 keeps one truncated decimal: 12345 gives 12 /
        // 10.0 = 1.2万, and 99999999 gives 9999.9万.
        if (n < 100000000) return (n / 1000) / 10.0 + "万";
        // From one hundred million up, the same step uses 10000000: 123456789 gives 12 / 10.0 =
        // 1.2亿.
        return (n / 10000000) / 10.0 + "亿";
    }

    /** createdAt（毫秒）所在的日期，yyyy-MM-dd。 */
    public static String date(long t) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(t)); }

    /** 裁切铺满加载图片。 */
    public static void img(ImageView v, String url) { load(v, url, true); }
    /** 按 View 自身的 scaleType 显示图片。 */
    public static void imgPlain(ImageView v, String url) { load(v, url, false); }

    private static void load(ImageView v, String url, boolean crop) {
        // An empty result from Api.imgUrl means there is nothing to load.
        String u = Api.imgUrl(url);
        // The view's pending Glide request is cleared first, so an earlier load cannot finish
        // later and overwrite the surface color on a reused view.
        if (u.isEmpty()) { Glide.with(v.getContext().getApplicationContext()).clear(v); v.setImageResource(R.color.surface); return; }
        // The application context keeps the request out of the activity's lifecycle; the surface
        // color shows until the image arrives.
        RequestBuilder<Drawable> r = Glide.with(v.getContext().getApplicationContext()).load(u)
                .placeholder(new ColorDrawable(v.getContext().getColor(R.color.surface)));
        (crop ? r.centerCrop() : r).into(v);
    }

    /** 打开影片详情页。 */
    public static void play(Activity a, Movie m) {
        Intent i = new Intent(a, MovieDetailActivity.class);
        // Only the id and the title are passed along.
        i.putExtra("id", m.id); i.putExtra("title", m.title);
        a.startActivity(i);
    }

    /** 单选对话框：选中即关闭并回调；checked 为 -1 时不预选。 */
    public static void pick(Activity a, String title, String[] items, int checked, OnChip cb) {
        // which is the tapped index and items[which] is its label; the dialog is dismissed before
        // cb runs.
        new AlertDialog.Builder(a).setTitle(title)
                .setSingleChoiceItems(items, checked, (d, which) -> { d.dismiss(); cb.on(which, items[which]); })
                .show();
    }

    /** 用标签填满 box，选中项高亮，点击回调下标与文字。 */
    public static void chips(LinearLayout box, List<String> labels, int selected, OnChip cb) {
        // Old chips are removed first, so calling this again rebuilds the row; a selected index
        // outside the list highlights nothing.
        box.removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            // Copies for the click listener, since the loop variable i keeps changing.
            final int idx = i; final String label = labels.get(i);
            boolean on = i == selected;
            TextView tv = new TextView(box.getContext());
            tv.setText(label); tv.setTextSize(13);
            tv.setTextColor(on ? 0xFFFFFFFF : box.getContext().getColor(R.color.text));
            tv.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            tv.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            // 12dp of padding on the sides and 5dp above and below, with an 8dp right margin
            // between chips.
            tv.setPadding(dp(tv, 12), dp(tv, 5), dp(tv, 12), dp(tv, 5));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(tv, 8);
            tv.setLayoutParams(lp);
            tv.setOnClickListener(v -> cb.on(idx, label));
            box.addView(tv);
        }
    }

    /** 追加一行筛选：标题 + 可横滑的标签。 */
    public static void filterRow(Activity a, LinearLayout parent, String title, List<String> labels, int selected, OnPick cb) {
        // The row's layout is fixed: child 0 is the title TextView and child 1 is a
        // HorizontalScrollView whose only child holds one chip TextView per label.
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(row, 3), 0, dp(row, 3));
        TextView lab = new TextView(a);
        lab.setText(title); lab.setTextSize(12); lab.setTextColor(a.getColor(R.color.text_dim));
        lab.setPadding(0, 0, dp(lab, 8), 0);
        row.addView(lab);
        HorizontalScrollView hsv = new HorizontalScrollView(a);
        hsv.setHorizontalScrollBarEnabled(false);
        LinearLayout items = new LinearLayout(a); items.setOrientation(LinearLayout.HORIZONTAL);
        // The chip callback's label is dropped, and cb gets only the index.
        chips(items, labels, selected, (i, label) -> cb.on(i));
        hsv.addView(items);
        row.addView(hsv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(row);
    }

    /** 底部导航：标出当前页，其余标签打开各自页面，毛玻璃取 content 作背景。 */
    public static void bottomNav(Activity a, View content, String current) {
        // Screens without a navPill view get no bottom bar and no error.
        FrostNavView nav = content.findViewById(R.id.navPill);
        if (nav == null) return;
        // keys, tabs, texts and screens are parallel arrays: index i describes one tab in all
        // four.
        String[] keys = {"home", "movie", "short", "art"};
        int[] tabs = {R.id.navHome, R.id.navMovie, R.id.navShort, R.id.navArt};
        int[] texts = {R.id.navHomeText, R.id.navMovieText, R.id.navShortText, R.id.navArtText};
        Class<?>[] screens = {MainActivity.class, MovieListActivity.class, ShortVideoActivity.class, ArticleListActivity.class};
        for (int i = 0; i < keys.length; i++) {
            boolean on = keys[i].equals(current);
            TextView t = nav.findViewById(texts[i]);
            t.setTextColor(a.getColor(on ? R.color.brand : R.color.text_dim));
            t.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            final Class<?> screen = screens[i];
            // The current tab gets a null listener, so tapping it starts nothing; a current value
            // that matches no key leaves all four tabs active.
            nav.findViewById(tabs[i]).setOnClickListener(on ? null : v -> a.startActivity(new Intent(a, screen)));
        }
        // content is cast to ViewGroup, so the caller must pass one.
        nav.attach((ViewGroup) content);
    }
}
