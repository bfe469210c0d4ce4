/*
 * A WorkManager worker that trims the photo cache. It reads the maximum cache size from the
 * default shared preferences and takes the cache directory and app namespace from its input data.
 * It hands these to PhotoCache.cleanCache and reports success once that call returns.
 */
package de.garverex.android.applib.worker;


import de.garverex.android.map.R;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.PhotoCache;
public final class ClearImageServerCacheWorker extends Worker {

    /**
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public ClearImageServerCacheWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    @NonNull
    public Result doWork() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String maxCacheSizeStr = prefs.getString(getApplicationContext().getString(R.string.cacheSizeKey),
                getApplicationContext().getString(R.string.cacheSizeDefault));
        // A missing or empty preference falls back to 100 so parseInt gets a number. A non-numeric
        // stored value still makes parseInt throw NumberFormatException, which ends doWork with
        // that exception.
        if (maxCacheSizeStr == null || maxCacheSizeStr.length() == 0) {
            maxCacheSizeStr = "100";
        }
        String imageCacheDir = getInputData().getString("image_cache_dir");
        String appNamespace = getInputData().getString("key_app_namespace");
        PhotoCache.cleanCache(getApplicationContext(), imageCacheDir, appNamespace,
                Integer.parseInt(maxCacheSizeStr), -7);

        return Result.success();
    }
}
