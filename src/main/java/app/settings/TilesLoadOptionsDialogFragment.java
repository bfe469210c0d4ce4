/*
 * Edits a stored fraction for offline tile loading with a seek bar, where progress p stands for
 * p/100. Binding the view reads the preference's current fraction into the bar and wires a button
 * that resets it to 0.5. Only a positive close writes the bar back, and only if the preference's
 * change listener accepts the value.
 */
package app.settings;

import de.garverex.android.map.R;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.preference.PreferenceDialogFragmentCompat;

import de.garverex.android.map.ui.plugins.preferences.TilesOfflineLoadOptionsPreference;

public class TilesLoadOptionsDialogFragment extends PreferenceDialogFragmentCompat {

    private TilesOfflineLoadOptionsPreference tilesLoadOptionsPreference;

    private SeekBar progressSeekBar;

    /**
     * Zero or negative progress gives 0.0; otherwise progress 37 gives 0.37.
     */
    private float progressToValue(final int progress) {
        if (progress <= 0) {
            return 0.0F;
        } else {
            return progress / 100.0F;

        }
    }

    /**
     * Truncates toward zero: 0.5 becomes 50, and 0.129 becomes 12, which reads back as 0.12.
     */
    private int valueToProgress(final float value) {
        return (int)(value * 100F);
    }

    public TilesLoadOptionsDialogFragment() {
    }

    public static TilesLoadOptionsDialogFragment newInstance(final String key) {
        final TilesLoadOptionsDialogFragment fragment = new TilesLoadOptionsDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(final View view) {

        super.onBindDialogView(view);

        // initialize from the given preference
        if (getPreference() instanceof TilesOfflineLoadOptionsPreference) {
            tilesLoadOptionsPreference = (TilesOfflineLoadOptionsPreference) getPreference();
        }

        // setSliderValue and onDialogClosed both use this bar, so the view must be bound before
        // either runs.
        progressSeekBar = view.findViewById(R.id.seekBarProgress);

        final Button resetButton = view.findViewById(R.id.requestDefaultSize);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onDefaultClicked(TilesLoadOptionsDialogFragment.this);
            }
        });

        // The slider starts at the stored fraction, so 0.25 shows progress 25.
        setSliderValue(tilesLoadOptionsPreference.getFraction());
    }

    static void onDefaultClicked(final TilesLoadOptionsDialogFragment dialogFragment) {
        dialogFragment.setMidpoint();
    }

    private void setMidpoint() {
        setSliderValue(0.5F);
    }

    private void setSliderValue(final float value) {
        final int progress = valueToProgress(value);
        progressSeekBar.setProgress(progress);
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {

        if (positiveResult) {

            final int progress = progressSeekBar.getProgress();
            final float preferenceValue = progressToValue(progress);

            // A rejected value leaves the stored fraction as it was.
            if (tilesLoadOptionsPreference.callChangeListener(preferenceValue)) {
                tilesLoadOptionsPreference.setFraction(preferenceValue);
            }
        }
    }
}
