/*
 * A vertical button that inflates an image above a label and fills them from the android:src,
 * android:text and android:textSize attributes of its XML tag. initFromAttributes reads the raw
 * attribute set first. It then inflates the layout and applies the image, text and size to the
 * child views it finds, skipping any child the layout lacks.
 */
package de.garverex.android.applib.ui.widget;


import de.garverex.android.map.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
public class ImageTextButton extends LinearLayout
{
    public ImageTextButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFromAttributes(attrs);
    }

    private void initFromAttributes(AttributeSet attrs)
    {
        setOrientation(LinearLayout.VERTICAL);
        // A value of -1 marks an attribute as absent, and 21 is the text size used when there are
        // no attributes or no size can be found.
        int imageResourceId = -1;
        int textStringId = -1;
        float text_size = 21;
        if (attrs != null)
        {
            TypedValue typedValue = new TypedValue();
            imageResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
            textStringId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);

            int[] attrSize = new int[]{android.R.attr.textSize};
            TypedArray a = getContext().obtainStyledAttributes(typedValue.data, attrSize);
            text_size = a.getDimensionPixelSize(0, -1);
            a.recycle();
            if (text_size == -1)
            {
                // As a fallback, textSize is read as a dimension resource and its pixel size is
                // turned back into density-independent units, because setTextSize takes scaled
                // units. For example, 42 px at density 2.0 gives 21.
                int textSize = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textSize", -1);
                if (textSize != -1)
                    text_size = getResources().getDimensionPixelSize(textSize)
                            / getResources().getDisplayMetrics().density;
                else
                    text_size = 21;
            }

        }
        inflate(getContext(), R.layout.image_text_button_layout, this);
        ImageView bild = findViewById(R.id.imageView);
        if (bild != null && imageResourceId != -1)
        {
            bild.setImageDrawable(ContextCompat.getDrawable(getContext(), imageResourceId));
        }
        TextView label = findViewById(R.id.textView);
        if (label != null)
        {
            if (attrs != null)
            {
                if (textStringId != -1 && getResources() != null)
                {
                    label.setText(getResources().getString(textStringId));
                }
                else
                {
                    // Without a string resource, the text attribute is used literally, and it is
                    // null when the tag has no text.
                    label.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
                }
            }
            label.setTextSize(text_size);
        }
    }


}
