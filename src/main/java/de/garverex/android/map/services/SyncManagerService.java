/*
 * Android service that takes a SYNC_MODULE intent carrying a sync type and a list of modules. For
 * each module it posts a PENDING status with open and cancel actions, then queues that module's
 * SyncModule on one background thread. A shared counter tracks queued work, so the service stops
 * itself only after the last queued task finishes, or at once when nothing was queued.
 */
package de.garverex.android.map.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.ImportSync;
import app.sync.ObrovexSync;
import app.sync.SurveySync;
import app.sync.SyncModule;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.SyncManager;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusBroadcastReceiver;
import de.garverex.android.util.SyncStatusManager;
import de.garverex.android.util.SyncStatusManager.Status;
import de.garverex.android.util.SyncStatusManager.SyncType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import logging.Logger;

/**
 * Runs the sync modules (module import, survey sync, geonote sync) of a SYNC_MODULE intent one
 * after another off the main thread, one status per module.
 */
public class SyncManagerService extends Service {

    public static final String ACTION_SYNC_MODULE = "de.garverex.android.service.action.SYNC_MODULE";
    public static final String EXTRA_TYPE = "de.garverex.android.applib.service.extra.TYPE";
    public static final String EXTRA_MODULE = "de.garverex.android.applib.service.extra.MODULE";

    /**
     * A single thread, so syncs run strictly one after another in submission order, across all
     * start commands.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Counts tasks submitted but not yet finished. It is written on the main thread and on the
     * worker, hence the atomic type.
     */
    private final AtomicInteger queued = new AtomicInteger();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An ignored or null intent still goes through stopIfIdle, so the service does not stay
        // running when no work is pending.
        if (intent == null || !ACTION_SYNC_MODULE.equals(intent.getAction())) {
            stopIfIdle(startId);
            return START_NOT_STICKY;
        }
        SyncType type = (SyncType) intent.getSerializableExtra(EXTRA_TYPE);
        List<Module> modules = intent.getParcelableArrayListExtra("selectedMobileModules");
        if (type == null || modules == null || modules.isEmpty()) {
            stopIfIdle(startId);
            return START_NOT_STICKY;
        }
        SyncStatusManager manager = SyncStatusManager.Companion.obtain(this);
        for (Module module : modules) {
            int key = module.getKey();
            // Using the module key as request code keeps each module's PendingIntents distinct.
            // Otherwise intents that differ only in extras would collapse into one.
            PendingIntent open = PendingIntent.getActivity(this, key, new Intent(this, SyncManager.class),
                    PendingIntent.FLAG_IMMUTABLE);
            Intent cancel = new Intent(this, SyncStatusBroadcastReceiver.class)
                    .setAction("de.garverex.android.sync.status.canceled").putExtra("module_key", key);
            PendingIntent cancelIntent = PendingIntent.getBroadcast(this, key, cancel,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The cancel action is offered only while the status is PENDING or RUNNING.
            List<SyncStatusManager.SyncStatus.SyncAction> actions = new ArrayList<>(Collections.singletonList(
                    new SyncStatusManager.SyncStatus.SyncAction(getString(R.string.cancel),
                            Arrays.asList(Status.PENDING, Status.RUNNING), cancelIntent, R.drawable.ic_sync_cancel)));
            manager.submit(module, type, Status.PENDING, open, actions);

            // Each module gets its own copy of the intent, so the task queued for one module does
            // not see a later module overwritten into EXTRA_MODULE.
            final Intent work = new Intent(intent);
            work.putExtra(EXTRA_MODULE, module);
            // Mirrors appId into app_id, but never replaces an app_id the caller already set.
            if (intent.hasExtra("appId") && !intent.hasExtra("app_id")) {
                work.putExtra("app_id", intent.getStringExtra("appId"));
            }
            final SyncModule syncModule = moduleFor(type, key);
            if (syncModule == null) {
                Logger.warn("no sync module for " + type + " " + key);
                continue;
            }
            // Incremented before execute, so a fast task cannot bring the count to zero while
            // later modules are still being submitted.
            queued.incrementAndGet();
            executor.execute(() -> {
                try {
                    syncModule.sync(SyncManagerService.this, work);
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    // Only the task that brings the count to zero stops the service. stopSelf(int)
                    // does nothing when a newer start id has since been delivered.
                    if (queued.decrementAndGet() == 0) {
                        stopSelf(startId);
                    }
                }
            });
        }
        // Stops immediately when every module in this intent was skipped and no earlier work is
        // queued.
        stopIfIdle(startId);
        return START_NOT_STICKY;
    }

    private void stopIfIdle(int startId) {
        if (queued.get() == 0) {
            stopSelf(startId);
        }
    }

    /**
     * IMPORT maps to ImportSync for any key. SYNC maps only key 1038 to SurveySync and key 1174 to
     * ObrovexSync; any other pairing returns null, and that module is skipped.
     */
    private static SyncModule moduleFor(SyncType type, int key) {
        if (type == SyncType.IMPORT) {
            return ImportSync.INSTANCE;
        }
        if (type == SyncType.SYNC && key == 1038) {
            return SurveySync.INSTANCE;
        }
        if (type == SyncType.SYNC && key == 1174) {
            return ObrovexSync.INSTANCE;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown lets tasks already queued run to completion but refuses new ones.
        executor.shutdown();
        super.onDestroy();
    }
}
