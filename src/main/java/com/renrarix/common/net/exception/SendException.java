/*
 * Unchecked exception carrying nothing beyond RuntimeException; every constructor simply forwards
 * its message and cause to the superclass.
 */
package com.renrarix.common.net.exception;

public class SendException extends RuntimeException {

	public SendException() {
		super();
	}

	public SendException(String message, Throwable cause) {
		super(message, cause);
	}

	public SendException(String message) {
		super(message);
	}

	public SendException(Throwable cause) {
		super(cause);
	}
}
