/*
 * Checked exception for invalid data that carries an optional error code; getErrorCode reports an
 * empty string when none was given.
 */
package com.dorvitra.index.exception;

public class InvalidDataException extends Exception {

	private static final long serialVersionUID = 4438355910835943744L;

	private final String errorCode;
	
	public InvalidDataException() {
		super();
		this.errorCode = null;
	}
	
	public InvalidDataException(String message) {
		super(message);
		this.errorCode = null;
	}
	
	/**
	 * The only constructor that sets the error code.
	 */
	public InvalidDataException(String message, String errorCode){
		super(message);
		this.errorCode = errorCode;
	}

	public InvalidDataException(Throwable cause) {
		super(cause);
		this.errorCode = null;
	}

	public String getErrorCode(){
		if(this.errorCode == null){
			return "";
		} else {
			return this.errorCode;
		}
	}
	
}
