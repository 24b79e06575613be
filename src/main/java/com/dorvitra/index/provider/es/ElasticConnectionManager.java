package com.dorvitra.index.provider.es;

import com.dorvitra.index.common.ElasticSearchIndexCommunicatorConfiguration;
import com.dorvitra.index.common.ICLConstants;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will manage the ElasticSearch connection based upon
 * MaxQueriesFiredOnSameConnection.
 */
public class ElasticConnectionManager {

	/**
	 * Enum for node type
	 */
	public enum ElasticNodeType {
		DATA,
		META
	}

	private static final ClusterHealthStatus HEALTH_STATUS=ClusterHealthStatus.RED;
	private static final String PERFORMANCE_TIME_LOG = "PERFORMANCE: Execution Time greater than limit {} ms in method:{},Total time taken:{}";

	private static final String DATA_NODE_CONNECTION_GC_THREADNAME = "Dorvitra_DataNodeESConnectionGCThread";
	private static final String META_NODE_CONNECTION_GC_THREADNAME = "Dorvitra_MetaNodeESConnectionGCThread";

	/**
	 * This is the logger for logging.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticConnectionManager.class);

	/**
	 * This has been done to set the netty available processors to false
	 * while making the ES Client Initialization.
	 */
	private static final String NETTY_AVAILABLE_PROCESSORS = "es.set.netty.runtime.available.processors";

	/**
	 * This is the current ES connection which will be given to calliing APIs.
	 */
	private ElasticConnection elasticsearchClientConnection = null;

	/**
	 * Configuration used for controlling ES connections.
	 */
	private IndexCommunicationConfiguration configuration = null;

	/**
	 * This is the list of connection which will be closed asynchronously.
	 */
	private BlockingQueue<ElasticConnection> connectionsToGC = null;

	/**
	 * Thread which will handle asynchronous closing process for ES connections.
	 */
	private Thread esConnectionGCThread = null;

	/**
	 * This is asynchronous ES connection garbage collector, it will be running
	 * in a separate thread. This will close the connection.
	 */
	private ElasticConnectionGarbageCollector esConnectionGC = null;

	/**
	 * This will store the info about number of opened connections.
	 */
	private AtomicInteger numberofOpenConnections = null;

	/**
	 * This should be DATA or META to make available connections or DATA will be used as default.
	 */
	private ElasticNodeType currentNodeType = ElasticNodeType.DATA;


	/**
	 * Constructor, will start the asynchronous connection garbage collector thread for the mentioned node type.
	 */
	public ElasticConnectionManager(ElasticNodeType nodeType)  {

		// The node type selects which node details, cluster name and node name are read from the
		// configuration.
		this.currentNodeType = nodeType;
		this.numberofOpenConnections = new AtomicInteger(0);
		this.connectionsToGC = new LinkedBlockingQueue<>();
		this.esConnectionGC = new ElasticConnectionGarbageCollector(connectionsToGC);
		String threadname = "";
		if(this.currentNodeType==ElasticNodeType.DATA) {
			threadname=DATA_NODE_CONNECTION_GC_THREADNAME;
		}else if(this.currentNodeType==ElasticNodeType.META) {
			threadname=META_NODE_CONNECTION_GC_THREADNAME;
		}
		// The thread name stays empty for a node type that is neither DATA nor META. The collector
		// thread starts as soon as the manager is built, before initialize.
		this.esConnectionGCThread = new Thread(this.esConnectionGC,threadname);
		this.esConnectionGCThread.start();
	}


	/**
	 * Initialization method which will initialize the property required ie any
	 * property which ideally comes from outside of the caller.
	 * 
	 * @param configuration
	 */
	public void initialize( IndexCommunicationConfiguration configuration ) {

		if ( LOGGER.isDebugEnabled() ) {

			LOGGER.debug( "Initialize: Entered with configuration settings : '{}'", 
					Serialize_JSON.getJSONStringForLogging(configuration) );
		}

		this.configuration = configuration;

		LOGGER.debug( "Initialize: Exitied Succefully" );
	}

	/**
	 * This method will acquire the connection and increase the connection
	 * count by one value more. 
	 * 
	 * @return ElasticConnection
	 */
	public synchronized ElasticConnection acquireElasticConnection()  {

		//Will create a connection for the first time and if
		//already created will check whether reached the Max Query Fired on same connection
		//if yes create a new one.
		if( null == this.elasticsearchClientConnection ) {

			if ( LOGGER.isDebugEnabled() ) {

				LOGGER.debug("AcquireElasticConnection: Creating new connection");
			}

			// The configuration is read here, so initialize must have been called before the first
			// acquire.
			this.elasticsearchClientConnection = createNewESConnection();
		}else {

			if ( LOGGER.isDebugEnabled() ) {

				LOGGER.debug( "AcquireElasticConnection: CheckingAndRecycleConnection with current used clients count : '{}' , and total used for queries: '{}", 
						this.elasticsearchClientConnection.getCurrentlyUsedClients(), this.elasticsearchClientConnection.getNoOfTimesUsed() );
			}

			//No Need to synchronized this method as acquireElasticConnection is already synchronized.
			checkAndRecycleConnection();
		}

		// Increment the clients count and return.
		this.elasticsearchClientConnection.incrementClient();

		//Increment use count by 1
		this.elasticsearchClientConnection.incrementUsedCount();

		if ( LOGGER.isDebugEnabled() ) {

			LOGGER.debug( "AcquireElasticConnection: Exited with current used clients count : '{}' , and total used for queries: '{}", 
					this.elasticsearchClientConnection.getCurrentlyUsedClients(), this.elasticsearchClientConnection.getNoOfTimesUsed() );
		}


		return this.elasticsearchClientConnection;
	}


	/**
	 * This method will release the received connection and decrease the
	 * connection count by one value. 
	 *  
	 * @param connection :  Connection which has been received to release.
	 */
	public synchronized void releaseConnection( ElasticConnection connection ) {

		// This assumes the connection came from acquireElasticConnection. Releasing the same
		// connection twice drives its client count below the value the close check expects.
		connection.decrementClient();

		if ( LOGGER.isDebugEnabled() ) {

			LOGGER.debug( "AcquireElasticConnection: ReleaseConnection with after release opened clients count : '{}' , and total used for queries: '{}", 
					connection.getCurrentlyUsedClients(), connection.getNoOfTimesUsed() );
		}


		//We can close the connection if there is no open client. ie all clients currently using it part is closed.
		// Close here as opposed to waiting for the next acquire call.
		if ( -1 != this.configuration.esConfig.maxQueriesFiredOnSameConnection
				&&
				this.configuration.esConfig.maxQueriesFiredOnSameConnection < connection.getNoOfTimesUsed()
				&&
				0==connection.getCurrentlyUsedClients() ) {

			if ( LOGGER.isDebugEnabled() ) {

				LOGGER.debug( "AcquireElasticConnection: Calling Close Connection current used clients count : '{}' , and total used for queries: '{}", 
						connection.getCurrentlyUsedClients(), connection.getNoOfTimesUsed() );
			}

			closeESConnection( connection, true  );
		}
	}


	/**
	 * Method to clean up all the resources.
	 * 
	 * @return void
	 */
	public void deInitialize()  {

		//If already created connection then need to check the opened clients.
		if ( null == this.elasticsearchClientConnection ) {

			LOGGER.debug("DeInitialize: Entered Skipping close ES Connection step as ES connection has not been initialized.");
		} else {

			if ( LOGGER.isDebugEnabled() ) {

				LOGGER.debug( "DeInitialize: Entered with current used clients count : '{}' , and total used for queries: '{}", 
						this.elasticsearchClientConnection.getCurrentlyUsedClients(), this.elasticsearchClientConnection.getNoOfTimesUsed() );
			}

			// This queues the current connection for closing even if clients still hold it.
			closeESConnection(this.elasticsearchClientConnection, true );
		}

		this.elasticsearchClientConnection=null;
		// Setting the stop flag and interrupting the thread is not enough if the collector is
		// blocked waiting on the queue, so an empty ElasticConnection is queued below to wake it
		// so it sees the stop flag.
		this.esConnectionGC.markStop();
		this.esConnectionGCThread.interrupt();

		//To wake up and check for the loop condition.
		this.connectionsToGC.add( new ElasticConnection() );
	}


	/**
	 * This method will check for if the current open connection has reached Max query fired on
	 * same connection and if yes create a new connection or keep the currently available one.
	 * 
	 * @return void
	 */
	private void checkAndRecycleConnection() {

		// The limit is strict and is checked before this acquire's use count is added. With a
		// limit of 100, a connection is handed out 101 times and the 102nd acquire replaces it. A
		// limit of -1 turns recycling off.
		if( -1 != this.configuration.esConfig.maxQueriesFiredOnSameConnection
				&&
				this.configuration.esConfig.maxQueriesFiredOnSameConnection
				<
				this.elasticsearchClientConnection.getNoOfTimesUsed() ) {

			if ( LOGGER.isDebugEnabled() ) {

				LOGGER.debug( "checkAndRecycleConnection: Creating new connection due to high current used clients count : '{}' , and total used for queries: '{}", 
						this.elasticsearchClientConnection.getCurrentlyUsedClients(), this.elasticsearchClientConnection.getNoOfTimesUsed() );
			}

			// The replaced connection is not closed here because callers may still hold it.
			// releaseConnection closes it once its client count drops to zero.
			this.elasticsearchClientConnection = createNewESConnection();
		}
	}


	/**
	 * Method to close the client connection.
	 * 
	 * @param clientToClose : ElasticConnection : Connection have to be closed.
	 * @param isAsyncClose : true to hand the connection to the garbage collector thread.
	 * @return void
	 */
	private void closeESConnection( ElasticConnection clientToClose, boolean isAsyncClose) {

		if( isAsyncClose ) {

			// The async path queues the connection without a null check. The open count is
			// decremented at hand-off, not when the collector actually closes it.
			this.connectionsToGC.add( clientToClose );

			if ( LOGGER.isDebugEnabled() ) {

				LOGGER.debug( "CloseESConnection: Async close request, total clients pending :'{}'", 
						this.connectionsToGC.size() );
			}

			this.numberofOpenConnections.decrementAndGet();
		} else if( null != clientToClose && null != clientToClose.getClient() ) {

			try {

				if ( LOGGER.isDebugEnabled() ) {

					LOGGER.debug( "closeESConnection: Sync close request, current used clients count : '{}' , and total used for queries: '{}", 
							clientToClose.getCurrentlyUsedClients(), clientToClose.getNoOfTimesUsed() );
				}

				clientToClose.getClient().close();
				clientToClose.getClient().threadPool().close();
				this.numberofOpenConnections.decrementAndGet();
			} catch ( IOException ex ) {

				LOGGER.error( "Error occured while closing connection , Excepion: ", ex );
			}
		}

		LOGGER.debug( "CloseESConnection: total number of openConnections: '{}'", this.numberofOpenConnections.get() );
	}


	/**
	 * Method to create new ElasticSearch connection, retrying until it succeeds or the thread is
	 * interrupted, which throws IllegalStateException.
	 * 
	 * @return ElasticConnection
	 */
	private ElasticConnection createNewESConnection(){

		boolean isConnectionCreated = false;
		String clusterName = null;
		String nodeName = null;
		ElasticSearchIndexCommunicatorConfiguration.NodeDetails[] nodeDetails = null;
		int port = -1;
		TransportClient client = null;
		ElasticConnection elasticConnection = null;
		int retryAttempts = 0;
		
		// This retries with no attempt limit, so acquireElasticConnection can block indefinitely
		// while holding the manager's lock, until the thread is interrupted. Each failed attempt
		// is closed and followed by a 5000 ms sleep.
		do {
			try {
				
				elasticConnection = new ElasticConnection();

				long grossStartTime = System.currentTimeMillis();
				long grossEndTime = 0L;

				Settings.Builder builder = Settings.builder();

				//Set the available processors to false , as we do not want to set the netty processors.
				System.setProperty( NETTY_AVAILABLE_PROCESSORS, "false" );

				//This can be optimized by letting it happen in initialize method itself.
				if(this.currentNodeType==ElasticNodeType.DATA) {

					nodeDetails = this.configuration.esConfig.dataNodeDetails;
					clusterName = this.configuration.esConfig.dataNodeClusterName;
					nodeName = this.configuration.esConfig.dataNodeName;
				} else if(this.currentNodeType==ElasticNodeType.META) {

					nodeDetails = this.configuration.esConfig.metaNodeDetails;
					clusterName = this.configuration.esConfig.metaNodeClusterName;
					nodeName = this.configuration.esConfig.metaNodeName;
				}

				if ( null != clusterName && !clusterName.isEmpty() ) {

					builder.put("cluster.name", clusterName);
				}

				if ( null != nodeName && !nodeName.isEmpty() ) {

					builder.put( "node.name", nodeName );
				}


				builder.put( "client.transport.sniff", this.configuration.esConfig.transportSniffAllow);
				// The configured values are whole seconds given a unit suffix. For example, 5
				// becomes "5s".
				builder.put( "client.transport.ping_timeout", this.configuration.esConfig.transportPingTimeout + "s" );
				builder.put( "client.transport.nodes_sampler_interval", this.configuration.esConfig.transportPingSampleTimeout + "s" );


				Settings settings = builder.build();

				TransportClient transportClient = new PreBuiltTransportClient( settings );

				//Add the host and port in the client.
				try {
					for ( ElasticSearchIndexCommunicatorConfiguration.NodeDetails nodeInfo : nodeDetails ) {

						transportClient.addTransportAddress(new TransportAddress( InetAddress.getByName( nodeInfo.hostName ), nodeInfo.nodePort ) );
					}
				} catch ( Exception ex ) {
					// Not yet set on the connection, so the retry path below would not close it.
					transportClient.close();
					throw ex;
				}

				if ( LOGGER.isDebugEnabled() ) {

					LOGGER.debug( "ElasticSearch Transport Client Created For : Node Name : '{}', Node Port : '{}', cluster Name : '{}', Node Transport Ping Timeout(Seconds) : '{}'",
							nodeName, port, clusterName, this.configuration.esConfig.transportPingTimeout );
				}

				grossEndTime = System.currentTimeMillis();

				// Both branches log the elapsed time. Only an elapsed time above logProcessTimeOut
				// milliseconds is raised to a warning.
				if ( ( grossEndTime - grossStartTime ) > this.configuration.genericConfig.logProcessTimeOut ) {

					LOGGER.warn(PERFORMANCE_TIME_LOG, this.configuration.genericConfig.logProcessTimeOut,
							"createNewESConnection", ( grossEndTime - grossStartTime ));
				} else {

					LOGGER.info(PERFORMANCE_TIME_LOG, this.configuration.genericConfig.logProcessTimeOut,
							"createNewESConnection", ( grossEndTime - grossStartTime ));
				}

				elasticConnection.setClient( transportClient );
				elasticConnection.resetClients();
				elasticConnection.resetUsedCount();
				// The count is raised before the health wait. If that wait throws, the retry
				// path's sync close brings the count back down, because the client is already set.
				this.numberofOpenConnections.incrementAndGet();

				// This returns only once the cluster is not RED, so YELLOW is accepted. A failing
				// health request throws out to the retry loop above.
				waitForNodeGoodHealth( transportClient );
				
				isConnectionCreated = true;
				
				LOGGER.debug( "CreateNewESConnection: total number of openConnections: '{}'", this.numberofOpenConnections.get() );
			} catch (NoNodeAvailableException ne) {
				LOGGER.info("Exception : {}",ne);
				isConnectionCreated = false;
			} catch ( Exception ex ) {
				LOGGER.error( "Error while creating new elastic connection; Exception: ", ex );
				isConnectionCreated = false;
			}
			
			if(!isConnectionCreated) {
				try {
					closeESConnection(elasticConnection, false);
					LOGGER.debug("Waiting for the 1000 ms to agian retry.");
					retryAttempts++;
					Thread.sleep(5000);
				    LOGGER.debug("Retrying to create connection again, total retry attempts : '{}' ", retryAttempts);
				  } catch(InterruptedException e) {
					LOGGER.error("Intrrupted connection thread");
				    // This restores the interrupt flag and stops retrying, as every later sleep
				    // and health request would throw at once.
				    Thread.currentThread().interrupt();
				    throw new IllegalStateException("Interrupted while creating elastic connection", e);
				  }
			}
		} while (!isConnectionCreated);
		
		return elasticConnection;
	}

	
	/**
	 * Will return health status of ES cluster, if not available will return RED
	 * @param client
	 * @return health status of the cluster
	 */
	public ICLConstants.EsHealthStatus getEsHealthStatus(TransportClient client) {
		
		ClusterHealthStatus healthStatus = null;
		
		try {
			// Any failure, including no reachable node, is reported as RED rather than thrown.
			ClusterHealthResponse healths = client.admin().cluster().prepareHealth().get();
			healthStatus = healths.getStatus();
		}catch(Exception e) {
			healthStatus=HEALTH_STATUS;
			LOGGER.warn("getEsHealthStatus,Something went wrong. Error code: KLESD_1001, Unable to connect to Elastic Search.error : ",e);
		}
		
		// This maps by constant name, so ICLConstants.EsHealthStatus must have a name for each
		// ClusterHealthStatus value.
		return ICLConstants.EsHealthStatus.getEnum(healthStatus.name());
	}

	/**
	 * Will wait until the health status of ES is not RED
	 * @param client
	 */
	private void waitForNodeGoodHealth(TransportClient client) {
		long healthRetryAttempts=0;
		boolean nodeAvailable=false;
		
		// There is no attempt limit. The loop checks every 1000 ms while the cluster reports RED.
		while(!nodeAvailable) {
			ClusterHealthResponse healths = client.admin().cluster().prepareHealth().get();
			ClusterHealthStatus healthStatus = healths.getStatus();
			
			if(HEALTH_STATUS!=healthStatus) {
				nodeAvailable=true;
			}else {
				LOGGER.warn("Cluster is not healthy. cluster health {}",healthStatus);
				try {
					LOGGER.debug("Waiting for the 1000 ms to again retry for checking health.");
					healthRetryAttempts++;
					Thread.sleep(1000);
				    LOGGER.debug("Retrying to check health again, total retry attempts : '{}' ", healthRetryAttempts);
				  } catch(InterruptedException e) {
					LOGGER.error("Intrrupted health check thread");
				    // With the flag restored the next health request throws, which ends the wait
				    // and, in the retry loop, the attempts.
				    Thread.currentThread().interrupt();
				  }
			}
		}
		
	}

}
