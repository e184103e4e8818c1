/*
 * Checks under Robolectric that a sync whose gateway lookup is refused still ends as a success,
 * keeps the stored base URL and leaves only three chart files behind.
 */
package eu.galrezo.bi.mobile.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import eu.galrezo.bi.mobile.Preferences;
import eu.galrezo.bi.mobile.TestSupport;
import eu.galrezo.bi.mobile.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {

    @Test
    public void keepsTheStoredConfigurationWhenTheGatewayRefusesAndDropsLeftOverCharts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The gateway knows no such domain; the stored configuration still names the BI server.
        TestSupport.logIn(context, "gone", TestSupport.PASSWORD);
        TestSupport.writeCharts(context, 5);

        // The checks below read the state the sync leaves, so awaitSync must come before them.
        SyncWorker.run(context);
        TestSupport.awaitSync(context);
        assertTrue(Preferences.getLastSync(context) != 0);

        assertTrue(Preferences.getLastSyncSuccess(context));
        // Equality with SERVER plus /bi/ shows that the refused lookup left the stored address
        // unchanged.
        assertEquals(TestSupport.SERVER + "/bi/", Preferences.getConfiguration(context).baseUrl);
        File[] charts = Utils.listSortedFiles(TestSupport.chartsDir(context));
        // Five charts exist beforehand but exactly 0, 1 and 2 are expected, so any extra file
        // fails the test; the expected order relies on listSortedFiles.
        assertArrayEquals(new String[] {"0", "1", "2"}, Arrays.stream(charts).map(File::getName).toArray());
    }
}
