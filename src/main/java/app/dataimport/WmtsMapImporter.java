/*
 * Downloads WMTS tiles for a module into its tile cache as the runImport step of
 * AbstractMapImporter. From the merged task it gathers the WMTS styles of the WMTS layers and
 * keeps one cache per distinct server, layer, style and tile matrix set. The existing cache may be
 * wiped first. For each cache it maps the import area into the tile set's CRS, clips it to the
 * set's bounds and counts the tiles of every matrix. It then fetches the tiles one by one,
 * checking for cancel, free space and the error allowance. Cancel returns 4, completion returns 0,
 * and hard failures throw.
 */
package app.dataimport;

import de.garverex.android.map.R;

import app.util.FileNames;
import app.util.TaskModelHelper;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;

import de.garverex.android.map.rendering.raster.ows.wmts.TileMatrix;
import de.garverex.android.map.rendering.raster.ows.wmts.TileMatrixLimits;
import de.garverex.android.map.rendering.raster.ows.wmts.TileMatrixSet;
import de.garverex.android.map.rendering.raster.ows.wmts.WmtsSource;
import de.garverex.android.module.Module;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.WMTSLayerModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;
import de.garverex.riwajump.model.style.WMTSStyleModel;

import geo.crs.Crs;
import geo.crs.CrsRegistry;
import geo.crs.CrsTransformer;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import logging.Logger;
import app.task2.CancelToken;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;

public class WmtsMapImporter extends AbstractMapImporter  {


    @Override
    protected boolean isSupportedModule(Module module) {
        // Only modules with a WMTS structure are handled; importData2 returns null for the others
        // before touching any file.
        return module.hasWmtsStructure();
    }

    /**
     * Loescht den Cache
     */
    @Override
    protected final void deleteCachedData(String mode, Module module, Context context) {
        // Deletes the module's whole tile cache directory. An IOException becomes a
        // RuntimeException, which importData2's generic catch turns into a module reset when it
        // happens inside runImport.
        Integer modulId = (Integer) module.getKey();
        File cacheBaseDir = WmtsTileCache.getCacheDir(context, modulId, true);

        try {
            org.apache.commons.io.FileUtils.deleteDirectory(cacheBaseDir);
        } catch (IOException e) {
            // should never happen
            throw new RuntimeException("Error deleting cached raster data. Should never reach here.", e);
        }
    }

    // true while at least 50 MB are usable at the given path
    private boolean isCacheTooLarge(File modulePath) {
        // 52428800 is 50 × 1024 × 1024 bytes; runImport stops downloading when this returns false.
        return FileNames.getUsableSpaceOf(modulePath) >= 52428800L;
    }

    @Override
    @SneakyThrows
    protected final int runImport(Module module, TaskModel importTask, Context context, Envelope searchEnvelope, CancelToken cancel, ProgressDialog progressDialog) {
        reportProgress(context.getString(R.string.gps_loadRooadbook_caption), context, -1, -1);

        // Online-only modules get no tiles: handleFullImport may wipe the cache, and 0 is
        // returned, which importData2 records as imported.
        if (isSupportedModule(module) && module.isOnlyOnline()) {
            handleFullImport(module, searchEnvelope, context, progressDialog);
            // nothing to be done at this moment
        } else {
            List<WMTSStyleModel> lstStyles = new ArrayList<WMTSStyleModel>();
            for (AbstractLayerableModel layerable : TaskModelHelper.getAllLayerables(importTask)) {
                // Cancel is checked per layer while styles are gathered; 4 makes importData2
                // restore the backup.
                if (cancel != null && cancel.isCancelled()) {
                    return 4;
                }
                if (layerable instanceof WMTSLayerModel) {
                    // Scale-dependent layers contribute the WMTS style of each non-default style
                    // collection, and other layers only that of their default collection.
                    // Collections without a WMTS style are skipped.
                    if (layerable.isScaleDependentRenderingEnabled()) {
                        // add all styles
                        List<SimpleStyleCollectionModel> lstStyleColls = layerable.getLstStyleCollections();
                        for (SimpleStyleCollectionModel styleColl : lstStyleColls) {
                            if (!styleColl.isBolDefault()) {
                                WMTSStyleModel style = (WMTSStyleModel) styleColl.getStyle(WMTSStyleModel.class);
                                if (style != null) {
                                    lstStyles.add(style);
                                }
                            }
                        }
                    } else {
                        // only add default style
                        SimpleStyleCollectionModel styleColl = layerable.getDefaultStyleCollection();
                        WMTSStyleModel style = (WMTSStyleModel) styleColl.getStyle(WMTSStyleModel.class);
                        if (style != null) {
                            lstStyles.add(style);
                        }
                    }
                }
            }

            // now create cache objects for all styles and remove
            // duplicates
            Set<String> setSignatures = new HashSet<String>();
            List<WmtsTileCache> lstCaches = new ArrayList<WmtsTileCache>();
            for (WMTSStyleModel wmtsStyle : lstStyles) {
                // Example: two layers with the same server URL, layer name, style and tile matrix
                // set give the same key, so only the first one gets a cache and its tiles are
                // fetched once.
                String signature = buildStyleKey(wmtsStyle);
                if (setSignatures.contains(signature)) {
                    // duplicate source, drop for speedup
                    continue;
                }
                setSignatures.add(signature);

                // Each cache gets its own source with the style's server URL and login settings.
                WmtsSource src = new WmtsSource(wmtsStyle.getServerURL(), context);
                src.setNeedsLogin(wmtsStyle.isServerNeedsLogin());
                src.setLoginName(wmtsStyle.getServerLoginName());
                src.setLoginPassword(wmtsStyle.getServerLoginPwd());
                lstCaches.add(new WmtsTileCache(context, src, wmtsStyle, (int) module.getKey(), false));
            }

            // Called once for all caches, before any download; its result sets the flags of the
            // size and disk-space exceptions below.
            boolean isFullImport = handleFullImport(module, searchEnvelope, context, progressDialog);

            // now fetch the data
            for (WmtsTileCache cache : lstCaches) {
                String layerName = StringUtils.defaultIfEmpty(cache.getLayer().getTitle(), "?");
                // Set before the intersection check, so caches skipped below also write it; the
                // last cache in the list decides the stored value.
                module.setExtraAttribute("wmts_layer_timestamp",
                        cache.getLayer().getTimestamp());

                TileMatrixSet tileMatrixSet = cache.getTileMatrixSet();
                List<TileMatrix> tileMatrices = tileMatrixSet.getTileMatrixes();
                Crs mapCRS = cache.getTileMatrixSet().getCoordinateReferenceSystem(context);
                // The task CRS comes from the base task's SRID read in loadBaseTask2. If either
                // lookup yields null, the transform below is skipped.
                Crs taskCRS = CrsRegistry.findCrs(context, "" + getSrid());

                // Matrix-Set-Umfang
                Envelope tmsBounds = tileMatrixSet.getBounds();
                if (tmsBounds == null) {
                    // Without declared bounds, the cache's own extent in the map CRS is used.
                    tmsBounds = cache.getEnvelope(mapCRS);
                }

                // if the import area is set to null (no import area), replace it by the map set datasource region
                Envelope importArea;
                if (searchEnvelope == null) {
                    // With no search envelope, the whole tile set extent is imported.
                    importArea = tmsBounds;
                } else {
                    // do not modify searchEnvelope
                    importArea = new Envelope(searchEnvelope);

                    // The copy is transformed in place only when both CRSs are known and are
                    // distinct objects.
                    if (taskCRS != null && mapCRS != null && mapCRS != taskCRS) {
                        CrsTransformer transformer = new CrsTransformer(context, taskCRS,mapCRS);

                        transformer.transformEnvelope(context, importArea);
                    }
                }

                // Clipping happens only when both envelopes are present and non-empty. Otherwise
                // importArea passes on unchanged, possibly null, and computeTileRect then uses the
                // full limits.
                if (tmsBounds != null && !tmsBounds.isNull() &&
                        importArea != null && !importArea.isNull()) {
                    // When the area misses the tile set, this cache is skipped and the remaining
                    // caches are still processed.
                    if (!tmsBounds.intersects(importArea)) {
                        // bounds set but do not intersect with import area, so no reason to continue
                        continue;
                    }
                    // continue with intersection geometry
                    importArea = tmsBounds.intersection(importArea);
                }

                // Every tile of every matrix is counted first, so the size limit applies before
                // anything is downloaded. Rect.width() is right − left, so columns 2..4 give 3,
                // and an empty range is clamped to 0 tiles.
                int imageCnt = 0;
                for (TileMatrix tm : tileMatrices) {
                    Rect tileRect = computeTileRect(context, cache, tileMatrixSet, tm, importArea, tmsBounds);
                    imageCnt += Math.max(0, tileRect.width() + 1) * Math.max(0, tileRect.height() + 1);
                }

                // The limit applies per cache; each cache is checked separately.
                if (imageCnt > 1000000) {
                    String errorMsg = context.getString(R.string.gps_importcache_toobig, 1000000);
                    reportError(context, errorMsg);
                    // After a full import the flags are (false, false), so importData2 resets the
                    // module. Otherwise they are (true, true), which counts as final: tiles cached
                    // so far stay and the module is recorded as imported.
                    throw new ImportException(errorMsg, !isFullImport, !isFullImport);
                }

                cache.downloadCapabilities(true);

                // The space check looks at the module's tile cache directory, not at the module
                // data directory.
                File modulePath = WmtsTileCache.getCacheDir(context, module.getKey(), true);

                // Up to 2% of the tiles may fail, counted in whole hundreds. For example, 250
                // tiles allow 4 failures, while 99 tiles allow none, so the first failure is
                // rethrown.
                int allowedErrorCount = imageCnt / 100 * 2;
                ImportException diskError = null;
                // count is 1-based and advances for each tile tried, whether it loads or not; it
                // drives the progress text and the space check.
                int count = 1;
                int errorCount = 0;

                tiles:
                for (TileMatrix tm : tileMatrices) {
                    Rect tileRect = computeTileRect(context, cache, tileMatrixSet, tm,
                            importArea, tmsBounds);

                    // Tiles are fetched column by column with inclusive bounds, using the same
                    // rectangles as the count above.
                    for (int col = tileRect.left; col <= tileRect.right; col++) {
                        for (int row = tileRect.top; row <= tileRect.bottom; row++) {
                            // Cancel is checked before every tile; returning 4 leaves the cached
                            // tiles in place, and importData2 restores the module files from the
                            // backup.
                            if (cancel != null && cancel.isCancelled()) {
                                return 4;
                            }

                            String progressMsg = context.getString(R.string.wmtsmapimporter_retrieveingdata, new Object[]{count, imageCnt, layerName});
                            reportProgress(progressMsg, context, count, imageCnt);

                            // every 100 tiles check the usable space of the cache directory
                            if ((count - 1) % 100 == 0 && !isCacheTooLarge(modulePath)) {
                                // The error is held rather than thrown, so the regions fetched so
                                // far are still saved below.
                                diskError = new ImportException(context.getString(R.string.gps_importtask_disktoobig), !isFullImport, !isFullImport);
                                break tiles;
                            }

                            try {
                                cache.cacheTile(true, tm, row, col);
                            } catch (IOException e) {
                                errorCount++;
                                if (errorCount > allowedErrorCount) {
                                    // give up
                                    throw e;
                                } else {
                                    // ignore error and go on
                                    Logger.debug("Tile " + tm.getIdentifier() + " from "
                                            + layerName + " could not be loaded.");
                                }
                            }


                            count++;
                        }
                    }
                }

                // The clipped area, in the map CRS, is saved only for an area-limited import;
                // otherwise null is passed.
                if (searchEnvelope != null && !searchEnvelope.isNull()) {
                    cache.saveRegions(importArea);
                } else {
                    cache.saveRegions(null);
                }

                if (diskError != null) {
                    reportError(context, diskError.getMessage());
                    throw diskError;
                }

                if (errorCount > 0) {
                    // print this to the log
                    DecimalFormat df = new DecimalFormat("#.##");
                    // Example: 3 failures out of 400 tiles gives 100 / 400 × 3 = 0.75, logged as
                    // "0.75%".
                    float flc = 100.0F / imageCnt * errorCount;
                    String english = df.format(flc) + "% of the tiles (" + errorCount
                            + ") from " + layerName + " [" + tileMatrixSet.getIdentifier()
                            + "] could not be loaded";
                    String german = df.format(flc) + "% der Kacheln (" + errorCount
                            + ") von " + layerName + " konnten nicht geladen werden.";
                    Logger.warn(english, german);
                }

            }

        }

        // Completion returns 0 rather than 1, so importData2 skips reloadModule and records the
        // module as imported.
        return 0;
    }

    /**
     * Ermittelt ein boolean Wert ueber die Datenherkunft,
     * Werden alle Daten ueberschrieben, oder nur nachgezogen
     */
    private boolean handleFullImport(Module module, Envelope searchEnvelope, Context context, ProgressDialog progressDialog) {
        // Wipes the whole tile cache when the module requests a full import or when no search
        // envelope limits the area, reporting progress first. It returns true in those two cases,
        // so later size or space exceptions reset the module instead of keeping partial data.
        if (module.isFullImport()) {
            // full import requested, delete all cached data
            reportProgress(context.getString(R.string.wmtsmapimporter_deletingexistingdata), context, -1, -1);

            String mode = "map.0";
            deleteCachedData(mode, module, context);
            return true;
        } else if (searchEnvelope == null) {
            // no import area, delete all cached data
            reportProgress(context.getString(R.string.wmtsmapimporter_deletingexistingdata), context, -1, -1);

            String mode = "map.0";
            deleteCachedData(mode, module, context);
            return true;
        }

        // keine Loeschung der existierenden Daten erfolgt
        return false;
    }

    /**
     * Ermittelt die Spalten (left/right) und Zeilen (top/bottom) der Kacheln einer TileMatrix,
     * die das Gebiet abdecken, begrenzt auf die Grenzen des TileMatrixSets.
     */
    private Rect computeTileRect(Context context, WmtsTileCache cache, TileMatrixSet tileMatrixSet, TileMatrix tm,
            Envelope area, Envelope bounds) {
        // By default the whole matrix is used, from 0 to width − 1 and from 0 to height − 1. Layer
        // limits for this set and matrix, when present, replace all four bounds.
        int maxCol = tm.getMatrixWidth() - 1;
        int maxRow = tm.getMatrixHeight() - 1;
        TileMatrixLimits limits = cache.getLayer()
                .getTileMatrixSetLimits(tileMatrixSet.getIdentifier(), tm.getIdentifier());
        int minCol;
        int minRow;
        if (limits != null) {
            minCol = limits.getMinTileCol();
            minRow = limits.getMinTileRow();
            maxCol = limits.getMaxTileCol();
            maxRow = limits.getMaxTileRow();
        } else {
            minCol = 0;
            minRow = 0;
        }
        // Without an area, the limits alone are returned. bounds is read only when the matrix has
        // no top-left corner, and must then not be null.
        if (area != null && !area.isNull()) {
            double tileSpanX = tm.computeTileSpanX(context);
            double tileSpanY = tm.computeTileSpanY(context);
            double originX = bounds.getMinX();
            // Rows count downward from the top edge, so the default origin is the top-left corner:
            // minX and maxY.
            double originY = bounds.getMaxY();
            if (StringUtils.isNotEmpty(tm.getTopLeftCorner())) {
                double[] topLeft = tm.getTopLeft();
                originX = topLeft[0];
                originY = topLeft[1];
            }
            // small tolerance so that an edge on a tile border does not add the neighbouring tile
            int left = (int) Math.floor((area.getMinX() - originX) / tileSpanX + 1e-06);
            // Example with origin 0 and span 100: an area from 200 to 400 gives left = floor(2 +
            // 1e-6) = 2 and right = floor(4 − 1e-6) = 3, so only columns 2 and 3 are used.
            int right = (int) Math.floor((area.getMaxX() - originX) / tileSpanX - 1e-06);
            int top = (int) Math.floor((originY - area.getMaxY()) / tileSpanY + 1e-06);
            int bottom = (int) Math.floor((originY - area.getMinY()) / tileSpanY - 1e-06);
            // The result is clamped to the limits. A range can come out empty, which the caller
            // counts as zero tiles and skips in its loops.
            return new Rect(Math.max(left, minCol), Math.max(top, minRow), Math.min(right, maxCol),
                    Math.min(bottom, maxRow));
        }
        return new Rect(minCol, minRow, maxCol, maxRow);
    }

    /**
     * Bildet den signature details für ein style ab
     * single place where signature details are defined for styles
     *
     * @param style style der signature details braucht
     */
    private String buildStyleKey(WMTSStyleModel style) {
        // Null and empty parts both become empty strings, giving keys of the form
        // "url$layer$style$set".
        String sig = StringUtils.defaultIfEmpty(style.getServerURL(), "") + "$" +
                StringUtils.defaultIfEmpty(style.getLayerName(), "") + "$" +
                StringUtils.defaultIfEmpty(style.getStyle(), "") + "$" +
                StringUtils.defaultIfEmpty(style.getTileMatrixSet(), "");

        return sig;
    }
}
