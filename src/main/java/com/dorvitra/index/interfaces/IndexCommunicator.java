/*
 * Contract for talking to an Elasticsearch-backed index store, covering setup and teardown, index
 * administration, record writes, queries, counts and snapshot handling. initialize receives the
 * configuration plus separate read and write connection managers, and deInitialize is its
 * counterpart. Storage-scoped methods name their target with a StorageInformation, and queries
 * arrive as DataStoreQuery objects. Scrolled reads chain through one object: the
 * CIESSearchResponse that searchObjectsByScroll returns is the input to getNextRecordSet and then
 * clearScroll. Most storage and index operations declare DataStoreException, while the snapshot,
 * repository and status methods declare no checked exceptions and return booleans or status
 * objects.
 */
package com.dorvitra.index.interfaces;

import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.IndexConfigurationInformation;
import com.dorvitra.index.common.IndexStatusInfo;
import com.dorvitra.index.common.RecordIngestResponse;
import com.dorvitra.index.common.SnapshotStatusInfo;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageVersionConflictEngineException;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.provider.es.CIESSearchResponse;
import com.dorvitra.index.provider.es.ElasticConnectionManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.SearchResponse;

public interface IndexCommunicator {
	
	/**
	 * Read and write connection managers are passed as separate arguments next to the
	 * configuration.
	 */
	void initialize(IndexCommunicationConfiguration configuration, ElasticConnectionManager read, ElasticConnectionManager write) throws DataStoreException;

	boolean isIndexesAreReadOnly();
	
	void updateReadOnlyAllowDeleteOfIndexes() throws DataStoreException;
	
	/**
	 * Takes a boxed Long, so null is a possible argument that implementations must handle.
	 */
	void updateRefreshIntervalforAllIndices(Long refresh_interval);
	
	void deInitialize();
	
	boolean createIndex(IndexConfigurationInformation indexConfigurationInformation, boolean createCIStoragesForOlderWBStorage) throws DataStoreException;
	
	void enableSizeInExistingIndex(List<String> idList) throws IOException, DataStoreException;
	
	boolean deleteIndex(StorageInformation storageInformation) throws DataStoreException;
	
	boolean isExist(StorageInformation storageInformation) throws DataStoreException;
	
	RecordIngestResponse ingestRecords(StorageInformation information, List<Map<String, Object>> records)  throws DataStoreException;
	
	/**
	 * Besides DataStoreException, this declares StorageVersionConflictEngineException, so callers
	 * handle that case on its own.
	 */
	Set<String> updateRecords(StorageInformation storageInformations, List<Map<String, Object>> datasourceRecord) throws DataStoreException,StorageVersionConflictEngineException;
		
	List<String> deleteRecords(StorageInformation storageInformation, Set<String> recordID, boolean earlierStorageInfromationId) throws DataStoreException ;
	
	/**
	 * Overload without the boolean flag that the next method takes; both return a long count.
	 */
	long deleteRecordsByQuery(StorageInformation storageInformation, DataStoreQuery query) throws DataStoreException;
	
	long deleteRecordsByQuery(StorageInformation storageInformation, DataStoreQuery query, boolean earlierStorageInfromationId) throws DataStoreException;
	
	SearchResponse  getAggregatedDataCI(StorageInformation storageInformation, DataStoreQuery query, boolean supportView) throws DataStoreException;
	
	SearchResponse  getCompositeAggregatedData(StorageInformation storageInformation, DataStoreQuery query, Map<String, Object> previousMap, boolean aggregateQuery) throws DataStoreException;
	
	Map<String, Long>  getUniqueCountForDimentionColumn(StorageInformation storageInformation, DataStoreQuery query) throws DataStoreException;
	
	List<Map<String, Object>>  getRecordSet(StorageInformation storageInformation, DataStoreQuery query, boolean aggregateQuery) throws DataStoreException;
	
	/**
	 * Overload that leaves scroll timeout, page size and the aggregation flag to the
	 * implementation; the next method takes them explicitly.
	 */
	CIESSearchResponse searchObjectsByScroll(StorageInformation storageInformation, DataStoreQuery query) throws DataStoreException;

	CIESSearchResponse searchObjectsByScroll(StorageInformation storageInformation, DataStoreQuery query, long scrollTimeout, int scrollSize,boolean aggregateQuery) throws DataStoreException;
	
	/**
	 * Takes the response from a scroll search plus a timeout and returns the next page of rows as
	 * column-to-value maps.
	 */
	List<Map<String, Object>> 	getNextRecordSet(CIESSearchResponse searchResponse, long scrollTimeout) throws DataStoreException;
	
	/**
	 * Takes the same response object that getNextRecordSet reads from.
	 */
	void clearScroll(CIESSearchResponse searchResponse) throws DataStoreException;
	
	long getCountOfRecordInStorage(StorageInformation storageInformation) throws DataStoreException;
	
	long getMatchedCount(DataStoreQuery query, StorageInformation storageInformation) throws DataStoreException;
	
	long getCountOfRecordInStorageByDSId(StorageInformation storageInformation) throws DataStoreException;
	
	boolean isAllShardAvailableForStorage(StorageInformation storageInformation) throws DataStoreException;
	
	long deletaAllRecords(StorageInformation storageInformation) throws DataStoreException;
	
	boolean addColumnIndexMapping(IndexConfigurationInformation indexConfigurationInformation ) throws DataStoreException; 

	void updateIndexFieldLimit(IndexConfigurationInformation indexConfigurationInformation)  throws DataStoreException ;

	int getIndexFieldLimit(IndexConfigurationInformation indexConfigurationInformation) throws DataStoreException;

	List<String> getExistingFieldsInIndex(IndexConfigurationInformation indexConfigurationInformation) throws DataStoreException;
	
	/**
	 * Takes a list of storage ids as well as one StorageInformation, so one search can span
	 * several storages.
	 */
	CIESSearchResponse searchExecutionHistoryFromAllStorage(List<String> storage_ids, StorageInformation storageInformation, DataStoreQuery query) throws DataStoreException;
	
    String getEsHealthStatus();
	
	boolean isRepositoryExist(String repository);
	
	boolean createRepository(String esRepositoryName,String esRepositoryPath, boolean verify);
	
	boolean isSnapshotExist(String esRepositoryName,String snapshotName);
	
	boolean createSnapshot(String esRepositoryName,String snapshotName,String indexTobeSnapshot);
	
	boolean deleteSnapshot(String esRepositoryName,String snapshotName);
	
	boolean restoreSnapshot(String esRepositoryName,String snapshotName);
	
	SnapshotStatusInfo snapshotStatus(String esRepositoryName,String snapshotName);
	
	List<IndexStatusInfo> getAllIndicesStatus();
	
}
