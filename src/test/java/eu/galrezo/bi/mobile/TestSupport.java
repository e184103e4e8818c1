package eu.galrezo.bi.mobile;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import eu.galrezo.bi.mobile.model.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import standin.BiServer;

/**
 * The stand-in server with its shipped data, the gateway setting pointed at it, and waiting for
 * work that the app runs off the main thread.
 */
public final class TestSupport {

    public static final String DOMAIN = "acme";
    public static final String USER = "jane";
    public static final String PASSWORD = "s3cret";
    public static final String SERVER;

    static {
        try {
            SERVER = "http://127.0.0.1:" + BiServer.start(0, Paths.get("stubs/server/data")).getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("eu.galrezo.bi.mobile.gateway", SERVER + "/firmappsettings/%s/2/");
    }

    /** Starts the server and sets the gateway setting, once: the static block does it. */
    public static void startServer() {
    }

    /** Stores what a successful login stores, with the given domain and password. */
    public static void logIn(Context context, String domain, String password) {
        Configuration configuration = new Configuration();
        configuration.baseUrl = SERVER + "/bi/";
        configuration.userPrefix = "acme.";
        Preferences.setConfiguration(context, configuration);
        Preferences.setCredentials(context, domain, configuration.userPrefix, USER, password);
    }

    public static File chartsDir(Context context) {
        return context.getDir("charts", Context.MODE_PRIVATE);
    }

    /** Writes chart files 0..n-1 as a sync would, each a copy of the stand-in's first chart. */
    public static void writeCharts(Context context, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            Files.copy(Paths.get("stubs/server/data/charts/1-sales.svg"), new File(chartsDir(context), String.valueOf(i)).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Runs the main looper until the sync that the app queued has ended. */
    public static void awaitSync(Context context) throws InterruptedException {
        await(() -> {
            try {
                List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("force-sync").get();
                return !work.isEmpty() && work.get(0).getState().isFinished();
            } catch (ExecutionException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // What the sync posted to the main thread before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    private TestSupport() {
    }
}
