/*
 * Small helpers for the chat screens: an Android version check, the preference key of a room's
 * status, search highlighting with spans and a short time format. Both highlight methods first
 * colour the whole text with a base foreground span. markMatches then adds a span over each match
 * of the search, ignoring case: a foreground colour for highlightword, or a yellow background for
 * highlightbackground.
 */
package general;

import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    public static boolean isAndroid7AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static String statusKeyForRoomid(String roomid) {
        // The key is a fixed prefix plus the room id; room "r1" gives
        // "pref_prefix_room_status_r1".
        return "pref_prefix_room_status_" + roomid;
    }

    public static CharSequence highlightword(String text, String search, int hlColor, int baseColor) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new ForegroundColorSpan(baseColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        markMatches(builder, text, search, hlColor, false);
        return builder;
    }

    public static SpannableStringBuilder highlightbackground(String text, String search, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        markMatches(builder, text, search, Color.YELLOW, true);
        return builder;
    }

    private static void markMatches(SpannableStringBuilder builder, String text, String search, int color, boolean background) {
        // An empty key would match at every index without advancing and the loop would never end,
        // so an empty search marks nothing.
        if (search.isEmpty())
            return;
        // Matching runs on lowercased copies and the indexes found are applied to the original
        // text, which assumes that lowercasing keeps the length.
        String lower = text.toLowerCase(Locale.getDefault());
        String key = search.toLowerCase(Locale.getDefault());
        int index = lower.indexOf(key);
        while (index >= 0) {
            Object span = background ? new BackgroundColorSpan(color) : new ForegroundColorSpan(color);
            builder.setSpan(span, index, index + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after each match, so matches never overlap; "aaa" searched for
            // "aa" marks only characters 0 to 2.
            index = lower.indexOf(key, index + key.length());
        }
    }

    public static String getTimeFormat(long time) {
        // Times from today show only the 12-hour clock with AM or PM; older times show day, short
        // month name and year. Locale.ENGLISH keeps the month and AM/PM in English on any device.
        String pattern = DateUtils.isToday(time) ? "hh:mm aa" : "dd MMM yyyy";
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(time));
    }
}
