/*
 * Checked exception for a resource that already exists; its message and string form come from a
 * field that only the message constructor sets.
 */
package com.dorvitra.index.exception;

public class CIResourceAlreadyExistsException extends Exception {

	private static final long serialVersionUID = 1L;
	private String message = null;

	public CIResourceAlreadyExistsException() {
		super();
	}

	public CIResourceAlreadyExistsException(String message) {
		super(message);
		this.message = message;
	}

	public CIResourceAlreadyExistsException(Throwable cause) {
		super(cause);
	}

	@Override
	public String toString() {
		// Returns null, not the class name, when built without a message.
		return message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
