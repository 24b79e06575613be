package com.dorvitra.index.management;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.dorvitra.index.provider.es.ElasticConnectionManager;
import com.dorvitra.index.provider.es.ElasticConnectionManager.ElasticNodeType;
import com.dorvitra.testsupport.Datasets;
import com.dorvitra.testsupport.TestServers;

/**
 * With shared connection managers set before the first getInstance, deInitialize leaves them
 * alone and deInitializeGlobalConnection tears the Elasticsearch side down.
 */
@ExtendWith(TestServers.class)
class GlobalConnectionTest {

	@Test
	void sharedManagersAreUsedAndOnlyTheGlobalTearDownClosesThem() throws Exception {
		CommunicatorManager.setGlobalElasticConnectionManager(new ElasticConnectionManager(ElasticNodeType.DATA),
				new ElasticConnectionManager(ElasticNodeType.META));
		CommunicatorManager manager = Datasets.manager();
		assertTrue(Arrays.asList("GREEN", "YELLOW").contains(manager.getESCommunicator().getEsHealthStatus()));

		manager.deInitialize();
		assertNotNull(manager.getESCommunicator());
		assertTrue(Arrays.asList("GREEN", "YELLOW").contains(manager.getESCommunicator().getEsHealthStatus()));
		assertTrue(LifecycleTest.gcThreadsAlive());

		CommunicatorManager.deInitializeGlobalConnection();
		assertNull(manager.getESCommunicator());
		assertNotNull(manager.getIgniteCommunicator());
		long deadline = System.currentTimeMillis() + 10000;
		while (LifecycleTest.gcThreadsAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertFalse(LifecycleTest.gcThreadsAlive());
	}
}
