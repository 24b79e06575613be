package com.dorvitra.index.common;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;

public class ICLConstants {

    public enum TransferDataSetMode {
        APPENDALL, APPENDUNIQUE;

        public static TransferDataSetMode getEnum(String name) {
            // Null is rejected here because toUpperCase would otherwise throw a
            // NullPointerException instead of an IllegalArgumentException.
            if (name == null) {
                throw new IllegalArgumentException(" " + name + " : is not a valid command name");
            }
            // Throws IllegalArgumentException for any name that is not APPENDALL or APPENDUNIQUE
            // in any case; "appendunique" and "AppendUnique" both resolve, blank or misspelled
            // names do not.
            return TransferDataSetMode.valueOf(name.toUpperCase());
        }
    };

    public static final String INDEXER_CONFIG_FILENAME = "indexerConfig.xml";
    public static final String DATA_STORE_CONFIG_FILENAME = "datastoreConfig.xml";

    /*
     Meta indices holding dataset, storage and exploration level information.
     */
    public static final String DATASET_META_INDEX_NAME = "dataset_meta_info";//this holds dataset information
    public static final String STORAGE_META_INDEX_NAME = "storage_meta_info";//this is used to hold the storage information, such as storage versions
    public static final String EXPLORATION_META_INDEX_NAME = "exploration_meta";//this holds exploration info
    public static final String EXPLORATION_META_EXPLORATION_ID_FIELD = "EXPLORATIONID";

    /*
     Following are the Datatset level meta field names, which is used for storing information
     in the above DATASET_META_INDEX_NAME mentioned above. 
     */
    public static final String DATASET_ID = "dsId";//this is used to store the dataset id information
    public static final String EXPLORATION_ID = "explorationId";//this holds the exploration information.
    public static final String STORAGE_ID = "storageId";//this is used to hold the storageId information.
    public static final String STORAGE_VERSION = "storageVersion";//This is used to hold the version of the dataset stored
    public static final String STORAGE_LAST_TOUCHED_TIME = "lastTouchedTime";//this is used to hold the time when this storage was last touch
    /**
     * Several storage ids share one field, so ids must not themselves contain commas.
     */
    public static final String DATASET_CACHED_STORAGE_ID = "cache_storageId";//this is string field which would have a comma separated value of all the storageIds which are cached
    public static final String STORAGE_PERSISTENCE_TYPE = "persistence_type";//just holds the persistence type
    public static final String PATH = "path";//this is used to hold the local path information
    public static final String STATUS = "status";//this is used to hold status information
    public static final String ALLOCATION_TYPE = "allocation_type"; //this is used to hold the allcoator type
    public static final String ALLOCATION_VALUE = "allocation_value"; //this is used to hold the allocation value

    public static final String DATASET_CREATION_TIME = "DSCreationTime";
    public static final String DATASET_SCHEMA = "DSTSchema";
    /**
     * The stored field name ends with a trailing space, so lookups must use this constant and not
     * a retyped "DSUpdateTime".
     */
    public static final String DATASET_UPDATE_TIME = "DSUpdateTime "; //update time of dataset (version)

    public static final String PRIMARYKEY = "PRIMARYKEY";
    public static final String ALERT_STATE = "alertState";
    public static final String DATASET_FILTER_INFO = "DSFilterInfo";
    
    public static final String DATASET_META_DST_ID = "dstId"; // dstId of the dataset asscoiate with this meta data
    public static final String DATASET_META_ALLOCATOR_TYPE = "allocatortype"; // allocator type used to create the dataset
    public static final String DATASET_META_DS_TITLE = "dstitle"; // dataset title

    //Data TTL related information 
    public static final String IS_DATA_LIMIT_APPLIED = "isdatalimitapplied";
    public static final String TTL_TYPE = "datalimittype";   //column/time
    public static final String TTL_VALUE_FOR_TIME = "datalimitvaluefortime";
    public static final String TTL_VALUE_FOR_RECORD = "datalimitvalueforrecord";
    /**
     * Number of records handled per delete chunk when a data limit is enforced.
     */
    public static final int DATA_LIMIT_CHUNKSIZE_TO_DEL = 10000;
    public static final String TTL_TIME_VALUE_UNIT = "datalimitimevalueunit";
    public static final String TTL_COLUMN = "datalimitcolumn";
    public static final String ORGANIZATIONID = "organizationid";
    public static final String TTL_LIMIT_REACHED_STATUS = "datalimitreachedstatus";

    //UI related information
    public static final String DS_DETAILS = "dsdetails";

    public static final String FILTER_INFO = "filterInfo";
    public static final String DATASET_DEFAULT_NAMED_FILTER = "DEFAULT_NAMED_FILTER";
    public static final String EXPLORATION_ID_ALIAS_PREFIX = "ei_";

    /**
     * Seperator used by dst based datasets while creating column attributes (columnidType)
     */
    public static final String DSTBASED_COLUMN_SEPARATOR = "_";

    public static final boolean IS_DEPTH_FIRST = false;

    public static final String GEO_SHAPE_CIRCLE = "circle";
    public static final String GEO_SHAPE_POLYGON = "polygon";
    public static final String GEO_SHAPE_TYPE_KEY = "type";
    public static final String GEO_SHAPE_RADIUS_KEY = "radius";

    public static final String GEO_POINT_LAT_KEY = "lat";
    public static final String GEO_POINT_LONG_KEY = "lon";

    public static final String SIZE = "_size";

    public static final String ERROR_MESSAGE_FOR_ES_DOWN = "An Internal Error Ocurred. Error code: KLESD_1001";

    public static final String DS_ACTIVE_DATA_ID = "activeDataId";
    public static final String DS_LAST_DEACTIVE_DATA_ID = "lastDeactiveDataId";

    /**
     * Full field name used for the active data id of system datasets; compared as an exact string.
     */
    public static final String SYSTEM_DATASET_ACTIVE_DATA_ID = "sys_ds_active_data_id_c57d41f7";

    //ES related 
    public static final String STORAGE_INDEX_VERSION = "indexVersion";

    //attribute state  
    public static final String DS_ATTRIBUTE_STATE = "attributeState";

    public static final String APPENDALL_SUFFIX = "_instid_";

    public static final String MISSING_PREFIX = "missing_";

    //prefix for parameter fields used in post filter
    public static final String POSTFILTER_PARAMETER_PREFIX = "params.";
    public static final String POSTFILTER_PARAMETER = "parameter_";

    //operators used in post filter
    public static final String POSTFILTER_LESSTHAN = " < ";
    public static final String POSTFILTER_LESSTHAN_EQUAL = " <= ";
    public static final String POSTFILTER_GREATERTHAN = " > ";
    public static final String POSTFILTER_GREATERTHAN_EQUAL = " >= ";

    public static final String POSTFILTER_EQUALS = " == ";
    public static final String POSTFILTER_NOTEQUALS = " != ";
    public static final String POSTFILTER_AND = " && ";
    public static final String POSTFILTER_OR = " || ";

    //Constants related to CsvFileRollingAppender
    public static final String CSV_FILE_APPENDER = "csvfileAppenderLogger";

    //Es related constants
    public static final String ES_MAX_RESULT_WINDOW = "max_result_window";
    public static final String ES_NUMBER_OF_SHARDS = "number_of_shards";
    public static final String ES_NUMBER_OF_REPLICAS = "number_of_replicas";

    public static final String ES_TOTAL_FIELDS_LIMIT = "mapping.total_fields.limit";

    public static final String ES_STORE = "store";
    public static final String ES_TYPE = "type";
    public static final String ES_MIN = "min";
    public static final String ES_MAX = "max";
    public static final String ES_IGNORE_ABOVE = "ignore_above";
    public static final String ES_MEMORY = "memory";
    public static final String ES_INDEX = "index";

    public static final String ES_DYNAMIC = "dynamic";
    public static final String ES_DYNAMIC_STRICT = "strict";

    public static final String ES_ANALYSIS = "analysis";
    public static final String ES_ANALYZER = "analyzer";
    public static final String ES_ANALYZER_CUSTOM_LOWERCASE = "customLowercaseKeywordAnalyzer";
    public static final String ES_TYPE_CUSTOM = "custom";
    public static final String ES_TYPE_LENGTH = "length";
    public static final String ES_TOKENIZER = "tokenizer";
    public static final String ES_TOKENIZER_KEYWORD = "keyword";
    public static final String ES_FILTER = "filter";

    public static final String ES_TYPE_KEYWORD = "keyword";
    public static final String ES_SOURCE = "_source";
    public static final String ES_ENABLED = "enabled";
    public static final String ES_PROPERTIES = "properties";
    public static final String ES_TEXT = "text";
    public static final String ES_OBJECT = "object";
 
    public static final String ES_FIELDS = "fields";
    
    //ES data types
    public static final String ES_DT_BOOL = "boolean";
    public static final String ES_DT_DOUBLE = "double";
    public static final String ES_DT_INT = "integer";
    public static final String ES_DT_LONG = "long";
    public static final String ES_DT_DATE = "date";
    public static final String ES_DT_GEO_POINT = "geo_point";
    public static final String ES_DT_GEO_SHAPE = "geo_shape";
    
    public static final String IGNORE_MALFORMED = "ignore_malformed";

    public static final String ES_PROPERTIES_ATTR = "properties";

    //ES client configuration 
    public static final String CLUSTER_NAME = "cluster.name";
    public static final String NODE_NAME = "node.name";
    public static final String CLIENT_SNIFF = "client.transport.sniff";
    public static final String CLIENT_TRANPORT_PING_TIMEOUT = "client.transport.ping_timeout";
    public static final String CLIENT_TRANPORT_SAMPLER_TIMEOUT = "client.transport.nodes_sampler_interval";
    public static final String ES_ANALYZER_STANDARD = "standard";
    /**
     * Exact column id string; only a match on the whole value identifies this column.
     */
    public static final String CI_SNO_COLUMN_ID = "CI_f9559cfd-ed73-4b1e-83bd-c31adb2d104f_SNO";

    public static final String NULL_VALUE_SORT_ORDER_LAST = "_last";
    public static final String NULL_VALUE_SORT_ORDER_FIRST = "_first";

    //ES default instance related configuration
    public static final String ES_DATANODE_CLUSTERNAME_PREFIX = "ci_";
    public static final String ES_DATANODE_NAME_PREFIX = "cinode_";


    //meta node configuration
    public static final String ES_METANODE_CLUSTERNAME_PREFIX = "ci_";
    public static final String ES_METANODE_NAME_PREFIX = "cinode_";

    public static final String ID_COLUMN_ATTRIBUTE = "idagg";

    //prefix used in active data tags
    public static final String ACTIVEDATA_ID_PREFIX = "__";
    public static final String MILLISECOND_SUFFIX = "ms";

    public static String getElasticSearchBasicType(ESDataType dataType) {
        String esType = null;
        // A null dataType throws a NullPointerException from the switch; any unlisted value maps
        // to "text".
        switch (dataType) {
        case BOOL: esType = "boolean"; break;
        case DOUBLE: esType = "double"; break;
        case INT: esType = "integer"; break;
        case LONG: esType = "long"; break;
        case DATE: esType = "date"; break;
        case STRING: esType = "text"; break;
        case GEO_SHAPE: esType = "geo_shape"; break;
        case GEO_POINT: esType = "geo_point"; break;
        default: esType = "text"; break;
        }
        return esType;
    }

    public static String getElasticSearchBasicType(SystemDataType dataType) {
        String esType = null;
        // DATE, DATETIME and TIME all map to the single Elasticsearch "date" type, so the
        // distinction between them is not kept in the mapping.
        switch (dataType) {
            case BOOL: esType = "boolean"; break;
            case INT: esType = "integer"; break;
            case LONG: esType = "long"; break;
            case DOUBLE: esType = "double"; break;
            case STRING: esType = "text"; break;
            case DATE: 
            case DATETIME:
            case TIME: esType = "date"; break;
            case OBJECT: esType = "object"; break;
            case GEOSHAPE: esType = "geo_shape"; break;
            case GEOPOINT: esType = "geo_point"; break;
            // Unlisted system types fall back to "text".
            default: esType = "text"; break;
        }
        return esType;
    }

    public enum ESDataType {
        BOOL, DOUBLE, INT, LONG, DATE, STRING, GEO_SHAPE, GEO_POINT;
    }

    /**
     * this enum represents cluster health status 
     */
    public enum EsHealthStatus {
        RED, GREEN, YELLOW;
        public static EsHealthStatus getEnum(String name) {
            if (name == null) {
                throw new IllegalArgumentException(" " + name + " : is not a valid status");
            }
            // Same rule as TransferDataSetMode.getEnum: null and unknown names throw
            // IllegalArgumentException, case is ignored.
            return EsHealthStatus.valueOf(name.toUpperCase());
        }
    }

    /**
     * get search type from framework to Es representation
     */

    public static org.elasticsearch.action.search.SearchType getElasticSearchSearchType(SearchType type){
        // Stays null if a new SearchType constant is added without a case here, and the null is
        // returned to the caller.
        org.elasticsearch.action.search.SearchType searchType=null;
        switch(type) {
        case QUERY_THEN_FETCH :
            searchType = org.elasticsearch.action.search.SearchType.QUERY_THEN_FETCH;
            break;
        case DFS_QUERY_THEN_FETCH :
            searchType = org.elasticsearch.action.search.SearchType.DFS_QUERY_THEN_FETCH;
            break;
        case DEFAULT:
            searchType = org.elasticsearch.action.search.SearchType.DEFAULT;
            break;
        }
        return searchType;
    }

    public enum SearchType {
        QUERY_THEN_FETCH, DFS_QUERY_THEN_FETCH, DEFAULT;
    }

    public enum DSAllocator {
        SPARSED, DST;

        public static DSAllocator getEnum(String name) {
            if (name == null) {
                throw new IllegalArgumentException("Invalid DSAllocator enum given name : " + name);
            }
            // Case-insensitive lookup; null and unknown names throw IllegalArgumentException.
            return DSAllocator.valueOf(name.toUpperCase());
        }
    };

    public enum SortOrder {
        ASC, DESC;
    }

    /**
     * Result data type of an aggregation over a column of the given data type
     * 
     * @param actualDataType
     * @param opType
     * @return dataType
     */
    public static SystemDataType getResultDataType(SystemDataType actualDataType,Constants.AggregationOperationType opType) {
        // DOUBLE is the fallback result, so SUM over a STRING, BOOL or other non-numeric type
        // reports DOUBLE, as does any operation not listed below.
        SystemDataType resultType = SystemDataType.DOUBLE;
        switch(opType) {
        case SUM:
            switch(actualDataType) {
            case LONG:
            case DOUBLE:
            // Date and time sums keep their own type instead of becoming DOUBLE.
            case DATE:
            case DATETIME:
            case TIME:
                resultType = actualDataType;
                break;
            // INT is widened to LONG for SUM, since adding many integers can exceed the int range;
            // for example two values of 2,000,000,000 sum past the int maximum of 2,147,483,647.
            case INT:
                resultType = SystemDataType.LONG;
                break;
            default:
                break;
            }
            break;
        // Counts are always LONG whatever the column type.
        case COUNT:
        case UNIQUECOUNT:
            resultType = SystemDataType.LONG;
            break;
        // These operations return one of the input values, so the result keeps the column type.
        case MIN:
        case MAX:
        case FIRSTVALUE:
        case LASTVALUE:
            resultType = actualDataType;
            break;
        case AVG:            
            resultType = SystemDataType.DOUBLE;
            break;
        }
        return resultType;
    }
    
    public enum IndexerStore {
        DISK, MEMORY
    }

    public enum IndexerEngine {
        ELASTICSEARCH
    }
}
