/*
 * Describes where one dataset sits in index storage, and hides the mapping between dataset
 * property ids and storage column ids behind a column mapper. Every constructor chains to the
 * eight-argument one. That constructor stores the dataset id, the lowercased storage id, the
 * properties, the storage and persistence type and the version, then asks
 * StorageColumnMapperFactory for a mapper. For DATA storage with a property list, it also finds
 * the row id and prepares the mapping according to the update mode. Most later methods only
 * forward to that mapper; the doc-id methods also hand it activeDataId, which stays null until
 * setActiveDataId is called.
 */
package com.dorvitra.index.common;

import com.dorvitra.index.interfaces.ResultCallBackInterface;
import com.dorvitra.platformsdk.businesstypes.DSTComparer;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes how a dataset is laid out in index storage and maps dataset
 * properties to storage columns.
 */
public class StorageInformation {

    private String rowId = null;

    private String storageId = null;

    private String dsid = null;

    private List<DSTProperty> dstProperties = null;

    private String explorationId = null;

    /**
     * The defaults of storageType and persistType never survive construction, because every
     * constructor ends in the eight-argument one, which assigns both.
     */
    private StorageType storageType = StorageType.DATA;

    private PersistenceType persistType = PersistenceType.STORAGE;

    private int storageVersion = 0;

    public static final int LATEST_VERSION = 8;

    /**
     * True until setIsToInsertOtherDSInfo changes it; no constructor touches it.
     */
    private boolean isToInsertOtherDSInfo = true;

    private DataSetInsertOtherInfo dsInsertOtherInfo = null;

    /**
     * Assigned once, in the constructor, from the factory; every delegating method below
     * dereferences it.
     */
    private StorageColumnMapperInterface storageColumnMapper = null;

    /**
     * Starts as ACTIVE and changes only through setDsStatus.
     */
    private ResultCallBackInterface.StorageStatus dsStatus = ResultCallBackInterface.StorageStatus.ACTIVE;

    public enum StorageType {
        META,
        DATA
    }

    public enum PersistenceType {
        CACHE,
        STORAGE;

        /**
         * Null is rejected up front with IllegalArgumentException, whose message then ends in
         * "null". Other names are uppercased first, so "cache" gives CACHE, and a name matching no
         * constant still throws IllegalArgumentException from valueOf.
         */
        public static PersistenceType getEnum(String name) {
            if (name == null) {
                throw new IllegalArgumentException(new StringBuilder("Invalid PersistenceType enum given name : ").append(name).toString());
            }

            return PersistenceType.valueOf(name.toUpperCase());
        }
    }

    /**
     * Chooses which mapper call the constructor makes: REUSESTORAGE populates, NEWSTORAGE creates,
     * UPDATESTORAGE updates with the changed-property info, and NONE makes no call. The mode is
     * ignored for META storage or a null property list.
     */
    public enum StorageInformationUpdateMode {
        NEWSTORAGE, REUSESTORAGE, UPDATESTORAGE, NONE
    }

    /**
     * Stays null until setActiveDataId is called; getDocId and getElasticDocId pass it to the
     * mapper as it is.
     */
    private Long activeDataId;

    /**
     * Builds storage information for the given dataset.
     *
     * @param datasetId          - dataset id
     * @param storageId          - Storage id
     * @param pStorageUpdateMode - how the storage column mapping is prepared
     * @param typeOfStorage      - typeOfStorage
     * @param dstProperties      - properties that are being inserted / updated in given index
     * @param pStorageVersion    - pStorageVersion
     */
    public StorageInformation(String datasetId, String storageId, StorageInformationUpdateMode pStorageUpdateMode,
                              StorageType typeOfStorage, List<DSTProperty> dstProperties, int pStorageVersion,
                              Map<String, Set<DSTComparer.CompareResult>> updatedPropertiesInfo) {
        // Same as the eight-argument constructor, with persistence fixed to STORAGE.
        this(datasetId, storageId, pStorageUpdateMode, typeOfStorage, dstProperties, pStorageVersion, updatedPropertiesInfo, PersistenceType.STORAGE);
    }

    public StorageInformation(String datasetId, String storageId, StorageInformationUpdateMode pStorageUpdateMode,
                              StorageType typeOfStorage, List<DSTProperty> dstProperties, int pStorageVersion,
                              Map<String, Set<DSTComparer.CompareResult>> updatedPropertiesInfo, PersistenceType persistAt) {

        this.dsid = datasetId;
        this.storageType = typeOfStorage;
        this.dstProperties = dstProperties;
        this.storageVersion = pStorageVersion;
        this.persistType = persistAt;
        // The id is lowercased before it is kept, so "Sales_Idx" is stored as "sales_idx"; a null
        // id leaves the field null.
        this.setStorageId(storageId);

        // The mapper is requested before the row-id and mapping steps, which call it, and it is
        // requested even for META storage or a null property list.
        this.storageColumnMapper = StorageColumnMapperFactory.getStorageColumnMapper(this.storageVersion, this.dsid, typeOfStorage, dstProperties, persistAt);

        if ((StorageType.DATA == typeOfStorage) && (dstProperties != null)) {

            // The first property flagged as row id wins and the loop stops there; if no property
            // is flagged, rowId stays null.
            for (DSTProperty property : dstProperties) {

                if (property.getIsRowId()) {

                    this.rowId = property.getId();
                    break;

                }
            }

            // The modes are checked in this order; a null mode or NONE falls through and no
            // mapping call is made.
            if (pStorageUpdateMode == StorageInformationUpdateMode.REUSESTORAGE) {
                this.storageColumnMapper.populateStorageColumnMapping(this.dstProperties);
            } else if (pStorageUpdateMode == StorageInformationUpdateMode.NEWSTORAGE) {
                this.storageColumnMapper.createStorageColumnMapping(this.dstProperties);
            } else if (pStorageUpdateMode == StorageInformationUpdateMode.UPDATESTORAGE) {
                // updatedPropertiesInfo is null when the call came through the six-argument
                // constructor.
                this.storageColumnMapper.updateStorageColumnMapping(this.dstProperties, updatedPropertiesInfo);
            }
        }

    }

    public StorageInformation(String dsId, String storageId, StorageInformationUpdateMode pStorageUpdateMode,
                              StorageType typeOfStorage, List<DSTProperty> dstProperties, int pStorageVersion) {
        // Passes null for the changed-property info, which only UPDATESTORAGE uses.
        this(dsId, storageId, pStorageUpdateMode, typeOfStorage, dstProperties, pStorageVersion, null);
    }

    public StorageInformation(String dsId, String storageId, StorageType typeOfStorage, int pStorageVersion) {
        // With NONE and no properties, the constructor skips the row-id search and every mapping
        // call; only the mapper is obtained.
        this(dsId, storageId, StorageInformationUpdateMode.NONE, typeOfStorage, null, pStorageVersion);
    }

    /**
     * This method and the lookup, column-list and flag methods below forward their arguments to
     * the mapper with no logic of their own.
     */
    public String getDSTPropertyIdFromStorageColumnId(String storageColumnId) {
        return this.storageColumnMapper.getDSTPropertyIdFromStorageColumnId(storageColumnId);
    }

    public String tryGetStorageColumnId(String propertyId) {
        return this.storageColumnMapper.tryGetStorageColumnId(propertyId);
    }

    public String getStorageColumnId(String propertyId) {
        return this.storageColumnMapper.getStorageColumnId(propertyId);
    }

    public List<String> getAllStorageColumnIds(boolean isSystemColumnNeeded) {
        return this.storageColumnMapper.getAllStorageColumnIds(isSystemColumnNeeded);
    }

    public String getRowId() {
        return rowId;
    }

    /**
     * Overrides whatever the constructor found, without any check, so passing null clears the row
     * id.
     */
    public void setRowId(String businessPrimaryKey) {
        this.rowId = businessPrimaryKey;
    }

    public String getStorageId() {
        return storageId;
    }

    /**
     * Private, so the lowercased id is set only during construction.
     */
    private void setStorageId(String storageId) {
        if (storageId != null) {
            this.storageId = storageId.toLowerCase();
        }
    }

    public List<DSTProperty> getDstProperties() {
        return dstProperties;
    }

    public String getDsid() {
        return dsid;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public String getExplorationId() {
        return explorationId;
    }

    public void setExplorationId(String explorationId) {
        this.explorationId = explorationId;
    }

    public boolean isToInsertOtherDSInfo() {
        return isToInsertOtherDSInfo;
    }

    public void setIsToInsertOtherDSInfo(boolean isToInsertOtherDSInfo) {
        this.isToInsertOtherDSInfo = isToInsertOtherDSInfo;
    }

    public DataSetInsertOtherInfo getDsInsertOtherInfo() {
        return dsInsertOtherInfo;
    }

    public void setDsInsertOtherInfo(DataSetInsertOtherInfo dsInsertOtherInfo) {
        this.dsInsertOtherInfo = dsInsertOtherInfo;
    }

    public int getStorageVersion() {
        return storageVersion;
    }

    public ResultCallBackInterface.StorageStatus getDsStatus() {
        return dsStatus;
    }

    public void setDsStatus(ResultCallBackInterface.StorageStatus dsStatus) {
        this.dsStatus = dsStatus;
    }

    public boolean isToAddElasticDocId() {
        return this.storageColumnMapper.isToAddElasticDocId();
    }

    public boolean isColumnAllowedToInsert(String column) {
        return this.storageColumnMapper.isColumnAllowedToInsert(column);
    }

    /**
     * The mapper receives activeDataId, which is null unless setActiveDataId ran earlier, so call
     * order decides what the mapper is given here.
     */
    public String getDocId(String primaryKey) {
        return this.storageColumnMapper.getDocId(primaryKey, this.activeDataId);
    }

    /**
     * Passes the record, row id and transfer mode, along with the same activeDataId.
     */
    public String getElasticDocId(Map<String, Object> record, String rowId, ICLConstants.TransferDataSetMode mode) {
        return this.storageColumnMapper.getElasticDocId(record, rowId, mode, this.activeDataId);
    }

    /**
     * Unlike the doc-id methods, this one does not pass activeDataId to the mapper.
     */
    public String getSystemPrimaryKey(String originalKey, ICLConstants.TransferDataSetMode mode) {
        return this.storageColumnMapper.getSystemPrimaryKey(originalKey, mode);
    }

    public boolean isMapKeywordInPrimaryKey(String column) {
        return this.storageColumnMapper.isMapKeywordInPrimaryKey(column);
    }

    public boolean isAddPrimaryKeyColumnInES(String column) {
        return this.storageColumnMapper.isAddPrimaryKeyColumnInES(column);
    }

    public boolean isToAddSpecificShardInformation() {
        return this.storageColumnMapper.isToAddSpecificShardInformation();
    }

    public boolean isToUpdateGeoShapeSpecificData(String storageColumnId) {
        return this.storageColumnMapper.isToUpdateGeoShapeSpecificData(storageColumnId);
    }

    public boolean isToUpdateGeoPointSpecificData(String storageColumnId) {
        return this.storageColumnMapper.isToUpdateGeoPointSpecificData(storageColumnId);
    }

    public boolean isToIgnoreMalformedGeoShape() {
        return this.storageColumnMapper.isToIgnoreMalformedGeoShape();
    }

    public PersistenceType getPersistType() {
        return persistType;
    }

    public boolean isToUpdateDateTimeSpecificData(String storageColumnId) {
        return this.storageColumnMapper.isToUpdateDateTimeSpecificData(storageColumnId);
    }

    public boolean isMultivalue(String propertyId) {
        return this.storageColumnMapper.isMultivalue(propertyId);
    }

    public void setActiveDataId(Long activeDataId) {
        this.activeDataId = activeDataId;
    }

    public Long getActiveDataId() {
        return activeDataId;
    }
}
