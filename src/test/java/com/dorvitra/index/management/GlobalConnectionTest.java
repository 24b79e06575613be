/*
 * Exercises the Elasticsearch connection lifecycle against the test nodes of the TestServers
 * extension. The first test registers shared data and meta connection managers before the manager
 * is obtained. It expects deInitialize to leave the Elasticsearch communicator and its collector
 * threads running, and deInitializeGlobalConnection to remove that communicator while keeping
 * Ignite. The other two tests run acquireElasticConnection on a background thread, once against an
 * unresolvable host and once against a RED cluster. Each interrupts the thread and expects the
 * captured failure to be an IllegalStateException. Collector threads are detected with
 * LifecycleTest.gcThreadsAlive.
 */
package com.dorvitra.index.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.common.settings.Settings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.dorvitra.index.common.IndexCommunicationConfiguration;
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
		// Registered before Datasets.manager() is first called here, so the manager it returns is
		// expected to use these shared data and meta managers rather than building its own.
		CommunicatorManager.setGlobalElasticConnectionManager(new ElasticConnectionManager(ElasticNodeType.DATA),
				new ElasticConnectionManager(ElasticNodeType.META));
		CommunicatorManager manager = Datasets.manager();
		assertTrue(Arrays.asList("GREEN", "YELLOW").contains(manager.getESCommunicator().getEsHealthStatus()));

		manager.deInitialize();
		assertNotNull(manager.getESCommunicator());
		assertTrue(Arrays.asList("GREEN", "YELLOW").contains(manager.getESCommunicator().getEsHealthStatus()));
		// The collector threads still run because deInitialize did not close the shared managers.
		assertTrue(LifecycleTest.gcThreadsAlive());

		CommunicatorManager.deInitializeGlobalConnection();
		assertNull(manager.getESCommunicator());
		assertNotNull(manager.getIgniteCommunicator());
		// Collector threads stop asynchronously, so the check polls every 100 ms for up to 10 s.
		// It exits early once none is alive.
		long deadline = System.currentTimeMillis() + 10000;
		while (LifecycleTest.gcThreadsAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertFalse(LifecycleTest.gcThreadsAlive());
	}

	/**
	 * While the node host does not resolve, each connection attempt closes the client it built;
	 * an interrupt ends the attempts with an exception.
	 */
	@Test
	void attemptsOnAnUnknownHostCloseTheirClientsAndEndOnInterrupt() throws Exception {
		IndexCommunicationConfiguration cfg = TestServers.config();
		cfg.validateAndSetDefaults();
		// A distinct node name makes the client threads of this manager findable by the
		// "[unknown-host-client]" fragment in their names.
		cfg.esConfig.dataNodeName = "unknown-host-client";
		cfg.esConfig.dataNodeDetails[0].hostName = "no-such-host.invalid";
		ElasticConnectionManager connections = new ElasticConnectionManager(ElasticNodeType.DATA);
		connections.initialize(cfg);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread acquiring = acquireInBackground(connections, failure);

		// The first attempt has failed and the next one, 5 s later, has not started.
		Thread.sleep(4000);
		// No live thread carrying the node name means the client built by the failed attempt has
		// been closed, not left running.
		assertEquals(0, Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getName().contains("[unknown-host-client]")).count());
		acquiring.interrupt();
		acquiring.join(5000);
		assertFalse(acquiring.isAlive());
		// The message argument prints the actual throwable, or null if the thread ended without
		// one.
		assertTrue(failure.get() instanceof IllegalStateException, String.valueOf(failure.get()));
		connections.deInitialize();
	}

	/** An interrupt while the manager waits for a RED cluster ends the attempt with an exception. */
	@Test
	void anInterruptWhileTheClusterIsRedEndsTheConnectionAttempt() throws Exception {
		// Shard allocation requires a node that does not exist, so the index never gets a shard
		// and the cluster turns RED. ActiveShardCount.NONE lets the create call return without
		// waiting for shards.
		TestServers.client().admin().indices().prepareCreate("red-index").setWaitForActiveShards(ActiveShardCount.NONE)
				.setSettings(Settings.builder().put("index.routing.allocation.require._name", "no-such-node")).get();
		try {
			IndexCommunicationConfiguration cfg = TestServers.config();
			cfg.validateAndSetDefaults();
			ElasticConnectionManager connections = new ElasticConnectionManager(ElasticNodeType.DATA);
			connections.initialize(cfg);
			AtomicReference<Throwable> failure = new AtomicReference<>();
			Thread acquiring = acquireInBackground(connections, failure);

			Thread.sleep(3000);
			// Still alive after 3 s means acquisition is blocked waiting on the RED cluster rather
			// than failing at once.
			assertTrue(acquiring.isAlive());
			acquiring.interrupt();
			acquiring.join(5000);
			assertFalse(acquiring.isAlive());
			assertTrue(failure.get() instanceof IllegalStateException, String.valueOf(failure.get()));
			connections.deInitialize();
		} finally {
			// The index is deleted even when an assertion fails, so later tests do not meet a RED
			// cluster.
			TestServers.client().admin().indices().prepareDelete("red-index").get();
		}
	}

	/** A daemon thread acquiring a connection, keeping what it throws. */
	private static Thread acquireInBackground(ElasticConnectionManager connections, AtomicReference<Throwable> failure) {
		// Catching Throwable records any failure, not only checked ones, for the test thread to
		// inspect after join.
		Thread acquiring = new Thread(() -> {
			try {
				connections.acquireElasticConnection();
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		// As a daemon, a thread stuck in acquisition cannot keep the JVM from exiting.
		acquiring.setDaemon(true);
		acquiring.start();
		return acquiring;
	}
}
