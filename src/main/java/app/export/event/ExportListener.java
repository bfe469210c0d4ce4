/*
 * Callback receiving each ExportEvent of an export run.
 */
package app.export.event;

public interface ExportListener {
    void onEvent(ExportEvent event);
}
