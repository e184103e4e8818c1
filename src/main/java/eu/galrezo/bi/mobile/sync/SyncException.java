package eu.galrezo.bi.mobile.sync;

import java.util.Locale;

/**
 * When this error occurs, sync should not fail immediately.
 * It might work if it restarts.
 *
 * @see FatalSyncException
 */
public class SyncException extends Exception {

    public SyncException() {
    }

    public SyncException(String message) {
        super(message);
    }

    public SyncException(int statusCode, String message) {
        super(String.format(Locale.US, "%s [#%d]", message, statusCode));
    }
}
