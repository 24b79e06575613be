/*
 * Tests system datasets: plain records in Elasticsearch META indices keyed by PRIMARYKEY, together
 * with the meta lookups the manager performs on dataset_meta_info records. Each test gets the
 * manager from Datasets.manager(). systemStorage or createSystemIndex creates the index before any
 * write, and records are built as maps with record, meta or filtered. Results are read back and
 * compared by key through keys and byKey. Filtering tests build a single EQUALS prefilter with
 * query. Missing meta records are expected to raise DataStoreException with code DS_104.
 */
package com.dorvitra.index.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.ColumnInfo;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.FilterQuery;
import com.dorvitra.datastorequery.queries.FilterQueryObject;
import com.dorvitra.datastorequery.queries.NamedFilterQueryObject;
import com.dorvitra.datastorequery.queries.OuterFilterObject;
import com.dorvitra.index.common.DataSetFilterInfo;
import com.dorvitra.index.common.DataSetStatistics;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexConfigurationInformation;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;
import com.dorvitra.testsupport.Collector;
import com.dorvitra.testsupport.Datasets;
import com.dorvitra.testsupport.TestServers;

/**
 * System datasets: plain records in Elasticsearch META indices keyed by PRIMARYKEY, written, read
 * and deleted through the manager, and the meta lookups of a dataset on dataset_meta_info.
 */
@ExtendWith(TestServers.class)
class SystemDatasetJobsTest {

	/**
	 * Every record map and every lookup by key uses this field as the record identifier.
	 */
	private static final String KEY = ICLConstants.PRIMARYKEY;

	@Test
	void ingestCreatesNewRecordsAndUpdatesExistingOnes() throws Exception {
		CommunicatorManager manager = Datasets.manager();
		StorageInformation si = systemStorage("SysIngestDs", "sysds_ingest");

		// Neither key exists yet, so the returned list of already-present records is empty.
		assertTrue(manager.ingestRecordsInSystemDS(rows(record("KeyA", "Open", 1), record("KeyB", "Open", 2)), si).isEmpty());
		Map<String, Object> changed = new HashMap<>();
		changed.put(KEY, "KeyA");
		changed.put("status", "Closed");
		// KeyA is already stored and KeyC is new, so only the KeyA record should come back as
		// existing.
		List<Map<String, Object>> existing = manager.ingestRecordsInSystemDS(rows(changed, record("KeyC", "Open", 3)), si);

		assertEquals(Collections.singletonList("KeyA"), keys(existing));
		Map<String, Map<String, Object>> stored = byKey(manager.getRecordsForSystemDS(new DataStoreQuery(), si));
		assertEquals(new HashSet<>(Arrays.asList("KeyA", "KeyB", "KeyC")), stored.keySet());
		// The existing record is updated, not replaced: its other fields stay.
		assertEquals("Closed", stored.get("KeyA").get("status"));
		// The rank is read through Number so the check does not depend on which numeric class the
		// read returns.
		assertEquals(1, ((Number) stored.get("KeyA").get("rank")).intValue());
	}

	@Test
	void updateRecordsInSystemDSChangesOnlyTheGivenFields() throws Exception {
		CommunicatorManager manager = Datasets.manager();
		StorageInformation si = systemStorage("SysUpdateDs", "sysds_update");
		manager.ingestRecordsInSystemDS(rows(record("KeyA", "Open", 1), record("KeyB", "Open", 2)), si);

		Map<String, Object> change = new HashMap<>();
		change.put(KEY, "KeyB");
		change.put("status", "Closed");
		change.put("owner", "Alice");
		// The change carries only the key, a changed status and a new owner field. The rank of
		// KeyB and all of KeyA must stay untouched.
		manager.updateRecordsInSystemDS(rows(change), si);

		Map<String, Map<String, Object>> stored = byKey(manager.getRecordsForSystemDS(new DataStoreQuery(), si));
		assertEquals("Closed", stored.get("KeyB").get("status"));
		assertEquals("Alice", stored.get("KeyB").get("owner"));
		assertEquals(2, ((Number) stored.get("KeyB").get("rank")).intValue());
		assertEquals("Open", stored.get("KeyA").get("status"));
	}

	/** Eight records with scrollSystemDSBatchSize 3: the list form pages through all of them. */
	@Test
	void scrollReadsEveryRecordOverSeveralPages() throws Exception {
		CommunicatorManager manager = Datasets.manager();
		StorageInformation si = systemStorage("SysScrollDs", "sysds_scroll");
		List<Map<String, Object>> data = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			// Even indices get Open and odd ones Closed. The status is irrelevant here, since the
			// scroll reads every record with an empty query.
			data.add(record("Key" + i, i % 2 == 0 ? "Open" : "Closed", i));
		}
		manager.ingestRecordsInSystemDS(data, si);

		List<Map<String, Object>> all = manager.getRecordsForSystemDSByScroll(new DataStoreQuery(), si);

		assertEquals(8, all.size());
		// Eight distinct keys among eight rows shows that no page was delivered twice and none was
		// skipped.
		assertEquals(8, new HashSet<>(keys(all)).size());
	}

	/** Past the first chunk of 10 rows, each scroll page of 3 goes out as a part of its own. */
	@Test
	void scrollCallbackDeliversTheMatchingRecordsInParts() throws Exception {
		CommunicatorManager manager = Datasets.manager();
		StorageInformation si = systemStorage("SysCallbackDs", "sysds_callback");
		List<Map<String, Object>> data = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			// Indices 0 to 13 are Open and 14 and 15 are Closed, so 14 of the 16 records match the
			// filter.
			data.add(record("Key" + i, i < 14 ? "Open" : "Closed", i));
		}
		manager.ingestRecordsInSystemDS(data, si);
		Collector collector = new Collector();

		// The dataset id passed first is echoed in each delivered part, and 3 is the scroll page
		// size.
		manager.getRecordsForSystemDSByScroll("SysCallbackDs", collector, query("status", "Open"), si, 3);

		assertEquals(14, collector.rows.size());
		assertEquals(14, new HashSet<>(keys(collector.rows)).size());
		assertTrue(collector.rows.stream().allMatch(r -> "Open".equals(r.get("status"))));
		// 14 matches exceed the first chunk of 10, so the remaining 4 must arrive in further
		// parts.
		assertTrue(collector.parts.size() > 1);
		// Only the final part is checked for the last flag, which marks the end of delivery.
		assertTrue(collector.parts.get(collector.parts.size() - 1).last);
		assertEquals("SysCallbackDs", collector.parts.get(0).dsId);
	}

	@Test
	void deletesByKeyAndByQuery() throws Exception {
		CommunicatorManager manager = Datasets.manager();
		StorageInformation si = systemStorage("SysDeleteDs", "sysds_delete");
		manager.ingestRecordsInSystemDS(rows(record("KeyA", "Open", 1), record("KeyB", "Closed", 2),
				record("KeyC", "Closed", 3), record("KeyD", "Open", 4)), si);

		// A key with no record is not reported as deleted.
		assertEquals(Collections.singletonList("KeyA"),
				manager.deleteRecordsFromSystemDS(new HashSet<>(Arrays.asList("KeyA", "KeyZ")), si));
		// KeyZ had no record, so only KeyA disappeared and the other three remain.
		assertEquals(new HashSet<>(Arrays.asList("KeyB", "KeyC", "KeyD")),
				byKey(manager.getRecordsForSystemDS(new DataStoreQuery(), si)).keySet());

		// Of the remaining three, KeyB and KeyC are Closed, so the query delete reports 2 and
		// leaves only KeyD.
		assertEquals(2, manager.deleteRecordsFromSystemDSByQuery(si, query("status", "Closed")));
		assertEquals(Collections.singleton("KeyD"), byKey(manager.getRecordsForSystemDS(new DataStoreQuery(), si)).keySet());
	}

	/** The path is data/createdBy/Month_year/explorationId/dsId.csv, in the JVM time zone. */
	@Test
	void ingestDataSetMetaInfoStoresTheFlushPathOfEachRecord() throws Exception {
		CommunicatorManager manager = Datasets.manager();
		// The dataset_meta_info index is created if missing, so the ingest has an index to write
		// into.
		StorageInformation meta = createSystemIndex(Datasets.metaStorage());
		Calendar created = Calendar.getInstance(TimeZone.getDefault());
		// clear() zeroes every field, including seconds and milliseconds, before the date and time
		// are set. The instant therefore fixes the month and year that appear in the path.
		created.clear();
		created.set(2024, Calendar.MARCH, 15, 12, 0);

		manager.ingestDataSetMetaInfo(rows(meta("PathDs", "ExplPath"), meta("OtherPathDs", "ExplOtherPath")), meta,
				"alice", created.getTimeInMillis());

		// The expected path is joined with the platform separator, so it matches on any operating
		// system.
		String separator = java.io.File.separator;
		assertEquals(String.join(separator, "data", "alice", "March_2024", "ExplPath", "PathDs.csv"),
				manager.getAllDSMetaInfo("PathDs", meta).get("path"));
		assertEquals(String.join(separator, "data", "alice", "March_2024", "ExplOtherPath", "OtherPathDs.csv"),
				manager.getAllDSMetaInfo("OtherPathDs", meta).get("path"));
	}

	@Test
	void metaLookupsReadTheDatasetsRecord() throws Exception {
		CommunicatorManager manager = Datasets.manager();
		StorageInformation meta = Datasets.metaStorage();
		Map<String, Object> fields = new HashMap<>();
		fields.put("explorationId", "ExplSales");
		fields.put("activeDataId", 42L);
		fields.put("DSTSchema", "{\"name\":\"Sales DST\",\"version\":3}");
		fields.put("alertState", "RAISED");
		// The same map is then changed and reused for TitledDs, which also carries DSTSchema and
		// alertState, with a new explorationId, activeDataId and an added dstitle.
		Datasets.createMetaRecord(manager, "SalesDs", fields);
		fields.put("explorationId", "ExplTitled");
		fields.put("activeDataId", 43L);
		fields.put("dstitle", "Quarterly sales");
		Datasets.createMetaRecord(manager, "TitledDs", fields);

		assertEquals("ExplSales", manager.getDataSetMetaRecord("SalesDs", meta).get("explorationId"));
		assertEquals("SalesDs", manager.getAllDSMetaInfo("SalesDs", meta).get(KEY));
		assertEquals("ExplSales", manager.getExplorationIdForDataset("SalesDs", meta));
		assertEquals("ExplTitled", manager.getExplorationIdForDataset("TitledDs", meta));
		// Small numbers come back from the source as Integer; the long mapping makes them Long.
		assertEquals(Long.valueOf(42L), manager.getActiveDataId("SalesDs"));
		assertEquals(Long.valueOf(43L), manager.getActiveDataId("TitledDs"));
		assertEquals("Sales DST", manager.getDSTDetails("SalesDs", meta).getName());
		Map<String, Object> info = manager.getDSMetaInfo("SalesDs", meta);
		// SalesDs has no dstitle field, so the title is expected to come from the name inside its
		// DSTSchema JSON.
		assertEquals("Sales DST", info.get("dstitle"));
		assertEquals("ExplSales", info.get("explorationId"));
		assertEquals("RAISED", info.get("alertState"));
		// TitledDs has both a schema and a dstitle, and the dstitle value is expected to win.
		assertEquals("Quarterly sales", manager.getDSMetaInfo("TitledDs", meta).get("dstitle"));

		DataSetStatistics stats = new DataSetStatistics();
		stats.setUpdateTime(1710000000000L);
		manager.updateDsLastUpdateTime("SalesDs", meta, stats);
		Map<String, Object> record = manager.getDataSetMetaRecord("SalesDs", meta);
		assertEquals(1710000000000L, ((Number) record.get("DSUpdateTime ")).longValue());
		assertEquals("ExplSales", record.get("explorationId"));
	}

	/** Only a non-empty filter list counts; the exploration lookup keeps only those datasets. */
	@Test
	void filterInfoMarksTheFilteredDatasetsOfAnExploration() throws Exception {
		CommunicatorManager manager = Datasets.manager();
		NamedFilterQueryObject named = new NamedFilterQueryObject();
		named.setName("Open only");
		// The named filter reuses the prefilter of a status EQUALS Open query, so it holds one
		// real condition.
		named.setFilterQuery(query("status", "Open").getPreFilterQuery());
		DataSetFilterInfo filterInfo = new DataSetFilterInfo();
		filterInfo.getFilterInfo().add(named);
		String filter = Serialize_JSON.getJSONString(filterInfo);
		// Four records cover a filter in the target exploration, an empty filter list, no filter
		// field at all, and a filter in another exploration.
		Datasets.createMetaRecord(manager, "FilteredDs", filtered("ExplFilter", filter));
		Datasets.createMetaRecord(manager, "EmptyFilterDs", filtered("ExplFilter", "{\"filterInfo\":[]}"));
		Datasets.createMetaRecord(manager, "NoFilterDs", filtered("ExplFilter", null));
		Datasets.createMetaRecord(manager, "OtherExplDs", filtered("ExplOther", filter));

		assertTrue(manager.isFilterAppliedOnDS("FilteredDs"));
		assertFalse(manager.isFilterAppliedOnDS("EmptyFilterDs"));
		assertFalse(manager.isFilterAppliedOnDS("NoFilterDs"));
		assertEquals(Collections.singleton("FilteredDs"), manager.getFilteredDSIdsByExplorationId("ExplFilter"));
	}

	@Test
	void lookupsOfADatasetWithoutMetaRecordFailWithDS104() throws Exception {
		CommunicatorManager manager = Datasets.manager();
		StorageInformation meta = Datasets.metaStorage();
		// PresentDs gets a meta record with no extra fields, so it exists but lacks DSTSchema.
		Datasets.createMetaRecord(manager, "PresentDs", Collections.emptyMap());

		assertDS104(() -> manager.getDataSetMetaRecord("GhostDs", meta));
		assertDS104(() -> manager.getExplorationIdForDataset("GhostDs", meta));
		assertDS104(() -> manager.getActiveDataId("GhostDs"));
		assertDS104(() -> manager.getDSMetaInfo("GhostDs", meta));
		// A record without a DSTSchema has no DST details either.
		assertDS104(() -> manager.getDSTDetails("PresentDs", meta));
		// A dataset without a meta record reports no filter instead of raising DS_104.
		assertFalse(manager.isFilterAppliedOnDS("GhostDs"));
	}

	private static void assertDS104(Executable lookup) {
		assertEquals("DS_104", assertThrows(DataStoreException.class, lookup).getErrorCode());
	}

	/** A META storage keyed by PRIMARYKEY, with its index created as a system index. */
	private static StorageInformation systemStorage(String dsId, String indexName) throws Exception {
		// The row id is set to PRIMARYKEY so the storage keys its records by that field.
		StorageInformation si = new StorageInformation(dsId, indexName, StorageType.META, StorageInformation.LATEST_VERSION);
		si.setRowId(KEY);
		return createSystemIndex(si);
	}

	/** Creates the index of a META storage, with an empty data schema, when it is missing. */
	private static StorageInformation createSystemIndex(StorageInformation si) throws Exception {
		IndexConfigurationInformation ici = new IndexConfigurationInformation(si);
		// An empty data schema is enough, since system records are plain maps. The system-index
		// flag is set before creation.
		ici.setDataSchema(new ArrayList<>());
		ici.setSystemIndex(true);
		Datasets.manager().getESCommunicator().createIndex(ici, false);
		return si;
	}

	private static Map<String, Object> record(String key, String status, int rank) {
		Map<String, Object> record = new HashMap<>();
		record.put(KEY, key);
		record.put("status", status);
		record.put("rank", rank);
		return record;
	}

	/** A dataset_meta_info record of the dataset in the exploration. */
	private static Map<String, Object> meta(String dsId, String explorationId) {
		Map<String, Object> record = new HashMap<>();
		record.put(KEY, dsId);
		record.put(ICLConstants.DATASET_ID, dsId);
		record.put("explorationId", explorationId);
		return record;
	}

	private static Map<String, Object> filtered(String explorationId, String filterInfo) {
		Map<String, Object> fields = new HashMap<>();
		fields.put("explorationId", explorationId);
		if (filterInfo != null) {
			fields.put("DSFilterInfo", filterInfo);
		}
		return fields;
	}

	@SafeVarargs
	private static List<Map<String, Object>> rows(Map<String, Object>... records) {
		// Wrapping in an ArrayList gives a mutable list instead of the fixed-size view from
		// Arrays.asList.
		return new ArrayList<>(Arrays.asList(records));
	}

	/** A query with one prefilter: column EQUALS value. */
	private static DataStoreQuery query(String column, String value) {
		// One STRING column compared with EQUALS against a single value. The value list is a
		// mutable ArrayList.
		FilterQuery filter = new FilterQuery(Constants.FilterCriteria.EQUALS, new ColumnInfo(column, SystemDataType.STRING));
		filter.setValues(new ArrayList<>(Collections.singletonList(value)));
		FilterQueryObject group = new FilterQueryObject("1", Constants.FilterCondition.AND);
		group.setQueries(new ArrayList<>(Collections.singletonList(filter)));
		OuterFilterObject prefilter = new OuterFilterObject();
		prefilter.setFilterCondition(Constants.FilterCondition.AND);
		Map<String, FilterQueryObject> groups = new HashMap<>();
		// The single AND group is stored under the column name inside an AND prefilter, which
		// becomes the query's prefilter.
		groups.put(column, group);
		prefilter.setFilterQueries(groups);
		DataStoreQuery query = new DataStoreQuery();
		query.setPreFilterQuery(prefilter);
		return query;
	}

	private static List<String> keys(List<Map<String, Object>> records) {
		return records.stream().map(r -> (String) r.get(KEY)).collect(Collectors.toList());
	}

	private static Map<String, Map<String, Object>> byKey(List<Map<String, Object>> records) {
		// Collectors.toMap throws on a duplicate key, so byKey also fails if a read returns the
		// same record twice.
		return records.stream().collect(Collectors.toMap(r -> (String) r.get(KEY), r -> r));
	}
}
