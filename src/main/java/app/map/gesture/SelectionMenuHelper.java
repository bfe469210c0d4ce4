/*
 * Map tap handler for selecting features. formatPosition builds a small square around the tapped
 * view point and converts its corners to map coordinates. It then asks the rendering manager for
 * the features inside that polygon and passes the resulting map, with the survey type and action
 * mode, to the MapActivity's selection menu.
 */
package app.map.gesture;

import de.garverex.android.map.R;
import android.content.Context;
import android.graphics.Point;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.ui.MapActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

import survey.NoteMode;

import geom.TransformException;

import app.render.ScaleUtils;

/**
 * Helper class for multiselections
 */
public class SelectionMenuHelper extends AppSettings {

    private static GeometryFactory geometryFactory = new GeometryFactory();
    private androidx.appcompat.view.ActionMode actionMode;
    private String surveyType;
    /**
     * Half-size of the hit square before scaling; zero or a negative value keeps the default of 2.
     */
    private int radius = 0;

    public SelectionMenuHelper(Context context) {
        super(context);
        setSnapEnabled(false);
    }

    public SelectionMenuHelper(Context context, String surveyType) {
        super(context);
        setSnapEnabled(false);
        this.surveyType = surveyType;
    }

    private Coordinate[] toCoordinates(Point viewPoint) throws TransformException {
        int[] intCoordinates = buildSelectionRing(viewPoint);
        return getMapView().getViewport().fromIntCoords(intCoordinates);
    }

    private int[] buildSelectionRing(Point viewPoint) {
        // Half-size precedence: the default 2, then a positive radius, then a positive integer
        // extra on the MapActivity's intent, each passed through ScaleUtils.densityScaled. The
        // result is finally raised to at least 3, so a scaled value of 2 becomes 3.
        int hitSize = (int) ScaleUtils.densityScaled(2);

        if (radius > 0) {
            hitSize = (int) ScaleUtils.densityScaled(radius);
        }

        Context c = context;
        if (c instanceof MapActivity) {
            MapActivity map = (MapActivity) c;
            int hitSizeDp = map.getIntent().getIntExtra("de.garverex.intent.extra.selrectd", 0);
            if (hitSizeDp > 0) {
                hitSize = (int) ScaleUtils.densityScaled(hitSizeDp);
            }
        }

        if (hitSize < 3) {
            hitSize = 3;
        }

        // Five x,y pairs trace the square and repeat the first corner, because a JTS LinearRing
        // must be closed. For example, point (100, 200) with half-size 10 gives (90,190),
        // (110,190), (110,210), (90,210), (90,190).
        int[] intCoordinates = new int[10];

        int xLeft = viewPoint.x - hitSize;
        int yTop = viewPoint.y - hitSize;
        int xRight = viewPoint.x + hitSize;
        int yBottom = viewPoint.y + hitSize;

        intCoordinates[0] = xLeft;
        intCoordinates[1] = yTop;

        intCoordinates[2] = xRight;
        intCoordinates[3] = yTop;

        intCoordinates[4] = xRight;
        intCoordinates[5] = yBottom;

        intCoordinates[6] = xLeft;
        intCoordinates[7] = yBottom;

        intCoordinates[8] = xLeft;
        intCoordinates[9] = yTop;
        return intCoordinates;
    }

    @Override
    protected int getMarkerStyle() {
        return -1;
    }

    @Override
    public String formatPosition(Coordinate coordinate, Point viewPoint) {
        Map<Object, List<Feature>> featureList = queryFeatures(viewPoint);
        Context c = context;
        if (c instanceof MapActivity) {
            MapActivity map = (MapActivity) c;
            map.showSelectionMenu(featureList, surveyType, actionMode);
        }
        return null; // no callback from MapActivity.showSelectionMenu
    }

    protected Map<Object, List<Feature>> queryFeatures(Point viewPoint) {
        Coordinate[] geoCoordinates;
        try {
            geoCoordinates = toCoordinates(viewPoint);
        } catch (TransformException e) {
            Logger.log("transformation failed " +
                    "(" + viewPoint.x + ", " + viewPoint.y + ") " + e.getMessage());
            return new HashMap<>(0);
        }

        LinearRing ring = geometryFactory.createLinearRing(geoCoordinates);
        Polygon polygon = geometryFactory.createPolygon(ring, null);
        // The query geometry is the square polygon without holes.
        return getMapView().getRenderingManager().findFeaturesByGeometry(polygon);
    }

    public void setActionMode(androidx.appcompat.view.ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * Unlike setActionMode, this does not store the action mode; it passes it straight to the
     * activity along with the survey type.
     */
    public void notifyActionMode(androidx.appcompat.view.ActionMode actionMode) {
        Context c = context;
        if (c instanceof MapActivity) {
            MapActivity map = (MapActivity) c;
            map.updateActionMode(actionMode, surveyType);
        }
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public int getHintResId() {
        // Select and multiselect survey types show no hint; every other type gets the
        // found-nothing text.
        if (NoteMode.SURVEY_SELECT.matches(surveyType) ||
                NoteMode.SURVEY_MULTISELECT.matches(surveyType)) {
            return 0;
        }

        return R.string.found_nothing;
    }


}
