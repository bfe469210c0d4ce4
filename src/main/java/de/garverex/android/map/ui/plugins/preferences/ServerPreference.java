/*
 * Keeps the chosen server as this preference's own persisted string, and the list of added servers
 * as a string set under a fixed shared-preferences key. The constructor loads that set, defaulting
 * to an empty one, and writes it back through setServers. The chosen server is filled in later by
 * onSetInitialValue. LoginPreference.getAddedServers reads the same set key.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class ServerPreference extends DialogPreference {

  private final int layoutId = R.layout.server_preference;
  private String    server;
  private Set<String>    servers;
  private SharedPreferences prefs;

  public ServerPreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to an empty set when nothing is stored, so servers is non-null after construction
    // unless a later setServers call passes null.
    Set<String> servers = prefs.getStringSet("de.garverex.addedservers", new HashSet<String>(0));
    setServers(servers);
  }

  public ServerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public ServerPreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_basicSettings_style);
  }

  public ServerPreference(Context context) {
    this(context, null);
  }

  @Override
  public int getDialogLayoutResource() {
    return layoutId;
  }

  public Set<String> getServers() {
    return servers;
  }

  public String getServer() {
    return server;
  }

  public void setServers(Set<String> servers){
    this.servers = servers;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putStringSet("de.garverex.addedservers", servers);
    editor.apply();
  }

  public void setServer(String server) {
    this.server = server;
    persistString(server);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }


  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // The stored string comes first, with the field as fallback; otherwise the XML default is
    // used, which may be null.
    setServer(restoreValue ? getPersistedString(server) : (String) defaultValue);
  }


}
