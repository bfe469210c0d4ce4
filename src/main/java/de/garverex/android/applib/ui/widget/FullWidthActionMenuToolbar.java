/*
 * A toolbar that makes its action menu take the full width and uses fixed start and end content
 * insets of 25 pixels.
 */
package de.garverex.android.applib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class FullWidthActionMenuToolbar extends Toolbar
{
    public FullWidthActionMenuToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyContentInsets();
    }

    protected void applyContentInsets()
    {
        setContentInsetsAbsolute(25, 25);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params)
    {
        if (child instanceof ActionMenuView)
        {
            // Setting MATCH_PARENT before the child is added makes the action menu view span the
            // toolbar's whole width instead of wrapping its content.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        super.addView(child, params);
    }
}
