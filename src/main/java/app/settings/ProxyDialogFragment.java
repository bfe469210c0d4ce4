/*
 * Edits the proxy settings: an enable checkbox plus host, port, username and exceptions fields,
 * which are greyed out while the checkbox is off. On confirmation, the enable flag goes through
 * the change listener while host, port and exceptions are stored directly. The existing connection
 * is then logged out so that the next request uses the new settings. Enabling the proxy with a
 * blank host or no valid port turns it off instead and shows a toast.
 */
package app.settings;

import de.garverex.android.map.R;

import app.ui2.UiHelper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.DialogPreference;

import app.renbenor.TextUtils2;
import app.util.ConnectionManager;
import de.garverex.android.map.ui.plugins.preferences.ProxyPreference;

/**
 * Dialog fragment for {@link ProxyPreference}.
 */
public class ProxyDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat {
	
	private CheckBox enabledCheckBox;
	private TextView hostField;
	private TextView portField;
	private TextView usernameField;
	private TextView exceptionsField;

    private ProxyPreference proxyPreference;
	
	/**
	 * Keeps the text fields in step with the checkbox; this runs at bind time and on every
	 * checkbox change.
	 */
	private void setFieldsEnabled(final boolean isEnabled) {
		
		hostField.setEnabled(isEnabled);
		portField.setEnabled(isEnabled);
		usernameField.setEnabled(isEnabled);
		exceptionsField.setEnabled(isEnabled);
	}

    public static ProxyDialogFragment newInstance(String key) {
        final ProxyDialogFragment fragment = new ProxyDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);

        final DialogPreference p = getPreference();
        if (p instanceof ProxyPreference) {
            proxyPreference = (ProxyPreference) p;
        }

        final boolean isChecked = proxyPreference.isUseProxy();
	
		// Get our views
        enabledCheckBox = view.findViewById(R.id.pref_proxy_enabled);
        hostField = view.findViewById(R.id.pref_proxy_host);
        portField = view.findViewById(R.id.pref_proxy_port);
        usernameField = view.findViewById(R.id.pref_proxy_login);
        exceptionsField = view.findViewById(R.id.pref_proxy_password);
		
		// Initialize contents
		enabledCheckBox.setChecked(isChecked);
		setFieldsEnabled(isChecked);
		
		// Handle click on enabled checkbox
		enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setFieldsEnabled(isChecked);
			}
		});
		
		hostField.setText(proxyPreference.getHost());
		
		final int portNr = proxyPreference.getPort();
		String port = null;
		if (portNr >= 0) {
			port = Integer.toString(portNr);
		} 
		portField.setText(port); // when portNr is -1 we simply set empty text so hint is shown
		
		exceptionsField.setText(proxyPreference.getExceptions());
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			final Context context = getContext(); 

			boolean newVal = enabledCheckBox.isChecked();
			
			final String host = hostField.getText().toString();
			// Port starts at -1, so an empty or non-numeric entry, which makes Integer.valueOf
			// throw, is stored as -1 and later shown as an empty field.
			int port = -1;
			try {
				port = Integer.valueOf(portField.getText().toString());
			} catch(Exception e) {
			}
			if (newVal) {
				// Enabling needs both a non-blank host and a port of 0 or more. For example, host
				// "proxy" with an empty port gives port -1, so the proxy is saved as disabled.
				if (!TextUtils2.isNotBlank(host) || port < 0) {
					newVal = false;
                    UiHelper.showShortToastText(context, "Proxy disabled!");
				}
			}
			
			if (proxyPreference.callChangeListener(newVal)) {
                proxyPreference.setUseProxy(newVal);
			}	

            // These values are written whether or not the listener accepted the enable flag, so
            // the typed values are kept even when the proxy stays off.
            proxyPreference.setHost(host);
            proxyPreference.setPort(port);
            proxyPreference.setExceptions(exceptionsField.getText().toString());

			// proxy change: invalidate existing connection
            ConnectionManager.getInstance().logout();
		}
	}
}
