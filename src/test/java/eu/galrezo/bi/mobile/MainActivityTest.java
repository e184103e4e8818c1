/*
 * Robolectric tests of the main screen with a login stored by TestSupport.logIn and chart files
 * written straight to the charts directory. They cover the grid (one header item plus a cell per
 * file), the empty view, the refresh menu item running the WorkManager sync, the partial rebinding
 * after a sync-finished broadcast, the alert on a failed sync, log out, and the version item
 * opening the licence list. A new TestMainApplication per test starts each one with a connected
 * network and fresh static state.
 */
package eu.galrezo.bi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity open() {
        // setup() drives the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int itemCount(MainActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.rcv_charts)).getAdapter().getItemCount();
    }

    @Test
    public void showsTheHeaderAndAGridOfTheChartFiles() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), TestSupport.DOMAIN, TestSupport.PASSWORD);
        // File "0" is a valid chart; file "1" is then written with text that is not SVG.
        TestSupport.writeCharts(RuntimeEnvironment.getApplication(), 1);
        // A file that is no SVG gets the placeholder.
        Files.write(new File(TestSupport.chartsDir(RuntimeEnvironment.getApplication()), "1").toPath(), "not a chart".getBytes());
        MainActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.rcv_charts);
        // Without an explicit measure and layout the RecyclerView creates no child views and
        // getChildCount stays 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);

        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        // One header item plus the two files.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(3, grid.getChildCount());
        // Child 0 is the header; TestMainApplication gives a connected network, so it reads
        // online.
        TextView status = grid.getChildAt(0).findViewById(R.id.tv_last_sync_status);
        assertEquals(activity.getString(R.string.online), status.getText().toString());
    }

    @Test
    public void showsTheEmptyViewWithoutCharts() {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), TestSupport.DOMAIN, TestSupport.PASSWORD);
        MainActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rcv_charts).getVisibility());
    }

    @Test
    public void refreshRunsTheSyncAndReloadsTheGrid() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), TestSupport.DOMAIN, TestSupport.PASSWORD);
        MainActivity activity = open();
        View progress = activity.findViewById(R.id.progress);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // The progress shows as soon as the item is clicked, before the work has run.
        assertEquals(View.VISIBLE, progress.getVisibility());

        TestSupport.awaitSync(activity);
        assertEquals(View.GONE, progress.getVisibility());
        // The header plus the three charts from the server.
        assertEquals(4, itemCount(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rcv_charts).getVisibility());
    }

    @Test
    public void aReloadRebindsOnlyTheChartThatChanged() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), TestSupport.DOMAIN, TestSupport.PASSWORD);
        TestSupport.writeCharts(RuntimeEnvironment.getApplication(), 2);
        MainActivity activity = open();
        List<String> updates = new ArrayList<>();
        ((RecyclerView) activity.findViewById(R.id.rcv_charts)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                updates.add("changed " + start + "+" + count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                updates.add("inserted " + start + "+" + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                updates.add("removed " + start + "+" + count);
            }
        });
        File second = new File(TestSupport.chartsDir(activity), "1");
        // Moving the modified time of file "1" by a minute makes it the only file that differs
        // since the last load.
        second.setLastModified(second.lastModified() + 60_000);
        // sendBroadcastSync delivers the action on this thread at once, so the reload is done when
        // the call returns.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("SyncWorker.SYNC_FINISHED"));
        // Position 2 is file "1", after the header at 0 and file "0" at 1; a single change of one
        // item and no inserts or removals.
        assertEquals(Collections.singletonList("changed 2+1"), updates);
    }

    @Test
    public void aFailedSyncShowsAnAlertWithRetryAndCancel() throws Exception {
        // The stored password is wrong, so the server rejects the sync with 401.
        TestSupport.logIn(RuntimeEnvironment.getApplication(), TestSupport.DOMAIN, "wrong");
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        TestSupport.awaitSync(activity);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message carries the reason text of the HTTP 401 answer.
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("Unauthorized"));
        assertEquals(activity.getString(R.string.error_alert_button_positive), alert.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.error_alert_button_cancel), alert.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(Preferences.getLastSyncSuccess(activity));
    }

    @Test
    public void logOutClearsTheLoginAndTheChartsButKeepsTheForm() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), TestSupport.DOMAIN, TestSupport.PASSWORD);
        // The last form domain is stored apart from the login, so log out must leave it.
        Preferences.setFormLastDomain(RuntimeEnvironment.getApplication(), TestSupport.DOMAIN);
        TestSupport.writeCharts(RuntimeEnvironment.getApplication(), 2);
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_log_out);

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Preferences.isLoggedIn(activity));
        assertEquals(TestSupport.DOMAIN, Preferences.getFormLastDomain(activity));
        // The charts directory is emptied by log out.
        assertEquals(0, Utils.listSortedFiles(TestSupport.chartsDir(activity)).length);

        // Without a stored configuration the screen logs out at once.
        MainActivity unconfigured = open();
        // The configuration was cleared by the log out above, so a new main screen finishes at
        // once and starts the login screen.
        assertTrue(unconfigured.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(unconfigured).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theVersionItemOpensTheLicencesWithTheirTitle() {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), TestSupport.DOMAIN, TestSupport.PASSWORD);
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_version);

        Intent licences = shadowOf(activity).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        // The licence screen is built from the intent the menu item started, so its title is the
        // one that intent asked for.
        Activity screen = Robolectric.buildActivity(OssLicensesMenuActivity.class, licences).setup().get();
        assertEquals(activity.getString(R.string.menu_main_licenses), screen.getTitle().toString());
    }
}
