/*
 * Shows a data-management screen with four buttons: import, observation data management, survey
 * data management, and backup/restore. Every button uses a click throttle, and all the throttles
 * share one last-click time. The first three buttons go through confirmAndExecute. That method
 * requires a network-capable start, may ask the user to re-enable keep-alive, and then passes a
 * numeric option code to dispatchAction, which routes it to importData, openObrovexManagement or
 * openSurveyManagement. Each action refuses to start with a toast while synchronization is
 * running, and checks a login permission before launching. The screen orientation is locked before
 * the dialog and released when the user cancels or the network check fails.
 */
package de.garverex.android.map.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import logging.Logger;
import obrovex.ObrovexConfig;
import app.net.status.KeepAliveThread;
import org.tinylog.Level;
import app.renbenor.LoginPermissions;
import app.survey.SurveyConfig;
import app.ui2.UiHelper;
import app.util.ConnectionManager;
import app.util.SurveyRenderer;

import de.garverex.android.applib.backup.ui.BackupDatamanagementActivity;
import de.garverex.android.contentprovider.SpatialContentProvider;
import de.garverex.android.map.R;
import de.garverex.android.util.SyncStatusManager;

import java.util.HashMap;

public class DatamanagementActivity extends AppCompatActivity {

    /**
     * Read from the launching intent in onCreate. It is passed on to the network checks, the
     * connection mode and the observation management screen.
     */
    private String appId;
    private SyncStatusManager dataManager;

    /**
     * Holds one timestamp shared by all ThrottledClickListener instances, so the throttle covers
     * the whole screen, not each button separately.
     */
    private long lastClickTime = 0;

    private void launchBackupActivity() {
        Intent intent = new Intent(this, BackupDatamanagementActivity.class);
        HashMap<String, String> map = new HashMap<>();
        // Maps each backup namespace to the display name shown for it. The HashMap goes into the
        // intent as a Serializable extra.
        map.put(SurveyRenderer.namespaceOf(SurveyConfig.getInstance()), getString(R.string.backup_survey_name));
        map.put(SurveyRenderer.namespaceOf(ObrovexConfig.Companion.getInstance()), getString(R.string.backup_observation_name));
        intent.putExtra("namespace_filter_and_names", map);
        startActivity(intent);
    }

    abstract class ThrottledClickListener implements View.OnClickListener {
        public abstract void onThrottledClick(View v);

        @Override
        public void onClick(View v) {
            // ignore clicks within one second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            onThrottledClick(v);
        }
    }

    private boolean checkPermission(int permissionId) {
        return LoginPermissions.hasPermission(permissionId, this);
    }

    private void confirmAndExecute(final int option) {
        // prevent orientation change in dialogue!
        UiHelper.applyDisplayOrientation(this);

        // If the app cannot start with network access, no action runs and only the orientation
        // lock is released.
        if (StartActivity.canStartWithNetwork(DatamanagementActivity.this, appId)) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String prefKey = getString(R.string.setings_server_disable_keepalive_key);
            // A true value means keep-alive is currently disabled, so the user must agree to turn
            // it back on before the action runs.
            if (prefs.getBoolean(prefKey, false)) {
                AlertDialog.Builder ask = new AlertDialog.Builder(this);
                ask.setTitle(R.string.DisableKeepAliveRequestTitle);
                ask.setMessage(R.string.DisableKeepAliveRequestMessage);
                ask.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // getActivity is needed here because inside the anonymous
                                // listener, "this" refers to the listener, not to the activity.
                                final Activity activity = getActivity();

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(prefKey, false);
                                // commit writes synchronously and reports success. Fast keep-alive
                                // is switched off and the action is dispatched only if the
                                // preference was actually saved. If the save fails, the action is
                                // not run and only an error is logged.
                                if (editor.commit()) {
                                    KeepAliveThread.setFastKeepAlive(activity, false);
                                    dispatchAction(option);
                                } else {
                                    Logger.error(getString(R.string.error_preferences));
                                }
                            }
                        });

                ask.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final Activity activity = getActivity();
                                UiHelper.unlockOrientation(activity);
                            }
                        });
                ask.create().show();
            } else {
                dispatchAction(option);
            }
        } else {
            // reset screen rotation lock
            UiHelper.unlockOrientation(this);
        }
    }

    private void openObrovexManagement() {
        // hasActive blocks the screen while any synchronization is running. The toast names the
        // blocked operation as the server-sync label followed by the observation name.
        if (dataManager.hasActive()) {
            Toast.makeText(
                    DatamanagementActivity.this,
                    String.format(
                            getString(R.string.toast_start_not_finished),
                            getString(R.string.sync_server)
                                    + " "
                                    + getString(R.string.backup_observation_name)),
                    Toast.LENGTH_LONG).show();

            return;
        }
        // Permission 5 gates the observation management screen. Without it, the click does nothing
        // visible.
        if (checkPermission(5)) {

            Intent intent = new Intent(
                    DatamanagementActivity.this,
                    ObrovexDatamanagementActivity.class);

            intent.putExtra("de.garverex.intent.extra.appid",
                    appId);

            DatamanagementActivity.this.startActivity(intent);
        }
    }

    private void importData() {
        // Import is blocked only while the observation or the survey data set is syncing, which is
        // narrower than the hasActive check the other actions use.
        if (dataManager.isActive(ObrovexConfig.Companion.getInstance().getObrovexId(), null)
                || dataManager.isActive(SurveyConfig.getInstance().getSurveyId(), null)) {
            Toast.makeText(
                    DatamanagementActivity.this,
                    String.format(
                            getString(R.string.toast_start_not_finished),
                            getString(R.string.sync_import)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The spatial content provider is disabled before the permission check and before the
        // import start.
        SpatialContentProvider.setEnabled(false);

        // Logs the connection mode that the Import button set just before confirmAndExecute.
        Logger.log(
                Level.INFO, getString(R.string.import_data_log_msg,
                        ConnectionManager.getMode(this, appId)));

        if (checkPermission(4)) {
            // Permission 4 gates the import. The final argument starts the StartActivity in the
            // given mode with its flag set.
            StartActivity.startWithMode(DatamanagementActivity.this, appId, true);
        }
    }

    private void dispatchAction(final int option) {
        // Option codes are 1 for import, 2 for observation management and 3 for survey management.
        // Any other value does nothing.
        switch (option) {
            case 1:
                importData();
                break;
            case 2:
                openObrovexManagement();
                break;
            case 3:
                openSurveyManagement();
                break;
        }
    }

    private void openSurveyManagement() {
        if (dataManager.hasActive()) {
            Toast.makeText(
                    DatamanagementActivity.this,
                    String.format(
                            getString(R.string.toast_start_not_finished),
                            getString(R.string.sync_server)
                                    + " "
                                    + getString(R.string.backup_survey_name)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Permission 6 gates survey management. Unlike the observation screen, no app id is passed
        // along.
        if (checkPermission(6)) {
            Intent i = new Intent(DatamanagementActivity.this, SurveyDatamanagementActivity.class);
            startActivity(i);
        }
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The action bar may be missing under some themes, so the title and Up button are set only
        // when it exists.
        final ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.title_activity_datamanagement);
        }

        setContentView(R.layout.activity_datamanagement);

        appId = LoginPermissions.getAppId(getIntent());

        // Must be obtained before the button listeners can fire, because every action checks its
        // sync state.
        dataManager = SyncStatusManager.Companion.obtain(this);

        Button buttonImport = findViewById(R.id.buttonImport);
        buttonImport.setOnClickListener(new ThrottledClickListener() {
                                            @Override
                                            public void onThrottledClick(View view) {
                                                // Sets the connection mode to IMPORT before the
                                                // confirmation runs, so the later network check and
                                                // the import log both see that mode.
                                                ConnectionManager.setMode(getActivity(), appId, ConnectionManager.ConnectionMode.IMPORT);
                                                confirmAndExecute(1);
                                            }
                                        }
        );

        Button buttonObrovexManagement = findViewById(R.id.buttonObrovexManagement);
        buttonObrovexManagement.setOnClickListener(new ThrottledClickListener() {
                                                       @Override
                                                       public void onThrottledClick(View view) {
                                                           confirmAndExecute(2);
                                                       }
                                                   }
        );

        Button buttonSurveyManagement = findViewById(R.id.buttonSurveyManagement);
        buttonSurveyManagement.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                confirmAndExecute(3);
            }
        });

        // BACKUP/RESTORE
        Button buttonBackupRestore = findViewById(R.id.backupRestoreButton);
        buttonBackupRestore.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Backup and restore are refused while any synchronization is active. The toast
                // names the synchronization screen.
                if (dataManager.hasActive()) {
                    String message = String.format(
                            getString(R.string.toast_start_not_finished), getString(R.string.app_home_screen_synchronization));
                    Toast.makeText(DatamanagementActivity.this, message, Toast.LENGTH_LONG).show();
                } else {
                    launchBackupActivity();
                }
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_datamanagement, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Opens the network settings screen. Any other item falls through to the default handling.
        if (item.getItemId() == R.id.action_settings_network) {
            final Intent networksettings = new Intent(this, SyncManager.class);
            startActivity(networksettings);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
