/*
 * Thin wrappers over Toast.makeText, taking either ready text or a string resource id.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Toasts with the given text or string resource.
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    /**
     * Only creates the toast, so the caller must call show() for it to appear.
     */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeTextFromResource(Context context, @StringRes int textResId, int duration) {
        return Toast.makeText(context, textResId, duration);
    }
}
