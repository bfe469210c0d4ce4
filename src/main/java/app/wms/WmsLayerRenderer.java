/*
 * Renders one map layer from a WMS server: prepare fetches an image sized to the map rectangle for
 * the viewport envelope into the shared bitmap field, and draw later stretches that bitmap over
 * the whole view with the style's alpha. Between calls, the bitmap, lastEnvelope, style and client
 * fields carry state, so prepare must run before draw has anything to paint. Cancellation,
 * deselection, import mode and disabled offline caching all clear the bitmap, and the next prepare
 * then fetches again.
 */
package app.wms;

import de.garverex.android.map.R;
import logging.Logger;

import app.util.ConnectionManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import app.render.BaseLayer;
import app.render.MapViewport;

import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.style.ColorModel;
import de.garverex.riwajump.model.style.WMSStyleModel;

import app.wms2.WmsBounds;
import app.wms2.WmsClient;
import app.wms2.WmsClient2;

import app.net.status.SessionClient;

import org.tinylog.Level;

import app.selection.RenderContext;

import app.view.ViewUtils;

import app.layer.LayerException;

import app.task2.CancelToken;

import org.locationtech.jts.geom.Envelope;

public class WmsLayerRenderer extends BaseLayer {

    /**
     * Last fetched image; null means draw paints nothing.
     */
    public Bitmap bitmap = null;
    private String layerName;
    private WMSStyleModel style = null;
    private WmsClient2 wmsService = null;
    private Paint paint = new Paint();
    /**
     * Envelope of the last fetch that was not cancelled; a repeat fetch is skipped only while this
     * matches and the bitmap is still present.
     */
    private Envelope lastEnvelope = null;
    private boolean networkAvailable = true;

    public WmsLayerRenderer(AbstractLayerableModel layerModel, Context context, String name) {
        super(layerModel, context);
        this.layerName = name;

    }

    /**
     * Edits the bitmap in place and skips immutable bitmaps; the whole image is copied into one
     * int array of width times height.
     */
    private void applyClearColor(Bitmap bitmap, ColorModel clearColor, CancelToken cancelToken) {
        if (clearColor == null || bitmap == null) {
            return;
        }
        if (!bitmap.isMutable()) {
            return;
        }
        // Color.rgb yields an opaque colour, so each pixel's alpha is forced to 0xFF before the
        // compare; e.g. white clear colour 0xFFFFFFFF matches pixel 0x80FFFFFF, which becomes
        // 0x00FFFFFF.
        int transparentColor = Color.rgb(clearColor.getRed(), clearColor.getGreen(), clearColor.getBlue());
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            // Checked once per row; returning here leaves the bitmap unchanged because setPixels
            // has not run yet.
            if (cancelToken != null && cancelToken.isCancelled()) {
                // Prüfe Abbruch
                return;
            }
            int rowOffset = y * w;

            for (int x = 0; x < w; x++) {
                int idx = rowOffset + x;
                int pixelColor = pixels[idx] | 0xFF000000;
                if (pixelColor == transparentColor) {
                    pixels[idx] &= 0x00FFFFFF; // setze Alpha 0, RGB bleibt
                }
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }


    @Override
    public boolean isOffline() {
        boolean offline = ConnectionManager.isMode(context, layerName, ConnectionManager.ConnectionMode.OFFLINE);
        return offline;
    }


    @Override
    public void draw(MapViewport viewport, Canvas canvas, CancelToken cancelToken, RenderContext renderContext) {
        // Both the style and the bitmap come from an earlier prepare.
        if (style == null || !style.isEnabled()) {
            return;
        }
        if (this.bitmap == null) {
            return;
        }
        if (cancelToken != null && cancelToken.isCancelled()) {
            // Dropping the bitmap makes the next prepare fetch again even for the same envelope.
            this.bitmap = null;
            return;
        }
        long dt = System.currentTimeMillis();
        Rect rect = new Rect(0, 0, viewport.getView().getWidth(), viewport.getView().getHeight());
        int alpha = style.getAlpha();
        paint.setAlpha(alpha);
        // Runs on every draw over the same bitmap; pixels already cleared stay cleared, since only
        // alpha is zeroed.
        if (style.isUseClearColor()) {
            applyClearColor(this.bitmap, style.getClearColor(), cancelToken);
        }
        if (cancelToken != null && cancelToken.isCancelled()) {
            this.bitmap = null;
            return;
        }

        canvas.drawBitmap(this.bitmap, null, rect, paint);
        Logger.log(Level.TRACE, "WMSLayerRenderer painted wms layer (key) " + layerModel.getKey() + (System.currentTimeMillis() - dt));
    }


    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // A deselected layer frees its image, so selecting it again needs a new fetch.
        if (!selected) {
            this.bitmap = null;
        }
    }

    @Override
    public void prepare(MapViewport viewport, CancelToken cancelToken) throws LayerException {
        long dt = System.currentTimeMillis();
        // stays true unless loading was cancelled
        boolean completed = true;
        try {
            // In import mode no image is fetched, and ready still ends up true.
            if (ConnectionManager.isImportEnabled(context)) {
                this.bitmap = null;
                return;
            }
            if (ConnectionManager.isOffline(context, layerName)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // With the cache setting off while offline, the layer shows nothing; the setting
                // defaults to on.
                if (!preferences.getBoolean(context.getString(R.string.settings__wms__cache_style_onoff), true)) {
                    this.bitmap = null;
                    return;
                }
            }

            Envelope envelope = viewport.getEnvelope();
            // equals returns false while lastEnvelope is still null, so the first call always
            // fetches.
            if (envelope.equals(lastEnvelope) && this.bitmap != null) {
                return;
            }
            // Cleared before fetching so a failed or cancelled request leaves no outdated image.
            this.bitmap = null;

            networkAvailable = SessionClient.isNetworkAvailable(context);
            if (!networkAvailable) {
                // Caught below and wrapped in LayerException like any other failure.
                throw new Exception("no network available!");
            }
            WMSStyleModel style = (WMSStyleModel) getStyleCollection(viewport).getStyle(WMSStyleModel.class);
            // Compared by reference; a new client with server address, version and login is built
            // only when a different style object appears.
            if (this.style != style) {
                this.style = style;
                this.wmsService = new WmsClient2(this.style.getServerURL(), this.style.getVersion(), context);
                this.wmsService.setNeedsLogin(this.style.isServerNeedsLogin());
                this.wmsService.setLoginName(this.style.getServerLoginName());
                this.wmsService.setLoginPassword(this.style.getServerLoginPwd());
            }

            if (cancelToken != null && cancelToken.isCancelled()) {
                // Cancellation is the only case that leaves ready false.
                completed = false;
                return;
            }
            // With a disabled style the bitmap stays null and lastEnvelope keeps its old value.
            if (this.style != null && this.style.isEnabled()) {
                Logger.log(Level.INFO, "WMSLayerRenderer start retrieveData wms layer (key) " + layerModel.getKey());
                WmsClient wmsClient = new WmsClient(this.wmsService);
                wmsClient.setFormat(this.style.getFormat());
                wmsClient.setLayers(this.style.getVisibleLayerNames());
                RectF mapView = ViewUtils.getMapRect(context, viewport);
                // The pixel size is the map rectangle truncated to whole numbers, e.g. 1080.6
                // becomes 1080.
                wmsClient.setSize((int) mapView.width(), (int) mapView.height());
                wmsClient.setTransparent(true);
                // Bounds are sent as minX, minY, maxX, maxY in the style's SRS.
                WmsBounds wmsBounds = new WmsBounds(
                        this.style.getSRS(),
                        envelope.getMinX(),
                        envelope.getMinY(),
                        envelope.getMaxX(),
                        envelope.getMaxY());
                wmsClient.setBbox(wmsBounds);
                this.bitmap = wmsClient.fetchImage(context,cancelToken);
                // A null image without cancellation still counts as completed and records the
                // envelope, but the null bitmap makes the next prepare fetch again.
                if (this.bitmap == null && (cancelToken != null && cancelToken.isCancelled())) {
                    completed = false;
                    return;
                }
                lastEnvelope = envelope;
            }
        } catch (Exception e) {
            // Failures are logged as warnings instead of errors while the layer is offline.
            Logger.log(isOffline() ? Level.WARN : Level.ERROR , "WMSLayerRenderer retrieveData layer (key) " + layerModel.getKey() + " " + e.getMessage());
            throw new LayerException(e);
        } finally {
            // Runs on every exit path, including exceptions and early returns, so ready always
            // reflects this call.
            this.ready = completed;
            Logger.log(Level.INFO, "WMSLayerRenderer finally retrieveData wms layer (key) " + layerModel.getKey() + (System.currentTimeMillis() - dt));
        }
    }
}
