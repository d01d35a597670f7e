/*
 * Lays out children left to right and wraps to a new line when the next child, margins included,
 * would pass the inner width. onMeasure records each line's height in lineHeights. onLayout
 * repeats the same wrapping and uses those heights to center each child vertically in its line, so
 * it relies on a prior measure at the same width. The generateLayoutParams overrides supply the
 * MarginLayoutParams that both passes cast to.
 */
package com.telteza.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** 自动换行的流式标签布局（每行左对齐，超出宽度换行） */
public class FlowLayout extends ViewGroup {
    /**
     * One height per line from the last measure pass, read by onLayout.
     */
    private final List<Integer> lineHeights = new ArrayList<>();

    public FlowLayout(Context context) { super(context); }
    public FlowLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0, lineHeight = 0, totalHeight = getPaddingTop();
        lineHeights.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The lineWidth > 0 test keeps a child wider than maxWidth alone on its own line
            // instead of starting an empty line. With maxWidth 300 and three 120-wide children,
            // the third wraps because 240 + 120 > 300.
            if (lineWidth + w > maxWidth && lineWidth > 0) {
                lineHeights.add(lineHeight);
                totalHeight += lineHeight;
                lineWidth = 0; lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
        }
        // The last line is always recorded; with no children it has height 0.
        lineHeights.add(lineHeight);
        totalHeight += lineHeight + getPaddingBottom();
        // Width comes from the suggested minimum, not from the children. resolveSize returns the
        // spec size under EXACTLY, caps at it under AT_MOST, and uses the given value under
        // UNSPECIFIED.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(totalHeight, heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0, line = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Must wrap exactly as onMeasure does, or line would index the wrong entry in
            // lineHeights.
            if (x - getPaddingLeft() + w > maxWidth && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += lineHeight;
                line++;
                lineHeight = 0;
            }
            int cl = x + lp.leftMargin;
            int cVerticalOffset = lineHeights.size() > line ? (lineHeights.get(line) - h) / 2 : 0;
            int ct = y + lp.topMargin + cVerticalOffset;
            // Clamps the top to the line's top when the offset comes out negative.
            child.layout(cl, Math.max(ct, y), cl + child.getMeasuredWidth(), Math.max(ct, y) + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    /**
     * Gives children added without params margin params, so the casts in measure and layout
     * succeed.
     */
    @Override public LayoutParams generateDefaultLayoutParams() { return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); }
    @Override public LayoutParams generateLayoutParams(LayoutParams p) { return new MarginLayoutParams(p); }
    @Override public LayoutParams generateLayoutParams(AttributeSet attrs) { return new MarginLayoutParams(getContext(), attrs); }
}
