package app.spinner;

import android.content.Context;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpinnerHelper {

    /**
     * Integer.MIN_VALUE; PROMPT_ID is the next value up. These are boxed and compared with ==
     * elsewhere, which relies on both sides sharing these same instances.
     */
    public static final Integer NO_SELECTION_ID = Integer.MIN_VALUE;
    // ID of the empty placeholder entry
    public static final Integer PROMPT_ID = -2147483647;
    public static final Comparator<SpinnerItem> LABEL_COMPARATOR = new Comparator<SpinnerItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(SpinnerItem i1, SpinnerItem i2) {
            return collator.compare(i1.getLabel(), i2.getLabel());
        }
    };

    /**
     * Cache für geladene Listen.
     */
    private static final Map<String, List<SpinnerItem>> CACHE = new HashMap<String, List<SpinnerItem>>();

    private static ArrayAdapter<SpinnerItem> createAdapter(Context context, Spinner spinner,
                                                           boolean hasPrompt, int layoutResource) {
        // The adapter hides its last entry whenever an empty-item label is given.
        ArrayAdapter<SpinnerItem> adapter = new PromptArrayAdapter(context, hasPrompt, layoutResource);
        adapter.setDropDownViewResource(layoutResource);
        return adapter;
    }

    public static void populateSpinner(Context context, Spinner spinner, List<SpinnerItem> items,
                                       String emptyItemLabel, boolean disableHint, int indexToSelect, int layoutResource) {

        final ArrayAdapter<SpinnerItem> adapter =
                createAdapter(context, spinner, (emptyItemLabel != null), layoutResource);

        // Unless disabled, an empty placeholder is inserted at index 0, before the data.
        if (!disableHint) {// Platzhalter /DefaultItem einsetzen
            adapter.add(new SpinnerItem(
                    PROMPT_ID,
                    "",
                    true));
        }

        // Daten einsetzen
        adapter.addAll(items);

        // Prompt-Zeichenfolge einsetzen
        if (emptyItemLabel != null) {
            // getCount() already excludes the last entry, so with the hint disabled the limit is at
            // least 0 and the prompt is always added; an adapter with only the placeholder qualifies too.
            int limit = (disableHint
                    ? (adapter.getCount() + 1)
                    : adapter.getCount()
            );
            if (limit >= 0) {
                adapter.add(new SpinnerItem(
                        NO_SELECTION_ID,
                        emptyItemLabel,
                        true));
            }

            // Items added before setAdapter; the prompt is now hidden, so getCount() equals its
            // index.
            spinner.setAdapter(adapter);


            if (indexToSelect >= 0 && indexToSelect < adapter.getCount()) {
                spinner.setSelection(indexToSelect);
            } else {
                // Prompt-Element auswählen
                spinner.setSelection(adapter.getCount());
            }
        } else {
            spinner.setAdapter(adapter);
            // Falls gueltiger index uebergeben wird, Wert setzen
            if (indexToSelect >= 0 && indexToSelect < adapter.getCount()) {
                spinner.setSelection(indexToSelect);
            }
        }
    }

    /**
     * Prüft, ob es sich um einen anwählbaren Eintrag handelt, also ob es sich weder um einen
     * Prompt noch ein Nichts-gewählt-Element handelt.
     */
    public static boolean isValidItem(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof SpinnerItem)) {
            return false;
        }

        SpinnerItem item = (SpinnerItem) obj;
        // Identity comparison on Integer objects; an ID built as a new Integer with the same value
        // would not match.
        return !(item.getItemId() == NO_SELECTION_ID
                || item.getItemId() == PROMPT_ID
                || item.getLabel() == null
                || item.getLabel().trim().length() <= 0);
    }

    /**
     * Wählt das übergebene Item im Spinner aus, wenn dies in der Adapter-Liste
     * vorkommt. Itemidx: 0-basierend
     *
     * @return 0-basierender Index des gefundenen Items
     */
    public static int selectItem(Spinner spinner, final Integer itemId) {
        // ItemId = NULL zulassen
        if (itemId == null) {
            // Nichts zu tun!
            return -1;
        }
        // Spinner-Adapter durchsuchen
        int index = -1;
        Adapter adapter = spinner.getAdapter();
        SpinnerItem spinnerItem;

        for (int i = 0; i < adapter.getCount(); i++) {
            spinnerItem = (SpinnerItem) adapter.getItem(i);
            // Assumes every adapter item is a SpinnerItem with a non-null ID; only indices below
            // getCount() are searched, so a hidden prompt is never found.
            if (spinnerItem.getItemId().equals(itemId)) {
                index = i;
                break;
            }
        }
        // Now select it
        if (index >= 0) {
            spinner.setSelection(index);
        }

        return index;
    }

}
