/*
 * JAXB-bound settings for an index service, split into a data side and a meta side. Each side has
 * a cluster name, node name, node list and shard and replica counts, and there are shared
 * transport, timeout, storage and text analysis options. Elements missing from the XML keep the
 * field defaults. The no-argument set methods fill defaults afterwards: one analyzer, one
 * localhost node, and cluster and node names built from the local host name.
 */
package com.dorvitra.index.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType (XmlAccessType.FIELD)
public class ElasticSearchIndexCommunicatorConfiguration {
	
	public static final String DEFAULTNAME = "NA";
	
	@XmlElement(required=false,name="clustername")
	public String dataNodeClusterName = DEFAULTNAME;
	
	@XmlElement(required=false,name="nodename")
	public String dataNodeName = DEFAULTNAME;
	
	
	/*
	 * host name to use as data node
	 */
	@XmlElement(required=false,name="datanodedetails")
	public NodeDetails[] dataNodeDetails = null;
	
	@XmlElement(required=false,name="metanodedetails")
	public NodeDetails[] metaNodeDetails = null;
	
	@XmlElement(required=false,name="metanodeclustername")
	public String metaNodeClusterName = DEFAULTNAME;
	
	@XmlElement(required=false,name="metanodename")
	public String metaNodeName = DEFAULTNAME;
	
	@XmlElement(required=false,name="datamaxshards")
	public int dataMaxShards = 1;
	
	@XmlElement(required=false,name="metamaxshards")
	public int metaMaxShards = 1;
	
	@XmlElement(required=false,name="datamaxreplicas")
	public int dataMaxReplicas = 0;

	@XmlElement(required=false,name="metamaxreplicas")
	public int metaMaxReplicas = 0;
	
	@XmlElement(required=false,name="transportsniffallow")
	public boolean transportSniffAllow = false;

	@XmlElement (required = false, name ="transportpingtimeout")
	public long transportPingTimeout = 90;
	
	// XML element names are matched exactly, so this element and the four timeout elements below
	// are written in camel case, while the ones above are lowercase.
	@XmlElement (required = false, name ="transportPingSampleTimeout")
	public long transportPingSampleTimeout = 5;

	@XmlElement (required = false, name ="indexerstore")
	public ICLConstants.IndexerStore indexerStore = ICLConstants.IndexerStore.DISK;
	
	@XmlElement (required =false, name = "indexFlushTimeout")
	public long indexFlushTimeout = 10000;
	
	@XmlElement (required =false, name = "clearCacheTimeout")
	public long clearCacheTimeout = 10000;
	
	@XmlElement (required =false, name = "indexOpenTimeout")
	public long indexOpenTimeout = 10000;
	
	@XmlElement (required =false, name = "indexCloseTimeout")
	public long indexCloseTimeout = 10000;
	
	@XmlElement(required=false,name="analyser")
	public Analyzer[] analyser;
	
	@XmlElement(required=false,name="customFilter")
	public CustomFilter customFilter = new CustomFilter();
	
	@XmlElement (required = false, name="maxqueriesfiredonsameconnection")
	public int maxQueriesFiredOnSameConnection = -1;
	
	
	@XmlAccessorType (XmlAccessType.FIELD)
	public static class Analyzer {
		
		@XmlElement(required=false,name="name")
		public String name = "customLowercaseKeywordAnalyzer";
		
		@XmlElement(required=false,name="tokenizer")
		public String tokenizer = "keyword";
		
		@XmlElement(required=false,name="type")
		public String type = "custom";
		
		@XmlElement(required=false,name="filters")
		public String[] filters;

	}
	
	// Only when no analyzer was configured, this builds one named customLowercaseKeywordAnalyzer,
	// with keyword tokenizer, type custom and filters lowercase then customLengthFilter. The
	// second filter name matches CustomFilter's default name.
	public void setAnalyser() {
		
		if(analyser == null){
			String[] filters = {"lowercase","customLengthFilter"};
			Analyzer analyzer = new Analyzer();
			analyzer.filters = filters;
			analyser = new Analyzer[1];
			analyser[0] = analyzer;
		}
		
	}
	
	@XmlAccessorType (XmlAccessType.FIELD)
	public static class CustomFilter {
		
		@XmlElement(required=false,name="name")
		public String name = "customLengthFilter";
		
		@XmlElement(required=false,name="type")
		public String type = "length";
		
		@XmlElement(required=false,name="filterminstringlength")
		public int filterMinStringLength = 0;
		
		@XmlElement(required=false,name="filtermaxstringlength")
		public int filterMaxStringLength = 10922;

	}
	
	
	/* details of each node used within the cluster
	 * 
	 */
	@XmlAccessorType (XmlAccessType.FIELD)
	public static class NodeDetails {
		
		@XmlElement(required=false,name="hostname")
		public String hostName = "localhost";
		
		@XmlElement(required=false,name="nodeport")
		public int nodePort = 9300;
	}
	
	// Only when no data nodes were read, this adds one node at localhost:9300; a configured array,
	// even an empty one, is kept.
	public void setDataNodeDetails() {
		if(dataNodeDetails == null) {
			NodeDetails node = new NodeDetails();
			dataNodeDetails = new NodeDetails[1];
			dataNodeDetails[0] = node;
		}
		
	}
	
	// The meta side reuses the data node array itself, not a copy, so both sides point at the same
	// NodeDetails objects. With neither side configured, both end up as the single localhost:9300
	// entry.
	public void setMetaNodeDetails() {
		if(metaNodeDetails == null) { 
			setDataNodeDetails();			
			metaNodeDetails = dataNodeDetails;
		}		
	}
	
	// Lowercases the local host name, so host "Build01" gives "ci_build01". Throws
	// UnknownHostException if the local host name cannot be resolved. setMetaNodeClusterName uses
	// the same rule, so both cluster names come out equal.
	public void setDataNodeClusterName() throws UnknownHostException {
		this.dataNodeClusterName  = "ci_" + InetAddress.getLocalHost().getHostName().toLowerCase();
	}
	
	// Uses the same lowercasing with the prefix "cinode_", as setMetaNodeName does, so both node
	// names match.
	public void setDataNodeName() throws UnknownHostException {
		this.dataNodeName = "cinode_" + InetAddress.getLocalHost().getHostName().toLowerCase();
	}
	
	
	public void setMetaNodeClusterName() throws UnknownHostException {
		this.metaNodeClusterName  = "ci_" + InetAddress.getLocalHost().getHostName().toLowerCase();
	}
	
	public void setMetaNodeName() throws UnknownHostException {
		this.metaNodeName = "cinode_" + InetAddress.getLocalHost().getHostName().toLowerCase();
	}
}
