/*
 * Checks that IndexCommunicationConfiguration takes values from the XML that TestServers supplies
 * and keeps its defaults for the rest. It also checks that a directory without the file gives bare
 * defaults, which CommunicatorManager.getInstance then completes from the local host name.
 */
package com.dorvitra.index.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.dorvitra.index.management.CommunicatorManager;
import com.dorvitra.testsupport.TestServers;

/**
 * Loading indexerConfig.xml and filling its defaults. No node is reached: connections open at
 * first use.
 */
class ConfigurationTest {

	@Test
	void valuesOfTheXmlAreUsedAndTheRestKeepTheirDefaults() throws Exception {
		IndexCommunicationConfiguration config = TestServers.config();

		// 20 differs from the 5000 default seen in the second test, so this value comes from the
		// XML.
		assertEquals(20, config.genericConfig.chunkSize);
		assertEquals(10, config.genericConfig.firstChunkSize);
		assertEquals("dorvitra-test", config.esConfig.dataNodeClusterName);
		assertEquals(9300, config.esConfig.dataNodeDetails[0].nodePort);
		assertEquals(30, config.esConfig.transportPingTimeout);
		assertEquals(10800, config.igniteConfig.dataNodeDetails[0].nodePort);
		assertEquals(60000, config.genericConfig.scrollTimeOut);
		// "NA" equals the unset default shown in the second test, so the meta cluster name is not
		// set in the XML.
		assertEquals("NA", config.esConfig.metaNodeClusterName);
	}

	@Test
	void aDirectoryWithoutTheFileGivesDefaultsThatGetInstanceFillsIn() throws Exception {
		// The new temporary directory is empty, so deserialization yields defaults instead of
		// failing.
		IndexCommunicationConfiguration config = IndexCommunicationConfiguration
				.deSerializeXML(Files.createTempDirectory("noconfig").toString());
		assertEquals(5000, config.genericConfig.chunkSize);
		assertEquals("NA", config.esConfig.dataNodeClusterName);
		assertNull(config.esConfig.dataNodeDetails);

		// updatedConfiguration fills the fields that were left unset, and the expected values
		// below follow from the host name.
		IndexCommunicationConfiguration updated = CommunicatorManager.getInstance(config).updatedConfiguration();

		// The host name is lowercased, so "Build01" gives "ci_build01" and "cinode_build01".
		String host = InetAddress.getLocalHost().getHostName().toLowerCase();
		assertEquals("ci_" + host, updated.esConfig.dataNodeClusterName);
		assertEquals("cinode_" + host, updated.esConfig.dataNodeName);
		assertEquals("ci_" + host, updated.esConfig.metaNodeClusterName);
		assertEquals("cinode_" + host, updated.esConfig.metaNodeName);
		assertEquals("localhost", updated.esConfig.dataNodeDetails[0].hostName);
		assertEquals(9300, updated.esConfig.dataNodeDetails[0].nodePort);
		// assertSame means the meta nodes share the data-node array itself, not an equal copy.
		assertSame(updated.esConfig.dataNodeDetails, updated.esConfig.metaNodeDetails);
		assertEquals(10800, updated.igniteConfig.dataNodeDetails[0].nodePort);
		assertEquals(ICLConstants.ES_ANALYZER_CUSTOM_LOWERCASE, updated.esConfig.analyser[0].name);
	}
}
