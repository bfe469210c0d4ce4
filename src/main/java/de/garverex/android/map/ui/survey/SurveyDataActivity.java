/*
 * Shows and edits one survey point, with an edit tab and a photo tab on top of the generic
 * DataEditActivity. A static flag gates opening: until setBlocked(false) or Companion3.unblock()
 * clears it, onCreate cancels and finishes at once. readIntentExtras translates the caller's
 * extras into the keys the base class reads, and createDataSource loads the point row by id. Menus
 * and titles depend on whether SurveyDataViewModel reports the feature as persisted and editable.
 * Deleting needs both, plus a confirmation and a successful delete through the view model, after
 * which the activity finishes with result code 51.
 */
package de.garverex.android.map.ui.survey;

import app.attachment.DataEditActivity;
import app.attachment.FeatureFragment;
import app.config.AppConstants;
import app.config.LifecycleUtils;
import app.feature2.FeatureRequest;
import app.survey.SurveyConfig;
import app.survey.SurveyManager;
import app.ui2.UiHelper;

import viewmodel.SurveyDataViewModel;

import kotlin.text.StringsKt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelLazy;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;

import kotlin.Lazy;

import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

public final class SurveyDataActivity extends DataEditActivity {

    public static final Companion Companion3 = new Companion(null);

    /**
     * Shared by all instances and true at start, so a launch is refused unless something clears
     * the flag first.
     */
    private static boolean blocked = true;

    private final Lazy viewModel2;

    public SurveyDataActivity() {
        // Uses the same view model class and this activity's own store as PhotoDataFragment, so
        // both see one instance.
        viewModel2 = new ViewModelLazy(Reflection.getOrCreateKotlinClass(SurveyDataViewModel.class),
                () -> getViewModelStore(),
                () -> getDefaultViewModelProviderFactory(),
                () -> getDefaultViewModelCreationExtras());
    }

    @Override
    protected int getTabLayoutId() {
        return R.id.survey_toolbar;
    }

    @Override
    protected AppConstants getActivityConfig() {
        // The data store from SurveyManager serves as this activity's configuration.
        AppConstants c = SurveyManager.getDataStore();
        return c;
    }

    @Override
    protected int getViewPagerId() {
        return R.id.container;
    }

    @Override
    protected List<FeatureFragment> createFragments() {
        // The edit fragment comes before the photo fragment; neither gets arguments.
        return CollectionsKt.mutableListOf(new FeatureFragment[]{
                SurveyEditFragment.Companion.newInstance(null),
                PhotoDataFragment.Companion4.newInstance((Bundle) null)
        });
    }

    @Override
    public void setSupportActionBar(final Toolbar toolbar) {
        // the support action bar is not used
    }

    @Override
    protected void setupToolbars() {
        super.setupToolbars();

        final Toolbar toolbar = findViewById(R.id.toolbar_header);
        // The header toolbar set up by the base class is hidden; the bottom toolbar is handled in
        // updateMenuVisibility.
        toolbar.setVisibility(Toolbar.GONE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set before finish so the caller sees RESULT_CANCELED, and the return keeps
        // the feature observer from being registered.
        if (blocked) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Only the first feature value is observed. Invalidating the menu then reruns
        // onPrepareOptionsMenu, whose delete item depends on the loaded feature.
        LifecycleUtils.observeOnce(getViewModel().getFeature(), this,
                (feature) -> onFeatureLoaded(this, feature));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_survey, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_delete:
                showDeleteDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items return true; all others go to the base class.
        return true;
    }

    private void showDeleteDialog() {
        // The persisted check comes first, so an unsaved feature gets the text toast even if it
        // would be editable.
        if (!getViewModel2().isPersisted(getFeature())) {
            UiHelper.showShortToastText(this, "not yet persisted geometry");
            return;
        }

        if (getViewModel2().isEditable(getFeature())) {
            final SurveyDataActivity activity = this;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_question)
                    .setMessage(R.string.delete_question)
                    .setPositiveButton(R.string.btn_delete, (dialog, which) -> onDeleteConfirmed(activity, dialog, which))
                    .setNegativeButton(R.string.btn_cancel, (dialog, which) -> onDeleteCancelled(dialog, which))
                    .show();
        } else {
            UiHelper.showShortToastRes(this, R.string.toast_remove_disabled);
        }
    }

    /**
     * Takes the activity as a parameter; the dialog callback does nothing but start the deletion.
     */
    private static final void onDeleteConfirmed(final SurveyDataActivity activity, final DialogInterface dialog, final int which) {
        activity.deleteFeature();
    }

    private static final void onDeleteCancelled(final DialogInterface dialog, final int which) {
        // do nothing
    }

    private final void deleteFeature() {
        // The id is read only when SurveyConfig has an instance. Otherwise, or when the feature
        // has no id, the "id is missing" toast is shown.
        String id = null;
        if (SurveyConfig.getInstance() != null) {
            Feature feature = getFeature();
            id = feature.getID();
        }

        if (id != null) {
            final String finalId = id;
            // The lambda deletes the point through SurveyManager. The boolean from deleteGeometry
            // decides between finishing with 51 and showing the failure toast.
            if (getViewModel2().deleteGeometry(() -> deleteFeatureById(this, finalId),
                    finalId)) {
                setResult(51);
                finish();
            } else {
                UiHelper.showShortToastText(this, "deleting failed");
            }
        } else {
            UiHelper.showShortToastText(this, "id is missing");
        }
    }

    private static final boolean deleteFeatureById(final SurveyDataActivity activity, final String id) {
        return new SurveyManager().deletePoint(activity, id);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        if (deleteItem != null) {
            // Delete is offered only for a feature that is both editable and already persisted,
            // the same conditions showDeleteDialog checks.
            deleteItem.setVisible(
                    getViewModel2().isEditable(getFeature()) &&
                            getViewModel2().isPersisted(getFeature()));
        }
        return true;
    }

    @Override
    protected boolean getUsesStubView() {
        return false;
    }

    @Override
    protected void readIntentExtras() {
        // A missing geometry action defaults to -1.
        getViewModel2().setGeometryAction(getIntent().getIntExtra("de.garverex.intent.extra.geometry.action", -1));
        // These extras are written into the activity's own intent before super.readIntentExtras()
        // runs, so the base class finds them there.
        getIntent().putExtra("EDIT_CREATE_ACTIVITY_LAYOUT_KEY",
                R.layout.fragment_feature_detail_map_photo);
        Intent intent = getIntent();
        Integer intOrNull = null;
        String stringExtra = getIntent().getStringExtra("de.garverex.intent.extra.fid");
        // The fid arrives as a string: "42" becomes 42, while a missing or non-numeric value such
        // as "abc" becomes Integer.MIN_VALUE.
        if (stringExtra != null) {
            intOrNull = StringsKt.toIntOrNull(stringExtra);
        }

        intent.putExtra("EDIT_CREATE_ACTIVITY_DATA_ID", intOrNull != null ? intOrNull : Integer.MIN_VALUE);
        super.readIntentExtras();
    }

    @Override
    protected FeatureRequest createDataSource(int id) {
        final FeatureRequest fr = new FeatureRequest();
        fr.setTypeName("so_vm_punkte");
        fr.setAttributes(SurveyManager.pointDetailColumns);
        // Selects the one row of "so_vm_punkte" whose _id equals the given id, with the point
        // detail columns.
        fr.setFilter("_id = " + id);
        return fr;
    }

    @Override
    protected void updateMenuVisibility() {
        Toolbar toolbar = getToolbarBottom();
        // The bottom toolbar is shown only for editable features.
        toolbar.setVisibility(getViewModel2().isEditable(getFeature())
                ? Toolbar.VISIBLE
                : Toolbar.GONE);

        String DONE = getString(R.string.btn_done);
        // Locale.ROOT keeps the upper-casing the same whatever the device language.
        String upperCase = DONE.toUpperCase(Locale.ROOT);
        toolbar.getMenu().findItem(R.id.action_finish).setTitle(upperCase);

        // The zoom actions are hidden regardless of edit state.
        toolbar.getMenu().findItem(R.id.action_zoom_in).setVisible(false);
        toolbar.getMenu().findItem(R.id.action_zoom_select).setVisible(false);
    }

    @Override
    protected String getGeometryError(Feature feature) {
        return null;
    }

    @Override
    protected String getTitleFor(Feature feature, int index) {
        String typeDescRes = "";
        // The add checks take precedence over the change checks, so if both hold the create title
        // is used. The suffix is the done label for editable features and the read-only label
        // otherwise; for example, an editable new point gives "<create title> <done>".
        if (getViewModel2().isAddGeometry() || getViewModel2().isAddGeometryFor(feature)) {
            typeDescRes = getString(R.string.title_survey_create_point);
        } else if (getViewModel2().isChangeGeometry() || getViewModel2().isChangeGeometryFor(feature)) {
            typeDescRes = getString(R.string.title_survey_edit_point);
        } else {
            typeDescRes = getString(R.string.title_survey_unknown_point);
        }

        final String modDesc = typeDescRes + " " +
                getString((getViewModel2().isEditable(feature) ? R.string.btn_done : R.string.title_readonly));

        return modDesc;
    }

    @Override
    protected String getSubtitleFor(Feature feature, int index) {
        return null;
    }

    @Override
    protected void bindFeature(Feature feature) {
    }

    @Override
    protected void onFeatureReady(Feature feature) {
    }

    private final SurveyDataViewModel getViewModel2() {
        return (SurveyDataViewModel) viewModel2.getValue();
    }

    private static final void onFeatureLoaded(final SurveyDataActivity activity,
                                              final Feature feature) {
        activity.invalidateOptionsMenu();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Clears the static gate so later launches get past onCreate.
         */
        public final void unblock() {
            setBlocked(false);
        }
    }

    public static final void setBlocked(final boolean blocked) {
        SurveyDataActivity.blocked = blocked;
    }
}
