/*
 * Callback that ExchangeHelper.deleteAllExcept calls once for each feature id to delete.
 */
package de.garverex.android.exchange;

import android.app.Activity;

import app.feature2.FeatureProvider;

public interface RecordDeleter {

    void delete(Activity activity, FeatureProvider featureProvider, Integer id);
}
