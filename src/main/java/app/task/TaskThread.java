package app.task;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.zip.ZipEngine;

import java.util.ArrayList;

/**
 * Runs one ZipEngine job on its own named thread.
 */
class TaskThread extends Thread {
    private final ArrayList items;
    private final ZipParameters settings;
    private final ProgressMonitor callback;

    final ZipEngine runner;

    TaskThread(ZipEngine runner, String name, ArrayList items, ZipParameters settings, ProgressMonitor callback) {
        super(name);
        this.runner = runner;
        this.items = items;
        this.settings = settings;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // A ZipException ends the thread without reaching the callback here; other exceptions
            // propagate to the thread's handler.
            runner.addFiles(items, settings, callback, false);
        }
        catch (ZipException e) {
            //Nothing
        }
    }
}
