/*
 * A ViewPager shows one feature per page, with one text field editing an attribute of the current
 * feature. onCreate takes everything from the intent, fills the adapter and picks the start page.
 * showPage refreshes the counter, file name and text on each page change, and the text watcher
 * writes edits straight into the adapter's feature. Back and Up both return the features as the
 * result.
 */
package de.garverex.android.applib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.binding.ToolbarPagerBinding;
import app.config.AppConstants;
import app.filelist.adapter.FileDataPagingAdapter;

import de.garverex.android.feature.Feature;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages through the attachment files of a feature; the info text of a page can be edited and goes
 * back to the caller with the features.
 */
public class FileDataViewerActivity extends AppCompatActivity {

    private ToolbarPagerBinding binding;
    private FileDataPagingAdapter adapter;
    /**
     * Names the attribute holding each page's text. When the intent has none, the field stays
     * disabled and showPage shows it empty.
     */
    private String infoAttr;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ToolbarPagerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        String fileNameAttr = intent.getStringExtra("EXTRA_KEY_ATTR_NAME_FILENAME");
        infoAttr = intent.getStringExtra("EXTRA_KEY_ATTR_NAME_INFO");
        adapter = new FileDataPagingAdapter(this, intent.getIntExtra("EXTRA_KEY_IMAGE_UPLOAD_ID", 0),
                fileNameAttr, null, (AppConstants) intent.getSerializableExtra("EXTRA_KEY_APP_CONSTANTS"));
        ArrayList<Feature> features = (ArrayList<Feature>) intent.getSerializableExtra("EXTRA_KEY_FEATURES");
        String startId = intent.getStringExtra("EXTRA_KEY_START_FEATURE_ID");
        // The start page is the last feature whose id equals the start id. Without a match or a
        // start id, it is page 0.
        int start = 0;
        if (features != null) {
            for (int i = 0; i < features.size(); i++) {
                adapter.addItem(features.get(i));
                if (features.get(i).getID() != null && features.get(i).getID().equals(startId)) {
                    start = i;
                }
            }
        }
        binding.pager.setAdapter(adapter);

        boolean editable = intent.getBooleanExtra("EXTRA_KEY_IS_EDITABLE", false);
        // The field is editable only when the caller allows it and names an info attribute. The
        // watcher checks isEnabled again before writing.
        binding.searchInput.setEnabled(editable && infoAttr != null);
        int maxLength = intent.getIntExtra("EXTRA_KEY_DESIGNATION_FIELD_MAX_INPUT_LENGTH", 0);
        // A length of 0, which is also the default when the extra is missing, leaves input
        // unlimited.
        if (maxLength > 0) {
            binding.searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        binding.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every text change, including the one showPage makes for a newly shown
                // page. While the field is enabled, it writes the text into the current page's
                // feature.
                Feature feature = adapter.getItem(binding.pager.getCurrentItem());
                if (feature != null && infoAttr != null && binding.searchInput.isEnabled()) {
                    feature.setAttribute(infoAttr, s.toString());
                }
            }
        });
        binding.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // Setting the item already shown, as for start 0, reports no page change, so showPage is
        // called directly.
        binding.pager.setCurrentItem(start);
        showPage(start);
    }

    private void showPage(int position) {
        // The counter is 1-based: position 2 of 5 pages reads "3/5".
        binding.statusText.setText((position + 1) + "/" + adapter.getCount());
        File file = adapter.resolveFile(position);
        binding.subtitleText.setText(file != null ? file.getName() : "");
        Feature feature = adapter.getItem(position);
        // The value is shown through toString. A missing feature, attribute or value shows an
        // empty field.
        Object info = feature != null && infoAttr != null ? feature.getAttribute(infoAttr) : null;
        binding.searchInput.setText(info != null ? info.toString() : "");
    }

    private void finishWithFeatures() {
        Intent result = new Intent();
        // What releaseItems returns goes back under the same extra key the features arrived in,
        // carrying the edits made in the field.
        result.putExtra("EXTRA_KEY_FEATURES", adapter.releaseItems());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_OK, like Up, so leaving never drops the edits.
        finishWithFeatures();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithFeatures();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
