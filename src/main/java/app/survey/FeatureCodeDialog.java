/*
 * Shows survey codes in a searchable list and reports the chosen code to a CodeSelectionListener.
 * Codes come from SurveyManager when the dialog is built, and each edit of the search box replaces
 * the list with the result of a prefix query. Tapping a row passes that row's short_value with
 * fromList true, the OK button passes the trimmed typed text with fromList false, and cancelling
 * passes null. The listener is set through setSelectionListener and is cleared on detach.
 */
package app.survey;

import de.garverex.android.map.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.feature.MutableFeature;

import de.garverex.android.feature.Feature;

import java.util.ArrayList;
import java.util.List;

public class FeatureCodeDialog extends AppCompatDialogFragment {

    private FeatureAdapter adapter;
    private CodeSelectionListener selectionListener;

    /**
     * Puts a placeholder with id "-1", labels " - " and the no_selection string, and the first
     * code's feature type in front of the codes, so three codes give four rows with the
     * placeholder at position 0. An empty list comes back as the same object with no placeholder,
     * as there is no feature type to copy.
     */
    private List<Feature> prependEmptyOption(List<Feature> codes) {

        List<Feature> result = new ArrayList<>(codes.size() + 1);

        if (codes.size() > 0) {

            Feature emptyFeature = new MutableFeature("-1", codes.get(0).getFeatureType());
            emptyFeature.setAttribute("short_value", " - ");
            emptyFeature.setAttribute("value", getString(R.string.no_selection));
            result.add(emptyFeature);
            result.addAll(codes);
        } else {
            result = codes;
        }
        return result;
    }

    private void filterFeatures(String s) {

        SurveyManager surveyManager = new SurveyManager();
        List<Feature> feats = surveyManager.findCodesByPrefix(requireActivity(), s);

        ListView lv = requireDialog().findViewById(R.id.list_view);
        adapter.clear();

        // A new adapter replaces the field, so the item click listener, which reads the field,
        // maps positions onto the filtered rows; the placeholder is added only for a blank or
        // whitespace-only query, so emptying the box brings the no-selection row back.
        adapter = new FeatureAdapter(requireActivity());
        List<Feature> items = feats;
        if (s == null || s.trim().length() == 0) {
            items = prependEmptyOption(feats);
        }
        adapter.replaceItems(items);
        lv.setAdapter(adapter);
    }

    public interface CodeSelectionListener {

        void onSelect(String code, boolean fromList);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {

        this.selectionListener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        SurveyManager surveyManager = new SurveyManager();
        List<Feature> features = surveyManager.loadCodes(requireActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialog = inflater.inflate(R.layout.list_with_text_view, null);
        ListView lv = dialog.findViewById(R.id.list_view);

        adapter = new FeatureAdapter(requireActivity());
        List<Feature> adaptedFeatures = prependEmptyOption(features);
        adapter.replaceItems(adaptedFeatures);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                if (selectionListener != null) {
                    Feature f = (Feature) adapter.getItem(position);
                    // Choosing the placeholder row reports " - " as the code.
                    selectionListener.onSelect(f.getString("short_value"), true);
                }
                dismiss();
            }
        });

        builder.setView(dialog);

        final EditText filter = dialog.findViewById(R.id.search_code);
        Button button = dialog.findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (selectionListener != null) {
                    // The trimmed text may be empty when the box is blank.
                    String input = filter.getText().toString().trim();
                    selectionListener.onSelect(input, false);
                }
                dismiss();
            }
        });
        filter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable edit) {

                // Runs a new prefix query on every edit, including deletions.
                filterFeatures(edit.toString());
            }
        });

        AlertDialog box = builder.create();
        box.setTitle("Codes");

        // After recreation from saved state the listener field is not restored, so the dialog
        // drops it and dismisses itself at once.
        if (savedInstanceState != null) {
            this.selectionListener = null;
            dismiss();
        }
        // Keeps the soft keyboard hidden when the dialog opens.
        box.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return box;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // Cancelling, for example with back, reports a null code, distinct from the empty string
        // OK gives for a blank box.
        if (this.selectionListener != null) {
            this.selectionListener.onSelect(null, false);
        }
        super.onCancel(dialog);
    }

    public void setSelectionListener(CodeSelectionListener listener) {

        this.selectionListener = listener;
    }
}
