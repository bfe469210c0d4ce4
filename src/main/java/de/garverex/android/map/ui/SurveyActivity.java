/*
 * Shows and edits a survey feature's number, code, remarks and height system, either for an
 * existing feature loaded by the id in the intent or for a new line or polygon whose pending
 * geometry is held in SurveyRenderer. A static flag blocks the screen until allowActivity is
 * called; while it is set, onCreate cancels and finishes at once. onCreate builds the views, works
 * out the title and whether the feature is editable, then populateFields fills the values from the
 * feature or from saved state. saveSurvey is reached from the save button, back press and the home
 * button, and takes one of three paths: it updates changed attributes, inserts the pending
 * geometry, or does nothing; it then sets a result code and finishes. Saved instance state carries
 * the code, and the survey number only while its field is enabled, which onCreate reads back to
 * restore edit mode.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;

import app.util.ScaleUtil;
import app.util.DateFormats;
import logging.Logger;
import app.map.AppConstants;
import app.ui2.UiHelper;
import app.spinner.SpinnerHelper;
import app.spinner.SpinnerItem;
import app.render.SurveyRenderer;
import app.survey.FeatureCodeDialog;
import app.survey.SurveyManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.ui.survey.SurveyDataActivity;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

@Deprecated
public class SurveyActivity extends AppCompatActivity implements FeatureCodeDialog.CodeSelectionListener {

	/**
	 * Static, so it is shared by every instance for the life of the process. It starts true, so
	 * each launch before allowActivity is cancelled in onCreate; nothing shown sets it back to
	 * true.
	 */
	private static boolean skipActivity = true;

	/**
	 * The existing feature being shown. It stays null when no id extra was passed or loading
	 * failed, and then the screen behaves as a save of new pending geometry.
	 */
	private Feature currentFeature;

	@Deprecated
	public static void allowActivity() {
		// Unblocking here also unblocks SurveyDataActivity, so both screens open together.
		skipActivity = false;
		SurveyDataActivity.setBlocked(false);
	}

	@Override
	public void onBackPressed() {
		// saveSurvey always ends with finish, so back both saves and closes; the super
		// implementation is never called.
		saveSurvey();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (skipActivity) {
			// do nothing if not allowed
			setResult(RESULT_CANCELED);
			finish();
			// Returning before setContentView matters: none of the view lookups below would find
			// anything.
			return;
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_survey);

		// If loading fails, loadFeature returns null, and the flow falls through to the
		// new-geometry path even though an id was given.
		if (getFeatureIdExtra() != null) {
			currentFeature = loadFeature(getFeatureIdExtra());
		}

		final Button saveButton = findViewById(R.id.button_save);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSurvey();
			}
		});

		// The geometry action outranks the feature's own geometry type. For example, a LINE action
		// with a polygon feature gives the strecke title. The punkt title is used only when there
		// is no line or polygon action and no line or polygon feature.
		String title = (isLineAction()) ? getString(R.string.strecke) :
				(isPolygonAction()) ? getString(R.string.flaeche) :
						(isLineFeature(currentFeature)) ? getString(R.string.strecke) :
								(isPolygonFeature(currentFeature)) ? getString(R.string.flaeche) : getString(R.string.punkt);

		if (actionBar != null) actionBar.setTitle(title);

		final Button checkButton = findViewById(R.id.button_check_number);
		final Button editButton = findViewById(R.id.button_edit_number);
		// Unlocks the survey number field and swaps the edit button for the check button.
		// onSaveInstanceState keys off this enabled state.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View surveyNumberView = findViewById(R.id.surveyNumber);
				surveyNumberView.setEnabled(true);
				checkButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
				UiHelper.showKeyboard(SurveyActivity.this, surveyNumberView);
			}
		});

		checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText surveyNumberText = findViewById(R.id.surveyNumber);
				String surveyNumber = surveyNumberText.getText().toString();
				// A blank entry, or a null from nextSurveyNumber, counts as invalid. Otherwise the
				// toast shows the value nextSurveyNumber returned, which was assigned back into
				// surveyNumber inside the condition, not the typed text.
				if (surveyNumber == null || surveyNumber.trim().length() <= 0 || (surveyNumber = SurveyManager.nextSurveyNumber(surveyNumber)) == null) {
					UiHelper.showShortToastRes(SurveyActivity.this, R.string.surveynumber_invalid_title);
				} else {
					Toast.makeText(SurveyActivity.this, surveyNumber, Toast.LENGTH_LONG).show();
				}
			}
		});
		// Hidden by default; it appears only through the edit button or a restored editing state.
		checkButton.setVisibility(View.GONE);

		final Button codeButton = findViewById(R.id.button_add_code);
		codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCodeDialog();
			}
		});
		final EditText surveyCodeEditText = findViewById(R.id.editText_code);
		final View clearCodeButton = findViewById(R.id.button_clear_code);
		clearCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null empties both the code field and its description line.
				setCodeText(new SurveyManager(), null);
			}
		});
		final EditText remarksText = findViewById(R.id.remarks);

		Spinner heightSystemSpinner = findViewById(R.id.spinner_height_system);

		SpinnerHelper.populateSpinner(this, heightSystemSpinner, SurveyManager.loadHeightSystems(this),
				getString(R.string.height_system_hint), false, -1, R.layout.spinner_view_main);

		// Worked out once; every edit control below is enabled or disabled from this single value.
		final boolean editable = isEditable();
		editButton.setEnabled(editable);
		checkButton.setEnabled(editable);
		surveyCodeEditText.setClickable(editable);
		surveyCodeEditText.setEnabled(editable);
		codeButton.setEnabled(editable);
		clearCodeButton.setEnabled(editable);
		remarksText.setEnabled(editable);
		heightSystemSpinner.setEnabled(editable);
		if (editable) {
			UiHelper.setKeyboardHiddenOnStart(this);

			final EditText surveyNumberText = findViewById(R.id.surveyNumber);
			if (!hasFeature()) {
				if (actionBar != null) actionBar.setTitle(actionBar.getTitle() + " " + getString(R.string.save));
				saveButton.setText(getString(R.string.save));

				// Only on a fresh start, so a recreated screen does not overwrite the field with
				// the stored current number.
				if (savedInstanceState == null) {
					// add survey number
					surveyNumberText.setText(SurveyManager.getCurrentSurveyNumber(this));
				}

				TextView textViewInfo = findViewById(R.id.surveyInfo);
				String code = null;
				String positionTypeName = null;
				if (isLineAction()) {
					code = SurveyRenderer.getLineCommonCode();
					positionTypeName = new SurveyManager().getPositionTypeName(this, SurveyRenderer.getLinePositionType());
				} else if (isPolygonAction()) {
					code = SurveyRenderer.getPolygonCommonCode();
					positionTypeName = new SurveyManager().getPositionTypeName(this, SurveyRenderer.getPolygonPositionType());
				}
				// For a new line or polygon the code field starts with the points' common code;
				// for other actions both values stay null.
				surveyCodeEditText.setText(code);
				textViewInfo.setText(positionTypeName);

				// try to set last height system
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// The preference must hold a decimal integer string, because parseInt throws on
				// anything else.
				String heightSystemIdS = prefs.getString(getString(R.string.pref_key_height_systems_last), null);
				if (heightSystemIdS != null) {
					int heightSystemId = Integer.parseInt(heightSystemIdS);
					String heightSystemName = SurveyManager.getHeightSystemName(this, heightSystemId);
					// The selection is made only if the stored id still resolves to a name;
					// otherwise the spinner keeps its hint.
					if (heightSystemName != null) SpinnerHelper.selectItem(heightSystemSpinner, heightSystemId);
				}
			} else {
				if (actionBar != null) actionBar.setTitle(actionBar.getTitle() + " " + getString(R.string.update));
				saveButton.setText(StringUtils.capitalize(getString(R.string.update)));
			}
			// The number key is written only while the field was enabled, so its presence means
			// the user was editing, and the edit mode is restored.
			if (savedInstanceState != null
					&& savedInstanceState.getString("de.garverex.survey.number") != null) {
				surveyNumberText.setEnabled(true);
				checkButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
			}
		} else {
			editButton.setVisibility(View.GONE);
			checkButton.setVisibility(View.GONE);
			codeButton.setVisibility(View.GONE);
			clearCodeButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);

			heightSystemSpinner.setBackground(null);
			remarksText.setHint(null);

			if (actionBar != null) actionBar.setTitle(actionBar.getTitle() + " " + getString(R.string.view));
			UiHelper.setKeyboardHiddenOnStart(this);
		}

		// Runs in every mode, including read-only and recreated screens, after the controls have
		// been configured.
		populateFields(currentFeature, savedInstanceState);
	}

	private Geometry getPendingPolygonGeometry() {
		return SurveyRenderer.getPolygonGeometry();
	}

	private String getFeatureIdExtra() {
		return getIntent().getStringExtra("de.garverex.intent.extra.fid");
	}

	private int getGeometryAction() {
		return getIntent().getIntExtra("de.garverex.intent.extra.geometry.action", -1);
	}

	private Geometry getPendingLineGeometry() {
		return SurveyRenderer.buildLineString();
	}

	private Integer getPendingPolygonPositionType() {
		return SurveyRenderer.getPolygonPositionType();
	}

	private Integer getPendingLinePositionType() {
		return SurveyRenderer.getLinePositionType();
	}

	/**
	 * Compares while treating null, empty and whitespace-only text as the same. For example, old
	 * null and new "  " gives false, and old "A" with new "" gives true. Only when both hold text
	 * is equals used, so "A " and "A" differ.
	 */
	private boolean isValueChanged(String oldValue, String newValue) {
		if (oldValue == null && newValue == null) {
			return false;
		}
		if ((oldValue == null || oldValue.trim().length() == 0)) {
			// old is empty but new has value
			return (newValue != null && newValue.trim().length() > 0);
		}
		if (newValue == null || newValue.trim().length() == 0) {
			// new is empty but old has value
			return oldValue.trim().length() > 0;
		}

		return !oldValue.equals(newValue);
	}

	private void saveSurvey() {
		UiHelper.applyDisplayOrientation(this);

		String code = ((EditText) findViewById(R.id.editText_code)).getText().toString();
		String remarks = ((EditText) findViewById(R.id.remarks)).getText().toString();
		EditText surveyNumberText = findViewById(R.id.surveyNumber);
		String surveyNumber = surveyNumberText.getText().toString();

		Integer heightSystemId = null;
		Spinner heightSystemsSpinner = findViewById(R.id.spinner_height_system);
		// Position 0 and the special no-selection and prompt ids all leave heightSystemId null, so
		// only a real item is saved.
		if(heightSystemsSpinner.getSelectedItem() != null && heightSystemsSpinner.getSelectedItemPosition() > 0) {
			SpinnerItem spinnerItem = (SpinnerItem) heightSystemsSpinner.getSelectedItem();
			if(!spinnerItem.getItemId().equals(SpinnerHelper.NO_SELECTION_ID)
					&& !spinnerItem.getItemId().equals(SpinnerHelper.PROMPT_ID)) {
				heightSystemId = spinnerItem.getItemId();
			}
		}
		if (hasFeature() && isEditable()) {
			// update attributes if the feature is editable
			setResult(RESULT_CANCELED);

			String fid = (currentFeature != null) ? currentFeature.getID() : null;
			if (fid != null) {
				boolean valueChanged = false;
				if (isValueChanged(currentFeature.getString("nummer"), surveyNumber)) {
					valueChanged = true;

					// The survey number counter advances only if the user unlocked the field, not
					// for numbers that came unchanged from the feature.
					if (surveyNumberText.isEnabled()) {
						SurveyManager.advanceSurveyNumber(this, surveyNumber);
					}
				}
				if (isValueChanged(currentFeature.getString("code"), code)) {
					valueChanged = true;
				}
				if (isValueChanged(currentFeature.getString("bemerkung"), remarks)) {
					valueChanged = true;
				}
				// The id is turned into text to match the stored attribute, for example 3 becomes
				// "3". No selection gives null, which isValueChanged treats as equal to an empty
				// stored value.
				if (isValueChanged(currentFeature.getString("id_hoehensystem"),heightSystemId != null ? heightSystemId + "" : null))  {
					valueChanged = true;
				}
				if (valueChanged) {
					// This branch is reached only when isEditable holds for an existing feature,
					// which requires _extid to be null, so the last argument is always false here.
					if (!new SurveyManager().updatePoint(this, fid, surveyNumber, code, heightSystemId, remarks,
							currentFeature.getAttribute("_extid") != null)) {
						UiHelper.showShortToastText(this, "update failed");
					} else {
						setResult(54);
					}
				}

			} else {
				UiHelper.showShortToastText(this, "id is missing");
			}
		} else if (!hasFeature()) {
			// The number is stored before the insert and regardless of its outcome.
			SurveyManager.saveCurrentSurveyNumber(this, surveyNumber);

			if (isLineAction()) {
				Geometry lineString = getPendingLineGeometry();
				if (lineString == null) {
					UiHelper.showShortToastText(this, "insert line failed - no geometry");
					setResult(RESULT_CANCELED);
				} else {
					// A null array or a null first element counts as a failed insert; the first
					// element is the new feature id.
					String[] inserted = new SurveyManager().insertSurveyPoint(this, lineString, code,
							heightSystemId, remarks, getPendingLinePositionType(), SurveyRenderer.getLineMeanAccuracy(),
							0.0f, false);
					String surveyFid = inserted == null ? null : inserted[0];

					if (surveyFid == null) {
						UiHelper.showShortToastText(this, "insert line failed");
						setResult(RESULT_CANCELED);
					} else {
						// The pending geometry and selected feature id are cleared only after a
						// successful insert, so a failed insert keeps the drawn geometry for another try.
						SurveyRenderer.clearType(getGeometryAction());
						SurveyRenderer.setSelectedFeatureId(null);
						setResult(52);
					}
				}
			} else if (isPolygonAction()) {
				Geometry polygon = getPendingPolygonGeometry();
				if (polygon == null) {
					UiHelper.showShortToastText(this, "insert polygon failed - no geometry");
					setResult(RESULT_CANCELED);
				} else {
					String[] inserted = new SurveyManager().insertSurveyPoint(this, polygon, code,
							heightSystemId, remarks, getPendingPolygonPositionType(), SurveyRenderer.getPolygonMeanAccuracy(),
							0.0f, false);
					String surveyFid = inserted == null ? null : inserted[0];
					if (surveyFid == null) {
						UiHelper.showShortToastText(this, "insert polygon failed");
						setResult(RESULT_CANCELED);
					} else {
						SurveyRenderer.clearType(getGeometryAction());
						SurveyRenderer.setSelectedFeatureId(null);
						setResult(53);
					}
				}
			} else {
				UiHelper.showShortToastText(this, "not persisted unhandled geometry type "
						+ getGeometryAction());
				setResult(RESULT_CANCELED);
			}
		} else {
			// existing feature that is not editable
			setResult(RESULT_CANCELED);
		}
		// Reached on every path, including failures, so the user always leaves the screen, after a
		// toast where one applies.
		finish();
	}

	private boolean isLineAction() {
		// Compared against the enum ordinal. A missing extra yields -1, which matches neither
		// action.
		return getGeometryAction() == AppConstants.GeometryAction.LINE.ordinal();
	}

	private boolean isPolygonAction() {
		return getGeometryAction() == AppConstants.GeometryAction.POLYGON.ordinal();
	}

	private boolean isLineFeature(Feature f) {
		return f != null && f.getGeometry() != null && f.getGeometry() instanceof LineString;
	}

	private boolean isPolygonFeature(Feature f) {
		return f != null && f.getGeometry() != null && f.getGeometry() instanceof Polygon;
	}

	private boolean isEditable() {
		// Editable when the feature is new, or when an existing feature has no _extid; an _extid
		// makes the screen read-only.
		return !hasFeature() || hasFeature() && currentFeature.getAttribute("_extid") == null;
	}

	private boolean hasFeature() {
		return currentFeature != null;
	}

	/**
	 * For each empty label, shows the notsurveyed text and dims it. The label's tag is read as a
	 * view id name, and if it names no id, getIdentifier returns 0 and only the label changes.
	 */
	private void disableEmptyFields(TextView... textViews) {
		for (TextView textLabel : textViews) {
			if (textLabel.getText().length() < 1) {
				textLabel.setText(getString(R.string.notsurveyed));
				textLabel.setAlpha(0.5f);

				int resourceId = getResources().getIdentifier(textLabel.getTag() + "", "id", getPackageName());
				if (resourceId > 0) {
					View valueTextField = findViewById(resourceId);
					valueTextField.setEnabled(false);
					valueTextField.setAlpha(0.5f);
				}
			}
		}
	}

	/**
	 * Same lookup as disableEmptyFields, but empty fields are removed from the layout instead of
	 * dimmed.
	 */
	private void hideEmptyFields(TextView... textViews) {
		for (TextView textLabel : textViews) {
			if (textLabel.getText().length() < 1) {
				textLabel.setVisibility(View.GONE);

				int resourceId = getResources().getIdentifier(textLabel.getTag() + "", "id", getPackageName());
				if (resourceId > 0) {
					View valueTextField = findViewById(resourceId);
					valueTextField.setVisibility(View.GONE);
				}
			}
		}
	}

	private void setCodeText(SurveyManager surveyManager, String code) {
		((TextView) findViewById(R.id.editText_code)).setText(code);
		TextView codeDescription = findViewById(R.id.textView_code_description);
		// Only a non-empty code gets a description built from its value and category name; null or
		// empty clears the description.
		if (code != null && code.length() > 0) {
			codeDescription.setText(getString(R.string.code_description,
					surveyManager.getValueForCode(this, code),
					surveyManager.getCategoryNameForCode(this, code)));
		} else {
			codeDescription.setText("");
		}
	}

	private void showDeleteDialog() {
		// A feature that is not saved yet cannot be deleted; existing read-only features get their
		// own message below.
		if (!hasFeature()) {
			UiHelper.showShortToastText(this, "not yet persisted geometry");
			return;
		}

		if (isEditable()) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(R.string.deletepoint_title);
			alertBuilder.setMessage(R.string.deletepoint_description);
			alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteFeature();
				}
			});
			alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing to do here; the dialog dismisses on its own when a button is
					// pressed.
					return;
				}
			});
			AlertDialog alertDialog = alertBuilder.create();
			alertDialog.show();

		} else {
			UiHelper.showShortToastRes(this, R.string.cannotdelete_description);
		}
	}

	private void deleteFeature() {
		String fid = (currentFeature != null) ? currentFeature.getID() : null;
		if (fid != null) {
			UiHelper.applyDisplayOrientation(this);

			SurveyManager surveyManager = new SurveyManager();
			// On success the activity closes with result 51; on failure it stays open and the
			// orientation is unlocked again.
			if (surveyManager.deletePoint(this, fid)) {
				// The selected feature id is reset only if it points at the feature just deleted.
				if (fid.equals(SurveyRenderer.getSelectedFeatureId())) {
					SurveyRenderer.setSelectedFeatureId(null);
				}
				SurveyRenderer.finishSurvey();

				setResult(51);
				finish();
			} else {
				UiHelper.showShortToastText(this, "deleting failed");
				UiHelper.unlockOrientation(this);
			}
		} else {
			UiHelper.showShortToastText(this, "id is missing");
		}
	}

	private void showCodeDialog() {
		FeatureCodeDialog dialog = new FeatureCodeDialog();
		dialog.setSelectionListener(this);
		dialog.show(getSupportFragmentManager(), "survey.edit.codes");
	}

	/**
	 * A null result and an exception are both reported and both yield null, and onCreate then
	 * treats the screen as a new-geometry save.
	 */
	private Feature loadFeature(String featureId) {
		try {
			Feature feature = new SurveyManager().getPointById(this, featureId);
			if (feature == null) {
				UiHelper.showShortToastText(this, "could not load data");
				Logger.log("could not load data for survey " + featureId);
			}
			return feature;
		} catch (Exception e) {
			UiHelper.showShortToastText(this, "could not load data");
			Logger.log("could not load data for survey " + featureId + ": " + e.getMessage());
			return null;
		}
	}

	private void populateFields(Feature feature, Bundle bundle) {
		TextView rtk_hor = findViewById(R.id.exactness);
		TextView rtk_vert = findViewById(R.id.verticalexactness);
		TextView height = findViewById(R.id.height);
		if (feature != null) {
			SurveyManager surveyManager = new SurveyManager();
			Integer projectId = (Integer) feature.getAttribute("id_vm_projekt");
			String name = surveyManager.getProjectNameById(this, projectId);
			((TextView) findViewById(R.id.project)).setText(name);

			String surveyNumber   = null;
			String surveyShortCode = null;
			// After recreation, the number and code come from the bundle instead of the feature,
			// so edits made before recreation survive.
			if(bundle!=null){
				//restore survey unique number
				surveyNumber = bundle.getString("de.garverex.survey.number");
				surveyShortCode = bundle.getString("de.garverex.survey.code.short");
			} else {
				//receive survey unique number
				surveyNumber    = feature.getString("nummer");
				surveyShortCode = feature.getString("code");
			}
			((EditText) findViewById(R.id.surveyNumber)).setText(surveyNumber);
			setCodeText(surveyManager, surveyShortCode);

			SpinnerHelper.selectItem((Spinner) findViewById(R.id.spinner_height_system),
					(Integer) feature.getAttribute("id_hoehensystem"));

			Date date = (Date) feature.getAttribute("date_created");
			String formattedDate = ScaleUtil.formatDate(date);
			// The info text starts with the formatted date, and the creation mode is appended
			// after ", " only if the date text is non-empty. This gives "date, mode", or just
			// "mode" when there is no date.
			StringBuilder infoText = new StringBuilder(formattedDate);

			String creationMode = surveyManager.getPositionTypeName(this,
					(Integer) feature.getAttribute("id_vm_ursprung"));
			if (ScaleUtil.isNotBlank(creationMode)) {
				if (infoText.length() > 0) {
					infoText.append(", ");
				}
				infoText.append(creationMode);
			}

			((TextView) findViewById(R.id.surveyInfo)).setText(infoText);
			rtk_hor.setText(ScaleUtil.formatDouble((Double) feature.getAttribute("lage_genauigkeit_gps")));
			rtk_vert.setText(ScaleUtil.formatDouble((Double) feature.getAttribute("hoehen_genauigkeit_gps")));
			height.setText(ScaleUtil.formatFloat((Float) feature.getAttribute("hoehe")));
			// Remarks are not put into the bundle, so on recreation the field is left alone rather
			// than reset to the stored value.
			if(bundle==null) {
				((TextView) findViewById(R.id.remarks)).setText(feature.getString("bemerkung"));
			}

			TextView createdByLabel = findViewById(R.id.creation_header);
			// The colon is appended to the label text from the layout, so it is added once per
			// onCreate.
			createdByLabel.append(":");
			TextView updatedByLabel = findViewById(R.id.edit_header);
			updatedByLabel.append(":");
			TextView updatedBy = findViewById(R.id.edit_user);
			updatedBy.setText(feature.getString("user_created"));
			TextView dateTimeText = findViewById(R.id.edit_date_time);
			Date dateCreated = (Date) feature.getAttribute("date_created");
			dateTimeText.setText(DateFormats.formatDateTime(dateCreated));

		} else {
			// A new geometry has no stored project, so the current project's name is shown.
			SurveyManager surveyManager = new SurveyManager();
			String name = surveyManager.getCurrentProjectName(this);
			((TextView) findViewById(R.id.project)).setText(name);
		}

		// For a new geometry these fields are empty, so exactness disappears and height shows the
		// notsurveyed text.
		hideEmptyFields(rtk_hor);
		disableEmptyFields(height);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_survey, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem delete = menu.findItem(R.id.action_survey_delete);
		if (delete != null) {
			// Delete is offered only for an existing, editable feature, the same condition
			// showDeleteDialog enforces.
			if (isEditable() && hasFeature()) {
				delete.setVisible(true);
			} else {
				delete.setVisible(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Home saves and closes, the same as back.
			saveSurvey();
			return true;
		}
		if (id == R.id.action_survey_delete) {
			showDeleteDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSelect(String shortText, boolean longText) {
		// A blank selection is ignored, and the " - " entry clears the code.
		if (shortText != null && shortText.trim().length() > 0) {
			setCodeText(new SurveyManager(), " - ".equals(shortText) ? null : shortText);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		TextView surveyNumberText = findViewById(R.id.surveyNumber);
		// Saved only while the field is enabled, because onCreate uses the key's presence to
		// restore edit mode. The code is always saved, even when empty.
		if(surveyNumberText.isEnabled()){
			outState.putString("de.garverex.survey.number", surveyNumberText.getText().toString());
		}
		TextView codeView = findViewById(R.id.editText_code);
		outState.putString("de.garverex.survey.code.short", codeView.getText().toString());
		super.onSaveInstanceState(outState);
	}
}
