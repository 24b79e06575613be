package com.dorvitra.index.management;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.dorvitra.datastorequery.common.Constants.AggregationInterval;
import com.dorvitra.datastorequery.common.Constants.AggregationOperationType;
import com.dorvitra.datastorequery.common.Constants.FilterCondition;
import com.dorvitra.datastorequery.common.Constants.FilterCriteria;
import com.dorvitra.datastorequery.common.Constants.LimitCriteria;
import com.dorvitra.datastorequery.common.Constants.SortDirection;
import com.dorvitra.datastorequery.common.Constants.SortScope;
import com.dorvitra.datastorequery.common.Constants.TransformationType;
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
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.testsupport.Collector;
import com.dorvitra.testsupport.Datasets;
import com.dorvitra.testsupport.TestServers;

/**
 * Aggregations of a seven-row dataset through the manager: the bucket route (one terms or date
 * histogram level per dimension), the composite route paged by after key, the three entry
 * points, unique counts per dimension and the too-many-buckets error. The composite page size is
 * set to 3 on the caller's configuration so that six groups take several pages.
 */
@ExtendWith(TestServers.class)
class EsAggregationJobsTest {

	private static final String DS = "SalesAggDs";
	private static final String KOLKATA = "Asia/Kolkata";

	private static CommunicatorManager manager;
	private static StorageInformation si;

	/** The dataset: id, name, count, price, flag, created (UTC). */
	@BeforeAll
	static void ingest() throws Exception {
		IndexCommunicationConfiguration cfg = TestServers.config();
		cfg.genericConfig.scrollMultiLevelAggregationBatchSize = 3;
		manager = CommunicatorManager.getInstance(cfg);
		si = Datasets.storage(DS, "aggs-jobs", Datasets.properties(), PersistenceType.STORAGE);
		manager.getESCommunicator().createIndex(Datasets.indexConfig(si), false);
		Datasets.createMetaRecord(manager, DS, new HashMap<>());
		List<Map<String, Object>> rows = new ArrayList<>();
		rows.add(row("r1", "Alpha", 10, 1.5, true, "2024-01-10T12:00:00Z"));
		rows.add(row("r2", "Alpha", 20, 2.5, false, "2024-01-31T20:00:00Z"));
		rows.add(row("r3", "Alpha", 30, 2.5, true, "2024-02-15T12:00:00Z"));
		rows.add(row("r4", "Beta", 5, 4.0, true, "2024-02-20T12:00:00Z"));
		rows.add(row("r5", "Beta", 7, 6.0, false, "2024-03-05T12:00:00Z"));
		rows.add(row("r6", "Gamma", 100, 0.5, false, "2024-03-10T12:00:00Z"));
		rows.add(row("r7", "Delta", 1, 3.0, true, "2024-03-31T20:00:00Z"));
		manager.ingestRecordsInIndex(rows, false, si, Datasets.metaStorage());
	}

	/**
	 * One TOP-limited dimension goes the bucket route; every measure type is computed per name,
	 * and the callback, getAggregatedData and getDataSet all return the same rows.
	 */
	@Test
	void bucketAggregationComputesEveryMeasurePerDimensionValueThroughAllEntryPoints() throws Exception {
		Collector collector = new Collector();
		manager.getAndProcessRecords(DS, allMeasuresByName(), collector, false, si, 0, 0);

		assertEquals(1, collector.parts.size());
		assertTrue(collector.parts.get(0).last);
		assertEquals(DS, collector.parts.get(0).dsId);
		assertTrue(collector.complete);
		Map<Object, Map<String, Object>> byName = byKey(collector.rows, "name");
		assertEquals(Set.of("Alpha", "Beta", "Gamma", "Delta"), byName.keySet());
		// sum, count, min, max, avg of count; distinct prices; first and last count
		assertMeasures(byName.get("Alpha"), 60L, 3L, 10L, 30L, 20.0, 2L, 10L, 30L);
		assertMeasures(byName.get("Beta"), 12L, 2L, 5L, 7L, 6.0, 2L, 5L, 7L);
		assertMeasures(byName.get("Gamma"), 100L, 1L, 100L, 100L, 100.0, 1L, 100L, 100L);
		assertMeasures(byName.get("Delta"), 1L, 1L, 1L, 1L, 1.0, 1L, 1L, 1L);
		assertNotNull(byName.get("Alpha").get("idagg"));

		List<Map<String, Object>> inMemory = manager.getAggregatedData(allMeasuresByName(), si, new AtomicBoolean(true),
				new AtomicBoolean());
		assertEquals(new HashSet<>(collector.rows), new HashSet<>(inMemory));
		assertEquals(new HashSet<>(collector.rows), new HashSet<>(manager.getDataSet(allMeasuresByName(), si)));
	}

	/**
	 * A DATETIME dimension with a MONTH interval buckets by calendar month in the query's time
	 * zone: 31 Jan 20:00 UTC is already February in Kolkata, and the row value is the start of
	 * the month there. A post-filter on a measure keeps only the rows it matches.
	 */
	@Test
	void dateDimensionBucketsByMonthInTheQueryTimeZoneAndPostFilterDropsRows() throws Exception {
		DataStoreQuery byMonth = query(List.of(dimension(Datasets.CREATED, SystemDataType.DATETIME, 10, false)),
				List.of(measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.COUNT, "cnt")));
		byMonth.getTransformationQueries().getAggregationTransform().getDimensions().iterator().next()
				.setAggregationInterval(AggregationInterval.MONTH);
		Map<Object, Object> counts = new HashMap<>();
		for (Map<String, Object> row : manager.getAggregatedData(byMonth, si, new AtomicBoolean(true), new AtomicBoolean())) {
			counts.put(row.get(Datasets.CREATED), row.get("cnt"));
		}
		Map<Object, Object> expected = new HashMap<>();
		expected.put(monthStart(1), 1L);
		expected.put(monthStart(2), 3L);
		expected.put(monthStart(3), 2L);
		expected.put(monthStart(4), 1L);
		assertEquals(expected, counts);

		DataStoreQuery filtered = query(List.of(dimension(Datasets.NAME, SystemDataType.STRING, 10, false)),
				List.of(measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.SUM, "sumCount")));
		FilterQuery greater = new FilterQuery(FilterCriteria.GREATERTHEN, new ColumnInfo("sumCount", SystemDataType.LONG));
		greater.getValues().add("10");
		FilterQueryObject group = new FilterQueryObject("post", FilterCondition.AND);
		group.getQueries().add(greater);
		filtered.setPostFilterQuery(new OuterFilterObject());
		filtered.getPostFilterQuery().addFilterQuery(group);
		Map<Object, Map<String, Object>> byName = byKey(manager.getDataSet(filtered, si), "name");
		assertEquals(Set.of("Alpha", "Beta", "Gamma"), byName.keySet());
		assertEquals(12L, byName.get("Beta").get("sumCount"));
	}

	/**
	 * TRANSFORMATION scope orders a level by its key or, for a measure sort, its deepest level by
	 * the metric; COMPLETE scope orders the whole result by the measure.
	 */
	@Test
	void sortScopesOrderTheRows() throws Exception {
		assertEquals(List.of("Gamma", "Delta", "Beta", "Alpha"),
				names(sortedSums(SortScope.TRANSFORMATION, "name", SystemDataType.STRING, SortDirection.DESCENDING)));
		assertEquals(List.of("Delta", "Beta", "Alpha", "Gamma"),
				names(sortedSums(SortScope.TRANSFORMATION, "sumCount", SystemDataType.LONG, SortDirection.ASCENDING)));
		assertEquals(List.of("Gamma", "Alpha", "Beta", "Delta"),
				names(sortedSums(SortScope.COMPLETE, "sumCount", SystemDataType.LONG, SortDirection.DESCENDING)));
	}

	/**
	 * TRANSFORMATION scope also orders a date histogram level: by its month key, or by the
	 * measure of each month.
	 */
	@Test
	void transformationSortOrdersTheMonthsOfADateDimension() throws Exception {
		List<Map<String, Object>> byMonth = monthSums(Datasets.CREATED, SystemDataType.DATETIME,
				SortDirection.DESCENDING);
		assertEquals(List.of(monthStart(4), monthStart(3), monthStart(2), monthStart(1)),
				byMonth.stream().map(r -> r.get(Datasets.CREATED)).collect(Collectors.toList()));
		assertEquals(List.of(1L, 107L, 55L, 10L),
				byMonth.stream().map(r -> r.get("sumCount")).collect(Collectors.toList()));
		assertEquals(List.of(1L, 10L, 55L, 107L), monthSums("sumCount", SystemDataType.LONG, SortDirection.ASCENDING)
				.stream().map(r -> r.get("sumCount")).collect(Collectors.toList()));
	}

	/**
	 * Rows that tie on a COMPLETE-scope sort keep the order the composite pages gave them (name,
	 * then flag), and a view window of 2 shows the first two rows of the whole sorted result.
	 */
	@Test
	void completeSortKeepsTiedRowsInArrivalOrderWithOrWithoutAViewWindow() throws Exception {
		DataStoreQuery all = sorted(countsByNameAndFlag(), SortScope.COMPLETE, "cnt", SystemDataType.LONG,
				SortDirection.ASCENDING);
		List<Object> keys = nameFlags(manager.getAggregatedData(all, si, new AtomicBoolean(true), new AtomicBoolean()));
		assertEquals(List.of("Alpha/false", "Beta/false", "Beta/true", "Delta/true", "Gamma/false", "Alpha/true"), keys);

		DataStoreQuery windowed = sorted(countsByNameAndFlag(), SortScope.COMPLETE, "cnt", SystemDataType.LONG,
				SortDirection.ASCENDING);
		windowed.setReductionAlgorithm(top(2));
		Collector collector = new Collector();
		manager.getAndProcessRecords(DS, windowed, collector, false, si, 0, 0);
		assertEquals(keys.subList(0, 2), nameFlags(collector.rows));
	}

	/** A group-by (series) dimension with one measure: every (name, flag) row in one last part. */
	@Test
	void groupByDimensionSendsEverySeriesRowInOnePart() throws Exception {
		Collector collector = new Collector();
		manager.getAndProcessRecords(DS, nameAndFlagSums(10, true), collector, false, si, 0, 0, 2, true);

		assertEquals(1, collector.parts.size());
		assertTrue(collector.parts.get(0).last);
		assertEquals(6, collector.parts.get(0).totalHits);
		assertEquals(expectedNameFlagSums(), sumsByNameAndFlag(collector.rows));
	}

	/**
	 * Without dimension limits the composite route pages (3 groups a page) through all six
	 * groups and gives the bucket route's rows; with a view limit of 2 the first two groups in
	 * composite order are sent and the full count is reported at the end.
	 */
	@Test
	void compositeAggregationReadsAllPagesAndStreamsAViewWindow() throws Exception {
		List<Map<String, Object>> composite = manager.getAggregatedData(nameAndFlagSums(0, false), si,
				new AtomicBoolean(true), new AtomicBoolean());
		List<Map<String, Object>> bucket = manager.getAggregatedData(nameAndFlagSums(10, false), si,
				new AtomicBoolean(true), new AtomicBoolean());
		assertEquals(expectedNameFlagSums(), sumsByNameAndFlag(composite));
		assertEquals(new HashSet<>(bucket), new HashSet<>(composite));

		DataStoreQuery windowed = nameAndFlagSums(0, false);
		windowed.setReductionAlgorithm(top(2));
		Collector collector = new Collector();
		manager.getAndProcessRecords(DS, windowed, collector, false, si, 0, 0);

		assertArrayEquals(new long[] { 2, 6 }, collector.updateCount);
		assertEquals(1, collector.parts.size());
		assertFalse(collector.parts.get(0).last);
		assertEquals(List.of("Alpha/false=20", "Alpha/true=40"), collector.rows.stream()
				.map(r -> r.get("name") + "/" + r.get("flag") + "=" + r.get("sumCount")).collect(Collectors.toList()));
	}

	/** The distinct count of each dimension column, keyed by column id. */
	@Test
	void uniqueCountPerDimensionColumn() throws Exception {
		DataStoreQuery q = query(List.of(dimension(Datasets.NAME, SystemDataType.STRING, 0, false),
				dimension(Datasets.PRICE, SystemDataType.DOUBLE, 0, false),
				dimension(Datasets.FLAG, SystemDataType.BOOL, 0, false)), List.of());
		Map<String, Long> expected = new HashMap<>();
		expected.put(Datasets.NAME, 4L);
		expected.put(Datasets.PRICE, 6L);
		expected.put(Datasets.FLAG, 2L);
		assertEquals(expected, manager.getUniqueCountForDimentionColumn(si, q));
	}

	/** More buckets than the node's search.max_buckets ends in DS_STO_102. */
	@Test
	void tooManyBucketsIsReportedAsDsSto102() throws Exception {
		Client client = TestServers.client();
		client.admin().cluster().prepareUpdateSettings()
				.setTransientSettings(Settings.builder().put("search.max_buckets", 2)).get();
		try {
			DataStoreException e = assertThrows(DataStoreException.class, () -> manager.getAndProcessRecords(DS,
					nameAndFlagSums(10, false), new Collector(), false, si, 0, 0));
			assertEquals("DS_STO_102", e.getErrorCode());
		} finally {
			client.admin().cluster().prepareUpdateSettings()
					.setTransientSettings(Settings.builder().putNull("search.max_buckets")).get();
		}
	}

	// ---- queries ----

	private static DataStoreQuery allMeasuresByName() {
		return query(List.of(dimension(Datasets.NAME, SystemDataType.STRING, 10, false)), List.of(
				measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.SUM, "sumCount"),
				measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.COUNT, "cnt"),
				measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.MIN, "minCount"),
				measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.MAX, "maxCount"),
				measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.AVG, "avgCount"),
				measure(Datasets.PRICE, SystemDataType.DOUBLE, AggregationOperationType.UNIQUECOUNT, "distinctPrices"),
				measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.FIRSTVALUE, "firstCount"),
				measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.LASTVALUE, "lastCount")));
	}

	/** SUM(count) by name and flag; limit 0 means no dimension limits. */
	private static DataStoreQuery nameAndFlagSums(int limit, boolean flagIsGroupBy) {
		return query(List.of(dimension(Datasets.NAME, SystemDataType.STRING, limit, false),
				dimension(Datasets.FLAG, SystemDataType.BOOL, limit, flagIsGroupBy)),
				List.of(measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.SUM, "sumCount")));
	}

	/** COUNT(count) by name and flag, without dimension limits (the composite route). */
	private static DataStoreQuery countsByNameAndFlag() {
		return query(List.of(dimension(Datasets.NAME, SystemDataType.STRING, 0, false),
				dimension(Datasets.FLAG, SystemDataType.BOOL, 0, false)),
				List.of(measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.COUNT, "cnt")));
	}

	private static List<Map<String, Object>> sortedSums(SortScope scope, String column, SystemDataType type,
			SortDirection direction) throws Exception {
		DataStoreQuery q = query(List.of(dimension(Datasets.NAME, SystemDataType.STRING, 10, false)),
				List.of(measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.SUM, "sumCount")));
		Collector collector = new Collector();
		manager.getAndProcessRecords(DS, sorted(q, scope, column, type, direction), collector, false, si, 0, 0);
		return collector.rows;
	}

	/** SUM(count) per month of created (TOP 12), sorted in TRANSFORMATION scope by the given column. */
	private static List<Map<String, Object>> monthSums(String column, SystemDataType type, SortDirection direction)
			throws Exception {
		Dimension month = dimension(Datasets.CREATED, SystemDataType.DATETIME, 12, false);
		month.setAggregationInterval(AggregationInterval.MONTH);
		DataStoreQuery q = query(List.of(month),
				List.of(measure(Datasets.COUNT, SystemDataType.LONG, AggregationOperationType.SUM, "sumCount")));
		return manager.getAggregatedData(sorted(q, SortScope.TRANSFORMATION, column, type, direction), si,
				new AtomicBoolean(true), new AtomicBoolean());
	}

	/** The query with one sort on the column, in the given scope. */
	private static DataStoreQuery sorted(DataStoreQuery q, SortScope scope, String column, SystemDataType type,
			SortDirection direction) {
		SortQueryObject sort = new SortQueryObject();
		sort.setColumnInfo(new ColumnInfo(column, type));
		sort.setDirection(direction);
		q.setSortQueries(new ArrayList<>(List.of(sort)));
		q.setSortScope(scope);
		return q;
	}

	private static DataStoreQuery query(List<Dimension> dimensions, List<Measure> measures) {
		AggregationTransform transform = new AggregationTransform();
		transform.setDimensions(new LinkedHashSet<>(dimensions));
		transform.setMeasures(new LinkedHashSet<>(measures));
		TransformationQueryObject transformation = new TransformationQueryObject();
		transformation.setTransformationType(TransformationType.AGGREGATE);
		transformation.setAggregationTransform(transform);
		DataStoreQuery q = new DataStoreQuery();
		q.setDatasetId(DS);
		q.setTimeZone(KOLKATA);
		q.setTransformationQueries(transformation);
		return q;
	}

	/** A dimension aliased by its column id; a limit of 0 means none. */
	private static Dimension dimension(String column, SystemDataType type, int limit, boolean groupBy) {
		Dimension dimension = new Dimension(new ColumnInfo(column, type));
		if (limit > 0) {
			dimension.setReductionAlgorithm(top(limit));
		}
		dimension.setGroupBy(groupBy);
		return dimension;
	}

	/** A measure whose row key (and sort / post-filter column) is its column's alias id. */
	private static Measure measure(String column, SystemDataType type, AggregationOperationType op, String alias) {
		ColumnInfo info = new ColumnInfo(column, type);
		info.setColumnAliasId(alias);
		Measure measure = new Measure();
		measure.setColumnInfo(info);
		measure.setAggregationType(op);
		return measure;
	}

	private static ReductionAlgorithm top(int limit) {
		ReductionAlgorithm top = new ReductionAlgorithm();
		top.setLimitCriteria(LimitCriteria.TOP);
		top.setLimit(limit);
		return top;
	}

	// ---- data and checks ----

	private static Map<String, Object> row(String id, String name, long count, double price, boolean flag,
			String createdUtc) {
		return Datasets.row(id, name, count, price, flag, ZonedDateTime.parse(createdUtc).toInstant().toEpochMilli(),
				"12.5,77.5", List.of("t"));
	}

	/** Start of the 2024 month in Kolkata, in epoch milliseconds. */
	private static long monthStart(int month) {
		return ZonedDateTime.of(2024, month, 1, 0, 0, 0, 0, ZoneId.of(KOLKATA)).toInstant().toEpochMilli();
	}

	private static void assertMeasures(Map<String, Object> row, Object sum, Object count, Object min, Object max,
			Object avg, Object distinct, Object first, Object last) {
		Map<String, Object> actual = new LinkedHashMap<>();
		for (String key : Arrays.asList("sumCount", "cnt", "minCount", "maxCount", "avgCount", "distinctPrices",
				"firstCount", "lastCount")) {
			actual.put(key, row.get(key));
		}
		assertEquals(Arrays.asList(sum, count, min, max, avg, distinct, first, last), new ArrayList<>(actual.values()),
				"measures of " + row.get("name") + ": " + actual);
	}

	private static Map<Object, Map<String, Object>> byKey(List<Map<String, Object>> rows, String key) {
		Map<Object, Map<String, Object>> map = new HashMap<>();
		rows.forEach(r -> map.put(r.get(key), r));
		assertEquals(rows.size(), map.size(), "one row per " + key);
		return map;
	}

	private static List<Object> names(List<Map<String, Object>> rows) {
		return rows.stream().map(r -> r.get("name")).collect(Collectors.toList());
	}

	private static List<Object> nameFlags(List<Map<String, Object>> rows) {
		return rows.stream().map(r -> r.get("name") + "/" + r.get("flag")).collect(Collectors.toList());
	}

	private static Map<String, Object> sumsByNameAndFlag(List<Map<String, Object>> rows) {
		Map<String, Object> sums = new HashMap<>();
		rows.forEach(r -> sums.put(r.get("name") + "/" + r.get("flag"), r.get("sumCount")));
		assertEquals(rows.size(), sums.size());
		return sums;
	}

	private static Map<String, Object> expectedNameFlagSums() {
		Map<String, Object> sums = new HashMap<>();
		sums.put("Alpha/true", 40L);
		sums.put("Alpha/false", 20L);
		sums.put("Beta/true", 5L);
		sums.put("Beta/false", 7L);
		sums.put("Gamma/false", 100L);
		sums.put("Delta/true", 1L);
		return sums;
	}
}
