/*
 * Provides fixed app settings as a lazily created singleton: the start activity, numeric
 * constants, survey and layer ids, and storage folder names. Every folder path sits under a base
 * made of the pictures directory name followed by the survey id.
 */
package app.survey;

import android.os.Environment;

import de.garverex.android.map.ui.StartActivity;

import java.io.File;

import app.config.AppConstants;

public class SurveyConfig implements AppConstants {

    private static SurveyConfig instance;

    private final String basePath;

    private SurveyConfig() {
        // With survey id 1038 the base becomes "Pictures/1038/" where the separator is "/", so
        // getSynchronizedPath gives "Pictures/1038/synchronized".
        basePath = Environment.DIRECTORY_PICTURES + File.separator + getSurveyId() + File.separator;
    }

    public static SurveyConfig getInstance() {

        if (instance == null) {
            // Created on first request and reused after that.
            instance = new SurveyConfig();
        }
        return instance;
    }

    @Override
    public Class<?> getStartActivity() {
        return StartActivity.class;
    }


    @Override
    public int getCapacity() {
        return 100;
    }

    @Override
    public String getSynchronizedPath() {
        return basePath + "synchronized";
    }

    @Override
    public String getNonSynchronizedPath() {
        return basePath + "nonsynchronized";
    }

    @Override
    public String getUnusedPath() {
        return basePath + "unused";
    }

    @Override
    public String getExportErrorPath() {
        return basePath + "exporterror";
    }

    @Override
    public String getExportPath() {
        return basePath + "export";
    }

    @Override
    public int getOffset() {
        return -200;
    }

    @Override
    public String getServerImageCachePath() {
        return basePath + "serverimagecache";
    }

    @Override
    public String getTileName() {
        return "map.0";
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public String getCacheKey() {
        // Joins survey and layer ids with an underscore, giving "1038_1018".
        return getSurveyId() + "_" + getLayerId();
    }

    @Override
    public String getSurveyKey() {
        return "survey";
    }

    @Override
    public int getSurveyId() {
        return 1038;
    }

    @Override
    public int getLayerId() {
        return 1018;
    }

    @Override
    public String getPicturesDirectory() {
        // Only the directory name, with no survey id, unlike the folder paths above.
        return Environment.DIRECTORY_PICTURES;
    }
}
