package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import logging.Logger;
import org.tinylog.Level;
import app.settings.MapSettingsFragment;
import app.util.ConnectionManager;
import app.util.ConnectionManager.ConnectionMode;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that shows only the survey settings fragment, with the same login rule as the teltanex
 * screen.
 */
public class SurveyPreferencesActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ConnectionManager cm = ConnectionManager.getInstance();

    // show the up navigation icon in Action Bar
    final ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setTitle(R.string.title_preferences);
    }

    // get server mode for this activity
    ConnectionMode mode = ConnectionManager.getMode(this, "map.0");
    // indicates if this activity requires login
    boolean requiresLogin = (mode != null && mode == ConnectionMode.ONLINE) ? true : false;
    // if login isn't valid end activity and return to previous
    if (!cm.isLoggedIn() && requiresLogin) {
      this.finish();
      return;
    }
    
    // Added again on every create, including after recreation.
    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MapSettingsFragment(), "TAG_SURVEY")
        .commit();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Logger.log(Level.INFO, "MapPref " + item.getTitle());
    switch (item.getItemId()) {
      case android.R.id.home :
        this.finish();
        return true;
      default :
        return super.onOptionsItemSelected(item);
    }
  }

}
