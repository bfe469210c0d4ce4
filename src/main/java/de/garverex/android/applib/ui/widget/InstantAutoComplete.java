/*
 * An autocomplete field that filters and shows suggestions without a minimum typed length, opening
 * its list whenever it gains focus and has an adapter. It also changes two keyboard paths: the
 * Done action only hides the soft keyboard, and Back pressed while the list is open first tries to
 * hide the keyboard.
 */
package de.garverex.android.applib.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Erweitert, um dafür zu sorgen, dass die Vorschläge beim Fokussieren angezeigt werden
 */

public class InstantAutoComplete extends AppCompatAutoCompleteTextView
{

    public InstantAutoComplete(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override

    public boolean enoughToFilter()
    {
        // Returning true lets filtering run on any text, even empty text, so focus alone can fill
        // the list.
        return true;

    }

    @Override

    public void onEditorAction(int paramInt)
    {


        // Done is handled here only by hiding the keyboard, and every other action goes to the
        // default handling.
        if (paramInt == EditorInfo.IME_ACTION_DONE)
        {

            InputMethodManager localInputMethodManager = (InputMethodManager) getContext().getSystemService("input_method");
            if (localInputMethodManager != null)
                localInputMethodManager.hideSoftInputFromWindow(findFocus().getWindowToken(), 2);

        } else
        {

            super.onEditorAction(paramInt);

        }

    }

    @Override

    protected void onFocusChanged(boolean hasFocus, int paramInt, Rect paramRect)
    {

        super.onFocusChanged(hasFocus, paramInt, paramRect);

        if (hasFocus)
        {

            Adapter adapter = getAdapter();

            if (adapter != null)
            {

                showDropDown();

                // Filtering the current text right after the dropdown opens fills it with matches
                // for whatever is already typed.
                performFiltering(getText(), 0);

            }

        }

    }

    @Override

    public boolean onKeyPreIme(int paramInt, KeyEvent paramKeyEvent)
    {

        if ((paramInt == KeyEvent.KEYCODE_BACK) && (isPopupShowing()))
        {

            InputMethodManager localInputMethodManager = (InputMethodManager) getContext().getSystemService("input_method");

            if (localInputMethodManager != null)
            {

                // The event is consumed only when the keyboard was actually hidden; otherwise Back
                // passes on to the default handling.
                if (localInputMethodManager.hideSoftInputFromWindow(findFocus().getWindowToken(), 2))
                {

                    return true;

                }

            }

        }
        return super.onKeyPreIme(paramInt, paramKeyEvent);

    }

}
