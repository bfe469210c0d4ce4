/*
 * Runs one teltanex for the controller. startTeltanex stores the targets as points, starts the
 * compass and GNSS updates, draws the targets on the map overlays and starts a timer that ticks
 * once a second. Each GNSS fix reaches onPosition. It computes the distance either to the single
 * target or to the perpendicular foot on the offset axis between the first two targets, then
 * updates the labels, arrow rotation and overlays and refits the map if needed. The active flag
 * and lastUpdateTime link onPosition, the timer and stopTeltanex, while targets, pointMode and
 * offset link startTeltanexNow to onPosition. saveState and restoreState store the targets as flat
 * x,y pairs.
 */
package teltanex;

import app.gnss.GnssFix;
import app.gnss.GnssLocationProvider;
import app.gnss.TiltStatus;
import app.render.ScaleUtils;
import app.util.TaskModelHelper;

import projection.Projection;

import host.MapHost;

import geo.CoordinateMath;
import geom.TransformException;

import logging.Logger;

import overlay.ArrowLayer;
import overlay.GeometryOverlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.MapFragment;
import de.garverex.android.map.ui.MapView;
import de.garverex.android.map.ui.teltanex.CompassView;
import de.garverex.android.map.ui.teltanex.TeltanexArrowCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Runs one teltanex: tracks GNSS fixes and heading, updates the labels, arrow and map overlays,
 * and saves or restores the targets.
 */
public class TeltanexPresenter implements GnssLocationProvider.PositionCallback, HeadingListener {

    /**
     * Every view, colour, string and map lookup goes through this fragment, so it needs a view and
     * an attached activity.
     */
    private final MapFragment activity;

    private TeltanexArrowCanvas arrowCanvas;
    private CompassView compassView;
    private TextView topLabel;
    private TextView leftLabel;
    /**
     * Maps a fix's tilt status to the top label's text and colour; it is filled once in the
     * constructor.
     */
    private Map<TiltStatus, StatusStyle> stateStyles;
    private TextView rightLabel;
    private TextView stationingLabel;
    private ArrowListener arrowListener;

    private GnssLocationProvider locationTracker;
    /**
     * Point mode reads only the first target; line mode reads the first two.
     */
    private ArrayList<Geometry> targets;
    private boolean pointMode;
    /**
     * Long.MAX_VALUE before any fix makes the timer's elapsed time negative, so no timeout shows
     * until the first fix arrives.
     */
    private long lastUpdateTime = Long.MAX_VALUE;
    private Coordinate targetCoordinate;
    private String teltanexType;
    private Handler handler;
    private Runnable updateRunnable;
    private boolean active = false;
    /**
     * Stays at Double.MAX_VALUE until the first fix with targets passes through updateLabels.
     */
    private double targetDistance = Double.MAX_VALUE;
    private double stationing = 0;
    /**
     * The line axis is shifted sideways by this amount when onPosition computes the foot and
     * stationing.
     */
    private double offset = 0;
    private float arrowAngle;
    private float heading;
    private TextView timeoutLabel;
    private float targetAccuracy;

    public TeltanexPresenter(MapFragment activity) {
        super();

        this.activity = activity;
        // requireView throws IllegalStateException when the fragment has no view, so the presenter
        // must be built after the view exists.
        this.arrowCanvas = (TeltanexArrowCanvas) this.findView(R.id.teltanex_arrow_view);
        this.compassView = (CompassView) this.findView(R.id.compassView);
        this.topLabel = (TextView) this.findView(R.id.teltanex_status_label);
        this.leftLabel = (TextView) this.findView(R.id.teltanex_distance);
        this.rightLabel = (TextView) this.findView(R.id.teltanex_accuracy);
        this.stationingLabel = (TextView) this.findView(R.id.teltanex_stationing);
        this.timeoutLabel = (TextView) this.findView(R.id.teltanex_timeout);
        this.timeoutLabel.setVisibility(View.GONE);

        // One listener from the arrow canvas is shared: onPosition sets its rotation, and it is
        // also handed to the compass view.
        this.arrowListener = this.arrowCanvas.getListener();

        // Passes this presenter as the HeadingListener, together with the sensor service and the
        // shared arrow listener.
        this.compassView.initialize(this, (SensorManager) this.getHostActivity().getSystemService(Context.SENSOR_SERVICE), this.arrowListener);
        this.locationTracker = new GnssLocationProvider();

        heading = 0f;
        arrowAngle = 0f;
        targetAccuracy = 0f;
        this.stateStyles = new HashMap<>();
        // A status with no entry here leaves the top label as it was when applyStateStyle runs.
        this.stateStyles.put(new TiltStatus(false, null), new StatusStyle(getText(R.string.gnss_state_disabled), Color.GRAY));
        this.stateStyles.put(new TiltStatus(true, "INVALID"), new StatusStyle(getText(R.string.gnss_state_off), Color.GRAY));

        this.stateStyles.put(new TiltStatus(true, "OFF"), new StatusStyle(getText(R.string.gnss_state_off), Color.GRAY));
        this.stateStyles.put(new TiltStatus(true, "POWERON"), new StatusStyle(getText(R.string.gnss_state_starting), getColor(R.color.gnss_state_intro)));
        this.stateStyles.put(new TiltStatus(true, "INITIALIZE"), new StatusStyle(getText(R.string.gnss_state_starting), getColor(R.color.gnss_state_intro)));
        this.stateStyles.put(new TiltStatus(true, "ACTIVE"), new StatusStyle(getText(R.string.gnss_state_on), getColor(R.color.gnss_state_time_ok)));


    }

    public float getTargetAccuracy() {
        return targetAccuracy;
    }

    private void resetLabels() {
        // Puts all four labels back to the waiting text on the "off" colour, hides the timeout and
        // clears the last fix time.
        this.leftLabel.setBackgroundColor(getColor(R.color.gnss_state_off));
        this.topLabel.setBackgroundColor(getColor(R.color.gnss_state_off));
        this.stationingLabel.setBackgroundColor(getColor(R.color.gnss_state_off));
        this.rightLabel.setBackgroundColor(getColor(R.color.gnss_state_off));

        this.leftLabel.setText(getText(R.string.teltanex_wait_for_gps));
        this.topLabel.setText(getText(R.string.teltanex_wait_for_gps));
        this.stationingLabel.setText(getText(R.string.teltanex_wait_for_gps));
        this.rightLabel.setText(getText(R.string.teltanex_wait_for_gps));
        timeoutLabel.setVisibility(View.GONE);

        // Resetting to Long.MAX_VALUE keeps the next run from showing a timeout left over from an
        // earlier fix.
        lastUpdateTime = Long.MAX_VALUE;
    }

    private void updateLabels(double distance, float accuracy) {
        // Three colour bands with the default threshold of 1.0: a distance of 0.8 leaves -0.2 and
        // shows OK; 1.5 leaves 0.5, which is below 1.0, so it shows inactive; 2.5 leaves 1.5 and
        // shows off. The middle band therefore reaches up to twice the threshold.
        double requiredDistance = this.getDistanceThreshold();
        double remainingDistanceToTarget = distance - requiredDistance;


        if (remainingDistanceToTarget <= 0) {
            this.leftLabel.setBackgroundColor(getColor(R.color.gnss_state_time_ok));
        } else if (remainingDistanceToTarget < requiredDistance) {
            this.leftLabel.setBackgroundColor(getColor(R.color.gnss_state_time_inactive));
        } else {
            this.leftLabel.setBackgroundColor(getColor(R.color.gnss_state_off));
        }
        targetDistance = distance;


        // Only two states here: a value at or below the threshold (default 3.0) shows OK, and
        // anything above shows the intro colour.
        float requiredAccuracy = this.getAccuracyThreshold();
        float remainingAccuracyToTarget = accuracy - requiredAccuracy;
        if (remainingAccuracyToTarget <= 0) {

            this.rightLabel.setBackgroundColor(getColor(R.color.gnss_state_time_ok));
        } else {
            this.rightLabel.setBackgroundColor(getColor(R.color.gnss_state_intro));
        }
        // Stored for the controller, which writes it with the surveyed point.
        targetAccuracy = accuracy;

        this.leftLabel.setText(formatDistance(distance));
        this.rightLabel.setText(formatDistance(accuracy));

    }

    private void markUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();

    }

    private void updateStationing(double stationing2) {

        this.stationing = stationing2;
        this.stationingLabel.setText(formatDistance(stationing2));

    }

    private void applyStateStyle(GnssFix nmeaData) {
        // The lookup key is the fix's tiltData.
        StatusStyle style = stateStyles.get(nmeaData.tiltData);
        if (style != null) {
            this.topLabel.setBackgroundColor(style.color);
            this.topLabel.setText(style.text);
        }
    }

    /**
     * Seconds; it is used both as the GNSS update interval and as half the timeout limit.
     */
    private int getUpdateInterval() {
        return 3;
    }

    private void startUpdateTimer() {

        if (handler == null) {
            // The Handler and Runnable are built once and reused across runs; the no-argument
            // Handler uses the looper of the thread that first starts the timer.
            handler = new Handler();
        }
        if (updateRunnable == null) {
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        // Whole seconds since the last fix, capped at 10000. With an interval of
                        // 3, the timeout label appears once more than 6 seconds pass, e.g. 7
                        // seconds.
                        long timeSinceLastUpdate = (System.currentTimeMillis() - lastUpdateTime) / 1000;
                        if (timeSinceLastUpdate > 10000) {
                            timeSinceLastUpdate = 10000;
                        }
                        if (timeSinceLastUpdate > 2 * getUpdateInterval()) {


                            TeltanexPresenter.this.timeoutLabel.setText(activity.getString(R.string.teltanex_timeout, timeSinceLastUpdate));
                            TeltanexPresenter.this.timeoutLabel.setVisibility(View.VISIBLE);
                        } else {
                            TeltanexPresenter.this.timeoutLabel.setVisibility(View.GONE);

                        }

                        // The runnable reposts itself every second only while active, so
                        // stopTeltanex ends the loop at the next tick.
                        handler.postDelayed(updateRunnable, 1000);
                    }

                }
            };
        }

        handler.post(updateRunnable);

    }

    private class StatusStyle {
        String text;
        Integer color;

        StatusStyle(String text, Integer color) {
            super();
            this.text = text;
            this.color = color;
        }

    }

    private void resetPointMode() {
    }

    public boolean isPointMode() {
        return pointMode;
    }

    private float getAccuracyThreshold() {
        // Both thresholds come from default shared preferences under keys from string resources,
        // with defaults of 3.0 for accuracy and 1.0 for distance.
        return PreferenceManager.getDefaultSharedPreferences(getHostActivity()).getFloat(getHostActivity().getString(R.string.teltanex_accuracy_threshold), 3.0f);
    }

    private float getDistanceThreshold() {
        return PreferenceManager.getDefaultSharedPreferences(getHostActivity()).getFloat(getText(R.string.teltanex_distance_threshold), 1.0f);
    }

    /**
     * Keys carry the class name as a prefix so they stay apart from other entries in the same
     * Bundle.
     */
    private static final String TELTANEX_TYPE_KEY = TeltanexPresenter.class.getName() + "_teltanexType";
    private static final String TELTANEX_COORDS_KEY = TeltanexPresenter.class.getName() + "_teltanexCoords";

    public boolean isTeltanexActive() {
        return active;
    }

    /**
     * Restarts a saved teltanex; coordinates are read as x,y pairs, so an odd-length array would
     * throw on the last index.
     */
    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            // saveState writes a type only while a teltanex runs, so a missing type means nothing
            // is restored.
            String type = savedState.getString(TELTANEX_TYPE_KEY, null);
            if (type != null) {
                double coords[] = savedState.getDoubleArray(TELTANEX_COORDS_KEY);
                List<Coordinate> coordinates = new ArrayList<Coordinate>();
                // Missing coordinates still start a teltanex with no targets; onPosition then
                // returns early on every fix.
                if (coords != null) {
                    for (int i = 0; i < coords.length; i += 2) {
                        coordinates.add(new Coordinate(coords[i], coords[i + 1]));
                    }
                }
                // Goes through startTeltanex, so a restored run may wait for the location
                // permission.
                this.startTeltanex(type, coordinates);
            }
        }
    }

    public void saveState(Bundle container) {
        if (isTeltanexActive()) {
            container.putString(TELTANEX_TYPE_KEY, this.teltanexType);
            // Targets become flat x,y pairs: targets (1,2) and (3,4) give [1,2,3,4]; z values are
            // not saved.
            double coords[] = new double[targets.size() * 2];
            for (int i = 0; i < targets.size(); i++) {
                int a = i * 2;
                coords[a] = targets.get(i).getCoordinate().x;
                coords[a + 1] = targets.get(i).getCoordinate().y;
            }
            container.putDoubleArray(TELTANEX_COORDS_KEY, coords);
        }
    }

    /**
     * Sets the offset of the teltanex axis.
     */
    public void setOffset(double val) {

        this.offset = val;
        // The layer is cast to ArrowLayer, so the axis layer must be that type; the stored offset
        // takes effect in onPosition from the next fix.
        ArrowLayer axis = (ArrowLayer) this.getAxisLayer();
        axis.setOffset(val);

    }

    /**
     * With location permission missing, the teltanex starts only after permission is granted.
     */
    public void startTeltanex(final String type, final List<Coordinate> coordinates) {
        final Activity activity = this.getHostActivity();
        if (GnssLocationProvider.lacksLocationPermission(activity)) {
            // The host activity is cast to MapHost; once the permission is granted, the runnable
            // starts the teltanex with the same type and coordinates.
            GnssLocationProvider.requestPermissionThen((MapHost) activity, new Runnable() {
                @Override
                public void run() {
                    startTeltanexNow(type, coordinates);
                }
            });
        }
        else {
            startTeltanexNow(type, coordinates);
        }
    }

    public void startTeltanexNow(final String type, final List<Coordinate> coordinates) {
        this.teltanexType = type;
        // A new list replaces the old targets, so a restart discards the previous ones.
        this.targets = new ArrayList<>(coordinates.size());
        for (Coordinate coordinate : coordinates) {
            this.targets.add(geometryFactory.createPoint(coordinate));
        }

        // Any type other than the point type is handled as a line teltanex with at least two
        // targets.
        this.pointMode = this.teltanexType.equals("TELTANEX_POINT_TYPE");
        if (this.pointMode) {
            this.resetPointMode();
        }

        this.compassView.startListening();

        // Starts GNSS updates every getUpdateInterval seconds with this presenter as the callback,
        // so fixes arrive in onPosition.
        this.locationTracker.startLocationUpdates(this.getHostActivity(), true, "map.0", this.getUpdateInterval(), TeltanexPresenter.this);

        GeometryOverlay pointLayer = this.getPointsLayer();
        GeometryOverlay axisLayer = this.getAxisLayer();

        // Both layers are cleared, then only the layer for the current mode gets the targets.
        pointLayer.clear();
        axisLayer.clear();

        if (this.pointMode) {
            // add coordinates and recreate geometries
            pointLayer.addCoordinates(coordinates.toArray(new Coordinate[coordinates.size()]));
            pointLayer.addCoordinatesToGeometries();
        } else {
            // add coordinates and recreate line geometry
            axisLayer.addCoordinates(coordinates.toArray(new Coordinate[coordinates.size()]));
            axisLayer.addCoordinatesToGeometries();
        }
        this.getMapView().postInvalidate();
        // active is set before the timer starts, so its first run sees it as true and keeps
        // rescheduling.
        active = true;
        this.startUpdateTimer();
    }

    public void stopTeltanex() {
        // Stops the compass and GNSS, empties both overlays and resets the labels, which also
        // clears lastUpdateTime; clearing active last ends the timer loop.
        this.compassView.stopListening();
        this.locationTracker.stop();

        GeometryOverlay pointLayer = this.getPointsLayer();
        GeometryOverlay axisLayer = this.getAxisLayer();

        pointLayer.clear();
        axisLayer.clear();

        this.resetLabels();
        this.getMapView().postInvalidate();
        // Clears the map info text left by the teltanex.
        this.activity.getMapActivity().getMapInfo().setText("");
        active = false;
    }

    // called on position or heading change
    public void refresh() {
    }

    @Override
    public void onHeadingChanged(float headingDegree) {
        // Only stores the heading; the arrow's rotation is set in onPosition from the position and
        // target.
        this.heading = headingDegree;
        refresh();
    }

    /**
     * Field initializers run before the constructor body, so this factory is ready before
     * restoreState reaches startTeltanexNow.
     */
    private GeometryFactory geometryFactory = new GeometryFactory();

    @Override
    public void onPosition(GnssFix nmeaData) {

        // update labels and compute arrow angle 
        this.markUpdateTime();
        this.targetCoordinate = nmeaData.coordinate;

        if (this.targets == null || this.targets.size() == 0) { // no targets available
            return;
        }

        if (!this.pointMode) { // line teltanex mode
            // Both axis ends are shifted by the offset, and the cross-track distance and
            // stationing are measured against this shifted axis.
            Coordinate[] offSetPoint = computeArrowPoints(this.targets.get(0).getCoordinate(), this.targets.get(1).getCoordinate(), this.offset);
            final Coordinate firstArrowCoordinate = offSetPoint[0];
            final Coordinate secondArrowCoordinate = offSetPoint[1];

            // The foot of the perpendicular from the position onto the shifted axis; distance is
            // the gap across the axis and stationing is the length along it from the shifted
            // start.
            final Coordinate normalCoordinate = CoordinateMath.perpendicularFoot(firstArrowCoordinate, secondArrowCoordinate, nmeaData.coordinate);
            final double distance = CoordinateMath.distance(nmeaData.coordinate, normalCoordinate);
            double stationing = CoordinateMath.distance(normalCoordinate, firstArrowCoordinate);
            final double arrowAngle = CoordinateMath.azimuth(firstArrowCoordinate, secondArrowCoordinate, 0);
            final double actualAngle = CoordinateMath.azimuth(firstArrowCoordinate, normalCoordinate, 0);
            // When the foot lies behind the shifted start, the direction from the start to the
            // foot is opposite to the axis. The two angles then differ by more than 5, so the
            // stationing becomes negative: a foot 3 units behind the start gives -3.
            if (Math.abs(CoordinateMath.normalizeAngle(arrowAngle, 0) - CoordinateMath.normalizeAngle(actualAngle, 0)) > 5) {
                stationing *= -1;
            }
            this.updateLabels(distance, nmeaData.speed);
            this.updateStationing(stationing);
            // The arrow points from the position to the foot, and the canvas receives the negated
            // angle.
            this.arrowAngle = (float) CoordinateMath.azimuth(nmeaData.coordinate, normalCoordinate, 0);
            this.arrowListener.setArrowRotation(this.arrowAngle * -1);
            this.refresh();

            // Rebuilt on every fix with the two unshifted targets, the foot and the current
            // position, so the overlay shows the axis and the path to it.
            GeometryOverlay axisLayer = this.getAxisLayer();
            axisLayer.clear();
            axisLayer.addCoordinate(this.targets.get(0).getCoordinate());
            axisLayer.addCoordinate(this.targets.get(1).getCoordinate());
            axisLayer.addCoordinate(normalCoordinate);
            axisLayer.addCoordinate(nmeaData.coordinate);
            axisLayer.addCoordinatesToGeometries();

            this.getMapView().postInvalidate(); // for axis layer
            this.zoomToTarget(nmeaData.coordinate, normalCoordinate);

        } else { // point teltanex mode

            // Point mode measures a straight line to the first target only, and reports no
            // stationing.
            final Coordinate target = this.targets.get(0).getCoordinate();
            double distance = CoordinateMath.distance(nmeaData.coordinate, target);
            this.updateLabels(distance, nmeaData.speed);


            this.arrowAngle = (float) CoordinateMath.azimuth(nmeaData.coordinate, target, 0);
            this.arrowListener.setArrowRotation(arrowAngle * -1);
            this.refresh();

            // The points layer is rebuilt on every fix with just the target and the current
            // position.
            GeometryOverlay pointLayer = this.getPointsLayer();
            pointLayer.clear();

            pointLayer.addCoordinate(target);
            pointLayer.addCoordinate(nmeaData.coordinate);

            pointLayer.addCoordinatesToGeometries();
            this.getMapView().postInvalidate();
            this.zoomToTarget(nmeaData.coordinate, target);
        }

        // Runs only when targets exist, because the early return above skips it.
        this.applyStateStyle(nmeaData);
    }

    private void zoomToTarget(final Coordinate gpsCoordinate, final Coordinate target) {
        // define target extent
        Envelope currentViewport = this.getMapView().getViewport().getEnvelope();
        double scale = this.getMapView().getViewport().getScale();
        // Shrinks the current view by the panel at the top and a fixed margin at the bottom, so a
        // point hidden under the panel counts as outside.
        Envelope currentEnvelope = this.computeViewport(currentViewport, false, scale);
        boolean refreshViewport = !currentEnvelope.contains(target) || !currentEnvelope.contains(gpsCoordinate);
        if (!refreshViewport) { // points are in viewport -> test, that the points will not be seen as a single point 
            double distance = CoordinateMath.distance(target, gpsCoordinate);
            double scale2 = this.getMapView().getViewport().getScale();
            // Points within view still cause a refit when the scale is above 100 and distance
            // divided by scale is below 0.005. For example, at scale 1000 a distance of 4 gives
            // 0.004 and forces a zoom in.
            if (scale2 > 100 && distance / scale2 < 0.005) { // points to near together 
                refreshViewport = true;
            }
        }


        if (refreshViewport) {

            Envelope focusEnvelope = new Envelope();
            focusEnvelope.expandToInclude(target);
            focusEnvelope.expandToInclude(gpsCoordinate);
            // Pads each side by 15% of the longer side: a 20 by 10 box grows by 3 to 26 by 16.
            focusEnvelope.expandBy(Math.max(focusEnvelope.getWidth(), focusEnvelope.getHeight()) * 0.15);// add 15% buffer around extent


            double glViewportAspect = ((double) this.getMapView().getWidth()) / ((double) this.getMapView().getHeight());
            double dataViewportAspect = focusEnvelope.getWidth() / focusEnvelope.getHeight();
            // Only the width is padded to match the view's aspect. With a view aspect of 2 and a
            // 26 by 16 box, each side grows by (2*16-26)/2 = 3, giving 32 by 16.
            boolean addWidth = glViewportAspect > dataViewportAspect;
            if (addWidth) {
                final double expandByX = (glViewportAspect * focusEnvelope.getHeight() - focusEnvelope.getWidth()) / 2;
                focusEnvelope.expandBy(expandByX, 0);
            }

            String defaultGeom = TaskModelHelper.getUnitName(this.getMapView().getTask());
            final Projection projection = Projection.resolve(this.getHostActivity(), defaultGeom);
            final double viewportScale = ScaleUtils.scaleForView(this.getMapView(), focusEnvelope, projection);
            // With inverse set, the box grows by the panel height on top and the margin below, so
            // both points stay clear of the panel.
            final Envelope wantedViewport = this.computeViewport(focusEnvelope, true, viewportScale);

            double maxScale = 100;
            // A fitted scale below 100 widens the viewport to match scale 100: at scale 50 each
            // side grows by half the width and height, which doubles both.
            if (viewportScale < maxScale) {
                // correct viewport  size with at least  maxScale 
                final double expandX = (maxScale / viewportScale - 1) * wantedViewport.getWidth() / 2;
                final double expandY = (maxScale / viewportScale - 1) * wantedViewport.getHeight() / 2;
                wantedViewport.expandBy(expandX, expandY);
            }

            // The new extent is applied on a separate thread; a TransformException is only logged,
            // and the view keeps its extent.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        getMapView().getViewport().setExtentAndNotify(wantedViewport);

                    } catch (TransformException e1) {
                        Logger.log("Should never reach here. Error zooming map at teltanex");
                        Logger.error(e1);
                    }
                }
            });
            th.start();
        }
    }

    public static String formatDistance(double distance) {
        // Two decimals in the default locale, so 1.5 shows as "1.50", or "1,50" in a locale with a
        // decimal comma.
        return String.format(Locale.getDefault(), "%.2f", distance);
    }

    /**
     * Returns the start and end point of the teltanex axis shifted by the given offset.
     *
     * @param first      start point
     * @param second     end point
     * @param offsetDist offset of the axis
     * @return the shifted start and end point
     */
    public static Coordinate[] computeArrowPoints(Coordinate first,
                                                  Coordinate second, double offsetDist) {
        final Coordinate firstArrowCoordinate = CoordinateMath.offsetPoint(first, second, 0, offsetDist);
        final double distance = CoordinateMath.distance(first, second);
        final Coordinate secondArrowCoordinate = CoordinateMath.offsetPoint(first, second, distance, offsetDist);
        return new Coordinate[]{firstArrowCoordinate, secondArrowCoordinate};
    }

    private GeometryOverlay getAxisLayer() {
        // Start, stop and onPosition all reach the overlays through these fixed layer names.
        return this.getMapView().getRenderingManager().getOrCreateLayer("TELTANEX_AXIS", null);
    }

    private GeometryOverlay getPointsLayer() {
        return this.getMapView().getRenderingManager().getOrCreateLayer("TELTANEX_POINTS", null);
    }

    public View findView(int id) {
        return this.activity.requireView().findViewById(id);
    }

    public int getColor(int idColor) {
        return ContextCompat.getColor(this.activity.requireContext(), idColor);
    }

    public Activity getHostActivity() {
        return this.activity.requireActivity();
    }

    public MapView getMapView() {
        return this.activity.getMapView();
    }

    public String getText(int idColor) {
        return this.activity.getString(idColor);
    }

    public double getTargetDistance() {
        return this.targetDistance;
    }

    public Coordinate getTargetCoordinate() {
        return this.targetCoordinate;
    }

    public double getStationing() {
        return this.stationing;
    }

    public Envelope computeViewport(Envelope focusEnvelope, boolean inverse, double maxScale) {

        // The panel height in pixels and the fixed margin are both divided by the context-adjusted
        // scale to get map units.
        int scalarY = this.activity.requireView().findViewById(R.id.teltanex_panel).getHeight();
        int offsetY = (int) ScaleUtils.densityScaled(55);

        String defaultGeom = TaskModelHelper.getUnitName(this.getMapView().getTask());
        final Projection projection = Projection.resolve(this.getHostActivity(), defaultGeom);
        maxScale = ScaleUtils.scaleForContext(this.getHostActivity(), maxScale, projection);
        double offsetYUnitScaled = scalarY / maxScale;
        double offsetScalarYUnitScaled = offsetY / maxScale;

        // compute sub/add focusEnvelope
        double minY = inverse ? focusEnvelope.getMinY() - offsetScalarYUnitScaled : focusEnvelope.getMinY() + offsetScalarYUnitScaled;
        double maxY = inverse ? focusEnvelope.getMaxY() + offsetYUnitScaled : focusEnvelope.getMaxY() - offsetYUnitScaled;
        return new Envelope(focusEnvelope.getMinX(), focusEnvelope.getMaxX(), minY, maxY);
    }


}
