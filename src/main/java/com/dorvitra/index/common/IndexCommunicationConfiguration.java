/*
 * Holds the indexer settings that are read from indexerConfig.xml through JAXB: a block of common
 * tuning values, an Elasticsearch block and an Ignite block. deSerializeXML builds the object and
 * keeps the field defaults wherever the file or an element is missing. validateAndSetDefaults then
 * fills in the Elasticsearch node names and details, and the Ignite data node details, that were
 * left as "NA" or null. The node fields are only complete after validateAndSetDefaults has run on
 * the loaded object, so that call must come after deSerializeXML.
 */
package com.dorvitra.index.common;

import com.dorvitra.ignite.IgniteCommunicatorConfiguration;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB bind the public fields directly, so the XML element names come from the
 * field names unless an annotation sets a name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "indexerconfig")
public class IndexCommunicationConfiguration {

	/**
	 * The argument is a directory, and the fixed file name is joined onto it, so "conf" gives
	 * "conf/indexerConfig.xml" on a Unix-style path. A null or empty argument, or a missing file,
	 * returns a fresh instance that holds only the field defaults. A file that is present but
	 * malformed throws JAXBException.
	 */
	public static IndexCommunicationConfiguration deSerializeXML(String xmlPath) throws JAXBException {
		IndexCommunicationConfiguration configuration = new IndexCommunicationConfiguration();
		if ((xmlPath != null) && (!xmlPath.isEmpty())) {
			Path completePath = Paths.get(xmlPath, "indexerConfig.xml");
			File file = new File(completePath.toString());
			if (file.exists()) {
				// The JAXB context is built again on every call, not cached.
				JAXBContext jaxbContext = JAXBContext.newInstance(IndexCommunicationConfiguration.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				// JAXB creates the object through the no-arg constructor, so the field
				// initialisers run first, and any element absent from the XML keeps its default.
				configuration = (IndexCommunicationConfiguration) jaxbUnmarshaller.unmarshal(file);
			}
		}
		return configuration;
	}

	/**
	 * Every element in this block is optional, and the initialiser of each field is the value used
	 * when its element is absent. The timeout products are computed in int and then widened to
	 * long; the largest, 3 * 60 * 60 * 1000 = 10800000, still fits in an int.
	 */
	public static class GenericConfig {
		@XmlElement(required = false)
		public ICLConstants.IndexerEngine indexengine = ICLConstants.IndexerEngine.ELASTICSEARCH;

		@XmlElement(required = false)
		public int chunkSize = 5000;

		@XmlElement(required = false)
		public boolean refreshAtInsert = false;

		@XmlElement(required = false)
		public int scrollTimeOut = 60000;

		@XmlElement(required = false)
		public int scrollBatchSize = 5000;

		@XmlElement(required = false)
		public int scrollAggregationBatchSize = 50000;

		@XmlElement(required = false)
		public int scrollMultiLevelAggregationBatchSize = 10000;

		@XmlElement(required = false)
		public int bucketAggregationMaxDimensionAllowed = 4;

		@XmlElement(required = false)
		public int bucketAggregationMaxDataLimitAllowed = 5000;

		@XmlElement(required = false)
		public int scrollSystemDSBatchSize = 500;

		/**
		 * The default is the largest int value.
		 */
		@XmlElement(required = false)
		public int indexMaxResultWindow = Integer.MAX_VALUE;

		@XmlElement(required = false)
		public int maxBucketSize = 90000;

		@XmlElement(required = false)
		public int maxBucketSizeForMultiLevelAggregation = 5000;

		@XmlElement(required = false)
		public long logProcessTimeOut = 30 * 1000;

		@XmlElement(required = false)
		public long maxPrecisionThreshold = 1000L;

		@XmlElement(required = false)
		public int deleteRecords_scroll_Size = 10000;

		@XmlElement(required = false)
		public long uniqueCountMemory = 10 * 1024 * 1024;

		@XmlElement(required = false)
		public int parallelUniqueCountQueries = 2;

		@XmlElement(required = false)
		public int maxParallelCreateIndexRequest = 1;

		@XmlElement(required = false)
		public int parrellelESconnectionForService = 10;

		@XmlElement(required = false)
		public int firstChunkSize = 100;

		@XmlElement(required = false)
		public int directFecthLimit = 5001;

		/**
		 * 3 * 60 * 1000 = 180000.
		 */
		@XmlElement(required = false)
		public long syncCallTimeOut = 3 * 60 * 1000;

		/**
		 * 30 * 60 * 1000 = 1800000.
		 */
		@XmlElement(required = false)
		public long syncDeleteDatasetCallTimeOut = 30 * 60 * 1000;

		@XmlElement(required = false)
		public long getStorageInfoTimeOut = 3 * 60 * 1000;

		@XmlElement(required = false)
		public long getStorageInfoCompleteRestoreTimeOut = 5 * 60 * 1000;

		@XmlElement(required = false)
		public int maxIngestReryAttempts = 50;

		@XmlElement(required = false)
		public int maxRefreshAttempts = 5;

		@XmlElement(required = false)
		public int maxUpdateReryAttempts = 50;

		@XmlElement(required = false)
		public int ignoreAboveSystemIndex = 10922;

		@XmlElement(required = false)
		public int ignoreAboveDataSetIndex = 1000;

		@XmlElement(required = false)
		public long esIngestCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esRefreshCallTimeout = 90 * 1000;

		@XmlElement(required = false)
		public long esUpdateCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esDeleteCallTimeout = 30 * 60 * 1000;

		@XmlElement(required = false)
		public long esGetMappingCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esCreateIndexCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esDeleteAllRecordsCallTimeout = 30 * 60 * 1000;

		/**
		 * 3 * 60 * 60 * 1000 = 10800000, which is thirty-six times the common 5 * 60 * 1000 =
		 * 300000 used by most other es timeouts here.
		 */
		@XmlElement(required = false)
		public long esDeleteByQueryCallTimeout = 3 * 60 * 60 * 1000;

		@XmlElement(required = false)
		public long esDeleteIndexCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esIndexCreateCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esIndexExistCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esGetCardinalityCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esGetCountOfRecordsCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esMoveToNextScrollCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esAddColumnIndexMappingCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long esSearchRecordsCallTimeout = 5 * 60 * 1000;
		
		@XmlElement(required = false)
		public long maxNestedCopyColumnLevel = 50;
		
		@XmlElement(required = false)
		public long esAggregatedSearchRecordsCallTimeout = 5 * 60 * 1000;

		@XmlElement(required = false)
		public long sleepTimeForGetCompositeAggregatedData = 500;
		
		@XmlElement(required = false)
		public long maxRecordLimitForGetCompositeAggregatedData = 20000L;

	}

	/**
	 * The XML element names are commonconfig, esconfig and igniteconfig. Each field starts as a
	 * new default instance, so an XML file without that element still yields a usable block.
	 */
	@XmlElement(required = false, name = "commonconfig")
	public GenericConfig genericConfig = new GenericConfig();

	@XmlElement(required = false, name = "esconfig")
	public ElasticSearchIndexCommunicatorConfiguration esConfig = new ElasticSearchIndexCommunicatorConfiguration();

	@XmlElement(required = false, name = "igniteconfig")
	public IgniteCommunicatorConfiguration igniteConfig = new IgniteCommunicatorConfiguration();

	/**
	 * The literal "NA" acts as a marker for "fill from the default setter", and null does the same
	 * for the detail fields. Any UnknownHostException thrown by those setters is rethrown wrapped
	 * in IndexCommunicationConfigurationException.
	 */
	public void validateAndSetDefaults() throws IndexCommunicationConfigurationException {
		try {
			// This stays true only if both the data node cluster name and the data node name were
			// set to values other than "NA".
			boolean isDataNodeInfoComeFromConfiguration = true;

			if ("NA".equals(this.esConfig.dataNodeClusterName)) {
				this.esConfig.setDataNodeClusterName();
				isDataNodeInfoComeFromConfiguration = false;
			}

			if ("NA".equals(this.esConfig.dataNodeName)) {
				this.esConfig.setDataNodeName();
				isDataNodeInfoComeFromConfiguration = false;
			}

			// For example, cluster name "c1" with data node name "NA" clears the flag, so the meta
			// node fields are set from defaults, but only where they are still "NA".
			if (!isDataNodeInfoComeFromConfiguration) {

				if ("NA".equals(this.esConfig.metaNodeClusterName)) {
					/* Use default configuration */
					this.esConfig.setMetaNodeClusterName();
				}

				if ("NA".equals(this.esConfig.metaNodeName)) {
					/* Use default configuration */
					this.esConfig.setMetaNodeName();
				}
			} else {
				/* Meta node follows the configured data node */
				this.esConfig.metaNodeClusterName = this.esConfig.dataNodeClusterName;
				// When both data node values were configured, the meta node values are overwritten
				// with them, even if meta values were configured too.
				this.esConfig.metaNodeName = this.esConfig.dataNodeName;
			}

			// The detail fields are filled after the names, independently of the flag above.
			if (this.esConfig.analyser == null) {
				this.esConfig.setAnalyser();
			}

			if (this.esConfig.dataNodeDetails == null) {
				this.esConfig.setDataNodeDetails();
			}

			if (this.esConfig.metaNodeDetails == null) {
				this.esConfig.setMetaNodeDetails();
			}

			if (this.igniteConfig.dataNodeDetails == null) {
				this.igniteConfig.setDataNodeDetails();
			}

		
	}catch(UnknownHostException ex) {
			// The cause is kept, so the host lookup failure surfaces through this checked
			// exception.
			throw new IndexCommunicationConfigurationException(ex);
		}
	}
	
	
	

}
