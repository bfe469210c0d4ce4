/*
 * Describes one app part's configuration as read-only getters: server keys, store names, the
 * folders for synchronized, unsynchronized, unused and exported files, and the activity to start.
 * Implementations must keep all their fields Serializable, since the object travels as an intent
 * extra.
 */
package app.config;

import java.io.Serializable;

/**
 * Settings of one app part (map or survey): its keys and the folders of its photos. The object is
 * handed between activities as a Serializable extra.
 */
public interface AppConstants extends Serializable {

    Class<?> getStartActivity();

    int getCapacity();

    String getSynchronizedPath();

    String getNonSynchronizedPath();

    String getUnusedPath();

    String getExportErrorPath();

    String getExportPath();

    /**
     * Login and load mode passed to the server login.
     */
    int getOffset();

    String getServerImageCachePath();

    /**
     * Name of the model and namespace of the feature provider, e.g. "map.0".
     */
    String getTileName();

    int getLevel();

    /**
     * Key of the store and its schema, built from survey and layer id.
     */
    String getCacheKey();

    /**
     * Short key of the app part, also the prefix of its preferences.
     */
    String getSurveyKey();

    /**
     * Module key on the server.
     */
    int getSurveyId();

    /**
     * Structure key on the server.
     */
    int getLayerId();

    /**
     * A folder name rather than a full path in AppSettingsImpl.
     */
    String getPicturesDirectory();

    /**
     * Version passed to the map app; -1 when the part has none.
     */
    default int getMappVersion() {
        // Parts without a map app inherit this and the scale default below.
        return -1;
    }

    /**
     * Scale passed to the map app; -1 when the part has none.
     */
    default int getScale() {
        return -1;
    }
}
