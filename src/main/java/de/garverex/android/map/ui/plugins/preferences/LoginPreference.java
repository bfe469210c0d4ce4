/*
 * Collects login data in one dialog preference: user name, sub-user name, password, and the sets
 * of known users and sub-users. Each is kept in a field and mirrored into default shared
 * preferences under fixed keys. The constructor forces the preference key to the user-name key,
 * loads every value from storage and writes it straight back through the setters. Only the user
 * name goes through the Preference persistence path, and persistString is overridden so that, once
 * the key was forced, it writes that key directly. getServer and getAddedServers read storage on
 * each call instead of a field.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.HashSet;
import java.util.Set;

public class LoginPreference extends DialogPreference {

  private final int layoutId = R.layout.login_preference;
  private String    userName;
  private String    subUserName;
  private Set<String>    allUsers;
  private Set<String>    allSubUsers;
  private String    password;
  private SharedPreferences     prefs;
  /**
   * Set by the constructor when it replaced the key; it decides which branch persistString takes.
   */
  private boolean   userKeyMigrated = false;

  public LoginPreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);
    prefs = PreferenceManager.getDefaultSharedPreferences(context);


    // A missing or different key from XML is replaced, so the user name always ends up under the
    // same key. The name is then read from that key here directly.
    if ((getKey() == null) || (!getKey().equals("de.riwa.con_user_key"))) {
      userKeyMigrated = true;
      setKey("de.riwa.con_user_key");
      String uName = prefs.getString("de.riwa.con_user_key", "");
      setUserName(uName);
    }

    // Each following value is read with an empty or null default and passed through its setter,
    // which writes it back. putString or putStringSet with null removes the key, so a missing set
    // stays absent.
    String subUName = prefs.getString("de.riwa.con_sub_user_key", "");
    setSubUserName(subUName);

    String pwd = prefs.getString("de.riwa.con_pwd_key", "");
    setPassword(pwd);

    Set<String> userSet = prefs.getStringSet("de.riwa.con_allusers_key", null);
    setAllUsers(userSet);

    Set<String> subUserSet = prefs.getStringSet("de.riwa.con_allsubusers_key", null);
    setAllSubUsers(subUserSet);
  }

  public LoginPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    // Passes defStyleAttr twice, so the same value also reaches the four-argument constructor as
    // defStyleRes.
    this(context, attrs, defStyleAttr, defStyleAttr);
  }

  public LoginPreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_basicSettings_style);
  }

  public LoginPreference(Context context) {
    this(context, null);
  }

  @Override
  public int getDialogLayoutResource() {
    return layoutId;
  }

  public Set<String> getAddedServers() {
    // Reads the same key that ServerPreference writes its server set to; an empty set is returned
    // when nothing is stored.
    return prefs.getStringSet("de.garverex.addedservers", new HashSet<String>(0));
  }
  
  public Set<String> getAllSubUsers() {
    return allSubUsers;
  }

  public Set<String> getAllUsers() {
    return allUsers;
  }

  public String getServer() {
    return prefs.getString("de.riwa.con_server_key", "");
  }

  public String getSubUserName() {
    return subUserName;
  }

  public String getUserName() {
    return userName;
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }

  public String getPassword() {
    return password;
  }

  public void setAllSubUsers(Set<String> allSubUsers) {
    this.allSubUsers = allSubUsers;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putStringSet("de.riwa.con_allsubusers_key", allSubUsers);
    editor.apply();

  }

  public void setAllUsers(Set<String> allUsers) {
    this.allUsers = allUsers;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putStringSet("de.riwa.con_allusers_key", allUsers);
    editor.apply();
  }

  public void setSubUserName(String subUserName) {
    this.subUserName = subUserName;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("de.riwa.con_sub_user_key", subUserName);
    editor.apply();
  }

  public void setUserName(String userName) {
    this.userName = userName;
    persistString(userName);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // When the key was forced, getPersistedString reads from that key. setUserName then stores the
    // result again through the overridden persistString.
    setUserName(restoreValue ? getPersistedString(userName) : (String) defaultValue);
  }

  public void setPassword(String password) {
    this.password = password;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("de.riwa.con_pwd_key", password);
    editor.apply();
  }

  @Override
  protected boolean persistString(String value) {
    // After the key was forced, the value is written straight into shared preferences and true is
    // returned; otherwise the base class handles persisting.
    if (userKeyMigrated) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("de.riwa.con_user_key", value);
      editor.apply();
      return true;
    } else {
      return super.persistString(value);
    }
  }

}
