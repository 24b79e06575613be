package com.dorvitra.datastorequery.queries;

import com.dorvitra.datastorequery.common.Constants;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition on one column. It is enabled and case-insensitive by default, and its values start
 * as an empty list.
 */
public class FilterQuery {

	private Constants.FilterCriteria criteria;
	private ColumnInfo columnInfo;
	private List<String> values = new ArrayList<>();
	private boolean enable = true;
	private boolean caseSensitive = false;

	@JsonCreator
	public FilterQuery(@JsonProperty("criteria") Constants.FilterCriteria criteria,
			@JsonProperty("columnInfo") ColumnInfo columnInfo) {
		this.criteria = criteria;
		this.columnInfo = columnInfo;
	}

	public Constants.FilterCriteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Constants.FilterCriteria criteria) {
		this.criteria = criteria;
	}

	public ColumnInfo getColumnInfo() {
		return columnInfo;
	}

	public void setColumnInfo(ColumnInfo columnInfo) {
		this.columnInfo = columnInfo;
	}

	/**
	 * The operand values as strings. This is the live list; callers may change it in place.
	 */
	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
}
