/*
 * Checked exception for data store failures that can carry one of the string error codes declared
 * here, read back through getErrorCode.
 */
package com.dorvitra.index.exception;

public class DataStoreException extends Exception {

	private static final long serialVersionUID = 4438355910835943744L;

	public static final String INVALID_DSID_CODE = "DS_104";
	public static final String PRIMARY_COLUMN_NOT_FOUND_IN_DS = "DS_105";
	
	public static final String DSRESTORE_FAILURE_ERRORCODE_PREFIX = "DS_RES_";
	
	/**
	 * Errors for getData
	 */
	public final static String SCROLL_TIMEOUT_ERROR_CODE = "DS_STO_101";
	public final static String TOO_MANY_BUCKET_ERROR_CODE = "DS_STO_102";
	public final static String CIRCUIT_BREAKER_ERROR_CODE = "DS_STO_103";
	public final static String ALL_SHARD_FAILED_ERROR_CODE = "DS_STO_104";
	public final static String NO_NODE_AVAILABLE_ERROR_CODE = "DS_STO_105";
	public final static String SEARCH_CONTEXT_LOST_ERROR_CODE = "DS_STO_106"; 
	public final static String GENERIC_EXCEPTION_ERROR_CODE = "DS_STO_107";
	public final static String COLUMN_NOT_FOUND_ERROR_CODE = "DS_STO_108";
	public final static String SUPPORTED_FLAG_FALSE_ERROR_CODE = "DS_STO_109";
	
	
	/**
	 * Null unless the two-argument constructor is used; final, so fixed once the exception is
	 * built.
	 */
	private final String errorCode;

	
	public DataStoreException() {
		super();
		this.errorCode = null;
	}
	
	public DataStoreException(String message) {
		super(message);
		this.errorCode = null;
	}
	
	/**
	 * The only constructor that records an error code; the code is not checked against the
	 * constants above.
	 */
	public DataStoreException(String message, String errorCode){
		super(message);
		this.errorCode = errorCode;
	}

	public DataStoreException(Throwable cause) {
		super(cause);
		this.errorCode = null;
	}

	public String getErrorCode(){
		// Turns a missing code into the empty string, so callers can compare or log it without a
		// null check.
		if(this.errorCode == null){
			return "";
		} else {
			return this.errorCode;
		}
	}
	
}
