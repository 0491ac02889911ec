/*
 * Turns wall server timestamps into display text. parse reads them as UTC in yyyy-MM-dd HH:mm:ss.
 * getFormattedDate renders an absolute date in the device locale and time zone, and dayAgo gives a
 * span relative to now. Both return the input unchanged when it does not parse.
 */
package util;

import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WallUtils {

    // dates from the wall server, in UTC
    private static Date parse(String date) {
        // A new formatter for each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException pe) {
            return null;
        }
    }

    public static String getFormattedDate(String date) {
        Date parsed = parse(date);
        if (parsed == null)
            return date;
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(parsed);
    }

    public static CharSequence dayAgo(String date) {
        Date parsed = parse(date);
        if (parsed == null)
            return date;
        // The minimum resolution is one minute, so seconds are never shown.
        return DateUtils.getRelativeTimeSpanString(parsed.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    public static Spanned fromHtmlToSpanned(String html) {
        return Html.fromHtml(html);
    }
}
