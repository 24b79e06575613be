/*
 * Assigns storage column ids to dataset properties and keeps two inverse maps, property id to
 * column id and column id to property id. The maps exist only when the instance is built for DATA
 * storage; the constructor then seeds fixed ids for system properties and indexes the given
 * properties by id. A column id is a data-type prefix, an underscore and a suffix, with "c_" in
 * front for user-defined properties. createStorageColumnMapping numbers new columns from per-type
 * counters, updateStorageColumnMapping keeps surviving ids and gives new properties the lowest
 * free suffix, and populateStorageColumnMapping registers ids already stored on properties. At
 * CACHE persistence, multivalue columns carry an extra "mv_" prefix, and the class also derives
 * document ids and per-column flags used for elastic search indexing.
 */
package com.dorvitra.index.common;

import com.dorvitra.index.common.ICLConstants.TransferDataSetMode;
import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.platformsdk.businesstypes.DSTComparer.CompareResult;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.businesstypes.DSTProperty.SupportedPropertyType;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StorageColumnMapperV3 implements StorageColumnMapperInterface {

    /**
     * Start value for the suffix counters and the gap search. The counters are pre-incremented
     * before use, so counter-numbered columns begin at suffix 1, while the gap search in the
     * identifyAndCreate methods can hand out suffix 0.
     */
    private static final int COLUMN_SUFFIX_INDEX_START = 0;

    /**
     * Goes before the data-type prefix for user-defined properties, so an INT property gets
     * columns such as "c_i_1" rather than "i_1".
     */
    private static final String USER_DEFINED_COLUMN_PREFIX = "c_";

    /**
     * Added in front of a multivalue property's column id only when persisting at CACHE;
     * getDSTPropertyIdFromStorageColumnId strips it again before the reverse lookup.
     */
    private static final String MULTIVALUE_COLUMN_PREFIX = "mv_";

    /**
     * Dataset id, appended to primary keys by getSystemPrimaryKey and quoted in the error messages
     * of getStorageColumnId.
     */
    private String dsid;

    /**
     * Null unless built for DATA storage. Every method that assigns an id writes this map and the
     * reverse map together, so each entry here has its inverse there.
     */
    private Map<String, String> propertyIdStorageColumnIdMapping = null;

    /**
     * Its keys are what the gap search checks to decide whether a candidate suffix is already
     * taken.
     */
    private Map<String, String> storageColumnIDPropertyIdMapping = null;

    /**
     * Static and shared by all instances; filled once by the static block below and only read
     * afterwards.
     */
    private static Map<SystemDataType, String> systemDataTypeStorageColumnPrefixMap = new EnumMap<SystemDataType, String>(
            SystemDataType.class);

    private int storageVersion;

    private List<DSTProperty> dstProperties;

    /**
     * Only CACHE changes behaviour here: it switches on the "mv_" prefix for multivalue
     * properties.
     */
    private PersistenceType persistAt;

    /**
     * Built once from the constructor's property list and used by isMultivalue and by
     * getStorageColumnId to choose its error message. Properties that appear only in later calls
     * are not in it, so isMultivalue returns false for them.
     */
    private Map<String, DSTProperty> dstPropertyMap;

    /**
     * Per-type counters for business-defined columns in createStorageColumnMapping. Each holds the
     * last suffix handed out for its type in this instance, so a second call continues the
     * numbering instead of restarting it, and existing mappings are not consulted.
     */
    private int stringSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int linkdataSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int resourcecontentdescriptorSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int integerSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int longSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int boolSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int doubleSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int dateSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int datetimeSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int timeSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    /**
     * The same counters for user-defined columns, kept apart because "s_1" and "c_s_1" are
     * different ids and both may exist.
     */
    private int stringUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int linkdataUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int resourcecontentdescriptorUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int integerUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int longUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int boolUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int doubleUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int dateUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int datetimeUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    private int timeUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

    /**
     * These three prefixes are shared by the static type map and by the search constants below, so
     * generated ids and the date and time checks stay in step.
     */
    private static final String DATETIME_START_PREFIX = "dt";
    
    private static final String DATE_START_PREFIX = "da";
    
    private static final String TIME_START_PREFIX = "t";
    
    /**
     * The trailing underscore matches the separator that generateStorageColumnId adds, so the test
     * compares the whole type prefix: "dt_2" starts with "dt_" but not with "da_" or "t_", so it
     * is classed only as date-time.
     */
    private static final String DATETIME_COLUMN_SEARCH_START_PREFIX = DATETIME_START_PREFIX + "_";
    
    private static final String TIME_COLUMN_SEARCH_START_PREFIX = TIME_START_PREFIX + "_";
    
    private static final String DATE_COLUMN_SEARCH_START_PREFIX = DATE_START_PREFIX + "_";
    
    /**
     * User-defined forms of the search prefixes, matching ids such as "c_dt_0", "c_t_3" or
     * "c_da_1".
     */
    private static final String DATETIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = "c_" + DATETIME_COLUMN_SEARCH_START_PREFIX;
    
    private static final String TIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = "c_" + TIME_COLUMN_SEARCH_START_PREFIX;
    
    private static final String DATE_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = "c_" + DATE_COLUMN_SEARCH_START_PREFIX;
   

    static {

        // Maps each data type to its column prefix. A type missing from this map gets a null
        // prefix, which generateStorageColumnId turns into the text "null".
        systemDataTypeStorageColumnPrefixMap.put(SystemDataType.BOOL, "b");
        systemDataTypeStorageColumnPrefixMap.put(SystemDataType.STRING, "s");
        systemDataTypeStorageColumnPrefixMap.put(SystemDataType.DATE, DATE_START_PREFIX);
        systemDataTypeStorageColumnPrefixMap.put(SystemDataType.DATETIME, DATETIME_START_PREFIX);
        systemDataTypeStorageColumnPrefixMap.put(SystemDataType.TIME, TIME_START_PREFIX);
        systemDataTypeStorageColumnPrefixMap.put(SystemDataType.DOUBLE, "d");
        systemDataTypeStorageColumnPrefixMap.put(SystemDataType.INT, "i");
        systemDataTypeStorageColumnPrefixMap.put(SystemDataType.LINKEDDATA, "ls");
        systemDataTypeStorageColumnPrefixMap.put(SystemDataType.LONG, "l");
        systemDataTypeStorageColumnPrefixMap.put(SystemDataType.RESOURCECONTENTSDESCRIPTOR, "rs");

    }

    /**
     * For any storage type other than DATA, both maps and dstPropertyMap stay null, so the lookup
     * and mapping methods need an instance built for DATA.
     */
    public StorageColumnMapperV3(int storageVersion, String datasetId, StorageInformation.StorageType typeOfStorage,
            List<DSTProperty> dstProperties, PersistenceType persistAt) {
        this.storageVersion = storageVersion;
        this.dsid = datasetId;
        this.persistAt = persistAt;
        this.dstProperties = dstProperties;

        // the mapping maps are only built for data storage
        if (StorageType.DATA == typeOfStorage) {
            propertyIdStorageColumnIdMapping = new HashMap<>();
            storageColumnIDPropertyIdMapping = new HashMap<>();
            // Seeded before any mapping call, so createSystemPropertyStorageColumnMapping can copy
            // these fixed ids onto system properties.
            intializeSystemPropertiesStorageColumnMapping();
            // dstPropertyMap is only created when a list was given; if two properties share an id,
            // the later one wins.
            initializeColumnWiseDSTPropertyMap();
        }

    }

    @Override
    public String getDSTPropertyIdFromStorageColumnId(String storageColumnId) {
        // At CACHE, a multivalue column arrives with its prefix, for example "mv_s_3", and is
        // reduced to "s_3" before the lookup. At other persistence types the id is looked up as
        // given.
        if (storageColumnId != null && persistAt == PersistenceType.CACHE) {
            if (storageColumnId.startsWith(MULTIVALUE_COLUMN_PREFIX)) {
                storageColumnId = storageColumnId.substring(MULTIVALUE_COLUMN_PREFIX.length());
            }
        }

        // Returns null for a column id that was never mapped.
        return storageColumnIDPropertyIdMapping.get(storageColumnId);
    }

    @Override
    public String tryGetStorageColumnId(String propertyId) {

        // Unlike getStorageColumnId, an unmapped property just yields null here.
        String storageColumnId = propertyIdStorageColumnIdMapping.get(propertyId);
        // The null check keeps an unmapped property from turning into the string "mv_null".
        if (storageColumnId != null && persistAt == PersistenceType.CACHE && isMultivalue(propertyId)) {
            storageColumnId = MULTIVALUE_COLUMN_PREFIX + storageColumnId;
        }
        return storageColumnId;
    }

    @Override
    public String getStorageColumnId(String propertyId) {
        // An unmapped id is an error here, and the message tells apart two cases.
        String storageColumnId = propertyIdStorageColumnIdMapping.get(propertyId);
        if (storageColumnId == null) {
            // A property that was known at construction but has no column was left unmapped
            // because it was not supported; any other id was never part of the dataset.
            if (dstPropertyMap != null && dstPropertyMap.get(propertyId) != null) {
                throw new IllegalArgumentException(
                        "Supported flag of the property is false, PropertyId: " + propertyId + ", dsId: " + dsid
                                + ", StorageVersion " + storageVersion + ", PersistType " + persistAt);
            } else {
                throw new IllegalArgumentException("Column with PropertyId: " + propertyId
                        + " is not present in DSTProperties. dsId: " + dsid + ", StorageVersion " + storageVersion
                        + ", PersistType " + persistAt);
            }

        }
        // Same prefixing rule as tryGetStorageColumnId, so callers of either method see the same
        // multivalue column names.
        if (persistAt == PersistenceType.CACHE) {
            if (isMultivalue(propertyId)) {

                storageColumnId = MULTIVALUE_COLUMN_PREFIX + storageColumnId;
            }
        }
        return storageColumnId;
    }

    @Override
    public List<String> getAllStorageColumnIds(boolean isSystemColumnNeeded) {
        List<String> list = null;
        // Returns null, not an empty list, when the instance was not built for DATA storage.
        if (propertyIdStorageColumnIdMapping != null) {

            // The values are copied into a new list, so the removals below leave the mapping
            // untouched.
            list = new ArrayList<String>(propertyIdStorageColumnIdMapping.values());
            // Each system column is removed by looking up its current id; List.remove(Object)
            // drops the first equal entry. The "_id" column of "_dorvitra_id_" is not in this set
            // and stays in the list either way.
            if (!isSystemColumnNeeded) {
            list.remove(propertyIdStorageColumnIdMapping.get("sys_dsid_c57d41f4"));
            list.remove(propertyIdStorageColumnIdMapping.get("sys_creationtime_c57d41f4"));
            list.remove(propertyIdStorageColumnIdMapping.get("sys_opstarttime_c57d41f4"));
            list.remove(propertyIdStorageColumnIdMapping.get("sys_instanceid_c57d41f4"));
            list.remove(propertyIdStorageColumnIdMapping.get("sys_opid_c57d41f4"));
            list.remove(propertyIdStorageColumnIdMapping.get("_dorvitra_edit_"));
            list.remove(propertyIdStorageColumnIdMapping.get("sys_recordupdatetime_c57d41f4"));
            list.remove(propertyIdStorageColumnIdMapping.get("_dorvitra_edit_detail_"));
            }
            // The active data id column is left out whatever the flag says.
            list.remove(propertyIdStorageColumnIdMapping.get("sys_ds_active_data_id_c57d41f7"));
        }

        return list;
    }

    @Override
    public void updateStorageColumnMapping(List<DSTProperty> dstProperties,
            Map<String, Set<CompareResult>> updatedPropertiesInfo) {
        List<DSTProperty> propertiesNeedsToBeUpdated = new ArrayList<>(dstProperties.size());

        // First pass: properties that still hold an id are registered as they are, and the rest
        // are sorted into system, supported and unsupported.
        for (DSTProperty property : dstProperties) {

            validateAndResetStorageColumnId(property, updatedPropertiesInfo);

            // An empty string counts as no id. This branch does not check isSupported, so any
            // property that keeps an id is registered.
            if (property.getStorageColumnId() != null && !property.getStorageColumnId().isEmpty()) {
                propertyIdStorageColumnIdMapping.put(property.getId(), property.getStorageColumnId());
                storageColumnIDPropertyIdMapping.put(property.getStorageColumnId(), property.getId());
            } else {
                // System properties take their fixed id from the seeded mapping rather than a
                // generated one.
                if (SupportedPropertyType.SYSTEMDEFINEDPROPERTY == property.getPropertyType()) {
                    createSystemPropertyStorageColumnMapping(property);
                } else if (property.isSupported()) {
                    // Supported properties without an id are held back until every kept id has
                    // been registered.
                    propertiesNeedsToBeUpdated.add(property);
                } else {
                    property.setStorageColumnId(null);
                }
            }
        }

        // Second pass. Because all kept ids are in the reverse map by now, the gap search cannot
        // hand out an id that a property later in the list still holds.
        for (DSTProperty property : propertiesNeedsToBeUpdated) {
            if (SupportedPropertyType.USERDEFINEDPROPERTY == property.getPropertyType()) {
                identifyAndCreateUserDefinedPropertyStorageColumMapping(property);
            } else {
                identifyAndCreateBusinessDefinedPropertyStorageColumMapping(property);
            }
        }
    }

    // reset the storage column id when the property is new or its data type changed
    private void validateAndResetStorageColumnId(DSTProperty property,
            Map<String, Set<CompareResult>> updatedPropertiesInfo) {
        // A property missing from updatedPropertiesInfo, or changed in some other way, keeps its
        // id; only a new property or a changed data type forces a fresh column, since the old
        // column was typed for the old data.
        Set<CompareResult> updatedStates = updatedPropertiesInfo.get(property.getId());
        if (updatedStates != null) {
            if (updatedStates.contains(CompareResult.NEW_PROP_ADDED)
                    || updatedStates.contains(CompareResult.PROP_DATATYPE_CHANGE)) {
                property.setStorageColumnId(null);
            }
        }

    }

    @Override
    public void populateStorageColumnMapping(List<DSTProperty> dstProperties) {

        // No ids are generated here: each supported property's stored id is registered as it is,
        // and a null stored id is registered as null.
        for (DSTProperty property : dstProperties) {
            if (SupportedPropertyType.SYSTEMDEFINEDPROPERTY == property.getPropertyType()) {
                createSystemPropertyStorageColumnMapping(property);
            } else {
                if (property.isSupported()) {
                    propertyIdStorageColumnIdMapping.put(property.getId(), property.getStorageColumnId());
                    storageColumnIDPropertyIdMapping.put(property.getStorageColumnId(), property.getId());
                }
            }
        }
    }

    @Override
    public void createStorageColumnMapping(List<DSTProperty> dstProperties) {
        // Assigns every supported property a new column from the per-type counters, ignoring any
        // id it already carries.
        for (DSTProperty property : dstProperties) {
            if (SupportedPropertyType.SYSTEMDEFINEDPROPERTY == property.getPropertyType()) {
                createSystemPropertyStorageColumnMapping(property);
            } else {
                if (property.isSupported()) {

                    if (SupportedPropertyType.USERDEFINEDPROPERTY == property.getPropertyType()) {
                        createUserDefinedPropertyStorageColumMapping(property);
                    } else {
                        createBusinessDefinedPropertyStorageColumMapping(property);
                    }
                } else {
                    // Unsupported properties end up with no column and are not added to either
                    // map.
                    property.setStorageColumnId(null);
                }
            }
        }
    }

    @Override
    public int getStorageVersion() {
        return storageVersion;
    }

    @Override
    public boolean isToAddElasticDocId() {
        // This and the fixed answers further down are per-version settings: documents always get
        // an elastic doc id, while shard information and geo-specific handling are never requested
        // for any column.
        return true;
    }

    @Override
    public boolean isColumnAllowedToInsert(String column) {
        boolean isToAdd = false;

        // The comparison ignores case, so "_DORVITRA_ID_" is excluded too; the two methods that
        // follow apply the same rule.
        if (!column.equalsIgnoreCase("_dorvitra_id_")) {
            isToAdd = true;
        }
        return isToAdd;
    }

    /**
     * Decides whether the column goes into the primary key of the map keyword
     * search document; the primary key column itself does not.
     */
    @Override
    public boolean isMapKeywordInPrimaryKey(String column) {

        boolean isToAdd = false;

        if (!column.equalsIgnoreCase("_dorvitra_id_")) {
            isToAdd = true;
        }
        return isToAdd;
    }

    /**
     * Decides whether the column is added in elastic search; the primary key
     * column itself is not.
     */
    @Override
    public boolean isAddPrimaryKeyColumnInES(String column) {
        boolean isToAdd = false;

        if (!column.equalsIgnoreCase("_dorvitra_id_")) {
            isToAdd = true;
        }
        return isToAdd;

    }

    @Override
    public String getDocId(String primaryKey, Long activeDataId) {
        String docId = primaryKey;
        byte[] sourceDocId = null;
        if (docId != null) {
            // getBytes uses the platform default charset, and the limit is checked in bytes, so
            // keys with multi-byte characters reach it with fewer characters.
            sourceDocId = docId.getBytes();
        }

        // A key whose bytes exceed Utility.MAX_DOC_ID_LENGTH is replaced by a SHA string from
        // Utility; shorter keys and a null key are returned unchanged.
        if (sourceDocId != null && sourceDocId.length > Utility.MAX_DOC_ID_LENGTH) {
            docId = Utility.getInstance().convertToSHAString(sourceDocId);
            // If hashing yields null, the original key is used even though it is over the limit.
            if (docId == null) {
                docId = primaryKey;
            }

        }
        return docId;
    }

    @Override
    public String getElasticDocId(Map<String, Object> record, String rowId, TransferDataSetMode mode, Long activeDataId) {

        String primaryKeyValue = null;
                    // An explicit "_dorvitra_id_" value is used as is, without the dataset suffix
                    // or the APPENDALL handling.
                    if (record.containsKey("_dorvitra_id_")) {
                        primaryKeyValue = record.get("_dorvitra_id_").toString();
                    } else {
                        // The record must then hold a non-null value under rowId, whose text is
                        // turned into a system key.
                        primaryKeyValue = record.get(rowId).toString();
                        primaryKeyValue = getSystemPrimaryKey(primaryKeyValue, mode);
                    }
                  
        return primaryKeyValue;
    }

    @Override
    public String getSystemPrimaryKey(String originalKey, TransferDataSetMode mode) {

        // Under APPENDALL every call returns a new random key and ignores the original, so the
        // same row indexed twice gives two documents.
        if (mode == TransferDataSetMode.APPENDALL) {
            return UUID.randomUUID() + "_instid_";
        }
        // Other modes append the dataset id directly, for example key "42" with dsid "ds7" gives
        // "42ds7", so the same row always maps to the same key.
        return originalKey + dsid;
    }

    @Override
    public boolean isToAddSpecificShardInformation() {
        return false;
    }

    @Override
    public boolean isToUpdateGeoShapeSpecificData(String storageColumnId) {
        return false;
    }

    @Override
    public boolean isToUpdateGeoPointSpecificData(String storageColumnId) {
        return false;
    }

    @Override
    public boolean isToIgnoreMalformedGeoShape() {
        return false;
    }

    @Override
    public boolean isMultivalue(String propertyId) {
        boolean isMultivalue = false;
        // Unknown ids, and every id when no property list was given, count as single-valued.
        if (dstPropertyMap != null && dstPropertyMap.get(propertyId) != null) {
        isMultivalue = dstPropertyMap.get(propertyId).getisMultiValue();
        }
        return isMultivalue;
    }

    private void intializeSystemPropertiesStorageColumnMapping() {

        // The record id column keeps the bare name "_id" with no type prefix; the reverse entry
        // lets "_id" resolve back to "_dorvitra_id_".
        propertyIdStorageColumnIdMapping.put("_dorvitra_id_",
                "_id");
        storageColumnIDPropertyIdMapping.put("_id", "_dorvitra_id_");

        // generateStorageColumnId adds its own underscore, so "s" and "_dorvitra_edit_" give
        // "s__dorvitra_edit_". The forward and reverse entries must use the same generated id.
        propertyIdStorageColumnIdMapping.put("_dorvitra_edit_",
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),
                        "_dorvitra_edit_"));
        storageColumnIDPropertyIdMapping.put(
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "_dorvitra_edit_"),
                "_dorvitra_edit_");


        // A DATETIME system property gets the "dt" prefix, giving
        // "dt_sys_recordupdatetime_c57d41f4", so isDateTimeSpecificData treats it like any other
        // date-time column.
        propertyIdStorageColumnIdMapping.put("sys_recordupdatetime_c57d41f4",
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME),
                        "sys_recordupdatetime_c57d41f4"));
        storageColumnIDPropertyIdMapping.put(
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME), "sys_recordupdatetime_c57d41f4"),
                "sys_recordupdatetime_c57d41f4");


        propertyIdStorageColumnIdMapping.put("_dorvitra_edit_detail_",
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),
                        "_dorvitra_edit_detail_"));
        storageColumnIDPropertyIdMapping.put(
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "_dorvitra_edit_detail_"),
                "_dorvitra_edit_detail_");

        // STRING system columns use the "s" prefix, here "s_sys_dsid_c57d41f4".
        propertyIdStorageColumnIdMapping.put("sys_dsid_c57d41f4",
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_dsid_c57d41f4"));
        storageColumnIDPropertyIdMapping.put(
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_dsid_c57d41f4"),
                "sys_dsid_c57d41f4");

        propertyIdStorageColumnIdMapping.put("sys_creationtime_c57d41f4",
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME),
                        "sys_creationtime_c57d41f4"));
        storageColumnIDPropertyIdMapping.put(
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME), "sys_creationtime_c57d41f4"),
                "sys_creationtime_c57d41f4");

        propertyIdStorageColumnIdMapping.put("sys_opstarttime_c57d41f4",
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME),
                        "sys_opstarttime_c57d41f4"));
        storageColumnIDPropertyIdMapping.put(
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME), "sys_opstarttime_c57d41f4"),
                "sys_opstarttime_c57d41f4");

        propertyIdStorageColumnIdMapping.put("sys_instanceid_c57d41f4",
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_instanceid_c57d41f4"));
        storageColumnIDPropertyIdMapping.put(
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_instanceid_c57d41f4"),
                "sys_instanceid_c57d41f4");

        propertyIdStorageColumnIdMapping.put("sys_opid_c57d41f4", generateStorageColumnId(
                systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_opid_c57d41f4"));
        storageColumnIDPropertyIdMapping.put(
                generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_opid_c57d41f4"),
                "sys_opid_c57d41f4");

        // The active data id column uses its property id unchanged, with no type prefix, in both
        // directions.
        propertyIdStorageColumnIdMapping.put("sys_ds_active_data_id_c57d41f7",
                "sys_ds_active_data_id_c57d41f7");
        storageColumnIDPropertyIdMapping.put("sys_ds_active_data_id_c57d41f7",
                "sys_ds_active_data_id_c57d41f7");
    }

    private void initializeColumnWiseDSTPropertyMap() {
        if (dstProperties != null) {

            dstPropertyMap = new HashMap<>();
            // Indexed by property id so isMultivalue and getStorageColumnId avoid scanning the
            // list.
            for (DSTProperty property : dstProperties) {
                dstPropertyMap.put(property.getId(), property);
            }
        }
    }

    private void identifyAndCreateUserDefinedPropertyStorageColumMapping(DSTProperty property) {
        String storageColumnId;
        String eligibleStorageColumnId;

        // Finds the lowest suffix whose storage column id is not mapped yet
        int columnSuffixIndex = COLUMN_SUFFIX_INDEX_START;
        // For example, a STRING property gets the prefix "c_s" and candidate ids "c_s_0", "c_s_1"
        // and so on.
        String storageColumnPrefix = USER_DEFINED_COLUMN_PREFIX
                + systemDataTypeStorageColumnPrefixMap.get(property.getDataType());
        // Walks the suffixes from 0 until one is not yet a key of the reverse map. With "c_s_0"
        // and "c_s_1" taken, it tests c_s_0, c_s_1 and c_s_2 and leaves the index at 3.
        do {
            eligibleStorageColumnId = generateStorageColumnId(storageColumnPrefix, String.valueOf(columnSuffixIndex));
            ++columnSuffixIndex;
        } while (storageColumnIDPropertyIdMapping.containsKey(eligibleStorageColumnId));

        // The loop increments once more after the free candidate, so the index is decremented
        // back; the result equals the last candidate tested, "c_s_2" in the example.
        storageColumnId = generateStorageColumnId(storageColumnPrefix, String.valueOf(--columnSuffixIndex));
        property.setStorageColumnId(storageColumnId);
        propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnId);
        storageColumnIDPropertyIdMapping.put(storageColumnId, property.getId());
    }

    private void identifyAndCreateBusinessDefinedPropertyStorageColumMapping(DSTProperty property) {
        String storageColumnId;
        String eligibleStorageColumnId;

        // Finds the lowest suffix whose storage column id is not mapped yet
        int columnSuffixIndex = COLUMN_SUFFIX_INDEX_START;
        // Same gap search as the user-defined version, but without "c_", so candidates are "s_0",
        // "s_1" and so on.
        String storageColumnPrefix = systemDataTypeStorageColumnPrefixMap.get(property.getDataType());
        do {
            eligibleStorageColumnId = generateStorageColumnId(storageColumnPrefix, String.valueOf(columnSuffixIndex));
            ++columnSuffixIndex;
        } while (storageColumnIDPropertyIdMapping.containsKey(eligibleStorageColumnId));

        storageColumnId = generateStorageColumnId(storageColumnPrefix, String.valueOf(--columnSuffixIndex));
        property.setStorageColumnId(storageColumnId);
        propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnId);
        storageColumnIDPropertyIdMapping.put(storageColumnId, property.getId());
    }

    private void createSystemPropertyStorageColumnMapping(DSTProperty systemProperty) {
        // A system property that is not among the seeded ids gets a null column id.
        String storageColumnID = propertyIdStorageColumnIdMapping.get(systemProperty.getId());

        systemProperty.setStorageColumnId(storageColumnID);
    }

    private void createBusinessDefinedPropertyStorageColumMapping(DSTProperty property) {

        String storageColumnID = null;
        SystemDataType dataType = property.getDataType();
        // Each data type bumps its own counter before use: the first STRING property becomes
        // "s_1", the next "s_2", while the first INT property becomes "i_1".
        if (SystemDataType.STRING == dataType) {
            storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++stringSuffixIndex));
        } else if (SystemDataType.LINKEDDATA == dataType) {
            storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++linkdataSuffixIndex));
        } else if (SystemDataType.RESOURCECONTENTSDESCRIPTOR == dataType) {
            storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++resourcecontentdescriptorSuffixIndex));
        } else if (SystemDataType.INT == dataType) {
            storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++integerSuffixIndex));
        } else if (SystemDataType.LONG == dataType) {
            storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++longSuffixIndex));
        } else if (SystemDataType.DOUBLE == dataType) {
            storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++doubleSuffixIndex));
        } else if (SystemDataType.BOOL == dataType) {
            storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++boolSuffixIndex));
        } else if (SystemDataType.DATE == dataType) {
            storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++dateSuffixIndex));
        } else if (SystemDataType.DATETIME == dataType) {
            storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++datetimeSuffixIndex));
        } else if (SystemDataType.TIME == dataType) {
            storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++timeSuffixIndex));
        }
        // For a data type outside the ten branches the id stays null and is written to the
        // property and to both maps as null.
        property.setStorageColumnId(storageColumnID);
        propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
        storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
    }

    private void createUserDefinedPropertyStorageColumMapping(DSTProperty property) {

        String storageColumnID = null;
        SystemDataType dataType = property.getDataType();
        // Same scheme with "c_" in front and separate counters: the first user-defined STRING
        // becomes "c_s_1".
        if (SystemDataType.STRING == dataType) {
            storageColumnID = generateStorageColumnId(
                    USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++stringUserDefinedSuffixIndex));
        } else if (SystemDataType.LINKEDDATA == dataType) {
            storageColumnID = generateStorageColumnId(
                    USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++linkdataUserDefinedSuffixIndex));
        } else if (SystemDataType.RESOURCECONTENTSDESCRIPTOR == dataType) {
            storageColumnID = generateStorageColumnId(
                    USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++resourcecontentdescriptorUserDefinedSuffixIndex));
        } else if (SystemDataType.INT == dataType) {
            storageColumnID = generateStorageColumnId(
                    USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++integerUserDefinedSuffixIndex));
        } else if (SystemDataType.LONG == dataType) {
            storageColumnID = generateStorageColumnId(
                    USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++longUserDefinedSuffixIndex));
        } else if (SystemDataType.DOUBLE == dataType) {
            storageColumnID = generateStorageColumnId(
                    USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++doubleUserDefinedSuffixIndex));
        } else if (SystemDataType.BOOL == dataType) {
            storageColumnID = generateStorageColumnId(
                    USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++boolUserDefinedSuffixIndex));
        } else if (SystemDataType.DATE == dataType) {
            storageColumnID = generateStorageColumnId(
                    USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++dateUserDefinedSuffixIndex));
        } else if (SystemDataType.DATETIME == dataType) {
            storageColumnID = generateStorageColumnId(
                    USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++datetimeUserDefinedSuffixIndex));
        } else if (SystemDataType.TIME == dataType) {
            storageColumnID = generateStorageColumnId(
                    USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType),
                    String.valueOf(++timeUserDefinedSuffixIndex));
        }
        property.setStorageColumnId(storageColumnID);
        propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
        storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
    }

    private String generateStorageColumnId(String dataTypePrefixToAdd, String indexSuffixToAdd) {

        // String.valueOf turns a null prefix into "null" instead of failing; for example ("c_i",
        // "0") gives "c_i_0".
        return new StringBuilder(String.valueOf(dataTypePrefixToAdd)).append("_").append(indexSuffixToAdd).toString();
    }

    public boolean isDateTimeSpecificData(String storageColumnId) {
        boolean isUpdateRequired = false;
        if (storageColumnId != null) {
            // Matches business and user-defined date-time columns, such as "dt_1" and "c_dt_1"; a
            // null id is never date-time.
            if (storageColumnId.startsWith(DATETIME_COLUMN_SEARCH_START_PREFIX) ||
                    storageColumnId.startsWith(DATETIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX)) {
                isUpdateRequired = true;
            }
        }
        return isUpdateRequired;
    }

    public boolean isTimeSpecificData(String storageColumnId) {
        boolean isUpdateRequired = false;
        if (storageColumnId != null) {
            // "t_" does not match date-time ids, because those start with "dt_" and not with "t_".
            if (storageColumnId.startsWith(TIME_COLUMN_SEARCH_START_PREFIX) ||
                    storageColumnId.startsWith(TIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX)) {
                isUpdateRequired = true;
            }
        }
        return isUpdateRequired;
    }

    public boolean isDateSpecificData(String storageColumnId) {
        boolean isUpdateRequired = false;
        if (storageColumnId != null) {
            // "da_" keeps DATE ids apart from DOUBLE ones, which start with "d_".
            if (storageColumnId.startsWith(DATE_COLUMN_SEARCH_START_PREFIX) ||
                    storageColumnId.startsWith(DATE_USER_DEFINED_COLUMN_SEARCH_START_PREFIX)) {
                isUpdateRequired = true;
            }
        }
        return isUpdateRequired;
    }

    @Override
    public boolean isToUpdateDateTimeSpecificData(String storageColumnId) {
        boolean isUpdateRequired = false;
        if (storageColumnId != null) {
            // True for any date, time or date-time column, for example "c_da_1", and false for
            // others such as "d_1" or "s_2".
            if (isDateTimeSpecificData(storageColumnId) || isTimeSpecificData(storageColumnId) || isDateSpecificData(storageColumnId)) {
                isUpdateRequired = true;
            }
        }
        return isUpdateRequired;
    }

}
