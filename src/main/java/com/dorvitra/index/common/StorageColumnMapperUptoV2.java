/*
 * Translates dataset property ids into storage column ids and back, for storage versions up to 2.
 * For DATA storage the constructor seeds a forward and a reverse table with fixed system columns
 * and indexes the given DSTProperty list by id. createStorageColumnMapping, reached through
 * populate and update, then adds one column per supported user property and writes that column id
 * back onto the property. Lookups read both tables, adding or stripping the "mv_" prefix for
 * multivalue properties in CACHE storage. Date, datetime and time columns are gathered in a list
 * for isToUpdateDateTimeSpecificData, and document ids come from the primary key, hashed when it
 * is too long.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StorageColumnMapperUptoV2 implements StorageColumnMapperInterface {

    private static final String MULTIVALUE_COLUMN_PREFIX = "mv_";
    /**
     * Forward table from property id to column id, created only for DATA storage and extended by
     * createStorageColumnMapping.
     */
    private Map<String, String> propertyIdStorageColumnIdMapping = null;
    /**
     * Reverse table from column id to property id, which getDSTPropertyIdFromStorageColumnId
     * reads.
     */
    private Map<String, String> storageColumnIDPropertyIdMapping = null;
    private int storageVersion;
    private String dsid;
    /**
     * Column ids of DATE, DATETIME and TIME properties, appended each time a property is mapped,
     * so mapping the same property twice lists its column twice.
     */
    private List<String> dateTimeFamilyStorageColumn = null;
    private List<DSTProperty> dstProperties;
    private PersistenceType persistAt;
    /**
     * Built once from the constructor's list and not touched by createStorageColumnMapping, so
     * isMultivalue and the error choice in getStorageColumnId only know those properties.
     */
    private Map<String, DSTProperty> dstPropertyMap;
    /**
     * Text that stands in for every dot of a property id in version 2 user column ids.
     */
    private final static String COLUMN_ID_DOT_REPLACEMENT = "e554e";

    public StorageColumnMapperUptoV2(int storageVersion, String datasetId, StorageType typeOfStorage,
            List<DSTProperty> dstProperties, PersistenceType persistAt) {
        this.storageVersion = storageVersion;
        this.dsid = datasetId;
        this.persistAt = persistAt;
        this.dstProperties = dstProperties;
        // Only DATA storage gets the tables and the date/time list; for other storage types they
        // stay null.
        if (StorageType.DATA == typeOfStorage) {
            this.propertyIdStorageColumnIdMapping = new HashMap<String, String>();
            this.storageColumnIDPropertyIdMapping = new HashMap<String, String>();
            dateTimeFamilyStorageColumn = new ArrayList<String>();
            // System columns are seeded first so createStorageColumnMapping can read their ids
            // when it meets system-defined properties.
            intializeSystemPropertiesStorageColumnMapping();
            initializeColumnWiseDSTPropertyMap();
        }
    }

    @Override
    public String getDSTPropertyIdFromStorageColumnId(String storageColumnId) {
        String propertyId = storageColumnIDPropertyIdMapping.get(storageColumnId);
        // In CACHE storage multivalue columns carry the "mv_" prefix, so a miss is retried with
        // the leading prefix removed, e.g. "mv_ds1_name_s" becomes "ds1_name_s".
        if (propertyId == null && storageColumnId != null && persistAt == PersistenceType.CACHE && storageColumnId.startsWith(MULTIVALUE_COLUMN_PREFIX)) {
            storageColumnId = storageColumnId.substring(MULTIVALUE_COLUMN_PREFIX.length());
            propertyId = storageColumnIDPropertyIdMapping.get(storageColumnId);
        }
        return propertyId;
    }

    @Override
    public String tryGetStorageColumnId(String propertyId) {
        String storageColumnId = propertyIdStorageColumnIdMapping.get(propertyId);
        // Unlike getStorageColumnId this does not throw: an unmapped id, multivalue or not, comes
        // back as null.
        if (storageColumnId != null && persistAt == PersistenceType.CACHE && isMultivalue(propertyId)) {
            storageColumnId = MULTIVALUE_COLUMN_PREFIX + storageColumnId;
        }
        return storageColumnId;
    }

    @Override
    public String getStorageColumnId(String propertyId) {
        String storageColumnId = propertyIdStorageColumnIdMapping.get(propertyId);
        if (storageColumnId == null) {
            // A property that is in the constructor's list but has no column was skipped as
            // unsupported, and it gets its own message.
            if (null != dstPropertyMap && null != dstPropertyMap.get(propertyId)) {
                throw new IllegalArgumentException(
                        "Supported flag of the property is false, PropertyId: " + propertyId + ", dsId: " + dsid + ", StorageVersion " + storageVersion + ", PersistType " + persistAt);
            }
            throw new IllegalArgumentException(
                    "Column with PropertyId: " + propertyId + " is not present in DSTProperties. dsId: " + dsid + ", StorageVersion " + storageVersion + ", PersistType " + persistAt);
        }

        // The prefix goes on only after a successful lookup, e.g. a multivalue "ds1_tags_s" is
        // returned as "mv_ds1_tags_s", which getDSTPropertyIdFromStorageColumnId strips again.
        if (persistAt == PersistenceType.CACHE && isMultivalue(propertyId)) {
            storageColumnId = MULTIVALUE_COLUMN_PREFIX + storageColumnId;
        }

        return storageColumnId;
    }

    @Override
    public List<String> getAllStorageColumnIds(boolean isSystemColumnsNeeded) {

        List<String> list = new ArrayList<String>();

        // Version 2 returns the system columns when asked, then one wildcard for the user columns,
        // e.g. dsid "ds1" gives "ds1*". Every version 2 user column starts with the dsid and an
        // underscore, so the wildcard matches them. Neither "_id" nor the active-data id column is
        // listed here.
        if (storageVersion == 2) {
            if (isSystemColumnsNeeded) {
                list.add(propertyIdStorageColumnIdMapping.get("sys_dsid_c57d41f4"));
                list.add(propertyIdStorageColumnIdMapping.get("sys_creationtime_c57d41f4"));
                list.add(propertyIdStorageColumnIdMapping.get("sys_opstarttime_c57d41f4"));
                list.add(propertyIdStorageColumnIdMapping.get("sys_instanceid_c57d41f4"));
                list.add(propertyIdStorageColumnIdMapping.get("sys_opid_c57d41f4"));
                list.add(propertyIdStorageColumnIdMapping.get("_dorvitra_edit_"));
                list.add(propertyIdStorageColumnIdMapping.get("_dorvitra_edit_detail_"));
                list.add(propertyIdStorageColumnIdMapping.get("sys_recordupdatetime_c57d41f4"));
            }
            // Wildcard covering all columns of this dataset
            list.add(dsid + "*");
        } else {
            // Other versions copy all mapped values and drop system columns by value. The
            // active-data id column is always dropped. The "_id" column for "_dorvitra_id_" stays in
            // either case.
            list = new ArrayList<String>(propertyIdStorageColumnIdMapping.values());
            if (!isSystemColumnsNeeded) {
                list.remove(propertyIdStorageColumnIdMapping.get("sys_dsid_c57d41f4"));
                list.remove(propertyIdStorageColumnIdMapping.get("sys_creationtime_c57d41f4"));
                list.remove(propertyIdStorageColumnIdMapping.get("sys_opstarttime_c57d41f4"));
                list.remove(propertyIdStorageColumnIdMapping.get("sys_instanceid_c57d41f4"));
                list.remove(propertyIdStorageColumnIdMapping.get("sys_opid_c57d41f4"));
                list.remove(propertyIdStorageColumnIdMapping.get("_dorvitra_edit_"));
                list.remove(propertyIdStorageColumnIdMapping.get("_dorvitra_edit_detail_"));
                list.remove(propertyIdStorageColumnIdMapping.get("sys_recordupdatetime_c57d41f4"));
            }
            list.remove(propertyIdStorageColumnIdMapping.get("sys_ds_active_data_id_c57d41f7"));
        }
        return list;
    }

    /**
     * updatedPropertiesInfo is not read; every property in the list is mapped again, and put
     * replaces the entries of ids that are already present.
     */
    @Override
    public void updateStorageColumnMapping(List<DSTProperty> dstProperties,
            Map<String, Set<CompareResult>> updatedPropertiesInfo) {
        createStorageColumnMapping(dstProperties);
    }

    @Override
    public void populateStorageColumnMapping(List<DSTProperty> dstProperties) {
        createStorageColumnMapping(dstProperties);
    }

    @Override
    public void createStorageColumnMapping(List<DSTProperty> dstProperties) {
        // System-defined properties only read their column from the seeded table, giving null for
        // an id that was not seeded. Supported user properties get a new column and an entry in
        // both tables. Unsupported ones get a null column, so getStorageColumnId later throws for
        // them.
        for (DSTProperty property : dstProperties) {
            if (property.getPropertyType() == SupportedPropertyType.SYSTEMDEFINEDPROPERTY) {
                String storageColumnId = propertyIdStorageColumnIdMapping.get(property.getId());
                property.setStorageColumnId(storageColumnId);
                updateStorageIdInDateTimeColumnFamily(property);
            } else if (property.isSupported()) {
                // E.g. in version 2, dsid "ds1" and a STRING property "name" give "ds1_name_s"; in
                // other versions the prefix is the bare id, giving "name_s".
                String storageColumnId = getPropertyPrefix(property.getId(), false) + getPropertySuffix(property
                        .getDataType());
                property.setStorageColumnId(storageColumnId);
                propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnId);
                storageColumnIDPropertyIdMapping.put(storageColumnId, property.getId());
                // Called after setStorageColumnId, because the date/time list takes the column id
                // back from the property.
                updateStorageIdInDateTimeColumnFamily(property);
            } else {
                property.setStorageColumnId(null);
            }
        }
    }

    private void updateStorageIdInDateTimeColumnFamily(DSTProperty property) {

        if (property != null && (SystemDataType.DATE == property.getDataType()
                || SystemDataType.DATETIME == property.getDataType() || SystemDataType.TIME == property.getDataType())) {
            dateTimeFamilyStorageColumn.add(property.getStorageColumnId());
        }
    }

    public String getPropertyPrefix(String propId, boolean isSystemColumn) {
        String propertyPrefix = propId;
        // System columns, and every column in versions other than 2, keep the id unchanged. The
        // replaceAll pattern is an escaped dot, so it matches literal dots only.
        if (storageVersion == 2 && !isSystemColumn) {
            propertyPrefix = this.dsid + "_" + propId.replaceAll("\\.", COLUMN_ID_DOT_REPLACEMENT);
        }
        return propertyPrefix;
    }

    @Override
    public int getStorageVersion() {
        return storageVersion;
    }

    @Override
    public boolean isToAddElasticDocId() {
        return true;
    }

    @Override
    public boolean isColumnAllowedToInsert(String column) {
        boolean isToAdd = false;

        // "_dorvitra_id_" is left out because it becomes the document id rather than a stored field.
        if (!column.equalsIgnoreCase("_dorvitra_id_")) {
            isToAdd = true;
        }

        return isToAdd;
    }

    /**
     * Same rule as isColumnAllowedToInsert: every column except "_dorvitra_id_", compared ignoring
     * case, gives true, and a null column throws NullPointerException.
     */
    @Override
    public boolean isMapKeywordInPrimaryKey(String column) {
        boolean isToAdd = false;

        if (!column.equalsIgnoreCase("_dorvitra_id_")) {
            isToAdd = true;
        }

        return isToAdd;
    }

    @Override
    public boolean isAddPrimaryKeyColumnInES(String column) {
        boolean isToAdd = false;
        if (!column.equalsIgnoreCase("_dorvitra_id_")) {
            isToAdd = true;
        }
        return isToAdd;
    }

    /**
     * The key is kept unless its bytes, in the platform default charset, are longer than
     * Utility.MAX_DOC_ID_LENGTH. In that case the SHA string of those bytes replaces it, and the
     * raw key comes back if hashing returns null. A null key returns null, and activeDataId is not
     * used.
     */
    @Override
    public String getDocId(String primaryKey, Long activeDataId) {
        String docId = primaryKey;
        byte[] sourceDocId = null;

        if (null != docId) {
            sourceDocId = docId.getBytes();
        }

        if (sourceDocId != null && sourceDocId.length > Utility.MAX_DOC_ID_LENGTH) {
            docId = Utility.getInstance().convertToSHAString(sourceDocId);

            if (docId == null) {
                docId = primaryKey;
            }
        }
        return docId;
    }

    @Override
    public String getElasticDocId(Map<String, Object> record, String rowId, TransferDataSetMode mode, Long activeDataId) {

        String primaryKeyValue = null;
        // An explicit "_dorvitra_id_" value wins over the row id. Either value must be non-null, or
        // toString throws.
        if (record.containsKey("_dorvitra_id_")) {
            primaryKeyValue = record.get("_dorvitra_id_").toString();
        } else {
            primaryKeyValue = record.get(rowId).toString();
            // The row id value goes through getSystemPrimaryKey, which can add the dataset id or
            // replace the value with a random id.
            primaryKeyValue = getSystemPrimaryKey(primaryKeyValue, mode);
        }
        return primaryKeyValue;

    }

    @Override
    public String getSystemPrimaryKey(String originalKey, TransferDataSetMode mode) {

        // APPENDALL ignores the key and returns a random UUID followed by "_instid_", so every
        // call gives a different id. Other modes append dsid, e.g. key "42" and dsid "ds1" give
        // "42ds1".
        if (mode == TransferDataSetMode.APPENDALL) {
            return UUID.randomUUID() + "_instid_";
        }
        return originalKey + dsid;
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

        // False when no property list was given or when the id is not in it.
        if (null != dstPropertyMap && null != dstPropertyMap.get(propertyId)) {
            isMultivalue = dstPropertyMap.get(propertyId).getisMultiValue();
        }

        return isMultivalue;
    }

    @Override
    public boolean isToUpdateDateTimeSpecificData(String storageColumnId) {
        // The id must match exactly as recorded, with no "mv_" prefix. The result is false for
        // non-DATA storage, where the list is null.
        if (dateTimeFamilyStorageColumn != null && dateTimeFamilyStorageColumn.contains(storageColumnId)) {
            return true;
        }
        return false;
    }

    private void intializeSystemPropertiesStorageColumnMapping() {

        // The forward and reverse tables must stay in step. "_dorvitra_id_" maps to "_id" and the
        // active-data id has no type suffix, so both are exceptions to the id-plus-suffix rule.
        propertyIdStorageColumnIdMapping.put("_dorvitra_id_", "_id");
        propertyIdStorageColumnIdMapping.put("_dorvitra_edit_", "_dorvitra_edit_" + getPropertySuffix(SystemDataType.STRING));
        // E.g. this entry maps "sys_recordupdatetime_c57d41f4" to
        // "sys_recordupdatetime_c57d41f4_dt"; the STRING and DATETIME suffixes are the same in
        // every version.
        propertyIdStorageColumnIdMapping.put("sys_recordupdatetime_c57d41f4", "sys_recordupdatetime_c57d41f4" + getPropertySuffix(SystemDataType.DATETIME));
        propertyIdStorageColumnIdMapping.put("_dorvitra_edit_detail_", "_dorvitra_edit_detail_" + getPropertySuffix(SystemDataType.STRING));
        propertyIdStorageColumnIdMapping.put("sys_dsid_c57d41f4", "sys_dsid_c57d41f4" + getPropertySuffix(SystemDataType.STRING));
        propertyIdStorageColumnIdMapping.put("sys_creationtime_c57d41f4", "sys_creationtime_c57d41f4" + getPropertySuffix(SystemDataType.DATETIME));
        propertyIdStorageColumnIdMapping.put("sys_opstarttime_c57d41f4", "sys_opstarttime_c57d41f4" + getPropertySuffix(SystemDataType.DATETIME));
        propertyIdStorageColumnIdMapping.put("sys_instanceid_c57d41f4", "sys_instanceid_c57d41f4" + getPropertySuffix(SystemDataType.STRING));
        propertyIdStorageColumnIdMapping.put("sys_opid_c57d41f4", "sys_opid_c57d41f4" + getPropertySuffix(SystemDataType.STRING));
        propertyIdStorageColumnIdMapping.put("sys_ds_active_data_id_c57d41f7", "sys_ds_active_data_id_c57d41f7");

        storageColumnIDPropertyIdMapping.put("_id", "_dorvitra_id_");
        storageColumnIDPropertyIdMapping.put("_dorvitra_edit_" + getPropertySuffix(SystemDataType.STRING), "_dorvitra_edit_");
        storageColumnIDPropertyIdMapping.put("sys_recordupdatetime_c57d41f4" + getPropertySuffix(SystemDataType.DATETIME), "sys_recordupdatetime_c57d41f4");
        storageColumnIDPropertyIdMapping.put("_dorvitra_edit_detail_" + getPropertySuffix(SystemDataType.STRING), "_dorvitra_edit_detail_");
        storageColumnIDPropertyIdMapping.put("sys_dsid_c57d41f4" + getPropertySuffix(SystemDataType.STRING), "sys_dsid_c57d41f4");
        storageColumnIDPropertyIdMapping.put("sys_creationtime_c57d41f4" + getPropertySuffix(SystemDataType.DATETIME), "sys_creationtime_c57d41f4");
        storageColumnIDPropertyIdMapping.put("sys_opstarttime_c57d41f4" + getPropertySuffix(SystemDataType.DATETIME), "sys_opstarttime_c57d41f4");
        storageColumnIDPropertyIdMapping.put("sys_instanceid_c57d41f4" + getPropertySuffix(SystemDataType.STRING), "sys_instanceid_c57d41f4");
        storageColumnIDPropertyIdMapping.put("sys_opid_c57d41f4" + getPropertySuffix(SystemDataType.STRING), "sys_opid_c57d41f4");
        storageColumnIDPropertyIdMapping.put("sys_ds_active_data_id_c57d41f7", "sys_ds_active_data_id_c57d41f7");

    }

    /**
     * Duplicate ids keep the last property in the list. A null list leaves dstPropertyMap null,
     * which both of its readers treat as no property found.
     */
    private void initializeColumnWiseDSTPropertyMap() {

        if (null != dstProperties) {
            dstPropertyMap = new HashMap<String, DSTProperty>();
            for (DSTProperty property : dstProperties) {
                dstPropertyMap.put(property.getId(), property);
            }
        } else {
            return;
        }
    }

    private String getPropertySuffix(SystemDataType dataType) {
        String suffix = "";
        // In version 0, LINKEDDATA and RESOURCECONTENTSDESCRIPTOR share the STRING suffix "_s"; in
        // other versions they fall through to "_ls" and "_rs". A type with no branch gets an empty
        // suffix, so its column id equals its prefix.
        if ((SystemDataType.STRING == dataType) || (storageVersion == 0
                && (SystemDataType.LINKEDDATA == dataType || SystemDataType.RESOURCECONTENTSDESCRIPTOR == dataType))) {
            suffix = "_s";
        } else if (SystemDataType.INT == dataType) {
            suffix = "_i";
        } else if (SystemDataType.LONG == dataType) {
            suffix = "_l";
        } else if (SystemDataType.DOUBLE == dataType) {
            suffix = "_d";
        } else if (SystemDataType.BOOL == dataType) {
            suffix = "_b";
        } else if (SystemDataType.DATE == dataType) {
            suffix = "_da";
        } else if (SystemDataType.DATETIME == dataType) {
            suffix = "_dt";
        } else if (SystemDataType.TIME == dataType) {
            suffix = "_t";
        } else if (SystemDataType.LINKEDDATA == dataType) {
            suffix = "_ls";
        } else if (SystemDataType.RESOURCECONTENTSDESCRIPTOR == dataType) {
            suffix = "_rs";
        }

        return suffix;
    }

    @Override
    public boolean isToAddSpecificShardInformation() {
        return false;
    }

}
