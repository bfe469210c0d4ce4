/*
 * Keeps Android status-bar notifications in step with the sync tasks held by SyncStatusManager.
 * The constructor creates three channels (progress, error, complete) and registers a local
 * broadcast receiver. For each of the four status actions it listens for, the receiver regroups
 * the manager's tasks by state, reposts or cancels the finished and error summary notifications,
 * and then posts notifications for single tasks. Per-task notifications are tagged with the task's
 * module key as a string and use fixed ids per type and state. The shared task lists must be
 * rebuilt by groupTasks before postSummaryNotifications reads them, so that call order is kept
 * throughout.
 */
package de.garverex.android.util;

import de.garverex.android.map.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public final class SyncNotifier {
    private final Context context;
    private final NotificationManagerCompat notifier;
    private final SyncStatusManager manager;
    private final List<SyncStatusManager.SyncStatus> runningTasks;
    /**
     * Snapshots of the manager's tasks split by state. groupTasks clears and refills them on every
     * broadcast, and postSummaryNotifications builds the summaries from them.
     */
    private final List<SyncStatusManager.SyncStatus> finishedTasks;
    private final List<SyncStatusManager.SyncStatus> errorTasks;

    public SyncNotifier(Context ctx) {
        context = ctx;
        NotificationManagerCompat fromNC = NotificationManagerCompat.from(ctx);
        notifier = fromNC;
        manager = SyncStatusManager.Companion.obtain(ctx);
        this.runningTasks = new ArrayList<>();
        this.finishedTasks = new ArrayList<>();
        this.errorTasks = new ArrayList<>();
        // These channel ids are the ones the builders below select. Progress uses low importance
        // so frequent updates stay quiet, errors use high importance, and completions use default
        // importance.
        NotificationChannel syncChannel = new NotificationChannel(
                "sync-channel",
                "Datensynchronisation",
                NotificationManager.IMPORTANCE_LOW);
        syncChannel.setDescription("Benachrichtigungen über die laufende Datensynchronisation");
        NotificationChannel errChannel = new NotificationChannel(
                "sync-error-channel",
                "Fehler bei der Datensynchronisation",
                NotificationManager.IMPORTANCE_HIGH);
        errChannel.setDescription("Benachrichtigungen über Fehler während der Datensynchronisation");
        NotificationChannel doneChannel = new NotificationChannel(
                "sync-complete-channel",
                "Datensynchronisation abgeschlossen",
                NotificationManager.IMPORTANCE_DEFAULT);
        doneChannel.setDescription("Benachrichtigungen über den erfolgreichen Abschluss der Datensynchronisation");
        // Registers all three channels in one call. Creating a channel whose id already exists
        // does not reset the importance the user has chosen, so running this constructor again is
        // harmless.
        notifier.createNotificationChannels(
                CollectionsKt.mutableListOf(
                        new NotificationChannel[] {
                            syncChannel,
                            errChannel,
                            doneChannel
                        }));
        // Only these four actions reach the receiver. It is registered with LocalBroadcastManager,
        // so it hears only broadcasts sent inside this process.
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.garverex.android.sync.status.listchange");
        filter.addAction("de.garverex.android.sync.status.appchange.add");
        filter.addAction("de.garverex.android.sync.status.appchange.change");
        filter.addAction("de.garverex.android.sync.status.appchange.cancel");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "de.garverex.android.sync.status.appchange.add":
                            // Add and change are handled alike: regroup, refresh the summaries,
                            // then update the one task named by the "module_key" extra. A missing
                            // extra yields -1, and if the manager returns no status for that key,
                            // only the summaries change.
                            case "de.garverex.android.sync.status.appchange.change": {
                                groupTasks();
                                postSummaryNotifications();
                                int modulePK = intent.getIntExtra("module_key", -1);
                                SyncStatusManager.SyncStatus newTask = manager.getSyncStatus(modulePK);
                                if (newTask != null) {
                                    showTaskNotification(newTask);
                                }
                                break;
                            }

                            case "de.garverex.android.sync.status.appchange.cancel": {
                                // The tag is the module key in decimal, the same form
                                // showTaskNotification uses; for example, key 7 gives tag "7". Ids
                                // 1 through 6 are cancelled under that tag, which clears every
                                // per-task notification of that module.
                                String module = String.valueOf(intent.getIntExtra("module_key", -1));

                                NotificationManagerCompat nfCncl = notifier;
                                nfCncl.cancel(module, 1);
                                nfCncl.cancel(module, 2);
                                nfCncl.cancel(module, 3);
                                nfCncl.cancel(module, 4);
                                nfCncl.cancel(module, 5);
                                nfCncl.cancel(module, 6);
                                // Regrouping after the cancels makes the summaries count only the
                                // tasks the manager still reports.
                                groupTasks();
                                postSummaryNotifications();
                                break;
                            }

                            case "de.garverex.android.sync.status.listchange":
                                // cancelAll removes every notification this app has posted,
                                // summaries included. Everything is then rebuilt from the
                                // manager's full list, so notifications for tasks dropped from
                                // that list disappear.
                                notifier.cancelAll();
                                groupTasks();
                                postSummaryNotifications();
                                if (!manager.getSyncStatuses().isEmpty()) {
                                    for (SyncStatusManager.SyncStatus status : manager.getSyncStatuses()) {
                                        showTaskNotification(status);
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
    }

    /**
     * The summary's state, title and icon all come from the first list element. Callers pass only
     * non-empty lists that groupTasks filled with a single state; CollectionsKt.first throws on an
     * empty list.
     */
    private Notification buildSummaryNotification(List<SyncStatusManager.SyncStatus> statuses) {
        SyncStatusManager.Status status = ((SyncStatusManager.SyncStatus) CollectionsKt.first(statuses)).getStatus();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sync-channel");
        // Finished and error summaries vanish when tapped, while a running summary stays.
        builder.setAutoCancel(status != SyncStatusManager.Status.RUNNING);
        builder.setContentTitle(status.getLabel());
        builder.setColor(ContextCompat.getColor(context, R.color.notification_accent));
        // Finished and error summaries move off the default progress channel. Any other state
        // keeps the low-importance channel and is marked ongoing, so the user cannot swipe it
        // away.
        switch (status) {
            case FINISHED:
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                builder.setChannelId("sync-complete-channel");
                break;

            case ERROR:
                builder.setSmallIcon(android.R.drawable.stat_notify_error);
                builder.setChannelId("sync-error-channel");
                break;

            default:
                builder.setSmallIcon(android.R.drawable.stat_sys_download);
                builder.setOngoing(true);
                break;
        }
        // The group keys match those set on task notifications, so Android bundles the finished or
        // error tasks under this summary.
        switch (status) {
            case FINISHED:
                builder.setGroup("finished");
                break;

            case ERROR:
                builder.setGroup("error");
                break;

            default:
                break;
        }
        builder.setGroupSummary(true);
        Notification summary = builder.build();
        return summary;
    }

    /**
     * run, done and err are drawable ids, and the task's state picks which one becomes the small
     * icon. Imports pass download icons; exports and uploads pass upload icons.
     */
    private Notification buildTaskNotification(
            SyncStatusManager.SyncStatus task,
            int run,
            int done,
            int err) {
        SyncStatusManager.Status status = task.getStatus();
        String appName =
                context.getPackageManager().getApplicationLabel(context.getApplicationInfo())
                        .toString();
        String moduleName = task.getModule().getName();
        // The module's name is preferred, with the sync type's label used when the name is null.
        String objectName = moduleName == null ? task.getType().getLabel() : moduleName;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sync-channel");
        builder.setAutoCancel(status != SyncStatusManager.Status.RUNNING);
        // Progress updates repost under the same tag and id many times. This flag keeps them from
        // sounding or vibrating after the first post.
        builder.setOnlyAlertOnce(true);
        builder.setContentTitle(appName + " - " + objectName);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_accent));
        switch (status) {
            case FINISHED:
                builder.setSmallIcon(done);
                builder.setContentText(task.getText());
                builder.setChannelId("sync-complete-channel");
                break;

            // For errors, the collapsed text is "type label + status label", and the full task
            // text appears only in the expanded BigTextStyle view.
            case ERROR:
                builder.setSmallIcon(err);
                builder.setContentText(task.getType().getLabel() + " " + task.getStatus().getLabel());
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(task.getText()));
                builder.setChannelId("sync-error-channel");
                break;

            // Only states other than finished and error get the task's content intent and the
            // ongoing flag.
            default:
                builder.setSmallIcon(run);
                builder.setContentText(task.getText());
                builder.setContentIntent(task.getIntent());
                builder.setOngoing(true);
                break;
        }
        switch (status) {
            case FINISHED:
                builder.setGroup("finished");
                break;

            case ERROR:
                builder.setGroup("error");
                break;

            default:
                break;
        }
        // Actions are added before the progress bar is set; the order of these two builder calls
        // does not matter.
        addTaskActions(task, builder);
        if (status == SyncStatusManager.Status.RUNNING) {
            // A total of zero or less shows an indeterminate bar.
            if (task.getProgressMax() <= 0L) {
                // No known total: show an indeterminate progress bar
                builder.setProgress(0, 0, true);
            } else {
                // The task's progress values are longs narrowed to int for the builder. For
                // example, max 200 and current 50 show a bar one quarter full.
                int max = (int) task.getProgressMax();
                int current = (int) task.getProgressCurrent();
                builder.setProgress(max, current, false);
            }
        }
        Notification notification = builder.build();
        return notification;
    }

    // Notification ids per module tag: 1 import, 2 export, 4 file upload, 5 finished, 6 error
    private void showTaskNotification(SyncStatusManager.SyncStatus status) {
        // When the user has turned off this app's notifications, nothing is posted or cancelled
        // here.
        if (!notifier.areNotificationsEnabled()) return;
        String taskId = String.valueOf(status.getModuleKey());
        switch (status.getType()) {
            case IMPORT: {
                Notification importer = buildTaskNotification(
                        status, android.R.drawable.stat_sys_download,
                        android.R.drawable.stat_sys_download_done, android.R.drawable.stat_sys_warning);
                // Finished replaces running id 1 with id 5, and error replaces it with id 6.
                // Cancelled only removes id 1. Any other state first cancels ids 5, 2 and 4 for
                // the same module, so a restarted import does not leave an old finished, export or
                // upload entry beside its progress.
                switch (status.getStatus()) {
                    case FINISHED:
                        notifier.cancel(taskId, 1);
                        notifier.notify(taskId, 5, importer);
                        break;

                    case CANCELED:
                        notifier.cancel(taskId, 1);
                        break;

                    case ERROR:
                        notifier.cancel(taskId, 1);
                        notifier.notify(taskId, 6, importer);
                        break;

                    default:
                        notifier.cancel(taskId, 5);
                        notifier.cancel(taskId, 2);
                        notifier.cancel(taskId, 4);
                        notifier.notify(taskId, 1, importer);
                        break;
                }
                break;
            }

            case EXPORT:
            case FILE_UPLOAD: {
                Notification exporter = buildTaskNotification(
                        status, android.R.drawable.stat_sys_upload,
                        android.R.drawable.stat_sys_upload_done, android.R.drawable.stat_sys_warning);

                // Upload progress uses id 4, and export progress overrides it with id 2. Both
                // share finished id 5 and error id 6.
                int notifyId = 4;
                if (status.getType() == SyncStatusManager.SyncType.EXPORT) {
                    notifyId = 2;
                }
                switch (status.getStatus()) {
                    case FINISHED:
                        notifier.cancel(taskId, notifyId);
                        notifier.notify(taskId, 5, exporter);
                        break;

                    case CANCELED:
                        notifier.cancel(taskId, notifyId);
                        break;

                    case ERROR:
                        notifier.cancel(taskId, notifyId);
                        notifier.notify(taskId, 6, exporter);
                        break;

                    // Unlike imports, only the old finished entry is cleared here. An import's id
                    // 1 under the same tag is left in place.
                    default:
                        notifier.cancel(taskId, 5);
                        notifier.notify(taskId, notifyId, exporter);
                        break;
                }
                break;
            }

            // SYNC tasks get no notification of their own and appear only through the summaries.
            case SYNC:
                break;

            default:
                // Reached only if SyncType gains a value not handled above.
                throw new NoWhenBranchMatchedException();
        }
    }

    private void postSummaryNotifications() {
        // The empty checks are also what keep buildSummaryNotification away from an empty list. A
        // summary posted as ("finished", 5) does not collide with a task posted as ("3", 5),
        // because Android identifies a notification by both tag and id.
        if (!notifier.areNotificationsEnabled()) return;
        if (finishedTasks.isEmpty()) {
            notifier.cancel("finished", 5);
        } else {
            Notification summary = buildSummaryNotification(finishedTasks);
            notifier.notify(
                    "finished", 5,
                    summary);
        }
        if (errorTasks.isEmpty()) {
            notifier.cancel("error", 6);
        } else {
            Notification summary = buildSummaryNotification(errorTasks);
            notifier.notify("error", 6, summary);
        }
    }

    /**
     * Actions are skipped when the task has none. Each action is attached only while the task's
     * current state appears in that action's own status list.
     */
    private void addTaskActions(
            SyncStatusManager.SyncStatus status,
            NotificationCompat.Builder builder) {
        List<SyncStatusManager.SyncStatus.SyncAction> actions = status.getActions();
        if (actions != null) {
            for (SyncStatusManager.SyncStatus.SyncAction action : actions) {
                int actionIcon = action.getIconRes();
                String title = action.getTitle();
                List<SyncStatusManager.Status> statusList = action.getStatusList();
                PendingIntent intent = action.getIntent();
                // Only offer the action while the task is in one of its states
                if (statusList.contains(status.getStatus())) {
                    builder.addAction(new NotificationCompat.Action(actionIcon, title, intent));
                }
            }
        }
    }

    /**
     * Rebuilds all three lists from scratch, so a task never remains in a list for a state it has
     * left. Any state other than finished or error, including cancelled, goes to runningTasks.
     */
    private void groupTasks() {
        this.finishedTasks.clear();
        this.errorTasks.clear();
        this.runningTasks.clear();
        for (SyncStatusManager.SyncStatus task : manager.getSyncStatuses()) {
            switch (task.getStatus()) {
                case FINISHED:
                    this.finishedTasks.add(task);
                    continue;

                case ERROR:
                    this.errorTasks.add(task);
                    continue;

                default:
                    this.runningTasks.add(task);
                    continue;
            }
        }
    }
}
