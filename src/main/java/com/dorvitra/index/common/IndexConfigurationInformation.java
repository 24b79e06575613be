/*
 * Carries the settings used to describe one index: its column schema, flags for the stored source
 * and dynamic mapping, limits for the result window and the number of fields, a system-index flag
 * and an optional refresh interval. Every setting has a default, so a caller only sets what
 * differs. The attached StorageInformation travels with the object but is left out of Jackson
 * serialization.
 */
package com.dorvitra.index.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class IndexConfigurationInformation {
	/**
	 * Package-private and null until it is set; no default schema is created.
	 */
	List<IndexColumnInfo> dataSchema;
	
	/* Below are the default values of the properties */
	private boolean isSourceEnabled = Boolean.TRUE;
	private boolean dynamicMappingRequired = Boolean.TRUE;
	/**
	 * The default is the largest int value.
	 */
	private int maxResultWindow = Integer.MAX_VALUE;
	private int totalFieldLimit = 1000;
	private boolean systemIndex = false;
	/**
	 * Null means no refresh interval has been given; the boxed Long allows that state, which a
	 * primitive could not hold.
	 */
	private Long indexRefreshInterval = null;
	
	/* Not serialized */
	@JsonIgnore
	private StorageInformation storageInfo = null;
	
	/**
	 * Only this constructor attaches storage information; the no-arg one leaves it null until
	 * setStorageInfo is called.
	 */
	public IndexConfigurationInformation (StorageInformation storageInformation) {
		storageInfo = storageInformation;
	}
	
	public IndexConfigurationInformation () {}
	
	public List<IndexColumnInfo> getDataSchema() {
		return dataSchema;
	}

	public void setDataSchema(List<IndexColumnInfo> dataSchema) {
		this.dataSchema = dataSchema;
	}

	public boolean isSourceEnabled() {
		return isSourceEnabled;
	}
	
	public void setSourceEnabled(boolean isSourceEnabled) {
		this.isSourceEnabled = isSourceEnabled;
	}
	
	public int getMaxResultWindow() {
		return maxResultWindow;
	}
	
	public void setMaxResultWindow(int maxResultWindow) {
		this.maxResultWindow = maxResultWindow;
	}
	
	public int getTotalFieldLimit() {
		return totalFieldLimit;
	}
	
	public void setTotalFieldLimit(int totalFieldLimit) {
		this.totalFieldLimit = totalFieldLimit;
	}

	public boolean isDynamicMappingRequired() {
		return dynamicMappingRequired;
	}

	public void setDynamicMappingRequired(boolean dynamicMappingRequired) {
		this.dynamicMappingRequired = dynamicMappingRequired;
	}
	
	public boolean isSystemIndex() {
		return systemIndex;
	}

	public void setSystemIndex(boolean systemIndex) {
		this.systemIndex = systemIndex;
	}
	
	public void setStorageInfo(StorageInformation storageInfo) {
		this.storageInfo = storageInfo;
	}
	
	public StorageInformation getStorageInfo() {
		return storageInfo;
	}
	
	public Long getIndexRefreshInterval() {
		return indexRefreshInterval;
	}
	
	public void setIndexRefreshInterval(Long indexRefreshInterval) {
		this.indexRefreshInterval = indexRefreshInterval;
	}
}
