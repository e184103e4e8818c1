/*
 * Receives messages from connected Wear devices, logs each one with its source, path and request
 * id, and starts a sync through SyncWorker when the message body is exactly "start".
 */
package eu.galrezo.bi.mobile;

import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import eu.galrezo.bi.mobile.sync.SyncWorker;

public class WearableMessageListenerService extends WearableListenerService {

    private static final String TAG = WearableMessageListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(TAG, "onMessageReceived()");

        // Decoded with the platform default charset. The path is logged but not checked, so a
        // "start" body triggers a sync on any path.
        String messageBody = new String(messageEvent.getData());

        StringBuilder builder = new StringBuilder();
        builder.append("MessageEvent ");
        builder.append("{");
        builder.append("from: " + messageEvent.getSourceNodeId());
        builder.append(", ");
        builder.append("path: " + messageEvent.getPath());
        builder.append(", ");
        builder.append("id: " + messageEvent.getRequestId());
        builder.append(", ");
        builder.append("data: " + messageBody);
        builder.append("}");

        Log.d(TAG, builder.toString());

        if ("start".equals(messageBody)) {
            SyncWorker.run(this);
        }
    }
}
