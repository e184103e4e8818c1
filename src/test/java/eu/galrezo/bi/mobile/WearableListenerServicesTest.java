/*
 * Robolectric tests of the two wearable listener services, fed with events built by hand instead
 * of the data layer. The message listener must queue the unique "force-sync" work only for a
 * message whose body is "start". The data listener must skip a chart name that leads out of the
 * charts directory and an item without its image asset; both outcomes are read from the log
 * through ShadowLog.
 */
package eu.galrezo.bi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.work.WorkManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class WearableListenerServicesTest {

    /**
     * A message on the path "/synchronization" whose data is the given body.
     */
    private static MessageEvent message(String body) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/synchronization"; }
            public byte[] getData() { return body.getBytes(); }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    private static boolean syncQueued() throws Exception {
        // Any entry for the unique work "force-sync" counts, whatever its state.
        return !WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("force-sync").get().isEmpty();
    }

    @Test
    public void aStartMessageFromTheWatchRunsTheSync() throws Exception {
        WearableMessageListenerService service = Robolectric.setupService(WearableMessageListenerService.class);
        service.onMessageReceived(message("hello"));
        // Another body on the same path queues nothing.
        assertTrue(!syncQueued());
        service.onMessageReceived(message("start"));
        assertTrue(syncQueued());
    }

    /** A changed item on /charts, as the data layer hands it to the listener. */
    private static DataEventBuffer changedChart(String name) throws InstantiationException {
        // The name is written into a DataMap and serialized, as the data layer carries it in the
        // item's data.
        PutDataMapRequest request = PutDataMapRequest.create("/charts");
        request.getDataMap().putString("name", name);
        byte[] data = request.asPutDataRequest().getData();
        // The item has no assets, so looking up the chart image always fails.
        DataItem item = new DataItem() {
            public Uri getUri() { return Uri.parse("wear://phone/charts"); }
            public DataItem setData(byte[] bytes) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public byte[] getData() { return data; }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        // Kept in a static field because the Events buffer is made without running its constructor
        // and has no state of its own.
        sEvent = new DataEvent() {
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataItem getDataItem() { return item; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        // Made without its constructor: Play services' DataHolder, which it takes, fails the JVM's verifier.
        return (DataEventBuffer) ((Unsafe) ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe")).allocateInstance(Events.class);
    }

    private static DataEvent sEvent;

    /**
     * Its constructor never runs; iterator is overridden to return the one prepared event.
     */
    private static class Events extends DataEventBuffer {
        Events() {
            super(null);
        }

        @Override
        public Iterator<DataEvent> iterator() {
            return Collections.singletonList(sEvent).iterator();
        }
    }

    private static long logged(String start) {
        // Counts the messages in the Robolectric log that start with the given text.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith(start)).count();
    }

    @Test
    public void theDataListenerSkipsNamesOutsideTheChartsDirAndItemsWithoutTheAsset() throws Exception {
        WearableDataListenerService service = Robolectric.setupService(WearableDataListenerService.class);
        // "../preferences" would resolve outside the charts directory, so it is logged and
        // skipped.
        service.onDataChanged(changedChart("../preferences"));
        assertEquals(1, logged("Invalid chart name: ../preferences"));
        // "0" is a valid name, so the listener gets as far as the asset lookup, which logs the key
        // built from that name.
        service.onDataChanged(changedChart("0"));
        assertEquals(1, logged("No asset for key: eu.galrezo.bi.mobile_image_0"));
    }
}
