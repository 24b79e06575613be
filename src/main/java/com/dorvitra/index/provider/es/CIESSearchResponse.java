/*
 * Wraps an Elasticsearch SearchResponse together with a map of column data types, and reports its
 * total hit count through the CISearchResponse contract.
 */
package com.dorvitra.index.provider.es;

import com.dorvitra.index.common.CISearchResponse;

import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;

public class CIESSearchResponse extends CISearchResponse {
    
	private SearchResponse searchResponse;
	

	private Map<String, String> mappedColumnDataTypeMap;

	public SearchResponse getSearchResponse() {
		return searchResponse;
	}

	/**
	 * Package-private, so only code in this package can attach the response.
	 */
	void setSearchResponse(SearchResponse searchResponse) {
		this.searchResponse = searchResponse;
	}
	
	public Map<String, String> getMappedColumnDataTypeMap() {
		return mappedColumnDataTypeMap;
	}

	public void setMappedColumnDataTypeMap(Map<String, String> mappedColumnDataTypeMap) {
		this.mappedColumnDataTypeMap = mappedColumnDataTypeMap;
	}

	@Override
	public long getTotalHits() {
		
		long totalHits = 0;
		
		// Each link in the chain is checked, so a missing response, hits or total yields 0 instead
		// of throwing.
		if (searchResponse != null && searchResponse.getHits() != null
				&& searchResponse.getHits().getTotalHits() != null) {
			totalHits = searchResponse.getHits().getTotalHits().value;
		}
		
		return totalHits;
	}
	
	
}
