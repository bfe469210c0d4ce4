/*
 * Shows a logging screen by placing a LoggingFragment in R.id.container, configured from the
 * launching intent's extras. The extras are read with defaults for missing values, then repacked
 * into a fresh Bundle for the fragment. When an AppConstants extra is present, the bundle also
 * gets app namespace and name keys, the directory lists, and an extra ignored directory. The up
 * arrow closes the activity.
 */
package de.garverex.android.applib.ui.logging


import de.garverex.android.map.R
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.util.FileNames
import app.util.PhotoCache
import app.config.AppConstants
import java.io.File

class LoggingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logging)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        val intent: Intent = intent
        // A missing extra gives -1, but a present one is kept as is; since only positive values
        // are forwarded, 0, -1 and any negative value all leave module_key out.
        val moduleKey = if (intent.hasExtra("module_key")) {
            intent.getIntExtra("module_key", 0)
        } else {
            -1
        }

        val appConstant: AppConstants? = if (intent.hasExtra("key_app_constants")) {
            // An extra of any other type counts as absent, so appConstant stays null.
            when (val value = intent.getSerializableExtra("key_app_constants")) {
                is AppConstants -> {
                    value
                }

                else -> {
                    null
                }
            }
        } else {
            null
        }
        val logDirectories: ArrayList<String> = if (intent.hasExtra("key_log_directories")) {
            intent.getStringArrayListExtra("key_log_directories") as ArrayList<String>
        } else {
            arrayListOf<String>()
        }
        val logDirectories2Ignore: ArrayList<String> = if (intent.hasExtra("key_log_directories_2_ignore")) {
            intent.getStringArrayListExtra("key_log_directories_2_ignore") as ArrayList<String>
        } else {
            arrayListOf<String>()
        }

        val bundle = Bundle()
        if (moduleKey > 0) {
            bundle.putInt("module_key", moduleKey)
        }

        // Without AppConstants, none of the directory lists read above are forwarded; the fragment
        // receives at most module_key.
        if (appConstant != null) {
            bundle.putString("key_app_namespace", appConstant.cacheKey)
            bundle.putString("key_app_name", appConstant.surveyKey)
            // Adds the ancestor of this app's photo cache directory that matches the server host,
            // so its logs are listed alongside the caller's directories; before the first login
            // there is no connection key and so no such directory.
            if (PhotoCache.getConnectionKey(this, appConstant.cacheKey) != null) logDirectories.add(
                FileNames.findParentPathEndingWith(
                    PhotoCache.resolveDir(
                        this, File(appConstant.nonSynchronizedPath).path, appConstant.cacheKey, false, false
                    ), PhotoCache.getServerHost(this)
                )
            )
            bundle.putStringArrayList("key_log_directories", logDirectories)
            // Appends "serverimagecache" to the caller's ignore list before that list is
            // forwarded.
            logDirectories2Ignore.add("serverimagecache")
            bundle.putStringArrayList("key_log_directories_2_ignore", logDirectories2Ignore)
        }

        // After recreation the FragmentManager restores the existing fragment, so replacing only
        // on first creation avoids stacking a second one; commitNow attaches it before onCreate
        // returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.container,
                    LoggingFragment.newInstance(bundle)
                ).commitNow()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate finishes this activity instead of navigating to a
        // declared parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
