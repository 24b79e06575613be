/*
 * Implements the index communicator on an Elasticsearch transport client. It creates, maps,
 * deletes and inspects indices, writes records in bulk requests of chunkSize documents, deletes by
 * id or by query, and runs searches, scrolls, counts and aggregations; it also manages file-system
 * snapshot repositories. Remote calls borrow an ElasticConnection from one of two connection
 * managers chosen by storage type and return it in a finally block. For DATA storage, writes add
 * system columns and map property ids to storage column ids, while reads add a dataset filter to
 * the query and map stored columns back to property ids. initialize must run first, since it sets
 * the configuration, both managers and the semaphore that caps parallel unique-count aggregations.
 */
package com.dorvitra.index.provider.es;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.ColumnInfo;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.FilterQuery;
import com.dorvitra.datastorequery.queries.FilterQueryObject;
import com.dorvitra.datastorequery.queries.OuterFilterObject;
import com.dorvitra.datastorequery.queries.transformation.AggregationTransform;
import com.dorvitra.datastorequery.queries.transformation.Dimension;
import com.dorvitra.datastorequery.queries.transformation.Measure;
import com.dorvitra.datastorequery.queries.transformation.ReductionAlgorithm;
import com.dorvitra.index.common.DataSetInsertOtherInfo;
import com.dorvitra.index.common.ElasticSearchIndexCommunicatorConfiguration;
import com.dorvitra.index.common.ElasticSearchIndexCommunicatorConfiguration.Analyzer;
import com.dorvitra.index.common.ElasticSearchIndexCommunicatorConfiguration.CustomFilter;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.ICLConstants.IndexerStore;
import com.dorvitra.index.common.IndexColumnInfo;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.IndexConfigurationInformation;
import com.dorvitra.index.common.IndexStatusInfo;
import com.dorvitra.index.common.RecordIngestResponse;
import com.dorvitra.index.common.SnapshotStatusInfo;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.index.common.StorageVersionConflictEngineException;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.exception.InvalidDataException;
import com.dorvitra.index.interfaces.IndexCommunicator;
import com.dorvitra.platformsdk.businesstypes.DSTDetails;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.platformsdk.utilities.DateTimeHelper;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;

import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.fasterxml.jackson.core.JsonProcessingException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Semaphore;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.ElasticsearchTimeoutException;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequestBuilder;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.status.SnapshotShardsStats;
import org.elasticsearch.action.admin.cluster.snapshots.status.SnapshotStatus;
import org.elasticsearch.action.admin.cluster.snapshots.status.SnapshotsStatusRequest;
import org.elasticsearch.action.admin.cluster.snapshots.status.SnapshotsStatusResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequestBuilder;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.forcemerge.ForceMergeResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequestBuilder;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;
import org.elasticsearch.index.reindex.UpdateByQueryAction;
import org.elasticsearch.index.reindex.UpdateByQueryRequestBuilder;
import org.elasticsearch.repositories.fs.FsRepository;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.metrics.InternalCardinality;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the implementation of Elastic Search Index Communicator. Responsible for all communication with Elastic
 * Search.
 */
public class ElasticSearchIndexCommunicator implements IndexCommunicator {

    /**
     * Lifecycle guard for the communicator: initialize accepts only DEINITIALIZED and moves to
     * INITIALIZED, and deInitialize accepts only INITIALIZED and moves back to DEINITIALIZED.
     */
    private enum IndexerState {
        DEINITIALIZED, INITIALIZING, INITIALIZED, DEINITIALIZING
    }

    /** LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearchIndexCommunicator.class);

    /**
     * Limits how many queries with unique count measures run in parallel.
     */
    private Semaphore maxParallelUniqueCountQueries = null;
    /**
     * Connection manager for data node operations
     */
    private ElasticConnectionManager esDataNodeConnectionmanager = null;
    /**
     * Connection manager for meta operations
     */
    private ElasticConnectionManager esMetaNodeConnectionmanager = null;
    /**
     * Communicator configuration parameters.
     */
    private IndexCommunicationConfiguration communicatorConfiguration = null;
    /**
     * Starts as DEINITIALIZED, so a newly built communicator accepts one initialize call, and
     * another one only after deInitialize.
     */
    private IndexerState indexerState = IndexerState.DEINITIALIZED;

    // Metric Constants

    private static final String PERFORMANCE_TIME_WARNLOG_WITHOUT_DETAILS = "PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}";
    /**
     * The timing templates come in two pairs. The WITHOUT_DETAILS pair takes the limit, the method
     * name and the elapsed milliseconds. The detailed pair also takes dsId, explorationId, index
     * id and a record count, and callers pass NA when no count applies. Each warn template is used
     * when the elapsed time exceeds logProcessTimeOut, and its debug partner otherwise.
     */
    private static final String PERFORMANCE_TIME_LOG_WITHOUT_DETAILS = "PERFORMANCE: Execution Time in method:{},Total time taken:{}";
    private static final String PERFORMANCE_TIME_WARNLOG = "PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}";
    private static final String PERFORMANCE_TIME_LOG = "PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}";
    private static final String DOCUMENT_UPLOAD_ERROR_LOG = "Error while uploading documents in Storage Id: '{}', DsId: '{}', Error Info: '{}'";
    private static final String GETSEARCHEDOBJECTS_QUERY_NULL_LOG = "getSearchedObjects: Query object is null for Storage Id:'{}', DS Id:'{}'";
    private static final String GETSEARCHEDOBJECTS_TIME_LOG = "getSearchedObjects: Storage Id: '{}', DS ID: '{}', grossTime : '{}' netTime : '{}'";
    private static final String SEARCHRESPONSENULL_LOG = "Serch Response Found To Be Null";

    // Message Constants

    private static final String DOC_UPLOAD_IN_INDEX_EXCEPTION_MSG = "Error while uploading documents in Storage Id: ";
    /**
     * Ingestion failure messages are built as DOC_UPLOAD_IN_INDEX_EXCEPTION_MSG + storage id +
     * DOCUMENT_UPLOAD_EXCEPTION_INFO + detail, for example "... Storage Id: idx1, Error Info:
     * maximum retry attempts reached".
     */
    private static final String DOCUMENT_UPLOAD_EXCEPTION_INFO = ", Error Info: ";
    private static final String NULL_DATA_EXCEPTION_MSG = "data can't be null";
    private static final String ERROR_WHILE_UPDATING_DOCUMENTS_IN_STORAGE_ID_DS_ID_ERROR_INFO = "Error while updating documents in Storage Id: '{}', DS Id '{}', Error Info: '{}'";
    /**
     * Index setting key that isIndexesAreReadOnly reads and updateReadOnlyAllowDeleteOfIndexes
     * sets to "false" on every index.
     */
    private static final String READ_ONLY_ALLOW_DELETE ="index.blocks.read_only_allow_delete";
    private static final String INDEX_REFRESH_INTERVAL ="index.refresh_interval";
    private static final String REFRESH_INTERVAL ="refresh_interval";
    private static final String NA ="N/A";
    /**
     * Same text that getAllCustomColumn searches for, written inline there, inside a property's
     * custom column model.
     */
    private static final String REFEREDTYPE_COPIED="\"referredType\":\"Copied\"";


    /**
     * Runs only from DEINITIALIZED, so again only after deInitialize; any other state throws
     * IllegalStateException. The state becomes INITIALIZED before the connection managers are
     * built, so if building one fails, a later call is rejected rather than retried.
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

            // New managers are built and initialized from the configuration only when both
            // arguments are null. In every other case both arguments are stored as given, so a
            // caller that supplies one manager must supply the other as well.
            if (dataNodeConnectionManager == null && metaNodeConnectionManager == null) {
                esDataNodeConnectionmanager = new ElasticConnectionManager(ElasticConnectionManager.ElasticNodeType.DATA);
                esDataNodeConnectionmanager.initialize(configuration);

                esMetaNodeConnectionmanager = new ElasticConnectionManager(ElasticConnectionManager.ElasticNodeType.META);
                esMetaNodeConnectionmanager.initialize(configuration);
            } else {
                esDataNodeConnectionmanager = dataNodeConnectionManager;
                esMetaNodeConnectionmanager = metaNodeConnectionManager;
            }

            // The permit count comes from parallelUniqueCountQueries. getAggregatedDataCI,
            // getCompositeAggregatedData and getUniqueCountForDimentionColumn each hold one permit
            // while a unique-count query runs. With 4 permits, a fifth such query blocks until one
            // of the four releases its permit.
            maxParallelUniqueCountQueries = new Semaphore(communicatorConfiguration.genericConfig.parallelUniqueCountQueries);
            grossEndTime = System.currentTimeMillis();
            // Elapsed milliseconds are compared with logProcessTimeOut. Unlike the other methods,
            // this one writes the debug timing line as well as the warning, not instead of it.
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
            // Health is asked of the data node manager, but through a connection borrowed from the
            // META manager. The connection goes back to the META manager in the finally block.
            status = connectionManager.getEsHealthStatus(connection.getClient());
        } finally {
            releaseConnection(connection, StorageType.META);
        }
        // A null status from the manager is returned as RED, so an unknown health is never
        // reported as better than the worst state.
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
            // Reads the whole cluster state and walks the metadata of every index in it.
            clusterState = connection.getClient().admin().cluster().prepareState();
            ClusterStateResponse response = clusterState.get();
            ImmutableOpenMap<String, IndexMetaData> indices = response.getState().getMetaData().getIndices();

            if (indices != null) {
                for (ObjectCursor<IndexMetaData> indicesElements : indices.values()) {
                    IndexMetaData indexMetaDataObj = indicesElements.value;
                    // An index without the setting is skipped. The scan stops at the first index
                    // whose value parses as true. Boolean.parseBoolean accepts only "true",
                    // ignoring case, so a value such as "yes" counts as not read-only.
                    if(indexMetaDataObj.getSettings().get(READ_ONLY_ALLOW_DELETE)!=null) {
                        isAnyIndexReadOnly = Boolean.parseBoolean(indexMetaDataObj.getSettings().get(READ_ONLY_ALLOW_DELETE));
                        if (isAnyIndexReadOnly) {
                            break;
                        }
                    }
                }
            }
            // Timing is logged only when the state call succeeds. An exception skips the log but
            // still returns the connection in the finally block.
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
                // Each index gets its own update-settings request. If one index is not
                // acknowledged the method throws, but the indices handled before it keep the new
                // "false" value.
                for (ObjectCursor<IndexMetaData> indicesElements : indices.values()) {
                    IndexMetaData indexMetaDataObj = indicesElements.value;
                    Index indexObj = indexMetaDataObj.getIndex();
                    String indexName=indexObj.getName();

                    UpdateSettingsRequestBuilder updateSettingsRequestBuilder = connection.getClient().admin().indices().prepareUpdateSettings(indexName);
                    // get() blocks with no explicit timeout, unlike most calls here, which pass a
                    // configured timeout to actionGet.
                    response = updateSettingsRequestBuilder.setSettings(Settings.builder().put(READ_ONLY_ALLOW_DELETE, "false")).get();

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

    /**
     * Closes both connection managers and returns to DEINITIALIZED, after which initialize may run
     * again. In any other state it only logs the inconsistency and changes nothing.
     */
    @Override
	public void deInitialize() {
    	if (indexerState == IndexerState.INITIALIZED) {
			// The data manager is closed first. If its deInitialize throws, the meta manager is
			// not closed and the state stays INITIALIZED.
			esDataNodeConnectionmanager.deInitialize();
			esMetaNodeConnectionmanager.deInitialize();
			indexerState = IndexerState.DEINITIALIZED;
    	} else {
			LOGGER.error("Inconsistent State '{}' Found For Manager", indexerState);
    	}
    }

    /**
     * Returns true when the index was created. If the index already exists it returns false,
     * unless isForcefulIndexCreation is set; then the old index is deleted and creation is tried
     * once more. Any exception from that second attempt propagates to the caller.
     */
    @Override
	public boolean createIndex(IndexConfigurationInformation configurationInformation, boolean isForcefulIndexCreation) throws DataStoreException {
        boolean indexStatus = false;
        // Rejects a null configuration or a null data schema, then a null or empty storage id,
        // each with IllegalArgumentException, before any connection is taken.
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
                // The boolean from deleteIndex is not checked. If the index still exists, the
                // second createIndex throws ResourceAlreadyExistsException, which is not caught
                // here.
                deleteIndex(configurationInformation.getStorageInfo());
                LOGGER.debug("createIndex: catch(ResourceAlreadyExistsException): Again trying to create Index. Index Name:'{}'", configurationInformation.getStorageInfo().getStorageId());
                createIndex(configurationInformation);
                indexStatus = true;
            }
        }
        return indexStatus;
    }

    private void createIndex(IndexConfigurationInformation configurationInformation) throws DataStoreException {
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0l;
        ElasticConnection connection = null;
        CreateIndexRequestBuilder createIndexRequestBuilder = null;
        // The mapping's "dynamic" value is "true" when dynamic mapping is required and "strict"
        // otherwise. With "strict", Elasticsearch rejects any document that carries a field
        // missing from the mapping.
        String dynamicAllowedValue = String.valueOf(true);
        if (!configurationInformation.isDynamicMappingRequired()) {
            dynamicAllowedValue = "strict";
        }
        // Keyword sub-fields skip indexing values longer than ignoreAbove characters. System
        // indices use the separate ignoreAboveSystemIndex value.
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
            // The connection, and so the node manager, follows the storage type, so META indices
            // are created through the meta manager.
            connection = getConnection(storageInfo.getStorageType());
            // The settings carry shard and replica counts, refresh interval, result window, field
            // limit and any configured analyzers; see getCustomIndexSettings.
            createIndexRequestBuilder = connection.getClient().admin().indices().prepareCreate(configurationInformation.getStorageInfo().getStorageId())
                    .setSettings(getCustomIndexSettings(configurationInformation));

            // Mapping layout: { storageId: { _source:{enabled}, _size:{enabled:true}, dynamic,
            // properties:{...} } }. The mapping type name equals the index name, which matches the
            // index/type pair used by prepareIndex, prepareUpdate and prepareDelete.
            XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().startObject()
                    .startObject(configurationInformation.getStorageInfo().getStorageId())
                    .startObject("_source").field("enabled", configurationInformation.isSourceEnabled()).endObject()
                    .startObject("_size").field("enabled", true).endObject()
                    .field("dynamic", dynamicAllowedValue)
                    .startObject("properties");

            for (IndexColumnInfo attribute : configurationInformation.getDataSchema()) {
                String type = attribute.getDataType();
                if (!attribute.isIndexAllowed()) {
                    // A non-indexed object column gets enabled:false, because object fields take
                    // no "index" parameter. Every other non-indexed column gets index:false, which
                    // keeps the value in _source but makes it unsearchable.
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
                    // Text columns use the keyword analyzer unless the column names one, so by
                    // default the whole value is one token. A "keyword" sub-field, bounded by
                    // ignoreAbove, supports exact matching and aggregation.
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
                        // For geo_shape columns, ignore_malformed is set when the storage asks for
                        // it; a bad shape is then left out of the index instead of failing the
                        // whole document.
                        mappingBuilder.startObject(attribute.getColumnId())
                                .field("type", type);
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
            // The three endObject calls close, in order, properties, the type object and the root
            // object.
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
            // IOException can only come from building the settings or mapping JSON.
            LOGGER.error("Exception occured in createIndexRequest index name : '{}', Exception : ", configurationInformation.getStorageInfo().getStorageId(), ex);
            throw new DataStoreException(ex);
        } finally {
            releaseConnection(connection, storageInfo.getStorageType());
        }
    }

    /**
     * True when any column id equals "sys_ds_active_data_id_c57d41f7"; a null list counts as not
     * containing it. Ids are compared with equals on the column's own id, so a column with a null
     * id throws NullPointerException.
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
     * Deletes the index named by the storage id and returns true only when the cluster
     * acknowledges the delete. A timeout becomes DataStoreException. Other client exceptions, for
     * example for an index that does not exist, propagate unchanged.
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


    /**
     * Checks the index by storage id through the manager for its storage type. A timeout is
     * wrapped in DataStoreException.
     */
    @Override
    public boolean isExist(StorageInformation storageInformation) throws DataStoreException {
        long grossStartTime = 0;
        long grossEndTime = 0;

        boolean retVal = false;
        ElasticConnection connection = null;
        IndicesExistsResponse indicesExistsResponse = null;

        try {
            connection = getConnection(storageInformation.getStorageType());
            // The timer starts after the connection is acquired, so waiting for a pooled
            // connection is not part of the logged time.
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
            releaseConnection(connection, storageInformation.getStorageType());
        }

        return retVal;
    }

    /**
     * Writes each record as a CREATE and sends a bulk request every chunkSize records, then a
     * final one for the remainder. Only a timed-out bulk is retried, up to maxIngestReryAttempts
     * attempts. A record whose id already exists fails with CONFLICT. analyzeIngestResponse
     * gathers those ids, and getRecordsToBeUpdated returns the matching records so the caller can
     * update them. For DATA storage every record is first enriched with system columns and its
     * keys are mapped to storage column ids.
     */
    @Override
    public RecordIngestResponse ingestRecords(StorageInformation storageInformation, List<Map<String, Object>> data)
            throws DataStoreException {
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0;
        int numberOfRecordsInBatch = 0;
        // Read from chunkSize; the batch is flushed once the count reaches it.
        int maxRecordsInEachBatch = 0;
        IndexRequestBuilder indexBuilder = null;
        BulkRequestBuilder bulkRequestBuilder = null;
        ElasticConnection connection = null;
        String primaryKey = null;
        String updatedPrimaryKeyValue = null;
        // Collects, across all batches, the document ids that failed because they already exist.
        List<String> existingRecordIds = new ArrayList<>();
        XContentBuilder builder;
        BulkResponse response = null;
        boolean isColumnDropped = false;
        boolean isRecordInserted = false;

        validateNullOrEmptyString(storageInformation.getStorageId(), "Storage Id can't be null");
        // An empty list is allowed; it sends no request and returns a response with zero new
        // records.
        if (data == null) {
            throw new IllegalArgumentException("data can't be null");
        }

        LOGGER.debug("Preparing index data upload. Storage Id :'{}', DS id: '{}', Total Docs For Indexing:'{}'",
                storageInformation.getStorageId(), storageInformation.getDsid(), data.size());

        try {
            connection = getConnection(storageInformation.getStorageType());
            bulkRequestBuilder = connection.getClient().prepareBulk();
            // RefreshPolicy.NONE means the documents become searchable only at the next refresh.
            // When refreshAtInsert is set, the finally block forces one after any batch has been
            // sent.
            bulkRequestBuilder.setRefreshPolicy(WriteRequest.RefreshPolicy.NONE);
            maxRecordsInEachBatch = communicatorConfiguration.genericConfig.chunkSize;
            // For non-DATA storage, the value under this row id key, turned into a string, becomes
            // the document id; a record without it throws NullPointerException.
            primaryKey = storageInformation.getRowId();

            Set<String> droppedColumns = new HashSet<String>();
            for (Map<String, Object> record : data) {
                if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                    // Changes the caller's map: dsid, active data id and, when configured,
                    // creation and operation columns are added. These keys then go through the
                    // same column mapping as the record's own keys.
                    updateDSTBasedRecordsForIngest(record, storageInformation);
                }

                builder = null;
                // Two records in one call with the same computed id both become CREATEs. The
                // second fails with a conflict and is reported back as an existing record.
                updatedPrimaryKeyValue = getRecordKey(storageInformation, primaryKey, record);
                // Index name and type name are both the storage id, as in the mapping built by
                // createIndex.
                indexBuilder = connection.getClient().prepareIndex(storageInformation.getStorageId(),
                        storageInformation.getStorageId(),
                        updatedPrimaryKeyValue);
                try {

                    builder = XContentFactory.contentBuilder(XContentType.JSON);
                    builder.startObject();
                    for (Map.Entry<String, Object> column : record.entrySet()) {
                        if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                            // Keys rejected by isColumnAllowedToInsert are skipped without a
                            // trace. Allowed keys with no storage column id are collected in
                            // droppedColumns and warned about once after the loop.
                            if (storageInformation.isColumnAllowedToInsert(column.getKey())) {
                                String storageColumnId = storageInformation.tryGetStorageColumnId(column.getKey());

                                if (storageColumnId != null) {
                                    // The field name is written first; ingestDSDataInBuilder then
                                    // writes exactly one value for it, either a scalar, an array
                                    // or null.
                                    builder.field(storageColumnId);
                                    Object value = column.getValue();
                                    ingestDSDataInBuilder(value, builder, storageColumnId, storageInformation);
                                } else {
                                    droppedColumns.add(column.getKey());
                                    isColumnDropped = true;
                                }
                            }
                        } else {
                            // Other storage types write keys and values as given, with no mapping
                            // or conversion.
                            builder.field(column.getKey());
                            Object value = column.getValue();
                            builder.value(value);
                        }
                    }

                    builder.endObject();
                    builder.close();
                    // The builder is complete here. builder is set to null below, so the finally
                    // block does not try to close the object a second time.
                    indexBuilder.setSource(builder);

                    // OpType.CREATE makes a document with an existing id fail with a conflict
                    // instead of overwriting it. This is how existing records are found.
                    indexBuilder.setOpType(DocWriteRequest.OpType.CREATE);
                    builder = null;

                    // Routing by dsid puts all documents of one dataset on the same shard. Update,
                    // delete, search and count apply the same routing when
                    // isToAddSpecificShardInformation is true, so they reach that shard.
                    if (storageInformation.isToAddSpecificShardInformation()) {
                        indexBuilder.setRouting(storageInformation.getDsid());
                    }

                    bulkRequestBuilder.add(indexBuilder);

                    numberOfRecordsInBatch++;
                } catch (IOException | InvalidDataException exception) {
                    LOGGER.error("Error occured while ingesting record {}, Exception: ", record, exception);
                    throw new DataStoreException(exception);
                } finally {
                    // builder is still set only when building this record failed part way. The
                    // open object is closed, an IOException from that is only logged, and the
                    // builder is released.
                    if (builder != null) {
                        try {
                            builder.endObject();
                        } catch (IOException e) {
                            LOGGER.debug("Error occured while closing, Exception: ", e);
                        }

                        builder.close();
                    }
                }

                // A bulk request carries chunkSize documents; with chunkSize 500 the first flush
                // happens on the 500th queued record. The counter is reset before sending.
                if (numberOfRecordsInBatch >= maxRecordsInEachBatch) {
                    numberOfRecordsInBatch = 0;
                    int retryAttempts = 0;
                    // Only timeouts are retried. NoNodeAvailableException fails at once. A
                    // DataStoreException from analyzeIngestResponse, raised for any failure other
                    // than a conflict, also leaves the loop and the method. With
                    // maxIngestReryAttempts 3, a batch is sent at most three times.
                    while (communicatorConfiguration.genericConfig.maxIngestReryAttempts > retryAttempts) {
                        try {
                            if (retryAttempts != 0) {
                                LOGGER.warn("Retrying the ingestion request, current retry attempt: '{}'", retryAttempts);
                            }

                            response = bulkRequestBuilder.execute()
                                    .actionGet(communicatorConfiguration.genericConfig.esIngestCallTimeout);

                            // Set before the response is analysed, so the refresh in the finally
                            // block still runs when analyzeIngestResponse throws for this batch.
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

                    // Reaching the attempt limit fails the call; batches already sent stay stored.
                    if (communicatorConfiguration.genericConfig.maxIngestReryAttempts <= retryAttempts) {
                        LOGGER.error(
                                "Dropping data as ingestion took maximum retry attempts : '{}' , storageInfomration: '{}' ",
                                communicatorConfiguration.genericConfig.maxIngestReryAttempts,
                                Serialize_JSON.getJSONStringForLogging(storageInformation));
                        throw new DataStoreException(DOC_UPLOAD_IN_INDEX_EXCEPTION_MSG + storageInformation.getStorageId()
                                + DOCUMENT_UPLOAD_EXCEPTION_INFO + "maximum retry attempts reached");
                    }

                    // A fresh builder is needed after every flush, because an executed builder
                    // still holds its actions and would resend them in the final batch.
                    bulkRequestBuilder = connection.getClient().prepareBulk();
                    bulkRequestBuilder.setRefreshPolicy(WriteRequest.RefreshPolicy.NONE);
                }

            }

            LOGGER.debug("Record iteration end in ingest Records method for dsId {}, size {} is {} ms.",
                    storageInformation.getDsid(), data.size(), System.currentTimeMillis() - grossStartTime);

            // Dropped keys are gathered over all records and warned about once per call, not once
            // per record.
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

            // The remainder left after the last full batch is sent here; an empty data list sends
            // nothing and skips the refresh.
            if (bulkRequestBuilder.numberOfActions() > 0) {
                int retryAttempts = 0;
                while (communicatorConfiguration.genericConfig.maxIngestReryAttempts > retryAttempts) {
                    try {
                        if (retryAttempts != 0) {
                            LOGGER.warn("Retrying the ingestion request, current retry attempt: '{}'", retryAttempts);
                        }

                        // Same retry rules as the batch loop, except that the give-up check is
                        // inside the timeout catch below.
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
                        // Unlike the batch loop, the give-up for the final batch happens inside
                        // the catch, on the last failed attempt, and fails the call.
                        if (communicatorConfiguration.genericConfig.maxIngestReryAttempts <= retryAttempts) {
                            LOGGER.error(
                                    "Dropping data as ingestion took maximum retry "
                                            + "attempts : '{}' , storageInfomration: '{}' ",
                                    communicatorConfiguration.genericConfig.maxIngestReryAttempts,
                                    Serialize_JSON.getJSONStringForLogging(storageInformation));
                            throw new DataStoreException(DOC_UPLOAD_IN_INDEX_EXCEPTION_MSG + storageInformation.getStorageId()
                                    + DOCUMENT_UPLOAD_EXCEPTION_INFO + "maximum retry attempts reached");
                        }
                    } catch (NoNodeAvailableException ex) {
                        LOGGER.error("An Internal Error Ocurred. Error code: KLESD_1001., "
                                + "storageInfomration: '{}': ",
                                Serialize_JSON.getJSONStringForLogging(storageInformation), ex);
                        throw new DataStoreException("An Internal Error Ocurred. Error code: KLESD_1001 .",
                                "DS_STO_105");

                    }
                }

                // numberOfActions still reports the size of the final batch, because this builder
                // is not replaced after it is sent.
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

            // The refresh runs after the connection is released; refreshStorageIndex borrows its
            // own. It also runs when an exception is leaving the method, as long as at least one
            // bulk was executed.
            if (isRecordInserted && communicatorConfiguration.genericConfig.refreshAtInsert) {
                refreshStorageIndex(storageInformation);
            }
        }

        // Example: with 10 records where 3 ids already existed, the response has newRecordsCount 7
        // and those 3 records, prepared for an update.
        return getRecordsToBeUpdated(storageInformation, data, primaryKey, existingRecordIds);
    }

    /**
     * Makes recent writes searchable by refreshing the storage's index. A timeout, any failed
     * shard, or a REQUEST_TIMEOUT status is retried up to maxRefreshAttempts times. After the last
     * failed attempt it returns without throwing. A missing index ends the loop at once. Other
     * exceptions propagate to the caller.
     */
    private void refreshStorageIndex(StorageInformation storageInformation) {
        long startTime = System.currentTimeMillis();
        ElasticConnection connection = null;
        try {
            connection = getConnection(storageInformation.getStorageType());

            int retryAttempts = 0;
            while (communicatorConfiguration.genericConfig.maxRefreshAttempts > retryAttempts) {
                try {
                    if (retryAttempts != 0) {
                        LOGGER.warn("Retrying the Refresh request, current retry attempt: '{}'", retryAttempts);
                    }

                    RefreshResponse response = connection.getClient().admin().indices().prepareRefresh(
                            storageInformation.getStorageId()).execute().actionGet(
                            communicatorConfiguration.genericConfig.esRefreshCallTimeout);

                    RestStatus status = response.getStatus();
                    if (response.getFailedShards() > 0 || RestStatus.REQUEST_TIMEOUT == status) {
                        LOGGER.error("Failed in refresh, storageId {} & dsId {}, failedShard count {}, status {}",
                                storageInformation.getStorageId(),
                                storageInformation.getDsid(),
                                response.getFailedShards(),
                                status);
                        // Thrown only to be caught by the catch below, so a partial refresh counts
                        // as one more failed attempt.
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
        if (value instanceof List) {
            ingestListDataInBuilder(value, builder, storageColumnId, storageInformation);
        } else {
            Object valueToInsert = value;

            // The checks run in the order geo shape, geo point, date time, and only the first one
            // that applies converts the value. A null scalar is written as JSON null.
            if (storageInformation.isToUpdateGeoShapeSpecificData(storageColumnId)) {
                valueToInsert = validateAndUpdateValueForGeoShape(value);
            } else if (storageInformation.isToUpdateGeoPointSpecificData(storageColumnId)) {
                valueToInsert = updateValueForGeoPoint(value);
            } else if (storageInformation.isToUpdateDateTimeSpecificData(storageColumnId)) {
                valueToInsert = updateNegativeDataTimeValue(value);
            }
            builder.value(valueToInsert);
        }
    }

    /**
     * Writes the non-null converted values of a list as an array; writes null when no value is left.
     */
    private void ingestListDataInBuilder(Object value, XContentBuilder builder, String storageColumnId,
            StorageInformation storageInformation) throws InvalidDataException, IOException {
        // The value is known to be a List from the caller's instanceof check.
        List<Object> listVal = (List<Object>) value;
        boolean isArrayStarted = false;

        boolean isUpdateGeoSpecificData = storageInformation.isToUpdateGeoShapeSpecificData(storageColumnId);
        boolean isUpdateGeoPointData = storageInformation.isToUpdateGeoPointSpecificData(storageColumnId);
        boolean isUpdateDateTimeFamilyData = storageInformation.isToUpdateDateTimeSpecificData(storageColumnId);

        try {
            for (Object element : listVal) {
                Object valueToInsert = element;
                if (isUpdateGeoSpecificData) {
                    valueToInsert = validateAndUpdateValueForGeoShape(element);
                } else if (isUpdateGeoPointData) {
                    valueToInsert = updateValueForGeoPoint(element);
                } else if (isUpdateDateTimeFamilyData) {
                    valueToInsert = updateNegativeDataTimeValue(element);
                }

                // Null elements are skipped, and so are elements converted to null, such as blank
                // geo point strings. For a geo point column, [null, ""] writes null, while [null,
                // "1,2"] writes ["1,2"].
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
                builder.value((Object) null);
            }
        } catch (InvalidDataException exc) {
            // The open array is closed before rethrowing, so the caller's cleanup finds a builder
            // that is still well formed.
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
        if (value != null && !value.toString().isEmpty()) {
            // The value's text is parsed as JSON into a map; text that is not valid JSON makes
            // Serialize_JSON fail with its own exception.
            Map<String, Object> map = (Map<String, Object>) Serialize_JSON.getObject(value.toString(), HashMap.class);
            String typeStr = (String) map.get("type");
            if (typeStr != null && ("circle".equalsIgnoreCase(typeStr) || "polygon".equalsIgnoreCase(typeStr))) {
                // The radius must already be a Number after parsing. A radius given as the string
                // "10m" fails isDouble and the shape is rejected.
                if ("circle".equalsIgnoreCase(typeStr) && !isDouble(map.get("radius"))) {
                    throw new InvalidDataException(
                            new StringBuilder("Radius of geo shape circle is not valid. radius ")
                                    .append(map.get("radius")).toString());
                }
                // The parsed map replaces the original text, so the document holds a JSON object
                // rather than a quoted string.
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
                // The cast fails with ClassCastException for anything that is not a Number, which
                // yields false. Integer and Long values pass as well, not only Double.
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
        if (value != null && value.toString().trim().startsWith("{") && value.toString().trim().endsWith("}")) {
            Map<String, Object> tempMap =
                    (Map<String, Object>) Serialize_JSON.getObject(value.toString(), HashMap.class);
            // Missing keys are printed as "null": {"lat":1} becomes "1,null".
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

        // The value must be a Long; an Integer or String throws ClassCastException, which
        // ingestRecords does not catch. Zero and positive epochs are returned unchanged, and only
        // values below zero are converted to date-time text.
        if (value != null && ((Long) value) < 0) {
            valueToReturn = DateTimeHelper.convertEPOCHToISOSupportedDateTime(((Long) value));
        }

        return valueToReturn;
    }

    /**
     * Splits the incoming records by their computed document id. Ids that conflicted on CREATE
     * mark records to return for a later update; all other records are counted as new.
     */
    private RecordIngestResponse getRecordsToBeUpdated(StorageInformation storageInformation, List<Map<String, Object>> data, String primaryKey, List<String> existingRecordIds) {
        List<Map<String, Object>> existingRecords = new ArrayList<>();
        RecordIngestResponse ingestResponse = new RecordIngestResponse();
        LOGGER.debug("Entered getRecordsToBeUpdated API");
        if (existingRecordIds != null && !existingRecordIds.isEmpty()) {
            LOGGER.debug("getRecordsToBeUpdated: fetching records to be updated, for total:{} record ids", existingRecordIds.size());
            if(LOGGER.isDebugEnabled())
                LOGGER.debug("filtering records for storageInformation: {},primaryKey: {}, existingRecords: {}",Serialize_JSON.getJSONStringForLogging(storageInformation), primaryKey, Serialize_JSON.getJSONStringForLogging(existingRecordIds));
            // Custom columns are worked out once per call, before the loop over records.
            Set<String> customColumns=getAllCustomColumn(storageInformation);
            for(Map<String,Object> record:data){
                // The key is recomputed with getRecordKey, the same function ingestion used, so it
                // matches the ids reported by the bulk response.
                String recordKey=getRecordKey(storageInformation, primaryKey, record);
                if(existingRecordIds.contains(recordKey)){
                    if(StorageInformation.StorageType.DATA == storageInformation.getStorageType()){
                        // For DATA storage, the creation time is removed so that an update does
                        // not overwrite the stored one. The update time is set, and custom
                        // (non-copied) columns are removed. updateRecords writes only the keys a
                        // record holds, so these stored values stay as they are.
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
            // Example: 10 records with 3 conflicting ids give 7. The count subtracts conflicting
            // ids, not matched records.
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
     * Collects the ids of properties that have a custom column model not containing
     * "referredType":"Copied". Any exception gives an empty set, and then getRecordsToBeUpdated
     * removes no columns.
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
                // The id value must be a String; any other type makes this cast throw
                // ClassCastException.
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
            // Other storage types use the primary key value's string form unchanged as the
            // document id.
            recordKey = record.get(primaryKey).toString();
        }
        return recordKey;
    }
    
    /**
     * Adds system columns to the record in place. The dsid is always set, the active data id only
     * when present, and the creation time only when isToInsertOtherDSInfo is set. The instance,
     * operation start and parent operation fields also require insert info. Values already stored
     * under these keys are overwritten.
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

    /**
     * Sends partial document updates in bulk requests of chunkSize and returns the incoming keys
     * that were written, without the primary key. Any failed item ends the call: a
     * StorageVersionConflictEngineException when the failure text mentions a version conflict,
     * otherwise a DataStoreException. Unlike ingestRecords, a timeout is not retried and fails the
     * call at once.
     */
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
                if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                    // Changes the caller's map: the creation time is dropped so the stored one is
                    // kept, and the update time is set.
                    if(record.containsKey("sys_creationtime_c57d41f4")){
                        record.remove("sys_creationtime_c57d41f4");
                    }
                    record.put("sys_recordupdatetime_c57d41f4",System.currentTimeMillis());
                    // Unlike getRecordKey, the mode here comes only from the storage's insert info.
                    // getElasticDocId reads it only for a record without _dorvitra_id_, where
                    // getRecordKey takes the same mode, so both give the same document id.
                    ICLConstants.TransferDataSetMode mode = ICLConstants.TransferDataSetMode.APPENDUNIQUE;
                    if (storageInformation.getDsInsertOtherInfo() != null) {
                        mode = storageInformation.getDsInsertOtherInfo().getMode();
                    }
                    updatedPrimaryKeyValue = storageInformation.getElasticDocId(record, primaryKey, mode);
                } else {
                    updatedPrimaryKeyValue = record.get(primaryKey).toString();
                }
                // No upsert is set, so updating an id with no stored document fails that item. The
                // bulk check below then ends the call.
                UpdateRequestBuilder updateBuilder = connection.getClient().prepareUpdate(storageInformation.getStorageId(), storageInformation.getStorageId(), updatedPrimaryKeyValue);
                XContentBuilder builder = null;
                try {
                    builder = XContentFactory.contentBuilder(XContentType.JSON);
                    builder.startObject();

                    for (Map.Entry<String, Object> column : record.entrySet()) {
                        isValidColumn = false;
                        String storageColumnId = null;
                        if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                            // The record id key is never written as a field for DATA storage; it
                            // only takes part in building the document id.
                            if (!column.getKey().equalsIgnoreCase("_dorvitra_id_")) {
                                storageColumnId = storageInformation.tryGetStorageColumnId(column.getKey());
                                if ((storageColumnId != null)) {
                                    builder.field(storageColumnId);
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
                            builder.field(column.getKey());
                        }

                        // Records the caller's own key, not the storage column id, so the result
                        // can be compared with the input records.
                        updatedColumnIds.add(column.getKey());
                        Object value = column.getValue();
                        if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                            ingestDSDataInBuilder(value, builder, storageColumnId, storageInformation);
                        } else {
                            builder.value(value);
                        }
                    }

                    builder.endObject();
                    builder.close();
                    // setDoc merges the given fields into the stored source; fields not in the
                    // record keep their stored values.
                    updateBuilder.setDoc(builder);
                    if (storageInformation.isToAddSpecificShardInformation()) {
                        updateBuilder.setRouting(storageInformation.getDsid());
                    }
                    bulkRequestBuilder.add(updateBuilder);
                    builder = null;
                    ++numberOfRecordsInBatch;
                } catch (IOException | InvalidDataException exception) {
                    LOGGER.error("Error occured while updating record {}, Exception: ", record, exception);
                    throw new DataStoreException(exception);
                } finally {
                    // Reached only when building this record failed; the record is logged and the
                    // call fails, while bulks already sent stay applied.
                    if (builder != null) {
                        try {
                            builder.endObject();
                        } catch (IOException ex) {
                            LOGGER.debug("Error occured while closing, Exception: ", ex);
                        }
                        builder.close();
                    }
                }
                // The flush runs once the counter reaches the chunk size, so each mid-stream bulk
                // carries chunkSize updates; with a chunk size of 500, the first request is sent
                // after the 500th record is added.
                if (numberOfRecordsInBatch >= maxRecordsInEachBatch) {
                    // The counter resets before sending, so a failure here leaves no partial count
                    // for the next batch.
                    numberOfRecordsInBatch = 0;
                    try {
                        response = bulkRequestBuilder.execute().actionGet(communicatorConfiguration.genericConfig.esUpdateCallTimeout);
                        isRecordUpdated = true;
                        if (true == response.hasFailures()) {
                            String failureResponse = response.buildFailureMessage();
                            String failureMsg=getUpdateFailureMessage(response);
                            // A version conflict is recognised only by searching the combined
                            // failure text for "version conflict".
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
                    // A new builder is needed after each flush, because the executed one still
                    // holds its actions.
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
            // Sends the remaining records, which number fewer than chunkSize; skipped when the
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
            // Refreshes after any executed bulk, also when an exception is leaving the method, as
            // long as refreshAtInsert is set.
            if (isRecordUpdated && communicatorConfiguration.genericConfig.refreshAtInsert) {
                refreshStorageIndex(storageInformation);
            }
        }
        // primary key is never updated, so it is not reported as an updated column
        updatedColumnIds.remove(primaryKey);
        return updatedColumnIds;
    }
    /**
     * Returns the failure message of the first failed item, or "" when no item failed. If reading
     * the items throws, it falls back to the combined message of all failures.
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

    /**
     * Same as the three-argument form, with a refresh after the deletion.
     */
    @Override
    public long deleteRecordsByQuery(StorageInformation storageInformation, DataStoreQuery query) throws DataStoreException {
        return deleteRecordsByQuery(storageInformation,query,true);
    }
    
    /**
     * Deletes the documents matching the query with delete-by-query and returns how many were
     * deleted. When the index is not refreshed on insert, it is refreshed first so that recent
     * writes are visible to the query. Any bulk failure makes it return 0, even though some
     * documents may already be gone.
     */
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
            if(!communicatorConfiguration.genericConfig.refreshAtInsert){
                refreshStorageIndex(storageInformation);
            }
            connection = getConnection(storageInformation.getStorageType());
            requestBuilder = new DeleteByQueryRequestBuilder(connection.getClient(), DeleteByQueryAction.INSTANCE);
            // With refresh true, searches made after this call returns no longer see the deleted
            // documents.
            if(refreshAfterComplete)
                requestBuilder.refresh(Boolean.TRUE);
            else
                requestBuilder.refresh(Boolean.FALSE);
            if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
                // For DATA storage, the dataset filters are added to the caller's query object,
                // which limits the deletion to this dataset's documents.
                transformQueryObjectForDSFilter(query, storageInformation);
            }
            queryBuilder = ESQueryBuilder.createFilterESQuery(query, storageInformation);
            requestBuilder = requestBuilder.filter(queryBuilder).source(storageInformation.getStorageId());
            // Sets how many documents each scroll batch of the delete-by-query fetches.
            requestBuilder.source().setSize(communicatorConfiguration.genericConfig.deleteRecords_scroll_Size);
            if (storageInformation.isToAddSpecificShardInformation()) {
                requestBuilder.source().setRouting(storageInformation.getDsid());
            }
            // Documents changed while the run is in progress are counted as conflicts and skipped
            // instead of stopping the run.
            requestBuilder.abortOnVersionConflict(Boolean.FALSE);
            try {
                response = requestBuilder.execute().actionGet(communicatorConfiguration.genericConfig.esDeleteByQueryCallTimeout);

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
				refreshStorageIndex(storageInformation);
			}
			connection = getConnection(storageInformation.getStorageType());
			bulkRequestBuilder = connection.getClient().prepareBulk();
			// IMMEDIATE makes the deletions visible to searches as soon as the bulk returns.
			bulkRequestBuilder.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

			for (String keyToDelete : recordIds) {
				if (keyToDelete != null) {
					// The builder first receives the raw key; setId further down replaces it with
					// the mapped document id.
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
							if (storageInformation.getDsInsertOtherInfo() != null) {
								mode = storageInformation.getDsInsertOtherInfo().getMode();
							}

							updatedPrimaryKey = storageInformation.getSystemPrimaryKey(keyToDelete, mode);
						}

						// dorvitra primary key, convert it to ES primary key
						updatedPrimaryKey = storageInformation.getDocId(updatedPrimaryKey);
					}
					deleteBuilder.setId(updatedPrimaryKey);

					bulkRequestBuilder.add(deleteBuilder);
				} else {
					LOGGER.error("deleteRecords: null primary key found igoring it, StorageId : '{}', DsId: '{}'",
							storageInformation.getStorageId(), storageInformation.getDsid());
				}
			}
			// An empty id set, or one holding only nulls, sends no request and returns an empty
			// list.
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
			releaseConnection(connection, storageInformation.getStorageType());
		}

	}

	/**
	 * Uses the same dsid routing as ingestion; a delete with different routing would be sent to a
	 * shard that may not hold the document.
	 */
	private void addRoutingInfoInDeleteBuilder(StorageInformation storageInformation,
			DeleteRequestBuilder deleteBuilder) {
		if (storageInformation.isToAddSpecificShardInformation()) {
			deleteBuilder.setRouting(storageInformation.getDsid());
		}

	}

	/**
	 * Deletes by query and returns the count. For DATA storage only documents passing the dataset
	 * filters are deleted; other storage types use match_all and empty the whole index. Bulk
	 * failures give -1, whereas deleteRecordsByQuery returns 0 in that case.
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

			// An empty query receives only the dataset filters, the edit-state filter among them.
			// Documents whose edit state is DELETED therefore do not match and are kept.
			DataStoreQuery query = new DataStoreQuery();
			if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
				transformQueryObjectForDSFilter(query, storageInformation);
				queryBuilder = ESQueryBuilder.createFilterESQuery(query, storageInformation);
			} else {
				// other storage types: match all documents
				queryBuilder = QueryBuilders.matchAllQuery();
			}

			requestBuilder = requestBuilder.filter(queryBuilder);
			// Refresh is turned on a second time together with the source index; both calls set
			// the same flag.
			requestBuilder = requestBuilder.source(storageInformation.getStorageId()).refresh(true);
			requestBuilder.source().setSize(communicatorConfiguration.genericConfig.deleteRecords_scroll_Size);
			if (storageInformation.isToAddSpecificShardInformation()) {
				requestBuilder.source().setRouting(storageInformation.getDsid());
			}

			requestBuilder.abortOnVersionConflict(false);
			try {
				response = requestBuilder.execute()
						.actionGet(communicatorConfiguration.genericConfig.esDeleteAllRecordsCallTimeout);
				if (!response.getBulkFailures().isEmpty()) {
					LOGGER.error("All Records Deletion failed for Storage Id : '{}', DsId: '{}'",
							storageInformation.getStorageId(), storageInformation.getDsid());
					deletedCount = -1;
				} else {
					deletedCount = response.getDeleted();
				}
			} catch (ElasticsearchTimeoutException timeoutException) {
				LOGGER.error("Timeout occured in deleting all records, storageInfomration: '{}', Exception: ",
						Serialize_JSON.getJSONStringForLogging(storageInformation), timeoutException);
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
	 * Runs a grouped aggregation search and returns the raw response. The number of buckets
	 * depends on how many dimensions the query has. If the thread is interrupted while waiting for
	 * a permit, it returns null with the interrupt flag set again.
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

			int expectedResultSize = communicatorConfiguration.genericConfig.maxBucketSize;
			// Depth is the number of dimensions. With two or more dimensions,
			// maxBucketSizeForMultiLevelAggregation replaces maxBucketSize.
			if (getAggregationDepth(aggQueryObjMaster) > 1) {
				expectedResultSize = communicatorConfiguration.genericConfig.maxBucketSizeForMultiLevelAggregation;
			}
			connection = getConnection(storageInformation.getStorageType());

			if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
				transformQueryObjectForDSFilter(aggQueryObjMaster, storageInformation);
			}

			SearchRequestBuilder requestBuilder = connection.getClient()
					.prepareSearch(storageInformation.getStorageId());

			long precisionThreshold = communicatorConfiguration.genericConfig.maxPrecisionThreshold;
			int uniqueCountMeasuresInAggQuery = getTotalUniqueCountMeasuresInAggQuery(aggQueryObjMaster);
			// The permit is taken before getPrecisionThreshold, because that call runs its own
			// cardinality search as part of the same unique-count work.
			if (uniqueCountMeasuresInAggQuery > 0) {
				// this query contains a unique count measure,
				// limit how many such queries run in parallel
				this.maxParallelUniqueCountQueries.acquire();
				isLockAcquire = true;
				// The threshold shrinks as cardinality and the number of unique-count measures
				// grow; see getPrecisionThreshold.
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
			Thread.currentThread().interrupt();
		} finally {
			// Released only when acquired, so an interrupted acquire does not give back a permit
			// it never held.
			if (isLockAcquire) {
				this.maxParallelUniqueCountQueries.release();
			}
			releaseConnection(connection, storageInformation.getStorageType());
		}

		return searchResponse;
	}

	/**
	 * Same flow as getAggregatedDataCI, but the query is a composite aggregation that resumes
	 * after afterKey. Page sizes come from the scroll aggregation batch settings instead of the
	 * bucket limits.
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

			// With two or more dimensions, scrollMultiLevelAggregationBatchSize replaces
			// scrollAggregationBatchSize.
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

			// afterKey is passed through unchanged to the query builder, together with the page
			// size and precision threshold.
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
	 * Runs a search that returns only cardinality aggregations for the query, used to size
	 * precision thresholds and to report per-dimension unique counts. It refreshes first whenever
	 * the index is not refreshed on insert, whatever the caller asked. Callers read the result by
	 * dimension column alias.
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

	/**
	 * Runs one search without scroll and returns its hits as records keyed by property ids. Size
	 * is the query's top limit, or indexMaxResultWindow when it has none. A null query makes the
	 * search return null, and the result is then an empty list.
	 */
	@Override
	public List<Map<String, Object>> getRecordSet(StorageInformation storageInfo,
			DataStoreQuery query, boolean isRefreshRequired)
			throws DataStoreException {

		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;

		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		// A scroll timeout of 0 and batch size of -1 are ignored because scrolling is off.
		SearchResponse searchResponse = searchRecords(storageInfo,
				ICLConstants.SearchType.DEFAULT, query, 0, -1, Boolean.FALSE, 
				isRefreshRequired);
		SearchHit[] hits = null;

		Map<String, String> mappedColumnIDDataTypeMap = null;
		// Runs after the search because it rewrites the query's selected ids to storage ids.
		// searchRecords maps those ids itself, and mapping ids that are already mapped would break
		// that mapping.
		mappedColumnIDDataTypeMap = getMappedColumnDataTypeMap(storageInfo, query);
		boolean addIdColumn = false;
		// The document id is added only for storage types other than META, and only when the
		// storage asks for it.
		if(storageInfo.getStorageType() != StorageInformation.StorageType.META) {
			addIdColumn = true;
		}
		if (searchResponse != null) {
			hits = searchResponse.getHits().getHits();
			for (SearchHit hit : hits) {
				Map<String, Object> rec = hit.getSourceAsMap();
				Map<String, Object> record = transformRecord(storageInfo,
						mappedColumnIDDataTypeMap, rec);
				// transformRecord returns null for a hit that failed conversion; such a hit is
				// left out of the list, with only its warning logged.
				if (record != null) {
					// The active data id column is internal and is removed from every returned
					// record.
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
		// Uses the configured default scroll timeout and batch size, and asks for a refresh before
		// searching.
		return searchObjects(storageInfo, ICLConstants.SearchType.DEFAULT, query,
				communicatorConfiguration.genericConfig.scrollTimeOut, -1,
				Boolean.TRUE, true);
	}

	@Override
	public CIESSearchResponse searchObjectsByScroll(StorageInformation storageInfo,
			DataStoreQuery query, long scrollTimeOut,
			int scrollBatchSize, boolean isRefreshRequired) throws DataStoreException {
		// A zero or negative timeout is rejected here, whereas searchRecords would fall back to
		// 60000 ms.
		if (scrollTimeOut <= 0) {
			throw new IllegalArgumentException(
					"Scroll time out can't not be zero or negative.");
		}
		return searchObjects(storageInfo, ICLConstants.SearchType.DEFAULT, query,
				scrollTimeOut, scrollBatchSize, Boolean.TRUE, isRefreshRequired);
	}

	@Override
	public void clearScroll(CIESSearchResponse searchResponse)
			throws DataStoreException {

		// Frees the server-side scroll context of the given response. A null response does
		// nothing.
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;

		ElasticConnection connection = null;
		StorageInformation storageInformation = null; 
		try {
			if (searchResponse != null) {
				storageInformation = searchResponse.getStorageInformation();
				connection = getConnection(storageInformation.getStorageType());
				// execute() without actionGet sends the clear request without waiting, so the
				// connection is returned before the cluster answers.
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
			// The connection can only have been taken when the response, and so its storage
			// information, was present.
			if(storageInformation != null) {
				releaseConnection(connection, storageInformation.getStorageType());
			}
		}
	}


	/**
	 * Returns the records of the page currently held in the response, then advances the scroll so
	 * that the next call reads the following page. The first call returns the page from the
	 * initial search. Example: limit 150 with pages of 100 gives 100 records, then 50, after which
	 * records available becomes false.
	 */
	@Override
	public List<Map<String, Object>> getNextRecordSet(CIESSearchResponse searchResponse, long scrollTimeout)
			throws DataStoreException {

		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;

		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		SearchHit[] hits = null;
		if (searchResponse != null && searchResponse.getSearchResponse() != null) {
			// The running count is read from the response, so counting carries over from one call
			// to the next.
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
				if (record!=null) {
					// Here the document id is added for every storage type when asked for, whereas
					// getRecordSet skips META.
					if(searchResponse.getStorageInformation().isToAddElasticDocId()) {
						record.put("_dorvitra_id_", hit.getId());
					}

					record.remove("sys_ds_active_data_id_c57d41f7");
					records.add(record);
					// Only records that are kept are counted, so a hit dropped by transformRecord
					// lets one more hit through under the limit.
					recordSent++;
				}
			}

			searchResponse.setRecordsSent(recordSent);
			// An empty page of hits also ends the scroll, so no further scroll is requested.
			if(searchResponse.getSearchResponse().getHits().getHits().length == 0 ||
					recordSent == searchResponse.getTotalHits() || isLimitCrossed(recordSent, searchResponse)) {
				searchResponse.setRecordsAvailable(false);
			}
			if (searchResponse.isRecordsAvailable()) {
				// moveToNextScroll replaces the response held in the wrapper, so the next call
				// reads the new page.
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

	/**
	 * A negative limit means no limit. A limit of 0 counts as crossed right away, so no record is
	 * returned.
	 */
	private boolean isLimitCrossed(int recordSent, CIESSearchResponse searchResponse) {
		boolean isLimitCrossed = false;
		if(searchResponse.getLimit() >= 0 && recordSent >= searchResponse.getLimit()) {
			isLimitCrossed = true;
		}
		return isLimitCrossed;
	}

	/**
	 * Counts every document in the index with match_all and size 0. setTrackTotalHits(true) makes
	 * the total exact. No routing and no dataset filter are applied, so documents of every dataset
	 * in the index are counted.
	 */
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
			if(!communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInformation);
			}
			connection = getConnection(storageInformation.getStorageType());
			queryBuilder = QueryBuilders.matchAllQuery();
			searchRequest = connection.getClient().prepareSearch(storageInformation.getStorageId()).setQuery(queryBuilder).setSize(0).setTrackTotalHits(true);
			
			searchResponse = searchRequest.execute().actionGet(communicatorConfiguration.genericConfig.esGetCountOfRecordsCallTimeout);
			if(searchResponse != null) {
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
			releaseConnection(connection, storageInformation.getStorageType());
		}
		return totalCount;
	}

	/**
	 * Counts the documents that match the query; for DATA storage the dataset filters are added
	 * first. A search failure whose message says all shards failed becomes a DataStoreException
	 * with code DS_STO_104; other search failures are wrapped as they are.
	 */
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
			if(StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
				transformQueryObjectForDSFilter(query, storageInformation);
			}
			queryBuilder = ESQueryBuilder.createFilterESQuery(query, storageInformation);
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

	/**
	 * Counts only this dataset's documents, using an empty query that receives the dataset filters
	 * and, when configured, dsid routing. Every storage type other than DATA throws, not only
	 * META.
	 */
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

	/**
	 * Asks for the health of this one index. RED, meaning at least one primary shard is
	 * unassigned, gives false; YELLOW and GREEN both count as available. actionGet is called
	 * without a timeout.
	 */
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
			ClusterHealthResponse healthResponse = healthRequest.execute().actionGet();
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
			releaseConnection(connection, storageInformation.getStorageType());
		}
		LOGGER.debug("isAllShardAvailableForStorage response for storageId {} is {}", storageInformation.getStorageId(), isAllShardAvailable);
		return isAllShardAvailable;
	}

	/**
	 * Fetches the next page with the stored scroll id and replaces the response in the wrapper.
	 * scrollTimeout, in milliseconds, keeps the server-side scroll context alive until the
	 * following call.
	 */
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
					searchResponse.setSearchResponse(connection.getClient().prepareSearchScroll(searchResponse.getSearchResponse().getScrollId())
							.setScroll(new TimeValue(scrollTimeout))
							.execute()
							.actionGet(communicatorConfiguration.genericConfig.esMoveToNextScrollCallTimeout));
				}
			} else {
				LOGGER.warn("Search Response Found To Be Null");
			}
			grossEndTime = System.currentTimeMillis();

			if((grossEndTime-grossStartTime)>communicatorConfiguration.genericConfig.logProcessTimeOut)
			{
				LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",communicatorConfiguration.genericConfig.logProcessTimeOut,"moveToNextScroll",(grossEndTime-grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(),storageInformation.getStorageId(),"N/A");
			}
			else{
				LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}","moveToNextScroll",(grossEndTime-grossStartTime),storageInformation.getDsid(),storageInformation.getExplorationId(),storageInformation.getStorageId(),"N/A");
			}
		} 
		finally {
			releaseConnection(connection, storageInformation.getStorageType());
		}
	}


	/**
	 * Builds the index settings. DATA and META take their shard and replica counts from the
	 * configuration; any other type keeps 1 shard and 0 replicas. The refresh interval is the
	 * configured value in milliseconds, for example 5000 becomes "5000ms", or "1s" when none is
	 * set. The analysis section is written only when analyzers are configured.
	 */
	private XContentBuilder getCustomIndexSettings(
			IndexConfigurationInformation configurationInformation) throws IOException {
		long grossStartTime = System.currentTimeMillis(),grossEndTime=0L;
		XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startObject();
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
		if (configurationInformation.getIndexRefreshInterval() != null)
			indexRefreshInterval = configurationInformation.getIndexRefreshInterval() + "ms";
		// With the MEMORY indexer store, "store.type" memory is added to otherwise identical index
		// settings.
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
		if (analyzerList != null && analyzerList.length > 0) {
			jsonBuilder.startObject("analysis").startObject("analyzer");
			for( ElasticSearchIndexCommunicatorConfiguration.Analyzer analyzer : analyzerList) {
				buildByAnalyzer(jsonBuilder, analyzer);
			}
			jsonBuilder.endObject();

			// When analyzers exist, the custom filter is read with no null check, so such a
			// configuration also needs a custom filter.
			ElasticSearchIndexCommunicatorConfiguration.CustomFilter customFilter = communicatorConfiguration.esConfig.customFilter;
			jsonBuilder.startObject("filter");
			buildByFilter(jsonBuilder, customFilter);
			jsonBuilder.endObject();
			// The three closes end the filter object and the analysis object; the root is closed
			// right after.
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
	/**
	 * Writes one named analyzer. Type defaults to "custom" and tokenizer to "keyword", and the
	 * filter list is written only when set. An analyzer "lc" with filters [lowercase] gives
	 * {"lc":{"type":"custom","tokenizer":"keyword","filter":["lowercase"]}}.
	 */
	private void buildByAnalyzer(XContentBuilder jsonBuilder, Analyzer analyzer) throws IOException {
		jsonBuilder.startObject(analyzer.name);
		if (analyzer.type != null) {
			jsonBuilder.field("type", analyzer.type);
		} else
			jsonBuilder.field("type", "custom");
		if (analyzer.tokenizer != null) {
			jsonBuilder.field("tokenizer", analyzer.tokenizer);
		} else
			jsonBuilder.field("tokenizer", "keyword");
		if (analyzer.filters != null)
			jsonBuilder.field("filter", analyzer.filters);
		jsonBuilder.endObject();
	}

	/**
	 * Writes the named token filter with type "length" unless another type is set. For example,
	 * min 1 and max 100 give {"type":"length","min":1,"max":100}.
	 */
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
		// Mappings are keyed first by index and then by type, and the type name equals the index
		// id, as createIndex sets it.
		ImmutableOpenMap<String, MappingMetaData> typeMappings = responseForGetMapping.getMappings().get(indexId);
		MappingMetaData mappingMetaData = typeMappings.get(indexId);
		Map<String, Object> sourceAsMap = mappingMetaData.getSourceAsMap();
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
					// Only keyword sub-fields that already have ignore_above are changed; other
					// fields keep their mapping.
					if (keywordMap.get("ignore_above") != null) {
						keywordMap.put("ignore_above", 1000);
					}
				}
			}
		}
		// The whole mapping, including unchanged fields, is sent back in one put-mapping request.
		putMappingRequestBuilder = connection.getClient().admin().indices().preparePutMapping(indexId)
				.setType(indexId);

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

	/**
	 * Sets the same refresh interval on every index. For example, 30000 becomes "30000ms". Any
	 * exception is logged and swallowed, so callers never see a failure.
	 */
	@Override
	public void updateRefreshIntervalforAllIndices(Long refreshIntervalInMilli) {
		long grossStartTime = System.currentTimeMillis();
		LOGGER.debug("enableSizeInExistingIndex(), Start time {}",grossStartTime);
		ElasticConnection connection = null;
		try {
			connection = getConnection(StorageType.META);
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

		// "_all" targets every index in the cluster.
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
		// An update-by-query without a script rewrites every document unchanged, so each one is
		// indexed again under the current mapping. Documents written before _size was enabled get
		// a size this way.
		UpdateByQueryRequestBuilder updateByQuery = new UpdateByQueryRequestBuilder(connection.getClient(), UpdateByQueryAction.INSTANCE);
		// Each scroll batch of the run fetches up to 10000 documents.
		updateByQuery.source(indexId).source().setSize(10000);
		updateByQuery.abortOnVersionConflict(false);

		// force refresh
		updateByQuery.refresh(true);

		// actionGet with no timeout waits for the whole run to finish.
		BulkByScrollResponse responseForUpdateByQuery = updateByQuery.execute().actionGet();

		// Search failures and bulk write failures both make the run fail.
		boolean isSuccessful = responseForUpdateByQuery.getSearchFailures().isEmpty()
				&& responseForUpdateByQuery.getBulkFailures().isEmpty();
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

	/**
	 * Enables the _size mapping on every index in the cluster. Non-system indices also get
	 * ignore_above raised to 1000 and all their documents rewritten. Refresh is switched off for
	 * the whole run and set back to "1s" in the finally block, also on failure. The run stops at
	 * the first index whose size mapping is not acknowledged.
	 */
	@Override
	public void enableSizeInExistingIndex(List<String> systemIndex) throws  IOException, DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		LOGGER.debug("enableSizeInExistingIndex(), Start time {}",grossStartTime);
		ElasticConnection connection = null;
		try {
			connection = getConnection(StorageType.META);
			ClusterStateRequestBuilder builder =  connection.getClient().admin().cluster().prepareState();
			ImmutableOpenMap<String, IndexMetaData> indices =  builder.get().getState().getMetaData().getIndices();
			// Disabling refresh first means the document rewrites do not trigger refreshes while
			// the run is in progress.
			updateRefreshInterval("-1",connection);
			if (indices != null) {
				for (ObjectCursor<String> indicesElements : indices.keys()) {
					final String indexId = indicesElements.value;
					final long startTimeForUpdatingMapping = System.currentTimeMillis();
					boolean isSizeEnabled = updateSizeInExistingIndex(connection, indexId, systemIndex);
					if (isSizeEnabled==false) {
						LOGGER.error( "enableSizeInExistingIndex(),unable to enable size mapping on index {}",indexId);
						throw new DataStoreException(
								"Not able to enalbe size in index " + indexId);
					} else {
						if(!systemIndex.contains(indexId)) {
							LOGGER.info("enableSizeInExistingIndex(), updated size mapping of index {} response {}",indexId,isSizeEnabled);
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
				try {
					// The nested try returns the connection even when resetting the refresh
					// interval throws.
					updateRefreshInterval("1s",connection);
				} finally {
					releaseConnection(connection, StorageType.META);
				}
			}
		}
		LOGGER.debug( "enableSizeInExistingIndex(),ends total time taken {}", (System.currentTimeMillis()-grossStartTime));
	}

	/**
	 * Puts a mapping that enables _size on the index. When the call fails because the total field
	 * limit is exceeded, the limit is raised by 1000 and the put is tried again, until the new
	 * limit would pass 50000. For example, 49500 would become 50500, so it gives up and returns
	 * without retrying. The result tells whether a size mapping put was acknowledged.
	 */
	private boolean updateSizeInExistingIndex(ElasticConnection connection, String indexId, List<String> systemIndex)
			throws IOException, DataStoreException {

		String fieldLimitMsgPrefix = "Limit of total fields [";
		String fieldLimitMsgSuffix = "has been exceeded";
		boolean isSuccessfull=false;
		boolean isRetry=false;
		final long startTimeForUpdatingMapping = System.currentTimeMillis();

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
				// The ignore_above update is inside the same try block, so a field-limit error
				// from it also triggers a retry.
				if(!systemIndex.contains(indexId))
					updateIgnoreAboveMapping(indexId, connection);

			} catch (IllegalArgumentException exc) {
				// on field limit overflow, raise the limit by 1000 and retry while it stays within 50000
				if(exc.getMessage().startsWith(fieldLimitMsgPrefix) && exc.getMessage().endsWith(fieldLimitMsgSuffix)) {
					LOGGER.info( "updateSizeInExistingIndex(), field limit exceed for index {}", indexId);
					isRetry =true;
					// getIndexFieldLimit returns 1000 when the index has no explicit limit.
					int totalLimit = getIndexFieldLimit(indexId);
					totalLimit = totalLimit+1000;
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

	
	/**
	 * Reads index.mapping.total_fields.limit, using 1000 when the setting is absent. It returns 0
	 * when the response names no index, and any exception is wrapped in DataStoreException.
	 */
	private int getIndexFieldLimit(String indexId) throws DataStoreException {
		int fieldLimit=0;
		ElasticConnection connection =null;
		try {
		connection = getConnection(StorageType.META);
		GetSettingsResponse response = connection.getClient().admin().indices().prepareGetSettings(indexId).get();

		for (ObjectObjectCursor<String, Settings> cursor : response.getIndexToSettings()) {
			Settings settings = cursor.value;
			fieldLimit = settings.getAsInt("index.mapping.total_fields.limit",1000);		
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
			// The response is not checked; a rejected update shows up only when the next
			// put-mapping attempt fails again.
			connection.getClient().admin().indices().prepareUpdateSettings(indexId).setSettings(Settings.builder().put("mapping.total_fields.limit", fieldLimit)).get();
		} finally {
			releaseConnection(connection, StorageType.META);
		}
	}

	/**
	 * Adds the listed columns to the mapping of an existing index and returns true only when
	 * acknowledged. The rules per type follow createIndex, except that a non-indexed column always
	 * gets index:false, object columns included. No system column is added here.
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

		validateNullForIndexConfigurationInformation(configurationInformation, "Index Schema can't be null");

		validateNullOrEmptyString(configurationInformation.getStorageInfo().getStorageId(),
				"Index Name can't be null or empty");

		int ignoreAbove = communicatorConfiguration.genericConfig.ignoreAboveDataSetIndex;
		if (configurationInformation.isSystemIndex()) {
			ignoreAbove = communicatorConfiguration.genericConfig.ignoreAboveSystemIndex;
		}

		LOGGER.info("addColumnIndexMapping . Name:'{}'", configurationInformation.getStorageInfo().getStorageId());
		
		// Set before the try so that the finally block can use its storage type.
		storageInformation = configurationInformation.getStorageInfo();

		try {
			connection = getConnection(storageInformation.getStorageType());

			putMappingRequestBuilder = connection.getClient().admin().indices()
					.preparePutMapping(configurationInformation.getStorageInfo().getStorageId())
					.setType(configurationInformation.getStorageInfo().getStorageId());
			XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().startObject()
					.startObject(configurationInformation.getStorageInfo().getStorageId()).startObject("properties");

			for (IndexColumnInfo attribute : configurationInformation.getDataSchema()) {
                String type = attribute.getDataType();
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

					if (storageInformation.isToIgnoreMalformedGeoShape()) {
						mappingBuilder.field("ignore_malformed", true);
					}

					mappingBuilder.endObject();
				}else {
					mappingBuilder.startObject(attribute.getColumnId())
					.field("type", type).endObject();
				}
			}

			mappingBuilder.endObject().endObject().endObject();

			putMappingRequestBuilder.setSource(mappingBuilder);
			AcknowledgedResponse response = putMappingRequestBuilder.execute()
					.actionGet(communicatorConfiguration.genericConfig.esAddColumnIndexMappingCallTimeout);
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
			releaseConnection(connection, storageInformation.getStorageType());
		}
	}

	/**
	 * Writes the configuration's total field limit to the index; the response is not checked.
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
	 * Same lookup as the private getIndexFieldLimit, but through the manager for the storage's own
	 * type.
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
				fieldLimit = settings.getAsInt("index.mapping.total_fields.limit", 1000);
			}
		} catch (Exception exc) {
			throw new DataStoreException(exc);
		} finally {
			releaseConnection(connection, storageInformation.getStorageType());
		}
		return fieldLimit;
	}

	/**
	 * Returns the top-level property names of the index mapping. Keyword sub-fields and fields
	 * inside objects are not listed, so a text column "name" with a keyword sub-field gives just
	 * "name".
	 */
	@Override
	public List<String> getExistingFieldsInIndex(IndexConfigurationInformation indexConfigurationInformation)
			throws DataStoreException {

		String storageId = indexConfigurationInformation.getStorageInfo().getStorageId();
		StorageInformation storageInformation = indexConfigurationInformation.getStorageInfo();

		// The id is trimmed before the emptiness check, so an id of only spaces is rejected here.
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

			// The type mapping is looked up by the storage id, matching the type name used when
			// the index was created.
			ImmutableOpenMap<String, MappingMetaData> typeMappings = response.getMappings().get(storageId);

			MappingMetaData mappingMetaData = typeMappings.get(storageId);

			Map<String, Object> sourceAsMap = mappingMetaData.getSourceAsMap();

			// Collect the field names from the mapping properties.
			if (sourceAsMap != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> properties = (Map<String, Object>) sourceAsMap.getOrDefault("properties", new HashMap<String, Object>());
				Iterator<Entry<String, Object>> iterator = properties.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, Object> entry = iterator.next();
					existingFields.add(entry.getKey());
				}
			} else {
				LOGGER.warn("Source Map not found for storage Id: '{}'", storageId);
			}

			long endTime = System.currentTimeMillis();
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

	/**
	 * Throws IllegalArgumentException when the configuration or its data schema is null.
	 */
	private void validateNullForIndexConfigurationInformation(IndexConfigurationInformation configurationInformation,
			String msg) {

		if (configurationInformation == null || configurationInformation.getDataSchema() == null) {
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * A value of only spaces passes, since only null and "" are rejected.
	 */
	private void validateNullOrEmptyString(String value, String msg) {

		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Runs the search and wraps the response with the column type map, storage information and
	 * limit, which getNextRecordSet reads on every later call.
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
		// Built after the search for the same reason as in getRecordSet: it rewrites the query's
		// selected ids in place.
		mappedColumnIDDataTypeMap = getMappedColumnDataTypeMap(storageInfo, query);
		ciesSearchResponse.setMappedColumnDataTypeMap(mappedColumnIDDataTypeMap);
		ciesSearchResponse.setStorageInformation(storageInfo);
		ciesSearchResponse.setLimit(getTopLimit(query));

		return ciesSearchResponse;
	}

	/**
	 * Builds and executes the search for getRecordSet and the scroll methods. A null query logs a
	 * warning and returns null without using a connection. Without scroll, the size is the query's
	 * top limit. With scroll, the page size follows the rules traced below and is capped by
	 * indexMaxResultWindow.
	 */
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

		if (queryMaster == null) {
			LOGGER.warn("getSearchedObjects: Query object is null for Storage Id:'{}', DS Id:'{}'",
					storageInfo.getStorageId(), storageInfo.getDsid());
			return null;
		}

		SearchType esSearchtype = null;
		if (searchType != null) {
			// Maps the internal search type to an Elasticsearch one; a null search type leaves the
			// default.
			esSearchtype = ICLConstants.getElasticSearchSearchType(searchType);
		}

		try {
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
					// Example: with a configured scrollBatchSize of 1000, a request for 200 gives
					// 200 and a request for 5000 gives 1000. A request of 0 or less keeps 1000.
					scrollSize = Math.min(scrollBatchSize, communicatorConfiguration.genericConfig.scrollBatchSize);
				}

				// A zero or negative timeout here means the default of 60000 ms.
				if (0 != scrollTimeout && scrollTimeout > 0) {
					requestBuilder.setScroll(new TimeValue(scrollTimeout));
				} else {
					// Setting it to default of 1 minute
					requestBuilder.setScroll(new TimeValue(60000));
				}
			}

			if(StorageInformation.StorageType.DATA == storageInfo.getStorageType()) {
				// The dataset filters are added before the request is built, so they become part
				// of the search query.
				transformQueryObjectForDSFilter(queryMaster, storageInfo);
			}

			int limit = getTopLimit(queryMaster);

			// Keep the scroll size within the index max result window
			scrollSize = Math.min(scrollSize, communicatorConfiguration.genericConfig.indexMaxResultWindow);
			searchRequest = ESQueryBuilder.createSortESQueryRequestObject(queryMaster,
					scrollSize, requestBuilder, storageInfo);

			if (!isScrollRequired) {
				// Without scroll, the size becomes the top limit, replacing the scrollSize given
				// to the builder.
				searchRequest.setSize(limit);
			}

			if (storageInfo.isToAddSpecificShardInformation()) {
				searchRequest.setRouting(storageInfo.getDsid());
			}

			// Limits the returned _source to the selected columns, mapped to storage ids.
			populateMappedSelectedColumns(queryMaster, searchRequest, storageInfo);

			netStartTime = System.currentTimeMillis();

			searchResponse = searchRequest.execute()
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
	 * Runs one scroll search over several indices and wraps the response for getNextRecordSet, as
	 * searchObjectsByScroll does. The search itself adds no dataset filter, and only the index of
	 * storageInfo is refreshed beforehand.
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
			if ( !communicatorConfiguration.genericConfig.refreshAtInsert) {
				refreshStorageIndex(storageInfo);
			}
			// The connection's node manager follows storageInfo's type, which then applies to
			// every listed index.
			connection = getConnection(storageInfo.getStorageType());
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

			// terminateAfter stops each shard from collecting after limit documents. With
			// scrolling, the scroll can therefore deliver up to limit documents per shard.
			searchRequest.setTerminateAfter(limit);

			if (!isScrollRequired) {
				searchRequest.setSize(limit);
			}

			if (storageInfo.isToAddSpecificShardInformation()) {
				searchRequest.setRouting(storageInfo.getDsid());
			}

			populateMappedSelectedColumns(queryMaster, searchRequest, storageInfo);

			netStartTime = System.currentTimeMillis();

			searchResponse = searchRequest.execute()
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

	/**
	 * A reduction with the TOP criterion gives its own limit, for example TOP 50 gives 50. Any
	 * other case gives indexMaxResultWindow.
	 */
	private int getTopLimit(DataStoreQuery query) {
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
		return limit;
	}
	
	/**
	 * Returns storage column id to type name, used to convert values read from _source. For DATA
	 * storage with property definitions, the map is built without a remote call. Otherwise the
	 * index mapping is fetched. For DATA storage it also adds the dataset filters to the query and
	 * rewrites its selected ids to storage ids, both on the caller's object.
	 */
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
				// Keeps the caller's original list of property ids. updateMappedSelectedColumns
				// puts a new list into the query, so this reference still holds the unmapped ids.
				selectedColumnIds = query.getSelectedColumnIds();
			}
			updateMappedSelectedColumns(query, storageInfo);
			
			if (storageInfo.getDstProperties() != null && !storageInfo.getDstProperties().isEmpty()) {
				updateColumnDataTypeMap(storageInfo, selectedColumnIds, columnIdDataTypeMap, query.isAddSystemColumns());
				return columnIdDataTypeMap;
			} else {
				LOGGER.warn("getMappedColumnDataTypeMap: Fallback is being done to retreive mappedcolumn information from ES since storage information not found for storage Id: '{}', DS Id: '{}' ", 
						storageInfo.getStorageId(), storageInfo.getDsid());
			}
		}
		
		
		// Fallback path: for DATA storage the query's selected ids are storage ids by now, which
		// match the property names in the mapping.
		try {
			connection = getConnection(storageInfo.getStorageType());
			GetMappingsResponse response = connection.getClient().admin().indices().prepareGetMappings(storageInfo.getStorageId()).execute().actionGet(communicatorConfiguration.genericConfig.esGetMappingCallTimeout);
			
			ImmutableOpenMap<String, MappingMetaData> typeMappings = response.getMappings().get(storageInfo.getStorageId());
			MappingMetaData mappingMetaData = typeMappings.get(storageInfo.getStorageId());
			Map<String, Object> sourceAsMap = mappingMetaData.getSourceAsMap();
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
	
	
	
	/**
	 * Keys are storage column ids and values are Elasticsearch basic type names. With no
	 * selection, it takes supported properties, leaving out system-defined ones unless asked, and
	 * always includes primary keys. With a selection, it takes supported selected properties and
	 * stops once the map is as large as the selection. For example, with 3 selected ids it stops
	 * after the third match.
	 */
	private void updateColumnDataTypeMap(StorageInformation storageInfo, List<String> selectedColumnIdList, Map<String, String> columnIdDataTypeMap, boolean isSystemColumnNeeded) {
		if (selectedColumnIdList == null) {
			for(DSTProperty dstProperty : storageInfo.getDstProperties()) {				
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
			
			if (selectedColumnIdList.size() == columnIdDataTypeMap.size()) {
				break;
			}
		}
		
	}

	/**
	 * Takes the top-level properties of the mapping, limited to the selection when there is one. A
	 * property without a "type" entry, such as an object field, maps to null.
	 */
	private void updateColumnIdDataTypeMap(DataStoreQuery query, Map<String, String> columnIdDataTypeMap, Map<String, Object> sourceAsMap) {
		Map<String, Object> properties = (Map<String, Object>) sourceAsMap.get("properties");
		List<String> selectedColumns = query.getSelectedColumnIds();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {

			String columnId = entry.getKey();
			boolean isToAdd = true;
			if (selectedColumns != null && !selectedColumns.isEmpty() && !selectedColumns.contains(columnId)) {
				isToAdd = false;
			}

			String dataType = null;
			Map<String, Object> mapping = (Map<String, Object>) entry.getValue();
			if (mapping != null) {
				dataType = (String) mapping.get("type");
			}

			if (isToAdd) {
				columnIdDataTypeMap.put(columnId, dataType);
			}
		}
	}
	
	/**
	 * With no type map, the raw _source map is returned unchanged. Otherwise a new map holds only
	 * the mapped columns, keyed by property id for DATA storage, with null for absent values. LONG
	 * and DATE values that are not Long are converted: date strings become epoch values and other
	 * values go through Long.parseLong. geo_shape values become JSON strings. Any exception drops
	 * the whole record by returning null.
	 */
	private Map<String, Object> transformRecord(StorageInformation storageInformation, Map<String, String> columnIdDataTypeMap, Map<String, Object> rec) {
		long startTime = System.currentTimeMillis();
		Map<String, Object> updatedRecord = null;
		if (columnIdDataTypeMap == null || columnIdDataTypeMap.isEmpty()) {
			updatedRecord = rec;
			return updatedRecord;
		}
		
		try {
			updatedRecord = new HashMap<String, Object>();
			for(Map.Entry<String, String> entry : columnIdDataTypeMap.entrySet()) {
				String storageColumnId = entry.getKey();
				String updatedColumnID = storageColumnId;
				
				if (storageInformation.getStorageType() == StorageInformation.StorageType.DATA) {
					updatedColumnID = storageInformation.getDSTPropertyIdFromStorageColumnId(storageColumnId);
				}
				updatedRecord.put(updatedColumnID, rec.get(storageColumnId));
				
				if (rec.get(storageColumnId) != null && (ICLConstants.ESDataType.LONG.name().equalsIgnoreCase(entry.getValue()) 
						|| ICLConstants.ESDataType.DATE.name().equalsIgnoreCase(entry.getValue()))
						&& (rec.get(storageColumnId).getClass() != Long.class)) {
					if (rec.get(storageColumnId) instanceof List) {
						// The list is converted in place and is already referenced by updatedRecord
						Object multivaluedList = rec.get(storageColumnId);
						getEpochList((List<Object>) multivaluedList, entry.getValue());
					} else if(ICLConstants.ESDataType.DATE.name().equalsIgnoreCase(entry.getValue()) 
									&& (rec.get(storageColumnId).getClass() == String.class)) {
						updatedRecord.put(updatedColumnID, DateTimeHelper.convertDateTimeToEPOCH((String)rec.get(storageColumnId)));
					} else {
						// Non-string values of LONG columns and non-string DATE values go through
						// their text form, so Integer 5 becomes 5L and a non-numeric value throws.
						updatedRecord.put(updatedColumnID, Long.parseLong(rec.get(storageColumnId).toString()));
					}
				} else if(isGeoShapeData(rec.get(storageColumnId), entry.getValue())) {
					updatedRecord.put(updatedColumnID, getSerializeGeoShapeData(rec.get(storageColumnId)));
				}	
			}
		} catch (Exception exc) {
			LOGGER.warn("Dropping record {} due to exception ", rec, exc);
			updatedRecord = null;
		}
		long endTime = System.currentTimeMillis();
		if (endTime - startTime > communicatorConfiguration.genericConfig.logProcessTimeOut) {
			LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
					communicatorConfiguration.genericConfig.logProcessTimeOut, "transformRecord", (endTime - startTime),
					storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
		}
		return updatedRecord;
	}
	
	/**
	 * Converts the list in place. For LONG, [5, "7", null] becomes [5L, 7L, null]. For DATE,
	 * string elements are parsed as date-time into epoch values.
	 */
	private void getEpochList(List<Object> values , String esDataType) {
		for(int index = 0 ; index < values.size() ; index++) {
			Object value = values.get(index);
			if(value != null && (value.getClass() != Long.class)) {
				if (ICLConstants.ESDataType.DATE.name().equalsIgnoreCase(esDataType) 
						&& (value.getClass() == String.class)) {
					values.set(index, DateTimeHelper.convertDateTimeToEPOCH((String)value));
				}else {
					values.set(index, Long.parseLong(value.toString()));
				}
			}
		}
	}
	
	/**
	 * True for a non-null value whose type name equals GEO_SHAPE, ignoring case.
	 */
	private boolean isGeoShapeData(Object value, String esDataType) {
		boolean isGeoShapeData = false;
		
		if(value != null && ICLConstants.ESDataType.GEO_SHAPE.name().equalsIgnoreCase(esDataType))
		{
			isGeoShapeData = true;
		}
		
		return isGeoShapeData;
	}
	
	/**
	 * Ingestion turns shape strings into maps. Here each stored shape is serialized back to a JSON
	 * string, and a list gives a list of strings.
	 */
	private Object getSerializeGeoShapeData(Object value) throws JsonProcessingException {
		Object serializeValue = null;
		
		if(value instanceof List) {
			List<Object> geoShapeList = (List<Object>)value; 
			List<String> convertedList = new ArrayList<>();
			for(Object geoVal :  geoShapeList) {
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
		// When every failed item failed with CONFLICT, no exception is thrown and the conflicting
		// ids are appended to existingRecordId; any other failure throws.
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
	 * The ids of such records are added to alreadyExistIds. False when any item failed otherwise.
	 */
	private boolean isRecordsInsertionFailedDueToAlreadyExist(BulkResponse response, List<String> alreadyExistIds) {
		boolean isExist = false;
		if (response == null || response.getItems() == null || response.getItems().length == 0) {
			return isExist;
		}

		for (BulkItemResponse bulkItemResponse : response.getItems()) {
			// Collects ids whose failure status is CONFLICT. The first failure with any other
			// status returns false at once, after adding the conflict ids found before it to the
			// list.
			if (bulkItemResponse.getFailure() != null && bulkItemResponse.getFailure().getStatus() == RestStatus.CONFLICT) {
				alreadyExistIds.add(bulkItemResponse.getId());
				isExist = true;
			} else if (bulkItemResponse.getFailure() != null) {
				return false;
			}
		}
		return isExist;
	}
	
	/**
	 * Executes the bulk only when it holds at least one delete. On full success, the ids whose
	 * result is DELETED are added to deletedIDs, and NOT_FOUND items are skipped. If any item
	 * failed, the failure is logged and no id is added, without an exception. With no deletes, the
	 * response passed in is returned as it is.
	 */
	private BulkResponse performDeleteRecords(StorageInformation storageInformation, BulkRequestBuilder bulkRequestBuilder, BulkResponse bulkRes, List<String> deletedIDs) throws DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		BulkResponse bulkResponse = bulkRes;
		if(bulkRequestBuilder.numberOfActions() >= 1) {
			try {
				bulkResponse = bulkRequestBuilder.execute().actionGet(communicatorConfiguration.genericConfig.esDeleteCallTimeout);
				if (Boolean.FALSE == bulkResponse.hasFailures()) {
					
					BulkItemResponse[] multiResponse = bulkResponse.getItems();
					DeleteResponse delRes;
					for (BulkItemResponse response : multiResponse) {
						// The generic getResponse is typed here as DeleteResponse, matching the
						// delete-only bulk.
						delRes = response.getResponse();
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
	
	/**
	 * threshold = max(1, uniqueCountMemory / (highest cardinality × unique measures × 8)), then
	 * capped by maxPrecisionThreshold. For example, 80,000,000 memory, cardinality 10,000 and 2
	 * measures give 80,000,000 / 160,000 = 500. Cardinality is at least 1, so the divisor is never
	 * zero.
	 */
	private long getPrecisionThreshold(StorageInformation storageInformation, DataStoreQuery visualQuery,int uniqueCountMeasureInAggQuery) {
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		long precisionThreshold = communicatorConfiguration.genericConfig.maxPrecisionThreshold;
		SearchResponse response = null;
		AggregationTransform aggTransformQuery = visualQuery.getTransformationQueries().getAggregationTransform();
		if(uniqueCountMeasureInAggQuery > 0) {
		response = getESCardinalityForColumns(storageInformation,visualQuery);
		long cardinality = getCardinalityForUniqueCount(response,aggTransformQuery);
		precisionThreshold = Math.max(1, communicatorConfiguration.genericConfig.uniqueCountMemory / (cardinality * uniqueCountMeasureInAggQuery*8));
		precisionThreshold = Math.min(precisionThreshold, communicatorConfiguration.genericConfig.maxPrecisionThreshold);
		}
		grossEndTime = System.currentTimeMillis();
		// The warning needs a cardinality response; slow calls without one fall through to the
		// debug line.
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
	
	/**
	 * Counts UNIQUECOUNT measures, only for an AGGREGATE transformation with an aggregation
	 * transform; any other query gives 0.
	 */
	private int getTotalUniqueCountMeasuresInAggQuery(DataStoreQuery visualQuery) {
		int uniqueCountMeasure = 0;
		if (visualQuery.getTransformationQueries() != null) {
			Constants.TransformationType transformationType = visualQuery.getTransformationQueries()
					.getTransformationType();
			AggregationTransform aggTransformQuery = visualQuery.getTransformationQueries()
					.getAggregationTransform();
			if (transformationType == Constants.TransformationType.AGGREGATE && aggTransformQuery != null) {
				if (aggTransformQuery.getMeasures() != null && !(aggTransformQuery.getMeasures().isEmpty())) {
					for (Measure measure : aggTransformQuery.getMeasures()) {

						if (measure.getAggregationType().equals(Constants.AggregationOperationType.UNIQUECOUNT)) {
							uniqueCountMeasure++;
						}
					}
				}
			}
		}
		return uniqueCountMeasure;
	}
	
	/**
	 * Returns dimension column id to its cardinality for an AGGREGATE query, holding one semaphore
	 * permit during the search. For any other query, or when interrupted while waiting for a
	 * permit, it returns null.
	 */
	@Override
	public Map<String, Long> getUniqueCountForDimentionColumn(StorageInformation storageInformation,
			DataStoreQuery visualQuery) throws DataStoreException {
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		SearchResponse response = null;
		Map<String, Long> dimentionCardinalityMap = null;
		boolean isLockAcquire = false;
		if (visualQuery.getTransformationQueries() != null) {
			Constants.TransformationType transformationType = visualQuery.getTransformationQueries()
					.getTransformationType();
			AggregationTransform aggTransformQuery = visualQuery.getTransformationQueries()
					.getAggregationTransform();
			if (transformationType == Constants.TransformationType.AGGREGATE && aggTransformQuery != null) {
				try {
					maxParallelUniqueCountQueries.acquire();
					isLockAcquire = true;

					response = getESCardinalityForColumns(storageInformation, visualQuery);
					dimentionCardinalityMap = getCardinalityForEachDimention(response,aggTransformQuery);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					LOGGER.error("Error in getUniqueCountForDimentionColumn. Exception: ", e);
				} finally {
					if (isLockAcquire) {
						maxParallelUniqueCountQueries.release();
					}
				}
			}
		}
		grossEndTime = System.currentTimeMillis();
		if (grossEndTime - grossStartTime > communicatorConfiguration.genericConfig.logProcessTimeOut && response != null) {
			LOGGER.warn("PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, dsId :{},explorationId:{},IndexId:{},Total record count:{}",
					communicatorConfiguration.genericConfig.logProcessTimeOut, "getUniqueCountForDimentionColumn", (grossEndTime - grossStartTime),
					storageInformation.getDsid(), storageInformation.getExplorationId(), storageInformation.getStorageId(), "N/A");
		} else {
			LOGGER.debug("PERFORMANCE: Execution Time in method:{},Total time taken:{},dsId :{},explorationId:{},IndexId:{},Total record count:{}",
					"getUniqueCountForDimentionColumn", (grossEndTime - grossStartTime), storageInformation.getDsid(), storageInformation.getExplorationId(),
					storageInformation.getStorageId(), "N/A");
		}
		return dimentionCardinalityMap;
	}	

	/**
	 * Gets the cardinality of each dimension.
	 *
	 * @param response
	 * @param aggTransformQuery
	 * @return map of dimension column id to its cardinality
	 */
	private Map<String, Long> getCardinalityForEachDimention(SearchResponse response,
			AggregationTransform aggTransformQuery)
	{
		Map<String, Long> dimentionCardinalityMap = new HashMap<>();
		InternalCardinality termsUcount = null;

		if (response != null && aggTransformQuery.getDimensions() != null
				&& !aggTransformQuery.getDimensions().isEmpty())
		{

			for (Dimension dimensionQuery : aggTransformQuery.getDimensions())
			{

				// Aggregations are looked up by each dimension's column alias, so the cardinality
				// query must name them that way; a dimension with no matching aggregation is left
				// out of the map.
				termsUcount = response.getAggregations().get(dimensionQuery.getColumnAlias());
				if (termsUcount != null)
				{
					long uniqueCountVal = termsUcount.getValue();
					dimentionCardinalityMap.put(dimensionQuery.getColumnInfo().getColumnId(),
							uniqueCountVal);
				}
			}
			return dimentionCardinalityMap;
		}
		return dimentionCardinalityMap;
	}

	/**
	 * Gets the cardinality for count distinct transformation along with dimensions.
	 *
	 * @param response
	 *            the response of aggregation query fired over dimension for retrieving unique count
	 * @param aggTransformQuery
	 *            the {@link AggregationTransform} object
	 * @return the highest cardinality for an aggregation query
	 */
	private long getCardinalityForUniqueCount(SearchResponse response,
			AggregationTransform aggTransformQuery)
	{
		long cardinality = 1;
		InternalCardinality termsUcount = null;

		if (response != null && aggTransformQuery.getDimensions() != null
				&& !aggTransformQuery.getDimensions().isEmpty())
		{

			for (Dimension dimensionQuery : aggTransformQuery.getDimensions())
			{

				termsUcount = response.getAggregations().get(dimensionQuery.getColumnAlias());
				if (termsUcount != null)
				{
					// Keeps the largest value, starting from 1. Dimensions with 40 and 900
					// distinct values give 900, and no dimensions give 1.
					long uniqueCountVal = termsUcount.getValue();
					if (uniqueCountVal > cardinality)
					{
						cardinality = uniqueCountVal;
					}
				}
			}
			return cardinality;
		}
		return cardinality;
	}

	/**
	 * Gets the aggregation depth.
	 *
	 * @param aggQueryObjMaster
	 *            the aggregation queries
	 * @return the count of dimensions in the aggregation transform, or 0
	 */
	private int getAggregationDepth(DataStoreQuery aggQueryObjMaster)
	{
		int depth = 0;
		if (aggQueryObjMaster.getTransformationQueries() != null
				&& aggQueryObjMaster.getTransformationQueries()
						.getTransformationType() == Constants.TransformationType.AGGREGATE)
		{
			AggregationTransform transform = aggQueryObjMaster.getTransformationQueries()
					.getAggregationTransform();
			if (transform != null && transform.getDimensions() != null)
			{
				depth = transform.getDimensions().size();
			}
		}
		return depth;
	}


	/**
	 * Changes the query's pre-filter so that it matches only this dataset. An AND object "#1"
	 * holds dsid EQUALS, active data id EQUALS when set, and edit state NOTEQUALS DELETED unless
	 * deleted records are requested. Any exception is logged and swallowed, which leaves the query
	 * without these filters.
	 */
	private void transformQueryObjectForDSFilter(DataStoreQuery query,
			StorageInformation storageInformation)
	{
		try
		{
			OuterFilterObject outerFilter = query.getPreFilterQuery();
			if (outerFilter == null)
			{
				outerFilter = new OuterFilterObject();
			}

			// When the existing pre-filter combines its queries with OR, they are moved as inner
			// queries into one OR object "#2" of a new pre-filter. The new AND object "#1" is then
			// added next to that group instead of joining the OR.
			if (outerFilter.getFilterCondition() == Constants.FilterCondition.OR)
			{

				Map<String, FilterQueryObject> queryMap = outerFilter.getFilterQueries();

				outerFilter = new OuterFilterObject();
				FilterQueryObject filterQueryObject = new FilterQueryObject("#2",
						Constants.FilterCondition.OR);
				List<FilterQuery> filters = new ArrayList<>(1);

				filterQueryObject.setQueries(filters);
				filterQueryObject.setInnerQueries(queryMap);
				outerFilter.addFilterQuery(filterQueryObject);
			}

			FilterQueryObject filterQueryObject = new FilterQueryObject("#1",
					Constants.FilterCondition.AND);
			List<String> value = new ArrayList<>(1);
			List<FilterQuery> filters = new ArrayList<>(1);

			value.add(storageInformation.getDsid());

			ColumnInfo columnInfo = new ColumnInfo("sys_dsid_c57d41f4", SystemDataType.STRING);
			FilterQuery filterQuery = new FilterQuery(Constants.FilterCriteria.EQUALS, columnInfo);

			// Matching ignores case for the dsid filter, as for the other two filters.
			filterQuery.setCaseSensitive(false);
			filterQuery.setValues(value);
			filters.add(filterQuery);

			if (storageInformation.getActiveDataId() != null)
			{
				List<String> valueDsVersion = new ArrayList<>(1);
				// The active data id is passed as text, although its column is declared as LONG.
				valueDsVersion.add("" + storageInformation.getActiveDataId());

				ColumnInfo columnInfoDsVersion = new ColumnInfo("sys_ds_active_data_id_c57d41f7",
						SystemDataType.LONG);
				FilterQuery filterQueryDsVersion = new FilterQuery(Constants.FilterCriteria.EQUALS,
						columnInfoDsVersion);

				filterQueryDsVersion.setCaseSensitive(false);
				filterQueryDsVersion.setValues(valueDsVersion);
				filters.add(filterQueryDsVersion);
			}

			// Add Edit State filter
			if (!query.isFetchUserDeletedRecords())
			{
				List<String> editValue = new ArrayList<>(1);
				editValue.add(DSTDetails.EditType.DELETED.name());

				ColumnInfo editStateColumnInfo = new ColumnInfo("_dorvitra_edit_",
						SystemDataType.STRING);
				FilterQuery editFilterQuery = new FilterQuery(Constants.FilterCriteria.NOTEQUALS,
						editStateColumnInfo);

				editFilterQuery.setCaseSensitive(false);
				editFilterQuery.setValues(editValue);
				filters.add(editFilterQuery);
			}

			filterQueryObject.setFilterCondition(Constants.FilterCondition.AND);
			filterQueryObject.setQueries(filters);
			outerFilter.addFilterQuery(filterQueryObject);

			query.setPreFilterQuery(outerFilter);
		}
		catch (Exception ex)
		{
			LOGGER.error("Error occured in transforming filter object, Exception: ", ex);
		}
	}

	private void populateMappedSelectedColumns(DataStoreQuery query,
			SearchRequestBuilder searchRequest, StorageInformation storageInfo)
	{
		String[] mappedSelectedColumns = null;
		int index = 0;

		if (StorageInformation.StorageType.DATA == storageInfo.getStorageType())
		{
			List<String> selectedColumns = query.getSelectedColumnIds();
			if (null != selectedColumns && !selectedColumns.isEmpty())
			{
				// One slot is reserved for "_dorvitra_id_" when the caller did not select it. For
				// example, 3 selected columns give an array of 4 with the id last.
				int size = selectedColumns.size();
				if (!(selectedColumns.contains("_dorvitra_id_")))
				{
					size++;
				}

				// selected columns
				mappedSelectedColumns = new String[size];
				for (String selectedColumn : selectedColumns)
				{
					mappedSelectedColumns[index] = storageInfo.getStorageColumnId(selectedColumn);
					index++;
				}

				if (!(selectedColumns.contains("_dorvitra_id_")))
				{
					mappedSelectedColumns[index] = storageInfo
							.getStorageColumnId("_dorvitra_id_");
				}
			}
		}
		else if (null != query.getSelectedColumnIds() && !query.getSelectedColumnIds().isEmpty())
		{
			mappedSelectedColumns = query.getSelectedColumnIds().toArray(new String[0]);
		}

		if (null != mappedSelectedColumns)
		{
			// Only these fields come back in each hit's _source; null means no excludes.
			searchRequest.setFetchSource(mappedSelectedColumns, null);
		}
	}


	/**
	 * This is the list form of the mapping in populateMappedSelectedColumns. It replaces the
	 * query's selected ids with storage ids and appends "_dorvitra_id_" when it is absent. Because it
	 * overwrites the query, calling it twice would map ids that are already mapped.
	 */
	private void updateMappedSelectedColumns(DataStoreQuery query, StorageInformation storageInfo)
	{
		if (StorageInformation.StorageType.DATA == storageInfo.getStorageType())
		{
			List<String> mappedColumns = null;
			List<String> selectedColumns = query.getSelectedColumnIds();
			if (null != selectedColumns && !selectedColumns.isEmpty())
			{
				mappedColumns = new ArrayList<>(selectedColumns.size());
				for (String selectedColumn : selectedColumns)
				{
					mappedColumns.add(storageInfo.getStorageColumnId(selectedColumn));
				}

				if (!(selectedColumns.contains("_dorvitra_id_")))
				{
					mappedColumns.add(storageInfo.getStorageColumnId("_dorvitra_id_"));
				}
				query.setSelectedColumnIds(mappedColumns);
			}
		}
	}

	/**
	 * META uses the meta manager; every other type, null included, uses the data manager. The
	 * connection must be returned to the same manager through releaseConnection.
	 */
	private ElasticConnection getConnection(StorageInformation.StorageType typeOfStorage)
	{
		ElasticConnectionManager connectionManager = esDataNodeConnectionmanager;
		if (StorageInformation.StorageType.META == typeOfStorage)
		{
			connectionManager = esMetaNodeConnectionmanager;
		}
		return connectionManager.acquireElasticConnection();
	}

	private void releaseConnection(ElasticConnection connectionToRelease,
			StorageInformation.StorageType typeOfStorage)
	{
		// A null connection is ignored, so finally blocks can call this even when acquiring
		// failed.
		if (connectionToRelease != null)
		{
			if (typeOfStorage == StorageInformation.StorageType.META)
			{
				esMetaNodeConnectionmanager.releaseConnection(connectionToRelease);
			}
			else
			{
				esDataNodeConnectionmanager.releaseConnection(connectionToRelease);
			}
		}
	}


	/**
	 * Method to forceMergeIndex.
	 *
	 * @param indexId
	 */
	private void forceMergeIndex(String indexId)
	{
		// to count the gross time taken to complete
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		ElasticConnection connection = null;
		ForceMergeResponse mergeResponse = null;

		try
		{
			connection = getConnection(StorageInformation.StorageType.META);
			if (indexId != null)
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("forceMergeIndex(), Index : '{}' before merge segment ", indexId);
				}

				// force merge the index to expunge the deleted documents
				mergeResponse = connection.getClient().admin().indices()
						.prepareForceMerge(indexId).setOnlyExpungeDeletes(true).setFlush(true)
						.execute().actionGet();

				// A status other than OK is only logged; the caller is not told.
				if (mergeResponse != null && mergeResponse.getStatus() == RestStatus.OK)
				{

					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug("merged segments in Index '{}'", indexId);
					}
				}
				else
				{
					LOGGER.error("Exception while merging segments in Index '{}': mergeResponse {}",
							indexId, mergeResponse);
				}
			}
			// log the gross time taken
			grossEndTime = System.currentTimeMillis();

			if (grossEndTime - grossStartTime > this.communicatorConfiguration.genericConfig.logProcessTimeOut)
			{

				LOGGER.warn(
						"PERFORMANCE: Execution Time greater than limit {} ms " + "in method:{},"
								+ "Total time taken:{}",
						this.communicatorConfiguration.genericConfig.logProcessTimeOut,
						"forceMergeIndex",
						(grossEndTime - grossStartTime));
			}
			else
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("PERFORMANCE: Execution Time in method:{}," + "Total time taken:{}",
							"forceMergeIndex", (grossEndTime - grossStartTime));
				}
			}
		}
		finally
		{
			if (null != connection)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

	}




	/**
	 *
	 * Checks if a repository exists.
	 *
	 * @param repositoryName
	 *            name of the repository to check.
	 * @return true/false depending on whether the repository exists.
	 */
	@Override
	public boolean isRepositoryExist(String repositoryName)
	{
		// Compares repository names exactly, case included, and stops at the first match.
		boolean result = Boolean.FALSE;
		ElasticConnection connection = null;

		try
		{
			connection = getConnection(StorageInformation.StorageType.META);

			List<RepositoryMetaData> repositories = connection.getClient().admin().cluster()
					.prepareGetRepositories().get().repositories();
			if (!repositories.isEmpty())
			{
				for (RepositoryMetaData repo : repositories)
				{
					result = repositoryName.equals(repo.name()) ? Boolean.TRUE : Boolean.FALSE;
					if (result)
					{
						break;
					}
				}
			}
		}
		finally
		{
			if (connection != null)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return result;
	}

	/**
	 *
	 * Creates a file system repository.
	 *
	 * @param repositoryName
	 *            name of the repository to create.
	 * @return {@code true/false} depending on whether the repository creation operation initiates
	 *         successfully.
	 */
	@Override
	public boolean createRepository(String repositoryName, String path, boolean compress)
	{

		// Creates an "fs" repository at the given path, with compression as requested. It returns
		// true when the put is acknowledged or when the repository already exists.
		// isRepositoryExist borrows a second META connection while this one is held.
		boolean result = Boolean.FALSE;
		ElasticConnection connection = null;

		try
		{
			connection = getConnection(StorageInformation.StorageType.META);
			if (!isRepositoryExist(repositoryName))
			{
				AcknowledgedResponse putRepositoryResponse;
				String locationKey = FsRepository.LOCATION_SETTING.getKey();
				String compressKey = FsRepository.COMPRESS_SETTING.getKey();
				Settings settings = Settings.builder().put(locationKey, path)
						.put(compressKey, compress).build();

				putRepositoryResponse = connection.getClient().admin().cluster()
						.preparePutRepository(repositoryName).setType("fs").setSettings(settings)
						.get();
				if (putRepositoryResponse.isAcknowledged())
				{
					result = Boolean.TRUE;
					LOGGER.info("{} Repository created.", repositoryName);
				}
			}
			else
			{
				result = Boolean.TRUE;
				LOGGER.info("{} Repository already exist.", repositoryName);
			}
		}
		finally
		{
			if (connection != null)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return result;
	}

	/**
	 *
	 * Checks if a snapshot exists.
	 *
	 * @param repositoryName
	 *            name of the repository to check.
	 * @param snapshotName
	 *            name of the snapshot to check.
	 *
	 * @return true/false depending on whether the snapshot exists or not.
	 */
	@Override
	public boolean isSnapshotExist(String repositoryName, String snapshotName)
	{

		// Any exception, such as one for a repository that does not exist, is logged and gives
		// false.
		boolean result = Boolean.FALSE;
		ElasticConnection connection = null;

		try
		{
			connection = getConnection(StorageInformation.StorageType.META);

			GetSnapshotsResponse snapshotInfo = connection.getClient().admin().cluster()
					.prepareGetSnapshots(repositoryName).get();

			List<SnapshotInfo> snapshotInfoList = snapshotInfo.getSnapshots();
			if (!snapshotInfoList.isEmpty())
			{
				for (SnapshotInfo snapshot : snapshotInfoList)
				{
					result = snapshotName.equals(snapshot.snapshotId().getName()) ? Boolean.TRUE
							: Boolean.FALSE;
					if (result)
					{
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			LOGGER.error("Exception while checking isSnapshotExist '{}' for '{}' repository: ",
					snapshotName, repositoryName, ex);
		}
		finally
		{
			if (connection != null)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return result;
	}


	/**
	 *
	 * Creates a snapshot.
	 *
	 * @param repositoryName
	 *            Name of the repository where the snapshot will be stored.
	 * @param snapshotName
	 *            name of the snapshot to be created.
	 * @param indexName
	 *            name of the index to be included in the snapshot.
	 * @return {@code true/false} depending on whether the snapshot creation operation initiates
	 *         successfully.
	 */
	@Override
	public boolean createSnapshot(String repositoryName, String snapshotName, String indexName)
	{
		// Starts a snapshot of one index and returns right away, without waiting for it to finish.
		// It returns false, without starting one, when a snapshot with that name already exists;
		// progress can be read with snapshotStatus.
		boolean response = false;
		ElasticConnection connection = null;

		try
		{
			if (isSnapshotExist(repositoryName, snapshotName))
			{
				LOGGER.error("{} snapshot already exists.", snapshotName);
			}
			else
			{
				connection = getConnection(StorageInformation.StorageType.META);
				// this is an async call

				connection.getClient().admin().cluster()
						.prepareCreateSnapshot(repositoryName, snapshotName)
						.setWaitForCompletion(Boolean.FALSE).setIndices(indexName).get();

				response = true;
			}
		}
		finally
		{
			if (null != connection)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}
		return response;
	}

	/**
	 *
	 * Deletes a snapshot.
	 *
	 * @param repositoryName
	 *            name of the repository from where snapshot will be deleted.
	 * @param snapshotName
	 *            name of the snapshot to be deleted.
	 * @return {@code true/false} depending on whether the snapshot deletion operation initiates
	 *         successfully
	 */
	@Override
	public boolean deleteSnapshot(String repositoryName, String snapshotName)
	{

		// Deletes the snapshot and waits for the deletion to complete. A missing snapshot gives
		// false and nothing is sent.
		boolean response = false;
		long startTime = 0;
		long endTime = 0;
		ElasticConnection connection = null;

		try
		{
			if (isSnapshotExist(repositoryName, snapshotName))
			{
				// Returns startTime on the system clock in milliseconds.
				startTime = System.currentTimeMillis();
				connection = getConnection(StorageInformation.StorageType.META);

				connection.getClient().admin().cluster()
						.prepareDeleteSnapshot(repositoryName, snapshotName).execute().actionGet();

				endTime = System.currentTimeMillis();
				response = true;
				LOGGER.info("{} snapshot has been deleted in {} ms. ", snapshotName,
						endTime - startTime);
			}
			else
			{
				LOGGER.info("{} snapshot does not exist.", snapshotName);
			}
		}
		finally
		{
			if (null != connection)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return response;
	}

	/**
	 *
	 * Restores a snapshot.
	 *
	 * @param repositoryName
	 *            name of the repository from where snapshot will restored.
	 * @param snapshotName
	 *            name of the snapshot to be restored.
	 * @return {@code true/false} depending on whether the snapshot restoring operation initiates
	 *         successfully.
	 */
	@Override
	public boolean restoreSnapshot(String repositoryName, String snapshotName)
	{
		// Restores the snapshot with default restore settings and waits for the call to return. It
		// needs both the repository and the snapshot to exist, and otherwise returns false.
		LOGGER.info("restore request for repository {}, snapshot {}.", repositoryName, snapshotName);
		boolean response = false;
		ElasticConnection connection = null;

		try
		{
			if (isRepositoryExist(repositoryName) && isSnapshotExist(repositoryName, snapshotName))
			{
				connection = getConnection(StorageInformation.StorageType.META);
				RestoreSnapshotRequest restoreSnapshotRequest = new RestoreSnapshotRequest(
						repositoryName, snapshotName);
				connection.getClient().admin().cluster().restoreSnapshot(restoreSnapshotRequest)
						.actionGet();
				response = true;
			}
			else
			{
				LOGGER.info("{} snapshot not exist.", snapshotName);
			}

		}
		finally
		{
			if (null != connection)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return response;
	}

	/**
	 *
	 * Checks the snapshot status.
	 *
	 * @param repositoryName
	 *            name of the repository to check.
	 * @param snapshotName
	 *            name of the snapshot to check.
	 * @return the shard counts and completion state of the snapshot, or null if it is not found.
	 */
	@Override
	public SnapshotStatusInfo snapshotStatus(String repositoryName, String snapshotName)
	{

		// Asks for the status of one snapshot. ignoreUnavailable means a missing snapshot gives an
		// empty list instead of an error, so the result is null.
		SnapshotStatusInfo snapshotStatusInfo = null;
		ElasticConnection connection = null;

		try
		{

			connection = getConnection(StorageInformation.StorageType.META);
			SnapshotsStatusRequest snapshotStatusRequest = new SnapshotsStatusRequest();
			snapshotStatusRequest.repository(repositoryName);
			snapshotStatusRequest.snapshots(new String[] { snapshotName });
			snapshotStatusRequest.ignoreUnavailable(true);

			SnapshotsStatusResponse snapshotStatusResponse = connection.getClient().admin()
					.cluster().snapshotsStatus(snapshotStatusRequest).actionGet();

			List<SnapshotStatus> snapshotStatus = snapshotStatusResponse.getSnapshots();
			if (!snapshotStatus.isEmpty())
			{
				for (SnapshotStatus status : snapshotStatus)
				{
					if (snapshotName.equals(status.getSnapshot().getSnapshotId().getName()))
					{

						SnapshotShardsStats snapshotStats = status.getShardsStats();
						snapshotStatusInfo = new SnapshotStatusInfo();
						snapshotStatusInfo.setTotalShards(snapshotStats.getTotalShards());
						snapshotStatusInfo.setDoneShards(snapshotStats.getDoneShards());
						snapshotStatusInfo.setCompleted(status.getState().completed());

						break;
					}
				}
			}
			else
			{
				LOGGER.info("{} snapshot not exist.", snapshotName);
			}

		}
		finally
		{
			if (connection != null)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return snapshotStatusInfo;
	}


	/**
	 * Builds one status entry per index from a cluster health request over all indices, with shard
	 * counts and the health status converted by name.
	 */
	@Override
	public List<IndexStatusInfo> getAllIndicesStatus()
	{
		ElasticConnection connection = null;
		List<IndexStatusInfo> statusInfoList = null;

		try
		{
			connection = getConnection(StorageInformation.StorageType.META);

			ClusterHealthRequest request = new ClusterHealthRequest();
			ClusterHealthResponse response = connection.getClient().admin().cluster()
					.health(request).actionGet();

			Map<String, ClusterIndexHealth> indices = response.getIndices();
			statusInfoList = new ArrayList<>(indices.size());

			for (Map.Entry<String, ClusterIndexHealth> indice : indices.entrySet())
			{

				ClusterIndexHealth indexHealthInfo = indice.getValue();

				IndexStatusInfo info = new IndexStatusInfo();
				info.setIndex(indexHealthInfo.getIndex());
				info.setNumberOfShards(indexHealthInfo.getNumberOfShards());
				info.setActiveShards(indexHealthInfo.getActiveShards());
				info.setNumberOfReplicas(indexHealthInfo.getNumberOfReplicas());
				info.setHealthStatus(IndexStatusInfo.HealthStatus.getEnum(
						indexHealthInfo.getStatus().name()));

				statusInfoList.add(info);
			}
		}
		finally
		{
			if (null != connection)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return statusInfoList;
	}

}
