/*
 * Draws an outlined circle at a focus point and hides the view again after a delay. showNeutral
 * draws a gray circle and makes the view visible. showFocus recolors the circle, white when focus
 * succeeded, and sets the view to GONE two seconds later. Both go through updateFocus, which
 * stores the point and paint color that onDraw reads and triggers a redraw.
 */
package de.garverex.android.applib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public final class CameraFocusIndicatorView extends View
{
    private PointF focusPoint;

    private final int focusColor = Color.WHITE;

    private final Paint paint = new Paint();

    public CameraFocusIndicatorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CameraFocusIndicatorView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE); // Kreis weiß
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAlpha(255); // Deckkraft auf Maximum
    }


    private void updateFocus(PointF focus, int color)
    {
        focusPoint = focus;
        paint.setColor(color);
        invalidate();
    }

    private static void hide(final CameraFocusIndicatorView indicatorView)
    {
        indicatorView.setVisibility(View.GONE);
    }

    /**
     * When isfocuesed is false, the current paint color is passed back, so a circle left gray by
     * showNeutral stays gray until it is hidden.
     */
    public final void showFocus(boolean isfocuesed, PointF focus)
    {
        updateFocus(focus, isfocuesed ? focusColor : paint.getColor());
        final CameraFocusIndicatorView indicatorView = this;
        postDelayed(() -> hide(indicatorView), 2000);
    }

    public final void showNeutral(PointF focus)
    {
        updateFocus(focus, Color.GRAY);
        this.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        PointF target = focusPoint;
        if (target != null)
        {
            // The radius is fixed at 50 pixels, drawn with the 2-pixel stroke set in the
            // constructor.
            canvas.drawCircle(target.x, target.y, 50, paint);
        }
    }
}
