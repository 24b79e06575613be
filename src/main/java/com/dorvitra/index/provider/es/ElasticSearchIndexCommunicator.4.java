package com.dorvitra.index.provider.es;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.interfaces.IndexCommunicator;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import org.elasticsearch.ElasticsearchTimeoutException;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchIndexCommunicator implements IndexCommunicator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearchIndexCommunicator.class);

	/**
	 * Limits how many queries with unique count measures run in parallel.
	 */
	private Semaphore maxParallelUniqueCountQueries = null;


	/** The communicatorConfiguration. */
	private IndexCommunicationConfiguration communicatorConfiguration = null;


	/**
	 * Deletes the given record ids in one bulk request and returns the ids that
	 * performDeleteRecords reports as deleted. Null ids are skipped and logged. For DATA storage
	 * the incoming key is first mapped to a system primary key (unless isDorvitraPrimaryKey) and then
	 * to the document id.
	 */
	@Override
	public List<String> deleteRecords(StorageInformation storageInformation, final Set<String> recordIds,
			final boolean isDorvitraPrimaryKey) throws DataStoreException {
		final long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		BulkRequestBuilder bulkRequestBuilder = null;
		BulkResponse bulkResponse = null;

		List<String> deletedIDs = new ArrayList<>();

		ElasticConnection connection = null;
		try {
			// Refresh here unless the index is refreshed at insert
			if (!communicatorConfiguration.genericConfig.refreshAtInsert) {
				// The refresh happens before the ids are resolved so that documents indexed since
				// the last refresh can be found and deleted.
				refreshStorageIndex(storageInformation);
			}
			connection = getConnection(storageInformation.getStorageType());
			bulkRequestBuilder = connection.getClient().prepareBulk();
			// IMMEDIATE makes the deletions visible to searches as soon as the bulk call returns,
			// so a read that follows does not see stale documents.
			bulkRequestBuilder.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

			for (String keyToDelete : recordIds) {
				if (keyToDelete != null) {
					DeleteRequestBuilder deleteBuilder = connection.getClient()
							.prepareDelete(storageInformation.getStorageId(), storageInformation.getStorageId(),
									keyToDelete);
					addRoutingInfoInDeleteBuilder(storageInformation, deleteBuilder);
					String updatedPrimaryKey = keyToDelete;
					if (storageInformation.getStorageType() == StorageInformation.StorageType.DATA) {
						if (!isDorvitraPrimaryKey) {

							// if its not a dorvitra primary key, create the system primary key using the
							// ds insert mode (append unique unless the insert info gives one)

							ICLConstants.TransferDataSetMode mode = ICLConstants.TransferDataSetMode.APPENDUNIQUE;
							// With no insert info the key is built in APPENDUNIQUE mode. The mode
							// has to match the one used at insert, or the computed key won't match
							// any stored document.
							if (storageInformation.getDsInsertOtherInfo() != null) {
								mode = storageInformation.getDsInsertOtherInfo().getMode();
							}

							updatedPrimaryKey = storageInformation.getSystemPrimaryKey(keyToDelete, mode);
						}

						// dorvitra primary key, convert it to ES primary key
						updatedPrimaryKey = storageInformation.getDocId(updatedPrimaryKey);
					}
					// Overrides the id given to prepareDelete with the resolved one. For non-DATA
					// storage it is the raw key.
					deleteBuilder.setId(updatedPrimaryKey);

					bulkRequestBuilder.add(deleteBuilder);
				} else {
					LOGGER.error("deleteRecords: null primary key found igoring it, StorageId : '{}', DsId: '{}'",
							storageInformation.getStorageId(), storageInformation.getDsid());
				}
			}
			// An empty or all-null recordIds set still reaches here with an empty bulk request.
			bulkResponse = performDeleteRecords(storageInformation, bulkRequestBuilder, bulkResponse, deletedIDs);

			grossEndTime = System.currentTimeMillis();
			if (grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn(
						"PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut, "deleteRecords", grossEndTime - grossStartTime,
						storageInformation.getDsid(), storageInformation.getExplorationId(),
						storageInformation.getStorageId(), deletedIDs.size());
			} else {
				LOGGER.debug(
						"PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"deleteRecords", grossEndTime - grossStartTime, storageInformation.getDsid(),
						storageInformation.getExplorationId(), storageInformation.getStorageId(), deletedIDs.size());
			}

			return deletedIDs;
		} finally {
			// Runs even when getConnection fails, so releaseConnection may receive null.
			releaseConnection(connection, storageInformation.getStorageType());
		}

	}

	private void addRoutingInfoInDeleteBuilder(StorageInformation storageInformation,
			DeleteRequestBuilder deleteBuilder) {
		// When shard routing is on, the delete must use the same routing value (the ds id) as the
		// one used at indexing, or it may go to the wrong shard.
		if (storageInformation.isToAddSpecificShardInformation()) {
			deleteBuilder.setRouting(storageInformation.getDsid());
		}

	}

	/**
	 * Deletes every matching document with delete-by-query. For DATA storage only the dataset's
	 * documents match; for other storage types the whole index matches. Returns the deleted count,
	 * or -1 if any bulk failure is reported.
	 */
	@Override
	public long deletaAllRecords(StorageInformation storageInformation) throws DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		long deletedCount = 0;

		DeleteByQueryRequestBuilder requestBuilder = null;
		BulkByScrollResponse response = null;

		ElasticConnection connection = null;
		QueryBuilder queryBuilder = null;
		try {
			// Refresh here unless the index is refreshed at insert
			if (!communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInformation);
			}
			connection = getConnection(storageInformation.getStorageType());
			requestBuilder = new DeleteByQueryRequestBuilder(connection.getClient(), DeleteByQueryAction.INSTANCE);

			requestBuilder.refresh(Boolean.TRUE);

			DataStoreQuery query = new DataStoreQuery();
			if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
				// The empty query is narrowed to the current dataset before the ES filter is
				// built. Without this, DATA storage would lose documents of other datasets that
				// share the index.
				transformQueryObjectForDSFilter(query, storageInformation);
				queryBuilder = ESQueryBuilder.createFilterESQuery(query, storageInformation);
			} else {
				// other storage types: match all documents
				queryBuilder = QueryBuilders.matchAllQuery();
			}

			requestBuilder = requestBuilder.filter(queryBuilder);
			requestBuilder = requestBuilder.source(storageInformation.getStorageId()).refresh(true);
			// Sets the scroll batch size, the number of documents fetched per batch while the
			// delete runs.
			requestBuilder.source().setSize(communicatorConfiguration.genericConfig.deleteRecords_scroll_Size);
			if (storageInformation.isToAddSpecificShardInformation()) {
				// Routing limits the scan to the shard that holds this ds id, matching how the
				// documents were indexed.
				requestBuilder.source().setRouting(storageInformation.getDsid());
			}

			// Version conflicts (documents changed while the delete runs) are counted instead of
			// stopping the whole operation.
			requestBuilder.abortOnVersionConflict(false);
			try {
				response = requestBuilder.execute()
						.actionGet(communicatorConfiguration.genericConfig.esDeleteAllRecordsCallTimeout);
				if (!response.getBulkFailures().isEmpty()) {
					LOGGER.error("All Records Deletion failed for Storage Id : '{}', DsId: '{}'",
							storageInformation.getStorageId(), storageInformation.getDsid());
					// -1 marks a partial failure. Some documents may already be deleted even
					// though no count is returned.
					deletedCount = -1;
				} else {
					deletedCount = response.getDeleted();
				}
			} catch (ElasticsearchTimeoutException timeoutException) {
				LOGGER.error("Timeout occured in deleting all records, storageInfomration: '{}', Exception: ",
						Serialize_JSON.getJSONStringForLogging(storageInformation), timeoutException);
				// A timeout only stops the wait on the client side. The server-side delete may
				// still be running.
				throw new DataStoreException(timeoutException);
			}
			grossEndTime = System.currentTimeMillis();
			if (grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn(
						"PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut, "deletaAllRecords", grossEndTime - grossStartTime,
						storageInformation.getDsid(), storageInformation.getExplorationId(),
						storageInformation.getStorageId(), deletedCount);
			} else {
				LOGGER.debug(
						"PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"deletaAllRecords", grossEndTime - grossStartTime, storageInformation.getDsid(),
						storageInformation.getExplorationId(), storageInformation.getStorageId(), deletedCount);
			}

		} catch (NoNodeAvailableException ex) {
			LOGGER.error(
					"An Internal Error Ocurred. Error code: KLESD_1001. when deleting all records, storageInfomration: '{}': ",
					Serialize_JSON.getJSONStringForLogging(storageInformation), ex);
			throw new DataStoreException("An Internal Error Ocurred. Error code: KLESD_1001.", "DS_STO_105");
		} finally {
			releaseConnection(connection, storageInformation.getStorageType());
		}

		return deletedCount;
	}

	/**
	 * Runs a group-by aggregation and returns the raw response. If the thread is interrupted while
	 * waiting for the permit, it returns null with the interrupt flag set instead of throwing.
	 */
	@Override
	public SearchResponse getAggregatedDataCI(StorageInformation storageInformation, DataStoreQuery aggQueryObjMaster,
			boolean isRefreshRequired) throws DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;

		SearchRequestBuilder searchRequest = null;
		SearchResponse searchResponse = null;
		ElasticConnection connection = null;

		boolean isLockAcquire = false;

		try {
			if (isRefreshRequired && !communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInformation);
			}

			// Nested aggregations use a separate bucket limit, since bucket counts multiply with
			// each added level.
			int expectedResultSize = communicatorConfiguration.genericConfig.maxBucketSize;
			if (getAggregationDepth(aggQueryObjMaster) > 1) {
				expectedResultSize = communicatorConfiguration.genericConfig.maxBucketSizeForMultiLevelAggregation;
			}
			connection = getConnection(storageInformation.getStorageType());

			if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
				// Changes the caller's query object in place by adding the dataset filter.
				transformQueryObjectForDSFilter(aggQueryObjMaster, storageInformation);
			}

			SearchRequestBuilder requestBuilder = connection.getClient()
					.prepareSearch(storageInformation.getStorageId());

			long precisionThreshold = communicatorConfiguration.genericConfig.maxPrecisionThreshold;
			int uniqueCountMeasuresInAggQuery = getTotalUniqueCountMeasuresInAggQuery(aggQueryObjMaster);
			if (uniqueCountMeasuresInAggQuery > 0) {
				// this query contains a unique count measure,
				// limit how many such queries run in parallel
				this.maxParallelUniqueCountQueries.acquire();
				// The flag is set only after acquire succeeds, so finally releases only a permit
				// that was actually taken. An interrupted acquire takes none.
				isLockAcquire = true;
				// The threshold depends on how many unique count measures the query has, in place
				// of the configured maximum.
				precisionThreshold = getPrecisionThreshold(storageInformation, aggQueryObjMaster,
						uniqueCountMeasuresInAggQuery);
			}

			searchRequest = ESQueryBuilder.createFilteredGroupESAggregationQuery(aggQueryObjMaster, expectedResultSize,
					precisionThreshold, requestBuilder, storageInformation);
			if (storageInformation.isToAddSpecificShardInformation()) {
				searchRequest.setRouting(storageInformation.getDsid());
			}
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Executing Group By Aggregation for Storage Id:'{}', DS Id: '{}', ES Request object:'{}'",
						storageInformation.getStorageId(), storageInformation.getDsid(), searchRequest);
			}

			searchResponse = searchRequest.execute().actionGet(communicatorConfiguration.genericConfig.esAggregatedSearchRecordsCallTimeout);

			grossEndTime = System.currentTimeMillis();
			if (grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn(
						"PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut, "getAggregatedDataCI", grossEndTime - grossStartTime,
						storageInformation.getDsid(), storageInformation.getExplorationId(),
						storageInformation.getStorageId(), "N/A");
			} else {
				LOGGER.debug(
						"PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"getAggregatedDataCI", grossEndTime - grossStartTime, storageInformation.getDsid(),
						storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
			}

		} catch (InterruptedException e) {
			LOGGER.error(
					"InterruptedException in getAggregatedDataCI for Storage Id:'{}', DS Id: '{}', ExplorationId {}. Exception: ",
					storageInformation.getStorageId(), storageInformation.getDsid(),
					storageInformation.getExplorationId(), e);
			// Restores the interrupt status so callers can still see the interrupt after it was
			// caught here.
			Thread.currentThread().interrupt();
		} finally {
			if (isLockAcquire) {
				this.maxParallelUniqueCountQueries.release();
			}
			releaseConnection(connection, storageInformation.getStorageType());
		}

		return searchResponse;
	}

	/**
	 * Fetches one page of a composite aggregation. afterKey is the position where the previous
	 * page stopped. Permit, refresh and interrupt handling follow getAggregatedDataCI.
	 */
	@Override
	public SearchResponse getCompositeAggregatedData(StorageInformation storageInformation,
			DataStoreQuery aggQueryObjMaster, Map<String, Object> afterKey, boolean isRefreshRequired)
			throws DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;

		SearchRequestBuilder searchRequest = null;
		SearchResponse searchResponse = null;
		ElasticConnection connection = null;

		boolean isLockAcquire = false;

		try {
			if (isRefreshRequired && !communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInformation);
			}

			// Page size comes from the scroll batch settings, not the bucket limits used for
			// one-shot aggregation.
			int expectedResultSize = communicatorConfiguration.genericConfig.scrollAggregationBatchSize;
			if (getAggregationDepth(aggQueryObjMaster) > 1) {
				expectedResultSize = communicatorConfiguration.genericConfig.scrollMultiLevelAggregationBatchSize;
			}
			connection = getConnection(storageInformation.getStorageType());

			if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
				transformQueryObjectForDSFilter(aggQueryObjMaster, storageInformation);
			}

			SearchRequestBuilder requestBuilder = connection.getClient()
					.prepareSearch(storageInformation.getStorageId());

			long precisionThreshold = communicatorConfiguration.genericConfig.maxPrecisionThreshold;
			int uniqueCountMeasuresInAggQuery = getTotalUniqueCountMeasuresInAggQuery(aggQueryObjMaster);
			if (uniqueCountMeasuresInAggQuery > 0) {
				// this query contains a unique count measure,
				// limit how many such queries run in parallel
				this.maxParallelUniqueCountQueries.acquire();
				isLockAcquire = true;
				precisionThreshold = getPrecisionThreshold(storageInformation, aggQueryObjMaster,
						uniqueCountMeasuresInAggQuery);
			}

			searchRequest = ESQueryBuilder.createFilteredGroupESCompositeAggregationQuery(aggQueryObjMaster,
					expectedResultSize, precisionThreshold, requestBuilder, storageInformation, afterKey);
			if (storageInformation.isToAddSpecificShardInformation()) {
				searchRequest.setRouting(storageInformation.getDsid());
			}
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Executing getCompositeAggregatedData for Storage Id:'{}', DS Id: '{}', ES Request object:'{}'",
						storageInformation.getStorageId(), storageInformation.getDsid(), searchRequest);
			}

			searchResponse = searchRequest.execute().actionGet(communicatorConfiguration.genericConfig.esAggregatedSearchRecordsCallTimeout);

			grossEndTime = System.currentTimeMillis();
			if (grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn(
						"PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut, "getCompositeAggregatedData",
						grossEndTime - grossStartTime, storageInformation.getDsid(),
						storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
			} else {
				LOGGER.debug(
						"PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"getCompositeAggregatedData", grossEndTime - grossStartTime, storageInformation.getDsid(),
						storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
			}

		} catch (InterruptedException e) {
			LOGGER.error(
					"InterruptedException in getCompositeAggregatedData for Storage Id:'{}', DS Id: '{}', ExplorationId {}. Exception: ",
					storageInformation.getStorageId(), storageInformation.getDsid(),
					storageInformation.getExplorationId(), e);
			Thread.currentThread().interrupt();
		} finally {
			if (isLockAcquire) {
				this.maxParallelUniqueCountQueries.release();
			}
			releaseConnection(connection, storageInformation.getStorageType());
		}

		return searchResponse;
	}

	/**
	 * Runs a cardinality-only aggregation. It takes no unique count permit and, unlike the other
	 * search methods, always refreshes when refreshAtInsert is off.
	 */
	@SuppressWarnings("unused")
	private SearchResponse getESCardinalityForColumns(StorageInformation storageInformation, DataStoreQuery aggQueryObjMaster)
			{

		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;

		SearchRequestBuilder searchRequest = null;
		SearchResponse searchResponse = null;
		ElasticConnection connection = null;

		try {
			if (!communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInformation);
			}
			connection = getConnection(storageInformation.getStorageType());

			if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
				transformQueryObjectForDSFilter(aggQueryObjMaster, storageInformation);
			}

			SearchRequestBuilder requestBuilder = connection.getClient()
					.prepareSearch(storageInformation.getStorageId());

			searchRequest = ESQueryBuilder.createCardinalityOnlyESQuery(aggQueryObjMaster, requestBuilder,
					storageInformation);

			if (storageInformation.isToAddSpecificShardInformation()) {
				searchRequest.setRouting(storageInformation.getDsid());
			}
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(
						"Executing Cardinality Aggregation for Storage Id:'{}', DS Id: '{}', ES Request object:'{}'",
						storageInformation.getStorageId(), storageInformation.getDsid(), searchRequest);
			}

			// Uses its own timeout setting, separate from the aggregation timeout.
			searchResponse = searchRequest.execute().actionGet(communicatorConfiguration.genericConfig.esGetCardinalityCallTimeout);

			grossEndTime = System.currentTimeMillis();
			if (grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn(
						"PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut, "getESCardinalityForColumns", grossEndTime - grossStartTime,
						storageInformation.getDsid(), storageInformation.getExplorationId(),
						storageInformation.getStorageId(), "N/A");
			} else {
				LOGGER.debug(
						"PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"getESCardinalityForColumns", grossEndTime - grossStartTime, storageInformation.getDsid(),
						storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
			}

		}

		finally {
			releaseConnection(connection, storageInformation.getStorageType());
		}

		return searchResponse;
	}

}
