/*
 * Sends features through FeatureProvider in namespace 1038_1018, using the point table built from
 * pointSchema. It covers create, insert, query, update and delete, a bulk insert, soft delete with
 * change tracking, and a window query through ConnectionResult. pointSchema, point and TABLE are
 * the shared fixture that the backup and command tests also use. first reads at most one feature
 * and always closes the iterator.
 */
package de.garverex.android.map.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.feature.FeatureIterator;
import app.feature.FeatureSchema;
import app.feature.MutableFeature;
import app.feature2.ConnectionResult;
import app.feature2.FeatureProvider;
import app.feature2.FeatureRequest;

import de.garverex.android.feature.Feature;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Column;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Tables and features through FeatureProvider and the manifest's SpatialContentProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpatialProviderFeatureTest {

    /**
     * Given without namespace; the provider stores it as ns1038_1018_so_vm_punkte.
     */
    public static final String TABLE = "so_vm_punkte";
    static final GeometryFactory GF = new GeometryFactory();

    final Context ctx = RuntimeEnvironment.getApplication();
    final FeatureProvider store = new FeatureProvider("map.0", "1038_1018");

    /**
     * Four attributes of different types, so each type's round trip can be checked.
     */
    public static FeatureSchema pointSchema() {
        FeatureSchema schema = new FeatureSchema();
        schema.setSchemaName(TABLE);
        schema.addAttribute("code", String.class);
        schema.addAttribute("hoehe", Double.class);
        schema.addAttribute("nr", Integer.class);
        schema.addAttribute("geom", Geometry.class);
        return schema;
    }

    /**
     * hoehe is always 12.5 and nr always 7; only the code and the point's coordinates vary between
     * rows.
     */
    public static Map<String, Object> point(String code, double x, double y) {
        Map<String, Object> row = new HashMap<>();
        row.put("code", code);
        row.put("hoehe", 12.5);
        row.put("nr", 7);
        row.put("geom", GF.createPoint(new Coordinate(x, y)));
        return row;
    }

    /**
     * Returns null for an empty result, and closes the iterator in both cases.
     */
    static Feature first(FeatureIterator it) {
        try {
            return it.hasNext() ? it.next() : null;
        } finally {
            it.close();
        }
    }

    @Test
    public void createInsertQueryUpdateDelete() {
        store.createFeatureStore(ctx, pointSchema());
        // The new row's id comes back as a string; later calls parse it to an int.
        String id = store.insertRow(ctx, TABLE, point("A", 4468000.5, 5333000.25));
        assertNotNull(id);

        Feature f = first(store.queryFeatures(ctx, TABLE, new String[]{"code", "hoehe", "nr", "geom", "_modified"}, null, null));
        assertEquals(id, f.getID());
        assertEquals("A", f.getAttribute("code"));
        assertEquals(Double.valueOf(12.5), f.getAttribute("hoehe"));
        assertEquals(Integer.valueOf(7), f.getAttribute("nr"));
        assertTrue(GF.createPoint(new Coordinate(4468000.5, 5333000.25)).equalsExact(f.getGeometry()));
        // A freshly inserted row has no _modified value.
        assertNull(f.getAttribute("_modified"));

        Map<String, Object> change = new HashMap<>();
        change.put("code", "B");
        // After this update _modified is filled, which the query below checks.
        assertTrue(store.updateFeatureRow(ctx, TABLE, Integer.parseInt(id), change, true));
        f = first(store.queryFeatures(ctx, TABLE, new String[]{"code", "_modified"}, "_id = " + id, null));
        assertEquals("B", f.getAttribute("code"));
        assertNotNull(f.getAttribute("_modified"));

        assertTrue(store.deleteFeatureById(ctx, TABLE, Integer.valueOf(id)));
        // A row without _extid is removed outright, so the count drops to 0.
        assertEquals(0, store.countFeatures(ctx, TABLE));
    }

    @Test
    public void bulkInsertThenClose() {
        store.createFeatureStore(ctx, pointSchema());
        FeatureSchema schema = pointSchema();
        // The feature ids "x.1" and "x.2" are what insertFeatures returns, as the assertion below
        // shows.
        List<Feature> features = Arrays.asList(new MutableFeature("x.1", schema), new MutableFeature("x.2", schema));
        for (Feature f : features) {
            f.setAttribute("code", "bulk");
            f.setAttribute("geom", GF.createPoint(new Coordinate(1, 2)));
        }
        // The features never set _synchronized, yet both rows end up with it filled, as the count
        // filter below requires.
        Column[] columns = {new Column("code", String.class), new Column("geom", Geometry.class), new Column("_synchronized", Long.class)};
        List<String> ids = store.insertFeatures(ctx, iterator(schema, features), TABLE, columns, null, true);

        assertEquals(Arrays.asList("x.1", "x.2"), ids);
        assertEquals(2, store.countFilteredFeatures(ctx, TABLE, "code = 'bulk' and _synchronized is not null"));
    }

    @Test
    public void softDeleteAndChangedIds() {
        store.createFeatureStore(ctx, pointSchema());
        Map<String, Object> synced = point("S", 1, 1);
        // An _extid marks the row as synced, which changes how deleteFeature treats it.
        synced.put("_extid", 500);
        String syncedId = store.insertRow(ctx, TABLE, synced);
        String localId = store.insertRow(ctx, TABLE, point("L", 2, 2));
        String[] cols = {"code", "_extid"};

        assertTrue(store.deleteFeature(ctx, store.getFeatureById(ctx, TABLE, cols, Integer.valueOf(syncedId))));
        assertTrue(store.deleteFeature(ctx, store.getFeatureById(ctx, TABLE, cols, Integer.valueOf(localId))));

        // the synced row stays, marked deleted; the local one is gone
        assertEquals(1, store.countFilteredFeatures(ctx, TABLE, "_deleted is not null"));
        assertEquals(1, store.countFeatures(ctx, TABLE));
        // Only the soft-deleted synced row counts as changed; the removed local row leaves no
        // trace.
        assertEquals(java.util.Collections.singleton(Integer.valueOf(syncedId)), store.getChangedIds(ctx, TABLE));
    }

    /** Features in an extent: ConnectionResult's SpatialIndex filter is answered from the table's index. */
    @Test
    public void readerInEnvelopeKeepsRowsInBox() {
        store.createFeatureStore(ctx, pointSchema());
        store.insertRow(ctx, TABLE, point("in", 10, 10));
        // The index is built after "in" but before "edge" and "out", so later inserts must reach
        // it too.
        store.createSpatialIndex(ctx, pointSchema(), "geom");
        store.insertRow(ctx, TABLE, point("edge", 20, 15));
        store.insertRow(ctx, TABLE, point("out", 30, 10));
        FeatureRequest request = new FeatureRequest();
        request.setModuleKey("1038");
        request.setStructureKey("1018");
        request.setTypeName(TABLE);
        request.setAttributes(new String[]{"code"});
        request.setSortBy("code");

        ConnectionResult local = new ConnectionResult("map.0", "1038_1018");
        // buildQuery answers with the geometry column that the reader then filters on.
        assertEquals("geom", local.buildQuery(ctx, request));
        // The envelope spans x 5 to 20 and y 5 to 15. "in" (10,10) lies inside, "edge" (20,15)
        // lies on the corner and is kept, and "out" has x 30 and is dropped. Sorted by code, this
        // gives "edge in ".
        FeatureIterator it = local.openReader(ctx, request, "geom", new Envelope(5, 20, 5, 15), null);
        StringBuilder codes = new StringBuilder();
        while (it.hasNext()) {
            codes.append(it.next().getAttribute("code")).append(' ');
        }
        it.close();
        assertEquals("edge in ", codes.toString());
    }

    static FeatureIterator iterator(FeatureSchema schema, List<Feature> features) {
        // Adapts a plain list to FeatureIterator for insertFeatures; close does nothing, since
        // nothing is held open.
        Iterator<Feature> it = features.iterator();
        return new FeatureIterator() {
            public FeatureSchema getSchema() { return schema; }
            public boolean hasNext() { return it.hasNext(); }
            public Feature next() { return it.next(); }
            public void close() { }
        };
    }
}
