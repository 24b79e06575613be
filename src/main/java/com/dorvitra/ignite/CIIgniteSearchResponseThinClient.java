/*
 * Holds a search result as a JDBC ResultSet and its PreparedStatement, together with the
 * IgniteThinClientConnection it belongs to, the total hit count and the selected column map. All
 * state is plain fields with getters and setters, and nothing is validated or derived.
 */
package com.dorvitra.ignite;

import com.dorvitra.index.common.CISearchResponse;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

public class CIIgniteSearchResponseThinClient extends CISearchResponse{
	
	private ResultSet resultSet;
	
	private PreparedStatement preparedStatement;
	
	/**
	 * Kept only as a reference; this class neither opens nor closes the connection.
	 */
	private IgniteThinClientConnection connection;
	
	
	public IgniteThinClientConnection getConnection() {
		return connection;
	}

	public void setConnection(IgniteThinClientConnection connection) {
		this.connection = connection;
	}

	public PreparedStatement getPreparedStatement() {
		return preparedStatement;
	}

	public void setPreparedStatement(PreparedStatement preparedStatement) {
		this.preparedStatement = preparedStatement;
	}

	private long totalHits;
	
	private Map<String, DSTProperty> selectedColumnMap = null;
	
	public void setTotalHits(long totalHits) {
		this.totalHits = totalHits;
	}
	
	public ResultSet getSearchResponse() {
		return resultSet;
	}
	
	/**
	 * Package access, so only code in com.dorvitra.ignite can attach the ResultSet.
	 */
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
