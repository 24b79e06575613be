/*
 * JAXB-bound settings for reaching an Ignite cluster: a cluster name and node name, both
 * defaulting to "NA", and an array of data nodes, each given as a host and port. Optional elements
 * left out of the XML keep these field defaults.
 */
package com.dorvitra.ignite;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType (XmlAccessType.FIELD)
public class IgniteCommunicatorConfiguration {
	
	public static final String DEFAULTNAME = "NA";
	
	@XmlElement(required=false,name="clustername")
	public String clusterName = DEFAULTNAME;
	
	@XmlElement(required=false,name="nodename")
	public String nodeName = DEFAULTNAME;
	
	
	/*
	 * host name to use as data node
	 */
	@XmlElement(required=false,name="datanodedetails")
	public IgniteNodeDetails[] dataNodeDetails = null;
	
	
	
	
	/* details of each node used within the cluster
	 * 
	 */
	@XmlAccessorType (XmlAccessType.FIELD)
	public static class IgniteNodeDetails {
		
		@XmlElement(required=false,name="hostname")
		public String hostName = "localhost";
		
		@XmlElement(required=false,name="nodeport")
		public int nodePort = 10800;
	}
	
	
	// Adds one default node, localhost:10800, only when no data nodes were read; a configured
	// array, even an empty one, is left as is.
	public void setDataNodeDetails() {
		if(dataNodeDetails == null) {
			IgniteNodeDetails node = new IgniteNodeDetails();
			dataNodeDetails = new IgniteNodeDetails[1];
			dataNodeDetails[0] = node;
		}
		
	}
}
