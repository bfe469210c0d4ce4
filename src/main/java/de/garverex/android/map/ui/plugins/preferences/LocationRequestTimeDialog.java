/*
 * Shows a number picker dialog for a LocationRequestTimePreference and writes the chosen value
 * back when the dialog is confirmed. newInstance puts the preference key into the arguments,
 * onBindDialogView resolves the preference and loads its current request time into the picker, and
 * onDialogClosed saves the picker value.
 */
package de.garverex.android.map.ui.plugins.preferences;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import de.garverex.android.map.R;

public class LocationRequestTimeDialog extends PreferenceDialogFragmentCompat {

    private LocationRequestTimePreference timePreference;
    private NumberPicker numberPicker;

    /**
     * The argument name "key" is the one PreferenceDialogFragmentCompat reads to look up its
     * preference, so getPreference() can find it when the fragment is built here.
     */
    public static LocationRequestTimeDialog newInstance(String key) {
        final LocationRequestTimeDialog instance = new LocationRequestTimeDialog();
        final Bundle args = new Bundle();
        args.putString("key", key);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        DialogPreference preference = getPreference();
        if (preference instanceof LocationRequestTimePreference) {
            timePreference = (LocationRequestTimePreference) preference;
        }
        numberPicker = (NumberPicker) view.findViewById(R.id.requestTimeNumberPicker);
        // The picker allows 0 to 199 inclusive, and the stored request time becomes its starting
        // value.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(199);
        numberPicker.setValue(timePreference.getRequestTime());
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        // Cancelling leaves the preference untouched. On confirm, a change listener that returns
        // false vetoes the new value, and notifyChanged refreshes the preference's display.
        if (positiveResult) {
            final int value = numberPicker.getValue();
            if (timePreference.callChangeListener(value)) {
                timePreference.setRequestTime(value);
                timePreference.notifyChanged();
            }
        }
    }
}
