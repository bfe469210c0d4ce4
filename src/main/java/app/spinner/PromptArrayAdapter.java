package app.spinner;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * An enhanced ArrayAdapter for a Spinner which may contain a hint as last entry.
 * <p/>
 * If a hint is present, it is not included in the count. Its text is cleared
 * while the view is disabled.
 * <p/>
 * The hint line is colored in a "hint grey"; disabled items are grey and italic.
 */
public class PromptArrayAdapter extends ArrayAdapter<SpinnerItem> {

    private ColorStateList defaultTextColors;
    private Typeface defaultTypeface;

    // Flag: A Hint is not displayed if the layout is not enabled.
    private boolean hasPrompt = false;

    private final int layoutResource;
    private final LayoutInflater inflater;

    public PromptArrayAdapter(Context context, int layoutResource) {
        // The super count still includes the prompt entry, which getCount hides.
        super(context, layoutResource);
        this.layoutResource = layoutResource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public PromptArrayAdapter(Context context, boolean hasHint, int layoutResource) {
        this(context, layoutResource);
        this.hasPrompt = hasHint;
    }

    @Override
    public int getCount() {
        // With a prompt the last added item is hidden from the count, so an adapter holding only
        // the prompt reports zero.
        if (hasPrompt) {
            // Important! See comments in the class header.
            return super.getCount() - 1;
        } else {
            return super.getCount();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Default colors and typeface are captured only from freshly inflated views, so recycled
        // views restore them to the last captured values.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            TextView textView = (TextView) convertView;
            defaultTextColors = textView.getTextColors();
            defaultTypeface = textView.getTypeface();
        }
        convertView.setEnabled(parent.isEnabled());

        // super.getCount() is used so the hidden prompt, at position getCount(), is still bound.
        if (position >= 0 && position < super.getCount()) {
            TextView textView = (TextView) convertView;
            SpinnerItem item = getItem(position);

            textView.setText(item.toString());

            if (item.isEnabled()) {
                textView.setTextColor(defaultTextColors);
                textView.setTypeface(defaultTypeface);
            } else {
                textView.setTextColor(Color.LTGRAY);
                textView.setTypeface(null, Typeface.ITALIC);
            }

            // The last item is assumed to be a hint - display it only
            // when the view is enabled. Display it in "hint grey"
            if (hasPrompt && position == getCount()) {
                if (!textView.isEnabled()) {
                    textView.setText("");
                }
                textView.setTextColor(Color.LTGRAY);
            }
        }
        return convertView;
    }
}
