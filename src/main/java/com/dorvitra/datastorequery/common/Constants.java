package com.dorvitra.datastorequery.common;

/**
 * Enumerations used by data store queries: filter criteria and conditions, sorting, transformations,
 * limits and aggregations.
 */
public final class Constants {

	private Constants() {}

	/**
	 * The comparison a filter applies to a column. The values are strings in {@code FilterQuery.getValues()}.
	 */
	public enum FilterCriteria {
		EQUALS, NOTEQUALS, ISNULL, CONTAINS, DOESNOTCONTAINS, BETWEEN, NOTBETWEEN,
		LESSTHEN, LESSTHENEQUAL, GREATERTHEN, GREATERTHENEQUAL,
		BEGINSWITH, REGEX, STARTSWITH, ENDSWITH, ISFIELDEXIST, ISNOTNULL,
		LASTNDAYS, TODAY, ISEMPTY, ISNOTEMPTY,
		DATEEQUAL, DATENOTEQUAL, TIMEEQUAL, TIMENOTEQUAL,
		MATCH, WILDCARD
	}

	/**
	 * How filters and filter groups are joined. The names are written into SQL text as they are.
	 */
	public enum FilterCondition {
		AND, OR
	}

	public enum SortDirection {
		ASCENDING, DESCENDING
	}

	/**
	 * TRANSFORMATION sorts an aggregation level by level; COMPLETE sorts the complete aggregated result.
	 */
	public enum SortScope {
		TRANSFORMATION, COMPLETE
	}

	public enum TransformationType {
		AGGREGATE
	}

	/**
	 * Which end of the result a reduction algorithm keeps.
	 */
	public enum LimitCriteria {
		TOP, BOTTOM
	}

	/**
	 * The aggregation a measure applies to its column.
	 */
	public enum AggregationOperationType {
		SUM, COUNT, TERMS, MIN, MAX, AVG, UNIQUECOUNT, FIRSTVALUE, LASTVALUE
	}

	/**
	 * Calendar bucket size of a DATE, DATETIME or TIME dimension.
	 */
	public enum AggregationInterval {
		YEAR, QUARTER, MONTH, WEEK, DAY, HOUR_OF_DAY, MINUTE, SECOND
	}

	/**
	 * Where records without the sort field go.
	 */
	public enum MissingFieldSortDirection {
		FIRST, LAST
	}
}
