/*
 * Robolectric tests of SurveyManager queries against the fixture's local tables: height systems,
 * deleting and counting points, the envelope query, and a failing unsynced query. Each test builds
 * its own fixture, so the static caches start cleared.
 */
package de.garverex.android.map.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.spinner.SpinnerItem;
import app.survey.SurveyManager;

import app.feature.FeatureIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SurveyManager rules the survey screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SurveyStoreTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void heightSystemsAsSpinnerItemsAndDeleteAllPoints() {
        SurveyFixture data = new SurveyFixture(ctx).tables();
        List<SpinnerItem> systems = SurveyManager.loadHeightSystems(ctx);
        assertEquals(2, systems.size());
        // The systems keep insertion order, so index 1 is the second row, DHHN2016, and its id
        // maps back to that name.
        assertEquals("DHHN2016", SurveyManager.getHeightSystemName(ctx, systems.get(1).getItemId()));

        data.point("1", null, false);
        data.point("2", null, true);
        // With true, the call removes the unsynced and the synced point alike and returns 2, the
        // number removed.
        assertEquals(2, new SurveyManager().deletePoints(ctx, true));
        assertEquals(0, new SurveyManager().countPoints(ctx));
    }

    @Test
    public void pointsInEnvelopeAreTheSyncedOnesInside() {
        SurveyFixture data = new SurveyFixture(ctx).tables();
        String inside = data.point("1", null, true);
        data.point("2", null, false);
        String outside = data.point("3", null, true);
        // Moving the third point 1000 to the east puts it outside the queried envelope, which
        // spans x 4467900 to 4468100.
        data.store.updateFeatureRow(ctx, "so_vm_punkte", Integer.parseInt(outside),
                SurveyFixture.map("geom", SurveyFixture.GF.createPoint(new Coordinate(4469000, 5333000))), false);
        List<String> ids = new ArrayList<>();
        // Point 2 lies inside the envelope but is unsynced, so only point 1 is returned.
        FeatureIterator it = new SurveyManager().queryPointsInEnvelope(ctx, new Envelope(4467900, 4468100, 5332900, 5333100));
        while (it.hasNext()) {
            ids.add(it.next().getID());
        }
        // The iterator is closed by hand once it is used up.
        it.close();
        assertEquals(Collections.singletonList(inside), ids);
    }

    @Test
    public void failedUnsyncedQueryGivesEmptyList() {
        // tables() is left out on purpose, so the point table has only the column created next.
        SurveyFixture data = new SurveyFixture(ctx);
        // a point table without the columns the point query asks for
        data.store.createFeatureStore(ctx, SurveyFixture.schema("so_vm_punkte", "nummer", String.class));
        // The query fails on the missing columns, and the failure comes back as an empty list
        // instead of an exception.
        assertTrue(new SurveyManager().getUnsyncedPoints(ctx).isEmpty());
    }
}
