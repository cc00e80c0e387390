package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting and parsing.
 */
public final class DateUtil {
    public enum DateFormatType {
        /** The form dates are exchanged with the server in: ISO 8601 in UTC */
        SERVER,
        /** A day as the server writes it, "yyyy-MM-dd" */
        SERVER_DATE,
        /** Date and time, short, in the user's locale */
        DATETIME,
        /** Date (medium) and time in the user's locale */
        MEDIUM_DATE_AND_TIME,
        /** Time of day in the user's locale */
        TIME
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
        switch (type) {
            case DATETIME:
                return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(date);
            case MEDIUM_DATE_AND_TIME:
                return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(date);
            case TIME:
                return context != null ? DateFormat.getTimeFormat(context).format(date)
                        : java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date);
            default:
                return serverFormat(type).format(date);
        }
    }

    /**
     * @return the date a server-form string (SERVER or SERVER_DATE) gives, or null when it gives none
     */
    @Nullable
    public static Date parseDate(@Nullable String text, DateFormatType type) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return serverFormat(type).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** @return the day a "yyyy-MM-dd" string gives (its start, UTC), or null */
    @Nullable
    public static Date parseDefaultDate(@Nullable String text) {
        return parseDate(text, DateFormatType.SERVER_DATE);
    }

    private static SimpleDateFormat serverFormat(DateFormatType type) {
        SimpleDateFormat format = new SimpleDateFormat(type == DateFormatType.SERVER_DATE ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static boolean isSameDay(Date a, Date b) {
        return startOfDay(a).equals(startOfDay(b));
    }

    /** @return the first moment of the date's day, in the device's time zone */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** @return the last moment of the date's day, in the device's time zone */
    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }
}
