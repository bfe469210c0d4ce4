/*
 * Shows the sync statuses kept by SyncStatusManager, one row each, and cancels a sync when its row
 * icon is tapped. The list is rebuilt from a snapshot of the manager's statuses on create, on
 * start and on every local broadcast about a status change. The receiver is registered only while
 * the screen is started.
 */
package de.garverex.android.map.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.garverex.android.map.R;
import de.garverex.android.util.SyncStatusManager;

import java.util.ArrayList;

/**
 * Progress screen of the running syncs: one row per status; the row icon cancels the sync.
 */
public class SyncManager extends AppCompatActivity implements SyncStatusAdapter.OnSyncStatusClickListener {

    private SyncStatusAdapter adapter;
    private SyncStatusManager manager;

    /**
     * Any of the four actions reloads the whole list; the intent's content is not read.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_manager);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        manager = SyncStatusManager.Companion.obtain(this);
        adapter = new SyncStatusAdapter(this);
        RecyclerView list = findViewById(R.id.sync_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        refresh();
    }

    private void refresh() {
        // Copies the statuses so the adapter gets a snapshot instead of the manager's own
        // collection.
        adapter.updateItems(new ArrayList<>(manager.getSyncStatuses()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.garverex.android.sync.status.listchange");
        filter.addAction("de.garverex.android.sync.status.appchange.add");
        filter.addAction("de.garverex.android.sync.status.appchange.change");
        filter.addAction("de.garverex.android.sync.status.appchange.cancel");
        // Registered only between onStart and onStop. The refresh below picks up changes made
        // while the screen was stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        refresh();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onSyncStatusClicked(SyncStatusManager.SyncStatus syncStatus) {
        // Tapping marks that module's sync as CANCELED in the manager.
        manager.changeStatus(syncStatus.getModuleKey(), SyncStatusManager.Status.CANCELED, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
