/*
 * Shared fixture for the start-screen tests. Before each test it: starts WebGisServer on a free
 * port with user "demo" and module 3001; points the default preferences at it with the password
 * encrypted; opens SpatialContentProvider; and resets static state that would otherwise leak
 * between tests. That state is the session, the connection mode, the SyncStatusManager instance,
 * the provider's enabled flag and FileProvider's cached roots. After each test it logs out and
 * stops the server. await and nextStarted poll every 20 ms for up to 10 s, idling the main looper
 * each round, because the app does its work on its own threads.
 */
package de.garverex.android.map.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.util.ConnectionManager;
import app.util.ConnectionManager.ConnectionMode;
import app.util.LegacyDesCipher;

import de.garverex.android.contentprovider.SpatialContentProvider;
import de.garverex.android.util.SyncStatusManager;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.webgis.WebGisServer;

/**
 * Base of the start-screen tests: the app (MapApplication) with its local store installed and a
 * server stand-in on a free port holding user "demo" with the module 3001 (one db structure).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerScreenTest {

    /**
     * The app id the subclasses pass to ConnectionManager, ObrovexStore and intent extras.
     */
    protected static final String APP_ID = "map.0";

    /**
     * Subclasses may replace this server; stopServer stops whichever one it holds at the end.
     */
    protected WebGisServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new WebGisServer();
        server.addUser("demo", "Dora", "geheim");
        server.addModule("demo", 3001, "Leitungen", false, 1 << 20);
        server.addStructure(3001, 3002, 1, 7, "c0ffee-3002");
        // Port 0 lets the server choose a free port, so the prefs below store server.url() rather
        // than a fixed address.
        server.start(0);

        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("de.riwa.con_server_key", server.url())
                .putString("de.riwa.con_user_key", "demo")
                .putString("de.riwa.con_pwd_key", new LegacyDesCipher().encrypt("geheim"))
                .commit();
        // Acquiring and closing a client brings the provider up before any screen queries it.
        context.getContentResolver().acquireContentProviderClient(SpatialContentProvider.CONTENT_URI).close();
        // a worker of the previous test may have logged in again to its server after that test ended
        ConnectionManager.getInstance().logout();
        // the mode and the sync states are held in static fields beside the preferences
        ConnectionManager.setMode(context, APP_ID, (ConnectionMode) null);
        SyncStatusManager.setInstance(null);
        // Switched back on for every test, since the flag is static and an earlier test may have
        // changed it.
        SpatialContentProvider.setEnabled(true);
        clearFileProviderRoots();
    }

    /** FileProvider keeps its roots per authority for the process; each test has its own app dirs. */
    public static void clearFileProviderRoots() throws ReflectiveOperationException {
        // sCache is a private static field of androidx FileProvider read by reflection. If the
        // field is renamed in that library, getDeclaredField throws NoSuchFieldException and every
        // test's set-up fails.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        ConnectionManager.getInstance().logout();
        server.stop();
    }

    /** Waits (bounded) until the app's threads and the main looper have made the value. */
    protected static <T> T await(Supplier<T> value) throws InterruptedException {
        // value.get() is called at least once, so a value already present returns at once. On
        // timeout the last result, possibly null, is returned and the caller's assertion fails.
        long until = System.currentTimeMillis() + 10000;
        T result;
        while ((result = value.get()) == null && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return result;
    }

    /**
     * The next screen the activity started (permission requests aside), waiting (bounded) for the
     * app's "Network" thread.
     */
    protected static Intent nextStarted(Activity activity) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            // Intents without a component, such as permission requests, are taken off the queue
            // and skipped. If no screen with a component starts within 10 s the method returns
            // null.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            } else if (started.getComponent() != null) {
                return started;
            }
        }
        return null;
    }
}
