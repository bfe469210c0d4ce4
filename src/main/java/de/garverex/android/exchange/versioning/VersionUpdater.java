/*
 * Drives a chain of VersionConverter2 steps that a subclass supplies in order. doConversion hands
 * each step one shared FeatureProvider, runs every step that reports it is due, and collects the
 * messages each converted step wants shown. doConversionWithUIHandling first checks on the calling
 * thread whether any step is due. It then shows a progress dialog, runs doConversion in an
 * AsyncTask and displays the collected messages when the task finishes. When no local data exists,
 * nothing is checked or converted.
 */
package de.garverex.android.exchange.versioning;

import logging.Logger;

import app.feature2.FeatureProvider;

import app.ui2.UiHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.garverex.android.exchange.ExchangeImporter;

import java.util.ArrayList;
import java.util.List;

import de.garverex.android.map.R;

abstract public class VersionUpdater {
    private final Context context;

    private final String appId;
    private final String appShortname;
    private final String appNamespace;
    /**
     * Built on first use by retrieveVersionConverters and kept for the updater's lifetime.
     */
    private List<VersionConverter2> versionConverters = null;

    /**
     * Only ever appended to, so messages from an earlier run of the same updater are shown again
     * after a later run.
     */
    private final List<String> messages = new ArrayList<String>(); 

    public VersionUpdater(Context context, String appId, String appShortname, String appNamespace) {
        this.context = context;
        this.appId = appId;
        this.appShortname = appShortname;
        this.appNamespace = appNamespace;
    }

    /**
     * Synchronized because the list is read both on the calling thread and inside the background
     * task; only the first caller creates it.
     */
    private synchronized List<VersionConverter2> retrieveVersionConverters() {
        if (this.versionConverters == null)
            this.versionConverters = createVersionConverters(this.context, this.appShortname);

        return this.versionConverters;
    }

    /** return a List of VersionConverters that updates the local AppDatabase to the most current version.
     */
    abstract protected List<VersionConverter2> createVersionConverters(Context context, String appShortname) ;

    /**
     * List order matters because each step's check reads the version stored by the step before it.
     * With stored version 3 and steps targeting 4 and 5, the first run records 4; the second then
     * sees 5 > 4 and runs too.
     */
    protected void doConversion() {
        if (this.doesAppLocalDataExist())
        {
            final FeatureProvider aFeatProv = new FeatureProvider(this.appId, this.appNamespace);
            
            for (final VersionConverter2 versionConverter : retrieveVersionConverters()) {
                if (versionConverter.needsConversion(aFeatProv))
                {
                    versionConverter.convert(aFeatProv);
                    for (String aMessage : versionConverter.messagesAfterConversion() )
                        this.messages.add(aMessage);
                }
            }
        }
    }

    public void doConversionWithUIHandling(final Runnable onErrorCallback) {
        if (!this.needsConversion())
            return;


        // The dialog cannot be dismissed by touching outside it; only the finally block in the
        // background task closes it, on success or failure.
        final ProgressDialog pd = new ProgressDialog(this.context);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(this.context.getString(R.string.conversion_in_progress));
        pd.show();


        new AsyncTask<Void ,Void ,Void>() {
            @Override
            protected void onPreExecute() {
            }


            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    doConversion();
                }
                catch (final Throwable th) {
                    Logger.error(String.format("Error updating local database version (AppID: %s, AppShortname: %s): %s", VersionUpdater.this.appId, VersionUpdater.this.appShortname, th.getMessage()));
                    Logger.error(th);
                    if (VersionUpdater.this.context instanceof Activity)
                        UiHelper.showError((Activity)VersionUpdater.this.context, VersionUpdater.this.context.getString(R.string.conversion_error));

                    // The callback runs on the AsyncTask's background thread, after the error has
                    // been logged.
                    if (onErrorCallback != null)
                        onErrorCallback.run();
                }
                finally {
                    pd.dismiss();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Messages are shown only when the context is an Activity; otherwise they are
                // collected but never displayed.
                if (VersionUpdater.this.context instanceof Activity)
                {
                    for (final String aMessage : VersionUpdater.this.messages)
                        UiHelper.showMessage((Activity)VersionUpdater.this.context, 0, aMessage);
                }

            }

        }.execute();
    }


    /** returns false if a local app database doesn't exist. */
    protected boolean doesAppLocalDataExist() {
        // A stored version of 0 or less means no local database exists, so there is nothing to
        // convert.
        return ExchangeImporter.getLastInstalledVersion(this.context, this.appShortname) > 0;
    }

    /**
     * Returns as soon as one step is due and runs no conversion itself.
     */
    protected boolean needsConversion() {
        if (!this.doesAppLocalDataExist())
            return false;

        final FeatureProvider aFeatProv = new FeatureProvider(this.appId, this.appNamespace);

        for (final VersionConverter2 versionConverter : this.retrieveVersionConverters()) {

            if (versionConverter.needsConversion(aFeatProv))
                return true;
        }

        return false;
    }
}
