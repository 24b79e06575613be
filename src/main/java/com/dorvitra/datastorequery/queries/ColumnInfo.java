package com.dorvitra.datastorequery.queries;

import com.dorvitra.platformsdk.businesstypes.SystemDataType;

/**
 * Identifies one column of a query: logical column id, data type and output alias.
 */
public class ColumnInfo {

	private String columnId;
	private SystemDataType columnType;
	private String columnAliasId;

	public ColumnInfo(String columnId, SystemDataType columnType) {
		this.columnId = columnId;
		this.columnType = columnType;
	}

	/**
	 * For Jackson.
	 */
	public ColumnInfo() {}

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public SystemDataType getColumnType() {
		return columnType;
	}

	public void setColumnType(SystemDataType columnType) {
		this.columnType = columnType;
	}

	/**
	 * The output alias of the column: the alias if one is set, else the column id.
	 */
	public String getColumnAliasId() {
		return columnAliasId != null ? columnAliasId : columnId;
	}

	public void setColumnAliasId(String columnAliasId) {
		this.columnAliasId = columnAliasId;
	}
}
