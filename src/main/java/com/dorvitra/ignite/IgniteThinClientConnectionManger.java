/*
 * Pools Ignite thin-client connections in a stack: getConnection reuses the most recently returned
 * connection after a liveness check, or opens a new one when the stack is empty, and
 * returnConnection puts a connection back or closes it. initialize must run first, because new
 * connections read their host and port from the stored configuration. numberofOpenConnections
 * counts clients opened minus clients closed by this class.
 */
package com.dorvitra.ignite;

import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ignite.Ignition;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.configuration.ClientConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgniteThinClientConnectionManger {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(IgniteThinClientConnectionManger.class);

	/**
	 * Static, so every manager instance shares this one stack, and each constructor call replaces
	 * it with a new empty stack.
	 */
	static Stack<IgniteThinClientConnection> connections = null;
	
	private AtomicInteger numberofOpenConnections = null;
	
	private IndexCommunicationConfiguration configuration = null;
	
	public IgniteThinClientConnectionManger() {
		this.numberofOpenConnections = new AtomicInteger(0);
		connections = new Stack<IgniteThinClientConnection>();
	}
	
	public void initialize(IndexCommunicationConfiguration igniteConfig) {
		
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Initialize: Entered with configuration settings : '{}'", Serialize_JSON.getJSONStringForLogging(igniteConfig));

		this.configuration = igniteConfig;
		
		LOGGER.debug("Initialize: Exitied Succefully");
	}

	public synchronized IgniteThinClientConnection getConnection() {
		
		IgniteThinClientConnection connection = null;
		
		// Last in, first out: the most recently returned connection is handed out first. The
		// result is null when a new client cannot be started.
		if(connections.isEmpty())
			connection =  createNewConnection();
		else {
			connection = connections.pop();
			connection = validateConnection(connection);
		}
		return connection;
	}
	
	/**
	 * Checks the popped client by listing cache names; on failure it and every idle connection are
	 * closed and dropped, and a fresh one is created.
	 */
	public IgniteThinClientConnection validateConnection(IgniteThinClientConnection connection) {
		
		try {
			// A round trip to the server; any exception it throws is taken to mean the client is
			// no longer usable.
			connection.getClient().cacheNames();
		} catch (Exception e) {
			
			// Pushed first so the loop below closes the failed client along with the idle ones and
			// decrements the open count once for each.
			connections.push(connection);
			for (IgniteThinClientConnection idle : connections) {
				idle.getClient().close();
				numberofOpenConnections.decrementAndGet();
			}
			connections.clear();
			
			connection = createNewConnection();
			
		}
		
		return connection;
	}
	
	/**
	 * Keeps at most 10 idle connections; an eleventh is closed instead. Synchronized like
	 * getConnection, so the limit holds and a returned connection is not cleared away unclosed.
	 */
	public synchronized void returnConnection(IgniteThinClientConnection igniteConnection) {
		
		if(connections.size() < 10)
			connections.push(igniteConnection);
		else
			try {
				igniteConnection.getClient().close();
				numberofOpenConnections.decrementAndGet();
			} catch (Exception e) {
				LOGGER.error("Exception while closing connection ", e);
			}
	}

	private IgniteThinClientConnection createNewConnection() {
		
		IgniteThinClientConnection igniteConnection = null;
		
		try {
			long startTime = System.currentTimeMillis();
			// Only the first data node entry is used; for example, hostName "localhost" and
			// nodePort 10800 give the address "localhost:10800".
			String connectionString = new StringBuilder(String.valueOf(configuration.igniteConfig.dataNodeDetails[0].hostName)).append(":").append(configuration.igniteConfig.dataNodeDetails[0].nodePort).toString();
			IgniteClient client = Ignition.startClient(new ClientConfiguration().setAddresses(connectionString));
			igniteConnection = new IgniteThinClientConnection();
			igniteConnection.setClient(client);
			// Counted only after startClient succeeds, so a failed start leaves the count
			// unchanged.
			this.numberofOpenConnections.incrementAndGet();
			long endTime = System.currentTimeMillis();
			LOGGER.debug("PERFORMANCE!! Time taken in create connection is {} ms.",(endTime - startTime));
		} catch (Exception e) {
			// Any failure lands here, including initialize not yet having been called or no node
			// entries being configured, and the method then returns null.
			LOGGER.error("Exception occoured while getting the connection ",e);
		}
		return igniteConnection;
	}
	
	
}
