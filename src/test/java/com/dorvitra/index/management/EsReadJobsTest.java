/*
 * Reads the 60 rows ingested once by the @BeforeAll method back through CommunicatorManager and
 * checks them against ROWS, which holds each row as the reads should return it. Expected results
 * are computed in Java from ROWS with predicates or comparators, then compared as id lists, sorted
 * where the read order is not under test. Callback reads are checked part by part with
 * assertParts, and scroll cleanup by polling the server's open search contexts. The
 * execution-history test creates two more datasets and indexes of its own.
 */
package com.dorvitra.index.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.common.Constants.FilterCondition;
import com.dorvitra.datastorequery.common.Constants.FilterCriteria;
import com.dorvitra.datastorequery.queries.ColumnInfo;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.FilterQuery;
import com.dorvitra.datastorequery.queries.FilterQueryObject;
import com.dorvitra.datastorequery.queries.OuterFilterObject;
import com.dorvitra.datastorequery.queries.SortQueryObject;
import com.dorvitra.datastorequery.queries.transformation.ReductionAlgorithm;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.provider.es.CIESSearchResponse;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.testsupport.Collector;
import com.dorvitra.testsupport.Datasets;
import com.dorvitra.testsupport.TestServers;

/**
 * Record reads from Elasticsearch through the manager, on 60 rows ingested through the library:
 * parts through a callback (direct fetch and scroll), filters, sorts and selected columns, the
 * in-memory reads, the flush export and the execution history across two storages. With the test
 * configuration (first chunk 10, chunk 20, scroll page 25) the rows need several parts and pages.
 */
@ExtendWith(TestServers.class)
class EsReadJobsTest {

	/**
	 * STAMPS is the extra multi-valued DATETIME column that createDataset adds to the shared test
	 * columns.
	 */
	private static final String DS = "ReadsDs", INDEX = "reads-data", STAMPS = "stamps";
	private static final long DAY = 86_400_000L, HOUR = 3_600_000L;
	/** 2021-03-01T00:00:00.250Z: rows 10..49 are created every 7 hours from here. */
	private static final long BASE = 1_614_556_800_250L;
	/**
	 * Taken once at class load, so rows 0..9 are dated relative to this instant and not to the
	 * time each test runs.
	 */
	private static final long NOW = System.currentTimeMillis();

	/**
	 * Shared by every test and set only in ingestTheDataset.
	 */
	private static CommunicatorManager manager;
	private static StorageInformation si;
	/** The rows as ingested, by id, with the values the reads should give back. */
	private static final Map<String, Map<String, Object>> ROWS = new LinkedHashMap<>();

	@BeforeAll
	static void ingestTheDataset() throws Exception {
		manager = Datasets.manager();
		si = createDataset(DS, INDEX);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = 0; i < 60; i++) {
			// Names cycle so that each filter case has matches: every i ending in 7 is null, every
			// i ending in 8 is "" below 30 and blank above it, the rest follow i % 3, e.g. 3 gives
			// "Alpha-3", 4 "beta.4", 5 "Gamma5".
			String name = i % 10 == 7 ? null : i % 10 == 8 ? (i < 30 ? "" : "   ")
					: i % 3 == 0 ? "Alpha-" + i : i % 3 == 1 ? "beta." + i : "Gamma" + i;
			// Rows 0..9 fall on recent days, 10..49 every 7 hours from BASE, and 50..59 before
			// 1970, e.g. 50 gives -DAY-123 and 59 gives -10*DAY-123.
			long created = i < 10 ? NOW - i * DAY : i < 50 ? BASE + (i - 10) * 7 * HOUR : -(i - 49) * DAY - 123;
			double lat = 10 + i * 0.5, lon = 20 + i * 0.25;
			// Ids are zero-padded so that string order equals ingest order, which lets
			// ids(ROWS.values()) serve as the sorted expected list.
			Map<String, Object> row = Datasets.row(String.format("r%02d", i), name, i, i * 2.5, i % 2 == 0, created,
					lat + "," + lon, Arrays.asList("T" + i % 4, i % 2 == 0 ? "even" : "odd"));
			// Counts are null for i = 5, 18, 31, 44 and 57, and Long otherwise so they equal the
			// Long values read back.
			row.put(Datasets.COUNT, i % 13 == 5 ? null : (long) i);
			row.put(STAMPS, Arrays.asList(created, created + 1000));
			ROWS.put((String) row.get(Datasets.ID), row);
			// A copy is ingested so the JSON location below changes only what is sent, and ROWS
			// keeps the "lat,lon" form expected on read.
			Map<String, Object> toIngest = new HashMap<>(row);
			if (i % 5 == 0) {
				// A geo point given as a JSON object is stored, and read back, as "lat,lon".
				toIngest.put(Datasets.LOCATION, "{\"lat\":" + lat + ",\"lon\":" + lon + "}");
			}
			rows.add(toIngest);
		}
		manager.ingestRecordsInIndex(rows, false, si, Datasets.metaStorage());
	}

	/** A dataset as a caller makes it (jobs.md B): storage, index, meta record; the test columns plus a multi-valued date. */
	private static StorageInformation createDataset(String dsId, String index, DSTProperty... first) throws Exception {
		List<DSTProperty> props = Datasets.properties();
		// Extra properties go in front of the test columns, which shifts the position of every
		// later column.
		props.addAll(0, Arrays.asList(first));
		DSTProperty stamps = Datasets.property(STAMPS, SystemDataType.DATETIME, null);
		stamps.setisMultiValue(true);
		props.add(stamps);
		StorageInformation storage = Datasets.storage(dsId, index, props, PersistenceType.STORAGE);
		manager.getESCommunicator().createIndex(Datasets.indexConfig(storage), false);
		Datasets.createMetaRecord(manager, dsId, new HashMap<>());
		return storage;
	}

	@Test
	void topLimitWithinOnePageIsFetchedDirectlyInNumberedParts() throws Exception {
		DataStoreQuery query = query();
		query.setReductionAlgorithm(top(23));
		query.setFetchCountOfMatchedRecords(true);
		query.setSortQueries(Collections.singletonList(sort(Datasets.ID, SystemDataType.STRING, true, false)));
		Collector collector = new Collector();

		manager.getAndProcessRecords(DS, query, collector, true, si, 0, 0);

		// Three numbered parts whose sizes add up to the TOP limit of 23, each reporting 60
		// matched rows.
		assertParts(collector, DS, new int[] { 10, 10, 3 }, 60, 23);
		// The ascending id sort makes the 23 rows r00..r22, the first 23 entries of ROWS.
		assertEquals(ids(ROWS.values()).subList(0, 23), ids(collector.rows));
	}

	@Test
	void withoutLimitEveryRowArrivesOnceThroughTheScrollWhichIsThenCleared() throws Exception {
		Collector collector = new Collector();
		manager.getAndProcessRecords(DS, query(), collector, true, si, 0, 0);

		// Page 1 (25 rows) is split into the first chunk and the rest; pages 2 and 3 follow.
		assertParts(collector, DS, new int[] { 10, 15, 25, 10 }, 60, 60);
		// Scroll order is not asserted, only that each id arrives exactly once.
		assertEquals(ids(ROWS.values()), sorted(ids(collector.rows)));
		assertFalse(collector.shardFailed);
		assertNoOpenScroll();

		Collector stopping = new Collector();
		// The collector stops after three parts, 10 + 15 + 25 = 50 rows, so the third part is not
		// marked last.
		stopping.stopAfterParts = 3;
		manager.getAndProcessRecords(DS, query(), stopping, true, si, 0, 0);

		assertEquals(3, stopping.parts.size());
		assertEquals(50, stopping.rows.size());
		assertFalse(stopping.parts.get(2).last);
		// The scroll must be cleared on an early stop as well as on completion.
		assertNoOpenScroll();

		// A TOP limit beyond one page scrolls and stops at the limit; an empty result is one empty last part.
		DataStoreQuery top = query();
		top.setReductionAlgorithm(top(40));
		Collector limited = new Collector();
		manager.getAndProcessRecords(DS, top, limited, true, si, 0, 0);
		// The second page of 25 is cut to 15 so the parts stop at the limit of 40.
		assertParts(limited, DS, new int[] { 10, 15, 15 }, 60, 40);
		DataStoreQuery none = query();
		// No name equals "none", so nothing matches.
		none.setPreFilterQuery(outer(FilterCondition.AND, group("g", FilterCondition.AND, filter(FilterCriteria.EQUALS, Datasets.NAME, "none"))));
		Collector empty = new Collector();
		manager.getAndProcessRecords(DS, none, empty, true, si, 0, 0);
		assertParts(empty, DS, new int[] { 0 }, 0, 0);
		assertNoOpenScroll();
	}

	/** Each criterion on its own returns exactly the rows its predicate selects. */
	@Test
	void eachFilterCriterionReturnsExactlyTheMatchingRows() throws Exception {
		// dayStart is the start of the current UTC day in milliseconds.
		long now = System.currentTimeMillis(), dayStart = now - now % DAY;
		// base2 is 05:00:00.250 UTC one day after BASE.
		long base2 = BASE + DAY + 5 * HOUR;
		Map<FilterQuery, Predicate<Map<String, Object>>> cases = new LinkedHashMap<>();
		// Without caseSensitive, EQUALS ignores case: "ALPHA-3" selects the row named "Alpha-3".
		cases.put(filter(FilterCriteria.EQUALS, Datasets.NAME, "ALPHA-3"), r -> "alpha-3".equalsIgnoreCase(name(r)));
		// With case sensitivity, "alpha-6" misses "Alpha-6", so only r03 is expected.
		cases.put(caseSensitive(filter(FilterCriteria.EQUALS, Datasets.NAME, "Alpha-3", "alpha-6")), r -> "Alpha-3".equals(name(r)));
		cases.put(filter(FilterCriteria.EQUALS, Datasets.NAME, "ALPHA-3", "beta.4", "gamma5"), r -> Arrays.asList("alpha-3", "beta.4", "gamma5").contains(lower(r)));
		// A multi-valued tag list matches if any element matches, here "T1" against "t1".
		cases.put(filter(FilterCriteria.EQUALS, Datasets.TAGS, "t1"), r -> ((List<?>) r.get(Datasets.TAGS)).contains("T1"));
		// lower maps a null name to "", so rows without a name are expected in the NOTEQUALS
		// result.
		cases.put(filter(FilterCriteria.NOTEQUALS, Datasets.NAME, "alpha-3"), r -> !"alpha-3".equals(lower(r)));
		// Rows with a null count are expected here, because the list does not contain null.
		cases.put(filter(FilterCriteria.NOTEQUALS, Datasets.COUNT, SystemDataType.LONG, "1", "2"), r -> !Arrays.asList(1L, 2L).contains(count(r)));
		cases.put(filter(FilterCriteria.CONTAINS, Datasets.NAME, "ETA.", "amma1"), r -> lower(r).contains("eta.") || lower(r).contains("amma1"));
		cases.put(caseSensitive(filter(FilterCriteria.CONTAINS, Datasets.NAME, "AMMA1", "lpha-1")), r -> name(r) != null && name(r).contains("lpha-1"));
		cases.put(filter(FilterCriteria.DOESNOTCONTAINS, Datasets.NAME, "ETA."), r -> !lower(r).contains("eta."));
		cases.put(filter(FilterCriteria.BEGINSWITH, Datasets.NAME, "GAM"), r -> lower(r).startsWith("gam"));
		// String.matches is anchored, so "alpha-3" is expected but "alpha-30" is not.
		cases.put(filter(FilterCriteria.REGEX, Datasets.NAME, "alpha-[0-9]"), r -> lower(r).matches("alpha-[0-9]"));
		cases.put(filter(FilterCriteria.MATCH, Datasets.NAME, "BETA.4"), r -> "beta.4".equals(lower(r)));
		cases.put(filter(FilterCriteria.MATCH, Datasets.NAME, "BETA.4", "gamma5"), r -> Arrays.asList("beta.4", "gamma5").contains(lower(r)));
		cases.put(filter(FilterCriteria.WILDCARD, Datasets.NAME, "HA-1"), r -> lower(r).contains("ha-1"));
		// Range criteria exclude rows whose count is null.
		cases.put(filter(FilterCriteria.LESSTHEN, Datasets.COUNT, SystemDataType.LONG, "10"), r -> count(r) != null && count(r) < 10);
		cases.put(filter(FilterCriteria.GREATERTHEN, Datasets.COUNT, SystemDataType.LONG, "50"), r -> count(r) != null && count(r) > 50);
		cases.put(filter(FilterCriteria.LESSTHENEQUAL, Datasets.PRICE, SystemDataType.DOUBLE, "25"), r -> price(r) <= 25);
		cases.put(filter(FilterCriteria.GREATERTHENEQUAL, Datasets.PRICE, SystemDataType.DOUBLE, "140"), r -> price(r) >= 140);
		cases.put(filter(FilterCriteria.BETWEEN, Datasets.COUNT, SystemDataType.LONG, "20", "30"), r -> count(r) != null && count(r) >= 20 && count(r) <= 30);
		// The bounds are given high first, yet the expected range runs from the lower to the
		// higher value, inclusive.
		cases.put(filter(FilterCriteria.BETWEEN, Datasets.CREATED, SystemDataType.DATETIME, "" + (BASE + 3 * DAY), "" + (BASE + DAY)),
				r -> created(r) >= BASE + DAY && created(r) <= BASE + 3 * DAY);
		// Pre-1970 bounds select rows 50, 51 and 52; row 53 at -4*DAY-123 lies below -4*DAY.
		cases.put(filter(FilterCriteria.BETWEEN, Datasets.CREATED, SystemDataType.DATETIME, "" + -4 * DAY, "" + -DAY),
				r -> created(r) >= -4 * DAY && created(r) <= -DAY);
		// NOTBETWEEN expects the null-count rows as well as counts below 5 or above 55.
		cases.put(filter(FilterCriteria.NOTBETWEEN, Datasets.COUNT, SystemDataType.LONG, "5", "55"), r -> count(r) == null || count(r) < 5 || count(r) > 55);
		cases.put(filter(FilterCriteria.NOTBETWEEN, Datasets.CREATED, SystemDataType.DATETIME, "" + -4 * DAY, "" + -DAY),
				r -> created(r) < -4 * DAY || created(r) > -DAY);
		cases.put(filter(FilterCriteria.LESSTHEN, Datasets.CREATED, SystemDataType.DATETIME, "0"), r -> created(r) < 0);
		cases.put(filter(FilterCriteria.GREATERTHENEQUAL, Datasets.CREATED, SystemDataType.DATETIME, "" + (BASE + 10 * DAY)), r -> created(r) >= BASE + 10 * DAY);
		// Days are compared in UTC; floorDiv keeps negative timestamps on the right day.
		cases.put(filter(FilterCriteria.DATEEQUAL, Datasets.CREATED, SystemDataType.DATETIME, "" + base2, "" + (base2 + 3 * DAY)),
				r -> Math.floorDiv(created(r), DAY) == base2 / DAY || Math.floorDiv(created(r), DAY) == base2 / DAY + 3);
		cases.put(filter(FilterCriteria.DATENOTEQUAL, Datasets.CREATED, SystemDataType.DATETIME, "" + BASE), r -> Math.floorDiv(created(r), DAY) != BASE / DAY);
		// Each value lies in the same second as a stored time: BASE+7h+700 ends .950 next to r11's
		// .250, and -2*DAY-5 next to r51's -2*DAY-123, so exactly these two rows are expected.
		cases.put(filter(FilterCriteria.TIMEEQUAL, Datasets.CREATED, SystemDataType.DATETIME, "" + (BASE + 7 * HOUR + 700), "" + (-2 * DAY - 5)),
				r -> created(r) == BASE + 7 * HOUR || created(r) == -2 * DAY - 123);
		// BASE+500 falls in the same second as BASE, so only r10 is left out.
		cases.put(filter(FilterCriteria.TIMENOTEQUAL, Datasets.CREATED, SystemDataType.DATETIME, "" + (BASE + 500)), r -> created(r) != BASE);
		// Expected rows run from the start of the UTC day three days back to the end of today.
		cases.put(filter(FilterCriteria.LASTNDAYS, Datasets.CREATED, SystemDataType.DATETIME, "3"),
				r -> created(r) >= dayStart - 3 * DAY && created(r) < dayStart + DAY);
		cases.put(filter(FilterCriteria.TODAY, Datasets.CREATED, SystemDataType.DATETIME), r -> created(r) >= dayStart && created(r) < dayStart + DAY);
		// Only a true null counts; "" and blank names are not expected.
		cases.put(filter(FilterCriteria.ISNULL, Datasets.NAME), r -> name(r) == null);
		cases.put(filter(FilterCriteria.ISNULL, Datasets.COUNT, SystemDataType.LONG), r -> count(r) == null);
		cases.put(filter(FilterCriteria.ISFIELDEXIST, Datasets.COUNT, SystemDataType.LONG), r -> count(r) != null);
		// ISEMPTY expects null, empty and blank names; ISNOTEMPTY expects the rest.
		cases.put(filter(FilterCriteria.ISEMPTY, Datasets.NAME), r -> name(r) == null || name(r).trim().isEmpty());
		cases.put(filter(FilterCriteria.ISNOTEMPTY, Datasets.NAME), r -> name(r) != null && !name(r).trim().isEmpty());

		// Each filter is run alone, in an AND group under an AND outer filter.
		for (Map.Entry<FilterQuery, Predicate<Map<String, Object>>> c : cases.entrySet()) {
			FilterQuery f = c.getKey();
			List<String> expected = ids(ROWS.values().stream().filter(c.getValue()).collect(Collectors.toList()));
			DataStoreQuery query = query();
			query.setPreFilterQuery(outer(FilterCondition.AND, group("g", FilterCondition.AND, f)));
			// The message names the criterion, column and values of a failing case.
			assertEquals(expected, sorted(ids(manager.getRecordsForDS(query, si))),
					f.getCriteria() + " " + f.getColumnInfo().getColumnId() + " " + f.getValues());
		}
	}

	/** An enabled STARTSWITH filter, which has no query here, is skipped; the group's other filter still applies. */
	@Test
	void unsupportedCriterionInAPreFilterIsSkipped() throws Exception {
		DataStoreQuery query = query();
		query.setPreFilterQuery(outer(FilterCondition.AND, group("g", FilterCondition.AND,
				filter(FilterCriteria.STARTSWITH, Datasets.NAME, "alpha"),
				filter(FilterCriteria.GREATERTHEN, Datasets.COUNT, SystemDataType.LONG, "50"))));
		// Only the count filter decides the expected rows.
		List<String> expected = ids(ROWS.values().stream().filter(r -> count(r) != null && count(r) > 50)
				.collect(Collectors.toList()));
		assertEquals(expected, sorted(ids(manager.getRecordsForDS(query, si))));
	}

	/** (flag and count >= 40) or (tag T1 and (name begins with alpha or price < 10)). */
	@Test
	void andAndOrGroupsWithANestedGroupCombine() throws Exception {
		FilterQueryObject nested = group("c", FilterCondition.OR, filter(FilterCriteria.BEGINSWITH, Datasets.NAME, "alpha"),
				filter(FilterCriteria.LESSTHEN, Datasets.PRICE, SystemDataType.DOUBLE, "10"));
		FilterQueryObject b = group("b", FilterCondition.AND, filter(FilterCriteria.EQUALS, Datasets.TAGS, "T1"));
		// Group c is nested inside group b, so its OR result is ANDed with b's tag filter.
		b.setInnerQueries(Collections.singletonMap("c", nested));
		DataStoreQuery query = query();
		// The outer OR joins groups a and b.
		query.setPreFilterQuery(outer(FilterCondition.OR, group("a", FilterCondition.AND,
				filter(FilterCriteria.EQUALS, Datasets.FLAG, SystemDataType.BOOL, "true"),
				filter(FilterCriteria.GREATERTHENEQUAL, Datasets.COUNT, SystemDataType.LONG, "40")), b));

		// Java gives && precedence over ||, which matches the grouping in the comment above.
		Predicate<Map<String, Object>> expected = r -> (Boolean) r.get(Datasets.FLAG) && count(r) != null && count(r) >= 40
				|| ((List<?>) r.get(Datasets.TAGS)).contains("T1") && (lower(r).startsWith("alpha") || price(r) < 10);
		List<String> ids = ids(ROWS.values().stream().filter(expected).collect(Collectors.toList()));
		// A result of between 6 and 29 rows shows neither side of the OR decides alone.
		assertTrue(ids.size() > 5 && ids.size() < 30);
		assertEquals(ids, sorted(ids(manager.getRecordsForDS(query, si))));
	}

	@Test
	void sortsAndSelectedColumnsShapeTheRows() throws Exception {
		DataStoreQuery byCount = query();
		// Missing counts first, as in the nullsFirst comparator below.
		byCount.setSortQueries(Collections.singletonList(sort(Datasets.COUNT, SystemDataType.LONG, true, true)));
		byCount.setSelectedColumnIds(new ArrayList<>(Arrays.asList(Datasets.ID, Datasets.COUNT)));
		List<Map<String, Object>> rows = manager.getRecordsForDS(byCount, si);

		List<Map<String, Object>> expected = new ArrayList<>(ROWS.values());
		expected.sort(Comparator.comparing(EsReadJobsTest::count, Comparator.nullsFirst(Comparator.naturalOrder())));
		assertEquals(expected.stream().map(EsReadJobsTest::count).collect(Collectors.toList()),
				rows.stream().map(EsReadJobsTest::count).collect(Collectors.toList()));
		// Only the selected columns come back in each row.
		assertTrue(rows.stream().allMatch(r -> r.keySet().equals(new TreeSet<>(Arrays.asList(Datasets.ID, Datasets.COUNT)))));

		// Earlier sorts take priority: flag ascending, then price descending.
		DataStoreQuery byFlagThenPrice = query();
		byFlagThenPrice.setSortQueries(Arrays.asList(sort(Datasets.FLAG, SystemDataType.BOOL, true, false),
				sort(Datasets.PRICE, SystemDataType.DOUBLE, false, false)));
		// false sorts before true; prices are distinct, so the order is fully determined.
		expected.sort(Comparator.comparing((Map<String, Object> r) -> (Boolean) r.get(Datasets.FLAG))
				.thenComparing(EsReadJobsTest::price, Comparator.reverseOrder()));
		assertEquals(ids(expected), ids(manager.getRecordsForDS(byFlagThenPrice, si)));
	}

	/**
	 * Both in-memory reads give every row back with its values in their types: counts and dates as
	 * Long (dates before 1970, stored as text, included), multi-valued dates as lists of Long,
	 * multi-valued strings as lists, geo points as "lat,lon" even when given as a JSON object.
	 */
	@Test
	void inMemoryReadsReturnTheRowsWithTypedValues() throws Exception {
		for (List<Map<String, Object>> rows : Arrays.asList(manager.getRecordsForDS(query(), si), manager.getDataSet(query(), si))) {
			assertEquals(ROWS.size(), rows.size());
			for (Map<String, Object> row : rows) {
				// Whole-row equality also checks the stamps lists, the tags and the location
				// string.
				assertEquals(ROWS.get(row.get(Datasets.ID)), row);
			}
		}
	}

	@Test
	void flushExportPagesTheOpenScrollUntilNothingRemains() throws Exception {
		// 20 is the page size of each getNextRecordSet call.
		CIESSearchResponse response = manager.getDataSetForFlushData(query(), si, 20);
		List<Integer> pages = new ArrayList<>();
		List<Map<String, Object>> rows = new ArrayList<>();
		while (response.isRecordsAvailable()) {
			List<Map<String, Object>> page = manager.getNextRecordSet(response);
			pages.add(page.size());
			rows.addAll(page);
		}
		// Three full pages cover all 60 rows.
		assertEquals(Arrays.asList(20, 20, 20), pages);
		assertEquals(ids(ROWS.values()), sorted(ids(rows)));
		// The scroll is still open after the last page until clearScroll is called.
		assertTrue(openContexts() > 0);

		manager.getESCommunicator().clearScroll(response);
		assertNoOpenScroll();
	}

	/** One search over two execution-history storages, whose column ids derive from the property ids. */
	@Test
	void executionHistoryIsReadAcrossStorages() throws Exception {
		// Both dataset ids begin with "executionhistoryds_".
		StorageInformation first = createDataset("executionhistoryds_RunsA", "reads-history-a");
		// A leading extra column would shift counter-allocated column ids; derived ids stay the same.
		StorageInformation second = createDataset("executionhistoryds_RunsB", "reads-history-b",
				Datasets.property("run", SystemDataType.STRING, null));
		List<Map<String, Object>> a = new ArrayList<>(), b = new ArrayList<>();
		for (Map<String, Object> row : ROWS.values()) {
			(a.size() < 20 ? a : b).add(new HashMap<>(row));
		}
		// The second storage keeps only its first 20 rows, r20..r39.
		b.subList(20, b.size()).clear();
		manager.ingestRecordsInIndex(a, false, first, Datasets.metaStorage());
		manager.ingestRecordsInIndex(b, false, second, Datasets.metaStorage());
		// Only the first storage is refreshed by the read: counting makes the second one's rows visible.
		assertEquals(20, manager.getDSRecordsCount("executionhistoryds_RunsB", second));
		List<String> storages = Arrays.asList(first.getStorageId(), second.getStorageId());
		// r00..r19 from the first storage and r20..r39 from the second.
		List<String> expected = ids(ROWS.values()).subList(0, 40);

		assertEquals(expected, sorted(ids(manager.getExecutionHistoryFromAllStorageData(storages, query(), first))));

		Collector collector = new Collector();
		manager.getExecutionHistoryFromAllStorage(collector, storages, query(), first);
		// The configured scroll page size (25) is the first chunk: pages of 25 and 15.
		assertParts(collector, first.getDsid(), new int[] { 25, 15 }, 40, 40);
		assertEquals(expected, sorted(ids(collector.rows)));
		// A row from the second storage comes back equal to ROWS despite that storage's extra
		// leading column.
		assertEquals(ROWS.get("r30"), collector.rows.stream().filter(r -> "r30".equals(r.get(Datasets.ID))).findFirst().get());
		assertNoOpenScroll();
	}

	/**
	 * total and expected must be the same on every part; only the final part may be last.
	 */
	private static void assertParts(Collector collector, String dsId, int[] sizes, long total, long expected) {
		assertEquals(sizes.length, collector.parts.size());
		for (int i = 0; i < sizes.length; i++) {
			Collector.Part part = collector.parts.get(i);
			assertEquals(sizes[i], part.records.size(), "size of part " + (i + 1));
			assertEquals(i + 1, part.number);
			assertEquals(i == sizes.length - 1, part.last, "last flag of part " + (i + 1));
			assertEquals(total, part.totalHits);
			assertEquals(expected, part.expected);
			assertEquals(dsId, part.dsId);
		}
	}

	/** clearScroll does not wait for the node, so the open search contexts are polled. */
	private static void assertNoOpenScroll() throws InterruptedException {
		// Waits at most 5 seconds, polling every 50 ms.
		long deadline = System.currentTimeMillis() + 5000;
		while (openContexts() > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(0, openContexts());
	}

	private static long openContexts() {
		// Counts open search contexts over all indices on the test server.
		return TestServers.client().admin().indices().prepareStats().setSearch(true).get().getTotal().getSearch().getOpenContexts();
	}

	/**
	 * Only the dataset id is set: no filter, sort, limit or column selection.
	 */
	private static DataStoreQuery query() {
		DataStoreQuery query = new DataStoreQuery();
		query.setDatasetId(DS);
		return query;
	}

	private static ReductionAlgorithm top(int limit) {
		ReductionAlgorithm top = new ReductionAlgorithm();
		top.setLimitCriteria(Constants.LimitCriteria.TOP);
		top.setLimit(limit);
		return top;
	}

	private static SortQueryObject sort(String column, SystemDataType type, boolean ascending, boolean missingFirst) {
		SortQueryObject sort = new SortQueryObject();
		sort.setColumnInfo(new ColumnInfo(column, type));
		sort.setDirection(ascending ? Constants.SortDirection.ASCENDING : Constants.SortDirection.DESCENDING);
		// null leaves the missing-value position unset.
		sort.setMissingFieldDirection(missingFirst ? Constants.MissingFieldSortDirection.FIRST : null);
		return sort;
	}

	private static FilterQuery filter(FilterCriteria criteria, String column, String... values) {
		return filter(criteria, column, SystemDataType.STRING, values);
	}

	private static FilterQuery filter(FilterCriteria criteria, String column, SystemDataType type, String... values) {
		FilterQuery filter = new FilterQuery(criteria, new ColumnInfo(column, type));
		filter.setValues(new ArrayList<>(Arrays.asList(values)));
		return filter;
	}

	private static FilterQuery caseSensitive(FilterQuery filter) {
		filter.setCaseSensitive(true);
		return filter;
	}

	private static FilterQueryObject group(String name, FilterCondition condition, FilterQuery... filters) {
		FilterQueryObject group = new FilterQueryObject(name, condition);
		group.setQueries(new ArrayList<>(Arrays.asList(filters)));
		return group;
	}

	private static OuterFilterObject outer(FilterCondition condition, FilterQueryObject... groups) {
		OuterFilterObject outer = new OuterFilterObject();
		outer.setFilterCondition(condition);
		for (FilterQueryObject group : groups) {
			outer.addFilterQuery(group);
		}
		return outer;
	}

	private static String name(Map<String, Object> row) {
		return (String) row.get(Datasets.NAME);
	}

	private static String lower(Map<String, Object> row) {
		return name(row) == null ? "" : name(row).toLowerCase();
	}

	private static Long count(Map<String, Object> row) {
		return (Long) row.get(Datasets.COUNT);
	}

	private static double price(Map<String, Object> row) {
		// Unboxed directly; every row has a price.
		return (Double) row.get(Datasets.PRICE);
	}

	private static long created(Map<String, Object> row) {
		return (Long) row.get(Datasets.CREATED);
	}

	private static List<String> ids(Iterable<Map<String, Object>> rows) {
		List<String> ids = new ArrayList<>();
		rows.forEach(r -> ids.add((String) r.get(Datasets.ID)));
		return ids;
	}

	/**
	 * Sorts in place and returns the same list.
	 */
	private static List<String> sorted(List<String> ids) {
		Collections.sort(ids);
		return ids;
	}
}
