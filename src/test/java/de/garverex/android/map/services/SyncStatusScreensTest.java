/*
 * Runs the sync status flow under Robolectric and checks what the app shows for it. Statuses enter
 * the shared SyncStatusManager in two ways: by starting SyncManagerService with a one-module list,
 * or by calling submit directly. The tests then read them back from the progress screen's list,
 * from posted notifications, from toasts and from SyncStatusAdapter's change events. The manager
 * is obtained per application, so each test keeps to its own key range (21xx, 20xx, 23xx, 24xx).
 * The main looper is idled after each step so that posted work has run before the assertions.
 */
package de.garverex.android.map.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.SyncManager;
import de.garverex.android.map.ui.SyncStatusAdapter;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;
import de.garverex.android.util.SyncStatusManager.Status;
import de.garverex.android.util.SyncStatusManager.SyncType;

import app.sync.ImportSync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The sync statuses as the app shows them: the progress screen, the notifications of
 * MapApplication's SyncNotifier, the toasts and the cancel action of SyncStatusBroadcastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncStatusScreensTest {

    private Context context;
    private SyncStatusManager manager;

    @Before
    public void setUp() {
        // The application context serves both as the service's context and as the source of the
        // shared manager.
        context = RuntimeEnvironment.getApplication();
        // Granted up front so that posting notifications is permitted when the running-import test
        // looks them up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // the manager is the app's singleton (SyncNotifier holds it): each test uses its own keys
        manager = SyncStatusManager.Companion.obtain(context);
    }

    /**
     * The key becomes the status id used in manager lookups and, as a string, the tag of the
     * module's notifications (for example "2001").
     */
    static Module module(int key, String name) {
        Map<String, Object> info = new HashMap<>();
        info.put("mod_key", key);
        info.put("mod_name", name);
        return new Module(info);
    }

    /** Starts the service as the screens do; a SYNC of a module without sync module stays PENDING. */
    private void startService(Module module, SyncType type) {
        Intent i = new Intent(context, SyncManagerService.class);
        i.setAction(SyncManagerService.ACTION_SYNC_MODULE);
        // The extra name must match the one the service reads; the list holds exactly one module,
        // so one status is created.
        i.putParcelableArrayListExtra("selectedMobileModules", new ArrayList<>(Collections.singletonList(module)));
        i.putExtra(SyncManagerService.EXTRA_TYPE, type);
        // Flags 0 and start id 1; creating and starting the service submits the status and shows
        // the "added" toast.
        Robolectric.buildService(SyncManagerService.class, i).create().startCommand(0, 1);
        // Without idling, the toast and status updates the service posts would not have run yet.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void progressScreenListsStatusesAndCancels() {
        startService(module(2101, "Luftbild"), SyncType.SYNC);
        // setup() takes the activity through create, start and resume so the list and its adapter
        // exist.
        ActivityController<SyncManager> controller = Robolectric.buildActivity(SyncManager.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.sync_list);
        // Measuring and laying out the list by hand binds its rows, so a view holder exists for
        // the looked-up position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The row is found through the adapter's id lookup rather than a fixed index, because
        // other statuses in the shared manager may come first.
        int position = ((SyncStatusAdapter) list.getAdapter()).positionOfId(2101);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull(row);
        assertEquals("Luftbild", ((TextView) row.itemView.findViewById(R.id.sync_status_title)).getText().toString());
        assertEquals("In der Warteliste", ((TextView) row.itemView.findViewById(R.id.sync_status_subtitle)).getText().toString());

        // On a pending row the action button cancels the sync; the click goes through the screen's
        // callback into the manager.
        row.itemView.findViewById(R.id.sync_status_action).performClick();
        ShadowLooper.idleMainLooper();
        // A second layout pass rebinds the changed row so its subtitle shows the new status.
        list.layout(0, 0, 480, 800);

        assertEquals(Status.CANCELED, manager.getSyncStatus(2101).getStatus());
        // The holder is fetched again because rebinding may have replaced it.
        row = list.findViewHolderForAdapterPosition(position);
        assertEquals("Abgebrochen", ((TextView) row.itemView.findViewById(R.id.sync_status_subtitle)).getText().toString());
    }

    @Test
    public void runningImportPostsTaskNotificationAndErrorReplacesIt() {
        manager.submit(module(2001, "Luftbild"), SyncType.IMPORT, Status.PENDING, null, new ArrayList<>());
        // Progress text with max 2 and current 1; the notification's EXTRA_PROGRESS_MAX of 2 below
        // comes from this call.
        manager.updateProgress(2001, "Tabelle 1 von 2", 2, 1);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // A running import posts under the module key as tag with id 1.
        Notification running = shadowOf(nm).getNotification("2001", 1);
        assertNotNull(running);
        assertEquals("Tabelle 1 von 2", shadowOf(running).getContentText().toString());
        assertEquals(2, running.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // the error path of a sync module: ERROR is broadcast, the running notification goes
        ImportSync.INSTANCE.showResult(context, module(2001, "Luftbild"), manager.getSyncStatus(2001), true);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification("2001", 1));
        // The error notification uses the same tag but id 6, so it does not replace the running
        // one in place; the running one is cancelled instead.
        assertNotNull(shadowOf(nm).getNotification("2001", 6));
    }

    @Test
    public void notificationCancelActionCancelsAndAddShowsToast() throws Exception {
        startService(module(2301, "Luftbild"), SyncType.SYNC);
        // The toast text is R.string.sync_added formatted with the type's label, so it follows the
        // string resource rather than a literal.
        assertEquals(context.getString(R.string.sync_added, "Synchronisation"), ShadowToast.getTextOfLatestToast());

        List<SyncStatusManager.SyncStatus.SyncAction> actions = manager.getSyncStatus(2301).getActions();
        // The first action of a pending sync is its cancel action; sending its PendingIntent goes
        // through the broadcast receiver, not through the screen.
        PendingIntent cancel = actions.get(0).getIntent();
        cancel.send();
        ShadowLooper.idleMainLooper();

        assertEquals(Status.CANCELED, manager.getSyncStatus(2301).getStatus());
        // Cancelling flips both the visible status and the canceler, so running work can stop as
        // well.
        assertTrue(manager.getSyncStatus(2301).getCanceler().isCancelled());
    }

    @Test
    public void adapterReportsInsertsAndRemovalsAtTheirPositions() {
        // Events are recorded as "+start x count" and "-start x count" so the exact order and
        // positions can be compared.
        List<String> events = new ArrayList<>();
        // A no-op click callback is enough, since only data changes are observed.
        SyncStatusAdapter adapter = new SyncStatusAdapter(s -> { });
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Zero-length inserts are skipped so that only real row changes are recorded.
                if (itemCount > 0) {
                    events.add("+" + positionStart + "x" + itemCount);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                events.add("-" + positionStart + "x" + itemCount);
            }
        });
        List<SyncStatusManager.SyncStatus> all = new ArrayList<>();
        for (int key : new int[] {2401, 2402, 2403, 2404}) {
            // Each status is taken back from the manager right after submit, so the adapter
            // receives the manager's own objects.
            manager.submit(module(key, "M" + key), SyncType.IMPORT, Status.PENDING, null, new ArrayList<>());
            all.add(manager.getSyncStatus(key));
        }
        // Empty to one row gives "+0x1"; the next update, to all four, appends three rows after
        // it, giving "+1x3".
        adapter.updateItems(new ArrayList<>(all.subList(0, 1)));
        adapter.updateItems(new ArrayList<>(all));
        // rows 2 and 3 go (old positions 1 and 2): the second removal is at position 1 of the list
        // left after the first
        adapter.updateItems(new ArrayList<>(Arrays.asList(all.get(0), all.get(3))));

        // The expected sequence traced from the three updates: one insert at 0, three inserts at
        // 1, then two single removals both at position 1.
        assertEquals(Arrays.asList("+0x1", "+1x3", "-1x1", "-1x1"), events);
        assertEquals(2, adapter.getItemCount());
    }
}
