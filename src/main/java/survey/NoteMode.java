/*
 * Enum of tool modes, each bound to a fixed string key; callers compare a tool's type string
 * against these keys with matches.
 */
package survey;

/**
 * The map tool modes that hand a tapped position or feature to the map screen; each has the key
 * the tools pass around as their type.
 */
public enum NoteMode {
    OBROVEX("de.garverex.note.obrovex"),
    OBROVEX_SELECT("de.garverex.note.obrovex.select"),
    OBROVEX_MOVE("de.garverex.note.obrovex.move"),
    SURVEY_SELECT("de.garverex.note.survey.select"),
    SURVEY_MULTISELECT("de.garverex.note.survey.multiselect"),
    HAND_OVER_COORDINATE("de.garverex.note.handover.coordinate");

    private final String key;

    NoteMode(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** True when the given tool type is this mode's key. */
    public boolean matches(String type) {
        // Exact, case-sensitive comparison; a null type gives false.
        return key.equals(type);
    }

    @Override
    public String toString() {
        // Returning the key lets a mode stand where its key string is expected, for example in
        // string concatenation.
        return key;
    }
}
