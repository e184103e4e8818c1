package android.support.wearable.activity;

import android.app.Activity;

/**
 * Stand-in for the watch support library's WearableActivity (com.google.android.support:wearable,
 * which no registry here serves): a plain Activity, without the watch's ambient mode.
 */
public class WearableActivity extends Activity {
}
