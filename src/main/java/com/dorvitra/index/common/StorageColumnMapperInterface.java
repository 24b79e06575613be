/*
 * Contract for translating between DST property ids and storage column ids, and for the decisions
 * that depend on the storage version. These cover document id and primary key construction, which
 * columns may be inserted, whether keyword, geo or datetime handling is needed, and multivalue
 * checks. StorageColumnMapperFactory returns an implementation of it for a given storage version.
 */
package com.dorvitra.index.common;

import com.dorvitra.platformsdk.businesstypes.DSTComparer;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface StorageColumnMapperInterface {
	public String getDSTPropertyIdFromStorageColumnId(String storageColumnId);

	public String tryGetStorageColumnId(String dstPropertyId);

	public String getStorageColumnId(String dstPropertyId);

	public List<String> getAllStorageColumnIds(boolean includeSystemColumns);

	/**
	 * Takes compare results keyed by string alongside the new property list, whereas populate and
	 * create receive only the list.
	 */
	public void updateStorageColumnMapping(List<DSTProperty> dstProperties,
			Map<String, Set<DSTComparer.CompareResult>> mapCompareResult);

	public void populateStorageColumnMapping(List<DSTProperty> dstProperties);

	public void createStorageColumnMapping(List<DSTProperty> dstProperties);

	public int getStorageVersion();

	public boolean isToAddElasticDocId();

	public boolean isColumnAllowedToInsert(String columnName);

	public boolean isMapKeywordInPrimaryKey(String columnName);

	public boolean isAddPrimaryKeyColumnInES(String columnName);

	/**
	 * Builds an id from a record key and an active data id alone; getElasticDocId below also takes
	 * the whole record and the transfer mode.
	 */
	public String getDocId(String recordKey, Long activeDataId);

	/**
	 * Builds the document id for one record from its primary key, the transfer mode and the
	 * active data id.
	 */
	public String getElasticDocId(Map<String, Object> record, String primaryKey, ICLConstants.TransferDataSetMode mode,
			Long activeDataId);

	public String getSystemPrimaryKey(String originalKey, ICLConstants.TransferDataSetMode mode);

	public boolean isToAddSpecificShardInformation();

	public boolean isToUpdateGeoShapeSpecificData(String colName);

	public boolean isToUpdateGeoPointSpecificData(String colName);

	public boolean isToUpdateDateTimeSpecificData(String colName);

	public boolean isToIgnoreMalformedGeoShape();

	public boolean isMultivalue(String propertyId);
}
