package de.garverex.android.map.ui;

import de.garverex.android.map.R;
import app.renbenor.MeasureFormatter;
import app.util.AttributeMap;
import app.util.AttributeRegistry;
import app.util.ModelLoader;
import app.render.MapViewport;
import app.render.RenderingManager;
import app.render.ScaleUtils;
import overlay.GeometryOverlay;

import app.layer.LayerException;
import logging.Logger;

import app.map.gesture.MapGestureHandler;
import y4.DefaultGestureDetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.preference.PreferenceManager;

import de.garverex.riwajump.model.TaskModel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * Der View des Kartenframework, der die gesamte Darstellung übernimmt.
 */
public class MapView extends View {
    /**
     * Aktuelle Sicht auf die Karte
     */
    private MapViewport viewport = null;

    /**
     * Renderer für den Kartenbestandteil
     */
    private RenderingManager renderingManager = null;

    /**
     * Zielbereich, in den die Kartengrafik gezeichnet wird
     */
    private Rect viewBounds = new Rect();

    /**
     * Aktuelle Grafik des View. Wird gecached.
     */
    private Bitmap mapImage = null;

    /**
     * Aktuelle Aufgabe, die auf der Karte bearbeitet wird
     */
    private TaskModel task = null;

    /**
     * Timer, der asynchrone Repaints auslöst.
     */
    private Timer repaintTimer = new Timer(true);

    /**
     * The pending delayed repaint; scheduleRepaint cancels it so rapid calls collapse into one.
     */
    private TimerTask repaintTask = null;

    /**
     * Gesture Detector für diesen View. Der Zugriff erfolgt über {@link MapView#getGestureDetector()}.
     */
    private MapGestureHandler gestureDetector = null;

    /**
     * Paint-Engine für den Transform von der Karte in diesen View
     */
    private MapViewRenderer renderViewport = null;

    /**
     * Lock für das Bitmap, in das eigentlich gezeichnet wir
     */
    private Lock bitmapLock = new ReentrantLock();

    private String errors = "";
    private boolean errorsChanged = false;

    private boolean markGeomOnZoom = false;

    private Paint highlightPaint;

    private boolean useGestureTitle = true;

    private boolean longHighlight;

    private String appId;

    private volatile boolean busy = false;

    /**
     * Konstruktor, der das Element für Einsatz bei Layout-Zeit vorbereitet.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        SharedPreferences shared =
                PreferenceManager.getDefaultSharedPreferences(context);

        longHighlight = shared.getBoolean(context.getString(R.string.map_long_highlight), false);

        // The context must be a MapActivityHost, or this cast throws while the layout inflates.
        appId = ((MapActivityHost) context).getAppId();

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ScaleUtils.loadDensity(context);

        task = ModelLoader.getCachedTask(appId);

        viewport = new MapViewport(this, appId);
        // A placeholder scale of 1000 centred at (0, 0) until a real view is set.
        viewport.setScaleAndCentre(1000, new Coordinate(0, 0));

        viewport.addListener((viewport1, geom) -> highlightSearchResult(viewport1, geom));

        renderingManager = new RenderingManager(appId, viewport, task);

        renderViewport = new MapViewRenderer(this);

        setGestureDetector(new DefaultGestureDetector(context));
    }

    /**
     * Called as a viewport listener. With markGeomOnZoom set, it highlights geom once, buffered by
     * 3 map units, then blinks it with Thread.sleep on the calling thread. The flag is reset
     * first, so later viewport events only repaint.
     */
    private void highlightSearchResult(MapViewport viewport, Geometry geom) {
        try {
            if (geom != null && !geom.isEmpty() && markGeomOnZoom) {
                markGeomOnZoom = false;

                if (highlightPaint == null) {
                    highlightPaint = new Paint();
                    highlightPaint.setStyle(Paint.Style.STROKE);

                    highlightPaint.setStrokeWidth(8);
                    highlightPaint.setColor(Color.RED);

                    highlightPaint.setAlpha(127);
                }

                GeometryOverlay layer = getRenderingManager().getOrCreateLayer("SEARCH_RESULT", highlightPaint);

                try {
                    Geometry buffer = geom.buffer(3);
                    Coordinate[] coordinates = buffer.getCoordinates();
                    layer.setCoordinates(coordinates);
                    repaint();

                    // The loop runs iterations + 1 times, 500 ms each: 3 toggles (1.5 s, ending
                    // hidden) by default, or 4 (2 s, ending visible) with long highlight.
                    int iterations = longHighlight ? 3 : 2;

                    for (int i = 0; i <= iterations; i++) {
                        Thread.sleep(500);

                        if (i % 2 == 0) {
                            layer.clear();
                        } else {
                            layer.setCoordinates(coordinates);
                        }

                        postInvalidate();
                    }
                } catch (Exception e) {
                    Logger.log("error highlighting search result " + e.getMessage());
                }
            } else {
                repaint();
            }
        } catch (LayerException e) {
            Logger.log("Error at repainting in viewport event " + e.getMessage());
        }
    }

    public void bindZoomControls(ZoomControls controls) {
        // Each click updates the cached scale text at once, then scales the rendered view by 1.1
        // around the centre on a separate thread.
        controls.setZoomSpeed(50);

        controls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomStep(true);

                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        float oldZoom = getRenderViewport().getZoom();

                        getRenderViewport().setZoomAndOffset(oldZoom * 1.1f, getWidth() / 2.0f, getHeight() / 2.0f);

                        getRenderViewport().scheduleRepaint();
                    }
                };

                new Thread(r).start();
            }
        });

        controls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomStep(false);

                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        float oldZoom = getRenderViewport().getZoom();

                        getRenderViewport().setZoomAndOffset(oldZoom / 1.1f, getWidth() / 2.0f, getHeight() / 2.0f);

                        getRenderViewport().scheduleRepaint();
                    }
                };

                new Thread(r).start();
            }
        });
    }

    private void zoomStep(boolean in) {
        MapActivityHost activity = (MapActivityHost) getContext();
        String appId = activity.getAppId();
        TextView mapInfo = activity.getMapInfo();

        // The float 1.1f widens to about 1.10000002; the cached scale is divided by it for zoom in
        // and multiplied for zoom out. Example: 1000 gives about 909.09 when zooming in.
        double factor = 1.1f;
        double scale = MeasureFormatter.getCachedScale(appId) / factor;

        if (!in) {
            scale = MeasureFormatter.getCachedScale(appId) * factor;
        }

        // Scales below 1 clear the label and leave the cached scale as it was.
        if (scale >= 1) {
            mapInfo.setText(MeasureFormatter.cacheScale(appId, scale));
        } else {
            mapInfo.setText("");
        }
    }

    /**
     * Prüft, ob der gesuchte Gesture-Typ, der diesem View zugeordnet ist.
     *
     * @param type Gesuchter Typ
     * @return True, wenn der Gesture Detector genau diesen Typ hat.
     */
    /**
     * True while a render started by {@link #repaintWith} runs.
     */
    public boolean isBusy() {
        return busy;
    }

    public boolean isGestureType(Class<? extends MapGestureHandler> type) {
        if (gestureDetector == null) {
            return false;
        }

        // Exact class match, so subclasses of the given type return false.
        return gestureDetector.getClass() == type;
    }

    protected boolean isDefaultGesture() {
        return isGestureType(DefaultGestureDetector.class);
    }

    /**
     * Holt den Gesture Detector
     *
     * @return GestureDetector für den Kartenview.
     */
    public MapGestureHandler getGestureDetector() {
        return gestureDetector;
    }

    /**
     * Holt den RenderViewport
     *
     * @return RenderViewport erzeugt bei Konstruktion dieses Elements.
     */
    public MapViewRenderer getRenderViewport() {
        return renderViewport;
    }

    /**
     * Holt den RenderingManager
     *
     * @return RenderingManager erzeugt bei Konstruktion dieses Elements.
     */
    public RenderingManager getRenderingManager() {
        return renderingManager;
    }

    /**
     * Holt die Task für diese Karte.
     *
     * @return TaskModel, die bei der Konstruktion dieses Elements geladen wurde.
     */
    public TaskModel getTask() {
        return task;
    }

    /**
     * Holt die aktuelle Rendering-Sicht auf die Karte in Bezug auf gezoomte Koordinaten.
     *
     * @return Viewport für die Map.
     */
    public MapViewport getViewport() {
        return viewport;
    }

    /**
     * Prompts a re-paint of all relevant areas of the map.
     */
    public void repaint() throws LayerException {
        RenderingManager.RenderCallback callback =
                new RenderingManager.RenderCallback() {
                    @Override
                    public void onMessage(String message) {
                        setErrors(message);
                    }

                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        setMapImage(bitmap);
                    }
                };

        repaintWith(callback);
    }

    /**
     * Prompts a re-paint of all relevant areas of the map and uses the passed in callback
     * to inform the UI thread.
     *
     * @param callback Callback, das die grafischen Ergebnisse verarbeitet.
     * @see RenderingManager#render(Lock, RenderingManager.RenderCallback)
     */
    public void repaintWith(RenderingManager.RenderCallback callback) throws LayerException {
        busy = true;
        try {
            renderingManager.render(bitmapLock, callback);
        } finally {
            busy = false;
        }
    }

    /**
     * Zeichnet den Kartenbereich asynchron neu. Löst eine Verzögerung von 100ms aus.
     */
    public void scheduleRepaint() {
        // Cancels and purges the pending task so that only the latest request runs, 100 ms after
        // the last call.
        if (repaintTask != null) {
            repaintTask.cancel();
        }

        repaintTimer.purge();

        repaintTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    repaint();
                } catch (Throwable t) {
                    Logger.log("repaint delayed " + t.getMessage());
                }
            }
        };

        repaintTimer.schedule(repaintTask, 100);
    }

    /**
     * Schaltet die GEstenanzeige im Title der Activity an/aus
     *
     * @param enabled True, für die Anzeige.
     */
    public void setGestureTitleEnabled(boolean enabled) {
        useGestureTitle = enabled;
    }

    /**
     * Entfernt das Element von der UI und schließt den Gesture Detector.
     *
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        if (gestureDetector instanceof DefaultGestureDetector) {
            ((DefaultGestureDetector) gestureDetector).release();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Löst die grafische Aufbereitung des Elements aus
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        renderViewport.drawCrosshair(canvas);

        // This fills the whole canvas white, covering the crosshair just drawn; the crosshair is
        // drawn again after the map only when an image exists.
        canvas.drawColor(Color.WHITE);

        if (mapImage != null) {
            canvas.save();

            viewBounds.set(0, 0, mapImage.getWidth(), mapImage.getHeight());
            renderViewport.applyViewportTransform(canvas);
            renderViewport.drawGrid(canvas);

            // The render thread writes the bitmap under the same lock, so the bitmap and the
            // overlays are drawn from a state it is not changing.
            bitmapLock.lock();

            try {
                canvas.drawBitmap(mapImage, null, viewBounds, null);
                renderingManager.paintGeoNotes(canvas);
                renderingManager.paintSurveyData(canvas, null, true);
                renderingManager.paintStyledLayers(canvas);
            } finally {
                bitmapLock.unlock();
            }

            canvas.restore();

            renderViewport.drawCrosshair(canvas);
        }

        if (gestureDetector != null) {
            gestureDetector.onDraw(canvas);
        }
    }

    /**
     * Sorgt für ein initiales Rendering des Views, wenn der Board noch keine Geometrie
     * und keinen Maßstab hat.
     *
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        AttributeMap attributes = AttributeRegistry.getOrCreate(appId);

        Geometry boardGeom = (Geometry) attributes.getOrPutAttribute("de.garverex.board.geometry", null);
        int scaleForPrint = attributes.getOrPutInt("de.garverex.board.scale", -1);

        // Repaints only when neither a board geometry nor a print scale (a negative value means
        // none) is stored for this app.
        if (boardGeom == null && scaleForPrint < 0) {
            scheduleRepaint();
        }
    }

    /**
     * Verarbeitet das Ereignis des Auslösens einer Geste auf dem View. Die Verarbeitung übernimmt
     * dann der Gesturedetector, der zur Laufzeit der Activity aktiv ist.
     *
     * @see View#onTouchEvent(MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (gestureDetector != null) {
                gestureDetector.dispatchTouch(event);
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Logger.log("error gesture detector onTouchEvent " + t.getMessage());
            return false;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public void setErrors(String errors) {
        // An alert is shown only for a non-empty message that differs from the last one; an empty
        // message or null clears the field without a dialog.
        errorsChanged = errors == null || errors.length() == 0 ? false : !errors.equals(this.errors);

        this.errors = errors;

        if (errorsChanged) {
            Activity ownerActivity = (Activity) getContext();

            if (ownerActivity != null && !ownerActivity.isFinishing()) {
                ownerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, because the activity may have started
                        // finishing while the call was queued.
                        Activity ownerActivity = (Activity) getContext();

                        if (ownerActivity != null && !ownerActivity.isFinishing()) {
                            AlertDialog.Builder alert =
                                    new AlertDialog.Builder(ownerActivity);

                            alert.setTitle(R.string.tasks_loader_title);
                            alert.setMessage(MapView.this.errors);
                            alert.setNeutralButton(R.string.dialog_close, null);
                            alert.create().show();
                        }
                    }
                });
            }
        }
    }

    /**
     * gestureDetector must not be null when the context is a MapActivityHost and the title is
     * enabled, because its title resource is read.
     */
    public void setGestureDetector(MapGestureHandler gestureDetector) {
        this.gestureDetector = gestureDetector;

        if (getContext() instanceof MapActivityHost) {
            if (useGestureTitle) {
                ((MapActivityHost) getContext()).setTitle(gestureDetector.getHintResId());
            } else {
                ((MapActivityHost) getContext()).setTitle(0);
            }
        }
    }

    public void setMapImage(Bitmap mapImage) {
        this.mapImage = mapImage;
        postInvalidate();
    }

    public void setMarkGeomOnZoom(boolean markGeomOnZoom) {
        this.markGeomOnZoom = markGeomOnZoom;
    }
}
