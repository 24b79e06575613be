/*
 * Checked exception for a failed lock acquisition; each constructor forwards its message and cause
 * unchanged to Exception.
 */
package com.dorvitra.index.exception;

public class AcquireLockException extends Exception{
	private static final long serialVersionUID = 1L;

	public AcquireLockException(String message) {
		super(message);
	}
	
	/**
	 * Takes the cause first, the reverse of Exception's own (message, cause) order.
	 */
	public AcquireLockException(Throwable cause, String message) {
		super(message, cause);
	}

	public AcquireLockException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs an <code>AcquireLockException</code> with no detail message.
	 */
	public AcquireLockException() {
		super();
	}
}
