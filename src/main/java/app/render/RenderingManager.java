/*
 * Renders one group's task-model layers into an off-screen bitmap and answers hit tests against
 * what was last drawn. render builds renderers once, sorted by render priority, and cancels any
 * earlier session through the shared token. Visible layers are prepared on a thread pool, on a
 * pooler thread that throttles WMS layers, or synchronously when offline. paintLayer then draws
 * them strictly in list order under the caller's map lock. Each draw stores its RenderContext in
 * layerResults, which findFeaturesByGeometry later queries from the top layer down.
 */
package app.render;

import de.garverex.android.map.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.route.NavigationTrackLayer;
import app.task2.CancelToken;
import app.util.ConnectionManager;
import app.util.TaskModelHelper;
import app.util.UploadResults;
import app.wms.WmsLayerRenderer;
import de.garverex.android.feature.Feature;
import de.garverex.android.map.ui.MapActivityHost;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import app.selection.RenderContext;
import overlay.ArrowLayer;
import overlay.GeometryOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

import app.layer.LayerException;
import logging.Logger;
import app.map.AppConstants;
import org.tinylog.Level;

/**
 * Handles rendering of all objects in the task model for one group.
 */
public class RenderingManager {

    /**
     * Keys the shared per-group overlay list, the offline and import checks, and the scale text
     * shown after a render.
     */
    private String groupName;
    private MapViewport mapView;
    private TaskModel taskModel;

    /**
     * Stays null until loadLayers runs. Once built, this class does not rebuild it, so layerables
     * added to the model later get no renderer.
     */
    private List<EditableLayerRenderer> layers = null;
    /**
     * Maps each drawn renderer to the RenderContext of its last draw. It is written by render,
     * paintGeoNotes and paintSurveyData, and read by findFeaturesByGeometry.
     */
    private Map<EditableLayerRenderer, RenderContext> layerResults = new ConcurrentHashMap<>();
    /**
     * Serializes render calls. A newer call cancels the running session before it waits here.
     */
    private Lock renderLock = new ReentrantLock();

    /**
     * Token of the newest render session. render swaps it inside synchronized(this); cancel()
     * reads it without locking.
     */
    private CancelToken currentCancel = null;
    private ProgressListener progressListener = null;

    private boolean offlineMode = false;

    /**
     * Overlay types that are painted separately on top of the layers
     */
    private String[] skipTypes = new String[]{
            "SHOW_SELECTION"
    };

    /**
     * offlineMode is computed once here, so later changes to the offline or import settings do not
     * affect this instance.
     */
    public RenderingManager(String groupName, MapViewport mapView, TaskModel taskModel) {
        this.groupName = groupName;
        this.mapView = mapView;
        this.taskModel = taskModel;
        Context context = mapView.getView().getContext();
        this.offlineMode = ConnectionManager.isOffline(context, groupName) || ConnectionManager.isImportEnabled(context);
    }

    /**
     * Calls to the listener are wrapped by reportProgress and setProgressVisible, so any exception
     * it throws is logged and swallowed.
     */
    public interface ProgressListener {
        void setProgress(int percent);
        void setBusy(boolean busy);
    }


    /**
     * Requires loadLayers to have run first. Hidden layers are deselected. Visible ones are
     * returned in the current priority order of layers.
     */
    private List<EditableLayerRenderer> getVisibleLayers(MapViewport mapView) {

        List<EditableLayerRenderer> result = new ArrayList<>();
        for (EditableLayerRenderer layer : layers) {
            boolean visible = layer.isVisibleIn(mapView);
            if (!visible) {
                layer.setSelected(visible);
                continue;
            }
            result.add(layer);
        }
        return result;
    }

    /**
     * Draws only overlays whose type is listed in skipTypes, so the selection ends up above
     * everything else. Returns true if any of those draw calls reported painting.
     */
    private boolean paintSelected(Canvas canvas) {
        boolean painted = false;
        for (GeometryOverlay layer : GeometryOverlay.getOverlays(groupName)) {
            if (Arrays.asList(skipTypes).contains(layer.getType())) {
                if (layer.draw(mapView, canvas)) {
                    painted = true;
                }
            }
        }
        return painted;
    }

    private boolean containsSurveyLayer(List<EditableLayerRenderer> layers) {
        for (EditableLayerRenderer layer : layers) {
            if (layer instanceof WmsLayerRenderer) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns false when import is enabled or the keep-layer-cache preference is off; the
     * preference defaults to on. Otherwise it returns true only if a WMS renderer is among the
     * layers. Example: import off, preference unset, layers [vector, WMS] gives true.
     */
    private boolean shouldReuseCache(List<EditableLayerRenderer> layers) {

        Context context = mapView.getView().getContext();

        if (ConnectionManager.isImportEnabled(context)) {
            return false;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.getBoolean(context.getString(R.string.keep_layer_cache_key), true)) {
            return false;
        }

        return containsSurveyLayer(layers);
    }

    /**
     * Creates one renderer per layerable. A null from RendererFactory is logged and skipped rather
     * than stored.
     */
    private void loadLayers() {

        if (layers == null) {
            this.layers = new ArrayList<>();

            Context context = mapView.getView().getContext();

            for (AbstractLayerableModel feature : TaskModelHelper.getAllLayerables(taskModel)) {

                EditableLayerRenderer layer = RendererFactory.createRenderer(feature, context, groupName);
                if (layer != null) {
                    layers.add(layer);
                }
                else {
                    String message = " RenderingManager RootRenderer for " +
                            feature.getClass().getSimpleName() +
                            " not available.";
                    Logger.log(Level.WARN, message);
                }
            }

            // Sorted ascending by getIntRenderPrio, so lower values are drawn first and end up
            // underneath. The sort is stable, so equal priorities keep model order.
            Collections.sort(layers, new LayerComparator());
        }
    }


    /**
     * Handles one layer per call and returns error text, or "" when there is nothing to report. In
     * queued mode it removes the head of progressive once the layer is finished, which advances
     * the caller's loop. A layer that is not ready yet is left in place, so the caller retries it.
     */
    private String paintLayer(EditableLayerRenderer layer,
                              List<EditableLayerRenderer> progressive,
                              boolean queued,
                              Collection<WmsLayerRenderer> jobs,
                              AtomicInteger runningJobs,
                              CancelToken cancel,
                              Lock mapLock,
                              RenderCallback callback,
                              Bitmap bitmap,
                              Canvas canvas
    ) throws InterruptedException {

        if (layer.hasError()) {
            if (progressive != null) {
                // An errored layer always leaves the queue, whether it is offline or not.
                progressive.remove(0);
            }
            Throwable error = layer.getError();
            // An offline layer in error is dropped from the queue without a message; another one
            // returns its error text, which render collects and reports once at the end.
            if (layer.isOffline()) {
                if (queued && layer instanceof WmsLayerRenderer) {
                    layer.setSelected(false);
                    runningJobs.decrementAndGet();
                }
            }
            else {
                // A failed queued WMS layer gives its slot back too, or the pooler waits for it.
                if (queued && layer instanceof WmsLayerRenderer) {
                    runningJobs.decrementAndGet();
                }
                String key = layer.getModel().getKey();
                String message = "\nError retrieving data for layer " +
                        layer.getModel().getName() + " (" + key + "): " + error + "\n";
                // Offline sessions get the full stack trace appended.
                if (offlineMode) {
                    message = message + ExceptionUtils.getStackTrace(error) + "\n";
                }
                return message;
            }
        }
        else if (layer.isPrepared()) {
            // A cancelled layer is only deselected and stays at the head of the queue. The
            // caller's loop checks the token and breaks.
            if (cancel != null && cancel.isCancelled()) {
                layer.setSelected(false);
            }
            else {
                // The shared canvas is drawn under the caller's mapLock. The finally block
                // releases it even when draw throws.
                mapLock.lock();
                try {
                    RenderContext ctx = new RenderContext();
                    try {
                        layer.draw(mapView, canvas, cancel, ctx);
                        // Each successful layer pushes the partly filled bitmap to the callback.
                        // With a null token no bitmap is passed at this point.
                        if (cancel != null && !cancel.isCancelled()) {
                            callback.onBitmap(bitmap);
                        }
                        // A context is stored only after a draw that did not throw, so failed
                        // layers are invisible to hit tests.
                        layerResults.put(layer, ctx);
                    }
                    catch (Throwable e) {
                        // A draw failure in queued mode also dequeues the layer and frees its WMS
                        // slot.
                        if (queued) {
                            progressive.remove(0);
                            if (layer instanceof WmsLayerRenderer) {
                                runningJobs.decrementAndGet();
                            }
                        }
                        String key = layer.getModel().getKey();
                        return "\nError painting layer " + layer.getModel().getName() +
                                " (" + key + "): " + e + "\n";
                    }

                }
                finally {
                    mapLock.unlock();
                }

                // After a successful queued draw the layer is dequeued and its WMS slot is freed.
                // With more than two WMS jobs, each WMS layer is deselected after painting.
                // Example: three WMS layers give jobs.size() of 3, so all are deselected; with two
                // they stay selected.
                if (queued) {
                    progressive.remove(0);
                    if (layer instanceof WmsLayerRenderer) {
                        if (jobs.size() > 2) {
                            layer.setSelected(false);
                        }
                        runningJobs.decrementAndGet();
                    }
                }
            }
        } else {
            // wait for results
            if (queued) {
                // Short poll. The same layer is checked again on the next loop pass.
                Thread.sleep(10);
            }
            else {
                // Only the direct offline path passes queued as false, and it prepares
                // synchronously first, so a layer there is expected to be in error or prepared
                // already.
                Logger.log(Level.WARN, "Should never reach here." +
                        " Did not retrieve data for " + layer.getModel().getName());
            }
        }
        return "";
    }

    /**
     * onBitmap can fire many times per session with the same Bitmap instance as it fills.
     * onMessage fires at most once, at the end, with all collected errors.
     */
    public interface RenderCallback {
        void onMessage(String message);
        void onBitmap(Bitmap bitmap);
    }


    /**
     * Reads the field into a local so the null check and the call use the same listener.
     */
    private void reportProgress(int percent) {
        try {
            ProgressListener listener = progressListener;
            if (listener != null) {
                listener.setProgress(percent);
            }
        }
        catch (Throwable e) {
            Logger.log("RenderingManager setting progress.");
        }
    }

    private void setProgressVisible(boolean visible) {
        try {
            ProgressListener listener = progressListener;
            if (listener != null) {
                listener.setBusy(visible);
            }
        }
        catch (Throwable e) {
            Logger.log("RenderingManager show/hide progress.");
        }
    }

    /**
     * Does nothing before the first render. Otherwise it cancels only the newest session.
     */
    public void cancel() {
        CancelToken cancel = currentCancel;
        if (cancel != null) {
            cancel.cancel();
        }
    }

    /**
     * Prepares and draws the geo-note layer synchronously on the caller's thread, with no cancel
     * token and no lock. The context is recorded for hit tests; failures are logged only.
     */
    public void paintGeoNotes(Canvas canvas) {
        ObrovexLayer renderer = ObrovexLayer.getInstance(mapView.getView().getContext());
        if (!renderer.isVisibleIn(mapView)) {
            return;
        }
        RenderContext ctx = new RenderContext();
        try {
            renderer.prepare(mapView, null);
            renderer.draw(mapView, canvas, null, ctx);
            layerResults.put(renderer, ctx);
        }
        catch (Exception e) {
            Logger.log("could not retrieve and paint geonotes " + e.getLocalizedMessage());
        }

    }

    /**
     * Counterpart of paintSelected: it draws every group overlay except the skipTypes ones, in
     * list order.
     */
    public void paintStyledLayers(Canvas canvas) {
        for (GeometryOverlay layer : GeometryOverlay.getOverlays(groupName)) {
            if (Arrays.asList(skipTypes).contains(layer.getType())) {
                continue;
            }
            layer.draw(mapView, canvas);
        }
    }

    /**
     * Visibility is always checked on SurveyRenderer, but the flag chooses which renderer draws.
     * render passes false, so SurveySync paints and its context is stored.
     */
    public void paintSurveyData(Canvas canvas, CancelToken cancel, boolean renderer) {

        SurveyRenderer surveyRenderer = SurveyRenderer.getInstance(mapView.getView().getContext());
        if (!surveyRenderer.isVisibleIn(mapView)) {
            return;
        }

        try {
            if (renderer) {
                RenderContext ctx = new RenderContext();
                surveyRenderer.prepare(mapView, cancel);
                surveyRenderer.draw(mapView, canvas, cancel, ctx);
                layerResults.put(surveyRenderer, ctx);
            }
            else {
                RenderContext ctx = new RenderContext();
                SurveySync sync = SurveySync.getInstance(mapView.getView().getContext());
                sync.prepare(mapView, cancel);
                sync.draw(mapView, canvas, cancel, ctx);
                layerResults.put(sync, ctx);

            }
        }
        catch (Exception e) {
            Logger.log("could not retrieve and paint survey data: " + e.getLocalizedMessage());
        }
    }

    /**
     * Looks up an overlay by type string; a match gets the new stroke paint and is returned. For a
     * null type no match is found in the loop, so the method returns null. Otherwise the overlay
     * subclass follows the type, and the new overlay is added to the group list so later paints
     * include it.
     */
    public GeometryOverlay getOrCreateLayer(String type, Paint color) {
        List<GeometryOverlay> layers = GeometryOverlay.getOverlays(groupName);
        for (GeometryOverlay layer : layers) {
            if (layer.getType().toString().equals(type)) {
                layer.setStrokePaint(color);
                return layer;
            }
        }
        if (type == null) {
            return null;
        }
        GeometryOverlay layer;
        switch (type) {
            case "TELTANEX_POINTS":
            case "TELTANEX_AXIS":
                layer = new ArrowLayer(type);
                break;
            case "TRACK_LINES":
                layer = new NavigationTrackLayer(type);
                break;
            default:
                layer = new GeometryOverlay(type);
                break;
        }
        layer.setStrokePaint(color);
        layers.add(layer);
        return layer;
    }

    /**
     * The task skips all work if the session was cancelled before it started. Otherwise it
     * releases old data and prepares again. Any Throwable is stored with setError, so paintLayer
     * reports it instead of the worker thread dying.
     */
    Runnable createLayerTask(final EditableLayerRenderer layer, final CancelToken cancel, final MapViewport mapView) {

        return new Runnable() {
            @Override
            public void run() {
                if (cancel != null && cancel.isCancelled()) {
                    return;
                }
                try {
                    layer.release();
                    layer.prepare(mapView, cancel);
                }
                catch (Throwable e) {
                    layer.setError(e);
                }
            }
        };
    }

    /**
     * Results are keyed by each layer's session, and the LinkedHashMap keeps top-to-bottom order.
     * Layers with no stored RenderContext, meaning not drawn since the last clear, are skipped.
     */
    public Map<Object, List<Feature>> findFeaturesByGeometry(org.locationtech.jts.geom.Geometry geometry) {
        Map<Object, List<Feature>> result = new LinkedHashMap<>();
        List<EditableLayerRenderer> layers = getVisibleLayers(mapView);
        Context context = mapView.getView().getContext();

        EditableLayerRenderer obrovexRenderer = ObrovexLayer.getInstance(context);
        boolean obrovexVisible = obrovexRenderer.isVisibleIn(mapView);
        if (obrovexVisible) {
            ((List) layers).add(obrovexRenderer);
        }
        EditableLayerRenderer surveyRenderer = SurveyRenderer.getInstance(context);
        boolean surveyVisible = surveyRenderer.isVisibleIn(mapView);
        if (surveyVisible) {
            // SurveySync is added before SurveyRenderer, so after the reverse SurveyRenderer is
            // checked first, then SurveySync, then geo-notes, then layers from highest priority
            // down.
            layers.add(SurveySync.getInstance(context));
            ((List) layers).add(surveyRenderer);
        }

        Collections.reverse(layers);

        // The envelope is only a coarse filter for queryFeatures. Exact intersection is tested
        // below.
        Envelope env = geometry.getEnvelopeInternal();

        for (EditableLayerRenderer layer : layers) {

            RenderContext ctx = layerResults.get(layer);

            if (ctx == null) {
                continue;
            }

            Geometry current = null;
            try {
                Set<Feature> features = new HashSet<>();
                for (Object[] object : ctx.queryFeatures(env)) {
                    // Each entry holds the drawn geometries at index 0 and the feature at index 1.
                    // A null array falls back to the feature's own geometry.
                    Feature candidate = (Feature) object[1];
                    Geometry[] geometries = (Geometry[]) object[0];
                    if (geometries == null) {
                        geometries = new Geometry[1];
                        geometries[0] = candidate.getGeometry();
                    }

                    for (Geometry g : geometries) {
                        current = g;
                        if (g != null && g.intersects(geometry)) {
                            features.add(candidate);
                            // The first intersecting geometry is enough. The Set also collapses a
                            // feature that is returned several times.
                            break;
                        }
                    }
                }
                if (!features.isEmpty()) {
                    // If two layers share a session object, the one later in this order replaces
                    // the earlier entry.
                    result.put(layer.getSession(), new ArrayList<>(features));
                }
            }
            catch (Throwable e) {
                Logger.log("could not determine intersection for layer " + layer.getModel().getName() + " (" + layer.getModel().getKey() + ")");
                Logger.log(Level.WARN, " exception message: " + e.getLocalizedMessage());
                Logger.log(Level.INFO, " current geometry " + current);
            }
        }

        return result;
    }

    /**
     * Flattens the per-layer lists in top-to-bottom order. A feature found in two layers appears
     * twice.
     */
    public List<Feature> findFeatures(Geometry geometry) {
        Collection<List<Feature>> features = findFeaturesByGeometry(geometry).values();
        List<Feature> result = new ArrayList<>();
        for (List<Feature> list : features) {
            if (list != null && list.size() > 0) {
                result.addAll(list);
            }
        }
        return result;
    }

    /**
     * Clears each overlay's contents and then empties the group list, so getOrCreateLayer builds
     * new overlays afterwards.
     */
    public void clearLayers() {
        List<GeometryOverlay> layers = GeometryOverlay.getOverlays(groupName);
        for (GeometryOverlay overlay : layers) {
            overlay.clear();
        }
        layers.clear();
    }

    /**
     * Returns true only if the overlay was in the group list. Its contents are left as they are.
     */
    public boolean removeLayer(GeometryOverlay overlay) {
        List<GeometryOverlay> layers = GeometryOverlay.getOverlays(groupName);
        return layers.remove(overlay);
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Ascending by render priority, which draws the lowest value first.
     */
    private class LayerComparator implements Comparator<EditableLayerRenderer> {

        @Override
        public int compare(EditableLayerRenderer o1, EditableLayerRenderer o2) {
            return Integer.compare(o1.getModel().getIntRenderPrio(), o2.getModel().getIntRenderPrio());
        }
    }

    private class CancelFlag implements CancelToken {

        /**
         * volatile so that a cancel() from another thread is seen by worker, pooler and render
         * threads.
         */
        private volatile boolean cancelled = false;

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            this.cancelled = true;
        }
    }

    public void render(final Lock mapLock, final RenderCallback callback) throws LayerException {

        // With a zero-sized view nothing is drawn and no callback fires.
        if (mapView.getView().getWidth() < 1 || mapView.getView().getHeight() < 1) {
            return;
        }
        loadLayers();
        final CancelToken cancel = new CancelFlag();

        // cancel the previous rendering session
        synchronized (this) {
            if (currentCancel != null) {
                currentCancel.cancel();
            }
            currentCancel = cancel;
        }

        // The previous session was cancelled before this wait, so it stops early and releases the
        // lock.
        renderLock.lock();

        StringBuilder message = new StringBuilder();
        try {

            reportProgress(0);
            setProgressVisible(true);

            // A fresh list that paintLayer consumes from the front in the queued path.
            List<EditableLayerRenderer> progressive = getVisibleLayers(mapView);

            Bitmap.Config config = AppConstants.BITMAP_CONFIG;
            final Bitmap bitmap = Bitmap.createBitmap(
                    mapView.getView().getWidth(),
                    mapView.getView().getHeight(),
                    config
            );

            final Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(mapView.getView().getResources().getColor(R.color.map_background));

            // With nothing visible only the background is delivered. The finally block still hides
            // the busy state, updates the scale text and unlocks.
            if (progressive.isEmpty() && !SurveyRenderer.getInstance(mapView.getView().getContext()).isVisibleIn(mapView)) {
                callback.onBitmap(bitmap);
                return;
            }

            // Kept disabled during the layer phase, then re-enabled before the survey paint and
            // again in finally.
            SurveyRenderer.getInstance(mapView.getView().getContext()).setEnabled(false);

            boolean reuseCache = shouldReuseCache(progressive);

            // Offline sessions drop local photos, and they drop stored hit-test contexts unless
            // cached results are reused.
            if (offlineMode) {
                UploadResults.clearLocalPhotos(mapView.getView().getContext(), groupName);
                // clear cache only
                if (!reuseCache) {
                    layerResults.clear();
                }
            }

            ExecutorService pool = Executors.newFixedThreadPool(8);

            final Collection<WmsLayerRenderer> jobs = new ArrayList<WmsLayerRenderer>(4);

            // Routing: WMS layers go to jobs when online or when reusing cache. Other online
            // layers go to the pool. Everything else is prepared right here and painted at once
            // unless reuseCache holds. Example: offline with reuseCache, a vector layer is
            // prepared here but painted later in the queued loop.
            for (EditableLayerRenderer layer : progressive) {
                // Every visible layer is marked selected, even after cancellation. The queued loop
                // and paintLayer deselect as needed.
                layer.setSelected(true);
                if (cancel.isCancelled()) {
                    continue;
                }
                if (layer instanceof WmsLayerRenderer && (!offlineMode || reuseCache)) {
                    jobs.add((WmsLayerRenderer) layer);
                }
                else if (!offlineMode) {
                    pool.submit(createLayerTask(layer, cancel, mapView));
                }
                else {
                    layer.release();
                    try {
                        layer.prepare(mapView, cancel);
                    }
                    catch (Throwable e) {
                        layer.setError(e);
                    }
                    // paint directly unless cached results are kept
                    if (!reuseCache) {
                        if (cancel.isCancelled()) {
                            layer.setSelected(false);
                            // Leaves the remaining layers unprepared.
                            break;
                        }
                        message.append(paintLayer(layer, null, false, null, null,
                                cancel, mapLock, callback, bitmap, canvas));
                    }
                }
            }

            // Accepts no new tasks, but those already submitted keep running until
            // awaitTermination below.
            pool.shutdown();

            // Runs whenever layers were not already painted directly in the loop above.
            if (!offlineMode || reuseCache) {
                // number of running background jobs
                final AtomicInteger running = new AtomicInteger(0);

                // Starts one new thread per WMS job and waits while two or more are outstanding. A
                // slot is freed only when paintLayer finishes or fails that layer, not when
                // preparation ends. On cancel the remaining jobs are never started.
                Thread pooler = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (WmsLayerRenderer layer2 : jobs) {
                            Runnable task = createLayerTask(layer2, cancel, mapView);
                            while (running.get() > 1) {
                                if (cancel.isCancelled()) {
                                    return;
                                }
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e){
                                    // ignore
                                }
                            }
                            running.incrementAndGet();
                            if (cancel.isCancelled()) {
                                // cancel cache queue building early
                                return;
                            }
                            new Thread(task).start();
                        }
                    }
                });

                pooler.start();

                // Contexts stored before this point are dropped, so hit tests reflect only layers
                // drawn from here on.
                layerResults.clear();

                // wait for available data layers
                while (progressive.size() > 0) {
                    // Layers are painted strictly in priority order. Example: if the head layer is
                    // slow and the next is ready, paintLayer keeps sleeping 10 ms on the head
                    // until it is prepared or fails.
                    EditableLayerRenderer layer = progressive.get(0);
                    if (cancel.isCancelled()) {
                        // Only the head layer is deselected; the rest of the queue keeps its
                        // selected flag.
                        layer.setSelected(false);
                        break;
                    }
                    message.append(paintLayer(layer, progressive, true, jobs, running, cancel, mapLock, callback, bitmap, canvas));
                }
            }

            // The final composite is made under mapLock: survey data, then selection overlays,
            // then one last bitmap callback.
            if (!cancel.isCancelled()) {
                try {
                    mapLock.lock();
                    SurveyRenderer.getInstance(mapView.getView().getContext()).setEnabled(true);
                    paintSurveyData(canvas, cancel, false);

                    paintSelected(canvas);
                    callback.onBitmap(bitmap);
                } catch (Exception e) {
                    Logger.log("error painting survey data: " + e.getMessage());
                } finally {
                    mapLock.unlock();
                }
            }

            // With Long.MAX_VALUE there is in effect no timeout. An interrupt here becomes a
            // LayerException.
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);

        }
        catch (InterruptedException e) {
            throw new LayerException(e.getMessage(), e);
        }
        finally {
            // Runs on every exit, including the empty early return. renderLock is released last,
            // so a waiting render starts only after messages have been reported.
            SurveyRenderer.getInstance(mapView.getView().getContext()).setEnabled(true);
            setProgressVisible(false);

            if (!cancel.isCancelled()) {
                // Requires the view's context to be an Activity that also implements
                // MapActivityHost; otherwise the casts throw.
                final Activity activity = (Activity) mapView.getView().getContext();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView mapInfo = ((MapActivityHost) activity).getMapInfo();
                        if (mapInfo != null) {
                            mapInfo.setText(mapView.formatScale(groupName));
                        }
                    }
                });
            }
            // All collected error texts are logged and reported once, even when the session was
            // cancelled.
            if (message.length() > 0) {
                Logger.log(message.toString());
                callback.onMessage(message.toString());
            }
            renderLock.unlock();
        }
    }


}
