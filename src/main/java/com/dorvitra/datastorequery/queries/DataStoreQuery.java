package com.dorvitra.datastorequery.queries;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.transformation.ReductionAlgorithm;

import java.util.List;

/**
 * A query on a data set: filters, sorting, transformation, row limit and column selection. Everything
 * is unset (null, 0 or false) on a new query.
 */
public class DataStoreQuery {

	private String datasetId;
	private OuterFilterObject preFilterQuery;
	private OuterFilterObject postFilterQuery;
	private List<SortQueryObject> sortQueries;
	private Constants.SortScope sortScope;
	private TransformationQueryObject transformationQueries;
	private ReductionAlgorithm reductionAlgorithm;
	private int offset;
	private List<String> selectedColumnIds;
	private String timeZone;
	private boolean fetchUserDeletedRecords;
	private boolean addSystemColumns;
	private boolean fetchCountOfMatchedRecords;

	public String getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(String datasetId) {
		this.datasetId = datasetId;
	}

	/**
	 * The record-level filter; null means none.
	 */
	public OuterFilterObject getPreFilterQuery() {
		return preFilterQuery;
	}

	public void setPreFilterQuery(OuterFilterObject preFilterQuery) {
		this.preFilterQuery = preFilterQuery;
	}

	/**
	 * The filter on aggregated measures; null means none.
	 */
	public OuterFilterObject getPostFilterQuery() {
		return postFilterQuery;
	}

	public void setPostFilterQuery(OuterFilterObject postFilterQuery) {
		this.postFilterQuery = postFilterQuery;
	}

	/**
	 * Sort keys; earlier entries take priority.
	 */
	public List<SortQueryObject> getSortQueries() {
		return sortQueries;
	}

	public void setSortQueries(List<SortQueryObject> sortQueries) {
		this.sortQueries = sortQueries;
	}

	public Constants.SortScope getSortScope() {
		return sortScope;
	}

	public void setSortScope(Constants.SortScope sortScope) {
		this.sortScope = sortScope;
	}

	/**
	 * Null means a plain record query.
	 */
	public TransformationQueryObject getTransformationQueries() {
		return transformationQueries;
	}

	public void setTransformationQueries(TransformationQueryObject transformationQueries) {
		this.transformationQueries = transformationQueries;
	}

	/**
	 * The query-level row limit; null means no limit.
	 */
	public ReductionAlgorithm getReductionAlgorithm() {
		return reductionAlgorithm;
	}

	public void setReductionAlgorithm(ReductionAlgorithm reductionAlgorithm) {
		this.reductionAlgorithm = reductionAlgorithm;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Logical column ids to return; null or empty means all columns.
	 */
	public List<String> getSelectedColumnIds() {
		return selectedColumnIds;
	}

	public void setSelectedColumnIds(List<String> selectedColumnIds) {
		this.selectedColumnIds = selectedColumnIds;
	}

	/**
	 * A Java time-zone id, used by day-based filters and by date-time buckets.
	 */
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public boolean isFetchUserDeletedRecords() {
		return fetchUserDeletedRecords;
	}

	public void setFetchUserDeletedRecords(boolean fetchUserDeletedRecords) {
		this.fetchUserDeletedRecords = fetchUserDeletedRecords;
	}

	public boolean isAddSystemColumns() {
		return addSystemColumns;
	}

	public void setAddSystemColumns(boolean addSystemColumns) {
		this.addSystemColumns = addSystemColumns;
	}

	public boolean isFetchCountOfMatchedRecords() {
		return fetchCountOfMatchedRecords;
	}

	public void setFetchCountOfMatchedRecords(boolean fetchCountOfMatchedRecords) {
		this.fetchCountOfMatchedRecords = fetchCountOfMatchedRecords;
	}
}
