/*
 * Holds the named filter queries for a data set in a list that starts empty; the getter returns
 * that same list, so callers can add to it in place.
 */
package com.dorvitra.index.common;

import com.dorvitra.datastorequery.queries.NamedFilterQueryObject;

import java.util.ArrayList;
import java.util.List;

public class DataSetFilterInfo {
	
	private List<NamedFilterQueryObject> filterInfo = new ArrayList<NamedFilterQueryObject>();

	public List<NamedFilterQueryObject> getFilterInfo() {
		return filterInfo;
	}

	public void setFilterInfo(List<NamedFilterQueryObject> filterInfo) {
		this.filterInfo = filterInfo;
	}
	
	

}
