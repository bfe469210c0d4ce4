/*
 * Subtype of ExchangeException that ExchangeHelper throws or collects when the server reports a
 * record's state as "locked".
 */
package de.garverex.android.exchange;

public class LockedRecordException extends ExchangeException {

	private static final long serialVersionUID = 1L;

	public LockedRecordException() {
		super();
	}
	public LockedRecordException(String message) {
		super(message);
	}
	public LockedRecordException(Throwable cause) {
		super(cause);
	}
	public LockedRecordException(String message, Throwable cause) {
		super(message, cause);
	}
}
