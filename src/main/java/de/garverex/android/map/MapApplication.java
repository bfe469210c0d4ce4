package de.garverex.android.map;

import app.map.AppConstants;

import android.app.Application;
import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.garverex.android.util.SyncNotifier;
import de.garverex.android.util.SyncStatusBroadcastReceiver;

import java.io.File;

/**
 * Application class initializing the application on creation
 */
public final class MapApplication extends Application {

	/**
	 * The log file lies in the app's files dir; the property is set before the first log call.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		System.setProperty("de.garverex.log.file", new File(base.getFilesDir(), "logs/app.log").getPath());
	}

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
