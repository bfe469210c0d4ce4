package app.wms;

import geom.AffineTransform;
import geo.CoordinateMath;
import geom.TransformException;

import logging.Logger;

import app.dataimport.WmtsTileCache;

import app.util.ConnectionManager;
import app.util.TaskModelHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.preference.PreferenceManager;

import app.render.BaseLayer;
import app.render.MapViewport;
import app.render.ScaleUtils;

import de.garverex.android.map.rendering.raster.ows.wmts.Layer;
import de.garverex.android.map.rendering.raster.ows.wmts.TileMatrix;
import de.garverex.android.map.rendering.raster.ows.wmts.TileMatrixSet;
import de.garverex.android.map.rendering.raster.ows.wmts.TileMatrixLimits;
import de.garverex.android.map.rendering.raster.ows.wmts.WmtsSource;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.style.ColorModel;
import de.garverex.riwajump.model.style.WMTSStyleModel;

import geo.crs.Crs;
import geo.crs.CrsRegistry;
import geo.crs.CrsTransformer;

import app.net.status.SessionClient;

import app.selection.RenderContext;

import app.layer.LayerException;

import org.tinylog.Level;

import app.task2.CancelToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

public class WmtsLayerRenderer extends BaseLayer {

    /**
     * Cached region highlight color.
     */
    private final static int highlightColor = Color.rgb(255, 77, 148);

    /**
     * WMTS Client.
     */
    private WmtsSource wmtsClient;

    /**
     * WMTS Layer bitmap.
     */
    private Bitmap bitmap;

    /**
     * WMTS Style.
     */
    private WMTSStyleModel style;

    /**
     * Paint.
     */
    private Paint paint;

    /**
     * Last envelope.
     */
    private Envelope lastEnvelope;

    /**
     * Indicate, if we need a rotation.
     */
    private boolean rotated;

    /**
     * Rotation center.
     */
    private Point rotationCenter;

    /**
     * Rotation angle.
     */
    private float rotationAngle;

    /**
     * Rotation scale.
     */
    private float scaleX;

    /**
     * Rotation scale.
     */
    private float scaleY;

    /**
     * Cached tile regions.
     */
    private Collection<Geometry> cachedRegions;

    /**
     * Layer ID.
     */
    private final int taskId;

    /**
     * Load cached tiles only as flag.
     */
    private boolean loadCachedOnly;

    /**
     * Skip online connections.
     */
    private boolean skipOnline;

    /**
     * Quality switch.
     */
    private float qualitySwitch;

    /**
     * The layer key.
     */
    private String layerKey;

    /**
     * Ctor.
     *
     * @param model         The layer model.
     * @param context       The context.
     * @param layerKey      The layer key.
     */
    public WmtsLayerRenderer(AbstractLayerableModel model, Context context, String layerKey) {
        super(model, context);

        this.bitmap = null;
        this.style = null;
        this.wmtsClient = null;
        this.paint = new Paint();
        this.lastEnvelope = null;
        this.rotated = false;
        this.rotationCenter = null;
        this.rotationAngle = 0f;
        this.scaleX = 1f;
        this.scaleY = 1f;
        this.cachedRegions = null;
        this.layerKey = layerKey;
        this.taskId = TaskModelHelper.getLayerIdFromKey(model);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.loadCachedOnly = sharedPreferences.getBoolean(context.getString(2131887137), false);
        this.skipOnline = sharedPreferences.getBoolean(context.getString(2131886330), false);
        this.qualitySwitch = sharedPreferences.getFloat("de.garverex.bgm.qualswitch", 0.5f);

    }


    /**
     * Apply a shader color as transparent color to provided bitmap.
     *
     * @param bitmap       The bitmap to work with.
     * @param color        The color to be considered transparent.
     * @param cancelToken  The cancel token.
     */
    private void applyClearColor(Bitmap bitmap, ColorModel color, CancelToken cancelToken) {

        if (color == null || bitmap == null) {
            return;
        }

        // setPixels fails on an immutable bitmap, so such bitmaps are left unchanged.
        if (!bitmap.isMutable()) {
            return;
        }

        int clearColor = Color.rgb(color.getRed(), color.getGreen(), color.getBlue());

        // get pixels
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        // The buffer holds width*height ints, for example 256*256 = 65536 entries for one standard
        // tile; a large view bitmap needs a correspondingly large array.
        int[] transparentRGBArray = new int[bmpWidth*bmpHeight];
        bitmap.getPixels(transparentRGBArray, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        for(int y=0;y<bmpHeight;y++) {

            // Cancellation is checked once per row; a cancelled run returns before setPixels, so
            // the bitmap keeps its earlier pixels.
            if (cancelToken != null && cancelToken.isCancelled()) {
                return;
            }

            int posY = bmpWidth * y;

            for(int x=0;x<bmpWidth;x++){

                int posX = posY + x;

                // ignore alpha, set to 255 to match it possibly against clearColor
                int pixel = transparentRGBArray[posX] | 0xFF000000;

                if (pixel == clearColor) {
                    // Masking with 0x00FFFFFF keeps the RGB value but sets alpha to zero, which
                    // turns the matched pixel fully transparent.
                    transparentRGBArray[posX] = transparentRGBArray[posX] & 0x00FFFFFF;
                }

            }
        }

        // set pixels
        bitmap.setPixels(transparentRGBArray, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
    }

    /**
     * Try to create a lower Layer tile by "scaling" an upper layer tile.
     *
     * @param zoomOffset    The current zoom level index (checking starts at the next one)
     * @param cache         The tile cache.
     * @param layer         The layer.
     * @param zoomLvls      The current zoom levels
     * @param row           The tile row.
     * @param col           The tile column.
     * @param cancelToken   The cancel token.
     * @return              The maybe missing layer tile of an upper zoom level.
     */
    private Bitmap findFallbackTile(int zoomOffset,
                                    WmtsTileCache cache, Layer layer,
                                    List<TileMatrix> zoomLvls, int row, int col,
                                    CancelToken cancelToken) throws IOException {

        // find fitting upper zoom level
        int minZoomOffset = zoomLvls.size();
        // The search starts one entry after the current matrix in the list sorted by ascending
        // scale denominator, so each later entry is a coarser level; the min keeps the start index
        // inside the list when the current matrix is the last one or indexOf returned -1.
        int zoomLevel = Math.min((zoomOffset+1), minZoomOffset);

        // The divisor doubles with each level, which assumes each coarser matrix halves the tile
        // count per axis. For example, at the next level tile (row 5, col 6) lies in parent (2, 3)
        // at quadrant offset (1, 0).
        int divisor = 2;
        for (int i=zoomLevel; i<minZoomOffset; i++) {

            // The names are crossed: colRemainder comes from row and rowRemainder from col.
            // cropTile takes row before col, so the offset from row picks the vertical part and
            // the one from col the horizontal part.
            int colRemainder = row % divisor;
            int rowRemainder = col % divisor;

            int parentRow = row / divisor;
            int parentCol = col / divisor;

            Bitmap parentTile = cache.getTile(layer, zoomLvls.get(i), parentRow, parentCol, cancelToken);
            if (parentTile != null) {
                // The parent tile is cut into divisor x divisor parts and only the part under the
                // requested tile is returned; draw scales that part up to the full tile rectangle.
                return cropTile(parentTile, divisor, divisor, colRemainder, rowRemainder);
            }

            // calculate next divisor
            divisor = divisor*2;
        }

        // null means no coarser cached tile exists either, and the caller then leaves that tile
        // area empty.
        return null;
    }

    /**
     * Crop a tile based on certain parameters.
     *
     * @param parentTile    The tile to crop from.
     * @param rows          The number of parts in horizontal direction.
     * @param cols          The number of parts in vertical direction.
     * @param row           The vertical part index.
     * @param col           The horizontal part index.
     * @return              The cropped tile, or null if the parts would be empty.
     */
    private Bitmap cropTile(Bitmap parentTile, int rows, int cols, int row, int col) {

        int width = parentTile.getWidth();
        int height = parentTile.getHeight();

        // Integer division drops the remainder pixels. For example, a 256 px tile at divisor 512
        // gives 0, which returns null because createBitmap rejects a zero size.
        int smallerWidth = width / rows;
        int smallerHeight = height / cols;

        if (smallerHeight == 0 || smallerWidth == 0) {
            return null;
        }

        // Part index col moves the crop horizontally and row moves it vertically, each by one part
        // size; for example col=1 on a 256 px tile with divisor 2 starts at x=128.
        return Bitmap.createBitmap(parentTile, (col*smallerWidth), (row*smallerHeight), smallerWidth, smallerHeight);
    }

    @Override
    public boolean isOffline() {
        // True exactly while the layer's connection mode is OFFLINE; prepare uses
        // this to log failures as WARN instead of ERROR.
        return ConnectionManager.isMode(context, layerKey, ConnectionManager.ConnectionMode.OFFLINE);
    }

    @Override
    public void draw(MapViewport viewport, Canvas canvas, CancelToken cancelToken, RenderContext renderContext) {

        if (this.style != null && this.style.isEnabled()) {

            // draw only shows the bitmap built by prepare and never fetches data; without a bitmap
            // nothing is drawn, not even the cached regions.
            if (this.bitmap == null) {
                return;
            }

            // Dropping the bitmap on cancel makes a later prepare rebuild it, because the
            // lastEnvelope shortcut needs a non-null bitmap.
            if (cancelToken != null && cancelToken.isCancelled()) {
                this.bitmap = null;
                return;
            }

            long startDraw = System.currentTimeMillis();

            Rect rect = new Rect(0,0, viewport.getView().getWidth(), viewport.getView().getHeight());

            // apply paint settings (e.g. alpha value)
            this.paint.setAlpha(this.style.getAlpha());

            // handle transparency here
            if (this.style.isUseClearColor()) {
                // This runs on every draw and changes this.bitmap in place; repeating it has no
                // further effect, since matched pixels already have alpha 0 and keep matching.
                applyClearColor(this.bitmap, this.style.getClearColor(),  cancelToken);
            }

            if (cancelToken != null && cancelToken.isCancelled()) {
                this.bitmap = null;
                return;
            }

            // Draw rotated / default
            if (this.rotated) {

                // The rotated bitmap is in tile-CRS pixels at native size, so it is drawn through
                // a matrix and not stretched to the view rect.
                Matrix rotationMatrix = new Matrix();

                // Center the bitmap
                int centeringTransformationX = (viewport.getView().getWidth() / 2) - rotationCenter.x;
                int centeringTransformationY = (viewport.getView().getHeight() / 2) - rotationCenter.y;
                // The order is rotate about the rotation center, then translate that center to the
                // view center, then scale about the view center, so the scale is applied around
                // the point already moved to the view middle.
                rotationMatrix.postRotate(rotationAngle, rotationCenter.x, rotationCenter.y);
                rotationMatrix.postTranslate(centeringTransformationX, centeringTransformationY);

                // Scale the center of the bitmap
                int scaleTransformationX = viewport.getView().getWidth() / 2;
                int scaleTransformationY = viewport.getView().getHeight() / 2;
                rotationMatrix.postScale(scaleX, scaleY, scaleTransformationX, scaleTransformationY);
                canvas.drawBitmap(this.bitmap, rotationMatrix, this.paint);
            } else {
                // Without rotation the bitmap was built at view size, so it maps one to one onto
                // the view rect.
                canvas.drawBitmap(this.bitmap, null, rect, this.paint);
            }

            // If the user switched to offline mode, paint the cached regions
            if (this.cachedRegions != null) {

                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                p.setColor(highlightColor);
                Path all = new Path();
                p.setStrokeWidth(ScaleUtils.densityScaled(1.0f));
                for (Geometry cachedRegion : this.cachedRegions) {
                    // regions too small to be seen at this scale are marked with a circle and a cross
                    if (Math.max(cachedRegion.getEnvelopeInternal().getHeight(), cachedRegion.getEnvelopeInternal().getWidth()) / viewport.getMapScale() < 0.002) {
                        float r = ScaleUtils.densityScaled(5.0f);
                        try {
                            Path cross = new Path();
                            Point middle = viewport.toViewPoint(cachedRegion.getEnvelopeInternal().centre());
                            canvas.drawCircle(middle.x, middle.y, r, p);
                            cross.moveTo(middle.x - 1.5f * r, middle.y);
                            cross.lineTo(middle.x + 1.5f * r, middle.y);
                            cross.moveTo(middle.x, middle.y - 1.5f * r);
                            cross.lineTo(middle.x, middle.y + 1.5f * r);
                            canvas.drawPath(cross, p);
                        } catch (TransformException e) {
                            throw new RuntimeException("Should never reach here. Cannot paint cached regions.", e);
                        }
                    } else {
                        Path current = new Path();
                        try {
                            appendGeometry(viewport.getTransform(), cachedRegion, current);
                        } catch (TransformException e) {
                            throw new RuntimeException("Should never reach here. Cannot paint cached regions.", e);
                        }
                        // The larger regions are merged into one path so overlapping outlines are
                        // stroked once, as a single shape.
                        all.op(current, Path.Op.UNION);
                    }
                }
                canvas.drawPath(all, p);
            }

            Logger.log(Level.TRACE, "WMTSLayerRenderer painted wmts layer (key) " + this.layerModel.getKey() + (System.currentTimeMillis() - startDraw));
        }
    }

    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
        if (!isSelected) {
            // Deselection releases the bitmap; the next prepare cannot take the unchanged-envelope
            // shortcut and rebuilds it.
            this.bitmap = null;
        }
    }

    @Override
    public void prepare(MapViewport viewport, CancelToken cancelToken) throws LayerException {

        long start = System.currentTimeMillis();
        // set to false, if the retrieval gets cancelled
        boolean completed = true;
        try {

            boolean offline = ConnectionManager.isOffline(context, layerKey);

            // With skipOnline set and loadCachedOnly unset, the layer is treated as online even if
            // the connection mode says offline.
            if (!loadCachedOnly && skipOnline) {
                offline = false;
            }

            Envelope viewportEnvelope = viewport.getEnvelope();

            // nothing to do, if the viewport did not change in the meantime
            if (viewportEnvelope.equals(this.lastEnvelope) && this.bitmap != null) {
                return;
            }

            CrsTransformer crstrafo = null;
            // The old bitmap is cleared before the network check, so a failure here leaves draw
            // with nothing to show.
            this.bitmap = null;

            // check network in advance
            if (!SessionClient.isNetworkAvailable(context) && !offline) {
                throw new Exception("no network available!");
            }

            // load the wmts style
            WMTSStyleModel sm = (WMTSStyleModel)this.getStyleCollection(viewport).getStyle(WMTSStyleModel.class);

            // The comparison is by reference, so the client is rebuilt only when the style
            // collection returns a different model object, and it keeps the offline flag from that
            // moment.
            if (this.style != sm) {
                this.style = sm;
                // create wmts service
                this.wmtsClient = new WmtsSource(style.getServerURL(), context, offline);
                this.wmtsClient.setNeedsLogin(style.isServerNeedsLogin());
                this.wmtsClient.setLoginName(style.getServerLoginName());
                this.wmtsClient.setLoginPassword(style.getServerLoginPwd());
            }

            // check if query should abort
            if (cancelToken == null || (cancelToken != null && !cancelToken.isCancelled())) {

                // the layer must be enabled
                if (style != null && style.isEnabled()) {

                    Logger.log(Level.INFO, "WMTSLayerRenderer start retrieveData wmts layer (key) " + layerModel.getKey());
                    /*
                     * The requested tile level depends on the resolution of the view.
                     * Calculate the scale denominator of the view:
                     * map scale * 0.0254 / (dpi * 0.00028)
                     */
                    WmtsTileCache cache = new WmtsTileCache(context, this.wmtsClient, this.style, taskId, offline);

                    // DPI is capped at 150 so that dense screens do not push the request to too
                    // fine a tile level. The factor converts map scale to a WMTS scale denominator
                    // based on 0.28 mm pixels; for example at 150 dpi and 1:10000 it gives about
                    // 10000 * 0.0254 / 0.042 ≈ 6048.
                    double dpi = Math.min(ScaleUtils.getXdpi(context), 150);
                    double scale = viewport.getMapScale();
                    double trueScale = scale * (0.0254 / (dpi * 0.00028));

                    /*
                     * Find the right tile level and matrix.
                     * Get accuracy from shared preferences.
                     */
                    TileMatrixSet tileMatrixSet = cache.getTileMatrixSet();

                    if (tileMatrixSet == null) {
                        throw new IllegalArgumentException(String.format(
                                "Tile Matrix Set %s not found in Capabilities",
                                this.style.getTileMatrixSet()));
                    }

                    // Sort the tile matrixes by ascending scale denominator
                    Collections.sort(tileMatrixSet.getTileMatrixes(),
                            new Comparator<TileMatrix>() {

                                @Override
                                public int compare(TileMatrix tm1, TileMatrix tm2) {
                                    return Double.compare(
                                            tm1.getScaleDenominator(),
                                            tm2.getScaleDenominator());
                                }

                            });

                    TileMatrix tileMatrix = cache.findTileMatrix(tileMatrixSet, trueScale, qualitySwitch);

                    // When no matrix fits the scale, the method returns with completed still true
                    // and the bitmap null, so the layer reports ready but draws nothing.
                    if (tileMatrix == null) {
                        return;
                    }

                    double tileSpanX = tileMatrix.computeTileSpanX(context);
                    double tileSpanY = tileMatrix.computeTileSpanY(context);

                    Layer layer = cache.getLayer();

                    // The coordinate reference system this tile matrix set uses.
                    Crs crs = tileMatrixSet.getCoordinateReferenceSystem(context);

                    // The SRID of the task indicates the CRS of the display.
                    int ctype = TaskModelHelper.getSrid(this.getModel().getLayerManager().getTask());
                    Crs displayCrs = CrsRegistry.findCrs(context, ctype + "");
                    if (offline) {
                        this.cachedRegions = cache.loadRegions();
                    } else {
                        this.cachedRegions = null;
                    }
                    // viewportEnvelope is in the display CRS, need the one in the tile matrix set CRS
                    Envelope tmsViewportEnvelope = new Envelope(viewportEnvelope);
                    AffineTransform transform;
                    int rawpixelwidth = 0;
                    int rawpixelheight = 0;
                    /* If the tile matrix set has a different CRS than the display CRS, rotate the tiles to
                     * align with the display CRS. A transformer for the other direction maps the cached
                     * regions into the display CRS.
                     */
                    if (displayCrs != null && crs != null && crs != displayCrs) {
                        // Transform the current viewport into the tile matrix set CRS to find out min/max
                        // coordinates therein.
                        crstrafo = new CrsTransformer(context,displayCrs, crs);
                        CrsTransformer viewportcrstrafo = new CrsTransformer(context,crs, displayCrs);
                        this.rotated = true;
                        crstrafo.transformEnvelope(context,tmsViewportEnvelope);
                        // Raw pixels per real meter, we need to use the same scale for both dimensions in order to not have a stretched image.
                        double pixelspermeter = Math.min(viewport.getView().getWidth() / viewportEnvelope.getWidth(), viewport.getView().getHeight() / viewportEnvelope.getHeight());
                        // Rounding is done after using the minimum of both dimensions
                        rawpixelwidth = (int) Math.round(tmsViewportEnvelope.getWidth() * pixelspermeter);
                        rawpixelheight = (int) Math.round(tmsViewportEnvelope.getHeight() * pixelspermeter);
                        // In order to get the size right for our viewport and have a uniform scale for both dimensions, recalculate the mapping of the given CRS
                        transform = MapViewport.createTransform(pixelspermeter, new Coordinate(tmsViewportEnvelope.getMinX(), tmsViewportEnvelope.getMinY()), rawpixelheight);
                        Coordinate center = viewportEnvelope.centre();
                        Coordinate centerc = new Coordinate(center);
                        crstrafo.transformCoordinate(context,centerc);
                        this.rotationCenter = MapViewport.transformToView(centerc, transform);
                        double halfwidth = viewportEnvelope.getWidth() / 2d;
                        double halfheight = viewportEnvelope.getHeight() / 2d;
                        Coordinate left = new Coordinate(centerc.x - halfwidth, centerc.y);
                        Coordinate right = new Coordinate(centerc.x + halfwidth, centerc.y);
                        Coordinate top = new Coordinate(centerc.x, centerc.y + halfheight);
                        Coordinate bottom = new Coordinate(centerc.x, centerc.y - halfheight);
                        Coordinate left2 = new Coordinate(left);
                        Coordinate right2 = new Coordinate(right);
                        Coordinate top2 = new Coordinate(top);
                        Coordinate bottom2 = new Coordinate(bottom);
                        viewportcrstrafo.transformCoordinate(context,left2);
                        viewportcrstrafo.transformCoordinate(context,right2);
                        viewportcrstrafo.transformCoordinate(context,top2);
                        viewportcrstrafo.transformCoordinate(context,bottom2);
                        double anglelr = CoordinateMath.azimuth(left2, right2, 0);
                        double angletb = CoordinateMath.azimuth(top2, bottom2, 0);
                        // Each sample axis is mapped back into the display CRS and its angle
                        // measured. The horizontal angle is compared with 270 and the vertical one
                        // with 180, and the two deviations are averaged into one rotation.
                        this.rotationAngle = ((float)(270d - anglelr) + (float)(180d - angletb)) / 2f;
                        // Each scale is the length of a half-width or half-height span after
                        // mapping back into the display CRS divided by its length before, which
                        // corrects for distortion between the two systems.
                        this.scaleX = (float) (CoordinateMath.distance(left2, right2) / CoordinateMath.distance(left, right));
                        this.scaleY = (float) (CoordinateMath.distance(top2, bottom2) / CoordinateMath.distance(top, bottom));
                        if (cachedRegions != null)
                            for (Geometry region : cachedRegions) {
                                // Cached regions are converted into the display CRS in place,
                                // because draw paints them with the viewport transform.
                                viewportcrstrafo.transformGeometry(context,region);
                            }
                    } else {
                        this.rotated = false;
                        this.rotationAngle = 0f;
                        this.rotationCenter = null;
                        transform = viewport.getTransform();
                    }

                    /* The tile matrix set may give a bounding box, else the one for the display CRS is used */
                    Envelope tmsenv = tileMatrixSet.getBounds();
                    Envelope envelope;
                    if (tmsenv == null) {
                        tmsenv = cache.getEnvelope(displayCrs);
                        if (this.rotated) {
                            Envelope rotatedenvelope = new Envelope(tmsenv);
                            // A null envelope is left as is, so the top-left fallback below can
                            // still apply.
                            if (!rotatedenvelope.isNull())
                                crstrafo.transformEnvelope(context,rotatedenvelope);
                            envelope = rotatedenvelope;
                        } else
                            envelope = tmsenv;
                    } else {
                        envelope = tmsenv;
                    }

                    /* If still no bounding box was found, infer it from the top-left corner of the tile matrix
                     * (if applicable) and the number of tiles specified.
                     */
                    if (envelope.isNull() && StringUtils.isNotBlank(tileMatrix.getTopLeftCorner())) {
                        double[] topleft = tileMatrix.getTopLeft();
                        double tminx = topleft[0];
                        double tmaxy = topleft[1];
                        double tmaxx = tminx + (tileMatrix.getMatrixWidth() * tileSpanX);
                        double tminy = tmaxy - (tileMatrix.getMatrixHeight() * tileSpanY);
                        envelope = new Envelope(tminx, tmaxx, tminy, tmaxy);
                    }

                    // determine min X
                    double minX;

                    // determine max Y
                    double maxY;

                    if (tmsViewportEnvelope.intersects(envelope)) {

                        // determine start row and column
                        int matrixWidth = tileMatrix.getMatrixWidth();
                        int matrixHeight = tileMatrix.getMatrixHeight();

                        int startColumn = 0;
                        int endColumn = matrixWidth - 1;
                        int startRow;
                        int endRow = matrixHeight - 1;

                        // determine min X
                        minX = envelope.getMinX();

                        // determine max Y
                        maxY = envelope.getMaxY();
                        // A top-left corner always takes precedence over the envelope for the tile
                        // origin, because row and column indices count from that corner.
                        if (StringUtils.isNotEmpty(tileMatrix.getTopLeftCorner())) {

                            // calculate tile matrix max y and min x
                            double[] topLeftCorner = tileMatrix.getTopLeft();
                            minX = topLeftCorner[0];
                            maxY = topLeftCorner[1];
                        }

                        double origMinX=minX, origMaxY=maxY;
                        String tileMatrixSetIdentifier = tileMatrixSet.getIdentifier();
                        String tileMatrixIdentifier = tileMatrix.getIdentifier();
                        TileMatrixLimits limits = layer.getTileMatrixSetLimits(tileMatrixSetIdentifier, tileMatrixIdentifier);
                        // from here on, envelope is the area to draw in the tile matrix set CRS
                        if (limits != null) {
                            startColumn = limits.getMinTileCol();
                            startRow = limits.getMinTileRow();
                            endColumn = limits.getMaxTileCol();
                            endRow = limits.getMaxTileRow();
                            // With limits present the tile range comes from them, and the area is
                            // the whole viewport, not clipped to bounds.
                            envelope = tmsViewportEnvelope;
                        } else {
                            startRow = 0;
                            Envelope tmsbounds = tileMatrixSet.getBounds();
                            if (tmsbounds != null) {
                                envelope = tmsViewportEnvelope.intersection(tmsbounds);
                            } else {
                                envelope = tmsViewportEnvelope;
                            }
                        }

                        // determine min matrix row and column
                        // calculate bottom-left-corner of area to draw
                        int minMatrixColumnToDraw = (int) Math.floor(((envelope.getMinX() - origMinX) / tileSpanX) + 1e-6);
                        int maxMatrixColumnToDraw = (int) Math.floor(((envelope.getMaxX() - origMinX) / tileSpanX) - 1e-6);
                        int minMatrixRowToDraw = (int) Math.floor(((origMaxY - envelope.getMaxY()) / tileSpanY) + 1e-6);
                        int maxMatrixRowToDraw = (int) Math.floor(((origMaxY - envelope.getMinY()) / tileSpanY) - 1e-6);

                        // adjust start row and column
                        startColumn = minMatrixColumnToDraw < startColumn ? startColumn : minMatrixColumnToDraw;
                        endColumn = maxMatrixColumnToDraw > endColumn ? endColumn : maxMatrixColumnToDraw;
                        startRow = minMatrixRowToDraw < startRow ? startRow : minMatrixRowToDraw;
                        endRow = maxMatrixRowToDraw > endRow ? endRow : maxMatrixRowToDraw;

                        // draw image
                        Rect rect = new Rect(0, 0, viewport.getView().getWidth(), viewport.getView().getHeight());

                        Bitmap bitmapTemp;
                        if (this.rotated) {
                            // Rotated drawing needs a bitmap sized for the tile-CRS envelope at
                            // the shared pixels-per-meter scale; draw then rotates and scales it
                            // onto the view.
                            bitmapTemp = Bitmap.createBitmap(rawpixelwidth, rawpixelheight, Bitmap.Config.ARGB_8888);
                        } else {
                            bitmapTemp = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
                        }

                        Canvas canvas = new Canvas(bitmapTemp);
                        if (offline) {

                            // In offline mode, clip the drawing to the cached regions.
                            Collection<Geometry> cached = cache.loadRegions();
                            // Without any cached regions no clip is set, so the whole area stays
                            // drawable.
                            if (cached != null && cached.size() > 0) {
                                Path allPath = new Path();
                                boolean first = true;
                                for (Geometry cachedGeometry : cached) {
                                    if (first) {
                                        appendGeometry(transform, cachedGeometry, allPath);
                                        first = false;
                                    } else {
                                        Path currentPath = new Path();
                                        appendGeometry(transform, cachedGeometry, currentPath);
                                        allPath.op(currentPath, Path.Op.UNION);
                                    }
                                }
                                // The clip is applied before any tile is drawn, so offline tiles
                                // appear only inside cached regions.
                                canvas.clipPath(allPath);
                            }

                        }

                        /* process tiles concurrently */
                        ExecutorService executorService = Executors.newFixedThreadPool(5);
                        final Canvas c = canvas;
                        final Layer layerx = layer;
                        final WmtsTileCache cachex = cache;
                        // The lock serializes all drawing, since the worker threads share one
                        // Canvas; tile loading itself still runs in parallel.
                        final Lock lock = new ReentrantLock();

                        List<Future<Void>> futures = new ArrayList<Future<Void>>();
                        try {
                            for (int column = startColumn; column <= endColumn; column++) {
                                for (int row = startRow; row <= endRow; row++) {

                                    // end early, if cancelled
                                    if (cancelToken != null && cancelToken.isCancelled()) {
                                        // An early return still runs the finally, but the bitmap
                                        // stays null and completed stays true.
                                        return;
                                    }

                                    final WmtsTileCache cache2 = cachex;

                                    // calculate bounding box of the current tile
                                    double tileMaxY = maxY - (row * tileSpanY);
                                    double tileMinY = tileMaxY - tileSpanY;

                                    double tileMinX = (column * tileSpanX) + minX;
                                    double tileMaxX = tileMinX + tileSpanX;

                                    Envelope tileBoundingBox = new Envelope(tileMinX, tileMaxX, tileMinY, tileMaxY);

                                    // if the tile intersects with the requested bbox
                                    if (envelope.intersects(tileBoundingBox)) {

                                        // check if query should abort
                                        if (cancelToken != null && cancelToken.isCancelled()) {
                                            return;
                                        }

                                        // create runnable
                                        final int row2 = row;
                                        final int column2 = column;
                                        Callable<Void> callable = new Callable<Void>() {

                                            @Override
                                            public Void call() throws IOException {

                                                Bitmap tile = null;
                                                try {

                                                    // On a miss, coarser levels from the same cache are
                                                    // cropped instead, so a zoom-in can show blurred
                                                    // content instead of holes.
                                                    tile = cachex.getTile(layerx, tileMatrix, row2, column2, cancelToken);
                                                    if (tile == null) {
                                                        List<TileMatrix> zoomLevels = tileMatrixSet.getTileMatrixes();
                                                        int triggerIndex = zoomLevels.indexOf(tileMatrix);
                                                        tile = findFallbackTile(triggerIndex, cache2, layerx, zoomLevels, row2, column2, cancelToken);
                                                        if (tile == null)
                                                            return null;
                                                    }
                                                } catch (Exception e) {
                                                    throw new IOException(e);
                                                }

                                                lock.lock();
                                                try {
                                                    // drawTile's minY and maxY parameters take tileMaxY
                                                    // and tileMinY here, so the first corner is the
                                                    // tile's top-left; the scale of 1 leaves the pixel
                                                    // positions unchanged.
                                                    drawTile(transform, c, tile, 1f, tileMinX, tileMaxY, tileMaxX, tileMinY);
                                                } finally {
                                                    lock.unlock();
                                                }

                                                return null;
                                            }
                                        };

                                        // add
                                        Future<Void> future = executorService.submit(callable);
                                        futures.add(future);
                                    }

                                }
                            }

                            // wait
                            for (Future<Void> future : futures) {
                                // Each future gets up to 10 s; a timeout or task failure throws
                                // here and goes to the LayerException path, and tasks still queued
                                // are not cancelled.
                                future.get(10000, TimeUnit.MILLISECONDS);
                            }
                        } finally {
                            executorService.shutdown();
                        }

                        canvas.save();

                        if (cancelToken != null && cancelToken.isCancelled()) {
                            completed = false;
                            return;
                        }

                        // The bitmap is published only after all futures have finished, so draw
                        // never sees a half-drawn image from this pass.
                        this.bitmap = bitmapTemp;

                        // lastEnvelope is set only after a finished pass, so a failed or cancelled
                        // pass is not skipped on the next call.
                        this.lastEnvelope = viewportEnvelope;
                    }
                }
            } else {
                completed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures while offline are expected, so they are logged as WARN; otherwise they are
            // logged as ERROR.
            Level loglevel = this.isOffline() ? Level.WARN : Level.ERROR;
            Logger.log(loglevel, "WMTSLayerRenderer retrieveData layer (key) "  + layerModel.getKey() + " " + e.getMessage());

            throw new LayerException(e);
        } finally {
            // ready tracks completed; a cancel before the query marks the layer not ready.
            this.ready = completed;
            Logger.log(Level.INFO, "WMTSLayerRenderer finally retrieveData wmts layer (key) " + layerModel.getKey() + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Draw the geometry to a path.
     *
     * @param transform     The transform
     * @param region        The geometry.
     * @param allPath       The path.
     */
    private void appendGeometry(AffineTransform transform, Geometry region, Path allPath) {
        boolean first = true;
        for (Coordinate climbe : region.getCoordinates()) {
            // Every coordinate is joined in order by lines, and a multi-part geometry is drawn as
            // one connected polyline.
            Point pointC = MapViewport.transformToView(climbe, transform);
            if (first) {
                allPath.moveTo(pointC.x, pointC.y);
            } else {
                allPath.lineTo(pointC.x, pointC.y);
            }
            first = false;
        }
    }

    /**
     * Draw tile for envelope.
     *
     * @param transform         The display transform.
     * @param canvas            The canvas to draw on with transform applied.
     * @param tile              The tile bitmap.
     * @param scale             The scale factor.
     * @param minX              The x of the start corner.
     * @param minY              The y of the start corner.
     * @param maxX              The x of the end corner.
     * @param maxY              The y of the end corner.
     */
    protected void drawTile(AffineTransform transform, Canvas canvas, Bitmap tile, float scale, double minX, double minY, double maxX, double maxY) {


        Point startPixelPoint = MapViewport.transformToView(new Coordinate(minX, minY), transform);
        Point endPixelPoint = MapViewport.transformToView(new Coordinate(maxX, maxY), transform);

        // draw the tile on the canvas
        Rect src = new Rect(0,0,tile.getWidth(), tile.getHeight());
        // Start and end points come from opposite corners, so the destination rect is upright only
        // when the start point is the upper-left one on screen, as the caller's argument order
        // ensures.
        Rect dest = new Rect(
                Math.round(startPixelPoint.x * scale), Math.round(startPixelPoint.y * scale),
                Math.round(endPixelPoint.x * scale), Math.round(endPixelPoint.y * scale));

        // Bitmap filtering smooths tiles that are scaled, including cropped fallback parts.
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(tile, src, dest, p);
    }
}
