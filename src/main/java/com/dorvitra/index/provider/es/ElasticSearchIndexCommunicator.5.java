package com.dorvitra.index.provider.es;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.interfaces.IndexCommunicator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequestBuilder;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchIndexCommunicator implements IndexCommunicator {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ElasticSearchIndexCommunicator.class);

	private IndexCommunicationConfiguration communicatorConfiguration = null;

	@Override
	public List<Map<String, Object>> getRecordSet(StorageInformation storageInfo,
			DataStoreQuery query, boolean isRefreshRequired)
			throws DataStoreException {

		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;

		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		// Offset 0, batch size -1 and no scroll: the whole result is read from the single
		// response, so only what that response holds is returned.
		SearchResponse searchResponse = searchRecords(storageInfo,
				ICLConstants.SearchType.DEFAULT, query, 0, -1, Boolean.FALSE, 
				isRefreshRequired);
		SearchHit[] hits = null;

		Map<String, String> mappedColumnIDDataTypeMap = null;
		mappedColumnIDDataTypeMap = getMappedColumnDataTypeMap(storageInfo, query);
		boolean addIdColumn = false;
		// Only non-META storage gets the document id column, and only when the storage information
		// asks for it.
		if(storageInfo.getStorageType() != StorageInformation.StorageType.META) {
			addIdColumn = true;
		}
		if (searchResponse != null) {
			hits = searchResponse.getHits().getHits();
			for (SearchHit hit : hits) {
				Map<String, Object> rec = hit.getSourceAsMap();
				Map<String, Object> record = transformRecord(storageInfo,
						mappedColumnIDDataTypeMap, rec);
				if (record != null) {
					record.remove("sys_ds_active_data_id_c57d41f7");
					if(addIdColumn && storageInfo.isToAddElasticDocId()) {
						record.put("_dorvitra_id_", hit.getId());
					}
					records.add(record);
				}
			}
		} else {
			LOGGER.warn("Serch Response Found To Be Null");
		}
		LOGGER.debug("getRecordSet for dsId {}, storageId{} return {} records.", 
				storageInfo.getDsid(), storageInfo.getStorageId(), records.size());

		grossEndTime = System.currentTimeMillis();
		// Timing is checked against the configured limit so slow calls are logged as warnings and
		// the rest only at debug level.
		if(grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
			LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
					communicatorConfiguration.genericConfig.logProcessTimeOut,"getRecordSet",	(grossEndTime - grossStartTime),storageInfo.getDsid(),storageInfo.getExplorationId(), storageInfo.getStorageId(), records.size()); 
		}else {
			LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
					"getRecordSet", (grossEndTime - grossStartTime),storageInfo.getDsid(),storageInfo.getExplorationId(),storageInfo.getStorageId(), records.size()); 
		}
		return records;
	}

	@Override
	public CIESSearchResponse searchObjectsByScroll(StorageInformation storageInfo,
			DataStoreQuery query) throws DataStoreException {
		CIESSearchResponse response = null;
		// Uses the configured scroll timeout and batch size -1, with refresh always requested.
		response = searchObjects(storageInfo, ICLConstants.SearchType.DEFAULT, query,
				communicatorConfiguration.genericConfig.scrollTimeOut, -1,
				Boolean.TRUE, true);
		return response;
	}

	@Override
	public CIESSearchResponse searchObjectsByScroll(StorageInformation storageInfo,
			DataStoreQuery query, long scrollTimeOut,
			int scrollBatchSize, boolean isRefreshRequired) throws DataStoreException {
		CIESSearchResponse response = null;
		// A scroll with no positive keep-alive time cannot be continued, so zero and negative
		// values are rejected before any search is made.
		if (scrollTimeOut <= 0) {
			throw new IllegalArgumentException(
					"Scroll time out can't not be zero or negative.");
		}
		response = searchObjects(storageInfo, ICLConstants.SearchType.DEFAULT, query,
				scrollTimeOut, scrollBatchSize, Boolean.TRUE, isRefreshRequired);
		return response;
	}

	@Override
	public void clearScroll(CIESSearchResponse searchResponse)
			throws DataStoreException {

		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;

		ElasticConnection connection = null;
		StorageInformation storageInformation = null; 
		try {
			// A null response is accepted and skipped; only the timing log runs in that case.
			if (searchResponse != null) {
				storageInformation = searchResponse.getStorageInformation();
				connection = getConnection(storageInformation.getStorageType());
				// The clear-scroll request is sent without waiting for its result, so this method
				// does not report whether the server cleared it.
				connection.getClient().prepareClearScroll()
						.addScrollId(searchResponse.getSearchResponse().getScrollId()).execute();
			}

			grossEndTime = System.currentTimeMillis();
			if(grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut,"clearScroll",	(grossEndTime - grossStartTime)); 
			}else {
				LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{}",
						"clearScroll",(grossEndTime - grossStartTime)); 
			}
		} catch (NoNodeAvailableException ex) {
			LOGGER.error("clearScroll,An Internal Error Ocurred. Error code: KLESD_1001.", ex);
			throw new DataStoreException(
					"clearScroll,An Internal Error Ocurred. Error code: KLESD_1001.",
					"DS_STO_105");
		} finally {
			// The connection is released only when storage information was read, because its
			// storage type is needed to release it; a null response never acquires one.
			if(storageInformation != null) {
				releaseConnection(connection, storageInformation.getStorageType());
			}
		}
	}


	@Override
	public List<Map<String, Object>> getNextRecordSet(CIESSearchResponse searchResponse, long scrollTimeout)
			throws DataStoreException {

		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;

		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		SearchHit[] hits = null;
		if (searchResponse != null && searchResponse.getSearchResponse() != null) {
			// The running count is carried on the response across calls, so each chunk continues
			// from where the previous one stopped and the total and limit checks apply to all
			// chunks together.
			int recordSent = searchResponse.getRecordsSent();
			hits = searchResponse.getSearchResponse().getHits().getHits();
			for (SearchHit hit : hits) {
				// Stop as soon as all hits or the requested limit have been sent.
				if(recordSent >= searchResponse.getTotalHits() || isLimitCrossed(recordSent, searchResponse)) {
					/* now records available will be false as complete response is there and have been read , no need to request another 
						 * scroll
						 */
					searchResponse.setRecordsAvailable(false);
					break;
				}
				Map<String, Object> rec = hit.getSourceAsMap();
				Map<String, Object> record = transformRecord(searchResponse.getStorageInformation(), searchResponse.getMappedColumnDataTypeMap(), rec);
				// Records that transformRecord drops come back as null and are not counted toward
				// recordSent, so the limit counts only records actually returned.
				if (record!=null) {
					if(searchResponse.getStorageInformation().isToAddElasticDocId()) {
						record.put("_dorvitra_id_", hit.getId());
					}

					// This internal field is removed from every returned record, on both the
					// scroll and the non-scroll paths.
					record.remove("sys_ds_active_data_id_c57d41f7");
					records.add(record);
					recordSent++;
				}
			}

			// Stored back before the end checks so the next call, and the limit test below, see
			// the count including this chunk.
			searchResponse.setRecordsSent(recordSent);
			// An empty page of hits also ends the scroll, so no further scroll is requested.
			if(searchResponse.getSearchResponse().getHits().getHits().length == 0 ||
					recordSent == searchResponse.getTotalHits() || isLimitCrossed(recordSent, searchResponse)) {
				searchResponse.setRecordsAvailable(false);
			}
			if (searchResponse.isRecordsAvailable()) {
				// The next scroll page is fetched here, ahead of the caller's next call, and only
				// while records remain; once availability is false no further scroll request is
				// sent.
				moveToNextScroll(searchResponse, scrollTimeout);
			}
			LOGGER.debug("getNextRecordSet for dsId {}, storageId {}, recordsSent in this chunk {}, total sent {} ", 
					searchResponse.getStorageInformation().getDsid(), 
					searchResponse.getStorageInformation().getStorageId(), records.size(), recordSent);
		} else {
			LOGGER.warn("Serch Response Found To Be Null");
		}
		grossEndTime = System.currentTimeMillis();
		if(grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
			LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}",
					communicatorConfiguration.genericConfig.logProcessTimeOut,"getNextRecordSet",	(grossEndTime - grossStartTime)); 
		}else {
			LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{}",
					"getNextRecordSet",	(grossEndTime - grossStartTime)); 
		}
		return records;

	}

	private boolean isLimitCrossed(int recordSent, CIESSearchResponse searchResponse) {
		boolean isLimitCrossed = false;
		// A negative limit means no limit, so only a limit of zero or more can stop the read; a
		// limit of 0 stops before the first record is sent.
		if(searchResponse.getLimit() >= 0 && recordSent >= searchResponse.getLimit()) {
			isLimitCrossed = true;
		}
		return isLimitCrossed;
	}

	@Override
	public long getCountOfRecordInStorage(StorageInformation storageInformation) throws DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		SearchRequestBuilder searchRequest = null;
		SearchResponse searchResponse = null;
		long totalCount = 0;
		ElasticConnection connection = null;
		QueryBuilder queryBuilder = null;		

		try {
			// When inserts do not refresh the index, it is refreshed here first so the count
			// includes recently written documents.
			if(!communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInformation);
			}
			connection = getConnection(storageInformation.getStorageType());
			queryBuilder = QueryBuilders.matchAllQuery();
			// Size 0 returns no documents, and tracking total hits makes the count exact instead
			// of capped.
			searchRequest = connection.getClient().prepareSearch(storageInformation.getStorageId()).setQuery(queryBuilder).setSize(0).setTrackTotalHits(true);
			
			searchResponse = searchRequest.execute().actionGet(communicatorConfiguration.genericConfig.esGetCountOfRecordsCallTimeout);
			if(searchResponse != null) {
				// If the response is null the count stays 0.
				totalCount = searchResponse.getHits().getTotalHits().value;
			}
			grossEndTime = System.currentTimeMillis();
			if(grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut,"getCountOfRecordInStorage", (grossEndTime - grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(), storageInformation.getStorageId(), totalCount); 
			}else {
				LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"getCountOfRecordInStorage", (grossEndTime - grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(),storageInformation.getStorageId(), totalCount); 
			}
		}  finally {
			// Released in finally so the connection is returned even when the search fails or
			// times out.
			releaseConnection(connection, storageInformation.getStorageType());
		}
		return totalCount;
	}

	@Override
	public long getMatchedCount(DataStoreQuery query,StorageInformation storageInformation) throws DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		SearchRequestBuilder searchRequest = null;
		SearchResponse searchResponse = null;
		long totalCount=0;
		ElasticConnection connection = null;
		QueryBuilder queryBuilder = null;		
		try {
			if(!communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInformation);
			}
			connection = getConnection(storageInformation.getStorageType());
			// Only data storage gets the data source filter added to the query; this changes the
			// caller's query object.
			if(StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
				transformQueryObjectForDSFilter(query, storageInformation);
			}
			queryBuilder = ESQueryBuilder.createFilterESQuery(query, storageInformation);
			searchRequest = connection.getClient().prepareSearch(storageInformation.getStorageId()).setQuery(queryBuilder).setSize(0).setTrackTotalHits(true);
			// Routing by the data source id sends the count only to the shard holding that
			// source's documents, when the storage is set up that way.
			if(storageInformation.isToAddSpecificShardInformation()) {
				searchRequest.setRouting(storageInformation.getDsid());
			}
			searchResponse = searchRequest.execute().actionGet(communicatorConfiguration.genericConfig.esGetCountOfRecordsCallTimeout);
			if(searchResponse != null) {
				totalCount = searchResponse.getHits().getTotalHits().value;
			}
			grossEndTime = System.currentTimeMillis();
			if(grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut,"getMatchedCount", (grossEndTime - grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(), storageInformation.getStorageId(), totalCount); 
			}else {
				LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"getMatchedCount", (grossEndTime - grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(),storageInformation.getStorageId(), totalCount); 
			}
		} catch (SearchPhaseExecutionException exc) {
			//If all shards failed, the exception message contains "all shards failed".
			if(exc.getMessage() != null && exc.getMessage().contains("all shards failed")) {
				LOGGER.error("getMatchedCount for dsId {}, storageId {}", storageInformation.getDsid(), storageInformation.getStorageId(), exc);
				throw new DataStoreException(exc.getMessage(),"DS_STO_104");
			} else {
				throw new DataStoreException(exc);
			}
		} finally {
			releaseConnection(connection, storageInformation.getStorageType());
		}
		return totalCount;	
	}

	@Override
	public long getCountOfRecordInStorageByDSId(StorageInformation storageInformation) throws DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		SearchRequestBuilder searchRequest = null;
		SearchResponse searchResponse = null;
		long totalCount = 0;
		ElasticConnection connection = null;
		QueryBuilder queryBuilder = null;		
		try {
			if(!communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInformation);
			}
			connection = getConnection(storageInformation.getStorageType());
			// Meta storage is rejected, since the count is filtered by data source id, which
			// applies only to data storage.
			if(StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
				//Only for data storage: an empty query gets the filter injected from the storage information.
				DataStoreQuery query = new DataStoreQuery();
				transformQueryObjectForDSFilter(query, storageInformation);
				queryBuilder = ESQueryBuilder.createFilterESQuery(query, storageInformation);
			} else {
				throw new DataStoreException("Method: getCountOfRecordInStorageById, not supported for Meta storage Type.");
			}

			searchRequest = connection.getClient().prepareSearch(storageInformation.getStorageId()).setQuery(queryBuilder).setSize(0).setTrackTotalHits(true);
			if(storageInformation.isToAddSpecificShardInformation()) {
				searchRequest.setRouting(storageInformation.getDsid());
			}
			searchResponse = searchRequest.execute().actionGet(communicatorConfiguration.genericConfig.esGetCountOfRecordsCallTimeout);
			if(searchResponse != null) {
				totalCount = searchResponse.getHits().getTotalHits().value;
			}
			grossEndTime = System.currentTimeMillis();
			if(grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut,"getCountOfRecordInStorageByDSId", (grossEndTime - grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(), storageInformation.getStorageId(), totalCount); 
			}else {
				LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"getCountOfRecordInStorageByDSId", (grossEndTime - grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(), storageInformation.getStorageId(), totalCount); 
			}
		} catch (SearchPhaseExecutionException exc) {
			//If all shards failed, the exception message contains "all shards failed".
			if(exc.getMessage() != null && exc.getMessage().contains("all shards failed")) {
				LOGGER.error("getCountOfRecordInStorageByDSId for dsId {}, storageId {}", storageInformation.getDsid(), storageInformation.getStorageId(), exc);
				throw new DataStoreException(exc.getMessage(),"DS_STO_104");
			} else {
				throw new DataStoreException(exc);
			}
		} catch (NoNodeAvailableException ex) {
			LOGGER.error("getCountOfRecordInStorageByDSId,An Internal Error Ocurred. Error code: KLESD_1001.", ex);
			throw new DataStoreException(
					"getCountOfRecordInStorageByDSId,ES An Internal Error Ocurred. Error code: KLESD_1001.",
					"DS_STO_105");
		} finally {
			releaseConnection(connection, storageInformation.getStorageType());
		}
		return totalCount;
	}

	@Override
	public boolean isAllShardAvailableForStorage(StorageInformation storageInformation) throws DataStoreException {
		LOGGER.debug("isAllShardAvailableForStorage request for storageId {}", storageInformation.getStorageId());
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		boolean isAllShardAvailable = true;
		ElasticConnection connection = null;	
		try {
			connection = getConnection(storageInformation.getStorageType());
			ClusterHealthRequestBuilder healthRequest = connection.getClient().admin().cluster().prepareHealth();
			healthRequest.setIndices(storageInformation.getStorageId());
			// Waits with no timeout for the cluster health of this one index.
			ClusterHealthResponse healthResponse = healthRequest.execute().actionGet();
			// Only RED, meaning some primary shard is unassigned, counts as unavailable; YELLOW
			// and a null response both return true.
			if(healthResponse != null && healthResponse.getStatus() == ClusterHealthStatus.RED) {
				LOGGER.warn("All primary shard are not available for storageId {}, so health status is RED.", storageInformation.getStorageId());
				isAllShardAvailable = false;
			}
			grossEndTime = System.currentTimeMillis();
			if(grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut,"isAllShardAvailableForStorage", (grossEndTime - grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A"); 
			}else {
				LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"isAllShardAvailableForStorage", (grossEndTime - grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(),storageInformation.getStorageId(), "N/A"); 
			}
		} finally {
			// Released in finally so the connection is returned even when the health request
			// throws.
			releaseConnection(connection, storageInformation.getStorageType());
		}
		LOGGER.debug("isAllShardAvailableForStorage response for storageId {} is {}", storageInformation.getStorageId(), isAllShardAvailable);
		return isAllShardAvailable;
	}

}
