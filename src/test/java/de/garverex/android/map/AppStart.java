/*
 * Launches the real app under Robolectric with native graphics as a smoke run. A class-level check
 * first makes sure the application and start activity classes are in the build. start() then runs
 * the demo web-GIS server on port 8080 and points the server preferences at it. It creates the
 * providers the start screen needs and launches whatever activity the manifest names as launcher.
 * Last, it draws the window's decor view into target/start-screen.png and prints every visible
 * text.
 */
package de.garverex.android.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.webgis.Demo;
import stubs.webgis.WebGisServer;

import app.util.LegacyDesCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: Robolectric creates MapApplication, this launches the manifest's launcher
 * activity, writes a PNG of its screen to target/start-screen.png and prints the texts shown on it.
 * Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void appIsInTheBuild() {
        // Class.forName turns a missing class into a readable AssertionError before any test runs,
        // instead of a failure deep inside activity creation.
        for (String name : new String[] {"de.garverex.android.map.MapApplication", "de.garverex.android.map.ui.StartActivity"}) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new AssertionError("The app can't start yet: " + name + " is not in the build (see the exclusion list in app.xml)");
            }
        }
    }

    @Test
    public void start() throws Exception {
        // the web-GIS server stand-in with its demo content, and the app's server settings pointed at it
        WebGisServer server = Demo.start(8080);
        // commit writes the preferences synchronously, so they are in place before the launcher
        // activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("de.riwa.con_server_key", server.url())
                .putString("de.riwa.con_user_key", "demo")
                .putString("de.riwa.con_pwd_key", new LegacyDesCipher().encrypt("demo"))
                .commit();
        Robolectric.setupContentProvider(mediastore.DownloadsProvider.class, "media");
        // Robolectric creates the manifest's providers on first use, a device at process start:
        // the local data store installs its database before the start screen looks for it
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(de.garverex.android.contentprovider.SpatialContentProvider.CONTENT_URI).close();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Resolved from the manifest, so the test always starts the current launcher activity,
        // whatever class it is.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        // Math.max keeps both sides at least 1, since createBitmap rejects zero sizes; a view
        // without layout yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        printTexts(root);
        server.stop();
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree; the rest is
        // walked depth first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
