package com.dorvitra.index.provider.es;

import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.index.common.DataSetInsertOtherInfo;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.RecordIngestResponse;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageVersionConflictEngineException;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.exception.InvalidDataException;
import com.dorvitra.index.interfaces.IndexCommunicator;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.elasticsearch.ElasticsearchTimeoutException;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchIndexCommunicator implements IndexCommunicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearchIndexCommunicator.class);
    private IndexCommunicationConfiguration communicatorConfiguration = null;

    /**
     * Splits the input into records whose key is already in existingRecordIds and new ones, and
     * returns the matched records to be sent as updates. For DATA storage, matched records are
     * changed in place: the creation time is dropped so it keeps its stored value, the update time
     * is stamped, and custom columns are removed.
     */
    private RecordIngestResponse getRecordsToBeUpdated(StorageInformation storageInformation, List<Map<String, Object>> data, String primaryKey, List<String> existingRecordIds) {
        List<Map<String, Object>> existingRecords = new ArrayList<>();
        RecordIngestResponse ingestResponse = new RecordIngestResponse();
        LOGGER.debug("Entered getRecordsToBeUpdated API");
        if (existingRecordIds != null && !existingRecordIds.isEmpty()) {
            LOGGER.debug("getRecordsToBeUpdated: fetching records to be updated, for total:{} record ids", existingRecordIds.size());
            if(LOGGER.isDebugEnabled())
                LOGGER.debug("filtering records for storageInformation: {},primaryKey: {}, existingRecords: {}",Serialize_JSON.getJSONStringForLogging(storageInformation), primaryKey, Serialize_JSON.getJSONStringForLogging(existingRecordIds));
            // The custom columns are worked out once per call, not once per record.
            Set<String> customColumns=getAllCustomColumn(storageInformation);
            for(Map<String,Object> record:data){
                String recordKey=getRecordKey(storageInformation, primaryKey, record);
                if(existingRecordIds.contains(recordKey)){
                    if(StorageInformation.StorageType.DATA == storageInformation.getStorageType()){
                        if(record.containsKey("sys_creationtime_c57d41f4")){
                            record.remove("sys_creationtime_c57d41f4");
                        }
                        record.put("sys_recordupdatetime_c57d41f4", System.currentTimeMillis());
                        if(!customColumns.isEmpty())
                            record.keySet().removeAll(customColumns);
                    }
                    existingRecords.add(record);
                }
            }
            // New-record count is the input size minus the number of known ids, not minus the
            // records that matched here; ids that match no record in data still reduce it, so the
            // value can go below zero.
            ingestResponse.setNewRecordsCount(data.size() - existingRecordIds.size());
            ingestResponse.setRecordsToBeUpdated(existingRecords);
            LOGGER.info("total retrieved records: {}", existingRecords.size());
            return ingestResponse;
        } else {
            LOGGER.debug("getRecordsToBeUpdated: existingRecordIds is null.");
            ingestResponse.setNewRecordsCount(data.size());
            ingestResponse.setRecordsToBeUpdated(existingRecords);
        }
        return ingestResponse;
    }
    
    /**
     * Collects the ids of properties that have a custom column model not marked as "Copied". If
     * anything throws, an empty set is returned, so no columns get stripped.
     */
    private Set<String> getAllCustomColumn(StorageInformation storageInformation) {
        Set<String> colums = new HashSet<>();
        try {
            if(storageInformation.getDstProperties()!=null){
                for(DSTProperty prop:storageInformation.getDstProperties()){
                    if(prop!=null 
                            && prop.getCustomColumnModel()!=null
                            && !prop.getCustomColumnModel().contains("\"referredType\":\"Copied\"")
                            )
                        colums.add(prop.getId());
                }
            }
              
        } catch (Exception ex) {
            colums = new HashSet<>(1);
            LOGGER.error("Exception in getAllCustomColumn(): ", ex);
        }
        return colums;
    }

    /**
     * Builds the index document id of the given record.
     */
    private String getRecordKey(StorageInformation storageInformation, String primaryKey, Map<String, Object> record) {
        String recordKey;
        if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
            // Key mode for DATA storage: a _dorvitra_id_ containing "_instid_" selects APPENDALL and
            // any other present id selects APPENDUNIQUE; only when the record has no _dorvitra_id_
            // does the storage's insert info decide, and with neither the default is APPENDUNIQUE.
            ICLConstants.TransferDataSetMode mode = ICLConstants.TransferDataSetMode.APPENDUNIQUE;
            if (record.get("_dorvitra_id_") != null) {
                String id = (String) record.get("_dorvitra_id_");
                int index = id.indexOf("_instid_");
                if (index == -1) {
                    mode = ICLConstants.TransferDataSetMode.APPENDUNIQUE;
                } else {
                    mode = ICLConstants.TransferDataSetMode.APPENDALL;
                }
            } else if (storageInformation.getDsInsertOtherInfo() != null) {
                mode = storageInformation.getDsInsertOtherInfo().getMode();
            }
            recordKey = storageInformation.getElasticDocId(record, primaryKey, mode);
        } else {
            // For storage types other than DATA the key is the primary-key value as text; a record
            // without that key throws a NullPointerException.
            recordKey = record.get(primaryKey).toString();
        }
        return recordKey;
    }
    
    /**
     * Stamps the dataset id and, when present, the active data id on the record. The creation time
     * and operation fields are added only when the storage asks for other DS info, and the
     * operation fields also need insert info to be present.
     */
    private void updateDSTBasedRecordsForIngest(Map<String,Object> record, StorageInformation storageInfo){
        record.put("sys_dsid_c57d41f4", storageInfo.getDsid());
        if (storageInfo.getActiveDataId() != null) {
            record.put("sys_ds_active_data_id_c57d41f7", storageInfo.getActiveDataId());
        }
        if (storageInfo.isToInsertOtherDSInfo()) {
            record.put("sys_creationtime_c57d41f4", System.currentTimeMillis());
        }
        if (storageInfo.isToInsertOtherDSInfo() && storageInfo.getDsInsertOtherInfo() != null) {
            DataSetInsertOtherInfo otherInfo = storageInfo.getDsInsertOtherInfo();
            record.put("sys_instanceid_c57d41f4", otherInfo.getOperationInstanceId());
            record.put("sys_opstarttime_c57d41f4", otherInfo.getOperationStartTime());
            record.put("sys_opid_c57d41f4", otherInfo.getParentOperationId());
        }
    }

    @Override
    public Set<String> updateRecords(StorageInformation storageInformation, List<Map<String, Object>> data) throws DataStoreException, StorageVersionConflictEngineException {
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0;
        int numberOfRecordsInBatch = 0;
        int maxRecordsInEachBatch = 0;
        ElasticConnection connection = null;
        BulkResponse response = null;
        String updatedPrimaryKeyValue = null;

        String primaryKey = null;
        Set<String> updatedColumnIds = new HashSet<>();
        boolean isValidColumn = false;
        boolean isColumnDropped = false;  
        boolean isRecordUpdated = false;

        validateNullOrEmptyString(storageInformation.getStorageId(), "DS Id can't be null"); // Storage Id is important for ES to operate, thus need to validate it.
        // data can be empty collection, but not null
        if (data == null) {
            throw new IllegalArgumentException("data can't be null");
        }

        LOGGER.debug("Preparing updating index data. Storage Id:'{}', Ds Id:'{}', Total Docs For Indexing:'{}'", storageInformation.getStorageId(), storageInformation.getDsid(), data.size());
        
        try {
            connection = getConnection(storageInformation.getStorageType());
            BulkRequestBuilder bulkRequestBuilder = connection.getClient().prepareBulk();
            bulkRequestBuilder.setRefreshPolicy(WriteRequest.RefreshPolicy.NONE);
            maxRecordsInEachBatch = communicatorConfiguration.genericConfig.chunkSize;
            primaryKey = storageInformation.getRowId();
            Set<String> droppedColumns=new HashSet<>();
            for (Map<String, Object> record : data) {
                // The creation time is removed so that an update never overwrites the value stored
                // when the record was first inserted.
                if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                    if(record.containsKey("sys_creationtime_c57d41f4")){
                        record.remove("sys_creationtime_c57d41f4");
                    }
                    record.put("sys_recordupdatetime_c57d41f4",System.currentTimeMillis());
                    // Unlike getRecordKey, the mode here comes only from the storage's insert info
                    // and ignores any _dorvitra_id_ on the record, so the same record can map to a
                    // different document id than the one used when matching existing records.
                    ICLConstants.TransferDataSetMode mode = ICLConstants.TransferDataSetMode.APPENDUNIQUE;
                    if (storageInformation.getDsInsertOtherInfo() != null) {
                        mode = storageInformation.getDsInsertOtherInfo().getMode();
                    }
                    updatedPrimaryKeyValue = storageInformation.getElasticDocId(record, primaryKey, mode);
                } else {
                    updatedPrimaryKeyValue = record.get(primaryKey).toString();
                }
                // The storage id is passed as both the index name and the type name of the update
                // request.
                UpdateRequestBuilder updateBuilder = connection.getClient().prepareUpdate(storageInformation.getStorageId(), storageInformation.getStorageId(), updatedPrimaryKeyValue);
                XContentBuilder builder1 = null;
                try {
                    builder1 = XContentFactory.contentBuilder(XContentType.JSON);
                    builder1.startObject();

                    for (Map.Entry<String, Object> column : record.entrySet()) {
                        isValidColumn = false;
                        String storageColumnId = null;
                        if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                            if (!column.getKey().equalsIgnoreCase("_dorvitra_id_")) {
                                storageColumnId = storageInformation.tryGetStorageColumnId(column.getKey());
                                if ((storageColumnId != null)) {
                                    builder1.field(storageColumnId);
                                    isValidColumn = true;
                                } else {
                                    droppedColumns.add(column.getKey());
                                    isColumnDropped = true;
                                }
                            }

                            // Columns with no storage mapping, and _dorvitra_id_ itself, are skipped,
                            // so they are neither written nor reported as updated.
                            if (isValidColumn) {
                            } else {
                                continue;
                            }
                        } else {
                            builder1.field(column.getKey());
                        }

                        // The caller's key, not the storage column id, is what goes into the
                        // returned set.
                        updatedColumnIds.add(column.getKey());
                        Object value = column.getValue();
                        if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                            ingestDSDataInBuilder(value, builder1, storageColumnId, storageInformation);
                        } else {
                            builder1.value(value);
                        }
                    }

                    builder1.endObject();
                    builder1.close();
                    updateBuilder.setDoc(builder1);
                    if (storageInformation.isToAddSpecificShardInformation()) {
                        updateBuilder.setRouting(storageInformation.getDsid());
                    }
                    bulkRequestBuilder.add(updateBuilder);
                    // Cleared after a successful add so the finally block does not end and close
                    // the builder a second time.
                    builder1 = null;
                    ++numberOfRecordsInBatch;
                } catch (IOException | InvalidDataException exception) {
                    LOGGER.error("Error occured while updating record {}, Exception: ", record, exception);
                } finally {
                    // Reached only when building this record failed; the record is logged and left
                    // out of the bulk, and the loop goes on with the next one.
                    if (builder1 != null) {
                        try {
                            builder1.endObject();
                        } catch (IOException ex) {
                            LOGGER.debug("Error occured while closing, Exception: ", ex);
                        }
                        builder1.close();
                    }
                }
                // The flush runs only once the counter exceeds the chunk size, so each mid-stream
                // bulk carries chunkSize + 1 updates; with a chunk size of 500, the first request
                // is sent after the 501st record is added. The counter counts only records whose
                // document was built, since failed records are skipped.
                if (numberOfRecordsInBatch > maxRecordsInEachBatch) {
                    numberOfRecordsInBatch = 0;
                    try {
                        response = bulkRequestBuilder.execute().actionGet(communicatorConfiguration.genericConfig.esUpdateCallTimeout);
                        isRecordUpdated = true;
                        // Any failed item makes the whole call fail; earlier bulks already sent
                        // stay applied.
                        if (true == response.hasFailures()) {
                            String failureResponse = response.buildFailureMessage();
                            String failureMsg=getUpdateFailureMessage(response);
                            // A version conflict is told apart by the text of the failure message,
                            // and it takes priority over other failures in the same batch.
                            if (failureResponse.contains("version conflict")) {
                                LOGGER.debug("Error while updating documents in Storage Id due to version Conflict: '{}', DS Id '{}', Error Info: '{}'", storageInformation.getStorageId(), storageInformation.getDsid(), failureMsg);
                                throw new StorageVersionConflictEngineException();
                            }
                            LOGGER.error("Error while updating documents in Storage Id: '{}', DS Id '{}', Error Info: '{}'", storageInformation.getStorageId(), storageInformation.getDsid(), failureMsg);
                            throw new DataStoreException("Error while updating documents in Storage Id: " + storageInformation.getStorageId() + ", Error Info: " + failureMsg);
                        }
                    } catch (ElasticsearchTimeoutException timeoutException) {
                        LOGGER.error("Timeout occured in updating records, storageInformation: '{}', Exception: ", Serialize_JSON.getJSONStringForLogging(storageInformation), timeoutException);
                        throw new DataStoreException(timeoutException);
                    }
                    // A fresh builder is needed after each flush, otherwise the next flush would
                    // send the same updates again.
                    bulkRequestBuilder = connection.getClient().prepareBulk();
                    bulkRequestBuilder.setRefreshPolicy(WriteRequest.RefreshPolicy.NONE);
                }
            }
            LOGGER.debug("Prepared index data update. Storage Id: '{}', DS Id '{}', Error Info: '{}'", storageInformation.getStorageId(), storageInformation.getDsid(), data.size());
            if (isColumnDropped) {
                LOGGER.warn("updateRecords, Dropping the column , PropertyIDs: '{}', as it is marked as not supported or not present in schema and still data came, total columns dropped {} & dsId {}", droppedColumns, droppedColumns.size(),storageInformation.getDsid());
            }
            if (isColumnDropped) {
                LOGGER.warn("updateRecords, Dropped the column as it is marked as not supported and still data came, DSTProperties: '{}', dsId '{}'", Serialize_JSON.getJSONStringForLogging(storageInformation.getDstProperties()), storageInformation.getDsid());
            }
            // Sends the remaining records, which number at most chunkSize + 1; skipped when the
            // last batch was already flushed or when data is empty.
            if (bulkRequestBuilder.numberOfActions() > 0) {
                try {
                    response = bulkRequestBuilder.execute().actionGet(communicatorConfiguration.genericConfig.esUpdateCallTimeout);
                    isRecordUpdated = true;
                    if (true == response.hasFailures()) {
                        String buildFailure = response.buildFailureMessage();
                        String failureMsg = getUpdateFailureMessage(response);
                        if (buildFailure.contains("version conflict")) {
                            LOGGER.debug("Error while updating documents in Storage Id: '{}', DS Id '{}', Error Info: '{}'", storageInformation.getStorageId(), storageInformation.getDsid(), failureMsg);
                            throw new StorageVersionConflictEngineException();
                        }
                        LOGGER.error("Error while updating documents in Storage Id: '{}', DS Id '{}', Error Info: '{}'", storageInformation.getStorageId(), storageInformation.getDsid(), failureMsg);
                        throw new DataStoreException("Error while updating documents in Storage Id: " + storageInformation.getStorageId() + ", Error Info: " + failureMsg);
                    }
                } catch (ElasticsearchTimeoutException timeoutException) {
                    LOGGER.error("Timeout occured in updating records, storageInfomration: '{}', Exception: ", Serialize_JSON.getJSONStringForLogging(storageInformation), timeoutException);
                    throw new DataStoreException(timeoutException);
                }
                LOGGER.debug("Executed index data update request. Final Batch. Storage Id: '{}', DS Id '{}', Type:'{}', Docs in this batch:'{}', Total Docs for indexing:'{}'",
                        storageInformation.getStorageId(), storageInformation.getDsid(), storageInformation.getStorageType(), bulkRequestBuilder.numberOfActions(), data.size());
            }

            grossEndTime = System.currentTimeMillis();
            if (grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
                LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}", communicatorConfiguration.genericConfig.logProcessTimeOut, "updateRecords", (grossEndTime - grossStartTime), storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), data.size());
            } else {
                LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}", "updateRecords", (grossEndTime - grossStartTime), storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), data.size());
            }
        } catch (NoNodeAvailableException ex) {
            LOGGER.error("updateRecords, An Internal Error Ocurred. Error code: KLESD_1001.", ex);
            throw new DataStoreException("updateRecords,An Internal Error Ocurred. Error code: KLESD_1001.", "DS_STO_105");
        } finally {
            releaseConnection(connection, storageInformation.getStorageType());
            // Refresh runs only when at least one bulk reached the cluster, and it runs even if
            // that bulk reported failures or the call threw.
            if (isRecordUpdated && communicatorConfiguration.genericConfig.refreshAtInsert) {
                refreshStorageIndex(storageInformation);
            }
        }
        // primary key is never updated, so it is not reported as an updated column
        updatedColumnIds.remove(primaryKey);
        return updatedColumnIds;
    }
    /**
     * Returns the message of the first failed item. If reading the items throws, the
     * whole-response failure text is used instead; it stays empty when no item has a failure.
     */
    private String getUpdateFailureMessage(BulkResponse response){
        String message="";
        try{
            if(response.getItems()!=null && response.getItems().length>0){
                for(BulkItemResponse res:response.getItems()){
                    if(res.getFailure()!=null){
                        message=res.getFailureMessage();
                        break;
                    }
                }
            }
        }catch(Exception exc){
            message=response.buildFailureMessage();
            LOGGER.debug("Ignoring exception while preparing message. ", exc);
        }
        return message;
    }

    @Override
    public long deleteRecordsByQuery(StorageInformation storageInformation, DataStoreQuery query) throws DataStoreException {
        return deleteRecordsByQuery(storageInformation,query,true);
    }
    
    @Override
    public long deleteRecordsByQuery(StorageInformation storageInformation, DataStoreQuery query,boolean refreshAfterComplete) throws DataStoreException {
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0;
        long deletedCount = 0;
        QueryBuilder queryBuilder = null;
        ElasticConnection connection = null;
        DeleteByQueryRequestBuilder requestBuilder = null;
        BulkByScrollResponse response = null;
        try {
            // When inserts do not refresh the index on their own, a refresh is done first so that
            // the query can see recently written documents.
            if(!communicatorConfiguration.genericConfig.refreshAtInsert){
                refreshStorageIndex(storageInformation);
            }
            connection = getConnection(storageInformation.getStorageType());
            requestBuilder = new DeleteByQueryRequestBuilder(connection.getClient(), DeleteByQueryAction.INSTANCE);
            if(refreshAfterComplete)
                requestBuilder.refresh(Boolean.TRUE);
            else
                requestBuilder.refresh(Boolean.FALSE);
            if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                transformQueryObjectForDSFilter(query, storageInformation);
            }
            queryBuilder = ESQueryBuilder.createFilterESQuery(query, storageInformation);
            requestBuilder = requestBuilder.filter(queryBuilder).source(storageInformation.getStorageId());
            // Sets the scroll batch size used by delete-by-query, not a limit on how many
            // documents get deleted.
            requestBuilder.source().setSize(communicatorConfiguration.genericConfig.deleteRecords_scroll_Size);
            if (storageInformation.isToAddSpecificShardInformation()) {
                requestBuilder.source().setRouting(storageInformation.getDsid());
            }
            // A version conflict does not stop the deletion; conflicting documents are left in
            // place and the rest are still deleted.
            requestBuilder.abortOnVersionConflict(Boolean.FALSE);
            try {
                response = requestBuilder.execute().actionGet(communicatorConfiguration.genericConfig.esDeleteByQueryCallTimeout);

                // If any bulk failure occurs the method returns 0, even though some documents may
                // already have been deleted.
                if (!response.getBulkFailures().isEmpty()) {
                    LOGGER.error("Records Deletion by query failed for Storage Id : '{}', DsId: '{}'", storageInformation.getStorageId(), storageInformation.getDsid());
                    deletedCount = 0;
                } else {
                    deletedCount = response.getDeleted();
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("deleteRecordsByQuery: Number of records deleted {} by query for Storage Id:'{}', DS Id: '{}', ES Request object:'{}'",
                                deletedCount, storageInformation.getStorageId(), storageInformation.getDsid(), queryBuilder);
                    }
                }
            } catch (ElasticsearchTimeoutException timeoutException) {
                LOGGER.error("Timeout occured in deleteRecordsByQuery, storageInfomration: '{}', Exception: ", Serialize_JSON.getJSONStringForLogging(storageInformation), timeoutException);
                throw new DataStoreException(timeoutException);
            }
            grossEndTime = System.currentTimeMillis();
            if (grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
                LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}", communicatorConfiguration.genericConfig.logProcessTimeOut, "deleteRecordsByQuery", (grossEndTime - grossStartTime), storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), deletedCount);
            } else {
                LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}", "deleteRecordsByQuery", (grossEndTime - grossStartTime), storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), deletedCount);
            }

        } finally {
            releaseConnection(connection, storageInformation.getStorageType());
        }
        return deletedCount;
    }

}
