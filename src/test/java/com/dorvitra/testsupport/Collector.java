/*
 * Collects everything a query delivers so a test can check it afterwards. processResult copies
 * each delivered record list into a Part and appends the same rows to rows, so rows is every
 * part's records joined in arrival order. isAcceptResult compares the number of parts held so far
 * with stopAfterParts. The other callbacks overwrite one field per call, so only the last value of
 * each kind is kept, and a null Boolean means that callback never ran.
 */
package com.dorvitra.testsupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.index.interfaces.ResultCallBackInterface;

/**
 * A caller's callback: keeps every part the manager delivers, with the arguments it came with.
 * It stops accepting once it holds stopAfterParts parts (never when 0).
 */
public class Collector implements ResultCallBackInterface {

	/** One delivered part. */
	public static class Part {
		public final String dsId;
		public final List<Map<String, Object>> records;
		/**
		 * Filled from the fromIndex argument of processResult.
		 */
		public final int number;
		/**
		 * Filled from the sizeQueryPresent argument of processResult.
		 */
		public final boolean last;
		public final long totalHits;
		/**
		 * Filled from the size argument of processResult.
		 */
		public final long expected;

		Part(String dsId, List<Map<String, Object>> records, int number, boolean last, long totalHits, long expected) {
			this.dsId = dsId;
			this.records = records;
			this.number = number;
			this.last = last;
			this.totalHits = totalHits;
			this.expected = expected;
		}
	}

	public final List<Part> parts = new ArrayList<>();
	public final List<Map<String, Object>> rows = new ArrayList<>();
	public int stopAfterParts;
	public StorageStatus status;
	public Boolean complete;
	public Boolean shardFailed;
	public long[] updateCount;

	@Override
	public boolean isAcceptResult() {
		// With stopAfterParts 2, the first two parts are accepted (sizes 0 and 1 are below 2), and
		// after the second part is added this returns false.
		return stopAfterParts == 0 || parts.size() < stopAfterParts;
	}

	@Override
	public void processResult(String storageId, List<Map<String, Object>> records, int fromIndex,
			boolean sizeQueryPresent, DataStoreQuery dataStoreQuery, long totalHits, long size) {
		// A fresh list, so the part does not change if the caller later changes its own list; a
		// null list is stored as an empty part.
		List<Map<String, Object>> copy = records == null ? new ArrayList<>() : new ArrayList<>(records);
		parts.add(new Part(storageId, copy, fromIndex, sizeQueryPresent, totalHits, size));
		rows.addAll(copy);
	}

	@Override
	public void processUpdateCountInResultSet(long updatedCount, long globalUpdateCnt, Boolean success) {
		// The success flag is dropped; only the two counts from the latest call are kept.
		updateCount = new long[] { updatedCount, globalUpdateCnt };
	}

	@Override
	public void processDSStroageStatus(StorageStatus status) {
		this.status = status;
	}

	@Override
	public void setIsCompleteAggregationResult(boolean isCompleteAggregationResult) {
		complete = isCompleteAggregationResult;
	}

	@Override
	public void setIsIncompleteResultDueToShardFailed(boolean isSomeShardFailedInAggregation) {
		shardFailed = isSomeShardFailedInAggregation;
	}
}
