package com.dorvitra.index.interfaces;

import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.index.exception.DataStoreException;

import java.util.List;
import java.util.Map;

/**
 * Receives query results and status updates from the store as they are produced.
 */
public interface ResultCallBackInterface {
   
    /**
	 * Return true if this callback can accept result.
	 */
	public boolean isAcceptResult();
	
	/**
	 * Process DS Result.
	 * @param storageId
	 * @param records
	 * @param fromIndex
	 * @param sizeQueryPresent
	 * @param dataStoreQuery
	 * @param totalHits
	 * @param size
	 * @throws DataStoreException
	 */
	public void processResult(String storageId, List<Map<String, Object>> records, int fromIndex,
			boolean sizeQueryPresent, DataStoreQuery dataStoreQuery,
			long totalHits, long size) throws DataStoreException;

	/**
	 * globalUpdateCnt is the running total across calls, while updatedCount covers only this call.
	 */
	public void processUpdateCountInResultSet(long updatedCount, long globalUpdateCnt, Boolean success) throws DataStoreException;
	
	public void processDSStroageStatus(StorageStatus status);
	
	void setIsCompleteAggregationResult(boolean isCompleteAggregationResult);
	
	/**
	 * Marks the result as partial when some shards failed during aggregation.
	 */
	public void setIsIncompleteResultDueToShardFailed(boolean isSomeShardFailedInAggregation);
	
	enum StorageStatus
	{
		ACTIVE,
		PASSIVE;
		
		/**
		 * Case-insensitive: "active" maps to ACTIVE. A null or unknown name throws
		 * IllegalArgumentException.
		 */
		public static StorageStatus getEnum(String name){
			if(name == null){
				throw new IllegalArgumentException("Invalid StorageStatus enum given name : " + name);
			}
			return StorageStatus.valueOf(name.toUpperCase());
		}
	}
	
}
