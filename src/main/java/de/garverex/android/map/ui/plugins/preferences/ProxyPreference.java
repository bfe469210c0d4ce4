/*
 * Manages proxy settings from one dialog preference whose own persisted value is the on/off flag.
 * Host, port and exception text sit in default shared preferences under keys taken from string
 * resources. The constructor reads each of those three values and immediately writes it back
 * through its setter, so fields and storage agree before the dialog opens. The flag follows the
 * usual initial-value path: onSetInitialValue picks the stored or XML boolean, and setUseProxy
 * persists it.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

/**
 * Dialog preference whose own value is the proxy on/off flag; host, port and the proxy exceptions
 * live under separate string-resource keys.
 */
public class ProxyPreference extends DialogPreference {

  private final int layoutId = R.layout.proxy_preference;
  private String    server;
  private int       port;
  private String    exceptions;
  /**
   * Assigned in the constructor before any setter runs; every setter below writes through it.
   */
  private SharedPreferences prefs;

  public ProxyPreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String host = prefs.getString(context.getString(R.string.proxyHost_key), null);
    setHost(host);
    // A missing port reads as -1, which is then stored, so later reads see -1 rather than an
    // absent value.
    int port = prefs.getInt(getContext().getString(R.string.proxyPort), -1);
    setPort(port);
    // The exceptions text is read from, and written to, the key named by proxyUser_key.
    String exceptions = prefs.getString(context.getString(R.string.proxyUser_key), null);
    setExceptions(exceptions);
  }

  public ProxyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, defStyleAttr);
  }

  public ProxyPreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_basicSettings_style);
  }

  public ProxyPreference(Context context) {
    this(context, null);
  }

  @Override
  public int getDialogLayoutResource() {
    return layoutId;
  }

  public String getExceptions() {
    return exceptions;
  }

  public String getHost() {
    return server;
  }

  public int getPort() {
    return port;
  }

  public void setExceptions(String exceptions) {
    this.exceptions = exceptions;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(getContext().getString(R.string.proxyUser_key), exceptions);
    editor.apply();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // The XML default is read as a boolean, false when absent, matching the flag this preference
    // persists.
    return a.getBoolean(index, false);
  }

  public void setHost(String host) {
    this.server = host;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(getContext().getString(R.string.proxyHost_key), host);
    editor.apply();
  }

  public void setPort(int port) {
    this.port = port;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(getContext().getString(R.string.proxyPort), port);
    editor.apply();
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // The stored boolean comes first, with the field as fallback; otherwise defaultValue must be a
    // non-null Boolean.
    setUseProxy(restoreValue ? getPersistedBoolean(useProxy) : (Boolean) defaultValue);
  }

  /**
   * In-memory copy of the persisted flag; it is false until onSetInitialValue runs.
   */
  private boolean useProxy;

  public boolean isUseProxy() {
    return useProxy;
  }

  public void setUseProxy(boolean useProxy) {
    this.useProxy = useProxy;
    persistBoolean(useProxy);
  }
}
