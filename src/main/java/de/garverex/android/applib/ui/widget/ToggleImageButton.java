/*
 * A checkable image button with an optional label that toggles on each tap and can animate the
 * change. A tap runs performClick, then toggle and setChecked, then updateChecked. updateChecked
 * stores the new state, notifies the listener, and either refreshes the drawable state at once or
 * plays checkAnimation. The drawable shows the checked state through animatingChecked rather than
 * checked, so during the animation the listener callbacks switch the visible state from the old
 * value to the new one halfway through.
 */
package de.garverex.android.applib.ui.widget;


import de.garverex.android.map.R;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
public class ToggleImageButton extends FrameLayout implements Checkable, Animation.AnimationListener
{


    private boolean checked;


    /**
     * This flag drives the drawable's checked state and lags behind checked while the animation
     * runs.
     */
    private boolean animatingChecked;


    /**
     * This is taken from android:clickable and defaults to true; when it is false, touches go
     * through the normal View handling instead of toggling.
     */
    private boolean clickable = true;


    private OnCheckedChangeListener onCheckedChangeListener;

    private Animation checkAnimation;


    private TextView textView;

    public ToggleImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        checked = false;
        animatingChecked = false;

        checkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.toggle_animation);
        if (checkAnimation != null)
        {
            // One reverse repeat plays the animation forward and then back, and onAnimationRepeat
            // at the turning point is where the visible state switches.
            checkAnimation.setRepeatCount(1);
            checkAnimation.setRepeatMode(Animation.REVERSE);
            checkAnimation.setAnimationListener(this);
        }

        int buttonId = 0;
        CharSequence textValue = "";
        if (attrs != null)
        {
            // An absent src leaves 0 as the image resource, and an absent text gives null.
            buttonId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            textValue = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            clickable = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "clickable", true);
        }
        inflate(getContext(), R.layout.toggle_image_button_layout, this);

        ImageView toggleImageView = findViewById(R.id.toggleImage);
        if (toggleImageView != null)
            toggleImageView.setImageResource(buttonId);

        textView = findViewById(R.id.toggleText);
        this.setText((String) textValue);
    }

    public interface OnCheckedChangeListener
    {

        void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked);
    }


    public void setCheckedWithAnimation(boolean value, boolean skipAnimation)
    {
        this.updateChecked(value, skipAnimation, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // When clickable, the button handles DOWN and UP itself: DOWN is swallowed and UP fires
        // performClick, so children never receive these two events. Other actions, such as MOVE or
        // CANCEL, go through the normal dispatch.
        if (this.clickable)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    this.performClick();
                    break;
                default:
                    return super.dispatchTouchEvent(event);
            }
            return true;
        }
        else
        {
            return super.dispatchTouchEvent(event);
        }

    }

    public void updateChecked(boolean value, boolean skipAnimation, boolean callListener)
    {
        // When the value is unchanged there is no listener call and no animation, so setting the
        // same value twice has no effect.
        if (checked == value)
        {
            return;
        }
        checked = value;

        // Passing false for callListener lets code change the state without notifying the
        // listener.
        if (this.onCheckedChangeListener != null && callListener)
        {
            this.onCheckedChangeListener.onCheckedChanged(this, checked);
        }

        // skipAnimation true only refreshes the state at once, while false runs checkAnimation and
        // sets the text color after 100 ms.
        if (skipAnimation)
        {
            this.animatingChecked = this.isChecked();
            this.refreshDrawableState();
            if (textView != null && !TextUtils.isEmpty(textView.getText()))
            {
                if (checked)
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
                else
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
            }
        }
        else
        {
            setAnimation(checkAnimation);
            startAnimation(checkAnimation);
            // The handler on the main looper runs the color update 100 ms later on the UI thread,
            // whichever thread called this method.
            Handler colorHandler = new Handler(Looper.getMainLooper());
            colorHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    if (checked)
                        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
                    else
                        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
                }
            }, 100);
        }
    }

    public OnCheckedChangeListener getOnCheckedChangeListener()
    {
        return onCheckedChangeListener;
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        // At the halfway point the drawable switches to the new state while the animation plays
        // back.
        this.animatingChecked = this.isChecked();
        this.refreshDrawableState();
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        // At this point checked already holds the new value, so the drawable first shows the old
        // state, for example still unchecked when switching to checked.
        this.animatingChecked = !this.isChecked();
        this.refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        if (animatingChecked)
        {
            // One extra slot is reserved so mergeDrawableStates has room to add state_checked.
            int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            View.mergeDrawableStates(drawableState, new int[]{android.R.attr.state_checked});
            return drawableState;
        }
        else
        {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    @Override
    public boolean performClick()
    {
        toggle();
        // The base performClick plays the click sound itself when an OnClickListener is set, so
        // the sound is played here only when there is none, keeping it to once per click.
        if (!hasOnClickListeners())
        {
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        return super.performClick();
    }

    @Override
    public void setChecked(boolean value)
    {
        // Checking by tap or through setChecked always animates and notifies; updateChecked can
        // skip either step.
        this.updateChecked(value, false, true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener)
    {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public void setText(String text)
    {
        if (textView != null)
        {
            textView.setText(text);
            if (checked)
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
            else
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
        }
    }

    @Override
    public void toggle()
    {
        setChecked(!checked);
    }

}
