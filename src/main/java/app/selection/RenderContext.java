/*
 * Keeps a flat record of what was drawn. Each registration adds one envelope and one entry at the
 * same index. A query walks all of them and returns the entries whose envelope meets the query
 * envelope. Both methods lock the instance, so drawing and tap lookups may run on different
 * threads.
 */
package app.selection;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import de.garverex.android.feature.Feature;

/**
 * Collects the features a layer has drawn, with the geometries they were drawn as, so that a tap
 * or a selection can find them again.
 */
public class RenderContext {

    /**
     * Index-aligned with entries: slot i holds the union envelope of entry i's geometries, and
     * both lists only ever grow.
     */
    private final List<Envelope> envelopes = new ArrayList<>();
    private final List<Object[]> entries = new ArrayList<>();

    public RenderContext() {
    }

    public void register(Geometry geometry, Feature feature, boolean keepGeometry) {
        register(new Geometry[]{geometry}, feature, keepGeometry);
    }

    /**
     * keepGeometry false stores only the feature; a query then answers null for its geometries
     * and the caller tests the feature's own geometry.
     */
    public synchronized void register(Geometry[] geometries, Feature feature, boolean keepGeometry) {
        // Starts as a null envelope. If every geometry is null it stays null, and JTS never
        // reports a null envelope as intersecting, so such an entry is never returned by
        // queryFeatures.
        Envelope envelope = new Envelope();
        for (Geometry geometry : geometries) {
            if (geometry != null) {
                envelope.expandToInclude(geometry.getEnvelopeInternal());
            }
        }
        envelopes.add(envelope);
        entries.add(new Object[]{keepGeometry ? geometries : null, feature});
    }

    /**
     * The registered entries whose geometries reach into the envelope: [0] the geometries or
     * null, [1] the feature.
     */
    public synchronized Iterable<Object[]> queryFeatures(Envelope envelope) {
        List<Object[]> result = new ArrayList<>();
        // This is a linear scan over every registration. The arrays handed back are the stored
        // ones, so changing them changes the context.
        for (int i = 0; i < entries.size(); i++) {
            if (envelopes.get(i).intersects(envelope)) {
                result.add(entries.get(i));
            }
        }
        return result;
    }
}
