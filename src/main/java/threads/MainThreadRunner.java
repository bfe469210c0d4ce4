package threads;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class MainThreadRunner {

	/**
	 * Creates a thread that runs the block with the given options; it is started only when start is true.
	 * @return Java thread object with given parameters
	 */
	public static final Thread newThread(boolean start, boolean isDaemon, ClassLoader contextClassLoader, String name, int priority,
			final Function0<Unit> block) {
		// block is the only argument that must not be null.
		Intrinsics.checkNotNullParameter(block, "block");

		Thread thread = new Thread() {
			@Override
			public void run() {
				block.invoke();
			}
		};
		// A false isDaemon leaves the daemon status inherited from the creating thread.
		if (isDaemon)
			thread.setDaemon(true);
		// A priority of 0 or less keeps the inherited priority. The masked overload passes -1 for
		// this.
		if (priority > 0)
			thread.setPriority(priority);
		if (name != null)
			thread.setName(name);
		if (contextClassLoader != null)
			thread.setContextClassLoader(contextClassLoader);
		// All settings are applied before start because setDaemon throws once a thread is running.
		// When start is false, the caller must start the thread.
		if (start)
			thread.start();
		return thread;
	}
	
	// each bit set in defaultsMask replaces the matching argument by its default value
	public static Thread newThread(boolean start, boolean isDaemon, ClassLoader contextClassLoader, String name, int priority,
			Function0 block, int defaultsMask, Object unused) {
		// Bits 0x1 to 0x10 stand for start, isDaemon, contextClassLoader, name and priority. For
		// example, mask 0x3 gives start=true and isDaemon=false.
		return newThread(
				(defaultsMask & 0x1) != 0 ? true : start,
				(defaultsMask & 0x2) != 0 ? false : isDaemon,
				(defaultsMask & 0x4) != 0 ? null : contextClassLoader,
				(defaultsMask & 0x8) != 0 ? null : name,
				(defaultsMask & 0x10) != 0 ? -1 : priority,
				block);
	}
}
