/*
 * Unchecked exception with no fields of its own; all four constructors just forward their message
 * and cause to RuntimeException.
 */
package com.renrarix.common.net.exception;

public class ReceiveException extends RuntimeException {

	public ReceiveException() {
		super();
	}

	public ReceiveException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReceiveException(String message) {
		super(message);
	}

	public ReceiveException(Throwable cause) {
		super(cause);
	}
}
