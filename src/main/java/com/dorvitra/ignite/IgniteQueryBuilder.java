/*
 * Builds SQL text for row, count and grouped aggregate queries over a single storage table. It
 * takes columns, filters, sorts and paging from a DataStoreQuery, and uses a StorageInformation to
 * map logical column ids to storage columns. The row, count and aggregate builders name the table
 * through getTableName; for DATA storage they also add a dataset-id test ending in a ? placeholder
 * that the caller binds. Filter text comes from prepareInnerFilterQuery, which walks nested filter
 * groups and asks getESFilterForCriteria for one predicate per enabled column filter; date and
 * time criteria turn epoch-millisecond values into PARSEDATETIME literals through the day and
 * second helpers. Several methods also fill caller-supplied lists and maps with selected columns,
 * dimensions and measures in SELECT order, so results can be read back by position.
 */
package com.dorvitra.ignite;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.ColumnInfo;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.FilterQuery;
import com.dorvitra.datastorequery.queries.FilterQueryObject;
import com.dorvitra.datastorequery.queries.OuterFilterObject;
import com.dorvitra.datastorequery.queries.SortQueryObject;
import com.dorvitra.datastorequery.queries.transformation.AggregationTransform;
import com.dorvitra.datastorequery.queries.transformation.Dimension;
import com.dorvitra.datastorequery.queries.transformation.Measure;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.exception.DataStoreException;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.platformsdk.utilities.DateTimeHelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state. Every method is static and shares only the constant SQL fragments below, and
 * each helper makes its own Calendar and StringBuilder instances, so calls do not interfere with
 * each other.
 */
public class IgniteQueryBuilder {
	private static final Logger		LOGGER							= LoggerFactory.getLogger(IgniteQueryBuilder.class);
	/**
	 * Prefix of the IllegalArgumentException message thrown when BETWEEN or NOTBETWEEN receives
	 * fewer than two values; the criteria name is appended to it.
	 */
	private static final String		NOT_SUFFICIENT_PARAMETERS		= "Not sufficient parameters for filter ";
	private static final String		DATE_FORMAT						= "yyyy-MM-dd HH:mm:ss";
	/**
	 * Zone id used for day boundaries whenever a query carries no time zone or the helpers are
	 * given a null zone.
	 */
	private static final String		GMT_STRING						= "GMT";
	/**
	 * These keyword fragments carry their own surrounding spaces, so builders can append them back
	 * to back without adding separators.
	 */
	private static final String		WHERE_CLAUSE					= " WHERE ";
	private static final String		ASCENDING						= " ASC";
	private static final String		DESCENDING						= " DESC";
	private static final String		ORDER_BY						= " order by ";
	private static final String		FROM							= " FROM ";
	private static final String		SELECT							= "Select ";
	private static final String		AND								= " AND ";
	private static final String		LIMIT							= " LIMIT ";
	/**
	 * A java.sql.Timestamp's toString text goes between PARSEDATETIMESTART and PARSEDATETIMEEND.
	 * The result is a PARSEDATETIME call that parses the literal with a millisecond-precision
	 * pattern.
	 */
	private static final String		PARSEDATETIMESTART				= "PARSEDATETIME('";
	private static final String		PARSEDATETIMEEND				= "','yyyy-MM-dd HH:mm:ss.SSS')";
	private static final String		BETWEEN							= " between ";
	private static final String		NOTBETWEEN						= " not between ";
	/**
	 * Closes an aggregate call and starts its alias, so sum( + column + AS + alias reads sum(col)
	 * as alias.
	 */
	private static final String		AS								= ") as ";

	/**
	 * The table name is a fixed prefix followed by the storage id with every hyphen replaced by an
	 * underscore, so a storage id of a-b-c ends the name with a_b_c. Hyphens cannot appear in an
	 * unquoted SQL identifier.
	 */
	public static String getTableName(final StorageInformation storageInformation) {
		final StringBuilder sb = new StringBuilder("DORVITRA");
		sb.append(storageInformation.getStorageId().replace("-", "_"));
		return sb.toString();
	}



	/**
	 * Builds the row query in SQL's required clause order: SELECT list, FROM, WHERE with the
	 * dataset test and the pre-filter, ORDER BY, then LIMIT. populateOrderwiseSelectedColumns is
	 * an output list. It receives the logical column ids in the same order as the SELECT list, so
	 * the caller can match result columns by position.
	 */
	public static String createSelectQuery(final DataStoreQuery query, StorageInformation storageInformation,
			List<String> populateOrderwiseSelectedColumns) {

		final StringBuilder getRecordsQuery = new StringBuilder(SELECT);
		getRecordsQuery
				.append(populateMappedSelectedColumns(query, storageInformation, populateOrderwiseSelectedColumns));

		getRecordsQuery.append(FROM);
		getRecordsQuery.append(getTableName(storageInformation));

		// Records whether WHERE has already been written, so the pre-filter is joined with AND
		// instead of opening a second WHERE.
		boolean isWhereAdded = false;
		if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
			getRecordsQuery.append(WHERE_CLAUSE);
			// The dataset id is left as a ? parameter. For DATA storage the caller must bind the
			// dataset id when executing; other storage types get no placeholder here.
			getRecordsQuery.append(storageInformation.getStorageColumnId("sys_dsid_c57d41f4"));
			getRecordsQuery.append(" = ?");
			isWhereAdded = true;
		}

		// createFilterESQuery throws when the pre-filter or its map is null, so the same two null
		// checks guard the call.
		if (query.getPreFilterQuery() != null && query.getPreFilterQuery().getFilterQueries() != null) {
			final String prefilterQuery = createFilterESQuery(query, storageInformation);
			// When every filter is disabled or untranslatable, the filter text is blank and
			// neither WHERE nor AND is added.
			if (prefilterQuery != null && !prefilterQuery.trim().isEmpty()) {
				if (isWhereAdded) {
					getRecordsQuery.append(AND);
				} else {
					getRecordsQuery.append(WHERE_CLAUSE);
				}

				// The parentheses keep OR groups inside the filter from binding past the AND that
				// joins them to the dataset test.
				getRecordsQuery.append("(").append(prefilterQuery).append(")");
			}
		}

		if (query.getSortQueries() != null && !query.getSortQueries().isEmpty()) {
			final String sortQuery = createSortQueryForNonAggregatedData(query, storageInformation);

			if (sortQuery != null && !sortQuery.trim().isEmpty()) {
				// Spaces on both sides keep the ORDER BY text apart from the filter before it and
				// from LIMIT after it.
				getRecordsQuery.append(" ");
				getRecordsQuery.append(sortQuery);
				getRecordsQuery.append(" ");
			}
		}

		// pagination
		if (query.getReductionAlgorithm() != null) {
			// LIMIT is written only when a reduction algorithm is present. An offset of 20 with a
			// limit of 50 writes LIMIT 20, 50, while an offset of 0 or below writes only LIMIT 50.
			getRecordsQuery.append(LIMIT);

			if (query.getOffset() > 0) {
				getRecordsQuery.append(query.getOffset());
				getRecordsQuery.append(", ");
			}

			getRecordsQuery.append(query.getReductionAlgorithm().getLimit());

		}

		return getRecordsQuery.toString();
	}

	
	
	/**
	 * Uses the same FROM, dataset placeholder and pre-filter as createSelectQuery, but selects
	 * COUNT(*) and omits sort and limit. The count therefore covers every matching row rather than
	 * one page.
	 */
	public static String createMatchedCountQuery(final DataStoreQuery query, StorageInformation storageInformation) {


		final StringBuilder getRecordsQuery = new StringBuilder("Select COUNT(*)");

		getRecordsQuery.append(FROM);
		getRecordsQuery.append(getTableName(storageInformation));

		boolean isWhereAdded = false;
		if (StorageInformation.StorageType.DATA == storageInformation.getStorageType()) {
			getRecordsQuery.append(WHERE_CLAUSE);
			getRecordsQuery.append(storageInformation.getStorageColumnId("sys_dsid_c57d41f4"));
			getRecordsQuery.append(" = ?");
			isWhereAdded = true;
		}

		if (query.getPreFilterQuery() != null && query.getPreFilterQuery().getFilterQueries() != null) {
			final String prefilterQuery = createFilterESQuery(query, storageInformation);
			if (prefilterQuery != null && !prefilterQuery.trim().isEmpty()) {
				if (isWhereAdded) {
					getRecordsQuery.append(AND);
				} else {
					getRecordsQuery.append(WHERE_CLAUSE);
				}

				getRecordsQuery.append("(").append(prefilterQuery).append(")");
			}
		}

		return getRecordsQuery.toString();
	}
	

	/**
	 * Returns the comma-separated storage columns for the SELECT list and appends the matching
	 * logical ids to the output list in the same order. META storage is rejected with
	 * IllegalArgumentException before anything is written.
	 */
	private static String populateMappedSelectedColumns(final DataStoreQuery query, StorageInformation storageInfo,
			List<String> populateOrderwiseSelectedColumns) {
		if (StorageInformation.StorageType.META == storageInfo.getStorageType()) {
			throw new IllegalArgumentException(
					"Populate mapped selected column in meta table not supported " + storageInfo.getStorageId());
		}
		StringBuilder populateColumns = null;
		final List<String> selectedColumns = query.getSelectedColumnIds();
		if (selectedColumns != null && !selectedColumns.isEmpty()) {
			populateColumns = new StringBuilder("");
			
			final int size = selectedColumns.size();
			// Each selected id is mapped through getStorageColumnId, and a comma is written
			// between items only, so ids x, y and z give three storage columns joined as a,b,c.
			for (int columnIndex = 0; columnIndex < size; columnIndex++) {

				final String storageColId = storageInfo.getStorageColumnId(selectedColumns.get(columnIndex));
				populateColumns.append(storageColId);
				populateOrderwiseSelectedColumns.add(selectedColumns.get(columnIndex));
				if (columnIndex != size - 1) {
					populateColumns.append(",");
				}
			}
			// The row id column is appended when the caller did not request it, so every returned
			// row carries its id. It goes into the output list last to match its position in the
			// SELECT list.
			if (!selectedColumns.contains("_dorvitra_id_")) {
				populateColumns.append(",");
				populateColumns.append(storageInfo.getStorageColumnId("_dorvitra_id_"));
				populateOrderwiseSelectedColumns.add("_dorvitra_id_");
			}

		}

		String mappedColumns = null;
		// if selectedColumns is null or empty then populate all the columns in the data store.
		if (populateColumns == null) {
			// With no explicit selection, every DST property that has a storage column is
			// selected. tryGetStorageColumnId lets unmapped properties be skipped, and they are
			// left out of both the SQL and the output list.
			populateColumns = new StringBuilder("");
			final List<DSTProperty> properties = storageInfo.getDstProperties();
			for (final DSTProperty property : properties) {
				final String storageColId = storageInfo.tryGetStorageColumnId(property.getId());
				if (storageColId != null) {// null when the property has no mapped storage column
					populateColumns.append(storageColId);
					populateColumns.append(",");
					populateOrderwiseSelectedColumns.add(property.getId());
				}
			}

			mappedColumns = populateColumns.toString();
			// Each mapped column was followed by a comma, so the last character is dropped; one
			// column gives a, which becomes a. With no mapped properties the text stays empty and
			// holds no comma, so nothing is cut.
			if (mappedColumns.contains(",")) {
				mappedColumns = mappedColumns.substring(0, mappedColumns.length() - 1);

			}
			return mappedColumns;

		} else {
			mappedColumns = populateColumns.toString();
			return mappedColumns;
		}

	}

	/**
	 * Turns the pre-filter into predicate text without the WHERE keyword. It throws
	 * IllegalArgumentException when the query, its pre-filter or the filter map is null. Top-level
	 * groups are joined with the pre-filter's own condition.
	 */
	public static String createFilterESQuery(final DataStoreQuery visualQuery, StorageInformation storageInfo) {

		validateNullForCIVisualQuery(visualQuery);

		final OuterFilterObject outerFilterObject = visualQuery.getPreFilterQuery();
		if ((outerFilterObject != null) && (outerFilterObject.getFilterQueries() != null)) {

			final StringBuilder outerBoolFilter = new StringBuilder("");
			prepareInnerFilterQuery(outerFilterObject.getFilterQueries(), outerBoolFilter,
					outerFilterObject.getFilterCondition(), visualQuery.getTimeZone(),storageInfo);
			return outerBoolFilter.toString();
		} else {
			throw new IllegalArgumentException("Invalid Query object. query Map can't be null.");
		}
	}

	
	/**
	 * Recursively appends each enabled FilterQueryObject to outerBoolFilter as a parenthesized
	 * group, joining groups with outerFilterCondition. Inside a group, nested inner queries are
	 * written first, then the group's own column filters. Groups follow the iteration order of the
	 * Map passed in, so the SQL text follows that Map implementation's order.
	 */
	private static void prepareInnerFilterQuery(final Map<String, FilterQueryObject> queries,
			final StringBuilder outerBoolFilter, final Constants.FilterCondition outerFilterCondition, final String timeZone,StorageInformation storageInfo) {

		for (final Map.Entry<String, FilterQueryObject> entry : queries.entrySet()) {

			final StringBuilder innerBoolFilter = new StringBuilder("");
			final FilterQueryObject query = entry.getValue();

			if (query.isEnable()) {
				// Nested groups are joined with this object's own condition rather than the outer
				// one, so an OR group can sit inside an AND group.
				if ((query.getInnerQueries() != null) && !query.getInnerQueries().isEmpty()) {
					prepareInnerFilterQuery(query.getInnerQueries(), innerBoolFilter, query.getFilterCondition(),
							timeZone,storageInfo);
				}

				// The group's column filters are appended after its nested groups. When
				// innerBoolFilter already holds nested text, the first column filter is joined to
				// it with the group's condition.
				addFilterQueiesToOuterQuery(query, innerBoolFilter, timeZone,storageInfo);

				// update clousure once inner filter query generated; a null condition joins as AND
				if (!innerBoolFilter.toString().isEmpty()) {
					// The joining word goes only between groups, so two groups under OR read ( a )
					// OR ( b ), while a single group gets no condition word at all.
					if (outerBoolFilter.length() > 0) {
						outerBoolFilter.append(" ");
						outerBoolFilter.append(outerFilterCondition == null ? Constants.FilterCondition.AND.name()
								: outerFilterCondition.name());
					}
					outerBoolFilter.append(" (");
					outerBoolFilter.append(innerBoolFilter.toString());
					outerBoolFilter.append(") ");
				}
			}
		}
	}

	

	/**
	 * Appends one predicate per FilterQuery that is enabled and has a criteria, joined by the
	 * group's condition, which defaults to AND when null. A predicate for which
	 * getESFilterForCriteria returns null is skipped together with its joining word, so no
	 * dangling AND is left.
	 */
	private static void addFilterQueiesToOuterQuery(final FilterQueryObject query,
			final StringBuilder innerBoolFilter, final String timeZone,StorageInformation storageInfo) {
		final List<FilterQuery> columnQueryList = query.getQueries();
		Constants.FilterCondition condition = Constants.FilterCondition.AND;

		if (query.getFilterCondition() != null) {
			condition = query.getFilterCondition();
		}

		// The query list is iterated directly, so a group reaching this point needs a non-null
		// list; a null list throws NullPointerException.
		for (final FilterQuery filterQuery : columnQueryList) {
			if (filterQuery.getCriteria() != null && filterQuery.isEnable()) {
				final ColumnInfo columnInfo = filterQuery.getColumnInfo();
				final SystemDataType dataType = columnInfo.getColumnType();

				final String queryString = getESFilterForCriteria(columnInfo.getColumnId(), filterQuery, dataType,
						timeZone,storageInfo);
				if (queryString == null) {
					continue;
				}

				// update clousure once inner filter query generated
				if (innerBoolFilter.length() > 0) {
					// The joining word precedes every predicate but the first, giving a AND b AND
					// c for three predicates.
					innerBoolFilter.append(" ");
					innerBoolFilter.append(condition.name());
				}

				innerBoolFilter.append(" ");
				innerBoolFilter.append(queryString);
			}
		}
	}



	/**
	 * Throws IllegalArgumentException for a null query; the filter and aggregate entry points call
	 * it before reading any field.
	 */
	private static void validateNullForCIVisualQuery(final DataStoreQuery visualQuery) {
		if (visualQuery == null) {
			throw new IllegalArgumentException("query can not be null.");
		}
	}

	
	/**
	 * Builds one SQL predicate for a column and its criteria, or returns null when the criteria
	 * has no translation. Values are copied into a new list first, so quote escaping and
	 * lowercasing never alter the FilterQuery's own values. The column id is mapped to its storage
	 * column for DATA storage, and every value-based builder below receives that mapped id.
	 */
	private static String getESFilterForCriteria(final String columnId, final FilterQuery criteria,
			final SystemDataType dataType, final String systemTimeZone,StorageInformation storageInformation) {

		StringBuilder retVal = null;
		final List<String> values = new ArrayList<>(criteria.getValues());

		// Single quotes are doubled so a value closes its SQL string literal only where intended:
		// it's becomes it''s. Only varchar types are escaped here; toSqlValue escapes the others.
		if (isQueryAppliedOnVarchar(dataType) && !values.isEmpty()) {
			// escape single quotes in every value
			final ListIterator<String> quoteIterator = values.listIterator();
			while (quoteIterator.hasNext()) {
				quoteIterator.set(quoteIterator.next().replaceAll("'", "''"));
			}
		}
		
		String mappedColumnId = null;
		// handle case sensitive
		if (criteria.isCaseSensitive()) {
			mappedColumnId = changeToMappedColumnId(columnId,storageInformation);
		} else {
			mappedColumnId = changeToMappedColumnId(columnId,storageInformation);
			
			// LOWER(column) is compared to the value on every varchar column
			if (storageInformation.isMapKeywordInPrimaryKey(columnId) || isQueryAppliedOnVarchar(dataType)) {
				// Values are lowercased to meet the LOWER(column) comparisons below; a column
				// flagged by isMapKeywordInPrimaryKey is lowercased whatever its type. Abc and ABC
				// both become abc.
				final ListIterator<String> iterator = values.listIterator();
				while (iterator.hasNext()) {
					iterator.set(iterator.next().toLowerCase());
				}
			}
		}

		switch (criteria.getCriteria()) {

		// EQUALS and NOTEQUALS share one builder, which picks = or <> for one value and IN or NOT
		// IN for several.
		case EQUALS:
		case NOTEQUALS:
			retVal = getESFilterValueForEqualsCriteria(criteria, values, mappedColumnId, dataType);
			break;
		case ISNULL:
			retVal = new StringBuilder(" ");
			retVal.append(mappedColumnId);
			retVal.append(" IS NULL");
			break;
		case CONTAINS:
		case DOESNOTCONTAINS:
			retVal = getESFilterValueForContainsCriteria(criteria, mappedColumnId, values, dataType);
			break;
		case BETWEEN:
		case NOTBETWEEN:

			// Both bounds of the range are required, so fewer than two values throw
			// IllegalArgumentException naming the criteria.
			if (values.size() < 2) {
				throw new IllegalArgumentException(
						NOT_SUFFICIENT_PARAMETERS + criteria.getCriteria().toString());
			}
			
			
			
			// Columns flagged by the storage information for date-time handling treat the two
			// values as epoch milliseconds. Other columns compare them as numbers or quoted text.
			if (storageInformation.isToUpdateDateTimeSpecificData(mappedColumnId)) {
				retVal = getESFilterCriteriaForTimeBetween(values, mappedColumnId, criteria);
			} else {
				retVal = getESFilterValueForBetweenCriteria(criteria, mappedColumnId, values, dataType);
			}

			break;
		case LESSTHEN:
		case LESSTHENEQUAL:
		case GREATERTHEN:
		case GREATERTHENEQUAL:
			// DATETIME compares against the start of the value's second, DATE against a boundary
			// of the value's day in the query zone, and every other type compares the first value
			// directly.
			if (dataType == SystemDataType.DATETIME) {
				retVal = getESFilterCriteriaForTimeConditional(values, mappedColumnId, criteria);
			} else if (dataType == SystemDataType.DATE) {
				retVal = getESFilterForCriteriaForDateConditional(systemTimeZone, values, mappedColumnId, criteria);
			} else {
				// For plain types only the first value is used. A value of 10 with
				// GREATERTHENEQUAL gives col >= 10, and a non-numeric value is quoted by
				// toSqlValue.
				retVal = new StringBuilder(" ");
				retVal.append(mappedColumnId);
				switch (criteria.getCriteria()) {
				case LESSTHENEQUAL:
					retVal.append(" <= ");
					break;
				case GREATERTHENEQUAL:
					retVal.append(" >= ");
					break;
				case LESSTHEN:
					retVal.append(" < ");
					break;
				// The outer case admits only four criteria, so reaching default means GREATERTHEN.
				default:
					retVal.append(" > ");
					break;
				}
				retVal.append(toSqlValue(values.get(0), dataType));
			}

			break;
		case BEGINSWITH:
			retVal = getESFilterValueForBeginsWithCriteria(criteria, mappedColumnId, values, dataType);
			break;
		case REGEX:
			retVal = getESFilterValueForRegexCriteria(criteria, mappedColumnId, values, dataType);
			break;
		case ISFIELDEXIST:
			retVal = new StringBuilder(" ");
			retVal.append(mappedColumnId);
			retVal.append(" IS NOT NULL");
			break;
		// These criteria only log an error and leave retVal null, so the caller drops the filter
		// from the query.
		case STARTSWITH:
		case ENDSWITH:
		case ISNOTNULL:
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error(
						"Filter Criteria passed is not supported in getESFilterForCriteria() mehtod, criteria : '{}'",
						criteria.getCriteria().name());
			}
			break;
		// The first value holds the day count; see getQueryForLastNdays for the range it produces.
		case LASTNDAYS:
			retVal = getQueryForLastNdays(systemTimeZone, values, mappedColumnId);
			break;
		// TODAY covers the whole current day. It passes the current time as the only value and
		// uses the query's time zone for the day boundaries.
		case TODAY:
			final List<String> epochTime = new ArrayList<>();
			final Long currenttime = System.currentTimeMillis();
			epochTime.add(currenttime.toString());

			retVal = getESFilterForCriteriaForDateEqual(systemTimeZone, epochTime, mappedColumnId, criteria);
			break;

		// For varchar types, empty means the empty string ''; for other types it means NULL.
		case ISEMPTY:
			retVal = new StringBuilder(" ");
			retVal.append(mappedColumnId);
			if (isQueryAppliedOnVarchar(dataType)) {
				retVal.append(" = ''");
			} else {
				retVal.append(" IS NULL");
			}
			break;
		case ISNOTEMPTY:
			retVal = new StringBuilder(" ");
			retVal.append(mappedColumnId);
			if (isQueryAppliedOnVarchar(dataType)) {
				// On varchar columns, not-empty excludes both '' and NULL, so the column appears
				// twice in the predicate.
				retVal.append(" <> '' AND ");
				retVal.append(mappedColumnId);
				retVal.append(" IS NOT NULL");
			} else {
				retVal.append(" IS NOT NULL");
			}
			break;
		case DATEEQUAL:
		case DATENOTEQUAL:
			// Date equality passes no time zone, so day boundaries fall at GMT midnight, while
			// TODAY above uses the query's zone.
			retVal = getESFilterForCriteriaForDateEqual(null, values, mappedColumnId, criteria);

			break;

		// Each value is matched to the whole second that contains it.
		case TIMEEQUAL:
		case TIMENOTEQUAL:
			retVal = getESFilterCriteriaForTimeEqual(values, mappedColumnId, criteria);
			break;

		// An unknown criteria is logged and retVal stays null, so the caller skips the filter.
		default:
			LOGGER.error(
					"Filter Criteria passed is not supported in getESFilterForCriteria() mehtod, criteria : '{}'",
					criteria.getCriteria().name());
		}

		// null for a criteria with no SQL here, and the caller skips that filter
		return retVal == null ? null : retVal.toString();
	}

	/**
	 * Returns the storage column for the id through changeToMappedColumnId. The sort, group-by and
	 * measure builders all name their columns through it.
	 */
	private static String getKeywordFieldName(final String columnId, final SystemDataType dataTtype,StorageInformation storageInfo) {
		
		
		String fieldNameWithUntouched = changeToMappedColumnId(columnId,storageInfo);

		if (storageInfo.isMapKeywordInPrimaryKey(columnId) && (SystemDataType.STRING.equals(dataTtype)
				|| SystemDataType.OBJECT.equals(dataTtype)
				|| SystemDataType.RESOURCECONTENTSDESCRIPTOR.equals(dataTtype)
				|| SystemDataType.LINKEDDATA.equals(dataTtype))) {
			fieldNameWithUntouched =  changeToMappedColumnId(columnId,storageInfo);
		}

		return fieldNameWithUntouched;
	}

	/**
	 * For DATA storage the logical id is replaced by its storage column. For other storage types,
	 * or a null id, the id is returned unchanged.
	 */
	private static String changeToMappedColumnId(final String columnId,StorageInformation storageInfo) {
		String mappedColumnId = columnId;
		if (columnId != null && StorageInformation.StorageType.DATA == storageInfo.getStorageType()) {

			mappedColumnId = storageInfo.getStorageColumnId(columnId);

		}
		return mappedColumnId;
	}

	/**
	 * Builds a BETWEEN that runs from the start of the day N days ago to the end of today, in the
	 * query's zone or GMT when none is given. With N = 7, the start is now minus 7 × 86,400,000
	 * ms, rounded down to that day's midnight. The range therefore covers today plus seven whole
	 * days before it.
	 */
	private static StringBuilder getQueryForLastNdays(final String systemTimeZone, final List<String> values,
			final String mappedColumnId) {

		// A day count that is not an integer throws NumberFormatException from Integer.parseInt.
		final int days = Integer.parseInt(values.get(0));
		final long endTime = System.currentTimeMillis();
		// 86,400,000 is 24 × 60 × 60 × 1000 milliseconds, one day of fixed length.
		final long oneDayInMs = 86400000L;
		final long startTime = endTime - (oneDayInMs * days);
		long startTimeDay;
		long endTimeDay;

		String dayStartTime;
		String dayEndTime;
		String timeZone = null;
	

		final StringBuilder sb = new StringBuilder();
		// get time according to timezone

		//system timezone
		if (systemTimeZone != null && !systemTimeZone.isEmpty()) {
			// TimeZone.getTimeZone returns GMT for an unrecognized id, so getID yields a usable
			// zone name without throwing.
			timeZone = TimeZone.getTimeZone(systemTimeZone).getID();

		}

		startTimeDay = getStartOfDayEpochMilli(startTime, timeZone);
		endTimeDay = getEndOfDayEpochMilli(endTime, timeZone);
		dayStartTime = Long.toString(startTimeDay);
		dayEndTime = Long.toString(endTimeDay);

		// Instants before 1970 have negative epoch values. Those bounds are round-tripped through
		// DateTimeHelper's ISO text conversion before the Timestamp is built.
		if (endTimeDay < 0) {
			dayEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(endTimeDay);
			endTimeDay = DateTimeHelper.convertDateTimeToEPOCH(dayEndTime);
		}
		if (startTimeDay < 0) {
			dayStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(startTimeDay);
			startTimeDay = DateTimeHelper.convertDateTimeToEPOCH(dayStartTime);
		}
		// The Timestamps exist for their toString text, which goes inside PARSEDATETIME.
		// Timestamp.toString formats in the JVM's default time zone.
		final Timestamp timeStampStartTime = new Timestamp(startTimeDay);
		final Timestamp timeStampEndTime = new Timestamp(endTimeDay);

		

		// build query
		dayStartTime = new StringBuilder(PARSEDATETIMESTART).append(timeStampStartTime).append(PARSEDATETIMEEND)
				.toString();
		dayEndTime = new StringBuilder(PARSEDATETIMESTART).append(timeStampEndTime).append(PARSEDATETIMEEND).toString();

		sb.append(mappedColumnId);
		sb.append(BETWEEN);
		sb.append(dayStartTime);
		sb.append(AND);
		sb.append(dayEndTime);

		return sb;
		
	}

	/**
	 * Parses two epoch-millisecond bounds and writes the column, between or not between, and two
	 * PARSEDATETIME literals. Unlike the equality and comparison helpers, it keeps the exact
	 * milliseconds rather than rounding to the second.
	 */
	private static StringBuilder getESFilterCriteriaForTimeBetween(final List<String> values, final String columnId,
			final FilterQuery criteria) {

		long epochStartTime = Long.parseLong(values.get(0));
		long epochEndTime = Long.parseLong(values.get(1));
		String secondStartTime = Long.toString(epochStartTime);
		String secondEndTime = Long.toString(epochEndTime);
		final StringBuilder sb = new StringBuilder();

		// Bounds given in reverse order are swapped, so values 5000 and 1000 give the range 1000
		// to 5000 and BETWEEN never receives an empty range.
		if (epochEndTime < epochStartTime) {
			final long temp = epochStartTime;
			epochStartTime = epochEndTime;
			epochEndTime = temp;
		}
		if (epochEndTime < 0) {
			secondEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochEndTime);
			epochEndTime = DateTimeHelper.convertDateTimeToEPOCH(secondEndTime);
		}
		if (epochStartTime < 0) {
			secondStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochStartTime);
			epochStartTime = DateTimeHelper.convertDateTimeToEPOCH(secondStartTime);
		}
		final Timestamp timeStampStartTime = new Timestamp(epochStartTime);
		final Timestamp timeStampEndTime = new Timestamp(epochEndTime);

		// build query
		secondStartTime = new StringBuilder(PARSEDATETIMESTART).append(timeStampStartTime).append(PARSEDATETIMEEND)
				.toString();
		secondEndTime = new StringBuilder(PARSEDATETIMESTART).append(timeStampEndTime).append(PARSEDATETIMEEND)
				.toString();

		String condition = BETWEEN;

		// NOTBETWEEN negates the same inclusive range, so rows exactly on either bound are
		// excluded.
		if (criteria.getCriteria() == Constants.FilterCriteria.NOTBETWEEN) {
			condition = NOTBETWEEN;

		}

		sb.append(columnId);
		sb.append(condition);
		sb.append(secondStartTime);
		sb.append(AND);
		sb.append(secondEndTime);

		return sb;
		
	}

	/**
	 * Matches each epoch value to the whole second containing it, so 12,345 ms becomes the range
	 * 12,000 to 12,999. With several values, the ranges sit inside one pair of parentheses: OR-ed
	 * BETWEENs for TIMEEQUAL, or AND-ed NOT BETWEENs for TIMENOTEQUAL.
	 */
	private static StringBuilder getESFilterCriteriaForTimeEqual(final List<String> values, final String columnId,
			final FilterQuery criteria) {
		
		final StringBuilder sb = new StringBuilder();
		// The multi-value branch adds parentheses so the OR chain stays one predicate when the
		// caller joins it with AND.
		if (values.size() > 1) {

			sb.append("(");
			for (int index = 0; index < values.size(); index++) {
				final long time = Long.parseLong(values.get(index));
				final long epochStartTime = getStartOfSecondEpoch(time);
				final long epochEndTime = getEndOfSecondEpoch(time);
				String secondStartTime = Long.toString(epochStartTime);
				String secondEndTime = Long.toString(epochEndTime);
				long  newEpochStartTime = epochStartTime;
				long  newEpochEndTime = epochEndTime;
				if (epochEndTime < 0) {
					secondEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochEndTime);
					newEpochEndTime = DateTimeHelper.convertDateTimeToEPOCH(secondEndTime);
				}
				if (epochStartTime < 0) {
					secondStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochStartTime);
					newEpochStartTime = DateTimeHelper.convertDateTimeToEPOCH(secondStartTime);
				}

				final Timestamp timeStampStartTime = new Timestamp(newEpochStartTime);
				final Timestamp timeStampEndTime = new Timestamp(newEpochEndTime);

				// build query
				secondStartTime = new StringBuilder(PARSEDATETIMESTART).append(timeStampStartTime)
						.append(PARSEDATETIMEEND).toString();
				secondEndTime = new StringBuilder(PARSEDATETIMESTART).append(timeStampEndTime)
						.append(PARSEDATETIMEEND).toString();

				String condition = BETWEEN;

				if (criteria.getCriteria() == Constants.FilterCriteria.TIMENOTEQUAL) {
					condition = NOTBETWEEN;
				}

				sb.append(columnId);
				sb.append(condition);
				sb.append(secondStartTime);
				sb.append(AND);
				sb.append(secondEndTime);

				if (index < values.size() - 1) {
					// AND for the negative form means the column must fall in none of the seconds;
					// OR for the positive form means any one second matches.
					sb.append(criteria.getCriteria() == Constants.FilterCriteria.TIMENOTEQUAL ? AND : " or ");
				}
			}
			sb.append(")");
			return sb;
		} else {
			// A single value writes the same one-second range without parentheses.
			final long datetimeEpoch = Long.parseLong(values.get(0));
			final long epochStartTime = getStartOfSecondEpoch(datetimeEpoch);
			final long epochEndTime = getEndOfSecondEpoch(datetimeEpoch);
			String secondStartTime = Long.toString(epochStartTime);
			String secondEndTime = Long.toString(epochEndTime);
			long newEpochEndTime = epochEndTime;
			long newEpochStartTime = epochStartTime;
			if (epochEndTime < 0) {
				secondEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochEndTime);
				newEpochEndTime = DateTimeHelper.convertDateTimeToEPOCH(secondEndTime);
			}
			if (epochStartTime < 0) {
				secondStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochStartTime);
				newEpochStartTime = DateTimeHelper.convertDateTimeToEPOCH(secondStartTime);
			}
			final Timestamp timeStampStartTime = new Timestamp(newEpochStartTime);
			final Timestamp timeStampEndTime = new Timestamp(newEpochEndTime);

			// build query
			secondStartTime = new StringBuilder(PARSEDATETIMESTART)
					.append(timeStampStartTime).append(PARSEDATETIMEEND).toString();
			secondEndTime = new StringBuilder(PARSEDATETIMESTART)
					.append(timeStampEndTime).append(PARSEDATETIMEEND).toString();

			String condition = BETWEEN;

			if (criteria.getCriteria() == Constants.FilterCriteria.TIMENOTEQUAL) {
				condition = NOTBETWEEN;
			}

			sb.append(columnId);
			sb.append(condition);
			sb.append(secondStartTime);
			sb.append(AND);
			sb.append(secondEndTime);

			return sb;
		}
	}

	/**
	 * Compares the column with the start of the first value's second. A value of 12,345 ms with
	 * LESSTHEN gives col < PARSEDATETIME of the 12,000 ms instant, and GREATERTHENEQUAL gives col
	 * >= that same instant.
	 */
	private static StringBuilder getESFilterCriteriaForTimeConditional(final List<String> values, final String columnId,
			final FilterQuery criteria) {
		
		final StringBuilder sb = new StringBuilder();
		final long datetimeEpoch = Long.parseLong(values.get(0));
		final long epochStartTime = getStartOfSecondEpoch(datetimeEpoch);
		final long epochEndTime = getEndOfSecondEpoch(datetimeEpoch);
		String secondStartTime = Long.toString(epochStartTime);
		String secondEndTime = Long.toString(epochEndTime);
		long newEpochEndTime = epochEndTime;
		long newEpochStartTime = epochStartTime;
		if (epochEndTime < 0) {
			secondEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochEndTime);
			newEpochEndTime = DateTimeHelper.convertDateTimeToEPOCH(secondEndTime);
		}
		if (epochStartTime < 0) {
			secondStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochStartTime);
			newEpochStartTime = DateTimeHelper.convertDateTimeToEPOCH(secondStartTime);
		}
		final Timestamp timeStampStartTime = new Timestamp(newEpochStartTime);
		final Timestamp timeStampEndTime = new Timestamp(newEpochEndTime);

		// build query
		secondStartTime = new StringBuilder(PARSEDATETIMESTART).append(timeStampStartTime)
				.append(PARSEDATETIMEEND).toString();
		secondEndTime = new StringBuilder(PARSEDATETIMESTART).append(timeStampEndTime)
				.append(PARSEDATETIMEEND).toString();

		String condition = null;

		switch (criteria.getCriteria()) {
		case LESSTHENEQUAL:
			condition = " <= ";
			break;
		case GREATERTHENEQUAL:
			condition = " >= ";
			break;
		case LESSTHEN:
			condition = " < ";
			break;
		case GREATERTHEN:
			condition = " > ";
			break;
		default:
			break;
		}

		sb.append(columnId);
		sb.append(condition);
		sb.append(secondStartTime);

		return sb;
		
	}

	/**
	 * Matches each epoch value to its whole calendar day, 00:00:00.000 to 23:59:59.999, in the
	 * given zone, or GMT when the zone is null or empty. Several values become OR-ed BETWEENs for
	 * DATEEQUAL or AND-ed NOT BETWEENs for DATENOTEQUAL inside parentheses; one value is written
	 * without them.
	 */
	private static StringBuilder getESFilterForCriteriaForDateEqual(final String systemTimeZone,
			final List<String> values, final String columnId, final FilterQuery criteria) {

		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		final Calendar calStart = Calendar.getInstance();
		calStart.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		final Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		String timeZone = null;
		

		final StringBuilder sb = new StringBuilder();
		String condition = BETWEEN;
		if (criteria.getCriteria() == Constants.FilterCriteria.DATENOTEQUAL) {
			condition = NOTBETWEEN;
		}
		//system timezone
		if (systemTimeZone != null && !systemTimeZone.isEmpty()) {
			timeZone = TimeZone.getTimeZone(systemTimeZone).getID();
		}
		
		// Each value in the list is parsed with Long.parseLong, so every value must be an
		// epoch-millisecond number or NumberFormatException is thrown.
		if (values.size() > 1) {

			sb.append("(");
			for (int index = 0; index < values.size(); index++) {
				final long date = Long.parseLong(values.get(index));
				final long dateStartTime = getStartOfDayEpochMilli(date, timeZone);
				calStart.setTimeInMillis(dateStartTime);

				final long dateEndTime = getEndOfDayEpochMilli(date, timeZone);
				calEnd.setTimeInMillis(dateEndTime);

				final Timestamp timeStampStartTime = new Timestamp(calStart.getTimeInMillis());
				final Timestamp timeStampEndTime = new Timestamp(calEnd.getTimeInMillis());

				String secondStartTime = PARSEDATETIMESTART + timeStampStartTime + PARSEDATETIMEEND;
				String secondEndTime = PARSEDATETIMESTART + timeStampEndTime + PARSEDATETIMEEND;

				sb.append(columnId);
				sb.append(condition);
				sb.append(secondStartTime);
				sb.append(AND);
				sb.append(secondEndTime);

				if (index < values.size() - 1) {
					sb.append(criteria.getCriteria() == Constants.FilterCriteria.DATENOTEQUAL ? AND : " or ");
				}

			}
			sb.append(")");
			return sb;

		} else {
			final long datetimeEpoch = Long.parseLong(values.get(0));
			final long startTimeDay = getStartOfDayEpochMilli(datetimeEpoch, timeZone);
			calStart.setTimeInMillis(startTimeDay);
			final long endTimeDay = getEndOfDayEpochMilli(datetimeEpoch, timeZone);
			calEnd.setTimeInMillis(endTimeDay);

			final Timestamp timeStampStartTime = new Timestamp(calStart.getTimeInMillis());
			final Timestamp timeStampEndTime = new Timestamp(calEnd.getTimeInMillis());

			// build query
			String secondStartTime = PARSEDATETIMESTART + timeStampStartTime + PARSEDATETIMEEND;

			String secondEndTime = PARSEDATETIMESTART + timeStampEndTime + PARSEDATETIMEEND;

			sb.append(columnId);
			sb.append(condition);
			sb.append(secondStartTime);
			sb.append(AND);
			sb.append(secondEndTime);
			return sb;

		}
	}

	/**
	 * Compares a DATE column with one boundary of the first value's day, in the query zone or GMT.
	 * For a day D, < D and >= D use D's 00:00:00.000, while > D and <= D use 23:59:59.999. So > D
	 * excludes all of D, and >= D includes all of it.
	 */
	private static StringBuilder getESFilterForCriteriaForDateConditional(final String systemTimeZone,
			final List<String> values, final String columnId, final FilterQuery criteria) {

		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		final Calendar calStart = Calendar.getInstance();
		calStart.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		final Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		String timeZone = null;

		final StringBuilder sb = new StringBuilder();
		String condition = "";

		switch (criteria.getCriteria()) {
		case LESSTHENEQUAL:
			condition = " <= ";
			break;
		case GREATERTHENEQUAL:
			condition = " >= ";
			break;
		case LESSTHEN:
			condition = " < ";
			break;
		case GREATERTHEN:
			condition = " > ";
			break;
		default:
			break;
		}

		//system timezone
		if (systemTimeZone != null && !systemTimeZone.isEmpty()) {
			// A blank or missing zone leaves timeZone null, which the day helpers treat as GMT.
			timeZone = TimeZone.getTimeZone(systemTimeZone).getID();
		}
		
		final long datetimeEpoch = Long.parseLong(values.get(0));
		final long startTimeDay = getStartOfDayEpochMilli(datetimeEpoch, timeZone);
		calStart.setTimeInMillis(startTimeDay);
		final long endTimeDay = getEndOfDayEpochMilli(datetimeEpoch, timeZone);
		calEnd.setTimeInMillis(endTimeDay);

		final Timestamp timeStampStartTime = new Timestamp(calStart.getTimeInMillis());
		final Timestamp timeStampEndTime = new Timestamp(calEnd.getTimeInMillis());

		// build query
		String secondStartTime = new StringBuilder(PARSEDATETIMESTART).append(timeStampStartTime)
				.append(PARSEDATETIMEEND).toString();

		String secondEndTime = new StringBuilder(PARSEDATETIMESTART).append(timeStampEndTime).append(PARSEDATETIMEEND)
				.toString();

		sb.append(columnId);
		sb.append(condition);
		// the given day counts whole: after it and up to it are measured from its end
		final boolean isToDayEnd = criteria.getCriteria() == Constants.FilterCriteria.GREATERTHEN
				|| criteria.getCriteria() == Constants.FilterCriteria.LESSTHENEQUAL;
		// LESSTHEN and GREATERTHENEQUAL take the day's start, and the other two criteria take its
		// end.
		sb.append(isToDayEnd ? secondEndTime : secondStartTime);
		return sb;
	}

	// get the epoch time at the start of the day according to the timezone
	private static long getStartOfDayEpochMilli(final long date, final String timeZone) {
		
		final Calendar calStart = Calendar.getInstance();
		// A null zone means GMT; callers pass null when the query has no time zone or for
		// date-equality criteria.
		if (timeZone != null) {
			calStart.setTimeZone(TimeZone.getTimeZone(timeZone));
		} else {
			calStart.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		}

		calStart.setTimeInMillis(date);

		// The fields are set in the chosen zone, so the same instant can round to different
		// midnights in different zones. Midnight in a zone ahead of GMT is an earlier epoch value
		// than GMT midnight of the same date.
		calStart.set(Calendar.HOUR_OF_DAY, 0);
		calStart.set(Calendar.MINUTE, 0);
		calStart.set(Calendar.SECOND, 0);
		calStart.set(Calendar.MILLISECOND, 0);

		return calStart.getTimeInMillis();
	}

	// get the epoch time at the end of the day according to the timezone
	private static long getEndOfDayEpochMilli(final long date, final String timeZone) {
		final Calendar calEnd = Calendar.getInstance();
		if (timeZone != null) {
			// The zone must be set before the time so the hour fields below refer to that zone's
			// calendar day.
			calEnd.setTimeZone(TimeZone.getTimeZone(timeZone));
		} else {
			calEnd.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		}

		calEnd.setTimeInMillis(date);

		// 23:59:59.999 is the last millisecond of the day, so an inclusive BETWEEN from the start
		// helper to this value covers the whole day.
		calEnd.set(Calendar.HOUR_OF_DAY, 23);
		calEnd.set(Calendar.MINUTE, 59);
		calEnd.set(Calendar.SECOND, 59);
		calEnd.set(Calendar.MILLISECOND, 999);

		return calEnd.getTimeInMillis();
	}

	// get epoch time at the start of the second
	private static long getStartOfSecondEpoch(final long date) {

		final Calendar calStart = Calendar.getInstance();
		calStart.setTimeInMillis(date);

		// Only the millisecond field is cleared, so 12,345 becomes 12,000. Before 1970 it still
		// rounds down: -1,500 becomes -2,000.
		calStart.set(Calendar.MILLISECOND, 0);

		return calStart.getTimeInMillis();
	}

	// get epoch time at the end of the second
	private static long getEndOfSecondEpoch(final long date) {

		final Calendar calStart = Calendar.getInstance();
		calStart.setTimeInMillis(date);

		// Setting 999 gives the last millisecond of the same second, so 12,345 becomes 12,999 and
		// -1,500 becomes -1,001.
		calStart.set(Calendar.MILLISECOND, 999);

		return calStart.getTimeInMillis();
	}

	/**
	 * Builds an equality or membership test. A varchar column compared case-insensitively is
	 * wrapped in LOWER to meet the already lowercased values. Varchar values are always quoted,
	 * and other types go through toSqlValue. Values a and b on a string column give LOWER(col) IN
	 * ( 'a','b' ).
	 */
	private static StringBuilder getESFilterValueForEqualsCriteria(final FilterQuery criteria,
			final List<String> values, final String columnId, final SystemDataType dataType) {

		StringBuilder retVal = new StringBuilder(" ");

		if (isQueryAppliedOnVarchar(dataType) && criteria.isCaseSensitive() == false) {

			retVal.append("LOWER(");
			retVal.append(columnId);
			retVal.append(")");
		} else {
			retVal.append(columnId);
		}

		// More than one value gives IN or NOT IN; exactly one gives = or <>.
		if (criteria.getValues().size() > 1) {
			String condition = " IN ( ";

			if (criteria.getCriteria() == Constants.FilterCriteria.NOTEQUALS) {
				condition = " NOT IN (";
			}
			retVal.append(condition);
			if (isQueryAppliedOnVarchar(dataType)) {
				int index = 0;
				for (final String filterValue : values) {
					retVal.append(new StringBuilder("'").append(filterValue).append("'").toString());
					index++;
					if (index < values.size()) {
						retVal.append(",");

					}
				}
			} else {
				int index = 0;
				for (final String filterValue : values) {
					retVal.append(toSqlValue(filterValue, dataType));
					index++;
					if (index < values.size()) {
						retVal.append(",");
					}
				}
			}

			retVal.append(" ) ");
		} else {

			String condition = " = ";
			if (criteria.getCriteria() == Constants.FilterCriteria.NOTEQUALS) {
				condition = " <> ";
			}
			retVal.append(condition);
			if (isQueryAppliedOnVarchar(dataType)) {
				retVal.append(new StringBuilder("'").append(values.get(0)).append("'").toString());
			} else {
				retVal.append(toSqlValue(values.get(0), dataType));
			}

		}

		return retVal;
	}

	/**
	 * Builds LIKE tests with % on both sides, so abc on a string column gives col like '%abc%'.
	 * Several values are OR-ed for CONTAINS and AND-ed for DOESNOTCONTAINS inside parentheses.
	 * Percent or underscore characters in a value act as LIKE wildcards because they are not
	 * escaped.
	 */
	private static StringBuilder getESFilterValueForContainsCriteria(final FilterQuery criteria, final String columnId,
			final List<String> values, final SystemDataType dataType) {

		StringBuilder retVal = new StringBuilder(" ");
		String column = null;
		if (isQueryAppliedOnVarchar(dataType) && criteria.isCaseSensitive() == false) {

			column = new StringBuilder("LOWER(").append(columnId).append(")").toString();
		} else {
			column = columnId;
		}

		String condition = " like ";

		if (criteria.getCriteria() == Constants.FilterCriteria.DOESNOTCONTAINS) {
			condition = " not like ";

		}

		// The value count is read from the FilterQuery, which matches the copied list, since the
		// copy keeps every element.
		if (criteria.getValues().size() > 1) {

			retVal.append("( ");
			if (isQueryAppliedOnVarchar(dataType)) {

				int index = 0;
				for (final String filterValue : values) {
					retVal.append(column);
					retVal.append(condition);
					retVal.append(new StringBuilder("'%").append(filterValue).append("%'").toString());

					index++;
					if (index < values.size()) {
						// any of the values, or none of them for DOESNOTCONTAINS
						retVal.append(criteria.getCriteria() == Constants.FilterCriteria.DOESNOTCONTAINS ? AND : " or ");
					}
				}
			}

			retVal.append(" ) ");
		} else {

			retVal.append(column);
			retVal.append(condition);

			if (isQueryAppliedOnVarchar(dataType)) {
				retVal.append(new StringBuilder("'%").append(values.get(0)).append("%'").toString());
			}

		}
		return retVal;
	}

	/**
	 * Builds prefix LIKE tests, so abc gives col like 'abc%', and several values are OR-ed inside
	 * parentheses. Patterns are written only for varchar types.
	 */
	private static StringBuilder getESFilterValueForBeginsWithCriteria(final FilterQuery criteria,
			final String columnId, final List<String> values, final SystemDataType dataType) {

		StringBuilder retVal = new StringBuilder(" ");

		String column = null;

		if (isQueryAppliedOnVarchar(dataType) && criteria.isCaseSensitive() == false) {

			column = new StringBuilder("LOWER(").append(columnId).append(")").toString();
		} else {
			column = columnId;
		}

		String condition = " like ";

		if (criteria.getCriteria() == Constants.FilterCriteria.DOESNOTCONTAINS) {
			condition = " not like ";

		}

		if (criteria.getValues().size() > 1) {

			retVal.append("( ");
			if (isQueryAppliedOnVarchar(dataType)) {

				int index = 0;
				for (final String filterValue : values) {
					retVal.append(column);
					retVal.append(condition);
					retVal.append(new StringBuilder("'").append(filterValue).append("%'").toString());

					index++;
					if (index < values.size()) {
						retVal.append(" or ");
					}
				}
			}

			retVal.append(" ) ");
		} else {

			retVal.append(column);
			retVal.append(condition);

			if (isQueryAppliedOnVarchar(dataType)) {
				retVal.append(new StringBuilder("'").append(values.get(0)).append("%'").toString());
			}

		}

		return retVal;
	}

	/**
	 * Writes REGEXP_LIKE(column,'pattern')=true using only the first value. For case-insensitive
	 * matching, the column and the pattern text are both lowercased.
	 */
	private static StringBuilder getESFilterValueForRegexCriteria(final FilterQuery criteria, final String columnId,
			final List<String> values, final SystemDataType dataType) {

		StringBuilder retVal = new StringBuilder(" ");

		String column = null;

		if (isQueryAppliedOnVarchar(dataType) && criteria.isCaseSensitive() == false) {

			column = new StringBuilder("LOWER(").append(columnId).append(")").toString();
		} else {
			column = columnId;
		}

		// An empty value list leaves retVal as a single space, which the caller still appends as a
		// predicate.
		if (!criteria.getValues().isEmpty()) {
			retVal.append(" REGEXP_LIKE(");
			retVal.append(column);
			retVal.append(",'");
			retVal.append(values.get(0));
			retVal.append("')");
			retVal.append("=true ");
		}

		return retVal;
	}

	/**
	 * Builds a range test for columns without date-time handling. Bounds 10 and 20 give col
	 * between 10 AND 20, and text bounds are quoted by toSqlValue. The caller has already checked
	 * for two values, and any further values are ignored.
	 */
	private static StringBuilder getESFilterValueForBetweenCriteria(final FilterQuery criteria, final String columnId,
			final List<String> values, final SystemDataType dataType) {

		StringBuilder retVal = new StringBuilder(" ");

		String column = null;

		if (isQueryAppliedOnVarchar(dataType) && criteria.isCaseSensitive() == false) {

			column = new StringBuilder("LOWER(").append(columnId).append(")").toString();
		} else {
			column = columnId;
		}

		String condition = " between ";

		if (criteria.getCriteria() == Constants.FilterCriteria.NOTBETWEEN) {
			condition = " not between ";
		}

		retVal.append(column);
		retVal.append(condition);
		retVal.append(toSqlValue(values.get(0), dataType));
		retVal.append(AND);
		retVal.append(toSqlValue(values.get(1), dataType));

		return retVal;
	}

	/**
	 * Renders a filter value as a numeric literal when it is a number, otherwise as a quoted string literal.
	 * Values of varchar types have their single quotes escaped already.
	 */
	private static String toSqlValue(final String value, final SystemDataType dataType) {
		if (value == null) {
			return "NULL";
		}
		final String trimmed = value.trim();
		try {
			// BigDecimal accepts forms such as 12, -3.5 and 1E3. Those are written unquoted with
			// surrounding spaces trimmed, so a numeric-looking value is compared as a number even
			// on a text column.
			new BigDecimal(trimmed);
			return trimmed;
		} catch (final NumberFormatException e) {
			// Varchar values had their quotes doubled in getESFilterForCriteria, so only other
			// types are doubled here. This keeps it''s from becoming it''''s.
			final String escaped = isQueryAppliedOnVarchar(dataType) ? value : value.replace("'", "''");
			return new StringBuilder("'").append(escaped).append("'").toString();
		}
	}

	/**
	 * Lists the types handled as text columns: they get quote escaping, quoted literals, LOWER
	 * wrapping and LIKE patterns.
	 */
	private static boolean isQueryAppliedOnVarchar(final SystemDataType dataType) {
		boolean isQueryOnVarchar = false;
		if ((dataType == SystemDataType.STRING) || (dataType == SystemDataType.RESOURCECONTENTSDESCRIPTOR)
				|| (dataType == SystemDataType.LINKEDDATA) || (dataType == SystemDataType.OBJECT)
				|| (dataType == SystemDataType.GEOPOINT) || (dataType == SystemDataType.GEOSHAPE)) {
			isQueryOnVarchar = true;
		}

		return isQueryOnVarchar;
	}

	/**
	 * Escapes regex special characters in the given string.
	 * 
	 * @param regexString
	 * @return
	 */
	private static String escapeESRegexChars(final String regexString) {
		return regexString.replaceAll("([\\\\\\.\\@\\&\\[\\{\\~\\(\\)\\*\\#\\+\\?\\^\\$\\|\\\"])", "\\\\$1");
	}

	/**
	 * Renders one measure as a SELECT item, such as sum(col) as alias, with the alias taken from
	 * the measure's ColumnInfo. An aggregation type not listed returns an empty builder.
	 */
	private static StringBuilder getIgniteAggMeasureBuilder(final Measure query,StorageInformation storageInfo) {
		final ColumnInfo info = query.getColumnInfo();
		final SystemDataType dataType = info.getColumnType();
		final StringBuilder sb = new StringBuilder();
		switch (query.getAggregationType()) {
		case SUM:
			sb.append("sum(");
			sb.append(getKeywordFieldName(info.getColumnId(), dataType,storageInfo));
			sb.append(AS);
			sb.append(info.getColumnAliasId());
			break;
		case COUNT:
			sb.append("count(");
			sb.append(getKeywordFieldName(info.getColumnId(), dataType,storageInfo));
			sb.append(AS);
			sb.append(info.getColumnAliasId());
			break;
		// TERMS writes distinct col with no closing parenthesis and no alias.
		case TERMS:
			sb.append("distinct ");
			sb.append(getKeywordFieldName(info.getColumnId(), dataType,storageInfo));
			break;
		case MIN:
			sb.append("min(");
			sb.append(getKeywordFieldName(info.getColumnId(), dataType,storageInfo));
			sb.append(AS);
			sb.append(info.getColumnAliasId());
			break;
		case MAX:
			sb.append("max(");
			sb.append(getKeywordFieldName(info.getColumnId(), dataType,storageInfo));
			sb.append(AS);
			sb.append(info.getColumnAliasId());
			break;
		case AVG:
			sb.append("avg(");
			sb.append(getKeywordFieldName(info.getColumnId(), dataType,storageInfo));
			sb.append(AS);
			sb.append(info.getColumnAliasId());
			break;

		case UNIQUECOUNT:

			sb.append("count(distinct ");
			sb.append(getKeywordFieldName(info.getColumnId(), dataType,storageInfo));
			sb.append(AS);
			sb.append(info.getColumnAliasId());
			break;
		default:
			break;
		}

		return sb;
	}

	
	/**
	 * Builds the grouped query. The SELECT list holds dimension columns then aggregate items; the
	 * filters follow with the dataset placeholder after the pre-filter, then GROUP BY, HAVING from
	 * the post-filter, ORDER BY and LIMIT. dimensionMap, measureMap and selectedColumns are
	 * outputs. selectedColumns receives dimension fields then measure fields, matching the SELECT
	 * order.
	 */
	public static String getBucketAggregatedData(final DataStoreQuery aggQueryObj,
			StorageInformation storageInfo,Map<String,Dimension> dimensionMap,
			Map<String,Measure> measureMap, List<String> selectedColumns) throws DataStoreException {
		
		validateNullForCIVisualQuery(aggQueryObj);

		boolean isWhereAdded = false;
		// A query without transformation queries or an aggregation transform fails here with
		// NullPointerException.
		final AggregationTransform transform = aggQueryObj.getTransformationQueries().getAggregationTransform();
		String prefilterQuery = null;
		String postfilterQuery = null;
		String sortQuery = null;
		String groupByQuery = null;
		String groupByColumns = null;
		String aggregateFunctionQuery = null;

		final StringBuilder bucketAggregationQuery = new StringBuilder(SELECT);

		if ((transform.getDimensions() != null) && !transform.getDimensions().isEmpty()) {

			groupByColumns = addColumnInnvolvedInGroupBy(transform.getDimensions(),
					storageInfo,dimensionMap,selectedColumns);
			if ((groupByColumns != null) && !groupByColumns.trim().isEmpty()) {
				bucketAggregationQuery.append(groupByColumns);
				bucketAggregationQuery.append(" ");
			}
		}

		if ((transform.getMeasures() != null) && !transform.getMeasures().isEmpty()) {

			aggregateFunctionQuery = createAgregateFunctionQuery(transform.getMeasures(),storageInfo,measureMap,selectedColumns);

			if ((aggregateFunctionQuery != null) && !aggregateFunctionQuery.trim().isEmpty()) {

				bucketAggregationQuery.append(aggregateFunctionQuery);
				bucketAggregationQuery.append(" ");
			}
		}

		// drop the trailing space and comma
		bucketAggregationQuery.deleteCharAt(bucketAggregationQuery.length() - 1);
		
		// With dimension a and measure sum(x) as s, the text ends in a, sum(x) as s, and a
		// trailing space, and the two deletions leave a, sum(x) as s. With only dimensions, Select
		// a, and a space becomes Select a.
		bucketAggregationQuery.deleteCharAt(bucketAggregationQuery.length() - 1);
		bucketAggregationQuery.append(FROM);
		bucketAggregationQuery.append(getTableName(storageInfo));

		if ((aggQueryObj.getPreFilterQuery() != null) && (aggQueryObj.getPreFilterQuery().getFilterQueries() != null)) {

			prefilterQuery = createPreFilterESQuery(aggQueryObj,storageInfo);
			if ((prefilterQuery != null) && !prefilterQuery.trim().isEmpty()) {
				// The pre-filter is wrapped in parentheses so its OR groups stay apart from the
				// dataset AND appended next.
				bucketAggregationQuery.append(WHERE_CLAUSE);
				isWhereAdded = true;
				bucketAggregationQuery.append("(").append(prefilterQuery).append(")");
				bucketAggregationQuery.append(" ");
			}
		}

		// The dataset test opens WHERE when no pre-filter was written, or joins it with AND
		// otherwise. The ? placeholder therefore follows any filter text and precedes GROUP BY.
		if (StorageInformation.StorageType.DATA == storageInfo.getStorageType()) {
		if (!isWhereAdded) {
			bucketAggregationQuery.append(WHERE_CLAUSE);
		} else {
			bucketAggregationQuery.append(AND);
		}

		bucketAggregationQuery.append(storageInfo.getStorageColumnId("sys_dsid_c57d41f4"));
		bucketAggregationQuery.append(" = ? ");
		}

		if ((transform.getDimensions() != null) && !transform.getDimensions().isEmpty()) {

			groupByQuery = createGroupByQuery(transform.getDimensions(),storageInfo);

			if ((groupByQuery != null) && !groupByQuery.trim().isEmpty()) {

				bucketAggregationQuery.append(groupByQuery);
				bucketAggregationQuery.append(" ");
			}
		}

		if ((aggQueryObj.getPostFilterQuery() != null) && (aggQueryObj.getPostFilterQuery().getFilterQueries() != null)) {

			postfilterQuery = createPostFilterESQuery(aggQueryObj,storageInfo);

			if ((postfilterQuery != null) && !postfilterQuery.trim().isEmpty()) {

				// Post-filter predicates go into HAVING, so they apply to grouped rows. They are
				// built by the same filter code as the pre-filter.
				bucketAggregationQuery.append("having ");
				bucketAggregationQuery.append(postfilterQuery);
				bucketAggregationQuery.append(" ");
			}
		}

		if ((aggQueryObj.getSortQueries() != null) && !aggQueryObj.getSortQueries().isEmpty()) {

			// createSortQuery keeps only sorts on dimensions or measure aliases, so a sort on any
			// other column is left out of the grouped query.
			sortQuery = createSortQuery(aggQueryObj,storageInfo);

			if ((sortQuery != null) && !sortQuery.trim().isEmpty()) {

				bucketAggregationQuery.append(sortQuery);
				bucketAggregationQuery.append(" ");
			}
		}

		// pagination
		if (aggQueryObj.getReductionAlgorithm() != null) {
			// Paging mirrors createSelectQuery: LIMIT offset, limit when the offset is positive,
			// otherwise LIMIT limit.
			bucketAggregationQuery.append(LIMIT);

			if (aggQueryObj.getOffset() > 0) {
				bucketAggregationQuery.append(aggQueryObj.getOffset());
				bucketAggregationQuery.append(", ");
			}

			bucketAggregationQuery.append(aggQueryObj.getReductionAlgorithm().getLimit());

		}

		return bucketAggregationQuery.toString();
	}

	
	/**
	 * Builds the same predicate text as createFilterESQuery but skips the null-query check. It
	 * throws IllegalArgumentException when the pre-filter or its map is null.
	 */
	public static String createPreFilterESQuery(final DataStoreQuery visualQuery,
			StorageInformation storageInformation) {
		final OuterFilterObject outerFilterObject = visualQuery.getPreFilterQuery();
		if ((outerFilterObject != null) && (outerFilterObject.getFilterQueries() != null)) {

			final StringBuilder preFilterQuery = new StringBuilder("");
			prepareInnerFilterQuery(outerFilterObject.getFilterQueries(), preFilterQuery,
					outerFilterObject.getFilterCondition(), visualQuery.getTimeZone(),storageInformation);
			return preFilterQuery.toString();
		} else {
			throw new IllegalArgumentException("Invalid Query object. query Map can't be null.");
		}
	}

	/**
	 * Builds the post-filter predicate text used in HAVING. It throws IllegalArgumentException
	 * when the post-filter or its map is null.
	 */
	public static String createPostFilterESQuery(final DataStoreQuery visualQuery,
			StorageInformation storageInformation) {

		final OuterFilterObject outerFilterObject = visualQuery.getPostFilterQuery();
		if ((outerFilterObject != null) && (outerFilterObject.getFilterQueries() != null)) {

			final StringBuilder postFilterQuery = new StringBuilder("");
			prepareInnerFilterQuery(outerFilterObject.getFilterQueries(), postFilterQuery,
					outerFilterObject.getFilterCondition(), visualQuery.getTimeZone(),storageInformation);
			return postFilterQuery.toString();
		} else {
			throw new IllegalArgumentException("Invalid Query object. query Map can't be null.");
		}
	}

	/**
	 * Builds ORDER BY for aggregated results from the sorts that name a dimension or a measure
	 * alias. Measure aliases are written as given, so they refer to the SELECT alias, while
	 * dimension ids are mapped to storage columns. When the direction is neither ascending nor
	 * descending, no direction word is written, and an empty list gives an empty string.
	 */
	public static String createSortQuery(final DataStoreQuery visualQuery,StorageInformation storageInfo) {

		final List<SortQueryObject> sortList = getSortQueryList(visualQuery);
		final Set<String> measureAliases = getColumnAliasesOfMeasure(visualQuery);

		final StringBuilder sortQuery = new StringBuilder();

		boolean isOrderByAdded = false;
		for (final SortQueryObject sortQueryObject : sortList) {
			if (!isOrderByAdded) {
				sortQuery.append(ORDER_BY);
				isOrderByAdded = true;
			}
			// containing in measure
			if (measureAliases.contains(sortQueryObject.getColumnInfo().getColumnId())) {
				// An exact match against a measure alias keeps the alias text instead of mapping
				// it to a storage column.
				sortQuery.append(sortQueryObject.getColumnInfo().getColumnId());
			} else {
				sortQuery.append(getKeywordFieldName(sortQueryObject.getColumnInfo().getColumnId(),
						sortQueryObject.getColumnInfo().getColumnType(),storageInfo));
			}

			if (sortQueryObject.getDirection() == Constants.SortDirection.ASCENDING) {
				sortQuery.append(ASCENDING);

			} else if (sortQueryObject.getDirection() == Constants.SortDirection.DESCENDING) {
				sortQuery.append(DESCENDING);
			}

			// Each item ends in a comma and the last one is removed after the loop, so two sorts
			// give order by a ASC,b DESC.
			sortQuery.append(",");
		}
		//to remove the last comma
		if(isOrderByAdded) {
			sortQuery.deleteCharAt(sortQuery.length() -1);
		}
		
		return sortQuery.toString();
	}

	/**
	 * Writes ORDER BY for row queries, mapping every sort column to its storage column. An empty
	 * sort list gives an empty string.
	 */
	public static String createSortQueryForNonAggregatedData(final DataStoreQuery visualQuery,StorageInformation storageInfo) {

		final List<SortQueryObject> sortList = visualQuery.getSortQueries();
		
		final StringBuilder sortQuery = new StringBuilder();

		boolean isOrderByAdded = false;
		for (final SortQueryObject sortQueryObject : sortList) {
			if (!isOrderByAdded) {
				sortQuery.append(ORDER_BY);
				isOrderByAdded = true;
			}
				sortQuery.append(getKeywordFieldName(sortQueryObject.getColumnInfo().getColumnId(),
						sortQueryObject.getColumnInfo().getColumnType(),storageInfo));
			

			if (sortQueryObject.getDirection() == Constants.SortDirection.ASCENDING) {
				sortQuery.append(ASCENDING);

			} else if (sortQueryObject.getDirection() == Constants.SortDirection.DESCENDING) {
				sortQuery.append(DESCENDING);
			}

			sortQuery.append(",");
		}
		//to remove the last comma
		if(isOrderByAdded) {
		sortQuery.deleteCharAt(sortQuery.length() -1);
		}
		return sortQuery.toString();
	}
	
	
	/**
	 * Keeps each sort whose column id matches a dimension id or a measure alias, ignoring case, in
	 * the sort list's order. A sort that matches more than one dimension or alias is added once
	 * per match.
	 */
	public static List<SortQueryObject> getSortQueryList(final DataStoreQuery visualQuery) {

		final List<SortQueryObject> sortList = new ArrayList<>();

		for (final SortQueryObject sqo : visualQuery.getSortQueries()) {
			for (final Dimension dimension : visualQuery.getTransformationQueries()
					.getAggregationTransform().getDimensions()) {
				if (dimension.getColumnInfo().getColumnId()
						.equalsIgnoreCase(sqo.getColumnInfo().getColumnId())) {
					sortList.add(sqo);
				}
			}

			for (final Measure measure : visualQuery.getTransformationQueries()
					.getAggregationTransform().getMeasures()) {
				if (measure.getColumnAlias().equalsIgnoreCase(sqo.getColumnInfo().getColumnId())) {
					sortList.add(sqo);
				}
			}
		}

		return sortList;
	}

	/**
	 * Collects measure aliases so createSortQuery can tell alias sorts from column sorts;
	 * duplicate aliases collapse to one entry.
	 */
	public static Set<String> getColumnAliasesOfMeasure(final DataStoreQuery dsq) {
		final Set<String> set = new HashSet<>();
		for (final Measure m : dsq.getTransformationQueries().getAggregationTransform()
				.getMeasures()) {
			set.add(m.getColumnAlias());
		}

		return set;
	}
	/**
	 * Writes group by followed by the mapped dimension columns, comma-separated in the set's
	 * iteration order, so dimensions a and b give group by a,b.
	 */
	public static String createGroupByQuery(final Set<Dimension> dimensions,StorageInformation storageInfo) {
		final StringBuilder dimensionQuery = new StringBuilder(" group by ");
		for (final Dimension dimension : dimensions) {

			dimensionQuery.append(getKeywordFieldName(dimension.getColumnInfo().getColumnId(),
					dimension.getColumnInfo().getColumnType(),storageInfo));
			dimensionQuery.append(",");

		}
		// Removes the trailing comma; callers pass a non-empty set, so a comma is always present
		// here.
		dimensionQuery.deleteCharAt(dimensionQuery.length()-1);
		return dimensionQuery.toString();
	}

	/**
	 * Appends each measure's SELECT item followed by a comma, records its mapped field in
	 * selectedColumns, and stores the measure in measureMap under its alias. The trailing comma is
	 * trimmed later by getBucketAggregatedData. A later measure with the same alias replaces the
	 * earlier one in measureMap.
	 */
	public static String createAgregateFunctionQuery(final Set<Measure> measures,StorageInformation storageInfo,
			Map<String,Measure> measureMap, List<String> selectedColumns) {

		final StringBuilder measureQuery = new StringBuilder();
		for (final Measure measure : measures) {
			String feild = getKeywordFieldName(measure.getColumnInfo().getColumnId(), measure
					.getColumnInfo().getColumnType(),storageInfo);
			selectedColumns.add(feild);
			measureQuery.append(getIgniteAggMeasureBuilder(measure,storageInfo));
			measureQuery.append(",");
			measureMap.put(measure.getColumnAlias(),measure);

		}
		return measureQuery.toString();
	}
	
	/**
	 * Writes each mapped dimension column followed by a comma for the SELECT list. Each column is
	 * recorded in dimensionMap, keyed by its storage column, and in selectedColumns.
	 * createGroupByQuery iterates the same set again, so the SELECT and GROUP BY lists name the
	 * same columns.
	 */
	public static String addColumnInnvolvedInGroupBy(final Set<Dimension> dimensions,StorageInformation storageInfo,
			Map<String,Dimension> dimensionMap,List<String> selectedColumns) {
		final StringBuilder dimensionQuery = new StringBuilder();
		for (final Dimension dimension : dimensions) {

			String field = getKeywordFieldName(dimension.getColumnInfo().getColumnId(), dimension
					.getColumnInfo().getColumnType(),storageInfo);
			dimensionMap.put(field,dimension);
			selectedColumns.add(field);
			dimensionQuery.append(field);
			dimensionQuery.append(",");

		}
		return dimensionQuery.toString();
	}


}
