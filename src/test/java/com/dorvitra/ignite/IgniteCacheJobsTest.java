/*
 * Exercises the Ignite-backed CACHE path of CommunicatorManager and of the thin-client
 * communicator against a running test node, checking both results and isolation between datasets.
 * The manager and communicator are static, built once in createMetaRecords and shared by every
 * test. Each test then starts from a dropped and recreated table written by
 * createTableWithBothDatasets. Expected id sets are derived from the row formulas in salesRow and
 * the ReturnsDs loop, often through idsWhere. Rows are compared through byId, which fails on a
 * repeated id.
 */
package com.dorvitra.ignite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import org.apache.ignite.Ignition;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.client.ClientException;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.configuration.ClientConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.ColumnInfo;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.FilterQuery;
import com.dorvitra.datastorequery.queries.FilterQueryObject;
import com.dorvitra.datastorequery.queries.OuterFilterObject;
import com.dorvitra.datastorequery.queries.SortQueryObject;
import com.dorvitra.datastorequery.queries.TransformationQueryObject;
import com.dorvitra.datastorequery.queries.transformation.AggregationTransform;
import com.dorvitra.datastorequery.queries.transformation.Dimension;
import com.dorvitra.datastorequery.queries.transformation.Measure;
import com.dorvitra.datastorequery.queries.transformation.ReductionAlgorithm;
import com.dorvitra.index.common.DataSetStatistics;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.common.StorageInformation.StorageInformationUpdateMode;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.index.management.CommunicatorManager;
import com.dorvitra.platformsdk.businesstypes.DSTComparer.CompareResult;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.testsupport.Collector;
import com.dorvitra.testsupport.Datasets;
import com.dorvitra.testsupport.TestServers;

/**
 * The jobs of CACHE datasets, stored in Ignite SQL tables: table DDL, writes, deletes, counts,
 * reads and aggregation. Two datasets share one table; SalesDs has 30 rows and ReturnsDs 4 rows
 * whose business ids repeat SalesDs ones, so every job must keep to its own dataset.
 */
@ExtendWith(TestServers.class)
class IgniteCacheJobsTest {

	/**
	 * Both StorageInformation objects name this one table, so dropping and creating it through
	 * sales alone also resets ReturnsDs.
	 */
	private static final String TABLE = "ignite-cache-jobs";
	private static final String SALES = "SalesDs", RETURNS = "ReturnsDs";
	/**
	 * Row i is named NAMES[i % 3]: multiples of 3 are Alpha, i % 3 == 1 gives Beta, and i % 3 == 2
	 * gives Gamma. Most expected sets below follow from this.
	 */
	private static final String[] NAMES = { "Alpha", "Beta", "Gamma" };
	/**
	 * Row i of SalesDs is created at BASE + i * DAY, with DAY being one day in milliseconds.
	 */
	private static final long BASE = 1_600_000_000_000L, DAY = 86_400_000L;
	private static final int SALES_ROWS = 30, RETURNS_ROWS = 4;

	/**
	 * Set once for the whole class and shared. Only the per-test StorageInformation fields below
	 * are rebuilt in each test.
	 */
	private static CommunicatorManager manager;
	private static IgniteCommunicatorThinClient ignite;
	private StorageInformation sales;
	private StorageInformation returns;

	@BeforeAll
	static void createMetaRecords() throws Exception {
		manager = Datasets.manager();
		ignite = manager.getIgniteCommunicator();
		Map<String, Object> fields = new HashMap<>();
		// The update time starts at 1, so deleteRecordsByIdRemovesOnlyThatDatasetsRows can
		// recognise a later stamp as any value above 1.
		fields.put(ICLConstants.DATASET_UPDATE_TIME, 1L);
		Datasets.createMetaRecord(manager, SALES, fields);
		Datasets.createMetaRecord(manager, RETURNS, fields);
	}

	/** A fresh table holding both datasets, written through the manager. */
	@BeforeEach
	void createTableWithBothDatasets() throws Exception {
		sales = Datasets.storage(SALES, TABLE, Datasets.properties(), PersistenceType.CACHE);
		returns = Datasets.storage(RETURNS, TABLE, Datasets.properties(), PersistenceType.CACHE);
		// Dropping first removes rows and columns left by an earlier test; createTable must then
		// report success.
		ignite.dropTable(sales);
		assertTrue(ignite.createTable(Datasets.indexConfig(sales)));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = 1; i <= SALES_ROWS; i++) {
			rows.add(salesRow(i));
		}
		// ReturnsDs is written into the same table with the same business ids r1 to r4. Every
		// isolation assertion relies on this.
		manager.ingestRecordsInIndex(rows, false, sales, Datasets.metaStorage());
		rows = new ArrayList<>();
		for (int i = 1; i <= RETURNS_ROWS; i++) {
			// ReturnsDs row i has name NAMES[i % 3] (r1 Beta, r2 Gamma, r3 Alpha, r4 Beta) and
			// count 100 + i. So all four also satisfy alphaOrCountAbove(25).
			rows.add(Datasets.row("r" + i, NAMES[i % 3], 100 + i, 0.5, true, BASE, "1.0,2.0", Arrays.asList("ret")));
		}
		manager.ingestRecordsInIndex(rows, false, returns, Datasets.metaStorage());
	}

	/**
	 * Row i has count i, price i * 1.5, a flag that is true for even i, a location ending in 70 +
	 * i, and tags t<i % 4> plus all. For example, i = 4 gives Beta, 4, 6.0, true, t0 and all.
	 */
	static Map<String, Object> salesRow(int i) {
		return Datasets.row("r" + i, NAMES[i % 3], i, i * 1.5, i % 2 == 0, BASE + i * DAY, "12.5," + (70 + i),
				Arrays.asList("t" + (i % 4), "all"));
	}

	@Test
	void createTableAddColumnAndDropTable() throws Exception {
		List<DSTProperty> props = Datasets.properties();
		// A separate table, so the schema change does not touch the shared one.
		StorageInformation si = Datasets.storage("DdlDs", "ignite-cache-ddl", props, PersistenceType.CACHE);
		ignite.dropTable(si);
		assertTrue(ignite.createTable(Datasets.indexConfig(si)));

		DSTProperty discount = Datasets.property("discount", SystemDataType.DOUBLE, null);
		props.add(discount);
		// The evolved StorageInformation carries the extended property list and a change map
		// marking discount as NEW_PROP_ADDED. That pair is what addColumnInTable is given.
		Map<String, Set<CompareResult>> changes = new HashMap<>();
		changes.put("discount", Collections.singleton(CompareResult.NEW_PROP_ADDED));
		StorageInformation evolved = new StorageInformation("DdlDs", "ignite-cache-ddl",
				StorageInformationUpdateMode.UPDATESTORAGE, StorageType.DATA, props, StorageInformation.LATEST_VERSION,
				changes, PersistenceType.CACHE);
		assertTrue(ignite.addColumnInTable(Datasets.indexConfig(evolved)));
		// Nothing new: no statement, still success.
		assertTrue(ignite.addColumnInTable(Datasets.indexConfig(evolved)));

		Map<String, Object> row = salesRow(1);
		row.put("discount", 2.5);
		manager.ingestRecordsInIndex(new ArrayList<>(Arrays.asList(row)), false, evolved, Datasets.metaStorage());
		// DdlDs holds only the row just ingested, and it comes back with the new column's value.
		List<Map<String, Object>> read = manager.getRecordsForDS(new DataStoreQuery(), evolved);
		assertEquals(1, read.size());
		assertEquals(2.5, read.get(0).get("discount"));

		ignite.dropTable(evolved);
		// With the table gone, a read through the manager throws DataStoreException rather than
		// returning an empty list.
		assertThrows(DataStoreException.class, () -> manager.getRecordsForDS(new DataStoreQuery(), evolved));
	}

	/** Existing keys are updated in place, keeping their creation time; new keys are stored. */
	@Test
	void ingestStoresNewRowsAndUpdatesRowsWhoseKeyExists() throws Exception {
		// Captured before the update so the creation time can be compared afterwards.
		Map<String, Object> before = byId(manager.getRecordsForDS(new DataStoreQuery(), sales)).get("r1");
		Map<String, Object> changed = salesRow(1);
		changed.put(Datasets.NAME, "Renamed");
		List<Map<String, Object>> rows = new ArrayList<>(Arrays.asList(changed, salesRow(31)));

		// r1 already exists and r31 does not, so the statistics show exactly one update and one
		// insert.
		DataSetStatistics stats = manager.ingestRecordsInIndex(rows, false, sales, Datasets.metaStorage());

		assertEquals(1, stats.getTotalNewRecords());
		assertEquals(1, stats.getTotalUpdatedRecords());
		assertTrue(stats.getUpdatedColumnIds().contains(Datasets.NAME));
		Map<String, Map<String, Object>> read = byId(manager.getRecordsForDS(new DataStoreQuery(), sales));
		assertEquals(SALES_ROWS + 1, read.size());
		assertEquals("Renamed", read.get("r1").get(Datasets.NAME));
		// The creation time must be unchanged by the update, while the record update time must now
		// be set.
		assertEquals(before.get("sys_creationtime_c57d41f4"), read.get("r1").get("sys_creationtime_c57d41f4"));
		assertNotNull(read.get("r1").get("sys_recordupdatetime_c57d41f4"));
		assertEquals(31L, read.get("r31").get(Datasets.COUNT));
		// ReturnsDs r1 keeps its name Beta (1 % 3 = 1), so the SalesDs update matched on dataset
		// as well as on business id.
		assertEquals("Beta", byId(manager.getRecordsForDS(new DataStoreQuery(), returns)).get("r1").get(Datasets.NAME));
	}

	/** Only keys that exist are updated; an unknown key creates nothing. */
	@Test
	void updateChangesOnlyExistingRowsOfTheDataset() throws Exception {
		// r2 gets a new count and new tags, while r99 has no row in SalesDs.
		Map<String, Object> change = new HashMap<>();
		change.put(Datasets.ID, "r2");
		change.put(Datasets.COUNT, 999L);
		change.put(Datasets.TAGS, Arrays.asList("x", "y"));
		Map<String, Object> unknown = new HashMap<>();
		unknown.put(Datasets.ID, "r99");
		unknown.put(Datasets.COUNT, 5L);

		DataSetStatistics stats = manager.updateRecordsInIndex(new ArrayList<>(Arrays.asList(change, unknown)), sales,
				Datasets.metaStorage());

		// The key column ID is part of every change map but is not reported as an updated column.
		assertTrue(stats.getUpdatedColumnIds().containsAll(Arrays.asList(Datasets.COUNT, Datasets.TAGS)));
		assertFalse(stats.getUpdatedColumnIds().contains(Datasets.ID));
		Map<String, Map<String, Object>> read = byId(manager.getRecordsForDS(new DataStoreQuery(), sales));
		// There are still 30 rows, because the unknown r99 was not inserted.
		assertEquals(SALES_ROWS, read.size());
		assertEquals(999L, read.get("r2").get(Datasets.COUNT));
		assertEquals(Arrays.asList("x", "y"), read.get("r2").get(Datasets.TAGS));
		// Price 2 * 1.5 = 3.0 was not in the change map, so it stays.
		assertEquals(3.0, read.get("r2").get(Datasets.PRICE));
		// ReturnsDs r2 keeps its own count of 100 + 2.
		assertEquals(102L, byId(manager.getRecordsForDS(new DataStoreQuery(), returns)).get("r2").get(Datasets.COUNT));
	}

	/** Ids are the _dorvitra_id_ values the reads return; the meta record is stamped. */
	@Test
	void deleteRecordsByIdRemovesOnlyThatDatasetsRows() throws Exception {
		Map<String, Map<String, Object>> read = byId(manager.getRecordsForDS(new DataStoreQuery(), sales));
		// The ids are taken from the _dorvitra_id_ column of the fetched rows, and the call passes
		// true. The business-id test below passes false with plain r ids instead.
		List<String> ids = Arrays.asList((String) read.get("r1").get("_dorvitra_id_"),
				(String) read.get("r2").get("_dorvitra_id_"));

		DataSetStatistics stats = manager.deleteRecordsFromDS(ids, sales, Datasets.metaStorage(), true);

		assertEquals(2, stats.getTotalDeletedRecords());
		assertEquals(new TreeSet<>(ids), new TreeSet<>(stats.getDeletedRecordIDs()));
		// 30 - 2 = 28 SalesDs rows remain, while ReturnsDs still has all 4.
		assertEquals(SALES_ROWS - 2, stats.getTotalRecordsPresent());
		assertFalse(byId(manager.getRecordsForDS(new DataStoreQuery(), sales)).containsKey("r1"));
		assertEquals(RETURNS_ROWS, manager.getRecordsForDS(new DataStoreQuery(), returns).size());
		Object stamped = manager.getDataSetMetaRecord(SALES, Datasets.metaStorage()).get(ICLConstants.DATASET_UPDATE_TIME);
		// 1 is the value written in createMetaRecords, so anything larger is a new stamp.
		assertTrue(((Number) stamped).longValue() > 1L);
	}

	/** Business ids are mapped to the stored keys; ReturnsDs rows with the same ids stay. */
	@Test
	void deleteRecordsByBusinessIdRemovesThoseRows() throws Exception {
		DataSetStatistics stats = manager.deleteRecordsFromDS(Arrays.asList("r1", "r2"), sales, Datasets.metaStorage(),
				false);

		// The deleted ids come back as the business ids given. They are compared as sets because
		// no order is asserted.
		assertEquals(new TreeSet<>(Arrays.asList("r1", "r2")), new TreeSet<>(stats.getDeletedRecordIDs()));
		assertEquals(SALES_ROWS - 2, manager.getDSRecordsCount(SALES, sales));
		assertEquals(RETURNS_ROWS, manager.getDSRecordsCount(RETURNS, returns));
	}

	/** Rows of earlier loads, and rows of no load, go; the rows of the given load stay. */
	@Test
	void deleteOldDatasetRecordsKeepsTheCurrentLoad() throws Exception {
		// The first ingest runs under active data id 5. The second, under 7, rewrites o1 and o2,
		// which leaves only o3 on load 5.
		sales.setActiveDataId(5L);
		manager.ingestRecordsInIndex(new ArrayList<>(Arrays.asList(load("o1"), load("o2"), load("o3"))), false, sales,
				Datasets.metaStorage());
		sales.setActiveDataId(7L);
		manager.ingestRecordsInIndex(new ArrayList<>(Arrays.asList(load("o1"), load("o2"))), false, sales,
				Datasets.metaStorage());

		// Keeping load 7 must remove o3 and the 30 r rows written in createTableWithBothDatasets,
		// leaving exactly o1 and o2.
		manager.deleteOldDatasetRecordsByQuery(sales, Datasets.metaStorage(), 7L);

		assertEquals(new TreeSet<>(Arrays.asList("o1", "o2")),
				byId(manager.getRecordsForDS(new DataStoreQuery(), sales)).keySet());
		assertEquals(RETURNS_ROWS, manager.getDSRecordsCount(RETURNS, returns));
	}

	/** The pre-filter's OR stays inside the dataset: ReturnsDs has Alpha rows and counts above 25. */
	@Test
	void deleteByQueryWithOrPreFilterKeepsToTheDataset() throws Exception {
		DataStoreQuery query = new DataStoreQuery();
		// alphaOrCountAbove(25) matches 13 SalesDs rows: the ten multiples of 3 plus r26, r28 and
		// r29. It would also match all four ReturnsDs rows.
		query.setPreFilterQuery(alphaOrCountAbove(25));

		DataSetStatistics stats = manager.deleteDatasetRecordsByQuery(sales, Datasets.metaStorage(), query);

		int expected = expectedAlphaOrCountAbove25().size();
		assertEquals(expected, stats.getTotalDeletedRecords());
		assertEquals(SALES_ROWS - expected, stats.getTotalRecordsPresent());
		// No remaining SalesDs row may satisfy either branch of the OR.
		assertTrue(manager.getRecordsForDS(new DataStoreQuery(), sales).stream()
				.noneMatch(r -> "Alpha".equals(r.get(Datasets.NAME)) || (Long) r.get(Datasets.COUNT) > 25));
		assertEquals(RETURNS_ROWS, manager.getDSRecordsCount(RETURNS, returns));
	}

	@Test
	void deleteAllDatasetRecordsEmptiesOnlyThatDataset() throws Exception {
		// The call returns the number of rows it deleted, which is 4 for ReturnsDs.
		assertEquals(RETURNS_ROWS, manager.deleteAllDatasetRecords(returns, PersistenceType.CACHE));

		assertTrue(manager.getRecordsForDS(new DataStoreQuery(), returns).isEmpty());
		assertEquals(SALES_ROWS, manager.getDSRecordsCount(SALES, sales));
	}

	@Test
	void countsPerDatasetPerTableAndPerQuery() throws Exception {
		assertEquals(SALES_ROWS, manager.getDSRecordsCount(SALES, sales));
		assertEquals(RETURNS_ROWS, manager.getDSRecordsCount(RETURNS, returns));
		// The storage count covers the whole shared table, 30 + 4 = 34, unlike the per-dataset
		// counts above.
		assertEquals(SALES_ROWS + RETURNS_ROWS, ignite.getCountOfRecordInStorage(sales));
		DataStoreQuery query = new DataStoreQuery();
		query.setPreFilterQuery(alphaOrCountAbove(25));
		// The matched count stays within SalesDs: 13, not 13 plus the four ReturnsDs rows.
		assertEquals(expectedAlphaOrCountAbove25().size(), ignite.getMatchedCount(query, sales));
	}

	/**
	 * 30 rows with a scroll page of 25 and a first chunk of 10: the first page is split into parts
	 * of 10 and 15, the second page is the last part of 5.
	 */
	@Test
	void getAndProcessRecordsDeliversPartsOverSeveralPages() throws Exception {
		Collector collector = new Collector();

		manager.getAndProcessRecords(SALES, new DataStoreQuery(), collector, true, sales, 0, 0);

		// Part sizes are 10, 15 and 5. Part numbers start at 1, only the third part is flagged
		// last, and every part carries the full hit count of 30.
		assertEquals(Arrays.asList(10, 15, 5), collector.parts.stream().map(p -> p.records.size()).collect(Collectors.toList()));
		assertEquals(Arrays.asList(1, 2, 3), collector.parts.stream().map(p -> p.number).collect(Collectors.toList()));
		assertEquals(Arrays.asList(false, false, true), collector.parts.stream().map(p -> p.last).collect(Collectors.toList()));
		assertTrue(collector.parts.stream().allMatch(p -> SALES.equals(p.dsId) && p.totalHits == SALES_ROWS));
		assertEquals(SALES_ROWS, byId(collector.rows).size());
		// The comparison is with Boolean.FALSE, so a flag left null also fails the assertion.
		assertEquals(Boolean.FALSE, collector.shardFailed);
	}

	/**
	 * A TOP limit caps the rows and the expected count but not the total; a caller that stops
	 * accepting after part 1 still gets the rest of that page (part 2), but no further page.
	 */
	@Test
	void getAndProcessRecordsHonoursTopLimitAndCallerStop() throws Exception {
		DataStoreQuery top = new DataStoreQuery();
		// TOP 12 ends the read after the first part of 10 plus 2 more rows. expected becomes 12,
		// while totalHits stays 30.
		top.setReductionAlgorithm(topLimit(12));
		Collector limited = new Collector();
		manager.getAndProcessRecords(SALES, top, limited, true, sales, 0, 0);
		assertEquals(Arrays.asList(10, 2), limited.parts.stream().map(p -> p.records.size()).collect(Collectors.toList()));
		assertTrue(limited.parts.get(1).last);
		assertEquals(SALES_ROWS, limited.parts.get(1).totalHits);
		assertEquals(12, limited.parts.get(1).expected);

		Collector stopping = new Collector();
		// This Collector stops accepting after its first part. The rest of the first page, 25 - 10
		// = 15 rows, still arrives, but nothing after it, so no part is flagged last.
		stopping.stopAfterParts = 1;
		manager.getAndProcessRecords(SALES, new DataStoreQuery(), stopping, true, sales, 0, 0);
		assertEquals(Arrays.asList(10, 15), stopping.parts.stream().map(p -> p.records.size()).collect(Collectors.toList()));
		assertFalse(stopping.parts.get(1).last);
	}

	/** A quoted value is escaped for the select and again, from the caller's value, for the count. */
	@Test
	void filterValueWithAQuoteMatchesInEveryQueryOfARead() throws Exception {
		Map<String, Object> row = salesRow(31);
		// The name contains a single quote, which has to be escaped inside SQL text.
		row.put(Datasets.NAME, "O'Brien");
		manager.ingestRecordsInIndex(new ArrayList<>(Arrays.asList(row)), false, sales, Datasets.metaStorage());
		DataStoreQuery query = new DataStoreQuery();
		query.setPreFilterQuery(filter(Constants.FilterCriteria.EQUALS, Datasets.NAME, SystemDataType.STRING, "O'Brien"));
		Collector collector = new Collector();

		manager.getAndProcessRecords(SALES, query, collector, true, sales, 0, 0);

		assertEquals(Collections.singleton("r31"), byId(collector.rows).keySet());
		// totalHits of 1 shows the count query matched the quoted value as well, not only the
		// select.
		assertEquals(1, collector.parts.get(0).totalHits);
	}

	/** Bounds before 1970 keep their epoch value. */
	@Test
	void dateFilterBeforeNineteenSeventyFindsTheOlderRow() throws Exception {
		Map<String, Object> row = salesRow(31);
		// -2 * DAY lies two days before the epoch, the only negative creation time in the table.
		row.put(Datasets.CREATED, -2 * DAY);
		manager.ingestRecordsInIndex(new ArrayList<>(Arrays.asList(row)), false, sales, Datasets.metaStorage());
		DataStoreQuery query = new DataStoreQuery();
		// With the bound at -DAY, only r31 lies below it, since every other row is created after
		// BASE.
		query.setPreFilterQuery(filter(Constants.FilterCriteria.LESSTHEN, Datasets.CREATED, SystemDataType.DATETIME,
				String.valueOf(-DAY)));

		assertEquals(Collections.singleton("r31"), byId(manager.getRecordsForDS(query, sales)).keySet());
	}

	/**
	 * Each group of a pre-filter is bracketed; a group joins its nested groups and its filters with its condition; a
	 * group whose filters are all switched off is left out.
	 */
	@Test
	void preFilterGroupsAndNestedGroupsKeepTheirConditions() throws Exception {
		// The names are upper case, but filters are case-insensitive by default, so they still
		// match Beta and Gamma.
		FilterQueryObject names = new FilterQueryObject("names", Constants.FilterCondition.OR);
		for (String name : new String[] { "BETA", "GAMMA" }) {
			// Each FilterQuery is taken from a throwaway filter built by the helper, whose group
			// is always keyed one.
			names.getQueries().add(filter(Constants.FilterCriteria.EQUALS, Datasets.NAME, SystemDataType.STRING, name)
					.getFilterQueries().get("one").getQueries().get(0));
		}
		FilterQueryObject big = filter(Constants.FilterCriteria.GREATERTHEN, Datasets.COUNT, SystemDataType.LONG, "25")
				.getFilterQueries().get("one");
		// Beta or Gamma with a count above 25 gives r26 (Gamma), r28 (Beta) and r29 (Gamma); r27
		// and r30 are Alpha.
		Set<String> expected = new TreeSet<>(Arrays.asList("r26", "r28", "r29"));
		DataStoreQuery query = new DataStoreQuery();
		query.setPreFilterQuery(new OuterFilterObject());
		// The groups are keyed names and one, so both stay side by side and are joined by the
		// outer default AND.
		query.getPreFilterQuery().addFilterQuery(names);
		query.getPreFilterQuery().addFilterQuery(big);
		assertEquals(expected, byId(manager.getRecordsForDS(query, sales)).keySet());

		// The same names group is now nested inside big, so big alone expresses count > 25 AND
		// (Beta OR Gamma). It must select the same three rows.
		big.setInnerQueries(Collections.singletonMap("names", names));
		query.setPreFilterQuery(new OuterFilterObject());
		query.getPreFilterQuery().addFilterQuery(big);
		assertEquals(expected, byId(manager.getRecordsForDS(query, sales)).keySet());

		FilterQueryObject off = filter(Constants.FilterCriteria.GREATERTHEN, Datasets.COUNT, SystemDataType.LONG, "25")
				.getFilterQueries().get("one");
		// The group's only filter is disabled, so the whole group drops out. The result is then
		// just the names group: 30 - 10 = 20 Beta and Gamma rows.
		off.getQueries().get(0).setEnable(false);
		query.setPreFilterQuery(new OuterFilterObject());
		query.getPreFilterQuery().addFilterQuery(off);
		query.getPreFilterQuery().addFilterQuery(names);
		List<Map<String, Object>> read = manager.getRecordsForDS(query, sales);
		assertEquals(SALES_ROWS - SALES_ROWS / 3, read.size());
		assertTrue(read.stream().noneMatch(r -> "Alpha".equals(r.get(Datasets.NAME))));
	}

	/**
	 * A filter with several values matches any of them, or none of them when negated, and stays one condition beside
	 * the other filters of its group.
	 */
	@Test
	void filtersWithSeveralValuesMatchAnyOfThem() throws Exception {
		// These equal exactly the creation times of r2 and r5.
		String day2 = String.valueOf(BASE + 2 * DAY), day5 = String.valueOf(BASE + 5 * DAY);
		// LPH matches Alpha and et matches Beta, both case-insensitively, so only Gamma (i % 3 ==
		// 2) is left out.
		assertEquals(idsWhere(i -> i % 3 != 2), read(filter(Constants.FilterCriteria.CONTAINS, Datasets.NAME,
				SystemDataType.STRING, "LPH", "et")));
		// Negated, neither value may occur, which leaves only the Gamma rows.
		assertEquals(idsWhere(i -> i % 3 == 2), read(filter(Constants.FilterCriteria.DOESNOTCONTAINS, Datasets.NAME,
				SystemDataType.STRING, "LPH", "et")));
		// al matches Alpha and GA matches Gamma as prefixes, so only Beta (i % 3 == 1) is left
		// out.
		assertEquals(idsWhere(i -> i % 3 != 1), read(filter(Constants.FilterCriteria.BEGINSWITH, Datasets.NAME,
				SystemDataType.STRING, "al", "GA")));
		assertEquals(idsWhere(i -> i == 2 || i == 5), read(filter(Constants.FilterCriteria.TIMEEQUAL, Datasets.CREATED,
				SystemDataType.DATETIME, day2, day5)));
		assertEquals(idsWhere(i -> i != 2 && i != 5), read(filter(Constants.FilterCriteria.DATENOTEQUAL,
				Datasets.CREATED, SystemDataType.DATETIME, day2, day5)));
		// count <= 3 (r1 to r3) AND a creation on day 2 or day 28 leaves only r2. This shows the
		// two-valued filter staying one condition inside the AND group.
		OuterFilterObject smallOnTwoDays = filter(Constants.FilterCriteria.LESSTHENEQUAL, Datasets.COUNT,
				SystemDataType.LONG, "3");
		smallOnTwoDays.getFilterQueries().get("one").getQueries().add(filter(Constants.FilterCriteria.DATEEQUAL,
				Datasets.CREATED, SystemDataType.DATETIME, day2, String.valueOf(BASE + 28 * DAY)).getFilterQueries()
				.get("one").getQueries().get(0));
		assertEquals(idsWhere(i -> i == 2), read(smallOnTwoDays));
	}

	/**
	 * A pre-filter with no condition joins its groups as AND; an enabled STARTSWITH filter, which has no SQL here, is
	 * skipped as on Elasticsearch, and the group's other filter still applies.
	 */
	@Test
	void preFilterWithoutConditionOrWithACriterionOutsideTheSql() throws Exception {
		OuterFilterObject alpha = filter(Constants.FilterCriteria.EQUALS, Datasets.NAME, SystemDataType.STRING, "ALPHA");
		// With its condition null, the single group still gives the ten Alpha rows.
		alpha.setFilterCondition(null);
		assertEquals(idsWhere(i -> i % 3 == 0), read(alpha));

		// STARTSWITH is enabled but contributes no condition, so the group reduces to count > 25,
		// which is rows r26 to r30.
		OuterFilterObject big = filter(Constants.FilterCriteria.STARTSWITH, Datasets.NAME, SystemDataType.STRING, "al");
		big.getFilterQueries().get("one").getQueries().add(filter(Constants.FilterCriteria.GREATERTHEN, Datasets.COUNT,
				SystemDataType.LONG, "25").getFilterQueries().get("one").getQueries().get(0));
		assertEquals(idsWhere(i -> i > 25), read(big));
	}

	/** A day given to a greater-than or an up-to filter on a DATE column counts whole. */
	@Test
	void dateComparisonsTakeTheGivenDayWhole() throws Exception {
		// A separate table with an extra DATE column named day, so the shared table is untouched.
		List<DSTProperty> props = Datasets.properties();
		props.add(Datasets.property("day", SystemDataType.DATE, null));
		StorageInformation days = Datasets.storage("DaysDs", "ignite-cache-days", props, PersistenceType.CACHE);
		ignite.dropTable(days);
		assertTrue(ignite.createTable(Datasets.indexConfig(days)));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			rows.add(salesRow(i));
			// Row i gets day BASE + i * DAY. That value is not on a day boundary, since the bound
			// below subtracts BASE % DAY.
			rows.get(i - 1).put("day", BASE + i * DAY);
		}
		manager.ingestRecordsInIndex(rows, false, days, Datasets.metaStorage());
		// This is the start of the UTC day (epoch millis floored to a multiple of DAY) that holds
		// r2's value. r2 itself lies later that same day.
		String day2 = String.valueOf(BASE + 2 * DAY - BASE % DAY);

		DataStoreQuery query = new DataStoreQuery();
		query.setPreFilterQuery(filter(Constants.FilterCriteria.GREATERTHEN, "day", SystemDataType.DATE, day2));
		// GREATERTHEN excludes that whole day, so r2 is left out even though its value is later
		// than the bound; only r3 remains.
		assertEquals(Collections.singleton("r3"), byId(manager.getRecordsForDS(query, days)).keySet());
		query.setPreFilterQuery(filter(Constants.FilterCriteria.LESSTHENEQUAL, "day", SystemDataType.DATE, day2));
		// LESSTHENEQUAL includes that whole day, so r2 is returned although its value is after the
		// bound.
		assertEquals(new TreeSet<>(Arrays.asList("r1", "r2")), byId(manager.getRecordsForDS(query, days)).keySet());
		// Dropped at the end so the extra table does not stay on the node.
		ignite.dropTable(days);
	}

	/**
	 * Scroll reads give their client back to the pool; a pooled client that fails its check is closed, and so are the
	 * idle ones dropped with it.
	 */
	@Test
	void pooledClientsAreGivenBackAndClosedWhenDropped() throws Exception {
		// Connections are counted from outside the pool, through a direct client to the first
		// configured data node.
		IgniteCommunicatorConfiguration.IgniteNodeDetails node = manager.updatedConfiguration().igniteConfig.dataNodeDetails[0];
		try (IgniteClient probe = Ignition.startClient(
				new ClientConfiguration().setAddresses(node.hostName + ":" + node.nodePort))) {
			// A first read lets the pool open what it needs. The count taken after it is the
			// baseline.
			manager.getAndProcessRecords(SALES, new DataStoreQuery(), new Collector(), true, sales, 0, 0);
			long open = clientConnections(probe);
			for (int i = 0; i < 3; i++) {
				manager.getAndProcessRecords(SALES, new DataStoreQuery(), new Collector(), true, sales, 0, 0);
			}
			// Three more reads must not raise the count, which shows each read returns its client
			// instead of opening a new one.
			assertEquals(open, clientConnections(probe));
		}

		// A pool of its own, so closing clients here leaves the manager's pool alone.
		IgniteThinClientConnectionManger pool = new IgniteThinClientConnectionManger();
		pool.initialize(manager.updatedConfiguration());
		List<IgniteThinClientConnection> idle = Arrays.asList(pool.getConnection(), pool.getConnection(),
				pool.getConnection());
		// Returning all three makes them idle in the pool.
		idle.forEach(pool::returnConnection);
		idle.get(2).getClient().close(); // the next one to be taken, cut off as by a server restart
		IgniteThinClientConnection fresh = pool.getConnection();
		// The pool still hands out a working client despite the closed one.
		assertNotNull(fresh.getClient().cacheNames());
		for (IgniteThinClientConnection dropped : idle) {
			// All three earlier clients now fail, so the two healthy idle ones were closed along
			// with the broken one.
			assertThrows(ClientException.class, () -> dropped.getClient().cacheNames());
		}
		pool.returnConnection(fresh);
	}

	/** Values come back typed, from the in-memory reads, with filter, sort and TOP limit. */
	@Test
	void recordReadsReturnTypedValuesOfTheDataset() throws Exception {
		// r4 is Beta (4 % 3 = 1), count 4, price 4 * 1.5 = 6.0, flag true because 4 is even, and
		// tags t0 and all because 4 % 4 = 0.
		Map<String, Object> r4 = byId(manager.getDataSet(new DataStoreQuery(), sales)).get("r4");
		assertEquals("Beta", r4.get(Datasets.NAME));
		// Whole numbers come back as Long and prices as Double, hence 4L and 6.0 in the
		// comparisons.
		assertEquals(4L, r4.get(Datasets.COUNT));
		assertEquals(6.0, r4.get(Datasets.PRICE));
		assertEquals(Boolean.TRUE, r4.get(Datasets.FLAG));
		assertEquals(BASE + 4 * DAY, r4.get(Datasets.CREATED));
		assertEquals("12.5,74", r4.get(Datasets.LOCATION));
		assertEquals(Arrays.asList("t0", "all"), r4.get(Datasets.TAGS));
		// System columns come back too; the dataset id column holds SalesDs.
		assertEquals(SALES, r4.get("sys_dsid_c57d41f4"));
		assertTrue(r4.get("sys_creationtime_c57d41f4") instanceof Long);

		DataStoreQuery filtered = new DataStoreQuery();
		filtered.setPreFilterQuery(alphaOrCountAbove(25));
		assertEquals(expectedAlphaOrCountAbove25(), byId(manager.getRecordsForDS(filtered, sales)).keySet());

		DataStoreQuery top = new DataStoreQuery();
		// Only ID and COUNT are selected, yet each row also carries _dorvitra_id_, as the key-set
		// assertion below expects.
		top.setSelectedColumnIds(new ArrayList<>(Arrays.asList(Datasets.ID, Datasets.COUNT)));
		SortQueryObject sort = new SortQueryObject();
		sort.setColumnInfo(new ColumnInfo(Datasets.COUNT, SystemDataType.LONG));
		sort.setDirection(Constants.SortDirection.DESCENDING);
		top.setSortQueries(new ArrayList<>(Arrays.asList(sort)));
		top.setReductionAlgorithm(topLimit(3));
		// Sorted by count descending and cut to 3, this gives counts 30, 29 and 28.
		List<Map<String, Object>> first = ignite.getRecordSet(sales, top);
		assertEquals(Arrays.asList(30L, 29L, 28L), first.stream().map(r -> r.get(Datasets.COUNT)).collect(Collectors.toList()));
		assertEquals(new TreeSet<>(Arrays.asList(Datasets.ID, Datasets.COUNT, "_dorvitra_id_")), new TreeSet<>(first.get(0).keySet()));
	}

	/** One row per (name, flag) of the filtered SalesDs rows, for every measure type. */
	@Test
	void aggregationGroupsByDimensionsWithEveryMeasure() throws Exception {
		AggregationTransform transform = new AggregationTransform();
		transform.getDimensions().add(new Dimension(new ColumnInfo(Datasets.NAME, SystemDataType.STRING)));
		transform.getDimensions().add(new Dimension(new ColumnInfo(Datasets.FLAG, SystemDataType.BOOL)));
		// Each alias differs from its column id, so result rows are read under total, rows,
		// cheapest, latest, mean and tagSets.
		transform.getMeasures().add(measure(Datasets.COUNT, SystemDataType.LONG, Constants.AggregationOperationType.SUM, "total"));
		transform.getMeasures().add(measure(Datasets.ID, SystemDataType.STRING, Constants.AggregationOperationType.COUNT, "rows"));
		transform.getMeasures().add(measure(Datasets.PRICE, SystemDataType.DOUBLE, Constants.AggregationOperationType.MIN, "cheapest"));
		transform.getMeasures().add(measure(Datasets.CREATED, SystemDataType.DATETIME, Constants.AggregationOperationType.MAX, "latest"));
		transform.getMeasures().add(measure(Datasets.PRICE, SystemDataType.DOUBLE, Constants.AggregationOperationType.AVG, "mean"));
		transform.getMeasures().add(measure(Datasets.TAGS, SystemDataType.STRING, Constants.AggregationOperationType.UNIQUECOUNT, "tagSets"));
		TransformationQueryObject transformation = new TransformationQueryObject();
		transformation.setTransformationType(Constants.TransformationType.AGGREGATE);
		transformation.setAggregationTransform(transform);
		DataStoreQuery query = new DataStoreQuery();
		query.setTransformationQueries(transformation);
		query.setPreFilterQuery(alphaOrCountAbove(25));

		List<Map<String, Object>> rows = ignite.searchAggregatedDataByScroll(sales, query, new LinkedHashMap<>(),
				new LinkedHashMap<>());

		// Alpha: i = 3,6,...,30 (even i flag true); beyond 25 also Beta 28, Gamma 26 and 29.
		Map<String, Map<String, Object>> groups = rows.stream().collect(
				Collectors.toMap(r -> r.get(Datasets.NAME) + "/" + r.get(Datasets.FLAG), Function.identity()));
		assertEquals(new TreeSet<>(Arrays.asList("Alpha/true", "Alpha/false", "Beta/true", "Gamma/true", "Gamma/false")),
				groups.keySet());
		Map<String, Object> alpha = groups.get("Alpha/true");
		// Alpha/true is r6, r12, r18, r24 and r30. That gives a sum of 90, five rows, a minimum
		// price of 6 * 1.5 = 9.0, a latest date of BASE + 30 * DAY and a mean price of 135 / 5 =
		// 27.0.
		assertEquals(90L, alpha.get("total"));
		assertEquals(5L, alpha.get("rows"));
		assertEquals(9.0, alpha.get("cheapest"));
		assertEquals(BASE + 30 * DAY, alpha.get("latest"));
		assertEquals(27.0, (Double) alpha.get("mean"), 1e-9);
		// Their tag lists are [t2, all] and [t0, all]. The expected 2 counts distinct lists rather
		// than the three distinct tags.
		assertEquals(2L, alpha.get("tagSets"));
		// idagg is asserted only to be present.
		assertNotNull(alpha.get("idagg"));
		// Alpha/false is r3, r9, r15, r21 and r27: 3 + 9 + 15 + 21 + 27 = 75, with the latest on
		// day 27.
		assertEquals(75L, groups.get("Alpha/false").get("total"));
		assertEquals(BASE + 27 * DAY, groups.get("Alpha/false").get("latest"));
		// Beta/true is r28 alone and Gamma/false is r29 alone, while Gamma/true is r26.
		assertEquals(28L, groups.get("Beta/true").get("total"));
		assertEquals(1L, groups.get("Gamma/false").get("rows"));
	}

	/** name EQUALS Alpha OR count GREATERTHEN limit, as one filter group. */
	static OuterFilterObject alphaOrCountAbove(long limit) {
		// The value ALPHA hits Alpha only through the default case-insensitive matching.
		FilterQuery name = new FilterQuery(Constants.FilterCriteria.EQUALS, new ColumnInfo(Datasets.NAME, SystemDataType.STRING));
		name.getValues().add("ALPHA");
		FilterQuery count = new FilterQuery(Constants.FilterCriteria.GREATERTHEN, new ColumnInfo(Datasets.COUNT, SystemDataType.LONG));
		count.getValues().add(String.valueOf(limit));
		// The group's name, alphaOrMany, becomes its key in the outer filter.
		FilterQueryObject group = new FilterQueryObject("alphaOrMany", Constants.FilterCondition.OR);
		group.setQueries(new ArrayList<>(Arrays.asList(name, count)));
		OuterFilterObject filter = new OuterFilterObject();
		filter.addFilterQuery(group);
		return filter;
	}

	/** One filter on one column. */
	static OuterFilterObject filter(Constants.FilterCriteria criteria, String column, SystemDataType type,
			String... values) {
		// Every given value goes into this one FilterQuery, which is how the multi-value tests
		// build their filters.
		FilterQuery query = new FilterQuery(criteria, new ColumnInfo(column, type));
		query.getValues().addAll(Arrays.asList(values));
		// The group is always named one, so callers fetch it with get("one"). Two such groups
		// added to the same OuterFilterObject would keep only the later one.
		FilterQueryObject group = new FilterQueryObject("one", Constants.FilterCondition.AND);
		group.getQueries().add(query);
		OuterFilterObject filter = new OuterFilterObject();
		filter.addFilterQuery(group);
		return filter;
	}

	/** A row of a data load, with the given business id. */
	static Map<String, Object> load(String id) {
		// Every load row has the same fields, so only the id and the active data id at ingest tell
		// them apart.
		return Datasets.row(id, "Load", 1, 1.0, true, BASE, "1.0,2.0", Arrays.asList("load"));
	}

	/** The SalesDs rows the pre-filter selects. */
	Set<String> read(OuterFilterObject preFilter) throws DataStoreException {
		DataStoreQuery query = new DataStoreQuery();
		query.setPreFilterQuery(preFilter);
		// Through byId, a repeated id in the result fails the test.
		return byId(manager.getRecordsForDS(query, sales)).keySet();
	}

	/** SalesDs ids r1..r30 whose number matches. */
	static Set<String> idsWhere(IntPredicate test) {
		Set<String> ids = new TreeSet<>();
		for (int i = 1; i <= SALES_ROWS; i++) {
			if (test.test(i)) {
				ids.add("r" + i);
			}
		}
		return ids;
	}

	/** Thin client connections the Ignite node holds open, besides the probe's own. */
	static long clientConnections(IgniteClient probe) {
		// COUNT(*) comes back as a Long in the first cell of the first row.
		return (Long) probe.query(new SqlFieldsQuery("SELECT COUNT(*) FROM SYS.CLIENT_CONNECTIONS")).getAll().get(0)
				.get(0) - 1;
	}

	/** SalesDs ids matching alphaOrCountAbove(25). */
	static Set<String> expectedAlphaOrCountAbove25() {
		Set<String> ids = new TreeSet<>();
		for (int i = 1; i <= SALES_ROWS; i++) {
			// Alpha rows are the multiples of 3. Adding i > 25 (r26, r28, r29) gives 13 ids.
			if (i % 3 == 0 || i > 25) {
				ids.add("r" + i);
			}
		}
		return ids;
	}

	static Measure measure(String column, SystemDataType type, Constants.AggregationOperationType op, String alias) {
		Measure measure = new Measure();
		ColumnInfo info = new ColumnInfo(column, type);
		// The alias is set on both the ColumnInfo and the Measure. getColumnAlias returns the
		// Measure's, while getStorageColumnAlias still builds its name from the type and the
		// column id.
		info.setColumnAliasId(alias);
		measure.setColumnInfo(info);
		measure.setColumnAlias(alias);
		measure.setAggregationType(op);
		return measure;
	}

	static ReductionAlgorithm topLimit(int limit) {
		ReductionAlgorithm top = new ReductionAlgorithm();
		// TOP keeps the first limit rows of the sorted result, as the read with a limit of 3
		// shows.
		top.setLimitCriteria(Constants.LimitCriteria.TOP);
		top.setLimit(limit);
		return top;
	}

	/** Rows keyed by business id, each id once. */
	static Map<String, Map<String, Object>> byId(List<Map<String, Object>> rows) {
		Map<String, Map<String, Object>> byId = new HashMap<>();
		for (Map<String, Object> row : rows) {
			// put returns the previous row for that id, so a second row with the same id fails
			// here, such as a ReturnsDs row leaking into a SalesDs read.
			assertNull(byId.put((String) row.get(Datasets.ID), row), "twice: " + row.get(Datasets.ID));
		}
		return byId;
	}
}
