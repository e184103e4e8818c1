/*
 * Receives Data Layer changes and saves each chart asset into the app's private charts directory,
 * the one the grid adapter lists. Only TYPE_CHANGED events at PATH_DATA_CHART are handled. Each
 * must carry a name and an asset stored under KEY_ASSET_PREFIX plus that name. The name must
 * resolve inside the directory before the asset's file descriptor is requested. That request
 * finishes asynchronously, and on success the stream is copied to a file of that name. Every
 * failure is logged and drops the event.
 */
package eu.galrezo.bi.mobile;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class WearableDataListenerService extends WearableListenerService {
	private static final String TAG = WearableDataListenerService.class.getSimpleName();

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		Log.d(TAG, "onDataChanged()");
		for (DataEvent dataEvent : dataEvents) {
			// Deletions and other event types are ignored, so a chart file stays on the watch
			// after its data item is removed.
			if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
				String path = dataEvent.getDataItem().getUri().getPath();
				if (Constants.PATH_DATA_CHART.equals(path)) {
					handleChartEvent(dataEvent);
				}
			}
		}
	}

	private void handleChartEvent(DataEvent dataEvent) {
		final DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());

		final String name = dataMapItem.getDataMap().getString(Constants.KEY_NAME);
		if (name == null) {
			Log.e(TAG, "The Name was not set.");
			return;
		}
		final File chartDir = getDir(Constants.CHARTS_DIRECTORY, Context.MODE_PRIVATE);
		// A name such as ../other resolves outside the directory and is rejected. An empty name
		// resolves to the directory itself, whose path lacks the trailing separator, so it is
		// rejected too.
		if (!isInsideDir(chartDir, new File(chartDir, name))) {
			Log.e(TAG, "Invalid chart name: " + name);
			return;
		}
		// The asset key depends on the name, so the sender must store each chart under its own
		// prefixed key.
		final String assetKey = Constants.KEY_ASSET_PREFIX + name;

		final Asset asset = dataMapItem.getDataMap().getAsset(assetKey);
		if (asset == null) {
			Log.e(TAG, "No asset for key: " + assetKey);
			return;
		}

		Log.d(TAG, "Save asset " + assetKey);
		Wearable.getDataClient(this).getFdForAsset(asset).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e(TAG, "getFdForAsset error: " + e.getMessage());
			}
		}).addOnSuccessListener(new OnSuccessListener<DataClient.GetFdForAssetResponse>() {
			@Override
			public void onSuccess(DataClient.GetFdForAssetResponse getFdForAssetResponse) {
				// The target is rebuilt from the same directory and name that passed the check
				// above.
				File file = new File(WearableDataListenerService.this.getDir(Constants.CHARTS_DIRECTORY, Context.MODE_PRIVATE), name);
				try {
					// A file that already has this name is overwritten with the new chart
					// contents.
					FileUtils.copyInputStreamToFile(getFdForAssetResponse.getInputStream(), file);
					getFdForAssetResponse.release();
					Log.d(TAG, "Saved");
				} catch (IOException e) {
					Log.e(TAG, "Couldn't save the file: " + file.getPath());
					e.printStackTrace();
				}
			}
		});
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// Appending the separator stops a sibling directory whose name merely starts with the
			// same characters from passing the prefix test.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be canonicalised counts as outside, so the chart is not saved.
			return false;
		}
	}
}
