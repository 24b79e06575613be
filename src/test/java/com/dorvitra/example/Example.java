/*
 * Runs the README flow end to end against local test servers. It builds a manager from the test
 * configuration, creates the index and the dataset's meta record, and ingests three rows. It then
 * streams the rows back through a callback that prints them, and finally runs a SUM-per-name
 * aggregation and prints one line per name. The servers are closed in finally, so a failure at any
 * step still stops them.
 */
package com.dorvitra.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.ColumnInfo;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.TransformationQueryObject;
import com.dorvitra.datastorequery.queries.transformation.AggregationTransform;
import com.dorvitra.datastorequery.queries.transformation.Dimension;
import com.dorvitra.datastorequery.queries.transformation.Measure;
import com.dorvitra.datastorequery.queries.transformation.ReductionAlgorithm;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.interfaces.ResultCallBackInterface;
import com.dorvitra.index.management.CommunicatorManager;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.testsupport.Datasets;
import com.dorvitra.testsupport.TestServers;

/**
 * The README example: stores a few rows of a dataset, reads them back through a callback and
 * sums a column per name. It first starts the local test nodes.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		TestServers servers = TestServers.start();
		try {
			// The configuration is read from the XML under src/test/resources, and getInstance
			// builds the manager from it.
			IndexCommunicationConfiguration config = IndexCommunicationConfiguration.deSerializeXML("src/test/resources");
			CommunicatorManager manager = CommunicatorManager.getInstance(config);

			// The dataset's storage and index; its meta record must exist before rows go in.
			StorageInformation si = Datasets.storage("ExampleDs", "example-index", Datasets.properties(),
					PersistenceType.STORAGE);
			manager.getESCommunicator().createIndex(Datasets.indexConfig(si), true);
			Datasets.createMetaRecord(manager, "ExampleDs", Collections.emptyMap());

			// The third argument of Datasets.row is the count column (the tests read count i back
			// for row i). North appears twice, with 3 and 7, and south once, with 5.
			List<Map<String, Object>> rows = Arrays.asList(
					Datasets.row("1", "north", 3, 2.5, true, 1700000000000L, "52.5,13.4", Arrays.asList("a")),
					Datasets.row("2", "south", 5, 4.0, false, 1700000100000L, "48.1,11.6", Arrays.asList("b")),
					Datasets.row("3", "north", 7, 1.5, true, 1700000200000L, "53.6,10.0", Arrays.asList("a", "c")));
			manager.ingestRecordsInIndex(rows, false, si, Datasets.metaStorage());

			// A new DataStoreQuery has no filter, sort, limit or transformation, so every stored
			// ExampleDs row is handed to processResult, possibly over several calls.
			manager.getAndProcessRecords("ExampleDs", new DataStoreQuery(), new ResultCallBackInterface() {
				// This always answers true, so the read is never stopped early on the caller's
				// side.
				public boolean isAcceptResult() {
					return true;
				}

				// The tests show the contract of this callback: part numbers start at 1, last is
				// true only on the final part, totalHits is the full match count, and expected is
				// the count after any limit.
				public void processResult(String dsId, List<Map<String, Object>> records, int part, boolean last,
						DataStoreQuery query, long totalHits, long expected) {
					records.forEach(record -> System.out.println("row: " + record));
				}

				// The remaining callbacks are left empty because the example only prints rows.
				public void processUpdateCountInResultSet(long updatedCount, long globalUpdateCnt, Boolean success) {
				}

				public void processDSStroageStatus(StorageStatus status) {
				}

				public void setIsCompleteAggregationResult(boolean isCompleteAggregationResult) {
				}

				public void setIsIncompleteResultDueToShardFailed(boolean isSomeShardFailedInAggregation) {
				}
			}, true, si, 60000, 100);

			// Sum of count per name.
			ReductionAlgorithm top = new ReductionAlgorithm();
			// TOP with a limit of 10 keeps at most ten name buckets. With only north and south
			// present, nothing is cut.
			top.setLimitCriteria(Constants.LimitCriteria.TOP);
			top.setLimit(10);
			Dimension name = new Dimension(new ColumnInfo(Datasets.NAME, SystemDataType.STRING));
			name.setReductionAlgorithm(top);
			// No alias is set, so Measure.getColumnAlias falls back to the column id
			// Datasets.COUNT. That is the key the loop below reads the sum from.
			Measure sum = new Measure();
			sum.setColumnInfo(new ColumnInfo(Datasets.COUNT, SystemDataType.LONG));
			sum.setAggregationType(Constants.AggregationOperationType.SUM);
			AggregationTransform transform = new AggregationTransform();
			transform.setDimensions(new LinkedHashSet<>(Collections.singletonList(name)));
			transform.setMeasures(new LinkedHashSet<>(Collections.singletonList(sum)));
			TransformationQueryObject aggregate = new TransformationQueryObject();
			aggregate.setTransformationType(Constants.TransformationType.AGGREGATE);
			aggregate.setAggregationTransform(transform);
			DataStoreQuery query = new DataStoreQuery();
			query.setTransformationQueries(aggregate);
			// Each result row holds the name under Datasets.NAME and its sum under Datasets.COUNT:
			// north gives 3 + 7 = 10 and south gives 5.
			for (Map<String, Object> row : manager.getAggregatedData(query, si, new AtomicBoolean(), new AtomicBoolean())) {
				System.out.println("sum of count for " + row.get(Datasets.NAME) + ": " + row.get(Datasets.COUNT));
			}

			// This is reached only when nothing above throws. The finally block still closes the
			// servers either way.
			manager.deInitialize();
		} finally {
			servers.close();
		}
	}
}
