/*
 * Extends the shared constants with a key prefix formed from the application id.
 */
package eu.galrezo.bi.mobile;

import eu.galrezo.bi.mobile.common.CommonConstants;

public class Constants extends CommonConstants {
    /**
     * For example, this gives "eu.galrezo.bi.mobile_image_".
     */
    public static final String KEY_ASSET_PREFIX = BuildConfig.APPLICATION_ID + "_image_";
}
