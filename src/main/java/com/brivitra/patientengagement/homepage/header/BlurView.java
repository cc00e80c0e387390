/*
 * startBlur draws the source into a full-size bitmap and keeps a copy shrunk by the rounded radius
 * as the snapshot. onDraw stretches that snapshot over this view's bounds and then paints the wash
 * over it. A source with no size yet leaves only the wash. release frees the snapshot.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A blurred still of another view under a colour wash: the view is drawn at a size reduced by the blur
 * radius and stretched back with filtering.
 */
public class BlurView extends View {
    /**
     * Bitmap filtering smooths the small snapshot as it is stretched back, and that smoothing is
     * the blur.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    @Nullable
    private Bitmap snapshot;
    @ColorInt
    private int washColor;

    public BlurView(Context context) {
        super(context);
    }

    public void startBlur(View source, float radius, @ColorInt int color) {
        // Frees any earlier snapshot before it is replaced.
        release();
        washColor = color;
        // For example, radius 20 on a 1080x1920 source gives a 54x96 snapshot. A radius under 0.5
        // rounds to 0, and the floor of 1 keeps it from dividing by zero.
        int scale = Math.max(1, Math.round(radius));
        // A source that has not been laid out yet gives no snapshot, so the view shows only the
        // wash.
        if (source.getWidth() > 0 && source.getHeight() > 0) {
            Bitmap full = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            source.draw(new Canvas(full));
            // Each side is floored at 1 for a source smaller than the scale.
            snapshot = Bitmap.createScaledBitmap(full, Math.max(1, full.getWidth() / scale), Math.max(1, full.getHeight() / scale), true);
            full.recycle();
        }
        invalidate();
    }

    public void release() {
        if (snapshot != null) {
            snapshot.recycle();
            snapshot = null;
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (snapshot != null) {
            // A null source rect takes the whole snapshot and stretches it over the view.
            canvas.drawBitmap(snapshot, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        }
        // Painted after the snapshot, so the colour tints the blur.
        canvas.drawColor(washColor);
    }
}
