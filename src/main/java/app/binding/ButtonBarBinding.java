/*
 * Wraps the inflated button_bar layout: its LinearLayout root and three Button children are looked
 * up once and held in final fields for direct access. Both inflate overloads build the view tree
 * and hand it to bind, which does every lookup and fails fast with a NullPointerException naming
 * the first ID not found.
 */
package app.binding;


import de.garverex.android.map.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ButtonBarBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button firstButton;

    public final Button secondButton;

    public final Button thirdButton;

    private ButtonBarBinding(
            LinearLayout rootView, Button firstButton, Button secondButton, Button thirdButton) {
        this.rootView = rootView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    @Override

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ButtonBarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ButtonBarBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false lets parent supply layout parameters without adding
        // the view; adding is done by hand on the next lines, so parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.button_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ButtonBarBinding bind(View rootView) {

        int id;
        missingId:
        {
            // id is set before each lookup so that, after a break, it still holds the ID that
            // failed.
            id = R.id.firstButton;
            Button firstButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (firstButton == null) {
                break missingId;
            }

            id = R.id.secondButton;
            Button secondButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            id = R.id.thirdButton;
            Button thirdButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (thirdButton == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the layout root is not a LinearLayout.
            return new ButtonBarBinding(
                    (LinearLayout) rootView, firstButton, secondButton, thirdButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
