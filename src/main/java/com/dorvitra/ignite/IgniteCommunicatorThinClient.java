/*
 * Stores and reads dataset records in Apache Ignite SQL tables through a thin client. Storage
 * metadata becomes CREATE and ALTER TABLE statements, record maps become binary cache entries, and
 * query rows become typed maps again. initialize must run first, because it sets the configuration
 * and connection manager that every other method reads. Each operation then borrows a connection
 * and returns it in a finally block. Ingest and update group rows by computed record key, flush
 * them in chunk-sized batches and convert values by column data type, while reads convert them
 * back by the same types. A static map of storage id to known column names decides which columns
 * an ALTER TABLE must add.
 */
package com.dorvitra.ignite;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.ColumnInfo;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.transformation.Dimension;
import com.dorvitra.datastorequery.queries.transformation.Measure;
import com.dorvitra.datastorequery.queries.transformation.ReductionAlgorithm;
import com.dorvitra.index.common.DataSetInsertOtherInfo;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.IndexConfigurationInformation;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.exception.InvalidDataException;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.binary.BinaryObjectBuilder;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.client.ClientCache;
import org.apache.ignite.client.IgniteClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgniteCommunicatorThinClient {

  //region private members

  private MessageDigest md5;
  
  /**
   * Set by initialize. Its genericConfig supplies the slow-operation threshold, the batch chunk
   * size and the default result limit that nearly every method reads, so initialize must be called
   * before any other method.
   */
  private IndexCommunicationConfiguration communicatorConfiguration = null;
  
  private final static Logger LOGGER = LoggerFactory.getLogger(IgniteCommunicatorThinClient.class);

  /**
   * Static, so shared by every instance and thread. It maps a storage id to the column names its
   * table already has. createTable and addColumnInTable store the set, ifTableExist fills it from
   * INFORMATION_SCHEMA when absent, and getAddColumnInTableQuery compares against it to pick only
   * new columns. A stored set is not changed afterwards.
   */
  static Map<String, Set<String>> storageMetaMappingMap = new ConcurrentHashMap<String, Set<String>>();
  
  /**
   * Communicator state
   */
  private enum IgniteCommunicatorState {
    /**
     * Only DEINITIALIZED lets initialize proceed, so a second initialize on the same instance
     * throws.
     */
    DEINITIALIZED, INITIALIZING, INITIALIZED, DEINITIALIZING;
  }

  /**
   * Communicator state.
   */
  private IgniteCommunicatorState communicatorState = IgniteCommunicatorState.DEINITIALIZED;

  
  /**
   * Source of pooled connections. initialize either builds and initializes it or takes one handed
   * in by the caller, so several communicators can share one manager.
   */
  private IgniteThinClientConnectionManger igniteConnectionmanager = null;
  
  //endregion

  //region Constants
  
  private static final String IGNITE_PRIMARY_COLUMN = "DorvitraPK";
  
  /**
   * Every statement runs with this schema set, so the unqualified table names from
   * IgniteQueryBuilder resolve in it.
   */
  private static final String IGNITE_PUBLIC_SCHEMA_NAME = "PUBLIC";
  
  /**
   * Slf4j templates. The WARN forms take the configured limit first and the others start at the
   * method name. The detailed pair adds dataset, exploration and storage ids plus a record count
   * or "NA".
   */
  private static final String PERFORMANCE_TIME_WARNLOG_WITHOUT_DETAILS =
      "PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}";
  private static final String PERFORMANCE_TIME_LOG_WITHOUT_DETAILS =
      "PERFORMANCE: Execution Time in method:{},Total time taken:{}";
  private static final String PERFORMANCE_TIME_WARNLOG =
      "PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}, "
          + "dsId :{},explorationId:{},IndexId:{},Total record count:{}";
  private static final String PERFORMANCE_TIME_LOG =
      "PERFORMANCE: Execution Time in method:{},Total time taken:{},"
          + "dsId :{},explorationId:{},IndexId:{},Total record count:{}";
  
  /**
   * Logged by getNextRecordSet when it gets no response or no open cursor.
   */
  private static final String SEARCHRESPONSENULL_LOG = "Serch Response Found To Be Null";
  
  //endregion
  
  //region Public Method

  /**
   * Communicator initialization.
   * 
   * @param configuration
   *          communicator Configuration
   * @param dataNodeConnectionManager
   *          existing connection manager, or null to create a new one
   * @throws DataStoreException on error
   */
  public void initialize(IndexCommunicationConfiguration configuration, IgniteThinClientConnectionManger dataNodeConnectionManager)
      throws DataStoreException {
    // The timing covers the whole method so that the elapsed time can be compared with
    // logProcessTimeOut below.
    long grossStartTime = System.currentTimeMillis();
    long grossEndTime = 0;
    
    try {
      // MD5 is used only by getID to hash aggregate keys. If it is unavailable, the error is
      // logged and initialization carries on with md5 null, which makes getID return null.
      md5 = MessageDigest.getInstance("MD5");
    } catch (Exception exc) {
      LOGGER.error("Error initializing MD5 ",exc);
    }
    
		// Any state other than DEINITIALIZED throws IllegalStateException. It is unchecked, so it
		// reaches callers outside the declared DataStoreException.
		if (communicatorState == IgniteCommunicatorState.DEINITIALIZED) {
			
		  communicatorConfiguration = configuration;
		  
			communicatorState = IgniteCommunicatorState.INITIALIZED;
			
			// A null manager means this communicator builds and initializes its own from the same
			// configuration; otherwise the given manager is used as is.
			if(dataNodeConnectionManager == null) {
          igniteConnectionmanager = new IgniteThinClientConnectionManger();
          igniteConnectionmanager.initialize(configuration);
			}
			else {
			  igniteConnectionmanager = dataNodeConnectionManager;
			}
			
			grossEndTime = System.currentTimeMillis();

			// An elapsed time above the configured limit logs a warning, and the debug timing line
			// is written either way.
			if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
              LOGGER.warn(PERFORMANCE_TIME_WARNLOG_WITHOUT_DETAILS, communicatorConfiguration.genericConfig.logProcessTimeOut,
                         "initialize", (grossEndTime - grossStartTime));
            }
			LOGGER.debug(PERFORMANCE_TIME_LOG_WITHOUT_DETAILS,"initialize",
                         grossEndTime - grossStartTime);
		} else {
			LOGGER.error("Inconsistent State '{}' Found For Manager", communicatorState);
			throw new IllegalStateException("Inconsistent State " + communicatorState.name()
					+ " Found for  Index Communicator");
		}


  }

  /**
   * Create table.
   * 
   * @param configurationInformation configuration information
   * @return true if create successful
   * @throws DataStoreException on error
   */
  public boolean createTable(IndexConfigurationInformation configurationInformation)
      throws DataStoreException {
    boolean isCreated = false;
    long startTime = System.currentTimeMillis();
	Set<String> tableMeta = null;
	IgniteThinClientConnection connection = null;
	
	// System datasets are refused with a warning and a false result rather than an exception.
	if(configurationInformation.isSystemIndex()) {
		
	  LOGGER.warn("createTable request for system dataset which is not supported. dataset {}",
	        configurationInformation.getStorageInfo().getDsid());
	  return isCreated;
	}
	else {
		
	  LOGGER.debug("createTable request dataset {}, storageId {}",
            configurationInformation.getStorageInfo().getDsid(),
            configurationInformation.getStorageInfo().getStorageId());
		
      // getCreateTableQuery fills this with every supported storage column id. The set is cached
      // for the storage only after the DDL succeeds.
      tableMeta = new HashSet<String>();
      String createTableQuery = getCreateTableQuery(configurationInformation.getStorageInfo(),tableMeta);
      try {
	    connection = getConnection();
	
	    // getAll forces the statement to execute here, so any DDL error surfaces inside this try.
	    connection.getClient()
	        .query(new SqlFieldsQuery(createTableQuery)
		    .setSchema(IGNITE_PUBLIC_SCHEMA_NAME)).getAll();
	
	    // Recording the columns lets later addColumnInTable calls skip columns the table already
	    // has without asking INFORMATION_SCHEMA.
	    storageMetaMappingMap.put(configurationInformation.getStorageInfo().getStorageId(), tableMeta);
	    isCreated = true;
      } catch (Exception exc) {
	    LOGGER.error("Failed to create table for dataset {}, storageId {}, reasone {}",
										configurationInformation.getStorageInfo().getDsid(),
										configurationInformation.getStorageInfo().getStorageId(),
										exc.getMessage());
	    // Any failure becomes a DataStoreException, and the connection is still returned in
	    // finally.
	    throw new DataStoreException(exc);
      } finally {
	    releaseConnection(connection);
      }
	}
    long endTime = System.currentTimeMillis();
	if((endTime - startTime )> communicatorConfiguration.genericConfig.logProcessTimeOut){
	  LOGGER.warn(PERFORMANCE_TIME_WARNLOG_WITHOUT_DETAILS, communicatorConfiguration.genericConfig.logProcessTimeOut,
          "createTable", (endTime - startTime));
	}
	LOGGER.debug(PERFORMANCE_TIME_LOG_WITHOUT_DETAILS,"initialize", endTime - startTime);
    return isCreated;
  }

  /**
   * Makes sure storageMetaMappingMap has an entry for this storage. When the entry is missing, it
   * reads the column names through getTableMeta and caches a non-empty result, so later calls do
   * not query again.
   */
  private void ifTableExist(IndexConfigurationInformation configurationInformation) {
	  if(storageMetaMappingMap.get(configurationInformation.getStorageInfo().getStorageId()) == null) {
		  Set<String> tableMeta = getTableMeta(IgniteQueryBuilder.getTableName(configurationInformation.getStorageInfo()));
			// An empty result is logged and not cached, so the next call asks again. That happens
			// when the table is unknown or when the lookup failed, since getTableMeta swallows
			// errors. getAddColumnInTableQuery then treats every supported column as new.
			if(tableMeta.isEmpty()) {
				LOGGER.error("Table meta found null for table {}, not caching it.",IgniteQueryBuilder.getTableName(configurationInformation.getStorageInfo()));
				return;
			}
			storageMetaMappingMap.put(configurationInformation.getStorageInfo().getStorageId(), tableMeta);
	  }
  }

/**
 * Reads a table's columns with a parameterized INFORMATION_SCHEMA query, matching the name in
 * upper case. Only the first returned field, COLUMN_NAME, is kept, lower-cased. Errors are logged
 * and the names collected so far are returned; the method never throws.
 */
private Set<String> getTableMeta(String tableName) {
  
  IgniteThinClientConnection connection = getConnection();
  Set<String> tableMeta = new HashSet<String>();
   
   try {
     String sqlQuery = "select COLUMN_NAME,column_type from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME=?";
     SqlFieldsQuery sql = new SqlFieldsQuery(sqlQuery);
     sql.setArgs(tableName.toUpperCase());
  
     List<List<?>> result =connection.getClient().query(sql.setSchema(IGNITE_PUBLIC_SCHEMA_NAME)).getAll();
     Iterator<List<?>> it = result.iterator();
     while(it.hasNext()) {
       List<?> row = it.next();
       tableMeta.add(row.get(0).toString().toLowerCase());
     }
   }
   catch(Exception exc){
     LOGGER.error("Error while fetching meta data from Ignite ",exc);
   }
   finally {
     releaseConnection(connection);
   }
   return tableMeta;
}

/**
   * Update existing table.
   * 
   * @param configurationInformation configuration information
   * @return true if update successful
   * @throws DataStoreException on error
   */
  public boolean addColumnInTable(IndexConfigurationInformation configurationInformation) throws DataStoreException {
	    boolean isUpdated = false;
	    Set<String> tableMeta = null;
		// System datasets are refused the same way as in createTable.
		if(configurationInformation.isSystemIndex()) {
			
			LOGGER.warn("addColumnInTable request for system dataset which is not supported. dataset {}",
		        configurationInformation.getStorageInfo().getDsid());
		  return isUpdated;
		}
	  // Loads the cached column set from the database first. A table whose columns were not
	  // recorded in this JVM is then compared against its real columns instead of getting all of
	  // them added again.
	  ifTableExist(configurationInformation);
	  StorageInformation storageInfo = configurationInformation.getStorageInfo();
	  LOGGER.debug("addColumnInTable request dataset {}, storageId {}", storageInfo.getDsid(),
        storageInfo.getStorageId());
	  
      // The empty-set fallback makes every supported column count as new.
      tableMeta = storageMetaMappingMap.get(storageInfo.getStorageId());
      if(tableMeta == null) {
		tableMeta = new HashSet<String>();
	  } 
      // A copy, so that new column ids reach the cache only once the ALTER has added them.
      tableMeta = new HashSet<String>(tableMeta);
      // This call also adds the new column ids to the copy in place, before the ALTER runs.
      String addColumnQuery = getAddColumnInTableQuery(storageInfo,tableMeta);
      // Null means no supported column is missing. That counts as success without touching the
      // database.
      if(addColumnQuery == null) {
		return true;
	  }
      IgniteThinClientConnection connection = null;
      try {
	    connection = getConnection();
	
	    connection.getClient()
		    .query(new SqlFieldsQuery(addColumnQuery)
		    .setSchema(IGNITE_PUBLIC_SCHEMA_NAME)).getAll();
	
	    // Puts the copy that getAddColumnInTableQuery extended in place.
	    storageMetaMappingMap.put(storageInfo.getStorageId(), tableMeta);
	    isUpdated = true;
      } catch (Exception exc) {
	    LOGGER.error("Failed to addColumnInTable for dataset {}, storageId {}, reasone {}",
            configurationInformation.getStorageInfo().getDsid(),
            configurationInformation.getStorageInfo().getStorageId(),
            exc.getMessage());
	    throw new DataStoreException(exc);
      } finally {
	    releaseConnection(connection);
      }
	
	    return isUpdated;
  }

	/**
	 * Ingest record records in to Ignite
	 * 
	 * @param storageInformation
	 *            storage Information
	 * @param data
	 *            list of records
	 * @return records whose key already existed and were not inserted
	 * @throws DataStoreException
	 *            on error
	 */
	public List<Map<String, Object>> ingestRecords(StorageInformation storageInformation,
			List<Map<String, Object>> data) throws DataStoreException {
    long startTime = System.currentTimeMillis();
    
    // Meta storage rejects inserts with an unchecked exception before any work is done.
    if (StorageType.META == storageInformation.getStorageType()) {
      throw new IllegalArgumentException(
          "Insert in meta table not supported for ds " + storageInformation.getDsid());
    }

    // Collects rows whose key already exists in the cache. These rows are returned to the caller
    // and are not written.
    List<Map<String, Object>> existingRecords = new ArrayList<>();
    
    
		if (data != null && (!data.isEmpty())) {
		  LOGGER.debug("ingestRecords for dsid {}, storageId {}, records count {}",
              storageInformation.getDsid(), storageInformation.getStorageId(), data.size());

		  String tableName = IgniteQueryBuilder.getTableName(storageInformation);
			
		  IgniteThinClientConnection connection = null;
		  // A batch is flushed once it holds chunkSize distinct keys. Example: chunkSize 1000 and
		  // 2500 distinct keys flush 1000, then 1000, then the remaining 500.
		  int maxRecordsInEachBatch = communicatorConfiguration.genericConfig.chunkSize;
			try {
	              
			  connection = getConnection();
			  
			  IgniteClient client = connection.getClient();
			  // Maps a dataset column id to its property, but only for columns that have a storage
			  // column. insertRecordsInCache uses it to choose type conversion.
			  Map<String,DSTProperty> columnWisePropery = new HashMap<String,DSTProperty>();
			  for(DSTProperty dst : storageInformation.getDstProperties()) {
				  String columnId = storageInformation.tryGetStorageColumnId(dst.getId());
				  if(columnId != null) {
					  columnWisePropery.put(dst.getId(), dst);
				  }
			  }
			  // withKeepBinary makes getAll and putAll work on BinaryObject values. No Java class
			  // is needed for the value type that createTable named after the table.
			  ClientCache<String, BinaryObject> tableCache = client.cache(tableName).withKeepBinary();
			  Map<String,Map<String, Object>> primaryKeyWiseRecords = new HashMap<String,Map<String, Object>>();
			  for (Map<String, Object> row : data) {
				  
				  // Stamps the dataset id, the active data id when set and, when requested, the
				  // creation time and operation info into the row before batching, so these fields
				  // are written with it.
				  updateDSTBasedRecordsForIngest(row, storageInformation);
				  
				 String updatedPrimaryKeyValue = getRecordKey(storageInformation, storageInformation.getRowId(),
								row);
				  
				  //Accumulate the records with same primary key to a single one. 
				  //if primaryKeyWiseRecords contains the records we should update it to existing object. 
				  
				  if(primaryKeyWiseRecords.get(updatedPrimaryKeyValue) != null) {
					  // A later row with the same key merges into the first row's map and
					  // overwrites the columns they share. This mutates the caller's map. Example:
					  // {a:1,b:2} then {b:3} under one key become {a:1,b:3}.
					  Map<String,Object> existingObject = primaryKeyWiseRecords.get(updatedPrimaryKeyValue);
					  existingObject.putAll(row);
				  }
				  else {
					  primaryKeyWiseRecords.put(updatedPrimaryKeyValue, row);
				  }
					  
				  if(primaryKeyWiseRecords.size() >= maxRecordsInEachBatch) {
					  insertRecordsInCache(tableName, client, storageInformation, columnWisePropery, tableCache,primaryKeyWiseRecords,existingRecords);
					 
					  // A key seen again after its batch was flushed is not merged any more.
					  // insertRecordsInCache finds it in the cache and returns it in
					  // existingRecords.
					  primaryKeyWiseRecords = new LinkedHashMap<String,Map<String, Object>>();
				  }
			  }
			  
				  // Flushes the last, partly filled batch.
				  if(!primaryKeyWiseRecords.isEmpty()) {
					  insertRecordsInCache(tableName, client, storageInformation, columnWisePropery, tableCache,primaryKeyWiseRecords,existingRecords);
					 
					  primaryKeyWiseRecords = new LinkedHashMap<String,Map<String, Object>>();
				  }
			}
	          catch (Exception exc) {
	        	  LOGGER.error("Failed to ingestRecords for dsid {}, storageId {}, records count {}, reason {}",
	        			  storageInformation.getDsid(), storageInformation.getStorageId(), data.size(), exc.getMessage());
			    // Batches written before the failure stay in the cache; nothing is rolled back.
			    throw new DataStoreException(exc);
			    	
        } finally {
          releaseConnection(connection);
        }
		long endTime = System.currentTimeMillis();
		// The logged count is the rows passed in minus the rows returned as existing. Merged
		// duplicates still count toward it.
		if ((endTime - startTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
              LOGGER.warn(PERFORMANCE_TIME_WARNLOG, communicatorConfiguration.genericConfig.logProcessTimeOut,
                  "ingestRecords", (endTime - startTime), storageInformation.getDsid(),
                  storageInformation.getExplorationId(), 
                  storageInformation.getStorageId(),
                  (data.size() - existingRecords.size()));
            }
        else {
          LOGGER.debug(PERFORMANCE_TIME_LOG, "ingestRecords",
                         (endTime - startTime), storageInformation.getDsid(),
                         storageInformation.getExplorationId(), 
                         storageInformation.getStorageId(),
                         (data.size() - existingRecords.size()));
        }
		}
		else {
		  // Null or empty input writes nothing and returns an empty list.
		  LOGGER.debug("No records for ingest for dsid {}, storageId {}",
            storageInformation.getDsid(), storageInformation.getStorageId());
		}

		return existingRecords;
	}

/**
 * Writes one batch. A single getAll fetches every key, rows whose key already exists are returned
 * after their system timestamps are adjusted, and each new key gets a binary object. One putAll
 * then writes all the new objects. Existence is judged only by the cache contents at the time of
 * getAll.
 */
private void insertRecordsInCache(String tableName, IgniteClient client,
                                  StorageInformation storageInformation,
                                  Map<String, DSTProperty> columnWisePropery,
                                  ClientCache<String, BinaryObject> tableCache,
                                  Map<String, Map<String, Object>> primaryKeyWiseRecords,
                                  List<Map<String, Object>> existingRecords)
    throws InvalidDataException, IOException, JsonProcessingException {
  Map<String,BinaryObject> allRecords = tableCache.getAll(primaryKeyWiseRecords.keySet());

  Map<String,BinaryObject> updatedRecords = new  HashMap<String,BinaryObject>();
  
  BinaryObjectBuilder builder = null;
  
  for (Entry<String, Map<String, Object>> entry : primaryKeyWiseRecords.entrySet()) {
	  String primaryKey = entry.getKey();
	  Map<String, Object> row = entry.getValue();
	  
	  if(allRecords.containsKey(primaryKey)) {
		  //record already exists: do not insert it, return it so that it can be updated later.
					    if (StorageType.DATA == storageInformation.getStorageType()) {
					    	// For DATA storage, an existing row loses its creation time so that
					    	// the later update keeps the stored one, and it gets a fresh update
					    	// time.
					    	if(row.containsKey("sys_creationtime_c57d41f4")) {
					    		row.remove("sys_creationtime_c57d41f4");
					         }
					        row.put("sys_recordupdatetime_c57d41f4", System.currentTimeMillis());
					      }
		  existingRecords.add(row);
	  }
	  else {
		 // The builder's type name is the table name, matching value_type in the CREATE TABLE, so
		 // SQL sees the entry as a row of that table.
		 builder = client.binary().builder(tableName);
			
		 // The computed record key is also stored in the primary key column, so the SQL key and
		 // the cache key agree.
		 builder.setField(IGNITE_PRIMARY_COLUMN, primaryKey);
			for (Entry<String, Object> column : row.entrySet()) {
				String originalColId = column.getKey();
				// Columns without a storage column id are skipped. The others are stored under
				// their storage column id.
				String columnId = storageInformation.tryGetStorageColumnId(originalColId);
				
				if (columnId != null) {
					Object value = ingestDSDataInBuilder(column.getValue(), originalColId, columnId,
							storageInformation);
					DSTProperty columnProperty = columnWisePropery.get(originalColId);
					// Single-valued typed columns get their SQL-side Java type through
					// updateValueAccordingToDataType. Multi-valued columns are stored as a JSON
					// string, matching the VARCHAR declared for them.
					if(columnProperty != null && !columnProperty.getisMultiValue()) {
						value = updateValueAccordingToDataType(columnProperty.getDataType(),value);
					}
					else if(columnProperty != null && value != null) {
					  value = Serialize_JSON.getJSONString(value);
					}
					// Null values are left unset, so they read back as SQL NULL.
					if (value != null) {
					builder.setField(columnId, value);
				}
			}
			}
			updatedRecords.put(primaryKey, builder.build());
	  }
  }
  if(!updatedRecords.isEmpty()) {
	  // Only new keys are written, all of them in one putAll.
	  tableCache.putAll(updatedRecords);
  }
  builder = null;
}

  /**
   * Update existing records.
   * 
   * @param storageInformation
   *          storage Information
   * @param data
   *          list of records.
   * @return ids of the updated columns
   * @throws DataStoreException on error.
   */
  public Set<String> updateRecords(StorageInformation storageInformation,
      List<Map<String, Object>> data) throws DataStoreException {

    long startTime = System.currentTimeMillis();
    int maxRecordsInEachBatch = communicatorConfiguration.genericConfig.chunkSize;

    // Meta storage rejects updates with an unchecked exception before any work is done.
    if (StorageType.META == storageInformation.getStorageType()) {
      throw new IllegalArgumentException(
          "Update in meta table not supported " + storageInformation.getStorageId());
    }
    // Collects the dataset column ids that had a storage column in at least one existing record.
    // The row id column is removed at the end.
    Set<String> updatedColumnIds = new HashSet<String>();
    if (data != null && (!data.isEmpty())) {
      LOGGER.debug("updateRecords for dsid {}, storageId {}, records count {}",
          storageInformation.getDsid(), storageInformation.getStorageId(), data.size());
    
      String primaryKey = storageInformation.getRowId();
    
      // Unlike ingest, every DST property is mapped here, including ones without a storage column.
      // Those are still skipped per column in updateRecordsInCache.
      Map<String, DSTProperty> columnWisePropery = new HashMap<String, DSTProperty>();
      for (DSTProperty dst : storageInformation.getDstProperties()) {
        columnWisePropery.put(dst.getId(), dst);
      }
      IgniteThinClientConnection connection = null;

      String tableName = IgniteQueryBuilder.getTableName(storageInformation);
      

    try {
      connection = getConnection();
      IgniteClient client = connection.getClient();
      
      
      ClientCache<String, BinaryObject> tableCache = client.cache(tableName).withKeepBinary();
      Map<String,Map<String, Object>> primaryKeyWiseRecords = new HashMap<String,Map<String, Object>>();
      for (Map<String, Object> row : data) {
        // Same key computation and merge rule as ingestRecords, but without stamping system
        // fields.
        String updatedPrimaryKeyValue = getRecordKey(storageInformation, primaryKey, row);
        
        if(primaryKeyWiseRecords.get(updatedPrimaryKeyValue) != null) {
			  Map<String,Object> existingObject = primaryKeyWiseRecords.get(updatedPrimaryKeyValue);
			  existingObject.putAll(row);
		  }
		  else {
			  primaryKeyWiseRecords.put(updatedPrimaryKeyValue, row);
		  }
        
        // Same batching rule as ingest: a batch is flushed once it holds chunkSize keys.
        if(primaryKeyWiseRecords.size() >= maxRecordsInEachBatch) {
        	updateRecordsInCache(storageInformation, updatedColumnIds, columnWisePropery, tableCache,
              primaryKeyWiseRecords);
          
          primaryKeyWiseRecords = new HashMap<String,Map<String, Object>>();
        }
      }

      if(!primaryKeyWiseRecords.isEmpty()) {
        updateRecordsInCache(storageInformation, updatedColumnIds, columnWisePropery, tableCache,
              primaryKeyWiseRecords);
        
        primaryKeyWiseRecords = new HashMap<String,Map<String, Object>>();
      }
    } catch (Exception e) {
      // If a later batch fails, the earlier batches stay applied.
      throw new DataStoreException(e);
    } finally {
      releaseConnection(connection);
    }
    // The key column is never reported as updated, even when the rows carried it.
    updatedColumnIds.remove(primaryKey);
    long endTime = System.currentTimeMillis();
    if ((endTime - startTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
              LOGGER.warn(PERFORMANCE_TIME_WARNLOG, communicatorConfiguration.genericConfig.logProcessTimeOut,
                  "updateRecords", (endTime - startTime), storageInformation.getDsid(),
                  storageInformation.getExplorationId(), 
                  storageInformation.getStorageId(),
                  data.size());
            } else {
              LOGGER.debug(PERFORMANCE_TIME_LOG, "updateRecords",
                  (endTime - startTime), storageInformation.getDsid(),
                  storageInformation.getExplorationId(), 
                  storageInformation.getStorageId(),
                  data.size());
            }
    }
    else {
      LOGGER.debug("No records for update in dsid {}, storageId {}",
          storageInformation.getDsid(), storageInformation.getStorageId());
    }
    return updatedColumnIds;
  }

/**
 * Reads the current objects of a batch with one getAll and lays each row's incoming columns over a
 * builder made from the stored object. Only objects that received at least one mapped column are
 * written back, in one putAll. Keys not found in the cache are skipped, so update never creates
 * records.
 */
private void updateRecordsInCache(StorageInformation storageInformation, Set<String> updatedColumnIds,
		Map<String, DSTProperty> columnWisePropery, ClientCache<String, BinaryObject> tableCache,
		Map<String,Map<String, Object>> primaryKeyWiseRecords) throws InvalidDataException, IOException {
	
	//Get all the objects with the keys.
	Map<String,BinaryObject> allRecords = tableCache.getAll(primaryKeyWiseRecords.keySet());
	Map<String,BinaryObject> updatedRecords = new HashMap<String,BinaryObject>();
	//Iterate over each object and upload to Ignite Object.	
	for(Entry<String,BinaryObject> entry :allRecords.entrySet()) {
		// toBuilder starts from the stored fields, so columns missing from the incoming row keep
		// their current values.
		BinaryObjectBuilder builder = entry.getValue().toBuilder();
		int count = 0;
		Map<String, Object> recordsToUpdate = primaryKeyWiseRecords.get(entry.getKey());
		for (Entry<String, Object> column : recordsToUpdate.entrySet()) {
			String columnId = storageInformation.tryGetStorageColumnId(column.getKey());
			if (columnId != null) {
				
					// Records the dataset column id, not the storage column id.
					updatedColumnIds.add(column.getKey());
			        Object value = ingestDSDataInBuilder(column.getValue(), column.getKey(),columnId, storageInformation);
			        DSTProperty columnProperty = columnWisePropery.get(column.getKey());
			        if(columnProperty != null && !columnProperty.getisMultiValue()) {
			            value = updateValueAccordingToDataType(columnProperty.getDataType(),value);
			        }
			        else if(columnProperty != null && value != null) {
			          value = Serialize_JSON.getJSONString(value);
			        }
			        count++;
			        // Null values are passed to setField too, unlike the insert path, which leaves
			        // them unset.
			        builder.setField(columnId, value);
		    }
	}
	// count is kept per object. An object whose row had no mapped column is not rewritten.
	if(count != 0) {
	updatedRecords.put(entry.getKey(),builder.build());
		}
	}
	
	if(!updatedRecords.isEmpty()) {
		tableCache.putAll(updatedRecords);
	}
	
	}

/**
   * Get create table Query.
   * 
   * @param storageInformation
   *          storage Information
   * @return create table Query
   */
  public String getCreateTableQuery(StorageInformation storageInformation,Set<String> tableMeta) {
	  LOGGER.debug("getCreateTableQuery called for dsId {}, storageId {}", storageInformation.getDsid(),
		        storageInformation.getStorageId());
	    
    // Builds the DDL from the supported DST properties in list order and adds each storage column
    // id to tableMeta as it goes. Multi-valued columns become VARCHAR, since they hold JSON. INT,
    // LONG and DOUBLE all become DOUBLE, DATE and DATETIME become TIMESTAMP, TIME stays TIME, and
    // anything else becomes VARCHAR.
    List<DSTProperty> list = storageInformation.getDstProperties();
    
    StringBuilder createTableSQL = new StringBuilder("create table ");
    
    String tableName = IgniteQueryBuilder.getTableName(storageInformation);
    createTableSQL.append(tableName);
    createTableSQL.append(" ( ");
    for (DSTProperty dst : list) {
    	if(dst.isSupported()) {
    	tableMeta.add(dst.getStorageColumnId());
    	createTableSQL.append(dst.getStorageColumnId());
        createTableSQL.append(" ");
        if (dst.getisMultiValue()) {
          createTableSQL.append("VARCHAR");
        } else {
          if (SystemDataType.DOUBLE == dst.getDataType() || SystemDataType.INT == dst.getDataType()
              || SystemDataType.LONG == dst.getDataType()) {
            createTableSQL.append("DOUBLE");
          } else if (SystemDataType.DATETIME == dst.getDataType()
              || SystemDataType.DATE == dst.getDataType()) {
            createTableSQL.append("TIMESTAMP");
          } else if (SystemDataType.TIME == dst.getDataType()) {
            createTableSQL.append("TIME");
          } else {
            createTableSQL.append("VARCHAR");
          }
        }
      // Every column ends with a comma. The primary key column appended last closes the list, so
      // no trailing comma needs trimming.
      createTableSQL.append(",");
      }
    }
    // Example for table t with a (INT) and b (STRING): create table t ( a DOUBLE,b VARCHAR, then
    // the IGNITE_PRIMARY_COLUMN name with VARCHAR PRIMARY KEY, then the WITH clause.
    createTableSQL.append(IGNITE_PRIMARY_COLUMN);
    // CACHE_NAME and value_type both equal the table name. That is what lets ingest and update
    // reach the table through client.cache(tableName) and builder(tableName).
    createTableSQL.append(" VARCHAR PRIMARY KEY) WITH \"ATOMICITY=ATOMIC,CACHE_GROUP = dorvitraCache, CACHE_NAME = ");
    createTableSQL.append(tableName);
    createTableSQL.append(", value_type=");
    createTableSQL.append(tableName);
    createTableSQL.append("\"");
    return createTableSQL.toString();
  }
  
  /**
   * Builds ALTER TABLE ... ADD (...) for the supported columns not yet in tableMeta, using the
   * same type mapping as getCreateTableQuery. It adds each new id to tableMeta as a side effect
   * and returns null when nothing is new.
   */
  public String getAddColumnInTableQuery(StorageInformation storageInformation,Set<String> tableMeta) {
	  LOGGER.debug("getAddColumnInTableQuery called for dsId {}, storageId {}", storageInformation.getDsid(),
		        storageInformation.getStorageId());
	    
	    List<DSTProperty> list = storageInformation.getDstProperties();
	    
	    StringBuilder alterTableQuery = new StringBuilder("ALTER TABLE ");
	    
	    alterTableQuery.append(IgniteQueryBuilder.getTableName(storageInformation));
	    
	    alterTableQuery.append(" ADD (");
	    boolean isColumnNeedToAdd = false;
	    for (DSTProperty dst : list) {
	    	if(dst.isSupported()) {
	    		// Matching is an exact string comparison, so tableMeta must use the same case as
	    		// the storage column ids.
	    		if(!tableMeta.contains(dst.getStorageColumnId())){
	    			isColumnNeedToAdd = true;
	    			tableMeta.add(dst.getStorageColumnId());
	    			alterTableQuery.append(dst.getStorageColumnId());
	    			alterTableQuery.append(" ");
	    			if (dst.getisMultiValue()) {
	    				alterTableQuery.append("VARCHAR");
	    			} else {
	    				if (SystemDataType.DOUBLE == dst.getDataType() || SystemDataType.INT == dst.getDataType()
	    						|| SystemDataType.LONG == dst.getDataType()) {
	    					alterTableQuery.append("DOUBLE");
	    				} else if (SystemDataType.DATETIME == dst.getDataType()
	    						|| SystemDataType.DATE == dst.getDataType()) {
	    					alterTableQuery.append("TIMESTAMP");
	    				} else if (SystemDataType.TIME == dst.getDataType()) {
	    					alterTableQuery.append("TIME");
	    				} else {
	    					alterTableQuery.append("VARCHAR");
	    				}
	    			}
	    			alterTableQuery.append(",");
	    		}
	    	}
	    }
	    if(isColumnNeedToAdd) {
	    // Drops the trailing comma and closes the list. Example: new columns c (TIME) and d (BOOL)
	    // give ALTER TABLE t ADD (c TIME,d VARCHAR).
	    return alterTableQuery.substring(0,alterTableQuery.length()-1)+")";
	    }
		return null;
	  }

  /**
   * Drop table.
   * 
   * @param storageInfo
   *          storage Info
   * @throws DataStoreException
   *           on error.
   */
  public void dropTable(StorageInformation storageInfo)
      throws DataStoreException {
    LOGGER.debug("dropTable called for dsId {}, storageId {}", storageInfo.getDsid(),
        storageInfo.getStorageId());
    long startTime = System.currentTimeMillis();
    String tableName = IgniteQueryBuilder.getTableName(storageInfo);
    // IF EXISTS makes dropping a missing table a no-op rather than an error.
    StringBuilder dropTableQuery = new StringBuilder("DROP TABLE IF EXISTS ");
    dropTableQuery.append(tableName);

    IgniteThinClientConnection connection = null;
    try {
      connection = getConnection();
      connection.getClient()
          .query(new SqlFieldsQuery(dropTableQuery.toString()).setSchema(IGNITE_PUBLIC_SCHEMA_NAME))
          .getAll();

    } catch (Exception e) {
      LOGGER.error("An Internal Error Ocurred. when dropping a table, tableName: '{}': ",
          tableName, e);
      // The cause is only logged. The thrown exception carries a fixed message.
      throw new DataStoreException("An Internal Error Ocurred when dropping a table.");
    } finally {
      releaseConnection(connection);
    }

    long endTime = System.currentTimeMillis();
    if ((endTime - startTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
              LOGGER.warn(PERFORMANCE_TIME_WARNLOG, communicatorConfiguration.genericConfig.logProcessTimeOut,
                  "dropTable", (endTime - startTime), storageInfo.getDsid(),
                  storageInfo.getExplorationId(), 
                  storageInfo.getStorageId(),
                  "NA");
            } else {
              LOGGER.debug(PERFORMANCE_TIME_LOG, "dropTable",
                  (endTime - startTime), storageInfo.getDsid(),
                  storageInfo.getExplorationId(), 
                  storageInfo.getStorageId(),
                  "NA");
            }
  }

  /**
   * Method to delete all records from storageId.
   * 
   * @param storageInformation
   *          storage Information
   * @return count of deleted records
   * @throws DataStoreException
   *           on error
   */
  public long deletaAllRecords(StorageInformation storageInformation)
      throws DataStoreException {
    LOGGER.debug("deletaAllRecords called for dsId {}, storageId {}", storageInformation.getDsid(),
        storageInformation.getStorageId());
    long grossStartTime = System.currentTimeMillis();
    long grossEndTime = 0;
    long deletedCount = 0;

    IgniteThinClientConnection connection = null;
    try {
      connection = getConnection();

      // For DATA storage, only this dataset's rows are deleted, matched on the storage column of
      // the dataset-id system field through a bind parameter. Any other storage type empties the
      // whole table.
      StringBuilder deleteRecordsQuery = new StringBuilder("DELETE FROM ");
      deleteRecordsQuery.append(IgniteQueryBuilder.getTableName(storageInformation));
      if (StorageType.DATA == storageInformation.getStorageType()) {
        deleteRecordsQuery.append(" WHERE ");
        deleteRecordsQuery.append(storageInformation.getStorageColumnId(
				    "sys_dsid_c57d41f4"));
        deleteRecordsQuery.append(" = ?");
      }
      SqlFieldsQuery sql = new SqlFieldsQuery(deleteRecordsQuery.toString());
      // The argument is bound only when the WHERE clause was added, so the placeholder count and
      // the argument count always match.
      if (StorageType.DATA == storageInformation.getStorageType()) {
        sql.setArgs(storageInformation.getDsid());
      }
      sql.setLazy(true);
      // A DML statement answers with one row holding the affected-row count. The cast requires
      // that cell to be a Long.
      List<List<?>> response = connection.getClient().query(sql.setSchema(IGNITE_PUBLIC_SCHEMA_NAME)).getAll();
      if (response != null && !response.isEmpty()) {
        List<?> countResponse = response.get(0);
        if (countResponse != null && !countResponse.isEmpty()) {
          deletedCount = (long) countResponse.get(0);
        }
      }
      grossEndTime = System.currentTimeMillis();

      if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
          LOGGER.warn(PERFORMANCE_TIME_WARNLOG,
              communicatorConfiguration.genericConfig.logProcessTimeOut, "deletaAllRecords",
              (grossEndTime - grossStartTime), storageInformation.getDsid(),
              storageInformation.getExplorationId(), 
              storageInformation.getStorageId(),
              deletedCount);
        } else {
          LOGGER.debug(PERFORMANCE_TIME_LOG, "deletaAllRecords",
              (grossEndTime - grossStartTime), storageInformation.getDsid(),
              storageInformation.getExplorationId(), 
              storageInformation.getStorageId(),
              deletedCount);
        }

    } catch (Exception ex) {
      LOGGER.error("An Internal Error Ocurred. when deleting all records, storageInfomration: '{}': ",
          Serialize_JSON.getJSONStringForLogging(storageInformation), ex);
      // The cause is only logged. The thrown exception carries a fixed message.
      throw new DataStoreException("An Internal Error Ocurred when deleting all records.");
    } finally {
      releaseConnection(connection);
    }
    return deletedCount;
  }
  

  /**
   * Method to delete records by query.
   * 
   * @param storageInformation
   *          storage Information.
   * @param query
   *          query
   * @return count of deleted records.
   * @throws DataStoreException
   *           on error.
   */
  public long deleteRecordsByQuery(StorageInformation storageInformation,
      DataStoreQuery query) throws DataStoreException {
    LOGGER.debug("deleteRecordsByQuery called for dsId {}, storageId {}", storageInformation.getDsid(),
        storageInformation.getStorageId());

    // Meta storage rejects deletes by query with an unchecked exception.
    if (storageInformation.getStorageType() == StorageType.META) {
      throw new IllegalArgumentException(
          "deleteRecords not supported for meta storage in ignite. dsId "
              + storageInformation.getDsid());
    }

    long grossStartTime = System.currentTimeMillis();
    long grossEndTime = 0;
    long deletedCount = 0;
    IgniteThinClientConnection connection = null;
    try {
      connection = getConnection();

      StringBuilder deleteRecordsQuery = new StringBuilder("DELETE FROM ");
      deleteRecordsQuery.append(IgniteQueryBuilder.getTableName(storageInformation));

      // The delete is always limited to this dataset id, then narrowed by the pre-filter condition
      // when the query has one.
      deleteRecordsQuery.append(" WHERE ");
      deleteRecordsQuery.append(storageInformation.getStorageColumnId(
          "sys_dsid_c57d41f4"));
      deleteRecordsQuery.append(" = ? ");

      if (query.getPreFilterQuery() != null && query.getPreFilterQuery().getFilterQueries() != null) {
        // The builder returns a SQL condition that is appended in parentheses after AND, so an OR
        // inside it cannot reach other datasets. A null or blank result deletes every row of the
        // dataset. Example: a condition x > 5 gives DELETE FROM t WHERE dsidcol = ?  AND (x > 5).
        String prefilterQuery =
            IgniteQueryBuilder.createFilterESQuery(query, storageInformation);
        if ((prefilterQuery != null) && (!prefilterQuery.trim().isEmpty())) {
          deleteRecordsQuery.append(" AND ");
          deleteRecordsQuery.append("(").append(prefilterQuery).append(")");
        }
      }

      SqlFieldsQuery sql = new SqlFieldsQuery(deleteRecordsQuery.toString());
      sql.setArgs(storageInformation.getDsid());
      sql.setLazy(true);
      List<List<?>> response = connection.getClient().query(sql.setSchema(IGNITE_PUBLIC_SCHEMA_NAME)).getAll();
      if (response != null && !response.isEmpty()) {
        List<?> countResponse = response.get(0);
        if (countResponse != null && !countResponse.isEmpty()) {
          deletedCount = (long) countResponse.get(0);
        }
      }
      grossEndTime = System.currentTimeMillis();
      if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
          LOGGER.warn(PERFORMANCE_TIME_WARNLOG,
              communicatorConfiguration.genericConfig.logProcessTimeOut, "deleteRecordsByQuery",
              (grossEndTime - grossStartTime), storageInformation.getDsid(),
              storageInformation.getExplorationId(), 
              storageInformation.getStorageId(),
              deletedCount);
        } else {
          LOGGER.debug(PERFORMANCE_TIME_LOG,
              "deleteRecordsByQuery", (grossEndTime - grossStartTime),
              storageInformation.getDsid(), storageInformation.getExplorationId(), 
              storageInformation.getStorageId(), deletedCount);
        }

    } catch (Exception exc) {
      throw new DataStoreException(exc);
    } finally {
      releaseConnection(connection);
    }
    return deletedCount;
  }

  /**
   * Method to delete records by ids.
   * 
   * @param storageInformation
   *          storage Information.
   * @param recordIds
   *          recordsIds
   * @param isDorvitraPrimaryKey
   *          true when the ids are dorvitra primary keys; otherwise each is first mapped to the
   *          system primary key.
   * @return list of deleted IDs.
   * @throws DataStoreException
   *           on error.
   */
  public List<String> deleteRecords(StorageInformation storageInformation,
      Set<String> recordIds, boolean isDorvitraPrimaryKey) throws DataStoreException {


    // Meta storage rejects deletes by id with an unchecked exception.
    if (storageInformation.getStorageType() == StorageType.META) {
      throw new IllegalArgumentException(
          "deleteRecords not supported for meta storage in ignite. dsId "
              + storageInformation.getDsid());
    }

    // Holds the caller's ids, not the converted document ids, for which at least one row was
    // deleted.
    List<String> deletedIDs = new ArrayList<>();
    
      if (recordIds != null && (!recordIds.isEmpty())) {
        LOGGER.debug("deleteRecords called for dsId {}, storageId {}, records count {}", storageInformation.getDsid(),
            storageInformation.getStorageId(), recordIds.size());
        long grossStartTime = System.currentTimeMillis();
        long grossEndTime = 0;
        IgniteThinClientConnection connection = null;
        try {
          connection = getConnection();
          // Each id is deleted with its own statement, so a set of n ids costs n round trips on
          // one connection.
          for (String  keyToDelete : recordIds) {
            
            if((keyToDelete)!= null) {
            String updatedPrimaryKey = keyToDelete;
          ICLConstants.TransferDataSetMode mode = ICLConstants.TransferDataSetMode.APPENDUNIQUE;
          if(storageInformation.getDsInsertOtherInfo() != null) {
            mode = storageInformation.getDsInsertOtherInfo().getMode();
          }
          if (!isDorvitraPrimaryKey) {
            updatedPrimaryKey = storageInformation.getSystemPrimaryKey(keyToDelete, mode);
          }
          // StorageInformation turns the dorvitra primary key into the stored document id, which
          // is what the primary key column holds.
          updatedPrimaryKey = storageInformation.getDocId(updatedPrimaryKey);
          
          StringBuilder deleteRecordsQuery = new StringBuilder("DELETE FROM ");
          deleteRecordsQuery.append(IgniteQueryBuilder.getTableName(storageInformation));
          deleteRecordsQuery.append(" WHERE ");
          deleteRecordsQuery.append(storageInformation.getStorageColumnId(
					      "sys_dsid_c57d41f4"));
          deleteRecordsQuery.append(" = ? AND ");
          deleteRecordsQuery.append(IGNITE_PRIMARY_COLUMN);
          deleteRecordsQuery.append(" = ?");

          int deletedCount = 0;
          SqlFieldsQuery sql = new SqlFieldsQuery(deleteRecordsQuery.toString());
          sql.setArgs(storageInformation.getDsid(), updatedPrimaryKey);
          sql.setLazy(true);
          List<List<?>> response = connection.getClient().query(sql.setSchema(IGNITE_PUBLIC_SCHEMA_NAME)).getAll();
          if (response != null && !response.isEmpty()) {
            List<?> countResponse = response.get(0);
            if (countResponse != null && !countResponse.isEmpty()) {
              // Converted through Number, so any numeric count type is accepted here.
              deletedCount = ((Number) countResponse.get(0)).intValue();
            }
          }
          if (deletedCount > 0) {
            deletedIDs.add(keyToDelete);
          }

            }
            else {
              // Null ids are logged and skipped; the others are still processed.
              LOGGER.error("deleteRecords: null primary key found igoring it, StorageId : '{}', DsId: '{}'", storageInformation.getStorageId(), storageInformation.getDsid());
            }
          }
          grossEndTime = System.currentTimeMillis();
          if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
              LOGGER.warn(PERFORMANCE_TIME_WARNLOG,
                  communicatorConfiguration.genericConfig.logProcessTimeOut, "deleteRecords",
                  (grossEndTime - grossStartTime), storageInformation.getDsid(),
                  storageInformation.getExplorationId(), 
                  storageInformation.getStorageId(),
                  deletedIDs.size());
            } else {
              LOGGER.debug(PERFORMANCE_TIME_LOG, "deleteRecords",
                  (grossEndTime - grossStartTime), storageInformation.getDsid(),
                  storageInformation.getExplorationId(), 
                  storageInformation.getStorageId(),
                  deletedIDs.size());
            }
        } catch (Exception exc) {
          throw new DataStoreException(exc);
        } finally {
          releaseConnection(connection);
        }
      }
      else {
    	  LOGGER.debug("No records for delete in dsid {}, storageId {}",
    	          storageInformation.getDsid(), storageInformation.getStorageId());
      }
    
    return deletedIDs;
  }
 
  /**
   * Runs a full select and converts every row. IgniteQueryBuilder fills selectedColumns with the
   * output column order, which updateResponseRecords uses to name each positional value.
   */
  public List<Map<String,Object>> getRecordSet(StorageInformation storageInformation, DataStoreQuery query)
	      throws DataStoreException {
	    LOGGER.debug("getRecordSet called for dsId {}, storageId {}", storageInformation.getDsid(),
	        storageInformation.getStorageId());
	    List<Map<String, Object>> data = new ArrayList<>();


	    long grossStartTime = System.currentTimeMillis();
	    long grossEndTime = 0;
	    long deletedCount = 0;
	    IgniteThinClientConnection connection = null;

	    try {
	      connection = getConnection();
	      List<String> selectedColumns = new ArrayList<String>();
	      String sqlQuery = IgniteQueryBuilder.createSelectQuery(query, storageInformation,selectedColumns);

	      SqlFieldsQuery sql = new SqlFieldsQuery(sqlQuery);
	      
	      // Only DATA storage binds the dataset id, so the built SQL must carry exactly one
	      // parameter in that case and none otherwise.
	      if (StorageType.DATA == storageInformation.getStorageType()) {
	    	  sql.setArgs(storageInformation.getDsid());
			}
	      sql.setLazy(true);

	      Map<String, DSTProperty> selectedColumnMap = getSelectedColumnsMap(query, storageInformation);
	      // getAll loads the whole result into memory before any conversion.
	      Iterator<List<?>> it =connection.getClient().query(sql.setSchema(IGNITE_PUBLIC_SCHEMA_NAME)).getAll().iterator();
	      while(it.hasNext()) {
	    	  updateResponseRecords(it.next(), selectedColumnMap, storageInformation, data,selectedColumns);
          }
	      grossEndTime = System.currentTimeMillis();
	      if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
		        LOGGER.warn(PERFORMANCE_TIME_WARNLOG,
		            communicatorConfiguration.genericConfig.logProcessTimeOut, "getRecordSet",
		            (grossEndTime - grossStartTime), storageInformation.getDsid(),
		            storageInformation.getExplorationId(), 
		            storageInformation.getStorageId(),
		            deletedCount);
		      } else {
		        LOGGER.debug(PERFORMANCE_TIME_LOG, "getRecordSet",
		            (grossEndTime - grossStartTime), storageInformation.getDsid(),
		            storageInformation.getExplorationId(), 
		            storageInformation.getStorageId(),
		            deletedCount);
		      }

	    } catch (Exception e) {
	      LOGGER.error("An Internal Error Ocurred: '{}': ",
	          Serialize_JSON.getJSONStringForLogging(storageInformation), e);
	      throw new DataStoreException(e);
	    } finally {
	      releaseConnection(connection);
	    }

	    return data;
	  }
  
 
  /**
   * Opens a paged cursor instead of reading rows. The cursor, column order, property map, total
   * hit count and row limit go into a CIIgniteSearchResponse, which getNextRecordSet then drains
   * chunk by chunk.
   */
  public CIIgniteSearchResponse searchObjectsByScroll(StorageInformation storageInformation,
		      DataStoreQuery query, long scrollTimeOut, int scrollBatchSize) throws DataStoreException {
	    LOGGER.debug("searchObjectsByScroll called for dsId {}, scrollTimeOut {}, scrollBatchSize {}",
	        storageInformation.getDsid(), scrollTimeOut, scrollBatchSize);
	    long grossStartTime = System.currentTimeMillis();
	    long grossEndTime = 0;
	    
	    CIIgniteSearchResponse ciSearchResponse = new CIIgniteSearchResponse();

	    IgniteThinClientConnection connection = null;
	    try {
	      connection = getConnection();
	      List<String> selectedColumns = new ArrayList<String>();
	      String sqlQuery = IgniteQueryBuilder.createSelectQuery(query, storageInformation,selectedColumns);

	      SqlFieldsQuery sql = new SqlFieldsQuery(sqlQuery);
	      if (StorageType.DATA == storageInformation.getStorageType()) {
	    	  sql.setArgs(storageInformation.getDsid());
		  }
	      sql.setLazy(true);

	      // The cursor fetches scrollBatchSize rows per page and stays open until getNextRecordSet
	      // closes it.
	      ciSearchResponse.setSearchResponseThinClient(connection.getClient().query(sql.setSchema(IGNITE_PUBLIC_SCHEMA_NAME).setPageSize(scrollBatchSize)));
	      
	      ciSearchResponse.setSelectedColumns(selectedColumns);
	      
	      Map<String, DSTProperty> selectedColumnMap = getSelectedColumnsMap(query, storageInformation);
	      
	      // The total comes from a separate COUNT query on another borrowed connection.
	      // getNextRecordSet stops once this many rows have been sent.
	      ciSearchResponse.setTotalHits(getMatchedCount(query, storageInformation));
	      ciSearchResponse.setSelectedColumnMap(selectedColumnMap);
	      ciSearchResponse.setStorageInformation(storageInformation);
	      // The limit from getTopLimit is the second stop condition, checked by isLimitCrossed.
	      ciSearchResponse.setLimit(getTopLimit(query));
	      grossEndTime = System.currentTimeMillis();
	      if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
	          LOGGER.warn(PERFORMANCE_TIME_WARNLOG, communicatorConfiguration.genericConfig.logProcessTimeOut,
	              "getRecordSetByScroll", (grossEndTime - grossStartTime), storageInformation.getDsid(),
	              storageInformation.getExplorationId(), 
	              storageInformation.getStorageId(),
	              "NA");
	        } else {
	          LOGGER.debug(PERFORMANCE_TIME_LOG,"getRecordSetByScroll",
	              (grossEndTime - grossStartTime), storageInformation.getDsid(),
	              storageInformation.getExplorationId(), 
	              storageInformation.getStorageId(),
	              "NA");
	        }
	      return ciSearchResponse;
	    } catch (Exception ex) {
	      LOGGER.error("An Internal Error Ocurred: '{}': ",
	          Serialize_JSON.getJSONStringForLogging(storageInformation), ex);
	      if (ciSearchResponse.getSearchResponseThinClient() != null) {
	        ciSearchResponse.getSearchResponseThinClient().close();
	      }
	      // The cause is only logged. The thrown exception carries a fixed message.
	      throw new DataStoreException("An Internal Error Ocurred. getRecordSet");
	    } finally {
	      // The thin client serves several cursors at once, so it goes back to the pool while the
	      // cursor stays open.
	      releaseConnection(connection);
	    }

	  }

  
  
	/**
	 * Runs the grouped aggregate SQL from IgniteQueryBuilder and turns each row into a record
	 * keyed by dimension and measure aliases, plus a hashed id. Rows whose measures are all empty
	 * are dropped.
	 */
	public List<Map<String, Object>> searchAggregatedDataByScroll(StorageInformation storageInformation,
			DataStoreQuery query, Map<String, Dimension> dimensionMap,
			Map<String, Measure> measureMap) throws DataStoreException {

		LOGGER.debug("searchObjectsByScroll called for dsId {}, scrollTimeOut {}, scrollBatchSize {}",
				storageInformation.getDsid(), 1, 1);
		
		
		IgniteThinClientConnection connection = null;
	    List<Map<String, Object>> records = new ArrayList<>();
	    try {
	      connection = getConnection();
	      List<String> selectedColumns = new ArrayList<String>();
	      String sqlQuery = IgniteQueryBuilder.getBucketAggregatedData(query, storageInformation,
	          dimensionMap, measureMap, selectedColumns);

	      SqlFieldsQuery sql = new SqlFieldsQuery(sqlQuery);
	      if (StorageType.DATA == storageInformation.getStorageType()) {
	    	  sql.setArgs(storageInformation.getDsid());
		}
	      sql.setLazy(true);


	      Map<String, DSTProperty> selectedColumnMap = getSelectedColumnsMap(query, storageInformation);
	      // Iterates the cursor directly instead of calling getAll. No page size is set, so the
	      // query's default page size applies.
	      for(List<?> list : connection.getClient().query(sql.setSchema(IGNITE_PUBLIC_SCHEMA_NAME))) {
	    	  updateResponseRecordsAggregatedData(list, selectedColumnMap, storageInformation, records,selectedColumns,dimensionMap,measureMap);
          }
	
	    } catch (Exception ex) {
	      LOGGER.error("An Internal Error Ocurred: '{}': ",
	          Serialize_JSON.getJSONStringForLogging(storageInformation), ex);
	      throw new DataStoreException("An Internal Error Ocurred. getRecordSet");
	    } finally {
	      releaseConnection(connection);
	    }
	    return records;
	}

	/**
	 * Converts one aggregate cell by data type before storing it. BOOL accepts a number, where
	 * non-zero means true, or a String parsed by Boolean.valueOf. INT and LONG go through Double,
	 * and DATE, DATETIME and TIME become epoch milliseconds. A conversion error is logged and the
	 * raw value is stored instead; null is stored as null.
	 */
	private void putRecord(Map<String, Object> record, String key, Object value, SystemDataType dataType) 
	{
		Object valueToReturn = value;
		if(value != null) {
			try {
				switch (dataType) {
				case BOOL:
					try
					{
						// Example: "0" gives false and "2" gives true. "true" fails parseLong and
						// falls back to Boolean.valueOf. A non-String such as a Boolean fails that
						// cast, so the outer catch stores it raw.
						long resultValue = Long.parseLong(value.toString());
						valueToReturn = (resultValue == 0? false:true);
					}
					catch(NumberFormatException exc) {
						boolean boolVal =  Boolean.valueOf(((String) value));
						if(boolVal == true) {
							valueToReturn = true;
						}
						else {
							valueToReturn = false;
						}
					}
							
					break;
				case INT:
					// Truncates toward zero: "3.7" gives 3 and "-3.7" gives -3.
					valueToReturn =  Double.valueOf(Double.parseDouble(value.toString())).intValue();
					break;
				case LONG:
					valueToReturn = Double.valueOf(Double.parseDouble(value.toString())).longValue();
					break;
				case DATE:
				case DATETIME:
					valueToReturn = (((Timestamp) value).getTime());
					break;
				case TIME:
					valueToReturn = (((java.sql.Time) value).getTime());
					break;
				default:
					
					break;
				}
			}
			catch(Exception e) {
				
				LOGGER.error("Exception occoured while putting data in map key:{} value:{} " , key , value, e);
				
			}
		}
		
		record.put(key, valueToReturn);
	}
/**
 * Counts the rows matching the query with SQL from IgniteQueryBuilder, binding the dataset id for
 * DATA storage. An empty result gives 0.
 */
public long getMatchedCount(DataStoreQuery query, StorageInformation storageInformation)
      throws DataStoreException {

    LOGGER.debug("getMatchedCount called for dsId {}, storageId {}", storageInformation.getDsid(),
        storageInformation.getStorageId());

    long grossStartTime = System.currentTimeMillis();
    long grossEndTime = 0;
    long totalCount = 0;
    IgniteThinClientConnection connection = null;

    try {
      connection = getConnection();

      String sqlQuery = IgniteQueryBuilder.createMatchedCountQuery(query, storageInformation);

      SqlFieldsQuery sql = new SqlFieldsQuery(sqlQuery);
      sql.setLazy(true);
      if (StorageType.DATA == storageInformation.getStorageType()) {
    	  sql.setArgs(storageInformation.getDsid());
	  }
      Iterator<List<?>> it =connection.getClient().query(sql.setSchema(IGNITE_PUBLIC_SCHEMA_NAME)).getAll().iterator();
      if(it.hasNext()) {
          List<?> row = it.next();
          // The cast requires the first cell to be a Long.
          totalCount = (long)(row.get(0));
        }
      grossEndTime = System.currentTimeMillis();
      if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
            LOGGER.warn(PERFORMANCE_TIME_WARNLOG, communicatorConfiguration.genericConfig.logProcessTimeOut,
                "getRecordSetByScroll", (grossEndTime - grossStartTime), storageInformation.getDsid(),
                storageInformation.getExplorationId(), 
                storageInformation.getStorageId(),
                "NA");
          } else {
            LOGGER.debug(PERFORMANCE_TIME_LOG,"getRecordSetByScroll",
                (grossEndTime - grossStartTime), storageInformation.getDsid(),
                storageInformation.getExplorationId(), 
                storageInformation.getStorageId(),
                "NA");
          }
    } catch (Exception ex) {
      LOGGER.error("Failed in fetching matching count info for dsId {}, storageId {}, reason {}",
          storageInformation.getDsid(), storageInformation.getStorageId(), ex.getMessage());
      throw new DataStoreException(ex);
    } finally {
      releaseConnection(connection);
    }

    return totalCount;
  }
  

/**
 * Reads up to chunkSize rows from the open cursor, continuing from the response's recordsSent. The
 * response is marked exhausted and its cursor closed on any of these: the total hit count or limit
 * is reached, no row came back, or an SQL or IO error occurs.
 */
public List<Map<String, Object>> getNextRecordSet(CIIgniteSearchResponse searchResponse, int chunkSize)
	      throws DataStoreException {

	    long grossStartTime = System.currentTimeMillis();
	    long grossEndTime = 0;
	    List<Map<String, Object>> records = new ArrayList<>();
	    if (searchResponse != null && searchResponse.getSearchResponseThinClient() != null ) {
			LOGGER.debug("getNextRecordSet called for dsId {}, storageId {}",
					searchResponse.getStorageInformation().getDsid(), searchResponse.getStorageInformation().getStorageId());

	    int recordSent = searchResponse.getRecordsSent();

	    // count starts at 1 and is tested with > chunkSize, so exactly chunkSize rows are taken.
	    // Example: with chunkSize 2, rows are added at count 1 and 2; count then reaches 3 and the
	    // loop breaks.
	    int count = 1;

	    try {
	    	for(List<?> result : searchResponse.getSearchResponseThinClient()) {

                  // Checked before a row is converted, so rows past the total or limit are not
                  // read and the response is marked exhausted.
                  if ((recordSent >= searchResponse.getTotalHits()) || isLimitCrossed(recordSent, searchResponse)
                      || (count > chunkSize)) {
                    searchResponse.setRecordsAvailable(false);
                    break;
                  }
                  boolean isRecordAdded = updateResponseRecords(result,
			          searchResponse.getSelectedColumnMap(), searchResponse.getStorageInformation(), records,searchResponse.getSelectedColumns());
	        // Only non-empty records count toward the chunk and the sent total.
	        if(!isRecordAdded) {
				continue;
			}
			count++;
			recordSent++;
			if (count > chunkSize) {
              break;
            }
		}
		// Storing the running total lets the next call resume the total and limit checks.
		searchResponse.setRecordsSent(recordSent);
		// A chunk that lands exactly on the total or limit marks the response done now, so the
		// caller needs no extra empty call.
		if (records.isEmpty() || (recordSent == searchResponse.getTotalHits()) || isLimitCrossed(recordSent, searchResponse)) {
          searchResponse.setRecordsAvailable(false);
        }

	    } catch (SQLException | IOException exc) {
	      searchResponse.setRecordsAvailable(false);
	      throw new DataStoreException(exc);
	    } finally {

	      // Closing in finally means an exhausted or failed scroll always closes its cursor. A
	      // response still marked available keeps the cursor open for the next call.
	      if (!searchResponse.isRecordsAvailable()) {
	    		  searchResponse.getSearchResponseThinClient().close();
	      }
	    }

			LOGGER.debug("getNextRecordSet for dsId {}, storageId {}," + " recordsSent in this chunk {}, total sent {} ",
					searchResponse.getStorageInformation().getDsid(), searchResponse.getStorageInformation().getStorageId(), records.size(),
					recordSent);
		grossEndTime = System.currentTimeMillis();
    if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
		        LOGGER.warn(PERFORMANCE_TIME_WARNLOG_WITHOUT_DETAILS, communicatorConfiguration.genericConfig.logProcessTimeOut,
                    "getNextRecordSet", (grossEndTime - grossStartTime));
		      } else {
         LOGGER.debug(PERFORMANCE_TIME_LOG_WITHOUT_DETAILS, "getNextRecordSet",
		            (grossEndTime - grossStartTime));
              }
	    }
	    else {
	      LOGGER.warn(SEARCHRESPONSENULL_LOG);
	    }

	    return records;
	  }

  /**
   * A negative limit means no limit; otherwise the result is true once recordSent reaches the
   * limit. Example: limit 100 is crossed at 100 rows sent, and limit 0 is crossed at once.
   */
  private boolean isLimitCrossed(int recordSent, CIIgniteSearchResponse searchResponse) {
    boolean isLimitCrossed = false;
    if (searchResponse.getLimit() >= 0) {
      if (recordSent >= searchResponse.getLimit()) {
        isLimitCrossed = true;
      }
    }
    return isLimitCrossed;
  }
  
  /**
   * Names each positional value of a row with selectedColumns, so the row must have no more values
   * than that list. Non-null values of columns with a known property are converted by
   * convertResponseAccordingToDataType; the rest pass through. Returns false only for a row with
   * no values.
   */
  private boolean updateResponseRecords(List<?> result,
			Map<String, DSTProperty> selectedColumnMap, StorageInformation storageInformation,
			List<Map<String, Object>> resultList,List<String> selectedColumns) throws SQLException, IOException {
	    Map<String, Object> record = new HashMap<String, Object>();
	    for(int i=0 ; i < result.size(); i++) {
	    	Object value = result.get(i);
	    	String column = selectedColumns.get(i);
	    	DSTProperty  columnProperty = selectedColumnMap.get(column);
	    	if(value != null) {
	    		if(columnProperty != null) {
					value = convertResponseAccordingToDataType(value,columnProperty);
				}
			}
			record.put(column, value);
	    }

	    boolean isRecordAdded = false;
	    if (!record.isEmpty()) {
	      resultList.add(record);
	      isRecordAdded = true;
	    }
	    return isRecordAdded;
	  }
  
  private boolean updateResponseRecordsAggregatedData(List<?> result,
			Map<String, DSTProperty> selectedColumnMap, StorageInformation storageInformation,
			List<Map<String, Object>> resultList,List<String> selectedColumns, Map<String, Dimension> dimensionMap,
			Map<String, Measure> measureMap) throws SQLException, IOException {
	    // Reads the row by position: one value per dimension in dimensionMap iteration order, then
	    // one per measure. Both maps must iterate in the order the SQL selected them.
	    Map<String, Object> record = new HashMap<String, Object>();
	    
		int index = 0;
		// Sized for dimensions plus measures, but only the dimension slots are filled. The measure
		// slots stay null, which getID sorts last.
		String[] keys = new String[dimensionMap.size() + measureMap.size()];
		
		for(Dimension dim : dimensionMap.values()) {
			ColumnInfo info = dim.getColumnInfo();
			SystemDataType dataType = info.getColumnType();
			putRecord(record, dim.getColumnAlias(),result.get(index), dataType);
			// Each id part is the alias followed by the raw value. Example: alias region with
			// value East gives regionEast, and a null value gives regionnull.
			keys[index] = dim.getColumnAlias() + result.get(index);
			index++;
		}

		for (Measure measure : measureMap.values()) {
			ColumnInfo info = measure.getColumnInfo();
			SystemDataType dataType = info.getColumnType();
			// Measure cells are typed by the result type of their aggregation, not by the source
			// column type.
			putRecord(record, measure.getColumnAlias(), result.get(index), ICLConstants.getResultDataType(dataType, measure.getAggregationType()));
			index++;
		}
		boolean isRecordAdded = false;
		
		// Rows where every measure is null or a zero count are dropped.
		boolean addResult = updateRecord(record, measureMap);

		if(addResult) {
			// idagg is an MD5 of the sorted parts, so the same dimension values give the same id
			// in any order. It is null when MD5 was unavailable.
			record.put("idagg", this.getID(keys));
			resultList.add(record);
			isRecordAdded = true;
		}
	    return isRecordAdded;
	  }

	  
  /**
   * Returns false for an empty record or when every measure is empty. A COUNT or UNIQUECOUNT of 0
   * counts as empty and is also set to null in the record. With no measures, any non-empty record
   * is kept. Example: sum=null and count=0 give false; sum=null and count=3 give true.
   */
  public static boolean updateRecord(Map<String, Object> record,
			Map<String, Measure> measureMap)
	{
		int nulledValues = 0;
		
		if(record.isEmpty()) {
			return false;
		}
		
		for(Measure measure:measureMap.values())
		{
			Object value = record.get(measure.getColumnAlias());
			
			if(value == null)
			{
				nulledValues++;
				continue;
			}
			else if((measure.getAggregationType() == Constants.AggregationOperationType.COUNT
					|| measure.getAggregationType() == Constants.AggregationOperationType.UNIQUECOUNT)
					&& (Integer.parseInt(value.toString()) == 0))
			{
				record.put(measure.getColumnAlias(), null);
				nulledValues++;
				continue;
			}
		}
		
		if(nulledValues == measureMap.size() && measureMap.size() != 0)
		{
			return false;
		}
		
		return true;
		
	}
	  
	
	/**
	 * Sorts the parts in place with nulls last, concatenates them and returns the MD5 digest as
	 * hex text. Synchronized because the single MessageDigest instance holds state during a digest
	 * and is shared by all callers of this object.
	 */
	public synchronized String getID(String[] keys)
	{
		StringBuilder keyStr = new StringBuilder();
		Comparator<String> comp = (o1, o2) -> {

			if (o1 == null && o2 == null)
			{
				return 0;
			}
			else if (o1 == null)
			{
				return 1;
			}
			else if (o2 == null)
			{
				return -1;
			}
			else
			{
				return o1.compareTo(o2);
			}
		};

		// sort the keys
		Arrays.sort(keys, comp);

		// build unique id
		for (String k : keys)
		{
			// StringBuilder.append writes a null part as the text null, so each null slot still
			// adds to the hashed string.
			keyStr.append(k);
		}

		if (md5 != null)
		{
			// convert md5 with digest
			byte[] messageDigest = md5.digest(keyStr.toString().getBytes());

			// convert to hex
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++)
			{
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			}
			return hexString.toString();
		}
		return null;
	}
  
  
	  
	  /**
	   * Reverses the storage encoding. Multi-valued columns arrive as JSON text and are parsed
	   * into a typed list, with date and time lists read as Long epoch milliseconds. Single values
	   * are unwrapped from the SQL types the table declares. BOOL is stored as VARCHAR, so it
	   * arrives as a String for Boolean.valueOf.
	   */
	  private Object convertResponseAccordingToDataType(Object value, DSTProperty columnProperty) throws IOException {
		Object valueToReturn = value;
		if (columnProperty.getisMultiValue()) {
	        switch (columnProperty.getDataType()) {
	        case BOOL:
	          valueToReturn = Serialize_JSON.getObject(value.toString(),
		            new TypeReference<List<Boolean>>() {
		            });
	          break;
	        case INT:
	          valueToReturn = Serialize_JSON.getObject(value.toString(),
		            new TypeReference<List<Integer>>() {
		            });
	          break;
	        case LONG:
	        case DATE:
	        case DATETIME:
	        case TIME:
	          valueToReturn = Serialize_JSON.getObject(value.toString(),
		            new TypeReference<List<Long>>() {
		            });
	          break;
	        case DOUBLE:
	          valueToReturn = Serialize_JSON.getObject(value.toString(),
		            new TypeReference<List<Double>>() {
		            });
	          break;
	        default:
	          valueToReturn = Serialize_JSON.getObject(value.toString(),
		            new TypeReference<List<String>>() {
		            });
	          break;
	        }
	      } else {
	        switch (columnProperty.getDataType()) {
	        case BOOL:
	          valueToReturn = Boolean.valueOf(((String) value));
	          break;
	        case INT:
	          // Narrowing from the stored DOUBLE truncates, so 7.0 reads back as 7.
	          valueToReturn = ((Double) value).intValue();
	          break;
	        case LONG:
	          valueToReturn = ((Double) value).longValue();
	          break;
	        case DATE:
	        case DATETIME:
	          // TIMESTAMP and TIME columns return epoch milliseconds, matching what
	          // updateValueAccordingToDataType took in.
	          valueToReturn = (((Timestamp) value).getTime());
	          break;
	        case TIME:
	          valueToReturn = (((java.sql.Time) value).getTime());
	          break;
	        default:
	          break;
	        }
	      }
		return valueToReturn;
	}

	/**
	 * Maps each requested column id to its DST property, or null when it is unsupported or
	 * unknown. When a selection is given, the fixed id column key is always added. With no
	 * selection, every supported property is returned.
	 */
	private Map<String, DSTProperty> getSelectedColumnsMap(DataStoreQuery query,
	      StorageInformation storageInfo) {
	    // Meta storage is rejected with an unchecked exception, so reads on it fail before any SQL
	    // runs.
	    if (StorageType.META == storageInfo.getStorageType()) {
	      throw new IllegalArgumentException("Populate mapped selected column in meta table not supported "
	          + storageInfo.getStorageId());
	    }

	    Map<String, DSTProperty> selectedColumnsMap = new HashMap<String, DSTProperty>();

	    Map<String, DSTProperty> columnWisePropery = new HashMap<String, DSTProperty>();
	    for (DSTProperty dst : storageInfo.getDstProperties()) {
	    	if(dst.isSupported()) {
	    columnWisePropery.put(dst.getId(), dst);
	    }
	    }

	    List<String> selectedColumns = query.getSelectedColumnIds();
	    if (selectedColumns != null && !selectedColumns.isEmpty()) {
	      int size = selectedColumns.size();
	      for (int columnIndex = 0; columnIndex < size; columnIndex++) {
	        String column = selectedColumns.get(columnIndex);
	        selectedColumnsMap.put(column, columnWisePropery.get(column));
	      }
	      if (!selectedColumns.contains("_dorvitra_id_")) {
	        selectedColumnsMap.put("_dorvitra_id_", columnWisePropery.get("_dorvitra_id_"));
	      }
	    }
	    if (selectedColumnsMap.isEmpty()) {
	      selectedColumnsMap = columnWisePropery;
	    }
	    return selectedColumnsMap;
	  }	  	 
  /**
   * Method to get the count of index for specific storage Id.
   * 
   * @param storageInformation
   *          storage Information.
   * @return count of record in index.
   * @throws DataStoreException
   *           on error.
   */

  public long getCountOfRecordInStorage(StorageInformation storageInformation)
      throws DataStoreException {
    return getCountOfRecord(storageInformation, false);
  }
  
  public long getCountOfRecordInStorageByDSId(StorageInformation storageInformation)
	      throws DataStoreException {
	    return getCountOfRecord(storageInformation, true);
	  }
  
  /**
   * Counts the non-null values of the dataset-id storage column, over the whole table or, with
   * isDSCountOnly, only for this dataset's id.
   */
  private long getCountOfRecord(StorageInformation storageInformation,boolean isDSCountOnly)
	      throws DataStoreException {
	    
	  LOGGER.debug("getCountOfRecord called for dsId {}, storageId {}, isDSCountOnly {}",
              storageInformation.getDsid(), storageInformation.getStorageId(), isDSCountOnly);

	    long grossStartTime = System.currentTimeMillis();
	    long grossEndTime = 0;
	    long totalCount = 0;
	    IgniteThinClientConnection connection = null;

	    try {
	      connection = getConnection();
	      StringBuilder countRecordsQuery = new StringBuilder("SELECT COUNT(");
	      countRecordsQuery.append(storageInformation.getStorageColumnId("sys_dsid_c57d41f4"));
	      countRecordsQuery.append(") FROM ");
	      countRecordsQuery.append(IgniteQueryBuilder.getTableName(storageInformation));
	      // The WHERE clause and its argument are added under the same flag, so the placeholder
	      // count and the argument count always match.
	      if(isDSCountOnly) {
	    	  countRecordsQuery.append(" WHERE ");
	          countRecordsQuery.append(storageInformation.getStorageColumnId("sys_dsid_c57d41f4"));
	          countRecordsQuery.append(" = ?");
	      }
	      SqlFieldsQuery sql = new SqlFieldsQuery(countRecordsQuery.toString());
	      sql.setLazy(true);
	      if(isDSCountOnly) {
	          sql.setArgs(storageInformation.getDsid());
	      }
	      
	      Iterator<List<?>> it =connection.getClient().query(sql.setSchema(IGNITE_PUBLIC_SCHEMA_NAME)).getAll().iterator();
	      if(it.hasNext()) {
	          List<?> row = it.next();
	          totalCount = (long)(row.get(0));
	        }
	     
	      grossEndTime = System.currentTimeMillis();
	      if ((grossEndTime - grossStartTime) > communicatorConfiguration.genericConfig.logProcessTimeOut) {
		          LOGGER.warn(PERFORMANCE_TIME_WARNLOG,
		              communicatorConfiguration.genericConfig.logProcessTimeOut,
		              "getCountOfRecordInStorage", (grossEndTime - grossStartTime),
		              storageInformation.getDsid(), storageInformation.getExplorationId(), 
		              storageInformation.getStorageId(), totalCount);
		        } else {
		          LOGGER.debug(PERFORMANCE_TIME_LOG,
		              "getCountOfRecordInStorage", (grossEndTime - grossStartTime),
		              storageInformation.getDsid(), storageInformation.getExplorationId(), 
		              storageInformation.getStorageId(),totalCount);
		        }
	    } catch (Exception exc) {
	      // Only the message is kept in the DataStoreException; the cause is dropped.
	      throw new DataStoreException(exc.getMessage());
	    } finally {
	      releaseConnection(connection);
	    }
	    return totalCount;
	  }	

  /**
   * Adds the dataset id, the active data id when it is set and, if required, the other dataset
   * info to the record.
   * 
   * @param record
   *          record to update
   * @param storageInfo
   *          storage Information
   */
  private void updateDSTBasedRecordsForIngest(Map<String, Object> record,
      StorageInformation storageInfo) {
    // Always overwrites the dataset id in the row, so any value the caller supplied for it is
    // replaced.
    record.put("sys_dsid_c57d41f4", storageInfo.getDsid());
    if (storageInfo.getActiveDataId() != null) {
      record.put("sys_ds_active_data_id_c57d41f7", storageInfo.getActiveDataId());
    }

    if (storageInfo.isToInsertOtherDSInfo()) {
      // Creation time is the current epoch milliseconds at ingest, stamped only when other dataset
      // info is requested.
      record.put("sys_creationtime_c57d41f4", System.currentTimeMillis());
    }

    // The operation fields need both the flag and a non-null info object; the flag alone adds only
    // the creation time.
    if (storageInfo.isToInsertOtherDSInfo() && (storageInfo.getDsInsertOtherInfo() != null)) {
      DataSetInsertOtherInfo otherInfo = storageInfo.getDsInsertOtherInfo();
      record.put("sys_instanceid_c57d41f4", otherInfo.getOperationInstanceId());
      record.put("sys_opstarttime_c57d41f4", otherInfo.getOperationStartTime());
      record.put("sys_opid_c57d41f4", otherInfo.getParentOperationId());
    }
  }

  /**
   * Chooses the transfer mode that getElasticDocId uses to build the record key. A row carrying
   * the id column decides by whether its id contains _instid_: present means APPENDALL, absent
   * means APPENDUNIQUE. Otherwise the storage's insert-info mode applies, and APPENDUNIQUE is the
   * default.
   */
  private String getRecordKey(StorageInformation storageInformation, String primaryKey,
                              Map<String, Object> record) {
    ICLConstants.TransferDataSetMode mode = ICLConstants.TransferDataSetMode.APPENDUNIQUE;
    if(record.get("_dorvitra_id_") != null) {
      // The id must be a String, or the cast throws and aborts the whole batch.
      String id = (String) record.get("_dorvitra_id_");
      int index = id.indexOf("_instid_");
      if (index == -1)  {
          mode = ICLConstants.TransferDataSetMode.APPENDUNIQUE;
      }
      else {
        mode = ICLConstants.TransferDataSetMode.APPENDALL;
      }
    }
    else if (storageInformation.getDsInsertOtherInfo() != null) {
      mode = storageInformation.getDsInsertOtherInfo().getMode();
    }
    return storageInformation.getElasticDocId(record, primaryKey, mode);

  }
  
  /**
   * Converts a single value to the Java type of its SQL column. INT and LONG become Double by
   * parsing their text, so "12" gives 12.0. DATE and DATETIME become a Timestamp and TIME becomes
   * a Time built from epoch milliseconds, which requires a Long value. Other types, DOUBLE
   * included, pass through unchanged.
   */
  private Object updateValueAccordingToDataType(SystemDataType dataType,Object value) {
      Object updatedValue = value;
      if (value == null) {
        return updatedValue;
      }
      switch (dataType) {
          case INT:
          case LONG:
              updatedValue =  Double.parseDouble(value.toString());
              break;
          case DATE:
          case DATETIME:
              updatedValue = new Timestamp((Long)value);
              break;
          case TIME: 
              updatedValue =new Time((Long)value);
           break;
          default:
            break;
      }
      return updatedValue;
   }
  
  /**
   * Normalizes one value before storage. Multi-valued columns go through ingestListDataInBuilder,
   * geo-shape values are validated and re-serialized as JSON, and geo-point values become lat,lon
   * text. The multi-value test uses the dataset column id, while the geo tests use the storage
   * column id.
   */
  private Object ingestDSDataInBuilder(Object value, String columnId, String storageColumnId,
          StorageInformation storageInformation) throws InvalidDataException, IOException {

        if (storageInformation.isMultivalue(columnId)) {
            return ingestListDataInBuilder(value, storageColumnId, storageInformation);
        }

        Object valueToReturn = value;
        if (storageInformation.isToUpdateGeoShapeSpecificData(storageColumnId)) {
            valueToReturn = validateAndUpdateValueForGeoShape(value);
        } else if (storageInformation.isToUpdateGeoPointSpecificData(storageColumnId)) {
            valueToReturn = updateValueForGeoPoint(value);
        }
        return valueToReturn;
    }
  
  /**
   * Applies the same geo handling to each element and drops elements that become null. It returns
   * null for a null list or one left empty, so such a list is not stored at all. The value must be
   * a List or the cast throws.
   */
  private Object ingestListDataInBuilder(Object value, String storageColumnId,
          StorageInformation storageInformation) throws InvalidDataException, IOException {

        List<Object> listVal = (List<Object>) value;
        List<Object> valueToReturn = null;
        if (listVal != null) {
            valueToReturn = new ArrayList<Object>(listVal.size());

            boolean isUpdateGeoSpecificData = storageInformation.isToUpdateGeoShapeSpecificData(storageColumnId);
            boolean isUpdateGeoPointData = storageInformation.isToUpdateGeoPointSpecificData(storageColumnId);
            for (Object element : listVal) {
                Object valueToInsert = element;
                if (isUpdateGeoSpecificData) {
                    valueToInsert = validateAndUpdateValueForGeoShape(element);
                } else if (isUpdateGeoPointData) {
                    valueToInsert = updateValueForGeoPoint(element);
                }
                if (valueToInsert != null) {
                    valueToReturn.add(valueToInsert);
                }
            }
        }
        if (valueToReturn != null && (!valueToReturn.isEmpty())) {
            return valueToReturn;
        }
        return null;
    }
  
  /**
   * Parses the JSON text and requires type circle or polygon, in any case, plus a numeric radius
   * for circles; otherwise it throws InvalidDataException. Returns the map re-serialized, and null
   * for null or empty input. Example: {"type":"Circle","radius":5} passes, but
   * {"type":"circle","radius":"5"} fails because the radius is a String.
   */
  private Object validateAndUpdateValueForGeoShape(Object value)
          throws InvalidDataException, IOException {

        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) Serialize_JSON.getObject(value.toString(), HashMap.class);
        String typeStr = (String) map.get("type");
        if (typeStr == null || (!("circle".equalsIgnoreCase(typeStr) || "polygon".equalsIgnoreCase(typeStr)))) {
            throw new InvalidDataException("Invalid geo shap found. geo shape type" + typeStr);
        }
        if ("circle".equalsIgnoreCase(typeStr) && !isDouble(map.get("radius"))) {
            throw new InvalidDataException("Radius of geo shape circle is not valid. radius " + map.get("radius"));
        }
        return Serialize_JSON.getJSONString(map);
    }
  
  /**
   * True for any Number, not only Double. The cast is the test, and a ClassCastException means
   * false.
   */
  private boolean isDouble(Object value) {
        boolean isDouble = false;
        if (value != null) {
            try {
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
   * Text that looks like a JSON object becomes lat,lon, for example {"lat":1.5,"lon":2} gives
   * 1.5,2. Blank text becomes null, and anything else, such as an existing lat,lon string, passes
   * unchanged.
   */
  private Object updateValueForGeoPoint(Object value) throws IOException {
        Object valueToReturn = value;
        if (value != null && value.toString().trim().startsWith("{") && value.toString().trim().endsWith("}")) {
            Map<String, Object> geoPoint = (Map<String, Object>) Serialize_JSON.getObject(value.toString(), HashMap.class);
            valueToReturn = geoPoint.get("lat") + "," + geoPoint.get("lon");
        } else if (value != null && value.toString().trim().isEmpty()) {
            valueToReturn = null;
        }
        return valueToReturn;
    }

  /**
   * Each operation borrows one connection here and must hand it back through releaseConnection.
   */
  private IgniteThinClientConnection getConnection() {
    return igniteConnectionmanager.getConnection();
  }

  private void releaseConnection(IgniteThinClientConnection connection) {
    // Accepts null so finally blocks can call it even when getConnection failed before assigning.
    if (connection != null) {
      igniteConnectionmanager.returnConnection(connection);
    }
  }

  /**
   * Close open result set if required.
   * 
   * @param rsSet
   *          ResultSet to close.
   */
  public void closeResultSet(ResultSet rsSet) {
    // A null or already closed result set is left alone, and a close failure is only logged.
    try {
      if ((rsSet != null) && (!rsSet.isClosed())) {
        rsSet.close();
      }
    } catch (SQLException e) {
      LOGGER.error("Unable to close result set.");
    }
  }

  /**
   * Close open prepared statement if required.
   * 
   * @param ps
   *          PreparedStatement to be closed.
   */
  public void closePreparedStatement(PreparedStatement ps) {
    // A null or already closed statement is left alone, and a close failure is only logged.
    try {
      if ((ps != null) && (!ps.isClosed())) {
        ps.close();
      }
    } catch (SQLException e) {
      LOGGER.error("Unable to close result set.");
    }
  }

  /**
   * Starts from the configured indexMaxResultWindow and takes the query's own limit only for a TOP
   * limit criterion. isLimitCrossed treats a negative value as unlimited.
   */
  private int getTopLimit(DataStoreQuery query) {
    ReductionAlgorithm reductionAlgorithm = query.getReductionAlgorithm();
    int limit = communicatorConfiguration.genericConfig.indexMaxResultWindow;
    if (reductionAlgorithm != null) {
      Constants.LimitCriteria limitCriteria = reductionAlgorithm.getLimitCriteria();
      if (Constants.LimitCriteria.TOP.equals(limitCriteria)) {
        limit = reductionAlgorithm.getLimit();
      } else {
        LOGGER.warn("Top limit not found in query : '{}'",
            Serialize_JSON.getJSONStringForLogging(query));
      }
    } else {
      LOGGER.debug("ReductionAlgorithm found null in query : '{}'",
          Serialize_JSON.getJSONStringForLogging(query));
    }
    return limit;
  }
  
  //endregion

}
