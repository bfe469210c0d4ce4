/*
 * Loads the survey projects with status IN_BEARBEITUNG in the background as entries of feature id
 * and "value" label. The last result is cached and redelivered when loading starts again, and
 * reset cancels any load and drops the cache. onProjectsLoaded does nothing here and is called
 * when data is delivered, cancelled or released.
 */
package app.survey;

import app.util.SortableEntry;

import android.content.AsyncTaskLoader;
import android.content.Context;

import de.garverex.android.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import logging.Logger;

public class SurveyProjectLoader extends AsyncTaskLoader<List<SortableEntry<String, String>>> {

	private List<SortableEntry<String, String>> result;

	public SurveyProjectLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(List<SortableEntry<String, String>> data) {

		if (isReset()) {
			if (data != null) {
				onProjectsLoaded(data);
			}
		}

		result = data;

		if (isStarted()) {
			super.deliverResult(data);
		}

		if (data != null) {
			onProjectsLoaded(data);
		}
	}

	@Override
	public List<SortableEntry<String, String>> loadInBackground() {

		List<SortableEntry<String, String>> entries = new ArrayList<>();
		// Any exception is logged and the entries gathered so far are returned, so the result is
		// never null but may be empty or partial.
		try {
			SurveyManager surveyManager = new SurveyManager();
			Collection<Feature> features = surveyManager.getProjectsByStatus(getContext(), SurveyManager.SurveyStatus.IN_BEARBEITUNG);

			for (Feature feature : features) {
				SortableEntry<String, String> entry = new SortableEntry<String, String>(feature.getID(), feature.getString("value"));
				entries.add(entry);
			}
		} catch (Exception e) {
			Logger.log("could not load survey projects: " + e.getLocalizedMessage());
		}
		return entries;
	}

	@Override
	public void onCanceled(List<SortableEntry<String, String>> data) {
		super.onCanceled(data);
		onProjectsLoaded(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();

		if (result != null) {
			onProjectsLoaded(result);
			result = null;
		}
	}

	@Override
	protected void onStartLoading() {
		// A cached result is handed over at once; otherwise a fresh load is forced.
		if (result != null) {
			deliverResult(result);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	protected void onProjectsLoaded(List<SortableEntry<String, String>> data) {

	}
}
