/*
 * Screen for the local survey data. It shows the current project name and its point count from
 * SurveyManager. A loader fills a filterable list of server projects. Tapping a project, entering
 * a new project name and pressing upload all lead to startSurveySync, which sends the survey
 * module to SyncManagerService with flags saying which case it is, and then opens the SyncManager
 * progress screen. Delete asks for confirmation, clears the local survey data and refreshes the
 * labels.
 */
package de.garverex.android.map.ui;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.renbenor.LoginPermissions;
import app.survey.NewSurveyProjectDialog;
import app.survey.SearchableAdapter;
import app.survey.SurveyConfig;
import app.survey.SurveyManager;
import app.survey.SurveyProjectLoader;
import app.util.SortableEntry;

import de.garverex.android.map.R;
import de.garverex.android.map.services.SyncManagerService;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager.SyncType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Survey data management: the current project and its unsynced points, the server projects in
 * progress; import a project, create a new one, upload, delete the local survey data. Import and
 * upload run as the survey sync module of SyncManagerService.
 */
public class SurveyDatamanagementActivity extends AppCompatActivity implements
        NewSurveyProjectDialog.NewProjectListener, LoaderManager.LoaderCallbacks<List<SortableEntry<String, String>>> {

    private String appId;
    private SearchableAdapter adapter;
    /**
     * One manager serves the project name, the point count and the delete.
     */
    private final SurveyManager surveyManager = new SurveyManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_datamanagement);
        appId = LoginPermissions.getAppId(getIntent());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        adapter = new SearchableAdapter(this);
        ListView list = findViewById(R.id.survey_project_list);
        list.setAdapter(adapter);
        // Tapping a row imports that server project by its key.
        list.setOnItemClickListener((parent, view, position, id) ->
                startSurveySync(true, adapter.getItem(position).getKey(), false, null));
        ((EditText) findViewById(R.id.survey_project_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the list again on every keystroke.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The dialog reports the entered name back through onNameEntered.
        findViewById(R.id.survey_new_project).setOnClickListener(
                v -> new NewSurveyProjectDialog().show(getFragmentManager(), "de.garverex.survey.newproject"));
        // Upload is the non-import case with no project id and no new project.
        findViewById(R.id.survey_upload).setOnClickListener(v -> startSurveySync(false, null, false, null));
        findViewById(R.id.survey_delete_data).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.delete_question)
                .setPositiveButton(2131886080, (d, w) -> {
                    surveyManager.deleteSurveyData(this, true, null);
                    // Refreshes the labels so the name and count reflect the deleted data.
                    showCurrentProject();
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
        showCurrentProject();
        // Loader 0 loads the server projects. initLoader reuses an existing loader after
        // recreation and delivers its last result to onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    private void showCurrentProject() {
        ((TextView) findViewById(R.id.survey_current_project)).setText(surveyManager.getCurrentProjectName(this));
        ((TextView) findViewById(R.id.survey_unsynced_count)).setText(String.valueOf(surveyManager.countPoints(this)));
    }

    @Override
    public void onNameEntered(String name) {
        // A new project uses the import path with no project id; the service gets only the name.
        startSurveySync(true, null, true, name);
    }

    private void startSurveySync(boolean isImport, String projectId, boolean isNewProject, String newProjectName) {
        Map<String, Object> info = new HashMap<>();
        // The key comes from the survey id in SurveyConfig, so the service syncs the survey
        // module.
        info.put("mod_key", SurveyConfig.getInstance().getSurveyId());
        info.put("mod_name", getString(R.string.backup_survey_name));
        ArrayList<Module> modules = new ArrayList<>();
        modules.add(new Module(info));

        Intent i = new Intent(this, SyncManagerService.class);
        i.setAction(SyncManagerService.ACTION_SYNC_MODULE);
        i.putParcelableArrayListExtra("selectedMobileModules", modules);
        i.putExtra(SyncManagerService.EXTRA_TYPE, SyncType.SYNC);
        i.putExtra("app_id", appId);
        i.putExtra("server_version_ok", true);
        i.putExtra("is_import", isImport);
        // force_import always mirrors is_import.
        i.putExtra("force_import", isImport);
        // The project id is null for uploads and for new projects.
        i.putExtra("project_id", projectId);
        i.putExtra("is_new_project", isNewProject);
        i.putExtra("new_project_name", newProjectName);
        startService(i);
        startActivity(new Intent(this, SyncManager.class));
    }

    @Override
    public Loader<List<SortableEntry<String, String>>> onCreateLoader(int id, Bundle args) {
        return new SurveyProjectLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<SortableEntry<String, String>>> loader, List<SortableEntry<String, String>> data) {
        adapter.swapItems(data);
    }

    @Override
    public void onLoaderReset(Loader<List<SortableEntry<String, String>>> loader) {
        // Empties the adapter so it keeps no rows from a loader that is going away.
        adapter.replaceAll(new ArrayList<>());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
