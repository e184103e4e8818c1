/*
 * Robolectric tests of the chart card, the refresh card and the error screen, each placed in
 * HostActivity, a plain activity with framework fragments. The cards are added with commitNow so
 * that their views exist when the assertions run; background work is waited for with
 * TestSupport.await.
 */
package eu.galrezo.bi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The watch's cards and error screen, in a host activity as the watch app would give them. */
@RunWith(RobolectricTestRunner.class)
public class WatchScreensTest {

    /**
     * Implements the listener that RefreshFragment calls on its host and counts the calls.
     */
    public static class HostActivity extends Activity implements RefreshFragment.RefreshFragmentInteractionListener {
        int refreshes;

        @Override
        public void onRefresh() {
            refreshes++;
        }
    }

    private static HostActivity host(Fragment fragment) {
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);
        // commitNow runs the transaction at once, so the fragment's view exists when this returns.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void theChartCardShowsTheFileOrTheErrorIcon() throws Exception {
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);
        // Writes only file "0", so the card for file "7" has nothing to load.
        TestSupport.writeCharts(activity, 1);
        ChartFragment chart = ChartFragment.newInstance(new File(TestSupport.chartsDir(activity), "0"), 0);
        ChartFragment missing = ChartFragment.newInstance(new File(TestSupport.chartsDir(activity), "7"), 0);
        // The card for file "0" is added by tag without a container; its view is still created,
        // but it is not placed in the layout.
        activity.getFragmentManager().beginTransaction().add(chart, "chart").add(android.R.id.content, missing).commitNow();

        PictureDrawable shown = (PictureDrawable) ((ImageView) chart.getView().findViewById(R.id.imageView)).getDrawable();
        // The copied sales chart renders to a picture 300 units wide.
        assertEquals(300, shown.getPicture().getWidth());
        // The SVG image view loads the error icon, an SVG of 48 px, in the background.
        ImageView error = missing.getView().findViewById(R.id.imageView);
        // await runs the main looper until the background load has set the drawable.
        TestSupport.await(() -> error.getDrawable() != null);
        assertEquals(48, ((PictureDrawable) error.getDrawable()).getPicture().getWidth());
    }

    @Test
    public void aRemovedChartCardLeavesAFontResolverThatStillWorks() throws Exception {
        TestSupport.writeCharts(RuntimeEnvironment.getApplication(), 1);
        ChartFragment chart = ChartFragment.newInstance(new File(TestSupport.chartsDir(RuntimeEnvironment.getApplication()), "0"), 0);
        // The card is added and then removed at once before anything is checked.
        host(chart).getFragmentManager().beginTransaction().remove(chart).commitNow();
        // No assertion: the test passes when rendering text in the "gotham" family after the card
        // is gone throws nothing.
        SVG.getFromString("<svg xmlns=\"http://www.w3.org/2000/svg\"><text font-family=\"gotham\">1</text></svg>").renderToPicture();
    }

    @Test
    public void theRefreshCardCallsItsHostAndShowsTheDateAgainOnUpdate() {
        RefreshFragment refresh = new RefreshFragment();
        HostActivity activity = host(refresh);
        TextView date = refresh.getView().findViewById(R.id.tv_update);
        refresh.getView().findViewById(R.id.bt_refresh).performClick();
        assertEquals(1, activity.refreshes);
        // No sync time is stored yet, so the date stays hidden.
        assertEquals(View.GONE, date.getVisibility());

        Preferences.setLastSync(activity, System.currentTimeMillis());
        // update() reads the stored sync time again and shows it in the form of
        // Utils.getPrettyDate.
        refresh.update();
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals(Utils.getPrettyDate(activity, Preferences.getLastSync(activity)).toString(), date.getText().toString());
    }

    @Test
    public void theErrorScreenShowsTheMessageAndFinishesWhenClosed() {
        HostActivity caller = Robolectric.setupActivity(HostActivity.class);
        ErrorActivity.showError(caller, "Disk full");
        // The error screen is built from the intent that showError started from the caller.
        ActivityController<ErrorActivity> controller = Robolectric.buildActivity(ErrorActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        ErrorActivity error = controller.get();
        // showError leaves the caller running.
        assertTrue(!caller.isFinishing());
        // Leaving the screen and coming back shows the same dialog.
        controller.pause().stop().restart().start().resume();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disk full", shadowOf(dialog).getMessage().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The click is handled through the main looper before the activity is finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(error.isFinishing());

        // Unlike showError, showFatalError also finishes the caller.
        ErrorActivity.showFatalError(caller, "Fatal");
        assertTrue(caller.isFinishing());
        assertEquals(ErrorActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
    }
}
