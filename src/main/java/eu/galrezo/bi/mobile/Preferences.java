/*
 * Static accessors over the app's SharedPreferences for the login form, the JSON configuration,
 * credentials, per-widget chart positions and last-sync state. The configuration is stored as a
 * Jackson JSON string and read back into a Configuration, with null standing for none or
 * unreadable. MainActivity, StartActivity and the sync code read these values. clear() wipes
 * everything except the login form fields. The periodic-sync flag is kept in the store from
 * getNoBackupPref instead of getPref.
 */
package eu.galrezo.bi.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import eu.galrezo.bi.mobile.common.BasePreferences;
import eu.galrezo.bi.mobile.model.Configuration;
import eu.galrezo.bi.mobile.sync.Credentials;
import eu.galrezo.bi.mobile.sync.SyncWorker;

import java.io.IOException;

public class Preferences extends BasePreferences {

    private static final String PREF_FORM_LAST_DOMAIN = key("loginFormLastDomain");
    private static final String PREF_FORM_LAST_USER_NAME = key("loginFormLastUserName");

    private static final String PREF_CONFIGURATION = key("configuration");

    private static final String PREF_DOMAIN = key("domain");
    private static final String PREF_PREFIX = key("userPrefix");
    private static final String PREF_USERNAME = key("userName");
    private static final String PREF_PASSWORD = key("password");

    /**
     * Prefix only: the widget id is appended, so widget 7 uses this key followed by "7".
     */
    private static final String PREF_WIDGET_POSITION = key("widgetPosition-");

    /**
     * key() is given SyncWorker.PERIODIC_SYNC_CONF_VERSION along with the name, which ties this
     * flag to that version value.
     */
    private static final String PREF_PERIODIC_SYNC_ENABLED = key("periodicSynchronizationEnabled", "V", SyncWorker.PERIODIC_SYNC_CONF_VERSION);
    private static final String PREF_LAST_SYNC = key("lastSynchronization");
    private static final String PREF_LAST_SYNC_SUCCESS = key("lastSynchronizationSuccessful");


    public static void clear(Context context) {
        // SharedPreferences.Editor applies clear() before any puts in the same edit, whatever the
        // call order. The two login form values read just before therefore survive, while every
        // other key in this store is removed.
        getPref(context).edit()
                .putString(PREF_FORM_LAST_DOMAIN, getFormLastDomain(context))
                .putString(PREF_FORM_LAST_USER_NAME, getFormLastUserName(context))
                .clear()
                .apply();
    }


    public static void setFormLastDomain(Context context, String domain) {
        getPref(context).edit()
                .putString(PREF_FORM_LAST_DOMAIN, domain)
                .apply();
    }


    public static String getFormLastDomain(Context context) {
        return getPref(context).getString(PREF_FORM_LAST_DOMAIN, null);
    }


    public static void setFormLastUserName(Context context, String userName) {
        getPref(context).edit()
                .putString(PREF_FORM_LAST_USER_NAME, userName)
                .apply();
    }


    public static String getFormLastUserName(Context context) {
        return getPref(context).getString(PREF_FORM_LAST_USER_NAME, null);
    }


    public static void setConfiguration(Context context, Configuration configuration) {
        // If serialization fails, json stays null, and putString with null removes the key, so
        // getConfiguration then returns null.
        String json = null;
        try {
            json = JsonMapper.getInstance().writeValueAsString(configuration);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        getPref(context).edit()
                .putString(PREF_CONFIGURATION, json)
                .apply();
    }


    public static Configuration getConfiguration(Context context) {
        // With none stored, the JSON null reads as a null configuration.
        String json = getPref(context).getString(PREF_CONFIGURATION, "null");
        try {
            // Any parse failure is printed and reported as null, the same as having no
            // configuration.
            return JsonMapper.getInstance().readValue(json, Configuration.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    public static void setCredentials(Context context, String domain, String prefix, String userName, String password) {
        // All four values are written in one apply(), so readers see them together.
        getPref(context).edit()
                .putString(PREF_DOMAIN, domain)
                .putString(PREF_PREFIX, prefix)
                .putString(PREF_USERNAME, userName)
                .putString(PREF_PASSWORD, password)
                .apply();
    }


    public static void removeCredentials(Context context) {
        getPref(context).edit()
                .remove(PREF_DOMAIN)
                .remove(PREF_USERNAME)
                .remove(PREF_PASSWORD)
                .apply();
    }


    /**
     * Each field may be null when it was never stored or has been removed.
     */
    public static Credentials getCredentials(Context context) {
        return new Credentials(getDomain(context),
                getUserPrefix(context), getUserName(context), getPassword(context));
    }


    public static String getDomain(Context context) {
        return getPref(context).getString(PREF_DOMAIN, null);
    }


    public static String getUserPrefix(Context context) {
        return getPref(context).getString(PREF_PREFIX, null);
    }


    public static String getUserName(Context context) {
        return getPref(context).getString(PREF_USERNAME, null);
    }


    public static String getPassword(Context context) {
        return getPref(context).getString(PREF_PASSWORD, null);
    }


    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = getPref(context);
        // Only checks that the raw configuration string is non-empty. It is not parsed here, so
        // unreadable JSON still counts as logged in.
        return !TextUtils.isEmpty(prefs.getString(PREF_CONFIGURATION, null))
                && !TextUtils.isEmpty(prefs.getString(PREF_USERNAME, null))
                && prefs.getString(PREF_PASSWORD, null) != null; /*password can be empty*/
    }


    public static void setWidgetPosition(Context context, int widgetId, int position) {
        getPref(context).edit()
                .putInt(PREF_WIDGET_POSITION + widgetId, position)
                .apply();
    }


    public static int getWidgetPosition(Context context, int widgetId) {
        // Defaults to 0 for a widget with no stored position.
        return getPref(context).getInt(PREF_WIDGET_POSITION + widgetId, 0);
    }



    public static void setLastSync(Context context, long lastSync) {
        getPref(context).edit()
                .putLong(PREF_LAST_SYNC, lastSync)
                .apply();
    }


    public static long getLastSync(Context context) {
        // 0 means no sync has been recorded, and MainActivity shows "-" for it.
        return getPref(context).getLong(PREF_LAST_SYNC, 0l);
    }


    public static void setLastSyncSuccess(Context context, boolean status) {
        getPref(context).edit()
                .putBoolean(PREF_LAST_SYNC_SUCCESS, status)
                .apply();
    }


    public static boolean getLastSyncSuccess(Context context) {
        // Defaults to true, so before any recorded sync the status reads as successful.
        return getPref(context).getBoolean(PREF_LAST_SYNC_SUCCESS, true);
    }


    public static void setPeriodicSyncEnabled(Context context) {
        // Only ever set to true here; nothing in this class sets it back to false.
        getNoBackupPref(context).edit()
                .putBoolean(PREF_PERIODIC_SYNC_ENABLED, true)
                .apply();
    }


    public static boolean isPeriodicSyncEnabled(Context context) {
        return getNoBackupPref(context).getBoolean(PREF_PERIODIC_SYNC_ENABLED, false);
    }
}
