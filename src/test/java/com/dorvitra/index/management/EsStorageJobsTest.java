/*
 * Integration tests that run a shared CommunicatorManager against the servers started by the
 * TestServers extension, checking each storage job by reading its rows back. Rows come from
 * rows(), with values derived from the digits of their ids, and datasets come from dataset(),
 * which writes a meta record first. Each job is then run through the manager, and its effect is
 * read back with read() or readWithSystemColumns(), both keyed by row id through byId(). The
 * manager and meta storage are static and set once in createSharedIndex, which must run before any
 * test that uses INDEX. Tests use distinct dataset ids so their rows in the shared index stay
 * apart.
 */
package com.dorvitra.index.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.dorvitra.datastorequery.common.Constants.FilterCondition;
import com.dorvitra.datastorequery.common.Constants.FilterCriteria;
import com.dorvitra.datastorequery.queries.ColumnInfo;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.FilterQuery;
import com.dorvitra.datastorequery.queries.FilterQueryObject;
import com.dorvitra.datastorequery.queries.OuterFilterObject;
import com.dorvitra.index.common.DataSetInsertOtherInfo;
import com.dorvitra.index.common.DataSetStatistics;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexCommunicationConfiguration.GenericConfig;
import com.dorvitra.index.common.IndexConfigurationInformation;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.common.StorageInformation.StorageInformationUpdateMode;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.interfaces.IndexCommunicator;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.testsupport.Datasets;
import com.dorvitra.testsupport.TestServers;

/**
 * The jobs on a dataset's Elasticsearch storage: create, evolve and drop its index; ingest,
 * update, delete by id and by query, and count. Each test puts two datasets with the same row ids
 * into one index, so it also shows that a job touches its own dataset only.
 */
@ExtendWith(TestServers.class)
class EsStorageJobsTest {

	/**
	 * The index shared by most tests, created once before them; the datasets that share it are
	 * kept apart only by their ids.
	 */
	private static final String INDEX = "es-storage-jobs";
	/**
	 * Base time for the CREATED column: rows() adds the row number, so "r2" gets 1700000000002.
	 */
	private static final long T0 = 1700000000000L;

	/**
	 * Shared by every test and helper; assigned once in createSharedIndex.
	 */
	private static CommunicatorManager manager;
	/**
	 * Passed to every ingest, update and delete so the job can stamp the dataset's meta record.
	 */
	private static StorageInformation meta;

	@BeforeAll
	static void createSharedIndex() throws Exception {
		manager = Datasets.manager();
		meta = Datasets.metaStorage();
		// SetupDs only supplies the mapping built from Datasets.properties(); no rows are written
		// for it.
		StorageInformation si = Datasets.storage("SetupDs", INDEX, Datasets.properties(), PersistenceType.STORAGE);
		assertTrue(manager.getESCommunicator().createIndex(Datasets.indexConfig(si), false));
	}

	@Test
	void indexIsCreatedEvolvedAndDropped() throws Exception {
		IndexCommunicator es = manager.getESCommunicator();
		// Uses its own index so that creating, wiping and dropping it leaves the shared index
		// alone.
		StorageInformation si = dataset("LifeCycleDs", "es-storage-life");
		IndexConfigurationInformation ici = Datasets.indexConfig(si);

		assertFalse(es.isExist(si));
		assertTrue(es.createIndex(ici, false));
		assertTrue(es.isExist(si));
		// A second unforced creation finds the index and returns false without touching it.
		assertFalse(es.createIndex(ici, false));
		manager.ingestRecordsInIndex(rows("r1", "r2"), false, si, meta);
		assertEquals(2, manager.getDSRecordsCount("LifeCycleDs", si));
		// Forced creation drops the existing index with its records.
		assertTrue(es.createIndex(ici, true));
		assertEquals(0, manager.getDSRecordsCount("LifeCycleDs", si));

		// The mapping lists storage column ids, which is why PRICE is looked up through
		// getStorageColumnId.
		List<String> fields = es.getExistingFieldsInIndex(ici);
		assertTrue(fields.contains(si.getStorageColumnId(Datasets.PRICE)), fields.toString());
		assertFalse(fields.contains("s_extra"));
		// The schema is replaced by the one new column, and addColumnIndexMapping adds mappings
		// for the schema's columns; "s_extra" is used as the field name as it stands.
		ici.setDataSchema(new ArrayList<>(Collections.singletonList(Datasets.column("s_extra", SystemDataType.LONG))));
		assertTrue(es.addColumnIndexMapping(ici));
		assertTrue(es.getExistingFieldsInIndex(ici).contains("s_extra"));

		// 1000 is the limit the index was created with; updateIndexFieldLimit takes the new limit
		// from ici.
		assertEquals(1000, es.getIndexFieldLimit(ici));
		ici.setTotalFieldLimit(1500);
		es.updateIndexFieldLimit(ici);
		assertEquals(1500, es.getIndexFieldLimit(ici));

		assertTrue(es.deleteIndex(si));
		assertFalse(es.isExist(si));
	}

	@Test
	void ingestStoresTypedRowsOfItsDatasetAndStampsTheMetaRecord() throws Exception {
		StorageInformation sales = dataset("IngestSalesDs", INDEX);
		StorageInformation stock = dataset("IngestStockDs", INDEX);
		// Stock gets row r1 first, so the sales ingest below must still count its own r1 as new,
		// not as an update.
		manager.ingestRecordsInIndex(rows("r1"), false, stock, meta);

		// Taken before the ingest so it is a lower bound for every time the ingest stamps.
		long before = System.currentTimeMillis();
		DataSetStatistics stats = manager.ingestRecordsInIndex(rows("r1", "r2", "r3"), false, sales, meta);

		assertEquals(3, stats.getTotalNewRecords());
		assertEquals(0, stats.getTotalUpdatedRecords());
		// Three, not four: stock's r1 in the same index is not counted.
		assertEquals(3, stats.getTotalRecordsPresent());
		// Null, not an empty set, when no row was updated.
		assertNull(stats.getUpdatedColumnIds());
		Map<String, Map<String, Object>> read = read(sales);
		assertEquals(new HashSet<>(Arrays.asList("r1", "r2", "r3")), read.keySet());
		Map<String, Object> r2 = read.get("r2");
		assertEquals("name r2", r2.get(Datasets.NAME));
		// The count comes back as a Long, while the price is compared through Number so any
		// numeric type read back passes.
		assertEquals(2L, r2.get(Datasets.COUNT));
		assertEquals(2.5, ((Number) r2.get(Datasets.PRICE)).doubleValue());
		// False because 2 is even; rows() sets the flag only for odd numbers.
		assertEquals(Boolean.FALSE, r2.get(Datasets.FLAG));
		assertEquals(T0 + 2, r2.get(Datasets.CREATED));
		assertEquals("12.5,77.2", r2.get(Datasets.LOCATION));
		assertEquals(Arrays.asList("a", "r2"), r2.get(Datasets.TAGS));
		assertEquals(1, read(stock).size());
		// The system columns are returned only when the query asks for them.
		Map<String, Object> system = readWithSystemColumns(sales).get("r2");
		assertEquals("IngestSalesDs", system.get("sys_dsid_c57d41f4"));
		assertTrue((Long) system.get("sys_creationtime_c57d41f4") >= before);

		Map<String, Object> metaRecord = manager.getDataSetMetaRecord("IngestSalesDs", meta);
		// Parsed through toString, so the stored value may be a number or a string.
		long stamped = Long.parseLong(metaRecord.get(ICLConstants.DATASET_UPDATE_TIME).toString());
		// The returned time is taken again when the counts are set, just after the stamp.
		assertTrue(stamped >= before && stamped <= stats.getUpdateTime(), metaRecord.toString());
	}

	/**
	 * Rows whose ids exist are found across several bulk batches (chunkSize 20) and updated; they
	 * keep their creation time.
	 */
	@Test
	void ingestOfExistingRowIdsUpdatesThemAndReplaceWipesTheDatasetFirst() throws Exception {
		StorageInformation sales = dataset("ReplaceSalesDs", INDEX);
		StorageInformation stock = dataset("ReplaceStockDs", INDEX);
		// Twenty-five rows span two bulk batches of twenty.
		manager.ingestRecordsInIndex(rows(range(1, 25)), false, sales, meta);
		manager.ingestRecordsInIndex(rows("r1", "r2"), false, stock, meta);
		// Kept to show below that updating r1 does not restamp its creation time.
		long created = (Long) readWithSystemColumns(sales).get("r1").get("sys_creationtime_c57d41f4");

		// r1 to r45: the first 25 exist and the last 20 are new, giving the 20 new, 25 updated and
		// 45 present checked below.
		List<Map<String, Object>> again = rows(range(1, 45));
		for (Map<String, Object> row : again) {
			row.put(Datasets.NAME, "renamed");
		}
		DataSetStatistics stats = manager.ingestRecordsInIndex(again, false, sales, meta);

		assertEquals(20, stats.getTotalNewRecords());
		assertEquals(25, stats.getTotalUpdatedRecords());
		assertEquals(45, stats.getTotalRecordsPresent());
		assertTrue(stats.getUpdatedColumnIds().contains(Datasets.NAME), String.valueOf(stats.getUpdatedColumnIds()));
		Map<String, Map<String, Object>> read = readWithSystemColumns(sales);
		assertEquals(45, read.size());
		assertTrue(read.values().stream().allMatch(r -> "renamed".equals(r.get(Datasets.NAME))));
		assertEquals(created, read.get("r1").get("sys_creationtime_c57d41f4"));
		// Strictly later, so the update stamps a new record update time.
		assertTrue((Long) read.get("r1").get("sys_recordupdatetime_c57d41f4") > created);
		// Stock's r2 has the same id but keeps its original name.
		assertEquals("name r2", read(stock).get("r2").get(Datasets.NAME));

		// With replace set, the dataset is wiped before r9 is written, so only r9 is present,
		// while stock keeps its two rows.
		stats = manager.ingestRecordsInIndex(rows("r9"), true, sales, meta);
		assertEquals(1, stats.getTotalNewRecords());
		assertEquals(1, stats.getTotalRecordsPresent());
		assertEquals(Collections.singleton("r9"), read(sales).keySet());
		assertEquals(2, read(stock).size());
	}

	/**
	 * In APPENDALL mode every ingested row gets a new system key, so the same rows sent twice are
	 * kept twice, and a row is deleted by its system key.
	 */
	@Test
	void appendAllModeKeepsEveryRowAndDeletesBySystemKey() throws Exception {
		StorageInformation sales = dataset("AppendSalesDs", INDEX);
		DataSetInsertOtherInfo insertInfo = new DataSetInsertOtherInfo();
		insertInfo.setMode(ICLConstants.TransferDataSetMode.APPENDALL);
		// The insert info is set on the storage information, so it governs every ingest that uses
		// sales from here on.
		sales.setDsInsertOtherInfo(insertInfo);
		manager.ingestRecordsInIndex(rows("r1", "r2"), false, sales, meta);
		List<Map<String, Object>> second = rows("r1", "r2");
		// Kept in a variable because the ingest writes the system keys into these maps.
		DataSetStatistics stats = manager.ingestRecordsInIndex(second, false, sales, meta);

		assertEquals(2, stats.getTotalNewRecords());
		assertEquals(4, stats.getTotalRecordsPresent());
		// Counted as a list: read() would fail here, since byId rejects the repeated row ids.
		assertEquals(4, manager.getRecordsForDS(new DataStoreQuery(), sales).size());

		// The ingest wrote each row's system key back into the caller's map.
		String systemKey = (String) second.get(0).get("_dorvitra_id_");
		// With true the given ids are system keys; the delete-by-id test passes false with row
		// ids.
		stats = manager.deleteRecordsFromDS(Collections.singletonList(systemKey), sales, meta, true);
		assertEquals(1, stats.getTotalDeletedRecords());
		assertEquals(3, stats.getTotalRecordsPresent());
		// The system key is a system column, so it is only present with systemColumnsQuery.
		Set<Object> keys = manager.getRecordsForDS(systemColumnsQuery(), sales).stream()
				.map(r -> r.get("_dorvitra_id_")).collect(Collectors.toSet());
		assertEquals(3, keys.size());
		assertFalse(keys.contains(systemKey));
	}

	@Test
	void updateChangesTheGivenColumnsOnly() throws Exception {
		StorageInformation sales = dataset("UpdateSalesDs", INDEX);
		StorageInformation stock = dataset("UpdateStockDs", INDEX);
		manager.ingestRecordsInIndex(rows("r1", "r2"), false, sales, meta);
		manager.ingestRecordsInIndex(rows("r1"), false, stock, meta);

		// Only the id and two columns are given; the name and creation time must keep their
		// ingested values.
		Map<String, Object> change = new HashMap<>();
		change.put(Datasets.ID, "r1");
		change.put(Datasets.COUNT, 41L);
		change.put(Datasets.TAGS, Arrays.asList("x", "y", "z"));
		DataSetStatistics stats = manager.updateRecordsInIndex(new ArrayList<>(Collections.singletonList(change)), sales, meta);

		assertEquals(1, stats.getTotalUpdatedRecords());
		// Still two rows: an update never adds a row.
		assertEquals(2, stats.getTotalRecordsPresent());
		Map<String, Object> r1 = read(sales).get("r1");
		assertEquals(41L, r1.get(Datasets.COUNT));
		assertEquals(Arrays.asList("x", "y", "z"), r1.get(Datasets.TAGS));
		assertEquals("name r1", r1.get(Datasets.NAME));
		assertEquals(T0 + 1, r1.get(Datasets.CREATED));
		// Stock's r1 keeps count 1, so the update hit only the sales row.
		assertEquals(1L, read(stock).get("r1").get(Datasets.COUNT));

		// There is no upsert: a row that was never written is an error, and it is not created.
		Map<String, Object> absent = new HashMap<>();
		absent.put(Datasets.ID, "r7");
		absent.put(Datasets.COUNT, 7L);
		DataStoreException missing = assertThrows(DataStoreException.class,
				() -> manager.updateRecordsInIndex(new ArrayList<>(Collections.singletonList(absent)), sales, meta));
		// The message is expected to carry the node's "document missing" error for r7.
		assertTrue(missing.getMessage().contains("document missing"), missing.getMessage());
		assertEquals(2, manager.getDSRecordsCount("UpdateSalesDs", sales));
	}

	/**
	 * A row the node refuses next to a row that exists, or a batch that times out on every attempt
	 * (a full batch of chunkSize 20, then a final one), fails the ingest instead of passing as stored.
	 */
	@Test
	void ingestFailsWhenRowsAreNotStored() throws Exception {
		StorageInformation sales = dataset("NotStoredSalesDs", INDEX);
		manager.ingestRecordsInIndex(rows("r1"), false, sales, meta);
		// r1 already exists and r2 is new; r2's text count cannot go into the numeric field.
		List<Map<String, Object>> refused = rows("r1", "r2");
		refused.get(1).put(Datasets.COUNT, "many");
		assertThrows(DataStoreException.class, () -> manager.ingestRecordsInIndex(refused, false, sales, meta));

		// The live configuration is changed in place, and the finally block restores both values
		// so later tests ingest normally.
		GenericConfig config = manager.updatedConfiguration().genericConfig;
		long timeout = config.esIngestCallTimeout;
		int attempts = config.maxIngestReryAttempts;
		// A zero timeout makes each bulk call time out, and each batch is tried twice before
		// giving up.
		config.esIngestCallTimeout = 0;
		config.maxIngestReryAttempts = 2;
		try {
			// range(3, 22) is twenty rows, exactly one full batch; the next call sends a single
			// row as a final, partial batch.
			assertThrows(DataStoreException.class, () -> manager.ingestRecordsInIndex(rows(range(3, 22)), false, sales, meta));
			assertThrows(DataStoreException.class, () -> manager.ingestRecordsInIndex(rows("r30"), false, sales, meta));
		} finally {
			config.esIngestCallTimeout = timeout;
			config.maxIngestReryAttempts = attempts;
		}
	}

	/** A value that cannot be made into its field fails the update, and the ingest, of its row. */
	@Test
	void aValueThatCannotBeWrittenFailsItsRow() throws Exception {
		StorageInformation sales = dataset("BadValueSalesDs", INDEX);
		manager.ingestRecordsInIndex(rows("r1"), false, sales, meta);
		Map<String, Object> change = new HashMap<>();
		change.put(Datasets.ID, "r1");
		change.put(Datasets.COUNT, 5L);
		// The location is given in braces rather than as the plain "lat,lon" text that rows()
		// writes.
		change.put(Datasets.LOCATION, "{12.5,77.5}");
		assertThrows(DataStoreException.class,
				() -> manager.updateRecordsInIndex(new ArrayList<>(Collections.singletonList(change)), sales, meta));
		List<Map<String, Object>> bad = rows("r2");
		bad.get(0).put(Datasets.LOCATION, "{12.5,77.5}");
		assertThrows(DataStoreException.class, () -> manager.ingestRecordsInIndex(bad, false, sales, meta));
		assertEquals(Collections.singleton("r1"), read(sales).keySet());
		// r1's count is still 1, so the valid count change in the same row was not written either.
		assertEquals(1L, read(sales).get("r1").get(Datasets.COUNT));
	}

	@Test
	void deleteByIdRemovesTheGivenRowsOfTheDataset() throws Exception {
		StorageInformation sales = dataset("DeleteSalesDs", INDEX);
		StorageInformation stock = dataset("DeleteStockDs", INDEX);
		manager.ingestRecordsInIndex(rows("r1", "r2", "r3", "r4"), false, sales, meta);
		manager.ingestRecordsInIndex(rows("r1", "r2", "r3", "r4"), false, stock, meta);

		// Duplicates are sent once, and an id that is not there is not counted.
		DataSetStatistics stats = manager.deleteRecordsFromDS(Arrays.asList("r1", "r1", "r8"), sales, meta, false);
		assertEquals(1, stats.getTotalDeletedRecords());
		assertEquals(3, stats.getTotalRecordsPresent());

		// One id in, one entry back from deleteRecordsFromIndex.
		assertEquals(1, manager.deleteRecordsFromIndex(new HashSet<>(Arrays.asList("r3")), sales).size());

		assertEquals(new HashSet<>(Arrays.asList("r2", "r4")), read(sales).keySet());
		// Stock shares the row ids but keeps all four rows.
		assertEquals(4, read(stock).size());
	}

	@Test
	void deleteByQueryRemovesMatchingRowsOfTheDataset() throws Exception {
		StorageInformation sales = dataset("QuerySalesDs", INDEX);
		StorageInformation stock = dataset("QueryStockDs", INDEX);
		manager.ingestRecordsInIndex(rows("r1", "r2", "r3", "r4"), false, sales, meta);
		manager.ingestRecordsInIndex(rows("r1", "r2", "r3", "r4"), false, stock, meta);

		// An OR pre-filter must stay inside the dataset.
		DataStoreQuery query = query(filter(FilterCriteria.LESSTHEN, Datasets.COUNT, SystemDataType.LONG, "2"));
		query.getPreFilterQuery().setFilterCondition(FilterCondition.OR);
		FilterQueryObject second = new FilterQueryObject("h", FilterCondition.AND);
		second.setQueries(new ArrayList<>(Collections.singletonList(
				filter(FilterCriteria.GREATERTHEN, Datasets.COUNT, SystemDataType.LONG, "3"))));
		query.getPreFilterQuery().addFilterQuery(second);
		// Had the OR escaped the dataset filter, stock's r1 and r4 would match too; stock keeps
		// all four.
		DataSetStatistics stats = manager.deleteDatasetRecordsByQuery(sales, meta, query);
		assertEquals(2, stats.getTotalDeletedRecords());
		assertEquals(2, stats.getTotalRecordsPresent());
		assertEquals(new HashSet<>(Arrays.asList("r2", "r3")), read(sales).keySet());
		assertEquals(4, read(stock).size());

		// Returns 2, the rows r2 and r3 left after the query delete.
		assertEquals(2, manager.deleteAllDatasetRecords(sales, PersistenceType.STORAGE));
		assertEquals(0, manager.getDSRecordsCount("QuerySalesDs", sales));
		assertEquals(4, read(stock).size());
	}

	/**
	 * The same row ids are loaded under no, an earlier and the current active data id; each load
	 * is its own set of rows, counted and purged by its id.
	 */
	@Test
	void deleteOldRecordsKeepsOnlyTheCurrentActiveData() throws Exception {
		StorageInformation sales = dataset("OldSalesDs", INDEX);
		StorageInformation stock = dataset("OldStockDs", INDEX);
		manager.ingestRecordsInIndex(rows("r1", "r2"), false, sales, meta);
		sales.setActiveDataId(1L);
		manager.ingestRecordsInIndex(rows("r1", "r2"), false, sales, meta);
		sales.setActiveDataId(2L);
		// Both rows count as new under active data id 2, though r1 exists under earlier loads.
		DataSetStatistics stats = manager.ingestRecordsInIndex(rows("r1", "r3"), false, sales, meta);
		assertEquals(2, stats.getTotalNewRecords());
		// Only the load of the current active data id is counted and read.
		assertEquals(2, manager.getDSRecordsCount("OldSalesDs", sales));
		assertEquals(new HashSet<>(Arrays.asList("r1", "r3")), read(sales).keySet());
		manager.ingestRecordsInIndex(rows("r1"), false, stock, meta);

		// Purges every load of this dataset other than the one with active data id 2.
		manager.deleteOldDatasetRecordsByQuery(sales, meta, 2L);

		// The job clears the active data id, and the kept rows are still found without it.
		assertNull(sales.getActiveDataId());
		assertEquals(2, manager.getDSRecordsCount("OldSalesDs", sales));
		assertEquals(new HashSet<>(Arrays.asList("r1", "r3")), read(sales).keySet());
		assertEquals(1, read(stock).size());
	}

	@Test
	void countsAndStatisticsCoverTheDatasetOnly() throws Exception {
		StorageInformation sales = dataset("CountSalesDs", INDEX);
		StorageInformation stock = dataset("CountStockDs", INDEX);
		long before = System.currentTimeMillis();
		DataSetStatistics ingested = manager.ingestRecordsInIndex(rows("r1", "r2", "r3"), false, sales, meta);
		manager.ingestRecordsInIndex(rows("r1"), false, stock, meta);

		assertEquals(3, manager.getDSRecordsCount("CountSalesDs", sales));
		// COUNT <= 2 matches sales' r1 and r2; stock's r1 is not counted.
		assertEquals(2, manager.getDSMatchedRecordsCount(
				query(filter(FilterCriteria.LESSTHENEQUAL, Datasets.COUNT, SystemDataType.LONG, "2")), sales));
		DataSetStatistics stats = manager.getDSStatisticsForDSId("CountSalesDs", sales);
		assertEquals(3, stats.getTotalRecordsPresent());
		// The update time comes from the meta record, stamped during the ingest above.
		assertTrue(stats.getUpdateTime() >= before && stats.getUpdateTime() <= ingested.getUpdateTime());
		// The name comes from the schema JSON that dataset() writes into the meta record.
		assertEquals("CountSalesDsType", stats.getDstDetails().getName());

		// Built without dataset(), so it has no meta record, and the statistics call fails naming
		// the id.
		StorageInformation unknown = Datasets.storage("CountOtherDs", INDEX, Datasets.properties(), PersistenceType.STORAGE);
		DataStoreException noMeta = assertThrows(DataStoreException.class,
				() -> manager.getDSStatisticsForDSId("CountOtherDs", unknown));
		assertTrue(noMeta.getMessage().contains("CountOtherDs"), noMeta.getMessage());
	}

	/**
	 * A CACHE dataset (storage version 2) whose multi-valued column is not supported: the column
	 * has no storage column, so the other columns are written and read without it.
	 */
	@Test
	void cacheDatasetLeavesOutAnUnsupportedMultivalueColumn() throws Exception {
		List<DSTProperty> props = Datasets.properties();
		// Changes the property objects in this list, which then go into the storage information
		// below.
		props.stream().filter(p -> Datasets.TAGS.equals(p.getId())).forEach(p -> p.setSupported(false));
		StorageInformation si = new StorageInformation("MvCacheDs", "es-storage-mv-cache",
				StorageInformationUpdateMode.NEWSTORAGE, StorageType.DATA, props, 2, null, PersistenceType.CACHE);
		// Dropped first so createTable starts from no table and returns true.
		manager.getIgniteCommunicator().dropTable(si);
		assertTrue(manager.getIgniteCommunicator().createTable(Datasets.indexConfig(si)));

		// The rows still carry TAGS values; they are left out because the column has no storage
		// column.
		manager.ingestRecordsInIndex(rows("r1", "r2"), false, si, meta);

		Map<String, Map<String, Object>> read = read(si);
		assertEquals(new HashSet<>(Arrays.asList("r1", "r2")), read.keySet());
		assertEquals(2L, read.get("r2").get(Datasets.COUNT));
		assertFalse(read.get("r2").containsKey(Datasets.TAGS), read.get("r2").toString());
		// Dropped again so the table does not outlive the test.
		manager.getIgniteCommunicator().dropTable(si);
	}

	/** A dataset in the given index, with its meta record; the DST name is the id plus "Type". */
	private static StorageInformation dataset(String dsId, String index) throws Exception {
		Map<String, Object> fields = new HashMap<>();
		// The schema JSON holds only the name, which is all the statistics test reads from it.
		fields.put(ICLConstants.DATASET_SCHEMA, "{\"name\":\"" + dsId + "Type\"}");
		Datasets.createMetaRecord(manager, dsId, fields);
		return Datasets.storage(dsId, index, Datasets.properties(), PersistenceType.STORAGE);
	}

	/** Rows whose values follow the digits of their ids: "r2" has count 2, price 2.5, ... */
	private static List<Map<String, Object>> rows(String... ids) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (String id : ids) {
			// Ids must be "r" followed by digits, or parseInt throws; "r12" gives count 12, price
			// 12.5, flag false, time T0 + 12, location "12.5,77.12" and tags a, r12.
			int n = Integer.parseInt(id.substring(1));
			rows.add(Datasets.row(id, "name " + id, n, n + 0.5, n % 2 == 1, T0 + n, "12.5,77." + n,
					new ArrayList<>(Arrays.asList("a", id))));
		}
		return rows;
	}

	/** Row ids "r<from>" to "r<to>". */
	private static String[] range(int from, int to) {
		// Both ends are included: range(3, 22) gives twenty ids.
		return IntStream.rangeClosed(from, to).mapToObj(n -> "r" + n).toArray(String[]::new);
	}

	/** The dataset's rows by row id, read back through the manager. */
	private static Map<String, Map<String, Object>> read(StorageInformation si) throws Exception {
		// An empty query has no filter and no system columns.
		return byId(manager.getRecordsForDS(new DataStoreQuery(), si));
	}

	/** The same, with the system columns the library stamps. */
	private static Map<String, Map<String, Object>> readWithSystemColumns(StorageInformation si) throws Exception {
		return byId(manager.getRecordsForDS(systemColumnsQuery(), si));
	}

	private static DataStoreQuery systemColumnsQuery() {
		DataStoreQuery query = new DataStoreQuery();
		query.setAddSystemColumns(true);
		return query;
	}

	private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> records) {
		// A TreeMap, so rows are kept in id order.
		Map<String, Map<String, Object>> byId = new TreeMap<>();
		for (Map<String, Object> record : records) {
			// put returns the row already stored under the id, so a second row with the same id
			// fails the test.
			assertNull(byId.put((String) record.get(Datasets.ID), record), "row read twice");
		}
		return byId;
	}

	private static FilterQuery filter(FilterCriteria criteria, String column, SystemDataType type, String... values) {
		FilterQuery filter = new FilterQuery(criteria, new ColumnInfo(column, type));
		// Values are strings even for LONG columns, and the list is mutable.
		filter.setValues(new ArrayList<>(Arrays.asList(values)));
		return filter;
	}

	/** A query whose pre-filter is one AND group of the given conditions. */
	private static DataStoreQuery query(FilterQuery... filters) {
		// Callers may change the outer condition and add groups later, as the delete-by-query test
		// does.
		FilterQueryObject group = new FilterQueryObject("g", FilterCondition.AND);
		group.setQueries(new ArrayList<>(Arrays.asList(filters)));
		OuterFilterObject outer = new OuterFilterObject();
		outer.setFilterCondition(FilterCondition.AND);
		outer.addFilterQuery(group);
		DataStoreQuery query = new DataStoreQuery();
		query.setPreFilterQuery(outer);
		return query;
	}
}
