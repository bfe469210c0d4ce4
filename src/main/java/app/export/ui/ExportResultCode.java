/*
 * Gives each export result a fixed integer code; one constant, 100.
 */
package app.export.ui;

public enum ExportResultCode {
    RESULT_ERROR_DEFAULT(100),
    ;

    private final int code;

    public final int getCode() {
        return this.code;
    }

    ExportResultCode(int i) {
        this.code = i;
    }
}
