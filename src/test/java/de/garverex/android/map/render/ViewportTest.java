/*
 * Starts the map host under Robolectric with the map application and checks the viewport it
 * exposes. A fitted extent must keep the aspect ratio and map between view pixels and map
 * coordinates in both directions. The scale denominator must follow from screen density. Zooming
 * to a single point must keep the scale finite. The CRS registry is looked up by bare code, EPSG
 * prefix and URN.
 */
package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;

import app.render.MapViewport;
import app.render.ScaleUtils;

import de.garverex.android.map.MapApplication;

import geo.crs.Crs;
import geo.crs.CrsRegistry;
import geo.crs.Direction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The map view's viewport (extent, transforms, scale denominator) and the CRS registry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
public class ViewportTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void extentTransformsAndScaleDenominator() throws Exception {
        MapHost.storeTask();
        // Each test stores a task before starting the host, and reaches the viewport only through
        // the started host's map view.
        MapViewport viewport = MapHost.start().mapView.getViewport();

        // 800 x 300 m into 400 x 300 px: the width decides, 0.5 px per metre, centred vertically
        viewport.applyExtent(new Envelope(1000, 1800, 2000, 2300), null, false);

        assertEquals(0.5, viewport.getScale(), 1e-9);
        // At 0.5 px per metre the 300 px height covers 600 m, so the 300 m extent (2000..2300)
        // widens by 150 m on each side: 1850..2450.
        assertEquals(new Envelope(1000, 1800, 1850, 2450), viewport.getEnvelope());
        Point p = viewport.toViewPoint(new Coordinate(1400, 2150));
        // Across: (1400 - 1000) * 0.5 = 200 px. Down from the top: (2450 - 2150) * 0.5 = 150 px,
        // so view y grows downward while map y grows upward.
        assertEquals(new Point(200, 150), p);
        assertEquals(new Coordinate(1400, 2150), viewport.toCoordinate(p));
        // 400 px are 400 / dpi inches on the screen and show 800 m
        assertEquals(800 / (400 / ScaleUtils.getXdpi(ctx) * 0.0254), viewport.getMapScale(), 1e-6);
    }

    @Test
    public void zoomToPointWithoutZoomUnitKeepsScaleFinite() throws Exception {
        MapHost.storeTask();
        MapViewport viewport = MapHost.start().mapView.getViewport();

        // a single point has a zero-size envelope; no zoom unit zooms to that envelope
        viewport.zoomToGeometry(new GeometryFactory().createPoint(new Coordinate(1400, 2150)), 0);

        // The envelope of a point has zero width and height, so only a finite scale is demanded.
        // The view centre (200, 150) must still map back to the point.
        assertTrue(Double.isFinite(viewport.getScale()));
        Coordinate c = viewport.toCoordinate(new Point(200, 150));
        assertEquals(1400, c.x, 1e-6);
        assertEquals(2150, c.y, 1e-6);
    }

    @Test
    public void findsCrsByCodeTitleAndUrn() {
        Crs wgs84 = CrsRegistry.findCrs(ctx, "EPSG:4326");
        assertEquals("4326", wgs84.getCode());
        // For code 4326 the registry reports the x axis as north, so the first ordinate is
        // latitude.
        assertEquals(Direction.NORTH, wgs84.getXAxis());
        assertEquals("25832", CrsRegistry.findCrs(ctx, "urn:ogc:def:crs:EPSG::25832").getCode());
        assertEquals("31467", CrsRegistry.findCrs(ctx, "31467").getCode());
        // An unknown code yields null rather than an exception.
        assertNull(CrsRegistry.findCrs(ctx, "EPSG:9999"));
    }
}
