package app.task;

import app.callback.Callback;
import app.error.TaskException;
import app.settings.Settings2;

import java.util.ArrayList;

/**
 * Runs one TaskRunner job on its own named thread.
 */
class TaskThread extends Thread {
    private final ArrayList items;
    private final Settings2 settings;
    private final Callback callback;

    final TaskRunner runner;

    TaskThread(TaskRunner runner, String name, ArrayList items, Settings2 settings, Callback callback) {
        super(name);
        this.runner = runner;
        this.items = items;
        this.settings = settings;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // A TaskException ends the thread without reaching the callback here; other exceptions
            // propagate to the thread's handler.
            runner.execute(items, settings, callback);
        }
        catch (TaskException e) {
            //Nothing
        }
    }
}
