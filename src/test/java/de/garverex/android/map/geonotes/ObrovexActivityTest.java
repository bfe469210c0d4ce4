package de.garverex.android.map.geonotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import app.obrovex.ObrovexStore;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.ObrovexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The geonote editor as the map's geonote tool (mode 1) and the list's edit (mode 2) start it. */
@RunWith(RobolectricTestRunner.class)
public class ObrovexActivityTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void tables() throws Exception {
        Geonotes.createTables(ctx);
    }

    /** MapActivity.startWizard's intent for a tapped point. */
    ObrovexActivity create(String wkt) {
        ObrovexActivity.resetLaunchGuard();
        Intent intent = new Intent(ctx, ObrovexActivity.class)
                .putExtra("de.garverex.intent.extra.appid", Geonotes.APP)
                .putExtra("de.garverex.intent.extra.mode", 1)
                .putExtra("de.garverex.intent.extra.geometry.wkt", wkt);
        return Robolectric.buildActivity(ObrovexActivity.class, intent).setup().get();
    }

    /** GeonotesListActivity.editFeature's intent. */
    ObrovexActivity edit(String fid) {
        ObrovexActivity.resetLaunchGuard();
        Intent intent = new Intent(ctx, ObrovexActivity.class)
                .putExtra("de.garverex.intent.extra.appid", Geonotes.APP)
                .putExtra("de.garverex.intent.extra.mode", 2)
                .putExtra("de.garverex.intent.extra.fid", fid);
        return Robolectric.buildActivity(ObrovexActivity.class, intent).setup().get();
    }

    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void createSavesNoteWithGeometry() {
        ObrovexActivity activity = create("POINT (10 20)");
        type(activity, R.id.obrovex_name, "Hydrant");
        type(activity, R.id.obrovex_description, "leaks");
        activity.findViewById(R.id.obrovex_save).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Feature note = new ObrovexStore().getLatestObrovex(ctx, Geonotes.APP).next();
        assertEquals("Hydrant", note.getString("bezeichnung"));
        assertEquals("POINT (10 20)", note.getGeometry().toText());
    }

    @Test
    public void missingNameOrGeometryRefusedEmptyCreateAborts() {
        ObrovexActivity noName = create("POINT (10 20)");
        type(noName, R.id.obrovex_description, "leaks");
        noName.onBackPressed();
        assertFalse(noName.isFinishing());
        assertEquals(ctx.getString(R.string.msg_missing_obrovex_name), ShadowToast.getTextOfLatestToast());

        ObrovexActivity noGeometry = create("");
        type(noGeometry, R.id.obrovex_name, "Hydrant");
        noGeometry.onBackPressed();
        assertFalse(noGeometry.isFinishing());
        assertEquals(ctx.getString(R.string.base_edt_no_geom), ShadowToast.getTextOfLatestToast());

        ObrovexActivity empty = create("POINT (10 20)");
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        assertEquals(ctx.getString(R.string.msg_n_obrovex_aborted), ShadowToast.getTextOfLatestToast());
        assertFalse(new ObrovexStore().hasAnyObrovex(ctx));
    }

    @Test
    public void editChangedReturns33UnchangedCanceled() {
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity unchanged = edit(fid);
        assertEquals("Hydrant", ((EditText) unchanged.findViewById(R.id.obrovex_name)).getText().toString());
        unchanged.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        ObrovexActivity changed = edit(fid);
        type(changed, R.id.obrovex_name, "Schieber");
        shadowOf(changed).clickMenuItem(android.R.id.home);
        assertEquals(33, shadowOf(changed).getResultCode());
        Intent result = shadowOf(changed).getResultIntent();
        assertEquals(fid, result.getStringExtra("de.garverex.intent.extra.fid"));
        assertEquals("Schieber", result.getStringExtra("de.garverex.intent.extra.name"));
        assertEquals("Schieber", new ObrovexStore().findObrovex(ctx, Geonotes.APP, fid).getString("bezeichnung"));
    }

    @Test
    public void deleteNoteReturns34() {
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity activity = edit(fid);
        Screens.clickMenu(activity, R.id.menu_obrovex_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(34, shadowOf(activity).getResultCode());
        assertEquals(fid, shadowOf(activity).getResultIntent().getStringExtra("de.garverex.intent.extra.fid"));
        assertFalse(new ObrovexStore().hasAnyObrovex(ctx));
    }

    @Test
    public void shareSendsSubjectAndText() {
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity activity = edit(fid);
        type(activity, R.id.obrovex_description, "leaks");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Send";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(send, mail);

        Screens.clickMenu(activity, R.id.menu_obrovex_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(ctx.getString(R.string.obrovex) + ": Hydrant", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("\nHydrant") && text.contains("\n\nleaks"));
    }

    @Test
    public void finishesWithoutResetLaunchGuard() throws Exception {
        java.lang.reflect.Field guard = ObrovexActivity.class.getDeclaredField("launchAllowed");
        guard.setAccessible(true);
        guard.set(null, true);
        Intent intent = new Intent(ctx, ObrovexActivity.class).putExtra("de.garverex.intent.extra.mode", 1);
        assertTrue(Robolectric.buildActivity(ObrovexActivity.class, intent).setup().get().isFinishing());
    }
}
