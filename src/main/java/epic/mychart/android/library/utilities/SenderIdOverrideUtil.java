package epic.mychart.android.library.utilities;

import android.content.Context;

import epic.mychart.android.library.R;

/**
 * The push sender id a branded app sets in its resources ({@code Branding_Sender_ID_Override}) in place of
 * the default one.
 */
public final class SenderIdOverrideUtil {
    private SenderIdOverrideUtil() {
    }

    public static boolean hasSenderIdOverride(Context context) {
        return !StringMatchUtils.isNullOrEmpty(getSenderIdOverride(context));
    }

    public static String getSenderIdOverride(Context context) {
        // The value is trimmed so that one holding only spaces counts as no override.
        return context.getString(R.string.Branding_Sender_ID_Override).trim();
    }
}
