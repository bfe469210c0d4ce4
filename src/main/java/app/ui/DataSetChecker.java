/*
 * Checks a list of modules for data that changed since its last import without a later export, and
 * warns the user in a dialog. showChangedDialog clears and refills changedNames through
 * collectChanged. collectChanged reads each module's import and export times from ExchangePrefs,
 * falling back to the default shared preferences. It keeps modules imported after their last
 * export, or never exported, once more than minTime has passed since the import. The dialog joins
 * the names into one sentence, can open activityClass, and runs the caller's function only when
 * the user chooses to proceed.
 */
package app.ui;


import de.garverex.android.map.R;
import app.util.ExchangePrefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

public final class DataSetChecker {
    public static final Companion Companion = new Companion(null);
    public static final int MAX_ENTRIES = 8;

    /**
     * Modules to check, in the order their names appear in the dialog.
     */
    private final List<DataSetCheckerObject> dataSetCheckerObjects;
    /**
     * Reused across calls; showChangedDialog clears it before each check.
     */
    private final List<String> changedNames;
    private final Context context;
    /**
     * May be null; the positive button then only closes the dialog.
     */
    private final Class<?> activityClass;

    public DataSetChecker(Context ctx, Class<?> clazz, List<DataSetCheckerObject> list) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(list, "dataSetCheckerObjects");
        this.context = ctx;
        this.activityClass = clazz;
        this.dataSetCheckerObjects = list;
        this.changedNames = new ArrayList<String>();
    }

    /**
     * Only modules whose hasDataSetChanged returns true are checked, and a stored time of -1 is
     * treated as unset, so the default-preference value is tried. Example: import 1000, export
     * 500, now 5000, minTime 3000: the import is after the export and 4000 ms have passed, more
     * than 3000, so the name is added; with minTime 5000 it would be skipped.
     */
    private final void collectChanged() {
        for (DataSetChecker.DataSetCheckerObject obj : this.dataSetCheckerObjects) {
            if (!((Boolean)obj.getHasDataSetChanged().invoke()).booleanValue()) continue;
            Long importTime = ExchangePrefs.getImportTime(this.context, obj.getAppShortname(), obj.getAppNamespace());
            Long exportTime = ExchangePrefs.getExportTime(this.context, obj.getAppShortname(), obj.getAppNamespace());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Context)this.context);
            if (importTime != null && importTime == -1L) {
                importTime = prefs.getLong(".de.garverex.exchange.importtime", -1L);
            }
            if (exportTime != null && exportTime == -1L) {
                exportTime = prefs.getLong(".de.garverex.exchange.exporttime", -1L);
            }
            // Still -1 after the fallback means no import ever happened, so there is nothing to
            // warn about.
            if (importTime <= -1L) continue;
            // The module qualifies when it was never exported or was imported after its last
            // export.
            if (exportTime != null && exportTime == -1L || importTime > exportTime) {
                long now = new Date().getTime();
                Long l = importTime;
                Intrinsics.checkNotNull((Object)l);
                // At or below minTime milliseconds since the import the module is skipped.
                if (now - l <= obj.getMinTime()) continue;
                this.changedNames.add(obj.getModuleName());
            }
        }
    }

    private static final void openActivity(DataSetChecker dataSetChecker, DialogInterface dialogInterface, int n) {
        Intent i = new Intent(dataSetChecker.context, (Class<?>)dataSetChecker.activityClass);
        dataSetChecker.context.startActivity(i);
    }

    /**
     * Runs the caller's continuation first, then closes the dialog.
     */
    private static final void invokeAndDismiss(Function0<Unit> function0, DialogInterface dialogInterface, int i) {
        function0.invoke();
        dialogInterface.dismiss();
    }

    /**
     * Shows a dialog listing the modules whose data has changed and was not exported in time.
     *
     * @return {@code true} if there is nothing to report and no dialog was shown
     */
    public final boolean showChangedDialog(Function0<Unit> function) {
        Intrinsics.checkNotNullParameter(function, "function");
        this.changedNames.clear();
        collectChanged();
        // On false the dialog is showing and the caller's function runs later, only from the
        // proceed button.
        if (!this.changedNames.isEmpty()) {
            AlertDialog dialog = new AlertDialog.Builder(this.context).create();
            dialog.setTitle(this.context.getString(R.string.dataset_check_title));
            StringBuilder names = new StringBuilder();
            Iterator<String> iterator = this.changedNames.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                String name = iterator.next();
                int next = index + 1;
                // index drops below zero only if the counter wraps past Integer.MAX_VALUE; the
                // Kotlin helper then throws instead of picking a wrong separator.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                // Example: A, B, C gives A, B und C; the first name gets no separator.
                if (names.length() > 0) {
                    // the last name is joined with " und ", the others with a comma
                    if (index == CollectionsKt.getLastIndex(this.changedNames)) {
                        names.append(" und ");
                    } else {
                        names.append(", ");
                    }
                }
                names.append(name);
                index = next;
            }
            // The plural quantity is the number of changed names.
            dialog.setMessage(this.context.getResources().getQuantityString(R.plurals.changed_modules,
                    this.changedNames.size(), names.toString()));
            // Without activityClass the positive button has no listener and only closes the
            // dialog, as AlertDialog dismisses on any button press.
            if (this.activityClass != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(R.string.open_button),
                        (di, which) -> openActivity(this, di, which));
            } else {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(R.string.ok),
                        (DialogInterface.OnClickListener) null);
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(R.string.proceed),
                    (di, which) -> invokeAndDismiss(function, di, which));
            // Touching outside cannot dismiss it; back can still cancel it, and then no
            // continuation runs.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * One module to check: its names passed to ExchangePrefs to look up its times, minTime in
     * milliseconds compared with Date.getTime differences, and a callback reporting whether its
     * data changed.
     */
    public static final class DataSetCheckerObject {
        private final String moduleName;
        private final String appShortname;
        private final String appNamespace;
        private final long minTime;

        private final Function0<Boolean> hasDataSetChanged;


        public DataSetCheckerObject(String moduleName, String appShortname, String appNamespace, long minTime, Function0<Boolean> hasDataSetChanged) {
            Intrinsics.checkNotNullParameter(moduleName, "moduleName");
            Intrinsics.checkNotNullParameter(appShortname, "appShortname");
            Intrinsics.checkNotNullParameter(appNamespace, "appNamespace");
            Intrinsics.checkNotNullParameter(hasDataSetChanged, "hasDataSetChanged");
            this.moduleName = moduleName;
            this.appShortname = appShortname;
            this.appNamespace = appNamespace;
            this.minTime = minTime;
            this.hasDataSetChanged = hasDataSetChanged;
        }

        public final String getAppNamespace() {
            return this.appNamespace;
        }

        public final String getAppShortname() {
            return this.appShortname;
        }
        public final Function0<Boolean> getHasDataSetChanged() {
            return this.hasDataSetChanged;
        }
        public final long getMinTime() {
            return this.minTime;
        }
        public final String getModuleName() {
            return this.moduleName;
        }

        /**
         * Equality includes the callback, compared by its own equals, so two entries match only
         * when their callbacks are equal too.
         */
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof DataSetChecker.DataSetCheckerObject)) {
                return false;
            }
            DataSetCheckerObject dataSetCheckerObject = (DataSetCheckerObject) object;
            if (!Intrinsics.areEqual(this.moduleName, dataSetCheckerObject.moduleName)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.appShortname, dataSetCheckerObject.appShortname)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.appNamespace, dataSetCheckerObject.appNamespace)) {
                return false;
            }
            if (this.minTime != dataSetCheckerObject.minTime) {
                return false;
            }
            if (!Intrinsics.areEqual(this.hasDataSetChanged, dataSetCheckerObject.hasDataSetChanged)) {
                return false;
            }
            return true;

        }

        public int hashCode() {
            // Folds the fields with multiplier 31 over the same fields equals compares, so equal
            // objects get equal hashes.
            return ((((((this.moduleName.hashCode() * 31 + this.appShortname.hashCode()) * 31) + this.appNamespace.hashCode()) * 31) + Long.hashCode(this.minTime)) * 31) + this.hasDataSetChanged.hashCode();

        }

        public String toString() {
            return "DataSetCheckerObject(moduleName=" + this.moduleName + ", appShortname=" + this.appShortname + ", appNamespace=" + this.appNamespace + ", minTime=" + this.minTime + ", hasDataSetChanged=" + this.hasDataSetChanged + ')';
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
