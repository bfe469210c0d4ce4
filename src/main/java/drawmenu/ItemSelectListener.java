/*
 * Callback that a menu dialog or drawing tool calls with the chosen entry's id.
 */
package drawmenu;

/**
 * Told which entry of a menu dialog was chosen (or which drawing was finished).
 */
public interface ItemSelectListener {
    void onItemSelected(int id);
}
