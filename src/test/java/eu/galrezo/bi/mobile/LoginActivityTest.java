/*
 * Robolectric tests that fill in and submit the login form against the local server of
 * TestSupport. A good login must start the main screen and store the domain, then the queued sync
 * must bring the three server charts to the charts directory. Wrong credentials, an unknown domain
 * and a lost network each end in their own snackbar message; empty fields stop the login before
 * any request. One test calls HttpRequests.checkCredentials directly against a throwaway HTTP
 * server to check the request path.
 */
package eu.galrezo.bi.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import eu.galrezo.bi.mobile.sync.HttpRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Returns right after the click; the login itself runs off the main thread, so callers must
     * wait for its outcome.
     */
    private LoginActivity signIn(String domain, String user, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.domain)).setText(domain);
        ((EditText) activity.findViewById(R.id.user)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button_sign_in).performClick();
        return activity;
    }

    private static String snackbarText(LoginActivity activity) throws InterruptedException {
        // The snackbar only appears once the background result reaches the main thread; await
        // keeps running the main looper until it does.
        TestSupport.await(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void logsInSyncsTheChartsAndShowsThem() throws Exception {
        LoginActivity activity = signIn(TestSupport.DOMAIN, TestSupport.USER, TestSupport.PASSWORD);
        // The activity finishes itself after a successful login, so finishing marks that the login
        // result has been handled.
        TestSupport.await(activity::isFinishing);

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(TestSupport.DOMAIN, Preferences.getFormLastDomain(activity));
        assertTrue(Preferences.isLoggedIn(activity));

        File charts = TestSupport.chartsDir(activity);
        // The sync runs as WorkManager work; its results are only checked after that work has
        // ended.
        TestSupport.awaitSync(activity);
        assertTrue(Preferences.getLastSync(activity) != 0);
        assertTrue(Preferences.getLastSyncSuccess(activity));
        String[] names = {"1-sales", "2-costs", "3-staff"};
        // Server chart i is stored under the file name i, in the order of the server's files, and
        // must match it byte for byte.
        for (int i = 0; i < names.length; i++) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/charts", names[i] + ".svg")),
                    Files.readAllBytes(new File(charts, String.valueOf(i)).toPath()));
        }
        // Exactly the three charts, with nothing else left in the directory.
        assertEquals(3, charts.list().length);

        // The main screen is built from the intent the login started, as the system would do.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Four items: the three charts and one header item; MainActivityTest shows two chart files
        // giving three items.
        assertEquals(4, ((RecyclerView) mainActivity.findViewById(R.id.rcv_charts)).getAdapter().getItemCount());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        LoginActivity activity = signIn(TestSupport.DOMAIN, TestSupport.USER, "wrong");
        assertEquals(activity.getString(R.string.message_login_failed), snackbarText(activity));
        assertFalse(Preferences.isLoggedIn(activity));
    }

    @Test
    public void theCredentialsAreNotSentInTheUrl() throws Exception {
        List<String> urls = new ArrayList<>();
        // Port 0 lets the system pick a free port. Each request path and query is recorded and
        // answered with 401 and no body (-1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            urls.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            // The result is not used: only the request that reached the server matters here.
            HttpRequests.checkCredentials(HttpUrl.get("http://127.0.0.1:" + server.getAddress().getPort() + "/bi/"),
                    "acme.", TestSupport.USER, TestSupport.PASSWORD);
        } finally {
            // Stopping in finally frees the port even when checkCredentials throws.
            server.stop(0);
        }
        // The first request has exactly the base path, so neither user nor password is in its path
        // or query string.
        assertEquals("/bi/", urls.get(0));
    }

    @Test
    public void anUnknownDomainOrNoNetworkShowsItsOwnError() throws Exception {
        // The gateway knows no domain "nowhere", so no configuration can be fetched.
        LoginActivity activity = signIn("nowhere", TestSupport.USER, TestSupport.PASSWORD);
        assertEquals(activity.getString(R.string.error_configuration), snackbarText(activity));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network Utils.isOnline returns false; the second login meets this state
        // from the start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity offline = signIn(TestSupport.DOMAIN, TestSupport.USER, TestSupport.PASSWORD);
        assertEquals(activity.getString(R.string.error_no_internet), snackbarText(offline));
    }

    @Test
    public void emptyFieldsAreRequiredAndTheTopmostTakesFocus() {
        // The domain and password are empty while the user is filled.
        LoginActivity activity = signIn("", TestSupport.USER, "");
        EditText domain = activity.findViewById(R.id.domain);
        EditText password = activity.findViewById(R.id.password);
        String required = activity.getString(R.string.error_field_required);
        assertEquals(required, domain.getError().toString());
        assertEquals(required, password.getError().toString());
        assertNull(((EditText) activity.findViewById(R.id.user)).getError());
        // Of the two empty fields the domain field is higher on the form and gets the focus.
        assertTrue(domain.hasFocus());
        // The progress view never shows, as validation stops the login before any request.
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
    }
}
