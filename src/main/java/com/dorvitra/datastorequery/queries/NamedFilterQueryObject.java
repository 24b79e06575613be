package com.dorvitra.datastorequery.queries;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A filter with a name, as stored in a data set's filter info (read by Jackson).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NamedFilterQueryObject {

	private String name;
	private OuterFilterObject filterQuery;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OuterFilterObject getFilterQuery() {
		return filterQuery;
	}

	public void setFilterQuery(OuterFilterObject filterQuery) {
		this.filterQuery = filterQuery;
	}
}
