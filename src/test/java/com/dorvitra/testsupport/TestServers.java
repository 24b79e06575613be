/*
 * JUnit extension that starts the test servers once for the whole run. beforeAll puts a single
 * instance into the root context's global store, keyed by this class, so every test class that
 * registers the extension shares it. JUnit closes CloseableResource values in that store when the
 * root context closes, and close() then stops Ignite and Elasticsearch. The Elasticsearch runner
 * is static so that client() can reach it from anywhere, which means client() only works after
 * start() has run.
 */
package com.dorvitra.testsupport;

import java.nio.file.Paths;
import java.util.Collections;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.ClientConnectorConfiguration;
import org.apache.ignite.configuration.DataRegionConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.failure.StopNodeFailureHandler;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.client.Client;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import com.dorvitra.index.common.IndexCommunicationConfiguration;

/**
 * Starts, once per test JVM, a single-node Elasticsearch 7.1.1 (transport port 9300) and an
 * Ignite server node (thin-client port 10800) on loopback, as the test indexerConfig.xml names
 * them, and stops both when the test run ends.
 */
public class TestServers implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

	/** Directory of the test indexerConfig.xml. */
	public static final String CONFIG_DIR = "src/test/resources";

	private static ElasticsearchClusterRunner runner;
	private Ignite ignite;

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		// The first caller runs start(); later callers get the stored instance, so the servers are
		// not started a second time.
		context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
				.getOrComputeIfAbsent(TestServers.class, key -> start(), TestServers.class);
	}

	/** Reads the test indexerConfig.xml. */
	public static IndexCommunicationConfiguration config() throws Exception {
		return IndexCommunicationConfiguration.deSerializeXML(CONFIG_DIR);
	}

	/** A client of the test Elasticsearch node, for what a test checks beside the library. */
	public static Client client() {
		return runner.client();
	}

	/** Starts both nodes, for a test or for the README example's main. */
	public static TestServers start() {
		// Any failure is rethrown unchecked, because the store's compute function cannot throw
		// checked exceptions.
		try {
			TestServers servers = new TestServers();
			// The cluster name is taken from the same config the library reads, so the node and
			// the library agree on it.
			servers.startElasticsearch(config().esConfig.dataNodeClusterName);
			servers.startIgnite();
			return servers;
		} catch (Exception e) {
			throw new IllegalStateException("Unable to start the test servers", e);
		}
	}

	private void startElasticsearch(String clusterName) {
		runner = new ElasticsearchClusterRunner();
		runner.onBuild((index, builder) -> {
			builder.put("network.host", "127.0.0.1");
			builder.put("transport.port", "9300");
			builder.put("http.port", "9200-9299");
			builder.put("discovery.type", "single-node");
			builder.remove("discovery.seed_hosts");
			builder.remove("cluster.initial_master_nodes");
			builder.put("path.repo", Paths.get("target/es-repo").toAbsolutePath().toString());
			// Disk-usage watermarks are turned off, so shards are still allocated when the build
			// machine's disk is nearly full.
			builder.put("cluster.routing.allocation.disk.threshold_enabled", "false");
		}).build(ElasticsearchClusterRunner.newConfigs().clusterName(clusterName).numOfNode(1)
				.basePath("target/es-node").pluginTypes("com.dorvitra.stubs.size.SizeMapperPlugin"));
		// Waits for yellow rather than green: with one node, replica shards can never be assigned.
		runner.ensureYellow();
	}

	private void startIgnite() {
		TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
		// Discovery probes only loopback ports, so this node forms its own one-node cluster.
		ipFinder.setAddresses(Collections.singletonList("127.0.0.1:47500..47509"));
		// The data region is in memory only, capped at 256 * 1024 * 1024 = 268435456 bytes, and
		// its data is lost on close. A port range of 0 binds the thin-client connector to 10800
		// alone, so startup fails if that port is taken.
		IgniteConfiguration cfg = new IgniteConfiguration()
				.setIgniteInstanceName("dorvitra-test")
				.setLocalHost("127.0.0.1")
				.setWorkDirectory(Paths.get("target/ignite-work").toAbsolutePath().toString())
				.setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(ipFinder))
				.setCommunicationSpi(new TcpCommunicationSpi().setLocalPort(47100))
				.setClientConnectorConfiguration(new ClientConnectorConfiguration()
						.setHost("127.0.0.1").setPort(10800).setPortRange(0))
				.setDataStorageConfiguration(new DataStorageConfiguration().setDefaultDataRegionConfiguration(
						new DataRegionConfiguration().setPersistenceEnabled(false).setMaxSize(256L * 1024 * 1024)))
				.setFailureHandler(new StopNodeFailureHandler());
		ignite = Ignition.start(cfg);
	}

	@Override
	public void close() throws Exception {
		// The null checks cover a start() that failed partway through. clean() then removes the
		// Elasticsearch node's files.
		if (ignite != null) {
			ignite.close();
		}
		if (runner != null) {
			runner.close();
			runner.clean();
		}
	}
}
