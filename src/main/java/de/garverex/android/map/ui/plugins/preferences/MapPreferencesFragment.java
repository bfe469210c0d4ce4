/*
 * Builds the map settings screen from R.xml.pref_map and wires its checkboxes to app-wide
 * switches. The map-handling checkbox is disabled when the "map.0" connection is online. Toggling
 * it changes the keep-alive rate, may log out and updates its summary. The two snapping checkboxes
 * turn the line and intersection snap strategies on or off, the "MORE" entry reports to a host
 * that implements MoreListener, and onDisplayPreferenceDialog opens the app's own dialog fragments
 * for four custom preference types.
 */
package de.garverex.android.map.ui.plugins.preferences;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import app.util.ConnectionManager;
import de.garverex.android.map.R;
import app.net.status.KeepAliveThread;
import app.settings.EditSnappingToleranceDialogFragment;
import app.settings.LoginDialogFragment;
import app.settings.ProxyDialogFragment;
import app.settings.ServerDialogFragment;
import app.snap.IntersectionSnapStrategy;
import app.snap.LineSnapStrategy;

public class MapPreferencesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    /**
     * Kept as a field because updateCachingSummary reads its enabled state after
     * onCreatePreferences has finished.
     */
    private CheckBoxPreference mapCheckBox;

    /**
     * Implemented by the host, which onAttach picks up from the context.
     */
    public interface MoreListener {
        void onMoreSelected(int id);
    }

    private MoreListener moreListener;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        setPreferencesFromResource(R.xml.pref_map, rootKey);

        ConnectionManager.ConnectionMode mode = ConnectionManager.getMode(getContext(), "map.0");
        // A null mode counts as not online, so the checkbox stays enabled.
        boolean onlineMode = (mode != null) && (mode == ConnectionManager.ConnectionMode.ONLINE);

        mapCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_map_handling));
        mapCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener runs before the checkbox stores the new value, so the new state is
                // passed on explicitly rather than read back from the checkbox; returning true
                // lets the change go through.
                if (newValue instanceof Boolean) {
                    Boolean caching = (Boolean) newValue;
                    handleCachingToggle(MapPreferencesFragment.this, caching);
                }
                return true;
            }
        });
        // Must be set before updateCachingSummary, which picks the offline summary whenever the
        // checkbox is disabled.
        mapCheckBox.setEnabled(!onlineMode);
        updateCachingSummary(mapCheckBox.isChecked());

        CheckBoxPreference lineCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_snap_lines));
        lineCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean snapping = (Boolean) newValue;
                    LineSnapStrategy.setEnabled(snapping.booleanValue());
                }
                return true;
            }
        });

        CheckBoxPreference intersectionCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_snap_intersections));
        intersectionCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean snapping = (Boolean) newValue;
                    IntersectionSnapStrategy.setEnabled(snapping.booleanValue());
                }
                return true;
            }
        });

        findPreference("MORE").setOnPreferenceClickListener(this);
    }

    /**
     * Static entry point used by the change listener; it only forwards to the instance.
     */
    static void handleCachingToggle(MapPreferencesFragment fragment, boolean caching) {
        fragment.applyCachingToggle(caching);
    }

    /**
     * Keep-alive follows the caching flag in both directions, while logout happens only when the
     * connection is offline and caching has just been turned on.
     */
    private void applyCachingToggle(boolean caching) {
        KeepAliveThread.setFastKeepAlive(getContext(), caching);

        if (ConnectionManager.isOffline(getContext(), "map.0")) {
            if (caching) {
                ConnectionManager.getInstance().logout();
            }
        }

        updateCachingSummary(caching);
    }

    /**
     * Three cases: an enabled, checked box shows the ..._disabled text, an enabled, unchecked box
     * shows the ..._enabled text, and a disabled box shows the ..._offline text whatever the flag.
     */
    private void updateCachingSummary(boolean caching) {
        if (mapCheckBox.isEnabled()) {
            if (caching) {
                mapCheckBox.setSummary(R.string.pref_summary_map_handling_disabled);
            } else {
                mapCheckBox.setSummary(R.string.pref_summary_map_handling_enabled);
            }
        } else {
            mapCheckBox.setSummary(R.string.pref_summary_map_handling_offline);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement MoreListener, the field stays null.
        if (context instanceof MoreListener) {
            moreListener = (MoreListener) context;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        // Only the "MORE" key is handled, passing id 1. Returning false means the click is not
        // reported as consumed.
        switch (key) {
            case "MORE":
                moreListener.onMoreSelected(1);
                break;
            default:
        }
        return false;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The preference key is what each newInstance stores so the dialog can find its preference
        // again.
        final String host = preference.getKey();
        PreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof EditSnappingTolerancePreference) {
            dialogFragment = EditSnappingToleranceDialogFragment.newInstance(host);
        } else if (preference instanceof ServerPreference) {
            dialogFragment = ServerDialogFragment.newInstance(host);
        } else if (preference instanceof LoginPreference) {
            dialogFragment = LoginDialogFragment.newInstance(host);
        } else if (preference instanceof ProxyPreference) {
            dialogFragment = ProxyDialogFragment.newInstance(host);
        }

        if (dialogFragment != null) {
            // The dialog resolves its preference through its target fragment, so this is set
            // before the dialog is shown.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            // Preferences of any other type get the library's default dialog handling.
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
