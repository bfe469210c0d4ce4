/*
 * Inflates the survey_edit layout and resolves each of its views by id once, keeping them in
 * public final fields so callers reach them without repeated lookups. A caller obtains an instance
 * only through inflate, which builds the view tree, optionally attaches it to a parent, and hands
 * the tree's root to the private constructor. getRoot then returns that same root view.
 */
package de.garverex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import de.garverex.android.map.R;

/**
 * View binding of the survey point page (layout survey_edit).
 */
public final class SurveyEditBinding implements ViewBinding {

    /**
     * Holds the inflated tree's root, which inflate casts to LinearLayout; getRoot returns it
     * unchanged.
     */
    private final LinearLayout rootView;

    public final View map;
    public final View vSurveyLocation;
    public final View btnCopySurveyNumber;
    public final View btnEditSurveyNumber;
    public final View btnSelectCode;
    public final View btnEditLocation;
    public final EditText tfSurveyNumber;
    public final Spinner spHeightSystemId;
    public final TextView tfLocation;
    public final TextView tfLocationDetails;
    public final TextView tfRemark;
    public final TextView tvRemark;
    public final TextView tvAccuracy;
    public final TextView tfProjectName;
    public final TextView tfDateCreated;
    public final TextView tfAccLonlat;
    public final TextView tfAccHeight;
    public final TextView tfHeight;
    public final TextView tfUserCreated;
    public final TextView tfDateCreatedTs;

    /**
     * Each lookup searches the root and all of its descendants. findViewById yields null for an id
     * that the inflated layout does not contain, so a missing view leaves its field null instead
     * of failing here.
     */
    private SurveyEditBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.map = rootView.findViewById(R.id.map);
        this.vSurveyLocation = rootView.findViewById(R.id.v_survey_location);
        this.btnCopySurveyNumber = rootView.findViewById(R.id.btn_copy_survey_number);
        this.btnEditSurveyNumber = rootView.findViewById(R.id.btn_edit_survey_number);
        this.btnSelectCode = rootView.findViewById(R.id.btn_select_code);
        this.btnEditLocation = rootView.findViewById(R.id.btn_edit_location);
        this.tfSurveyNumber = rootView.findViewById(R.id.tf_survey_number);
        this.spHeightSystemId = rootView.findViewById(R.id.sp_height_system_id);
        this.tfLocation = rootView.findViewById(R.id.tf_location);
        this.tfLocationDetails = rootView.findViewById(R.id.tf_location_details);
        this.tfRemark = rootView.findViewById(R.id.tf_remark);
        this.tvRemark = rootView.findViewById(R.id.tv_remark);
        this.tvAccuracy = rootView.findViewById(R.id.tv_accuracy);
        this.tfProjectName = rootView.findViewById(R.id.tf_project_name);
        this.tfDateCreated = rootView.findViewById(R.id.tf_date_created);
        this.tfAccLonlat = rootView.findViewById(R.id.tf_acc_lonlat);
        this.tfAccHeight = rootView.findViewById(R.id.tf_acc_height);
        this.tfHeight = rootView.findViewById(R.id.tf_height);
        this.tfUserCreated = rootView.findViewById(R.id.tf_user_created);
        this.tfDateCreatedTs = rootView.findViewById(R.id.tf_date_created_ts);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with attachToRoot set to false, so the parent, when given, supplies layout params
     * but the returned view is still the layout's own root. The method then adds the root by hand
     * when asked. parent must be non-null when attachToParent is true, or addView throws
     * NullPointerException. It may be null when attachToParent is false.
     */
    public static SurveyEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.survey_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Throws ClassCastException if the layout's top element is not a LinearLayout.
        return new SurveyEditBinding((LinearLayout) root);
    }
}
