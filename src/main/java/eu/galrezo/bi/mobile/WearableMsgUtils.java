/*
 * Sends data to connected Wear devices. sendMessage delivers a text message to every connected
 * node, and sendAsset publishes a chart asset as a data item. All calls are asynchronous, and
 * failures are only logged, never returned to the caller.
 */
package eu.galrezo.bi.mobile;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class WearableMsgUtils {

    private static final String TAG = "WearableMsgUtils";

    public static void sendMessage(Context context, String path, String message) {

        // The node list is fetched asynchronously. With no connected nodes the loop does nothing
        // and no message is sent.
        Wearable.getNodeClient(context.getApplicationContext())
                .getConnectedNodes()
                .addOnCompleteListener(new OnCompleteListener<List<Node>>() {
                    @Override
                    public void onComplete(Task<List<Node>> task) {
                        if (!task.isSuccessful()) {
                            Log.d(TAG, "getConnectedNodes() failed: " + task.getException());
                            return;
                        }

                        List<Node> nodes = task.getResult();
                        for (Node node : nodes) {
                            // One send per node, each result logged on its own. message.getBytes()
                            // uses the platform default charset.
                            Wearable.getMessageClient(context).sendMessage(
                                    node.getId(), path, message.getBytes()
                            ).addOnCompleteListener(new OnCompleteListener<Integer>() {
                                @Override
                                public void onComplete(Task<Integer> task) {
                                    if (!task.isSuccessful()) {
                                        Log.d(TAG, "sendMessage() failed: " + task.getException());
                                        return;
                                    }
                                    Log.d(TAG, "sendMessage() OK");
                                }
                            });
                        }
                    }
                });
    }


    public static void sendAsset(Context context, String name, Asset asset) {
        Log.d(TAG, "sendAsset " + name);

        PutDataMapRequest dataMap = PutDataMapRequest.create(Constants.PATH_DATA_CHART);
        // The current time makes each request differ, so the data layer treats it as a change even
        // when the same asset is sent again.
        dataMap.getDataMap().putLong(Constants.KEY_TIME_MS, System.currentTimeMillis());
        dataMap.getDataMap().putString(Constants.KEY_NAME, name);
        // The asset key is the prefix plus the chart name, for example KEY_ASSET_PREFIX followed
        // by "sales". Every call writes to the same PATH_DATA_CHART item.
        dataMap.getDataMap().putAsset(Constants.KEY_ASSET_PREFIX + name, asset);
        PutDataRequest request = dataMap.asPutDataRequest();

        // The returned task is not observed, so a failed put is not reported.
        Wearable.getDataClient(context).putDataItem(request);
    }
}
