package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.Nullable;

/**
 * Accessibility state of the device.
 */
public final class AccessibilityUtil {
    private AccessibilityUtil() {
    }

    /**
     * @return true when an accessibility service (e.g. a screen reader) is on
     */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // getSystemService may return null, which counts as off.
        return manager != null && manager.isEnabled();
    }

    /**
     * @return true when a screen reader (e.g. TalkBack) explores the screen by touch
     */
    public static boolean isTalkBackEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration is what sets a screen reader apart from other accessibility services.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /**
     * Moves the screen reader's focus to {@code view}, when there is one.
     */
    public static void requestAccessibilityFocus(@Nullable View view) {
        if (view != null) {
            // A null view is ignored, so callers may pass a lookup result directly.
            view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
    }
}
