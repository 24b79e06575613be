package com.dorvitra.datastorequery.queries;

import com.dorvitra.datastorequery.common.Constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The root of a pre-filter or post-filter: filter groups by key, joined by one condition (AND by default).
 */
public class OuterFilterObject {

	private Map<String, FilterQueryObject> filterQueries;
	private Constants.FilterCondition filterCondition = Constants.FilterCondition.AND;

	/**
	 * Null means no filter.
	 */
	public Map<String, FilterQueryObject> getFilterQueries() {
		return filterQueries;
	}

	public void setFilterQueries(Map<String, FilterQueryObject> filterQueries) {
		this.filterQueries = filterQueries;
	}

	public Constants.FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(Constants.FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}

	/**
	 * Adds the group beside the groups already present, keyed by the group's name; a group with the
	 * same name is replaced. Creates a LinkedHashMap when there is no map yet.
	 */
	public void addFilterQuery(FilterQueryObject filterQuery) {
		if (filterQueries == null) {
			filterQueries = new LinkedHashMap<>();
		}
		filterQueries.put(filterQuery.name, filterQuery);
	}
}
