package de.garverex.android.map.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.map.MapTestSupport;
import de.garverex.android.map.ui.survey.SurveyDataActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The GPS button of the survey point form (MapFeatureFragment): one fix through LocationRequestHelper. */
@RunWith(RobolectricTestRunner.class)
public class LocationRequestHelperTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    SurveyFixture data;

    @Before
    public void tablesAndGps() {
        data = new SurveyFixture(ctx).tables();
        MapTestSupport.storeTask();
        MapTestSupport.enableGps();
    }

    /** The GPS button of the point form (it takes no press within two seconds of the last one). */
    static void pressGps(SurveyDataActivity activity) {
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        activity.findViewById(R.id.gpsButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fixIsWrittenIntoThePoint() {
        String id = data.point("7", "alt", false);
        SurveyDataActivity activity = SurveyDataActivityTest.open(id);
        Coordinate target = new Coordinate(530000, 5600000);

        pressGps(activity);
        MapTestSupport.simulate(MapTestSupport.location(target, 1f));
        SurveyDataActivityTest.press(activity, R.id.action_finish);

        Coordinate stored = SurveyDataActivityTest.stored(id).getGeometry().getCoordinate();
        assertTrue(stored.toString(), stored.distance(target) < 0.01);
    }

    @Test
    public void noFixShowsTheToastWithItsDetail() {
        org.robolectric.shadows.ShadowBuild.setModel("Qpad 2");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.pref_gps_source), "de.garverex.extgps.zhd").commit();
        SurveyDataActivity activity = SurveyDataActivityTest.open(data.point("7", "alt", false));

        pressGps(activity);
        // the receiver reports HDOP above 5: no fix
        Intent broadcast = new Intent("com.zhd.gis.broadcast.gpspoint").putExtra("plane_e", 530000.0)
                .putExtra("plane_n", 5600000.0).putExtra("hdop", 6f);
        ctx.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();

        assertEquals(ctx.getString(R.string.positionUnavailable) + " - " + ctx.getString(R.string.positionUnavailableDetail),
                ShadowToast.getTextOfLatestToast());
    }
}
