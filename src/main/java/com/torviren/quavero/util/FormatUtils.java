/*
 * Stateless helpers for display text and small lookups. They check whether cursors are open, pull
 * the address out of a "name <address>" string before email validation, and format byte sizes,
 * durations and English day ordinals. They also reach the app's private preferences file and files
 * directory. The shorter formatBytes and formatDuration overloads forward to the fullest form with
 * default arguments.
 */
package com.torviren.quavero.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {

    /**
     * Returns false at the first closed cursor. An empty array returns true.
     */
    public static boolean allOpen(Cursor[] cursors){

        for(Cursor cursor : cursors){
            if(cursor.isClosed())
                return false;
        }

        return true;
    }

    /**
     * Matches a display name, bare or in double quotes, followed by an address in angle brackets.
     * Group 2 is the text inside the brackets.
     */
    public final static Pattern nameAddressPattern = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    public static String extractAddress(String address) {
        Matcher matcher = nameAddressPattern.matcher(address);
        // When the whole input does not have the name-and-brackets form, it is returned unchanged.
        return matcher.matches() ? matcher.group(2) : address;
    }

    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        // The bracketed address, not the display name, is what gets checked against the platform
        // email pattern.
        email = extractAddress(email);

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String formatBytes(long bytes) {
        return formatBytes(bytes, 1, false);
    }

    public static String formatBytes(long bytes, int decimals) {
        return formatBytes(bytes, decimals, false);
    }

    /**
     * The exponent is the floor of log(bytes)/log(unit), and it selects the prefix letter. For
     * example, 1536 bytes in binary mode gives an exponent of 1, prefix "K", and 1536/1024 = 1.5,
     * so the result is "1.5 KB". Values below the unit return plain bytes, such as "900 B". SI
     * mode uses a lowercase "k".
     */
    public static String formatBytes(long bytes, int decimals, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";

        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";

        return String.format(Locale.US, "%." + decimals + "f %sB",
                bytes / Math.pow(unit, exp), prefix);
    }


    public static String formatDuration(Context ctx, long durationInSeconds){
        return formatDuration(ctx, durationInSeconds, false);
    }

    /**
     * Splits the seconds into hours, minutes and seconds by subtracting each larger unit in turn.
     * Each part below 10 gets a leading zero. For example, 3725 seconds gives 1 h, 2 min and 5 s,
     * formatted as "01:02:05".
     */
    public static String formatDuration(Context ctx, long durationInSeconds, boolean useShortNames) {

        Resources res = ctx == null ? null : ctx.getResources();

        if (res == null) {
        }

        long millis = durationInSeconds * 1000;

        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        StringBuilder patternBuilder = new StringBuilder();

        if (hours >= 0) {
            patternBuilder.append(hours < 10 ? "0" : "").append("%1$d").append(":");
        }
        if (minutes >= 0) {
            patternBuilder.append(minutes < 10 ? "0" : "").append("%2$d").append(":");
        }
        if (seconds >= 0 || patternBuilder.toString().equals("")) {
            patternBuilder.append(seconds < 10 ? "0" : "").append("%3$d");
        }

        String pattern = patternBuilder.toString();


        return String.format(Locale.US, pattern, hours, minutes, seconds);
    }



    /**
     * The day number with its English ordinal suffix, e.g. 1 gives "1st" and 12 gives "12th".
     */
    public static String ordinalSuffix(int day) {
        // Numbers ending in 11 to 13 take "th" even though their last digit is 1 to 3. For
        // example, 112 gives "112th" and 113 gives "113th".
        if (day % 100 >= 11 && day % 100 <= 13) {
            return day + "th";
        }
        switch (day % 10) {
            case 1:
                return day + "st";
            case 2:
                return day + "nd";
            case 3:
                return day + "rd";
            default:
                return day + "th";
        }
    }

    /**
     * Every caller gets the same private "Quavero" preferences file.
     */
    public static SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences("Quavero", Context.MODE_PRIVATE);
    }

    public static File getFileInFilesDir(Context ctx, String filename){
        return new File(ctx.getFilesDir(), filename);
    }

}
