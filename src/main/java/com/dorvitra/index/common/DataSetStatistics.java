/*
 * Tracks change counts for a data set (records present, new, updated and deleted) together with
 * the deleted record ids, the updated column ids, an exploration id, DST details and a last-update
 * time in epoch milliseconds. The constructor stamps the current time. The setters for the new and
 * updated counts, and addDeletedRecordIDs, restamp it; the other setters leave it alone.
 */
package com.dorvitra.index.common;

import com.dorvitra.platformsdk.businesstypes.DSTDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataSetStatistics {
	private long totalRecordsPresent;
	private long newRecords;
	private long updatedRecords;
	private long deletedRecords;
	private String explorationId;
	private List<String> deletedRecordIds;
	private long updateTime;
	private DSTDetails dstDetails;

	private Set<String> updatedColumnIds;

	public DataSetStatistics(){
		totalRecordsPresent =0;
		newRecords =0;
		updatedRecords =0;
		deletedRecords =0;
		explorationId = null;
		// Starts empty and grows only through addDeletedRecordIDs until clearDeletedRecordIDs
		// empties it; getDeletedRecordIDs hands out this same list.
		deletedRecordIds = new ArrayList<String>();
		updateTime = new Date().getTime();
		dstDetails = null;

		// Starts as an empty set; setUpdatedColumnIds replaces it outright, and null is accepted.
		updatedColumnIds = new HashSet<>();

	}
	public long getTotalRecordsPresent() {
		return totalRecordsPresent;
	}
	public void setTotalRecordsPresent(long totalRecordsPresent) {
		this.totalRecordsPresent = totalRecordsPresent;
	}
	public void setTotalNewRecords (long newRecords) {
		this.setUpdateTime(new Date().getTime());
		this.newRecords = newRecords;
	}
	public long getTotalNewRecords() {
		return newRecords;
	}

	public void setTotalUpdatedRecords (long updatedRecords) {
		this.setUpdateTime(new Date().getTime());
		this.updatedRecords = updatedRecords;
	}
	public long getTotalUpdatedRecords() {
		return updatedRecords;
	}

	/**
	 * Unlike the setters for the new and updated counts, this one leaves updateTime unchanged.
	 */
	public void setTotalDeletedRecords (long deletedRecords) {
		this.deletedRecords = deletedRecords;
	}
	public long getTotalDeletedRecords() {
		return deletedRecords;
	}

	public void addDeletedRecordIDs (List<String> recordIds) {
		this.setUpdateTime(new Date().getTime());
		// Appends in order and keeps duplicates: adding ["a","b"] and then ["b"] gives
		// ["a","b","b"]. A null list throws NullPointerException, after the timestamp has already
		// been refreshed.
		this.deletedRecordIds.addAll(recordIds);
	}
	public List<String> getDeletedRecordIDs () {
		return this.deletedRecordIds;
	}

	public void clearDeletedRecordIDs () {
		this.deletedRecordIds.clear();
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	public String getExplorationId() {
		return explorationId;
	}
	public void setExplorationId(String explorationId) {
		this.explorationId = explorationId;
	}

	public DSTDetails getDstDetails() {
		return dstDetails;
	}

	public void setDstDetails (DSTDetails details) {
		this.dstDetails = details;
	}

	public Set<String> getUpdatedColumnIds() {
		return updatedColumnIds;
	}
	public void setUpdatedColumnIds(Set<String> updatedColumnIds) {
		this.updatedColumnIds = updatedColumnIds;
	}
}
