/*
 * A checked exception for exchange failures that offers the four standard Throwable constructors;
 * LockedRecordException extends it.
 */
package de.garverex.android.exchange;

public class ExchangeException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExchangeException() {
		super();
	}
	public ExchangeException(String message) {
		super(message);
	}
	public ExchangeException(Throwable cause) {
		super(cause);
	}
	public ExchangeException(String message, Throwable cause) {
		super(message, cause);
	}
}
