/*
 * Rotates a GPS arrow image to the difference between a target angle and a compass heading. Each
 * value arrives separately through ArrowListener, the other is kept, and the arrow animates from
 * the previous difference to the new one. The arrow view is found only in onSizeChanged, so
 * updates before the first size change store state but do not animate.
 */
package de.garverex.android.map.ui.teltanex;

import teltanex.ArrowListener;

import geo.CoordinateMath;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.garverex.android.map.R;

public class TeltanexArrowCanvas extends LinearLayout implements ArrowListener {

    private ImageView arrowView;
    private float angle;
    private float compass;

    private Context context;

    private long lastUpdate = 0;
    private static int canvasWidth;
    private static int canvasHeight;

    public TeltanexArrowCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public void initialize(Context context) {
        this.context = context;
        angle = 0;
        compass = 0;
    }

    @Override
    public void setArrowRotation(float angle) {
        updateRotation(angle, this.compass);
    }

    @Override
    public void setArrowOffset(float compass) {
        updateRotation(this.angle, compass);
    }

    public void updateRotation(float newAngle, float newCompass) {
        // The old and new rotations are each angle minus compass; for example, angle 10 with
        // compass 350 gives -340, and a new pair of 10 and 5 gives 5.
        float myRotate = (float) CoordinateMath.round(angle - compass, 0);
        float anotherRotate = (float) CoordinateMath.round(newAngle - newCompass, 0);

        // take the short way round when the rotation crosses 0/360
        if (myRotate - anotherRotate > 270) myRotate -= 360;
        // With -340 and 5 the difference is -345, so the start becomes 20 and the arrow turns 15
        // degrees instead of 345.
        if (myRotate - anotherRotate < -270) myRotate += 360;

        RotateAnimation rotateAnim = new RotateAnimation(myRotate, anotherRotate,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setDuration(100);
        rotateAnim.setFillAfter(true);

        // Stored even when there is no arrow view yet, so the next update starts from these
        // values.
        angle = newAngle;
        compass = newCompass;
        Log.d("NLTAG", String.format("Angle: %f \tCompass: %f \t Result: %f", newAngle, newCompass, anotherRotate));
        if (arrowView != null) arrowView.startAnimation(rotateAnim);
    }

    public ArrowListener getListener(){
        return this;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        canvasWidth = w;
        canvasHeight = h;

        // Looked up here, once child views exist; until the first size change arrowView stays
        // null.
        arrowView = this.findViewById(R.id.gpsArrow);
    }
}
