package de.garverex.android.exchange.versioning;

import logging.Logger;

import android.content.Context;

import app.feature2.FeatureProvider;

import de.garverex.android.exchange.ExchangeImporter;

import de.garverex.android.map.R;

public abstract class VersionConverter2 {
    protected final Context context;

    private final String appShortname;

    public VersionConverter2(Context context, String appShortname) {
        this.context = context;
        this.appShortname = appShortname;
    }

    /** Checks if table has a certain column with the given SHPNAME. 
     */
    public static boolean hasClientTableColumn(FeatureProvider featureProvider, Context ct, String tabName, String columnShpname)
    {
        return featureProvider.tableHasColumnValues(ct, tabName, columnShpname);
    }

    /** Returns the SQL scripts that are executed by {@link #convert(FeatureProvider)}. */
    public abstract String[] conversionSqls();


    /** Executes the conversion SQL and updates the local app version on success. */
    public void convert(final FeatureProvider aFeatProv) {

        if (aFeatProv.executeSqls(context, this.conversionSqls()))
            updateAppVersionLocalData();
        else
        {
            final String errorMessage = context.getString(R.string.conversion_failed);
            Logger.error(errorMessage, errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }

    /** overwrite to provider messages that will be shown to the user after conversion was performed. */
    protected String[] messagesAfterConversion(){return new String[0];}

    /** on default this compares the local app version with {@link #targetAppVersion()}.
     * Overwrite if you want to use another algorithm. */
    public boolean needsConversion(final FeatureProvider aFeatProv) {
        return (this.targetAppVersion() > this.retieveAppVersionLocalData());
    }

    protected int retieveAppVersionLocalData() {
        return ExchangeImporter.getLastInstalledVersion(context, appShortname);
    }

    /** The target/new app version this Converter updates the local app database to. */
    public abstract int targetAppVersion() ;

    /** On default this calls {@link ExchangeImporter#updateLastInstalledVersion}
     * Overwrite if you need another version update algorithm. */
    protected void updateAppVersionLocalData() {
        ExchangeImporter.updateLastInstalledVersion(context, appShortname, this.targetAppVersion());
    }
}
