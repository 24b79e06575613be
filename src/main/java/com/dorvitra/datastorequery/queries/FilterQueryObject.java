package com.dorvitra.datastorequery.queries;

import com.dorvitra.datastorequery.common.Constants;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A named group of filters: its own column filters plus nested groups, joined by the group's condition.
 * It is enabled by default and its filter list starts empty.
 */
public class FilterQueryObject {

	/* The key of the group in OuterFilterObject.addFilterQuery */
	@JsonProperty
	final String name;
	private Constants.FilterCondition filterCondition;
	private List<FilterQuery> queries = new ArrayList<>();
	private Map<String, FilterQueryObject> innerQueries;
	private boolean enable = true;

	@JsonCreator
	public FilterQueryObject(@JsonProperty("name") String name,
			@JsonProperty("filterCondition") Constants.FilterCondition filterCondition) {
		this.name = name;
		this.filterCondition = filterCondition;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public List<FilterQuery> getQueries() {
		return queries;
	}

	public void setQueries(List<FilterQuery> queries) {
		this.queries = queries;
	}

	/**
	 * Nested groups by key; null or empty means none.
	 */
	public Map<String, FilterQueryObject> getInnerQueries() {
		return innerQueries;
	}

	public void setInnerQueries(Map<String, FilterQueryObject> innerQueries) {
		this.innerQueries = innerQueries;
	}

	public Constants.FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(Constants.FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}
}
