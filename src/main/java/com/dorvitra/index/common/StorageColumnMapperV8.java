/*
 * Assigns each dataset property a storage column id whose prefix encodes its data type, whether it
 * is user-defined and whether it is multivalued, and keeps a two-way map between property ids and
 * column ids. The maps exist only for DATA storage, and the constructor seeds them with fixed
 * system columns. After that, createStorageColumnMapping allocates numbered ids from per-kind
 * counters, populateStorageColumnMapping reloads persisted ids, and updateStorageColumnMapping
 * keeps surviving ids and gives new properties the lowest free suffix. Datasets whose id starts
 * with the execution history prefix name columns after the lowercased property id instead. The
 * class also builds document ids from primary key, active data id and dataset id, and classifies
 * column ids as date, time or geo by prefix.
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
 * This class implements the StorageColumnMapperInterface interface.
 */

public class StorageColumnMapperV8 implements StorageColumnMapperInterface {


	/**
	 * Starting value for every suffix counter and for the free-suffix scan. The counters are
	 * pre-incremented before use, so the first column they produce for a kind ends in 1 (for
	 * example s_1). The scan in the identify methods tries 0 first and can hand out s_0.
	 */
	private static final int COLUMN_SUFFIX_INDEX_START = 0;
	/**
	 * Marks user-defined property columns. When a column is also multivalued this segment comes
	 * after the multivalue prefix, so a user-defined multivalued string column reads mv_c_s_1.
	 */
	private static final String USER_DEFINED_COLUMN_PREFIX = "c_";
	private static final String MULTIVALUE_COLUMN_PREFIX = "mv_";
	/**
	 * Joins the key part and the dataset id in getDocId, as in k1#ds9.
	 */
	private static final String DS_ID_SEPERATOR_IN_DOC_ID = "#";
	/**
	 * These type letters must stay equal to the matching entries in
	 * systemDataTypeStorageColumnPrefixMap. The search prefixes below are built from them and are
	 * matched against ids built from that map.
	 */
	private static final String GEOSHAPE_START_PREFIX = "gs";
	private static final String GEOPOINT_START_PREFIX = "gp";
	private static final String DATETIME_START_PREFIX = "dt";
	private static final String DATE_START_PREFIX = "da";
	private static final String TIME_START_PREFIX = "t";

	/**
	 * Each search prefix ends in an underscore so it matches only the whole type segment. For
	 * example, dt_ matches dt_3 and dt_sys_creationtime_c57d41f4 but not d_3, and da_ does not
	 * match d_3 either.
	 */
	private static final String DATETIME_COLUMN_SEARCH_START_PREFIX = DATETIME_START_PREFIX + "_";
	private static final String TIME_COLUMN_SEARCH_START_PREFIX = TIME_START_PREFIX + "_";
	private static final String DATE_COLUMN_SEARCH_START_PREFIX = DATE_START_PREFIX + "_";

	/**
	 * Forms for user-defined columns, for example c_dt_2.
	 */
	private static final String DATETIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = USER_DEFINED_COLUMN_PREFIX + DATETIME_START_PREFIX + "_";
	private static final String TIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = USER_DEFINED_COLUMN_PREFIX + TIME_START_PREFIX + "_";
	private static final String DATE_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = USER_DEFINED_COLUMN_PREFIX + DATE_START_PREFIX + "_";

	/**
	 * Forms for business multivalued columns, for example mv_dt_1.
	 */
	private static final String DATETIME_MULTIVALUE_COLUMN_SEARCH_START_PREFIX = MULTIVALUE_COLUMN_PREFIX + DATETIME_START_PREFIX + "_";
	private static final String TIME_MULTIVALUE_COLUMN_SEARCH_START_PREFIX = MULTIVALUE_COLUMN_PREFIX + TIME_START_PREFIX + "_";
	private static final String DATE_MULTIVALUE_COLUMN_SEARCH_START_PREFIX = MULTIVALUE_COLUMN_PREFIX + DATE_START_PREFIX + "_";

	/**
	 * Multivalue comes first and user-defined second, the same order the allocation methods use,
	 * giving ids such as mv_c_dt_1.
	 */
	private static final String DATETIME_USER_DEFINED_MULTIVALUE_COLUMN_SEARCH_START_PREFIX = MULTIVALUE_COLUMN_PREFIX + USER_DEFINED_COLUMN_PREFIX +
			DATETIME_START_PREFIX + "_";
	private static final String TIME_USER_DEFINED_MULTIVALUE_COLUMN_SEARCH_START_PREFIX = MULTIVALUE_COLUMN_PREFIX + USER_DEFINED_COLUMN_PREFIX +
			TIME_START_PREFIX + "_";
	private static final String DATE_USER_DEFINED_MULTIVALUE_COLUMN_SEARCH_START_PREFIX = MULTIVALUE_COLUMN_PREFIX + USER_DEFINED_COLUMN_PREFIX +
			DATE_START_PREFIX + "_";

	/**
	 * Geo search prefixes follow the same four forms and are read by
	 * isToUpdateGeoShapeSpecificData and isToUpdateGeoPointSpecificData.
	 */
	private static final String GEOSHAPE_COLUMN_SEARCH_START_PREFIX = GEOSHAPE_START_PREFIX + "_";
	private static final String GEOPOINT_COLUMN_SEARCH_START_PREFIX = GEOPOINT_START_PREFIX + "_";

	private static final String GEOSHAPE_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = USER_DEFINED_COLUMN_PREFIX + GEOSHAPE_START_PREFIX + "_";
	private static final String GEOPOINT_USER_DEFINED_COLUMN_SEARCH_START_PREFIX = USER_DEFINED_COLUMN_PREFIX + GEOPOINT_START_PREFIX + "_";
	private static final String GEOSHAPE_MULTIVALUE_COLUMN_SEARCH_START_PREFIX = MULTIVALUE_COLUMN_PREFIX + GEOSHAPE_START_PREFIX + "_";
	private static final String GEOPOINT_MULTIVALUE_COLUMN_SEARCH_START_PREFIX = MULTIVALUE_COLUMN_PREFIX + GEOPOINT_START_PREFIX + "_";
	private static final String GEOSHAPE_USER_DEFINED_MULTIVALUE_COLUMN_SEARCH_START_PREFIX = MULTIVALUE_COLUMN_PREFIX + USER_DEFINED_COLUMN_PREFIX
			+ GEOSHAPE_START_PREFIX + "_";
	private static final String GEOPOINT_USER_DEFINED_MULTIVALUE_COLUMN_SEARCH_START_PREFIX = MULTIVALUE_COLUMN_PREFIX + USER_DEFINED_COLUMN_PREFIX
			+ GEOPOINT_START_PREFIX + "_";


	/**
	 * Dataset id. It appears in document ids, system primary keys and error messages, and the
	 * constructor checks it once for the execution history prefix.
	 */
	private String dsid;
	/**
	 * Set once in the constructor and never changed. It routes createStorageColumnMapping and
	 * updateStorageColumnMapping to the name-based history scheme.
	 */
	private boolean isExecutionHistoryDS = false;
	/**
	 * Matched with a plain startsWith, so any dataset id beginning with it, such as
	 * executionhistoryds_42, takes the history naming scheme.
	 */
	public static final String EXECUTION_HISTORY_PANEL_DSID_PREFIX = "executionhistoryds_";

	/**
	 * Maps property id to column id; the next field holds the inverse. Every method that adds an
	 * entry writes both maps together, so lookups in either direction agree. Both stay null unless
	 * the storage type is DATA, so any method that reads them assumes DATA storage.
	 */
	private Map<String, String> propertyIdStorageColumnIdMapping = null;
	private Map<String, String> storageColumnIDPropertyIdMapping = null;
	/**
	 * Shared by all instances, filled once by the static block and only read afterwards. A data
	 * type missing from it yields a null prefix, which string concatenation turns into the text
	 * null.
	 */
	private static Map<SystemDataType,String> systemDataTypeStorageColumnPrefixMap = new EnumMap<SystemDataType, String>(SystemDataType.class);
	static 
	{
		// d for DOUBLE and da or dt for DATE and DATETIME share a first letter. The search
		// prefixes therefore carry a trailing underscore so that date tests do not pick up double
		// columns.
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.BOOL ,"b");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.STRING ,"s");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.DATE ,"da");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.DATETIME ,"dt");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.TIME ,"t");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.DOUBLE ,"d");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.INT ,"i");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.LINKEDDATA ,"ls");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.LONG ,"l");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.RESOURCECONTENTSDESCRIPTOR ,"rs");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.GEOSHAPE ,"gs");
		systemDataTypeStorageColumnPrefixMap.put(SystemDataType.GEOPOINT ,"gp");
	}

	/**
	 * Only reported through getStorageVersion and in error messages.
	 */
	private int storageVersion;
	/**
	 * Decides whether the mapping maps are built at all, and the answers of
	 * isToAddSpecificShardInformation and isToIgnoreMalformedGeoShape.
	 */
	private StorageInformation.StorageType typeOfStorage;
	/**
	 * The list given to the constructor. It is used only to build dstPropertyMap, so property
	 * lists passed later to the create, populate or update methods do not change that index.
	 */
	private List<DSTProperty> dstProperties;
	/**
	 * Read only when building error messages.
	 */
	private StorageInformation.PersistenceType persistAt;
	//stores the map from property id to DSTProperty
	private Map<String, DSTProperty> dstPropertyMap;

	/**
	 * Forty-eight counters: one for each of twelve data types in each of four kinds (business,
	 * user-defined, business multivalued and user-defined multivalued). The create methods
	 * pre-increment them, so each holds how many columns of its kind this instance has allocated,
	 * and the next suffix is that count plus one. The update path and the history path never read
	 * them.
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
	private int geoShapeSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int geoPointSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	/**
	 * User-defined single-valued counters, read by
	 * createUserDefinedSinglevaluedPropertyStorageColumMapping.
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
	private int geoShapeUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int geoPointUserDefinedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	/**
	 * Business multivalued counters, read by
	 * createBusinessDefinedMultivaluedPropertyStorageColumMapping.
	 */
	private int stringMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int linkdataMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int resourcecontentdescriptorMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int integerMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int longMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int boolMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int doubleMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int dateMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int datetimeMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int timeMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int geoShapeMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int geoPointMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	/**
	 * User-defined multivalued counters, read by
	 * createUserDefinedMultivaluedPropertyStorageColumMapping.
	 */
	private int stringUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int linkdataUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int resourcecontentdescriptorUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int integerUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int longUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int boolUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int doubleUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int dateUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int datetimeUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int timeUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int geoShapeUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;
	private int geoPointUserDefinedMultivaluedSuffixIndex = COLUMN_SUFFIX_INDEX_START;


	/**
	 * Constructor of StorageColumnMapperV8.
	 * @param storageVersion - storage version
	 * @param datasetId - dsid
	 * @param typeOfStorage  - StorageType
	 * @param dstProperties  - List of DSTProperty
	 * @param persistAt - PersistenceType
	 */

	public StorageColumnMapperV8(int storageVersion, String datasetId, StorageInformation.StorageType typeOfStorage, 
			List<DSTProperty> dstProperties, StorageInformation.PersistenceType persistAt)
	{		
		// The property list is kept by reference. Its entries are indexed below, and the create
		// and update methods may later set storage column ids on these same DSTProperty objects.
		this.storageVersion = storageVersion;
		this.dsid = datasetId;
		this.typeOfStorage = typeOfStorage;
		this.persistAt = persistAt;
		this.dstProperties = dstProperties;
		// A null dataset id is treated as a regular dataset.
		if (this.dsid!=null && this.dsid.startsWith(EXECUTION_HISTORY_PANEL_DSID_PREFIX))
		{
			isExecutionHistoryDS = true;
		}

		// For any other storage type both maps and dstPropertyMap stay null. As a result,
		// getStorageColumnId and tryGetStorageColumnId fail with NullPointerException,
		// getAllStorageColumnIds returns null and isMultivalue returns false.
		if (StorageInformation.StorageType.DATA == typeOfStorage)
		{
			//this is done only for data storage
			this.propertyIdStorageColumnIdMapping = new HashMap<String, String>();
			// Seeding here puts the ten fixed system column ids in place before any create,
			// populate or update call. createSystemPropertyStorageColumnMapping can then copy
			// them, and the free-suffix scan sees them as taken.
			this.storageColumnIDPropertyIdMapping = new HashMap<String, String>();

			//update the system property mapping
			intializeSystemPropertiesStorageColumnMapping();
			//create the map from property id to DSTProperty
			initializeColumnWiseDSTPropertyMap();	
		}
	}

	/**
	 * Reverse lookup. It returns null for an unknown column id and needs DATA storage.
	 */
	@Override
	public String getDSTPropertyIdFromStorageColumnId(String columnId)
	{
		return storageColumnIDPropertyIdMapping.get(columnId);
	}

	/**
	 * Same lookup as getStorageColumnId, but it returns null rather than throwing when the
	 * property has no column, whether the property is unknown or unsupported.
	 */
	@Override
	public String tryGetStorageColumnId(String propertyId) {
		return propertyIdStorageColumnIdMapping.get(propertyId);
	}

	@Override
	public String getStorageColumnId(String propertyId) {
		// A null result is split into two errors by checking dstPropertyMap. That map holds every
		// property from the constructor's list, supported or not.
		String storageColumnId = propertyIdStorageColumnIdMapping.get(propertyId);

		if(storageColumnId == null) {
			// A property known from the constructor's list but absent from the mapping is reported
			// as unsupported, because the create and update passes leave unsupported properties
			// unmapped.
			if(dstPropertyMap != null && dstPropertyMap.get(propertyId) != null) {
				//property exists but its supported flag is false.
				throw new IllegalArgumentException("Supported flag of the property is false, PropertyId: " + propertyId
						+ ", dsId: " + this.dsid + ", StorageVersion " + this.storageVersion + ", PersistType "
						+ this.persistAt);
			}
			else {
				// Reached when the id was never in the constructor's list, or when that list was
				// null so dstPropertyMap was never built.
				throw new IllegalArgumentException("Column with PropertyId: " + propertyId
						+ " is not present in DSTProperties. dsId: " + this.dsid + ", StorageVersion "
						+ this.storageVersion + ", PersistType " + this.persistAt);
			}
		}

		return storageColumnId;
	}

	@Override
	public List<String> getAllStorageColumnIds(boolean isSystemColumnNeeded)
	{
		// Stays null when the mappings were never built, that is, for non-DATA storage.
		List<String> storageColumnIdList = null;
		if (this.propertyIdStorageColumnIdMapping != null)
		{
			// Works on a copy of the values, so the removals below leave the mapping intact. The
			// order follows HashMap iteration and has no defined order.
			storageColumnIdList = new ArrayList<String>(this.propertyIdStorageColumnIdMapping.values());
			// List.remove(Object) drops one matching entry per call. When system columns are not
			// wanted, eight fixed system columns are removed. The _dorvitra_id_ column,
			// s__dorvitra_id_, is not among them and stays in the result.
			if (!isSystemColumnNeeded)
			{
				storageColumnIdList.remove(this.propertyIdStorageColumnIdMapping.get("sys_dsid_c57d41f4"));
				storageColumnIdList.remove(this.propertyIdStorageColumnIdMapping.get("sys_creationtime_c57d41f4"));
				storageColumnIdList.remove(this.propertyIdStorageColumnIdMapping.get("sys_opstarttime_c57d41f4"));
				storageColumnIdList.remove(this.propertyIdStorageColumnIdMapping.get("sys_instanceid_c57d41f4"));
				storageColumnIdList.remove(this.propertyIdStorageColumnIdMapping.get("sys_opid_c57d41f4"));
				storageColumnIdList.remove(this.propertyIdStorageColumnIdMapping.get("_dorvitra_edit_"));
				storageColumnIdList.remove(this.propertyIdStorageColumnIdMapping.get("sys_recordupdatetime_c57d41f4"));
				storageColumnIdList.remove(this.propertyIdStorageColumnIdMapping.get("_dorvitra_edit_detail_"));
			}
			// The active data id column is removed in both cases, so it never appears in this
			// list.
			storageColumnIdList.remove(this.propertyIdStorageColumnIdMapping.get("sys_ds_active_data_id_c57d41f7"));
		}

		return storageColumnIdList;
	}

	@Override
	public void updateStorageColumnMapping(List<DSTProperty> dstProperties, Map<String,Set<DSTComparer.CompareResult>> updatedPropertiesInfo)
	{
		// New supported properties are collected and allocated only after the loop, once every
		// property that keeps its id has been registered. This way the free-suffix scan cannot
		// hand out an id that a later property in the list still holds.
		List<DSTProperty> propertiesNeedsToBeUpdated = new ArrayList<DSTProperty>(dstProperties.size());
		for(DSTProperty property : dstProperties)
		{
			//validation of storage column mapping to avoid any dummy scenarios
			validateAndResetStorageColumnId(property, updatedPropertiesInfo);

			// An id that the validation above cleared, or that was never assigned, sends the
			// property to fresh allocation. Any other id is kept as it is.
			if (property.getStorageColumnId() == null || property.getStorageColumnId().isEmpty())
			{
				// System properties take their fixed id from the seeded map rather than a new one.
				if (property.getPropertyType() == DSTProperty.SupportedPropertyType.SYSTEMDEFINEDPROPERTY)
				{
					createSystemPropertyStorageColumnMapping(property);
				}
				else
				{
					if (property.isSupported())
					{
						//new property has added
						propertiesNeedsToBeUpdated.add(property);
					}
					else
					{
						//currently not supported
						property.setStorageColumnId(null);
					}
				}
			}
			else
			{
				// Re-registers the kept id in both maps. When updatedPropertiesInfo reported a
				// type or multivalue change, the id was already cleared above, so an id kept here
				// still matches the prefix for its type.
				propertyIdStorageColumnIdMapping.put(property.getId(), property.getStorageColumnId());
				storageColumnIDPropertyIdMapping.put(property.getStorageColumnId(), property.getId());
			}
		}

		// History datasets name new columns from the property id. Other datasets get the lowest
		// free numbered suffix instead of a counter value.
		if (isExecutionHistoryDS)
		{
			updateStorageColumnMappingForHistoryDS(propertiesNeedsToBeUpdated);
		}
		else
		{
			updateStorageColumnMappingForOtherDS(propertiesNeedsToBeUpdated);
		}
	}

	/**
	 * Uses the scanning identify methods rather than the counters, because ids loaded into the
	 * maps through re-registration never advance the counters.
	 */
	private void updateStorageColumnMappingForOtherDS(List<DSTProperty> propertiesNeedsToBeUpdated)
	{
		for(DSTProperty property: propertiesNeedsToBeUpdated)
		{
			// Any type other than USERDEFINEDPROPERTY is treated as business-defined here. System
			// properties never reach this list, since the update loop handles them before
			// collecting.
			if (property.getPropertyType() == DSTProperty.SupportedPropertyType.USERDEFINEDPROPERTY)
			{
				identifyAndCreateUserDefinedPropertyStorageColumMapping(property);
			}
			else
			{
				identifyAndCreateBusinessDefinedPropertyStorageColumMapping(property);
			}
		}
	}

	/**
	 * Each new property gets its name-based id; properties that kept an id were already
	 * re-registered by updateStorageColumnMapping.
	 */
	private void updateStorageColumnMappingForHistoryDS(List<DSTProperty> propertiesNeedsToBeUpdated) {
		for(DSTProperty property: propertiesNeedsToBeUpdated) {
			createPropertyStorageColumnMappingForHistoryDS(property);
		}
	}

	/**
	 * Clears the stored id when the comparison reports the property as new, or as changed in data
	 * type or multivalue flag; both are encoded in the column prefix, so the old column no longer
	 * fits. A property with no entry keeps its id. updatedPropertiesInfo itself must not be null.
	 */
	private void validateAndResetStorageColumnId(DSTProperty property, Map<String, Set<DSTComparer.CompareResult>> updatedPropertiesInfo) {
		Set<DSTComparer.CompareResult> updatedStates = updatedPropertiesInfo.get(property.getId());
		if (updatedStates != null
				&&( updatedStates.contains(DSTComparer.CompareResult.NEW_PROP_ADDED)
						|| updatedStates.contains(DSTComparer.CompareResult.PROP_DATATYPE_CHANGE)
						|| updatedStates.contains(DSTComparer.CompareResult.PROP_ISMULTIVALUE_CHANGE))
				) {
			property.setStorageColumnId(null);
		}
	}

	//use this function to populate StorageColumnMapper from persisted data
	//	mapping between property id's and column id's are already available
	@Override
	public void populateStorageColumnMapping(List<DSTProperty> dstProperties) {
		// Persisted ids are copied into both maps without allocation, and no counter advances.
		// System properties are overwritten with the seeded id. Unsupported non-system properties
		// are neither mapped nor changed, so any id they carry is ignored.
		for (DSTProperty property : dstProperties)
		{
			if (property.getPropertyType() == DSTProperty.SupportedPropertyType.SYSTEMDEFINEDPROPERTY)
			{
				createSystemPropertyStorageColumnMapping(property);
			}
			else if (property.isSupported())
			{
				// Supported properties are expected to carry their persisted id. A null id would
				// be stored as a null key in storageColumnIDPropertyIdMapping.
				propertyIdStorageColumnIdMapping.put(property.getId(), property.getStorageColumnId());
				storageColumnIDPropertyIdMapping.put(property.getStorageColumnId(), property.getId());
			}
		}
	}


	@Override
	public void createStorageColumnMapping(List<DSTProperty> dstProperties)
	{
		// The branch uses the flag fixed in the constructor, so the dataset id passed there
		// decides the naming scheme for every later call.
		if (isExecutionHistoryDS)
		{
			createStorageColumnMappingForHistoryDS(dstProperties);
		}
		else
		{
			createStorageColumnMappingForOtherDS(dstProperties);
		}
	}

	/**
	 * Same three-way split as the regular path, except that supported properties of every kind get
	 * the name-based id. Unsupported ones have their id cleared.
	 */
	private void createStorageColumnMappingForHistoryDS(List<DSTProperty> dstPropertiesList) {

		for (DSTProperty property : dstPropertiesList)
		{
			if (property.getPropertyType() == DSTProperty.SupportedPropertyType.SYSTEMDEFINEDPROPERTY)
			{
				createSystemPropertyStorageColumnMapping(property);
			}
			else if (property.isSupported())
			{
				createPropertyStorageColumnMappingForHistoryDS(property);
			}
			else
			{
				property.setStorageColumnId(null);
			}
		}
	}

	/**
	 * Builds the id from the type prefix and the lowercased property id, with each dot replaced by
	 * two underscores; for example, DATETIME property Order.Date gives dt_order__date. replaceAll
	 * takes a regex, hence the escaped dot. User-defined and multivalue flags are not encoded, and
	 * the maps are keyed by the original, not lowercased, id. Ids differing only in case, or a.b
	 * versus a__b, produce the same column id.
	 */
	private void createPropertyStorageColumnMappingForHistoryDS(DSTProperty property) {
		String propertyId = property.getId().toLowerCase();
		String storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(property.getDataType()), propertyId.replaceAll("\\.", "__"));
		property.setStorageColumnId(storageColumnID);
		propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
		storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
	}

	/**
	 * Supported properties get counter-based ids, unsupported ones a null id and system ones their
	 * seeded id, so each property in the list leaves with its column id set.
	 */
	private void createStorageColumnMappingForOtherDS(List<DSTProperty> dstPropertiesList)
	{
		for (DSTProperty property : dstPropertiesList)
		{
			if (property.getPropertyType() == DSTProperty.SupportedPropertyType.SYSTEMDEFINEDPROPERTY)
			{
				createSystemPropertyStorageColumnMapping(property);
			}
			else if (property.isSupported())
			{
				//support, hence creating storage columns
				if (property.getPropertyType() == DSTProperty.SupportedPropertyType.USERDEFINEDPROPERTY)
				{
					createUserDefinedPropertyStorageColumMapping(property);
				}
				else
				{
					createBusinessDefinedPropertyStorageColumMapping(property);
				}
			}
			else
			{
				//not supported, hence setting the storage column id as null
				property.setStorageColumnId(null);
			}
		}
	}

	@Override
	public int getStorageVersion() {
		return this.storageVersion;
	}

	/**
	 * This method and the three below return fixed answers and ignore their arguments.
	 */
	@Override
	public boolean isToAddElasticDocId() {
		return false;
	}

	@Override
	public boolean isColumnAllowedToInsert(String storageColumnId) {
		return true;
	}

	@Override
	public boolean isMapKeywordInPrimaryKey(String propertyId) {
		return true;
	}

	@Override
	public boolean isAddPrimaryKeyColumnInES(String storageColumnId) {
		return true;
	}

	@Override
	public String getDocId(String primaryKeyValue, Long activeDataId) {
		// Joins the key, an optional active data id and the dataset id, then passes the bytes to
		// convertToSHAString. For key k1, active data id 7 and dataset ds9 the input is k1__7#ds9;
		// with a null active data id it is k1#ds9. getBytes uses the platform default charset.
		String tempId = primaryKeyValue;
		if (activeDataId != null)
		{
			tempId = tempId  + "__" +activeDataId;
		}
		tempId = String.join(DS_ID_SEPERATOR_IN_DOC_ID, tempId, this.dsid);
		String tempDocId = Utility.getInstance().convertToSHAString(tempId.getBytes());
		// When the conversion returns null, the joined text itself becomes the document id.
		if(tempDocId == null) {
			tempDocId = tempId;
		}
		return tempDocId;
	}

	/**
	 * When "_dorvitra_id_" is absent, the system key is computed and written back into the record
	 * under "_dorvitra_id_". A second call on the same record then reuses it rather than generating a
	 * new one. This matters for APPENDALL, where each call would otherwise produce a different
	 * random key. The method throws NullPointerException if the primary key column is missing.
	 */
	@Override
	public String getElasticDocId(Map<String, Object> record,String primaryKeyColumnName, ICLConstants.TransferDataSetMode mode, Long activeDataId) {
		// Reusing the stored key keeps the document id stable across calls. With key k1 in dataset
		// ds9 and a mode other than APPENDALL, the first call stores k1ds9 and converts k1ds9#ds9;
		// a later call reads k1ds9 back and reaches the same input.
		String documentId = null;
		if (record.containsKey("_dorvitra_id_"))
		{
			// The stored value is already a system key, so getSystemPrimaryKey is not applied
			// again; applying it would append the dataset id a second time.
			documentId = getDocId(record.get("_dorvitra_id_").toString(), activeDataId);
		}
		else
		{
			documentId = (record.get(primaryKeyColumnName)).toString();
			// The record must accept put, since the system key is written back into it right after
			// this.
			documentId = getSystemPrimaryKey(documentId, mode);

			//replacing the original doc id with updated one
			record.put("_dorvitra_id_", documentId);

			documentId = getDocId(documentId, activeDataId);
		}
		// The record receives the system key, while the caller receives the converted document id
		// built from it.
		return documentId;
	}

	@Override
	public String getSystemPrimaryKey(String primaryKeyValueFromDS, ICLConstants.TransferDataSetMode mode) {
		String systemPrimaryKeyValue = null;
		// APPENDALL ignores the incoming key and makes every call unique. Other modes concatenate
		// key and dataset id with no separator, so key k1 in dataset ds9 gives k1ds9.
		if (mode == ICLConstants.TransferDataSetMode.APPENDALL)
		{
			systemPrimaryKeyValue  = UUID.randomUUID() + "_instid_";
		}
		else
		{
			systemPrimaryKeyValue = primaryKeyValueFromDS + this.dsid;
		}
		return systemPrimaryKeyValue;
	}

	@Override
	public boolean isToAddSpecificShardInformation() {
		boolean isToAdd = false;
		// True only for DATA storage.
		if (StorageInformation.StorageType.DATA == typeOfStorage) //only for data storage
		{
			isToAdd = true;
		}
		return isToAdd;
	}

	@Override
	public boolean isToUpdateGeoShapeSpecificData(String storageColumnId) {
		boolean isUpdateRequired = false;
		if (storageColumnId != null)
		{
			// Matches the four geo shape forms, for example gs_1, c_gs_1, mv_gs_1 and mv_c_gs_1. A
			// null id returns false.
			if (storageColumnId.startsWith(GEOSHAPE_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(GEOSHAPE_USER_DEFINED_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(GEOSHAPE_MULTIVALUE_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(GEOSHAPE_USER_DEFINED_MULTIVALUE_COLUMN_SEARCH_START_PREFIX))
			{
				isUpdateRequired = true;
			}
		}
		return isUpdateRequired;
	}

	@Override
	public boolean isToUpdateGeoPointSpecificData(String storageColumnId) {
		boolean isUpdateRequired = false;
		if (storageColumnId != null)
		{
			// Matches the four geo point forms, for example gp_1, c_gp_1, mv_gp_1 and mv_c_gp_1;
			// the first letters gp keep these apart from gs columns.
			if (storageColumnId.startsWith(GEOPOINT_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(GEOPOINT_USER_DEFINED_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(GEOPOINT_MULTIVALUE_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(GEOPOINT_USER_DEFINED_MULTIVALUE_COLUMN_SEARCH_START_PREFIX))
			{
				isUpdateRequired = true;
			}
		}
		return isUpdateRequired;
	}

	@Override
	public boolean isToIgnoreMalformedGeoShape() {
		boolean ignoreMalformedShape = false;
		// True only for DATA storage.
		if (typeOfStorage == StorageInformation.StorageType.DATA)
		{	
			ignoreMalformedShape = true;
		}
		return ignoreMalformedShape;
	}

	@Override
	public boolean isMultivalue(String propertyId) {
		boolean isMultivalue = false;
		// False when the property index was never built or the id is unknown. Otherwise the flag
		// comes from the DSTProperty captured at construction, not from any later list.
		if (dstPropertyMap != null && dstPropertyMap.get(propertyId) != null)
		{
			isMultivalue = dstPropertyMap.get(propertyId).getisMultiValue();
		}
		return isMultivalue;
	}

	@Override
	public boolean isToUpdateDateTimeSpecificData(String storageColumnId) {
		boolean isUpdateRequired = false;
		if (storageColumnId != null)
		{
			// True when any of the three date-like tests matches. Each of them already returns
			// false for null, so the null check here only short-circuits.
			if (isDateTimeSpecificData(storageColumnId) ||
					isTimeSpecificData(storageColumnId) ||
					isDateSpecificData(storageColumnId)
					)
			{
				isUpdateRequired = true;
			}
		}
		return isUpdateRequired;
	}

	public boolean isDateTimeSpecificData(String storageColumnId) {
		boolean isUpdateRequired = false;
		if (storageColumnId != null)
		{
			// Also matches seeded system columns such as dt_sys_creationtime_c57d41f4, whose ids
			// are built from the same dt prefix.
			if (storageColumnId.startsWith(DATETIME_COLUMN_SEARCH_START_PREFIX)||
					storageColumnId.startsWith(DATETIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(DATETIME_MULTIVALUE_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(DATETIME_USER_DEFINED_MULTIVALUE_COLUMN_SEARCH_START_PREFIX))
			{
				isUpdateRequired = true;
			}
		}
		return isUpdateRequired;
	}

	public boolean isTimeSpecificData(String storageColumnId) {
		boolean isUpdateRequired = false;
		if (storageColumnId != null)
		{
			// t_ matches only time columns, because no other type prefix in the map starts with t;
			// dt_ columns do not start with t_.
			if (storageColumnId.startsWith(TIME_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(TIME_USER_DEFINED_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(TIME_MULTIVALUE_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(TIME_USER_DEFINED_MULTIVALUE_COLUMN_SEARCH_START_PREFIX))
			{
				isUpdateRequired = true;
			}
		}
		return isUpdateRequired;
	}

	public boolean isDateSpecificData(String storageColumnId) {
		boolean isUpdateRequired = false;
		if (storageColumnId != null)
		{
			// da_ does not match d_ double columns or dt_ datetime columns, because of the
			// underscore after da.
			if (storageColumnId.startsWith(DATE_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(DATE_USER_DEFINED_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(DATE_MULTIVALUE_COLUMN_SEARCH_START_PREFIX) ||
					storageColumnId.startsWith(DATE_USER_DEFINED_MULTIVALUE_COLUMN_SEARCH_START_PREFIX))
			{
				isUpdateRequired = true;
			}
		}
		return isUpdateRequired;
	}

	/**
	 * System columns get fixed ids from their type prefix and property id. For example,
	 * "_dorvitra_id_" becomes "s__dorvitra_id_" and "sys_creationtime_c57d41f4" becomes
	 * "dt_sys_creationtime_c57d41f4". The active data id column maps to its own name with no
	 * prefix. These entries are fixed before any user or business column is allocated.
	 */
	private void intializeSystemPropertiesStorageColumnMapping()
	{
		this.propertyIdStorageColumnIdMapping.put("_dorvitra_id_", 
				generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"_dorvitra_id_"));
		// The column id is generated again for the reverse entry. Both calls give the same string,
		// which keeps the two maps in step.
		this.storageColumnIDPropertyIdMapping.put(generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"_dorvitra_id_"), 
				"_dorvitra_id_");

		this.propertyIdStorageColumnIdMapping.put("_dorvitra_edit_", 
				generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"_dorvitra_edit_"));
		this.storageColumnIDPropertyIdMapping.put(generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"_dorvitra_edit_"), 
				"_dorvitra_edit_");

		this.propertyIdStorageColumnIdMapping.put("sys_recordupdatetime_c57d41f4", 
				generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME),"sys_recordupdatetime_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME),"sys_recordupdatetime_c57d41f4"), 
				"sys_recordupdatetime_c57d41f4");

		this.propertyIdStorageColumnIdMapping.put("_dorvitra_edit_detail_", 
				generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"_dorvitra_edit_detail_"));
		this.storageColumnIDPropertyIdMapping.put(generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"_dorvitra_edit_detail_"), 
				"_dorvitra_edit_detail_");

		this.propertyIdStorageColumnIdMapping.put("sys_dsid_c57d41f4", 
				generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"sys_dsid_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"sys_dsid_c57d41f4"), 
				"sys_dsid_c57d41f4");

		this.propertyIdStorageColumnIdMapping.put("sys_creationtime_c57d41f4", 
				generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME),"sys_creationtime_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME),"sys_creationtime_c57d41f4"), 
				"sys_creationtime_c57d41f4");

		this.propertyIdStorageColumnIdMapping.put("sys_opstarttime_c57d41f4", 
				generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME),"sys_opstarttime_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.DATETIME),"sys_opstarttime_c57d41f4"), 
				"sys_opstarttime_c57d41f4");

		this.propertyIdStorageColumnIdMapping.put("sys_instanceid_c57d41f4", 
				generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"sys_instanceid_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"sys_instanceid_c57d41f4"), 
				"sys_instanceid_c57d41f4");

		this.propertyIdStorageColumnIdMapping.put("sys_opid_c57d41f4", 
				generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"sys_opid_c57d41f4"));
		this.storageColumnIDPropertyIdMapping.put(generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(SystemDataType.STRING),"sys_opid_c57d41f4"), 
				"sys_opid_c57d41f4");

		// The active data id column keeps its bare property id with no type prefix, so none of the
		// date, time or geo prefix tests match it.
		this.propertyIdStorageColumnIdMapping.put("sys_ds_active_data_id_c57d41f7", "sys_ds_active_data_id_c57d41f7");
		this.storageColumnIDPropertyIdMapping.put("sys_ds_active_data_id_c57d41f7", "sys_ds_active_data_id_c57d41f7");

	}

	/**
	 * Duplicate property ids keep the last DSTProperty in list order. A null list leaves
	 * dstPropertyMap null, and isMultivalue and getStorageColumnId both check for that.
	 */
	private void initializeColumnWiseDSTPropertyMap() {
		if(dstProperties != null) {
			//the initialization is done only if dstProperties is not null
			dstPropertyMap = new HashMap<>();
			for (DSTProperty prop : dstProperties) {
				dstPropertyMap.put(prop.getId(), prop);
			}
		}
	}


	/**
	 * Scans suffixes from 0 upward and takes the first id not already in
	 * storageColumnIDPropertyIdMapping, filling any gap such as suffix 0, which the counters never
	 * use. For a user-defined multivalued DATE property with mv_c_da_0 and mv_c_da_1 taken, the
	 * scan returns mv_c_da_2. The loop ends because the map is finite.
	 */
	private void identifyAndCreateUserDefinedPropertyStorageColumMapping(DSTProperty property) {

		String storageColumnPrefix = null;
		storageColumnPrefix = USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(property.getDataType());
		if (property.getisMultiValue())
		{
			//multi value
			storageColumnPrefix = MULTIVALUE_COLUMN_PREFIX + storageColumnPrefix;
		}
		int suffixIndex = COLUMN_SUFFIX_INDEX_START;
		while(true)
		{
			String possibleStrogeColumnId = generateStorageColumnId(storageColumnPrefix, String.valueOf(suffixIndex));
			if (!storageColumnIDPropertyIdMapping.containsKey(possibleStrogeColumnId))
			{
				//storage column id does not contains the same id
				break;
			}
			suffixIndex++;
		}
		// Rebuilds the same id the loop stopped on.
		String storageColumnID = generateStorageColumnId(storageColumnPrefix, String.valueOf(suffixIndex));
		property.setStorageColumnId(storageColumnID);
		propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
		storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
	}

	/**
	 * Same scan without the c_ segment; for a single-valued INT property with i_0 and i_1 taken,
	 * the result is i_2.
	 */
	private void identifyAndCreateBusinessDefinedPropertyStorageColumMapping(DSTProperty property) {

		String storageColumnPrefix = null;
		storageColumnPrefix = systemDataTypeStorageColumnPrefixMap.get(property.getDataType());
		if (property.getisMultiValue())
		{
			//multi value
			storageColumnPrefix = MULTIVALUE_COLUMN_PREFIX + storageColumnPrefix;
		}
		int suffixIndex = COLUMN_SUFFIX_INDEX_START;
		while(true)
		{
			String possibleStrogeColumnId = generateStorageColumnId(storageColumnPrefix, String.valueOf(suffixIndex));
			if (!storageColumnIDPropertyIdMapping.containsKey(possibleStrogeColumnId))
			{
				//storage column id does not contains the same id
				break;
			}
			suffixIndex++;
		}
		String storageColumnID = generateStorageColumnId(storageColumnPrefix, String.valueOf(suffixIndex));
		property.setStorageColumnId(storageColumnID);
		propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
		storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
	}

	/**
	 * Copies the id seeded in the constructor. A system property whose id is not one of the ten
	 * seeded ones gets null.
	 */
	private void createSystemPropertyStorageColumnMapping(DSTProperty systemProperty)
	{
		String storageColumnID = propertyIdStorageColumnIdMapping.get(systemProperty.getId());
		systemProperty.setStorageColumnId(storageColumnID);
	}

	private void createBusinessDefinedPropertyStorageColumMapping(DSTProperty property) {

		if (property.getisMultiValue())
		{
			createBusinessDefinedMultivaluedPropertyStorageColumMapping(property);
		}
		else
		{
			createBusinessDefinedSinglevaluedPropertyStorageColumMapping(property); 
		}
	}

	/**
	 * Picks the counter for the data type and pre-increments it, so the first business STRING gets
	 * s_1 and the second s_2. The id depends only on this instance's counter, not on what the maps
	 * already hold. A data type matched by no branch leaves storageColumnID null, and that null is
	 * then set on the property and stored in both maps.
	 */
	private void createBusinessDefinedSinglevaluedPropertyStorageColumMapping(
			DSTProperty property) {

		String storageColumnID = null;
		SystemDataType dataType = property.getDataType();

		if(SystemDataType.STRING == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++stringSuffixIndex));
		}
		else if (SystemDataType.LINKEDDATA == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++linkdataSuffixIndex));
		}
		else if(SystemDataType.RESOURCECONTENTSDESCRIPTOR == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++resourcecontentdescriptorSuffixIndex));
		}
		else if(SystemDataType.INT == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++integerSuffixIndex));
		}
		else if(SystemDataType.LONG == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++longSuffixIndex));
		}
		else if (SystemDataType.DOUBLE == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++doubleSuffixIndex));
		}
		else if(SystemDataType.BOOL == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++boolSuffixIndex));
		}
		else if (SystemDataType.DATE == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++dateSuffixIndex));
		}
		else if (SystemDataType.DATETIME == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++datetimeSuffixIndex));
		}
		else if (SystemDataType.TIME == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++timeSuffixIndex));
		}
		else if (SystemDataType.GEOSHAPE == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++geoShapeSuffixIndex));
		}
		else if (SystemDataType.GEOPOINT == dataType)
		{
			storageColumnID = generateStorageColumnId(systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++geoPointSuffixIndex));
		}

		property.setStorageColumnId(storageColumnID);
		propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
		storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
	}


	/**
	 * Same counter scheme with the mv_ prefix and separate counters, so multivalued ids run
	 * independently: the first multivalued STRING gets mv_s_1 even when s_1 and s_2 already exist.
	 */
	private void createBusinessDefinedMultivaluedPropertyStorageColumMapping(
			DSTProperty property) {

		String storageColumnID = null;
		SystemDataType dataType = property.getDataType();
		String storageColumnPrifix = MULTIVALUE_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType);

		if(SystemDataType.STRING == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++stringMultivaluedSuffixIndex));
		}
		else if (SystemDataType.LINKEDDATA == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++linkdataMultivaluedSuffixIndex));
		}
		else if(SystemDataType.RESOURCECONTENTSDESCRIPTOR == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++resourcecontentdescriptorMultivaluedSuffixIndex));
		}
		else if(SystemDataType.INT == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++integerMultivaluedSuffixIndex));
		}
		else if(SystemDataType.LONG == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++longMultivaluedSuffixIndex));
		}
		else if (SystemDataType.DOUBLE == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++doubleMultivaluedSuffixIndex));
		}
		else if(SystemDataType.BOOL == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++boolMultivaluedSuffixIndex));
		}

		else if (SystemDataType.DATE == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++dateMultivaluedSuffixIndex));
		}
		else if (SystemDataType.DATETIME == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++datetimeMultivaluedSuffixIndex));
		}
		else if (SystemDataType.TIME == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++timeMultivaluedSuffixIndex));
		}
		else if (SystemDataType.GEOSHAPE == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++geoShapeMultivaluedSuffixIndex));
		}
		else if (SystemDataType.GEOPOINT == dataType)
		{
			storageColumnID = generateStorageColumnId(storageColumnPrifix, String.valueOf(++geoPointMultivaluedSuffixIndex));
		}

		property.setStorageColumnId(storageColumnID);
		propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
		storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
	}


	private void createUserDefinedPropertyStorageColumMapping(DSTProperty property) {

		if (property.getisMultiValue())
		{
			createUserDefinedMultivaluedPropertyStorageColumMapping(property);
		}
		else
		{
			createUserDefinedSinglevaluedPropertyStorageColumMapping(property); 
		}
	}

	/**
	 * User-defined single-valued columns take the c_ prefix and their own counters, so the first
	 * user-defined DOUBLE gets c_d_1 however many business d_ columns exist.
	 */
	private void createUserDefinedSinglevaluedPropertyStorageColumMapping(
			DSTProperty property) {

		String storageColumnID = null;
		SystemDataType dataType = property.getDataType();

		if(SystemDataType.STRING == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++stringUserDefinedSuffixIndex));
		}
		else if (SystemDataType.LINKEDDATA == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++linkdataUserDefinedSuffixIndex));
		}
		else if(SystemDataType.RESOURCECONTENTSDESCRIPTOR == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++resourcecontentdescriptorUserDefinedSuffixIndex));
		}
		else if(SystemDataType.INT == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++integerUserDefinedSuffixIndex));
		}
		else if(SystemDataType.LONG == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++longUserDefinedSuffixIndex));
		}
		else if (SystemDataType.DOUBLE == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++doubleUserDefinedSuffixIndex));
		}
		else if(SystemDataType.BOOL == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++boolUserDefinedSuffixIndex));
		}

		else if (SystemDataType.DATE == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++dateUserDefinedSuffixIndex));
		}
		else if (SystemDataType.DATETIME == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++datetimeUserDefinedSuffixIndex));
		}
		else if (SystemDataType.TIME == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++timeUserDefinedSuffixIndex));
		}
		else if (SystemDataType.GEOSHAPE == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++geoShapeUserDefinedSuffixIndex));
		}
		else if (SystemDataType.GEOPOINT == dataType)
		{
			storageColumnID =  generateStorageColumnId(USER_DEFINED_COLUMN_PREFIX+systemDataTypeStorageColumnPrefixMap.get(dataType), String.valueOf(++geoPointUserDefinedSuffixIndex));
		}

		property.setStorageColumnId(storageColumnID);
		propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
		storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
	}


	/**
	 * The prefix order is mv_ then c_, matching the search prefixes. The first user-defined
	 * multivalued GEOPOINT therefore gets mv_c_gp_1, which isToUpdateGeoPointSpecificData
	 * recognises.
	 */
	private void createUserDefinedMultivaluedPropertyStorageColumMapping(
			DSTProperty property) {

		String storageColumnID = null;
		SystemDataType dataType = property.getDataType();
		String storageColumnPrifix = MULTIVALUE_COLUMN_PREFIX + USER_DEFINED_COLUMN_PREFIX + systemDataTypeStorageColumnPrefixMap.get(dataType);

		if(SystemDataType.STRING == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++stringUserDefinedMultivaluedSuffixIndex));
		}
		else if (SystemDataType.LINKEDDATA == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++linkdataUserDefinedMultivaluedSuffixIndex));
		}
		else if(SystemDataType.RESOURCECONTENTSDESCRIPTOR == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++resourcecontentdescriptorUserDefinedMultivaluedSuffixIndex));
		}
		else if(SystemDataType.INT == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++integerUserDefinedMultivaluedSuffixIndex));
		}
		else if(SystemDataType.LONG == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++longUserDefinedMultivaluedSuffixIndex));
		}
		else if (SystemDataType.DOUBLE == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++doubleUserDefinedMultivaluedSuffixIndex));
		}
		else if(SystemDataType.BOOL == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++boolUserDefinedMultivaluedSuffixIndex));
		}
		else if (SystemDataType.DATE == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++dateUserDefinedMultivaluedSuffixIndex));
		}
		else if (SystemDataType.DATETIME == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++datetimeUserDefinedMultivaluedSuffixIndex));
		}
		else if (SystemDataType.TIME == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++timeUserDefinedMultivaluedSuffixIndex));
		}

		else if (SystemDataType.GEOSHAPE == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++geoShapeUserDefinedMultivaluedSuffixIndex));
		}
		else if (SystemDataType.GEOPOINT == dataType)
		{
			storageColumnID =  generateStorageColumnId(storageColumnPrifix, String.valueOf(++geoPointUserDefinedMultivaluedSuffixIndex));
		}

		property.setStorageColumnId(storageColumnID);
		propertyIdStorageColumnIdMapping.put(property.getId(), storageColumnID);
		storageColumnIDPropertyIdMapping.put(storageColumnID, property.getId());
	}


	private String generateStorageColumnId(String dataTypePrefix, String index)
	{
		// Column ids are the prefix, an underscore, then the index. For example ("mv_c_dt", "0")
		// gives "mv_c_dt_0", and ("s", "_dorvitra_id_") gives "s__dorvitra_id_".
		return dataTypePrefix + "_" + index;
	}

}
