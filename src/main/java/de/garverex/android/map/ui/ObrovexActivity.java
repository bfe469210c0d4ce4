/*
 * Drives a form for creating or editing one obrovex record held through ObrovexStore: name,
 * description, optional task fields (type, released, done, done date and done by), photos and one
 * voice note. onCreate reads the intent extras, loads the record in edit mode, fills the views and
 * wires the listeners. saveObrovex is reached from the save button, back and the home item; it
 * validates, writes through the store, reloads ObrovexLayer and sets a result for the caller. The
 * feature field is shared state: a photo or a recording in create mode inserts the record first so
 * media can link to its id, and saving then updates that record instead of inserting. Voice
 * handling is a four-state machine in toggleVoiceRecording that updateVoiceButtons mirrors in the
 * views.
 */
package de.garverex.android.map.ui;

import app.renbenor.TextUtils2;

import app.util.FileNames;
import app.util.TaskModelHelper;
import app.util.PhotoCache;
import app.util.ScaleUtil;
import app.util.DateFormats;
import app.util.ConnectionManager;
import app.net.status.SessionClient;

import app.obrovex.ObrovexStore;

import app.gnss.LocationTransformer;

import app.spinner.HintArrayAdapter;
import app.spinner.SpinnerItem;
import app.spinner.SpinnerHelper;

import app.ui2.UiHelper;

import app.render.ObrovexLayer;

import logging.Logger;

import org.tinylog.Level;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import de.garverex.android.applib.ui.CameraActivity;
import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Edits or creates one obrovex. Intent extras pick the mode (1 or missing means create), the app
 * id, the feature id and the geometry as WKT. Create mode may write a record early, when a photo
 * or a voice note needs an id before the user saves.
 */
public class ObrovexActivity extends AppCompatActivity implements OnClickListener,
        OnCompletionListener {

    /**
     * Voice-note states driven by toggleVoiceRecording and shown by updateVoiceButtons; both treat
     * a null state like NO_VR_FILE, and VR_EXISTS means the feature names a recorded file that can
     * be played.
     */
    private enum VoiceState {
        RECORDING, PLAYING, VR_EXISTS, NO_VR_FILE
    }

    /**
     * Request code for camera capture; the gallery pick uses this value plus one (41), and
     * onActivityResult tells the two apart by these codes.
     */
    private static final int RESULT_REQUEST_PHOTO = 40;
    /**
     * Request codes matched in onRequestPermissionsResult to resume either the gallery pick (1) or
     * the voice toggle (3) once the user answers the permission prompt.
     */
    private static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 1;
    private static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 3;

    /**
     * Static, so every instance in the process shares it: while it is true, onCreate finishes the
     * activity at once with RESULT_CANCELED. Only resetLaunchGuard sets it to false, and nothing
     * here sets it back.
     */
    private static boolean launchAllowed = true;

    /**
     * App id from the intent; passed to every ObrovexStore call and to ConnectionManager so reads
     * and writes use that app's data.
     */
    private String appId;
    /**
     * Current voice-note state; onCreate sets it from whether the feature names a sound file, then
     * toggleVoiceRecording, the clear dialog and onCompletion change it.
     */
    private VoiceState voiceState;
    /**
     * Set only between building a recorder in toggleVoiceRecording and releasing it on stop or
     * failure; saveObrovex refuses to save while it is set and the state is RECORDING.
     */
    private MediaRecorder recorder;
    /**
     * Voice-note player: preparePlayer creates and starts it, releasePlayer stops, releases and
     * nulls it, and the playback monitoring thread reads it while audio plays.
     */
    private MediaPlayer player;
    /**
     * Loaded record. Edit mode sets it from the fid extra. Create mode sets it either through
     * saveNewObrovex when media forces an early insert, or from the fid restored after recreation.
     * Null means nothing is stored yet.
     */
    private Feature feature;
    /**
     * File name of a camera capture in progress. onActivityResult uses it to show the thumbnail or
     * delete the photo record, and it is saved in the instance state and cleared after every
     * result.
     */
    private String photoName;

    /**
     * Reset the launch guard so that this activity is no longer finished directly on creation.
     */
    public static void resetLaunchGuard() {
        // The flag is static, so this affects later launches as well as a running instance.
        launchAllowed = false;
    }

    private String formatDate(Date date) {
        // Single formatting point for date text: onTimeSet, updateDoneControls, the edit-mode
        // setup and the edit result extra all go through it.
        return DateFormats.formatDateTime(date);
    }

    private String getDateLabel(boolean isCreateMode, Feature feature) {
        Date date = null;

        // Create mode shows the current time because nothing is stored yet; edit mode reads
        // date_created, and a missing feature or date yields "?".
        if (isCreateMode) {
            date = new Date();
        } else if (feature != null) {
            date = (Date) feature.getAttribute("date_created");
        }

        return date != null ? ScaleUtil.formatDate(date) : "?";
    }

    private ArrayList<Uri> collectShareUris() {
        // Returns null without a feature, so shareObrovex then sends plain text. Otherwise the
        // list holds the voice file and then each named photo that exists and is readable, and it
        // may be empty.
        if (feature == null) {
            return null;
        }

        ArrayList<Uri> uris = new ArrayList<>();

        // collect sound file uri
        addUriIfReadable(getSoundFile(), uris);

        // collect picture file uris
        List<String> photoNames = loadAttachmentNames();
        if (photoNames != null) {
            // Photo names resolve against the app's pictures directory under the same "geonotes"
            // folder that addPhotoThumbnail and the gallery copy in onActivityResult use.
            File picturesDir = FileNames.getPicturesDir(this, "geonotes");

            for (String photoName : photoNames) {
                if (ScaleUtil.isNotBlank(photoName)) {
                    File pictureFile = new File(picturesDir, photoName);
                    addUriIfReadable(pictureFile, uris);
                }
            }
        }

        return uris;
    }

    private void addUriIfReadable(File file, ArrayList<Uri> uris) {
        // Missing or unreadable files are skipped rather than failing the share; readable ones
        // become content uris through FileNames.getFileProviderUri so receiving apps can open
        // them.
        if (file != null && file.exists() && file.canRead()) {
            Uri uri = FileNames.getFileProviderUri(this, file);
            uris.add(uri);
        }
    }

    private Map<String, Object> buildObrovexValues() {
        // Collects the values for a new insert; date_created is set to now on each call, so it
        // records the moment of insert, not the moment the form opened.
        Map<String, Object> values = new HashMap<>();

        values.put("bezeichnung", UiHelper.getTextOf(this, R.id.obrovex_name));
        values.put("beschreibung", UiHelper.getTextOf(this, R.id.obrovex_description));
        values.put("date_created", new Date());

        String wkt = getIntent().getStringExtra("de.garverex.intent.extra.geometry.wkt");
        Geometry geom = null;
        // The geometry comes only from the intent's WKT extra; a parse failure is logged and geom
        // is stored as null instead of aborting the insert.
        try {
            geom = new WKTReader().read(wkt);
        } catch (ParseException e) {
            Logger.error(e);
        }
        values.put("geom", geom);

        // Task fields are written only when the store reports archive support, matching what
        // onCreate shows and what applyFormToFeature compares.
        if (supportsTasks()) {
            values.put("id_aufgabenart", getSelectedTypeId());

            CheckBox datePublished = findViewById(R.id.obrovex_publish);
            // chk_freigegeben is left out while the publish box is disabled (see updateEditable),
            // so a user without the edit check never sets it.
            if (datePublished.isEnabled()) {
                values.put("chk_freigegeben", UiHelper.checkedToByte(datePublished));
            }

            values.put("chk_erledigt", UiHelper.checkedToByte((CheckBox) findViewById(R.id.obrovex_done)));

            // The done-date text is parsed back with the pattern dd.MM.yyyy HH:mm:ss while the
            // field is filled through formatDate, so both formats must agree for the date to
            // round-trip.
            Date doneDate = DateFormats.parseDate(UiHelper.getTextOf(this, R.id.obrovex_done_date), "dd.MM.yyyy HH:mm:ss");
            values.put("datum_erledigt", doneDate);

            values.put("erledigt_durch", UiHelper.getTextOf(this, R.id.obrovex_done_by));

            // The creating user comes from ConnectionManager and is stored only together with the
            // task fields.
            values.put("user_created", ConnectionManager.getUser(this));
        }

        return values;
    }

    private String getSelectedTypeName() {
        // Yields the label of the chosen task type for the share text. When the hint entry at
        // index 0 or no valid item is selected it yields an empty string, and buildShareText then
        // omits the type line.
        SpinnerItem selected = (SpinnerItem) ((Spinner) findViewById(R.id.obrovex_type)).getSelectedItem();
        if (SpinnerHelper.isValidItem(selected)) {
            return selected.getLabel();
        }

        return "";//default: no selection
    }

    private Integer getSelectedTypeId() {
        // Same check as getSelectedTypeName, but returns the item id for id_aufgabenart, or null
        // for the hint entry so that the attribute is cleared instead of holding the hint id.
        SpinnerItem selected = (SpinnerItem) ((Spinner) findViewById(R.id.obrovex_type)).getSelectedItem();
        if (SpinnerHelper.isValidItem(selected)) {
            return selected.getItemId();
        }
        return null;//default: no selection
    }

    private File getSoundFile() {
        // Builds the voice-note path from the sprachdatei attribute inside the app's podcasts
        // directory; returns null without a feature or name, which preparePlayer treats as nothing
        // to play. Whether the file exists is not checked here.
        if (feature == null) {
            return null;
        }

        String soundFileName = feature.getString("sprachdatei");
        if (!TextUtils2.isNotBlank(soundFileName)) {
            return null;
        }

        File audioDir = FileNames.getPodcastsDir(this, "geonotes");
        return new File(audioDir, soundFileName);
    }

    /**
     * Check if text is set.
     *
     * @param text to be validated
     * @return true if text is valid
     */
    private boolean hasText(CharSequence text) {
        //NULL check
        if (text == null) {
            return false;
        }

        //check for zero length
        return text.length() > 0;
    }

    private boolean hasContent() {
        // Decides whether an unsaved create form is worth saving. Any stored feature counts,
        // because a photo or recording has already inserted the record. Otherwise a non-blank name
        // or description, a real type, a checked enabled publish box or a checked done box counts.
        if (feature != null) {
            return true;
        }
        return ScaleUtil.isNotBlank(UiHelper.getTextOf(this, R.id.obrovex_name)) ||
                ScaleUtil.isNotBlank(UiHelper.getTextOf(this, R.id.obrovex_description)) ||
                SpinnerHelper.isValidItem(((Spinner) findViewById(R.id.obrovex_type)).getSelectedItem()) ||
                (((CheckBox) findViewById(R.id.obrovex_publish)).isEnabled() && isReleased()) ||
                isDone();
    }

    private boolean hasSoundFile(Feature feature) {
        // Only checks that the feature names a file, not that the file is on disk; onCreate uses
        // it to choose between VR_EXISTS and NO_VR_FILE.
        if (feature == null) {
            return false;
        }
        String soundFileName = feature.getString("sprachdatei");
        if (!ScaleUtil.isNotBlank(soundFileName)) {
            return false;
        }
        return true;
    }

    private void showPlaybackTime() {
        // Does nothing without a prepared player, so preparePlayer must run first; when there is
        // no sound file the time text stays as it was.
        if (player == null) {
            return;
        }

        TextView time = findViewById(R.id.obrovex_voice_time);
        // Formats the duration as mm:ss with leading zeros. For 125300 ms: 125 s, minutes 2 gives
        // "02", 125 % 60 = 5 gives ":05", result "02:05". 59999 ms gives "00:59". Minutes are not
        // capped, so 100 or more print three digits.
        int seconds = player.getDuration() / 1000;
        int minutes = seconds / 60;

        String sTime = "";
        if (minutes < 10) {
            sTime += "0";
        }
        sTime += minutes;

        if (seconds >= 60) {
            seconds = seconds % 60;
        }

        if (seconds < 10) {
            sTime += ":0" + seconds;
        } else {
            sTime += ":" + seconds;
        }

        time.setText(sTime);
        time.invalidate();
    }

    /**
     * Creates a record before the file exists. In create mode without a feature, the obrovex
     * itself is saved first, so the photo has an id to link to. The photo record is then inserted,
     * and its date string is used to name the file.
     */
    private String createPhotoName(String fileExt) {
        //prepare foto data locally
        ObrovexStore store = new ObrovexStore();

        //ensure created obrovex record exists in database
        String fid = null;
        // Reusing an existing feature keeps every photo on one record. saveNewObrovex also sets
        // feature, so the next photo or the voice note links to the same id instead of inserting
        // again.
        if (feature != null) {
            fid = feature.getID();
        } else {
            fid = saveNewObrovex(store);
        }

        //create and store new foto record with timestamp
        String fotoDate = store.insertFoto(this, appId, fid);

        //build name of image file on mobile device flash disk based on date string and photo feature id
        String result = PhotoCache.buildMobileFileName("so_gn_foto", "filename", fotoDate, fileExt);

        //store link to foto file on mobile disk
        store.linkFotoFile(this, appId, fid, fotoDate, result);

        return result;
    }

    /**
     * Check if current obrovex is marked as public.
     *
     * @return true if obrovex is public
     */
    private boolean isReleased() {
        // Reads the checked state whether or not the box is enabled; hasContent pairs it with
        // isEnabled, but buildShareText uses it alone.
        CheckBox datePublished = findViewById(R.id.obrovex_publish);
        return datePublished.isChecked();
    }

    private boolean hasEditPermission() {
        // Delegates to ObrovexStore.hasNoCreator for the current feature; updateEditable ORs it
        // with hasEditRight to decide whether the publish box is editable.
        return ObrovexStore.hasNoCreator(feature);
    }

    private boolean hasEditRight() {
        // Delegates to ObrovexStore.isOwnedByUser; confirmDelete also requires it before deleting
        // a stored record that is not local-only.
        return ObrovexStore.isOwnedByUser(this, feature);
    }

    private boolean isDone() {
        CheckBox dateDone = findViewById(R.id.obrovex_done);
        return dateDone.isChecked();
    }

    private boolean isCreateMode() {
        // Mode 1 or a missing extra means create, and any other value means edit. The intent is
        // read on each call, so the answer stays the same after recreation.
        return 1 == getIntent().getIntExtra("de.garverex.intent.extra.mode", 1);
    }

    /**
     * Check if two numbers differ.
     *
     * @param oldValue old number(null if undefined)
     * @param newValue new number(null if undefined)
     * @return true if numbers differ
     */
    private boolean numbersDiffer(Number oldValue, Number newValue) {
        // if one is NULL and the other is not
        if ((oldValue == null && newValue != null) || (oldValue != null && newValue == null)) {
            // One side null and the other set counts as a change, e.g. stored null against a new
            // 0. When both are set their int values decide, so Integer 3 and Byte 3 are equal and
            // fractions are dropped before comparing.
            return true;
        }
        // if both numbers are valid check them to be different (integer should be sufficient)
        return oldValue != null && newValue != null && oldValue.intValue() != newValue.intValue();
    }

    /**
     * Check if two values differ, in order to check the value reference
     *
     * @param oldValue old given value(null if undefined)
     * @param newValue new given value(null if undefined)
     * @return true if values differ
     */
    private boolean objectsDiffer(Object oldValue, Object newValue) {
        // if one is NULL and the other is not, or the values are not equal
        if ((oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue))) {
            // Uses equals on the first argument. One null and one set value differ whichever side
            // is null, since equals(null) is false, and two nulls are equal. For the done date,
            // Date.equals compares milliseconds.
            return true;
        }
        return false;
    }

    /**
     * Check if to strings differ.
     *
     * @param oldValue old given value(null if undefined)
     * @param newValue new given value(null if undefined)
     * @return true if strings differ
     */
    private boolean stringsDiffer(String oldValue, String newValue) {
        // if one is blank and the other is not
        if ((ScaleUtil.isNotBlank(oldValue) && !ScaleUtil.isNotBlank(newValue)) || (!ScaleUtil.isNotBlank(oldValue) && ScaleUtil.isNotBlank(newValue))) {
            // Blank and null count as the same, so an empty field against a null attribute is no
            // change. "" vs null gives false, "a" vs null gives true, "a" vs "b" gives true.
            // Non-blank strings compare exactly, case included.
            return true;
        }
        // if both strings are set check them to be equal
        return ScaleUtil.isNotBlank(oldValue) && ScaleUtil.isNotBlank(newValue) && !oldValue.equals(newValue);
    }

    private boolean supportsTasks() {
        // Builds a new store and asks whether archive support is enabled; onCreate, the menu,
        // value building and change detection each call it, so each sees the setting of that
        // moment.
        ObrovexStore store = new ObrovexStore();
        return store.isArchiveEnabled(this);
    }

    private void onDateSet(Calendar cal, DatePicker view, int year, int month, int day) {
        // First half of the two-step done-date picker: the chosen day goes into the calendar
        // shared with the time picker, whose callback formats the whole value. Cancelling the time
        // dialog leaves the field unchanged.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        showTimePicker(cal);
    }

    private void onTimeSet(Calendar cal, TimePicker view, int hour, int min) {
        // Seconds and milliseconds keep the values from when showDatePicker created the calendar;
        // only hour and minute are replaced.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);

        // show selected done date
        setDoneDate(formatDate(cal.getTime()));
    }

    /**
     * Keeps the done date and done-by fields in step with the done checkbox; checkFields also
     * fills or clears their text. onCreate passes true only for a fresh create form, while a click
     * on the box always passes true.
     */
    private void updateDoneControls(boolean checkFields) {
        // exit if field is disabled
        if (!findViewById(R.id.obrovex_done).isEnabled()) {
            // With the box disabled (no archive support) nothing changes, so the settings from
            // updateEditable stay in place.
            return;
        }

        CheckBox txtStateDone = findViewById(R.id.obrovex_done);
        TextView txtDateDone = findViewById(R.id.obrovex_done_date);
        TextView txtDoneBy = findViewById(R.id.obrovex_done_by);

        boolean isDone = txtStateDone.isChecked();

        setViewEnabled(txtDateDone, isDone);
        setViewEnabled(txtDoneBy, isDone);

        findViewById(R.id.obrovex_done_date_reset).setEnabled(isDone);

        // initialize fields if necessary
        if (checkFields) {
            // Ticking done fills an empty date with now and an empty done-by with the stored user
            // name. Text already present is kept, so ticking again does not overwrite an edited
            // date.
            if (isDone) {
                // set done date to current date if empty
                if (txtDateDone.getText().length() == 0) {
                    setDoneDate(formatDate(new Date()));
                }

                // set user name to field
                if (txtDoneBy.getText().length() == 0) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    String firstName = settings.getString("de.garverex.pref.conn.usr_first_name",
                            null);
                    String lastName = settings.getString("de.garverex.pref.conn.usr_name", null);

                    // Name from the stored parts: first name "F" alone gives "F", last name "L"
                    // alone gives "L", both give "F L", and neither sets the field to null.
                    String user = firstName;
                    if (firstName == null) {
                        user = lastName;
                    } else if (lastName != null) {
                        user = firstName + " " + lastName;
                    }

                    txtDoneBy.setText(user);
                }
            } else {
                // Unticking clears the date, which also hides its reset button through
                // setDoneDate, and clears the done-by name.
                setDoneDate(null);
                txtDoneBy.setText(null);
            }
        }
    }

    private void updateEditable(boolean supportsArchive) {
        // Type, done and done-date controls follow archive support alone. The publish box also
        // needs hasEditPermission or hasEditRight. Disabled text views get the grey background
        // from setViewEnabled.
        boolean topicEditable = supportsArchive && (hasEditPermission() || hasEditRight());

        // state and type
        findViewById(R.id.obrovex_type).setEnabled(supportsArchive);
        findViewById(R.id.obrovex_publish).setEnabled(topicEditable);
        findViewById(R.id.obrovex_done).setEnabled(supportsArchive);

        // switch display of deleting due date
        TextView txtDateDone = findViewById(R.id.obrovex_done_date);
        setViewEnabled(txtDateDone, supportsArchive);

        View deleteButton = findViewById(R.id.obrovex_done_date_reset);
        deleteButton.setEnabled(supportsArchive);
        // The reset button is shown only with archive support and a non-blank done date; INVISIBLE
        // keeps its space in the layout.
        if (supportsArchive) {
            if (TextUtils2.isNotBlank(txtDateDone.getText().toString())) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
            }
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
        }

        setControlEnabled(R.id.obrovex_done_by, supportsArchive);
    }

    private void updateVoiceButtons() {
        // Maps voiceState to the views. No file shows only the record button. Recording shows stop
        // and the recording bar and hides the time. A recorded file shows play, time, playback bar
        // and delete. Playing shows stop and the playback bar. Photo buttons are disabled while
        // recording or playing.
        Button recordButton = findViewById(R.id.obrovex_voice_button);
        View voiceDelete = findViewById(R.id.obrovex_voice_delete);
        TextView txtVoice = findViewById(R.id.obrovex_voice);
        TextView txtTime = findViewById(R.id.obrovex_voice_time);
        Button photoButton = findViewById(R.id.obrovex_photo_from_camera);
        Button galeryButton = findViewById(R.id.obrovex_photo_from_gallery);

        // A null state falls to the else branch and shows the same views as NO_VR_FILE.
        if (voiceState != null && voiceState != VoiceState.NO_VR_FILE) {
            if (voiceState == VoiceState.VR_EXISTS) {
                photoButton.setEnabled(true);
                galeryButton.setEnabled(true);

                setProgressVisible(true);
                txtVoice.setVisibility(View.GONE);
                txtTime.setVisibility(View.VISIBLE);
                setRecordingProgress(false);

                recordButton.setText(R.string.va_record_start);
                recordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_circle_outline_36dp, 0, 0, 0);

                voiceDelete.setEnabled(true);
                voiceDelete.setVisibility(View.VISIBLE);
            } else if (voiceState == VoiceState.RECORDING) {
                photoButton.setEnabled(false);
                galeryButton.setEnabled(false);

                txtVoice.setVisibility(View.VISIBLE);
                txtTime.setVisibility(View.GONE);
                txtTime.setText(null);

                recordButton.setText(R.string.va_record_stop);
                recordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop_circle_outline_36dp, 0, 0, 0);

                voiceDelete.setEnabled(false);
                setRecordingProgress(true);
                setProgressVisible(false);
            } else if (voiceState == VoiceState.PLAYING) {
                photoButton.setEnabled(false);
                galeryButton.setEnabled(false);

                txtVoice.setVisibility(View.GONE);
                txtTime.setVisibility(View.VISIBLE);
                setRecordingProgress(false);

                recordButton.setText(R.string.va_play_stop);
                recordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop_circle_outline_36dp, 0, 0, 0);

                voiceDelete.setEnabled(false);
                setProgressVisible(true);
            }
        } else {
            photoButton.setEnabled(true);
            galeryButton.setEnabled(true);

            txtVoice.setVisibility(View.GONE);
            txtTime.setVisibility(View.GONE);
            txtTime.setText(null);
            setRecordingProgress(false);

            recordButton.setText(R.string.va_record_button);
            recordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_voice_36dp, 0, 0, 0);

            voiceDelete.setEnabled(false);
            voiceDelete.setVisibility(View.GONE);
            setProgressVisible(false);
        }
    }

    /**
     * Create and store new Obrovex as database feature.
     *
     * @param store data store helper instance
     * @return id of created obrovex
     */
    private String saveNewObrovex(ObrovexStore store) {
        // A null store is accepted and replaced by a new one, which is how toggleVoiceRecording
        // calls this method.
        if (store == null) {
            store = new ObrovexStore();
        }

        //store obrovex on mobile
        Map<String, Object> values = buildObrovexValues();
        // The new record is read back and kept in feature, so later media and saveObrovex work on
        // the stored record and its id instead of inserting a second one.
        String fid = store.insertObrovex(this, appId, values);
        feature = store.findObrovex(this, appId, fid);
        return fid;
    }

    private void takePhoto() {
        // Orientation is unlocked before handing over to the camera. The photo record and its file
        // name exist before the camera starts, and the name is kept so onActivityResult can show
        // it or roll it back.
        UiHelper.unlockOrientation(this);

        String photoFileName = createPhotoName(".jpg");
        PhotoCache.startCameraCapture(this, RESULT_REQUEST_PHOTO, "geonotes", photoFileName, CameraActivity.class);
        photoName = photoFileName;
    }

    private void pickImage() {
        UiHelper.unlockOrientation(this);

        // Opens the system picker for images on external storage, limited to local files; the
        // result comes back under RESULT_REQUEST_PHOTO + 1 and is copied in onActivityResult.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(photoPickerIntent, RESULT_REQUEST_PHOTO + 1);
    }

    private void showDatePicker() {
        // Starts at today; onDateSet hands the same calendar to the time picker, so the chosen
        // date and time end up in one value.
        final Calendar c = new GregorianCalendar();
        new DatePickerDialog(this, (view, year, month, day) -> onDateSet(c, view, year, month, day), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker(Calendar cal) {
        // A null calendar falls back to now; the dialog uses a 24-hour clock when the device
        // setting asks for one.
        if (cal == null) {
            cal = new GregorianCalendar();
        }
        final Calendar c = cal;
        new TimePickerDialog(this, (view, hour, min) -> onTimeSet(c, view, hour, min), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    private void confirmClearSound() {
        // prepare confirmation dialog
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        // Asks before deleting the voice note. On yes the file is deleted and the sprachdatei
        // attribute cleared and persisted, and the state resets to NO_VR_FILE even when there is
        // no feature.
        adBuilder.setTitle(R.string.delete_object_title);
        adBuilder.setMessage(R.string.va_record_delete_warning);

        adBuilder.setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (feature != null) {
                    // remove file from flash disk
                    ObrovexStore.deleteAudioFile(ObrovexActivity.this, feature);

                    // from store
                    feature.setAttribute("sprachdatei", null);
                    // Persists only the audio attribute, so the removal holds even if the form is
                    // left without saving.
                    saveVoiceFile();
                }

                voiceState = VoiceState.NO_VR_FILE;
                updateVoiceButtons();
            }
        });

        adBuilder.setNegativeButton(R.string.delete_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        adBuilder.create().show();
    }

    private void requestImagePermission() {
        String permission;
        // SDK 33 and later ask for the media-images permission, older versions for the storage
        // read permission. When it is already granted the picker opens at once; otherwise the
        // prompt's answer resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < 33) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        }

        int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    READ_STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            pickImage();
        }
    }

    private void confirmRemovePhoto(final View photoView) {
        // prepare confirmation dialog
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        // photoView is the delete button: its tag holds the file name, and its parent is the row
        // added by addPhotoThumbnail, which is removed from the list on yes.
        adBuilder.setTitle(R.string.delete_photo_title);
        adBuilder.setMessage(R.string.delete_photo_body);

        adBuilder.setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileName = (String) photoView.getTag();

                // remove link from foto record in database
                if (isCreateMode()) {
                    new ObrovexStore().deleteFotoByFilename(ObrovexActivity.this, appId, fileName);
                } else {
                    String obrovexId = feature != null ? feature.getID() : null;
                    new ObrovexStore().replaceFoto(ObrovexActivity.this, appId, obrovexId, fileName);
                }

                // remove foto file from flash disk
                if (!ObrovexStore.deletePhotoFileByName(ObrovexActivity.this, fileName)) {
                    // A file that cannot be deleted is only logged; the record change and the row
                    // removal still happen.
                    Logger.log(Level.WARN, "could not delete image file " + fileName);
                }
                LinearLayout list = findViewById(R.id.obrovex_photos_list);
                list.removeView((View) photoView.getParent());
            }
        });

        adBuilder.setNegativeButton(R.string.delete_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        adBuilder.create().show();
    }

    private List<String> loadAttachmentNames() {
        // Asks the store for the photo file names of the current record, passing a null id when
        // there is no feature. The result feeds both the thumbnails and the share attachments.
        String obrovexId = feature != null ? feature.getID() : null;
        ObrovexStore store = new ObrovexStore();
        return store.listFotoFilesForObrovex(this, appId, obrovexId);
    }

    /**
     * Store obrovex changes on disk and in database.
     *
     * @return true if changes are saved and activity can be terminated
     */
    private boolean saveObrovex() {
        // return if in new mode and no data has been entered (e.g. if user decided to abort creation)
        if (isCreateMode() && !hasContent()) {
            // user decided not to save incomplete obrovex
            Toast.makeText(getApplicationContext(), R.string.msg_n_obrovex_aborted, Toast.LENGTH_SHORT).show();
            // Returning true lets the caller finish without writing anything. Once feature exists
            // hasContent is true, so a form whose photo or recording already inserted the record
            // never takes this path.
            return true;
        }

        // release media player
        releasePlayer();

        // warn in case of active recording
        if (recorder != null && voiceState == VoiceState.RECORDING) {
            // Saving is refused while recording; returning false keeps the activity open so the
            // user can stop first.
            UiHelper.showShortToastRes(this, R.string.msg_stop_recording_required);
            return false;
        }

        // validateInput has already shown a toast; false keeps the form open for correction.
        boolean valid = validateInput();
        if (!valid) {
            return false;
        }

        try {
            ObrovexStore store = new ObrovexStore();

            // Create mode inserts the form as a new record unless media already inserted one; then
            // the form is copied onto that record and saved. The caller gets RESULT_OK without
            // extras.
            if (isCreateMode()) {
                // reuse recently created obrovex
                if (feature == null) {
                    // store obrovex on mobile
                    Map<String, Object> values = buildObrovexValues();
                    store.insertObrovex(ObrovexActivity.this, appId, values);
                } else {
                    applyFormToFeature(feature);

                    store.saveFeature(ObrovexActivity.this, appId, feature);
                }

                // update obrovex layer
                ObrovexLayer.getInstance(ObrovexActivity.this).reload();

                // signal success to caller
                setResult(RESULT_OK);
            } else {
                // Edit mode writes only when applyFormToFeature reports a change. The caller then
                // gets result code 33 with the fid, name, done flag (0 when null) and formatted
                // done date; with no change it gets RESULT_CANCELED.
                boolean anythingChanged = applyFormToFeature(feature);

                if (anythingChanged) {
                    // store obrovex on mobile
                    store.saveFeature(ObrovexActivity.this, appId, feature);

                    Intent result = new Intent();
                    result.putExtra("de.garverex.intent.extra.fid", feature.getID());
                    result.putExtra("de.garverex.intent.extra.name", feature.getString("bezeichnung"));
                    Byte done = (Byte) feature.getAttribute("chk_erledigt");
                    result.putExtra("chk_erledigt", done == null ? (byte) 0 : done.byteValue());
                    result.putExtra("datum_erledigt", formatDate((Date) feature.getAttribute("datum_erledigt")));

                    // update obrovex layer
                    ObrovexLayer.getInstance(ObrovexActivity.this).reload();

                    // set result info to caller
                    setResult(33, result);
                } else {
                    // signal abort to caller
                    setResult(RESULT_CANCELED);
                }
            }
        } catch (Exception e) {
            // Any failure in the store calls shows a toast, is logged and reports RESULT_CANCELED;
            // the method still returns true, so the activity closes.
            String errorMsg = getString(R.string.msg_update_failed);
            UiHelper.showShortToastText(this, errorMsg);
            Logger.error(errorMsg + ": " + e.getLocalizedMessage());

            // signal abort to caller
            setResult(RESULT_CANCELED);
        }

        return true;
    }

    private boolean applyFormToFeature(Feature feature) {
        // Copies the form into the given feature and reports whether any value differs from what
        // it held. Each comparison runs before its setAttribute so it sees the old value. The ||
        // chains skip later comparisons once a change is found, but every setAttribute still runs.
        boolean anythingChanged = false;

        String oldValue = null;
        String newValue = null;
        Date oldDateValue = null;
        Date newDateValue = null;
        Number oldNumberValue = null;
        Number newNumberValue = null;

        oldValue = UiHelper.getTextOf(this, R.id.obrovex_name);
        // oldValue holds the form text here and is compared with the stored attribute; the compare
        // helpers give the same answer in either argument order.
        anythingChanged = stringsDiffer(oldValue, feature.getString("bezeichnung"));

        oldValue = UiHelper.getTextOf(this, R.id.obrovex_description);
        anythingChanged = anythingChanged || stringsDiffer(oldValue, feature.getString("beschreibung"));

        // save changes on disk and in database
        feature.setAttribute("bezeichnung", UiHelper.getTextOf(this, R.id.obrovex_name));
        feature.setAttribute("beschreibung", UiHelper.getTextOf(this, R.id.obrovex_description));

        if (supportsTasks()) {
            newNumberValue = getSelectedTypeId();
            oldNumberValue = (Integer) feature.getAttribute("id_aufgabenart");
            anythingChanged = anythingChanged || numbersDiffer(newNumberValue, oldNumberValue);
            feature.setAttribute("id_aufgabenart", newNumberValue);

            CheckBox chkReleased = findViewById(R.id.obrovex_publish);
            // While the box is disabled the released flag is neither compared nor written, so the
            // stored value stays.
            if (chkReleased.isEnabled()) {
                oldNumberValue = (Number) feature.getAttribute("chk_freigegeben");
                newNumberValue = UiHelper.checkedToByte(chkReleased);
                anythingChanged = anythingChanged || numbersDiffer(newNumberValue, oldNumberValue);
                feature.setAttribute("chk_freigegeben", newNumberValue);
            }

            // convert all available data to database feature
            oldNumberValue = (Number) feature.getAttribute("chk_erledigt");
            newNumberValue = UiHelper.checkedToByte((CheckBox) findViewById(R.id.obrovex_done));
            anythingChanged = anythingChanged || numbersDiffer(newNumberValue, oldNumberValue);
            feature.setAttribute("chk_erledigt", newNumberValue);

            oldDateValue = (Date) feature.getAttribute("datum_erledigt");
            // The field text is parsed with the same pattern as in buildObrovexValues, and the
            // result replaces the stored date as it is.
            newDateValue = DateFormats.parseDate(UiHelper.getTextOf(this, R.id.obrovex_done_date), "dd.MM.yyyy HH:mm:ss");

            anythingChanged = anythingChanged || objectsDiffer(newDateValue, oldDateValue);
            feature.setAttribute("datum_erledigt", newDateValue);

            oldValue = feature.getString("erledigt_durch");
            newValue = UiHelper.getTextOf(this, R.id.obrovex_done_by);
            anythingChanged = anythingChanged || stringsDiffer(newValue, oldValue);
            feature.setAttribute("erledigt_durch", newValue);
        }

        // if anything changed then set date_modified and user_modified attribute
        if (anythingChanged && feature.getFeatureType().hasAttribute("date_modified")) {
            // Modification stamps are set only on a real change and only if the feature type has
            // date_modified; user_modified is skipped when no user key is stored, keeping its
            // previous value.
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);

            feature.setAttribute("date_modified", new Date());
            String id = prefs.getString("de.riwa.con_user_key", "");
            if (!id.isEmpty()) {
                feature.setAttribute("user_modified", id);
            }
        }
        return anythingChanged;
    }


    /**
     * Confirm deletion of obrovex and all related media files.
     */
    private void confirmDelete() {
        // reject deletion if active user has no edit right
        if (feature != null && !isCreateMode() &&
                !ObrovexStore.isLocalOnly(feature) && !hasEditRight()) {
            // Deletion is refused only for a stored edit-mode record that is neither local-only
            // nor owned by the user; in create mode the dialog is always offered.
            UiHelper.showShortToastRes(this, R.string.msg_missing_edit_permission);
            return;
        }

        // prepare confirmation dialog
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        adBuilder.setTitle(R.string.delete_object_title);
        adBuilder.setMessage(R.string.delete_obrovex_body);
        // Kept for the dialog callback, where this refers to the listener rather than the
        // activity.
        Context ctx = this;

        adBuilder.setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On yes the record is deleted, the map layer reloads and the caller gets result
                // code 34 with the fid; the activity finishes either way, even without a feature.
                if (feature != null) {
                    // remove feature from mobile
                    new ObrovexStore().deleteObrovexFeature(ctx, appId, feature);
                    Logger.info("Obrovex with name: " + feature.getString("bezeichnung")
                            + " deleted!");

                    // force map layer update
                    ObrovexLayer.getInstance(ctx).reload();

                    Intent result = new Intent();
                    result.putExtra("de.garverex.intent.extra.fid", feature.getID());
                    setResult(34, result);
                }

                finish();
            }
        });

        adBuilder.setNegativeButton(R.string.delete_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        adBuilder.create().show();
    }

    /**
     * @param columnId id of the view to enable or disable
     * @param enable   enable or disable the view
     */
    private void setControlEnabled(int columnId, boolean enable) {
        View column = findViewById(columnId);
        setViewEnabled(column, enable);
    }

    /**
     * @param view    view to enable or disable
     * @param enabled enable or disable the view
     */
    private void setViewEnabled(View view, boolean enabled) {
        // The background shows the state as well: the theme's light background when enabled,
        // opaque grey (224, 224, 224) when disabled.
        view.setEnabled(enabled);
        int backgroundColor = getResources().getColor(android.R.color.background_light);
        if (!enabled) {
            backgroundColor = Color.argb(255, 224, 224, 224);
        }
        view.setBackgroundColor(backgroundColor);
    }

    private boolean validateInput() {
        // Checks run in order and stop at the first failure with a toast. A geometry must exist:
        // the WKT extra in create mode, the stored geom in edit mode. The name must not be blank,
        // and a published record with an enabled type spinner needs a real type.
        String geometry = this.getIntent().getStringExtra("de.garverex.intent.extra.geometry.wkt");
        if ((isCreateMode() && (geometry == null || geometry.isEmpty())) ||
                (!isCreateMode() && feature.getAttribute("geom") == null)) {
            UiHelper.showShortToastRes(this, R.string.base_edt_no_geom);
            return false;
        }

        // ensure obrovex has a title
        String edtName = UiHelper.getTextOf(this, R.id.obrovex_name);
        if (!ScaleUtil.isNotBlank(edtName)) {
            // warn user
            UiHelper.showShortToastRes(this, R.string.msg_missing_obrovex_name);
            return false;
        }

        // check for obrovex type selection if obrovex is published
        CheckBox datePublished = findViewById(R.id.obrovex_publish);
        if (datePublished.isChecked()) {
            Spinner typeSpinner = findViewById(R.id.obrovex_type);

            // A disabled spinner (no archive support) skips the type rule, since no type can be
            // chosen.
            if (typeSpinner.isEnabled() && !SpinnerHelper.isValidItem(typeSpinner.getSelectedItem())) {
                // warn user
                UiHelper.showShortToastRes(this, R.string.msg_obrovex_no_type_selected);
                return false;
            }
        }

        return true;
    }

    private void preparePlayer() throws IOException {
        // Creates, prepares and starts a player for the voice file, with this activity as
        // completion listener; prepare blocks until the source is ready and may throw IOException.
        // Without a sound file nothing is created and player keeps its value.
        File soundFile = getSoundFile();
        if (soundFile == null) {
            return;
        }

        // create media player
        player = new MediaPlayer();
        player.setDataSource(soundFile.getAbsolutePath());
        player.setOnCompletionListener(this);
        player.prepare();
        player.start();
    }

    private void prepareVoicePlayback() {
        // initialize play time and release player
        try {
            // Shows the length of an existing note: the player starts only so its duration can be
            // read, the playback bar is reset to empty, and the player is released again. Errors
            // are logged and the time text stays as it was.
            preparePlayer();
            showPlaybackTime();
        } catch (Exception e) {
            Logger.error("set initial play time failed " + e.getLocalizedMessage());
        }

        ProgressBar progress = findViewById(R.id.obrovex_voice_playback);
        progress.setMax(0);
        progress.setProgress(0);
        progress.invalidate();

        releasePlayer();
    }

    private void releasePlayer() {
        // stop can throw in some player states; that is ignored so release always runs. Afterwards
        // player is null, which showPlaybackTime checks.
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // ignore
            }
            player.release();
            player = null;
        }
    }

    private void toggleVoiceRecording() {
        // One button drives four transitions: no file to recording, recording to file, file to
        // playing, playing to file. Orientation is fixed through UiHelper.applyDisplayOrientation
        // on entering recording or playback and released with unlockOrientation when they end or
        // fail.
        if (voiceState == null || voiceState == VoiceState.NO_VR_FILE) {
            // start recording mode
            UiHelper.applyDisplayOrientation(this);

            // The audio path derives from the record, so a create form is validated and inserted
            // first; a failed validation stops before anything is written.
            if (feature == null) {
                if (!validateInput()) {
                    UiHelper.unlockOrientation(this);
                    return;
                }

                saveNewObrovex(null);
            }

            String filePath = null;
            File audioDir = FileNames.getPodcastsDir(this, "geonotes");
            // The podcasts directory is created on first use; if that fails, recording is
            // abandoned with a message.
            if (!audioDir.exists()) {
                if (!audioDir.mkdirs()) {
                    UiHelper.showShortToastText(this, "could not create directory for voice file");
                    UiHelper.unlockOrientation(this);
                    return;
                }
            }

            filePath = ObrovexStore.getAudioPath(audioDir, feature);

            // Setup follows the order MediaRecorder requires: source before output format, then
            // output file and encoder, then prepare and start. Sampling is 44100 Hz, with a 3GPP
            // container and AAC audio.
            int samplingsRate = 44100;
            // From API level S the recorder comes from MediaRecorderFactory; older levels use the
            // no-argument constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                recorder = MediaRecorderFactory.createMediaRecorder(this);
            } else {
                //noinspection deprecation
                recorder = new MediaRecorder();
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setAudioSamplingRate(samplingsRate);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(filePath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            try {
                recorder.prepare();
                recorder.start();
                voiceState = VoiceState.RECORDING;
                updateVoiceButtons();
            } catch (Exception e) {
                // On failure the recorder is stopped if possible, then reset and released, and the
                // state returns to no file with orientation unlocked.
                Logger.error("recorder prepare or start failed "
                        + e.getLocalizedMessage());
                UiHelper.showShortToastRes(this, R.string.msg_va_recording_failed);

                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (RuntimeException stopException) {
                        // recorder was not started
                    }
                    recorder.reset();
                    recorder.release();
                    recorder = null;
                }

                voiceState = VoiceState.NO_VR_FILE;
                updateVoiceButtons();
                UiHelper.unlockOrientation(this);
            }
        } else if (voiceState == VoiceState.RECORDING) {
            // stop recording
            boolean fileOk = false;
            // fileOk is true only when a recorder exists and turns false if stop throws
            // IllegalStateException; the recorder is released in both cases.
            if (recorder != null) {
                fileOk = true;
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    Logger.error("recorder stop failed " + e.getLocalizedMessage());
                    UiHelper.showShortToastRes(this,
                            R.string.msg_va_recording_failed);
                    fileOk = false;
                }

                recorder.release();
                recorder = null;
            }

            // switch state
            if (feature != null && fileOk) {
                // On success the file name, not the full path, goes into sprachdatei and is
                // persisted at once; then the duration is loaded for display.
                File audioDir = FileNames.getPodcastsDir(this, "geonotes");
                String filePath = ObrovexStore.getAudioPath(audioDir, feature);
                File audioFile = new File(filePath);
                feature.setAttribute("sprachdatei", audioFile.getName());
                saveVoiceFile();

                voiceState = VoiceState.VR_EXISTS;
                prepareVoicePlayback();
            } else {
                // A failed stop clears the attribute in memory only, without persisting it, and
                // returns to the no-file state.
                feature.setAttribute("sprachdatei", null);
                voiceState = VoiceState.NO_VR_FILE;
            }

            updateVoiceButtons();
            UiHelper.unlockOrientation(this);
        } else if (voiceState == VoiceState.VR_EXISTS) {
            // play sound file
            if (feature == null) {
                // Playback needs the record to locate the file; without one the press is ignored.
                return;
            }

            UiHelper.applyDisplayOrientation(this);
            voiceState = VoiceState.PLAYING;
            updateVoiceButtons();

            try {
                preparePlayer();
                showPlaybackTime();

                // play monitoring thread
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        // Runs on its own thread and polls the player until it stops playing. max
                        // only grows, so the bar never moves backwards. When playback ends the bar
                        // is emptied and orientation unlocked; any exception ends the loop
                        // silently.
                        ProgressBar progress = (ProgressBar) ObrovexActivity.this
                                .findViewById(R.id.obrovex_voice_playback);

                        int max = 0;
                        int position = 0;

                        try {
                            progress.setMax(player.getDuration());
                            while (player.isPlaying()) {
                                position = player.getCurrentPosition();
                                if (position > max) {
                                    max = position;
                                }

                                progress.setProgress(max);
                            }

                            progress.setMax(0);
                            progress.setProgress(0);
                            // turn on auto rotation
                            UiHelper.unlockOrientation(ObrovexActivity.this);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                };

                new Thread(r).start();
            } catch (Exception e) {
                // If preparing or starting fails, the player is released and the state returns to
                // a playable file so the user can try again.
                Logger.error("player prepare, start or playing failed "
                        + e.getLocalizedMessage());
                UiHelper.showShortToastRes(this, R.string.msg_va_playback_failed);
                releasePlayer();

                voiceState = VoiceState.VR_EXISTS;
                updateVoiceButtons();
                UiHelper.unlockOrientation(this);
            }
        } else if (voiceState == VoiceState.PLAYING) {
            // stop player
            releasePlayer();

            // prepare player and show play time
            prepareVoicePlayback();

            // switch state
            voiceState = VoiceState.VR_EXISTS;
            // onCompletion also sets VR_EXISTS when playback ends by itself; this branch covers
            // the user stopping it early.
            updateVoiceButtons();
            UiHelper.unlockOrientation(this);
        }
    }

    private void saveVoiceFile() {
        // Persists only the audio attribute of the current feature; failures are shown and logged,
        // not thrown, so the caller's state change still goes ahead.
        ObrovexStore store = new ObrovexStore();

        // update audio file info
        try {
            store.saveAudioFileAttribute(this, appId, feature);
        } catch (Exception e) {
            String errorMsg = getString(R.string.msg_update_failed) + " - "
                    + getString(R.string.va_record_file_error);
            UiHelper.showShortToastText(this, errorMsg);
            Logger.error(errorMsg + ": " + e.getLocalizedMessage());
        }
    }

    private void setDoneDate(String date) {
        // Sets the done-date text and keeps the reset button in step: visible only for a non-blank
        // date in an enabled field, otherwise INVISIBLE so the layout keeps its space.
        TextView txtDateDone = findViewById(R.id.obrovex_done_date);
        txtDateDone.setText(date);

        View deleteButton = findViewById(R.id.obrovex_done_date_reset);
        if (TextUtils2.isNotBlank(date)) {
            if (txtDateDone.isEnabled()) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
            }
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateSymbolColor(View container) {
        // Fallback color for the symbol box when no task type applies: the stored symbol color
        // preference, or red when none is set.
        SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int symbolColor = globalPrefs.getInt("de.garverex.obrovex.symcolor", Color.RED);
        container.setBackgroundColor(symbolColor);
    }

    private void shareObrovex() {
        // Attachments need ACTION_SEND_MULTIPLE with an EXTRA_STREAM list; without any, a single
        // ACTION_SEND carries only subject and text.
        ArrayList<Uri> uris = collectShareUris();
        boolean hasUris = uris != null && uris.size() > 0;

        // create initial share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (hasUris) {
            // override share intent to allow adding multiple attachments
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        }

        // define generic mime type text/plain as mime type of attachments can vary
        shareIntent.setType("text/plain");

        // check first if there is at least one app installed that can share texts
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // When no app can take the intent a message is shown and nothing starts.
        if (list.size() == 0) {
            UiHelper.showShortToastText(this, "no app installed for sharing content");
            return;
        }

        // add subject, text and attachments
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.obrovex) + ": " + ((TextView) findViewById(R.id.obrovex_name)).getText());
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText());
        if (hasUris) {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // A chooser is always shown, titled with the capitalized share label.
        startActivity(Intent.createChooser(shareIntent, StringUtils.capitalize(getString(R.string.btn_obrovex_share))));
    }

    private void setProgressVisible(boolean visible) {
        // Playback bar: hidden with INVISIBLE so it keeps its space, and activated and enabled
        // only while shown.
        ProgressBar progress = findViewById(R.id.obrovex_voice_playback);
        if (visible) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.INVISIBLE);
        }
        progress.setActivated(visible);
        progress.setEnabled(visible);
    }

    private void showPhotos(List<String> photoNames) {
        // Null or empty lists show nothing; addPhotoThumbnail skips names already shown.
        if (photoNames != null && photoNames.size() > 0) {
            for (int i = 0; i < photoNames.size(); i++) {
                addPhotoThumbnail(photoNames.get(i));
            }
        }
    }

    private void setRecordingProgress(boolean visible) {
        // Recording indicator: shown and enabled while recording, removed with GONE otherwise.
        // When shown, a scroll to the bottom is posted to the body so it runs after the bar
        // becomes visible and brings it on screen.
        ProgressBar progress = findViewById(R.id.obrovex_voice_progress);
        progress.setActivated(visible);
        progress.setEnabled(visible);

        if (visible) {
            ScrollView container = findViewById(R.id.obrovex_body);
            container.post(new Runnable() {
                @Override
                public void run() {
                    container.fullScroll(View.FOCUS_DOWN);
                }
            });

            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Setup order: the launch guard check comes before any view work, the layout before any
     * findViewById, and saved state before the mode-specific loading and the initial calls to
     * updateEditable and updateDoneControls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get app id from caller
        appId = getIntent().getStringExtra("de.garverex.intent.extra.appid");

        // finish directly as long as the launch guard has not been reset
        if (launchAllowed) {
            // While the static guard is set, the activity ends with RESULT_CANCELED before any
            // layout is loaded.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // add title
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is the obrovex label plus a new or edit suffix chosen by mode.
            String title = getString(R.string.obrovex);
            if (isCreateMode()) {
                title = title + " " + getString(R.string.eh_new);
            } else {
                title = title + " " + getString(R.string.eh_edit);
            }
            actionBar.setTitle(title);
        }

        setContentView(R.layout.activity_obrovex);

        final TextView edtDescription = findViewById(R.id.obrovex_description);
        final CheckBox edtDone = findViewById(R.id.obrovex_done);

        if (savedInstanceState != null) {
            // Restores the pending camera file name, the done box and the done date, so a capture
            // result and done edits survive recreation.
            photoName = savedInstanceState.getString("de.garverex.intent.extra.name", null);
            edtDone.setChecked(savedInstanceState.getBoolean("garverex.obrovex.done", false));
            setDoneDate(savedInstanceState.getString("garverex.obrovex.donedate"));
        }

        findViewById(R.id.obrovex_photo_from_camera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        findViewById(R.id.obrovex_photo_from_gallery).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                requestImagePermission();
            }
        });

        // switch photo sections when running on the Windows Subsystem for Android
        if (Build.BOARD.contains("windows") || Build.MANUFACTURER.contains("Microsoft") || Build.MODEL.contains("Subsystem for Android")) {
            findViewById(R.id.obrovex_photos_container).setVisibility(View.VISIBLE);
            findViewById(R.id.obrovex_photos_section).setVisibility(View.GONE);
        }

        findViewById(R.id.obrovex_voice_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record button passes through the microphone permission check, which calls
                // toggleVoiceRecording directly when the permission is granted.
                requestRecordPermission();
            }
        });

        findViewById(R.id.obrovex_voice_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClearSound();
            }
        });

        edtDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click always fills or clears the done fields, unlike the initial call at the
                // end of onCreate.
                updateDoneControls(true);
            }
        });

        final TextView edtDateDone = findViewById(R.id.obrovex_done_date);
        edtDateDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        findViewById(R.id.obrovex_done_date_reset).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset button clears the text directly, not through setDoneDate, and hides
                // itself.
                edtDateDone.setText(null);
                view.setVisibility(View.INVISIBLE);
            }
        });

        TextView txtDateCreated = findViewById(R.id.obrovex_date);
        boolean isCreateMode = isCreateMode();
        // Archive support is read once here and drives the task fields, the type list and the
        // editable state below.
        boolean isArchiveEnabled = supportsTasks();

        if (isCreateMode) {
            txtDateCreated.setText(getDateLabel(isCreateMode, null));
            // A new form starts without a voice note.
            voiceState = VoiceState.NO_VR_FILE;

            // fetch obrovex that was already stored before the activity was recreated
            if (savedInstanceState != null) {
                // After recreation in create mode, a saved fid means media already inserted the
                // record; reloading it makes saving update that record, and the voice state
                // follows its sound file.
                String fid = savedInstanceState.getString("de.garverex.intent.extra.fid", null);
                if (fid != null) {
                    ObrovexStore store = new ObrovexStore();
                    feature = store.findObrovex(this, appId, fid);

                    voiceState = hasSoundFile(feature) ? VoiceState.VR_EXISTS : VoiceState.NO_VR_FILE;
                    UiHelper.setKeyboardHiddenOnStart(this);
                }
            }
        } else {
            // Edit mode loads the record named by the fid extra; the extra must name an existing
            // record, because the lines below read the feature directly.
            String fid = getIntent().getStringExtra("de.garverex.intent.extra.fid");
            feature = new ObrovexStore().findObrovex(this, appId, fid);

            txtDateCreated.setText(getString(R.string.obrovex_date_created) + " " + getDateLabel(isCreateMode, feature));

            // initialize UI with feature attributes
            if (savedInstanceState == null) {
                ((TextView) findViewById(R.id.obrovex_name)).setText(feature.getString("bezeichnung"));
                edtDescription.setText(feature.getString("beschreibung"));

                // Task fields are filled from the record only with archive support and only on a
                // first start; the released and done boxes are only set to checked here, never
                // unchecked.
                if (isArchiveEnabled) {
                    Boolean releasedFlag = UiHelper.toBoolean(feature.getAttribute("chk_freigegeben"));
                    if (releasedFlag) {
                        CheckBox datePublished = findViewById(R.id.obrovex_publish);
                        datePublished.setChecked(true);
                    }

                    // state done
                    Boolean dateDoneFlag = UiHelper.toBoolean(feature.getAttribute("chk_erledigt"));
                    if (dateDoneFlag) {
                        edtDone.setChecked(true);
                    }
                    Date dateValue = (Date) feature
                            .getAttribute("datum_erledigt");

                    String doneDate = formatDate(dateValue);
                    setDoneDate(doneDate);

                    String doneBy = feature.getString("erledigt_durch");
                    ((TextView) findViewById(R.id.obrovex_done_by)).setText(doneBy);
                }
            }

            voiceState = hasSoundFile(feature) ? VoiceState.VR_EXISTS : VoiceState.NO_VR_FILE;
            UiHelper.setKeyboardHiddenOnStart(this);
        }

        // Buttons are set before the duration is loaded, so an existing note shows its controls
        // and then its length.
        updateVoiceButtons();
        if (voiceState == VoiceState.VR_EXISTS) {
            prepareVoicePlayback();
        }

        // Thumbnails come from the store's file names for this record, asked with a null id when
        // no feature exists.
        List<String> photoNames = loadAttachmentNames();
        showPhotos(photoNames);

        final ObrovexStore store = new ObrovexStore();

        final Spinner spinnerType = findViewById(R.id.obrovex_type);
        ArrayAdapter<SpinnerItem> adapter = new HintArrayAdapter(this);
        adapter.setDropDownViewResource(R.layout.spinner_item);

        // Index 0 is the hint entry with NO_SELECTION_ID, which SpinnerHelper.isValidItem rejects;
        // task types follow only with archive support.
        adapter.add(new SpinnerItem(SpinnerHelper.NO_SELECTION_ID, getString(R.string.obrovex_no_selection), true));

        if (isArchiveEnabled) {
            adapter.addAll(store.getTaskTypeItems(this));
        }
        spinnerType.setAdapter(adapter);
        spinnerType.setSelection(0);

        final View container = findViewById(R.id.obrovex_symboloy_container);
        // A record with a task type starts with that type's color; otherwise the preference color
        // applies.
        if (feature != null && store.hasTaskType(feature)) {
            container.setBackgroundColor(store.getColorForFeature(this, feature));
        } else {
            updateSymbolColor(container);
        }

        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Object item = null;

                // A position below zero leaves item null, which counts as no valid selection and
                // falls back to the preference color.
                if (position >= 0) {
                    // get selected item
                    item = parent.getAdapter().getItem(position);
                }

                // update container only in case a valid item is selected
                if (SpinnerHelper.isValidItem(item)) {
                    // set symbol color of the selected type
                    int color = new ObrovexStore().getColorForItem(getApplicationContext(), (SpinnerItem) item);
                    container.setBackgroundColor(color);
                } else {
                    updateSymbolColor(container);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateSymbolColor(container);
            }
        });

        // restore spinner selection
        if (feature != null && isArchiveEnabled && savedInstanceState == null) {
            // The stored type is selected only on a first start with archive support; a null type
            // keeps the hint entry, otherwise SpinnerHelper.selectItem picks the entry for that
            // id.
            Integer value = (Integer) feature.getAttribute("id_aufgabenart");
            if (value == null) {
                spinnerType.setSelection(0);
            } else {
                SpinnerHelper.selectItem(spinnerType, value);
            }
        }

        // set editable state according to supported archive and user settings
        updateEditable(isArchiveEnabled);
        // init obrovex status and date of done
        updateDoneControls(savedInstanceState == null && isCreateMode);

        Button saveButton = findViewById(R.id.obrovex_save);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save button, back and the home item all go through saveObrovex and finish
                // only when it returns true.
                if (saveObrovex()) {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.obrovex, menu);

        // show share option only if tasks are supported
        MenuItem itemShare = menu.findItem(R.id.menu_obrovex_share);
        // The share item is offered only with archive support, the same check that enables the
        // task fields.
        boolean isValid = supportsTasks();
        itemShare.setVisible(isValid);
        itemShare.setEnabled(isValid);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera result: success adds the thumbnail for the prepared name; any other result code
        // deletes the photo record created before the camera started.
        if (requestCode == RESULT_REQUEST_PHOTO) {
            if (resultCode == RESULT_OK) {
                // add image as file/image view
                System.out.println("onActivityResult RESULT_REQUEST_PHOTO add " + photoName);
                addPhotoThumbnail(photoName);
            } else {
                // remove created foto record
                new ObrovexStore().deleteFotoByFilename(this, appId, photoName);
            }
        } else if (requestCode == RESULT_REQUEST_PHOTO + 1) {
            // Gallery result: the picked file is copied into the pictures directory under a fresh
            // name from createPhotoName that keeps the source's extension; if the copy fails the
            // error is logged and no thumbnail is added.
            if (resultCode == RESULT_OK) {
                File picturesDir = FileNames.getPicturesDir(this, "geonotes");
                File sourceFile = PhotoCache.getFileFromIntent(this, data);

                if (sourceFile != null && sourceFile.exists()) {
                    String fileExt = PhotoCache.extensionOf(sourceFile.getAbsolutePath());

                    // create obrovex target file name in private picture directory
                    try {
                        String fileName = createPhotoName(fileExt);
                        File targetFile = new File(picturesDir, fileName);
                        FileUtils.copyFile(sourceFile, targetFile);

                        // display new image
                        addPhotoThumbnail(fileName);
                    } catch (Exception e) {
                        Logger.error("could not copy picked image file: " + e.getLocalizedMessage());
                    }
                }
            }
        }

        // Cleared for every request code, so a later result cannot reuse an old camera name.
        photoName = null;
    }

    private void addPhotoThumbnail(String name) {
        // Blank names are ignored, and a name already tagged on a thumbnail in the list is not
        // added twice.
        if (name == null || name.trim().length() == 0) {
            return;
        }

        final LinearLayout list = findViewById(R.id.obrovex_photos_list);

        // check if file has already been added
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView img = list.getChildAt(i).findViewById(
                    R.id.obrovex_photo_image);
            if (img != null && name.equals(img.getTag())) {
                return;
            }
        }

        // get preferred photo size from layout dimension size
        int width = (int) getResources().getDimension(R.dimen.thumbnail_size);
        int height = (int) getResources().getDimension(R.dimen.thumbnail_size);

        // create thumbnail and add it to container
        Bitmap bmp = PhotoCache.loadScaledBitmap(width, height, this, "geonotes", name);
        // A file that cannot be loaded is only logged and gets no row.
        if (bmp != null) {
            LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View photoFrame = inf.inflate(R.layout.obrovex_photo, list, false);

            ImageView img = photoFrame.findViewById(R.id.obrovex_photo_image);
            // The image tag carries the file name for onClick, which opens it through
            // PhotoCache.viewImage; the delete button carries it for confirmRemovePhoto.
            img.setTag(name);
            img.setImageBitmap(bmp);
            img.setOnClickListener(this);

            View deleteButton = photoFrame.findViewById(R.id.obrovex_photo_delete);
            deleteButton.setTag(name);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemovePhoto(v);
                }
            });

            list.addView(photoFrame);
        } else {
            Logger.error("could not read image file " + name);
        }
    }

    @Override
    public void onBackPressed() {
        // Back saves like the save button and keeps the activity open when saving is refused.
        if (saveObrovex()) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final ActionBar activity = getSupportActionBar();
        // A trace line with the title, the item title and the connection mode is logged for every
        // item; without an action bar the message is empty.
        String message = "";
        if (activity != null) {
            message = activity.getTitle()
                    + " " + item.getTitle() + " mode "
                    + ConnectionManager.getMode(this, appId);
        }
        Logger.log(Level.TRACE, message);
        if (item.getItemId() == android.R.id.home) {
            if (saveObrovex()) {
                finish();
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_obrovex_share) {
            shareObrovex();
            return true;
        }
        if (item.getItemId() == R.id.menu_obrovex_delete) {
            confirmDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fid lets a recreated create form reload the record already inserted for media; the
        // camera name, done flag and done-date text are read back in onCreate.
        if (feature != null) {
            outState.putString("de.garverex.intent.extra.fid", feature.getID());
        }

        outState.putString("de.garverex.intent.extra.name", photoName);
        outState.putBoolean("garverex.obrovex.done", isDone());
        outState.putString("garverex.obrovex.donedate",
                ((TextView) findViewById(R.id.obrovex_done_date)).getText()
                        .toString());
    }

    @Override
    public void onClick(View v) {
        // Shared click handler for thumbnails: the view's tag is the file name inside the geonotes
        // pictures folder.
        PhotoCache.viewImage(this, "geonotes", (String) v.getTag());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // change image button
        voiceState = VoiceState.VR_EXISTS;
        updateVoiceButtons();
    }

    private void requestRecordPermission() {
        // When the microphone permission is granted, every press goes straight to
        // toggleVoiceRecording; otherwise the prompt's answer continues in
        // onRequestPermissionsResult. Stopping a recording or playback also goes through this
        // check.
        String permission = Manifest.permission.RECORD_AUDIO;
        int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, RECORD_AUDIO_PERMISSION_REQUEST_CODE);
        } else {
            toggleVoiceRecording();
        }
    }

    @Override
    protected void onDestroy() {
        // The requested orientation is reset so a lock set during recording or playback does not
        // outlast the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] pPermissions, int[] pGrantResults) {
        super.onRequestPermissionsResult(requestCode, pPermissions, pGrantResults);

        if (requestCode == READ_STORAGE_PERMISSION_REQUEST_CODE) {
            // For each result a grant runs the pending action and the first denial stops. With one
            // permission requested this runs the action on grant, and does nothing on denial or on
            // an empty result.
            for (int permission : pGrantResults) {
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                } else {
                    return;
                }
            }
        } else if (requestCode == RECORD_AUDIO_PERMISSION_REQUEST_CODE) {
            for (int permission : pGrantResults) {
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    toggleVoiceRecording();
                } else {
                    return;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private String buildShareText() {
        // Builds the share body from the visible form, not the stored record: date line, name,
        // type, public flag, description, done state with date and user, then a map link. Sections
        // are separated by blank lines.
        StringBuilder text = new StringBuilder(getString(R.string.obrovex));

        // append date created
        String edt = ((TextView) findViewById(R.id.obrovex_date)).getText().toString();
        if (!edt.isEmpty()) {
            text.append("\n");
            String date = getString(R.string.obrovex_date_created);
            // In edit mode the date view already starts with the created label, so the label is
            // added only when missing, as in create mode where only the date is shown.
            if (!edt.startsWith(date)) {
                text.append(date);
                text.append(" ");
            }
            text.append(edt);
        }

        // append title
        text.append("\n");
        text.append(((TextView) findViewById(R.id.obrovex_name)).getText());

        // append type
        String type = getSelectedTypeName();
        if (ScaleUtil.isNotBlank(type)) {
            text.append("\n\n");
            text.append(getString(R.string.obrovex_type));
            text.append(": ");
            text.append(type);
        }

        // append state (e.g. public/private obrovex)
        if (isReleased()) {
            // The public line follows the checkbox even while it is disabled.
            text.append("\n\n");
            text.append(getString(R.string.obrovex_public));
        }

        // append description
        edt = ((TextView) findViewById(R.id.obrovex_description)).getText().toString();
        if (!edt.isEmpty()) {
            text.append("\n\n");
            text.append(edt);
        }

        // append done state and date of done
        if (isDone()) {
            text.append("\n\n");
            text.append(getString(R.string.obrovex_done));

            CharSequence doneDate = ((TextView) findViewById(R.id.obrovex_done_date)).getText();
            if (hasText(doneDate)) {
                text.append(" ");
                text.append(getString(R.string.pref_DB_synchronize_date));
                text.append(" ");
                text.append(doneDate);
            }

            // append user who marked the obrovex as done
            CharSequence doneBy = ((TextView) findViewById(R.id.obrovex_done_by)).getText();
            if (hasText(doneBy)) {
                text.append("\n");
                text.append(getString(R.string.obrovex_done_by));
                text.append(" ");
                text.append(doneBy);
            }
        }

        // append google maps url using first vertex
        Geometry geometry = null;
        // The link uses the stored geometry and falls back to the WKT extra for an unsaved form; a
        // parse failure is logged and the link left out.
        if (feature != null) {
            geometry = feature.getGeometry();
        }
        if (geometry == null) {
            String wkt = this.getIntent().getStringExtra("de.garverex.intent.extra.geometry.wkt");
            try {
                geometry = new WKTReader().read(wkt);
            } catch (ParseException e) {
                Logger.error(e);
            }
        }
        if (geometry != null && geometry.getCoordinate() != null) {
            try {
                // The first coordinate is transformed for the basemap SRID, which needs a session
                // unless offline; the result's y then x form the place path. Any failure only logs
                // a warning, so the text is still shared.
                boolean offline = ConnectionManager.isOffline(this, appId);
                SessionClient readToken = offline ? null : ConnectionManager.getInstance().getOrLogin(ObrovexActivity.this, -200);
                int srid = TaskModelHelper.getBasemapSrid(this, offline, readToken);
                LocationTransformer transformer = new LocationTransformer(null);
                Geometry geom = geometry;
                Coordinate cd = transformer.transformCoordinate(this, geom.getCoordinate(), srid);
                if (cd != null) {
                    text.append("\n\n");
                    text.append("http://www.google.com/maps/place/");
                    text.append(cd.y);
                    text.append(",");
                    text.append(cd.x);
                }
            } catch (Exception e) {
                Logger.log(Level.WARN, "could not create google maps url for shared obrovex: " + e.getMessage());
            }
        }

        return text.toString();
    }
}
