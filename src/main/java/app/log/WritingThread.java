/*
 * Flushes a fixed collection of tinylog writers about every 10 ms on its own thread, then closes
 * each writer. The loop ends only when the thread is interrupted or a flush throws, and both paths
 * reach the closing step.
 */
package app.log;

import java.util.Collection;

import org.tinylog.writers.Writer;

/**
 * The thread that LogDispatcher starts for writers configured with "writingthread": it flushes
 * them while it runs and closes them when it is interrupted. Written here because tinylog's own
 * WritingThread has a package-private constructor.
 */
public final class WritingThread extends Thread {
    private final Collection<Writer> writers;

    public WritingThread(Collection<Writer> writers) {
        super("tinylog-WritingThread");
        this.writers = writers;
        // Daemon, so the flush loop never keeps the process alive at exit.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                Thread.sleep(10);
                for (Writer writer : writers) {
                    writer.flush();
                }
            }
        } catch (Exception ignored) {
            // Interrupted, or a writer failed: either way the writers are closed below.
        } finally {
            for (Writer writer : writers) {
                // Each writer is closed in its own try, so one failing close still lets the others
                // close.
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
