/*
 * Shows the results of a search request and turns a tapped result into a map location that is
 * returned to the caller. A fresh search runs through a LoaderManager loader built from the root
 * search and request passed as extras. A launch with show_last_result set instead reuses the list
 * and settings that onLoadFinished saved under the de.garverex.search.last_* keys in the app's
 * AttributeRegistry map. Tapping an item either expands or collapses a list search's sub items,
 * fetches the feature directly, or first builds a sub-search request. Feature fetches run on a new
 * thread; when a geometry is found, the screen finishes with code 5, carrying the geometry and
 * scale. The screen refuses to open until unlockResults has been called.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;
import app.util.AttributeMap;
import app.util.AttributeRegistry;
import app.util.TaskModelHelper;

import search.ResultAdapter;
import search.ResultItem;
import search.ResultLoader;
import search.SearchConverter;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import logging.Logger;
import org.tinylog.Level;
import app.feature2.FeatureRequest;
import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchModel;

import java.util.List;

public class SearchResultActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<ResultItem<?, ?>>> {
	/**
	 * Launch gate checked in onCreate. Only unlockResults clears it, and nothing in this class
	 * sets it again.
	 */
	private static boolean resultBlocked = true;
	private ListView resultList;
	private ProgressBar progressBar;
	private RootSearchModel rootSearch;
	private FeatureRequest queryData;
	private String appId;
	private ResultAdapter resultAdapter;
	/**
	 * True when the screen was launched to show the stored last result again. In that case the
	 * background tasks take the key attribute, request, scale, datastore and layers from the
	 * stored attributes instead of from the extras.
	 */
	private boolean showLastResult = false;

	private ListView getResultList() {
		return resultList;
	}

	/**
	 * A null list does nothing. Each layer name is passed to TaskModelHelper.makeLayerVisible for
	 * this app id.
	 */
	private void registerLayers(List<String> layers) {
		if (layers == null) {
			return;
		}
		for (String layer : layers) {
			TaskModelHelper.makeLayerVisible(layer, appId);
		}
	}

	private void setResultAdapter(ResultAdapter adapter) {
		this.resultList.setAdapter(adapter);
	}

	/**
	 * Fetches the feature behind a result item, using the root search's key attribute and the
	 * request that produced the list. Without a root search it uses no key attribute, scale 0 and
	 * no layers. The dialog is shown on the calling thread, and showFeature dismisses it on the
	 * worker thread.
	 */
	private void queryFeature(final ResultItem<?, ?> item) {
		final Object data = item.getData();
		final ProgressDialog progress = ProgressDialog.show(SearchResultActivity.this,
				item.getTitle() != null ? item.getTitle().toString() : "", getString(2131886711));
		final Activity activity = this;
		new Thread(new Runnable() {

			@Override
			public void run() {
				String keyAttr = rootSearch != null ? rootSearch.getKeyAttribute() : null;
				FeatureRequest listItemRequest = queryData;
				int scale = rootSearch != null ? rootSearch.getScale() : 0;
				List<String> layers = rootSearch != null ? rootSearch.getLayers() : null;
				if (isShowLastResult(SearchResultActivity.this)) {
					AttributeMap attributes = AttributeRegistry.getOrCreate(getAppId(SearchResultActivity.this));
					keyAttr = attributes.getString("de.garverex.search.last_keyattr");
					listItemRequest = (FeatureRequest) attributes.getAttribute("de.garverex.search.last_querydata");
					scale = attributes.getInt("de.garverex.search.last_scale");
					layers = (List<String>) attributes.getAttribute("de.garverex.search.last_layers");
				}
				registerLayers(layers);
				showFeature(activity, progress, keyAttr, data, listItemRequest, scale);
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. It fetches the feature and dismisses the dialog. If there is no
	 * feature, or its geometry is missing or empty, a toast is posted to the UI thread and the
	 * list stays open. Otherwise it returns the geometry and scale with code 5 and finishes.
	 */
	private void showFeature(final Activity activity, final ProgressDialog progress, final String keyAttr,
			final Object id, final FeatureRequest queryData, final int scale) {
		Feature feature = SearchConverter.fetchFeature(activity, appId, queryData, keyAttr, id);
		if (progress != null) {
			progress.dismiss();
		}
		if (feature != null) {
			if (feature.getGeometry() == null || feature.getGeometry().isEmpty()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, 2131887001, Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("de.garverex.search.result.geometry", feature.getGeometry());
			intent.putExtra("de.garverex.search.result.scale", scale);
			setResult(5, intent);
			finish();
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, 2131886997, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * runs the sub search of a result item and shows the found feature
	 * 
	 * @param item
	 *            list item representing search result set
	 */
	private void loadResults(final ResultItem<?, ?> item) {
		final Object data = item.getData();
		final ProgressDialog progress = ProgressDialog.show(SearchResultActivity.this,
				item.getTitle() != null ? item.getTitle().toString() : "", getString(2131886711));
		final Activity activity = this;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Without a root search, the defaults are scale 1000, an empty datastore name and
				// no layers. queryFeature uses scale 0 in the same case.
				int scale = rootSearch != null ? rootSearch.getScale() : 1000;
				String dataSrc = rootSearch != null ? rootSearch.getDatastore() : "";
				List<String> layers = rootSearch != null ? rootSearch.getLayers() : null;
				if (isShowLastResult(SearchResultActivity.this)) {
					AttributeMap attributes = AttributeRegistry.getOrCreate(getAppId(SearchResultActivity.this));
					scale = attributes.getInt("de.garverex.search.last_scale");
					dataSrc = attributes.getString("de.garverex.search.last_datastore");
					layers = (List<String>) attributes.getAttribute("de.garverex.search.last_layers");
				}
				registerLayers(layers);
				// The request comes from the item's own sub-search model and the datastore, and
				// that model's key attribute identifies the feature.
				SearchModel subSearchModel = item.getSearchModel();
				String keyAttribute = subSearchModel.getKeyAttribute();
				FeatureRequest queryData = SearchConverter.buildRequest(dataSrc, subSearchModel);
				showFeature(activity, progress, keyAttribute, data, queryData, scale);
			}
		}).start();
	}

	/**
	 * Called by SearchActivity just before it starts this screen.
	 */
	public static void unlockResults() {
		SearchResultActivity.resultBlocked = false;
	}

	/**
	 * loads items of known search and adds or removes items to/from list
	 * 
	 * @param item
	 *            list entry whose sub items are added or removed
	 * @param index
	 *            position of the entry in the list
	 */
	private void updateResultItems(final ResultItem<?, ?> item, final int index) {
		final ProgressDialog progress = new ProgressDialog(SearchResultActivity.this);
		// The dialog is shown only when expanding, that is when isInResults is false. Collapsing,
		// or a null state, loads without a dialog.
		if (item.isInResults() != null && !item.isInResults()) {
			progress.setTitle(item.getTitle() != null ? item.getTitle().toString() : "");
			progress.setMessage(getString(2131886711));
			progress.show();
		}
		final Activity activity = this;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Loads the sub items on the worker thread. A null or empty list shows a toast and
				// leaves the list and the item's flag unchanged.
				final List<ResultItem<?, ?>> subList = item.loadItems(activity, getAppId(SearchResultActivity.this));
				if (progress != null) {
					progress.dismiss();
				}
				if (subList == null || subList.size() == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, 2131887017, Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				// Collapse: each loaded sub item is removed from both the adapter and the stored
				// last-result list. A failure for one item is ignored, so the remaining items are
				// still tried. The flag is set on the worker thread right after the removal is
				// posted.
				if (item.isInResults() != null && item.isInResults()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AttributeMap attributes = AttributeRegistry.getOrCreate(getAppId(SearchResultActivity.this));
							List<ResultItem<?, ?>> aList = (List<ResultItem<?, ?>>) attributes
									.getAttribute("de.garverex.search.last_result");
							for (ResultItem<?, ?> subItem : subList) {
								try {
									ResultAdapter adapter = getResultAdapter(SearchResultActivity.this);
									adapter.remove(subItem);
									aList.remove(subItem);
								} catch (Exception e) {
								}
							}
						}
					});
					item.setInResults(false);
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AttributeMap attributes = AttributeRegistry.getOrCreate(getAppId(SearchResultActivity.this));
							List<ResultItem<?, ?>> aList = (List<ResultItem<?, ?>>) attributes
									.getAttribute("de.garverex.search.last_result");
							// Expand: the sub items go directly after the tapped entry, in order,
							// in both the adapter and the stored list. For example, tapping index
							// 4 with three sub items inserts them at 5, 6 and 7. The first failure
							// stops any further insertion.
							int insertBeforeIndex = index;
							for (ResultItem<?, ?> subItem : subList) {
								try {
									++insertBeforeIndex;
									ResultAdapter adapter = getResultAdapter(SearchResultActivity.this);
									adapter.insert(subItem, insertBeforeIndex);
									aList.add(insertBeforeIndex, subItem);
								} catch (Exception e) {
									break;
								}
							}
						}
					});
					item.setInResults(true);
				}
			}
		}).start();
	}

	/**
	 * An empty or null result hides the progress bar, shows a toast, sets code 4 and closes.
	 * Otherwise the items, request, key attribute, scale, datastore and layers are stored under
	 * the last_* keys, so that a later show_last_result launch and the background tasks can reuse
	 * them.
	 */
	@Override
	public void onLoadFinished(Loader<List<ResultItem<?, ?>>> loader, List<ResultItem<?, ?>> result) {
		if (result == null || result.size() == 0) {
			progressBar.setVisibility(View.GONE);
			TextView emptyView = new TextView(SearchResultActivity.this);
			getResultList().setEmptyView(emptyView);
			Toast.makeText(this, 2131887016, Toast.LENGTH_SHORT).show();
			setResult(4);
			finish();
			return;
		}
		this.resultAdapter.setItems(result);
		AttributeMap attributes = AttributeRegistry.getOrCreate(appId);
		attributes.setAttribute("de.garverex.search.last_result", result);
		attributes.setAttribute("de.garverex.search.last_querydata", queryData);
		attributes.setAttribute("de.garverex.search.last_keyattr", rootSearch.getKeyAttribute());
		attributes.setInt("de.garverex.search.last_scale", rootSearch.getScale());
		attributes.setAttribute("de.garverex.search.last_datastore", rootSearch.getDatastore());
		attributes.setAttribute("de.garverex.search.last_layers", rootSearch.getLayers());
		if (result.size() == 1) {
			ResultItem<?, ?> listItem = result.get(0);
			SearchModel model = listItem.getSearchModel();
			// A single result from a search that is not a list search is opened at once. It is
			// also dropped from the stored list, so it is not offered again later.
			if ((model instanceof RootSearchModel) && !SearchConverter.isListSearch((RootSearchModel) model)) {
				// if only one result remove from last result list
				attributes.remove("de.garverex.search.last_result");
				queryFeature(listItem);// zoom to first (and single) result
			}
		}
	}

	/**
	 * Forgets the stored result list and returns code 2, which leaves the search form open.
	 */
	@Override
	public void onBackPressed() {
		AttributeMap attributes = AttributeRegistry.getOrCreate(appId);
		attributes.remove("de.garverex.search.last_result");
		setResult(2);
		finish();
	}

	/**
	 * The app id is read before the gate check, and the layout is set before it. The progress bar
	 * is the list's empty view, so it stays visible until items arrive.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(2131492985);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("de.garverex.intent.extra.appid")) {
			appId = extras.getString("de.garverex.intent.extra.appid");
		}
		// check if search result can be shown
		if (SearchResultActivity.resultBlocked) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		this.rootSearch = (RootSearchModel) extras.getSerializable("de.garverex.search.rootsearch");
		this.queryData = (FeatureRequest) extras.getSerializable("de.garverex.search.querydata");
		// A missing flag reads as false under Bundle's default, which means a fresh search.
		this.showLastResult = extras.getBoolean("de.garverex.search.show_last_result");

		String listTitle = getString(2131887341);
		if (showLastResult) {
			listTitle = getString(2131887337);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(listTitle);
		}

		this.resultList = findViewById(2131296844);
		this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				ResultItem<?, ?> item = (ResultItem<?, ?>) resultAdapter.getItem(index);
				SearchModel model = item.getSearchModel();
				if (model instanceof RootSearchModel) {
					if (SearchConverter.isListSearch((RootSearchModel) model)) {
						// if search is list-page then query sub search
						// result items
						updateResultItems(item, index);
					} else {
						// query feature from result
						queryFeature(item);
					}
				} else {
					// load result set for sub search
					loadResults(item);
				}
			}
		});
		this.resultAdapter = new ResultAdapter(this);
		setResultAdapter(this.resultAdapter);

		this.progressBar = new ProgressBar(this);
		this.progressBar.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.progressBar.setIndeterminate(true);
		getResultList().setEmptyView(progressBar);
		((ViewGroup) findViewById(android.R.id.content)).addView(progressBar);

		if (showLastResult) {
			// With no stored list there is nothing to show, so the screen cancels instead of
			// starting a loader.
			List<ResultItem<?, ?>> items = (List<ResultItem<?, ?>>) AttributeRegistry.getOrCreate(this.appId)
					.getAttribute("de.garverex.search.last_result");
			if (items == null) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			resultAdapter.setItems(items);
		} else {
			LoaderManager lm = getLoaderManager();
			// The loader id is -2. onCreateLoader ignores both the id and the arguments.
			int myId = -2;
			lm.initLoader(myId, null, this);
		}
	}

	/**
	 * Builds the loader from the app id, root search and request taken from the extras. Its result
	 * arrives in onLoadFinished.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Loader<List<ResultItem<?, ?>>> onCreateLoader(int id, Bundle args) {
		return new ResultLoader(this, appId, rootSearch, queryData);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(2131623968, menu);
		return true;
	}

	/**
	 * Clears the adapter so it no longer shows the items of a loader that was reset.
	 */
	@Override
	public void onLoaderReset(Loader<List<ResultItem<?, ?>>> loader) {
		this.resultAdapter.setItems(null);
	}

	/**
	 * Every handled item forgets the stored result list before finishing, and each sets its own
	 * result code. Up returns 6 and the last item returns RESULT_CANCELED; both also close the
	 * search form. The remaining item returns 3, which keeps the form open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.log(Level.TRACE, "" + item.getTitle());
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			AttributeMap attributes = AttributeRegistry.getOrCreate(this.appId);
			attributes.remove("de.garverex.search.last_result");
			setResult(6);
			finish();
			return true;
		case 2131296932:
			attributes = AttributeRegistry.getOrCreate(this.appId);
			attributes.remove("de.garverex.search.last_result");
			setResult(3);
			finish();
			return true;
		case 2131296931:
			attributes = AttributeRegistry.getOrCreate(this.appId);
			attributes.remove("de.garverex.search.last_result");
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Static accessors used by the anonymous runnables and listeners. Each one only returns the
	 * instance field it names.
	 */
	static ResultAdapter getResultAdapter(SearchResultActivity activity) {
		return activity.resultAdapter;
	}

	static String getAppId(SearchResultActivity activity) {
		return activity.appId;
	}

	static FeatureRequest getQueryData(SearchResultActivity activity) {
		return activity.queryData;
	}

	static RootSearchModel getRootSearch(SearchResultActivity activity) {
		return activity.rootSearch;
	}

	static boolean isShowLastResult(SearchResultActivity activity) {
		return activity.showLastResult;
	}

	/**
	 * Static forwarders. Each one only calls the matching instance method on the given activity.
	 */
	static void registerLayersOf(SearchResultActivity activity, List<String> layers) {
		activity.registerLayers(layers);
	}

	static void queryFeatureFrom(SearchResultActivity activity, ResultItem<?, ?> item) {
		activity.queryFeature(item);
	}

	static void showFeatureFrom(SearchResultActivity activity, Activity showActivity, ProgressDialog progress, String keyAttr,
			Object id, FeatureRequest queryData, int scale) {
		activity.showFeature(showActivity, progress, keyAttr, id, queryData, scale);
	}

	static void loadResultsFrom(SearchResultActivity activity, ResultItem<?, ?> item) {
		activity.loadResults(item);
	}

	static void updateResultItemsFrom(SearchResultActivity activity, ResultItem<?, ?> item, int index) {
		activity.updateResultItems(item, index);
	}
}
