/*
 * Robolectric tests for the proxy dialog opened by the proxy usage key on the main screen.
 * openProxyDialog ticks the enabled box and fills in host, port and exclusions. Each test then
 * presses OK and reads the result back through ConnectionManager.getProxySettings.
 */
package de.garverex.android.map.ui.plugins.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.net.status.LoginData;
import app.settings.ProxyDialogFragment;
import app.util.ConnectionManager;
import de.garverex.android.map.R;

@RunWith(RobolectricTestRunner.class)
public class ProxyPreferenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private DialogFragment openProxyDialog(String host, String port, String exclusions) {
        SettingsActivity activity = SettingsScreens.openFromStart();
        SettingsScreens.click(SettingsScreens.main(activity), "de.riwa.proxy_usage_key");
        DialogFragment dialog = SettingsScreens.dialog(activity);
        assertTrue(dialog instanceof ProxyDialogFragment);
        Dialog view = dialog.getDialog();
        ((CheckBox) view.findViewById(R.id.pref_proxy_enabled)).setChecked(true);
        ((TextView) view.findViewById(R.id.pref_proxy_host)).setText(host);
        ((TextView) view.findViewById(R.id.pref_proxy_port)).setText(port);
        ((TextView) view.findViewById(R.id.pref_proxy_password)).setText(exclusions);
        return dialog;
    }

    @Test
    public void proxyValuesReachConnectionManager() {
        SettingsScreens.ok(openProxyDialog("proxy.local", "3128", "localhost|*.intern"));

        LoginData proxy = ConnectionManager.getProxySettings(context);
        // The test expects the enabled flag from isLdap, the host from getComponentKey, the port
        // parsed to an int from getDeviceId and the exclusions from getPwdAdmin.
        assertTrue(proxy.isLdap());
        assertEquals("proxy.local", proxy.getComponentKey());
        assertEquals(3128, proxy.getDeviceId());
        assertEquals("localhost|*.intern", proxy.getPwdAdmin());
    }

    @Test
    public void invalidPortDisablesProxy() {
        // An empty port counts as invalid, so saving shows the "Proxy disabled!" toast and leaves
        // the proxy off even though the box was ticked.
        SettingsScreens.ok(openProxyDialog("proxy.local", "", ""));

        assertEquals("Proxy disabled!", ShadowToast.getTextOfLatestToast());
        assertFalse(ConnectionManager.getProxySettings(context).isLdap());
    }
}
