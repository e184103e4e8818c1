/*
 * Small static helpers shared by the app: the Basic auth header, lenient integer parsing, grid
 * column counts, recursive deletion, ordered chart file listing, relative dates, a connectivity
 * check and dp to pixel conversion.
 */
package eu.galrezo.bi.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class Utils {

    /**
     * The value for an Authorization header: "Basic " followed by the Base64 of
     * "userName:password", built by OkHttp.
     */
    public static String basicAuth(String userName, String password) {
        return okhttp3.Credentials.basic(userName, password);
    }

    /**
     * Any text that Integer.parseInt rejects gives defaultValue, including null, "" and " 3".
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Columns needed so that no column is wider than maxWidth; at least one.
     */
    public static int calculateSpanCount(Context context, int maxWidth) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Ceiling division: with a screen 1080 px wide and maxWidth 400, (1080 + 399) / 400 = 3
        // columns of 360 px. maxWidth must be above zero.
        return Math.max(1, (screenWidth + maxWidth - 1) / maxWidth);
    }

    public static boolean deleteDirectory(File directory) {
        // Deletes the directory and everything in it; it returns false instead of throwing when
        // that fails, or when the argument is null.
        return FileUtils.deleteQuietly(directory);
    }

    /**
     * The files of a directory, never null. Chart files are named 0..n-1, so numeric names come in
     * numeric order (10 follows 9), before any other name.
     */
    public static File[] listSortedFiles(File directory) {
        File[] files = directory.listFiles();
        // listFiles gives null when the path is no directory or cannot be read.
        if (files == null) {
            return new File[0];
        }
        // Names that are not integers get Integer.MAX_VALUE and sort last, ordered by name among
        // themselves: "10", "2", "x" become "2", "10", "x".
        Arrays.sort(files, Comparator.<File>comparingInt(f -> parseInt(f.getName(), Integer.MAX_VALUE))
                .thenComparing(File::getName));
        return files;
    }

    public static CharSequence getPrettyDate(Context context, long millis) {
        // Minute resolution; times more than a week away are shown as a date instead of a relative
        // phrase.
        return DateUtils.getRelativeDateTimeString(context, millis, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private Utils() {
    }
}
