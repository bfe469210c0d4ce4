/*
 * Lists the modules for one app id and lets the user tick them, then acts on the ticked set
 * according to the connection mode. In import mode the user can import the ticked modules, save
 * the selection and delete other imports, or compact the local database. Outside import mode the
 * user can save the selection and open the map. The rows come from ModuleListLoader through the
 * LoaderManager into a ModuleAdapter, and each row's selected flag is the source of truth.
 * collectSelectedModules copies those ticks into selectedModules, which validateSelection
 * refreshes before each action reads it. A rectangle import runs showActionDialog, then
 * showMapActivity(true), then onActivityResult, then startImport.
 */
package de.garverex.android.map.ui;

import static app.util.ConnectionManager.isMode;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.dataimport.CancelFlag;
import app.dataimport.ImportEnvelopeStore;
import app.dataimport.LocalDataLoader;
import app.dataimport.WmtsMapImporter;
import app.feature2.FeatureProvider;
import logging.Logger;
import org.tinylog.Level;
import modulelist.ModuleAdapter;
import modulelist.ModuleListLoader;
import app.net.status.SessionClient;
import app.cache.ModulePrefs;
import app.renbenor.LoginPermissions;
import app.renbenor.StorageSettings;
import velvidex.VelvidexHelper;
import app.task2.CancelToken;
import app.ui2.UiHelper;
import app.util.ConnectionManager;
import app.util.ConnectionManager.ConnectionMode;
import app.util.FileNames;
import app.util.ModelLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import de.garverex.android.map.services.SyncManagerService;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager.Status;
import de.garverex.android.util.SyncStatusManager.SyncStatus;
import de.garverex.android.util.SyncStatusManager;
import de.garverex.android.util.SyncStatusManager.SyncType;
import de.garverex.app.bgm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;

/**
 * Activity with a list of mobile modules.<br>
 */
public class ModulesActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<Module>>, NameInputDialog.NameInputListener {

    /**
     * Static, so it is shared by every instance in the process. It starts true, which makes
     * onCreate finish at once. Only suppressLaunch clears it, and nothing here sets it back to
     * true.
     */
    private static boolean finishOnCreate = true;

    /**
     * Rebuilt from the adapter rows by collectSelectedModules, which clears it first. Persisting,
     * the sync intent and the delete dialog all read whatever it held after the last collection,
     * so a caller must collect (directly or via validateSelection or saveSelection) before using
     * it.
     */
    private final List<Module> selectedModules = new ArrayList<Module>();

    private ModuleAdapter adapter;

    /**
     * Set once in onCreate, and true when ConnectionManager reports offline or import is enabled.
     * When true, the network checks are skipped and a saved selection is merged instead of
     * replaced.
     */
    private boolean onlineMode = false;

    /**
     * Mirrors whether every eligible row is ticked. It picks the select-all icon in
     * onPrepareOptionsMenu and survives recreation through onSaveInstanceState.
     */
    private boolean allSelected = false;

    /**
     * Found only in import mode; it stays null otherwise, which updateStorageInfo checks before
     * each use.
     */
    private TextView sizeView;

    private TextView tilesSizeView;

    private String appId;

    /**
     * Created on first use and reused. It is shown when the user cancels the import dialog.
     */
    private ProgressDialog progressDialog;

    private ProgressBar progressBar;

    private ListView listView;

    /**
     * Registered in onResume and unregistered in onPause, in import mode only. It reacts to sync
     * status changes for a single module key.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("module_key")) {
                final int moduleKey = intent.getIntExtra("module_key", -1);
                // The -1 default marks an intent whose key extra has no int value, so nothing is
                // looked up.
                if (moduleKey == -1) return;
                final SyncStatus status = SyncStatusManager.Companion.obtain(context).getSyncStatus(moduleKey);
                // An unknown module or one still running needs no refresh yet.
                if (status == null || status.getStatus() == Status.RUNNING) return;

                // A finished sync reloads the row list and storage figures and names the module in
                // a toast, preferring its permission name. Any other ended state only redraws the
                // rows.
                if (status.getStatus().equals(Status.FINISHED)) {
                    refreshAfterSync(context, 0);
                    final Module module = status.getModule();
                    final String moduleName = (module.getPermissionName() != null) ? module.getPermissionName() : module.getName();
                    Toast.makeText(context, String.format(context.getString(de.garverex.app.bgm.R.string.import_complete), moduleName), Toast.LENGTH_LONG).show();
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    public static void suppressLaunch() {
        finishOnCreate = false;
    }

    private ListView getListView() {
        return listView;
    }

    private void setListAdapter(ModuleAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    private void startSyncService(Envelope env) {
        final Intent i = new Intent(this, SyncManagerService.class);
        i.setAction("de.garverex.android.service.action.SYNC_MODULE");
        i.putExtra("appId", appId);
        // The cast holds because the field is always created as an ArrayList.
        i.putParcelableArrayListExtra("selectedMobileModules", (ArrayList<Module>)selectedModules);
        i.putExtra("env2import", env);
        // A null env is passed along as is, and the import then has no rectangle.
        i.putExtra("de.garverex.android.applib.service.extra.TYPE", SyncType.IMPORT);
        startService(i);
        // The sync screen is opened right after the service is started, so the user can follow the
        // progress.
        startActivity(new Intent(this, SyncManager.class));
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(ModulesActivity.this);
        }
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.loading_modules_title);
        progressDialog.setMessage(getString(R.string.loading_modules));
        progressDialog.show();
    }

    /**
     * In import mode only an import (imported true) records anything, namely the last imported
     * set, so saveSelection writes nothing there. Outside import mode onlineMode chooses between
     * merging with and replacing the stored selection.
     */
    private void persistModules(List<Module> selectedModules, boolean imported) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ModulesActivity.this);
        if (isMode(this, appId, ConnectionMode.IMPORT)) {
            if (imported) {
                ModulePrefs.saveLastImported(p, selectedModules);
            }
        } else {
            if (onlineMode) {
                ModulePrefs.mergeSelected(p, selectedModules);
            } else {
                ModulePrefs.saveSelectedModules(p, selectedModules);
            }
        }
    }

    /**
     * Reads the selection back from preferences, not from selectedModules, so callers must persist
     * it first. Loading runs on a worker thread because ModelLoader blocks. With startForResult
     * the map is opened for a rectangle pick and answers in onActivityResult with request code 0.
     */
    private void showMapActivity(final boolean startForResult) {
        final String title = getString(R.string.loading_map_title);
        final String message = getString(R.string.please_wait_ellipsis);
        final ProgressDialog m = new ProgressDialog(ModulesActivity.this);
        m.setTitle(title);
        m.setMessage(message);
        m.setCancelable(false);
        m.show();
        final Activity activity = this;
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);

                    List<Integer> keys = ModulePrefs.getSelectedKeys(p);
                    // Nothing saved means nothing to show. The toast is posted through the list
                    // view because this code runs off the UI thread.
                    if (keys == null || keys.size() == 0) {
                        m.dismiss();
                        getListView().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.error_no_selected_modules, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    new ModelLoader().loadSelectedModules2(activity, -200, appId, keys);

                    m.dismiss();
                    MapActivity.reset();
                    final Intent intent = new Intent(activity, MapActivity.class);
                    if (startForResult) {
                        activity.startActivityForResult(intent, 0);
                    } else {
                        // The window flag change and the launch run on the UI thread, through
                        // runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ModulesActivity.this.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
                                activity.startActivity(intent);
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Any load failure closes the wait dialog, logs the message and shows it to
                    // the user after the error text.
                    m.dismiss();
                    Logger.error("ModulesActivity.showMapActivity: " + e.getMessage());
                    final String s = activity.getString(R.string.error_loading_map) + e.getLocalizedMessage();
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setMessage(s).setNeutralButton(2131886080, null).show();
                        }
                    });
                }
            }

        };
        new Thread(run, "Network").start();
    }

    private void saveSelection() {

        // Before the loader has built the adapter, and when nothing is ticked, the stored
        // selection is left as it was, so an empty list never overwrites a saved one.
        if (adapter == null) return;
        collectSelectedModules();
        if (selectedModules.isEmpty()) return;

        persistModules(selectedModules, false);
    }

    private void setAllSelected(boolean selected) {
        allSelected = selected;

        // In import mode, online-only rows cannot be ticked by select-all. Outside import mode
        // every row can.
        final boolean importMode = isMode(this, appId, ConnectionMode.IMPORT);

        for (int a = 0; a < adapter.getCount(); a++) {
            final Module item = adapter.getItem(a);
            if (item == null) continue;

            if (!importMode || !item.isOnlyOnline()) {
                item.setSelected(selected);
            }
        }

        // Only rows on screen are redrawn. Other rows read the updated flag when they scroll in.
        UiHelper.refreshVisibleItems(getListView());

        invalidateOptionsMenu();
    }

    /**
     * Uses the same eligibility rule as setAllSelected, and null rows do not count. An empty list
     * yields true. Example: in import mode, offline A ticked and online-only B unticked returns
     * true, because B is skipped.
     */
    private boolean areAllModulesSelected() {
        final boolean importMode = isMode(this, appId, ConnectionMode.IMPORT);
        for (int a = 0; a < adapter.getCount(); a++) {
            final Module item = adapter.getItem(a);
            if (item != null && (!importMode || !item.isOnlyOnline()) && !item.isSelected()) return false;
        }
        return true;
    }

    private void collectSelectedModules() {
        selectedModules.clear();
        for (int a = 0; a < adapter.getCount(); a++) {

            final Module m = adapter.getItem(a);
            if (m == null) continue;

            if (m.isSelected()) {
                // A new Module is built from each ticked row for the list, and the adapter item
                // itself is not added.
                final Module module = new Module(m);
                selectedModules.add(module);
                Logger.log(Level.TRACE, "selected module " + module.getKey() + " - " + module.getName());
            }
        }
    }

    /**
     * Counts the modules that are not online-only, which are the ones that can be stored offline.
     * An empty list gives 0.
     */
    private int countOfflineModules(List<Module> modules) {
        int count = 0;
        for (Module m : modules) {
            if (!m.isOnlyOnline()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Shows "..." at once, then computes the sizes off the UI thread. Values are in megabytes and
     * switch to gigabytes above 1000 by integer division, so 2500 MB shows as 2 GB. The tiles line
     * is hidden when no basic directory is set or it does not exist.
     */
    private void updateStorageInfo() {
        if (sizeView != null) {
            sizeView.setVisibility(View.VISIBLE);
            sizeView.setText("...");
        }
        if (tilesSizeView != null) {
            tilesSizeView.setVisibility(View.VISIBLE);
            tilesSizeView.setText("...");
        }
        final String basicDir = StorageSettings.getBasicDir(this);
        final File dir = (basicDir != null) ? new File(basicDir) : null;

        new AsyncTask<Void, Void, Void>() {

            private long fileSize = 0;
            private String fileUnit = "MB";

            private long freeSpace = 0;
            private String freeUnit = "MB";

            private long dirSize = 0;
            private String dirUnit = "MB";

            private long usableSpace = 0;
            private String usableUnit = "MB";

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Void result) {
                if (sizeView != null) {
                    final String s = String.format(getString(R.string.db_size2), fileSize, fileUnit, freeSpace, freeUnit);
                    sizeView.setText(s);
                }
                // dir is non-null only when basicDir is, so testing basicDir first keeps
                // dir.exists() from running on null. The same check appears in doInBackground.
                if (basicDir != null && dir.exists()) {
                    if (tilesSizeView != null) {
                        final String s = String.format(getString(R.string.tiles_storage_size), dirSize, dirUnit, usableSpace, usableUnit);
                        tilesSizeView.setText(s);
                    }
                } else {
                    if (tilesSizeView != null) {
                        tilesSizeView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                fileSize = getFileSize();
                if (fileSize > 1000) {
                    fileSize = fileSize / 1000;
                    fileUnit = "GB";
                }
                freeSpace = getFreeSpaceOf();
                if (freeSpace > 1000) {
                    freeSpace = freeSpace / 1000;
                    freeUnit = "GB";
                }

                if (basicDir != null && dir.exists()) {
                    dirSize = FileNames.bytesToMegabytes(FileNames.getDirectorySize(dir));

                    if (dirSize > 1000) {
                        dirSize = dirSize / 1000;
                        dirUnit = "GB";
                    }

                    usableSpace = FileNames.bytesToMegabytes(FileNames.getUsableSpaceOf(dir));

                    if (usableSpace > 1000) {
                        usableSpace = usableSpace / 1000;
                        usableUnit = "GB";
                    }
                }
                return null;
            }
        }.execute();
    }

    @Override
    public Loader<List<Module>> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored. The loader only needs the context and appId.
        return new ModuleListLoader(this, appId);
    }

    /**
     * Must run on the UI thread after appId is set. The progress bar is the empty view, so it
     * spins until rows arrive. initLoader reuses an existing loader with id -1 and hands back its
     * last result.
     */
    private void initListView() {
        progressBar = findViewById(R.id.progress);
        getListView().setEmptyView(progressBar);

        setListAdapter(adapter = new ModuleAdapter(ModulesActivity.this, appId));
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Disabled rows and disabled checkboxes ignore taps. For an enabled box, the
                // module's flag is set to the new checked state, keeping the row data and the view
                // in step.
                if (view.isEnabled()) {
                    final CheckBox checkable = view.findViewById(R.id.select);
                    if (checkable.isEnabled()) {
                        checkable.toggle();

                        final Module module = adapter.getItem(position);
                        if (module != null) {
                            module.setSelected(checkable.isChecked());
                        }
                    }
                }

                // The flag follows the rows after each tap, and it decides which
                // select-all icon onPrepareOptionsMenu shows.
                allSelected = areAllModulesSelected();
                invalidateOptionsMenu();
            }

        });
        getLoaderManager().initLoader(-1, null, this);
    }

    @Override
    public void onLoadFinished(Loader<List<Module>> loader, List<Module> moduleNodes) {

        // The adapter is filled before the empty check, so it holds the null or empty result too.
        adapter.setModules(moduleNodes);

        // With no modules the spinner stops, and closing the alert finishes the activity.
        if (moduleNodes == null || moduleNodes.isEmpty()) {
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
            new AlertDialog.Builder(this).setMessage(R.string.error_no_modules)
                    .setNeutralButton(2131886080, null).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Module>> loader) {
        // Drops the rows so the adapter holds nothing from the released loader.
        adapter.setModules(null);
    }

    /**
     * Returns false after an alert when there is no network. The optional title is appended to say
     * which action was blocked, and a null title adds nothing.
     */
    private boolean checkNetwork(String currentActionTitle) {
        if (!SessionClient.isNetworkAvailable(ModulesActivity.this)) {
            final String s = getString(R.string.error_network_not_available);
            Logger.error(s);
            final String message = s + " " + (currentActionTitle == null ? "" : currentActionTitle);
            new AlertDialog.Builder(ModulesActivity.this).setMessage(message).setNeutralButton(2131886080, null).show();
            return false;
        }
        return true;
    }

    /**
     * Has the side effect of rebuilding selectedModules, which every caller then reads. Fails when
     * the network is needed but missing (only when onlineMode is false), when the list is not
     * built yet, or when no ticked module is offline-capable.
     */
    private boolean validateSelection() {

        if (!onlineMode && !checkNetwork(null)) {
            return false;
        }

        if (adapter == null) {
            final String info = "module list not initialized";
            Logger.error(info);
            Toast.makeText(ModulesActivity.this, R.string.error_no_modules, Toast.LENGTH_LONG).show();
            return false;
        }

        collectSelectedModules();

        final int offline = countOfflineModules(selectedModules);
        if (offline < 1) {
            Toast.makeText(ModulesActivity.this, R.string.error_no_offline_selection, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * First deletes the two journal file names next to the database file name in the app files
     * directory, and notes success if either file existed. It then requires free space of at least
     * 2.2 times the database size before cleaning. Example: a 500 MB database needs (500*2)*1.1 =
     * 1100 MB, so 1000 MB free shows the alert with 1100.
     */
    private void compactStorage() {
        final File cacheDir = FileNames.getAppFilesDir(this);
        String s = null;
        // delete leftover journal files of the database
        final String checkpointFilename = getString(de.garverex.app.bgm.R.string.geopackage_filename);

        final String[] logFileNames = new String[] { checkpointFilename + ".journal", checkpointFilename + "-journal" };
        for (String logFileName : logFileNames) {
            if (new File(cacheDir, logFileName).delete()) {
                s = getString(de.garverex.app.bgm.R.string.compact_successful);
                Logger.error(s);
            }
        }

        final long dbSize = getFileSize();
        final long freeSpace = getFreeSpaceOf();
        // double needed space
        final long needed = (long) ((dbSize * 2) * 1.1);
        // The alert also carries the journal deletion note, if any, so that message is not lost.
        if (freeSpace < needed) {
            String s1 = String.format(getString(de.garverex.app.bgm.R.string.not_enough_space_for_vacuum), needed);
            if (s != null) {
                s1 += "\n\n" + s;
            }
            new AlertDialog.Builder(this).setMessage(s1).setNeutralButton(2131886080, null).show();
            return;
        }
        final String t = getString(de.garverex.app.bgm.R.string.compact_db);
        final String ntf = getString(R.string.please_wait_ellipsis);
        final ProgressDialog m = ProgressDialog.show(this, t, (s != null) ? s + "\n\n" + ntf : ntf);
        final Activity activity = this;

        // The cleanup blocks, so it runs on a worker thread. Storage figures are refreshed back on
        // the UI thread once it ends.
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                FeatureProvider.cleanStructure(activity);
                m.dismiss();

                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        updateStorageInfo();
                    }
                });
            }
        };
        new Thread(run, "Network").start();
    }

    /**
     * Static, so it can be used without an activity instance. It reloads the module for the app id
     * through both the local data loader and the WMTS importer, in that order.
     */
    public static void deleteModule(String appId, Module module, Context context) {
        new LocalDataLoader().reloadModule(appId, module, context);

        new WmtsMapImporter().reloadModule(appId, module, context);
    }

    /**
     * Runs on a worker thread behind a wait dialog. Online-only modules are skipped unless
     * deleteOnline is set. A failure on one module is logged and the loop goes on, so one bad
     * module does not stop the rest. At the end the list is refreshed with the delete note.
     */
    private void deleteImportsInBackground(final List<Module> list, final boolean deleteOnline) {
        final String t = getString(de.garverex.app.bgm.R.string.delete_imports);
        final String ntf = getString(R.string.please_wait_ellipsis);
        final ProgressDialog q = ProgressDialog.show(this, t, ntf);
        final Activity activity = this;
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                for (final Module module : list) {
                    try {
                        if (module.isOnlyOnline()) {
                            if (!deleteOnline) continue;
                            try {
                                deleteModule(appId, module, activity);
                            } catch (final Exception e) {
                                Logger.error("ModuleHelper.deleteImport: " + e.getMessage());
                            }
                        }
                        deleteModule(appId, module, activity);
                    } catch (final Exception e) {
                        Logger.error("ModuleHelper.deleteImport: " + e.getMessage());
                    }

                }
                q.dismiss();
                refreshAfterSync(activity, de.garverex.app.bgm.R.string.delete_note);
            }
        };
        new Thread(run, "Network").start();

    }

    /**
     * Safe to call from any thread, because the work is posted to the list view. It rebuilds the
     * rows from the adapter's current items through ModulePrefs. A messageId of 0, as the status
     * receiver passes, shows no toast.
     */
    private void refreshAfterSync(final Context context, final int messageId) {
        getListView().post(new Runnable() {
            @Override
            public void run() {
                updateStorageInfo();
                final List<Module> modules = new ArrayList<Module>(adapter.getCount());
                for (int i = 0; i < adapter.getCount(); i++) {
                    modules.add(adapter.getItem(i));
                }
                adapter.setModules(ModulePrefs.buildModuleList(modules, context, appId));
                if (messageId > 0) {
                    Toast.makeText(ModulesActivity.this, messageId, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Lets the user keep the ticked modules and remove other imports after confirming. It refuses
     * when nothing ticked is offline-capable. It proceeds only when a ticked offline module is
     * already imported, or when everything would be deleted.
     */
    private void confirmSave() {
        if (!validateSelection()) return;

        int onlineSelected = 0;
        for (Module n : selectedModules) {
            if (n.isOnlyOnline()) {
                ++onlineSelected;
            }
        }
        if (onlineSelected == selectedModules.size()) {
            Toast.makeText(ModulesActivity.this, de.garverex.app.bgm.R.string.error_no_offline_selection, Toast.LENGTH_LONG).show();
            return;
        }

        boolean deleteAll;
        final List<Module> imported = ModulePrefs.getImportedModules(PreferenceManager.getDefaultSharedPreferences(this));
        boolean hasAReallysSelectedImportedModule = false;
        for (Module n : selectedModules) {
            // contains relies on Module equality to match preference entries against the ticked
            // copies.
            if (imported.contains(n) && !n.isOnlyOnline()) {
                hasAReallysSelectedImportedModule = true;
                break;
            }
        }

        // True only when there are imported modules and every one of them is ticked. Example:
        // imported {A,B} and ticked {A,B,C} gives true, while ticked {A} gives false.
        deleteAll = imported.size() > 0;
        for (Module n : imported) {
            if (!selectedModules.contains(n)) {
                deleteAll = false;
                break;
            }
        }
        // Ticking every row also counts as deleting all. The value is then passed as deleteOnline,
        // so online-only modules are included only in that case.
        final boolean finalDeleteAll = deleteAll || adapter.getCount() == selectedModules.size();

        // nothing to confirm if no imported module is selected and not everything gets deleted
        if (!hasAReallysSelectedImportedModule && !finalDeleteAll) {
            Toast.makeText(ModulesActivity.this, de.garverex.app.bgm.R.string.error_no_imported_selection, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(de.garverex.app.bgm.R.string.save_selection));
        builder.setMessage(getString(de.garverex.app.bgm.R.string.delete_not_selected_note));
        builder.setPositiveButton(getString(de.garverex.app.bgm.R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs when Apply is tapped and reads selectedModules at that moment, so it uses
                // the latest collection, not necessarily the one made in this call.
                persistModules(selectedModules, true);
                deleteImportsInBackground(selectedModules, finalDeleteAll);
            }
        }).setNegativeButton(getString(de.garverex.app.bgm.R.string.cancel), null);

        builder.show();
    }

    /**
     * Goes through the stored imported modules and deletes only the online-only ones. A failure is
     * logged per module and the rest still run.
     */
    private void removeOnlineModules() {
        final List<Module> modules = ModulePrefs.getImportedModules(PreferenceManager.getDefaultSharedPreferences(this));
        for (Module module : modules) {
            if (!module.isOnlyOnline()) continue;

            try {
                deleteModule("map.0", module, ModulesActivity.this);
            } catch (Exception e) {
                final String message = "could not delete offline WMS module " + module.getName() + ": " + e.getMessage();
                Logger.error(message);
            }
        }
    }

    /**
     * Clears online-only imports and records the selection as imported before checking whether an
     * import is already running. Those two steps therefore happen even when the import is refused.
     */
    private void startImport(final Envelope env) {
        removeOnlineModules();

        persistModules(selectedModules, true);

        if (FeatureProvider.isImporting(this, appId)) {
            final Activity activity = this;

            // show dialog on UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity).setTitle(de.garverex.app.bgm.R.string.import_title)
                            .setMessage(de.garverex.app.bgm.R.string.importing_already_running).setNeutralButton(2131886080, null).show();
                }
            });

            return;
        }

        // The token is shared with the cancel button below. Tapping it shows the loading dialog
        // and marks the token cancelled.
        final CancelToken cancel = new CancelFlag();

        final String t = getString(de.garverex.app.bgm.R.string.import_modules_title);
        final String ntf = getString(R.string.please_wait_ellipsis);

        final ProgressDialog m = new ProgressDialog(ModulesActivity.this);
        m.setButton(DialogInterface.BUTTON_POSITIVE, getString(de.garverex.app.bgm.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog();
                cancel.cancel();
            }
        });
        m.setTitle(t);
        m.setMessage(ntf);
        m.setCancelable(false);

        startSyncService(env);

        final MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
        try {
            m.getWindow().superDispatchTouchEvent(cancelEvent);
        } catch (NullPointerException e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
        }
    }

    /**
     * Usable space, in megabytes, where the database file lives.
     */
    private long getFreeSpaceOf() {
        final long usableSpace = FileNames.getUsableSpaceOf(VelvidexHelper.getDatabaseFile(this));
        return FileNames.bytesToMegabytes(usableSpace);
    }

    /**
     * Returns 0 for a missing file or a path that is not a regular file, so compactStorage then
     * needs no space.
     */
    private long getFileSize() {
        final File dbFile = VelvidexHelper.getDatabaseFile(this);
        if (dbFile == null || !dbFile.exists() || !dbFile.isFile()) return 0;

        return FileNames.bytesToMegabytes(dbFile.length());
    }

    /**
     * Validates and collects first. A selection of only online-only modules is imported at once
     * without a dialog. If any ticked module has a WMTS structure and no tile storage directory is
     * set, the user is asked for one instead. Only the first such module matters, since the
     * directory is a single setting.
     */
    private void showActionDialog() {
        if (!validateSelection()) return;

        int onlineSelected = 0;
        for (Module n : selectedModules) {
            if (n.isOnlyOnline()) {
                ++onlineSelected;
            }
        }
        if (onlineSelected == selectedModules.size()) {
            // no dialog for only online
            startImport(null);
            return;
        }
        
        for (Module n : selectedModules) {
            if (n.hasWmtsStructure()) {
                if (StorageSettings.getBasicDir(ModulesActivity.this) == null) {
                    // no basic dir for tiles storage yet; onNameEntered calls showActionDialog() again
                    new NameInputDialog().show(getFragmentManager(), "de.garverex.tilesstoragedir");
                    return;
                }
                break;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final int count = countOfflineModules(selectedModules);
        // The title is singular for exactly one offline module, and otherwise formats the count.
        builder.setTitle(count == 1 ? getString(de.garverex.app.bgm.R.string.offline_module_x) : String.format(getString(de.garverex.app.bgm.R.string.import_x_modules), count));
        builder.setItems(de.garverex.app.bgm.R.array.modules_action_options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Option 0 imports without a rectangle; any other option opens the map on the
                // ticked modules, saved first as showMapActivity reads them, to pick one, which
                // comes back through onActivityResult.
                if (which == 0) {
                    startImport(null);
                } else {
                    ModulePrefs.saveSelectedModules(PreferenceManager.getDefaultSharedPreferences(ModulesActivity.this), selectedModules);
                    showMapActivity(true);
                }
            }

        }).setNegativeButton(getString(de.garverex.app.bgm.R.string.cancel), null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and the request code is not checked. The intent is expected
        // to carry the rectangle extra.
        if (resultCode == RESULT_OK) {
            final double[] bbox = data.getDoubleArrayExtra("de.garverex.map.importrectangle");
            if (bbox == null || bbox.length != 4) {
                Toast.makeText(this, de.garverex.app.bgm.R.string.bbox_conversion_error, Toast.LENGTH_LONG).show();
                return;
            }
            // JTS Envelope takes x1, x2, y1, y2, so bbox[0] and bbox[2] are x values and bbox[1]
            // and bbox[3] are y values. Example: {7.0, 50.0, 8.0, 51.0} gives x 7 to 8 and y 50 to
            // 51.
            final Envelope env = new Envelope(bbox[0], bbox[2], bbox[1], bbox[3]);

            ImportEnvelopeStore.saveImportEnvelope(this, env);

            // Validates again, because the map round trip may have recreated state, and validation
            // also rebuilds selectedModules for startImport.
            if (validateSelection()) {
                startImport(env);
            }
        }
    }

    @Override
    public void onBackPressed() {
        getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The selection is saved before super, which finishes the activity.
        saveSelection();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the launch guard, so an early finish still has a content view.
        setContentView(R.layout.modules2);
        if (finishOnCreate) {
            finish();
            return;
        }

        this.appId = LoginPermissions.getAppId(getIntent());

        // Must be computed before the login check below. Being logged in is not required in that
        // mode.
        onlineMode = ConnectionManager.isOffline(this, appId) || ConnectionManager.isImportEnabled(this);

        if (savedInstanceState != null) {
            allSelected = savedInstanceState.getBoolean("de.garverex.mod.allselected");
        }

        if (!ConnectionManager.getInstance().isLoggedIn() && !onlineMode) {
            finish();
            return;
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        listView = findViewById(R.id.mod_list);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        String title = null;
        // Only import mode shows the storage header, and it is the only path that finds sizeView
        // and tilesSizeView.
        if (isMode(this, appId, ConnectionMode.IMPORT)) {
            title = getString(de.garverex.app.bgm.R.string.import_mode);
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            sizeView = findViewById(R.id.dbSize);
            tilesSizeView = findViewById(R.id.tilesSize);
            getListView().setHeaderDividersEnabled(true);
            updateStorageInfo();
        } else {
            title = getString(de.garverex.app.bgm.R.string.online_mode);
            if (onlineMode) {
                if (SessionClient.isNetworkAvailable(this)) {
                    title += " " + getString(de.garverex.app.bgm.R.string.online);
                } else {
                    title += " - " + getString(de.garverex.app.bgm.R.string.error_network_not_available);
                }
            }
        }

        if (ab != null) {
            ab.setTitle(title);
        }

        // Without onlineMode the list loads only when the network check passes. Otherwise an alert
        // is shown and the list stays empty.
        if (onlineMode || checkNetwork(getString(de.garverex.app.bgm.R.string.action_modules))) {
            loadModuleList();
        }
    }

    /**
     * The worker thread only posts initListView back to the UI thread, so list setup runs after
     * onCreate has returned.
     */
    private void loadModuleList() {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initListView();
                    }

                });
            }
        };

        new Thread(run, "Network").start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(de.garverex.app.bgm.R.menu.modules, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The select_all item is used without a null check, so the inflated menu must contain it.
        final MenuItem all = menu.findItem(de.garverex.app.bgm.R.id.select_all);

        if (allSelected) {
            all.setIcon(R.drawable.ic_noun_project_4401_white);
        } else {
            all.setIcon(R.drawable.ic_noun_project_4401_border_white);
        }

        MenuItem save = menu.findItem(R.id.save_selection);
        final MenuItem menuImport = menu.findItem(R.id.import_selection);
        final MenuItem compactDb = menu.findItem(R.id.compact_db);
        final MenuItem start = menu.findItem(R.id.start);

        // Save, import and compact are shown and enabled only in import mode. Start is shown only
        // outside it.
        final boolean importMode = isMode(this, appId, ConnectionMode.IMPORT);

        if (save != null) {
            save.setVisible(importMode);
            save.setEnabled(importMode);
        }
        if (menuImport != null) {
            menuImport.setVisible(importMode);
            menuImport.setEnabled(importMode);
        }
        if (compactDb != null) {
            compactDb.setVisible(importMode);
            compactDb.setEnabled(importMode);
        }
        if (start != null) {
            // The check-modules title is used when onlineMode is set or there is no network. Start
            // map is used otherwise.
            boolean online = onlineMode || !SessionClient.isNetworkAvailable(this);
            if (online) {
                start.setTitle(de.garverex.app.bgm.R.string.check_modules);
            } else {
                start.setTitle(de.garverex.app.bgm.R.string.start_map);
            }
            start.setVisible(!importMode);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration in onResume. Both recompute the mode, so they pair up as long
        // as the mode does not change while the activity is paused.
        if (ConnectionManager.isMode(this, appId, ConnectionMode.IMPORT)) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final ActionBar actionBar = getSupportActionBar();
        // Builds a trace line from the action bar title, the item title and the mode. It is empty
        // when there is no action bar.
        String currentActionTitle = actionBar != null ? actionBar.getTitle() + " " + item.getTitle() + " mode " + ConnectionManager.getMode(this, appId) : "";
        Logger.log(Level.TRACE, currentActionTitle);

        if (item.getItemId() == android.R.id.home) {
            getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            saveSelection();
            finish();
            return (true);
        } else if (item.getItemId() == R.id.select_all) {
            setAllSelected(!allSelected);

            return true;
        } else if (item.getItemId() == R.id.save_selection) {

            confirmSave();
            return true;
        } else if (item.getItemId() == R.id.import_selection) {
            showActionDialog();
            return true;
        } else if (item.getItemId() == R.id.compact_db) {
            compactStorage();

            return true;
        } else if (item.getItemId() == R.id.start) {
            // The selection is validated, then saved, because showMapActivity reads the saved
            // keys.
            if (validateSelection()) {
                saveSelection();
                showMapActivity(false);
            }

            return true;
        } else if (item.getItemId() == R.id.sync_progress) {

            startActivity(new Intent(this, SyncManager.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows only while a sync is active, so returning to the screen shows current
        // progress.
        if (adapter != null && SyncStatusManager.Companion.obtain(this).hasActive()) {
            adapter.notifyDataSetChanged();
        }
        if (isMode(this, appId, ConnectionMode.IMPORT)) {
            LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter(
                    "de.garverex.android.sync.status.appchange.change"));
        }
    }

    /**
     * Stores the name before any check, so an empty or invalid value is still written to
     * preferences. The parent directory must already exist, and only the last level is created
     * with mkdir. After success, showActionDialog runs again and repeats its checks.
     */
    @Override
    public void onNameEntered(String name) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putString("de.garverex.bgm.basicdir", name).apply();

        if (name == null || name.isEmpty()) {
            UiHelper.showShortToastText(this, getString(R.string.tilesstoragemanager) + " " + getString(R.string.download) + " - " + getString(R.string.invalid));
            final String info = "no directory given for tiles storage";
            Logger.log(Level.WARN, info);
            return;
        }
        File directory = new File(name);
        final File parent = directory.getParentFile();

        if (parent == null || !parent.exists()) {
            UiHelper.showShortToastText(this, getString(R.string.tilesstoragemanager) + " " + getString(R.string.download));
            final String info = "tiles storage parent directory " + parent + " does not exist. Has to be created before.";
            Logger.error(info);
            return;
        }

        if (!directory.exists()) {
            if (!directory.mkdir()) {
                UiHelper.showShortToastText(this, getString(R.string.tilesstoragemanager) + " " + getString(R.string.download));
                final String info = "tiles storage directory " + directory + " could not been created.";
                Logger.error(info);

                return;
            } else {
                Logger.log(Level.INFO, "created tiles storage directory " + directory);
            }
        }

        showActionDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the select-all flag is kept here. The rows come back from the loader.
        outState.putBoolean("de.garverex.mod.allselected", allSelected);
        super.onSaveInstanceState(outState);
    }

}
