/*
 * Assigns storage column names to dataset properties and keeps two maps in step, property id to
 * column name and column name to property id, so lookups work both ways. The constructor fills
 * both maps with fixed names for the system properties. The create, update or populate calls then
 * add the dataset's own properties, either by generating names from a per-type prefix plus a
 * numeric suffix or by loading names already stored on the properties. Execution history datasets
 * instead derive each name from the property id itself. Under cache persistence, lookups add or
 * strip a "mv_" prefix for multivalue columns, type checks read a column's type back from its name
 * prefix, and document ids are built from a record key, an optional active data id and the dataset
 * id.
 */
package com.dorvitra.index.common;

import com.dorvitra.platformsdk.businesstypes.DSTComparer;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The mapper holds state: the suffix counters and both maps belong to one instance, so numbering
 * continues across calls on the same object, and a new instance starts again from the system
 * columns alone.
 */
public class StorageColumnMapperV4 implements StorageColumnMapperInterface
{
	/**
	 * Starting value for every suffix counter and for the free-name scan. The counters are
	 * pre-incremented, so their first generated name ends in 1, while the scan tests suffix 0
	 * first.
	 */
	private static final int COLUMN_SUFFIX_INDEX_START = 0;
	/**
	 * Placed in front of the type prefix for user defined properties, so a user defined STRING
	 * column reads "c_s_1" where a business defined one reads "s_1".
	 */
	private static final String USER_DEFINED_COLUMN_PREFIX = "c_";
	/**
	 * Used only under cache persistence, for columns of multivalue properties. getStorageColumnId
	 * and tryGetStorageColumnId add it and getDSTPropertyIdFromStorageColumnId removes it, so the
	 * maps hold the name without it.
	 */
	private static final String MULTIVALUE_COLUMN_PREFIX = "mv_";
	
	/**
	 * Joins the record key and the dataset id in a document id, as in "k1#ds9".
	 */
	private static final String DS_ID_SEPERATOR_IN_DOC_ID = "#";
	private static final String GEOSHAPE_START_PREFIX = "gs"; 	//Prefix for storage columns of type geo_shape
	private static final String GEOPOINT_START_PREFIX = "gp";	//Prefix for storage columns of type geo_point
	private static final String DATETIME_START_PREFIX = "dt";	//Prefix reserved for type date_time
	private static final String DATE_START_PREFIX = "da";	//Prefix reserved for type date
	private static final String TIME_START_PREFIX = "t";	//Prefix reserved for type time
	/**
	 * The search prefixes include the trailing "_". That way a date column "da_1" does not match
	 * the datetime test "dt_", and a double column "d_1" matches neither.
	 */
	private static final String DATETIME_COLUMN_SEARCH_START_PREFIX = DATETIME_START_PREFIX + '_';	//For storage column name datetime
	private static final String TIME_COLUMN_SEARCH_START_PREFIX = TIME_START_PREFIX + '_';			//For storage column name time
	private static final String DATE_COLUMN_SEARCH_START_PREFIX = DATE_START_PREFIX + '_';			//For storage column name date
	
	/**
	 * Forms such as "c_dt_": a user defined column carries "c_" first, so each type test checks
	 * both the plain form and the "c_" form.
	 */
	private static final String DATETIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = USER_DEFINED_COLUMN_PREFIX + DATETIME_COLUMN_SEARCH_START_PREFIX;
	private static final String TIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = USER_DEFINED_COLUMN_PREFIX + TIME_COLUMN_SEARCH_START_PREFIX;
	private static final String DATE_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = USER_DEFINED_COLUMN_PREFIX + DATE_COLUMN_SEARCH_START_PREFIX;
	
	private static final String GEOSHAPE_COLUMN_SEARCH_START_PREFIX = GEOSHAPE_START_PREFIX + '_';	//For storage column name gs_
	private static final String GEOPOINT_COLUMN_SEARCH_START_PREFIX = GEOPOINT_START_PREFIX + '_';	//For storage column name gp_
	
	private static final String GEOSHAPE_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = USER_DEFINED_COLUMN_PREFIX + GEOSHAPE_COLUMN_SEARCH_START_PREFIX;//For storage column name c_gs_
	private static final String GEOPOINT_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = USER_DEFINED_COLUMN_PREFIX + GEOPOINT_COLUMN_SEARCH_START_PREFIX;//For storage column name c_gp_
	
	/**
	 * Dataset id, appended to system primary keys and document ids, and checked once in the
	 * constructor for the execution history prefix.
	 */
	private String dsid = null;
	/**
	 * Set once from the dataset id. In both the create and the update paths it decides whether new
	 * names come from property ids or from numeric suffixes.
	 */
	private boolean isExecutionHistoryDS = false;
	
	/**
	 * Any dataset id that starts with this text, such as "executionhistoryds_7", is treated as an
	 * execution history dataset.
	 */
	public static final String EXECUTION_HISTORY_PANEL_DSID_PREFIX = "executionhistoryds_";

	private Map<String, String> propertyIdStorageColumnIdMapping = null; //Map<PropertyId, StorageId>
	private Map<String, String> storageColumnIDPropertyIdMapping = null; //Map<StorageId, PropertyId>
	
	/**
	 * Shared by all instances and filled once by the static block below. Each of the twelve data
	 * types gets its own prefix, and "t" for TIME cannot be confused with "dt" because the tests
	 * compare from the first character.
	 */
	private static Map<SystemDataType, String> systemDataTypeStorageColumnPrefixMap = new EnumMap<SystemDataType, String>(SystemDataType.class);
	static
	{
		//Initialize the system data type, prefix to use in storage column's name
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.BOOL, "b");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.STRING, "s");
		
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.DATE, DATE_START_PREFIX);	//Prefix reserved for type date
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.DATETIME, DATETIME_START_PREFIX);	//Prefix reserved for type date_time
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.TIME, TIME_START_PREFIX);	//Prefix reserved for type time
		
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.DOUBLE, "d");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.INT, "i");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.LINKEDDATA, "ls");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.LONG, "l");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.RESOURCECONTENTSDESCRIPTOR, "rs");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.GEOSHAPE, GEOSHAPE_START_PREFIX);
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.GEOPOINT, GEOPOINT_START_PREFIX);
	}
	
	/**
	 * Only stored and reported: getStorageVersion returns it and the error messages of
	 * getStorageColumnId quote it.
	 */
	private int storageVersion;
	
	/**
	 * The list given to the constructor, used only to build dstPropertyMap, so lists passed to
	 * later calls do not change which properties count as known or multivalue.
	 */
	private List<DSTProperty> dstProperties;
	
	/**
	 * Only CACHE changes behaviour here, where it turns on the "mv_" handling in the three lookup
	 * methods.
	 */
	private StorageInformation.PersistenceType persistAt;
	
	// Stores {Property Id -> DSTProperty Object} Map
	private Map<String, DSTProperty> dstPropertyMap;
	
	//Property wise range suffix to use in storage column name
	private int  stringSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			linkdataSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			resourcecontentdescriptorSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			integerSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			longSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			boolSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			doubleSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			dateSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			datetimeSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			timeSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			geoShapeSuffixIndex  = COLUMN_SUFFIX_INDEX_START,
			geoPointSuffixIndex  = COLUMN_SUFFIX_INDEX_START;
	
	//user defined property wise range suffix to use in storage column name
	private int stringUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			linkdataUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			resourcecontentdescriptorUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			integerUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			longUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			boolUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			doubleUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			dateUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			datetimeUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			timeUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			geoShapeUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START,
			geoPointUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;

	/**
	 * Both maps and dstPropertyMap are built only for StorageType.DATA. For any other storage type
	 * the maps stay null, so getAllStorageColumnIds returns null, isMultivalue returns false, and
	 * the name lookups and the create, update and populate calls need the DATA type. The system
	 * names are installed before any property is named, so the update path's free-name scan
	 * already sees them as taken.
	 */
	public StorageColumnMapperV4(int storageVersion, String datasetId, StorageInformation.StorageType typeOfStorage, List<DSTProperty> dstProperties, StorageInformation.PersistenceType persistAt)
	{
		this.storageVersion = storageVersion;
		this.dsid = datasetId;
		
		// A null dataset id leaves the flag false, and so does an id that only contains the prefix
		// somewhere after its start.
		if (this.dsid != null && this.dsid.startsWith(EXECUTION_HISTORY_PANEL_DSID_PREFIX)) {
			this.isExecutionHistoryDS = true;
		}
		
		this.persistAt = persistAt;
		this.dstProperties = dstProperties;
		
		// The constant comes first in the comparison, so a null storage type simply skips the
		// block.
		if (StorageInformation.StorageType.DATA == typeOfStorage)
		{
			this.propertyIdStorageColumnIdMapping = new HashMap<String, String>();
			this.storageColumnIDPropertyIdMapping = new HashMap<String, String>();
			this.intializeSystemPropertiesStorageColumnMapping();
			this.initializeColumnWiseDSTPropertyMap();
		}
	}
	
	@Override
	public String getDSTPropertyIdFromStorageColumnId(String storageColumnId)
	{
		// Under cache persistence, any incoming name that starts with "mv_" is stripped before the
		// reverse lookup, without checking whether the property is multivalue: "mv_s_3" is looked
		// up as "s_3". An unknown name returns null.
		if (storageColumnId != null && StorageInformation.PersistenceType.CACHE == persistAt && storageColumnId.startsWith(MULTIVALUE_COLUMN_PREFIX)) {
			storageColumnId = storageColumnId.substring(MULTIVALUE_COLUMN_PREFIX.length());
		}
		return this.storageColumnIDPropertyIdMapping.get(storageColumnId);
	}
	
	@Override
	public String tryGetStorageColumnId(String propertyId)
	{
		// Unlike getStorageColumnId, a missing mapping does not throw: an unmapped property,
		// multivalue or not, comes back as null.
		String storageColumnId = this.propertyIdStorageColumnIdMapping.get(propertyId);

		// The prefix is added only to a name that was found, only under cache persistence, and
		// only when the constructor's list marks the property multivalue, so "s_3" becomes
		// "mv_s_3".
		if (storageColumnId != null && StorageInformation.PersistenceType.CACHE == persistAt && isMultivalue(propertyId)) {
			storageColumnId = MULTIVALUE_COLUMN_PREFIX + storageColumnId;
		}
		
		return storageColumnId;
	}

	@Override
	public String getStorageColumnId(String propertyId)
	{
		// A missing name throws here. The two messages tell two cases apart: a property the
		// constructor's list knows but that holds no name, such as one skipped as unsupported, and
		// a property id the list does not contain at all.
		String storageColumnId = this.propertyIdStorageColumnIdMapping.get(propertyId);
		
		if (storageColumnId == null)
		{
			if (dstPropertyMap != null && dstPropertyMap.get(propertyId) != null) {
				throw new IllegalArgumentException("Supported flag of the property is false, "
						+ "PropertyId: " + propertyId
						+ ", dsId: " + this.dsid
						+ ", StorageVersion " + storageVersion
						+ ", PersistType " + persistAt);
			} else {
				throw new IllegalArgumentException("Column with PropertyId: " + propertyId + " is not present in DSTProperties."
					+ " dsId: " + this.dsid
					+ ", StorageVersion " + storageVersion
					+ ", PersistType " + persistAt);
			}
		}
		
		// The same rule as in tryGetStorageColumnId: "mv_" is added only under cache persistence
		// and only for a multivalue property.
		if (StorageInformation.PersistenceType.CACHE == persistAt && isMultivalue(propertyId)) {
			storageColumnId = MULTIVALUE_COLUMN_PREFIX + storageColumnId;
		}
		
		return storageColumnId;
	}

	@Override
	public List<String> getAllStorageColumnIds(boolean isSystemColumnNeeded)
	{
		// Stays null, and is returned as null, when the maps were never built because the storage
		// type was not DATA.
		List<String> list = null;
		if (this.propertyIdStorageColumnIdMapping != null)
		{
			// A copy of the map values, so the removals below leave the mapping untouched. The
			// order follows the HashMap and is not fixed.
			list = new ArrayList<String>(this.propertyIdStorageColumnIdMapping.values());
			// Each system or marker column name is looked up and one occurrence of it is removed
			// from the copy. The argument is a String, so remove(Object) applies and not remove by
			// index. The "_dorvitra_id_" column is not in this set and stays in the list either
			// way.
			if (!isSystemColumnNeeded) {
				//this is for system column
				list.remove(this.propertyIdStorageColumnIdMapping.get("sys_dsid_c57d41f4"));
				list.remove(this.propertyIdStorageColumnIdMapping.get("sys_creationtime_c57d41f4"));
				list.remove(this.propertyIdStorageColumnIdMapping.get("sys_opstarttime_c57d41f4"));
				list.remove(this.propertyIdStorageColumnIdMapping.get("sys_instanceid_c57d41f4"));
				list.remove(this.propertyIdStorageColumnIdMapping.get("sys_opid_c57d41f4"));
				//this for internal marker columns
				list.remove(this.propertyIdStorageColumnIdMapping.get("_dorvitra_edit_"));
				list.remove(this.propertyIdStorageColumnIdMapping.get("sys_recordupdatetime_c57d41f4"));
				list.remove(this.propertyIdStorageColumnIdMapping.get("_dorvitra_edit_detail_"));
			}
			
			//the active data id column is never returned
			list.remove(this.propertyIdStorageColumnIdMapping.get("sys_ds_active_data_id_c57d41f7"));
		}

		return list;
	}

	@Override
	public void updateStorageColumnMapping(List<DSTProperty> dstProperties, Map<String, Set<DSTComparer.CompareResult>> updatedPropertiesInfo)
	{
		// The initial size is only a capacity hint. The list collects supported properties that
		// finish the first pass without a name.
		List<DSTProperty> propertiesNeedsToBeUpdated = new ArrayList<DSTProperty>(dstProperties.size());
		
		// First pass: reset the names that must change, then register every property that still
		// has a name. All registrations happen before any new name is made, so the later scan also
		// sees names held by properties further down the list and cannot hand one of them out
		// again.
		for (DSTProperty property : dstProperties)
		{
			this.validateAndResetStorageColumnId(property, updatedPropertiesInfo);
			
			// A null name and an empty name both count as unnamed.
			if (property.getStorageColumnId() == null || property.getStorageColumnId().isEmpty())
			{  
				//system defined properties has excecption for StorageColumnId. Need to add a look for column data type in case of new system defined properties
				if (property.getPropertyType() == DSTProperty.SupportedPropertyType.SYSTEMDEFINEDPROPERTY) {
					// A system property gets its fixed name from the forward map and never a
					// generated one.
					this.createSystemPropertyStorageColumnMapping(property);
				} else if (property.isSupported()) {
					propertiesNeedsToBeUpdated.add(property);
				} else {
					// An unsupported property without a name is cleared and left out of both maps.
					property.setStorageColumnId(null);
				}
			} else {
				//add the storage column id to global mapping
				this.propertyIdStorageColumnIdMapping.put(property.getId(), property.getStorageColumnId());
				this.storageColumnIDPropertyIdMapping.put(property.getStorageColumnId(), property.getId());
			}
		}
		
		// Second pass, run once every existing name is known. History datasets derive names from
		// property ids, and the others scan for the first free numeric suffix.
		if (isExecutionHistoryDS) {
			this.updateStorageColumnMappingForHistoryDS(propertiesNeedsToBeUpdated);
		} else {
			this.updateStorageColumnMappingForOtherDS(propertiesNeedsToBeUpdated);
		}
	}
	
	/**
	 * Names each property with the first free suffix for its prefix, found by scanning the reverse
	 * map. The counters used by createStorageColumnMapping are neither read nor advanced on this
	 * path.
	 */
	private void updateStorageColumnMappingForOtherDS(List<DSTProperty> propertiesNeedsToBeUpdated) {
		for (DSTProperty property : propertiesNeedsToBeUpdated)
		{
			if (property.getPropertyType() == DSTProperty.SupportedPropertyType.USERDEFINEDPROPERTY) {
				//user defined property
				this.identifyAndCreateUserDefinedPropertyStorageColumMapping(property);
			} else {
				//business defined
				this.identifyAndCreateBusinessDefinedPropertyStorageColumMapping(property);
			}
		}
	}
	
	/**
	 * Uses the same naming as the create path for history datasets, so a name depends only on the
	 * property id and data type.
	 */
	private void updateStorageColumnMappingForHistoryDS(List<DSTProperty> propertiesNeedsToBeUpdated) {
		for (DSTProperty property : propertiesNeedsToBeUpdated) {
			this.createPropertyStorageColumnMappingForHistoryDS(property);
		}
	}
	
	/**
	 * updatedPropertiesInfo must not be null. A NEW_PROP_ADDED or PROP_DATATYPE_CHANGE result
	 * clears the name, so the second pass generates one with the prefix of the current data type.
	 * A property absent from the map, or with only other results, keeps its stored name.
	 */
	private void validateAndResetStorageColumnId(DSTProperty property, Map<String, Set<DSTComparer.CompareResult>> updatedPropertiesInfo)
	{
		Set<DSTComparer.CompareResult> updatedStates = updatedPropertiesInfo.get(property.getId());

		//check old property state
		if (updatedStates != null &&
			(updatedStates.contains(DSTComparer.CompareResult.NEW_PROP_ADDED) ||
			updatedStates.contains(DSTComparer.CompareResult.PROP_DATATYPE_CHANGE)))
		{
			//reset the storage column id
			property.setStorageColumnId(null);
		}
	}

	@Override
	public void populateStorageColumnMapping(List<DSTProperty> dstProperties)
	{
		// Loads names already stored on the properties and generates none. Unsupported non-system
		// properties are skipped and, unlike in the create and update paths, keep whatever name
		// they carry.
		for (DSTProperty property : dstProperties)
		{
			if (property.getPropertyType() == DSTProperty.SupportedPropertyType.SYSTEMDEFINEDPROPERTY)
			{
				this.createSystemPropertyStorageColumnMapping(property);
			}
			else if (property.isSupported())
			{
				// The stored name is taken as is, without checks, and replaces any earlier forward
				// entry for the same property id.
				this.propertyIdStorageColumnIdMapping.put(property.getId(), property.getStorageColumnId());
				this.storageColumnIDPropertyIdMapping.put(property.getStorageColumnId(), property.getId());
			}
		}
	}

	@Override
	public void createStorageColumnMapping(List<DSTProperty> dstProperties) {
		// Names every property in the list afresh. The branch depends only on the dataset id given
		// to the constructor.
		if (isExecutionHistoryDS) {
			this.createStorageColumnMappingForHistoryDS(dstProperties);
		} else {
			this.createStorageColumnMappingForOtherDS(dstProperties);
		}
	}
	
	private void createStorageColumnMappingForHistoryDS(List<DSTProperty> dstProperties) {
		for (DSTProperty property : dstProperties) {
			//Create property-storage column mapping for System defined property and execution history Data set
			if (property.getPropertyType() == DSTProperty.SupportedPropertyType.SYSTEMDEFINEDPROPERTY) {
				this.createSystemPropertyStorageColumnMapping(property);
			} else if (property.isSupported()) {
				// A supported non-system property gets a name derived from its id, while an
				// unsupported one is cleared.
				this.createPropertyStorageColumnMappingForHistoryDS(property);
			} else {
				property.setStorageColumnId(null);
			}
		}
	}
	
	private void createPropertyStorageColumnMappingForHistoryDS(DSTProperty property) {
		// Example: id "Order.Total" of type DOUBLE is lowercased to "order.total", each "."
		// becomes "__", and the name is "d_order__total". replaceAll takes a regular expression,
		// hence the escaped dot. Ids that differ only in letter case give the same name.
		String propertyId = property.getId().toLowerCase();
		String storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(property.getDataType()), propertyId.replaceAll("\\.", "__"));
		property.setStorageColumnId(storageColumnID);
		// Both maps key on the original id, not the lowercased one used to build the name.
		this.propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
		this.storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
	}
	
	private void createStorageColumnMappingForOtherDS(List<DSTProperty> dstProperties)
	{
		for (DSTProperty property : dstProperties)
		{
			//Create property-storage column mapping for System defined / user defined /business defined type properties
			if (property.getPropertyType() == DSTProperty.SupportedPropertyType.SYSTEMDEFINEDPROPERTY)
			{
				this.createSystemPropertyStorageColumnMapping(property);
			}
			else if (property.isSupported())
			{
				// Business and user defined properties draw from separate counter sets, so the
				// first STRING of each kind gets "s_1" and "c_s_1".
				if (property.getPropertyType() == DSTProperty.SupportedPropertyType.USERDEFINEDPROPERTY)
				{
					//then it's user defined property
					this.createUserDefinedPropertyStorageColumMapping(property);
				}
				else
				{
					this.createBusinessDefinedPropertyStorageColumMapping(property);
				}
			}
			else
			{
				property.setStorageColumnId(null);
			}
		}
	}

	@Override
	public int getStorageVersion()
	{
		return this.storageVersion;
	}

	/**
	 * A fixed answer for this mapper. It depends on no column or state, and the same holds for
	 * isToAddSpecificShardInformation and isToIgnoreMalformedGeoShape below.
	 */
	@Override
	public boolean isToAddElasticDocId()
	{
		return false;
	}

	/**
	 * Accepts every column because the argument is not read, and the two primary key checks below
	 * answer true in the same way.
	 */
	@Override
	public boolean isColumnAllowedToInsert(String column)
	{
		return true;
	}

	@Override
	public boolean isMapKeywordInPrimaryKey(String column)
	{
		return true;
	}

	@Override
	public boolean isAddPrimaryKeyColumnInES(String column)
	{
		return true;
	}

	@Override
	public String getDocId(String primaryKey, Long activeDataId) {
		// Example: key "k1", active data id 5 and dataset "ds9" give "k1__5#ds9". Without an
		// active id the result is "k1#ds9".
		String docId = primaryKey;
		
		if (activeDataId != null) {
			docId = docId + "__" + activeDataId;
		}
		
		docId = String.join(DS_ID_SEPERATOR_IN_DOC_ID, docId, this.dsid);
		
		//check whether generated doc id is more than allowed size or not
		byte[] sourceDocId = docId.getBytes();
		// Length is counted in bytes of the platform default charset, not in characters, so
		// multi-byte characters count more than once. An id longer than Utility.MAX_DOC_ID_LENGTH
		// is replaced by Utility's convertToSHAString of those bytes.
		if (sourceDocId.length > Utility.MAX_DOC_ID_LENGTH) {
			docId = Utility.getInstance().convertToSHAString(sourceDocId);
			// If that conversion yields null, the fallback drops the active data id and becomes
			// "key#dsid", and its length is not checked again.
			if (docId == null) {
				docId = String.join(DS_ID_SEPERATOR_IN_DOC_ID, primaryKey, this.dsid);
			}
		}
		return  docId;
	}

	@Override
	public String getElasticDocId(Map<String, Object> record, String rowId, ICLConstants.TransferDataSetMode mode, Long activeDataId) {
		String primaryKeyValue = null;

		// A record that already has "_dorvitra_id_" keeps it. Otherwise the id is built from the
		// rowId value and written back into the record, so the record is changed here. A missing
		// rowId value throws a NullPointerException.
		if (record.containsKey("_dorvitra_id_")) {
			// A stored "_dorvitra_id_" is used directly as the key without passing through
			// getSystemPrimaryKey, so the dataset id is not appended a second time.
			primaryKeyValue = getDocId(record.get("_dorvitra_id_").toString(), activeDataId); 
		} else {
			// Example with row value "42", a mode other than APPENDALL, dataset "ds9" and no
			// active id: the system key is "42ds9", that value is stored in the record, and the
			// doc id returned is "42ds9#ds9". Under APPENDALL the row value is still read, and it
			// must not be null, but a random key replaces it.
			primaryKeyValue = record.get(rowId).toString();
			primaryKeyValue = getSystemPrimaryKey(primaryKeyValue, mode);
			record.put("_dorvitra_id_", primaryKeyValue);
			primaryKeyValue = getDocId(primaryKeyValue, activeDataId); 
		}
		return primaryKeyValue;
	}

	/*
	 * Append all mode gets a random key, other modes combine the original key with the dataset id
	 */
	@Override
	public String getSystemPrimaryKey(String originalKey, ICLConstants.TransferDataSetMode mode) {
		// Example: key "42" with dataset "ds9" becomes "42ds9", joined with no separator. Under
		// APPENDALL the original key is ignored and each call returns a different value.
		if (mode == ICLConstants.TransferDataSetMode.APPENDALL) {
			return UUID.randomUUID() + "_instid_";
		} else {
			return originalKey + dsid;
		}
	}
	
	@Override
	public boolean isToAddSpecificShardInformation() {
		return false;
	}

	@Override
	public boolean isToUpdateGeoShapeSpecificData(String storageColumnId) {
		// A null name is not geo. Both the plain "gs_" form and the user defined "c_gs_" form
		// count. The "mv_" prefix is not stripped here, so the test runs on the name exactly as
		// given.
		boolean isUpdateRequired = false;
		//Geoshape start prefix is reserved for storage column
		if (storageColumnId != null && (storageColumnId.startsWith(GEOSHAPE_COLUMN_SEARCH_START_PREFIX)
				|| storageColumnId.startsWith(GEOSHAPE_USER_DEFINED_COLUMN_SEARCH_START_PREFIX))) {
			isUpdateRequired = true;
		}
		
		return isUpdateRequired;
	}

	@Override
	public boolean isToUpdateGeoPointSpecificData(String storageColumnId) {
		// Works like the geo shape test but with "gp_" and "c_gp_", so "gp_2" and "c_gp_1" match
		// and "gs_1" does not.
		boolean isUpdateRequired = false;
		//gp_ prefix is reserved for storage columns of type geo_point
		if (storageColumnId != null && (storageColumnId.startsWith(GEOPOINT_COLUMN_SEARCH_START_PREFIX)
				|| storageColumnId.startsWith(GEOPOINT_USER_DEFINED_COLUMN_SEARCH_START_PREFIX))) {
			isUpdateRequired = true;
		}
		return isUpdateRequired;
	}

	@Override
	public boolean isToIgnoreMalformedGeoShape() {
		return false;
	}

	@Override
	public boolean isMultivalue(String propertyId) {
		// Reads the flag only from the constructor's property list. It returns false when that
		// list was null, when the storage type was not DATA, or when the id is not in the list,
		// which includes properties added after construction.
		boolean isMultivalue = false;
		if (dstPropertyMap != null && dstPropertyMap.get(propertyId) != null) {
			isMultivalue = dstPropertyMap.get(propertyId).getisMultiValue();
		}
		return isMultivalue;
	}
	
	@Override
	public boolean isToUpdateDateTimeSpecificData(String storageColumnId) {
		// True when the name passes any of the three prefix tests below. For example, "c_da_2" is
		// a date column and "s_1" passes none.
		boolean isUpdateRequired = false;
		//Time and Date prefix is reserved for time and date related column names
		if (storageColumnId != null && (this.isDateTimeSpecificData(storageColumnId) || this.isTimeSpecificData(storageColumnId) ||
				this.isDateSpecificData(storageColumnId))) {
			isUpdateRequired = true;
		}
		return isUpdateRequired;
	}
	
	/*
	 * Uses the storage column name prefix to identify the storage column is of data type DateTime
	 */
	public boolean isDateTimeSpecificData(String storageColumnId) {
		boolean isUpdateRequired = false;
		//Time and Date prefix is reserved for time and date related column names
		if (storageColumnId != null && (storageColumnId.startsWith(DATETIME_COLUMN_SEARCH_START_PREFIX) 
				|| storageColumnId.startsWith(DATETIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX))) {
			isUpdateRequired = true;
		}
		return isUpdateRequired;
	}

	/*
	 * Uses the storage column name prefix to identify the storage column is of data type Time
	 */
	public boolean isTimeSpecificData(String storageColumnId) {
		// Only the first two characters matter, so "t_1" and "c_t_1" match, while "dt_1" does not
		// because it starts with "d".
		boolean isUpdateRequired = false;
		//Time and Date prefix is reserved for time and date related column names
		if (storageColumnId != null && (storageColumnId.startsWith(TIME_COLUMN_SEARCH_START_PREFIX)  
				|| storageColumnId.startsWith(TIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX))) {
			isUpdateRequired = true;
		}
		return isUpdateRequired;
	}
	
	/*
	 * Uses the storage column name prefix to identify the storage column is of data type Date
	 */
	public boolean isDateSpecificData(String storageColumnId) {
		// "da_" differs from "dt_" in its second character, so date and datetime names never match
		// each other's test.
		boolean isUpdateRequired = false;
		//Time and Date prefix is reserved for time and date related column names
		if (storageColumnId != null && (storageColumnId.startsWith(DATE_COLUMN_SEARCH_START_PREFIX) 
				|| storageColumnId.startsWith(DATE_USER_DEFINED_COLUMN_SEARCH_START_PREFIX))) {
			isUpdateRequired = true;
		}
		return isUpdateRequired;
	}

	/**
	 * Each system column name is the type prefix, "_" and the property id. For example
	 * "_dorvitra_id_" gives "s__dorvitra_id_" and "sys_creationtime_c57d41f4" gives
	 * "dt_sys_creationtime_c57d41f4". These names cannot clash with numeric suffixes.
	 */
	private void intializeSystemPropertiesStorageColumnMapping()
	{
		//dorvitra_id
		this.propertyIdStorageColumnIdMapping.put("_dorvitra_id_", this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "_dorvitra_id_"));
		// Each pair writes the same generated name into the forward and the reverse map, computing
		// it twice. The two maps must agree so that lookups in both directions return the same
		// pairing.
		this.storageColumnIDPropertyIdMapping.put(this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "_dorvitra_id_"), "_dorvitra_id_");
		
		//edit stamp
		this.propertyIdStorageColumnIdMapping.put("_dorvitra_edit_", this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "_dorvitra_edit_"));
		this.storageColumnIDPropertyIdMapping.put(this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "_dorvitra_edit_"), "_dorvitra_edit_");
		
		//Record update time
		this.propertyIdStorageColumnIdMapping.put("sys_recordupdatetime_c57d41f4", this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME), "sys_recordupdatetime_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME), "sys_recordupdatetime_c57d41f4"), "sys_recordupdatetime_c57d41f4");
		
		//edit details
		this.propertyIdStorageColumnIdMapping.put("_dorvitra_edit_detail_", this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "_dorvitra_edit_detail_"));
		this.storageColumnIDPropertyIdMapping.put(this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "_dorvitra_edit_detail_"), "_dorvitra_edit_detail_");
		
		//dsid
		this.propertyIdStorageColumnIdMapping.put("sys_dsid_c57d41f4", this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_dsid_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_dsid_c57d41f4"), "sys_dsid_c57d41f4");
		
		//creationtime
		this.propertyIdStorageColumnIdMapping.put("sys_creationtime_c57d41f4", this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME), "sys_creationtime_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME), "sys_creationtime_c57d41f4"), "sys_creationtime_c57d41f4");
		
		//operation starttime
		this.propertyIdStorageColumnIdMapping.put("sys_opstarttime_c57d41f4", this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME), "sys_opstarttime_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME), "sys_opstarttime_c57d41f4"), "sys_opstarttime_c57d41f4");

		//instance id
		this.propertyIdStorageColumnIdMapping.put("sys_instanceid_c57d41f4", this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_instanceid_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_instanceid_c57d41f4"), "sys_instanceid_c57d41f4");

		//operation id
		this.propertyIdStorageColumnIdMapping.put("sys_opid_c57d41f4", this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_opid_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING), "sys_opid_c57d41f4"), "sys_opid_c57d41f4");
		
		//kds active data id
		this.propertyIdStorageColumnIdMapping.put("sys_ds_active_data_id_c57d41f7", "sys_ds_active_data_id_c57d41f7");
		this.storageColumnIDPropertyIdMapping.put("sys_ds_active_data_id_c57d41f7", "sys_ds_active_data_id_c57d41f7");
	}
	
	/**
	 * Built once from the constructor's list. If an id appears twice, the later property wins, and
	 * a null list leaves the map null.
	 */
	private void initializeColumnWiseDSTPropertyMap() {
		// Initialize column wise dstPropertyMap
		if (dstProperties != null) {
			dstPropertyMap = new HashMap<String, DSTProperty>();
			for (DSTProperty property : dstProperties) {
				dstPropertyMap.put(property.getId(), property);
			}
		}
	}
	
	/**
	 * Scans suffixes 0, 1, 2 and so on until "c_<type>_<n>" is missing from the reverse map. With
	 * "c_s_0" and "c_s_1" taken, a new user defined STRING gets "c_s_2". A gap, such as a free
	 * "c_s_0", is filled first.
	 */
	private void identifyAndCreateUserDefinedPropertyStorageColumMapping(DSTProperty property) {
		String storageColumnPrefix = USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(property.getDataType());
		int columnSuffixIndex = COLUMN_SUFFIX_INDEX_START;
		String eligibleStorageColumnId;
		
		while(true) {
			eligibleStorageColumnId = this.generateStorageColumnId(storageColumnPrefix, String.valueOf(columnSuffixIndex));
			if (this.storageColumnIDPropertyIdMapping.containsKey(eligibleStorageColumnId)) {
				columnSuffixIndex++;
			} else {
				break; //break while loop
			}
		}
		
		// Rebuilt from the final suffix, so it equals the last name tested in the loop.
		String storageColumnId = this.generateStorageColumnId(storageColumnPrefix, String.valueOf(columnSuffixIndex));
		property.setStorageColumnId(storageColumnId);
		
		this.propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnId);
		this.storageColumnIDPropertyIdMapping.put(storageColumnId, property.getId());
	}
	
	/**
	 * The same scan without "c_": if only "s_1" is taken, a new STRING gets "s_0".
	 */
	private void identifyAndCreateBusinessDefinedPropertyStorageColumMapping(DSTProperty property) {
		String storageColumnPrefix = systemDataTypeStorageColumnPrefixMap.get(property.getDataType());
		int columnSuffixIndex = COLUMN_SUFFIX_INDEX_START;
		String eligibleStorageColumnId;
		
		while(true) {
			eligibleStorageColumnId = this.generateStorageColumnId(storageColumnPrefix, String.valueOf(columnSuffixIndex));
			if (this.storageColumnIDPropertyIdMapping.containsKey(eligibleStorageColumnId)) {
				columnSuffixIndex++;
			} else {
				break; //break while loop
			}
		}
		
		String storageColumnId = this.generateStorageColumnId(storageColumnPrefix, String.valueOf(columnSuffixIndex));
		property.setStorageColumnId(storageColumnId);
		
		this.propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnId);
		this.storageColumnIDPropertyIdMapping.put(storageColumnId, property.getId());
	}
	
	/**
	 * Copies the name the forward map already holds for this id. An id the map does not hold gets
	 * null, and neither map changes.
	 */
	private void createSystemPropertyStorageColumnMapping(DSTProperty systemProperty)
	{
		String storageColumnID = this.propertyIdStorageColumnIdMapping.get(systemProperty.getId());
		systemProperty.setStorageColumnId(storageColumnID);
	}
	
	private void createBusinessDefinedPropertyStorageColumMapping(DSTProperty property)
	{
		// Pre-increments the counter for the property's data type, so the first STRING becomes
		// "s_1", the second "s_2", and the first INT "i_1". The counters are kept per data type
		// and per instance.
		String storageColumnID = null;
		
		//it's basically same for time, date and datetime
		SystemDataType dataType = property.getDataType();
		
		//since it's new property create Storage Column Id from beginning
		if (SystemDataType.STRING == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.stringSuffixIndex));
		}
		else if (SystemDataType.LINKEDDATA == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.linkdataSuffixIndex));
		}
		else if (SystemDataType.RESOURCECONTENTSDESCRIPTOR == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.resourcecontentdescriptorSuffixIndex));
		}
		else if (SystemDataType.INT == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.integerSuffixIndex));
		}
		else if (SystemDataType.LONG == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.longSuffixIndex));
		}
		else if (SystemDataType.DOUBLE == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.doubleSuffixIndex));
		}
		else if (SystemDataType.BOOL == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.boolSuffixIndex));
		}
		else if (SystemDataType.DATE == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.dateSuffixIndex));
		}
		else if (SystemDataType.DATETIME == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.datetimeSuffixIndex));
		}
		else if (SystemDataType.TIME == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.timeSuffixIndex));
		}
		else if (SystemDataType.GEOSHAPE == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.geoShapeSuffixIndex));
		}
		else if (SystemDataType.GEOPOINT == dataType)
		{
			storageColumnID = this.generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.geoPointSuffixIndex));
		}
		
		// A data type outside the twelve branches leaves the name null, and null is still set on
		// the property and put into both maps.
		property.setStorageColumnId(storageColumnID);
		
		this.propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
		this.storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
	}
	
	private void createUserDefinedPropertyStorageColumMapping(DSTProperty property)
	{
		// Mirrors the business method with "c_" added in front and with its own counters, so the
		// first user defined DATE becomes "c_da_1".
		String storageColumnID = null;
		
		//it's basically same for time, date and datetime
		SystemDataType dataType = property.getDataType();
		
		//since it's new property create Storage Column Id from beginning
		if (SystemDataType.STRING == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.stringUserDefinedSuffixIndex));
		}
		else if (SystemDataType.LINKEDDATA == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.linkdataUserDefinedSuffixIndex));
		}
		else if (SystemDataType.RESOURCECONTENTSDESCRIPTOR == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.resourcecontentdescriptorUserDefinedSuffixIndex));
		}
		else if (SystemDataType.INT == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.integerUserDefinedSuffixIndex));
		}
		else if (SystemDataType.LONG == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.longUserDefinedSuffixIndex));
		}
		else if (SystemDataType.DOUBLE == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.doubleUserDefinedSuffixIndex));
		}
		else if (SystemDataType.BOOL == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.boolUserDefinedSuffixIndex));
		}
		else if (SystemDataType.DATE == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.dateUserDefinedSuffixIndex));
		}
		else if (SystemDataType.DATETIME == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.datetimeUserDefinedSuffixIndex));
		}
		else if (SystemDataType.TIME == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.timeUserDefinedSuffixIndex));
		}
		else if (SystemDataType.GEOSHAPE == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.geoShapeUserDefinedSuffixIndex));
		}
		else if (SystemDataType.GEOPOINT == dataType)
		{
			storageColumnID = this.generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++this.geoPointUserDefinedSuffixIndex));
		}
		
		
		property.setStorageColumnId(storageColumnID);
		
		this.propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
		this.storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
	}
	
	/**
	 * Joins prefix and suffix with a single "_": ("s", "3") gives "s_3" and ("c_dt", "1") gives
	 * "c_dt_1". A null prefix turns into the text "null" through string concatenation.
	 */
	private String generateStorageColumnId(String dataTypePrefixToAdd, String indexSuffixToAdd)
	{
		return dataTypePrefixToAdd + "_" + indexSuffixToAdd;
	}
}
