/*
 * Draws an optional bitmap stretched to fill the drawable's bounds after a fixed horizontal and
 * vertical inset is taken off each side. setBitmap swaps the image, while alpha and color filter
 * go to one shared Paint, and each of these changes calls invalidateSelf so the host redraws.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws a bitmap inside its bounds, inset by a margin on each side (in pixels).
 */
public class BitmapDrawableOverlay extends Drawable {
    private final int insetX;
    private final int insetY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    @Nullable
    private Bitmap bitmap;

    /**
     * The context is neither kept nor read; only the two insets are stored.
     */
    public BitmapDrawableOverlay(Context context, int insetX, int insetY) {
        this.insetX = insetX;
        this.insetY = insetY;
    }

    public void setBitmap(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // With no bitmap set, nothing is drawn.
        if (bitmap == null) {
            return;
        }
        Rect bounds = getBounds();
        // Each side moves in by its inset, so bounds 0,0-100,60 with insets 10 and 5 give
        // 10,5-90,55; the null source rect draws the whole bitmap stretched into that box without
        // keeping its aspect ratio.
        Rect target = new Rect(bounds.left + insetX, bounds.top + insetY, bounds.right - insetX, bounds.bottom - insetY);
        canvas.drawBitmap(bitmap, null, target, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
