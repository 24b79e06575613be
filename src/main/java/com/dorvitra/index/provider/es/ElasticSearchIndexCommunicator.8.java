package com.dorvitra.index.provider.es;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.transformation.AggregationTransform;
import com.dorvitra.datastorequery.queries.transformation.Measure;
import com.dorvitra.datastorequery.queries.transformation.ReductionAlgorithm;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.interfaces.IndexCommunicator;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.utilities.DateTimeHelper;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.ElasticsearchTimeoutException;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.rest.RestStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchIndexCommunicator implements IndexCommunicator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearchIndexCommunicator.class);

	private Semaphore maxParallelUniqueCountQueries = null;

	private IndexCommunicationConfiguration communicatorConfiguration = null;

	private int getTopLimit(DataStoreQuery query) {
		// The default is indexMaxResultWindow. The query's own limit replaces it only when the
		// limit criteria is TOP.
		int ret = -1;
		ReductionAlgorithm reductionAlgorithm = query.getReductionAlgorithm();
		int limit = communicatorConfiguration.genericConfig.indexMaxResultWindow;
		if (reductionAlgorithm != null) {
			Constants.LimitCriteria limitCriteria = reductionAlgorithm.getLimitCriteria();
			if (Constants.LimitCriteria.TOP.equals(limitCriteria)) {
				limit = reductionAlgorithm.getLimit();
			} else {
				LOGGER.warn("Top limit not found in query : '{}'", Serialize_JSON.getJSONStringForLogging(query));
			}
		} else {
			LOGGER.debug("ReductionAlgorithm found null in query : '{}'", Serialize_JSON.getJSONStringForLogging(query));
		}
		ret = limit;
		return ret;
	}
	
	private Map<String, String> getMappedColumnDataTypeMap(StorageInformation storageInfo, DataStoreQuery query) throws DataStoreException {
		long startTime = System.currentTimeMillis();
		Map<String, String> columnIdDataTypeMap = new HashMap<>();
		ElasticConnection connection = null;
		if (StorageInformation.StorageType.DATA == storageInfo.getStorageType()) {			
			//Update DS Filters
			transformQueryObjectForDSFilter(query, storageInfo);
			
			List<String> selectedColumnIds = null; 
			
			//Update mapped selected columns
			if(query.getSelectedColumnIds() != null && !query.getSelectedColumnIds().isEmpty()) {
				// This captures the selection before updateMappedSelectedColumns runs. If it stays
				// null, updateColumnDataTypeMap takes every eligible property instead of a subset.
				selectedColumnIds = query.getSelectedColumnIds();
			}
			updateMappedSelectedColumns(query, storageInfo);
			
			if (storageInfo.getDstProperties() != null && !storageInfo.getDstProperties().isEmpty()) {
				// Stored DST properties take precedence. The Elasticsearch mapping is read only
				// when they are absent or the storage type is not DATA.
				updateColumnDataTypeMap(storageInfo, selectedColumnIds, columnIdDataTypeMap, query.isAddSystemColumns());
				return columnIdDataTypeMap;
			} else {
				LOGGER.warn("getMappedColumnDataTypeMap: Fallback is being done to retreive mappedcolumn information from ES since storage information not found for storage Id: '{}', DS Id: '{}' ", 
						storageInfo.getStorageId(), storageInfo.getDsid());
			}
		}
		
		
		try {
			connection = getConnection(storageInfo.getStorageType());
			// The call blocks for at most esGetMappingCallTimeout. A timeout becomes a
			// DataStoreException, and the connection is still released in finally.
			GetMappingsResponse response = connection.getClient().admin().indices().prepareGetMappings(storageInfo.getStorageId()).execute().actionGet(communicatorConfiguration.genericConfig.esGetMappingCallTimeout);
			
			// The storage id is used both as the index key and as the mapping type key.
			ImmutableOpenMap<String, MappingMetaData> map = response.getMappings().get(storageInfo.getStorageId());
			MappingMetaData data = map.get(storageInfo.getStorageId());
			Map<String, Object> sourceAsMap = data.getSourceAsMap();
			if (sourceAsMap != null) {
				updateColumnIdDataTypeMap(query, columnIdDataTypeMap, sourceAsMap);
			} else {
				LOGGER.warn("Source Map not found for storage Id: '{}', ds id: '{}'", storageInfo.getStorageId(), storageInfo.getDsid());
			}

		} catch (ElasticsearchTimeoutException timeoutException) {
			LOGGER.error("Timeout occured in getting mapped columnDataType records, storageInfomration: '{}', DataStoreQuery: '{}', Exception: ", 
					Serialize_JSON.getJSONStringForLogging(storageInfo), Serialize_JSON.getJSONStringForLogging(query), timeoutException);
			throw new DataStoreException(timeoutException);
		} catch (ElasticsearchParseException ex) {
			LOGGER.error("Error occured in getMappedColumnDataTypeMap for Storage Id: '{}', DS Id: '{}' ", storageInfo.getStorageId(), storageInfo.getDsid(), ex);
			throw new DataStoreException(ex);
			
		} finally {
			releaseConnection(connection, storageInfo.getStorageType());
		}
		long endTime = System.currentTimeMillis();
		if (endTime - startTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
			LOGGER.warn("Execution Time greater than limit {} ms in method:{},Total time taken:{}, Storage Id:{}, DS Id: '{}'",
					communicatorConfiguration.genericConfig.logProcessTimeOut, "getMappedColumnDataTypeMap", (endTime - startTime),
					storageInfo.getStorageId(), storageInfo.getDsid());
		}
		
		LOGGER.debug("getLongTypeColumns for Storage Id: '{}', DS Id: '{}', response column '{}', time taken '{}' ms",
				storageInfo.getStorageId(), storageInfo.getDsid(), columnIdDataTypeMap, (endTime - startTime));

		return columnIdDataTypeMap;
	}
	
	
	
	private void updateColumnDataTypeMap(StorageInformation storageInfo, List<String> selectedColumnIdList, Map<String, String> columnIdDataTypeMap, boolean isSystemColumnNeeded) {
		if (selectedColumnIdList == null) {
			for(DSTProperty dstProperty : storageInfo.getDstProperties()) {				
				// Primary key columns are always included. Other columns need to be supported, and
				// system-defined ones are included only when isSystemColumnNeeded is set.
				if ((dstProperty.isSupported() && (dstProperty.getPropertyType() != DSTProperty.SupportedPropertyType.SYSTEMDEFINEDPROPERTY || isSystemColumnNeeded))
						|| dstProperty.getIsPrimaryKey()) {
					columnIdDataTypeMap.put(storageInfo.getStorageColumnId(dstProperty.getId()), ICLConstants.getElasticSearchBasicType(dstProperty.getDataType()));
				}
			}
			
			return ;
		}
		
		for(DSTProperty dstProperty : storageInfo.getDstProperties()) {			
			if ((dstProperty.isSupported()) && selectedColumnIdList.contains(dstProperty.getId())) {
				columnIdDataTypeMap.put(storageInfo.getStorageColumnId(dstProperty.getId()), ICLConstants.getElasticSearchBasicType(dstProperty.getDataType()));
			}
			
			// Scanning stops once every selected column has been put into the map.
			if (selectedColumnIdList.size() == columnIdDataTypeMap.size()) {
				break;
			}
		}
		
	}

	private void updateColumnIdDataTypeMap(DataStoreQuery query, Map<String, String> columnIdDataTypeMap, Map<String, Object> sourceAsMap) {
		Map<String, Object> properties = (Map<String, Object>) sourceAsMap.get("properties");
		List<String> selectedColumns = query.getSelectedColumnIds();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {

			String columnId = entry.getKey();
			boolean isToAdd = true;
			// A null or empty selection keeps every column in the mapping.
			if (selectedColumns != null && !selectedColumns.isEmpty() && !selectedColumns.contains(columnId)) {
				isToAdd = false;
			}

			String dataType = null;
			Map<String, Object> mapping = (Map<String, Object>) entry.getValue();
			if (mapping != null) {
				// A column whose mapping entry is null is added with a null type.
				dataType = (String) mapping.get("type");
			}

			if (isToAdd) {
				columnIdDataTypeMap.put(columnId, dataType);
			}
		}
	}
	
	private Map<String, Object> transformRecord(StorageInformation storageInformation, Map<String, String> columnIdDataTypeMap, Map<String, Object> rec) {
		long startTime = System.currentTimeMillis();
		Map<String, Object> updatedRecords = null;
		// With no type information, the record is returned as is, without renaming or conversion.
		if (columnIdDataTypeMap == null || columnIdDataTypeMap.isEmpty()) {
			updatedRecords = rec;
			return updatedRecords;
		}
		
		try {
			updatedRecords = new HashMap<String, Object>();
			for(Map.Entry<String, String> entry : columnIdDataTypeMap.entrySet()) {
				String storageColumnId = entry.getKey();
				String updatedColumnID = storageColumnId;
				
				if (storageInformation.getStorageType() == StorageInformation.StorageType.DATA) {
					updatedColumnID = storageInformation.getDSTPropertyIdFromStorageColumnId(storageColumnId);
				}
				// For DATA storage, keys are renamed from storage column ids to DST property ids.
				// Other storage types keep the storage column id.
				updatedRecords.put(updatedColumnID, rec.get(storageColumnId));
				
				// Only LONG and DATE columns whose value is not already a Long are converted. Null
				// values are copied through unchanged.
				if (rec.get(storageColumnId) != null && (ICLConstants.ESDataType.LONG.name().equalsIgnoreCase(entry.getValue()) 
						|| ICLConstants.ESDataType.DATE.name().equalsIgnoreCase(entry.getValue()))
						&& (rec.get(storageColumnId).getClass() != Long.class)) {
					// A list value is converted element by element, in place.
					if (rec.get(storageColumnId) instanceof List) {
						// The list is converted in place and is already referenced by updatedRecords
						Object multivaluedList = rec.get(storageColumnId);
						getEpochList((List<Object>) multivaluedList, entry.getValue());
					} else if(ICLConstants.ESDataType.DATE.name().equalsIgnoreCase(entry.getValue()) 
									&& (rec.get(storageColumnId).getClass() == String.class)) {
						updatedRecords.put(updatedColumnID, DateTimeHelper.convertDateTimeToEPOCH((String)rec.get(storageColumnId)));
					} else {
						// A value that is not numeric throws here, and the whole record is then
						// dropped by the catch below.
						updatedRecords.put(updatedColumnID, Long.parseLong(rec.get(storageColumnId).toString()));
					}
				} else if(isGeoShapeData(rec.get(storageColumnId), entry.getValue())) {
					updatedRecords.put(updatedColumnID, getSerializeGeoShapeData(rec.get(storageColumnId)));
				}	
			}
		} catch (Exception exc) {
			// Any conversion failure drops the whole record, and the caller receives null for it.
			LOGGER.warn("Dropping record {} due to exception ", rec, exc);
			updatedRecords = null;
		}
		long endTime = System.currentTimeMillis();
		if (endTime - startTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
			LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
					communicatorConfiguration.genericConfig.logProcessTimeOut, "transformRecord", (endTime - startTime),
					storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
		}
		return updatedRecords;
	}
	
	/**
	 * This mutates the given list, so every holder of the same list sees the epoch values.
	 */
	private void getEpochList(List<Object> recordsList , String esDataType) {
		for(int index = 0 ; index < recordsList.size() ; index++) {
			Object value = recordsList.get(index);
			if(value != null && (value.getClass() != Long.class)) {
				// DATE strings go through DateTimeHelper. Any other non-Long value is parsed from
				// its string form, so a Double such as 1.0 would fail.
				if (ICLConstants.ESDataType.DATE.name().equalsIgnoreCase(esDataType) 
						&& (value.getClass() == String.class)) {
					recordsList.set(index, DateTimeHelper.convertDateTimeToEPOCH((String)value));
				}else {
					recordsList.set(index, Long.parseLong(value.toString()));
				}
			}
		}
	}
	
	private boolean isGeoShapeData(Object value, String esDataType) {
		boolean isGeoShapeData = false;
		
		if(value != null && ICLConstants.ESDataType.GEO_SHAPE.name().equalsIgnoreCase(esDataType))
		{
			isGeoShapeData = true;
		}
		
		return isGeoShapeData;
	}
	
	private Object getSerializeGeoShapeData(Object value) throws JsonProcessingException {
		Object serializeValue = null;
		
		// Geo shapes are stored as JSON strings. A multivalued shape becomes a list with one JSON
		// string per element.
		if(value instanceof List) {
			List<Object> tempList = (List<Object>)value; 
			List<String> convertedList = new ArrayList<>();
			for(Object geoVal :  tempList) {
				convertedList.add(Serialize_JSON.getJSONString(geoVal));
			}
			serializeValue = convertedList;
		}else {
			serializeValue = Serialize_JSON.getJSONString(value);
		}
		
		return serializeValue;
	}

	private void analyzeIngestResponse(StorageInformation storageInformation, BulkResponse response, List<String> existingRecordId)
			throws DataStoreException {
		// If any item failed with CONFLICT, no exception is thrown, even when other items failed
		// for other reasons. The conflicting ids are appended to existingRecordId.
		if (Boolean.TRUE == response.hasFailures()) {
			boolean isExist = isRecordsInsertionFailedDueToAlreadyExist(response, existingRecordId);
			if (!isExist) {
				String msg = response.buildFailureMessage();
				LOGGER.error("Error while uploading documents in Storage Id: '{}', DsId: '{}', Error Info: '{}'",
						storageInformation.getStorageId(), storageInformation.getDsid(), msg);
				throw new DataStoreException(new StringBuilder("Error while uploading documents in Storage Id: ")
						.append(storageInformation.getStorageId()).append(", Error Info: ").append(response.buildFailureMessage()).toString());
			}
		}
	}
	
	/**
	 * Analyze the response and try to find out the records inserted failed due to already exists.
	 * The ids of such records are added to alreadyExistIds.
	 */
	private boolean isRecordsInsertionFailedDueToAlreadyExist(BulkResponse response, List<String> alreadyExistIds) {
		BulkItemResponse res;
		boolean isExist = false;
		if (response == null || response.getItems() == null || response.getItems().length == 0) {
			return isExist;
		}

		for (BulkItemResponse bulkItemResponse : response.getItems()) {
			res = bulkItemResponse;
			// A CONFLICT status is read as the document already existing. Every such id is
			// collected, not just the first.
			if (res.getFailure() != null && res.getFailure().getStatus() == RestStatus.CONFLICT) {
				alreadyExistIds.add(res.getId());
				isExist = true;
			}
		}
		return isExist;
	}
	
	private BulkResponse performDeleteRecords(StorageInformation storageInformation, BulkRequestBuilder bulkRequestBuilder, BulkResponse bulkRes, List<String> deletedIDs) throws DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		BulkResponse bulkResponse = bulkRes;
		// With no actions queued, no request is sent and the passed-in bulkRes is returned.
		if(bulkRequestBuilder.numberOfActions() >= 1) {
			try {
				bulkResponse = bulkRequestBuilder.execute().actionGet(communicatorConfiguration.genericConfig.esDeleteCallTimeout);
				// Deleted ids are collected only when no item failed. On failure the problem is
				// logged, not thrown, and deletedIDs is left unchanged.
				if (Boolean.FALSE == bulkResponse.hasFailures()) {
					
					BulkItemResponse[] multiResponse = bulkResponse.getItems();
					DeleteResponse delRes;
					for (BulkItemResponse response : multiResponse) {
						delRes = response.getResponse();
						// Items whose result is not DELETED, such as documents that were not
						// found, are not reported as deleted.
						if (DocWriteResponse.Result.DELETED == delRes.getResult()) {
							deletedIDs.add(delRes.getId());
						}
					}					
				} else {
					LOGGER.error("deleteRecords: Request to delete records failed for, Storage Id : '{}', DsId: '{}'",
							storageInformation.getStorageId(), storageInformation.getDsid());
				}
			} catch (ElasticsearchTimeoutException timeoutException) {
				LOGGER.error("Timeout occured in updating records, storageInfomration: '{}', Exception: ",
						Serialize_JSON.getJSONStringForLogging(storageInformation), timeoutException);
				throw new DataStoreException(timeoutException);
			} 
		}
		long grossEndTime = System.currentTimeMillis();
		LOGGER.info("Delete Records into Index request. Storage Id:'{}', DsId: '{}', grossTime : '{}'",
				storageInformation.getStorageId(), storageInformation.getDsid(), (grossEndTime - grossStartTime));
		return bulkResponse;
	}
	
	private long getPrecisionThreshold(StorageInformation storageInformation, DataStoreQuery visualQuery,int uniqueCountMeasureInAggQuery) {
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		// This default applies when the query has no unique-count measures, so no cardinality
		// query is sent.
		long precisionThreshold = communicatorConfiguration.genericConfig.maxPrecisionThreshold;
		SearchResponse response = null;
		AggregationTransform aggTransformQuery = visualQuery.getTransformationQueries().getAggregationTransform();
		if(uniqueCountMeasureInAggQuery > 0) {
		response = getESCardinalityForColumns(storageInformation,visualQuery);
		long cardinality = getCardinalityForUniqueCount(response,aggTransformQuery);
		// Worked example: with uniqueCountMemory 8,000,000, cardinality 1,000 and 2 unique-count
		// measures, 8,000,000 / (1,000 * 2 * 8) = 500. The result is floored at 1, and the next
		// line caps it at maxPrecisionThreshold.
		precisionThreshold = Math.max(1, communicatorConfiguration.genericConfig.uniqueCountMemory / (cardinality * uniqueCountMeasureInAggQuery*8));
		precisionThreshold = Math.min(precisionThreshold, communicatorConfiguration.genericConfig.maxPrecisionThreshold);
		}
		grossEndTime = System.currentTimeMillis();
		// The slow-call warning is only logged when a cardinality query was actually sent.
		if (grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut && response != null) {
			LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
					communicatorConfiguration.genericConfig.logProcessTimeOut, "getPrecisionThreshold", (grossEndTime - grossStartTime),
					storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
		} else {
			LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
					"getPrecisionThreshold", (grossEndTime - grossStartTime), storageInformation.getDsid(), storageInformation.getExplorationId(),
					storageInformation.getStorageId(), "N/A");
		}
		
		return precisionThreshold;
	}
	
	private int getTotalUniqueCountMeasuresInAggQuery(DataStoreQuery visualQuery) {
		int uniqueCountMeasure = 0;
		if (visualQuery.getTransformationQueries() != null) {
			Constants.TransformationType transformationType = visualQuery.getTransformationQueries()
					.getTransformationType();
			AggregationTransform aggTransformQuery = visualQuery.getTransformationQueries()
					.getAggregationTransform();
			if (transformationType == Constants.TransformationType.AGGREGATE && aggTransformQuery != null) {
				if (aggTransformQuery.getMeasures() != null && !(aggTransformQuery.getMeasures().isEmpty())) {
					for (Measure query : aggTransformQuery.getMeasures()) {

						// Each UNIQUECOUNT measure is counted separately, because each one shares
						// the memory budget in getPrecisionThreshold.
						if (query.getAggregationType().equals(Constants.AggregationOperationType.UNIQUECOUNT)) {
							uniqueCountMeasure++;
						}
					}
				}
			}
		}
		return uniqueCountMeasure;
	}
	
	@Override
	public Map<String, Long> getUniqueCountForDimentionColumn(StorageInformation storageInformation,
			DataStoreQuery visualQuery) throws DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		SearchResponse response = null;
		Map<String, Long> dimentionCardinalityMap = null;
		if (visualQuery.getTransformationQueries() != null) {
			Constants.TransformationType transformationType = visualQuery.getTransformationQueries()
					.getTransformationType();
			AggregationTransform aggTransformQuery = visualQuery.getTransformationQueries()
					.getAggregationTransform();
			if (transformationType == Constants.TransformationType.AGGREGATE && aggTransformQuery != null) {
				try {
					// The semaphore caps how many cardinality queries run at the same time.
					maxParallelUniqueCountQueries.acquire();

					response = getESCardinalityForColumns(storageInformation, visualQuery);
					dimentionCardinalityMap = getCardinalityForEachDimention(response,aggTransformQuery);
				} catch (InterruptedException e) {
					// The interrupt flag is restored so callers can see it. The method then
					// returns null instead of throwing.
					Thread.currentThread().interrupt();
					LOGGER.error("Error in getUniqueCountForDimentionColumn. Exception: ", e);
				} finally {
					maxParallelUniqueCountQueries.release();
				}
			}
		}
		grossEndTime = System.currentTimeMillis();
		// The slow-call warning is only logged when a cardinality query was actually sent.
		if (grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut && response != null) {
			LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
					communicatorConfiguration.genericConfig.logProcessTimeOut, "getUniqueCountForDimentionColumn", (grossEndTime - grossStartTime),
					storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
		} else {
			LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
					"getUniqueCountForDimentionColumn", (grossEndTime - grossStartTime), storageInformation.getDsid(), storageInformation.getExplorationId(),
					storageInformation.getStorageId(), "N/A");
		}
		// This is null when the query is not an aggregation or the wait was interrupted.
		return dimentionCardinalityMap;
	}	
	
}
