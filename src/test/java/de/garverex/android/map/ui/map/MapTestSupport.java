package de.garverex.android.map.ui.map;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.locationtech.jts.geom.Envelope;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.util.ModelLoader;
import de.garverex.android.map.ui.MapActivity;
import de.garverex.riwajump.model.LayerManagerModel;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.layerable.CategoryModel;

/** Opens the map the way the app does (reset, cached task map.0, MapActivity) and touches it. */
final class MapTestSupport {
    static final Envelope INITIAL_VIEW = new Envelope(1000, 2000, 5000, 6000);

    private MapTestSupport() {
    }

    /** Caches an empty task with an initial view under map.0, as the module loading does. */
    static void storeTask() {
        MapActivity.reset();
        TaskModel task = new TaskModel();
        LayerManagerModel layers = new LayerManagerModel();
        layers.setRootcat(new CategoryModel());
        task.setLayerManager(layers);
        task.getBlackboard().put("INITIAL_VIEW", new Envelope(INITIAL_VIEW));
        ModelLoader.storeTask(RuntimeEnvironment.getApplication(), "map.0", task);
    }

    static ActivityController<MapActivity> open(Intent intent) {
        storeTask();
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        } else if (intent.getComponent() == null) {
            intent.setClass(RuntimeEnvironment.getApplication(), MapActivity.class);
        }
        return Robolectric.buildActivity(MapActivity.class, intent);
    }

    /** A finger down and up at one spot. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** Waits (up to 5 s) for work the map does on its own threads. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
