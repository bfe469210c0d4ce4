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
	 * Points the log writer (tinylog.properties: writer.file) at logs/app.log in the files dir; runs
	 * before the content providers and the first log call. A location given at JVM start (the test
	 * runs: one log for every test of the run) is kept.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		if (System.getProperty("de.garverex.log.file") == null) {
			System.setProperty("de.garverex.log.file", new File(base.getFilesDir(), "logs/app.log").getPath());
		}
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
