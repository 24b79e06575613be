/*
 * Carries a batch of records for a data set, each record a map of named values, along with the
 * attribute definitions, data set and type ids and names, a primary attribute id and the selected
 * attributes. Setting the attributes also builds attributesMap, a lookup by attribute id, and that
 * is the only way the map gets filled.
 */
package com.dorvitra.index.common;

import com.dorvitra.platformsdk.businesstypes.DSTProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSetPayload {

	private List<Map<String, Object>> records =null;
	private List<DSTProperty> attributes = null;
	/**
	 * Null until setAttributes runs, and it has no setter of its own. Elements later added to or
	 * removed from the stored list are not reflected until setAttributes is called again.
	 */
	private Map<String, DSTProperty> attributesMap = null;
	private String dsId =null;
	private String datasetType =null;
	private String primaryAttributeId =null;
	private List<String> selectedAttributes = null;
	private String dstId = null;
	private String dstName = null;

	public List<Map<String, Object>> getRecords() {
		return records;
	}
	public void setRecords(List<Map<String, Object>> records) {
		// A null list is rejected, but an empty list is accepted.
		if (records == null) {
			throw new IllegalArgumentException("Records cannot be null");
		}
		this.records = records;
	}
	public List<DSTProperty> getAttributes() {
		return attributes;
	}
	public void setAttributes(List<DSTProperty> attributes) {
		if (attributes == null) {
			throw new IllegalArgumentException("Attributes cannot be null");
		}
		this.attributes = attributes;
		
		// A new map is built on each call. For duplicate ids the later attribute wins: two entries
		// with id "a" leave only the second. A null element throws NullPointerException at getId.
		attributesMap = new HashMap<String, DSTProperty>();
		for (DSTProperty attr : this.attributes) {
			attributesMap.put(attr.getId(), attr);
		}
	}
	public Map<String, DSTProperty> getAttributesMap() {
		return attributesMap;
	}
	public String getDsId() {
		return dsId;
	}
	public void setDsId(String dsId) {
		this.dsId = dsId;
	}
	public String getDatasetType() {
		return datasetType;
	}
	public void setDatasetType(String datasetType) {
		this.datasetType = datasetType;
	}
	public String getPrimaryAttributeId() {
		return primaryAttributeId;
	}
	public void setPrimaryAttributeId(String primaryAttributeId) {
		this.primaryAttributeId = primaryAttributeId;
	}
	public List<String> getSelectedAttributes() {
		return selectedAttributes;
	}
	public void setSelectedAttributes(List<String> selectedAttributes) {
		this.selectedAttributes = selectedAttributes;
	}
	public String getDstId() {
		return dstId;
	}
	public void setDstId(String dstId) {
		this.dstId = dstId;
	}
	public String getDstName() {
		return dstName;
	}
	public void setDstName(String dstName) {
		this.dstName = dstName;
	}
}
