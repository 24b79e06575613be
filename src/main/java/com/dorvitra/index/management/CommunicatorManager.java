/*
 * Routes dataset storage work to one of two back ends, chosen per call by the persistence type in
 * the StorageInformation: an Elasticsearch index communicator, or an Ignite thin-client
 * communicator for CACHE storage. Writes cover ingest and update with retry on version conflicts,
 * deletes by id or query, and statistics that are also stamped into a dataset meta record. Reads
 * either fetch directly or scroll, then hand rows to a ResultCallBackInterface in numbered parts:
 * a first chunk, then fixed-size chunks. Aggregation results, from nested bucket or paged
 * composite responses, are flattened into row maps keyed by an MD5-derived "idagg". One lazily
 * created instance holds the communicators, the validated configuration and a lifecycle state, and
 * getInstance must succeed before any other call.
 */
package com.dorvitra.index.management;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.common.Constants.FilterCriteria;
import com.dorvitra.datastorequery.queries.ColumnInfo;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.FilterQuery;
import com.dorvitra.datastorequery.queries.FilterQueryObject;
import com.dorvitra.datastorequery.queries.OuterFilterObject;
import com.dorvitra.datastorequery.queries.SortQueryObject;
import com.dorvitra.datastorequery.queries.TransformationQueryObject;
import com.dorvitra.datastorequery.queries.transformation.AggregationTransform;
import com.dorvitra.datastorequery.queries.transformation.Dimension;
import com.dorvitra.datastorequery.queries.transformation.Measure;
import com.dorvitra.ignite.CIIgniteSearchResponse;
import com.dorvitra.ignite.IgniteCommunicatorThinClient;
import com.dorvitra.ignite.IgniteThinClientConnectionManger;
import com.dorvitra.index.common.DataSetFilterInfo;
import com.dorvitra.index.common.DataSetStatistics;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.IndexCommunicationConfigurationException;
import com.dorvitra.index.common.RecordIngestResponse;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.index.common.StorageVersionConflictEngineException;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.interfaces.IndexCommunicator;
import com.dorvitra.index.interfaces.ResultCallBackInterface;
import com.dorvitra.index.provider.es.CIESSearchResponse;
import com.dorvitra.index.provider.es.DataMapComparator;
import com.dorvitra.platformsdk.businesstypes.DSTDetails;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.DatatypeConverter;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.breaker.CircuitBreakingException;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.MultiBucketConsumerService;
import org.elasticsearch.search.aggregations.bucket.composite.InternalComposite;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.InternalDateHistogram;
import org.elasticsearch.search.aggregations.bucket.missing.InternalMissing;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.InternalAvg;
import org.elasticsearch.search.aggregations.metrics.InternalCardinality;
import org.elasticsearch.search.aggregations.metrics.InternalMax;
import org.elasticsearch.search.aggregations.metrics.InternalMin;
import org.elasticsearch.search.aggregations.metrics.InternalSum;
import org.elasticsearch.search.aggregations.metrics.InternalTopHits;
import org.elasticsearch.search.aggregations.metrics.InternalValueCount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Of the methods here, only getInstance, deInitialize and getID are synchronized; every other
 * method reads the communicator fields without locking, so it relies on initialization having
 * finished first.
 */
public class CommunicatorManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommunicatorManager.class);
    /**
     * Lifecycle flag. initialize moves it DEINITIALIZED → INITIALIZING → INITIALIZED, and the two
     * de-initialize paths move it INITIALIZED → DEINITIALIZING → DEINITIALIZED. Any other starting
     * state is logged, and in initialize it also throws.
     */
    private ManagerState managerState = ManagerState.DEINITIALIZED;
    /**
     * Elasticsearch side, used by every non-CACHE operation and by all system-dataset and meta
     * lookups. It stays null when the configured engine is not ELASTICSEARCH, and is set back to
     * null on de-initialization.
     */
    private IndexCommunicator indexCommunicator = null;
    /**
     * Used only where the storage persist type is CACHE (or where deleteAllDatasetRecords is
     * passed CACHE). It is created in the same step as the Elasticsearch communicator.
     */
    private IgniteCommunicatorThinClient igniteCommunicator = null;
    /**
     * After validateAndSetDefaults, genericConfig supplies every tunable read here: scroll timeout
     * and batch sizes, chunk sizes, direct-fetch limit, retry count, composite-aggregation
     * thresholds and pacing sleep.
     */
    private IndexCommunicationConfiguration indexerConfig = null;
    /**
     * One shared digest instance for all calls to getID, which is synchronized because a
     * MessageDigest keeps internal state between update and digest. It stays null until initialize
     * completes.
     */
    private MessageDigest md5;
    private String invalidDataFromESInMeasureMsg = "Invalid data returned from ES in measure (Infinite or NaN). No need to send this record";
	/**
	 * Created once by getInstance. Neither de-initialize path clears it, so a later getInstance
	 * returns this same object.
	 */
	private static CommunicatorManager instance = null;
	/**
	 * When both global managers are set before the first getInstance, the communicator reuses them
	 * instead of creating its own. While they are set, deInitialize does nothing and only
	 * deInitializeGlobalConnection tears down.
	 */
	private static com.dorvitra.index.provider.es.ElasticConnectionManager globalDataNodeElasticConnectionManager = null;
	private static com.dorvitra.index.provider.es.ElasticConnectionManager globalMetaNodeElasticConnectionManager = null;
	/**
	 * Keys of the map returned by getCompositeAggregatedData. RECORDLIST holds the (possibly
	 * trimmed) rows, and RECORDCOUNT holds how many rows were accepted across all pages.
	 */
	private static String RECORDLIST = "recordList"; 
	private static String RECORDCOUNT = "recordCount";

    /**
     * Private so that construction goes only through getInstance. A failure in initialize
     * propagates out of the constructor, and no instance is stored.
     */
    private CommunicatorManager(IndexCommunicationConfiguration indexerConfig) throws DataStoreException {
        initialize(indexerConfig);
    }

	/**
	 * Builds both communicators. The Elasticsearch side gets a data-node manager and a meta-node
	 * manager, shared or local. The Ignite side always gets a new connection manager, initialized
	 * with the same configuration before it is handed to the communicator.
	 */
	private void initializeElasticSearchIndexCommunicator() throws DataStoreException {
        indexCommunicator = new com.dorvitra.index.provider.es.ElasticSearchIndexCommunicator();
        igniteCommunicator = new IgniteCommunicatorThinClient();
    	// Both globals must be present to take this branch. They are re-initialized with this
    	// instance's configuration before being handed over, so they run with the settings passed
    	// to getInstance.
    	if(globalDataNodeElasticConnectionManager != null && globalMetaNodeElasticConnectionManager != null)
    	{
    		globalDataNodeElasticConnectionManager.initialize(indexerConfig);
    		globalMetaNodeElasticConnectionManager.initialize(indexerConfig);
    		indexCommunicator.initialize(indexerConfig, globalDataNodeElasticConnectionManager, globalMetaNodeElasticConnectionManager);
    	}
    	else
    	{
	        // Data Elastic index manager
	        com.dorvitra.index.provider.es.ElasticConnectionManager elasticDataConnectionManagerLocal = new com.dorvitra.index.provider.es.ElasticConnectionManager(com.dorvitra.index.provider.es.ElasticConnectionManager.ElasticNodeType.DATA);
	        elasticDataConnectionManagerLocal.initialize(indexerConfig);
	
	        // Meta Elastic index manager
	        com.dorvitra.index.provider.es.ElasticConnectionManager elasticMetaConnectionManagerLocal = new com.dorvitra.index.provider.es.ElasticConnectionManager(com.dorvitra.index.provider.es.ElasticConnectionManager.ElasticNodeType.META);
	        elasticMetaConnectionManagerLocal.initialize(indexerConfig);
	        indexCommunicator.initialize(indexerConfig, elasticDataConnectionManagerLocal, elasticMetaConnectionManagerLocal);
    	}
        // Ignite thin client
        IgniteThinClientConnectionManger connectionManager = new IgniteThinClientConnectionManger();
        connectionManager.initialize(indexerConfig);
        igniteCommunicator.initialize(indexerConfig, connectionManager);
    }

    public IndexCommunicator getESCommunicator() {
	    return indexCommunicator;
    }
    public IgniteCommunicatorThinClient getIgniteCommunicator() {
	    return igniteCommunicator;
    }
    /**
     * Returns the object on which validateAndSetDefaults ran, so its defaulted fields are already
     * filled in. It is the caller's own object when one was passed to getInstance.
     */
    public IndexCommunicationConfiguration updatedConfiguration()
    {
    	return indexerConfig;
    }
    /**
     * Must be called before the first getInstance for the managers to be used at connection time.
     * Once an instance exists, initialize is not rerun, and setting them only changes which
     * de-initialize path acts.
     */
    public static void setGlobalElasticConnectionManager(com.dorvitra.index.provider.es.ElasticConnectionManager globalDataNodeElasticConnectionManagerParam, com.dorvitra.index.provider.es.ElasticConnectionManager globalMetaNodeElasticConnectionManagerParam)
    {
    	globalDataNodeElasticConnectionManager = globalDataNodeElasticConnectionManagerParam;
    	globalMetaNodeElasticConnectionManager = globalMetaNodeElasticConnectionManagerParam;
    }
    /**
     * Acts only when both global managers are set and the instance has an Elasticsearch
     * communicator. It shuts down that communicator alone: igniteCommunicator and the singleton
     * reference are left in place, and the state ends as DEINITIALIZED.
     */
    public static void deInitializeGlobalConnection()
    {
    	if(globalDataNodeElasticConnectionManager != null && globalMetaNodeElasticConnectionManager != null) {
    		if(instance != null && instance.indexCommunicator != null) {
    			if (ManagerState.INITIALIZED == instance.managerState) {
    				instance.managerState = ManagerState.DEINITIALIZING;
    				instance.indexCommunicator.deInitialize();
    				instance.indexCommunicator = null;
    				instance.managerState = ManagerState.DEINITIALIZED;
    			} else {
    				LOGGER.error("Inconsistent state '{}' Found For Manager", instance.managerState);
    			}
    		}
    	}
    }
    /**
     * Locks on the class, so concurrent first calls create exactly one instance. The configuration
     * is used only on the call that creates it; later arguments are ignored. If construction
     * throws, instance stays null and the next call tries again.
     */
    public static synchronized CommunicatorManager getInstance(IndexCommunicationConfiguration configuration) throws DataStoreException {
    	if(instance == null)
    	{
    		instance = new CommunicatorManager(configuration);
    	}
    	
    	return instance;
    	
    }
    /**
     * Runs once, from the constructor. A null configuration is replaced by a default one. An
     * unsupported engine is only logged: the state still becomes INITIALIZED while both
     * communicator fields stay null. If the configuration or MD5 lookup fails, the state is left
     * at INITIALIZING and a DataStoreException is thrown.
     */
    private void initialize(IndexCommunicationConfiguration indexerConfig) throws DataStoreException {

	    try {
		    if (ManagerState.DEINITIALIZED != managerState) {
			    LOGGER.error("Inconsistent State '{}' Found For Manager", managerState);
			    throw new IllegalStateException("Inconsistent State " + managerState.name() + " Found for Manager");
		    }
		    managerState = ManagerState.INITIALIZING;
		    if (indexerConfig == null) {
			    this.indexerConfig = new IndexCommunicationConfiguration();
		    }
		    else {
			    this.indexerConfig = indexerConfig;
		    }

		    // Must run before indexengine is read and before any genericConfig value is used,
		    // because it fills the defaults those reads depend on.
		    this.indexerConfig.validateAndSetDefaults();
		    if (this.indexerConfig.genericConfig.indexengine.equals(ICLConstants.IndexerEngine.ELASTICSEARCH)) {
			    initializeElasticSearchIndexCommunicator();
		    }
		    else {
			    LOGGER.error("Unsupported Indexer Engine identified:'{}'. Supported Indexer Engines:'{}'", this.indexerConfig.genericConfig.indexengine, ICLConstants.IndexerEngine.ELASTICSEARCH);
		    }
		    // MD5 is part of the Java platform's required algorithms, so the
		    // NoSuchAlgorithmException branch is not expected on a standard JVM.
		    md5 = MessageDigest.getInstance("MD5");
		    managerState = ManagerState.INITIALIZED;
	    }catch(IndexCommunicationConfigurationException | NoSuchAlgorithmException e) {
		    LOGGER.error("Exception occured while Initializing Communication Manager, Exception: ", e);
		    throw new DataStoreException(e);
	    }

    }

	/**
	 * Tears down only when no global manager is set, since this instance does not own the shared
	 * ones. It needs INITIALIZED and calls deInitialize on the Elasticsearch communicator. Both
	 * communicator references are dropped; the Ignite one is only dereferenced.
	 */
	public synchronized void deInitialize() {
		if(globalDataNodeElasticConnectionManager == null && globalMetaNodeElasticConnectionManager == null)
		{
	        if (ManagerState.INITIALIZED == managerState) {
	            managerState = ManagerState.DEINITIALIZING;
	            indexCommunicator.deInitialize();
	            indexCommunicator = null;
	            igniteCommunicator = null;
	            managerState = ManagerState.DEINITIALIZED;
	        }
	        else {
	            LOGGER.error("Inconsistent State '{}' Found For Manager", managerState);
	        }
		}
    }

    /**
     * Always goes to Elasticsearch, whatever the persist type, and passes false as the third flag
     * — the same position deleteDSRecords fills with isDorvitraPrimaryKey. It returns the ids the
     * communicator reports as deleted.
     */
    public List<String> deleteRecordsFromIndex(Set<String> recordIds, StorageInformation storageinfo) throws DataStoreException {
        return indexCommunicator.deleteRecords(storageinfo, recordIds, false);
    }
    /**
     * The order is fixed: delete, stamp the meta update time, then count what remains, so the
     * returned total reflects the deletion. Any failure, including a DataStoreException with its
     * own code, is logged and rethrown as a new DataStoreException carrying only the message.
     */
    public DataSetStatistics deleteDatasetRecordsByQuery(StorageInformation storageInformation, StorageInformation metaStorageInformation, final DataStoreQuery query) throws DataStoreException {
    	DataSetStatistics datasetStats = null;
        try {
            LOGGER.debug("Entry deleteDatasetRecordsByQuery method for dsID: {}", storageInformation.getDsid());
        	long start = System.currentTimeMillis();
        	long deletedRecords = 0;
            if (storageInformation.getPersistType() == PersistenceType.CACHE) {
                deletedRecords = igniteCommunicator.deleteRecordsByQuery(storageInformation, query);
            } else {
        	    deletedRecords = indexCommunicator.deleteRecordsByQuery(storageInformation, query);
            }
        	datasetStats = new DataSetStatistics();
            // Reads the update time from a freshly created DataSetStatistics, because no time is
            // set on it before this call.
            updateDsLastUpdateTime(storageInformation.getDsid(), metaStorageInformation, datasetStats);
        	long totalNumberOfRecords = 0;
            if (storageInformation.getPersistType() == PersistenceType.CACHE) {
                totalNumberOfRecords = igniteCommunicator.getCountOfRecordInStorageByDSId(storageInformation);
            } else {
        	    totalNumberOfRecords = indexCommunicator.getCountOfRecordInStorageByDSId(storageInformation);
            }

        	datasetStats.setExplorationId(storageInformation.getExplorationId());
        	datasetStats.setTotalRecordsPresent(totalNumberOfRecords);
        	datasetStats.setTotalDeletedRecords(deletedRecords);
        	LOGGER.debug("Inside deleteDatasetRecordsByQuery method: deletedRecords: {}, for explorationId :{} and dsID: {}", deletedRecords, storageInformation.getExplorationId(), storageInformation.getDsid());
        	LOGGER.debug("Exit Time taken by deleteDatasetRecordsByQuery method: {}, dsID: {}", (System.currentTimeMillis() - start), storageInformation.getDsid());
        } catch (Exception ex) {
            LOGGER.error("deleteDatasetRecordsByQuery: Error while deleting data Excp:'{}'", ex);
            throw new DataStoreException(ex.getMessage());
        }
        return datasetStats;
    }
	/**
	 * The back end comes from the persistAt argument, not from storageInforamtion's own persist
	 * type, so a caller can force either store. It returns the communicator's deleted count.
	 */
	public long deleteAllDatasetRecords(StorageInformation storageInforamtion, PersistenceType persistAt) throws DataStoreException {

        if (PersistenceType.CACHE == persistAt) {
            return igniteCommunicator.deletaAllRecords(storageInforamtion);
        } else {
            return indexCommunicator.deletaAllRecords(storageInforamtion);
        }
    }
    public List<String> deleteRecordsFromSystemDS(Set<String> recordIds, StorageInformation storageInformation) throws DataStoreException {
        return indexCommunicator.deleteRecords(storageInformation, recordIds, false);
    }

    /**
     * System datasets always live in Elasticsearch here. There is no meta-time stamp and no
     * remaining-count step, unlike deleteDatasetRecordsByQuery. Failures are rewrapped with the
     * message only.
     */
    public long deleteRecordsFromSystemDSByQuery(StorageInformation storageInformation, final DataStoreQuery query) throws DataStoreException {
        long deletedRecords = 0;
        try {
            LOGGER.debug("Entry deleteDatasetRecordsByQuery method for dsID: {}", storageInformation.getDsid());
            long start = System.currentTimeMillis();
            deletedRecords = indexCommunicator.deleteRecordsByQuery(storageInformation, query);
            LOGGER.debug("Inside deleteDatasetRecordsByQuery method: deletedRecords: {}, for explorationId :{} and dsID: {}", deletedRecords, storageInformation.getExplorationId(), storageInformation.getDsid());
            LOGGER.debug("Exit Time taken by deleteDatasetRecordsByQuery method: {}, dsID: {}", (System.currentTimeMillis() - start), storageInformation.getDsid());
        } catch (Exception ex) {
            LOGGER.error("deleteDatasetRecordsByQuery: Error while deleting data Excp:'{}'", ex);
            throw new DataStoreException(ex.getMessage());
        }
        return deletedRecords;
    }
    //add record in existing system dataset
    public List<Map<String, Object>> ingestRecordsInSystemDS(List<Map<String, Object>> data, StorageInformation storageInformation) throws DataStoreException {
    	RecordIngestResponse ingestResponse = indexCommunicator.ingestRecords(storageInformation, data);
    	List<Map<String, Object>> recordsIdToUpdate = ingestResponse.getRecordsToBeUpdated();
    	updateExsitingRecords(storageInformation, recordsIdToUpdate);   	

    	return recordsIdToUpdate;
    }

    /**
     * add dataset meta records in existing system dataset, each with the on-disk path of its flushed data
     */
    public List<Map<String, Object>> ingestDataSetMetaInfo(List<Map<String, Object>> data, StorageInformation storageInformation, String createdBy, long createdOn) throws DataStoreException {

        // Only CREATEDBY and CREATEDON are read from this map, by getFlushDataOnDiskPath.
        // createdOn is boxed as a Long here, which matches the Long cast made there.
        Map<String, Object> explorationmetaMap = new HashMap<>();
        explorationmetaMap.put("CREATEDBY", createdBy);
        explorationmetaMap.put("CREATEDON", createdOn);

        for (Map<String, Object> row : data) {
            String dsId = (String) row.get("dsId");
            String explorationId = (String) row.get("explorationId");
            String dataPath = getFlushDataOnDiskPath(explorationId, dsId, explorationmetaMap);
            //addding file path for flush data
            row.put("path", dataPath);

        }

        RecordIngestResponse ingestResponse = indexCommunicator.ingestRecords(storageInformation, data);
        List<Map<String, Object>> recordsIdToUpdate = ingestResponse.getRecordsToBeUpdated();
        updateExsitingRecords(storageInformation, recordsIdToUpdate);

        return recordsIdToUpdate;
    }

    /**
     * Updates have no single-attempt variant: a version conflict is retried up to the configured
     * count before a DataStoreException is thrown.
     */
    public void updateRecordsInSystemDS(List<Map<String, Object>> data, StorageInformation storageInformation) throws DataStoreException {
        updateReocrdsWithRetry(storageInformation, data);
	}

    /**
     * Writes a batch and returns counts. With isToReplace, all existing records are first deleted
     * from the same back end. CACHE storage reports no running total (totalRecordsPresent stays 0)
     * and skips the meta time stamp. Elasticsearch storage gets total = count before ingest + new
     * records from the ingest response.
     */
    public DataSetStatistics ingestRecordsInIndex(List<Map<String, Object>> data, boolean isToReplace, StorageInformation storageInformation,StorageInformation metaStorageInfo) throws DataStoreException{
        if(data == null || data.isEmpty())
        {
        	throw new IllegalArgumentException("records can not be null of empty");
        }

    	DataSetStatistics datasetStats = new DataSetStatistics();
   		long totalNumberOfRecords = 0;
    	int totalNewRecords = 0;
    	int totalUpdatedRecords = 0;
        // The replace happens before the count below, so for Elasticsearch the starting total is
        // taken after the wipe. It is not atomic with the ingest: if ingest fails, the deleted
        // records stay deleted.
        if (isToReplace) {
        	LOGGER.warn("ingestRecordsInIndex called with isToReplace flag true for dsId {}", storageInformation.getDsid());
        	if (storageInformation.getPersistType() == PersistenceType.CACHE) {
        	    igniteCommunicator.deletaAllRecords(storageInformation);
            } else {
        	    indexCommunicator.deletaAllRecords(storageInformation);
            }
        }

        List<Map<String, Object>> recordsIdToUpdate = null;
    	long startTime = System.currentTimeMillis();
        if (storageInformation.getPersistType() == PersistenceType.CACHE) {
            recordsIdToUpdate = igniteCommunicator.ingestRecords(storageInformation, data);
        } else {
            // Counting before ingesting lets the total be computed as prior count plus new
            // records, without a second count query. Example: 40 present, 10 sent, 3 of them
            // existing → response reports 7 new → total 47.
            totalNumberOfRecords = indexCommunicator.getCountOfRecordInStorageByDSId(storageInformation);
    	    LOGGER.debug("PERFORMANCE Time taken in get count of record in ingest method in index dsId {}, record size {}, time {}", storageInformation.getDsid(), data.size(), (System.currentTimeMillis() - startTime));

    	    startTime = System.currentTimeMillis();
    	    RecordIngestResponse ingestResponse = indexCommunicator.ingestRecords(storageInformation, data);
    	    recordsIdToUpdate = ingestResponse.getRecordsToBeUpdated();
    	    if(recordsIdToUpdate != null)
    	    {
    	    	totalUpdatedRecords = recordsIdToUpdate.size();
    	    }

    	    totalNewRecords = ingestResponse.getNewRecordsCount();
    	    totalNumberOfRecords = totalNumberOfRecords + totalNewRecords;
        }

    	LOGGER.debug("PERFORMANCE Time taken in ingest record in index dsId {}, record size {}, time {}", storageInformation.getDsid(), data.size(), (System.currentTimeMillis() - startTime));
    	startTime = System.currentTimeMillis();
    	// Existing rows go through the retrying update only after the ingest call has returned
    	// them. For CACHE, the Ignite ingest result itself is the list of rows to update.
    	Set<String> updatedColumnIds = updateExsitingRecords(storageInformation, recordsIdToUpdate);
    	LOGGER.debug("PERFORMANCE Time taken in update existing records in ingest method in index dsId {}, record size {}, time {}", storageInformation.getDsid(), data.size(), (System.currentTimeMillis() - startTime));

        if (recordsIdToUpdate != null) {
            totalUpdatedRecords = recordsIdToUpdate.size();
        }

        // Set before updateDsLastUpdateTime, because that method copies this value into the meta
        // record.
        datasetStats.setUpdateTime(System.currentTimeMillis());
        datasetStats.setUpdatedColumnIds(updatedColumnIds);

        if (storageInformation.getPersistType() != PersistenceType.CACHE) {
            startTime = System.currentTimeMillis();
            updateDsLastUpdateTime(storageInformation.getDsid(), metaStorageInfo, datasetStats);
            LOGGER.debug("PERFORMANCE Time taken in update last touch time ingest method in index dsId {}, record size {}, time {}", storageInformation.getDsid(), data.size(),(System.currentTimeMillis() - startTime));
        }

    	// Recomputed from the input size instead of using the ingest response. Example: 10 rows
    	// sent, 3 returned for update → 7 new, 3 updated. For CACHE this is the only source of the
    	// new-record count.
    	totalNewRecords = data.size() - totalUpdatedRecords;
    	datasetStats.setExplorationId(storageInformation.getExplorationId());
    	datasetStats.setTotalRecordsPresent(totalNumberOfRecords);
    	datasetStats.setTotalNewRecords(totalNewRecords);
    	datasetStats.setTotalUpdatedRecords(totalUpdatedRecords);
        return datasetStats;
    }

    /**
     * Writes a one-row partial update, keyed by PRIMARYKEY = dsid, into the meta storage, with the
     * time currently held in datasetStats. Failures are logged and swallowed, so the caller's
     * ingest or delete still succeeds when the meta record is not stamped.
     */
    public void updateDsLastUpdateTime(String dsid, StorageInformation metaStorageInfo, DataSetStatistics datasetStats) {
        List<Map<String, Object>> dataSetMetaList = new ArrayList<>();
        Map<String, Object> metaDataRecord = new HashMap<>();

        // The key includes a trailing space. getDSPropertiesAndUpdateTime reads back exactly
        // "DSUpdateTime ", so both must change together.
        metaDataRecord.put("DSUpdateTime ", datasetStats.getUpdateTime());
        metaDataRecord.put("PRIMARYKEY", dsid);
        dataSetMetaList.add(metaDataRecord);

        try {
            updateRecordsInSystemDS(dataSetMetaList, metaStorageInfo);
        } catch (Exception exc) {
            LOGGER.error("fail to update laste updated time in ds meta for ds '{}' exception : ", dsid, exc);
        }
    }

    /**
     * Returns null when there is nothing to update, so callers get null for updatedColumnIds
     * rather than an empty set. Otherwise it returns the column ids the back end reports as
     * changed.
     */
    private Set<String> updateExsitingRecords(StorageInformation storageInformation, List<Map<String, Object>> updatedRecord) throws DataStoreException {
        Set<String> updatedColumnIds = null;

        if (updatedRecord != null && !updatedRecord.isEmpty()) {
            updatedColumnIds = updateReocrdsWithRetry(storageInformation, updatedRecord);
        }

        return updatedColumnIds;
    }

    /**
     * The Elasticsearch count is taken before updating. Updates do not change the record count, so
     * it stands for the total after the call. Every input row is reported as updated, whatever the
     * back end actually changed.
     */
    public DataSetStatistics updateRecordsInIndex(List<Map<String, Object>> data, StorageInformation storageInformation,StorageInformation metaStorageInfo) throws DataStoreException {
    	DataSetStatistics datasetStats = new DataSetStatistics();
    	long totalNumberOfRecords = 0;
        if (storageInformation.getPersistType() != PersistenceType.CACHE) {
            totalNumberOfRecords = indexCommunicator.getCountOfRecordInStorageByDSId(storageInformation);
        }
    	Set<String> updatedColumnIds = updateReocrdsWithRetry(storageInformation, data);

    	datasetStats.setUpdateTime(System.currentTimeMillis());
    	datasetStats.setExplorationId(storageInformation.getExplorationId());
    	datasetStats.setUpdatedColumnIds(updatedColumnIds);
    	datasetStats.setTotalRecordsPresent(totalNumberOfRecords);
    	datasetStats.setTotalUpdatedRecords(data.size());
        if (storageInformation.getPersistType() != PersistenceType.CACHE) {
            updateDsLastUpdateTime(storageInformation.getDsid(), metaStorageInfo, datasetStats);
        }

        return datasetStats;
	}

	/**
	 * Allows maxUpdateReryAttempts + 1 tries in all, with no delay between them. Example: limit 3
	 * → attempts while retry is 0,1,2,3; a fourth conflict makes retry 4 > 3 and throws. Only
	 * StorageVersionConflictEngineException is retried; any other exception propagates on the
	 * first attempt.
	 */
	private Set<String> updateReocrdsWithRetry(StorageInformation storageInformation, List<Map<String, Object>> data) throws DataStoreException {
	    Set<String> updatedColumnIds = null;
		int retry = 0;
		int totalRetry = indexerConfig.genericConfig.maxUpdateReryAttempts;
		while(retry <= totalRetry ) {
			try
			{
	            if (storageInformation.getPersistType() == PersistenceType.CACHE) {
	                updatedColumnIds = igniteCommunicator.updateRecords(storageInformation, data);
                } else {
        		    updatedColumnIds = indexCommunicator.updateRecords(storageInformation, data);
                }
			    break;
			}
			catch(StorageVersionConflictEngineException ex)
			{
			    LOGGER.debug("updateRecordsInIndex Version Conflict occurred for DSId : '{}', storageId : '{}', Exception: ", storageInformation.getDsid(), storageInformation.getStorageId(), ex);
				retry++;
			}
		}
		if (retry > totalRetry)
		{
			LOGGER.error("retry attemp '{}' for updating data is more than allowed '{}' for VersionConflictEngineException", retry, totalRetry);
			throw new DataStoreException("retry '" + retry + "' is more than allowed '" + totalRetry + "' for VersionConflictEngineException ");
		}
        return updatedColumnIds;
    }

    /**
     * Convenience overload: firstChunkSize -1 falls back to the configured first chunk size, and
     * refresh is always requested.
     */
    public void getAndProcessRecords(String dataSetId, DataStoreQuery dataStoreQuery, ResultCallBackInterface resultHandler, boolean applyFilter, StorageInformation storageInfo, long scrTimeOut, int scrollBatchSize) throws DataStoreException {
    	this.getAndProcessRecords(dataSetId, dataStoreQuery,resultHandler,applyFilter, storageInfo, scrTimeOut, scrollBatchSize, -1, true);
    }

   /**
    * Reports the storage status to the handler first, then picks a path. AGGREGATE transformations
    * go to getandProcessAggregatedData, whatever the persist type. Otherwise CACHE scrolls Ignite,
    * and Elasticsearch either fetches directly or scrolls. Every rows-to-handler path stops early
    * once the handler's isAcceptResult turns false.
    */
   public void getAndProcessRecords(String dataSetId, DataStoreQuery dataStoreQuery, ResultCallBackInterface resultHandler, boolean applyFilter, StorageInformation storageInfo, long scrTimeOut, int scrollBatchSize, int firstChunkSize, boolean isRefreshRequired) throws DataStoreException {
    	resultHandler.processDSStroageStatus(storageInfo.getDsStatus());
    	CIIgniteSearchResponse searchResponse = null;
		if(Optional.ofNullable(dataStoreQuery.getTransformationQueries()).isPresent() && Constants.TransformationType.AGGREGATE.equals(dataStoreQuery.getTransformationQueries().getTransformationType())) {
    		try {
    		    AtomicBoolean isCompleteRecord = new AtomicBoolean(true);
    		    AtomicBoolean isIncompleteResultDueToShardFailed = new AtomicBoolean(false);

    		    getandProcessAggregatedData(dataStoreQuery, storageInfo, isCompleteRecord, isIncompleteResultDueToShardFailed, resultHandler, dataSetId, firstChunkSize, isRefreshRequired);
    		} catch (Exception ex) {
    		    LOGGER.error("Exception while getting Aggregated Data. Exception: ", ex);
    		    // Two Elasticsearch limit errors get their own codes when they are the cause of
    		    // the wrapped exception: too many buckets → DS_STO_102, circuit breaker →
    		    // DS_STO_103. Anything else is wrapped whole.
    		    if(ex.getCause() instanceof MultiBucketConsumerService.TooManyBucketsException) {
    		    	throw new DataStoreException(ex.getCause().getMessage(),"DS_STO_102");
    		    }
    		    else if(ex.getCause() instanceof CircuitBreakingException) {
    		    	throw new DataStoreException(ex.getCause().getMessage(),"DS_STO_103");
    		    }
    		    else {
    		    	throw new DataStoreException(ex);
    		    }
    		}
    	}
        else
		{
            // Clamps the caller's timeout to the configured maximum. Example with a configured
            // 60000: 0 or -1 → 60000, 120000 → 60000, 30000 → 30000.
            long scrollTimeOut = scrTimeOut;
            if (scrollTimeOut <= 0 || scrollTimeOut > indexerConfig.genericConfig.scrollTimeOut) {
            	scrollTimeOut = indexerConfig.genericConfig.scrollTimeOut;
		    }
            if (storageInfo.getPersistType() == PersistenceType.CACHE) {
    			try {
					// The cache path always uses the configured scroll batch size and ignores the
					// caller's scrollBatchSize. The result set is closed in finally even when the
					// handler throws.
					searchResponse = igniteCommunicator.searchObjectsByScroll(storageInfo, dataStoreQuery,scrollTimeOut,  indexerConfig.genericConfig.scrollBatchSize);
					processRecordsInChunksFromCache(resultHandler,searchResponse,dataStoreQuery,scrollTimeOut, firstChunkSize, indexerConfig.genericConfig.scrollBatchSize);
				} finally {
					if(searchResponse != null)
					{
						igniteCommunicator.closeResultSet(searchResponse.getSearchResponse());
						searchResponse = null;
					}
				}
            } else {
                int viewDataLimit = this.getViewDataLimit(dataStoreQuery);
                int scrollSize = indexerConfig.genericConfig.scrollBatchSize;

                // A positive caller batch can only shrink the configured size. This scrollSize is
                // used only in the direct-fetch decision, while the scroll request below is passed
                // the caller's raw scrollBatchSize.
                if (scrollBatchSize > 0) {
                    scrollSize = Math.min(scrollBatchSize, indexerConfig.genericConfig.scrollBatchSize);
                }

                // Direct fetch needs a reduction limit (not -1) that fits within one scroll page
                // plus one and within directFecthLimit. Example: page 1000, direct limit 5000 → a
                // limit of 500 fetches directly; a limit of 2000 or no limit scrolls.
                if (viewDataLimit <= scrollSize + 1 && viewDataLimit != -1 && viewDataLimit <= indexerConfig.genericConfig.directFecthLimit) {
                    // direct fetch
                    List<Map<String, Object>> records = indexCommunicator.getRecordSet(storageInfo, dataStoreQuery, isRefreshRequired);
                    processRecordsToResultCallBack(storageInfo.getDsid(), resultHandler, records, dataStoreQuery, firstChunkSize, records.size(), storageInfo);
                } else {
                    CIESSearchResponse esSearchResponse = null;
                    try {
                        esSearchResponse = indexCommunicator.searchObjectsByScroll(storageInfo, dataStoreQuery, scrollTimeOut, scrollBatchSize, isRefreshRequired);

                        processRecordsInChunks(resultHandler, esSearchResponse, dataStoreQuery, scrollTimeOut, firstChunkSize);
                    } finally {
                        if (esSearchResponse != null) {
                            // The scroll context is cleared in finally, so an exception from the
                            // handler or a page fetch does not leave it open until the timeout.
                            indexCommunicator.clearScroll(esSearchResponse);
                            esSearchResponse = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the first dimension that has a reduction algorithm and is not group-by. The dimensions
     * are a Set, so when several qualify, its iteration order decides which one wins. Returns null
     * when none qualifies.
     */
    private Dimension getDimension(DataStoreQuery dataStoreQuery) {
        Dimension xAxisDimension = null;

        if (dataStoreQuery.getTransformationQueries() != null && dataStoreQuery.getTransformationQueries().getAggregationTransform() != null && dataStoreQuery.getTransformationQueries().getAggregationTransform().getDimensions() != null) {
            Set<Dimension> dimensions = dataStoreQuery.getTransformationQueries().getAggregationTransform().getDimensions();
            for (Dimension dimension: dimensions) {
                if(dimension.getReductionAlgorithm() != null && !dimension.isGroupBy()) {
                    xAxisDimension = dimension;
                    break;
                }
            }
        }

        return xAxisDimension;
    }

    /**
     * Returns -1 when there is no such dimension. processAggregatedRecords treats -1 as "use every
     * record".
     */
    private int getDataLimit(DataStoreQuery dataStoreQuery) {
        int limit = -1;
        final Dimension xAxisDimension = this.getDimension(dataStoreQuery);
        if (xAxisDimension != null && xAxisDimension.getReductionAlgorithm() != null) {
            limit = xAxisDimension.getReductionAlgorithm().getLimit();

        }
        return limit;
    }

    /**
     * Delivers an already fetched list in parts. The reported total is the matched count when the
     * query asks for it, otherwise the list size. The first part holds firstChunkLength rows and
     * later parts hold the configured chunkSize. Lists no longer than the first chunk go out as a
     * single last part, and a null list is passed through with an expected count of 0.
     */
    private void processRecordsToResultCallBack(String dataSetId, ResultCallBackInterface resultHandler, List<Map<String, Object>> records, DataStoreQuery dataStoreQuery, int firstChunkSize, int totalRecordCount, StorageInformation storageInfo) throws DataStoreException {
        int partNumber = 1;
        long totalRecords = 0;
        if (dataStoreQuery.isFetchCountOfMatchedRecords()) {
            totalRecords = indexCommunicator.getMatchedCount(dataStoreQuery, storageInfo);
        }
        resultHandler.setIsIncompleteResultDueToShardFailed(false);

        int limit = -1;
        int viewDataLimit = this.getViewDataLimit(dataStoreQuery);
        int firstChunkLength = firstChunkSize;
        if (firstChunkLength <= 0) {
            firstChunkLength = indexerConfig.genericConfig.firstChunkSize;
        }

        if (records != null) {
            if (viewDataLimit == -1) {
                viewDataLimit = records.size();
            }

            // A matched count of 0 (or no count requested) is replaced by the list size, so the
            // handler never gets a zero total for a non-empty list.
            if (totalRecords == 0) {
                totalRecords = records.size();
            }
            limit = records.size();
        }

        // Check the limit
        if (records != null && viewDataLimit > -1 && viewDataLimit < records.size() && viewDataLimit < firstChunkLength) {
            records.subList(viewDataLimit, records.size()).clear();
        }
        limit = Math.min(limit, viewDataLimit);
        int totalExpectedResult = Math.min(limit, (records != null ? records.size() : 0));

        if (records != null && records.size() > firstChunkLength) {
            List<Map<String, Object>> tempRecords = new ArrayList<>();
            int chunkSize = firstChunkLength;
            boolean isLastPart = false;
            int recordCount = 1;

            // Boundaries use the running recordCount, so later parts end at multiples of chunkSize
            // rather than every chunkSize rows. Example: first 100, chunk 30 → parts end at rows
            // 100, 120, 150, 180… (the second part holds 20 rows). isLastPart is set only when a
            // boundary lands on the list's final row.
            for (int index = 0; index < records.size() && resultHandler.isAcceptResult() && index < limit; index++) {
                tempRecords.add(records.get(index));
                if (recordCount % chunkSize == 0) {
                    chunkSize = indexerConfig.genericConfig.chunkSize;
                    if (index == records.size() - 1) {
                        isLastPart = true;
                    }
                    resultHandler.processResult(dataSetId, tempRecords, partNumber, isLastPart, dataStoreQuery, totalRecords, totalExpectedResult);
                    partNumber++;
                    tempRecords = new ArrayList<>();
                }
                recordCount++;
            }
            // Rows left over after the loop — because the list ran out or the limit was hit — go
            // out as a part marked last.
            if (!tempRecords.isEmpty() && resultHandler.isAcceptResult()) {
                resultHandler.processResult(dataSetId, tempRecords, partNumber, true, dataStoreQuery, totalRecords, totalExpectedResult);
            }
        } else if (resultHandler.isAcceptResult()) {
            resultHandler.processResult(dataSetId, records, partNumber, true, dataStoreQuery, totalRecords, totalExpectedResult);
        }
    }

    /**
     * With a group-by and a list present, all rows go out in one last part, and both totals equal
     * totalRecordCount (or the list size when that is not positive). Otherwise it trims and chunks
     * like processRecordsToResultCallBack, but the loop bound comes from the x-axis dimension's
     * reduction limit rather than the list size.
     */
    private void processAggregatedRecords(String dataSetId, ResultCallBackInterface resultHandler, List<Map<String, Object>> records, DataStoreQuery dataStoreQuery, AtomicBoolean isCompleteRecord, AtomicBoolean isIncompleteResultDueToShardFailed, int firstChunkSize, int totalRecordCount) throws DataStoreException {
        int partNumber = 1;
        int totalRecords = 0;
        if(totalRecordCount > 0) {
           totalRecords = totalRecordCount;
        }
        int limit = -1;
        boolean isGroupByPresent = isGroupByPresent(dataStoreQuery);

        resultHandler.setIsCompleteAggregationResult(isCompleteRecord.get());
        resultHandler.setIsIncompleteResultDueToShardFailed(isIncompleteResultDueToShardFailed.get());

        if(isGroupByPresent && records != null) {
            if (totalRecords == 0) {
                totalRecords = records.size();
            }
            if(resultHandler.isAcceptResult()) {
                resultHandler.processResult(dataSetId, records, partNumber, true, dataStoreQuery, totalRecords, totalRecords);
            }
        } else {
			int viewDataLimit = this.getViewDataLimit(dataStoreQuery);
			int firstChunkLength = firstChunkSize;
			if(firstChunkLength<=0)
				firstChunkLength=indexerConfig.genericConfig.firstChunkSize;

			if (records != null) {
				if (viewDataLimit == -1) {
					viewDataLimit = records.size();
				}

				if (totalRecords == 0) {
					totalRecords = records.size();
				}

                // Example: x-axis limit 50, view limit 200, 300 rows → limit = min(50, 200) = 50,
                // so only the first 50 rows are delivered. totalRecords still reports 300 (or the
                // passed count).
                limit = this.getDataLimit(dataStoreQuery);
                if(limit == -1) {
                    limit = records.size();
                }
			}

			// Check the limit
			if (records != null && viewDataLimit > -1 && viewDataLimit < records.size() && viewDataLimit < firstChunkLength) {
				records.subList(viewDataLimit, records.size()).clear();
			}
			limit = Math.min(limit, viewDataLimit);
			int totalExpectedResult = Math.min(limit, (records != null ? records.size() : 0));

			if (records != null && records.size() > firstChunkLength) {
				List<Map<String, Object>> tempRecords = new ArrayList<>();
				int chunkSize = firstChunkLength;
				boolean isLastPart = false;
				int recordCount = 1;

				for (int index = 0; index < records.size() && resultHandler.isAcceptResult() && index < limit; index++) {
					tempRecords.add(records.get(index));
					if (recordCount % chunkSize == 0) {
						chunkSize = indexerConfig.genericConfig.chunkSize;
						if (index == records.size() - 1)
							isLastPart = true;
						resultHandler.processResult(dataSetId, tempRecords, partNumber, isLastPart, dataStoreQuery, totalRecords, totalExpectedResult);
						partNumber++;
						tempRecords = new ArrayList<>();
					}
					recordCount++;
				}
				if (!tempRecords.isEmpty() && resultHandler.isAcceptResult()) {
					resultHandler.processResult(dataSetId, tempRecords, partNumber, true, dataStoreQuery, totalRecords, totalExpectedResult);
				}
			} else if (resultHandler.isAcceptResult()) {
				resultHandler.processResult(dataSetId, records, partNumber, true, dataStoreQuery, totalRecords, totalExpectedResult);
			}
		}
    }

    /**
     * Sends the first window of a streaming composite aggregation. records must be non-null and
     * already cut to viewDataLimit. Every part, including the final one, is sent with isLastPart
     * false, because the final total arrives later through processUpdateCountInResultSet.
     * totalExpectedResult is the view limit itself.
     */
    private void processCompositeAggregatedRecords(String dataSetId, ResultCallBackInterface resultHandler, List<Map<String, Object>> records, DataStoreQuery dataStoreQuery, AtomicBoolean isCompleteRecord, AtomicBoolean isIncompleteResultDueToShardFailed, int firstChunkSize, int viewDataLimit) throws DataStoreException {
		int partNumber = 1;
		int totalRecords = 0;
		int limit = -1;

		resultHandler.setIsCompleteAggregationResult(isCompleteRecord.get());
		resultHandler.setIsIncompleteResultDueToShardFailed(isIncompleteResultDueToShardFailed.get());

		{

			int firstChunkLength = firstChunkSize;
			if (firstChunkLength <= 0)
				firstChunkLength = indexerConfig.genericConfig.firstChunkSize;

			totalRecords = records.size();
			limit = records.size();

			// Check the limit
			limit = Math.min(limit, viewDataLimit);
			int totalExpectedResult = viewDataLimit;

			{
				List<Map<String, Object>> tempRecords = new ArrayList<>();
				int chunkSize = firstChunkLength;
				boolean isLastPart = false;
				int recordCount = 1;

				for (int index = 0; index < records.size() && resultHandler.isAcceptResult() && index < limit; index++) {
					tempRecords.add(records.get(index));
					if (recordCount % chunkSize == 0) {
						chunkSize = indexerConfig.genericConfig.chunkSize;
						resultHandler.processResult(dataSetId, tempRecords, partNumber, isLastPart, dataStoreQuery, totalRecords, totalExpectedResult);
						partNumber++;
						tempRecords = new ArrayList<>();
					}
					recordCount++;
				}
				if (!tempRecords.isEmpty() && resultHandler.isAcceptResult()) {
					resultHandler.processResult(dataSetId, tempRecords, partNumber, isLastPart, dataStoreQuery, totalRecords, totalExpectedResult);
				}
			}
		}
	}

    /**
     * True only with exactly one measure and at least one group-by dimension. A group-by dimension
     * alongside two or more measures returns false.
     */
    public static boolean isGroupByPresent(DataStoreQuery dataStoreQuery) {
        boolean isGroupBy = false;
        AggregationTransform aggTransform = null;

        if (dataStoreQuery.getTransformationQueries() != null) {
            aggTransform = dataStoreQuery.getTransformationQueries().getAggregationTransform();
        }

        if (aggTransform != null) {
            final Set<Dimension> dimensions = aggTransform.getDimensions();
            final Set<Measure> measures = aggTransform.getMeasures();

            if (dimensions != null && measures != null && measures.size()==1) {
                for (Dimension dimension : dimensions) {
                    if(dimension.isGroupBy()) {
                        isGroupBy = true;
                        break;
                    }
                }
            }
        }

        return isGroupBy;
    }

    /**
     * Streams an open scroll to the handler. Pages accumulate until their combined size exceeds
     * firstChunkLength. That batch then goes out as two parts, the first chunk and the rest, and
     * every later page goes out as its own part. Example with first chunk 100 and pages of 40:
     * nothing at 40 or 80; at 120, rows 0–99 go as part 1 and rows 100–119 as part 2.
     */
    private void processRecordsInChunks(ResultCallBackInterface resultHandler, CIESSearchResponse searchResponse, DataStoreQuery dataStoreQuery, long scrollTimeOut, int firstChunkSize) throws DataStoreException {
        List<Map<String, Object>> records = null;
        List<Map<String, Object>> tempRecords = null;
        int partNumber = 1;
        boolean isLastPart = false;
        boolean isIncompleteResultDueToShardFailed = isIncompleteResultDueToShardFailed(searchResponse.getSearchResponse());

        resultHandler.setIsIncompleteResultDueToShardFailed(isIncompleteResultDueToShardFailed);

        // totalRecords starts as total hits and may be replaced by a matched count. The expected
        // count is capped at the response's limit. Example: 5000 hits, limit 1000 → 1000 expected.
        long totalRecords = searchResponse.getTotalHits();
        long totalExpectedRecords = searchResponse.getTotalHits();
        totalExpectedRecords = Math.min(totalExpectedRecords, searchResponse.getLimit());

        int firstChunkLength = firstChunkSize;
        if (firstChunkLength <= 0) {
            firstChunkLength = indexerConfig.genericConfig.firstChunkSize;
        }

        if (dataStoreQuery.isFetchCountOfMatchedRecords()) {
            totalRecords = indexCommunicator.getMatchedCount(dataStoreQuery, searchResponse.getStorageInformation());
        }
        do {
            records = indexCommunicator.getNextRecordSet(searchResponse, scrollTimeOut);
            if (tempRecords == null) {
                // The first page list is kept and then grown with addAll, so later pages are
                // appended to the list object the communicator returned.
                tempRecords = records;
            } else {
                tempRecords.addAll(records);
            }

            if (!searchResponse.isRecordsAvailable()) {
                isLastPart = true;
            }

            if (resultHandler.isAcceptResult()) {
                try {
                    int recordSize = tempRecords.size();
                    LOGGER.debug("processRecordsInChunks for dsId {}, storageId {}, partNumber {} & recordReturn {}", searchResponse.getStorageInformation().getDsid(), searchResponse.getStorageInformation().getStorageId(), partNumber, recordSize);

                    // Equal to firstChunkLength is not enough: a first batch of exactly that size
                    // waits for the next page, unless the scroll has ended, in which case the
                    // block below sends it as the single last part.
                    if (partNumber == 1 && recordSize > firstChunkLength) {
                        resultHandler.processResult(searchResponse.getStorageInformation().getDsid(), tempRecords.subList(0, firstChunkLength), partNumber, false, dataStoreQuery, totalRecords, totalExpectedRecords);
                        partNumber++;
                        resultHandler.processResult(searchResponse.getStorageInformation().getDsid(), tempRecords.subList(firstChunkLength, recordSize), partNumber, isLastPart, dataStoreQuery, totalRecords, totalExpectedRecords);
                        partNumber++;
                        tempRecords = null;
                    } else if (partNumber != 1) {
                        resultHandler.processResult(searchResponse.getStorageInformation().getDsid(), tempRecords, partNumber, isLastPart, dataStoreQuery, totalRecords, totalExpectedRecords);
                        partNumber++;
                        tempRecords = null;
                    }
                } catch (IllegalArgumentException exc) {
                    LOGGER.debug("operation aborted..", exc);
                }
                // This covers a scroll that ends before the first-chunk threshold is crossed:
                // everything gathered so far is sent as part 1, marked last.
                if (isLastPart && tempRecords != null) {
                    resultHandler.processResult(searchResponse.getStorageInformation().getDsid(), tempRecords, partNumber, isLastPart, dataStoreQuery, totalRecords, totalExpectedRecords);
                    partNumber++;
                    tempRecords = null;
                }
            }

        } while (resultHandler.isAcceptResult() && searchResponse.isRecordsAvailable());
    }
    /**
     * The Ignite counterpart of processRecordsInChunks, with the same first-chunk accumulation and
     * splitting. It differs in three ways: the shard-failure flag is always false, pages are
     * pulled with scrollBatchSize instead of a timeout, and the total is never replaced by a
     * matched count.
     */
    private void processRecordsInChunksFromCache(ResultCallBackInterface resultHandler, CIIgniteSearchResponse searchResponse, DataStoreQuery dataStoreQuery, long scrollTimeOut, int firstChunkSize, int scrollBatchSize) throws DataStoreException {
        List<Map<String, Object>> records = null;
        List<Map<String, Object>> tempRecords = null;
        int partNumber = 1;
        boolean isLastPart = false;
        resultHandler.setIsIncompleteResultDueToShardFailed(false);
        long totalRecords = searchResponse.getTotalHits();
        long totalExpectedRecords = searchResponse.getTotalHits();
        totalExpectedRecords = Math.min(totalExpectedRecords, searchResponse.getLimit());

        int firstChunkLength = firstChunkSize;
        if (firstChunkLength <= 0) {
            firstChunkLength = indexerConfig.genericConfig.firstChunkSize;
        }
        do {
        	records = igniteCommunicator.getNextRecordSet(searchResponse,scrollBatchSize);
            if (tempRecords == null) {
                tempRecords = records;
            } else {
                tempRecords.addAll(records);
            }

            if (!searchResponse.isRecordsAvailable()) {
                isLastPart = true;
            }

            if (resultHandler.isAcceptResult()) {
                try {
                    int recordSize = tempRecords.size();
                    LOGGER.debug("processRecordsInChunks for dsId {}, storageId {}, partNumber {} & recordReturn {}", searchResponse.getStorageInformation().getDsid(), searchResponse.getStorageInformation().getStorageId(), partNumber, recordSize);
                    if (partNumber == 1 && recordSize > firstChunkLength) {
                        resultHandler.processResult(searchResponse.getStorageInformation().getDsid(), tempRecords.subList(0, firstChunkLength), partNumber, false, dataStoreQuery, totalRecords, totalExpectedRecords);
                        partNumber++;
                        resultHandler.processResult(searchResponse.getStorageInformation().getDsid(), tempRecords.subList(firstChunkLength, recordSize), partNumber, isLastPart, dataStoreQuery, totalRecords, totalExpectedRecords);
                        partNumber++;
                        tempRecords = null;
                    } else if (partNumber != 1) {
                        resultHandler.processResult(searchResponse.getStorageInformation().getDsid(), tempRecords, partNumber, isLastPart, dataStoreQuery, totalRecords, totalExpectedRecords);
                        partNumber++;
                        tempRecords = null;
                    }
                } catch (IllegalArgumentException exc) {
                    LOGGER.debug("operation aborted..", exc);
                }
                if (isLastPart && tempRecords != null) {
                    resultHandler.processResult(searchResponse.getStorageInformation().getDsid(), tempRecords, partNumber, isLastPart, dataStoreQuery, totalRecords, totalExpectedRecords);
                    partNumber++;
                    tempRecords = null;
                }
            }

        } while (resultHandler.isAcceptResult() && searchResponse.isRecordsAvailable());
    }
    /**
     * Incomplete whenever any shard did not succeed. Example: 5 total, 4 successful → true. A null
     * response counts as complete.
     */
    private boolean isIncompleteResultDueToShardFailed(SearchResponse searchResponse) {
        boolean isIncompleteResult = false;

        if (searchResponse != null) {
            // Check if the result is complete one or not.
            if (searchResponse.getTotalShards() - searchResponse.getSuccessfulShards() != 0) {
                isIncompleteResult = true;
            }
        }

        return isIncompleteResult;
    }

    /**
     * Public variant with no handler, so composite paging runs to the end and cannot be aborted.
     * The composite row count is discarded and only the rows are returned.
     */
    public List<Map<String, Object>> getAggregatedData(DataStoreQuery aggQueryObj, StorageInformation storageInfo, AtomicBoolean isCompleteRecords, AtomicBoolean isIncompleteResultDueToShardFailed) throws DataStoreException {
        return getAggregatedData(aggQueryObj, storageInfo, isCompleteRecords, isIncompleteResultDueToShardFailed, null);
    }

    private List<Map<String, Object>> getAggregatedData(DataStoreQuery aggQueryObj, StorageInformation storageInfo, AtomicBoolean isCompleteRecords, AtomicBoolean isIncompleteResultDueToShardFailed, ResultCallBackInterface resultHandler) throws DataStoreException {
        // The first request always asks for a refresh. Later composite pages are fetched without
        // one inside getCompositeAggregatedData.
        boolean isRefreshRequired = true;
        List<Map<String, Object>> records = null;
        if (isEligibleForCompositeAggregation(aggQueryObj)) {
            Map<String, Object> recordListRecordCountMap = getCompositeAggregatedData(aggQueryObj, storageInfo, isCompleteRecords, isIncompleteResultDueToShardFailed, resultHandler, isRefreshRequired);
            records = (List) recordListRecordCountMap.get(RECORDLIST);
        } else {
            records = getBucketAggregatedData(aggQueryObj, storageInfo, isCompleteRecords, isIncompleteResultDueToShardFailed, isRefreshRequired);
        }
        return records;
    }

    /**
     * Three routes. A composite query sorted by a measure or grouped is gathered completely and
     * then delivered, because rows cannot be sent before every page is seen. Any other composite
     * query is streamed by getAndProcessCompositeAggregatedData. A bucket query is delivered from
     * one response.
     */
    private void getandProcessAggregatedData(DataStoreQuery aggQueryObj, StorageInformation storageInfo, AtomicBoolean isCompleteRecords, AtomicBoolean isIncompleteResultDueToShardFailed, ResultCallBackInterface resultHandler, String dataSetId, int firstChunkSize, boolean isRefreshRequired) throws DataStoreException {
        List<Map<String, Object>> records = null;
        if (isEligibleForCompositeAggregation(aggQueryObj)) {
            if (isSortingOnMeasurePresent(aggQueryObj) || isGroupByPresent(aggQueryObj)) {
                Map<String, Object> recordListRecordCountMap = getCompositeAggregatedData(aggQueryObj, storageInfo, isCompleteRecords, isIncompleteResultDueToShardFailed, resultHandler, isRefreshRequired);
                records = (List) recordListRecordCountMap.get(RECORDLIST);
                // The count handed over is every row accepted across pages, which can exceed the
                // list size after the in-loop trimming in getCompositeAggregatedData.
                processAggregatedRecords(dataSetId, resultHandler, records, aggQueryObj, isCompleteRecords, isIncompleteResultDueToShardFailed, firstChunkSize, (Integer) recordListRecordCountMap.get(RECORDCOUNT));
            } else {
                getAndProcessCompositeAggregatedData(aggQueryObj, storageInfo, isCompleteRecords, isIncompleteResultDueToShardFailed, resultHandler, dataSetId, firstChunkSize, isRefreshRequired);
            }
        } else {
            records = getBucketAggregatedData(aggQueryObj, storageInfo, isCompleteRecords, isIncompleteResultDueToShardFailed, isRefreshRequired);
            processAggregatedRecords(dataSetId, resultHandler, records, aggQueryObj, isCompleteRecords, isIncompleteResultDueToShardFailed, firstChunkSize, records.size());
        }
    }

    /**
     * Composite paging is chosen when the query has more dimensions than
     * bucketAggregationMaxDimensionAllowed, no dimension limit at all, or a smallest limit above
     * bucketAggregationMaxDataLimitAllowed. Example with 2 and 1000: 3 dims → composite; 2 dims,
     * limit 500 → bucket; 2 dims, no limit → composite.
     */
    public boolean isEligibleForCompositeAggregation(DataStoreQuery aggQueryObj) {
        boolean isEligible = false;
        if (aggQueryObj.getTransformationQueries() != null && aggQueryObj.getTransformationQueries().getTransformationType() == Constants.TransformationType.AGGREGATE) {
            AggregationTransform aggTransformQuery = aggQueryObj.getTransformationQueries().getAggregationTransform();
            if (aggTransformQuery.getDimensions() != null && !aggTransformQuery.getDimensions().isEmpty()) {
                Integer limit = getDimensionLimit(aggQueryObj);
                if (aggTransformQuery.getDimensions().size() > (indexerConfig.genericConfig.bucketAggregationMaxDimensionAllowed) || (limit == null || limit > (indexerConfig.genericConfig.bucketAggregationMaxDataLimitAllowed))) {
                    isEligible = true;
                }
            }
        }
        return isEligible;
    }
    //aggregate which got here is not eligible for composite aggregation
	private List<Map<String, Object>> getBucketAggregatedData(DataStoreQuery aggQueryObj, StorageInformation storageInfo, AtomicBoolean isCompleteRecords, AtomicBoolean isIncompleteResultDueToShardFailed, boolean isRefreshRequired) throws DataStoreException {
        long startTime = System.currentTimeMillis();
        List<Map<String, Object>> recordsList = new ArrayList<>();
        SearchResponse searchResponse = indexCommunicator.getAggregatedDataCI(storageInfo, aggQueryObj, isRefreshRequired);
        if (searchResponse == null) {
            LOGGER.debug("getBucketAggregatedData return 0 records for dsId '{}' & storageId '{}' as search response is null.", storageInfo.getDsid(), storageInfo.getStorageId());
            return recordsList;
        }
        Aggregations agg = searchResponse.getAggregations();
		isIncompleteResultDueToShardFailed.set(isIncompleteResultDueToShardFailed(searchResponse));
        List<String> dimensionsList;
        if (agg != null) {
	        TransformationQueryObject queryObj = aggQueryObj.getTransformationQueries();
	        AggregationTransform transform = null;
	        if (queryObj != null) {
	            transform = queryObj.getAggregationTransform();
	        }
	        if (transform != null) {
	            dimensionsList = new ArrayList<>();
	            if (transform.getDimensions() != null) {
	                for (Dimension dimension : transform.getDimensions()) {
	                    dimensionsList.add(dimension.getColumnInfo().getColumnId());
	                }
	            }
	            long totalHits = 0;
	            // Total hits may be absent from the response. 0 is then passed on, and only the
	            // measure-only parser uses it, as its document count.
	            if (searchResponse.getHits().getTotalHits() != null) {
	                totalHits = searchResponse.getHits().getTotalHits().value;
	            }
	            recordsList = prepareRecordSetAndTransfer(agg, dimensionsList, totalHits, aggQueryObj, isCompleteRecords);
	        }
        } else {
            LOGGER.debug("getBucketAggregatedData return 0 records for dsId '{}' & storageId '{}' as aggregation result is null.", storageInfo.getDsid(), storageInfo.getStorageId());
            return recordsList;
        }
        long endTime = System.currentTimeMillis();
        LOGGER.debug("getBucketAggregatedData return '{}' records for dsId '{}' & storageId '{}' took {} ms.", recordsList.size(), storageInfo.getDsid(), storageInfo.getStorageId(), (endTime-startTime));
        return recordsList;
    }

    /**
     * Pages a composite aggregation by after key until no page remains, the handler aborts, or a
     * response or its aggregations come back null. With COMPLETE sort scope the rows go into a
     * TreeSet ordered by the query's sort, so rows that compare equal collapse into one. Otherwise
     * an ArrayList keeps arrival order.
     */
    private Map<String, Object> getCompositeAggregatedData(DataStoreQuery aggQueryObj, StorageInformation storageInfo, AtomicBoolean isCompleteRecords, AtomicBoolean isIncompleteResultDueToShardFailed, ResultCallBackInterface resultHandler, boolean isRefreshRequired) throws DataStoreException {
        long startTime = System.currentTimeMillis();
        // number of records added across all pages, kept apart from the trimmed collection
        AtomicInteger collectedRecordCount = new AtomicInteger(0);
        List<Map<String, Object>> recordsList = new ArrayList<>();
        Map<String, Object> recordDataMap = new HashMap<String, Object>();
        SearchResponse searchResponse = indexCommunicator.getCompositeAggregatedData(storageInfo, aggQueryObj, null, isRefreshRequired);
        if (searchResponse == null) {
            LOGGER.debug("getCompositeAggregatedData return 0 records for dsId '{}' & storageId '{}' as search response is null.", storageInfo.getDsid(), storageInfo.getStorageId());
            recordDataMap.put(RECORDLIST, recordsList);
            recordDataMap.put(RECORDCOUNT, collectedRecordCount.intValue());
            return recordDataMap;
        }
        Aggregations agg = searchResponse.getAggregations();
        isIncompleteResultDueToShardFailed.set(isIncompleteResultDueToShardFailed(searchResponse));
        if (agg == null) {
            LOGGER.debug("getCompositeAggregatedData return 0 records for dsId '{}' & storageId '{}' as aggregation result is null.", storageInfo.getDsid(), storageInfo.getStorageId());
            recordDataMap.put(RECORDLIST, recordsList);
            recordDataMap.put(RECORDCOUNT, collectedRecordCount.intValue());
            return recordDataMap;
        }
        TransformationQueryObject queryObj = aggQueryObj.getTransformationQueries();
        AggregationTransform transform = null;
        if (queryObj != null) {
            transform = queryObj.getAggregationTransform();
        }
        if (transform != null && transform.getDimensions() != null) {
            Collection<Map<String, Object>> collectedRecords = new ArrayList<>();
            AggregationTransform aggTransform = aggQueryObj.getTransformationQueries().getAggregationTransform();
            if (aggTransform.getDimensions() != null && !aggTransform.getDimensions().isEmpty()) {
                if (isSortingOnCompleteData(aggQueryObj)) {
                    collectedRecords = new TreeSet<>(new DataMapComparator(aggQueryObj.getSortQueries()));
                }
            }

            boolean isRecordsPresent = false;
            int iterationCount = 1;
            int viewDataLimit = getViewDataLimit(aggQueryObj);
            do {
                Map<String, Object> afterKey = new HashMap<>();
                // The after key map is refilled on every page. An empty key is turned into null,
                // and the next page is requested only when the parser saw an after key.
                isRecordsPresent = parseCompositeAggregationResponse(transform, collectedRecords, searchResponse.getAggregations(), transform.getDimensions(), aggQueryObj.getTimeZone(), isCompleteRecords, afterKey, collectedRecordCount);
                if (afterKey.isEmpty()) {
                    afterKey = null;
                }
                if (isRecordsPresent) {
                    searchResponse = indexCommunicator.getCompositeAggregatedData(storageInfo, aggQueryObj, afterKey, false);
                }
                iterationCount++;
                // Trimming waits until the collection reaches twice the view limit, then keeps the
                // first viewDataLimit rows. Example: limit 100 → at 200 or more rows, cut back to
                // 100. With a TreeSet these are the best-sorted rows so far; with an ArrayList
                // they are the earliest.
                if (viewDataLimit > 0 && collectedRecords.size() >= viewDataLimit * 2) {
                    recordsList = new ArrayList<>(collectedRecords);
                    recordsList.subList(viewDataLimit, recordsList.size()).clear();
                    collectedRecords.clear();
                    collectedRecords.addAll(recordsList);
                }
                // Pauses between pages whenever the collection size is an exact multiple of
                // maxRecordLimitForGetCompositeAggregatedData. That includes a size of 0, so an
                // empty first page also sleeps.
                if (collectedRecords.size() % indexerConfig.genericConfig.maxRecordLimitForGetCompositeAggregatedData == 0) {
                    try {
                        Thread.sleep(indexerConfig.genericConfig.sleepTimeForGetCompositeAggregatedData);
                    } catch (InterruptedException ex) {
                        LOGGER.error("getCompositeAggregatedData(), thread got interrupted due to Exception :", ex);
                    }
                }
                if (searchResponse == null) {
                    LOGGER.debug("getCompositeAggregatedData return 0 records for dsId '{}', iterationCount '{}' & storageId '{}' as search response is null.", storageInfo.getDsid(), iterationCount, storageInfo.getStorageId());
                    isRecordsPresent = false;
                }
                if(searchResponse != null) {
                    if (searchResponse.getAggregations() == null) {
                        LOGGER.debug("getCompositeAggregatedData return 0 records for dsId '{}', iterationCount '{}' & storageId '{}' as aggregation result is null.", storageInfo.getDsid(), iterationCount, storageInfo.getStorageId());
                        isRecordsPresent = false;
                    }
                }
            } while (isRecordsPresent && !isAbortRecieved(resultHandler));
            recordsList = new ArrayList<>(collectedRecords);
        }
        long endTime = System.currentTimeMillis();
        LOGGER.debug("getCompositeAggregatedData return '{}' records for dsId '{}' & storageId '{}' Time Taken {} ms.", recordsList.size(), storageInfo.getDsid(), storageInfo.getStorageId(), (endTime-startTime));

        recordDataMap.put(RECORDLIST, recordsList);
        recordDataMap.put(RECORDCOUNT, collectedRecordCount.intValue());
        return recordDataMap;
    }

    /**
     * Streams a composite aggregation that needs no complete sort, keeping rows in arrival order.
     * Once viewDataLimit rows exist and more pages remain, the first viewDataLimit rows go out
     * once. Paging then continues only to count rows, and the collection is emptied each round.
     * The count is finally reported through processUpdateCountInResultSet.
     */
    private void getAndProcessCompositeAggregatedData(DataStoreQuery aggQueryObj, StorageInformation storageInfo, AtomicBoolean isCompleteRecords, AtomicBoolean isIncompleteResultDueToShardFailed, ResultCallBackInterface resultHandler, String dataSetId, int firstChunkSize, boolean isRefreshRequired) throws DataStoreException {
        LOGGER.debug("Entry getCompositeAggregatedData : when sorting not applied on measure. ");
        AtomicInteger collectedRecordCount = new AtomicInteger(0);
        long startTime = System.currentTimeMillis();
        List<Map<String, Object>> recordsList = new ArrayList<>();
        SearchResponse searchResponse = indexCommunicator.getCompositeAggregatedData(storageInfo, aggQueryObj, null, isRefreshRequired);
        if (searchResponse == null) {
            LOGGER.debug("getCompositeAggregatedData return 0 records for dsId '{}' & storageId '{}' as search response is null.", storageInfo.getDsid(), storageInfo.getStorageId());
            // Null or aggregation-free first responses still go through processAggregatedRecords,
            // so the handler always gets one (empty) last part.
            processAggregatedRecords(dataSetId, resultHandler, recordsList, aggQueryObj, isCompleteRecords, isIncompleteResultDueToShardFailed, firstChunkSize, recordsList.size());
            return;
        }
        Aggregations agg = searchResponse.getAggregations();
        isIncompleteResultDueToShardFailed.set(isIncompleteResultDueToShardFailed(searchResponse));
        if (agg == null) {
            LOGGER.debug("getCompositeAggregatedData return 0 records for dsId '{}' & storageId '{}' as aggregation result is null.", storageInfo.getDsid(), storageInfo.getStorageId());
            processAggregatedRecords(dataSetId, resultHandler, recordsList, aggQueryObj, isCompleteRecords, isIncompleteResultDueToShardFailed, firstChunkSize, recordsList.size());
            return;
        }
        TransformationQueryObject queryObj = aggQueryObj.getTransformationQueries();
        AggregationTransform transform = null;
        if (queryObj != null) {
            transform = queryObj.getAggregationTransform();
        }
        if (transform != null && transform.getDimensions() != null) {
            Collection<Map<String, Object>> collectedRecords = new ArrayList<>();
            boolean isRecordsPresent = false;
            boolean isRecordsRendered = false;
            int iterationCount = 1;
            int viewDataLimit = getViewDataLimit(aggQueryObj);
            do {
                Map<String, Object> afterKey = new HashMap<>();
                isRecordsPresent = parseCompositeAggregationResponse(transform, collectedRecords, searchResponse.getAggregations(), transform.getDimensions(), aggQueryObj.getTimeZone(), isCompleteRecords, afterKey, collectedRecordCount);
                if (afterKey.isEmpty()) {
                    afterKey = null;
                }
                if (isRecordsPresent) {
                    searchResponse = indexCommunicator.getCompositeAggregatedData(storageInfo, aggQueryObj, afterKey, false);
                }
                // isRecordsPresent must be true, so a limit first reached on the final page is not
                // sent here but by processAggregatedRecords below. Example: limit 100, pages of 60
                // with more to come → after page 2 (120 rows), rows 0–99 are sent.
                if (viewDataLimit > 0 && viewDataLimit <= collectedRecords.size() && isRecordsPresent && !isRecordsRendered && !collectedRecords.isEmpty()) {
                    recordsList = new ArrayList<>(collectedRecords);
                    recordsList.subList(viewDataLimit, recordsList.size()).clear();
                    processCompositeAggregatedRecords(dataSetId, resultHandler, recordsList, aggQueryObj, isCompleteRecords, isIncompleteResultDueToShardFailed, firstChunkSize, viewDataLimit);
                    isRecordsRendered = true;
                }
                iterationCount++;
                if (collectedRecords.size() % indexerConfig.genericConfig.maxRecordLimitForGetCompositeAggregatedData == 0) {
                    try {
                        Thread.sleep(indexerConfig.genericConfig.sleepTimeForGetCompositeAggregatedData);
                    } catch (InterruptedException ex) {
                        LOGGER.error("getCompositeAggregatedData(), thread got interrupted due to Exception :", ex);
                    }
                }
                if (searchResponse == null) {
                    LOGGER.debug("getCompositeAggregatedData return 0 records for dsId '{}', iterationCount '{}' & storageId '{}' as search response is null.", storageInfo.getDsid(), iterationCount, storageInfo.getStorageId());
                    isRecordsPresent = false;
                }
                if (searchResponse != null) {
                    if (searchResponse.getAggregations() == null) {
                        LOGGER.debug("getCompositeAggregatedData return 0 records for dsId '{}', iterationCount '{}' & storageId '{}' as aggregation result is null.", storageInfo.getDsid(), iterationCount, storageInfo.getStorageId());
                        isRecordsPresent = false;
                    }
                }
                // After the window is sent, rows are dropped after each page, which keeps memory
                // at one page while collectedRecordCount keeps counting.
                if (isRecordsRendered) {
                    collectedRecords.clear();
                }
            } while (isRecordsPresent && !isAbortRecieved(resultHandler));
            // The true flag accompanies the final count only on the rendered path. If the limit
            // was never reached, all gathered rows go through processAggregatedRecords with their
            // own size as the total.
            if (isRecordsRendered) {
                resultHandler.processUpdateCountInResultSet(viewDataLimit, collectedRecordCount.intValue(), true);
            } else {
                recordsList = new ArrayList<>(collectedRecords);
                processAggregatedRecords(dataSetId, resultHandler, recordsList, aggQueryObj, isCompleteRecords, isIncompleteResultDueToShardFailed, firstChunkSize, recordsList.size());
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.debug("getCompositeAggregatedData return '{}' records for dsId '{}' & storageId '{}' Time Taken {} ms.", recordsList.size(), storageInfo.getDsid(), storageInfo.getStorageId(), (endTime - startTime));
    }

    /**
     * A null handler never aborts. This is what lets getAggregatedData page without a callback.
     */
    private boolean isAbortRecieved(ResultCallBackInterface resultHandler) {
        boolean isAborted = false;
        if (resultHandler != null && !resultHandler.isAcceptResult()) {
            isAborted = true;
        }
        return isAborted;
    }

    /**
     * Check if we have all the record for processing or not
     */
    private boolean isToFetchMoreResult(DataStoreQuery aggQueryObj, Collection<Map<String, Object>> recordsTreeSet) {
        boolean isToFetchMoreResult = true;
        boolean isGroupByPresent = isGroupByPresent(aggQueryObj);
        if (aggQueryObj.getReductionAlgorithm() == null || isGroupByPresent) {
            return isToFetchMoreResult;
        }
        long limit = aggQueryObj.getReductionAlgorithm().getLimit();
        if (limit <= recordsTreeSet.size() && !isSortingOnMeasurePresent(aggQueryObj)) {
            isToFetchMoreResult = false;
        }
        return isToFetchMoreResult;
    }

    /**
     * Matches each sort column id against the measure's column alias id, not its plain column id.
     * A sort on the measure's source column therefore does not count as a measure sort.
     */
    private boolean isSortingOnMeasurePresent(DataStoreQuery dataStoreQuery) {
        boolean isMeasureSortingPresent = false;
        AggregationTransform aggTransform = null;
        Set<Measure> measures = null;

        if (dataStoreQuery.getTransformationQueries() != null) {
            aggTransform = dataStoreQuery.getTransformationQueries().getAggregationTransform();
        }

        if (aggTransform != null) {
            measures = aggTransform.getMeasures();
        }

        if (dataStoreQuery.getSortQueries() != null && !dataStoreQuery.getSortQueries().isEmpty() && measures != null && !measures.isEmpty()) {
            for (SortQueryObject sortQuery : dataStoreQuery.getSortQueries()) {
                for (Measure measure : measures) {
                    if (sortQuery.getColumnInfo().getColumnId().equals(measure.getColumnInfo().getColumnAliasId())) {
                        isMeasureSortingPresent = true;
                        break;
                    }
                }
                if (isMeasureSortingPresent) {
                    break;
                }
            }
        }

        return isMeasureSortingPresent;
    }

    /**
     * Requires COMPLETE scope and at least one sort query. Scope alone, with no sort queries,
     * returns false.
     */
    private boolean isSortingOnCompleteData(DataStoreQuery aggQueryObj) {
        if (aggQueryObj.getSortScope() == Constants.SortScope.COMPLETE && aggQueryObj.getSortQueries() != null && !aggQueryObj.getSortQueries().isEmpty()) {
            return true;
        }
        return false;
    }

	public Map<String, Long> getUniqueCountForDimentionColumn(StorageInformation storageInformation, DataStoreQuery visualQuery) throws DataStoreException {
		return indexCommunicator.getUniqueCountForDimentionColumn(storageInformation, visualQuery);
	}

	/**
	 * Uses the configured scroll timeout, since callers of this public entry do not supply one.
	 */
	public List<Map<String, Object>> getNextRecordSet(CIESSearchResponse searchResponse) throws DataStoreException {
        return indexCommunicator.getNextRecordSet(searchResponse, indexerConfig.genericConfig.scrollTimeOut);
    }

    /**
     * A single, non-scrolled fetch from Elasticsearch with refresh requested. It holds however
     * many rows getRecordSet returns in one call.
     */
    public List<Map<String, Object>> getRecordsForSystemDS(DataStoreQuery query, StorageInformation storageInfo) throws DataStoreException {
        return indexCommunicator.getRecordSet(storageInfo, query, true);
    }

    // scroll support in system dataset
    public List<Map<String, Object>> getRecordsForSystemDSByScroll(DataStoreQuery query, StorageInformation storageInfo) throws DataStoreException {
        LOGGER.debug("getRecordsForSystemDSByScroll for storageId {}", storageInfo.getStorageId());
        long startTime = System.currentTimeMillis();
        List<Map<String, Object>> records = new ArrayList<>();
        CIESSearchResponse searchResponse = null;

        try {
            searchResponse = indexCommunicator.searchObjectsByScroll(storageInfo, query, indexerConfig.genericConfig.scrollTimeOut, indexerConfig.genericConfig.scrollSystemDSBatchSize, true);

            do {
                List<Map<String, Object>> tempRecords = indexCommunicator.getNextRecordSet(searchResponse, indexerConfig.genericConfig.scrollTimeOut);
                if (tempRecords != null && !tempRecords.isEmpty()) {
                    records.addAll(tempRecords);
                }
            } while (searchResponse.isRecordsAvailable());
        } finally {
            if(searchResponse != null) {
                indexCommunicator.clearScroll(searchResponse);
                searchResponse = null;
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.debug("PERFORMANCE!! Time taken in getRecordsForSystemDSByScroll for storageId {} is {} ms. and record return is {}", storageInfo.getStorageId(), (endTime - startTime), records.size());

        return records;
    }

    /**
     * Routes by persist type. Only the Elasticsearch call passes the refresh flag, always true.
     */
    public List<Map<String, Object>> getRecordsForDS(DataStoreQuery query, StorageInformation storageInfo) throws DataStoreException {
        List<Map<String, Object>> records = null;
        if (storageInfo.getPersistType() == PersistenceType.CACHE) {
            records = igniteCommunicator.getRecordSet(storageInfo, query);
        } else {
            records = indexCommunicator.getRecordSet(storageInfo, query, true);
        }
        return records;
}

	/**
	 * Rejects null or empty id lists before touching storage. Any failure inside deleteDSRecords
	 * is rethrown with its message only, losing the original exception type and code.
	 */
	public DataSetStatistics deleteRecordsFromDS(List<String> recordIds, StorageInformation storageInfo, StorageInformation metaStorageInformation, boolean isDorvitraPrimaryKey) throws DataStoreException {
    	if(recordIds == null || recordIds.isEmpty())
    	{
    		throw new IllegalArgumentException("recordIds can not be null of empty");
    	}

    	DataSetStatistics dataSetStatistics = null;
        try {
        	dataSetStatistics = deleteDSRecords(storageInfo, metaStorageInformation, recordIds, isDorvitraPrimaryKey);
        } catch (Exception ex) {
            LOGGER.error("deleteRecordsFromDS: Error while inserting data Excp:'{}'", ex);
            throw new DataStoreException(ex.getMessage());
        }

        return dataSetStatistics;
    }

	/**
	 * Combines a record count from the storage's back end with the update time and DST details
	 * from the dataset_meta_info record. That record is always read from the fixed meta storage,
	 * not from storageInfo, and the call throws when it is missing.
	 */
	public DataSetStatistics getDSStatisticsForDSId(String dsId, StorageInformation storageInfo) throws DataStoreException {
		DataSetStatistics dsStatistics = new DataSetStatistics();
		long recordCount = 0;
        if (storageInfo.getPersistType() == PersistenceType.CACHE) {
            recordCount = igniteCommunicator.getCountOfRecordInStorageByDSId(storageInfo);
        } else {
        	recordCount = indexCommunicator.getCountOfRecordInStorageByDSId(storageInfo);
        }
    	dsStatistics.setTotalRecordsPresent(recordCount);
        getDSPropertiesAndUpdateTime(dsId, dsStatistics);
        return dsStatistics;
	}

    public long getDSRecordsCount(String dsId, StorageInformation storageInfo) throws DataStoreException {
        long recordCount = 0;
        if (storageInfo.getPersistType() == PersistenceType.CACHE) {
            recordCount = igniteCommunicator.getCountOfRecordInStorageByDSId(storageInfo);
        } else {
            recordCount = indexCommunicator.getCountOfRecordInStorageByDSId(storageInfo);
        }
        return recordCount;
    }

    /**
     * Always asks Elasticsearch, whatever the storage's persist type.
     */
    public long getDSMatchedRecordsCount(DataStoreQuery query, StorageInformation storageInfo) throws DataStoreException {
        return indexCommunicator.getMatchedCount(query, storageInfo);
    }

    /**
     * Ids are copied into a HashSet, so duplicates are sent once. The meta time is stamped for
     * both back ends here, unlike ingest. The deleted count and ids come from what the
     * communicator returns, not from the request.
     */
    private DataSetStatistics deleteDSRecords(StorageInformation storageInformation, StorageInformation metaStorageInformation, List<String> recordIds, boolean isDorvitraPrimaryKey) throws DataStoreException {
    	DataSetStatistics datasetStats = new DataSetStatistics();
    	long totalNumberOfRecords = 0;
    	List<String> deletedIDs = null;
        if (storageInformation.getPersistType() == PersistenceType.CACHE) {
            deletedIDs = igniteCommunicator.deleteRecords(storageInformation, new HashSet<>(recordIds), isDorvitraPrimaryKey);
        } else {
        	deletedIDs = indexCommunicator.deleteRecords(storageInformation, new HashSet<>(recordIds), isDorvitraPrimaryKey);
        }
        updateDsLastUpdateTime(storageInformation.getDsid(), metaStorageInformation, datasetStats);
        if (storageInformation.getPersistType() == PersistenceType.CACHE) {
            totalNumberOfRecords = igniteCommunicator.getCountOfRecordInStorageByDSId(storageInformation);
        } else {
        	totalNumberOfRecords = indexCommunicator.getCountOfRecordInStorageByDSId(storageInformation);
        }

    	datasetStats.setExplorationId(storageInformation.getExplorationId());
    	datasetStats.setTotalRecordsPresent(totalNumberOfRecords);
    	datasetStats.setTotalDeletedRecords(deletedIDs.size());
    	datasetStats.addDeletedRecordIDs(deletedIDs);

        return datasetStats;
	}

    /**
     * The CACHE check comes first, so a cached dataset answers even aggregate queries with plain
     * getRecordSet rows. Elasticsearch aggregates go through getAggregatedData with no handler,
     * and anything else is scrolled to exhaustion in memory.
     */
    public List<Map<String, Object>> getDataSet(DataStoreQuery dataStoreQuery, StorageInformation dsStorageInfo) throws DataStoreException {
        CIESSearchResponse ciSearchResponse = null;
        List<Map<String, Object>> records = new ArrayList<>();

        try {

            if (dsStorageInfo.getPersistType() == PersistenceType.CACHE) {
                records.addAll(igniteCommunicator.getRecordSet(dsStorageInfo,dataStoreQuery));
            } else if(Optional.ofNullable(dataStoreQuery.getTransformationQueries()).isPresent() && Constants.TransformationType.AGGREGATE.equals(dataStoreQuery.getTransformationQueries().getTransformationType())) {
                    AtomicBoolean isCompleteRecord = new AtomicBoolean(true);
                    AtomicBoolean isIncompleteResultDueToShardFailed = new AtomicBoolean(false);
                    records = getAggregatedData(dataStoreQuery, dsStorageInfo, isCompleteRecord, isIncompleteResultDueToShardFailed, null);
            } else {
                ciSearchResponse = indexCommunicator.searchObjectsByScroll(dsStorageInfo, dataStoreQuery);
                if (ciSearchResponse != null) {
                    // Unlike getRecordsForSystemDSByScroll, availability is checked before the
                    // first page, so a scroll reporting nothing available makes no page request.
                    while (ciSearchResponse.isRecordsAvailable()) {
                        List<Map<String, Object>> recordSet = indexCommunicator.getNextRecordSet(ciSearchResponse, indexerConfig.genericConfig.scrollTimeOut);
                        records.addAll(recordSet);
                    }
                }
            }
        } catch (DataStoreException e) {
            LOGGER.error("getDataSet: Error occurred while performing search on data Set: {}. Exception: ", dsStorageInfo.getDsid(), e);
            throw e;
        } catch (Exception ex) {
            throw new DataStoreException(ex);
        }
        finally {
            if (ciSearchResponse != null) {
                indexCommunicator.clearScroll(ciSearchResponse);
            }
        }

        LOGGER.debug("getDataSet for dsId {}, storageId {} return {} records.", dsStorageInfo.getDsid(), dsStorageInfo.getStorageId(), records.size());

        return records;
    }

    /**
     * Runs one search across all the listed storage ids and gathers every page into memory. The
     * scroll is cleared even when a page fails.
     */
    public List<Map<String, Object>> getExecutionHistoryFromAllStorageData(List<String> storageIds, DataStoreQuery dataStoreQuery, StorageInformation dsStorageInfo) throws DataStoreException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getExecutionHistoryFromAllStorageData called for datasetId {}", dataStoreQuery.getDatasetId());
        }
        CIESSearchResponse ciSearchResponse = null;
        List<Map<String, Object>> records = new ArrayList<>();

        try {
            ciSearchResponse = indexCommunicator.searchExecutionHistoryFromAllStorage(storageIds, dsStorageInfo, dataStoreQuery);

            if (ciSearchResponse != null) {
                while (ciSearchResponse.isRecordsAvailable()) {
                    List<Map<String, Object>> recordSet = indexCommunicator.getNextRecordSet(ciSearchResponse, indexerConfig.genericConfig.scrollTimeOut);
                    records.addAll(recordSet);
                }
            }
        } catch (DataStoreException e) {
            LOGGER.error("getExecutionHistoryFromAllStorageData: Error occurred while performing search on data Set: " + dsStorageInfo.getDsid() + " Exception:'{}'", e);
            throw e;
        } finally {
            if (ciSearchResponse != null) {
                indexCommunicator.clearScroll(ciSearchResponse);
            }
        }

        LOGGER.debug("getExecutionHistoryFromAllStorageData for dsId {}, storageId {} return {} records.", dsStorageInfo.getDsid(), dsStorageInfo.getStorageId(), records.size());

        return records;
    }

    public void getExecutionHistoryFromAllStorage(ResultCallBackInterface resultHandler, List<String> storageIds, DataStoreQuery dataStoreQuery, StorageInformation dsStorageInfo) throws DataStoreException {
        CIESSearchResponse ciSearchResponse = null;

        try {
            ciSearchResponse = indexCommunicator.searchExecutionHistoryFromAllStorage(storageIds, dsStorageInfo, dataStoreQuery);

            if (ciSearchResponse != null) {
                // The configured scrollBatchSize is passed in the firstChunkSize position, so the
                // first part delivered holds one batch worth of rows.
                processRecordsInChunks(resultHandler, ciSearchResponse, dataStoreQuery, indexerConfig.genericConfig.scrollTimeOut, indexerConfig.genericConfig.scrollBatchSize);
            }
        } catch (DataStoreException e) {
            LOGGER.error("getExecutionHistoryFromAllStorage: Error occurred while performing search on data Set: " + dsStorageInfo.getDsid() + " Exception:'{}'", e);
            throw e;
        } finally {
            if (ciSearchResponse != null) {
                indexCommunicator.clearScroll(ciSearchResponse);
            }
        }

        LOGGER.debug("getExecutionHistoryFromAllStorage for dsId {}, storageId {}", dsStorageInfo.getDsid(), dsStorageInfo.getStorageId());
    }

    /**
     * Describes the dataset_meta_info system storage, whose rows are keyed by the PRIMARYKEY
     * column. That is the same key updateDsLastUpdateTime writes.
     */
    private StorageInformation createDatasetMetaStorageInfo() {
        String name = "dataset_meta_info";
        String dsid = "dataset_meta_info";
        StorageInformation systemStorageInfo = new StorageInformation(name, dsid, StorageType.META, StorageInformation.LATEST_VERSION);
        systemStorageInfo.setRowId("PRIMARYKEY");
        return systemStorageInfo;
    }

    /**
     * Returns an open scroll. The caller owns it, must page it with getNextRecordSet, and must
     * release it with the communicator's clearScroll.
     */
    public CIESSearchResponse getDataSetForFlushData(DataStoreQuery dataStoreQuery, StorageInformation storageInfo, int scrollBatchSize) throws DataStoreException {

        return indexCommunicator.searchObjectsByScroll(storageInfo, dataStoreQuery, indexerConfig.genericConfig.scrollTimeOut, scrollBatchSize, true);
    }

    /**
     * Builds an AND prefilter of dsId EQUALS the given id and reads it with the single-fetch
     * system query against the given storage. Only the first matching record is returned. No match
     * throws DataStoreException with code DS_104.
     */
    public Map<String, Object> getDataSetMetaRecord(String dsId, StorageInformation storageInfo) throws DataStoreException {
        LOGGER.info("getDataSetMetaRecord: Request received for meta of DS Id:'{}'", dsId);
        long startTime = System.currentTimeMillis();
        DataStoreQuery dataStoreQuery = new DataStoreQuery();
        dataStoreQuery.setDatasetId("dataset_meta_info");
        OuterFilterObject prefilter = new OuterFilterObject();
        prefilter.setFilterCondition(Constants.FilterCondition.AND);
        Map<String, FilterQueryObject> filterQueries = new HashMap<>();
        FilterQueryObject filterQueryObject = new FilterQueryObject("1", Constants.FilterCondition.AND);
        filterQueryObject.setFilterCondition(Constants.FilterCondition.AND);
        List<FilterQuery> filterQueryList = new ArrayList<>();
        FilterQuery filterQuery = new FilterQuery(Constants.FilterCriteria.EQUALS, new ColumnInfo("dsId", SystemDataType.STRING));
        List<String> value = new ArrayList<>();
        value.add(dsId);
        filterQuery.setValues(value);
        filterQueryList.add(filterQuery);
        filterQueryObject.setQueries(filterQueryList);
        filterQueries.put("dsId", filterQueryObject);
        prefilter.setFilterQueries(filterQueries);
        dataStoreQuery.setPreFilterQuery(prefilter);

        List<Map<String, Object>> recordSet = getRecordsForSystemDS(dataStoreQuery, storageInfo);

        if (recordSet != null && !recordSet.isEmpty()) {
        	Map<String, Object> record = recordSet.get(0);
        	long endTime = System.currentTimeMillis();
            LOGGER.debug("PERFORMANCE!! Time taken in getDataSetMetaRecord for dsId {} is {} ms.", dsId, (endTime - startTime));
        	return record;
        }

        throw new DataStoreException("Dataset Meta info not found for dsId " + dsId, "DS_104");
    }
    /**
     * Same lookup as getDataSetMetaRecord, but only explorationId is selected. The value is cast
     * to String and may be null if the record lacks it.
     */
    public String getExplorationIdForDataset(String dsId, StorageInformation storageInfo) throws DataStoreException {
        LOGGER.info("getExplorationIdForDataset: Request received for meta of DS Id:'{}'", dsId);
        long startTime = System.currentTimeMillis();
        DataStoreQuery dataStoreQuery = new DataStoreQuery();
        dataStoreQuery.setDatasetId("dataset_meta_info");
        OuterFilterObject prefilter = new OuterFilterObject();
        prefilter.setFilterCondition(Constants.FilterCondition.AND);
        Map<String, FilterQueryObject> filterQueries = new HashMap<>();
        FilterQueryObject filterQueryObject = new FilterQueryObject("1", Constants.FilterCondition.AND);
        filterQueryObject.setFilterCondition(Constants.FilterCondition.AND);
        List<FilterQuery> filterQueryList = new ArrayList<>();
        FilterQuery filterQuery = new FilterQuery(Constants.FilterCriteria.EQUALS, new ColumnInfo("dsId", SystemDataType.STRING));
        List<String> value = new ArrayList<>();
        value.add(dsId);
        filterQuery.setValues(value);
        filterQueryList.add(filterQuery);
        filterQueryObject.setQueries(filterQueryList);
        filterQueries.put("dsId", filterQueryObject);
        prefilter.setFilterQueries(filterQueries);
        dataStoreQuery.setPreFilterQuery(prefilter);
        List<String> selectedColumns = new ArrayList<>();
        selectedColumns.add("explorationId");
        dataStoreQuery.setSelectedColumnIds(selectedColumns);

        List<Map<String, Object>> recordSet = getRecordsForSystemDS(dataStoreQuery, storageInfo);

        if (recordSet != null && !recordSet.isEmpty()) {
            Map<String, Object> record = recordSet.get(0);
            long endTime = System.currentTimeMillis();
            LOGGER.debug("PERFORMANCE!! Time taken in getExplorationIdForDataset for dsId {} is {} ms.", dsId, (endTime - startTime));
            return (String) record.get("explorationId");
        }
        throw new DataStoreException("Dataset Meta info not found for dsId " + dsId, "DS_104");
    }

    /**
     * Unlike the methods above, it ignores any caller storage and reads the fixed
     * dataset_meta_info storage, selecting only activeDataId. The value is cast to Long, or is
     * null when absent. No record throws DS_104.
     */
    public Long getActiveDataId(String dsId) throws DataStoreException {
        LOGGER.info("getDataSetMetaRecord: Request received for meta of DS Id:'{}'", dsId);
        long startTime = System.currentTimeMillis();
        DataStoreQuery dataStoreQuery = new DataStoreQuery();
        dataStoreQuery.setDatasetId("dataset_meta_info");
        OuterFilterObject prefilter = new OuterFilterObject();
        prefilter.setFilterCondition(Constants.FilterCondition.AND);
        Map<String, FilterQueryObject> filterQueries = new HashMap<>();
        FilterQueryObject filterQueryObject = new FilterQueryObject("1", Constants.FilterCondition.AND);
        filterQueryObject.setFilterCondition(Constants.FilterCondition.AND);
        List<FilterQuery> filterQueryList = new ArrayList<>();
        FilterQuery filterQuery = new FilterQuery(Constants.FilterCriteria.EQUALS, new ColumnInfo("dsId", SystemDataType.STRING));
        List<String> value = new ArrayList<>();
        value.add(dsId);
        filterQuery.setValues(value);
        filterQueryList.add(filterQuery);
        filterQueryObject.setQueries(filterQueryList);
        filterQueries.put("dsId", filterQueryObject);
        prefilter.setFilterQueries(filterQueries);
        dataStoreQuery.setPreFilterQuery(prefilter);
        List<String> columns = new ArrayList<>(1);
        columns.add("activeDataId");
        dataStoreQuery.setSelectedColumnIds(columns);
        StorageInformation systemStorageInfo = createDatasetMetaStorageInfo();
        List<Map<String, Object>> recordSet = getRecordsForSystemDS(dataStoreQuery, systemStorageInfo);

        if (recordSet != null && !recordSet.isEmpty()) {
            Map<String, Object> record = recordSet.get(0);
            long endTime = System.currentTimeMillis();
            LOGGER.debug("PERFORMANCE!! Time taken in getDataSetMetaRecord for dsId {} is {} ms.", dsId, (endTime - startTime));
            return (Long) record.get("activeDataId");
        }

        throw new DataStoreException("Dataset Meta info not found for dsId " + dsId, "DS_104");
    }

    /**
     * The DSTSchema field holds JSON that is deserialized into DSTDetails. A missing or empty
     * schema throws DS_104, and a parse failure is wrapped as a DataStoreException.
     */
    public DSTDetails getDSTDetails(String dsId, StorageInformation storageInfo) throws DataStoreException {
        LOGGER.info("getDataSetMetaRecord: Request received for meta of DS Id:'{}'",dsId);
        DSTDetails dstDetails = null;
        long startTime = System.currentTimeMillis();

    	Map<String, Object> record = getDataSetMetaRecord(dsId, storageInfo);
    	try {
    		String dstSchema = (String) record.get("DSTSchema");
    		if (dstSchema == null || dstSchema.isEmpty()) {
    			throw new DataStoreException("DSTDetails not found for dsID " + dsId, "DS_104");
    		}
			dstDetails = Serialize_JSON.getObject(dstSchema, DSTDetails.class);
		}
		catch (IOException exc) {
			throw new DataStoreException(exc);
		}

    	long endTime = System.currentTimeMillis();
        LOGGER.debug("PERFORMANCE!! Time taken in getDataSetMetaRecord for dsId {} is {} ms.", dsId, (endTime - startTime));
        return dstDetails;
    }

	/**
	 * get dstDetails, datasetTitle from metas
	 */
	public Map<String, Object> getDSMetaInfo(String dsId, StorageInformation storageInfo) throws DataStoreException {
		LOGGER.info("getDataSetMetaRecord: Request received for meta of DS Id:'{}'", dsId);
		DSTDetails dstDetails = null;
		String dsTitle = null;
		Map<String, Object> dsMetaInfoMap = new HashMap<>();
		long startTime = System.currentTimeMillis();

		Map<String, Object> record = getDataSetMetaRecord(dsId, storageInfo);
		try {
			String dstSchema = (String) record.get("DSTSchema");
			if (dstSchema == null || dstSchema.isEmpty()) {
				throw new DataStoreException("DSTDetails not found for dsID " + dsId, "DS_104");
			}
			dstDetails = Serialize_JSON.getObject(dstSchema, DSTDetails.class);
			if (record.get("dstitle") != null) {
				dsTitle = (String) record.get("dstitle");
			} else {
				dsTitle = dstDetails.getName();
			}
			dsMetaInfoMap.put("dsdetails", dstDetails);
			dsMetaInfoMap.put("dstitle", dsTitle);
			dsMetaInfoMap.put("explorationId", record.get("explorationId"));
			dsMetaInfoMap.put("alertState", record.get("alertState"));

		} catch (IOException exc) {
			throw new DataStoreException(exc);
		}

		long endTime = System.currentTimeMillis();
		LOGGER.debug("PERFORMANCE!! Time taken in getDataSetMetaRecord for dsId {} is {} ms.", dsId, (endTime - startTime));
		return dsMetaInfoMap;
	}

    /**
     * Returns the whole meta record. Missing metadata surfaces as the DS_104 exception from
     * getDataSetMetaRecord.
     */
    public Map<String, Object> getAllDSMetaInfo(String dsId, StorageInformation storageInfo) throws DataStoreException {
        LOGGER.info("getAllDSMetaInfo: Request received for meta of DS Id:'{}'", dsId);
        long startTime = System.currentTimeMillis();

        Map<String, Object> record = getDataSetMetaRecord(dsId, storageInfo);
        long endTime = System.currentTimeMillis();
        LOGGER.debug("PERFORMANCE!! Time taken in getAllDSMetaInfo for dsId {} is {} ms.", dsId, (endTime - startTime));
        return record;
    }

    /**
     * Fills dsStatistics from the fixed meta storage. The update time is parsed from the value's
     * string form, and DSTSchema is deserialized. A missing record or schema throws a
     * DataStoreException without an error code, unlike the DS_104 lookups above.
     */
    private void getDSPropertiesAndUpdateTime(String dsId, DataSetStatistics dsStatistics) throws DataStoreException {
        LOGGER.info("getDSUpdateTime: Request received for update time of DS Id:'{}'",dsId);

        DataStoreQuery dataStoreQuery = new DataStoreQuery();
        dataStoreQuery.setDatasetId("dataset_meta_info");
        OuterFilterObject prefilter = new OuterFilterObject();
        prefilter.setFilterCondition(Constants.FilterCondition.AND);
        Map<String, FilterQueryObject> filterQueries = new HashMap<>();
        FilterQueryObject filterQueryObject = new FilterQueryObject("1", Constants.FilterCondition.AND);
        filterQueryObject.setFilterCondition(Constants.FilterCondition.AND);
        List<FilterQuery> filterQueryList = new ArrayList<>();
        FilterQuery filterQuery = new FilterQuery(Constants.FilterCriteria.EQUALS, new ColumnInfo("dsId", SystemDataType.STRING));
        List<String> value = new ArrayList<>();
        value.add(dsId);
        filterQuery.setValues(value);
        filterQueryList.add(filterQuery);
        filterQueryObject.setQueries(filterQueryList);
        filterQueries.put("dsId", filterQueryObject);
        prefilter.setFilterQueries(filterQueries);
        dataStoreQuery.setPreFilterQuery(prefilter);

        List<String> selectedColIdList = new ArrayList<>();
        selectedColIdList.add("DSUpdateTime ");
        selectedColIdList.add("DSTSchema");
        dataStoreQuery.setSelectedColumnIds(selectedColIdList);
        StorageInformation storageInfoForMeta = createDatasetMetaStorageInfo();
        List<Map<String, Object>> recordSet = getRecordsForSystemDS(dataStoreQuery, storageInfoForMeta);

        if (recordSet != null && !recordSet.isEmpty()) {
            // Works whether the stored value comes back as a number or a string, because it is
            // parsed from toString.
            long updatedTime = Long.parseLong(recordSet.get(0).get("DSUpdateTime ").toString());
            dsStatistics.setUpdateTime(updatedTime);

            String dstSchema = null;
            try {
                dstSchema = (String) recordSet.get(0).get("DSTSchema");
                if (dstSchema == null || dstSchema.isEmpty()) {
                    LOGGER.error("ERROR :: For dsId {} DSTDetails found null or empty. dstSchema {}", dsId, dstSchema);
                    throw new DataStoreException("DSTDetails not found for dsID " + dsId);
                }
                DSTDetails dstDetails = Serialize_JSON.getObject(dstSchema, DSTDetails.class);
                dsStatistics.setDstDetails(dstDetails);
            } catch (IOException exc) {
                LOGGER.error("ERROR :: For dsId {} unable to parse dstDetails got from storage. dstDetails {}", dsId, dstSchema, exc);
                throw new DataStoreException(exc);
            }
            return;
        }
        LOGGER.error("ERROR :: For dsId {} dataset_meta_info not available in index.", dsId);
        throw new DataStoreException("dataset_meta_info not available for datasetId " + dsId);
    }

	/**
	 * Returns true only when DSFilterInfo parses into an object with a non-empty filter list.
	 * Every exception, including a missing meta record or bad JSON, is logged and answered with
	 * false.
	 */
	public boolean isFilterAppliedOnDS(String dsId) {
		LOGGER.info("isFilterApplied: DS Id:'{}'",dsId);
		boolean isFilterApplied = false;
		DataStoreQuery dataStoreQuery = new DataStoreQuery();
		dataStoreQuery.setDatasetId(dsId);
		OuterFilterObject prefilter = new OuterFilterObject();	
		prefilter.setFilterCondition(Constants.FilterCondition.AND);
		Map<String, FilterQueryObject> filterQueries = new HashMap<>();
		FilterQueryObject filterQueryObject = new FilterQueryObject("1", Constants.FilterCondition.AND);
		filterQueryObject.setFilterCondition(Constants.FilterCondition.AND);
		List<FilterQuery> filterQueryList = new ArrayList<>();
		FilterQuery filterQuery = new FilterQuery(Constants.FilterCriteria.EQUALS, new ColumnInfo("dsId",SystemDataType.STRING));
		List<String> value = new ArrayList<>();
		value.add(dsId);
		filterQuery.setValues(value);
		filterQueryList.add(filterQuery);
		filterQueryObject.setQueries(filterQueryList);
		filterQueries.put("dsId", filterQueryObject);
		prefilter.setFilterQueries(filterQueries);	
		List<String> selectedFields = new ArrayList<>();
		selectedFields.add("DSFilterInfo");
		
		dataStoreQuery.setSelectedColumnIds(selectedFields);
		dataStoreQuery.setPreFilterQuery(prefilter);
		try {
			StorageInformation systemStorageInfo = createDatasetMetaStorageInfo();
			List<Map<String, Object>> records = getRecordsForSystemDS(dataStoreQuery, systemStorageInfo);
			if(records != null && !records.isEmpty()) {
				if(records.get(0).get("DSFilterInfo") != null) {
					DataSetFilterInfo filterInfo = Serialize_JSON.getObject((String) records.get(0).get("DSFilterInfo"), DataSetFilterInfo.class);
					if(filterInfo != null && filterInfo.getFilterInfo() != null && !filterInfo.getFilterInfo().isEmpty()) {
						isFilterApplied = true;
					}
				}
			}
		}
		catch (Exception ex) {
			LOGGER.error("isFilterAppliedOnDS: Exception:",ex);
		}
		return isFilterApplied;
	}

	/**
	 * Reads every meta record of the exploration and keeps the dsId of each one whose DSFilterInfo
	 * is present. Unlike isFilterAppliedOnDS, the field is compared as text rather than parsed:
	 * null, empty, or the empty-list JSON (case-insensitive) counts as unfiltered.
	 */
	public Set<String> getFilteredDSIdsByExplorationId(String explorationId) throws DataStoreException {
		LOGGER.info("getFilteredDSIdsByExplorationId: Exploration Id:'{}'",explorationId);
		DataStoreQuery dataStoreQuery = new DataStoreQuery();
		Set<String> filteredDS = new HashSet<String>();
		OuterFilterObject prefilter = new OuterFilterObject();	
		prefilter.setFilterCondition(Constants.FilterCondition.AND);
		Map<String, FilterQueryObject> filterQueries = new HashMap<>();
		FilterQueryObject filterQueryObject = new FilterQueryObject("1", Constants.FilterCondition.AND);
		filterQueryObject.setFilterCondition(Constants.FilterCondition.AND);
		List<FilterQuery> filterQueryList = new ArrayList<>();
		FilterQuery filterQuery = new FilterQuery(Constants.FilterCriteria.EQUALS, new ColumnInfo("explorationId",SystemDataType.STRING));
		List<String> value = new ArrayList<>();
		value.add(explorationId);
		filterQuery.setValues(value);
		filterQueryList.add(filterQuery);
		filterQueryObject.setQueries(filterQueryList);
		filterQueries.put("explorationId", filterQueryObject);
		prefilter.setFilterQueries(filterQueries);
		List<String> selectedFields = new ArrayList<>();
		selectedFields.add("DSFilterInfo");
		selectedFields.add("dsId");
		dataStoreQuery.setSelectedColumnIds(selectedFields);
		dataStoreQuery.setPreFilterQuery(prefilter);
		StorageInformation systemStorageInfo = createDatasetMetaStorageInfo();
		List<Map<String, Object>> records = getRecordsForSystemDS(dataStoreQuery, systemStorageInfo);
		if(records!= null && !records.isEmpty()) {
			for(Map<String,Object> record : records) {
				String filterInfo = (String) record.get("DSFilterInfo");
				if(filterInfo == null || filterInfo.isEmpty() || "{\"filterInfo\":[]}".equalsIgnoreCase(filterInfo)) {
					continue;
				}
				else {
					filteredDS.add((String) record.get("dsId"));
				}
			}
		}
		return filteredDS;
	}

    /**
     * builds the path data/{createdBy}/{Month_year}/{explorationId}/{dsId}.csv for flushed data
     */
    public String getFlushDataOnDiskPath(String explorationId, String dsId, Map<String, Object> record) {
        String userId = (String) record.get("CREATEDBY");
        long createdOn = (Long) record.get("CREATEDON");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(createdOn);
        String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        int year = cal.get(Calendar.YEAR);
        return Paths.get("data", userId, month + "_" + year, explorationId, dsId + ".csv").toString();
    }

    /**
     * Queries with dimensions are parsed from the nested buckets. With COMPLETE sort scope the
     * rows go into a comparator-ordered TreeSet, which is copied to the returned list. Queries
     * without dimensions yield at most one measure-only row.
     */
    private List<Map<String, Object>> prepareRecordSetAndTransfer(Aggregations aggResult, List<String> dimensionList, long totalHits, DataStoreQuery ciVisualQuery, AtomicBoolean isCompleteRecords) {
        List<Map<String, Object>> recordsList = new ArrayList<>();
        AggregationTransform aggTransform = ciVisualQuery.getTransformationQueries().getAggregationTransform();
        Set<Map<String, Object>> recordsTreeSet = null;

        if (aggTransform.getDimensions() != null && !aggTransform.getDimensions().isEmpty()) {
            if (isSortingOnCompleteData(ciVisualQuery)) {
                recordsTreeSet = new TreeSet<>(new DataMapComparator(ciVisualQuery.getSortQueries()));
                parseESResponseForMeasureAndDimension(aggTransform, recordsTreeSet, aggResult, dimensionList, ciVisualQuery.getTimeZone(), isCompleteRecords);
            } else {
                parseESResponseForMeasureAndDimension(aggTransform, recordsList, aggResult, dimensionList, ciVisualQuery.getTimeZone(), isCompleteRecords);
            }
        } else {
            parseESResponseForMeasureOnly(aggTransform, recordsList, aggResult, totalHits);
        }

        if (isSortingOnCompleteData(ciVisualQuery) && recordsTreeSet != null) {
            recordsList = new ArrayList<>(recordsTreeSet);
        }
        return recordsList;
    }

    /**
     * Starts the depth-first walk at the first dimension. The list keeps the Set's iteration
     * order, and position i is looked up at nesting depth i, so that order has to agree with how
     * the aggregations are nested in the response. The root can be a terms aggregation, a date
     * histogram, or both, plus a missing-value bucket.
     */
    private void parseESResponseForMeasureAndDimension(AggregationTransform aggQueryObj, Collection<Map<String, Object>> records, Aggregations aggResult,
                                                       List<String> dimensionList, String timeZone, AtomicBoolean isCompleteRecords) {
        List<Object> bucketParentsList = new ArrayList<>();
        List<Dimension> parentQueryList = new ArrayList<>();
        List<Dimension> dimensionQueryList = new ArrayList<>(aggQueryObj.getDimensions());
        // get first group

        Dimension grpQuery1 = dimensionQueryList.get(0);
        Terms termsGrp1 = null;
        InternalDateHistogram internalDateHistogram = null;

        if (aggResult.get(grpQuery1.getColumnAlias()) instanceof Terms) {
            termsGrp1 = aggResult.get(grpQuery1.getColumnAlias());
        } else if (aggResult.get(grpQuery1.getColumnAlias()) instanceof InternalDateHistogram) {
            internalDateHistogram = aggResult.get(grpQuery1.getColumnAlias());
        }

        ColumnInfo columnInfo = grpQuery1.getColumnInfo();

        // A date, time or datetime dimension with an aggregation interval is always read as a date
        // histogram, even if the instanceof checks above did not pick it.
        if (columnInfo.getColumnType() == SystemDataType.DATE || columnInfo.getColumnType() == SystemDataType.TIME || columnInfo.getColumnType() == SystemDataType.DATETIME) {
            if(grpQuery1.getAggregationInterval() != null) {
                internalDateHistogram = aggResult.get(grpQuery1.getColumnAlias());
            }
        }

        if (internalDateHistogram != null) {
            parseESResponseForDateAndSendData(internalDateHistogram.getBuckets(), 1, aggQueryObj, bucketParentsList, parentQueryList, records, dimensionList, dimensionQueryList, columnInfo, timeZone, isCompleteRecords);
        }

        // send data for terms bucket
        if (termsGrp1 != null) {
            // Terms results that dropped some documents into "other" mean the buckets are
            // truncated, so the result is flagged incomplete. It is never flipped back to true.
            if (termsGrp1.getSumOfOtherDocCounts() > 0 && isCompleteRecords.get()) {
                isCompleteRecords.set(false);
            }
            Collection<? extends Terms.Bucket> buckets = termsGrp1.getBuckets();
            parseESResponseAndSendData(buckets, 1, aggQueryObj, bucketParentsList, parentQueryList, records, dimensionList, dimensionQueryList, timeZone, isCompleteRecords);
        }

        // send data for missed bucket
        InternalMissing termsGrpMissing = aggResult.get("missing_" + grpQuery1.getColumnAlias());
        if (termsGrpMissing != null) {
            parseMissingBuckets(termsGrpMissing, 1, bucketParentsList, parentQueryList, records, aggQueryObj, dimensionList, dimensionQueryList,
                    timeZone, isCompleteRecords);
        }
    }

    /**
     * Flattens one composite page into rows. Each bucket key supplies the value of every
     * dimension, typed by putRecord. The row is kept when isSendData accepts its measures, and it
     * gets an idagg hashed from alias+value pairs. Returns true when any composite aggregation
     * gave an after key, which means another page exists.
     */
    private boolean parseCompositeAggregationResponse(AggregationTransform aggQueryObj, Collection<Map<String, Object>> records, Aggregations aggregationResultResponse,
                                                      Set<Dimension> dimensionList, String timeZone, AtomicBoolean isCompleteRecords, Map<String, Object> afterKey, AtomicInteger collectedRecordCount) {
        boolean isMoreRecordsPresent = false;
        List<Aggregation> resultAggregationList = aggregationResultResponse.asList();
        if(resultAggregationList != null && !resultAggregationList.isEmpty()) {
            for (Aggregation agg : resultAggregationList) {
                if (agg instanceof InternalComposite) {
                    InternalComposite internalCompositeResult = (InternalComposite) agg;
                    List<InternalComposite.InternalBucket> resultBuckets = internalCompositeResult.getBuckets();
                    if (internalCompositeResult.afterKey() != null) {
                        afterKey.putAll(internalCompositeResult.afterKey());
                        isMoreRecordsPresent = true;
                    }
                    if (resultBuckets != null && !resultBuckets.isEmpty()) {
                        ColumnInfo info = null;
                        SystemDataType dataType = null;
                        for (InternalComposite.InternalBucket recordBucket : resultBuckets) {
                            Map<String, Object> rowRecord = new HashMap<>();
                            String[] keys = new String[dimensionList.size()];
                            Map<String, Object> recordResponse = recordBucket.getKey();
                            int index = 0;
                            Dimension prevDimQuery = null;
                            for (Dimension dim : dimensionList) {
                                info = dim.getColumnInfo();
                                dataType = info.getColumnType();
                                putRecord(rowRecord, dim.getColumnAlias(), recordResponse.get(dim.getColumnAlias()), dataType);
                                keys[index] = dim.getColumnAlias() + recordResponse.get(dim.getColumnAlias());
                                index++;
                                prevDimQuery = dim;
                            }
                            // prevDimQuery is the last dimension in iteration order. Measures that
                            // fall back to a dimension value take it from that dimension's entry
                            // in the row.
                            boolean sendData = isSendData(aggQueryObj, prevDimQuery, recordBucket.getAggregations(), recordBucket.getDocCount(), rowRecord);
                            if (sendData) {
                                rowRecord.put("idagg", getID(keys));
                                records.add(rowRecord);
                                collectedRecordCount.getAndIncrement();
                            }
                        }
                    }
                }
            }
        }
        return isMoreRecordsPresent;
    }

    /**
     * parse the response from es for the case of measure only
     */
    private void parseESResponseForMeasureOnly(AggregationTransform aggQueryObj, List<Map<String, Object>> recordList, Aggregations aggResult, long totalHits) {
        // send data for measure only
        String[] keys = new String[aggQueryObj.getMeasures().size()];
        Map<String, Object> record = new HashMap<>();
        boolean sendData = false;
        List<Measure> measureList = new ArrayList<>(aggQueryObj.getMeasures());
        for (int i = 0; i < measureList.size(); i++) {
            Measure measureQuery = measureList.get(i);
            ColumnInfo info = measureQuery.getColumnInfo();
            keys[i] = info.getColumnId();
            String esKey = measureQuery.getColumnAlias();
            boolean isDataValid = addMeasureToRecord(esKey, measureQuery, null, record, aggResult, totalHits);
            if (!sendData) {
                sendData = isDataValid;
            }
        }

        if (sendData) {
            record.put("idagg", getID(keys));
            recordList.add(record);
        } else {
            LOGGER.debug(invalidDataFromESInMeasureMsg);
        }
    }

    /**
     * parsing the es aggregation response
     */
    private void parseESResponseAndSendData(Collection<? extends Terms.Bucket> buckets, int bucketIndex, AggregationTransform aggQueryObj, List<Object> parentBucketsList,
                                            List<Dimension> parentQueryList, Collection<Map<String, Object>> records, List<String> dimensionList,
                                            List<Dimension> dimensionQueryList, String timeZone, AtomicBoolean isCompleteRecords) {
        Iterator<? extends Terms.Bucket> bucketIterator = buckets.iterator();
        Dimension prevDimQuery = dimensionQueryList.get(bucketIndex - 1);
        while (bucketIterator.hasNext()) {
            Terms.Bucket bucket = bucketIterator.next();
            Map<String, Object> record = new HashMap<>();
            if (bucketIndex < aggQueryObj.getDimensions().size()) {
                Dimension query = dimensionQueryList.get(bucketIndex);
                Terms termsChild = bucket.getAggregations().get(query.getColumnAlias());
                Collection<? extends Terms.Bucket> bucketsChild = termsChild.getBuckets();
                if (termsChild.getSumOfOtherDocCounts() > 0 && isCompleteRecords.get()) {
                    isCompleteRecords.set(false);
                }

                // The bucket and the dimension of this level are pushed together and popped after
                // the children, so the two stacks stay the same depth and line up index by index.
                parentBucketsList.add(bucket);
                parentQueryList.add(prevDimQuery);
                parseESResponseAndSendData(bucketsChild, bucketIndex + 1, aggQueryObj, parentBucketsList, parentQueryList, records, dimensionList, dimensionQueryList,
                        timeZone, isCompleteRecords);

                // send data for missed bucket
                InternalMissing termsGrpMissingChild = bucket.getAggregations().get("missing_" + query.getColumnAlias());
                if (termsGrpMissingChild != null) {
                    parseMissingBuckets(termsGrpMissingChild, bucketIndex + 1, parentBucketsList, parentQueryList, records, aggQueryObj, dimensionList, dimensionQueryList,
                            timeZone, isCompleteRecords);
                }

                parentBucketsList.remove(parentBucketsList.size() - 1);
                parentQueryList.remove(parentQueryList.size() - 1);
                // send data for parent bucket
            } else if (bucketIndex == dimensionQueryList.size()) {
                String[] keys = putRecordsAndGetBucketKeys(parentBucketsList, parentQueryList, record, timeZone);
                // The leaf key uses getKeyAsString, while parent keys in
                // putRecordsAndGetBucketKeys use getKey().toString(). Both feed the same hash.
                keys[keys.length - 1] = prevDimQuery.getColumnAlias() + bucket.getKeyAsString();
                // add last position group bucket value here
                ColumnInfo info = prevDimQuery.getColumnInfo();
                SystemDataType dataType = info.getColumnType();
                putRecord(record, prevDimQuery.getColumnAlias(), bucket.getKey(), dataType);

                boolean sendData = isSendData(aggQueryObj, prevDimQuery, bucket.getAggregations(), bucket.getDocCount(), record);
                if (sendData) {
                    record.put("idagg", getID(keys));
                    records.add(record);
                } else {
                    LOGGER.debug(invalidDataFromESInMeasureMsg);
                }
            }
        }
    }

    /**
     * parse aggregation response of timestamp and date column
     */
    private void parseESResponseForDateAndSendData(Collection<InternalDateHistogram.Bucket> buckets, int bucketIndex, AggregationTransform aggQueryObj,
                                                   List<Object> parentBucketsList, List<Dimension> parentQueryList, Collection<Map<String, Object>> records,
                                                   List<String> dimensionList, List<Dimension> dimensionQueryList, ColumnInfo columnInfo, String timeZone,
                                                   AtomicBoolean isCompleteRecords) {
        Iterator<InternalDateHistogram.Bucket> bucketIterator = buckets.iterator();
        while (bucketIterator.hasNext()) {
            Histogram.Bucket bucket = bucketIterator.next();
            Map<String, Object> record = new HashMap<>();
            if (bucketIndex < aggQueryObj.getDimensions().size()) {
                processDateTimeBucketRecords(bucketIndex, aggQueryObj, parentBucketsList, parentQueryList, records, dimensionList, dimensionQueryList, columnInfo, bucket, timeZone, isCompleteRecords);

            } else if (bucketIndex == aggQueryObj.getDimensions().size()) {
                getRecordsFromDateTimeBucket(bucketIndex, aggQueryObj, parentBucketsList, parentQueryList, records, dimensionQueryList, bucket, record, timeZone);
            }

        }
    }

    /**
     * builds a record from the last-level date bucket and adds it when a measure is valid
     */
    private void getRecordsFromDateTimeBucket(int bucketIndex, AggregationTransform aggQueryObj, List<Object> parentBucketsList, List<Dimension> parentQueryList,
                                              Collection<Map<String, Object>> records, List<Dimension> dimensionQueryList, Histogram.Bucket bucket, Map<String, Object> record,
                                              String timeZone) {
        String[] keys = putRecordsAndGetBucketKeys(parentBucketsList, parentQueryList, record, timeZone);
        // send data for date bucket
        Dimension dimQuery = dimensionQueryList.get(bucketIndex - 1);
        keys[keys.length - 1] = dimQuery.getColumnAlias() + bucket.getKeyAsString();
        // adding last position bucket datetime here
        putRecord(record, dimQuery.getColumnAlias(), convertDateToEpoch(bucket.getKeyAsString(), timeZone, dimQuery.getColumnInfo().getColumnType()),
                dimQuery.getColumnInfo().getColumnType());

        boolean sendData = false;
        if (aggQueryObj.getMeasures() != null) {
            for (Measure measureQuery : aggQueryObj.getMeasures()) {
                String esKey = measureQuery.getColumnAlias();
                boolean isDataValid = addMeasureToRecord(esKey, measureQuery, dimQuery, record, bucket.getAggregations(), bucket.getDocCount());
                if (!sendData) {
                    sendData = isDataValid;
                }
            }
        }

        if (sendData) {
            record.put("idagg", getID(keys));
            records.add(record);
        } else {
            LOGGER.debug("Invalid data returned from ES in measure (Infinite or NaN). No need to send this record");
        }
    }

    /**
     * descends from a date bucket into its child terms, date histogram and missing aggregations
     */
    private void processDateTimeBucketRecords(int bucketIndex, AggregationTransform aggQueryObj, List<Object> parentBucketsList, List<Dimension> parentQueryList,
                                              Collection<Map<String, Object>> records, List<String> dimensionList, List<Dimension> dimensionQueryList, ColumnInfo columnInfo,
                                              Histogram.Bucket bucket, String timeZone, AtomicBoolean isCompleteRecords) {
        Dimension query = dimensionQueryList.get(bucketIndex);
        Terms termsChild = null;
        InternalDateHistogram internalDateHistogram = null;

        Object termObj = bucket.getAggregations().get(query.getColumnAlias());
        if (termObj instanceof Terms) {
            termsChild = (Terms) termObj;
        } else if (termObj instanceof InternalDateHistogram) {
            internalDateHistogram = (InternalDateHistogram) termObj;
        }

        parentBucketsList.add(bucket);
        parentQueryList.add(dimensionQueryList.get(bucketIndex - 1));

        if (internalDateHistogram != null) {
            parseESResponseForDateAndSendData(internalDateHistogram.getBuckets(), bucketIndex + 1, aggQueryObj, parentBucketsList, parentQueryList, records, dimensionList,
                    dimensionQueryList, columnInfo, timeZone, isCompleteRecords);
        }

        if (termsChild != null) {
            parseESResponseAndSendData(termsChild.getBuckets(), bucketIndex + 1, aggQueryObj, parentBucketsList, parentQueryList, records, dimensionList, dimensionQueryList,
                    timeZone, isCompleteRecords);
        }

        // send data for missed bucket
        InternalMissing termsGrpMissing = bucket.getAggregations().get("missing_" + query.getColumnAlias());
        if (termsGrpMissing != null) {
            parseMissingBuckets(termsGrpMissing, bucketIndex + 1, parentBucketsList, parentQueryList, records, aggQueryObj, dimensionList, dimensionQueryList, timeZone,
                    isCompleteRecords);
        }

        parentBucketsList.remove(parentBucketsList.size() - 1);
        parentQueryList.remove(parentQueryList.size() - 1);
    }

    /**
     * Writes every ancestor's value into the row and returns keys with one free slot at the end
     * for the leaf. Terms parents give their key, date parents give epoch millis as text, and
     * missing parents give null. A null value makes the key alias + "null", e.g. "regionnull", and
     * the row value null.
     */
    private String[] putRecordsAndGetBucketKeys(List<Object> parentBucketsList, List<Dimension> parentQueryList, Map<String, Object> record, String timeZone) {
        String[] keys = new String[parentBucketsList.size() + 1];
        for (int i = 0; i < parentBucketsList.size(); i++) {
            String parentBucketKey = null;
            Object parentObj = parentBucketsList.get(i);
            ColumnInfo info = parentQueryList.get(i).getColumnInfo();
            SystemDataType dataType = info.getColumnType();
            if (parentObj instanceof Terms.Bucket) {
                Terms.Bucket parentBucket = (Terms.Bucket) parentObj;
                if (parentBucket.getKey() != null) {
                    parentBucketKey = parentBucket.getKey().toString();
                }
            } else if (parentObj instanceof Histogram.Bucket) {
                Histogram.Bucket parentBucket = (Histogram.Bucket) parentObj;
                parentBucketKey = String.valueOf(convertDateToEpoch(parentBucket.getKeyAsString(), timeZone, dataType));
            } else if (parentObj instanceof InternalMissing) {
                parentBucketKey = null;
            }
            keys[i] = parentQueryList.get(i).getColumnAlias() + parentBucketKey;
            putRecord(record, parentQueryList.get(i).getColumnAlias(), parentBucketKey, dataType);
        }
        return keys;
    }

    /**
     * With no measures every row is kept. Otherwise each measure is written into the row, and the
     * row is kept if at least one of them is valid. Invalid measures are stored as null.
     */
    private boolean isSendData(AggregationTransform aggQueryObj, Dimension dimension, Aggregations aggregation, long docCount, Map<String, Object> record) {
        boolean sendData = true;
        if (aggQueryObj.getMeasures() != null && !aggQueryObj.getMeasures().isEmpty()) {
            sendData = false;
            List<Measure> measurList = new ArrayList<>(aggQueryObj.getMeasures());
            for (int i = 0; i < measurList.size(); i++) {
                Measure measureQuery = measurList.get(i);
                String esKey = measureQuery.getColumnAlias();
                boolean isDataValid = addMeasureToRecord(esKey, measureQuery, dimension, record, aggregation, docCount);
                if (!sendData) {
                    sendData = isDataValid;
                }
            }
        }

        return sendData;
    }

    /**
     * Handles the bucket of documents with no value for a dimension. Above the leaf, it is pushed
     * as a parent and its terms, date-histogram and missing children are walked. At the leaf, a
     * row with null for this dimension is emitted, but only when the bucket holds documents.
     */
    private void parseMissingBuckets(InternalMissing termsGrpMissing, int bucketIndex, List<Object> parentBucketsList, List<Dimension> parentQueryList, Collection<Map<String, Object>> records,
                                     AggregationTransform aggQueryObj, List<String> dimensionList, List<Dimension> dimensionQueryList, String timeZone, AtomicBoolean isCompleteRecords) {
        Map<String, Object> record = new HashMap<>();

        // Grabbing the previous dimension here
        Dimension prevDimQuery = dimensionQueryList.get(bucketIndex - 1);

        if (bucketIndex < dimensionQueryList.size()) {
            Dimension query = dimensionQueryList.get(bucketIndex);

            parentBucketsList.add(termsGrpMissing);
            Object childAggregation = termsGrpMissing.getAggregations().get(query.getColumnAlias());
            Terms termsChild = null;
            InternalDateHistogram histoChild = null;
            if (childAggregation instanceof Terms) {
                termsChild = termsGrpMissing.getAggregations().get(query.getColumnAlias());
            } else if (childAggregation instanceof InternalDateHistogram) {
                histoChild = termsGrpMissing.getAggregations().get(query.getColumnAlias());
            }
            if (termsChild != null) {
                Collection<? extends Terms.Bucket> bucketsChild = termsChild.getBuckets();
                if (termsChild.getSumOfOtherDocCounts() > 0 && isCompleteRecords.get()) {
                    isCompleteRecords.set(false);
                }
                parentQueryList.add(prevDimQuery);
                parseESResponseAndSendData(bucketsChild, bucketIndex + 1, aggQueryObj, parentBucketsList, parentQueryList, records, dimensionList, dimensionQueryList, timeZone,
                        isCompleteRecords);
            }

            if (histoChild != null) {
                Collection<InternalDateHistogram.Bucket> bucketsChild = histoChild.getBuckets();
                parentQueryList.add(prevDimQuery);
                parseESResponseForDateAndSendData(bucketsChild, bucketIndex + 1, aggQueryObj, parentBucketsList, parentQueryList, records, dimensionList, dimensionQueryList,
                        query.getColumnInfo(), timeZone, isCompleteRecords);
            }

            // send data for missed buckets
            InternalMissing termsGrpMissingChild = termsGrpMissing.getAggregations().get("missing_" + query.getColumnAlias());
            if (termsGrpMissingChild != null) {
                parseMissingBuckets(termsGrpMissingChild, bucketIndex + 1, parentBucketsList, parentQueryList, records, aggQueryObj, dimensionList, dimensionQueryList, timeZone,
                        isCompleteRecords);
            }

            parentBucketsList.remove(parentBucketsList.size() - 1);

            if (!parentQueryList.isEmpty()) {
                parentQueryList.remove(parentQueryList.size() - 1);
            }
        } else // not maintaining parentbucketlist here
        {
            if (termsGrpMissing.getDocCount() > 0) {
                String[] keys = putRecordsAndGetBucketKeys(parentBucketsList, parentQueryList, record, timeZone);
                // Concatenating a null String gives the text "null", which matches the key
                // putRecordsAndGetBucketKeys makes for a missing parent, e.g. "regionnull".
                keys[keys.length - 1] = prevDimQuery.getColumnAlias() + null;

                // add last position group bucket value here
                ColumnInfo info = prevDimQuery.getColumnInfo();
                SystemDataType dataType = info.getColumnType();
                putRecord(record, prevDimQuery.getColumnAlias(), null, dataType);

                boolean sendData = isSendData(aggQueryObj, prevDimQuery, termsGrpMissing.getAggregations(), termsGrpMissing.getDocCount(), record);
                if (sendData) {
                    record.put("idagg", getID(keys));
                    records.add(record);
                } else {
                    LOGGER.debug(invalidDataFromESInMeasureMsg);
                }
            } else {
                LOGGER.debug("Doc count is 0 from ES for this aggregation: Missing aggregation:'{}'", termsGrpMissing.getName());
            }
        }
    }

    /**
     * add measure aggregation value to record
     */
    private boolean addMeasureToRecord(String esKey, Measure measureQuery, Dimension dimQuery, Map<String, Object> record, Aggregations aggregation, long totalDocCount) {
        boolean isDataValid = true;
        ColumnInfo info = measureQuery.getColumnInfo();
        Dimension dimension = dimQuery;
        if (dimQuery == null) {
            // For measure-only rows there is no dimension, so a Dimension built from the measure's
            // own column supplies the alias used for fallback lookups.
            dimension = new Dimension(info);
        }

        Object dimensionValue = null;

        String storageColumnAlias = measureQuery.getStorageColumnAlias();

        SystemDataType resultDataType = ICLConstants.getResultDataType(info.getColumnType(), measureQuery.getAggregationType());

        switch (measureQuery.getAggregationType()) {
            case SUM:
                isDataValid = addMeasureToRecordForSum(esKey, record, dimension, aggregation, totalDocCount, isDataValid, measureQuery);
                break;
            case COUNT:
                InternalValueCount termsCount = aggregation.get(storageColumnAlias);
                long countVal;

                if (termsCount == null) {
                    countVal = totalDocCount;
                    dimensionValue = record.get(dimension.getColumnAlias());
                    isDataValid = checkDataValidity(dimensionValue);

                } else {
                    countVal = termsCount.getValue();
                }

                // A zero count is valid unless every document in the bucket lacks the field.
                // checkForZeroRecords compares the field's missing count with the bucket's
                // document count.
                if (countVal == 0) {
                    isDataValid = checkForZeroRecords(aggregation, totalDocCount, isDataValid, storageColumnAlias);
                }

                record.put(esKey, countVal);
                break;
            case MIN:
                dimensionValue = record.get(dimension.getColumnAlias());
                isDataValid = addMeasureToRecordForMin(esKey, record, aggregation, isDataValid, resultDataType, dimensionValue, storageColumnAlias);
                break;
            case MAX:
                dimensionValue = record.get(dimension.getColumnAlias());
                isDataValid = addMeasureToRecordForMax(esKey, record, aggregation, isDataValid, resultDataType, dimensionValue, storageColumnAlias);
                break;
            case AVG:
                dimensionValue = record.get(dimension.getColumnAlias());
                isDataValid = addMeasureToRecordForAvg(esKey, record, aggregation, dimensionValue, storageColumnAlias);
                break;
            case UNIQUECOUNT:
                InternalCardinality termsUcount = aggregation.get(storageColumnAlias);
                long uniqueCountVal;

                if (termsUcount == null) {
                    uniqueCountVal = 1;
                    dimensionValue = record.get(dimension.getColumnAlias());
                    isDataValid = checkDataValidity(dimensionValue);
                } else {
                    uniqueCountVal = termsUcount.getValue();
                }

                if (uniqueCountVal == 0) {
                    isDataValid = checkForZeroRecords(aggregation, totalDocCount, isDataValid, storageColumnAlias);
                }

                record.put(esKey, uniqueCountVal);
                break;
            case FIRSTVALUE:
            case LASTVALUE:
                dimensionValue = record.get(dimension.getColumnAlias());
                isDataValid = addMeasureToRecordForTopHit(esKey, record, aggregation, isDataValid, resultDataType, dimensionValue, storageColumnAlias);
                break;
            default:
                throw new IllegalArgumentException("Invalid measure type ," + measureQuery.getAggregationType() + " specified");
        }

        if (!isDataValid) {
            record.put(esKey, null);
        }

        return isDataValid;
    }

    private boolean checkDataValidity(Object dimensionValue) {
        boolean isDataValid = true;
        if (dimensionValue == null) {
            isDataValid = false;
        }

        return isDataValid;
    }

    /**
     * Always stores a double. Infinite or NaN averages, and a missing metric with no dimension
     * value to fall back on, store 0 and return invalid, which the caller then turns into null.
     */
    private boolean addMeasureToRecordForAvg(String esKey, Map<String, Object> record, Aggregations aggregation, Object dimensionValue, String storageColumnAlias) {
        boolean isDataValid = true;
        InternalAvg termsAvg = aggregation.get(storageColumnAlias);

        double valueToPut;

        if (termsAvg != null) {

            if (!Double.isInfinite(termsAvg.getValue()) && !Double.isNaN(termsAvg.getValue())) {
                valueToPut = termsAvg.getValue();
            } else {
                valueToPut = 0d;
                isDataValid = false;
            }
        } else if (dimensionValue != null) {
            valueToPut = Double.valueOf(dimensionValue.toString());
        } else {
            valueToPut = 0d;
            isDataValid = false;
        }
        record.put(esKey, valueToPut);
        return isDataValid;
    }

    /**
     * Fallback sum is document count × dimension value. Example: 4 documents with value 2.5 →
     * 10.0. The result is cast to the measure's result type, so INT truncates (10.7 → 10) and LONG
     * or date types become long.
     */
    private boolean addMeasureToRecordForSum(String esKey, Map<String, Object> record, Dimension dimQuery, Aggregations aggregation, long totalDocCount, boolean dataValid, Measure measureQuery) {
        boolean isDataValid = dataValid;
        ColumnInfo info = measureQuery.getColumnInfo();
        SystemDataType dataType = ICLConstants.getResultDataType(info.getColumnType(), measureQuery.getAggregationType());
        String storageColumnAlias = measureQuery.getStorageColumnAlias();
        Object dimensionValue = record.get(dimQuery.getColumnAlias());
        InternalSum termsSum = aggregation.get(storageColumnAlias);

        double valueToPut;

        if (termsSum != null) {

            if (!Double.isInfinite(termsSum.getValue()) && !Double.isNaN(termsSum.getValue())) {
                valueToPut = termsSum.getValue();
            } else {
                valueToPut = 0d;
                isDataValid = false;
            }
        } else if (dimensionValue != null) {
            valueToPut = totalDocCount * Double.valueOf(dimensionValue.toString());
        } else {
            valueToPut = 0d;
            isDataValid = false;
        }

        // A zero sum is double-checked against the missing count, so a bucket where no document
        // has the field is marked invalid rather than reported as 0.
        if (valueToPut == 0d) {
            isDataValid = checkForZeroRecords(aggregation, totalDocCount, isDataValid, storageColumnAlias);
        }
        switch (dataType) {
            case INT:
                record.put(esKey, (int) valueToPut);
                break;
            case LONG:
            case DATE:
            case DATETIME:
            case TIME:
                record.put(esKey, (long) valueToPut);
                break;
            default:
                record.put(esKey, valueToPut);
        }
        return isDataValid;
    }

    /**
     * Same shape as the max handler. Non-finite values or a missing metric without a fallback
     * store 0 and are invalid. Otherwise the value is narrowed to the result type, with INT
     * truncating toward zero.
     */
    private boolean addMeasureToRecordForMin(String esKey, Map<String, Object> record, Aggregations aggregation, boolean dataValid, SystemDataType dataType, Object dimensionValue,
                                             String storageColumnAlias) {
        boolean isDataValid = dataValid;
        // get data from min measure
        InternalMin termsMin = aggregation.get(storageColumnAlias);

        double valueToPut;

        if (termsMin != null) {

            if (!Double.isInfinite(termsMin.getValue()) && !Double.isNaN(termsMin.getValue())) {
                valueToPut = termsMin.getValue();
            } else {
                valueToPut = 0;
                isDataValid = false;
            }
        } else if (dimensionValue != null) {
            valueToPut = Double.valueOf(dimensionValue.toString());
        } else {
            valueToPut = 0d;
            isDataValid = false;
        }

        switch (dataType) {
            case INT:
                record.put(esKey, (int) valueToPut);
                break;
            case LONG:
            case DATE:
            case DATETIME:
            case TIME:
                record.put(esKey, (long) valueToPut);
                break;
            default:
                record.put(esKey, valueToPut);
        }
        return isDataValid;
    }

    /**
     * Takes the first source value of the first top hit. No hit or no value gives null and
     * invalid. INT values are cast straight from the stored object; LONG and date values are
     * read through Number, as small values come back from the source as Integer. A non-finite
     * DOUBLE becomes 0 and is marked invalid.
     */
    private boolean addMeasureToRecordForTopHit(String esKey, Map<String, Object> record, Aggregations aggregation, boolean dataValid, SystemDataType dataType, Object dimensionValue,
                                                String storageColumnAlias) {
        boolean isDataValid = dataValid;
        // get data from top hits measure
        InternalTopHits termsTopHits = aggregation.get(storageColumnAlias);

        Map<String, Object> map = null;

        if (termsTopHits != null && termsTopHits.getHits() != null && termsTopHits.getHits().getHits() != null && termsTopHits.getHits().getHits().length > 0 && termsTopHits.getHits().getHits()[0] != null) {
            map = termsTopHits.getHits().getHits()[0].getSourceAsMap();
        }

        Object data = getTopHitaggsValue(map);

        if (data == null) {
            isDataValid = false;
            record.put(esKey, data);
        }

        switch (dataType) {
            case INT:
                if (data != null) {
                    record.put(esKey, (int) data);
                }
                break;
            case LONG:
            case DATE:
            case DATETIME:
            case TIME:
                if (data != null) {
                    record.put(esKey, ((Number) data).longValue());
                }
                break;
            case DOUBLE:
                if (data != null) {
                    if (Double.isInfinite(Double.valueOf(data.toString())) || Double.isNaN(Double.valueOf(data.toString()))) {
                        data = 0;
                        isDataValid = false;
                    }
                    record.put(esKey, data);
                }
                break;
            default:
                record.put(esKey, data);
        }
        return isDataValid;
    }

    /**
     * Returns the first value the source map's iterator yields, or null for a null or empty map.
     * The map's own iteration order decides which field that is.
     */
    private Object getTopHitaggsValue(Map<String, Object> map) {
        Object retValue = null;

        if (map != null && !map.isEmpty()) {
            Iterator<Object> iterator = map.values().iterator();
            if (iterator.hasNext()) {
                retValue = iterator.next();
            }
        }

        return retValue;
    }

    /**
     * Uses the max metric when it is finite, and otherwise the dimension value. It stores the
     * number in the measure's result type, so INT and LONG-like types lose any fraction.
     */
    private boolean addMeasureToRecordForMax(String esKey, Map<String, Object> record, Aggregations aggregation, boolean dataValid, SystemDataType dataType, Object dimensionValue,
                                             String storageColumnAlias) {
        boolean isDataValid = dataValid;
        InternalMax termsMax = aggregation.get(storageColumnAlias);
        double valueToPut;

        if (termsMax != null) {
            if (!Double.isInfinite(termsMax.getValue()) && !Double.isNaN(termsMax.getValue())) {
                valueToPut = termsMax.getValue();
            } else {
                valueToPut = 0d;
                isDataValid = false;
            }
        } else if (dimensionValue != null) {
            valueToPut = Double.valueOf(dimensionValue.toString());
        } else {
            valueToPut = 0d;
            isDataValid = false;
        }

        switch (dataType) {
            case INT:
                record.put(esKey, (int) valueToPut);
                break;
            case LONG:
            case DATE:
            case DATETIME:
            case TIME:
                record.put(esKey, (long) valueToPut);
                break;
            default:
                record.put(esKey, valueToPut);
        }

        return isDataValid;
    }

    /**
     * Example: a bucket of 5 documents whose "missing_" count is also 5 has no value for the field
     * at all, so a 0 result is invalid. With a missing count of 2, the 0 is a real value and stays
     * valid.
     */
    private boolean checkForZeroRecords(Aggregations aggregation, long totalDocCount, boolean dataValid, String storageColumnAlias) {
        boolean isDataValid = dataValid;
        InternalMissing missingAgg = aggregation.get("missing_" + storageColumnAlias);
        if (missingAgg != null && missingAgg.getDocCount() == totalDocCount) {
            isDataValid = false;
        }

        return isDataValid;
    }

    /**
     * Sorts the key parts with nulls last, so the id does not depend on dimension order. It
     * concatenates them and MD5-hashes the bytes in the platform charset. Each byte is written as
     * two hex digits (0x0a → "0a"), so ids are 32 characters long. Returns null before initialize
     * has set md5.
     */
    public synchronized String getID(String[] keys) {
        StringBuilder keyStr = new StringBuilder();

        // Comparator Instance returns:
        // 0 if both strings are null
        // 1 if only given first string is null
        // -1 if only given second string is null
        // n normal (depending upon string)
        // comparison otherwise
        Comparator<String> comp = (o1, o2) -> {
            if (o1 == null && o2 == null)
                return 0;
            else if (o1 == null)
                return 1;
            else if (o2 == null)
                return -1;
            else
                return o1.compareTo(o2);
        };

        // Sorts the caller's array in place.
        Arrays.sort(keys, comp);
        for (String k : keys) {
            keyStr.append(k);
        }

        if (md5 != null) {
            byte[] messageDigest = md5.digest(keyStr.toString().getBytes());
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            }
            return hexString.toString();
        }
        return null;
    }

    /**
     * put key and value of the record according to its datatype
     */
    private void putRecord(Map<String, Object> record, String key, Object value, SystemDataType dataType) {
        // Converts a bucket value to the Java type of its column. BOOL accepts numeric text, where
        // non-zero is true ("1" → true, "0" → false), and otherwise expects a Boolean object. INT,
        // LONG, date types and DOUBLE are parsed from text. Strings and geo types become text.
        // Null is stored as null.
        if (value != null) {
            switch (dataType) {
                case BOOL:
                    try {
                        record.put(key, Long.parseLong(value.toString()) != 0);
                    } catch (NumberFormatException exc) {
                        if ((Boolean) value) {
                            record.put(key, true);
                        } else {
                            record.put(key, false);
                        }
                    }
                    break;
                case INT:
                    record.put(key, Integer.parseInt(value.toString()));
                    break;
                case LONG:
                case DATE:
                case DATETIME:
                case TIME:
                    record.put(key, Long.parseLong(value.toString()));
                    break;
                case DOUBLE:
                    record.put(key, Double.parseDouble(value.toString()));
                    break;
                case STRING:
                case RESOURCECONTENTSDESCRIPTOR:
                case GEOSHAPE:
                case GEOPOINT:
                    record.put(key, value.toString());
                    break;
                default:
                    record.put(key, value);
            }
        } else {
            record.put(key, value);
        }
    }

    /**
     * converting date to epoch time. If date time then must be with timezone and if
     * date then date will be considered default time zone gmt
     */
    private long convertDateToEpoch(String dateStr, String timeZone, SystemDataType dataType) {
        Calendar currentDateTime = DatatypeConverter.parseDateTime(dateStr);
        if (dataType == SystemDataType.DATE) {
            currentDateTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            currentDateTime.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return currentDateTime.getTimeInMillis();
    }

    /**
     * returns limits set for dimensions if more than one limit the function will
     * return min of all limits
     */
    private Integer getDimensionLimit(DataStoreQuery dataStoreQuery) {
        Integer limit = null;
        if (dataStoreQuery.getTransformationQueries() != null && dataStoreQuery.getTransformationQueries().getAggregationTransform() != null
                && dataStoreQuery.getTransformationQueries().getAggregationTransform().getDimensions() != null) {
            Set<Dimension> dimensions = dataStoreQuery.getTransformationQueries().getAggregationTransform().getDimensions();
            for (Dimension dimension : dimensions) {
                if (dimension.getReductionAlgorithm() != null && (limit == null || limit > dimension.getReductionAlgorithm().getLimit())) {
                    limit = dimension.getReductionAlgorithm().getLimit();
                }
            }
            return limit;
        }
        return limit;
    }

    /**
     * Returns -1 when the query has no reduction algorithm. Callers read -1 as "no view limit".
     */
    private int getViewDataLimit(DataStoreQuery dataStoreQuery) {
        int limit = -1;
        if (dataStoreQuery.getReductionAlgorithm() != null) {
            limit = dataStoreQuery.getReductionAlgorithm().getLimit();
        }
        return limit;
    }

    // scroll support in system dataset
    public void getRecordsForSystemDSByScroll(String dsId, ResultCallBackInterface resultCallBackHandler, DataStoreQuery query, StorageInformation storageInfo, int scrollBatchSize) throws DataStoreException {
        LOGGER.debug("getRecordsForSystemDSByScrollForDataset for storageId {}", storageInfo.getStorageId());
        try {
            getAndProcessRecords(dsId, query, resultCallBackHandler, true, storageInfo, -1L, scrollBatchSize);

        } catch (Exception exc) {
            if (exc.toString().contains("SearchContextMissingException[No search context found for id")) {
                throw new DataStoreException("TimeOut occure while fetching next data part", "DS_STO_101");
            } else {
                throw new DataStoreException(exc);
            }
        }
    }

    /**
     * Deletes records left over from earlier data loads. activeDataId on the caller's
     * StorageInformation is set to null before the delete and is not restored afterwards.
     * Elasticsearch gets false as the third argument. Failures are rewrapped with the message
     * only.
     */
    public void deleteOldDatasetRecordsByQuery(StorageInformation storageInformation, StorageInformation metaStorageInformation, Long lastDeactiveDataId) throws DataStoreException {
        try {
            DataStoreQuery query = deleteDatasetRecordsByDeactiveIdQueryCreator(storageInformation.getDsid(), lastDeactiveDataId);
            LOGGER.debug("Entry deleteOldDatasetRecordsByQuery method for dsID: {}", storageInformation.getDsid());
            long start = System.currentTimeMillis();
            long deletedRecords = 0;
            storageInformation.setActiveDataId(null);
            if (storageInformation.getPersistType() == PersistenceType.CACHE) {
                deletedRecords = igniteCommunicator.deleteRecordsByQuery(storageInformation, query);
            } else {
                deletedRecords = indexCommunicator.deleteRecordsByQuery(storageInformation, query, false);
            }
            LOGGER.debug("Inside deleteOldDatasetRecordsByQuery method: deletedRecords: {}, for explorationId :{} and dsID: {}", deletedRecords, storageInformation.getExplorationId(), storageInformation.getDsid());
            LOGGER.debug("Exit Time taken by deleteOldDatasetRecordsByQuery method: {}, dsID: {}", (System.currentTimeMillis() - start), storageInformation.getDsid());
        } catch (Exception ex) {
            LOGGER.error("deleteOldDatasetRecordsByQuery: Error while deleting data Excp:'{}'", ex);
            throw new DataStoreException(ex.getMessage());
        }
    }

    /**
     * The last deactivated id becomes the single string value of the LESSTHEN condition in the
     * query. The dataset id is set on the query afterwards.
     */
    private DataStoreQuery deleteDatasetRecordsByDeactiveIdQueryCreator(String dsId, Long lastDeactiveDataId) {
        Map<String, SystemDataType> columnDataTypeMap = new HashMap<>();
        Map<String, List<String>> attributeValueMap = new HashMap<>();
        Map<String, FilterCriteria> criteriaColumnMap = new HashMap<>();
        columnDataTypeMap.put("sys_ds_active_data_id_c57d41f7", SystemDataType.LONG);

        List<String> lastDeactiveDataIdList = new ArrayList<>(1);
        lastDeactiveDataIdList.add(String.valueOf(lastDeactiveDataId));

        attributeValueMap.put("sys_ds_active_data_id_c57d41f7", lastDeactiveDataIdList);
        criteriaColumnMap.put("sys_ds_active_data_id_c57d41f7", FilterCriteria.LESSTHEN);

        DataStoreQuery deleteRecordsQuery = deleteDatasetRecordsByDsDeactiveIdCreateQuery(lastDeactiveDataIdList);
        deleteRecordsQuery.setDatasetId(dsId);
        return deleteRecordsQuery;
    }

    /**
     * The two conditions are ORed, so a record is deleted when its active data id is below the
     * given id or is absent. Example with id 5: records with 3 or with no id are deleted, and
     * records with 5 or 6 are kept.
     */
    private DataStoreQuery deleteDatasetRecordsByDsDeactiveIdCreateQuery(List<String> activeDataIdValues) {
        DataStoreQuery ciVisualQuery = new DataStoreQuery();
        OuterFilterObject filterObject = new OuterFilterObject();

        filterObject.setFilterCondition(Constants.FilterCondition.AND);
        Map<String, FilterQueryObject> filterQueries = new HashMap<>();

        // records with an older active data id, or with none
        FilterQueryObject filterQueryObject = new FilterQueryObject("", Constants.FilterCondition.OR);
        List<FilterQuery> queries = new ArrayList<>();
        FilterQuery filterQuery = new FilterQuery(FilterCriteria.LESSTHEN, new ColumnInfo("sys_ds_active_data_id_c57d41f7", SystemDataType.LONG));
        filterQuery.setValues(activeDataIdValues);
        queries.add(filterQuery);

        filterQuery = new FilterQuery(FilterCriteria.ISNULL, new ColumnInfo("sys_ds_active_data_id_c57d41f7", SystemDataType.LONG));
        filterQuery.setValues(new ArrayList<>());
        queries.add(filterQuery);

        filterQueryObject.setQueries(queries);
        filterQueries.put("dsMetaInfoQuery", filterQueryObject);

        filterObject.setFilterQueries(filterQueries);
        ciVisualQuery.setPreFilterQuery(filterObject);
        return ciVisualQuery;
    }

    /**
     * The two middle states mark work in progress. A state other than the one an operation expects
     * is logged, and in initialize it is also rejected.
     */
    private enum ManagerState {
        DEINITIALIZED, INITIALIZING, INITIALIZED, DEINITIALIZING
    }

}
