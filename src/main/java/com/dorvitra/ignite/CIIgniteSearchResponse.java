/*
 * Carries the result of an Ignite search in one of two forms: a JDBC ResultSet with the
 * PreparedStatement that produced it, or a thin-client QueryCursor of rows. It also holds the
 * selected column ids, their property map and the hit count. Every field is set one at a time
 * through its setter and read back unchanged, and nothing is derived or checked here.
 */
package com.dorvitra.ignite;

import com.dorvitra.index.common.CISearchResponse;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.apache.ignite.cache.query.QueryCursor;

public class CIIgniteSearchResponse extends CISearchResponse{
	
	/**
	 * Only classes in com.dorvitra.ignite can set this, because setSearchResponse has package
	 * access.
	 */
	private ResultSet resultSet;
	
	private PreparedStatement preparedStatement;
	
	private QueryCursor<List<?>> searchResponseThinClient;
	
	private List<String> selectedColumns;
	
	public List<String> getSelectedColumns() {
		return selectedColumns;
	}

	public void setSelectedColumns(List<String> selectedColumns) {
		this.selectedColumns = selectedColumns;
	}


	public QueryCursor<List<?>> getSearchResponseThinClient() {
		return searchResponseThinClient;
	}

	public void setSearchResponseThinClient(QueryCursor<List<?>> searchResponseThinClient) {
		this.searchResponseThinClient = searchResponseThinClient;
	}

	/**
	 * Starts at 0, and getTotalHits reports 0 until setTotalHits is called.
	 */
	private long totalHits;

	public PreparedStatement getPreparedStatement() {
		return preparedStatement;
	}

	public void setPreparedStatement(PreparedStatement preparedStatement) {
		this.preparedStatement = preparedStatement;
	}

	/**
	 * Stays null until a caller sets it; no method here builds it from selectedColumns.
	 */
	private Map<String, DSTProperty> selectedColumnMap = null;
	
	public void setTotalHits(long totalHits) {
		this.totalHits = totalHits;
	}
	
	public ResultSet getSearchResponse() {
		return resultSet;
	}
	
	void setSearchResponse(ResultSet response) {
		this.resultSet = response;
	}

	@Override
	public long getTotalHits() {
		return totalHits;
	}
	
	public Map<String, DSTProperty> getSelectedColumnMap() {
		return selectedColumnMap;
	}

	public void setSelectedColumnMap(Map<String, DSTProperty> selectedColumnMap) {
		this.selectedColumnMap = selectedColumnMap;
	}
	
}
