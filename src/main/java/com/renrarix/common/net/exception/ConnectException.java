/*
 * Unchecked exception type that adds no state; each constructor passes its message and cause
 * straight to RuntimeException.
 */
package com.renrarix.common.net.exception;

public class ConnectException extends RuntimeException {

	public ConnectException() {
		super();
	}

	public ConnectException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectException(String message) {
		super(message);
	}

	public ConnectException(Throwable cause) {
		super(cause);
	}
}
