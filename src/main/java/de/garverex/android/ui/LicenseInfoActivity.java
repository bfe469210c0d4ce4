/*
 * Shows the full text of an asset file in a text view under an action bar with an up button. The
 * asset path arrives in the starting intent under LICENSE_FILENAME_EXTRA, and onCreate passes it
 * to readAssetText once the layout is set. If reading fails, the user sees a toast and the view
 * gets whatever text was read before the failure, possibly none.
 */
package de.garverex.android.ui;


import de.garverex.android.map.R;
import logging.Logger;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import androidx.core.app.NavUtils;
public class LicenseInfoActivity extends Activity {

	/**
	 * Intent extra key under which callers put the asset path to display.
	 */
	public static String LICENSE_FILENAME_EXTRA = "de.garverex.licensefilename";

	private String readAssetText(final String strfileName) {
		final AssetManager mngr = this.getAssets();
		InputStream is = null;
		BufferedReader br = null;
		final StringBuilder sb = new StringBuilder();
		try {
			is = mngr.open(strfileName);
			br = new BufferedReader(new InputStreamReader(is));
			final char[] buffer = new char[1024];
			int count;
			// Reads up to 1024 chars per call until read returns -1 at the end of the stream;
			// count limits each append to the chars actually read.
			while ((count = br.read(buffer)) != -1) {
				sb.append(buffer, 0, count);
			}
		} catch (final java.io.IOException e) {

			// Only an IOException lands here; text read so far stays in sb and is still returned.
			Toast.makeText(this, R.string.file_read_error, Toast.LENGTH_LONG).show();

			Logger.log("could not read file " + strfileName + ": "
					+ e.getMessage());
		} finally {
			// Both closes share one try, and any error while closing is ignored.
			try {
				if (is != null) {
					is.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (final IOException e) {
			}
		}
		return sb.toString();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_license_info);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.license_info_title);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		final TextView textView = findViewById(R.id.license_text);
		final String strLicenseFileContent = readAssetText(getIntent()
				.getStringExtra(LICENSE_FILENAME_EXTRA));
		textView.setText(strLicenseFileContent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// The action bar up button goes back through NavUtils rather than the default
		// handling.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
