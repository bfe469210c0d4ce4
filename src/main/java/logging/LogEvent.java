/*
 * A mutable record of one logging call, filled through setters by EventLogger.logEvent. Only the
 * logger context has a getter; the other fields are package-visible.
 */
package logging;

import log.Marker;

import logsupport.LoggerContext;

public class LogEvent implements EventData {
	/**
	 * Milliseconds since the epoch, set from System.currentTimeMillis by EventLogger.
	 */
	long timestamp;
	LogLevel level;
	LoggerContext logger;
	String loggerName;
	String threadName;
	String message;
	Object [] arguments;
	Throwable throwable;

	public LoggerContext getLogger() {
		return logger;
	}

	public void setArguments(Object [] arguments) {
		this.arguments = arguments;
	}
	
	public void setLevel(LogLevel level) {
		this.level = level;
	}
	
	public void setLogger(LoggerContext logger) {
		this.logger = logger;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	// the marker is not stored
	public void setMarker(Marker marker) {
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setThreadName(String thr) {
		this.threadName = thr;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public void setTimestamp(long l) {
		this.timestamp = l;
	}
}
