package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * View helpers.
 */
public final class UiUtil {
    private UiUtil() {
    }

    public static float convertDpToPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Tints the drawable in place with the colour.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        drawable.setTint(color);
    }
}
