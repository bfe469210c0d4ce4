/*
 * Lists the photos attached to one survey point, reusing the generic attachment list and supplying
 * the table and column names it needs. Photo rows are queried from "so_vm_punkte_foto", filtered
 * by the point's id. The viewer intent receives a length limit for the designation field, and the
 * toolbar menu is enabled only when the view model reports the chosen point as editable. The view
 * model comes from the hosting activity's store, so this fragment and that activity share one
 * SurveyDataViewModel instance.
 */
package de.garverex.android.map.ui.survey;

import app.attachment.AttachmentListFragment;
import app.config.AppConstants;
import app.feature2.FeatureRequest;
import app.survey.SurveyConfig;
import app.survey.SurveyManager;

import viewmodel.SurveyDataViewModel;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentViewModelLazyKt;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;

import kotlin.Lazy;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

public final class PhotoDataFragment extends AttachmentListFragment {

    public static final Companion Companion4 = new Companion(null);

    /**
     * Passed to the photo viewer as the maximum designation input length; fixed at 100.
     */
    private final int maxLength;
    private final Lazy viewModel;

    public PhotoDataFragment() {
        maxLength = 100;
        // Lazy, so the view model is created on first use. That use must come after the fragment
        // is attached, because requireActivity throws before then.
        viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(SurveyDataViewModel.class),
                () -> requireActivity().getViewModelStore(),
                () -> requireActivity().getDefaultViewModelCreationExtras(),
                () -> requireActivity().getDefaultViewModelProviderFactory());
    }

    @Override
    public void onFeatureRefresh(Feature feature) {
        // do nothing
    }

    @Override
    public String getFeatureLabel(Feature feature) {
        return null;
    }

    @Override
    protected Intent prepareViewerIntent(Intent intent) {
        // Adds the limit to the caller's intent in place and returns that same intent.
        intent.putExtra("EXTRA_KEY_DESIGNATION_FIELD_MAX_INPUT_LENGTH", maxLength);
        return intent;
    }

    /**
     * These getters supply the base list with the photo table's foreign-key, date, file-name and
     * info columns.
     */
    @Override
    public String getFkAttrName() {
        return "fid_vmpunkt";
    }

    @Override
    public String getDateAttrName() {
        return "filedate";
    }

    @Override
    public String getFilenameAttrName() {
        return "filename";
    }

    @Override
    public String getInfoAttrName() {
        return "bezeichnung";
    }

    @Override
    public String getAttachmentType() {
        return "so_vm_punkte_foto";
    }

    @Override
    public Integer getImageUploadId() {
        return 0;
    }

    @Override
    public AppConstants getMapView() {
        SurveyConfig c = SurveyConfig.getInstance();
        return c;
    }

    @Override
    public void onFeatureChosen(Feature prefer) {
        super.onFeatureChosen(prefer);

        // Any of these may be missing (no root view yet, no toolbar in the layout, no menu), and a
        // missing one skips the update.
        View rootView = getRootView();
        if (rootView != null) {
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_top_menu);
            if (toolbar != null) {
                Menu menu = toolbar.getMenu();
                if (menu != null) {
                    for (int i = 0; i < menu.size(); i++) {
                        // Every item gets the same state, so either all are enabled for the chosen
                        // feature or all are disabled.
                        menu.getItem(i).setEnabled(
                                getViewModel3().isEditable(prefer));
                    }
                }
            }
        }
    }

    @Override
    protected FeatureRequest createFilterFor(Feature feature) {
        final FeatureRequest fr = new FeatureRequest();
        fr.setTypeName("so_vm_punkte_foto");
        fr.setAttributes(SurveyManager.photoColumns);

        // The filter is built by string concatenation, so with no feature it becomes "fid_vmpunkt
        // = null".
        fr.setFilter("fid_vmpunkt = " + (feature != null ? feature.getID() : null));
        return fr;
    }

    private final SurveyDataViewModel getViewModel3() {
        return (SurveyDataViewModel) viewModel.getValue();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public static PhotoDataFragment newInstance(
                PhotoDataFragment.Companion receiver,
                Bundle data,
                int mask,
                Object handler) {
            // Bit 1 of mask marks data as omitted, and it is then replaced by null; for example,
            // mask 1 with any bundle yields a fragment with no arguments.
            if ((mask & 1) != 0) data = null;
            return receiver.newInstance(data);
        }

        public final PhotoDataFragment newInstance(final Bundle args) {
            PhotoDataFragment fragment = new PhotoDataFragment();
            // A null bundle leaves the arguments unset rather than setting an empty one.
            if (args != null) fragment.setArguments(args);
            return fragment;
        }
    }
}
