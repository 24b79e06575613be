/*
 * Base class for search results: each subclass supplies getTotalHits, while this class keeps the
 * paging state they share. That state is the number of records sent so far, whether records
 * remain, a limit and storage information.
 */
package com.dorvitra.index.common;

/**
 * Abstract class that defines the common functions in case of search 
 *
 */
public abstract class CISearchResponse{
	
	private int recordsSent;
	
	
	private StorageInformation storageInformation = null;
	
	/**
	 * Starts true, so a new response reports records as available until a caller sets it to false.
	 */
	private boolean isRecordsAvailable = true;
	
	/**
	 * Stays -1 until setLimit is called; this class attaches no meaning to the value.
	 */
	private long limit = -1;
	
	public CISearchResponse() {
		recordsSent = 0;
	}
	public abstract long getTotalHits();
	
	public int getRecordsSent() {
		return recordsSent;
	}
	
	public void setRecordsSent (int recordsSent) {
		this.recordsSent = recordsSent;
	}
	
	public boolean isRecordsAvailable() {
		return isRecordsAvailable;
	}
	
	public void setRecordsAvailable(boolean isRecordsAvailable) {
		this.isRecordsAvailable = isRecordsAvailable;
	}
	
	public StorageInformation getStorageInformation() {
		return storageInformation;
	}
	public void setStorageInformation(StorageInformation storageInformation) {
		this.storageInformation = storageInformation;
	}
	
	public long getLimit() {
		return limit;
	}
	
	public void setLimit(long limit) {
		this.limit = limit;
	}
	
}
