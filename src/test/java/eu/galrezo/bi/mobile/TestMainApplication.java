package eu.galrezo.bi.mobile;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

/**
 * Robolectric runs this in place of MainApplication. It does the device's part that Robolectric
 * leaves out: the process name and WorkManager's start-up provider.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        getApplicationInfo().processName = getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
    }
}
