/*
 * Opens the point editor for a fixture point, taps its code button and works the code dialog that
 * appears: its list of code features, its search field, its OK button and cancel. Each test then
 * reads the editor's code field to see what the dialog wrote back.
 */
package de.garverex.android.map.survey;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import app.survey.SurveyManager;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.SurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The code picker as the point editor's code button opens it. */
@RunWith(RobolectricTestRunner.class)
public class FeatureCodeDialogTest {

    SurveyActivity activity;
    Dialog dialog;

    @Before
    public void openFromPointEditor() {
        SurveyFixture data = new SurveyFixture(RuntimeEnvironment.getApplication()).tables();
        String id = data.point("7", "alt", false);
        activity = Robolectric.buildActivity(SurveyActivity.class, SurveyActivityTest.open(id)).setup().get();
        activity.findViewById(R.id.button_add_code).performClick();
        // Runs the queued main-thread work so the dialog is showing before getLatestDialog is
        // read.
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
    }

    String shortValue(ListView list, int i) {
        // List items are code Features; the visible code is their short_value column.
        return ((Feature) list.getAdapter().getItem(i)).getString("short_value");
    }

    @Test
    public void listsActiveCodesWithNoCodeFirstAndTapPicksOne() {
        ListView list = dialog.findViewById(R.id.list_view);
        // Three entries: the no-code entry " - " first, then SW and SK in that order.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(" - ", shortValue(list, 0));
        assertEquals("SW", shortValue(list, 1));
        assertEquals("SK", shortValue(list, 2));

        // Position 2 is SK; its item view is built through the adapter because the list is not
        // laid out.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("SK", ((EditText) activity.findViewById(R.id.editText_code)).getText().toString());
    }

    @Test
    public void prefixFiltersAndNoCodeClears() {
        ((EditText) dialog.findViewById(R.id.search_code)).setText("SK");
        ListView list = dialog.findViewById(R.id.list_view);
        // Typing "SK" narrows the list to the single code that matches.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SK", shortValue(list, 0));

        ((EditText) dialog.findViewById(R.id.search_code)).setText("");
        // The list is looked up again after the search text is cleared, then position 0, the
        // no-code entry, is picked.
        list = dialog.findViewById(R.id.list_view);
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Picking the no-code entry empties the code field.
        assertEquals("", ((EditText) activity.findViewById(R.id.editText_code)).getText().toString());
    }

    @Test
    public void okTakesTypedText() {
        ((EditText) dialog.findViewById(R.id.search_code)).setText(" XY ");
        dialog.findViewById(R.id.okButton).performClick();
        ShadowLooper.idleMainLooper();
        // OK takes the typed text with its surrounding spaces trimmed.
        assertEquals("XY", ((EditText) activity.findViewById(R.id.editText_code)).getText().toString());
    }

    @Test
    public void cancelKeepsTheCode() {
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        // Cancel leaves the field at SW, the code it had before the dialog opened.
        assertEquals("SW", ((EditText) activity.findViewById(R.id.editText_code)).getText().toString());
    }
}
