/*
 * Records logging calls as LogEvent objects appended to a queue the caller supplies and keeps a
 * reference to. Each public method forwards to logThrowable or logObject, and both end in
 * logEvent. No level filtering happens, since isEnabled always returns true.
 */
package logging;

import log.Logger;
import log.Marker;

import logsupport.LoggerContext;

import java.util.Queue;

public class EventLogger implements Logger {
	
	Queue<LogEvent> events;
	LoggerContext context;
	String name;
	
	/**
	 * A logger that records each logging call, with its argument or exception, as a LogEvent
	 * in the given queue.
	 */
	public EventLogger(LoggerContext context, Queue<LogEvent> queue) {
		this.context = context;
		// The name is read from the context once, here, and getName returns this copy.
		this.name = context.getName();
		this.events = queue;
	}
	
	/**
	 * Stamps the event with the current time in milliseconds and the calling thread's name, so
	 * both reflect the log call rather than whoever later drains the queue. The public methods
	 * here always pass a null marker.
	 */
	private void logEvent(LogLevel level, Marker marker, String message, Object [] arguments, Throwable throwable) {
		LogEvent event = new LogEvent();
		event.setTimestamp(System.currentTimeMillis());
		event.setLevel(level);
		event.setLogger(this.context);
		event.setLoggerName(this.name);
		event.setMarker(marker);
		event.setMessage(message);
		event.setThreadName(Thread.currentThread().getName());
		event.setArguments(arguments);
		event.setThrowable(throwable);
		events.add(event);
	}
	
	private void logThrowable(LogLevel level, Marker marker, String message, Throwable throwable) {
		this.logEvent(level, marker, message, null, throwable);
	}

	private void logObject(LogLevel level, Marker marker, String message, Object object) {
		// The single argument is wrapped in a one-element array; logThrowable passes null
		// arguments instead.
		this.logEvent(level, marker, message, new Object [] {object}, null);
	}
	
	@Override
	public void error(String message) {
		this.logThrowable(LogLevel.ERROR, null, message, null);
	}

	@Override
	public void debug(String message) {
		this.logThrowable(LogLevel.DEBUG, null, message, null);
	}

	@Override
	public void warn(String message) {
		this.logThrowable(LogLevel.WARN, null, message, null);
	}

	@Override
	public void trace(String message, Object object) {
		this.logObject(LogLevel.TRACE, null, message, object);		
	}

	@Override
	public void error(String message, Throwable throwable) {
		this.logThrowable(LogLevel.ERROR, null, message, throwable);
	}

	@Override
	public void warn(String message, Throwable throwable) {
		this.logThrowable(LogLevel.WARN, null, message, throwable);
	}

	@Override
	public void trace(String message, Throwable throwable) {
		this.logThrowable(LogLevel.TRACE, null, message, throwable);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getName() {
		return this.name;
	}
}
