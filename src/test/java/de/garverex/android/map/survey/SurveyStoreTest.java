package de.garverex.android.map.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.spinner.SpinnerItem;
import app.survey.SurveyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SurveyManager rules the survey screens rest on ([store] job 8). */
@RunWith(RobolectricTestRunner.class)
public class SurveyStoreTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void heightSystemsAsSpinnerItemsAndDeleteAllPoints() {
        SurveyFixture data = new SurveyFixture(ctx).tables();
        List<SpinnerItem> systems = SurveyManager.loadHeightSystems(ctx);
        assertEquals(2, systems.size());
        assertEquals("DHHN2016", SurveyManager.getHeightSystemName(ctx, systems.get(1).getItemId()));

        data.point("1", null, false);
        data.point("2", null, true);
        assertEquals(2, new SurveyManager().deletePoints(ctx, true));
        assertEquals(0, new SurveyManager().countPoints(ctx));
    }

    @Test
    public void failedUnsyncedQueryGivesEmptyList() {
        SurveyFixture data = new SurveyFixture(ctx);
        // a point table without the columns the point query asks for
        data.store.createFeatureStore(ctx, SurveyFixture.schema("so_vm_punkte", "nummer", String.class));
        assertTrue(new SurveyManager().getUnsyncedPoints(ctx).isEmpty());
    }
}
