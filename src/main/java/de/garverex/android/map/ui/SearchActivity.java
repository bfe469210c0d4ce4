/*
 * Builds a search form from the task's local search definitions and starts the result screen with
 * the request it assembles. The app id comes from the launching intent. Choosing an entry in the
 * top spinner rebuilds the form below it: each field input becomes an EditText, and each list
 * input becomes a Spinner whose options arrive later through the InputLoader callback. inputViews,
 * spinners and inputLoaders hold the state of the current form; clearSearchState empties them
 * before every rebuild and when the screen closes. Entered values are stored through
 * SearchConverter, so a later launch can preselect the same search and refill its inputs. A launch
 * is refused until unlockSearch has been called.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;
import app.util.ModelLoader;
import app.util.TaskModelHelper;

import search.InputLoader;
import search.InputLoaderCallback;
import search.SearchConverter;
import search.SearchModelAdapter;
import search.SearchOption;
import search.SearchOptionAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import logging.Logger;
import org.tinylog.Level;
import app.feature2.FeatureRequest;
import de.garverex.riwajump.model.search.FieldInputModel;
import de.garverex.riwajump.model.search.ListInputModel;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchCollectionModel;
import de.garverex.riwajump.model.search.SearchInputModel;
import de.garverex.riwajump.model.search.SearchModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, InputLoaderCallback {
	/**
	 * Launch gate shared by every instance. While it is true, onCreate cancels and finishes before
	 * building any view. Only unlockSearch changes it, and nothing in this class sets it back to
	 * true.
	 */
	private static boolean launchBlocked = true;
	private RootSearchModel rootModel;
	private String appId;
	/**
	 * Maps each input's attribute name to the view created for it. performSearch and
	 * onSaveInstanceState read the entered values back through this map.
	 */
	private HashMap<String, View> inputViews = new HashMap<String, View>();
	/**
	 * List spinners in the order they were created. An InputLoader's index is a position in this
	 * list.
	 */
	private List<Spinner> spinners = new ArrayList<Spinner>();
	private List<InputLoader> inputLoaders = new ArrayList<InputLoader>();
	/**
	 * Next index handed to an InputLoader. It grows only together with spinners.add, so it always
	 * equals the spinner's position in spinners.
	 */
	private int loaderCount = 0;

	/**
	 * Static entry point used by the search button's anonymous click listener.
	 */
	static void doSearch(final SearchActivity activity) {
		activity.performSearch();
	}

	/**
	 * Resets the form and closes the screen, then clears the stored search for this app id.
	 * Callers set the result code before calling it.
	 */
	private void cancelAndFinish() {
		clearSearchState();
		finish();
		SearchConverter.clearStoredSearch(appId);
	}

	/**
	 * Stores the chosen search and every input value, then fills the request. A text field always
	 * gets a condition, even when its trimmed text is empty. A spinner gets a condition only above
	 * position 0, because position 0 counts as no choice. If every text is empty and no spinner is
	 * past position 0, a toast is shown and nothing is launched.
	 */
	private void performSearch() {
		// When the placeholder entry is selected, rootModel is null and there is no search to run.
		if (rootModel == null) {
			Toast.makeText(this, 2131887187, Toast.LENGTH_SHORT).show();
			return;
		}
		SearchConverter.storeSearch(appId, rootModel);
		FeatureRequest request = SearchConverter.createRequest(rootModel);
		String datastore = rootModel.getDatatypeName();
		boolean someData = false;
		for (Map.Entry<String, View> viewEntry : inputViews.entrySet()) {
			String att = viewEntry.getKey();
			View v = viewEntry.getValue();
			if (v instanceof EditText) {
				String data = ((EditText) v).getText().toString().trim();
				SearchConverter.storeInput(appId, att, data);
				if (data.length() > 0) {
					someData = true;
				}
				SearchConverter.addCondition(this, appId, request, datastore, att, data, true);
			} else if (v instanceof Spinner) {
				Spinner sp = (Spinner) v;
				// The position is stored even when it is 0, so the stored state also records an
				// empty choice.
				SearchConverter.storeInput(appId, att, sp.getSelectedItemPosition());
				if (sp.getSelectedItemPosition() > 0) {
					SearchOption opt = (SearchOption) sp.getSelectedItem();
					if (opt != null) {
						SearchConverter.addCondition(this, appId, request, datastore, att, opt.getValue(), false);
					}
					someData = true;
				}
			} else {
				Logger.error("surprising view " + v.getClass().getName() + " for att " + att);
			}
		}
		if (!someData) {
			Toast.makeText(this, 2131886538, Toast.LENGTH_LONG).show();
			return;
		}
		Logger.log(Level.TRACE, "Search " + request.toString());
		// Opens the result screen's gate just before starting it. SearchResultActivity finishes at
		// once while its gate is closed.
		SearchResultActivity.unlockResults();
		Intent intent = new Intent(this, SearchResultActivity.class);
		intent.putExtra("de.garverex.intent.extra.appid", appId);
		intent.putExtra("de.garverex.search.rootsearch", rootModel);
		intent.putExtra("de.garverex.search.querydata", request);
		// Request code 3. The reply comes back in onActivityResult.
		startActivityForResult(intent, 3);
	}

	/**
	 * Cancels the pending option loaders first, so that onInputLoaded, which returns early for
	 * cancelled loaders, does not fill spinners that are being dropped. It then empties each
	 * spinner adapter, clears all per-form collections and resets the loader index to 0.
	 */
	private void clearSearchState() {
		rootModel = null;
		for (InputLoader loader : inputLoaders) {
			loader.cancel();
		}
		for (int i = 0; i < spinners.size(); ++i) {
			Spinner sp = spinners.get(i);
			SearchOptionAdapter adapter = (SearchOptionAdapter) sp.getAdapter();
			if (adapter != null) {
				adapter.setOptions(null);
			}
		}
		inputLoaders.clear();
		inputViews.clear();
		spinners.clear();
		loaderCount = 0;
	}

	/**
	 * Resets the visible inputs without rebuilding the form. Texts become empty, and each spinner
	 * that has items goes back to position 0, which performSearch treats as no choice. Stored
	 * values are left as they are.
	 */
	private void clearInputs() {
		LinearLayout layRoot = findViewById(2131297108);
		int childCount = layRoot.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View v = layRoot.getChildAt(i);
			if (v instanceof EditText) {
				EditText edtInput = (EditText) v;
				edtInput.setText("");
			} else if (v instanceof Spinner) {
				Spinner sp = (Spinner) v;
				if (sp.getCount() > 0) {
					sp.setSelection(0);
				}
			}
		}
	}

	/**
	 * Called by other screens to open the launch gate.
	 */
	public static void unlockSearch() {
		launchBlocked = false;
	}

	/**
	 * Receives a list input's options. The loader's index picks its spinner. If the current search
	 * matches the stored one, the stored position is selected again, but only when it lies in
	 * 0..size-1. For example, with 5 options a stored 2 selects the third option, while a stored 7
	 * is ignored. Any exception here is logged as a warning, and the options stay loaded.
	 */
	@Override
	public void onInputLoaded(InputLoader loader, List<SearchOption<?, ?>> feedback) {
		if (loader.isCancelled()) {
			return;
		}
		Spinner sp = spinners.get(loader.getIndex());
		SearchOptionAdapter adapter = (SearchOptionAdapter) sp.getAdapter();
		adapter.setOptions(feedback);
		if (feedback != null && SearchConverter.isStoredSearch(appId, rootModel)) {
			try {
				int pos = SearchConverter.getStoredPosition(appId, loader.getAttribute());
				if (pos >= 0 && pos < feedback.size()) {
					sp.setSelection(pos);
				}
			} catch (Exception e) {
				Logger.log(Level.WARN, "Search " + rootModel.getName() + " could not preselect " + loader.getAttribute()
						+ e.getMessage());
			}
		}
	}

	/**
	 * RESULT_CANCELED or code 6 closes this form too. Code 5, which the result screen sets along
	 * with geometry and scale extras, is passed on unchanged to this screen's caller. Codes 2, 3
	 * and 4 from the result screen leave the form open for another search.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED || resultCode == 6) {
			clearSearchState();
			finish();
		} else if (resultCode == 5) {
			clearSearchState();
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * Same steps as cancelAndFinish, but no result code is set first.
	 */
	@Override
	public void onBackPressed() {
		clearSearchState();
		finish();
		SearchConverter.clearStoredSearch(appId);
	}

	/**
	 * The gate is checked before any layout, so a blocked launch builds no views. The searches are
	 * sorted and listed, and the placeholder entry is added last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appId = getIntent().getStringExtra("de.garverex.intent.extra.appid");
		// check if start is blocked
		if (launchBlocked) {
			setResult(Activity.RESULT_CANCELED);
			cancelAndFinish();
			return;
		}

		SearchCollectionModel searches = TaskModelHelper.getLocalSearches(ModelLoader.getCachedTask(appId));
		searches.sortList();

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(2131886895);
		}

		setContentView(2131493069);
		Spinner spinner = findViewById(2131297111);
		// Index of the first root search that matches the stored search, or -1 when none matches.
		int skipIdx = -1;// to make selection programatically
		ArrayAdapter<SearchModel> adapter = new SearchModelAdapter(this);
		adapter.setDropDownViewResource(2131493077);
		int countIdx = -1;
		for (SearchModel model : searches) {
			++countIdx;
			if (model instanceof RootSearchModel && skipIdx < 0
					&& SearchConverter.isStoredSearch(appId, (RootSearchModel) model)) {
				skipIdx = countIdx;
			}
			adapter.add(model);
		}
		// The shared placeholder is renamed and then added after every real search, so countIdx
		// ends on its position.
		SearchModel nullModel = SearchConverter.NULL_MODEL;
		nullModel.setName(getString(2131887189));
		adapter.add(nullModel);
		++countIdx;

		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		// The stored search is preselected only on a fresh start. After recreation, or when no
		// search matches, the placeholder is selected instead, which leaves the form empty.
		// Example: with three searches and the stored one second, skipIdx is 1 and countIdx is 3.
		if (savedInstanceState == null && skipIdx >= 0 && skipIdx <= countIdx) {
			spinner.setSelection(skipIdx);// selection of the stored search
		} else {
			spinner.setSelection(countIdx);// nullModel selection
		}

		((Button) findViewById(2131297103)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch(SearchActivity.this);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(2131623967, menu);
		return true;
	}

	/**
	 * Cancels the pending loaders before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		clearSearchState();
		super.onDestroy();
	}

	/**
	 * Each selection first drops the previous form and its loaders. Choosing the placeholder
	 * leaves the layout empty and rootModel null. For every input, a small spacer label and a
	 * title label come before the input view.
	 */
	@Override
	public void onItemSelected(final AdapterView<?> p, View view, int pos, long id) {
		clearSearchState();
		LinearLayout layRoot = findViewById(2131297108);
		layRoot.removeAllViews();
		SearchModel model = (SearchModel) p.getItemAtPosition(pos);
		if (model == SearchConverter.NULL_MODEL) {// placeholder entry, nothing to show
			return;
		}
		Logger.log(Level.TRACE, "Search selected " + model.getName());
		if (model instanceof RootSearchModel) {
			final RootSearchModel rootModel = (RootSearchModel) model;
			this.rootModel = rootModel;
			for (SearchInputModel input : rootModel.getInput()) {
				{
					TextView lbl = new TextView(this);
					lbl.setText("");
					lbl.setTextSize(9);
					layRoot.addView(lbl);
				}
				String label = input.getName();
				{
					TextView lbl = new TextView(this);
					lbl.setTextAppearance(this, android.R.style.TextAppearance_Medium);
					lbl.setText(label);
					lbl.setTextColor(getResources().getColor(2131099709));
					lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					layRoot.addView(lbl);
				}
				if (input instanceof FieldInputModel) {
					// field input
					EditText edtInput = new EditText(this);
					edtInput.setTextAppearance(this, android.R.style.TextAppearance_Large);
					edtInput.setBackgroundColor(getResources().getColor(2131099693));
					edtInput.setGravity(Gravity.CENTER_VERTICAL);
					edtInput.setEms(10);
					edtInput.setMinHeight(45);
					// Converts 6.75 dp to pixels, with rounding. For example, density 2.0 gives
					// 13.5 + 0.5, which truncates to 14 px.
					int px = (int) ((6.75 * this.getResources().getDisplayMetrics().density) + 0.5);
					edtInput.setPaddingRelative(px, px, px, px);
					layRoot.addView(edtInput);
					String key = input.getAttribute();
					inputViews.put(key, edtInput);
					// Refills the text only when this search is the stored one.
					if (SearchConverter.isStoredSearch(appId, rootModel)) {
						String value = SearchConverter.getStoredText(appId, input.getAttribute());
						edtInput.setText(value);
					}
				} else if (input instanceof ListInputModel) {
					// list/schlüssel input
					Spinner sp = new Spinner(this);
					sp.setBackgroundResource(2131230956);
					SearchOptionAdapter aa = new SearchOptionAdapter(this);
					aa.setDropDownViewResource(2131493077);
					sp.setAdapter(aa);
					// The spinner is added to spinners before its loader takes index loaderCount,
					// which keeps the two aligned.
					spinners.add(sp);
					layRoot.addView(sp);
					String key = input.getAttribute();
					inputViews.put(key, sp);
					String dataSrc = rootModel.getDatastore();
					final ListInputModel listInput = (ListInputModel) input;
					// The loader fills the adapter and later reports back through onInputLoaded.
					InputLoader loader = new InputLoader(loaderCount, this, dataSrc, listInput, aa, appId);
					inputLoaders.add(loader);
					loader.setCallback(this);
					++loaderCount;
				} else {
					Logger.error("SearchActivity unknown kind of SearchInput " + input.getClass().getName()
							+ " for " + model.toString() + " " + label);
				}
			}
		}
	}

	/**
	 * Behaves like choosing the placeholder: the state is cleared and the inputs are removed.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> p) {
		clearSearchState();
		LinearLayout layRoot = findViewById(2131297108);
		layRoot.removeAllViews();
	}

	/**
	 * Up sets result code 6 and clears the stored search. The other handled item only blanks the
	 * inputs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.log(Level.TRACE, "" + item.getTitle());
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(6);
			cancelAndFinish();
			return true;
		case 2131296930:
			clearInputs();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Stores the current search and its input values the same way performSearch does, but builds
	 * no request. If no search is selected, nothing is stored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		if (rootModel == null) {
			return;
		}
		SearchConverter.storeSearch(appId, rootModel);
		for (Map.Entry<String, View> viewEntry : inputViews.entrySet()) {
			String att = viewEntry.getKey();
			View v = viewEntry.getValue();
			if (v instanceof EditText) {
				EditText edtInput = (EditText) v;
				String data = edtInput.getText().toString().trim();
				SearchConverter.storeInput(appId, att, data);
			} else if (v instanceof Spinner) {
				Spinner sp = (Spinner) v;
				SearchConverter.storeInput(appId, att, sp.getSelectedItemPosition());
			} else {
				Logger.error("surprising view " + v.getClass().getName() + " for att " + att);
			}
		}
		super.onSaveInstanceState(state);
	}
}
