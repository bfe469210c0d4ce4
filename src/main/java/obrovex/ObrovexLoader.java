/*
 * Loads all geonotes of an app from ObrovexStore into a list and keeps that list, so a restart
 * delivers it without a new query.
 */
package obrovex;

import android.content.AsyncTaskLoader;
import android.content.Context;

import app.feature.FeatureIterator;
import app.obrovex.ObrovexStore;

import de.garverex.android.feature.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the geonotes of the app, newest first, and keeps them until one is deleted.
 */
public class ObrovexLoader extends AsyncTaskLoader<List<Feature>> {

    private final String appId;
    private List<Feature> features;

    public ObrovexLoader(Context context, String appId) {
        super(context);
        this.appId = appId;
    }

    @Override
    protected void onStartLoading() {
        if (features != null) {
            deliverResult(features);
        } else {
            forceLoad();
        }
    }

    @Override
    public List<Feature> loadInBackground() {
        List<Feature> result = new ArrayList<>();
        FeatureIterator iterator = new ObrovexStore().getLatestObrovex(getContext(), appId);
        // A null iterator yields an empty list, not null.
        if (iterator != null) {
            while (iterator.hasNext()) {
                result.add(iterator.next());
            }
        }
        // The kept list is the same object that is delivered, so later removals change the
        // delivered list too.
        features = result;
        return result;
    }

    public void notifyDeleted(Feature feature) {
        if (features != null) {
            // Matches by ID, so features without an ID are never removed; before the first load
            // nothing is kept and the call does nothing.
            features.removeIf(f -> f.getID() != null && f.getID().equals(feature.getID()));
        }
    }
}
