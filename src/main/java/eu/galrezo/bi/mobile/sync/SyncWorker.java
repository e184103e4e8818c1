/*
 * Runs the background sync under WorkManager. It resolves the company configuration and downloads
 * every listed chart as an SVG file into the private charts directory. It then sends each file to
 * the wearable as an asset and reports the result. setPeriodicSync schedules recurring runs and
 * run schedules an immediate one, and both need a connected network. The UI learns the outcome
 * through a local SYNC_FINISHED broadcast and the last-sync values in Preferences, and ChartWidget
 * is asked to update after a successful run.
 */
package eu.galrezo.bi.mobile.sync;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.wearable.Asset;

import eu.galrezo.bi.mobile.Preferences;
import eu.galrezo.bi.mobile.Utils;
import eu.galrezo.bi.mobile.WearableMsgUtils;
import eu.galrezo.bi.mobile.common.CommonConstants;
import eu.galrezo.bi.mobile.model.Configuration;
import eu.galrezo.bi.mobile.widget.ChartWidget;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

public class SyncWorker extends Worker {

    private static final String TAG = SyncWorker.class.getSimpleName();

    private static final String JOB_TAG_PERIODIC_SYNC = "periodical-sync";

    /**
     * Broadcast when the sync has finished.
     */
    public static final String SYNC_FINISHED = "SyncWorker.SYNC_FINISHED";

    /**
     * String from [LocalBroadcastManager] Intent, gives a reason
     * why the sync failed. Absent on success
     */
    public static final String EXTRA_SYNC_ERROR = SyncWorker.class.getSimpleName() + ".ERROR";

    public static final String PERIODIC_SYNC_CONF_VERSION = "1";

    /**
     * Skipped once the Preferences flag is set; the flag is written only after enqueueing, so a
     * failure before that leaves the next call free to try again.
     */
    public static void setPeriodicSync(Context context) {
        if (Preferences.isPeriodicSyncEnabled(context)) {
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Repeats every 10 hours with a 5-hour flex window, so each run may start anywhere in the
        // last 5 hours of its period.
        PeriodicWorkRequest syncPeriodically = new PeriodicWorkRequest.Builder(
                SyncWorker.class, 10, TimeUnit.HOURS,
                5, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();

        // A unique name with UPDATE means an existing periodic sync under this name is updated
        // rather than a second one being added.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                        JOB_TAG_PERIODIC_SYNC,
                        ExistingPeriodicWorkPolicy.UPDATE,
                        syncPeriodically
                );

        Preferences.setPeriodicSyncEnabled(context);
    }

    private static final String JOB_TAG_FORCE_SYNC = "force-sync";

    /**
     * With REPLACE, a pending or running force-sync is cancelled and this request takes its place,
     * so repeated calls don't stack runs.
     */
    public static void run(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork(
                        JOB_TAG_FORCE_SYNC,
                        ExistingWorkPolicy.REPLACE,
                        work
                );
    }

    public SyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns failure for fatal errors and IOExceptions and retry when only some charts were
     * saved. Otherwise it returns success. Each of these outcomes sends SYNC_FINISHED, and the
     * failing ones add EXTRA_SYNC_ERROR.
     */
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork()");

        // Counts saved charts and also names the next file, so saved charts get contiguous names
        // "0", "1", … whatever their ids.
        int nReports = 0;
        Context c = getApplicationContext();

        try {
            Credentials credentials = Preferences.getCredentials(c);

            // Without a domain the gateway URL can't be built, so the sync fails outright.
            if (credentials.getDomain() == null) {
                throw new FatalSyncException();
            }

            Configuration configuration = HttpRequests.loadConfiguration(credentials.getDomain());

            // A fresh configuration is stored; if the gateway answers non-2xx, the last stored one
            // is used instead.
            if (configuration != null) {
                Preferences.setConfiguration(c, configuration);
            } else {
                configuration = Preferences.getConfiguration(c);
            }

            if (configuration == null) {
                throw new FatalSyncException();
            }

            if (! configuration.baseUrl.endsWith("/")) {
                configuration.baseUrl = configuration.baseUrl + "/";
            }

            HttpUrl serverUrl = HttpUrl.parse(configuration.baseUrl);
            if (serverUrl == null) {
                throw new FatalSyncException();
            }

            List<String> chartIds = HttpRequests.loadChartIds(credentials, serverUrl);

            for (String chartId : chartIds) {
                // A failed download leaves nReports unchanged, so the next chart reuses that file
                // name: with ids a, b, c and b failing, files "0" and "1" hold a and c.
                File file = new File(c.getDir(CommonConstants.CHARTS_DIRECTORY, Context.MODE_PRIVATE), String.valueOf(nReports));
                boolean created = HttpRequests.loadImage(file, credentials, configuration.baseUrl + "app:sw/"+ chartId +"?format=svg");

                if (created) {
                    // The asset is sent under the same index that names the file.
                    Asset asset = Asset.createFromFd(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                    WearableMsgUtils.sendAsset(c, String.valueOf(nReports), asset);
                    nReports++;
                }
            }

            // remove charts left over from an earlier sync with more reports
            if (nReports > 0) {
                // For example, if an earlier sync left files "0" to "4" and this one saved 3, then
                // "3" and "4" are deleted. A name that parses to the -1 fallback is never removed.
                // The nReports > 0 guard keeps the old charts when nothing new was saved.
                File[] files = c.getDir(CommonConstants.CHARTS_DIRECTORY, Context.MODE_PRIVATE).listFiles();

                if (files != null) {
                    for (File f : files) {
                        if (Utils.parseInt(f.getName(), -1) >= nReports) {
                            f.delete();
                        }
                    }
                }
            }

            // Zero saved charts is fatal, including when the server listed no ids at all.
            if (nReports == 0) {
                throw new FatalSyncException("No reports downloaded");
            }

            // A partial download keeps the saved charts but lets WorkManager retry the whole sync
            // later.
            if (nReports < chartIds.size()) {
                throw new SyncException("Some reports weren't downloaded");
            }
        } catch (FatalSyncException | IOException fatal) {
            // IOException here covers network errors, Jackson parse errors and the
            // MalformedURLException from loadImage; all of them end the work without a retry.
            Log.d(TAG, "Error: " + fatal.getMessage());

            Intent intent = new Intent(SYNC_FINISHED);
            intent.putExtra(EXTRA_SYNC_ERROR, fatal.getLocalizedMessage());
            LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
            Preferences.setLastSyncSuccess(c, false);

            return Result.failure();
        } catch (SyncException e) {
            Log.d(TAG, "Error: " + e.getMessage());

            Intent intent = new Intent(SYNC_FINISHED);
            intent.putExtra(EXTRA_SYNC_ERROR, e.getLocalizedMessage());
            LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
            Preferences.setLastSyncSuccess(c, false);
            return Result.retry();
        }

        // The wearable then gets the count as a message such as "finish:3", and a broadcast
        // without EXTRA_SYNC_ERROR signals success.
        Preferences.setLastSync(c, System.currentTimeMillis());
        Preferences.setLastSyncSuccess(c, true);
        WearableMsgUtils.sendMessage(c, CommonConstants.PATH_SYNC,
                CommonConstants.FINISH_SYNC_PREFIX + nReports);

        LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent(SYNC_FINISHED));
        ChartWidget.updateWidgets(c);

        return Result.success();
    }
}
