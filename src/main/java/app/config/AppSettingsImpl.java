/*
 * Immutable value object for the map part: the constructor stores every setting and the getters
 * return them unchanged, except three derived ones. The server image cache path is built under
 * basePath, the cache key joins survey and layer id, and the pictures folder is always the
 * platform's standard one.
 */
package app.config;

import android.os.Environment;

/**
 * Settings of the map part, built once by app.map.AppConstants.init.
 */
public class AppSettingsImpl implements AppConstants {

    /**
     * All fields are final, so a built settings object never changes while handed between
     * activities.
     */
    private final int offset;
    private final int surveyId;
    private final int layerId;
    private final int level;
    private final int capacity;
    private final String surveyKey;
    private final int mappVersion;
    private final int scale;
    private final String tileName;
    private final String synchronizedPath;
    private final String nonSynchronizedPath;
    private final String unusedPath;
    private final String exportErrorPath;
    private final String exportPath;
    private final Class<?> startActivity;
    /**
     * Used only to derive the server image cache path; no getter returns it.
     */
    private final String basePath;

    /**
     * Many ints and strings in a row by position; swapping two of the same type still compiles, so
     * order must match the field list.
     */
    public AppSettingsImpl(int offset, int surveyId, int layerId, int level, int capacity,
                           String surveyKey, int mappVersion, int scale, String tileName,
                           String synchronizedPath, String nonSynchronizedPath, String unusedPath,
                           String exportErrorPath, String exportPath, Class<?> startActivity,
                           String basePath) {
        this.offset = offset;
        this.surveyId = surveyId;
        this.layerId = layerId;
        this.level = level;
        this.capacity = capacity;
        this.surveyKey = surveyKey;
        this.mappVersion = mappVersion;
        this.scale = scale;
        this.tileName = tileName;
        this.synchronizedPath = synchronizedPath;
        this.nonSynchronizedPath = nonSynchronizedPath;
        this.unusedPath = unusedPath;
        this.exportErrorPath = exportErrorPath;
        this.exportPath = exportPath;
        this.startActivity = startActivity;
        this.basePath = basePath;
    }

    @Override
    public Class<?> getStartActivity() {
        return startActivity;
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    @Override
    public String getSynchronizedPath() {
        return synchronizedPath;
    }

    @Override
    public String getNonSynchronizedPath() {
        return nonSynchronizedPath;
    }

    @Override
    public String getUnusedPath() {
        return unusedPath;
    }

    @Override
    public String getExportErrorPath() {
        return exportErrorPath;
    }

    @Override
    public String getExportPath() {
        return exportPath;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public String getServerImageCachePath() {
        // E.g. basePath "/data/map" gives "/data/map/serverimagecache".
        return basePath + "/serverimagecache";
    }

    @Override
    public String getTileName() {
        return tileName;
    }

    @Override
    public int getLevel() {
        return level;
    }

    /**
     * E.g. survey 12 and layer 3 give "12_3", so two parts sharing both ids share one store.
     */
    @Override
    public String getCacheKey() {
        // Combines survey and layer id, as SurveyConfig does.
        return surveyId + "_" + layerId;
    }

    @Override
    public String getSurveyKey() {
        return surveyKey;
    }

    @Override
    public int getSurveyId() {
        return surveyId;
    }

    @Override
    public int getLayerId() {
        return layerId;
    }

    @Override
    public String getPicturesDirectory() {
        // Uses no setting: every map part gets Environment.DIRECTORY_PICTURES, a folder name
        // rather than a full path.
        return Environment.DIRECTORY_PICTURES;
    }

    @Override
    public int getMappVersion() {
        // Unlike the interface default, returns whatever was configured, -1 included.
        return mappVersion;
    }

    @Override
    public int getScale() {
        return scale;
    }
}
