package de.garverex.android.map.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the info tool: per row a bold title, its text and, when not empty, a link that opens
 * the URL.
 */
public class FeatureInfoDialogFragment extends DialogFragment {
    private static final String ROWS = "rows";

    /**
     * @param rows {title, text, url} per row
     */
    public static FeatureInfoDialogFragment newInstance(List<String[]> rows) {
        FeatureInfoDialogFragment fragment = new FeatureInfoDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ROWS, new ArrayList<>(rows));
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String[]> rows = (List<String[]>) requireArguments().getSerializable(ROWS);
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        list.setPadding(pad, pad, pad, pad);
        if (rows != null) {
            for (String[] row : rows) {
                TextView title = new TextView(requireContext());
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setText(row.length > 0 ? row[0] : "");
                list.addView(title);
                if (row.length > 1 && row[1] != null && !row[1].isEmpty()) {
                    TextView text = new TextView(requireContext());
                    text.setText(row[1]);
                    list.addView(text);
                }
                if (row.length > 2 && row[2] != null && !row[2].isEmpty()) {
                    final String url = row[2];
                    TextView link = new TextView(requireContext());
                    link.setText(url);
                    link.setTextColor(0xFF1565C0);
                    link.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
                    list.addView(link);
                }
            }
        }
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(list);
        return new AlertDialog.Builder(requireContext())
                .setView(scroll)
                .setPositiveButton(de.garverex.android.map.R.string.info_dialog_ok, null)
                .create();
    }
}
