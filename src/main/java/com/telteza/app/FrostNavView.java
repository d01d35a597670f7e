/*
 * Draws a frosted-glass panel. Now and then it renders the sibling content beneath it into a
 * half-size, box-blurred bitmap, then paints that bitmap under a tint, a top sheen and gradient
 * edges, all clipped to a rounded outline. attach supplies the content root and hooks a pre-draw
 * listener that captures at most every 33 ms and keeps frames coming for 250 ms after the last
 * visible change. A 2 s idle invalidation keeps the capture check running when nothing else
 * redraws. Each changed capture also measures mean luminance to flip a dark flag with hysteresis
 * and notify a listener. A static video-screen flag, shared by all instances, turns capture off
 * and forces the dark tint.
 */
package com.telteza.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

public class FrostNavView extends LinearLayout {

    private static final float RADIUS_DP = 24f;
    private static final float ELEVATION_DP = 6f;

    /**
     * The blur radius counts bitmap pixels, and the bitmap is half size, so the softening on
     * screen is roughly twice as wide; a 300x60 panel captures at 150x30.
     */
    private static final int BLUR_PX = 2;
    private static final int CAP_SCALE = 2;
    /**
     * The light tint has alpha 0x1A, about 10% white; the dark tint has alpha 0x3D, about 24%
     * black.
     */
    private static final int TINT_LIGHT = 0x1AFFFFFF;
    private static final int TINT_DARK  = 0x3D000000;
    private static final int CAPTURE_MS = 33;
    /**
     * Hysteresis: the view turns dark when mean luminance drops below 0.50 and turns light again
     * only above 0.62, so a value such as 0.55 keeps whichever state it already has.
     */
    private static final float DARK_ON  = 0.50f;
    private static final float DARK_OFF = 0.62f;
    /**
     * Static and volatile, so one setVideoScreen call affects every instance.
     */
    private static volatile boolean videoScreen = false;

    private static final int IDLE_CAPTURE_MS = 2000;

    private ViewGroup contentRoot;
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final Rect dst = new Rect();
    private final RectF box = new RectF();

    /**
     * Owned by this view: captureStrip recycles the old bitmap when it replaces it, and detach
     * recycles the current one.
     */
    private Bitmap snapshot;
    /**
     * This view's position in contentRoot coordinates, recomputed by computeOffset before each
     * capture.
     */
    private int offX, offY;
    private long lastCapture = 0;
    /**
     * Time of the last capture whose pixels differed; onPreDraw uses it to keep frames coming for
     * a short while.
     */
    private volatile long lastContentChange = 0;
    /**
     * Stops attach from adding the pre-draw listener twice; detach clears it so a later attach can
     * hook again.
     */
    private boolean hooked = false;
    /**
     * Set while captureStrip draws contentRoot's children, so this view draws nothing of itself
     * into its own snapshot.
     */
    private boolean suppressSelf = false;
    private boolean isDark = false;

    /**
     * Reposts itself every 2 s. attach removes any pending copy before posting, and detach removes
     * it, so only one chain runs.
     */
    private final Runnable idleRefresh = new Runnable() {
        @Override public void run() {
            invalidate();
            postDelayed(this, IDLE_CAPTURE_MS);
        }
    };

    private final android.view.ViewTreeObserver.OnPreDrawListener onPreDraw =
            new android.view.ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Returning true never cancels the frame. Capture is skipped in video mode or before
            // this view has a size.
            if (videoScreen || contentRoot == null || getWidth() <= 0 || getHeight() <= 0) return true;
            long now = SystemClock.uptimeMillis();
            if (now - lastCapture >= CAPTURE_MS) {
                if (captureStrip(now)) lastContentChange = now;
            }
            // Scrolling or animated content keeps the blur live this way. Once captures stop
            // changing, the loop ends and only idleRefresh triggers new checks.
            if (now - lastContentChange < 250) postInvalidateOnAnimation();
            return true;
        }
    };

    public interface OnDarkChanged { void onDark(boolean dark); }

    private OnDarkChanged darkListener;

    public FrostNavView(Context c) { super(c); init(); }
    public FrostNavView(Context c, AttributeSet a) { super(c, a); init(); }

    /**
     * LinearLayout skips onDraw unless told otherwise. The outline clip rounds both the snapshot
     * and the children.
     */
    private void init() {
        setWillNotDraw(false);
        setElevation(Util.dp(this, ELEVATION_DP));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Util.dp(view, RADIUS_DP));
            }
        });
        setClipToOutline(true);
    }

    public static void setVideoScreen(boolean v) { videoScreen = v; }

    /**
     * In video mode this drops the snapshot, forces dark, and neither hooks the listener nor
     * schedules idle refreshes.
     */
    public void attach(ViewGroup content) {
        contentRoot = content;
        if (videoScreen) { snapshot = null; isDark = true; }
        if (content != null && !hooked && !videoScreen) {
            hooked = true;
            content.getViewTreeObserver().addOnPreDrawListener(onPreDraw);
        }
        removeCallbacks(idleRefresh);
        if (!videoScreen) postDelayed(idleRefresh, IDLE_CAPTURE_MS);
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        removeCallbacks(idleRefresh);
        if (contentRoot != null && hooked) {
            android.view.ViewTreeObserver obs = contentRoot.getViewTreeObserver();
            // A dead observer cannot be used to remove the listener, so only a live one is
            // touched.
            if (obs != null && obs.isAlive()) obs.removeOnPreDrawListener(onPreDraw);
            hooked = false;
        }
        if (snapshot != null) { snapshot.recycle(); snapshot = null; }
        super.onDetachedFromWindow();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (suppressSelf) return;
        super.dispatchDraw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (suppressSelf) return;
        float w = getWidth(), h = getHeight();
        float r = Util.dp(this, RADIUS_DP);
        if (w <= 0f || h <= 0f) return;
        box.set(0, 0, w, h);

        if (snapshot != null && !snapshot.isRecycled()
                && snapshot.getWidth() > 0 && snapshot.getHeight() > 0) {
            // 截图缩放+位置已由捕获时的 canvas.scale/translate(含contentRoot偏移) 完成，
            // 这里直接绘满自身即可，无需再次 offset
            src.set(0, 0, snapshot.getWidth(), snapshot.getHeight());
            // Stretches the half-size bitmap back to full size; the filtering paint softens it
            // further while scaling.
            dst.set(0, 0, (int) w, (int) h);
            bmpPaint.setAlpha(255);
            canvas.drawBitmap(snapshot, src, dst, bmpPaint);
        }

        fillPaint.setShader(null);
        boolean over = videoScreen || isDark;
        fillPaint.setColor(over ? TINT_DARK : TINT_LIGHT);
        canvas.drawRoundRect(box, r, r, fillPaint);

        // Top sheen: a white gradient fading to transparent over 14 dp, clipped to that band so
        // only the upper edge of the rounded box is lit.
        float grad = Util.dp(this, 14f);
        fillPaint.setShader(new LinearGradient(
                0, 0, 0, grad,
                new int[]{0x22FFFFFF, 0x00FFFFFF},
                null, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.clipRect(0, 0, w, grad);
        canvas.drawRoundRect(box, r, r, fillPaint);
        canvas.restore();
        fillPaint.setShader(null);

        // The highlight line is at least 1 px wide and sits half a stroke down so it stays inside
        // the clip. It is inset by 0.55 of the radius to clear the corners; with r = 24 dp the
        // inset is 13.2 dp. It fades out at both ends.
        float stroke = Math.max(1f, Util.dp(this, 0.9f));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(stroke);
        linePaint.setShader(new LinearGradient(
                0, 0, w, 0,
                new int[]{0x00FFFFFF, 0x99FFFFFF, 0x99FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.16f, 0.84f, 1f},
                Shader.TileMode.CLAMP));
        float inset = r * 0.55f;
        canvas.drawLine(inset, stroke * 0.5f, w - inset, stroke * 0.5f, linePaint);

        // The border stroke goes from brighter at the top to fainter at the bottom.
        linePaint.setShader(new LinearGradient(
                0, 0, 0, h,
                new int[]{0x59FFFFFF, 0x12FFFFFF},
                null, Shader.TileMode.CLAMP));
        linePaint.setStrokeWidth(Util.dp(this, 1f));
        canvas.drawRoundRect(box, r, r, linePaint);
        linePaint.setShader(null);
    }

    /**
     * Returns true only when a new bitmap replaced the snapshot. lastCapture is set before the
     * try, so failed captures are throttled too. Any Throwable, including running out of memory,
     * gives false.
     */
    private boolean captureStrip(long now) {
        if (contentRoot == null || getWidth() <= 0 || getHeight() <= 0) return false;
        lastCapture = now;
        try {
            computeOffset();
            // For a 301 px width, sw is 150 and the scale is about 0.498; the max with 1 avoids an
            // empty bitmap.
            int sw = Math.max(1, getWidth() / CAP_SCALE);
            int sh = Math.max(1, getHeight() / CAP_SCALE);
            Bitmap bmp = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            float scale = (float) sw / getWidth();
            c.scale(scale, scale);
            // The shift by the offset puts the region under this view at the bitmap origin. Only
            // contentRoot's visible direct children are drawn, each at its own left and top.
            c.translate(-offX, -offY);
            suppressSelf = true;
            try {
                for (int i = 0; i < contentRoot.getChildCount(); i++) {
                    View child = contentRoot.getChildAt(i);
                    if (child == null || child.getVisibility() != VISIBLE) continue;
                    c.save();
                    c.translate(child.getLeft(), child.getTop());
                    child.draw(c);
                    c.restore();
                }
            } finally { suppressSelf = false; }
            boxBlur(bmp, BLUR_PX);
            // An unchanged frame is discarded and the old snapshot kept. Returning false leaves
            // lastContentChange alone, so the frame loop can wind down.
            if (!differsFromSnapshot(bmp)) { bmp.recycle(); return false; }
            if (snapshot != null && !snapshot.isRecycled()) snapshot.recycle();
            snapshot = bmp;
            updateDarkState(bmp);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Adds the left and top of this view and each ancestor up to and including contentRoot's
     * direct child, so the offset is this view's position in contentRoot, where captureStrip draws.
     */
    private void computeOffset() {
        offX = 0; offY = 0;
        View cur = this;
        // If contentRoot is not an ancestor, the walk goes on until a parent is no longer a View,
        // summing every ancestor's left and top.
        while (cur.getParent() instanceof View) {
            View p = (View) cur.getParent();
            offX += cur.getLeft();
            offY += cur.getTop();
            if (p == contentRoot) break;
            cur = p;
        }
    }

    /**
     * A size change always counts as different. Otherwise it checks a grid of about 24 by 8
     * samples: a 150x30 bitmap steps 6 and 3, giving 25 columns by 10 rows. Changes falling
     * between samples go unnoticed.
     */
    private boolean differsFromSnapshot(Bitmap bmp) {
        if (snapshot == null || snapshot.isRecycled()
                || snapshot.getWidth() != bmp.getWidth()
                || snapshot.getHeight() != bmp.getHeight()) return true;
        int sx = Math.max(1, bmp.getWidth() / 24);
        int sy = Math.max(1, bmp.getHeight() / 8);
        for (int y = 0; y < bmp.getHeight(); y += sy)
            for (int x = 0; x < bmp.getWidth(); x += sx)
                if (bmp.getPixel(x, y) != snapshot.getPixel(x, y)) return true;
        return false;
    }

    /**
     * Averages perceived brightness over a sampled grid, with steps of at least 2. Each sample is
     * weighted 299, 587 and 114 per thousand for red, green and blue, giving 0 to 255 per sample
     * before normalising to 0 to 1.
     */
    private void updateDarkState(Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) return;
        long sum = 0; int n = 0;
        int sx = Math.max(2, bmp.getWidth() / 24);
        int sy = Math.max(2, bmp.getHeight() / 8);
        for (int y = 0; y < bmp.getHeight(); y += sy)
            for (int x = 0; x < bmp.getWidth(); x += sx) {
                int c = bmp.getPixel(x, y);
                sum += (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                n++;
            }
        if (n == 0) return;
        float lum = (float) sum / n / 255f;
        boolean dark = isDark ? !(lum > DARK_OFF) : (lum < DARK_ON);
        if (dark != isDark) {
            isDark = dark;
            // The listener is called only when the state actually flips, not on every capture.
            if (darkListener != null) darkListener.onDark(dark);
        }
    }

    /**
     * Separable box blur. A horizontal pass writes into tmp, then a vertical pass writes back into
     * pix. Each uses running sums over a window of 2r+1 pixels, with alpha averaged like the
     * colour channels. Bitmaps narrower or shorter than 3 are left alone.
     */
    private static void boxBlur(Bitmap bmp, int r) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        if (w < 3 || h < 3 || r < 1) return;
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        bmp.getPixels(pix, 0, w, 0, 0, w, h);
        int div = r * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w; int rs = 0, gs = 0, bs = 0, as = 0;
            for (int x = -r; x <= r; x++) {
                int ix = x < 0 ? 0 : (x >= w ? w - 1 : x);
                int c = pix[row + ix]; as += (c >>> 24); rs += (c >> 16) & 0xFF; gs += (c >> 8) & 0xFF; bs += c & 0xFF;
            }
            for (int x = 0; x < w; x++) {
                tmp[row + x] = (as / div) << 24 | (rs / div) << 16 | (gs / div) << 8 | (bs / div);
                // Slides the window: after writing x, it drops the pixel at x-r and adds the one
                // at x+r+1, both clamped, so the border pixel repeats. With r = 2 at x = 0, the
                // window holds indices 0,0,0,1,2; then index 0 leaves and index 3 joins.
                int rem = x - r; if (rem < 0) rem = 0;
                int add = x + r + 1; if (add >= w) add = w - 1;
                int rc = pix[row + rem], ac = pix[row + add];
                as += (ac >>> 24) - (rc >>> 24);
                rs += ((ac >> 16) & 0xFF) - ((rc >> 16) & 0xFF);
                gs += ((ac >> 8) & 0xFF) - ((rc >> 8) & 0xFF);
                bs += (ac & 0xFF) - (rc & 0xFF);
            }
        }
        // Same sliding sums down each column, reading the horizontally blurred tmp.
        for (int x = 0; x < w; x++) {
            int rs = 0, gs = 0, bs = 0, as = 0;
            for (int y = -r; y <= r; y++) {
                int iy = y < 0 ? 0 : (y >= h ? h - 1 : y);
                int c = tmp[iy * w + x]; as += (c >>> 24); rs += (c >> 16) & 0xFF; gs += (c >> 8) & 0xFF; bs += c & 0xFF;
            }
            for (int y = 0; y < h; y++) {
                pix[y * w + x] = (as / div) << 24 | (rs / div) << 16 | (gs / div) << 8 | (bs / div);
                int rem = y - r; if (rem < 0) rem = 0;
                int add = y + r + 1; if (add >= h) add = h - 1;
                int rc = tmp[rem * w + x], ac = tmp[add * w + x];
                as += (ac >>> 24) - (rc >>> 24);
                rs += ((ac >> 16) & 0xFF) - ((rc >> 16) & 0xFF);
                gs += ((ac >> 8) & 0xFF) - ((rc >> 8) & 0xFF);
                bs += (ac & 0xFF) - (rc & 0xFF);
            }
        }
        bmp.setPixels(pix, 0, w, 0, 0, w, h);
    }

    /**
     * In video mode this is always dark, whatever was last measured.
     */
    public boolean isDarkBg() { return videoScreen || isDark; }

    public void setOnDarkChanged(OnDarkChanged l) {
        darkListener = l;
        // In video mode no capture will ever report, so the new listener is told dark at once.
        // Otherwise it hears nothing until the next flip.
        if (videoScreen && l != null) l.onDark(true);
    }
}
