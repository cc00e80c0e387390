package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting.
 */
public final class DateUtil {
    public enum DateFormatType {
        /** The form dates are exchanged with the server in: ISO 8601 in UTC */
        SERVER
    }

    private DateUtil() {
    }

    /**
     * @return the date in the given form, or an empty string when there is no date
     */
    public static String formatDate(@Nullable Context context, @Nullable Date date, DateFormatType type) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
