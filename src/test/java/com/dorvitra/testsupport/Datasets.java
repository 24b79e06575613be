package com.dorvitra.testsupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexColumnInfo;
import com.dorvitra.index.common.IndexConfigurationInformation;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.common.StorageInformation.StorageInformationUpdateMode;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.index.management.CommunicatorManager;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.businesstypes.DSTProperty.SupportedPropertyType;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;

/**
 * Builds what a caller of the library builds for a dataset: its DST properties, its DATA storage
 * description, the index configuration with its data schema, and the dataset_meta_info META
 * storage with the dataset's meta record.
 */
public final class Datasets {

	/** Business columns of the test datasets: property id and type; "tags" is multi-valued. */
	public static final String ID = "id", NAME = "name", COUNT = "count", PRICE = "price", FLAG = "flag",
			CREATED = "created", LOCATION = "location", TAGS = "tags";

	private Datasets() {
	}

	/** The manager, built on the first call from the test indexerConfig.xml. */
	public static CommunicatorManager manager() throws Exception {
		return CommunicatorManager.getInstance(TestServers.config());
	}

	/**
	 * The system-defined properties the library stamps, and the business columns: id (row id,
	 * STRING), name STRING, count LONG, price DOUBLE, flag BOOL, created DATETIME, location
	 * GEOPOINT and tags, a multi-valued STRING.
	 */
	public static List<DSTProperty> properties() {
		List<DSTProperty> props = new ArrayList<>();
		props.add(property("_dorvitra_id_", SystemDataType.STRING, SupportedPropertyType.SYSTEMDEFINEDPROPERTY));
		props.add(property("_dorvitra_edit_", SystemDataType.STRING, SupportedPropertyType.SYSTEMDEFINEDPROPERTY));
		props.add(property("sys_dsid_c57d41f4", SystemDataType.STRING, SupportedPropertyType.SYSTEMDEFINEDPROPERTY));
		props.add(property("sys_creationtime_c57d41f4", SystemDataType.DATETIME, SupportedPropertyType.SYSTEMDEFINEDPROPERTY));
		props.add(property("sys_recordupdatetime_c57d41f4", SystemDataType.DATETIME, SupportedPropertyType.SYSTEMDEFINEDPROPERTY));
		props.add(property(ICLConstants.SYSTEM_DATASET_ACTIVE_DATA_ID, SystemDataType.LONG, SupportedPropertyType.SYSTEMDEFINEDPROPERTY));
		DSTProperty id = property(ID, SystemDataType.STRING, null);
		id.setIsRowId(true);
		props.add(id);
		props.add(property(NAME, SystemDataType.STRING, null));
		props.add(property(COUNT, SystemDataType.LONG, null));
		props.add(property(PRICE, SystemDataType.DOUBLE, null));
		props.add(property(FLAG, SystemDataType.BOOL, null));
		props.add(property(CREATED, SystemDataType.DATETIME, null));
		props.add(property(LOCATION, SystemDataType.GEOPOINT, null));
		DSTProperty tags = property(TAGS, SystemDataType.STRING, null);
		tags.setisMultiValue(true);
		props.add(tags);
		return props;
	}

	/** A supported property; a null type means business defined. */
	public static DSTProperty property(String id, SystemDataType type, SupportedPropertyType propertyType) {
		DSTProperty property = new DSTProperty();
		property.setId(id);
		property.setDataType(type);
		property.setPropertyType(propertyType);
		property.setSupported(true);
		return property;
	}

	/** A new DATA storage (version 8) for the dataset, in the given index or Ignite table. */
	public static StorageInformation storage(String dsId, String storageId, List<DSTProperty> props,
			PersistenceType persistAt) {
		return new StorageInformation(dsId, storageId, StorageInformationUpdateMode.NEWSTORAGE, StorageType.DATA,
				props, StorageInformation.LATEST_VERSION, null, persistAt);
	}

	/**
	 * The index configuration of a storage: one schema column per mapped property, strings with
	 * the lower-case analyser so that case-insensitive filters match.
	 */
	public static IndexConfigurationInformation indexConfig(StorageInformation si) {
		List<IndexColumnInfo> schema = new ArrayList<>();
		for (DSTProperty property : si.getDstProperties()) {
			if (property.getStorageColumnId() != null
					&& !ICLConstants.SYSTEM_DATASET_ACTIVE_DATA_ID.equals(property.getId())) {
				schema.add(column(property.getStorageColumnId(), property.getDataType()));
			}
		}
		IndexConfigurationInformation ici = new IndexConfigurationInformation(si);
		ici.setDataSchema(schema);
		return ici;
	}

	/** One schema column. */
	public static IndexColumnInfo column(String storageColumnId, SystemDataType type) {
		IndexColumnInfo column = new IndexColumnInfo();
		column.setColumnId(storageColumnId);
		column.setDataType(type);
		if (type == SystemDataType.STRING) {
			column.setAnalyzer(ICLConstants.ES_ANALYZER_CUSTOM_LOWERCASE);
		}
		return column;
	}

	/** The dataset_meta_info META storage, keyed by PRIMARYKEY. */
	public static StorageInformation metaStorage() {
		StorageInformation si = new StorageInformation(ICLConstants.DATASET_META_INDEX_NAME,
				ICLConstants.DATASET_META_INDEX_NAME, StorageType.META, StorageInformation.LATEST_VERSION);
		si.setRowId(ICLConstants.PRIMARYKEY);
		return si;
	}

	/**
	 * Creates the dataset_meta_info index when it is missing and writes the dataset's meta record
	 * (PRIMARYKEY and dsId = the dataset id) with the given extra fields.
	 */
	public static void createMetaRecord(CommunicatorManager manager, String dsId, Map<String, Object> fields)
			throws Exception {
		StorageInformation meta = metaStorage();
		IndexConfigurationInformation ici = new IndexConfigurationInformation(meta);
		ici.setDataSchema(new ArrayList<>());
		ici.setSystemIndex(true);
		manager.getESCommunicator().createIndex(ici, false);
		Map<String, Object> record = new HashMap<>(fields);
		record.put(ICLConstants.PRIMARYKEY, dsId);
		record.put(ICLConstants.DATASET_ID, dsId);
		List<Map<String, Object>> rows = new ArrayList<>();
		rows.add(record);
		manager.ingestRecordsInSystemDS(rows, meta);
	}

	/** A row of the business columns. */
	public static Map<String, Object> row(String id, String name, long count, double price, boolean flag,
			long created, String location, List<String> tags) {
		Map<String, Object> row = new HashMap<>();
		row.put(ID, id);
		row.put(NAME, name);
		row.put(COUNT, count);
		row.put(PRICE, price);
		row.put(FLAG, flag);
		row.put(CREATED, created);
		row.put(LOCATION, location);
		row.put(TAGS, tags);
		return row;
	}
}
