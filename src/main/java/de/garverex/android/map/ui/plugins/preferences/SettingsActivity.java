/*
 * Hosts the settings screens in the activity content area. onCreate finishes at once when the
 * "map.0" mode is online and no login exists. Otherwise it places the main preferences fragment on
 * first creation and restores the action-bar title on recreation. Selecting the more entry swaps
 * in a second fragment on the back stack, and back or up navigation pops it and resets the title.
 * onSaveInstanceState saves the title so that recreation keeps it.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import app.settings.SettingsFragment;
import app.util.ConnectionManager;
import app.util.ConnectionManager.ConnectionMode;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;

public class SettingsActivity extends AppCompatActivity
    implements MapPreferencesFragment.MoreListener {
  /**
   * Null when the theme provides no action bar; every use checks for that.
   */
  private ActionBar       actionBar;
  /**
   * Assigned in onCreate only after the login check passes.
   */
  private FragmentManager fragmentManager;

  /**
   * Called when one of the top level elements is selected.
   * 
   * @param screen
   *          the selected screen
   */
  @Override
  public void onMoreSelected(int screen) {
    // Set the title on the action bar
    if (screen == 1) {
      // Only screen 1 leads anywhere; any other value is ignored and the title stays unchanged.
      SettingsFragment moreSettingsFragment = SettingsFragment.newInstance(screen);

      if (actionBar != null)
        actionBar.setTitle(R.string.more);

      // Adding the fragment to the back stack lets back or up navigation return to the main
      // fragment.
      fragmentManager.beginTransaction()
          .replace(android.R.id.content, moreSettingsFragment, "TAG_MORE")
          .addToBackStack("TAG_MORE")
          .commit();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    // when fragment gets popped from stack reset the actionbar title
    if (actionBar != null) {
      // Runs after the pop, and also when back closes the activity with an empty stack; in both
      // cases the title returns to the main settings text.
      actionBar.setTitle(R.string.title_settings);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    actionBar = getSupportActionBar();

    ConnectionManager cm = ConnectionManager.getInstance();

    if (actionBar != null) {

      actionBar.setTitle(R.string.title_settings);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Login is required only when the connection mode for "map.0" is ONLINE; for any other mode,
    // or null, the screen opens without a login.
    boolean requiresLogin = (ConnectionManager.getMode(this, "map.0") == ConnectionMode.ONLINE) ? true
        : false;
    if (!cm.isLoggedIn() && requiresLogin) {
      this.finish();
      return;
    }

    fragmentManager = getSupportFragmentManager();

    // On recreation the fragment manager restores the fragments itself, so only the title needs
    // restoring here.
    if (savedInstanceState == null) {
      // Create main preferences.
      MapPreferencesFragment mainPreferencesFragment = new MapPreferencesFragment();
      fragmentManager.beginTransaction()
          .replace(android.R.id.content, mainPreferencesFragment, "TAG_MAIN")
          .commit();
    } else if (actionBar != null) {
      // Reads the title saved in onSaveInstanceState; if none was saved, the title becomes null.
      actionBar.setTitle(savedInstanceState.getString(ACTIONBAR_TITLE_KEY));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home :
        // With a more fragment on the stack, up behaves like back; with an empty stack, it leaves
        // to the parent activity.
        int entryCount = fragmentManager.getBackStackEntryCount();
        if (entryCount > 0) {
          if (actionBar != null)
            actionBar.setTitle(R.string.title_settings);
          fragmentManager.popBackStack();
        } else {
          NavUtils.navigateUpFromSameTask(this);
        }
        return true;
      default :
        return super.onOptionsItemSelected(item);
    }
  }

  private static final String ACTIONBAR_TITLE_KEY = "actionbar_title";

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The title is saved as plain text, so any styling spans are dropped.
    if (actionBar != null && actionBar.getTitle() != null)
      outState.putString(ACTIONBAR_TITLE_KEY, actionBar.getTitle()
          .toString());
  }
}
