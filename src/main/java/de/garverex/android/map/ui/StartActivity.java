/*
 * Start screen that sends the user into an online, offline or login-only map session, or into data
 * management, settings, logging and help screens. The online, offline and login buttons go through
 * startSelectedTask, where a DataSetChecker can step in before startOnline, startOffline or
 * startLoginFlow runs. Those methods store the connection mode for appId, check network and login,
 * and then call startWithMode. startWithMode shows a progress dialog and runs login, module
 * loading and the map launch on a background thread named Network, posting its dialogs back to the
 * UI thread. The loginCall field records which action asked for a login, so the login and
 * admin-password dialog callbacks can resume it through onLoginClick; it is kept across recreation
 * in the saved instance state.
 */
package de.garverex.android.map.ui;

import app.auth.AdminAuthException;
import app.cache.ModulePrefs;
import app.convert.DataConverter;
import app.convert.MapDataConverter;
import app.obrovex.ObrovexStore;
import app.map.AppConstants;
import app.map.AppInitializer;
import org.tinylog.Level;
import logging.Logger;
import app.net.status.KeepAliveThread;
import app.net.status.SessionClient;
import app.renbenor.LoginPermissions;
import velvidex.VelvidexHelper;
import app.survey.SurveyManager;
import java.util.function.Function;
import app.ui.AndroidUiHelper;
import app.ui.DataSetChecker;
import app.ui.PrivacyPolicyLoader;
import app.ui2.UiHelper;
import app.util.AppVersions;
import app.util.ConnectionManager;
import app.util.ConnectionManager.ConnectionMode;
import app.util.FileNames;
import app.util.ModelLoader;
import app.widget.SafeClickListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.garverex.android.applib.ui.logging.LoggingActivity;
import de.garverex.android.applib.ui.widget.ImageTextButton;
import de.garverex.android.contentprovider.SpatialContentProvider;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.plugins.preferences.SettingsActivity;
import de.garverex.android.util.SyncStatusManager;

import kotlin.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives the callbacks of the login and admin-password dialogs: a success replays the action
 * stored in loginCall, and a cancel clears it.
 */
public class StartActivity extends AppCompatActivity implements LoginDialogFragment.LoginListener,
        AdminPasswordDialogFragment.AdminPasswordDialogListener {

    /**
     * Read from the launching intent in onCreate and used as the key for ConnectionManager mode
     * lookups; startWithMode receives it as its mode argument.
     */
    private String appId;
    /**
     * Pending action code: 1 online start, 2 offline start, 3 login flow, 4 data management. -1
     * means nothing has been set yet, and 0 means the user cancelled. ensureLogin sets it before
     * each login check.
     */
    private int loginCall = -1;
    private long lastTimeMillis = 0;


    /**
     * Reopens the admin-password dialog with the exception message. loginAndCheck runs on the
     * network thread, so it posts this call to the UI thread.
     */
    private static void showAdminError(AdminAuthException e, final Activity activity) {
        AdminPasswordDialogFragment adminPasswordDialog = new AdminPasswordDialogFragment();
        adminPasswordDialog.setErrorMessage(e.getMessage());
        adminPasswordDialog.show(activity.getFragmentManager(), "de.garverex.admin");
    }

    /**
     * Shows the login dialog with the error only when ConnectionManager confirms that a server is
     * configured; otherwise nothing is shown here.
     */
    private static void showLoginError(Activity activity, Exception e) {
        if (ConnectionManager.ensureServerConfigured(activity)) {
            LoginDialogFragment loginDialog = new LoginDialogFragment();
            loginDialog.setError(e.getLocalizedMessage());
            loginDialog.show(activity.getFragmentManager(), "de.garverex.login");
        }
    }

    /**
     * Opens module selection after calling ModulesActivity.suppressLaunch. Used whenever modules
     * must be picked by hand: listLastSelection is true, no saved selection exists, or offline
     * mode is forced by the login flow.
     */
    private static void openModules(final Activity activity) {
        ModulesActivity.suppressLaunch();
        final Intent intent = new Intent(activity, ModulesActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Stores OFFLINE for appId, logs the mode that was actually stored, and goes straight to
     * module selection without any login check.
     */
    private void enterOfflineMode(String logContext) {
        ConnectionManager.setMode(this, appId, ConnectionMode.OFFLINE);
        Logger.log(Level.INFO, logContext + " " + ConnectionManager.getMode(this, appId));
        openModules(this);
    }

    /**
     * Runs on the network thread. It retitles the progress dialog through the UI thread, loads the
     * default map, then calls showMap with openPreviousSelection false, so only MapActivity is
     * launched. Any failure dismisses the dialog, is logged, and shows an alert that ends with the
     * localized exception text.
     */
    private static void loadModulesOffline(final Activity activity, final String mode,
                                           final ProgressDialog progressDialog) {

        String message = activity.getString(R.string.syncProgressOffline);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressDialog.setTitle(message);
            }
        });

        try {
            ModelLoader loader = new ModelLoader();
            loader.loadDefaultMap(activity);
            showMap(activity, mode, false, progressDialog);
        } catch (Exception e) {
            progressDialog.dismiss();
            Logger.error("StartActivity.loadModulesOffline: " + e.getMessage());
            final String alertMessage = activity.getString(R.string.alert_offline_start) + e.getLocalizedMessage();
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new AlertDialog.Builder(activity).setMessage(alertMessage)
                            .setNeutralButton(2131886080, null).show();

                }
            });
        }
    }

    /**
     * Applies the display orientation before a start. finishLoading later releases it through
     * UiHelper.unlockOrientation.
     */
    public static void prepareActivity(Activity activity) {
        UiHelper.applyDisplayOrientation(activity);
    }

    /**
     * Returns false only when login fails while online: the session is logged out, the progress
     * dialog is dismissed if one was given, and an error dialog is posted to the UI thread. In
     * offline mode a failure is logged out and logged, and true is returned so the offline start
     * goes on. A session that is already logged in skips the login call.
     */
    public static boolean loginAndCheck(final Activity activity, final boolean offline,
                                        final ProgressDialog progressDialog) {
        try {
            prepareActivity(activity);
            ConnectionManager cm = ConnectionManager.getInstance();
            if (!cm.isLoggedIn()) {
                Logger.log(Level.INFO, "try to login");
                cm.loginOnline(activity, -200);
            }
        } catch (AdminAuthException e) {
            ConnectionManager.getInstance().logout();
            if (!offline) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                final AdminAuthException finalE = e;
                activity.runOnUiThread(() -> showAdminError(finalE, activity));
                return false;
            }
            Logger.log(Level.WARN, "could not login in OFFLINE mode with admin password error " + e.getMessage());
        } catch (Exception e) {
            ConnectionManager.getInstance().logout();
            if (!offline) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                final Exception finalE = e;
                activity.runOnUiThread(() -> showLoginError(activity, finalE));
                return false;
            }
            Logger.log(Level.WARN, "could not login in OFFLINE mode " + e.getMessage());
        }

        return true;
    }

    /*-------------------------------------------------------------------------
          Instance
       -----------------------------------------------------------------------*/


    private void onLoginClick() {
        // Replays the action that ensureLogin recorded once login or password entry succeeds. For
        // example, loginCall 2 from the offline button calls startOffline again, which re-runs all
        // of its checks. An unknown code, such as 0 after a cancel, only logs an error.
        switch (loginCall) {
            case 1:
                startOnline();
                break;
            case 2:
                startOffline();
                break;
            case 3:
                startLoginFlow();
                break;
            case 4:
                openDatamanagement();
                break;
            default:
                Logger.error("onLoginClick with unhandled call " + loginCall);
                break;
        }
    }

    /**
     * open Datamanagement activity
     */
    private void openDatamanagement() {
        // Reached from the maintain-data button, or from loginCall 4; appId goes along as an
        // intent extra.
        Intent intent = new Intent(this, DatamanagementActivity.class);
        intent.putExtra("de.garverex.intent.extra.appid", appId);
        this.startActivity(intent);
    }


    /**
     * Refuses with a toast until the database exists and modules have been imported. It then
     * stores OFFLINE mode and initialises the content provider with true before any network or
     * login check.
     */
    private void startOffline() {

        if (!VelvidexHelper.databaseExists(this)) {
            Toast.makeText(this, R.string.waitForAutoDownload, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (!ModulePrefs.hasImportedModules(sharedPreferences)) {
            Toast.makeText(this, R.string.waitForOfflineImport, Toast.LENGTH_SHORT).show();
            return;
        }

        ConnectionManager.setMode(this, appId, ConnectionMode.OFFLINE);
        SpatialContentProvider.init(true);
        Logger.log(Level.INFO, "starting " + ConnectionManager.getMode(this, appId));

        prepareActivity(this);
        // canStartWithNetwork blocks only when no network is available and isOffline is false, so
        // the outcome here depends on the mode stored just above.
        if (!canStartWithNetwork(this, appId)) {
            return;
        }

        // A login is required only when auto sync is on. ensureLogin(2) lets a later login success
        // come back to this method through onLoginClick.
        if (ConnectionManager.isAutoSyncEnabled(this)) {
            if (!ensureLogin(2)) {
                return;
            }
        }

        // With no stored module selection, the module list is opened instead of reloading the
        // previous selection.
        boolean listLastSelection = !ModulePrefs.hasSelectedModules(sharedPreferences);
        startWithMode(this, appId, listLastSelection);
    }

    /**
     * Stores ONLINE mode, then stops if there is no network. If the changed-data flag is set, the
     * user must confirm before the start goes on. Confirming clears the flag, turns fast
     * keep-alive off and continues; Cancel leaves the flag set and does nothing.
     */
    private void startOnline() {

        ConnectionManager.setMode(this, appId, ConnectionMode.ONLINE);

        prepareActivity(this);
        if (!canStartWithNetwork(this, appId)) {
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        String sharedPreferenceKey = getString(R.string.de_riwa_con_hasChangedFlag);
        if (pref.getBoolean(sharedPreferenceKey, false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.messageTitle);
            builder.setMessage(R.string.offlineDataChangedError);
            builder.setPositiveButton(R.string.buttonNow,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean(sharedPreferenceKey, false);
                            // commit is synchronous and returns whether the write succeeded. If
                            // the write fails, the start is abandoned and only an error is logged.
                            boolean commitResult = editor.commit();

                            if (commitResult) {
                                KeepAliveThread.setFastKeepAlive(StartActivity.this, false);
                                startModulesWithPreferences(pref);
                            } else {
                                Logger.error(getString(R.string.errorNoWrite));
                            }
                        }
                    });

            builder.setNegativeButton(R.string.buttonCancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            startModulesWithPreferences(pref);
        }
    }

    /**
     * Shared tail of the online start. When ensureLogin(1) returns false nothing starts here; a
     * later onLoginSuccess or onPasswordSaved replays case 1, which runs startOnline again from
     * the top.
     */
    private void startModulesWithPreferences(SharedPreferences sharedPrefs) {
        if (ensureLogin(1)) {
            Logger.log(Level.INFO, "starting " + ConnectionManager.getMode(this, appId));
            boolean listLastSelection = !ModulePrefs.hasSelectedModules(sharedPrefs);
            startWithMode(this, appId, listLastSelection);
        }
    }


    /**
     * Adds the pictures directory only when it is non-null and the podcasts directory in every
     * case, then hands both to LoggingActivity along with the app constants map.
     */
    private void openLogging() {

        ArrayList<String> directories = new ArrayList<>();

        File picturesDir = FileNames.getPicturesDir(this, "");
        if (picturesDir != null) {
            directories.add(picturesDir.getAbsolutePath());
        }
        File podcastDir = FileNames.getPodcastsDir(this, "");
        directories.add(podcastDir.getAbsolutePath());

        Intent intent = new Intent(this, LoggingActivity.class);

        intent.putExtra("key_app_constants", AppConstants.getMap());
        intent.putStringArrayListExtra("key_log_directories", directories);

        this.startActivity(intent);
    }

    /**
     * With openPreviousSelection true, it reloads the module keys saved from the last online
     * selection before launching the map; a missing or empty list falls back to module selection.
     * With false, the caller has already loaded the map, so it only dismisses the dialog, resets
     * MapActivity and starts it. Loading exceptions propagate to the caller, which shows the
     * alert.
     */
    private static void showMap(Activity activity, String mode,
                                boolean openPreviousSelection, final ProgressDialog progressDialog
    ) throws Exception {
        if (openPreviousSelection) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.setTitle(R.string.syncProgressOffline);
                }
            });

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            List<Integer> lastSelection = ModulePrefs.getOnlineSelectedKeys(sharedPreferences);
            if (lastSelection == null || lastSelection.size() == 0) {
                Logger.log(Level.WARN,
                        "Start showMap: no last module selection available.");
                progressDialog.dismiss();
                openModules(activity);
                return;
            }

            ModelLoader loader = new ModelLoader();
            loader.loadSelectedModules2(activity, -200, mode, lastSelection);
        }
        progressDialog.dismiss();
        MapActivity.reset();
        activity.startActivity(new Intent(activity, MapActivity.class));
    }

    private void showSupportInfo() {
        FileNames.openHelpFile(this, this.getString(R.string.supportInfoFilename));
    }

    /**
     * The subtitle shows the stored user, prefixed by a sub-user when one is set: user "u1" with
     * sub-user "s2" gives "s2 (u1)". With no user stored it shows "User?". It is called from
     * onCreate and onResume.
     */
    private void updateActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String userText = prefs.getString("de.riwa.con_user_key", "User?");
            String subUserText = prefs.getString("de.riwa.con_sub_user_key", "");
            if (!StringUtils.isEmpty(subUserText)) {
                userText = subUserText + " (" + userText + ")";
            }
            actionBar.setSubtitle(userText);

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.earth64x52);
            actionBar.setDisplayUseLogoEnabled(true);
        }
    }

    /**
     * Shows a progress dialog on the calling UI thread and does the rest on a new Network thread,
     * posting alerts back with runOnUiThread. The mode argument is the app id passed to
     * ConnectionManager, not a ConnectionMode value.
     */
    public static void startWithMode(final Activity activity, final String mode,
                                     final boolean listLastSelection) {

        Logger.log(Level.TRACE, "start with mode " + ConnectionManager.getMode(activity, mode)
                + ", list modules " + listLastSelection);

        prepareActivity(activity);
        final ProgressDialog progressDialog =
                ProgressDialog.show(activity, activity.getString(R.string.syncProgressTitle), activity.getString(R.string.syncProgressLogin));

        Runnable networkTask = new Runnable() {

            @Override
            public void run() {
                // offline reflects the stored mode, and startOffline is true when import is
                // enabled. Either one sends the start to the offline branch after the finally
                // block.
                boolean offline = ConnectionManager.isOffline(activity, mode);
                boolean startOffline = ConnectionManager.isImportEnabled(activity);

                try {
                    // Login is tried only when shouldUseCache says so. A false result means an
                    // error dialog is already posted, so the thread ends here, still passing
                    // through finally.
                    if (ConnectionManager.shouldUseCache(activity, mode)) {
                        if (!loginAndCheck(activity, offline, progressDialog)) {
                            return;
                        }
                    }

                    // Online branch: either open the module list or reload the last selection and
                    // show the map. A failure dismisses the dialog and shows the offline-start
                    // alert.
                    if (!offline && !startOffline) {
                        try {
                            if (listLastSelection) {
                                progressDialog.dismiss();
                                openModules(activity);
                            } else {
                                showMap(activity, mode, true, progressDialog);
                            }
                        } catch (final Exception e) {
                            progressDialog.dismiss();
                            final String message = activity.getString(R.string.alert_offline_start) + e.getLocalizedMessage();
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(
                                            2131886080, null).show();

                                }
                            });
                        }
                    }
                } finally {
                    // Runs on every exit from the try, including the early return after a failed
                    // login, so the orientation is always released.
                    finishLoading(activity);
                }

                // The offline branch runs after the finally block, so finishLoading is called a
                // second time once offline loading completes.
                if (offline || startOffline) {
                    if (listLastSelection) {
                        progressDialog.dismiss();
                        openModules(activity);
                    } else {
                        loadModulesOffline(activity, mode, progressDialog);
                    }
                    finishLoading(activity);
                }
            }
        };
        (new Thread(networkTask, "Network")).start();
    }

    /**
     * Releases the orientation through UiHelper.unlockOrientation. Called from the network thread
     * in startWithMode and from onPasswordCancelled.
     */
    public static void finishLoading(Activity activity) {
        UiHelper.unlockOrientation(activity);
    }

    //------------------------------------------------------------[ Ui Callbacks ]------------------------------------------------------------

    @Override
    public void onPasswordSaved() {
        // A saved admin password replays the pending action, just as a successful login does.
        onLoginClick();
    }

    @Override
    public void onLoginSuccess() {
        onLoginClick();
    }

    @Override
    public void onLoginCancelled() {
        // Clearing the code to 0 makes a later onLoginClick log an unhandled call instead of
        // repeating the cancelled action.
        loginCall = 0;
    }

    @Override
    public void onPasswordCancelled() {
        // Unlike a login cancel, a password cancel also releases the orientation lock through
        // finishLoading.
        loginCall = 0;
        finishLoading(this);
    }

    /**
     * Handles items from both context menus built in onCreateContextMenu; anything else, including
     * the version label, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.contextMenuLogging) {
            openLogging();
            return true;
        } else if (item.getItemId() == R.id.privacyPolicy) {
            PrivacyPolicyLoader.showPrivacyPolicy(this);
            return true;
        } else if (item.getItemId() == R.id.viewLicence) {
            PrivacyPolicyLoader.showAssetDialog(this);
            return true;
        } else if (item.getItemId() == R.id.aboutApp) {
            PrivacyPolicyLoader.showInfoDialog(this);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If a sync is active, SyncManager is opened on top. The same status object later gates
        // the start and settings buttons.
        SyncStatusManager syncStatusManager = SyncStatusManager.Companion.obtain(this);
        if (syncStatusManager.hasActive()) {
            startActivity(new Intent(this, SyncManager.class));
        }

        // Conversion runs on a fresh start and whenever the saved state lacks the converted flag.
        // onSaveInstanceState always writes true, so a recreated activity skips it.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("de.garverex.appdata.converted", false)) {
            runDataConversion();
        }

        Intent intent = getIntent();
        appId = LoginPermissions.getAppId(intent);

        if (savedInstanceState != null) {
            // Restores the pending login action, so a dialog callback that arrives after
            // recreation still resumes the right start.
            loginCall = savedInstanceState.getInt("de.garverex.start.loginCall", -1);
        }

        setContentView(R.layout.activity_main);
        AppInitializer.loadDefaultMap(this);

        updateActionBarTitle();

        int sdkMajor = Build.VERSION.SDK_INT;

        ((ImageTextButton) findViewById(R.id.buttonVisOnline)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The online, offline and login buttons each show a toast while a sync is active.
                // Otherwise they call startSelectedTask with keys 1, 2 and 3.
                if (!syncStatusManager.hasActive()) {
                    startSelectedTask(1);
                } else {
                    Toast.makeText(StartActivity.this,
                            "Ein Import wird ausgeführt",
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        ((ImageTextButton) findViewById(R.id.buttonVisOffline)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!syncStatusManager.hasActive()) {
                    startSelectedTask(2);
                } else {
                    Toast.makeText(StartActivity.this,
                            "Ein Import wird ausgeführt",
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        ((ImageTextButton) findViewById(R.id.loginButton)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!syncStatusManager.hasActive()) {
                    startSelectedTask(3);
                } else {
                    Toast.makeText(StartActivity.this,
                            "Ein Import wird ausgeführt",
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        ((ImageTextButton) findViewById(R.id.buttonMaintainData)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Data management opens even while a sync is active.
                openDatamanagement();
            }
        });

        ImageTextButton buttonSettings = (ImageTextButton) findViewById(R.id.settingsButton);
        buttonSettings.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {

                if (!syncStatusManager.hasActive()) {
                    final Activity activity = StartActivity.this;
                    // Opening settings forces OFFLINE mode for appId before SettingsActivity
                    // starts.
                    ConnectionManager.setMode(activity, appId, ConnectionMode.OFFLINE);

                    Intent intent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(StartActivity.this,
                            "Ein Import wird ausgeführt",
                            Toast.LENGTH_LONG)
                            .show();
                }

            }
        });

        ImageTextButton button2 = (ImageTextButton) findViewById(R.id.support2Button);
        button2.setLongClickable(true);
        button2.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                showSupportInfo();
            }
        });

        View menuContextButton = findViewById(R.id.menuContextButton);
        menuContextButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openContextMenu(v);
            }
        });

        // A long press on the support button opens the logging menu, while the more button opens
        // its menu on a normal click through openContextMenu.
        registerForContextMenu(button2);
        registerForContextMenu(menuContextButton);

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so the request and its
        // rationale are limited to those versions.
        if (sdkMajor >= 33) {
            Map<String, String> permissionsMap = new HashMap<>();
            permissionsMap.put(Manifest.permission.POST_NOTIFICATIONS,
                    getString(R.string.rationalePostNotificationNeeded, getString(R.string.headerAppTitle)));
            AndroidUiHelper.requestPermissionsWithRationale(this,
                    permissionsMap,
                    13);
        }

    }

    /**
     * Chooses the menu by comparing the view with the two registered buttons. In the more menu the
     * version item is shown and titled. If reading the version throws, the item is hidden again;
     * if the item is missing, setVisible throws inside the try and the null check skips the hide.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();

        if (v == findViewById(R.id.support2Button)) {
            inflater.inflate(R.menu.popup_logging, menu);
        } else if (v == findViewById(R.id.menuContextButton)) {
            inflater.inflate(R.menu.popup_more, menu);
            MenuItem versionLabel = menu.findItem(R.id.showVersion);
            try {
                versionLabel.setVisible(true);
                versionLabel.setTitle("Version " + AppVersions.getVersionLabel(this));
            } catch (Exception ex) {
                if (versionLabel != null) {
                    versionLabel.setVisible(false);
                }
            }
        } else {
            // Any other view only logs an error, named by its text when it is a Button and by its
            // class name otherwise.
            String errorTitle = v.getClass().getName();
            if (v instanceof Button) {
                errorTitle = ((Button) (v)).getText().toString();
            }
            Logger.error("no context menu defined for " + errorTitle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.log(Level.TRACE, "Start " + item.getTitle());

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the subtitle, so user changes made in other screens appear on return.
        updateActionBarTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the pending action and marks conversion as done; onCreate reads both values back.
        outState.putInt("de.garverex.start.loginCall", loginCall);
        outState.putBoolean("de.garverex.appdata.converted", true);
    }

    /**
     * Records the action code before checking. If checkLogin returns false, the dialog callbacks
     * can then replay the right action through onLoginClick.
     */
    private boolean ensureLogin(int loginCall) {
        this.loginCall = loginCall;
        return LoginPermissions.checkLogin(loginCall, this);
    }

    /**
     * Returns false only when no network is available and the stored mode for appId is not
     * offline, after showing an alert built on the given context. With no network in offline mode
     * it only logs and returns true.
     */
    public static boolean canStartWithNetwork(Context context, String appId) {
        boolean offline = ConnectionManager.isOffline(context, appId);

        if (!SessionClient.isNetworkAvailable(context)) {
            if (offline) {
                Logger.log(Level.INFO, "OFFLINE Mode - no network");
            } else {
                final String message = context.getString(R.string.alert_offline_no_connection);
                new AlertDialog.Builder(context).setMessage(message).setNeutralButton(2131886080, null).show();

                return false;
            }
        }
        return true;
    }

    /**
     * Without network, or when import is enabled, it drops to OFFLINE mode and opens module
     * selection without logging in. Otherwise it stores ONLINE, checks login with code 3, and
     * starts with listLastSelection true, so module selection opens in either branch of
     * startWithMode.
     */
    private void startLoginFlow() {
        String logContext = getString(R.string.login);

        if (!SessionClient.isNetworkAvailable(this)) {
            enterOfflineMode(logContext);
            return;
        }

        if (ConnectionManager.isImportEnabled(this)) {
            enterOfflineMode(logContext);
            return;
        }

        ConnectionManager.setMode(this, appId, ConnectionMode.ONLINE);
        Logger.log(Level.INFO, logContext + " " + ConnectionManager.getMode(this, appId));
        if (ensureLogin(3)) {
            startWithMode(this, appId, true);
        }
    }

    /**
     * Runs the map converter with its fixed arguments first, then the general DataConverter,
     * passing null to both UI-handling calls. onCreate calls it before the layout is set.
     */
    private void runDataConversion() {
        new MapDataConverter(this, "map.0", "MAP", "").doConversionWithUIHandling(null);
        new DataConverter(this).doConversionWithUIHandling(null);
    }

    /**
     * Wraps the chosen start in a Function, so it can run either at once or later through runTask.
     * If showChangedDialog returns true, the task runs immediately; otherwise it runs only if
     * DataSetChecker calls the runTask callback. An unknown key returns before any check.
     */
    private void startSelectedTask(int taskKey) {
        Function<Void, Void> startTask;
        switch (taskKey) {
            case 1:
                startTask = (v) -> startOnlineFromTask(v);
                break;
            case 2:
                startTask = (v) -> startOfflineFromTask(v);
                break;
            case 3:
                startTask = (v) -> startLoginFromTask(v);
                break;
            default:
                return;
        }

        DataSetChecker dsc = new DataSetChecker(this,
                DatamanagementActivity.class,
                buildTaskList());

        if (dsc.showChangedDialog(() -> runTask(startTask))) {
            startTask.apply(null);
        }
    }

    /**
     * Describes two data sets for DataSetChecker, each with a label, two keys, a seven-day
     * interval (7 × 86,400,000 = 604,800,000 ms) and a check for local data: survey point rows for
     * storage, and geonotes for the other set.
     */
    private List<DataSetChecker.DataSetCheckerObject> buildTaskList() {
        SurveyManager surveyManager = new SurveyManager();
        ObrovexStore obrovexStore = new ObrovexStore();

        return Arrays.asList(
                new DataSetChecker.DataSetCheckerObject(
                        getString(R.string.option_dataset_storage),
                        SurveyManager.getDataStore().getSurveyKey(),
                        SurveyManager.getDataStore().getCacheKey(),
                        DateUtils.DAY_IN_MILLIS * 7,
                        () -> checkStorageTask(surveyManager)),
                new DataSetChecker.DataSetCheckerObject(
                        getString(R.string.option_dataset_obrovex),
                        "obrovex",
                        "1174_1018",
                        DateUtils.DAY_IN_MILLIS * 7,
                        () -> checkObrovexTask(obrovexStore)));
    }

    /**
     * These three adapters take and return Void, so the start methods fit Function<Void, Void>;
     * they ignore their argument and always return null.
     */
    private Void startOnlineFromTask(Void v) {
        startOnline();
        return null;
    }

    private Void startOfflineFromTask(Void v) {
        startOffline();
        return null;
    }

    private Void startLoginFromTask(Void v) {
        startLoginFlow();
        return null;
    }

    /**
     * Returns null typed as Kotlin Unit, so it can be the body of the callback lambda passed to
     * showChangedDialog.
     */
    private static Unit runTask(Function<Void, Void> task) {
        task.apply(null);
        return null;
    }

    /**
     * Checks used by buildTaskList; each runs only when DataSetChecker invokes its lambda.
     */
    private Boolean checkStorageTask(SurveyManager surveyManager) {
        return surveyManager.hasPointRows(this);
    }

    private Boolean checkObrovexTask(ObrovexStore obrovexStore) {
        return obrovexStore.hasGeonotes(this);
    }

}
