/*
 * Application class that only inherits multidex support from MultiDexApplication.
 */
package eu.galrezo.bi.mobile;

import androidx.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {

}
