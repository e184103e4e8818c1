/*
 * Shared string constants: URL paths and message prefixes for wearable messages, JSON keys, and
 * the private directory name for chart files.
 */
package eu.galrezo.bi.mobile.common;

public class CommonConstants {

    public static final String PATH_SYNC = "/synchronization";

    public static final String PATH_DATA_CHART = "/charts";

    public static final String KEY_NAME = "name";

    public static final String KEY_TIME_MS = "time";

    public static final String FINISH_SYNC_PREFIX = "finish:";

    public static final String CHARTS_DIRECTORY = "charts";

    protected static final String KEY_ASSET_PREFIX = "_image_";
}
