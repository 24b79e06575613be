package com.dorvitra.index.provider.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexStatusInfo;
import com.dorvitra.index.common.SnapshotStatusInfo;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.interfaces.IndexCommunicator;
import com.dorvitra.index.management.CommunicatorManager;
import com.dorvitra.testsupport.Datasets;
import com.dorvitra.testsupport.TestServers;

/**
 * Administration jobs of the Elasticsearch communicator (health, index status, read-only flag,
 * refresh interval, enabling _size, snapshots) on indices this class creates through the library.
 * The test node's own client only sets the read-only block, makes one index again as
 * an index from before _size, and reads settings, mappings and _size hits that the library has no
 * read for.
 */
@ExtendWith(TestServers.class)
class EsAdministrationJobsTest {

	private static final String READ_ONLY = "index.blocks.read_only_allow_delete";

	private static CommunicatorManager manager;
	private static IndexCommunicator es;

	@BeforeAll
	static void connect() throws Exception {
		manager = Datasets.manager();
		es = manager.getESCommunicator();
	}

	@Test
	void healthAndStatusReportEveryIndex() throws Exception {
		StorageInformation si = create("HealthDs", "admin_health");
		ingest(si, "h1", "h2");

		// One shard and no replica on the single node: everything is green.
		assertEquals("GREEN", es.getEsHealthStatus());
		assertTrue(es.isAllShardAvailableForStorage(si));
		List<IndexStatusInfo> statuses = es.getAllIndicesStatus();
		assertEquals(allIndices().size(), statuses.size());
		IndexStatusInfo status = statuses.stream().filter(s -> "admin_health".equals(s.getIndex())).findFirst()
				.orElse(null);
		assertNotNull(status);
		assertEquals(1, status.getNumberOfShards());
		assertEquals(1, status.getActiveShards());
		assertEquals(0, status.getNumberOfReplicas());
		assertEquals(IndexStatusInfo.HealthStatus.GREEN, status.getHealthStatus());
	}

	/** The block set on one index is seen, and clearing it lets the dataset take records again. */
	@Test
	void readOnlyFlagIsReportedAndCleared() throws Exception {
		StorageInformation si = create("ReadOnlyDs", "admin_readonly");
		ingest(si, "r1");
		assertFalse(es.isIndexesAreReadOnly());

		TestServers.client().admin().indices().prepareUpdateSettings("admin_readonly")
				.setSettings(Settings.builder().put(READ_ONLY, true)).get();
		assertTrue(es.isIndexesAreReadOnly());

		es.updateReadOnlyAllowDeleteOfIndexes();
		assertFalse(es.isIndexesAreReadOnly());
		ingest(si, "r2");
		assertEquals(2, manager.getDSRecordsCount("ReadOnlyDs", si));
	}

	@Test
	void refreshIntervalIsSetOnEveryIndex() throws Exception {
		create("RefreshDs", "admin_refresh");
		try {
			es.updateRefreshIntervalforAllIndices(30000L);
			for (String index : allIndices()) {
				assertEquals("30000ms", setting(index, "index.refresh_interval"), index);
			}
		} finally {
			es.updateRefreshIntervalforAllIndices(1000L);
		}
	}

	/**
	 * Records written to an index made before _size was on (the library's own index, made again
	 * without _size and with ignore_above 256) answer a _size query only once the job has
	 * rewritten them, and its ignore_above values become 1000; the listed system index keeps its
	 * values, and refresh is back at 1s.
	 */
	@Test
	void enableSizeRewritesExistingDocumentsAndSparesSystemIndices() throws Exception {
		StorageInformation si = create("SizeDs", "admin_size");
		recreateWithoutSize("admin_size");
		ingest(si, "s1", "s2", "s3");
		assertEquals(3, manager.getDSRecordsCount("SizeDs", si));
		assertEquals(0, sizeHits("admin_size"));
		Map<String, Object> systemIgnoreAbove = ignoreAbove(ICLConstants.DATASET_META_INDEX_NAME);
		assertFalse(systemIgnoreAbove.isEmpty());
		assertFalse(systemIgnoreAbove.containsValue(1000));

		es.enableSizeInExistingIndex(Arrays.asList(ICLConstants.DATASET_META_INDEX_NAME));

		assertEquals(3, sizeHits("admin_size"));
		assertEquals(Collections.singletonMap("enabled", true), mapping("admin_size").get("_size"));
		assertEquals(systemIgnoreAbove, ignoreAbove(ICLConstants.DATASET_META_INDEX_NAME));
		assertEquals(Collections.singleton(1000), new HashSet<>(ignoreAbove("admin_size").values()));
		for (String index : allIndices()) {
			assertEquals("1s", setting(index, "index.refresh_interval"), index);
		}
	}

	/** Snapshot of one index, restored after the index was deleted, then deleted; a missing one has no status. */
	@Test
	void snapshotOfAnIndexRestoresItsRecords() throws Exception {
		StorageInformation si = create("SnapDs", "admin_snap");
		ingest(si, "p1", "p2", "p3");
		String repo = "admin_repo", snap = "admin_snap_1";
		// A new folder under the node's path.repo each run, so no earlier run's snapshot is found.
		String path = Paths.get("target/es-repo/admin-" + System.currentTimeMillis()).toAbsolutePath().toString();

		assertFalse(es.isRepositoryExist(repo));
		assertTrue(es.createRepository(repo, path, true));
		assertTrue(es.isRepositoryExist(repo));
		Settings repoSettings = TestServers.client().admin().cluster().prepareGetRepositories(repo).get().repositories().get(0)
				.settings();
		assertEquals(path, repoSettings.get("location"));
		assertEquals("true", repoSettings.get("compress"));

		assertFalse(es.isSnapshotExist(repo, snap));
		assertNull(es.snapshotStatus(repo, "no_such_snap"));
		assertTrue(es.createSnapshot(repo, snap, "admin_snap"));
		assertTrue(es.isSnapshotExist(repo, snap));
		SnapshotStatusInfo status = es.snapshotStatus(repo, snap);
		long deadline = System.currentTimeMillis() + 60000;
		while (!status.isCompleted() && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
			status = es.snapshotStatus(repo, snap);
		}
		assertTrue(status.isCompleted());
		assertEquals(1, status.getTotalShards());
		assertEquals(1, status.getDoneShards());

		es.deleteIndex(si);
		assertFalse(es.isExist(si));
		assertTrue(es.restoreSnapshot(repo, snap));
		TestServers.client().admin().cluster().prepareHealth("admin_snap").setWaitForGreenStatus().get();
		assertEquals(3, manager.getDSRecordsCount("SnapDs", si));

		assertTrue(es.deleteSnapshot(repo, snap));
		assertFalse(es.isSnapshotExist(repo, snap));
	}

	/** A dataset's index and its meta record, made as a caller makes them. */
	private static StorageInformation create(String dsId, String index) throws Exception {
		StorageInformation si = Datasets.storage(dsId, index, Datasets.properties(), PersistenceType.STORAGE);
		es.createIndex(Datasets.indexConfig(si), false);
		Datasets.createMetaRecord(manager, dsId, new HashMap<>());
		return si;
	}

	private static void ingest(StorageInformation si, String... ids) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (String id : ids) {
			rows.add(Datasets.row(id, "Name " + id, 1, 2.5, true, 1700000000000L, "12.5,77.5",
					Arrays.asList("a", "b")));
		}
		manager.ingestRecordsInIndex(rows, false, si, Datasets.metaStorage());
	}

	/** Makes the index again with the library's settings and mapping, less _size, ignore_above 256. */
	private static void recreateWithoutSize(String index) {
		Settings settings = TestServers.client().admin().indices().prepareGetSettings(index).get().getIndexToSettings().get(index)
				.filter(key -> !Arrays.asList("index.uuid", "index.version.created", "index.creation_date",
						"index.provided_name").contains(key));
		Map<String, Object> mapping = mapping(index);
		assertNotNull(mapping.remove("_size"));
		keywordFields(mapping).forEach((field, keyword) -> keyword.put("ignore_above", 256));
		TestServers.client().admin().indices().prepareDelete(index).get();
		TestServers.client().admin().indices().prepareCreate(index).setSettings(settings).addMapping(index, mapping).get();
	}

	private static List<String> allIndices() {
		return Arrays.asList(TestServers.client().admin().indices().prepareGetIndex().get().indices());
	}

	private static String setting(String index, String key) {
		return TestServers.client().admin().indices().prepareGetSettings(index).get().getSetting(index, key);
	}

	private static Map<String, Object> mapping(String index) {
		MappingMetaData mapping = TestServers.client().admin().indices().prepareGetMappings(index).get().getMappings().get(index)
				.get(index);
		return mapping.getSourceAsMap();
	}

	/** ignore_above of every keyword subfield, by field name. */
	private static Map<String, Object> ignoreAbove(String index) {
		Map<String, Object> result = new HashMap<>();
		keywordFields(mapping(index)).forEach((field, keyword) -> result.put(field, keyword.get("ignore_above")));
		return result;
	}

	/** The keyword subfield of every top-level field that has one, by field name. */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> keywordFields(Map<String, Object> mapping) {
		Map<String, Map<String, Object>> result = new HashMap<>();
		((Map<String, Object>) mapping.get("properties")).forEach((field, value) -> {
			Map<String, Object> fields = (Map<String, Object>) ((Map<String, Object>) value).get("fields");
			if (fields != null && fields.get("keyword") != null) {
				result.put(field, (Map<String, Object>) fields.get("keyword"));
			}
		});
		return result;
	}

	private static long sizeHits(String index) {
		TestServers.client().admin().indices().prepareRefresh(index).get();
		return TestServers.client().prepareSearch(index).setQuery(QueryBuilders.rangeQuery("_size").gt(0)).setSize(0).get()
				.getHits().getTotalHits().value;
	}
}
