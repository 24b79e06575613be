package com.dorvitra.index.provider.es;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexColumnInfo;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.IndexConfigurationInformation;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.interfaces.IndexCommunicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.ElasticsearchTimeoutException;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchIndexCommunicator implements IndexCommunicator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearchIndexCommunicator.class);

	private IndexCommunicationConfiguration communicatorConfiguration = null;

	
	/**
	 * Puts a field mapping for every schema column into the index named by the storage id and
	 * reports whether the cluster acknowledged it.
	 */
	@Override
	public boolean addColumnIndexMapping(IndexConfigurationInformation configurationInformation)
			throws DataStoreException {

		boolean isAdded = false;
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		ElasticConnection connection = null;
		PutMappingRequestBuilder putMappingRequestBuilder = null;
		StorageInformation storageInformation = null;

		// The configuration and its data schema must be non-null and the storage id non-empty, or
		// an IllegalArgumentException is thrown before any connection is taken.
		validateNullForIndexConfigurationInformation(configurationInformation, "Index Schema can't be null");

		validateNullOrEmptyString(configurationInformation.getStorageInfo().getStorageId(),
				"Index Name can't be null or empty");

		// Text columns get a keyword sub-field whose ignore_above limit depends on whether the
		// index is a system index or a data set index.
		int ignoreAbove = communicatorConfiguration.genericConfig.ignoreAboveDataSetIndex;
		if (configurationInformation.isSystemIndex()) {
			ignoreAbove = communicatorConfiguration.genericConfig.ignoreAboveSystemIndex;
		}

		LOGGER.info("addColumnIndexMapping . Name:'{}'", configurationInformation.getStorageInfo().getStorageId());
		
		storageInformation = configurationInformation.getStorageInfo();

		try {
			connection = getConnection(storageInformation.getStorageType());

			// The mapping type name is the same as the index name, and the JSON root below uses
			// that name as well.
			putMappingRequestBuilder = connection.getClient().admin().indices()
					.preparePutMapping(configurationInformation.getStorageInfo().getStorageId())
					.setType(configurationInformation.getStorageInfo().getStorageId());
			XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().startObject()
					.startObject(configurationInformation.getStorageInfo().getStorageId()).startObject("properties");

			for (IndexColumnInfo attribute : configurationInformation.getDataSchema()) {
                String type = attribute.getDataType();
                // A column that may not be indexed keeps its type but is mapped with index false,
                // so it is stored and cannot be searched.
                if (!attribute.isIndexAllowed()) {
                    mappingBuilder.startObject(attribute.getColumnId()).field("type", type)
                            .field("index", Boolean.FALSE).endObject();
                    LOGGER.info("Column Not Allowed To be Indexed : '{}', IndexName : '{}'", attribute,
							configurationInformation.getStorageInfo().getStorageId());
                }else if (type.equalsIgnoreCase("text")) {
					mappingBuilder.startObject(attribute.getColumnId()).field("type", type);
                    mappingBuilder.field("index", attribute.getIndexAnalyzed());

                    if (attribute.getAnalyzer() != null) {
                        mappingBuilder.field("analyzer", attribute.getAnalyzer());
                    } else {
                        mappingBuilder.field("analyzer", "keyword");
                    }
                    mappingBuilder.startObject("fields").startObject("keyword")
                            .field("type", "keyword").field("ignore_above", ignoreAbove)
							.field("index", Boolean.TRUE).endObject().endObject();
					mappingBuilder.endObject();
				} else if (type.equalsIgnoreCase("geo_shape")) {
					mappingBuilder.startObject(attribute.getColumnId()).field("type", type);

					// With ignore_malformed, a bad geo shape is skipped instead of causing the
					// whole document to be rejected.
					if (storageInformation.isToIgnoreMalformedGeoShape()) {
						mappingBuilder.field("ignore_malformed", true);
					}

					mappingBuilder.endObject();
				}else {
					mappingBuilder.startObject(attribute.getColumnId())
					.field("type", type).endObject();
				}
			}

			// This closes the properties, type and root objects opened above. The three endObject
			// calls must match those opens.
			mappingBuilder.endObject().endObject().endObject();

			putMappingRequestBuilder.setSource(mappingBuilder);
			AcknowledgedResponse response = putMappingRequestBuilder.execute()
					.actionGet(communicatorConfiguration.genericConfig.esAddColumnIndexMappingCallTimeout);
			// A response that is not acknowledged returns false rather than throwing. Only
			// timeouts and IO errors become DataStoreException.
			if (response != null && response.isAcknowledged()) {
				isAdded = true;
			}
			grossEndTime = System.currentTimeMillis();
			LOGGER.info("addColumnIndexMapping grossTime : '{}'", grossEndTime - grossStartTime);
			return isAdded;
		} catch (ElasticsearchTimeoutException e) {
			LOGGER.error("Time out occured in AddColumnIndexMapping. Exception: ", e);
			throw new DataStoreException(e);
		} catch (IOException e) {
			LOGGER.error("Error in AddColumnIndexMapping. Exception: ", e);
			throw new DataStoreException(e);
		} finally {
			// The connection is released even on failure. storageInformation is set before the
			// try, so it is not null here.
			releaseConnection(connection, storageInformation.getStorageType());
		}
	}

	/**
	 * Sets the index's mapping.total_fields.limit setting to the configured limit. The update call
	 * is synchronous and waits for the cluster to respond.
	 */
	@Override
	public void updateIndexFieldLimit(IndexConfigurationInformation configurationInformation) throws DataStoreException {		
		ElasticConnection connection = null;
		StorageInformation storageInformation = null;
		
		storageInformation = configurationInformation.getStorageInfo();
		
		try {
			connection = getConnection(storageInformation.getStorageType());

			connection.getClient().admin().indices()
					.prepareUpdateSettings(configurationInformation.getStorageInfo().getStorageId())
					.setSettings(Settings.builder()
							.put("mapping.total_fields.limit", configurationInformation.getTotalFieldLimit()))
					.get();

		} finally {
			releaseConnection(connection, storageInformation.getStorageType());
		}
	}

	/**
	 * Reads the total field limit from the index settings and returns 1000 when the setting is
	 * absent. With several matching indices, the last one read wins, and with none the result is
	 * 0.
	 */
	@Override
	public int getIndexFieldLimit(IndexConfigurationInformation configurationInformation) throws DataStoreException {
		int fieldLimit = 0;		
		ElasticConnection connection = null;
		StorageInformation storageInformation = null;
		
		storageInformation = configurationInformation.getStorageInfo();
		
		try {
			connection = getConnection(storageInformation.getStorageType());

			GetSettingsResponse response = connection.getClient().admin().indices()
					.prepareGetSettings(configurationInformation.getStorageInfo().getStorageId()).get();

			for (ObjectObjectCursor<String, Settings> cursor : response.getIndexToSettings()) {
				Settings settings = cursor.value;
				Integer limit = settings.getAsInt("index.mapping.total_fields.limit", 1000);
				fieldLimit = limit;
			}
		} catch (Exception exc) {
			throw new DataStoreException(exc);
		} finally {
			releaseConnection(connection, storageInformation.getStorageType());
		}
		return fieldLimit;
	}

	/**
	 * Returns the top-level property names in the index mapping, with the mapping type looked up
	 * under the storage id itself. Nested sub-fields are not listed.
	 */
	@Override
	public List<String> getExistingFieldsInIndex(IndexConfigurationInformation indexConfigurationInformation)
			throws DataStoreException {

		String storageId = indexConfigurationInformation.getStorageInfo().getStorageId();
		StorageInformation storageInformation = indexConfigurationInformation.getStorageInfo();

		// The storage id is trimmed here, so a blank id is rejected before any call is made.
		if (storageId == null || storageId.trim().isEmpty()) {
			throw new IllegalArgumentException("storageId can not be null or empty.");
		}

		List<String> existingFields = new ArrayList<>();

		long startTime = System.currentTimeMillis();

		ElasticConnection connection = null;

		try {
			connection = getConnection(storageInformation.getStorageType());

			GetMappingsResponse response = connection.getClient().admin().indices().prepareGetMappings(storageId)
					.execute().actionGet(communicatorConfiguration.genericConfig.esGetMappingCallTimeout);

			// These lookups assume the index and its same-named type both exist in the response.
			ImmutableOpenMap<String, MappingMetaData> map = response.getMappings().get(storageId);

			MappingMetaData data = map.get(storageId);

			Map<String, Object> sourceAsMap = data.getSourceAsMap();

			// Collect the field names from the mapping properties.
			if (sourceAsMap != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> properties = (Map<String, Object>) sourceAsMap.get("properties");
				Iterator<Entry<String, Object>> iterator = properties.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, Object> entry = iterator.next();
					String key = entry.getKey();
					existingFields.add(key);
				}
			} else {
				LOGGER.warn("Source Map not found for storage Id: '{}'", storageId);
			}

			long endTime = System.currentTimeMillis();
			// A slow call only logs a warning against logProcessTimeOut, and the result is still
			// returned.
			if ((endTime - startTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn(
						"Execution Time greater than limit {} ms in method:{},Total time taken:{}, Storage Id:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut, "getExistingFieldsInIndex", endTime - startTime, storageId);
			}

			LOGGER.debug(
					"getExistingFieldsInIndex for Storage Id: '{}', response column '{}', time taken '{}' ms",
					storageId, existingFields, endTime - startTime);

		} catch (ElasticsearchTimeoutException timeoutException) {
			LOGGER.error("Timeout occured in getExistingFieldsInIndex, storageId: '{}', Exception: ", storageId,
					timeoutException);
			throw new DataStoreException(timeoutException);
		} catch (ElasticsearchParseException ex) {
			LOGGER.error("Error occured in getExistingFieldsInIndex for Storage Id: '{}', DS Id: '{}' ", storageId, ex);
			throw new DataStoreException(ex);
		} finally {
			releaseConnection(connection, storageInformation.getStorageType());
		}
		return existingFields;
	}

	private void validateNullForIndexConfigurationInformation(IndexConfigurationInformation configurationInformation,
			String msg) {

		if (configurationInformation == null || configurationInformation.getDataSchema() == null) {
			throw new IllegalArgumentException(msg);
		}
	}

	private void validateNullOrEmptyString(String value, String msg) {

		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Runs the search and wraps the raw response together with the column data type map, the
	 * storage info and the top limit.
	 */
	private CIESSearchResponse searchObjects(StorageInformation storageInfo,
			ICLConstants.SearchType searchType, DataStoreQuery query, long scrollTimeout,
			final int scrollBatchSize, final boolean isScrollRequired,
			final boolean isRefreshRequired) throws DataStoreException {

		CIESSearchResponse ciesSearchResponse = null;

		SearchResponse searchResponse = searchRecords(storageInfo, searchType, query, scrollTimeout,
				scrollBatchSize, isScrollRequired, isRefreshRequired);

		ciesSearchResponse = new CIESSearchResponse();
		ciesSearchResponse.setSearchResponse(searchResponse);

		Map<String, String> mappedColumnIDDataTypeMap = null;
		mappedColumnIDDataTypeMap = getMappedColumnDataTypeMap(storageInfo, query);
		ciesSearchResponse.setMappedColumnDataTypeMap(mappedColumnIDDataTypeMap);
		ciesSearchResponse.setStorageInformation(storageInfo);
		ciesSearchResponse.setLimit(getTopLimit(query));

		return ciesSearchResponse;
	}

	private SearchResponse  searchRecords(StorageInformation storageInfo, ICLConstants.SearchType searchType,
			DataStoreQuery queryMaster, long scrollTimeout, final int scrollBatchSize, final boolean isScrollRequired,
			final boolean isRefreshRequired) throws DataStoreException {

		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		long netStartTime = 0;
		long netEndTime = 0;
		SearchRequestBuilder searchRequest = null;
		SearchResponse searchResponse = null;
		ElasticConnection connection = null;

		// A null query yields a null response rather than an exception, so callers must handle
		// null.
		if (queryMaster == null) {
			LOGGER.warn("getSearchedObjects: Query object is null for Storage Id:'{}', DS Id:'{}'",
					storageInfo.getStorageId(), storageInfo.getDsid());
			return null;
		}

		SearchType esSearchtype = null;
		if (searchType != null) {
			esSearchtype = ICLConstants.getElasticSearchSearchType(searchType);
		}

		try {
			// The index is refreshed before searching only when inserts do not already refresh, so
			// that recently written documents become visible to this search.
			if( isRefreshRequired && !communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInfo);
			}
			connection = getConnection(storageInfo.getStorageType());
			SearchRequestBuilder requestBuilder = connection.getClient()
					.prepareSearch(storageInfo.getStorageId());
			if (esSearchtype != null) {
				requestBuilder.setSearchType(esSearchtype);
			}

			int scrollSize = communicatorConfiguration.genericConfig.indexMaxResultWindow;

			if (isScrollRequired) {

				scrollSize = communicatorConfiguration.genericConfig.scrollBatchSize;

				if(scrollBatchSize > 0) {
					scrollSize = Math.min(scrollBatchSize, communicatorConfiguration.genericConfig.scrollBatchSize);
				}

				// The scroll keep-alive is in milliseconds; zero or a negative timeout falls back
				// to 60000 ms, one minute. The "0 !=" test adds nothing beyond "> 0".
				if (0 != scrollTimeout && scrollTimeout > 0) {
					requestBuilder.setScroll(new TimeValue(scrollTimeout));
				} else {
					// Setting it to default of 1 minute
					requestBuilder.setScroll(new TimeValue(60000));
				}
			}

			// A DATA storage query is changed in place by the DS filter transformation, so the
			// caller's query object is altered after this call.
			if(StorageInformation.StorageType.DATA == storageInfo.getStorageType()) {
				transformQueryObjectForDSFilter(queryMaster, storageInfo);
			}

			int limit = getTopLimit(queryMaster);

			// Keep the scroll size within the index max result window
			scrollSize = Math.min(scrollSize, communicatorConfiguration.genericConfig.indexMaxResultWindow);
			searchRequest = ESQueryBuilder.createSortESQueryRequestObject(queryMaster,
					scrollSize, requestBuilder, storageInfo);

			// Without scrolling, the query's top limit replaces the size set by the query builder,
			// so one response holds at most that many hits.
			if (!isScrollRequired) {
				searchRequest.setSize(limit);
			}

			// Routing by DS id sends the search only to the shard that holds that data set, and it
			// matches only where documents were indexed with the same routing.
			if (storageInfo.isToAddSpecificShardInformation()) {
				searchRequest.setRouting(storageInfo.getDsid());
			}

			populateMappedSelectedColumns(queryMaster, searchRequest, storageInfo);

			netStartTime = System.currentTimeMillis();

			searchResponse = (SearchResponse) searchRequest.execute()
					.actionGet(communicatorConfiguration.genericConfig.esSearchRecordsCallTimeout);

			netEndTime = System.currentTimeMillis();

			grossEndTime = System.currentTimeMillis();

			LOGGER.info(
					"getSearchedObjects: Storage Id: '{}', DS ID: '{}', grossTime : '{}' netTime : '{}'",
					storageInfo.getStorageId(), storageInfo.getDsid(), grossEndTime - grossStartTime,
					netEndTime - netStartTime, storageInfo.getDsid(), storageInfo.getExplorationId(), storageInfo.getStorageId(), "N/A");

			if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn(
						"PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut, "searchRecords", grossEndTime - grossStartTime, storageInfo.getDsid(),
						storageInfo.getExplorationId(), storageInfo.getStorageId(), "N/A");

			} else {
				LOGGER.debug(
						"PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"searchRecords", grossEndTime - grossStartTime);
			}
		} catch (NoNodeAvailableException ex) {
			LOGGER.error("searchRecords,An Internal Error Ocurred. Error code: KLESD_1001.", ex);
			throw new DataStoreException("An Internal Error Ocurred. Error code: KLESD_1001.", "DS_STO_105");
		}finally {
			releaseConnection(connection, storageInfo.getStorageType());
		}

		return searchResponse;
	}

	/**
	 * Searches several storages at once with the default search type, the configured scroll
	 * timeout and scrolling always on. A batch size of -1 means the configured scroll batch size
	 * is used.
	 */
	@Override
	public CIESSearchResponse searchExecutionHistoryFromAllStorage(List<String> storageIds, StorageInformation storageInfo,
			DataStoreQuery dsq) throws DataStoreException {

		CIESSearchResponse ciesSearchResponse = null;

		SearchResponse searchResponse = searchRecordsExecutionHistoryFromAllStorage(storageIds, storageInfo, ICLConstants.SearchType.DEFAULT, dsq,
				communicatorConfiguration.genericConfig.scrollTimeOut,-1 ,Boolean.TRUE);

		ciesSearchResponse = new CIESSearchResponse();
		ciesSearchResponse.setSearchResponse(searchResponse);

		Map<String, String> mappedColumnIDDataTypeMap = null;

		mappedColumnIDDataTypeMap = getMappedColumnDataTypeMap(storageInfo, dsq);

		ciesSearchResponse.setMappedColumnDataTypeMap(mappedColumnIDDataTypeMap);

		ciesSearchResponse.setStorageInformation(storageInfo);

		ciesSearchResponse.setLimit(getTopLimit(dsq));

		return ciesSearchResponse;
	}

	private SearchResponse searchRecordsExecutionHistoryFromAllStorage(List<String> storageIds,StorageInformation storageInfo,
			ICLConstants.SearchType searchType, DataStoreQuery queryMaster, long scrollTimeout, final int scrollBatchSize, final boolean isScrollRequired) {

		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		long netStartTime = 0;
		long netEndTime = 0;
		SearchRequestBuilder searchRequest = null;
		SearchResponse searchResponse = null;
		ElasticConnection connection = null;

		// As in searchRecords, a null query returns null before any refresh or connection is made.
		if (queryMaster == null) {
			LOGGER.warn("getSearchedObjects: Query object is null for Storage Id:'{}', DS Id:'{}'",
					storageInfo.getStorageId(), storageInfo.getDsid());
			return null;
		}

		SearchType esSearchtype = null;
		if (searchType != null) {
			esSearchtype = ICLConstants.getElasticSearchSearchType(searchType);
		}

		try {
			// Unlike searchRecords, this path refreshes whenever inserts do not refresh, without a
			// caller flag.
			if ( !communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInfo);
			}
			connection = getConnection(storageInfo.getStorageType());
			// The search API takes an array of index names, so the list is copied in order.
			String[] storageIdsArray = new String[storageIds.size()];
			int count = 0;

			for(String storageId : storageIds) {
				storageIdsArray[count] = storageId;
				count++;
			}

			SearchRequestBuilder requestBuilder = connection.getClient()
					.prepareSearch(storageIdsArray);
			if (esSearchtype != null) {
				requestBuilder.setSearchType(esSearchtype);
			}

			int scrollSize = communicatorConfiguration.genericConfig.indexMaxResultWindow;

			if (isScrollRequired) {

				scrollSize = communicatorConfiguration.genericConfig.scrollBatchSize;

				if(scrollBatchSize > 0) {
					scrollSize = Math.min(scrollBatchSize, communicatorConfiguration.genericConfig.scrollBatchSize);
				}

				if (0 != scrollTimeout && scrollTimeout > 0) {
					requestBuilder.setScroll(new TimeValue(scrollTimeout));
				} else {
					// Setting it to default of 1 minute
					requestBuilder.setScroll(new TimeValue(60000));
				}
			}

			int limit = getTopLimit(queryMaster);

			// Keep the scroll size within the index max result window
			scrollSize = Math.min(scrollSize, communicatorConfiguration.genericConfig.indexMaxResultWindow);

			searchRequest = ESQueryBuilder.createSortESQueryRequestObject(
					queryMaster, scrollSize, requestBuilder,storageInfo);

			// Each shard stops collecting after the top limit, so hit totals may be capped at that
			// count rather than exact.
			searchRequest.setTerminateAfter(limit);

			if (!isScrollRequired) {
				searchRequest.setSize(limit);
			}

			if (storageInfo.isToAddSpecificShardInformation()) {
				searchRequest.setRouting(storageInfo.getDsid());
			}

			populateMappedSelectedColumns(queryMaster, searchRequest, storageInfo);

			netStartTime = System.currentTimeMillis();

			searchResponse = (SearchResponse) searchRequest.execute()
					.actionGet(communicatorConfiguration.genericConfig.esSearchRecordsCallTimeout);

			netEndTime = System.currentTimeMillis();

			grossEndTime = System.currentTimeMillis();

			LOGGER.info(
					"getSearchedObjects: Storage Id: '{}', DS ID: '{}', grossTime : '{}' netTime : '{}'",
					storageInfo.getStorageId(), storageInfo.getDsid(), grossEndTime - grossStartTime,
					netEndTime - netStartTime, storageInfo.getDsid(), storageInfo.getExplorationId(), storageInfo.getStorageId(), "N/A");

			if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
				LOGGER.warn(
						"PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						communicatorConfiguration.genericConfig.logProcessTimeOut, "searchRecords", grossEndTime - grossStartTime, storageInfo.getDsid(),
						storageInfo.getExplorationId(), storageInfo.getStorageId(), "N/A");

			} else {
				LOGGER.debug(
						"PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
						"searchRecordsExecutionHistoryFromAllStorage", grossEndTime - grossStartTime);
			}
		} finally {
			releaseConnection(connection, storageInfo.getStorageType());
		}

		return searchResponse;
	}

}
