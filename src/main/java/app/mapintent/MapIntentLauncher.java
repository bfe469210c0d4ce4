/*
 * Builds an Android intent that hands geometry and selection data to an external map activity and
 * starts it. Feature collections are reduced to an enlarged bounding rectangle plus coordinate
 * arrays grouped by geometry kind. launchMapApp then runs on a worker thread behind a progress
 * dialog that cannot be cancelled: it locates the project file, copying assets again after an app
 * version change, adds extras according to the action, checks that some activity resolves the
 * intent and launches it. The count setters and setSelectedIndex only store instance state that is
 * read while the intent is built, so they must be called before launching.
 */
package app.mapintent;

import app.feature2.FeatureProvider;

import app.ui2.UiHelper;

import app.util.AppVersions;
import app.util.ConnectionManager;
import app.util.FileNames;
import app.util.ModelLoader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import de.garverex.android.exchange.ExchangeImporter;
import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.TaskModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTWriter;

import app.config.AppConstants;

import de.garverex.android.map.R;

import logging.Logger;

import app.map.ActionType;

import app.geometry.GeometryUtil;

/**
 * Implement functionality for showing a {@link Geometry} in any JUMP'ish map-app.
 */
public class MapIntentLauncher {

    /**
     * Last search/produced {@link Envelope}.
     */
    public static Envelope lastEnvelope = null;

    /**
     * The settings object supplies the tile name, survey id, scale, cache key and map version, all
     * read later on the worker thread.
     */
    public MapIntentLauncher(AppConstants settings) {
        this.settings = settings;
    }

    private final AppConstants settings;
    /**
     * Sent as the selrectd extra, but only for the SELECT and MULTISELECT actions.
     */
    private int selectedIndex = 10;

    /**
     * The three geometry counts are added to the intent only for the GEOM action, and only when
     * they are greater than zero.
     */
    private int lineCount = 0;
    private int pointCount = 0;
    private int polygonCount = 0;
    private int selRectD = -1;
    /**
     * Sent as the addjumpfile extra, but only when imported tables exist.
     */
    private boolean addJumpFile = false;

    /**
     * Turns the file into a file-provider content URI and asks the content resolver for its MIME
     * type, so the receiving app gets a typed URI instead of a raw path. It relies on the
     * read-grant flag that attachFiles adds.
     */
    private void setUriData(Activity activity, File file, Intent result) {
        Uri mappProviderURI = FileNames.getFileProviderUri(activity, file);
        ContentResolver resolver = activity.getContentResolver();
        String type = resolver.getType(mappProviderURI);
        result.setDataAndType(mappProviderURI, type);
    }

    private void attachSvgClipData(Activity activity, String svgDir, Intent result) {
        // listFiles returns null when the directory is missing or unreadable. In that case no clip
        // data is set and only an error is logged.
        File[] svgFiles = new File(svgDir).listFiles();
        if (svgFiles != null) {
            ClipData clipData = null;
            for (File svgFile : svgFiles) {
                Uri uri = FileNames.getFileProviderUri(activity, svgFile);
                ClipData.Item item = new ClipData.Item(uri);
                // The first file creates the ClipData together with its description, and each
                // later file is appended to it. For an empty directory clipData stays null and
                // null is passed to setClipData.
                if (clipData == null) {
                    ClipDescription description = new ClipDescription("SVGs", new String[]{"img/*"});
                    clipData = new ClipData(description, item);
                } else {
                    clipData.addItem(item);
                }
            }
            result.setClipData(clipData);
        } else {
            Logger.error("No svg files found.");
        }
    }

    /**
     * Checks if an installed app exists for a given {@link Intent}, so that
     * it can handle the given intent.
     *
     * @param pm     the system's package-manager
     * @param intent the non-null {@link Intent}
     * @return <code>true</code> when at least one app exists that is responsible for the given
     * intent
     */
    public static boolean canHandleIntent(PackageManager pm, Intent intent) {
        // Flags of zero mean no extra filtering, so any single resolving activity is enough to
        // return true.
        List<ResolveInfo> providers = pm.queryIntentActivities(intent, 0);
        return providers.size() > 0;
    }

    /**
     * This is an extension hook that returns the intent unchanged. It is applied only on the
     * startActivityForResult path, not for SHOW.
     */
    protected Intent prepareIntent(Intent intent) {
        return intent;
    }

    /**
     * @return the JMP file
     */
    protected File resolveJumpFile(Activity activity, String jumpFileName, boolean override) {
        // Copies the asset named by toJmpName into a file. When override is true, an existing copy
        // is replaced.
        return FileNames.copyAssetToFile(activity, FileNames.toJmpName(jumpFileName), override);
    }

    /**
     * Returns the JMP file within the given root directory.
     */
    protected File resolveSvgFile(Activity activity, File rootDirectory, String jumpFileName) {
        // Only builds the path. Nothing is copied and existence is not checked here, because
        // launchMapApp checks it afterwards.
        return new File(rootDirectory, FileNames.toJmpName(jumpFileName));
    }

    protected String getSvgDirectory(Activity activity, boolean external) {
        // The result is the files or external directory followed by a "symbols" subdirectory.
        return FileNames.getFilesDirOrExternal(activity, external) + File.separator + "symbols";
    }

    protected void attachFiles(Activity activity, File file, String svgDir, Intent result) {
        // The read-permission flag covers both the data URI and the clip-data URIs added after it,
        // so the receiving app can open every attached file.
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setUriData(activity, file, result);
        attachSvgClipData(activity, svgDir, result);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setPointCount(int pointCount) {
        this.pointCount = pointCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public void setPolygonCount(int polygonCount) {
        this.polygonCount = polygonCount;
    }

    /**
     * Shows the given {@link Feature} in a JUMP'ish map-application.
     */
    public void showFeature(Activity activity, int requestCode, Feature feature, boolean finish) {
        // Delegates with the SHOW action and no layer key.
        showFeatureWithAction(activity, requestCode, ActionType.SHOW.getAction(), null, feature, finish);
    }

    /**
     * Shows the given {@link Feature} in a JUMP'ish map-application.
     */
    public void showFeatureWithAction(Activity activity, int requestCode, String actionName,
                                      String layerKey, Feature feature, boolean finish) {
        // A null feature leaves the collection null, which ends in the "no geometry" toast rather
        // than a launch.
        Collection<Feature> features = null;
        if (feature != null) {
            features = new ArrayList<>();
            features.add(feature);
        }
        showFeatureCollection(activity, requestCode, actionName, layerKey, features, finish);
    }

    /**
     * Shows the given {@link Feature}s in a JUMP'ish map-application.
     */
    public void showFeatureCollection(Activity activity, int requestCode, String actionName,
                                      String layerKey, Collection<Feature> features, boolean finish) {
        // selection collects every coordinate of every feature in one flat list. selectionExtended
        // keeps one coordinate array per component, sorted under the keys "Polygon", "LineString"
        // and "Point".
        List<Coordinate> selection = new ArrayList<>();
        HashMap<String, List<Coordinate[]>> selectionExtended = new HashMap<String, List<Coordinate[]>>();
        selectionExtended.put("Polygon", new ArrayList<Coordinate[]>());
        selectionExtended.put("LineString", new ArrayList<Coordinate[]>());
        selectionExtended.put("Point", new ArrayList<Coordinate[]>());
        Geometry result = null;
        if (features != null) {
            Envelope extent = new Envelope();
            for (Feature feature : features) {
                Geometry geometry = feature.getGeometry();
                // Null and empty geometries add nothing to the extent or to either selection.
                if (geometry != null && !geometry.isEmpty()) {
                    extent.expandToInclude(geometry.getEnvelopeInternal());
                    selection.addAll(Arrays.asList(geometry.getCoordinates()));
                    // Iterates over the components of a multi-geometry, or once over a simple one.
                    // For example, a MultiPolygon with two parts adds two arrays under "Polygon".
                    // Any component of another type, such as a nested collection, only logs an
                    // error.
                    for (int i = 0; i < geometry.getNumGeometries(); i++) {
                        Geometry currentGeom = geometry.getGeometryN(i);
                        switch (currentGeom.getGeometryType()) {
                            case "Polygon":
                                selectionExtended.get("Polygon").add(currentGeom
                                    .getCoordinates());
                                break;
                            case "LineString":
                                selectionExtended.get("LineString").add(currentGeom
                                    .getCoordinates());
                                break;
                            case "Point":
                                selectionExtended.get("Point").add(currentGeom.getCoordinates());
                                break;
                            default:
                                Logger.error("GeometryType " + geometry.getGeometryType() + " is " +
                                    "not supported/known!");
                        }
                    }
                }
            }
            // The extent is still null when no feature had a non-empty geometry, and result then
            // stays null.
            if (extent.isNull() == false) {
                // produce geom with 0.15 * max dim. of extent
                double maxWH = Math.max(extent.getWidth(), extent.getHeight());
                extent.expandBy(maxWH * 0.15);
                // cache
                lastEnvelope = extent;
                result = GeometryUtil.toGeometry(extent, 0.0);
            }
        }
        // An empty or absent geometry shows a toast instead of launching the map app.
        if (result != null && !result.isEmpty()) {
            showGeometry(activity, requestCode, actionName, layerKey, result,
                selection.toArray(new Coordinate[0]), selectionExtended, finish);
        } else {
            UiHelper.toastResAsync(activity, R.string.noGeometryMessage);
        }
    }

    /**
     * Shows the given {@link Geometry} in a JUMP'ish map-application.
     */
    public void showGeometry(final Activity activity, final int requestCode,
                             final String actionName, final String layerKey,
                             final Geometry geometry, final Coordinate[] selection,
                             final HashMap<String, List<Coordinate[]>> selectionExtended,
                             final boolean finish) {
        // Passes null for layerKeys, so only the single layerKey can reach the intent.
        launchMapApp(activity, requestCode, actionName, layerKey, null, geometry,
            selection, selectionExtended, finish);
    }

    /**
     * Shows the given {@link Geometry} without an extended selection.
     */
    public void showGeometryWithoutMap(Activity activity, int requestCode, String actionName,
                                       String layerKey, Geometry geometry, Coordinate[] selection,
                                       boolean finish) {
        // The selectionExtended map is null, so the selection-extended extra is never added.
        showGeometry(activity, requestCode, actionName, layerKey, geometry,
            selection, null, finish);
    }

    /**
     * Shows the given {@link Geometry} in a JUMP'ish map-application.
     */
    public void launchMapApp(final Activity activity, final int requestCode,
                             final String actionName, final String layerKey,
                             final String[] layerKeys, final Geometry geometry,
                             final Coordinate[] selection,
                             final HashMap<String, List<Coordinate[]>> selectionExtended,
                             final boolean finish) {
        // Each early return and the normal end of the worker dismiss the dialog and call
        // unlockOrientation, pairing with this call.
        UiHelper.applyDisplayOrientation(activity);
        ProgressDialog dialog = new ProgressDialog(activity);
        // The dialog is not cancellable, so it cannot be dismissed while the worker copies files
        // or loads the model.
        dialog.setCancelable(false);
        dialog.setTitle(R.string.progressTitle);
        dialog.setMessage("...");
        dialog.show();
        // File copying, model loading and the package query run off the UI thread. The error
        // dialogs are shown through showDialogOnUiThread or runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // After a version change the project file and symbol assets are copied again with
                // override. Otherwise the existing file under the external root is used as it is.
                boolean newVersion = AppVersions.hasVersionChanged(activity);
                String jumpFileName = settings.getTileName();
                File file;
                if (newVersion) {
                    Logger.info("new version ");
                    file = resolveJumpFile(activity, jumpFileName, true);
                    FileNames.copySymbolAssets(activity, settings.getSurveyId(), true);
                } else {
                    File rootDirectory = FileNames.getFilesDirOrExternal(activity, true);
                    file = resolveSvgFile(activity, rootDirectory, jumpFileName);
                }
                // A null or missing project file stops the launch and shows the missing-file
                // dialog.
                if (file == null || (!file.exists())) {
                    dialog.dismiss();
                    UiHelper.unlockOrientation(activity);
                    UiHelper.showDialogOnUiThread(activity, R.string.errorTitle,
                        R.string.jumpFileMissingMessage);
                    return;
                }

                // The SVG directory is passed as a path extra and, on the newer path, its files
                // are also attached as clip data.
                String svgDir = getSvgDirectory(activity, true);
                Intent result = new Intent();
                result.putExtra("de.garverex.intent.extra.mappversion", settings.getMappVersion());
                result.putExtra("de.garverex.intent.extra.svgdir", svgDir);
                // The WKT extra is added only when a geometry was given.
                if (geometry != null) {
                    WKTWriter writer = new WKTWriter();
                    String geomWKT = writer.write(geometry);
                    result.putExtra("de.garverex.intent.extra.geometry.wkt", geomWKT);
                }
                result.putExtra("de.garverex.intent.extra.scale", settings.getScale());
                // Imported tables are read from preferences keyed by tile name and cache key. The
                // project file is attached only when at least one table is recorded.
                Set<String> imported = ExchangeImporter.getPreferenceImportedTables(activity,
                    settings.getTileName(), settings.getCacheKey());
                if (imported != null && imported.size() > 0) {
                    // Map apps with a version code below 1100 receive a serialized model file in
                    // place of a content URI.
                    if (FeatureProvider.getVersionCode(activity) < 1100) {
                        if (FeatureProvider.getVersionCode(activity) < 1100) {
                            // prefer SER file
                            File serFile = new File(file.getParentFile(),
                                jumpFileName + ".ser");
                            // It is regenerated after a version change or when it is absent, and a
                            // stale copy is deleted first.
                            if (newVersion || (!serFile.exists())) {
                                if (serFile.exists()) {
                                    serFile.delete();
                                }
                                File rootDirectory = FileNames.getFilesDirOrExternal(activity, true);
                                TaskModel model = null;
                                // A load failure is only logged. The model then stays null,
                                // serFile still points at a file that no longer exists, and the
                                // error branch below runs.
                                try {
                                    model = new ModelLoader().loadTask(activity, rootDirectory, file.getName());
                                } catch (Exception e) {
                                    Logger.error("could not load model for " + file.getName());
                                }
                                if (model != null) {
                                    serFile = FileNames.saveModel(activity, rootDirectory,
                                        jumpFileName, model);
                                    // The file is made readable by all users because the map app
                                    // reads this path directly instead of through a granted URI.
                                    if (serFile != null && !serFile.setReadable(true, false)) {
                                        Logger.error("could not set readable new serialized jumpfile " + serFile);
                                    }
                                }
                            }
                            if (serFile != null && serFile.exists()) {
                                // File is Serializable, so the extra carries the File object
                                // itself.
                                result.putExtra("de.garverex.intent.extra.jumpfile", serFile);
                            } else {
                                dialog.dismiss();
                                UiHelper.unlockOrientation(activity);
                                activity.runOnUiThread(() -> UiHelper.showDialogText(activity, R.string.errorTitle,
                                    "Error serializing JMP file for usage in map app."));
                                return;
                            }
                        } else {
                            result.putExtra("de.garverex.intent.extra.jumpfile", file);
                        }
                    } else {
                        // Newer map apps get a content URI for the project file and the SVG clip
                        // data, together with a read grant.
                        attachFiles(activity, file, svgDir, result);
                    }
                    result.putExtra("de.garverex.intent.extra.addjumpfile", addJumpFile);
                }
                result.putExtra("de.garverex.intent.extra.modulekey", settings.getSurveyId());
                result.putExtra("de.garverex.intent.extra.appid", settings.getTileName());
                // The mode is sent as the ordinal of OFFLINE, so the receiver must use the same
                // enum order.
                result.putExtra("de.garverex.intent.extra.mode", ConnectionManager.ConnectionMode.OFFLINE.ordinal());
                if (layerKey != null) {
                    result.putExtra("de.garverex.intent.extra.layerkey", layerKey);
                }
                // A layerKeys array with one entry overwrites any layerkey extra set just above.
                // Two or more entries go to layerkey-list instead.
                if (layerKeys != null && layerKeys.length > 0) {
                    if (layerKeys.length == 1) {
                        result.putExtra("de.garverex.intent.extra.layerkey", layerKeys[0]);
                    } else {
                        result.putExtra("de.garverex.intent.extra.layerkey-list", layerKeys);
                    }
                }
                PackageManager pm = activity.getPackageManager();
                // SHOW is launched with startActivity and expects no result. Every other action
                // uses startActivityForResult with the requestCode.
                if (actionName.equals(ActionType.SHOW.getAction())) {
                    result.setAction(actionName);
                    result.putExtra("de.garverex.intent.extra.selection", selection);
                    if (selectionExtended != null) {
                        result.putExtra("de.garverex.intent.extra.selection-extended",
                            selectionExtended);
                    }
                    // The resolution check runs after the action is set, because
                    // queryIntentActivities matches on the action.
                    if (!canHandleIntent(pm, result)) {
                        dialog.dismiss();
                        UiHelper.unlockOrientation(activity);
                        UiHelper.showDialogOnUiThread(activity, R.string.errorTitle,
                            R.string.noMapAppMessage);
                        return;
                    }
                    FeatureProvider.startByUser(activity);
                    activity.startActivity(result);
                } else {
                    // The action string is compared against each ActionType in turn. Only GEOM,
                    // ENVELOPE, SELECT, MULTISELECT and TRACK are accepted.
                    if (actionName.equals(ActionType.GEOM.getAction())) {
                        result.setAction(ActionType.GEOM.getAction());
                        if (pointCount > 0) {
                            result.putExtra("de.garverex.intent.extra.geoms.points", pointCount);
                        }
                        if (lineCount > 0) {
                            result.putExtra("de.garverex.intent.extra.geoms.line", lineCount);
                        }
                        if (polygonCount > 0) {
                            result.putExtra("de.garverex.intent.extra.geoms.polygon", polygonCount);
                        }
                    } else if (actionName.equals(ActionType.ENVELOPE.getAction())) {
                        result.setAction(ActionType.ENVELOPE.getAction());
                    } else if (actionName.equals(ActionType.SELECT.getAction())) {
                        result.setAction(ActionType.SELECT.getAction());
                        // SELECT and MULTISELECT both carry selectedIndex and the optional
                        // extended selection, but not the flat selection array.
                        result.putExtra("de.garverex.intent.extra.selrectd", selectedIndex);
                        if (selectionExtended != null) {
                            result.putExtra("de.garverex.intent.extra.selection-extended", selectionExtended);
                        }
                    } else if (actionName.equals(ActionType.MULTISELECT.getAction())) {
                        result.setAction(ActionType.MULTISELECT.getAction());
                        result.putExtra("de.garverex.intent.extra.selrectd", selectedIndex);
                        if (selectionExtended != null) {
                            result.putExtra("de.garverex.intent.extra.selection-extended", selectionExtended);
                        }
                    } else if (actionName.equals(ActionType.TRACK.getAction())) {
                        // TRACK uses the given action name with no further extras.
                        result.setAction(actionName);
                    } else {
                        // Any other action name ends with an error dialog that appends the unknown
                        // name to the message.
                        dialog.dismiss();
                        UiHelper.unlockOrientation(activity);
                        activity.runOnUiThread(() -> UiHelper.showDialogText(activity, R.string.errorTitle,
                            activity.getString(R.string.unknownActionMessage) + " " + actionName));
                        return;
                    }
                    if (!canHandleIntent(pm, result)) {
                        dialog.dismiss();
                        UiHelper.unlockOrientation(activity);
                        UiHelper.showDialogOnUiThread(activity, R.string.errorTitle,
                            R.string.noMapAppMessage);
                        return;
                    }
                    FeatureProvider.startByUser(activity);
                    activity.startActivityForResult(prepareIntent(result), requestCode);
                }
                dialog.dismiss();
                UiHelper.unlockOrientation(activity);
                // The calling activity is finished only after the launch call returns. It is never
                // finished on the error paths, because those return earlier.
                if (finish) {
                    activity.finish();
                }
            }

        }, "showMap").start();
    }
}
