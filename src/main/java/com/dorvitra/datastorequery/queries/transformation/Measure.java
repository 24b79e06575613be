package com.dorvitra.datastorequery.queries.transformation;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.ColumnInfo;

import java.util.Locale;

/**
 * A column an aggregation computes a value from, and the operation it applies.
 */
public class Measure {

	private ColumnInfo columnInfo;
	private String columnAlias;
	private String storageColumnAlias;
	private Constants.AggregationOperationType aggregationType;

	public ColumnInfo getColumnInfo() {
		return columnInfo;
	}

	public void setColumnInfo(ColumnInfo columnInfo) {
		this.columnInfo = columnInfo;
	}

	/**
	 * The key of the measure value in result rows: the alias if one is set, else the column's alias id;
	 * null when neither is available.
	 */
	public String getColumnAlias() {
		if (columnAlias != null) {
			return columnAlias;
		}
		return columnInfo != null ? columnInfo.getColumnAliasId() : null;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	/**
	 * The name of the storage-side aggregation: the value if one is set, else
	 * {@code <aggregation type, lower case>_<column id>} with every character outside
	 * {@code [A-Za-z0-9_-]} replaced by {@code _} (e.g. {@code sum_l_1}), so it has no {@code [ ] > .}.
	 * Null when it is not set and the aggregation type or column id is missing.
	 */
	public String getStorageColumnAlias() {
		if (storageColumnAlias != null) {
			return storageColumnAlias;
		}
		if (aggregationType == null || columnInfo == null || columnInfo.getColumnId() == null) {
			return null;
		}
		String name = aggregationType.name().toLowerCase(Locale.ROOT) + "_" + columnInfo.getColumnId();
		return name.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	public void setStorageColumnAlias(String storageColumnAlias) {
		this.storageColumnAlias = storageColumnAlias;
	}

	public Constants.AggregationOperationType getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(Constants.AggregationOperationType aggregationType) {
		this.aggregationType = aggregationType;
	}
}
