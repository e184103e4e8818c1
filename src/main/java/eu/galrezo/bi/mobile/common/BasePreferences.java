package eu.galrezo.bi.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class BasePreferences {

    /** Prefix of all preference keys built by {@link #key(String...)}. */
    private static final String PREFIX = "eu.galrezo.bi.mobile.preferences.";

    private static SharedPreferences sPreferences;

    private static SharedPreferences sNoBackupPreferences;

    protected static SharedPreferences getPref(Context context) {
        if (sPreferences == null) {
            sPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }

        return sPreferences;
    }

    /**
     * Separate SharedPreferences file for values not meant to be backed up.
     * @param context Any context; its application context is used.
     * @return The "no_backup_preferences" SharedPreferences.
     */
    protected static SharedPreferences getNoBackupPref(Context context) {
        if (sNoBackupPreferences == null) {
            sNoBackupPreferences = context.getApplicationContext().getSharedPreferences("no_backup_preferences", Context.MODE_PRIVATE);
        }
        return sNoBackupPreferences;
    }

    protected static String key(String... components) {
        return PREFIX + TextUtils.join("", components);
    }
}
