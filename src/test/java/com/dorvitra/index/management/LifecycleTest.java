package com.dorvitra.index.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import com.dorvitra.index.common.IndexConfigurationInformation;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.testsupport.Datasets;
import com.dorvitra.testsupport.TestServers;

/**
 * Start and stop of the manager against the test nodes; the stop runs last, as the singleton
 * survives it.
 */
@ExtendWith(TestServers.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {

	@Test
	@Order(1)
	void getInstanceBuildsBothCommunicatorsThatReachTheNodes() throws Exception {
		CommunicatorManager manager = Datasets.manager();

		// Both data node names came from the XML, so the meta node follows them.
		assertEquals("dorvitra-test", manager.updatedConfiguration().esConfig.metaNodeClusterName);
		assertTrue(Arrays.asList("GREEN", "YELLOW").contains(manager.getESCommunicator().getEsHealthStatus()));

		StorageInformation si = Datasets.storage("LifeDs", "life-table", Datasets.properties(), PersistenceType.CACHE);
		IndexConfigurationInformation ici = Datasets.indexConfig(si);
		assertTrue(manager.getIgniteCommunicator().createTable(ici));
		manager.getIgniteCommunicator().dropTable(si);
		// Creating it again only works because the drop reached the node.
		assertTrue(manager.getIgniteCommunicator().createTable(ici));
		manager.getIgniteCommunicator().dropTable(si);
	}

	@Test
	@Order(2)
	void deInitializeClosesTheElasticsearchSide() throws Exception {
		CommunicatorManager manager = Datasets.manager();
		manager.getESCommunicator().getEsHealthStatus();

		manager.deInitialize();

		assertNull(manager.getESCommunicator());
		assertNull(manager.getIgniteCommunicator());
		long deadline = System.currentTimeMillis() + 10000;
		while (gcThreadsAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertFalse(gcThreadsAlive());
	}

	/** Whether the connection managers' collector threads still run. */
	static boolean gcThreadsAlive() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.isAlive() && t.getName().endsWith("ESConnectionGCThread"));
	}
}
