/*
 * Result of ingesting a batch of records: a count of new records and, separately, the records that
 * need an update.
 */
package com.dorvitra.index.common;

import java.util.List;
import java.util.Map;

public class RecordIngestResponse {

	private int newRecordsCount = 0;

	/**
	 * Null until it is set, so a caller must check before iterating.
	 */
	private List<Map<String, Object>> recordsToBeUpdated = null;

	public int getNewRecordsCount() {
		return newRecordsCount;
	}

	public void setNewRecordsCount(int newRecordsCount) {
		this.newRecordsCount = newRecordsCount;
	}

	public List<Map<String, Object>> getRecordsToBeUpdated() {
		return recordsToBeUpdated;
	}

	public void setRecordsToBeUpdated(List<Map<String, Object>> recordsToBeUpdated) {
		this.recordsToBeUpdated = recordsToBeUpdated;
	}

}
