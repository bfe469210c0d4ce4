/*
 * Writes one info line to the app log when a module's export begins and one when it ends, each
 * naming the module key.
 */
package app.log;

import logging.Logger;

/**
 * Marks the start and end of an export run of a module in the app log.
 */
public final class SyncLog {

    private SyncLog() {
    }

    public static void startLog(int moduleKey) {
        Logger.info("export of module " + moduleKey + " started");
    }

    public static void finishLog(int moduleKey) {
        Logger.info("export of module " + moduleKey + " finished");
    }
}
