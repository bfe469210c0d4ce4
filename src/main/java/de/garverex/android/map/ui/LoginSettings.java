/*
 * Runs a login form for a map app: it fills the form from stored login preferences, sends the
 * entered credentials on a worker thread, and stores them after a successful login. onSaveClicked
 * is the entry point. It logs out when the form was emptied after the choice dialog, warns when an
 * account change would affect stored geonotes or survey data, or else calls startLogin, which
 * shows a progress dialog and runs performLogin off the UI thread. After a successful login,
 * savePreferences writes the names and the encrypted password. On an account change it may start
 * threads that delete data or offline modules, and it waits for them before finishAction. The
 * progressDialog, confirmed and errorMessage fields are shared by these steps and their threads.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;

import app.renbenor.TextUtils2;

import app.util.ModelLoader;

import app.obrovex.ObrovexStore;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.render.ObrovexLayer;
import app.render.SurveyRenderer;

import app.util.ConnectionManager;
import app.util.LegacyDesCipher;
import app.util.AttributeRegistry;
import app.net.status.SessionClient;
import app.ui2.UiHelper;
import app.cache.ModulePrefs;
import app.survey.SurveyManager;
import app.dataimport.ImportEnvelopeStore;
import logging.Logger;
import de.garverex.android.exchange.ExchangeImporter;
import de.garverex.android.module.Module;

import de.garverex.android.map.ui.plugins.preferences.LoginPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds state across calls, so one instance must serve the same form from populateView through
 * onSaveClicked and the threads it starts.
 */
public class LoginSettings {

    /**
     * Holds the text of the last failed login. populateView and showError display it, and while it
     * is non-null requestFocusIfEmpty gives focus to no field.
     */
    private String errorMessage;
    /**
     * Set only in onActionChosen, when no local data blocks the chosen action, and nothing here
     * sets it back to false; from then on a save with an empty form logs out instead of logging
     * in.
     */
    private boolean confirmed = false;

    /**
     * Created by startLogin and dismissed and nulled at the end of performLogin; the delete steps
     * post messages to it only while it is non-null.
     */
    private ProgressDialog progressDialog;

    // ==================================================
    // View / Clicks

    private String readSecret(final View v) {
        return readText(R.id.login_secret, v);
    }

    private String readSubUserName(final View v) {
        return readText(R.id.subusername, v);
    }

    private String readUsername(final View v) {
        return readText(R.id.username, v);
    }

    private View findView(final int id, final View v) {
        return v.findViewById(id);
    }

    /**
     * A TextView yields its trimmed text and a Spinner the untrimmed text of its selected item;
     * any other view, or an id not found in v, yields "".
     */
    private String readText(final int id, final View v) {
        final View view = findView(id, v);
        if (view instanceof TextView)
            return ((TextView) view).getText().toString().trim();
        if (view instanceof Spinner)
            return ((Spinner) view).getSelectedItem().toString();
        return "";
    }

    /**
     * The sub-user field is ignored, so the form counts as empty when username and secret are
     * blank, but only once confirmed is set.
     */
    private boolean isFormEmpty(final View view) {
        return confirmed && readUsername(view).isEmpty() && readSecret(view).isEmpty();
    }

    /**
     * The user part counts as changed only if a stored user exists and differs, so a null stored
     * user never counts as a change; the sub-user is always compared exactly. For example stored
     * "u1"/"" against form "u1"/"x" gives true.
     */
    private boolean isChanged(final String userName, final String subUserName, final LoginPreference lp) {
        final String preferenceUser = lp.getUserName();
        final String preferenceSubUser = lp.getSubUserName();
        return (preferenceUser != null && !preferenceUser.equals(userName)) || !preferenceSubUser.equals(subUserName);
    }

    /**
     * Each entry has the form "title@url"; resource entries come first and added servers fill the
     * rows after them. The first row whose url equals currentServer supplies the title, so
     * "Main@srv1" with currentServer "srv1" shows "Main", and no match shows "?".
     */
    private void showLabelFor(final Set<String> addedServerUrls, final View currentView, final String currentServer, final Context c) {
        final String[] urls = c.getResources().getStringArray(R.array.known_server_urls);

        final String[][] servers = new String[urls.length + addedServerUrls.size()][2];
        for (int i = 0; i < urls.length; i++) {
            final String[] str = urls[i].split("@");
            servers[i][0] = str[0];
            servers[i][1] = str[1];
        }

        // c2 starts after the resource rows so added servers never overwrite them.
        int c2 = urls.length;

        for (final String url : addedServerUrls) {
            final String[] str = url.split("@");
            servers[c2][0] = str[0];
            servers[c2][1] = str[1];
            c2++;
        }

        // Only the first match is used, so a url listed twice keeps the title of its earlier
        // entry.
        String serverTitle = "?";
        for (final String[] entry : servers) {
            if (entry[1].equals(currentServer)) {
                serverTitle = entry[0];
                break;
            }
        }

        final String label = c.getString(R.string.account) + ": " + serverTitle;
        ((TextView) currentView).setText(label);
    }

    /**
     * which is the index into the items built by showChoiceDialog. With a last username, 0 removes
     * that user and 1 starts a new login; without one, the only item, index 0, is a new login. If
     * geonotes or survey data exist, only the deletion warning appears, and neither the fields nor
     * confirmed change.
     */
    private void onActionChosen(final Activity activity, final String lastUsername, final View view, final LoginPreference lp, final DialogInterface dialog, final int which) {
        final ObrovexStore gs = new ObrovexStore();
        final boolean hasGeonotes = gs.hasGeonotes(activity);
        final SurveyManager surveyManager = new SurveyManager();
        final boolean hasSurveyData = surveyManager.hasPointRows(activity);

        if (hasGeonotes || hasSurveyData) {
            confirmDataDeletion(activity, hasGeonotes, hasSurveyData, true);
        } else {
            confirmed = true;
            if (TextUtils2.isNotBlank(lastUsername)) {
                if (which == 0) {
                    removeSuggestionAndClear(activity, view, lastUsername, lp);
                } else {
                    resetFields(activity, view);
                }
            } else {
                resetFields(activity, view);
            }
        }
    }

    /**
     * Both deletions share one try, so a failure while deleting obrovex data skips survey
     * deletion; the error is only logged.
     */
    private void deleteAllData(final Context context) {
        try {
            deleteObrovexData(context);
            deleteSurveyData(context);
        } catch (Exception e) {
            Logger.error("deleting all obrovex/survey data and files " + e.getMessage());
        }
    }

    private void setDeleteMessage(final Context context) {
        progressDialog.setMessage(context.getString(R.string.login_dialog_deletedata_geonotes_waitformessage));
    }

    private void setSurveyDeleteMessage(final Context context) {
        progressDialog.setMessage(context.getString(R.string.login_dialog_deletedata_survey_waitformessage));
    }

    private void onLoginClick(final Activity activity, final View view, final LoginPreference lp, final View v) {
        showChoiceDialog(activity, view, lp);
    }

    /**
     * A checked box shows the password as visible text, an unchecked one masks it.
     */
    private static void togglePasswordVisibility(final EditText passwordEditText, final CompoundButton cb, final boolean isChecked) {
        if (isChecked)
            passwordEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            passwordEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        // Moves the cursor back to the end of the text after the input type changes.
        passwordEditText.setSelection(passwordEditText.getText().length());
    }

    /**
     * Clears the label text to the current message before hiding it, so it does not show old text
     * when it is next made visible.
     */
    private void hideError(final View view) {
        final TextView err = (TextView) findView(R.id.login_error, view);
        err.setText(getErrorMessage());
        err.setVisibility(View.GONE);
    }

    private void savePreferencesAfterLogin(final Activity activity, final View view, final LoginPreference lp) {
        savePreferences(activity, view, lp);
    }

    private void showError(final View view) {
        final TextView err = (TextView) findView(R.id.login_error, view);
        err.setText(getErrorMessage());
        err.setVisibility(View.VISIBLE);
    }

    // ==================================================
    // Threads

    private void performLogin(final Activity activity, final View view, final LoginPreference lp) {
        // Runs on the worker thread from startLogin, so every view change is posted with
        // runOnUiThread. The old session is logged out before the new login, so a failed login
        // leaves no session.
        if (SessionClient.isNetworkAvailable(activity)) {
            final ConnectionManager conn = ConnectionManager.getInstance();
            conn.logout();
            try {
                conn.loginWith(activity, -200, readUsername(view), readSubUserName(view), readSecret(view));
                activity.runOnUiThread(() -> showLoggedInToast(activity));
                // The old error is hidden only if one was shown, and the check must come before
                // the message is cleared below.
                if (getErrorMessage() != null) {
                    activity.runOnUiThread(() -> hideError(view));
                }
                setErrorMessage(null);
                // Preferences are written only after loginWith returns without throwing, and on
                // the UI thread because savePreferences touches views and shows toasts.
                activity.runOnUiThread(() -> savePreferencesAfterLogin(activity, view, lp));
            } catch (Exception e) {
                // On failure the message is shown as a toast and in the error label, and the
                // stored preferences stay as they were.
                final String msg = e.getLocalizedMessage();
                UiHelper.showShortToastTextAsync(activity, msg);
                setErrorMessage(msg);
                if (getErrorMessage() != null) {
                    activity.runOnUiThread(() -> showError(view));
                }
            }
        } else {
            UiHelper.toastResAsync(activity, R.string.login_toast_nologin_nonetwork);
        }

        // reset gui
        progressDialog.dismiss();
        // Nulled on every path, so later delete steps see no login dialog and post no messages to
        // it.
        progressDialog = null;
        UiHelper.unlockOrientation(activity);
    }

    private static void showLoggedInToast(final Activity activity) {
        Toast.makeText(activity.getApplicationContext(), R.string.login_toast_login_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * deleteData picks the German word "gelöscht" (deleted) or "gewechselt" (switched), which is
     * inserted into the toast text.
     */
    private static void showSwitchToast(final Context context, final boolean deleteData, final DialogInterface dialog, final int which) {
        final String text = deleteData ? "gelöscht" : "gewechselt";
        Toast.makeText(context, context.getString(R.string.login_toast_confirm_delete_data_message, text), Toast.LENGTH_LONG).show();
    }

    private static void openDataManagement(final Context context, final DialogInterface dialog, final int which) {
        final Intent intent = new Intent(context, de.garverex.android.map.ui.DatamanagementActivity.class);
        context.startActivity(intent);
    }

    // ==================================================
    // Preferences

    private void savePreferences(final Activity activity, final View view, final LoginPreference lp) {
        // Runs on the UI thread after a successful login; it reads the form again, so the values
        // are those at save time.
        clearCaches();
        UiHelper.applyDisplayOrientation(activity);

        final String userName = readUsername(view);
        final String subUserName = readSubUserName(view);
        final String clearTextPassword = readSecret(view);
        // The password is stored only in encrypted form; populateView decrypts it with the same
        // LegacyDesCipher.
        final String encodedPassword = new LegacyDesCipher().encrypt(clearTextPassword);
        final boolean changed = isChanged(userName, subUserName, lp);
        final ObrovexStore gs = new ObrovexStore();
        final boolean hasGeonotes = gs.hasGeonotes(activity);
        final SurveyManager sm = new SurveyManager();
        final boolean hasSurveyData = sm.hasPointRows(activity);
        // deleteData is true only when neither geonotes nor survey rows exist, and only then is
        // the delete thread started below.
        final boolean deleteData = !hasGeonotes && !hasSurveyData;
        final boolean deleteOffline = ((CheckBox) findView(R.id.login_deletecached, view)).isChecked();

        // The user name is stored only if the change listener accepts it; the sub-user and the
        // password are always written.
        if (lp.callChangeListener(userName)) {
            lp.setUserName(userName);
        }
        lp.setSubUserName(subUserName);
        // Non-blank user names build up into the set of known users, starting from an empty set
        // when none is stored; the name is added to a new set that is then stored.
        if ((userName != null) && (userName.trim().length() > 0)) {
            final Set<String> names = lp.getAllUsers();
            Set<String> namesNew;
            if (names != null) {
                namesNew = new HashSet<>(names);
            } else {
                namesNew = new HashSet<>();
            }
            namesNew.add(userName);
            lp.setAllUsers(namesNew);
        }
        lp.setPassword(encodedPassword);

        Thread deleteThread = null;
        Thread offlineThread = null;
        // On an account change, the obrovex and layer preference keys are cleared whether or not a
        // deletion thread is started.
        if (changed) {
            if (deleteData) {
                deleteThread = startDeleteThread(activity);
            }
            if (deleteOffline) {
                offlineThread = startOfflineDeletion(false, activity);
            }
            clearPreferences(activity);

            // The sub-user history is dropped when the stored user name does not equal the form's,
            // for example when the listener rejected the new name.
            final String userNamePrefs = lp.getUserName();
            if (userName == null || !userName.equals(userNamePrefs)) {
                lp.setAllSubUsers(null);
            }
        } else {
            // Without an account change, a ticked offline-deletion box only shows a toast and
            // deletes nothing.
            if (deleteOffline) {
                Toast.makeText(activity, activity.getString(R.string.login_toast_no_accounchange_no_deletion), Toast.LENGTH_LONG).show();
            }
        }

        // Runs after the history may have been dropped, so a new account's sub-user history starts
        // with the current sub-user.
        if ((subUserName != null) && (subUserName.trim().length() > 0)) {
            final Set<String> names = lp.getAllSubUsers();
            Set<String> namesNew;
            if (names != null) {
                namesNew = new HashSet<>(names);
            } else {
                namesNew = new HashSet<>();
            }
            namesNew.add(subUserName);
            lp.setAllSubUsers(namesNew);
        }

        // Copied into final locals so the waiting lambda can capture them.
        final Thread pendingDeleteThread = deleteThread;
        final Thread pendingOfflineThread = offlineThread;
        // The waiter joins both workers, so finishAction runs once, after all deletions; with no
        // workers it runs at once. When offline deletion ran, finish is false and only the
        // orientation is unlocked; otherwise finishAction hands over to onDone(Activity).
        new Thread(() -> {
            try {
                if (pendingDeleteThread != null) {
                    pendingDeleteThread.join();
                }
                if (pendingOfflineThread != null) {
                    pendingOfflineThread.join();
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting is rethrown unchecked on this waiter thread, and
                // finishAction is then skipped.
                throw new RuntimeException(e);
            }

            // reset gui
            activity.runOnUiThread(() -> finishAction(activity, !deleteOffline));
        }).start();
    }

    /**
     * Called by finishAction when finish is true.
     */
    protected void onDone(final Activity activity) {
        throw null;
    }


    /**
     * Logout path for an emptied form. Only the user and password are cleared, and the username
     * adapter's entries become the known users, so a name removed by removeSuggestion stays
     * removed. With no adapter or an empty one, both the user and the sub-user histories are
     * erased.
     */
    private void onDone(final Activity activity, final View view, final LoginPreference lp) {
        clearLoginPreferences(lp);

        final AutoCompleteTextView usernameEditText = view.findViewById(R.id.username);
        final Adapter a = usernameEditText.getAdapter();

        // getCount is checked first, so an adapter with no entries takes the erasing branch.
        if ((a != null) && (a.getCount() != 0)) {
            final Set<String> users = new HashSet<>();
            for (int i = 0; i < a.getCount(); i++) {
                users.add((String) a.getItem(i));
            }
            lp.setAllUsers(users);
        } else {
            lp.setAllUsers(null);
            lp.setAllSubUsers(null);
        }

        Toast.makeText(activity, activity.getString(R.string.login_toast_no_data_deletion), Toast.LENGTH_LONG).show();

        finishAction(activity, true);
    }

    // ==================================================
    // shared

    private void removeSuggestion(final LoginPreference lp, final Activity activity, final View view, final String lastUsername) {
        // Changes only the adapter shown in the field; the stored set stays the same until onDone
        // copies the adapter back.
        final Set<String> names = lp.getAllUsers();
        if (names == null || names.isEmpty()) {
            return;
        }
        if (names.contains(lastUsername)) {
            final Set<String> namesNew = new HashSet<>(names);
            namesNew.remove(lastUsername);
            setSuggestions(activity, view, namesNew, false);
        }
    }

    /**
     * User and password are cleared together and only if the listener accepts null.
     */
    private void clearLoginPreferences(final LoginPreference lp) {
        if (lp.callChangeListener(null)) {
            lp.setUserName(null);
            lp.setPassword(null);
        }
    }

    /**
     * Focus is taken only when no error is shown, focus is allowed and the value is null or empty;
     * the result says whether the view took focus.
     */
    private boolean requestFocusIfEmpty(final View view, final boolean focusAllowed, final String fieldValue, final String errorMessage) {
        if (errorMessage == null && focusAllowed && (fieldValue == null || fieldValue.length() == 0)) {
            return view.requestFocus();
        }
        return false;
    }

    /**
     * Suggestions are sorted alphabetically; a null or empty set removes the adapter, which onDone
     * then reads as no known users.
     */
    private void setSuggestions(final Activity activity, final View view, final Set<String> suggests, final boolean subuser) {
        final AutoCompleteTextView usernameEditText = view.findViewById(subuser ? R.id.subusername : R.id.username);
        if ((suggests != null) && (suggests.size() > 0)) {
            final String[] names = suggests.toArray(new String[]{});
            Arrays.sort(names);
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names);
            usernameEditText.setAdapter(adapter);
        } else {
            usernameEditText.setAdapter(null);
        }
    }

    /**
     * Returns whether this field took focus, so populateView can give the password focus only when
     * the username did not.
     */
    private boolean setFieldText(final View view, final int id, final String text, final boolean focusAllowed) {
        final TextView field = view.findViewById(id);
        field.setText(text);
        final boolean focussed = requestFocusIfEmpty(field, focusAllowed, text, getErrorMessage());
        return focussed;
    }

    /**
     * Returns a separate non-cancelable dialog; the progressDialog field is not touched.
     */
    private ProgressDialog showProgress(final Activity activity, final int id) {
        UiHelper.applyDisplayOrientation(activity);

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.info));
        progressDialog.setMessage(activity.getString(id));
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Names the data types found, joined with ", " and " und " before the last, so one type gives
     * "A", two give "A und B". delete picks the verb shown. OK only shows a toast and the other
     * button opens data management; neither starts a login or deletes data.
     */
    private static void confirmDataDeletion(final Context context, final boolean hasGeonotes, final boolean hasSurveyData, final boolean delete) {
        final List<String> dataTypes = new ArrayList<>();
        if (hasGeonotes) {
            dataTypes.add(context.getString(R.string.login_geonotes));
        }
        if (hasSurveyData) {
            dataTypes.add(context.getString(R.string.login_surveydata));
        }

        final StringBuilder builder = new StringBuilder();
        // Separators are added before every item except the first.
        for (int i = 0; i < dataTypes.size(); i++) {
            if (i > 0) {
                if (i == dataTypes.size() - 1) {
                    builder.append(" und ");
                } else {
                    builder.append(", ");
                }
            }
            builder.append(dataTypes.get(i));
        }
        final String message = context.getString(R.string.login_dialog_delete_data_message, (delete ? "löschen" : "wechseln"), builder);
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.login_dialog_delete_data_title);
        alertBuilder.setMessage(message);
        // Which button carries which action does not follow the usual positive and negative
        // meanings: OK is the negative button.
        alertBuilder.setNegativeButton(context.getString(R.string.ok), (dialog, which) -> showSwitchToast(context, delete, dialog, which));
        alertBuilder.setPositiveButton(context.getString(R.string.login_dialog_delete_data_show_datamanagement_button), (dialog, which) -> openDataManagement(context, dialog, which));
        final Dialog dialog = alertBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // ==================================================
    // cross

    private void finishAction(final Activity activity, final boolean finish) {
        // finish true ends through onDone(Activity); false only unlocks the orientation that
        // UiHelper.applyDisplayOrientation set.
        if (finish) {
            onDone(activity);
        } else {
            UiHelper.unlockOrientation(activity);
        }
    }

    /**
     * Removes every default-preference key that starts with the obrovex or layer prefix; each
     * prefix is the format string with an empty argument. AttributeRegistry is cleared first.
     */
    private void clearPreferences(final Context context) {
        AttributeRegistry.clearAll();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = preferences.edit();
        // Keys are only marked for removal while iterating, and the removals take effect in apply
        // after the loop.
        for (final String key : preferences.getAll().keySet()) {
            if (key.startsWith(context.getString(R.string.preference_prefix_obrovex, ""))) {
                edit.remove(key);
            } else if (key.startsWith(context.getString(R.string.preference_prefix_layer, ""))) {
                edit.remove(key);
            }
        }
        edit.apply();
    }

    /**
     * The sub-user field is left as it is.
     */
    private void clearFields(final View view) {
        ((TextView) view.findViewById(R.id.username)).setText(null);
        ((TextView) view.findViewById(R.id.login_secret)).setText(null);
    }

    // offers removing the current user from the suggestions or starting a new login
    private void showChoiceDialog(final Activity activity, final View view, final LoginPreference lp) {
        // The username is read when the dialog opens and passed to the handler, so the removed
        // suggestion is the name shown at that moment.
        final String lastUsername = readUsername(view);
        final String newLogin = activity.getString(R.string.login_choice_new_login);
        final String[] items = TextUtils2.isNotBlank(lastUsername)
                ? new String[]{activity.getString(R.string.login_choice_remove_user) + " " + lastUsername, newLogin}
                : new String[]{newLogin};
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(R.string.info).setItems(items, (dialog, which) -> onActionChosen(activity, lastUsername, view, lp, dialog, which));
        alertBuilder.create().show();
    }

    // ==================================================
    // public api

    public void populateView(final View view, final Activity activity, final LoginPreference lp) {
        // Sets up the form and its listeners; it must run before the dropdown or onSaveClicked can
        // be used with this view.
        final TextView err = view.findViewById(R.id.login_error);
        if (getErrorMessage() != null) {
            err.setVisibility(View.VISIBLE);
            err.setText(getErrorMessage());
        } else {
            err.setVisibility(View.GONE);
        }

        final String server = lp.getServer();
        final Set<String> addedServerUrls = lp.getAddedServers();
        final View currentView = view.findViewById(R.id.login_current_server);
        final String currentServer = server;
        final Context c = activity;
        showLabelFor(addedServerUrls, currentView, currentServer, c);

        final String currentUsername = lp.getUserName();
        final Set<String> names = lp.getAllUsers();
        final View button = view.findViewById(R.id.login_dropdown);

        button.setOnClickListener(v -> onLoginClick(activity, view, lp, v));

        // With no known users the dropdown button is hidden, so the choice dialog cannot be
        // opened.
        if ((names != null) && (names.size() > 0)) {
            setSuggestions(activity, view, names, false);
        } else {
            button.setVisibility(View.GONE);
        }

        // The username field is never given focus here; the password field may be, but only if the
        // username did not take it.
        final boolean focussed = setFieldText(view, R.id.username, currentUsername, false);

        final String ePassword = lp.getPassword();
        // The stored encrypted password is decrypted so it can be put back in the field.
        final String cPassword = new LegacyDesCipher().decrypt(ePassword);
        setFieldText(view, R.id.login_secret, cPassword, !focussed);

        // disable checkbox if no password is present
        final EditText passwordEditText = view.findViewById(R.id.login_secret);
        final CheckBox togglePasswordVisibilityCheckBox = view.findViewById(R.id.show_password_button);

        // The visibility box is enabled only while the password field is empty, so a loaded or
        // typed password cannot be unmasked; the watcher below applies the same rule to each edit.
        togglePasswordVisibilityCheckBox.setEnabled(cPassword == null || cPassword.length() == 0);

        passwordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                togglePasswordVisibilityCheckBox.setEnabled(s == null || s.length() == 0);
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        // toggle password visibility
        togglePasswordVisibilityCheckBox.setOnCheckedChangeListener(
                (cb, isChecked) -> togglePasswordVisibility(passwordEditText, cb, isChecked));
        final AutoCompleteTextView subUsernameEditText = view.findViewById(R.id.subusername);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // The sub-user row is shown only with the advanced preference. Otherwise the field is set
        // to "", so readSubUserName gives "" and isChanged compares that with the stored sub-user.
        if (sharedPreferences.getBoolean(activity.getString(R.string.preference_advanced_key), false)) {
            view.findViewById(R.id.subuser_layout).setVisibility(View.VISIBLE);
            subUsernameEditText.setText(lp.getSubUserName());
            final Set<String> subUserNames = lp.getAllSubUsers();
            if ((subUserNames != null) && (subUserNames.size() > 0)) {
                setSuggestions(activity, view, subUserNames, true);
            }
        } else {
            subUsernameEditText.setText("");
        }
    }

    // login

    public void startLogin(final Activity activity, final View view, final LoginPreference lp) {
        // The orientation set here is undone by unlockOrientation at the end of performLogin.
        UiHelper.applyDisplayOrientation(activity);

        // show progress dialog
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.waitForLoading));
        progressDialog.setMessage(activity.getString(R.string.loading_dialog_message));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The login runs off the UI thread because ConnectionManager.loginWith is called on the
        // thread that performLogin runs on.
        new Thread(() -> performLogin(activity, view, lp)).start();
    }

    public void onSaveClicked(final Activity activity, final View view, final LoginPreference lp) {
        // The empty-form logout applies only after the choice dialog set confirmed; otherwise an
        // empty form is sent as a login.
        if (isFormEmpty(view)) {
            onDone(activity, view, lp);
            return;
        }

        final boolean changed = isChanged(readUsername(view), readSubUserName(view), lp);
        final ObrovexStore gs = new ObrovexStore();
        final boolean hasGeonotes = gs.hasGeonotes(activity);
        final SurveyManager surveyManager = new SurveyManager();
        final boolean hasSurveyData = surveyManager.hasPointRows(activity);

        // An account change with local data only shows the warning with delete false and does not
        // log in; without such data the login starts at once.
        if (changed && (hasGeonotes || hasSurveyData)) {
            confirmDataDeletion(activity, hasGeonotes, hasSurveyData, false);
        } else {
            startLogin(activity, view, lp);
        }
    }

    // ==================================================
    // Threads

    private Thread startDeleteThread(final Context context) {
        // Returns the started thread so savePreferences can join it before finishing.
        final Thread thread = new Thread(() -> deleteAllData(context));
        thread.start();
        return thread;
    }

    /**
     * Runs on a worker thread, so the dialog text is changed through the main looper.
     */
    private void deleteObrovexData(final Context context) {
        if (progressDialog != null) {
            new Handler(Looper.getMainLooper()).post(() -> setDeleteMessage(context));
        }

        ObrovexLayer.reset();
        new ObrovexStore().cleanupStorage(context);
        // Removes the stored import date so the data counts as not imported.
        ExchangeImporter.removePreferenceImportDate(context, "obrovex", "1174_1018");
        Logger.info("All obrovex data deleted!");
    }

    /**
     * Uses its own progress dialog, so it runs apart from the login dialog; finishAfter is passed
     * on to finishAction when the deletion ends.
     */
    private Thread startOfflineDeletion(boolean finishAfter, Activity activity) {
        final ProgressDialog progressDialog = showProgress(activity, R.string.waitForLoading);
        final Thread deleteOfflineThread = new Thread(() -> deleteOfflineModules(activity, progressDialog, finishAfter));
        deleteOfflineThread.start();
        return deleteOfflineThread;
    }

    /**
     * Runs on a worker thread and updates the dialog through UiHelper. Each module is deleted on
     * its own, so one failure is logged and the rest still go.
     */
    private void deleteOfflineModules(Activity activity, ProgressDialog progressDialog, boolean finishAfter) {
        UiHelper.setActivityProgressMessageRes(R.string.login_dialog_deletedata_offline_dialog_delete_modules, activity, progressDialog);
        for (final Module module : ModulePrefs.getImportedModules(PreferenceManager.getDefaultSharedPreferences(activity))) {
            try {
                final String file = module.getName();
                UiHelper.setActivityProgressMessage(file, activity, progressDialog);
                ModulesActivity.deleteModule("map.0", module, activity);
            } catch (Exception e) {
                Logger.error("could not delete offline module " + module.getName() + ": " + e.getMessage());
            }
        }
        // Cached maps are deleted only after all modules have been handled.
        UiHelper.setActivityProgressMessageRes(R.string.login_dialog_deletedata_offline_dialog_delete_map_cache, activity, progressDialog);
        deleteCachedMaps(activity);
        // Dismissed before finishAction, so the dialog is gone before the orientation is unlocked
        // or onDone runs.
        progressDialog.dismiss();
        finishAction(activity, finishAfter);
    }

    /**
     * Clears the import envelope first, then deletes each listed module file; a file that cannot
     * be deleted is only logged.
     */
    private void deleteCachedMaps(final Context context) {
        ImportEnvelopeStore.clearImportEnvelope(context);
        for (final String name : ModulePrefs.listModuleFiles(context)) {
            final boolean deleted = context.deleteFile(name);
            if (!deleted) {
                Logger.error("could not delete cached online map file " + name);
            }
        }
    }


    /**
     * The survey is finished before its stored data is deleted.
     */
    private void deleteSurveyData(final Context context) {
        if (progressDialog != null) {
            new Handler(Looper.getMainLooper()).post(() -> setSurveyDeleteMessage(context));
        }

        SurveyRenderer.finishSurvey();
        final SurveyManager surveyManager = new SurveyManager();
        surveyManager.deleteSurveyData(context, true, null);
        Logger.info("All survey data deleted!");
    }

    /**
     * Drops the name from the username suggestions and clears username and password, keeping the
     * sub-user.
     */
    private void removeSuggestionAndClear(final Activity activity, final View view, final String lastUsername, final LoginPreference lp) {
        removeSuggestion(lp, activity, view, lastUsername);
        clearFields(view);
    }

    /**
     * Removes both suggestion adapters, so a logout that follows finds no adapter and erases both
     * user histories.
     */
    private void resetFields(final Activity activity, final View view) {
        setSuggestions(activity, view, null, false);
        setSuggestions(activity, view, null, true);
        clearFields(view);
    }

    /**
     * Clears the ModelLoader cache before new credentials are stored.
     */
    private void clearCaches() {
        ModelLoader.clearCache();
    }

    // ==================================================
    // error messages

    public void setErrorMessage(final String s) {
        // Public so callers can set or clear the message; null hides the label at the next
        // populateView.
        errorMessage = s;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
