package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * The home page's layout measures: the window insets and display size it last got, and the spacings derived
 * from them. A display narrower than 600 dp gets the compact layout.
 */
public final class LayoutUtil {
    private static final float COMPACT_WIDTH_DP = 600f;
    private static final float SPACING_DP = 8f;

    /**
     * Null until setDisplayMetrics is called; until then the compact layout is assumed.
     */
    @Nullable
    private static DisplayMetrics displayMetrics;

    private LayoutUtil() {
    }

    public static void setWindowInsets(@Nullable WindowInsetsCompat windowInsets) {
        // Stored in the Compose state, so the Compose content and getWindowInsets see the same
        // insets.
        HomePageWindowInsets.setInsets(windowInsets);
    }

    @Nullable
    public static WindowInsetsCompat getWindowInsets() {
        return HomePageWindowInsets.getInsetsState().getValue();
    }

    public static void setDisplayMetrics(DisplayMetrics metrics) {
        displayMetrics = metrics;
    }

    public static boolean isCompactLayout() {
        // widthPixels / density gives the width in dp. For example, 1080 px at density 3 is 360
        // dp, which is compact; 1600 px at density 2 is 800 dp, which is not.
        return displayMetrics == null || displayMetrics.widthPixels / displayMetrics.density < COMPACT_WIDTH_DP;
    }

    /**
     * @return the height of the status bar, from the last window insets
     */
    public static int getStatusBarHeight(Context context) {
        WindowInsetsCompat insets = getWindowInsets();
        // 0 until the first insets arrive.
        return insets == null ? 0 : insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
    }

    /**
     * @return where the quick links start, measured from the middle of the display: its left edge in the
     * compact layout, the middle otherwise
     */
    public static int getHorizontalOffset(Context context) {
        // Integer division: 1081 px gives -540. Outside the compact layout, or with no metrics,
        // the offset is 0.
        return isCompactLayout() && displayMetrics != null ? -displayMetrics.widthPixels / 2 : 0;
    }

    /**
     * @return the unit of space between the home page's parts
     */
    public static int getSpacing(Context context) {
        // Rounded to the nearest whole pixel.
        return Math.round(UiUtil.convertDpToPixels(context, SPACING_DP));
    }

    /**
     * @return the space content keeps free at the top for the status bar
     */
    public static int getTopPadding(Context context) {
        return getStatusBarHeight(context);
    }
}
