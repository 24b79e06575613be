package com.dorvitra.datastorequery.queries.transformation;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.ColumnInfo;

/**
 * A column an aggregation groups by, with an optional date interval and bucket limit.
 */
public class Dimension {

	private ColumnInfo columnInfo;
	private String columnAlias;
	private Constants.AggregationInterval aggregationInterval;
	private ReductionAlgorithm reductionAlgorithm;
	private boolean groupBy;

	public Dimension() {}

	public Dimension(ColumnInfo columnInfo) {
		this.columnInfo = columnInfo;
	}

	public ColumnInfo getColumnInfo() {
		return columnInfo;
	}

	public void setColumnInfo(ColumnInfo columnInfo) {
		this.columnInfo = columnInfo;
	}

	/**
	 * The alias if one is set, else the column's alias id (which falls back to its column id); null
	 * when neither is available.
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
	 * Bucket size for date and time columns; null means the raw values.
	 */
	public Constants.AggregationInterval getAggregationInterval() {
		return aggregationInterval;
	}

	public void setAggregationInterval(Constants.AggregationInterval aggregationInterval) {
		this.aggregationInterval = aggregationInterval;
	}

	/**
	 * The bucket limit of this dimension; null means none.
	 */
	public ReductionAlgorithm getReductionAlgorithm() {
		return reductionAlgorithm;
	}

	public void setReductionAlgorithm(ReductionAlgorithm reductionAlgorithm) {
		this.reductionAlgorithm = reductionAlgorithm;
	}

	/**
	 * True for a group-by (series) dimension, false for the x-axis dimension.
	 */
	public boolean isGroupBy() {
		return groupBy;
	}

	public void setGroupBy(boolean groupBy) {
		this.groupBy = groupBy;
	}
}
