/*
 * Groups the context for a data set insert: parent operation id, operation instance id, operation
 * start time and a transfer mode from ICLConstants. Every field is a plain value with a getter and
 * setter, and nothing is checked.
 */
package com.dorvitra.index.common;

public class DataSetInsertOtherInfo {

	private String parentOperationId;
	
	/**
	 * Stays 0 until set; this class does not read or interpret it.
	 */
	private long operationStartTime;
	
	private String operationInstanceId;
	
	private ICLConstants.TransferDataSetMode mode;

	

	public String getParentOperationId() {
		return parentOperationId;
	}

	public void setParentOperationId(String parentOperationId) {
		this.parentOperationId = parentOperationId;
	}

	public long getOperationStartTime() {
		return operationStartTime;
	}

	public void setOperationStartTime(long operationStartTime) {
		this.operationStartTime = operationStartTime;
	}

	public String getOperationInstanceId() {
		return operationInstanceId;
	}

	public void setOperationInstanceId(String operationInstanceId) {
		this.operationInstanceId = operationInstanceId;
	}

	public ICLConstants.TransferDataSetMode getMode() {
		return mode;
	}

	public void setMode(ICLConstants.TransferDataSetMode mode) {
		this.mode = mode;
	}
	
}
