/*
 * A preference entry that opens its dialog from one fixed layout resource. The shorter
 * constructors chain down to the four-argument one, adding the library's default dialog preference
 * style and no default style resource.
 */
package de.garverex.android.applib.ui.plugins.preferences;


import de.garverex.android.map.R;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class DeleteImageCachePreference extends DialogPreference
{
    private int dialogLayoutResource = R.layout.delete_image_cache_dialog;

    public DeleteImageCachePreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, androidx.preference.R.attr.dialogPreferenceStyle);
    }

    public DeleteImageCachePreference(Context context, AttributeSet attrs,
                                      int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public DeleteImageCachePreference(Context context, AttributeSet attrs,
                                      int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getDialogLayoutResource()
    {
        // This always returns the layout set when the field was initialised, so it does not report
        // a dialogLayout attribute given in XML.
        return dialogLayoutResource;
    }
}
