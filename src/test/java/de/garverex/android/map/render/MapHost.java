/*
 * Provides the Activity host that the render tests drive, with a MapView, an info TextView and the
 * state that rendering callbacks fill in. A test first calls storeTask (after layer for each layer
 * it needs) to store a task under APP_ID. It then calls start, which builds the activity, drops
 * overlays left over from earlier tests and waits until the first scheduled render is done.
 * Finally it calls render, or draws the view itself. Overlays and the stored task are keyed by
 * APP_ID, so every test using this host shares that one key.
 */
package de.garverex.android.map.render;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import app.render.RenderingManager;
import app.util.ModelLoader;
import app.util.TaskModelHelper;

import de.garverex.android.map.ui.MapActivityHost;
import de.garverex.android.map.ui.MapView;
import de.garverex.riwajump.model.LayerManagerModel;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CategoryModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;
import de.garverex.riwajump.model.style.StyleModel;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.robolectric.Robolectric;

import overlay.GeometryOverlay;

/** Test host: an Activity implementing MapActivityHost around a MapView laid out 400x300. */
public class MapHost extends Activity implements MapActivityHost {
    /**
     * Key under which storeTask stores the task, overlays are looked up and the tests set the
     * connection mode.
     */
    public static final String APP_ID = "map.0";

    MapView mapView;
    TextView mapInfo;
    final List<String> messages = new ArrayList<>();
    /**
     * Written by onBitmap, possibly from a rendering thread, and read by render on the test
     * thread; volatile makes the last write visible to the reader.
     */
    volatile Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // overlays are kept per map id for the whole process: earlier tests' overlays are dropped
        overlay.GeometryOverlay.getOverlays(APP_ID).clear();
        mapInfo = new TextView(this);
        mapView = new MapView(this, null);
        // The fixed 400x300 layout is what the tests' pixel checks assume: with an extent of 400
        // by 300 map units, one unit covers one pixel and map y = 300 - pixel y.
        mapView.layout(0, 0, 400, 300);
    }

    /** Starts the host on the task stored under {@link #APP_ID}. */
    static MapHost start() throws InterruptedException {
        MapHost host = Robolectric.buildActivity(MapHost.class).setup().get();
        // overlays are kept per map id across activities: start without those of earlier tests
        for (GeometryOverlay overlay : new ArrayList<>(GeometryOverlay.getOverlays(APP_ID))) {
            host.mapView.getRenderingManager().removeLayer(overlay);
        }
        // the first layout schedules a render 100 ms later; it is let finish so it cancels no test render
        Thread.sleep(250);
        // After the initial wait, polls every 10 ms with no upper bound until the view reports it
        // is no longer busy.
        while (host.mapView.isBusy()) {
            Thread.sleep(10);
        }
        return host;
    }

    /** A task whose root holds one category per layer; the layers are stored under {@link #APP_ID}. */
    public static TaskModel storeTask(AbstractLayerableModel... layers) {
        // The root and each per-layer category are visible, named "root" and after the layer. With
        // no layers the task has an empty root, which gives a map with only the background.
        CategoryModel root = new CategoryModel();
        root.setName("root");
        root.setVisible(true);
        for (AbstractLayerableModel layer : layers) {
            CategoryModel cat = new CategoryModel();
            cat.setName(layer.getName());
            cat.setVisible(true);
            cat.addLayerable(layer);
            root.addSubcategory(cat);
        }
        LayerManagerModel lm = new LayerManagerModel();
        lm.setRootcat(root);
        TaskModel task = new TaskModel();
        task.setLayerManager(lm);
        TaskModelHelper.initTask(task);
        ModelLoader.storeTask(org.robolectric.RuntimeEnvironment.getApplication(), APP_ID, task);
        return task;
    }

    /** A visible layer with one default style collection holding the style. */
    static <T extends AbstractLayerableModel> T layer(T layer, String key, StyleModel style) {
        layer.setKey(key);
        layer.setVisible(true);
        // The collection gets the given style as its only entry and becomes the layer's style
        // collection.
        SimpleStyleCollectionModel coll = new SimpleStyleCollectionModel(true);
        coll.addStyle(style);
        layer.addStyleCollection(coll);
        return layer;
    }

    /**
     * Drops the map's layer singletons (geonotes, survey): each keeps the context and preferences of
     * the test that made it, and every test has its own application.
     */
    static void dropSingletons() throws Exception {
        // Clears the static field named "instance" on each class by reflection. Each class must
        // declare that field, or getDeclaredField throws NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{app.render.ObrovexLayer.class, app.render.SurveyRenderer.class, app.render.SurveySync.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Shows the envelope and renders through MapView.repaintWith, keeping the last bitmap. */
    Bitmap render(Envelope e) throws Exception {
        // The extent is applied before repaintWith, so the render uses the new viewport.
        mapView.getViewport().applyExtent(e, null, false);
        mapView.repaintWith(new RenderingManager.RenderCallback() {
            @Override
            public void onMessage(String message) {
                messages.add(message);
            }

            @Override
            public void onBitmap(Bitmap b) {
                bitmap = b;
            }
        });
        // Returns the field, i.e. whatever onBitmap last delivered. If no callback has come by the
        // time repaintWith returns, this is the bitmap of an earlier render, or null.
        return bitmap;
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }

    @Override
    public TextView getMapInfo() {
        return mapInfo;
    }

    @Override
    public MapView getMapView() {
        return mapView;
    }

    /**
     * Left empty: the host has no title to change.
     */
    @Override
    public void setTitle(int titleId) {
    }
}
