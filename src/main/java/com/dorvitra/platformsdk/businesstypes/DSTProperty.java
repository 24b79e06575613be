package com.dorvitra.platformsdk.businesstypes;

/**
 * One property (column) of a dataset type (DST). The storage column mappers write its
 * storageColumnId; the caller keeps it so that a storage can be reused later.
 */
public class DSTProperty {

	/**
	 * Who defined the property. A property of neither kind is business defined.
	 */
	public enum SupportedPropertyType {
		SYSTEMDEFINEDPROPERTY, USERDEFINEDPROPERTY
	}

	private String id;
	private SystemDataType dataType;
	private SupportedPropertyType propertyType;
	private boolean supported;
	private boolean isMultiValue;
	private boolean isRowId;
	private boolean isPrimaryKey;
	private String storageColumnId;
	private String customColumnModel;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public SystemDataType getDataType() {
		return dataType;
	}

	public void setDataType(SystemDataType dataType) {
		this.dataType = dataType;
	}

	public SupportedPropertyType getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(SupportedPropertyType propertyType) {
		this.propertyType = propertyType;
	}

	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public boolean getisMultiValue() {
		return isMultiValue;
	}

	public void setisMultiValue(boolean isMultiValue) {
		this.isMultiValue = isMultiValue;
	}

	public boolean getIsRowId() {
		return isRowId;
	}

	public void setIsRowId(boolean isRowId) {
		this.isRowId = isRowId;
	}

	public boolean getIsPrimaryKey() {
		return isPrimaryKey;
	}

	public void setIsPrimaryKey(boolean isPrimaryKey) {
		this.isPrimaryKey = isPrimaryKey;
	}

	public String getStorageColumnId() {
		return storageColumnId;
	}

	public void setStorageColumnId(String storageColumnId) {
		this.storageColumnId = storageColumnId;
	}

	/**
	 * The custom column model as compact JSON, or null for a plain column.
	 */
	public String getCustomColumnModel() {
		return customColumnModel;
	}

	public void setCustomColumnModel(String customColumnModel) {
		this.customColumnModel = customColumnModel;
	}
}
