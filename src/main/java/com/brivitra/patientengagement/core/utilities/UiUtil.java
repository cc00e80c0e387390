package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Menu;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * View helpers.
 */
public final class UiUtil {
    private UiUtil() {
    }

    public static float convertDpToPixels(Context context, float dp) {
        // Example: 4 dp on a screen of density 2.75 is 11 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Tints the drawable in place with the colour.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        drawable.setTint(color);
    }

    /**
     * Tints the icons of the menu's items with the theme's bar text colour; without a theme or a context they
     * keep their own.
     */
    public static void tintMenuItems(@Nullable Context context, Menu menu, @Nullable IPETheme theme) {
        if (context == null || theme == null) {
            return;
        }
        int color = theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR);
        // Only top-level items are tinted; items in submenus keep their icons.
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate() keeps the tint from reaching other users of the same drawable resource.
                tintDrawable(icon.mutate(), color);
            }
        }
    }
}
