package de.garverex.android.map;

import app.map.AppConstants;

import android.app.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.garverex.android.util.SyncNotifier;
import de.garverex.android.util.SyncStatusBroadcastReceiver;

/**
 * Application class initializing the application on creation
 */
public final class MapApplication extends Application {

	/* (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {

		// Constants are initialized before the notifier is created so that it can already rely on
		// them.
		super.onCreate();
		AppConstants.init(getApplicationContext());
		new SyncNotifier(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(new SyncStatusBroadcastReceiver(), SyncStatusBroadcastReceiver.actionFilter);

	}

}
