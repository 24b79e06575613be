package com.dorvitra.index.provider.es;

import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.dorvitra.index.common.ElasticSearchIndexCommunicatorConfiguration;
import com.dorvitra.index.common.ElasticSearchIndexCommunicatorConfiguration.Analyzer;
import com.dorvitra.index.common.ElasticSearchIndexCommunicatorConfiguration.CustomFilter;
import com.dorvitra.index.common.ICLConstants.IndexerStore;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.IndexConfigurationInformation;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.interfaces.IndexCommunicator;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.UpdateByQueryAction;
import org.elasticsearch.index.reindex.UpdateByQueryRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchIndexCommunicator implements IndexCommunicator {
	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearchIndexCommunicator.class);

	private IndexCommunicationConfiguration communicatorConfiguration=null;

	@SuppressWarnings("deprecation")
	private void moveToNextScroll(CIESSearchResponse searchResponse, long scrollTimeout) {

		long grossStartTime = System.currentTimeMillis(),grossEndTime=0L;		
		ElasticConnection connection = null;
		StorageInformation storageInformation = searchResponse.getStorageInformation();
		try {
			connection = getConnection(storageInformation.getStorageType());
			if (searchResponse.getSearchResponse() != null) {
				// Do the search only if there is a record present
				if (searchResponse.isRecordsAvailable()) {
					// The scroll is kept alive for scrollTimeout milliseconds more, and the call
					// waits no longer than the configured move-to-next-scroll timeout.
					searchResponse.setSearchResponse(connection.getClient().prepareSearchScroll(searchResponse.getSearchResponse().getScrollId())
							.setScroll(new TimeValue(scrollTimeout))
							.execute()
							.actionGet(communicatorConfiguration.genericConfig.esMoveToNextScrollCallTimeout));
				}
			} else {
				LOGGER.warn("Search Response Found To Be Null");
			}
			grossEndTime = System.currentTimeMillis();

			// Calls that take longer than logProcessTimeOut are logged as warnings; faster ones
			// are logged only at debug level.
			if((grossEndTime-grossStartTime)>communicatorConfiguration.genericConfig.logProcessTimeOut)
			{
				LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",communicatorConfiguration.genericConfig.logProcessTimeOut,"moveToNextScroll",(grossEndTime-grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(),storageInformation.getStorageId(),"N/A");
			}
			else{
				LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}","moveToNextScroll",(grossEndTime-grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(),storageInformation.getStorageId(),"N/A");
			}
		} 
		finally {
			// The connection is released even when the scroll call throws.
			releaseConnection(connection, storageInformation.getStorageType());
		}
	}


	private XContentBuilder getCustomIndexSettings(
			IndexConfigurationInformation configurationInformation) throws IOException {
		long grossStartTime = System.currentTimeMillis(),grossEndTime=0L;
		XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startObject();
		// One shard and no replicas are used when the storage type is neither DATA nor META.
		int numberOfShards = 1;
		int numberOfReplicas = 0;
		StorageInformation storageInformation = configurationInformation.getStorageInfo();
		if (StorageType.DATA == configurationInformation.getStorageInfo().getStorageType()) {
			numberOfShards = communicatorConfiguration.esConfig.dataMaxShards;
			numberOfReplicas = communicatorConfiguration.esConfig.dataMaxReplicas;
		} else if (StorageType.META == configurationInformation.getStorageInfo().getStorageType()) {
			numberOfShards = communicatorConfiguration.esConfig.metaMaxShards;
			numberOfReplicas = communicatorConfiguration.esConfig.metaMaxReplicas;
		}
		String indexRefreshInterval = "1s";
		// The interval is given in milliseconds and sent with an "ms" suffix, e.g. 500 becomes
		// "500ms"; without it the index refreshes every 1s.
		if (configurationInformation.getIndexRefreshInterval() != null)
			indexRefreshInterval = configurationInformation.getIndexRefreshInterval() + "ms";
		// Only the MEMORY store adds an "index.store.type" of memory; otherwise the store type is
		// left to the cluster default.
		if (communicatorConfiguration.esConfig.indexerStore == IndexerStore.MEMORY) {
			jsonBuilder.startObject("index")
			.field("max_result_window", configurationInformation.getMaxResultWindow())
			.field("number_of_shards", numberOfShards).field("number_of_replicas", numberOfReplicas)
			.field("refresh_interval", indexRefreshInterval)
			.field("mapping.total_fields.limit", configurationInformation.getTotalFieldLimit())
			.startObject("store")
			.field("type", "memory").endObject()
			.endObject();
		} else {
			jsonBuilder.startObject("index")
			.field("max_result_window", configurationInformation.getMaxResultWindow())
			.field("number_of_shards", numberOfShards).field("number_of_replicas", numberOfReplicas)
			.field("refresh_interval", indexRefreshInterval)
			.field("mapping.total_fields.limit", configurationInformation.getTotalFieldLimit()).endObject();
		}
		ElasticSearchIndexCommunicatorConfiguration.Analyzer[] analyzerList = communicatorConfiguration.esConfig.analyser;
		// Analysis settings are written only when at least one analyzer is configured; in that
		// case the custom filter is always added as well.
		if (analyzerList != null && analyzerList.length > 0) {
			jsonBuilder.startObject("analysis").startObject("analyzer");
			for( ElasticSearchIndexCommunicatorConfiguration.Analyzer analyzer : analyzerList) {
				buildByAnalyzer(jsonBuilder, analyzer);
			}
			// The closing calls must match the opens: analyzer here, then filter, then analysis,
			// and the root object at the end.
			jsonBuilder.endObject();

			ElasticSearchIndexCommunicatorConfiguration.CustomFilter customFilter = communicatorConfiguration.esConfig.customFilter;
			jsonBuilder.startObject("filter");
			buildByFilter(jsonBuilder, customFilter);
			jsonBuilder.endObject();
			jsonBuilder.endObject();
		}

		jsonBuilder.endObject();
		grossEndTime = System.currentTimeMillis();

		if((grossEndTime-grossStartTime)>communicatorConfiguration.genericConfig.logProcessTimeOut)
		{
			LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",communicatorConfiguration.genericConfig.logProcessTimeOut,"getCustomIndexSettings",(grossEndTime-grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(),storageInformation.getStorageId(),"N/A");
		}
		else{
			LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}","getCustomIndexSettings",(grossEndTime-grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(),storageInformation.getStorageId(),"N/A");
		}


		return jsonBuilder;
	}
	private void buildByAnalyzer(XContentBuilder jsonBuilder, Analyzer analyzer) throws IOException {
		jsonBuilder.startObject(analyzer.name);
		// Without an explicit type and tokenizer, the analyzer becomes a custom one over the
		// keyword tokenizer, so the whole value stays one token.
		if (analyzer.type != null) {
			jsonBuilder.field("type", analyzer.type);
		} else
			jsonBuilder.field("type", "custom");
		if (analyzer.tokenizer != null) {
			jsonBuilder.field("tokenizer", analyzer.tokenizer);
		} else
			jsonBuilder.field("tokenizer", "keyword");
		// The filter list is omitted when null, leaving only the tokenizer output.
		if (analyzer.filters != null)
			jsonBuilder.field("filter", analyzer.filters);
		jsonBuilder.endObject();
	}

	private void buildByFilter(XContentBuilder jsonBuilder, CustomFilter customFilter)  throws IOException {
		jsonBuilder.startObject(customFilter.name);
		if (customFilter.type != null) {
			jsonBuilder.field("type", customFilter.type);
		} else
			jsonBuilder.field("type", "length");
		jsonBuilder.field("min", customFilter.filterMinStringLength);
		jsonBuilder.field("max", customFilter.filterMaxStringLength);
		jsonBuilder.endObject();
	}

	/*
	 * sets ignore_above of the keyword sub-fields of the given index to 1000
	 */
	@SuppressWarnings("unchecked")
	private void updateIgnoreAboveMapping(String indexId, ElasticConnection connection) {
		LOGGER.info("updateIgnoreAboveMapping(),going to update ignore above mapping in index {}", indexId);
		final long startTime = System.currentTimeMillis();
		PutMappingRequestBuilder putMappingRequestBuilder = null;
		GetMappingsResponse responseForGetMapping = connection.getClient().admin().indices()
				.prepareGetMappings(indexId).execute()
				.actionGet(communicatorConfiguration.genericConfig.esGetMappingCallTimeout);
		// The mapping type name is taken to be the index id, both when reading the mapping here
		// and when writing it back below.
		ImmutableOpenMap<String, MappingMetaData> map = responseForGetMapping.getMappings().get(indexId);
		MappingMetaData data = map.get(indexId);
		Map<String, Object> sourceAsMap = data.getSourceAsMap();
		if (sourceAsMap != null) {
			Map<String, Object> properties = (Map<String, Object>) sourceAsMap.get("properties");
			for (Entry<String, Object> entry : properties.entrySet()) {
				Map<String, Object> propVal = (Map<String, Object>) entry.getValue();
				Map<String, Object> fieldsVal = null;
				Map<String, Object> keywordMap = null;
				if (null != propVal) {
					if (propVal.get("fields") != null) {
						fieldsVal = (Map<String, Object>) propVal.get("fields");
					}
				}
				if (null != fieldsVal) {
					if (fieldsVal.get("keyword") != null) {
						keywordMap = (Map<String, Object>) fieldsVal.get("keyword");
					}
				}
				if (null != keywordMap) {
					// Only keyword sub-fields that already declare ignore_above are raised to
					// 1000; fields without it stay unlimited.
					if (keywordMap.get("ignore_above") != null) {
						keywordMap.put("ignore_above", 1000);
					}
				}
				String fieldType = entry.getKey();
			}
		}
		putMappingRequestBuilder = connection.getClient().admin().indices().preparePutMapping(indexId)
				.setType(indexId);

		// The whole mapping source, edited in place, is sent back rather than just the changed
		// sub-fields.
		putMappingRequestBuilder.setSource(sourceAsMap);
		AcknowledgedResponse response = putMappingRequestBuilder.execute()
				.actionGet(communicatorConfiguration.genericConfig.esAddColumnIndexMappingCallTimeout);
		if (response.isAcknowledged()) {
			LOGGER.info("updateIgnoreAboveMapping(), updated ignore_above mapping to 1000 for index {}",
					indexId);
		} else {
			LOGGER.error(
					"updateIgnoreAboveMapping(), unable to update ignore_above mapping for index {} and the response is {}",
					indexId, response);
		}
		final long endTime = System.currentTimeMillis();
		LOGGER.debug("updateIgnoreAboveMapping completed in index {} took {} ms.", indexId,
				(endTime - startTime));
	}

	@Override
	public void updateRefreshIntervalforAllIndices(Long refreshIntervalInMilli) {
		long grossStartTime = System.currentTimeMillis();
		LOGGER.debug("enableSizeInExistingIndex(), Start time {}",grossStartTime);
		ElasticConnection connection = null;
		try {
			connection = getConnection(StorageType.META);
			// The value is passed in milliseconds, e.g. 30000 becomes "30000ms", and applies to
			// every index.
			updateRefreshInterval(refreshIntervalInMilli + "ms", connection);
		} 
		catch (Exception exc) {
			LOGGER.error("Unable to update refresh interval for all indices with new value {}",refreshIntervalInMilli);
			LOGGER.error("Unable to update refresh interval for all indices due to exception ", exc);
		}
		finally {
			if (connection != null) {
				releaseConnection(connection, StorageType.META);
			}
		}
	}

	/*
	 * sets index.refresh_interval on all indices; a value of -1 disables refresh.
	 */
	private void updateRefreshInterval(String newValue, ElasticConnection connection) {

		long startTime = System.currentTimeMillis();
		LOGGER.info("updateRefreshInterval(), going to update refresh interval's value to {} of startTime {}",newValue,startTime);
		AcknowledgedResponse responseRefreshInterval = null;

		// "_all" targets every index in the cluster, not just one storage's indices.
		responseRefreshInterval = connection.getClient().admin().indices().prepareUpdateSettings("_all")
				.setSettings(Settings.builder().put("index.refresh_interval", newValue)).get();

		if (responseRefreshInterval.isAcknowledged()) {
			LOGGER.info("updateRefreshInterval(),updated refresh interval for all indexes to {} total time taken in ms {}", newValue,(System.currentTimeMillis()-startTime));
		} else {
			LOGGER.error("updateRefreshInterval(),unable to update refresh interval for all indexes to {} total time taken in ms {}", newValue,(System.currentTimeMillis()-startTime));
		}
	}

	/*
	 * to execute update api.
	 */
	private void updateAllDataOfExistingIndex(String indexId, ElasticConnection connection) throws DataStoreException {

		long startTime = System.currentTimeMillis();
		LOGGER.info("updateAllDataOfExistingIndex(), going to update data of existing index {} startTime {}",indexId,startTime);
		UpdateByQueryRequestBuilder updateByQuery = new UpdateByQueryRequestBuilder(connection.getClient(), UpdateByQueryAction.INSTANCE);
		// Documents are read in batches of 10000 per scroll page.
		updateByQuery.source(indexId).source().setSize(10000);
		// Version conflicts are counted instead of aborting, so documents changed concurrently are
		// skipped rather than failing the run.
		updateByQuery.abortOnVersionConflict(false);

		// force refresh
		updateByQuery.refresh(true);

		BulkByScrollResponse responseForUpdateByQuery = updateByQuery.execute().actionGet();

		// Only search failures decide the outcome; bulk write failures in the response are not
		// inspected here.
		boolean isSuccessful = responseForUpdateByQuery.getSearchFailures().isEmpty();
		if (isSuccessful == false) {
			LOGGER.error("updateAllDataOfExistingIndex(), unable to update index {} and total time taken in ms is {}", indexId,(System.currentTimeMillis()-startTime));
			throw new DataStoreException("Not able to update document in index " + indexId);
		} else {
			LOGGER.info("updateAllDataOfExistingIndex(), updated {} records for index {} total time taken is in ms is {}", responseForUpdateByQuery.getUpdated(), indexId,(System.currentTimeMillis()-startTime));

			// should be called only if at least one record was updated
			if (responseForUpdateByQuery.getUpdated()>0)
				forceMergeIndex(indexId);
		}
	}

	@Override
	public void enableSizeInExistingIndex(List<String> systemIndex) throws  IOException, DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		LOGGER.debug("enableSizeInExistingIndex(), Start time {}",grossStartTime);
		ElasticConnection connection = null;
		try {
			connection = getConnection(StorageType.META);
			ClusterStateRequestBuilder builder =  connection.getClient().admin().cluster().prepareState();
			ImmutableOpenMap<String, IndexMetaData> indices =  builder.get().getState().getMetaData().getIndices();
			// Refresh is switched off on every index before the bulk rewrite so that
			// update-by-query does not trigger periodic refreshes; the finally block sets it back
			// to 1s.
			updateRefreshInterval("-1",connection);
			if (indices != null) {
				for (ObjectCursor<String> indicesElements : indices.keys()) {
					final String indexId = indicesElements.value;
					final long startTimeForUpdatingMapping = System.currentTimeMillis();
					// The first index that fails throws, so later indices are left unprocessed,
					// while refresh is still restored to 1s in the finally block.
					boolean isResponse = updateSizeInExistingIndex(connection, indexId, systemIndex);
					if (isResponse==false) {
						LOGGER.error( "enableSizeInExistingIndex(),unable to enable size mapping on index {}",indexId);
						throw new DataStoreException(
								"Not able to enalbe size in index " + indexId);
					} else {
						// Only non-system indices have their documents rewritten; that rewrite is
						// what fills _size for existing documents.
						if(!systemIndex.contains(indexId)) {
							LOGGER.info("enableSizeInExistingIndex(), updated size mapping of index {} response {}",indexId,isResponse);
							updateAllDataOfExistingIndex(indexId, connection);
							LOGGER.debug("enableSizeInExistingIndex(), mapping updated index {} totalTime {}",indexId,(System.currentTimeMillis()-startTimeForUpdatingMapping));
						} else {
							LOGGER.info("enableSizeInExistingIndex(), skipped mapping updation for system index {} totalTime {}",indexId,(System.currentTimeMillis()-startTimeForUpdatingMapping));
						}
					}
				}
			}
		}  finally {
			if (connection != null) {
				// This always resets to 1s, not to any interval the index had before the call.
				updateRefreshInterval("1s",connection);
				releaseConnection(connection, StorageType.META);
			}
		}
		LOGGER.debug( "enableSizeInExistingIndex(),ends total time taken {}", (System.currentTimeMillis()-grossStartTime));
	}

	private boolean updateSizeInExistingIndex(ElasticConnection connection, String indexId, List<String> systemIndex)
			throws IOException, DataStoreException {

		String fieldLimitMsg1 = "Limit of total fields [";
		String fieldLimitMsg2 = "has been exceeded";
		boolean isSuccessfull=false;
		boolean isRetry=false;
		final long startTimeForUpdatingMapping = System.currentTimeMillis();

		// Each pass sends the _size mapping again; a pass repeats only after a total-fields-limit
		// failure that raised the limit, so at most about 49 retries occur starting from the
		// default 1000.
		do {
			isRetry=false;
			try {
				LOGGER.info( "updateSizeInExistingIndex(), going to enable size of the index {} startTime {}",indexId,startTimeForUpdatingMapping);
				PutMappingRequestBuilder putMappingRequestBuilder = connection.getClient().admin().indices()
						.preparePutMapping(indexId).setType(indexId);

				XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().startObject().startObject(indexId).startObject("_size")
						.field("enabled", true).endObject().endObject();
				mappingBuilder.endObject();
				putMappingRequestBuilder.setSource(mappingBuilder);
				AcknowledgedResponse response = putMappingRequestBuilder.execute()
						.actionGet(communicatorConfiguration.genericConfig.esAddColumnIndexMappingCallTimeout);

				if (response != null && response.isAcknowledged()) {
					isSuccessfull = true;
				} else {
					LOGGER.error(
							"updateSizeInExistingIndex(), unable to update size mapping for index {} and the response is {}",
							indexId, response);
				}


				LOGGER.info( "updateSizeInExistingIndex(), going to update mapping of the index {}",indexId);
				// System indices keep their keyword ignore_above values; only their _size mapping
				// is changed.
				if(!systemIndex.contains(indexId))
					updateIgnoreAboveMapping(indexId, connection);

			} catch (IllegalArgumentException exc) {
				// on field limit overflow, raise the limit by 1000 and retry while it stays within 50000
				if(exc.getMessage().startsWith(fieldLimitMsg1) && exc.getMessage().endsWith(fieldLimitMsg2)) {
					LOGGER.info( "updateSizeInExistingIndex(), field limit exceed for index {}", indexId);
					isRetry =true;
					// The limit is re-read each time so the increase builds on the current value,
					// e.g. 3000 becomes 4000 on the next pass.
					int totalLimit = getIndexFieldLimit(indexId);
					totalLimit = totalLimit+1000;
					// Past 50000 the loop ends without another attempt, and the method returns
					// whatever success flag the last pass set, which is false when the put never
					// succeeded.
					if(totalLimit > 50000) {
						isRetry=false;
					} else {
						updateIndexFieldLimit(indexId,totalLimit);
					}
				} else {
					throw exc;
				}
			}
		}while(isRetry);
		
		final long endTime = System.currentTimeMillis();
		LOGGER.info("updateSizeInExistingIndex for indexId {} took {} ms.", indexId, (endTime - startTimeForUpdatingMapping));		
		return isSuccessfull;
	}

	
	private int getIndexFieldLimit(String indexId) throws DataStoreException {
		int fieldLimit=0;
		ElasticConnection connection =null;
		try {
		connection = getConnection(StorageType.META);
		GetSettingsResponse response = connection.getClient().admin().indices().prepareGetSettings(indexId).get();

		for (ObjectObjectCursor<String, Settings> cursor : response.getIndexToSettings()) {
			Settings settings = cursor.value;
			// When the index has no explicit limit, 1000 is assumed. If several indices match, the
			// last one read wins; with none, 0 is returned.
			Integer limit = settings.getAsInt("index.mapping.total_fields.limit",1000);		
			fieldLimit=limit;
		}
		} catch(Exception exc) {
			throw new DataStoreException(exc);
		} finally {
			releaseConnection(connection, StorageType.META);
		}
		return fieldLimit;
	}
	
	private void updateIndexFieldLimit(String indexId, long fieldLimit) {
		ElasticConnection connection =null;
		try {
			connection = getConnection(StorageType.META);
			// The key has no "index." prefix; it is the same setting that getCustomIndexSettings
			// writes under the "index" object.
			connection.getClient().admin().indices().prepareUpdateSettings(indexId).setSettings(Settings.builder().put("mapping.total_fields.limit", fieldLimit)).get();
		} finally {
			releaseConnection(connection, StorageType.META);
		}
	}
	
}
