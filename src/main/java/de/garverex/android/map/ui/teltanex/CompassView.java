/*
 * Turns accelerometer and magnetometer readings into a compass heading, rotates the arrow image to
 * it and passes it to two listeners. initialize must run before startListening, since it supplies
 * the SensorManager, looks up both sensors and finds the arrow view; stopListening unregisters
 * both sensors. Each sensor event stores its latest reading, and once both sensors have reported,
 * every event recomputes the heading and adjusts it for display rotation. If the heading moved by
 * at least one degree and at least 500 ms have passed, the arrow is animated and the listeners are
 * notified.
 */
package de.garverex.android.map.ui.teltanex;

import teltanex.ArrowListener;
import teltanex.HeadingListener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.garverex.android.map.R;

public class CompassView extends LinearLayout implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    /**
     * Latest reading of each sensor, overwritten in place on every event.
     */
    private float[] accelValues = new float[3];
    private float[] magnetValues = new float[3];

    /**
     * Both must be true before a heading can be computed. They are never reset, so after the first
     * pair every single event recomputes using the other sensor's last value.
     */
    private boolean accelReady = false;
    private boolean magnetReady = false;

    private float[] rotationMatrix = new float[9];
    private float[] orientation = new float[3];

    private boolean ready;

    /**
     * The last heading applied; it is the start angle of the next animation and the reference for
     * the one-degree filter.
     */
    private float currentAngle = 0f;

    private HeadingListener angleListener;
    private ArrowListener bearingListener;

    private ImageView arrowImage;

    private float[] buffer = new float[20];
    private int counter = 0;
    private long lastUpdateTime = 0;
    public Context context;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public void startListening() {
        // SENSOR_DELAY_GAME delivers events at a high rate, which is why heading updates are
        // filtered further down.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void stopListening() {
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);
    }

    public void initialize(HeadingListener headingListener, SensorManager sensorManager, ArrowListener arrowListeners) {
        this.bearingListener = arrowListeners;
        this.angleListener = headingListener;
        this.sensorManager = sensorManager;
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        arrowImage = findViewById(R.id.arrow);
        ready = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == accelerometer) {
            System.arraycopy(event.values, 0, accelValues, 0, event.values.length);
            accelReady = true;
        } else if (event.sensor == magnetometer) {
            System.arraycopy(event.values, 0, magnetValues, 0, event.values.length);
            magnetReady = true;
        }

        if (accelReady && magnetReady) {
            // Passing null skips the inclination matrix. getOrientation puts the azimuth, in
            // radians from -π to π, into orientation[0].
            SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);
            SensorManager.getOrientation(rotationMatrix, orientation);
            // Adding 360 before the modulo maps negative azimuths into the 0 to 360 range; for
            // example, -90° becomes 270.
            float azimuth = (float) (Math.toDegrees(orientation[0]) + 360) % 360;

            // Anpassung an Bildschirmrotation
            int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_90:
                    azimuth += 90;
                    break;
                case Surface.ROTATION_180:
                    azimuth += 180;
                    break;
                case Surface.ROTATION_270:
                    azimuth += 270;
                    break;
            }

            // Filter kleine Änderungen
            if (Math.abs(currentAngle - azimuth) < 1.0f) return;

            // Begrenze Aktualisierungsrate (500ms)
            if (System.currentTimeMillis() - lastUpdateTime < 500) return;

            // The angles are negated so the image turns opposite to the heading, pivoting about
            // its own centre.
            RotateAnimation rotate = new RotateAnimation(
                    -currentAngle, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            // Receives the newly computed heading.
            angleListener.onHeadingChanged(azimuth);

            // The 500 ms duration matches the update limit, and fillAfter keeps the final angle
            // once the animation ends.
            rotate.setDuration(500);
            rotate.setFillAfter(true);
            arrowImage.startAnimation(rotate);

            // Saved only when an update is applied, so filtered events move neither the reference
            // angle nor the timestamp.
            currentAngle = azimuth;
            bearingListener.setArrowOffset(azimuth);
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
