package com.dorvitra.index.provider.es;

import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.RecordIngestResponse;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.exception.InvalidDataException;
import com.dorvitra.index.interfaces.IndexCommunicator;
import com.dorvitra.platformsdk.utilities.DateTimeHelper;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.elasticsearch.ElasticsearchTimeoutException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.rest.RestStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the implementation of Elastic Search Index Communicator. Responsible for all communication with Elastic
 * Search.
 */
public class ElasticSearchIndexCommunicator implements IndexCommunicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearchIndexCommunicator.class);

    private IndexCommunicationConfiguration communicatorConfiguration = null;

    @Override
    public boolean isExist(StorageInformation storageInformation) throws DataStoreException {
        long grossStartTime = 0;
        long grossEndTime = 0;

        boolean retVal = false;
        ElasticConnection connection = null;
        IndicesExistsResponse indicesExistsResponse = null;

        try {
            connection = getConnection(storageInformation.getStorageType());
            grossStartTime = System.currentTimeMillis();
            try {
                indicesExistsResponse =
                        connection.getClient().admin().indices()
                                .prepareExists(storageInformation.getStorageId())
                                .execute()
                                .actionGet(communicatorConfiguration.genericConfig.esIndexExistCallTimeout);

                retVal = indicesExistsResponse.isExists();
            } catch (ElasticsearchTimeoutException timeoutException) {
                LOGGER.error("Timeout occured in index exists call, IndexName: '{}', Exception: ",
                        storageInformation.getStorageId(), timeoutException);
                throw new DataStoreException(timeoutException);
            }

            grossEndTime = System.currentTimeMillis();
            // Only the exists call and its wait are timed; getting the connection is outside the
            // measured span.
            if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
                LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},"
                                + "Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
                        communicatorConfiguration.genericConfig.logProcessTimeOut, "isExist", (grossEndTime - grossStartTime),
                        storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
            } else {
                LOGGER.debug("PERFORMANCE: Execution Time in method:{},"
                                + "Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}", "isExist",
                        (grossEndTime - grossStartTime),
                        storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
            }
        } finally {
            // The connection is released even when the call throws, so a pooled connection is not
            // leaked.
            releaseConnection(connection, storageInformation.getStorageType());
        }

        return retVal;
    }

    @Override
    public RecordIngestResponse ingestRecords(StorageInformation storageInformation, List<Map<String, Object>> data)
            throws DataStoreException {
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0;
        int numberOfRecordsInBatch = 0;
        // Read from chunkSize; the batch is flushed once the count goes past it.
        int maxRecordsInEachBatch = 0;
        IndexRequestBuilder indexBuilder = null;
        BulkRequestBuilder bulkRequestBuilder = null;
        ElasticConnection connection = null;
        String primaryKey = null;
        String updatedPrimaryKeyValue = null;
        List<String> existingRecordIds = new ArrayList<>();
        XContentBuilder builder;
        BulkResponse response = null;
        boolean isColumnDropped = false;
        boolean isRecordInserted = false;

        // Validation happens before a connection is taken, so bad input needs no cleanup.
        validateNullOrEmptyString(storageInformation.getStorageId(), "Storage Id can't be null");
        if (data == null) {
            throw new IllegalArgumentException("data can't be null");
        }

        LOGGER.debug("Preparing index data upload. Storage Id :'{}', DS id: '{}', Total Docs For Indexing:'{}'",
                storageInformation.getStorageId(), storageInformation.getDsid(), data.size());

        try {
            connection = getConnection(storageInformation.getStorageType());
            bulkRequestBuilder = connection.getClient().prepareBulk();
            // Refresh is turned off per bulk call; visibility is handled once at the end by
            // refreshStorageIndex when refreshAtInsert is set.
            bulkRequestBuilder.setRefreshPolicy(WriteRequest.RefreshPolicy.NONE);
            maxRecordsInEachBatch = communicatorConfiguration.genericConfig.chunkSize;
            primaryKey = storageInformation.getRowId();

            Set<String> droppedColumns = new HashSet<String>();
            for (Map<String, Object> record : data) {
                // DATA records are adjusted before their key is computed, so the key reflects the
                // updated record.
                if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                    updateDSTBasedRecordsForIngest(record, storageInformation);
                }

                builder = null;
                updatedPrimaryKeyValue = getRecordKey(storageInformation, primaryKey, record);
                // The storage id is used both as the index name and as the type name.
                indexBuilder = connection.getClient().prepareIndex(storageInformation.getStorageId(),
                        storageInformation.getStorageId(),
                        updatedPrimaryKeyValue);
                try {

                    builder = XContentFactory.contentBuilder(XContentType.JSON);
                    builder.startObject();
                    for (Map.Entry<String, Object> column : record.entrySet()) {
                        if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                            // Columns not allowed to insert are skipped silently; columns allowed
                            // but without a storage column id are collected and reported once
                            // after the loop.
                            if (storageInformation.isColumnAllowedToInsert(column.getKey())) {
                                String storageColumnId = storageInformation.tryGetStorageColumnId(column.getKey());

                                if (storageColumnId != null) {
                                    builder.field(storageColumnId);
                                    Object value = column.getValue();
                                    ingestDSDataInBuilder(value, builder, storageColumnId, storageInformation);
                                } else {
                                    droppedColumns.add(column.getKey());
                                    isColumnDropped = true;
                                }
                            }
                        } else {
                            builder.field(column.getKey());
                            Object value = column.getValue();
                            builder.value(value);
                        }
                    }

                    builder.endObject();
                    // The builder is closed and set to null after use so that the finally block
                    // only tries to close a builder left open by a failure.
                    builder.close();
                    indexBuilder.setSource(builder);

                    // CREATE makes an existing id fail instead of being overwritten, which
                    // analyzeIngestResponse relies on to find records already present.
                    indexBuilder.setOpType(DocWriteRequest.OpType.CREATE);
                    builder = null;

                    // Routing by the DS id keeps all documents of one DS on the same shard.
                    if (storageInformation.isToAddSpecificShardInformation()) {
                        indexBuilder.setRouting(storageInformation.getDsid());
                    }

                    bulkRequestBuilder.add(indexBuilder);

                    numberOfRecordsInBatch++;
                } catch (IOException | InvalidDataException exception) {
                    LOGGER.error("Error occured while ingesting record {}, Exception: ", record, exception);
                } finally {
                    // The object is ended before closing so a partly written document does not
                    // leave the builder in an unbalanced state.
                    if (builder != null) {
                        try {
                            builder.endObject();
                        } catch (IOException e) {
                            LOGGER.debug("Error occured while closing, Exception: ", e);
                        }

                        builder.close();
                    }
                }

                // The check is strict, so a bulk request carries chunkSize + 1 documents before it
                // is sent; with chunkSize 500 the first flush happens on the 501st queued record.
                // The counter is reset before sending, so a dropped batch still starts a fresh
                // count.
                if (numberOfRecordsInBatch > maxRecordsInEachBatch) {
                    numberOfRecordsInBatch = 0;
                    int retryAttempts = 0;
                    // Only timeouts are retried; a missing node aborts the whole call at once, and
                    // any other exception leaves the loop without retrying.
                    while (communicatorConfiguration.genericConfig.maxIngestReryAttempts > retryAttempts) {
                        try {
                            if (retryAttempts != 0) {
                                LOGGER.warn("Retrying the ingestion request, current retry attempt: '{}'", retryAttempts);
                            }

                            response = bulkRequestBuilder.execute()
                                    .actionGet(communicatorConfiguration.genericConfig.esIngestCallTimeout);

                            isRecordInserted = true;
                            analyzeIngestResponse(storageInformation, response, existingRecordIds);
                            if (retryAttempts != 0) {
                                LOGGER.warn("Successful ingestion after retry attempts: '{}' ", retryAttempts);
                            }
                            break;
                        } catch (ElasticsearchTimeoutException timeoutException) {
                            retryAttempts++;
                            LOGGER.error("Timeout occured in ingesting records, storageInfomration: '{}', Exception: ",
                                    Serialize_JSON.getJSONStringForLogging(storageInformation), timeoutException);
                        } catch (NoNodeAvailableException ex) {
                            LOGGER.error("An Internal Error Ocurred. Error code: KLESD_1001, storageInfomration: '{}': ",
                                    Serialize_JSON.getJSONStringForLogging(storageInformation), ex);
                            throw new DataStoreException("An Internal Error Ocurred. Error code: KLESD_1001",
                                    "DS_STO_105");
                        }
                    }

                    // Reaching the attempt limit only logs; the batch is discarded below by
                    // replacing the builder, and ingestion goes on with the next records.
                    if (communicatorConfiguration.genericConfig.maxIngestReryAttempts <= retryAttempts) {
                        LOGGER.error(
                                "Dropping data as ingestion took maximum retry attempts : '{}' , storageInfomration: '{}' ",
                                communicatorConfiguration.genericConfig.maxIngestReryAttempts,
                                Serialize_JSON.getJSONStringForLogging(storageInformation));
                    }

                    // A fresh builder is needed after every flush, successful or not, because an
                    // executed builder still holds its actions and would resend them in the final
                    // batch.
                    bulkRequestBuilder = connection.getClient().prepareBulk();
                    bulkRequestBuilder.setRefreshPolicy(WriteRequest.RefreshPolicy.NONE);
                }

            }

            LOGGER.debug("Record iteration end in ingest Records method for dsId {}, size {} is {} ms.",
                    storageInformation.getDsid(), data.size(), System.currentTimeMillis() - grossStartTime);

            if (isColumnDropped) {
                LOGGER.warn(
                        "Dropping the column , PropertyIDs: '{}', as it is marked as not supported or not "
                                + "present in schema and still data came, total columns dropped {} & dsId {}",
                        droppedColumns, droppedColumns.size(), storageInformation.getDsid());
            }

            if (isColumnDropped && LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "Dropped the column as it is marked as not supported and still data came, DSTProperties: '{}',"
                                + " dsId '{}'", Serialize_JSON.getJSONStringForLogging(storageInformation.getDstProperties()),
                        storageInformation.getDsid());
            }

            // The remainder left after the last full batch is sent here; an empty data list or one
            // where every record failed to build sends nothing and skips the refresh.
            if (bulkRequestBuilder.numberOfActions() > 0) {
                int retryAttempts = 0;
                while (communicatorConfiguration.genericConfig.maxIngestReryAttempts > retryAttempts) {
                    try {
                        if (retryAttempts != 0) {
                            LOGGER.warn("Retrying the ingestion request, current retry attempt: '{}'", retryAttempts);
                        }

                        response = bulkRequestBuilder.execute().actionGet(communicatorConfiguration.genericConfig.esIngestCallTimeout);
                        isRecordInserted = true;
                        analyzeIngestResponse(storageInformation, response, existingRecordIds);
                        if (retryAttempts != 0) {
                            LOGGER.warn("Successful ingestion after retry attempts: '{}' ", retryAttempts);
                        }
                        break;
                    } catch (ElasticsearchTimeoutException timeoutException) {
                        retryAttempts++;
                        LOGGER.error("Timeout occured in ingesting records, storageInfomration: '{}', Exception: ",
                                Serialize_JSON.getJSONStringForLogging(storageInformation), timeoutException);
                        // Unlike the batch loop, the give-up message for the final batch is logged
                        // inside the catch, on the last failed attempt.
                        if (communicatorConfiguration.genericConfig.maxIngestReryAttempts <= retryAttempts) {
                            LOGGER.error(
                                    "Dropping data as ingestion took maximum retry "
                                            + "attempts : '{}' , storageInfomration: '{}' ",
                                    communicatorConfiguration.genericConfig.maxIngestReryAttempts,
                                    Serialize_JSON.getJSONStringForLogging(storageInformation));
                        }
                    } catch (NoNodeAvailableException ex) {
                        LOGGER.error("An Internal Error Ocurred. Error code: KLESD_1001., "
                                + "storageInfomration: '{}': ",
                                Serialize_JSON.getJSONStringForLogging(storageInformation), ex);
                        throw new DataStoreException("An Internal Error Ocurred. Error code: KLESD_1001 .",
                                "DS_STO_105");

                    }
                }

                LOGGER.debug(
                        "Executed index data upload request. Final Batch. Storage Id "
                                + ":'{}', DS id: '{}', Docs in this batch:'{}', Total Docs for indexing:'{}'",
                        storageInformation.getStorageId(), storageInformation.getDsid(), bulkRequestBuilder.numberOfActions(),
                        data.size());
            }

            LOGGER.debug("Prepared index data upload. Index View Storage Id :'{}', DS id: '{}', Total Docs:'{}'",
                    storageInformation.getStorageId(), storageInformation.getDsid(), data.size());

            grossEndTime = System.currentTimeMillis();
            if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
                LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},"
                                + "Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
                        communicatorConfiguration.genericConfig.logProcessTimeOut, "ingestRecords",
                        (grossEndTime - grossStartTime),
                        storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(),
                        data.size());
            } else {
                LOGGER.debug("PERFORMANCE: Execution Time in method:{},"
                                + "Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}", "ingestRecords",
                        (grossEndTime - grossStartTime),
                        storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(),
                        data.size());
            }

        } finally {
            releaseConnection(connection, storageInformation.getStorageType());

            // The refresh runs after the connection is released and only when at least one bulk
            // call returned, so data becomes searchable without each bulk request forcing a
            // refresh.
            if (isRecordInserted && communicatorConfiguration.genericConfig.refreshAtInsert) {
                refreshStorageIndex(storageInformation);
            }
        }

        // Keys that came back as already existing are collected across all batches and used to
        // decide which records still need updating.
        return getRecordsToBeUpdated(storageInformation, data, primaryKey, existingRecordIds);
    }

    private void refreshStorageIndex(StorageInformation storageInformation) {
        long startTime = System.currentTimeMillis();
        ElasticConnection connection = null;
        try {
            connection = getConnection(storageInformation.getStorageType());

            int retryAttempts = 0;
            // After maxRefreshAttempts failures the refresh is given up silently beyond the logs;
            // no exception reaches the caller.
            while (communicatorConfiguration.genericConfig.maxRefreshAttempts > retryAttempts) {
                try {
                    if (retryAttempts != 0) {
                        LOGGER.warn("Retrying the Refresh request, current retry attempt: '{}'", retryAttempts);
                    }

                    RefreshResponse response = connection.getClient().admin().indices().prepareRefresh(
                            storageInformation.getStorageId()).execute().actionGet(
                            communicatorConfiguration.genericConfig.esRefreshCallTimeout);

                    RestStatus status = response.getStatus();
                    // A shard failure or a timeout status is turned into an exception so it goes
                    // through the same retry path as a client timeout.
                    if (response.getFailedShards() > 0 || RestStatus.REQUEST_TIMEOUT == status) {
                        LOGGER.error("Failed in refresh, storageId {} & dsId {}, failedShard count {}, status {}",
                                storageInformation.getStorageId(),
                                storageInformation.getDsid(),
                                response.getFailedShards(),
                                status);
                        throw new DataStoreException("Failed response got from client.");
                    }

                    if (retryAttempts != 0) {
                        LOGGER.warn("Successful Refresh after retry attempts: '{}' ", retryAttempts);
                    }
                    break;
                } catch (ElasticsearchTimeoutException | DataStoreException timeoutException) {
                    retryAttempts++;
                    LOGGER.error("Exception in refresh, storageId {} & dsId {}: Exception : .",
                            storageInformation.getStorageId(),
                            storageInformation.getDsid(),
                            timeoutException);
                } catch (IndexNotFoundException exc) {
                    LOGGER.debug("Index not found for dsId {} and storageId {}", storageInformation.getDsid(),
                            storageInformation.getStorageId());
                    break;
                }
            }

        } finally {
            releaseConnection(connection, storageInformation.getStorageType());
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("PERFORMANCE!! Time taken in refreshStorageIndex for storageId {} & dsId {} is {} ms.",
                storageInformation.getStorageId(), storageInformation.getDsid(), endTime - startTime);
    }

    /**
     * Writes a single value or a list of values for the given storage column, converting geo shape, geo point and
     * date time values as the column requires.
     */
    private void ingestDSDataInBuilder(Object value, XContentBuilder builder, String storageColumnId,
            StorageInformation storageInformation) throws InvalidDataException, IOException {
        // Lists are written element by element so each element gets the same conversion as a
        // single value.
        if (value instanceof List) {
            ingestListDataInBuilder(value, builder, storageColumnId, storageInformation);
        } else {
            Object tempValue = value;

            if (storageInformation.isToUpdateGeoShapeSpecificData(storageColumnId)) {
                tempValue = validateAndUpdateValueForGeoShape(value);
            } else if (storageInformation.isToUpdateGeoPointSpecificData(storageColumnId)) {
                tempValue = updateValueForGeoPoint(value);
            } else if (storageInformation.isToUpdateDateTimeSpecificData(storageColumnId)) {
                tempValue = updateNegativeDataTimeValue(value);
            }
            builder.value(tempValue);
        }
    }

    /**
     * Writes the non-null converted values of a list as an array; writes null when no value is left.
     */
    private void ingestListDataInBuilder(Object value, XContentBuilder builder, String storageColumnId,
            StorageInformation storageInformation) throws InvalidDataException, IOException {
        List<Object> listVal = (List<Object>) value;
        boolean isArrayStarted = false;

        boolean isUpdateGeoSpecificData = storageInformation.isToUpdateGeoShapeSpecificData(storageColumnId);
        boolean isUpdateGeoPointData = storageInformation.isToUpdateGeoPointSpecificData(storageColumnId);
        boolean isUpdateDateTimeFamilyData = storageInformation.isToUpdateDateTimeSpecificData(storageColumnId);

        try {
            for (Object tempVal : listVal) {
                Object valueToInsert = tempVal;
                if (isUpdateGeoSpecificData) {
                    valueToInsert = validateAndUpdateValueForGeoShape(tempVal);
                } else if (isUpdateGeoPointData) {
                    valueToInsert = updateValueForGeoPoint(tempVal);
                } else if (isUpdateDateTimeFamilyData) {
                    valueToInsert = updateNegativeDataTimeValue(tempVal);
                }

                // Null results, such as blank geo values, are left out of the array rather than
                // written as null entries.
                if (valueToInsert != null) {
                    if (!isArrayStarted) {
                        isArrayStarted = true;
                        builder.startArray();
                    }
                    builder.value(valueToInsert);
                }
            }

            if (isArrayStarted) {
                builder.endArray();
            } else {
                // A list that is empty or held only null values is stored as null rather than as
                // an empty array.
                builder.value((Object) null);
            }
        } catch (InvalidDataException exc) {
            // The array is closed before rethrowing so the caller's cleanup in the finally block
            // sees a balanced builder.
            if (isArrayStarted) {
                builder.endArray();
            }
            throw exc;
        }
    }

    /**
     * Parses the value as a JSON geo shape and returns it as a map if it is valid, else raises an exception. Returns
     * null for a null or empty value.
     * 1. The map must have key "type" with value polygon or circle, else an exception is raised.
     * 2. If "type" is circle, the "radius" value must be a number, else an exception is raised.
     *
     * @param value
     * @return
     * @throws InvalidDataException
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private Object validateAndUpdateValueForGeoShape(Object value) throws InvalidDataException, IOException {
        // A null or empty value is stored as null rather than rejected.
        if (value != null && !value.toString().isEmpty()) {
            Map<String, Object> map = (Map<String, Object>) Serialize_JSON.getObject(value.toString(), HashMap.class);
            String typeStr = (String) map.get("type");
            // The type is compared ignoring case, so "Circle" and "POLYGON" are accepted.
            if (typeStr != null && ("circle".equalsIgnoreCase(typeStr) || "polygon".equalsIgnoreCase(typeStr))) {
                if ("circle".equalsIgnoreCase(typeStr) && !isDouble(map.get("radius"))) {
                    throw new InvalidDataException(
                            new StringBuilder("Radius of geo shape circle is not valid. radius ")
                                    .append(map.get("radius")).toString());
                }
                // The parsed map replaces the string, so the shape is written as a JSON object
                // rather than as text.
                value = map;
            } else {
                throw new InvalidDataException(
                        new StringBuilder("Invalid geo shap found. geo shape type").append(typeStr).toString());
            }
        } else {
            value = null;
        }

        return value;
    }

    /**
     * Returns true if the value is a non-null number.
     */
    private boolean isDouble(Object value) {
        boolean isDouble = false;
        if (value != null) {
            try {
                // Any Number passes, including integers; a string such as "5" fails the cast and
                // counts as not a number.
                Number tempVal = (Number) value;
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("tempVal {}", tempVal);
                }
                isDouble = true;
            } catch (Exception exc) {
                isDouble = false;
                LOGGER.debug("Exception in checking double ", exc);
            }
        }

        return isDouble;
    }

    /**
     * If the value starts with '{' and ends with '}' it is parsed as a JSON object such as
     * {"lat":40.71455, "lon":-74.00714} and returned as "lat,lon". A blank value gives null; any other value is
     * returned unchanged.
     *
     * @param value
     * @return
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private Object updateValueForGeoPoint(Object value) throws IOException {
        Object valueToReturn = value;
        // Surrounding whitespace is ignored for the brace check, but the untrimmed string is what
        // gets parsed.
        if (value != null && value.toString().trim().startsWith("{") && value.toString().trim().endsWith("}")) {
            Map<String, Object> tempMap =
                    (Map<String, Object>) Serialize_JSON.getObject(value.toString(), HashMap.class);
            // For example, {"lat":40.71455, "lon":-74.00714} becomes "40.71455,-74.00714"; a
            // missing key appears as "null" in the text.
            valueToReturn = tempMap.get("lat") + "," + tempMap.get("lon");
        } else if (value != null && value.toString().trim().isEmpty()) {
            valueToReturn = null;
        }

        return valueToReturn;
    }

    /**
     * Converts a negative epoch value to an ISO supported DateTime; other values are returned unchanged.
     *
     * @param value
     * @return
     */
    private Object updateNegativeDataTimeValue(Object value) {
        Object valueToReturn = value;

        // The value must be a Long; any other non-null type fails the cast with
        // ClassCastException, which callers do not catch.
        if (value != null && ((Long) value) < 0) {
            valueToReturn = DateTimeHelper.convertEPOCHToISOSupportedDateTime(((Long) value));
        }

        return valueToReturn;
    }
}
