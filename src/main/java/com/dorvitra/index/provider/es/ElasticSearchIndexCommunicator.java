package com.dorvitra.index.provider.es;

import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexColumnInfo;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.IndexConfigurationInformation;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.interfaces.IndexCommunicator;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.elasticsearch.ElasticsearchTimeoutException;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequestBuilder;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequestBuilder;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.Index;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchIndexCommunicator implements IndexCommunicator {

    /**
     * The enum declares four states, but the code here only moves between DEINITIALIZED and
     * INITIALIZED; initialize accepts only DEINITIALIZED.
     */
    private enum IndexerState {
        DEINITIALIZED, INITIALIZING, INITIALIZED, DEINITIALIZING
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearchIndexCommunicator.class);

    private Semaphore maxParallelUniqueCountQueries = null;
    private ElasticConnectionManager esDataNodeConnectionmanager = null;
    private ElasticConnectionManager esMetaNodeConnectionmanager = null;
    private IndexCommunicationConfiguration communicatorConfiguration = null;
    private IndexerState indexerState = IndexerState.DEINITIALIZED;

    // Metric Constants

    private static final String PERFORMANCE_TIME_WARNLOG_WITHOUT_DETAILS = "PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}";
    private static final String PERFORMANCE_TIME_LOG_WITHOUT_DETAILS = "PERFORMANCE: Execution Time in method:{},Total time taken:{}";
    private static final String PERFORMANCE_TIME_WARNLOG = "PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}";
    private static final String PERFORMANCE_TIME_LOG = "PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}";
    private static final String DOCUMENT_UPLOAD_ERROR_LOG = "Error while uploading documents in Storage Id: '{}', DsId: '{}', Error Info: '{}'";
    private static final String GETSEARCHEDOBJECTS_QUERY_NULL_LOG = "getSearchedObjects: Query object is null for Storage Id:'{}', DS Id:'{}'";
    private static final String GETSEARCHEDOBJECTS_TIME_LOG = "getSearchedObjects: Storage Id: '{}', DS ID: '{}', grossTime : '{}' netTime : '{}'";
    private static final String SEARCHRESPONSENULL_LOG = "Serch Response Found To Be Null";

    // Message Constants

    private static final String DOC_UPLOAD_IN_INDEX_EXCEPTION_MSG = "Error while uploading documents in Storage Id: ";
    private static final String DOCUMENT_UPLOAD_EXCEPTION_INFO = ", Error Info: ";
    private static final String NULL_DATA_EXCEPTION_MSG = "data can't be null";
    private static final String ERROR_WHILE_UPDATING_DOCUMENTS_IN_STORAGE_ID_DS_ID_ERROR_INFO = "Error while updating documents in Storage Id: '{}', DS Id '{}', Error Info: '{}'";
    private static final String READ_ONLY_ALLOW_DELETE ="index.blocks.read_only_allow_delete";
    private static final String INDEX_REFRESH_INTERVAL ="index.refresh_interval";
    private static final String REFRESH_INTERVAL ="refresh_interval";
    private static final String NA ="N/A";
    private static final String REFEREDTYPE_COPIED="\"referredType\":\"Copied\"";


    /**
     * Can run only once from DEINITIALIZED; any other state throws IllegalStateException. The
     * state becomes INITIALIZED before the connection managers are built, so if building one
     * fails, a later call is rejected rather than retried.
     */
    @Override
	public void initialize(
            IndexCommunicationConfiguration configuration,
            ElasticConnectionManager dataNodeConnectionManager,
            ElasticConnectionManager metaNodeConnectionManager)
            throws DataStoreException {
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0l;
        if (indexerState == IndexerState.DEINITIALIZED) {
            this.communicatorConfiguration = configuration;
            indexerState = IndexerState.INITIALIZED;

            // Own managers are created only when both arguments are null. If just one is supplied,
            // both are taken as given, so the other field stays null.
            if (dataNodeConnectionManager == null && metaNodeConnectionManager == null) {
                esDataNodeConnectionmanager = new ElasticConnectionManager(ElasticConnectionManager.ElasticNodeType.DATA);
                esDataNodeConnectionmanager.initialize(configuration);

                esMetaNodeConnectionmanager = new ElasticConnectionManager(ElasticConnectionManager.ElasticNodeType.META);
                esMetaNodeConnectionmanager.initialize(configuration);
            } else {
                esDataNodeConnectionmanager = dataNodeConnectionManager;
                esMetaNodeConnectionmanager = metaNodeConnectionManager;
            }

            // The permit count comes straight from configuration and caps how many unique-count
            // queries run at once. Zero permits would make every acquire wait forever.
            maxParallelUniqueCountQueries = new Semaphore(communicatorConfiguration.genericConfig.parallelUniqueCountQueries);
            grossEndTime = System.currentTimeMillis();
            // The warning fires only when elapsed milliseconds are strictly above
            // logProcessTimeOut; for example, 500 ms against a limit of 500 logs no warning. The
            // debug line below is written in both cases.
            if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
                LOGGER.warn(PERFORMANCE_TIME_WARNLOG_WITHOUT_DETAILS, communicatorConfiguration.genericConfig.logProcessTimeOut, "initialize", (grossEndTime - grossStartTime));
            }
            LOGGER.debug(PERFORMANCE_TIME_LOG_WITHOUT_DETAILS, "initialize", (grossEndTime - grossStartTime));
        } else {
            LOGGER.error("Inconsistent State '{}' Found For Manager", indexerState);
            throw new IllegalStateException(new StringBuilder("Inconsistent State ").append(indexerState.name()).append(" Found for  Index Communicator").toString());
        }
    }

    /**
     * To find out the Elastic search health status. It uses the data node connection manager with a META connection.
     *
     * @return Status , which could be mapped to an Enumerator {@link ICLConstants.EsHealthStatus}
     *
     */
    @Override
	public String getEsHealthStatus() {
        ICLConstants.EsHealthStatus status = null;
        ElasticConnection connection = null;
        ElasticConnectionManager connectionManager = esDataNodeConnectionmanager;
        try {
            connection = getConnection(StorageType.META);
            status = connectionManager.getEsHealthStatus(connection.getClient());
        } finally {
            // Runs even when getConnection threw, so releaseConnection can receive a null
            // connection here.
            releaseConnection(connection, StorageType.META);
        }
        // A null status from the manager reports as RED, so the caller always gets a non-null enum
        // name.
        String result = ICLConstants.EsHealthStatus.RED.name();
        if (status != null) {
            result = status.name();
        }
        return result;
    }

    /**
     * To check whether any index in the cluster is in read_only_allow_delete mode
     *
     * @return true, if any index is in read_only_allow_delete mode else false
     *
     */
    @Override
	public boolean isIndexesAreReadOnly(){
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0l;
        boolean isAnyIndexReadOnly = false;
        ElasticConnection connection = null;
        ClusterStateRequestBuilder clusterState = null;
        try {
            connection = getConnection(StorageType.DATA);
            clusterState = connection.getClient().admin().cluster().prepareState();
            ClusterStateResponse response = clusterState.get();
            ImmutableOpenMap<String, IndexMetaData> indices = response.getState().getMetaData().getIndices();

            if (indices != null) {
                for (ObjectCursor<IndexMetaData> indicesElements : indices.values()) {
                    IndexMetaData indexMetaDataObj = indicesElements.value;
                    // Only indexes that carry the setting are checked. Boolean.parseBoolean treats
                    // anything other than "true" (ignoring case) as false. The loop stops at the
                    // first read-only index, so the result is true if any index is read-only.
                    if(indexMetaDataObj.getSettings().get(READ_ONLY_ALLOW_DELETE)!=null) {
                        isAnyIndexReadOnly = Boolean.parseBoolean(indexMetaDataObj.getSettings().get(READ_ONLY_ALLOW_DELETE));
                        if (isAnyIndexReadOnly) {
                            break;
                        }
                    }
                }
            }
            // Timing is logged only when the lookup succeeds; an exception skips straight to the
            // finally block.
            grossEndTime = System.currentTimeMillis();
            if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
                LOGGER.warn(PERFORMANCE_TIME_WARNLOG_WITHOUT_DETAILS, communicatorConfiguration.genericConfig.logProcessTimeOut, "isIndexesAreReadOnly", (grossEndTime - grossStartTime));
            } else {
                LOGGER.debug(PERFORMANCE_TIME_LOG_WITHOUT_DETAILS, "isIndexesAreReadOnly", (grossEndTime - grossStartTime));
            }
        }finally {
            releaseConnection(connection, StorageType.DATA);
        }
        return isAnyIndexReadOnly;
    }

    /**
     * Sets read_only_allow_delete to false on every index of the cluster
     *
     * @throws DataStoreException if the setting change of an index is not acknowledged
     *
     */
    @Override
	public void updateReadOnlyAllowDeleteOfIndexes() throws DataStoreException {
        // Every index in the cluster is updated, including ones that were never read-only.
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0l;
        ElasticConnection connection = null;
        ClusterStateRequestBuilder clusterState = null;
        AcknowledgedResponse response = null;
        try {
            connection = getConnection(StorageType.DATA);
            clusterState = connection.getClient().admin().cluster().prepareState();
            ClusterStateResponse stateResponse = clusterState.get();
            ImmutableOpenMap<String, IndexMetaData> indices = stateResponse.getState().getMetaData().getIndices();

            if (indices != null) {
                for (ObjectCursor<IndexMetaData> indicesElements : indices.values()) {
                    IndexMetaData indexMetaDataObj = indicesElements.value;
                    Index indexObj = indexMetaDataObj.getIndex();
                    String indexName=indexObj.getName();

                    UpdateSettingsRequestBuilder updateSettingsRequestBuilder = connection.getClient().admin().indices().prepareUpdateSettings(indexName);
                    // Each index is changed and acknowledged one at a time. The first index that
                    // is not acknowledged stops the loop with an exception, and indexes already
                    // updated keep the new value.
                    response = updateSettingsRequestBuilder.setSettings(Settings.builder().put(READ_ONLY_ALLOW_DELETE, "false")).get();

                    // This is logged before the acknowledgement is checked, so it can appear for
                    // an index whose change then fails.
                    LOGGER.debug("updateReadOnlyAllowDeleteOfIndexes(),Index : {} is changed to normal mode ",indexName);

                    if (!response.isAcknowledged()) {
                        LOGGER.error("Exception while changing index : {} read only setting",indexName);
                        throw new DataStoreException("Error in : updateReadOnlyAllowDeleteOfIndexes while changing read only mode of index "+indexName);
                    }
                }
            }
            grossEndTime = System.currentTimeMillis();
            if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
                LOGGER.warn(PERFORMANCE_TIME_WARNLOG_WITHOUT_DETAILS, communicatorConfiguration.genericConfig.logProcessTimeOut, "updateReadOnlyAllowDeleteOfIndexes", (grossEndTime - grossStartTime));
            } else {
                LOGGER.debug(PERFORMANCE_TIME_LOG_WITHOUT_DETAILS, "updateReadOnlyAllowDeleteOfIndexes", (grossEndTime - grossStartTime));
            }
        }finally {
            releaseConnection(connection, StorageType.DATA);
        }
    }

    @Override
	public void deInitialize() {
    	// In any other state this only logs; it neither throws nor changes indexerState.
    	if (indexerState == IndexerState.INITIALIZED) {
			esDataNodeConnectionmanager.deInitialize();
			esMetaNodeConnectionmanager.deInitialize();
    	} else {
			LOGGER.error("Inconsistent State '{}' Found For Manager", indexerState);
    	}
    }

    /**
     * Returns false when the index already exists and forceful creation is off. When it is on, the
     * index is deleted and created again. Failures in that second attempt, including a repeat
     * ResourceAlreadyExistsException, go to the caller.
     */
    @Override
	public boolean createIndex(IndexConfigurationInformation configurationInformation, boolean isForcefulIndexCreation) throws DataStoreException {
        boolean indexStatus = false;
        validateNullForIndexConfigurationInformation(configurationInformation, "Index Schema can't be null");
        validateNullOrEmptyString(configurationInformation.getStorageInfo().getStorageId(), "Index Name can't be null or empty");
        LOGGER.info("Executing create index request. Name:'{}'", configurationInformation.getStorageInfo().getStorageId());
        try{
            createIndex(configurationInformation);
            indexStatus = true;
        }catch (ResourceAlreadyExistsException e){
            LOGGER.error("createIndex: catch(ResourceAlreadyExistsException): Index Already Exists. Index:'{}', exception : ", configurationInformation.getStorageInfo().getStorageId(), e);
            indexStatus = false;
            if (isForcefulIndexCreation) {
                LOGGER.debug("createIndex: catch(ResourceAlreadyExistsException): Index Exists. Deleting Index:'{}'", configurationInformation.getStorageInfo().getStorageId());
                deleteIndex(configurationInformation.getStorageInfo());
                LOGGER.debug("createIndex: catch(ResourceAlreadyExistsException): Again trying to create Index. Index Name:'{}'", configurationInformation.getStorageInfo().getStorageId());
                createIndex(configurationInformation);
                indexStatus = true;
            }
        }
        return indexStatus;
    }

    /**
     * Changes the caller's configuration: for a non-system index, the internal column is added to
     * its data schema list. Only timeouts and IOExceptions are wrapped in DataStoreException.
     * Other exceptions, such as ResourceAlreadyExistsException, pass through unwrapped, and the
     * public createIndex relies on that.
     */
    private void createIndex(IndexConfigurationInformation configurationInformation) throws DataStoreException {
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0l;
        ElasticConnection connection = null;
        CreateIndexRequestBuilder createIndexRequestBuilder = null;
        // "true" lets unmapped fields be added to the mapping; "strict" makes indexing a document
        // with an unknown field fail.
        String dynamicAllowedValue = String.valueOf(true);
        if (!configurationInformation.isDynamicMappingRequired()) {
            dynamicAllowedValue = "strict";
        }
        // Becomes ignore_above on each text column's keyword subfield. Longer strings are not
        // indexed in that subfield, and system indexes use their own limit.
        int ignoreAbove = communicatorConfiguration.genericConfig.ignoreAboveDataSetIndex;

        //Allow Higher Size in system Index
        if (configurationInformation.isSystemIndex()) {
            ignoreAbove = communicatorConfiguration.genericConfig.ignoreAboveSystemIndex;
        } else {
            //Adding Internal Column into DataSchema for Non SystemIndex If Not Exist
            if (!validateIfColumnExist(configurationInformation.getDataSchema())) {
                IndexColumnInfo indexColumnInfo = new IndexColumnInfo();
                indexColumnInfo.setColumnId("sys_ds_active_data_id_c57d41f7");
                indexColumnInfo.setDataType(ICLConstants.ESDataType.LONG);
                configurationInformation.getDataSchema().add(indexColumnInfo);
            }
        }
        LOGGER.info("Executing create index request. Name:'{}'", configurationInformation.getStorageInfo().getStorageId());
        StorageInformation storageInfo = configurationInformation.getStorageInfo();
        try {
            connection = getConnection(storageInfo.getStorageType());
            createIndexRequestBuilder = connection.getClient().admin().indices().prepareCreate(configurationInformation.getStorageInfo().getStorageId())
                    .setSettings(getCustomIndexSettings(configurationInformation));

            // The mapping type name is the storage id itself, and the same id is passed to
            // addMapping below; the two must match. _size is always enabled.
            XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().startObject()
                    .startObject(configurationInformation.getStorageInfo().getStorageId())
                    .startObject("_source").field("enabled", configurationInformation.isSourceEnabled()).endObject()
                    .startObject("_size").field("enabled", true).endObject()
                    .field("dynamic", dynamicAllowedValue)
                    .startObject("properties");

            for (IndexColumnInfo attribute : configurationInformation.getDataSchema()) {
                String type = attribute.getDataType();
                if (!attribute.isIndexAllowed()) {
                    // An "object" type cannot take "index": false, so it is disabled with
                    // "enabled": false instead. The check is case-sensitive, unlike the type
                    // checks below.
                    if(attribute.getDataType().equals("object")){
                        mappingBuilder.startObject(attribute.getColumnId())
                                .field("type", type).field("enabled", Boolean.FALSE).endObject();
                    }else{
                        mappingBuilder.startObject(attribute.getColumnId())
                                .field("type", type).field("index", Boolean.FALSE).endObject();
                    }
                    if (LOGGER.isInfoEnabled())
                        LOGGER.info("Column Not Allowed To be Indexed : '{}', IndexName : '{}'", attribute, configurationInformation.getStorageInfo().getStorageId());
                } else {
                    // A text column gets a keyword subfield for exact matching. Without an
                    // explicit analyzer it uses "keyword", so the whole value is indexed as a
                    // single token.
                    if (type.equalsIgnoreCase("text")) {
                        mappingBuilder.startObject(attribute.getColumnId())
                                .field("type", type);
                        mappingBuilder.field("index", attribute.getIndexAnalyzed());
                        if (attribute.getAnalyzer() != null) {
                            mappingBuilder.field("analyzer", attribute.getAnalyzer());
                        } else {
                            mappingBuilder.field("analyzer", "keyword");
                        }
                        mappingBuilder.startObject("fields")
                                .startObject("keyword")
                                .field("type", "keyword")
                                .field("ignore_above", ignoreAbove)
                                .field("index", Boolean.TRUE)
                                .endObject()
                                .endObject();
                        mappingBuilder.endObject();
                    } else if (type.equalsIgnoreCase("geo_shape")) {
                        mappingBuilder.startObject(attribute.getColumnId())
                                .field("type", type);
                        // Applies only when the storage info asks for it; otherwise a malformed
                        // shape makes the whole document fail to index.
                        if (storageInfo.isToIgnoreMalformedGeoShape()) {
                            mappingBuilder.field("ignore_malformed", true);
                        }
                        mappingBuilder.endObject();
                    } else {
                        mappingBuilder.startObject(attribute.getColumnId())
                                .field("type", type)
                                .endObject();
                    }
                }
            }
            // These close, in order, "properties", the type object and the root object; dropping
            // one makes the JSON unbalanced.
            mappingBuilder.endObject()
                    .endObject()
                    .endObject();
            createIndexRequestBuilder.addMapping(configurationInformation.getStorageInfo().getStorageId(), mappingBuilder);
            // Execute request and wait up to the configured timeout
            createIndexRequestBuilder.execute().actionGet(communicatorConfiguration.genericConfig.esCreateIndexCallTimeout);
            grossEndTime = System.currentTimeMillis();
            if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
                LOGGER.warn(PERFORMANCE_TIME_WARNLOG, communicatorConfiguration.genericConfig.logProcessTimeOut, "createIndex", (grossEndTime - grossStartTime), storageInfo.getDsid(), storageInfo.getExplorationId(), storageInfo.getStorageId(), NA);
            } else {
                LOGGER.debug(PERFORMANCE_TIME_LOG, "createIndex", (grossEndTime - grossStartTime), storageInfo.getDsid(), storageInfo.getExplorationId(), storageInfo.getStorageId(), NA);
            }
        } catch (ElasticsearchTimeoutException ex) {
            LOGGER.error("Timeout Exception occured in createIndexRequest index name : '{}', Exception : ", configurationInformation.getStorageInfo().getStorageId(), ex);
            throw new DataStoreException(ex);
        } catch (IOException ex) {
            LOGGER.error("Exception occured in createIndexRequest index name : '{}', Exception : ", configurationInformation.getStorageInfo().getStorageId(), ex);
            throw new DataStoreException(ex);
        } finally {
            releaseConnection(connection, storageInfo.getStorageType());
        }
    }

    /**
     * Looks for the internal column by exact id. Every column id in the list must be non-null,
     * since equals is called on it.
     */
    private boolean validateIfColumnExist(List<IndexColumnInfo> indexColumnInfoList) {
        boolean ifColumnExist = false;
        if (indexColumnInfoList != null) {
            for (IndexColumnInfo columnInfo : indexColumnInfoList) {
                if (columnInfo.getColumnId().equals("sys_ds_active_data_id_c57d41f7")) {
                    ifColumnExist = true;
                    break;
                }
            }
        }
        return ifColumnExist;
    }

    /**
     * Returns false when the delete is not acknowledged. A timeout becomes DataStoreException, and
     * other client exceptions reach the caller unwrapped. The connection is always released, and
     * its type follows the storage type.
     */
    @Override
	public boolean deleteIndex(StorageInformation storageInfo) throws DataStoreException {
        boolean retVal = false;
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0l;
        ElasticConnection connection = null;
        DeleteIndexRequestBuilder delIdx = null;
        try {
            connection = getConnection(storageInfo.getStorageType());
            delIdx = connection.getClient().admin().indices().prepareDelete(storageInfo.getStorageId());
            try {
                // Waits at most esDeleteIndexCallTimeout; the cluster may still complete the
                // delete after the wait ends.
                AcknowledgedResponse response = delIdx.execute().actionGet(communicatorConfiguration.genericConfig.esDeleteIndexCallTimeout);

                if (response.isAcknowledged()) {
                    LOGGER.debug("Index exist. Delete Successful. IndexName:'{}'", storageInfo.getStorageId());
                    retVal = true;
                } else {
                    LOGGER.warn("Index exist. Delete Failed. IndexName:'{}'", storageInfo.getStorageId());
                }
            } catch (ElasticsearchTimeoutException timeoutException) {
                LOGGER.error("Timeout occured in deleting index, indexId: '{}', Exception: ", storageInfo.getStorageId(), timeoutException);
                throw new DataStoreException(timeoutException);
            }

            grossEndTime = System.currentTimeMillis();
            if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
                LOGGER.warn(PERFORMANCE_TIME_WARNLOG, communicatorConfiguration.genericConfig.logProcessTimeOut, "deleteIndex", (grossEndTime - grossStartTime), storageInfo.getDsid(), storageInfo.getExplorationId(), storageInfo.getStorageId(), NA);
            } else {
                LOGGER.debug(PERFORMANCE_TIME_LOG, "deleteIndex", (grossEndTime - grossStartTime), storageInfo.getDsid(), storageInfo.getExplorationId(), storageInfo.getStorageId(), NA);
            }
        } finally {
            releaseConnection(connection, storageInfo.getStorageType());
        }
        return retVal;
    }

}
