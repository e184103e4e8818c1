package eu.galrezo.bi.mobile.sync;

/**
 * When this error occurs, sync should fail.
 */
public class FatalSyncException extends SyncException {

    public FatalSyncException() {
    }

    public FatalSyncException(String message) {
        super(message);
    }

    public FatalSyncException(int statusCode, String message) {
        super(statusCode, message);
    }
}
