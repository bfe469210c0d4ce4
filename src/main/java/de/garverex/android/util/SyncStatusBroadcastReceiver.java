/*
 * Reacts to sync status broadcasts for one module, whose id comes from the "module_key" extra (-1
 * if absent). It looks up that module in the SyncStatusManager obtained for the context. For the
 * add action it toasts the sync type's label, for the canceled action it marks the module
 * CANCELED, and for the change action it toasts only once the status is FINISHED. actionFilter
 * lists only the add and change actions.
 */
package de.garverex.android.util;


import de.garverex.android.map.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import kotlin.jvm.internal.DefaultConstructorMarker;
public class SyncStatusBroadcastReceiver extends BroadcastReceiver {

	public static final Companion COMPANION = new Companion(null);

	public static final IntentFilter actionFilter = new IntentFilter();

	public SyncStatusBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((context == null) || (intent == null)) {
			return;
		}
		final SyncStatusManager syncStatusManager = SyncStatusManager.Companion.obtain(context);
		final int moduleId = intent.getIntExtra("module_key", -1);
		final String action = intent.getAction();
		if (action != null) {
			// Switches on the action's hash, then checks equals in each case so a colliding string
			// returns without effect; any other action is ignored.
			switch (action.hashCode()) {
			case -646825639:
				if (!action
						.equals("de.garverex.android.sync.status.appchange.add"))
					return;
				SyncStatusManager.SyncStatus syncStatus = syncStatusManager
						.getSyncStatus(moduleId);
				if (syncStatus != null) {
					final CharSequence msg = context
							.getString(R.string.sync_added, syncStatus.getType().getLabel());
					// Duration 1 is Toast.LENGTH_LONG.
					Toast.makeText(context, msg, 1).show();
				}
				context.getString(R.string.sync_added);
				return;
			case 1844941924:
				if (!action.equals("de.garverex.android.sync.status.canceled"))
					return;
				syncStatusManager.changeStatus(moduleId,
						SyncStatusManager.Status.CANCELED, null);
				return;
			case 1996617720:
				if (!action
						.equals("de.garverex.android.sync.status.appchange.change"))
					return;
				syncStatus = syncStatusManager.getSyncStatus(moduleId);
				// A missing status or any status other than FINISHED shows nothing.
				if (syncStatus == null || syncStatus.getStatus() != SyncStatusManager.Status.FINISHED)
					return;
				Toast.makeText(
						context,
						context.getString(R.string.sync_finished,
								syncStatus.getType().getLabel()), 1).show();
				return;
			}
		}
	}

	static {
		actionFilter
				.addAction("de.garverex.android.sync.status.appchange.add");
		actionFilter
				.addAction("de.garverex.android.sync.status.appchange.change");
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker $constructor_marker) {
			this();
		}
	}
}
