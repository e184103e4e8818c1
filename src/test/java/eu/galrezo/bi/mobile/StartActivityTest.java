/*
 * Starts the app through the launch intent the package manager returns for the manifest's launcher
 * entry and checks where StartActivity sends the user: the login screen when nothing is stored,
 * the main screen after TestSupport.logIn. StartActivity must finish itself in both cases.
 */
package eu.galrezo.bi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher does: the manifest's launcher activity, with the real classes.
 * README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Fails unless the launcher entry is StartActivity and it has finished; returns the class name
     * of the activity it started.
     */
    private static String launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Activity activity = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        String routed = shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
        System.out.println("StartActivity routed to " + routed);
        return routed;
    }

    @Test
    public void routesToLoginWhenNobodyIsLoggedIn() {
        // Each test gets a new application, so nothing has been stored yet.
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void routesToMainWhenLoggedIn() {
        // Stores a login as a successful sign-in would, before the launch.
        TestSupport.logIn(RuntimeEnvironment.getApplication(), TestSupport.DOMAIN, TestSupport.PASSWORD);
        assertEquals(MainActivity.class.getName(), launch());
    }
}
