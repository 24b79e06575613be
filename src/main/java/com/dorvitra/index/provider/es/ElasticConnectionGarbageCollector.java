package com.dorvitra.index.provider.es;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes retired connections on a background thread so callers do not block on client shutdown.
 */
public class ElasticConnectionGarbageCollector implements Runnable {

	private BlockingQueue<ElasticConnection> connectionsToGC = null;
	/**
	 * Volatile, so the run thread sees markStop's write. The queued sentinel is what wakes the
	 * loop.
	 */
	private volatile boolean gcThreadToStop = false;

	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticConnectionGarbageCollector.class);

	private long numberofConnectionsClosed = 0;

	public ElasticConnectionGarbageCollector(BlockingQueue<ElasticConnection> connectionsToGC) {
		this.connectionsToGC = connectionsToGC;
	}

	/**
	 * The flag is set before the empty connection is queued. That connection wakes a blocked poll,
	 * and its null client means nothing is closed.
	 */
	public void markStop() {
		gcThreadToStop = true;
		connectionsToGC.add(new ElasticConnection());
	}

	@Override
	public void run() {
		LOGGER.debug("Connection GC Thread: Started");
		while (gcThreadToStop == false) {
			/*
			 * 1. Wait for the close request 2. In the run method, pick up the
			 * connection and close it. Policy- close, clean thread pool and
			 * then get set to poll a new connection for GC 3. Go to step 1.
			 */
			try {
				// The 60-second timeout lets the loop recheck the stop flag even when no work
				// arrives. A null result is just a timeout.
				ElasticConnection connectionToClose = connectionsToGC.poll(60, TimeUnit.SECONDS);

				// Do not close this if a non terminating connection object was
				// just received. The non terminating connection object signals
				// the thread to stop
				if (connectionToClose != null && connectionToClose.getClient() != null) {
					// The client is closed before its thread pool.
					connectionToClose.getClient().close();
					connectionToClose.getClient().threadPool().close();
					LOGGER.debug("Connection GC Thread: Total connections closed: '{}' ", ++numberofConnectionsClosed);
				}
				LOGGER.debug("Connection GC Thread: Pending connections to be closed: '{}' ", connectionsToGC.size());
			} catch (InterruptedException ex) {
				// Restore the interrupted state and stop, as every later poll would throw at once
				Thread.currentThread().interrupt();
				break;
			}catch(IllegalStateException exc) {
				LOGGER.debug("Error occured while closing connection, Exception: ",exc);
			} catch (Exception ex) {
				LOGGER.error("Error occured while closing connection, Exception: ", ex);
			}
		}
		LOGGER.debug("Connection GC Thread: Stopped");
	}
}
