/*
 * Translates the platform's DataStoreQuery objects into Elasticsearch request builders: bool
 * filter trees, field sorts, nested terms or date-histogram aggregations with metric and
 * missing-value sub-aggregations, composite aggregations for paging, bucket-selector post filters,
 * cardinality counts and ids lookups. Each public entry point validates the query and, for
 * aggregations, first rewrites the caller's pre-filter in place so aggregated documents carry at
 * least one measure field. It then wraps the filter built by createFilterESQuery in a bool query
 * and sets it on the caller's SearchRequestBuilder before adding sorts or aggregations. The class
 * holds no mutable state. Column ids are turned into stored field names through StorageInformation
 * for every builder, and long lists of groups or values are split into nested bool chunks of
 * QUERY_CLAUSE_THREASHOLD clauses.
 */
package com.dorvitra.index.provider.es;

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
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import com.dorvitra.platformsdk.utilities.DateTimeHelper;
import com.dorvitra.platformsdk.utilities.Serialize_JSON;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregator;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.pipeline.BucketSelectorPipelineAggregationBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * An utility class to create queries for ElasticSearch to perform Filter, Sort, Aggregate, Post Filter etc.
 *
 */
public final class ESQueryBuilder {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ESQueryBuilder.class);
	/**
	 * Prefix of the message thrown when BETWEEN or NOTBETWEEN receives fewer than two values; the
	 * criteria name is appended to it.
	 */
	private static final String NOT_SUFFICIENT_PARAMETERS = "Not sufficient parameters for filter ";
	/**
	 * Used both to format day boundaries with SimpleDateFormat in GMT and as the format of the
	 * range query, so the strings sent and the format Elasticsearch parses them with always agree.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String GMT_STRING = "GMT";
	/**
	 * Clause chunk size: filter groups or per-value range clauses beyond this count are spread
	 * over several nested bool queries, each holding about this many clauses.
	 */
	private static final int QUERY_CLAUSE_THREASHOLD = 1000;
	/**
	 * Fixed name under which the composite aggregation is registered, so its buckets and after key
	 * are found in the response under this name.
	 */
	private static final String COMPOSITE_QUERY_ID = "42332043-8225-4d43-8f32-d7a812de492d";
	
	
	/**
	 * Maps the platform's aggregation interval onto a calendar interval of the date histogram; a
	 * null interval or any value not listed falls back to one-second buckets, so the result is
	 * never null.
	 */
	private static DateHistogramInterval getDateIntervalForES(Constants.AggregationInterval aggregationInterval) {
		
		DateHistogramInterval interval = null;
		if(aggregationInterval == null) 
			return DateHistogramInterval.SECOND;
		
		switch(aggregationInterval) {
		case YEAR:
			interval = DateHistogramInterval.YEAR;
			break;
		case QUARTER:
			interval = DateHistogramInterval.QUARTER;
			break;
		case MONTH:
			interval = DateHistogramInterval.MONTH;
			break;
		case WEEK:
			interval = DateHistogramInterval.WEEK;
			break;
		case DAY:
			interval = DateHistogramInterval.DAY;
			break;
		case HOUR_OF_DAY:
			interval = DateHistogramInterval.HOUR;
			break;
		case MINUTE:
			interval = DateHistogramInterval.MINUTE;
			break;
		default:
			interval = DateHistogramInterval.SECOND;
			break;
		}
		return interval;
	}
	
	
	private ESQueryBuilder() {
		/*
		 * There is no need to instantiate the class
		 */
	}

	/**
	 * Creates an opaque query object for Filter from the provided query object and Storage Information.
	 * 
	 * @param query	
	 * 				The user query object to be used for filter
	 * @param storageInfo
	 * 				The storage table(data or metadata) for which the query is required
	 * @return
	 * 				The opaque query object which can be used to perform the Filter in ES
	 */
	public static QueryBuilder createFilterESQuery(DataStoreQuery query, StorageInformation storageInfo) {
		
		// Builds one top-level bool query and lets prepareInnerFilterQuery fill it recursively
		// from the pre-filter's groups, joined by the pre-filter's condition; a null query is
		// rejected before any field is read.
		validateNullForCIVisualQuery(query);
		
		OuterFilterObject filterMapObj = query.getPreFilterQuery();
		// Unlike the callers, which fall back to match_all when the pre-filter is absent, this
		// entry point requires a pre-filter map and fails with IllegalArgumentException.
		if (filterMapObj == null || filterMapObj.getFilterQueries() == null) 
			throw new IllegalArgumentException("Invalid Query object. query Map can't be null.");
		
		BoolQueryBuilder filterQuery = QueryBuilders.boolQuery();

		prepareInnerFilterQuery(filterMapObj.getFilterQueries(), filterQuery, filterMapObj.getFilterCondition(),
				query.getTimeZone(), storageInfo);

		return filterQuery;
	}
	
	
	/**
	 * 
	 * To the outerFilterQuery it returns the constructed inner query objects as per the filter conditions provided
	 * in the query Object 
	 * 
	 * @param queryMap	
	 * 				The Map Object containing queries required to construct inner filter query object
	 * @param outerBoolFilterQuery
	 * 				The outer query object to which the constructed inner filter query object will be added 
	 * @param outerFilterCondition
	 * 				The condition to be applied on the filter queries OR/AND
	 * @param timeZone
	 * 				The system time zone in which the dates/time is to be interpreted 
	 * @param storageInfo
	 * 				The storage table(data or metadata) for which this query object is required
	 * 
	 */
	private static void prepareInnerFilterQuery(Map<String, FilterQueryObject> queryMap, BoolQueryBuilder outerBoolFilterQuery, Constants.FilterCondition outerFilterCondition, String timeZone, StorageInformation storageInfo) {
		
		// Walks one level of filter groups: each enabled group's nested groups are built first
		// into a fresh bool, its column filters are then added to that same bool, and the bool is
		// attached to the parent with the parent's condition. Disabled groups contribute nothing,
		// including their nested groups.
		BoolQueryBuilder boolFilterBuilder = null;
		List<BoolQueryBuilder> queryBuilderList = new ArrayList<BoolQueryBuilder>();
		
		int index = 0;
		// Splitting starts only when this level holds more than 1000 groups; with 1000 or fewer
		// every group is attached directly to the outer bool.
		boolean isDevidingQueries =  queryMap.size() > QUERY_CLAUSE_THREASHOLD; 
		
		for (Map.Entry<String, FilterQueryObject> entry : queryMap.entrySet()) {
			
			// Returns the current chunk bool, creating a new one when the previous chunk was just
			// closed and set to null.
			boolFilterBuilder = getBoolQueryBuilder(boolFilterBuilder);
			
			BoolQueryBuilder inner = QueryBuilders.boolQuery();
			FilterQueryObject query = entry.getValue();
			
			// beginning of get inner query
			if(query.isEnable()){
				// Nested groups are attached to inner before this group's own column filters and
				// use the group's own condition, not the outer one, so a group's children and its
				// filters sit side by side in one bool.
				if(query.getInnerQueries() != null && !query.getInnerQueries().isEmpty())
					prepareInnerFilterQuery(query.getInnerQueries(), inner, query.getFilterCondition(), timeZone, storageInfo);
				
				if(isDevidingQueries) {
					addFilterQueiesToOuterQuery(query, inner, boolFilterBuilder, outerFilterCondition, timeZone, storageInfo);
					
					index++;
					// if reached query clause threshold add the current boolFilterBuilder to list
					if(index != 0 && index%QUERY_CLAUSE_THREASHOLD == 0 ) {
						queryBuilderList.add(boolFilterBuilder);
						boolFilterBuilder = null;
					}
				}else {
					addFilterQueiesToOuterQuery(query, inner, outerBoolFilterQuery, outerFilterCondition, timeZone, storageInfo);
				}
			}
		}
		
		// The final partial chunk is stored before all chunks are attached; each chunk joins the
		// outer bool with the same OR/AND condition its groups were joined with inside it, so the
		// overall logic matches the unsplit form.
		if(isDevidingQueries) {
			if(boolFilterBuilder != null)
				queryBuilderList.add(boolFilterBuilder);
			
			getBoolQueryBuilderForCondition(outerBoolFilterQuery, queryBuilderList, outerFilterCondition);
		}
	}


	/**
	 * Forms dynamic bool query builder for each entry in queryBuilderList for the given parent query builder outerBoolFilter
	 *
	 * @param outerBoolFilter
	 * 				Parent bool query builder
	 * @param queryBuilderList
	 * 				List of query builders to combine with the outerBoolFilter
	 * @param outerFilterCondition
	 * 				AND / OR condition
	 */
	private static void getBoolQueryBuilderForCondition(BoolQueryBuilder outerBoolFilter,
			List<BoolQueryBuilder> queryBuilderList, Constants.FilterCondition outerFilterCondition) {
		
		// A condition other than OR or AND, including null, attaches none of the chunks, leaving
		// their groups out of the query.
		if(outerFilterCondition == Constants.FilterCondition.OR) {
			for (BoolQueryBuilder queryBuilder : queryBuilderList) {
				outerBoolFilter.should(queryBuilder);
			}
		} else if(outerFilterCondition == Constants.FilterCondition.AND) {
			for (BoolQueryBuilder queryBuilder : queryBuilderList) {
				outerBoolFilter.must(queryBuilder);
			}
		}
	}


	/**
	 * 
	 * Adds filter queries to the given outer query object and inner query object as per the provided filter condition
	 * 
	 * @param query
	 * 				The user query object for which the filter query object needs to be added in the provided outer query object
	 * @param innerBoolFilter
	 * 				The Inner query object to which the filter queries needs to be added
	 * @param outerBoolFilter
	 * 				The outer query object in which the inner filter queries has to be appended
	 * @param outerFilterCondition
	 * 				The Filter condition to be applied on the Inner Filter Query
	 * @param timeZone
	 * 				The system time zone in which the dates/time is to be interpreted
	 * @param storageInfo
	 * 				The storage table(data or metadata) for which this query object is required
	 */
	private static void addFilterQueiesToOuterQuery(FilterQueryObject query, BoolQueryBuilder innerBoolFilter,
			BoolQueryBuilder outerBoolFilter, Constants.FilterCondition outerFilterCondition, String timeZone, StorageInformation storageInfo) {

		// Each enabled filter with a criteria becomes a clause of innerBoolFilter, which may
		// already hold the group's nested groups; the group's condition picks should or must, and
		// the outer condition then decides how the whole inner bool joins its parent.
		List<FilterQuery> columnQueryList = query.getQueries();

		for (FilterQuery filterQuery : columnQueryList) {
			// Filters without a criteria, switched off, or whose criteria has no query here are
			// skipped; if all are skipped and there are no nested groups, the inner bool is still
			// attached with no clauses, and an empty bool query matches every document.
			if(filterQuery.getCriteria() != null && filterQuery.isEnable()){
				ColumnInfo columnInfo = filterQuery.getColumnInfo();
				
				SystemDataType dataType = columnInfo.getColumnType();

				QueryBuilder filterBuilder = getESFilterForCriteria(columnInfo.getColumnId(), filterQuery, dataType, timeZone, storageInfo);
				if(filterBuilder == null)
					continue;
				// A group condition other than OR or AND adds none of its filters, though the
				// inner bool is still attached below.
				if(query.getFilterCondition() == Constants.FilterCondition.OR)
					innerBoolFilter.should(filterBuilder);
				else if(query.getFilterCondition() == Constants.FilterCondition.AND)
					innerBoolFilter.must(filterBuilder);
			}

		}

		// add inner filter to outer
		if(outerFilterCondition == Constants.FilterCondition.OR)
			outerBoolFilter.should(innerBoolFilter);
		else 
			if(outerFilterCondition == Constants.FilterCondition.AND)
				outerBoolFilter.must(innerBoolFilter);
	}


	/**
	 * validate for null values of agg query object
	 *
	 * @param visualQuery
	 * 			The user query object to be validated
	 */
	private static void validateNullForCIVisualQuery(DataStoreQuery visualQuery) {
		// Called by every public builder except createCardinalityOnlyESQuery and getIdsQuery; it
		// checks only the query reference, not its filters or transformations.
		if(visualQuery == null){
			throw new IllegalArgumentException("query can not be null.");
		}
	}

	/**
	 * Creates Sort Query using the provided query object and the storage information, then appends it to the provided search request
	 * 
	 * @param query	
	 * 				The user query object to be used for sort
	 * @param limit
	 * 				The top Limit for sort result
	 * @param searchRequest
	 * 				The search request to which the sort query has to be appended
	 * @param storageInfo
	 * 				The storage table(data or metadata) for which the query is required
	 * @return
	 * 				The search request object with the sort included in it
	 */
	public static SearchRequestBuilder createSortESQueryRequestObject(DataStoreQuery query, int limit, SearchRequestBuilder searchRequest, StorageInformation storageInfo) {

		// Sets the filter, page size and exact hit counting on the request, then adds one field
		// sort per sort query in list order, so earlier sort queries take priority as sort keys.
		validateNullForCIVisualQuery(query);

		QueryBuilder queryBuilder = null;

		// The filter sits in filter context under a match_all must, so it restricts hits without
		// affecting scoring; without a pre-filter map every document is matched.
		if(query.getPreFilterQuery() != null && query.getPreFilterQuery().getFilterQueries() != null)
			queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery())
			.filter(createFilterESQuery(query, storageInfo));
		else
			queryBuilder = QueryBuilders.matchAllQuery();


		// setTrackTotalHits(true) asks for an exact total hit count even though at most limit hits
		// are returned.
		searchRequest = searchRequest.setQuery(queryBuilder).setSize(limit).setTrackTotalHits(true);


		if (query.getSortQueries() != null) {

			FieldSortBuilder builder = null;

			for (SortQueryObject querySort : query.getSortQueries()) {

				ColumnInfo columnInfo = querySort.getColumnInfo();

				SystemDataType dataType = columnInfo.getColumnType();

				// String-like columns sort on their keyword sub-field when the storage maps one,
				// so the sort runs on the whole stored value.
				String columnID =  getKeywordFieldName(columnInfo.getColumnId(),dataType,storageInfo);
				//Missing field sort by default "_last"
				String missingDirection = "_last";
				
				//querySort contains missing field direction object then choose "_first"
				if(null != querySort.getMissingFieldDirection() 
						&& querySort.getMissingFieldDirection() == Constants.MissingFieldSortDirection.FIRST) {
					missingDirection = "_first"; 
				}
				
				// Any direction other than ASCENDING, including null, sorts descending; documents
				// lacking the field go last unless the sort query asks for FIRST.
				if (querySort.getDirection() == Constants.SortDirection.ASCENDING){
					builder = SortBuilders.fieldSort(columnID).order(SortOrder.ASC);
					builder = builder.missing(missingDirection);
				}else{
					builder = SortBuilders.fieldSort(columnID).order(SortOrder.DESC);
					builder = builder.missing(missingDirection);
				}
				searchRequest.addSort(builder);
			}
		}
		return searchRequest;
	}

	/**
	 * Creates Aggregate Query using the provided query object, precision Threshold for cardinality query using
	 * HyperLogLog++ algorithm and the storage information, then appends it to the provided search request
	 * 
	 * @param query	
	 * 				The user query object to be used for the aggregation
	 * @param expectedResultSize
	 * 				The expected size of result
	 * @param precisionThreshold
	 * 				The precision Threshold to be applied on cardinality
	 * @param searchRequest
	 * 				The search request to which the aggregation query has to be appended
	 * @param storageInfo
	 * 				The storage table(data or metadata) for which the query is required
	 * @return
	 * 				The search request object with the aggregation included in it
	 */
	public static SearchRequestBuilder createFilteredGroupESAggregationQuery(DataStoreQuery query, int expectedResultSize, long precisionThreshold, SearchRequestBuilder searchRequest, StorageInformation storageInfo) {

		// Builds a size-0 request whose result lies only in aggregations: grouped terms or
		// date-histogram trees when dimensions exist, flat metric aggregations when only measures
		// exist, and none otherwise.
		validateNullForCIVisualQuery(query);

		QueryBuilder queryBuilder = null;
		
		// transform query object for avoiding missing fields in Aggregations
		updateFilterQueryToAvoidMissingFields(query);
		
		// The pre-filter is read here only after updateFilterQueryToAvoidMissingFields has
		// rewritten it in the caller's query object, so the measure field-exists group is part of
		// the filter; doing the rewrite after this line would leave it out.
		if(query.getPreFilterQuery() != null && query.getPreFilterQuery().getFilterQueries() != null)
			queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery())
			.filter(createFilterESQuery(query,storageInfo));
		else
			queryBuilder = QueryBuilders.matchAllQuery();


		// Size 0 returns no hits, only the aggregation results and the exact total count.
		searchRequest = searchRequest.setQuery(queryBuilder).setSize(0).setTrackTotalHits(true);

		if(query.getTransformationQueries() == null)
			return searchRequest;

		Constants.TransformationType transformation = query.getTransformationQueries().getTransformationType();

		AggregationTransform aggTransformQuery = query.getTransformationQueries().getAggregationTransform();

		// Any transformation other than AGGREGATE, or a missing aggregation transform, leaves the
		// request as a plain filtered count.
		if(!(transformation == Constants.TransformationType.AGGREGATE && aggTransformQuery != null) )
			return searchRequest;




		// Dimensions take precedence: with at least one dimension, measures are nested under the
		// dimension buckets; the measure-only path runs only when the dimension set is null or
		// empty.
		if(aggTransformQuery.getDimensions()!= null && !aggTransformQuery.getDimensions().isEmpty()) // query has group by Dimension so perform aggregation with AggregationBuilders on it
			createSearchRequestForAggregation(searchRequest, aggTransformQuery, query, expectedResultSize, precisionThreshold, storageInfo);
		else if(aggTransformQuery.getMeasures()!= null && !aggTransformQuery.getMeasures().isEmpty())  // group by dimension is not there so no need to use run aggregation on it, it can be run directly on the index 
		{
			createSearchRequestForMeasureOnlyAggregation(searchRequest, aggTransformQuery, expectedResultSize, precisionThreshold, storageInfo);
			
			// In the measure-only path there is no bucket to attach a bucket selector to, so a
			// post filter is only logged and not applied.
			if(query.getPostFilterQuery() != null && query.getPostFilterQuery().getFilterQueries() != null)
				LOGGER.warn("Unable to apply Post Filter Query in Measure Only Aggregation : '{}'", Serialize_JSON.getJSONStringForLogging(aggTransformQuery));
		}
		// if no dimension or measure fields are selected for aggregation, the plain filter / match_all request is returned
		return searchRequest;
	}


	/**
	 * Creates Aggregate Composite Pagination Query using the provided query object, precision Threshold for cardinality query using
	 * HyperLogLog++ algorithm and the storage information, then appends it to the provided search request
	 *  
	 * @param userQuery
	 * 				The user query object to be used for the aggregation
	 * @param expectedResultSize
	 * 				The expected size of result
	 * @param precisionThreshold
	 * 				The precision Threshold to be applied on cardinality
	 * @param searchRequest
	 * 				The search request to which the aggregation query has to be appended
	 * @param storageInfo
	 * 				The storage table(data or metadata) for which the query is required
	 * @param afterKey
	 * 				The after key for pagination, may be null
	 * @return
	 * 				The search request object with the aggregation included in it
	 * @throws DataStoreException 
	 * 				If the dimensions list of the aggregation is empty or null
	 */
	public static SearchRequestBuilder createFilteredGroupESCompositeAggregationQuery(DataStoreQuery userQuery,
			int expectedResultSize, long precisionThreshold, SearchRequestBuilder searchRequest,
			StorageInformation storageInfo, Map<String, Object> afterKey) throws DataStoreException {

		// Same setup as createFilteredGroupESAggregationQuery, but the dimensions become one
		// composite aggregation that can be paged with afterKey, and a query without dimensions is
		// an error rather than a measure-only request.
		validateNullForCIVisualQuery(userQuery);

		QueryBuilder queryBuilder = null;
		
		// transform query object for avoiding missing fields in Aggregations
		updateFilterQueryToAvoidMissingFields(userQuery);

		if (userQuery.getPreFilterQuery() != null && userQuery.getPreFilterQuery().getFilterQueries() != null) {
			queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery())
					.filter(createFilterESQuery(userQuery, storageInfo));
		} else {
			queryBuilder = QueryBuilders.matchAllQuery();
		}

		// Returned unchanged from here when there is no aggregation transform, so callers get a
		// filtered count with no aggregation.
		searchRequest = searchRequest.setQuery(queryBuilder).setSize(0).setTrackTotalHits(true);

		if (userQuery.getTransformationQueries() == null) {
			return searchRequest;
		}

		Constants.TransformationType transformation = userQuery.getTransformationQueries().getTransformationType();

		AggregationTransform aggTransformQuery = userQuery.getTransformationQueries().getAggregationTransform();

		if (!(transformation == Constants.TransformationType.AGGREGATE && aggTransformQuery != null)) {
			return searchRequest;
		}

		// Measures alone cannot be aggregated on this path; the exception is thrown after the
		// query and size were already set on searchRequest.
		if (aggTransformQuery.getDimensions() != null && !aggTransformQuery.getDimensions().isEmpty()) {
			createSearchRequestForCompositeAggregation(searchRequest, aggTransformQuery, userQuery, expectedResultSize,
					precisionThreshold, storageInfo, afterKey);
		} else {
			// group by dimension is not there
			throw new DataStoreException("Dimensions list is either empty or null.");
		}
		return searchRequest;
	}

	
	/**
	 * Updates the filter condition of the query object so that the aggregated results only include documents
	 * in which the measure fields exist
	 * 	 
	 * @param visualQuery
	 *            The user query object whose filter is to be updated
	 */
	private static void updateFilterQueryToAvoidMissingFields(DataStoreQuery visualQuery) {
		
		// Rewrites the pre-filter only for AGGREGATE transformations with dimensions; measure-only
		// and non-aggregate queries keep the caller's filter. Each qualifying call mutates the
		// query passed in.
		if(visualQuery.getTransformationQueries() == null) {
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Not updating filter query as transformation query not found for query {}", Serialize_JSON.getJSONStringForLogging(visualQuery));
			return;
		}

		Constants.TransformationType transformation = visualQuery.getTransformationQueries().getTransformationType();
		AggregationTransform aggTransformQuery = visualQuery.getTransformationQueries().getAggregationTransform();

		if(!(transformation == Constants.TransformationType.AGGREGATE && aggTransformQuery != null) ) {
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Not updating filter query as aggregation query not found for query {}", Serialize_JSON.getJSONStringForLogging(visualQuery));
			return;
		}
		
		// Only grouped aggregations get the extra filter, so documents lacking every measure field
		// do not create dimension buckets.
		if(aggTransformQuery.getDimensions()!= null && !aggTransformQuery.getDimensions().isEmpty()) {
			/*
			 * Update the pre-Filter query of the query object
			 */
			transformQueryObjectForMissingDSFilter(visualQuery, aggTransformQuery.getMeasures());
		}
		
		
		
	}

	
	
	/**
	 * Adds field-exists filters for the provided measures to the pre-filter of the query object 
	 * 
	 * @param query
	 * 				The user query object for which the filter object is to be modified
	 * @param measureSet
	 * 				The set of measures for which the filter needs to be applied  
	 */
	private static void transformQueryObjectForMissingDSFilter(DataStoreQuery query, Set<Measure> measureSet) {
		// Adds one group named #Missing1 whose exists filters are OR'ed, so a document passes if
		// at least one measure column exists; with no measures nothing is changed.
		if(measureSet == null || measureSet.isEmpty()) {
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("transformQueryObjectForMissingDSFilter as measures not found for query {}", Serialize_JSON.getJSONStringForLogging(query));
			return;
		}
		 
		 
		try{
			 // pre Filter query transformation to add the field-exists filters
			 OuterFilterObject preFilterQuery = query.getPreFilterQuery();
			 // With no pre-filter a new OuterFilterObject is created and later set on the query,
			 // which turns the callers' match_all fallback into a filtered query.
			 if(preFilterQuery == null)
				 preFilterQuery = new OuterFilterObject();
			 
			 // When the existing pre-filter is OR-joined, adding #Missing1 beside its groups would
			 // only OR it in; instead the old groups become the inner queries of a #Missing2 group
			 // with an empty filter list and OR condition, and #Missing1 is added next to it in a
			 // fresh OuterFilterObject.
			 if(preFilterQuery.getFilterCondition() == Constants.FilterCondition.OR) {
				 // wrap the existing OR'ed queries in a new outer filter object so that the field-exists filters can be added next to them
				 Map<String, FilterQueryObject> queryMap = preFilterQuery.getFilterQueries();
				 preFilterQuery = new OuterFilterObject();
				 FilterQueryObject queryObj =  new FilterQueryObject("#Missing2", Constants.FilterCondition.OR);
				 List<FilterQuery> filterList = new ArrayList<>(1);
				 queryObj.setQueries(filterList);
				 queryObj.setInnerQueries(queryMap);
				 preFilterQuery.addFilterQuery(queryObj);
			 }
				 
			 FilterQueryObject queryObj =  new FilterQueryObject("#Missing1", Constants.FilterCondition.OR);
			 List<FilterQuery> filterList = new ArrayList<>(measureSet.size());
			 Set<String> alreadyAddedMeasure = new HashSet<>(measureSet.size());
			 
			 for(Measure measure : measureSet) {
				 ColumnInfo colInfo = measure.getColumnInfo();
				 
				 // Measures sharing a column id produce one filter, e.g. SUM and AVG on the same
				 // column yield a single exists filter.
				 if(alreadyAddedMeasure.contains(colInfo.getColumnId()))
					 continue;
				 
				// For each measure add a field-exists filter
				 FilterQuery missingFilterQuery =new FilterQuery(Constants.FilterCriteria.ISFIELDEXIST, colInfo);
				 // Marked case-insensitive so getESFilterForCriteria resolves the field through
				 // changeToMappedColumnId, without the keyword suffix.
				 missingFilterQuery.setCaseSensitive(false);
				 filterList.add(missingFilterQuery);
				 alreadyAddedMeasure.add(colInfo.getColumnId());
			 }
			 queryObj.setQueries(filterList);
			 preFilterQuery.addFilterQuery(queryObj);
			 
			 // For a non-OR pre-filter that already existed, the group was added to that same
			 // object above, so the query already holds it; any exception is logged and the query
			 // keeps whatever was applied before the failure.
			 query.setPreFilterQuery(preFilterQuery);
		 } catch (Exception ex) {
			 LOGGER.error("Error occured in transforming filter object, Exception: ", ex);
		 }
		  
	}

	/**
	 * Method to form aggregation composite query using the user provided agg transform query object, precision 
	 * Threshold for cardinality query using HyperLogLog++ algorithm, storage information and composite key AfterKey.
	 * 
	 * @param searchRequestBuilder
	 * 			The search request to which composite aggragation query will be added
	 * @param aggTransformQuery
	 * 			The transformation query object to group the data
	 * @param visualQuery
	 * 			The user query
	 * @param expectedResultSize
	 * 			The size of expected result
	 * @param precisionThreshold
	 * 			The precision Threshold to be used for cardinality query
	 * @param storageInfo
	 *            The storage table(data or metadata) for which the query is required
	 * @param afterKey
	 * 			The after key for pagination
	 */
	private static void createSearchRequestForCompositeAggregation(SearchRequestBuilder searchRequestBuilder,
			AggregationTransform aggTransformQuery, DataStoreQuery visualQuery, int expectedResultSize,
			long precisionThreshold, StorageInformation storageInfo, Map<String, Object> afterKey) {
		
		// Composite sources are emitted in the order of dimensionSet, which also fixes the order
		// of bucket keys and of paging; dimensions named by sort queries are moved to the front in
		// sort order.
		Set<Dimension> dimensionSet = new LinkedHashSet<>(aggTransformQuery.getDimensions().size());
		Map<String, Constants.SortDirection> sortDirectionMap = new HashMap<>();
		
		// Sort the Query objects for Sort and maintain in-memory Map for sort direction
		if(visualQuery.getSortQueries() != null) {
			Iterator<Dimension> dimIt;
			Dimension dimensionQuery;
			Set<Dimension> unsortedDimensions = new LinkedHashSet<>(aggTransformQuery.getDimensions());
			
			// Example: dimensions [A, B, C] and sort queries [C DESC, A ASC] give dimensionSet [C,
			// A, B] and sortDirectionMap {C: DESCENDING, A: ASCENDING}. Matching compares the sort column id
			// with the dimension alias ignoring case, and each dimension is taken at most once
			// because it is removed from unsortedDimensions.
			for(SortQueryObject sortQry : visualQuery.getSortQueries()) {
				dimIt = unsortedDimensions.iterator();	
				while(dimIt.hasNext()) {
					dimensionQuery = dimIt.next();
					
					if(sortQry.getColumnInfo().getColumnId().equalsIgnoreCase(dimensionQuery.getColumnAlias())) {
						dimensionSet.add(dimensionQuery);
						sortDirectionMap.put(dimensionQuery.getColumnAlias(), sortQry.getDirection());
						dimIt.remove();
						break;
					}
				}
			}
			// Dimensions not named by any sort follow the sorted ones in their original order.
			dimensionSet.addAll(unsortedDimensions);
		}else {
			// Without sort queries the caller's dimension set is used as it is, so its iteration
			// order decides the source order.
			dimensionSet = aggTransformQuery.getDimensions();
		}
		
		List<CompositeValuesSourceBuilder<?>>  compositeSources = new ArrayList<>();
		
		Iterator<Dimension> it = dimensionSet.iterator();
		while (it.hasNext()) {

			Dimension dimensionQuery = it.next();
			ColumnInfo columnInfo = dimensionQuery.getColumnInfo();

			SystemDataType dataType = columnInfo.getColumnType();

			String columnAlias = dimensionQuery.getColumnAlias();

			// Date-like dimensions with an interval become date-histogram sources; DATE buckets in
			// GMT while DATETIME and TIME use the query's time zone, which ZoneId.of must be able
			// to parse. The sort map is not applied to these sources.
			if ((dataType == SystemDataType.DATE || dataType == SystemDataType.DATETIME || dataType == SystemDataType.TIME)
					&& dimensionQuery.getAggregationInterval() != null) {
				
				DateHistogramValuesSourceBuilder svb = new DateHistogramValuesSourceBuilder(columnAlias)
						.field(getKeywordFieldName(columnInfo.getColumnId(), dataType, storageInfo));
				
				svb.dateHistogramInterval(getDateIntervalForES(dimensionQuery.getAggregationInterval()));
				if(svb.dateHistogramInterval() != null) {
					if (dataType == SystemDataType.DATE)
						svb.timeZone(ZoneId.of(GMT_STRING));
					else
						svb.timeZone(ZoneId.of(visualQuery.getTimeZone()));
				}
				compositeSources.add(svb);
			} else {
				
				// All other dimensions, and date-like ones without an interval, become terms
				// sources on the keyword-aware field; they stay ascending unless the map holds
				// DESCENDING for the alias, and documents without a value land in a bucket with a
				// null key.
				TermsValuesSourceBuilder svb = new TermsValuesSourceBuilder(columnAlias)
						.field(getKeywordFieldName(columnInfo.getColumnId(), dataType, storageInfo));
				
				// documents without a value go into their own bucket
				svb.missingBucket(true);
				
				if(Constants.SortDirection.DESCENDING == sortDirectionMap.get(dimensionQuery.getColumnAlias())) 
					svb.order(SortOrder.DESC);
				
				compositeSources.add(svb);
			}

		}

		// expectedResultSize is the number of composite buckets per page.
		CompositeAggregationBuilder aggBuilder = new CompositeAggregationBuilder(COMPOSITE_QUERY_ID, compositeSources);
		
		aggBuilder.size(expectedResultSize);
		// Passing the after key of the previous response continues from that point; a null
		// afterKey starts from the first bucket.
		if(null != afterKey)
			aggBuilder.aggregateAfter(afterKey);

		// Measures become sub-aggregations of each composite bucket; with no measures the buckets
		// carry only document counts.
		if (aggTransformQuery.getMeasures() != null && !aggTransformQuery.getMeasures().isEmpty()) {
			addSubAggregationForMeasureCompositeAggregation(aggTransformQuery, visualQuery, expectedResultSize, precisionThreshold, aggBuilder, storageInfo);
		}
		searchRequestBuilder.addAggregation(aggBuilder);

	}
	
	
	/**
	 * Creates Aggregate Query using the provided query object, precision Threshold for cardinality query using
	 * HyperLogLog++ algorithm and the storage information, then appends it to the provided search request
	 * 
	 * @param searchRequest
	 * 			The search request to which the aggregation query has to be appended
	 * @param aggTransformQuery
	 * 			The query object to be used for aggregation
	 * @param query	
	 * 				The user query object
	 * @param expectedResultSize
	 * 				The expected size of result
	 * @param precisionThreshold
	 * 				The precision Threshold to be applied on cardinality
	 * @param storageInfo
	 * 				The storage table(data or metadata) for which the query is required
	 */
	private static void createSearchRequestForAggregation(SearchRequestBuilder searchRequest, AggregationTransform aggTransformQuery, DataStoreQuery query, int expectedResultSize, long precisionThreshold, StorageInformation storageInfo) {

		// Builds two parallel chains, one of value buckets and one of missing buckets named
		// missing_<alias>, one level per dimension. For dimensions A then B the request holds A
		// and missing_A at top level, each with B and missing_B as children; the same B and
		// missing_B builder objects are shared by both parents, so anything later added to them
		// appears under both.
		AggregationBuilder aggBuilderOrig = null;
		AggregationBuilder aggBuilderLast = null;

		AggregationBuilder missingAggBuilderOrig = null;
		AggregationBuilder missingAggBuilderLast = null;

		List<SortQueryObject> sortQueryList = null;

		// Only TRANSFORMATION scope sorts are applied level by level; sortQueryList is a working
		// copy from which dimension sorts are removed as they are used, leaving the remaining
		// sorts for the deepest level.
		if(query.getSortScope() == Constants.SortScope.TRANSFORMATION) {
			if(query.getSortQueries() != null){
				sortQueryList = new ArrayList<SortQueryObject>();
				sortQueryList.addAll(query.getSortQueries());
			}
		}

		Iterator<Dimension> it = aggTransformQuery.getDimensions().iterator();

		while(it.hasNext()) {

			Dimension dimensionQuery = it.next();
			ColumnInfo columnInfo = dimensionQuery.getColumnInfo();

			SystemDataType dataType = columnInfo.getColumnType();

			String columnAlias = dimensionQuery.getColumnAlias();

			// limit of the reduction algorithm, else the expected result size
			int limit = getAggregationTopLimit(dimensionQuery, expectedResultSize);

			// The first dimension becomes the root of both chains; aggBuilderOrig and
			// missingAggBuilderOrig are kept because only the roots are added to the request at
			// the end.
			if(aggBuilderLast == null){
				aggBuilderOrig = getAggregationBuilder(columnInfo, dimensionQuery, limit, storageInfo, query.getTimeZone());
				aggBuilderLast = aggBuilderOrig; 

				// The missing aggregation gathers the documents that have no value for the
				// dimension field, which the terms or date-histogram aggregation leaves out.
				missingAggBuilderOrig = AggregationBuilders.missing("missing_"+columnAlias).field(getKeywordFieldName(columnInfo.getColumnId(),dataType,storageInfo)); 
				missingAggBuilderLast = missingAggBuilderOrig;

				addTrasformationSortESQuery(query, aggBuilderLast, sortQueryList, columnAlias);

			}else{

				AggregationBuilder aggBuilder = getAggregationBuilder(columnInfo, dimensionQuery, limit, storageInfo, query.getTimeZone()); 
				AggregationBuilder missingAggBuilder = AggregationBuilders.missing("missing_"+columnAlias).field(getKeywordFieldName(columnInfo.getColumnId(),dataType,storageInfo));

				// The new level is attached under both the previous value bucket and the previous
				// missing bucket, then becomes the current level of both chains.
				aggBuilderLast.subAggregation(aggBuilder);
				aggBuilderLast.subAggregation(missingAggBuilder);

				missingAggBuilderLast.subAggregation(aggBuilder);
				missingAggBuilderLast.subAggregation(missingAggBuilder);

				aggBuilderLast = aggBuilder;
				missingAggBuilderLast = missingAggBuilder;

				addTrasformationSortESQuery(query, aggBuilderLast, sortQueryList, columnAlias);
			}
		}
		// Maps each measure's column alias to its storage column alias, the name its metric
		// aggregation is registered under; createTrasformationSortESQuery uses it to turn a sort
		// column into a bucket path.
		Map<String, String> columnIdAndStorageColumnAliasMap = new HashMap<>();
		if(aggTransformQuery.getMeasures()!= null && !aggTransformQuery.getMeasures().isEmpty()) {
			Measure[] measuresObj = aggTransformQuery.getMeasures().toArray(new Measure[aggTransformQuery.getMeasures().size()]);
			
			for(Measure measure : measuresObj){
				columnIdAndStorageColumnAliasMap.put(measure.getColumnAlias(), measure.getStorageColumnAlias());
			}
			
			boolean isToAddMeasure = true;
			// When a single dimension and a single measure use the same column id, no measure
			// sub-aggregations and no COMPLETE scope sort are added; the dimension buckets alone
			// are returned.
			if(aggTransformQuery.getDimensions().size() == 1 && aggTransformQuery.getMeasures().size() == 1){
				Dimension dimensionQuery = aggTransformQuery.getDimensions().iterator().next();
				Measure measure = aggTransformQuery.getMeasures().iterator().next();
				if(dimensionQuery.getColumnInfo().getColumnId().equals(measure.getColumnInfo().getColumnId())){
					isToAddMeasure = false;
				}
			}
			if(isToAddMeasure){
				// Measures are attached only to the deepest level of each chain, so metrics are
				// computed per combination of all dimension values.
				addSubAggregationForMeasure(aggTransformQuery, query, expectedResultSize, precisionThreshold, aggBuilderLast, missingAggBuilderLast, storageInfo);
				
				// COMPLETE scope sorts order the deepest buckets by the values of the measures
				// they name.
				if(query.getSortScope() == Constants.SortScope.COMPLETE && query.getSortQueries() != null)
					addCompleteAggregationSortESQuery(aggTransformQuery, aggBuilderLast,  query.getSortQueries());
			}
		}

		// Sorts still in the working copy after the dimension pass are applied to the deepest
		// level as metric orders, using the alias map to find each metric's name.
		if(sortQueryList != null && !sortQueryList.isEmpty())
			createTrasformationSortESQuery(sortQueryList, aggBuilderLast, columnIdAndStorageColumnAliasMap);

		// Only the two roots are added; every deeper level is reached through them.
		searchRequest.addAggregation(aggBuilderOrig);
		searchRequest.addAggregation(missingAggBuilderOrig);
	}
	
	/**
	 * Adds sub aggregation to the agg query builder for the measure / metrics
	 * 
	 * @param aggTransformQuery
	 * 			The query object used for aggregation
	 * @param query
	 * 			The User query object
	 * @param expectedResultSize
	 * 			The expected size of result
	 * @param precisionThreshold
	 * 			The precision Threshold to be used for cardinality
	 * @param aggBuilderLast
	 * 			The aggregation query builder to which the sub-aggregation has to be appended
	 * @param storageInfo
	 * 			The storage table(data or metadata) for which the query is required
	 */
	private static void addSubAggregationForMeasureCompositeAggregation(AggregationTransform aggTransformQuery, DataStoreQuery query, int expectedResultSize, long precisionThreshold, AggregationBuilder aggBuilderLast,
			StorageInformation storageInfo) {
		// Composite counterpart of addSubAggregationForMeasure: there is no missing-bucket chain,
		// because the terms sources already place documents without a value in their own bucket.
		List<String> appliedPostFilterOn = new ArrayList<>();
		Map<String, String> appliedPostFilterOnColumnAliasAndStorageColumnAliasMap = new HashMap<>();
		Iterator<Measure> measureIt = aggTransformQuery.getMeasures().iterator();

		while(measureIt.hasNext()) {
			Measure measure = measureIt.next();
			aggBuilderLast.subAggregation(getESAggMeasureBuilder(measure, expectedResultSize, precisionThreshold, storageInfo));
			
			appliedPostFilterOn.add(measure.getColumnAlias());
			appliedPostFilterOnColumnAliasAndStorageColumnAliasMap.put(measure.getColumnAlias(), measure.getStorageColumnAlias());

			// SUM, COUNT and UNIQUECOUNT also get a missing_<storage alias> sub-aggregation
			// counting bucket documents that lack the measure field; other types get none.
			switch(measure.getAggregationType()) {
			case SUM:
			case COUNT :
			case UNIQUECOUNT :
				aggBuilderLast.subAggregation(getMissingESAggMeasureBuilder(measure, storageInfo));
				break;
			default:
				break;
			}

		}
		// Post filters become bucket selectors under each composite bucket, and only the measure
		// column aliases collected above may be used as filter columns.
		if(query.getPostFilterQuery() != null && query.getPostFilterQuery().getFilterQueries() != null && !appliedPostFilterOn.isEmpty()) {
			createPostFilterESQuery(query.getPostFilterQuery(), aggBuilderLast, appliedPostFilterOn, appliedPostFilterOnColumnAliasAndStorageColumnAliasMap);
		}	
	}
	
	/**
	 * Adds sub aggregation to the agg query builder for the measure / metrics
	 * 	
	 * @param aggTransformQuery
	 * 			The query object used for aggregation
	 * @param query
	 * 			The User query object
	 * @param expectedResultSize
	 * 			The expected size of result
	 * @param precisionThreshold
	 * 			The precision Threshold to be used for cardinality
	 * @param aggBuilderLast
	 * 			The aggregation query builder to which the sub-aggregation has to be appended
	 * @param missingAggBuilderLast
	 * 			The aggregation query builder for missing/null values to which the sub-aggregation has to be appended
	 * @param storageInfo
	 * 			The storage table(data or metadata) for which the query is required
	 */
	private static void addSubAggregationForMeasure(AggregationTransform aggTransformQuery, DataStoreQuery query, int expectedResultSize, long precisionThreshold, AggregationBuilder aggBuilderLast, AggregationBuilder missingAggBuilderLast,
			StorageInformation storageInfo) {
		// Each measure is added under both the deepest value bucket and the deepest missing
		// bucket, with a fresh builder instance for each parent.
		List<String> appliedPostFilterOn = new ArrayList<>();
		Map<String, String> appliedPostFilterOnColumnAliasAndStorageColumnAliasMap = new HashMap<>();
		Iterator<Measure> measureIt = aggTransformQuery.getMeasures().iterator();

		while(measureIt.hasNext()) {
			Measure measure = measureIt.next();

			aggBuilderLast.subAggregation(getESAggMeasureBuilder(measure, expectedResultSize, precisionThreshold, storageInfo));
			missingAggBuilderLast.subAggregation(getESAggMeasureBuilder(measure, expectedResultSize, precisionThreshold, storageInfo));
			
			appliedPostFilterOn.add(measure.getColumnAlias());
			appliedPostFilterOnColumnAliasAndStorageColumnAliasMap.put(measure.getColumnAlias(), measure.getStorageColumnAlias());

			switch(measure.getAggregationType()) {
			case SUM:
			case COUNT :
			case UNIQUECOUNT :
				aggBuilderLast.subAggregation(getMissingESAggMeasureBuilder(measure, storageInfo));
				missingAggBuilderLast.subAggregation(getMissingESAggMeasureBuilder(measure, storageInfo));
				break;
			default:
				break;
			}

		}
		// Bucket selectors are attached only to aggBuilderLast; the deepest missing bucket gets
		// none and keeps all its buckets.
		if(query.getPostFilterQuery() != null && query.getPostFilterQuery().getFilterQueries() != null && !appliedPostFilterOn.isEmpty()) {
			createPostFilterESQuery(query.getPostFilterQuery(), aggBuilderLast, appliedPostFilterOn, appliedPostFilterOnColumnAliasAndStorageColumnAliasMap);
		}
	}

	/**
	 * Adds sorting to the aggregator query builder by applying the sorting objects to the list  of dimension or measures
	 * for transformation sort scope
	 * 
	 * @param query
	 * 			The User Query Object
	 * @param aggBuilderLast
	 * 			The aggregation query builder to which the sub-aggregation has to be appended
	 * @param sortQueryList
	 * 			The list of sort objects
	 * @param columnAlias
	 * 			The column Aliases for which the sort objects needs to be considered before adding it to the aggregator query builder
	 */
	private static void addTrasformationSortESQuery(DataStoreQuery query, AggregationBuilder aggBuilderLast,
			List<SortQueryObject> sortQueryList, String columnAlias) {
		// Looks the dimension alias up among the query's sort queries and, on the first match,
		// sets a key order on that level and removes the sort from sortQueryList so it is not
		// reused later as a metric order.
		if(sortQueryList != null && !sortQueryList.isEmpty()) {
			Iterator<SortQueryObject> sortIt = query.getSortQueries().iterator();

			while(sortIt.hasNext()) {

				SortQueryObject sortQryObj = sortIt.next();

				// The comparison is exact and case-sensitive, unlike the case-insensitive match
				// used when ordering composite sources.
				if(sortQryObj.getColumnInfo().getColumnId().equals(columnAlias)){
					createTrasformationSortESQuery(sortQryObj, aggBuilderLast);
					sortQueryList.remove(sortQryObj); 
					break;
				}
			}
		}				
	}
	
	/**
	 * Adds Sort Aggregation to the terms aggregator aggBuilderLast
	 * 
	 * @param aggTransformQuery
	 * 			The Query object used for aggregation
	 * @param aggBuilderLast
	 * 			The aggregation query builder to which the sort aggregation has to be appended
	 * @param sortQueryObjs
	 * 			The Query object list used for sorting 
	 * 
	 */
	private static void addCompleteAggregationSortESQuery(AggregationTransform aggTransformQuery,
			AggregationBuilder aggBuilderLast, List<SortQueryObject> sortQueryObjs) {

		// For each measure, takes the first sort query whose column id equals the measure column's
		// alias id, and orders the buckets by that measure's metric aggregation, found by its
		// storage column alias.
		List<BucketOrder> orderList = new ArrayList<>();
		Set<Measure> measures = aggTransformQuery.getMeasures();
		List<SortQueryObject> sortQrys = new ArrayList<>();
		Map<String, String> sortColumnIdAndStorageColumnAliasMap = new HashMap<>();
		for(Measure  measure : measures){
			for(SortQueryObject sortQry : sortQueryObjs){
				if(sortQry.getColumnInfo().getColumnId().equals(measure.getColumnInfo().getColumnAliasId())){
					sortQrys.add(sortQry);
					sortColumnIdAndStorageColumnAliasMap.put(sortQry.getColumnInfo().getColumnId(), measure.getStorageColumnAlias());
					break;
				}
			}
		}
		
		for (SortQueryObject sortQry : sortQrys) {
			if(Constants.SortDirection.ASCENDING.equals(sortQry.getDirection())) {
				orderList.add(BucketOrder.aggregation(sortColumnIdAndStorageColumnAliasMap.get(sortQry.getColumnInfo().getColumnId()), true));
			} else if(Constants.SortDirection.DESCENDING.equals(sortQry.getDirection())) {
				orderList.add(BucketOrder.aggregation(sortColumnIdAndStorageColumnAliasMap.get(sortQry.getColumnInfo().getColumnId()), false));
			}
		}

		// The order is applied only to terms or date-histogram builders; for any other builder
		// type the collected orders are dropped.
		if(!orderList.isEmpty()) {
			if (aggBuilderLast instanceof TermsAggregationBuilder) {
				((TermsAggregationBuilder) aggBuilderLast).order(orderList);
			}else if(aggBuilderLast instanceof DateHistogramAggregationBuilder){
				((DateHistogramAggregationBuilder) aggBuilderLast).order(orderList);
			}
		}
	}
	

	/**
	 * Creates the aggregator query builder for the provided column Information
	 * 
	 * @param columnInfo
	 * 			The Column Information object using which the aggregator query builder has to be prepared
	 * @param dimensionQuery
	 * 			The Dimension object for the aggregation
	 * @param limit
	 * 			The expected results size to be used in the query
	 * @param storageInfo
	 * 			The storage table(data or metadata) for which the query is required
	 * @param timeZone
	 * 			The time zone in which the time fields has to be calculated
	 * @return the aggregator query builder
	 */
	private static AggregationBuilder getAggregationBuilder(ColumnInfo columnInfo, Dimension dimensionQuery, int limit,
			StorageInformation storageInfo, String timeZone) {

		// Date-like dimensions with an interval get a date histogram named by the column alias;
		// everything else gets a terms aggregation of at most limit buckets in breadth-first
		// collection mode.
		AggregationBuilder aggBuilderOrig = null;
		Aggregator.SubAggCollectionMode collectMode = Aggregator.SubAggCollectionMode.BREADTH_FIRST;

		if((columnInfo.getColumnType() == SystemDataType.DATE || columnInfo.getColumnType() == SystemDataType.DATETIME || columnInfo.getColumnType() == SystemDataType.TIME)
				&& dimensionQuery.getAggregationInterval() != null) {

			DateHistogramAggregationBuilder dateBuilder = new DateHistogramAggregationBuilder(dimensionQuery.getColumnAlias())
					.field(getKeywordFieldName(columnInfo.getColumnId(), columnInfo.getColumnType(), storageInfo));
					
			dateBuilder = dateBuilder.dateHistogramInterval(getDateIntervalForES(dimensionQuery.getAggregationInterval()));
			if(dateBuilder.dateHistogramInterval() != null) {
				if(columnInfo.getColumnType() == SystemDataType.DATE)
					dateBuilder.timeZone(ZoneId.of(GMT_STRING));
				else
					dateBuilder.timeZone(ZoneId.of(timeZone));
			}
			// minDocCount 1 keeps intervals without documents out of the histogram; the limit does
			// not apply to histograms.
			dateBuilder.minDocCount(1);

			aggBuilderOrig = dateBuilder;
		} else {
			aggBuilderOrig = AggregationBuilders.terms(dimensionQuery.getColumnAlias())
					.field(getKeywordFieldName(columnInfo.getColumnId(), columnInfo.getColumnType(), storageInfo))
					.collectMode(collectMode)
					.size(limit);
		}
		return aggBuilderOrig;
	}
	
	/**
	 * creates bucket order for each column object in the sortQueries list and appends to 
	 * the aggregation builder
	 * 
	 * @param sortQueries
	 * 			The Sort Query Objects for which the bucket order is to be prepared
	 * @param aggBuilderLast
	 * 			The aggregation query builder to which the bucket order has to be appended
	 * @param columnIdAndStorageColumnAliasMap
	 * 			The map between the fields and column IDs  
	 */
	private static void createTrasformationSortESQuery(List<SortQueryObject> sortQueries, AggregationBuilder aggBuilderLast, Map<String, String> columnIdAndStorageColumnAliasMap) {
		// Builds one metric order per sort query, in list order; a column id found in the alias
		// map is replaced by the measure's storage alias, otherwise the id itself is used as the
		// bucket path.
		List<BucketOrder> orderList = new ArrayList<>();

		for (SortQueryObject sortQryObj : sortQueries) {

			String columnId = sortQryObj.getColumnInfo().getColumnId();
			String storageColumnAlias = columnIdAndStorageColumnAliasMap.get(columnId);
			
			if(storageColumnAlias != null)
				columnId = storageColumnAlias;
			
			if(Constants.SortDirection.ASCENDING.equals(sortQryObj.getDirection())) 
				orderList.add(BucketOrder.aggregation(columnId, true));
			else if(Constants.SortDirection.DESCENDING.equals(sortQryObj.getDirection())) 
				orderList.add(BucketOrder.aggregation(columnId, false));
		}
		if (aggBuilderLast instanceof TermsAggregationBuilder)
			((TermsAggregationBuilder)aggBuilderLast).order(orderList);
		else if (aggBuilderLast instanceof DateHistogramAggregationBuilder)
			((DateHistogramAggregationBuilder)aggBuilderLast).order(orderList);
	}
	
	/**
	 * creates bucket order for the column object present in the provided sort query Object and appends to 
	 * the aggregation builder
	 * 
	 * @param sortQryObj
	 * 			The Sort Query Objects for which the bucket order is to be prepared
	 * @param aggBuilderLast
	 * 			The aggregation query builder to which the bucket order has to be appended
	 */
	private static void createTrasformationSortESQuery(SortQueryObject sortQryObj, AggregationBuilder aggBuilderLast) {

		// Orders this level's buckets by their key, ascending or descending; a direction other
		// than these leaves the order list empty.
		List<BucketOrder> orderList = new ArrayList<>();

		if(Constants.SortDirection.ASCENDING.equals(sortQryObj.getDirection())) 
			orderList.add(BucketOrder.key(true));
		else if(Constants.SortDirection.DESCENDING.equals(sortQryObj.getDirection())) 
			orderList.add(BucketOrder.key(false));

		if (aggBuilderLast instanceof TermsAggregationBuilder)
			((TermsAggregationBuilder)aggBuilderLast).order(orderList);
		else if (aggBuilderLast instanceof DateHistogramAggregationBuilder)
			((DateHistogramAggregationBuilder)aggBuilderLast).order(orderList);
	}


	/**
	 * Returns the limit of the reduction algorithm, or the expected result size if there is no reduction algorithm,
	 * to be used for the aggregator query builder
	 * 
	 * @param dimensionQuery
	 * 				The Dimension Query object which has the column Information
	 * @param expectedResultSize
	 * 				The expected result size given by the user
	 * @return the limit to be used
	 */
	private static int getAggregationTopLimit(Dimension dimensionQuery, int expectedResultSize) {

		// A TOP reduction algorithm's limit replaces expectedResultSize; BOTTOM and any other
		// criteria throw IllegalArgumentException, and without a reduction algorithm
		// expectedResultSize is kept.
		int limit = expectedResultSize;

		if(dimensionQuery.getReductionAlgorithm() != null) {
			Constants.LimitCriteria limitCriteria = dimensionQuery.getReductionAlgorithm().getLimitCriteria();
			switch(limitCriteria) {

			case TOP:
				limit = dimensionQuery.getReductionAlgorithm().getLimit();
				break;
			case BOTTOM:
				LOGGER.warn("Bottom Limit not supported in Aggregation query : '{}'", Serialize_JSON.getJSONStringForLogging(dimensionQuery));
				throw new IllegalArgumentException("Bottom Limit not supported in Aggregation");
			default:
				LOGGER.warn("LimitCriteria other than Top not supported in Aggregation query : '{}'", Serialize_JSON.getJSONStringForLogging(dimensionQuery));
				throw new IllegalArgumentException("LimitCriteria other than Top not supported in Aggregation");
			}
		}else{
			// All fields should have dimension reduction algorithm
			LOGGER.debug("ReductionAlgorithm found null in query : '{}'", Serialize_JSON.getJSONStringForLogging(dimensionQuery)); 
		}
		return limit;
	}


	/**
	 * Appends the created aggregation builder for each measure in the aggregation transform object to the search request
	 * 
	 * @param searchRequest
	 * 			The search request builder to which the aggregator query builder is to be appended
	 * @param aggTransformQuery
	 * 			The aggregation transform object holding the measures
	 * @param expectedResultSize
	 * 			The expected result size to be used in the aggregator query builder
	 * @param precisionThreshold
	 * 			The cardinality precision threshold to be used for cardinality aggregation query builder
	 * @param storageInfo
	 * 			The storage table(data or metadata) for which the query is required
	 */
	private static void createSearchRequestForMeasureOnlyAggregation(SearchRequestBuilder searchRequest, AggregationTransform aggTransformQuery, int expectedResultSize, long precisionThreshold, StorageInformation storageInfo) {
		// Without dimensions every metric is added at the root of the request and computed over
		// all filtered documents, named by the measure's storage column alias.
		Iterator<Measure> it = aggTransformQuery.getMeasures().iterator();

		while(it.hasNext()) {
			Measure measure = it.next();
			searchRequest.addAggregation(getESAggMeasureBuilder(measure, expectedResultSize, precisionThreshold, storageInfo));

			// As under buckets, SUM, COUNT and UNIQUECOUNT also add a root missing_<storage alias>
			// aggregation counting filtered documents without the field.
			switch(measure.getAggregationType()) {
			case SUM:
			case COUNT :
			case UNIQUECOUNT :
				searchRequest.addAggregation(getMissingESAggMeasureBuilder(measure, storageInfo));
				break;
			default:
				break;
			}

		}
	}
	
	/**
	 * Creates an opaque query builder object for PostFilter from the provided query, aggregation Builder , Aggregated column list and calculated column Id vs Storage ColumnId Map
	 * 
	 * @param query
	 * 			The Filter Object from the User Query
	 * @param aggBuilderLast
	 * 			The aggregation query builder to which the filter has to be applied
	 * @param appliedPostFilterOn
	 * 			The list of Aggregation field list / column IDs on which the post filter to be applied on the aggregation
	 * @param appliedPostFilterOnColumnAliasAndStorageColumnAliasMap
	 * 			The map of column aliases and storage column aliases
	 */
	private static void createPostFilterESQuery(OuterFilterObject query, AggregationBuilder aggBuilderLast,
			List<String> appliedPostFilterOn, Map<String, String> appliedPostFilterOnColumnAliasAndStorageColumnAliasMap) {

		// Each filter group of the post filter is processed the same way; the groups' conditions
		// are not read, and every selector produced must keep a bucket, so all post-filter clauses
		// act together as AND.
		if(query == null || query.getFilterQueries() == null)
			throw new IllegalArgumentException("Invalid Query object. query Map can't be null.");

		Map<String, FilterQueryObject> queryMap = query.getFilterQueries();

		for(Map.Entry<String, FilterQueryObject> entry : queryMap.entrySet()) {

			FilterQueryObject filterQueryObject = entry.getValue();
			List<FilterQuery> columnQueryList = filterQueryObject.getQueries();

			createPostFilterESQueryLogic(columnQueryList, aggBuilderLast, appliedPostFilterOn, appliedPostFilterOnColumnAliasAndStorageColumnAliasMap);
		}

	}

	/**
	 * Create the filter function for the post filter using script, bucket path etc.
	 * 
	 * @param columnQueryList
	 * 				The list of Filter Query objects from the User Query
	 * @param aggBuilderLast
	 * 				The aggregation query builder to which the filter has to be applied
	 * @param appliedPostFilterOn
	 * 				The list of Aggregation field list / column IDs on which the post filter to be applied on the aggregation
	 * @param appliedPostFilterOnColumnAliasAndStorageColumnAliasMap
	 * 				The map of column aliases and storage column aliases
	 */
	private static void createPostFilterESQueryLogic(List<FilterQuery> columnQueryList,
			AggregationBuilder aggBuilderLast, List<String> appliedPostFilterOn, Map<String, String> appliedPostFilterOnColumnAliasAndStorageColumnAliasMap) {
		// Filters with a criteria are numbered from 1 in order within the group; the number names
		// both the bucket path variable and its value parameters.
		Map<String, String> bucketsPathsMap = null;
		int parametersCount = 0;

		for(FilterQuery filterQuery : columnQueryList) {
			
			if(filterQuery.getCriteria() != null){

				parametersCount++;
				ColumnInfo columnInfo = filterQuery.getColumnInfo();

				// A filter on a column that is not one of the aggregated measure aliases throws,
				// since a bucket selector can only read values computed inside the bucket.
				if(!appliedPostFilterOn.contains(columnInfo.getColumnId()))
					throw new IllegalArgumentException("Post Filter cannot be applied on columns other then Aggregated Columns");


				// Example: a filter on measure alias Sales with GREATERTHEN and values ["100"],
				// first in its group, yields the script params.parameter_1 >
				// params.parameter_1_value_0, the parameter parameter_1_value_0 = 100.0 and the
				// bucket path parameter_1 mapped to the storage alias of Sales.
				String filterString = getESPostFilterCriteria("params.parameter_"+parametersCount, filterQuery);

				Map<String, Object> scriptParams = new HashMap<>();
				List<String> filterValues = filterQuery.getValues();
				for (int i = 0, size = filterValues.size(); i < size; i++) {
					// Every value is trimmed and parsed as a double, so non-numeric values throw
					// NumberFormatException and only numeric comparisons are possible.
					scriptParams.put(getScriptValueParameter("parameter_"+parametersCount, i), Double.parseDouble(filterValues.get(i).trim()));
				}

				bucketsPathsMap = new HashMap<>();
				String mappedColumnId = columnInfo.getColumnId();
				bucketsPathsMap.put("parameter_"+parametersCount, appliedPostFilterOnColumnAliasAndStorageColumnAliasMap.get(mappedColumnId));


				Script filterScript = new Script(ScriptType.INLINE, Script.DEFAULT_SCRIPT_LANG, filterString, scriptParams);

				// The selector is named filter plus the column id and added under the deepest
				// bucket level, where it removes every bucket whose script evaluates to false.
				BucketSelectorPipelineAggregationBuilder bucketSelector = new BucketSelectorPipelineAggregationBuilder("filter"+mappedColumnId, bucketsPathsMap, filterScript);

				aggBuilderLast.subAggregation(bucketSelector);
			}
		}
	}

	/**
	 * Builds the post filter script condition for the filter query using the filter criteria
	 * 
	 * @param columnId
	 * 					The script parameter name to compare 
	 * @param filterQuery
	 * 					The Filter Query containing the value and the criteria 
	 * @return
	 * 					The script condition
	 */
	private static String getESPostFilterCriteria(String columnId, FilterQuery filterQuery) {

		// Builds a boolean script expression over parameters only; the values never appear in the
		// script text but are bound through getScriptValueParameter names. Single-value
		// comparisons use value index 0 and ignore any further values.
		String retVal = "";

		List<String> values = filterQuery.getValues();
		String mappedColumnId = columnId;

		switch(filterQuery.getCriteria()) {

		case EQUALS:
			retVal = getStringForCriteria(mappedColumnId, values, " == ", " || ");
			break;
		case NOTEQUALS:
			retVal = getStringForCriteria(mappedColumnId, values, " != ", " && ");
			break;
		case LESSTHENEQUAL:
			retVal = mappedColumnId + " <= " + getScriptValueParameter(mappedColumnId, 0);
			break;
		case GREATERTHENEQUAL:
			retVal = mappedColumnId + " >= " + getScriptValueParameter(mappedColumnId, 0);
			break;
		case LESSTHEN:
			retVal = mappedColumnId + " < " + getScriptValueParameter(mappedColumnId, 0);
			break;
		case GREATERTHEN:
			retVal = mappedColumnId + " > " + getScriptValueParameter(mappedColumnId, 0);
			break;
		case BETWEEN:
			// BETWEEN is inclusive on both ends and NOTBETWEEN is its exact complement; both need
			// at least two values and read only the first two.
			if(values.size() < 2)
				throw new IllegalArgumentException(NOT_SUFFICIENT_PARAMETERS+filterQuery.getCriteria().toString());
			retVal = mappedColumnId + " >= " + getScriptValueParameter(mappedColumnId, 0)+ " && " + mappedColumnId + " <= " + getScriptValueParameter(mappedColumnId, 1);
			break;
		case NOTBETWEEN:
			if(values.size() < 2)
				throw new IllegalArgumentException(NOT_SUFFICIENT_PARAMETERS+filterQuery.getCriteria().toString());
			retVal = mappedColumnId + " < " + getScriptValueParameter(mappedColumnId, 0)+ " || " + mappedColumnId + " > " + getScriptValueParameter(mappedColumnId, 1);
			break;
		default:
			LOGGER.error("Filter Criteria passed is not supported in getESPostFilterCriteria() mehtod, criteria : '{}'",filterQuery.getCriteria().name());
			throw new IllegalArgumentException("Filter Criteria passed is not supported");
		}

		return retVal;


	}

	/**
	 * Builds the script condition for each value and joins them with the provided condition
	 * 
	 * @param mappedColumnId
	 * 					The column Id 
	 * @param values
	 * 					The values to be used for filter query 
	 * @param criteria
	 * 					The criteria to be applied on the provided values
	 * @param condition
	 * 					The condition to be applied on the filter Queries
	 * @return
	 * 					The script condition
	 */
	private static String getStringForCriteria(String mappedColumnId, List<String> values, String criteria,
			String condition) {

		// Example: columnId params.parameter_1, values ["5", "7"], criteria " == " and condition "
		// || " give params.parameter_1 == params.parameter_1_value_0 || params.parameter_1 ==
		// params.parameter_1_value_1, so EQUALS matches any value and NOTEQUALS requires all to
		// differ.
		StringBuilder stringBuilder = new StringBuilder();
		String retVal = mappedColumnId + criteria + getScriptValueParameter(mappedColumnId, 0);
		stringBuilder.append(retVal);

		if(values.size() > 1) {
			for (int i = 1, size = values.size(); i < size; i++) {
				retVal = condition + mappedColumnId + criteria + getScriptValueParameter(mappedColumnId, i);
				stringBuilder.append(retVal);
			}
		}

		retVal = stringBuilder.toString();

		return retVal;
	}

	/**
	 * Returns the name of the script parameter holding the value at the given index for the given parameter
	 * 
	 * @param parameterName
	 * 					The parameter name the value belongs to
	 * @param index
	 * 					The index of the value
	 * @return
	 * 					The script parameter name of the value
	 */
	private static String getScriptValueParameter(String parameterName, int index) {
		// For example ("parameter_2", 1) gives parameter_2_value_1; the same helper names both the
		// parameter keys and the script references, which keeps them in step.
		return parameterName + "_value_" + index;
	}


	/**
	 * Creates an ElasticSearch query with cardinality aggregation
	 * 
	 * @param query
	 * 			The user query object to be used for the filter and the aggregation
	 * @param searchRequest
	 * 			The search request to which the opaque query object has to be appended
	 * @param storageInfo
	 * 			The storage table(data or metadata) for which the query is required
	 * @return
	 * 			The search request with filtration and cardinality aggregation appended to it
	 */
	public static SearchRequestBuilder createCardinalityOnlyESQuery(DataStoreQuery query, SearchRequestBuilder searchRequest, StorageInformation storageInfo) {

		// Adds one cardinality aggregation per dimension, named by the dimension alias, to a
		// size-0 filtered request; the pre-filter is used as it is, without the measure
		// field-exists rewrite, and the query is not checked for null.
		QueryBuilder queryBuilder = null;

		if(query.getPreFilterQuery() != null && query.getPreFilterQuery().getFilterQueries() != null)
			queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery())
			.filter(createFilterESQuery(query,storageInfo));
		else
			queryBuilder = QueryBuilders.matchAllQuery();


			searchRequest = searchRequest.setQuery(queryBuilder).setSize(0).setTrackTotalHits(true);

			if(query.getTransformationQueries() == null)
				return searchRequest;

			Constants.TransformationType transformation = query.getTransformationQueries().getTransformationType();
			AggregationTransform aggTransformQuery = query.getTransformationQueries().getAggregationTransform();

			if((transformation == Constants.TransformationType.AGGREGATE && aggTransformQuery != null && aggTransformQuery.getDimensions()!= null && !aggTransformQuery.getDimensions().isEmpty())){

				for(Dimension dimension : aggTransformQuery.getDimensions()){
					searchRequest.addAggregation(getESCardinalityBuilderWithoutPrecision(dimension, storageInfo));
				}
			}

			return searchRequest;
	}

	/**
	 * Returns the filtered query for the provided column Information, system Time zone, data type of the column and values using the user provided criteria
	 * 
	 * @param columnId
	 * 				The column ID on which the query has to be created
	 * @param criteria
	 * 				The Filter Query Object for the filtration
	 * @param dataType
	 * 				The data Type of the Column
	 * @param systemTimeZone
	 * 				The system time zone in which the time fields has to be calculated
	 * @param storageInformation
	 * 				The storage table(data or metadata) for which the query is required
	 * @return
	 * 				The ElasticSearch Query Builder Filter Object, null for unsupported criteria
	 */
	private static QueryBuilder getESFilterForCriteria(String columnId, FilterQuery criteria, SystemDataType dataType, String systemTimeZone, StorageInformation storageInformation) {

		// Works on a copy of the filter values so lowercasing does not change the caller's
		// FilterQuery; returns null for criteria that have no mapping here.
		QueryBuilder filterBuilder = null;
		List<String> values = null;
		if(criteria.getValues() != null)
			values = new ArrayList<String>(criteria.getValues());
		String mappedColumnId = null;
		
		// Case-sensitive filters target the keyword sub-field where one exists; case-insensitive
		// ones target the mapped field itself, and their values are lowercased when the storage
		// maps a keyword for the column.
		if(criteria.isCaseSensitive()){
			mappedColumnId = getKeywordFieldName(columnId, dataType, storageInformation);
		}else{
			mappedColumnId = changeToMappedColumnId(columnId, storageInformation);
			if(values != null && storageInformation.isMapKeywordInPrimaryKey(columnId)) {
				for(ListIterator<String> valItr = values.listIterator(); valItr.hasNext();) {
					valItr.set(valItr.next().toLowerCase());
				}
			}
		}
		switch(criteria.getCriteria()) {
		case EQUALS :
			filterBuilder = getESFilterValueForEqualsCriteria(criteria, values, mappedColumnId);
			break;
		case CONTAINS:
		{
			// CONTAINS becomes regexp queries over chunks of values, OR'ed together; an empty
			// value list yields no chunk and getBoolQueryBuilderForShould then fails on get(0).
			List<BoolQueryBuilder> listOfQueryBuilderForContains =  getESFilterValueForContainsCriteria(mappedColumnId, values);
			filterBuilder = getBoolQueryBuilderForShould(listOfQueryBuilderForContains);
		}
		break;
		case DOESNOTCONTAINS:
		{
			List<BoolQueryBuilder> listOfQueryBuilderFoDeosNotContains =  getESFilterValueForContainsCriteria(mappedColumnId, values);
			// DOESNOTCONTAINS wraps the same OR of regexp chunks in must_not, so a document passes
			// only if it contains none of the values.
			filterBuilder = new BoolQueryBuilder().mustNot(getBoolQueryBuilderForShould(listOfQueryBuilderFoDeosNotContains));
		}
		break;
		case MATCH :
			filterBuilder = getESFilterValueForMatchCriteria(criteria, values, mappedColumnId);
			break;
		// Matches documents in which the field has no indexed value.
		case ISNULL :
			BoolQueryBuilder boolFilterBuilderExist = QueryBuilders.boolQuery();
			boolFilterBuilderExist.mustNot(QueryBuilders.existsQuery(mappedColumnId));
			filterBuilder = boolFilterBuilderExist;
			break;
		case REGEX : 
			// The first value is used unchanged as the pattern; further values are ignored.
			filterBuilder = QueryBuilders.regexpQuery(mappedColumnId, values.get(0));
			break;
		case NOTEQUALS:{
			filterBuilder = new BoolQueryBuilder().mustNot(getESFilterValueForEqualsCriteria(criteria, values, mappedColumnId));
			break;
		}
		// No clause is built for these criteria and a null builder is returned after logging.
		case STARTSWITH:
		case ENDSWITH:
		case ISNOTNULL:
			// not supported, no filter is created
			if(LOGGER.isErrorEnabled())
				LOGGER.error("Filter Criteria passed is not supported in getESFilterForCriteria() mehtod, criteria : '{}'", criteria.getCriteria().name());
			break;
		// Range bounds are passed as raw strings for Elasticsearch to parse against the field's
		// mapping; only the first value is used.
		case LESSTHEN: 
			filterBuilder = QueryBuilders.rangeQuery(mappedColumnId).lt(values.get(0)); 
			break;
		case GREATERTHEN : 
			filterBuilder = QueryBuilders.rangeQuery(mappedColumnId).gt(values.get(0)); 
			break;
		case BETWEEN: 
			if(values.size() < 2)
				throw new IllegalArgumentException(NOT_SUFFICIENT_PARAMETERS+criteria.getCriteria().toString());
			// When the storage flags the mapped field for date-time handling, the bounds are read
			// as epoch milliseconds, put in order and converted when negative; otherwise they go
			// straight into an inclusive range.
			if(storageInformation.isToUpdateDateTimeSpecificData(mappedColumnId))
				filterBuilder = getESFilterCriteriaForTimeBetween(values, mappedColumnId); 
			else
				filterBuilder = QueryBuilders.rangeQuery(mappedColumnId).gte(values.get(0)).lte(values.get(1)); 
			break;
		case NOTBETWEEN: 
			if(values.size() < 2)
				throw new IllegalArgumentException(NOT_SUFFICIENT_PARAMETERS+criteria.getCriteria().toString());
			if(storageInformation.isToUpdateDateTimeSpecificData(mappedColumnId))
				filterBuilder =  new BoolQueryBuilder().mustNot(getESFilterCriteriaForTimeBetween(values, mappedColumnId));
			else
				filterBuilder = new BoolQueryBuilder().mustNot(QueryBuilders.rangeQuery(mappedColumnId).gte(values.get(0)).lte(values.get(1))); 
			break;
		case GREATERTHENEQUAL:
			filterBuilder = QueryBuilders.rangeQuery(mappedColumnId).gte(values.get(0)); 
			break;
		case LESSTHENEQUAL: 
			filterBuilder = QueryBuilders.rangeQuery(mappedColumnId).lte(values.get(0)); 
			break;
		case WILDCARD :
		{
			BoolQueryBuilder boolFilterBuilderWildCard = QueryBuilders.boolQuery();
			// The first value is wrapped in * on both sides, so it matches when the value occurs
			// anywhere in the term.
			boolFilterBuilderWildCard.should(QueryBuilders.wildcardQuery(mappedColumnId,"*"+values.get(0)+"*") );
			filterBuilder = boolFilterBuilderWildCard;	

		}
		break;
		case BEGINSWITH:
			filterBuilder = QueryBuilders.prefixQuery(mappedColumnId, values.get(0));
			break;
		// True when the field is absent or, for strings, when the value consists only of spaces,
		// including the empty string, since the regexp " *" must match the whole term.
		case ISEMPTY:
		{
			// missing field, or for strings only blanks
			BoolQueryBuilder boolFilterBuilder = QueryBuilders.boolQuery();
			boolFilterBuilder.should(new BoolQueryBuilder().mustNot(QueryBuilders.existsQuery(mappedColumnId)));

			if(dataType == SystemDataType.STRING)
				boolFilterBuilder.should(QueryBuilders.regexpQuery(mappedColumnId, " *"));

			filterBuilder = boolFilterBuilder;
		}
		break;
		// The complement of ISEMPTY: the field must exist and, for strings, must not consist only
		// of spaces.
		case ISNOTEMPTY:
		{
			BoolQueryBuilder boolFilterBuilderIsNotEmpty = QueryBuilders.boolQuery();
			boolFilterBuilderIsNotEmpty.must(QueryBuilders.existsQuery(mappedColumnId));

			if(dataType == SystemDataType.STRING)
				boolFilterBuilderIsNotEmpty.must(new BoolQueryBuilder().mustNot(QueryBuilders.regexpQuery(mappedColumnId, " *")));

			filterBuilder = boolFilterBuilderIsNotEmpty;
		}
		break;
		// DATEEQUAL and DATENOTEQUAL pass no time zone, so their day boundaries are taken in GMT,
		// while TODAY uses the system time zone.
		case DATEEQUAL:
			filterBuilder =  getESFilterForCriteriaForDateEqual(null, values, mappedColumnId);
			break;
		case TIMEEQUAL:
			filterBuilder =  getESFilterCriteriaForTimeEqual(values, mappedColumnId);
			break;
		case DATENOTEQUAL:
			filterBuilder =  getESFilterForCriteriaForDateNotEqual(null, values, mappedColumnId);
			break;
		case TIMENOTEQUAL:
			filterBuilder =  getESFilterCriteriaForTimeNotEqual(values, mappedColumnId);
			break;
		// The criteria added by transformQueryObjectForMissingDSFilter for aggregated measures.
		case ISFIELDEXIST:
			filterBuilder =  QueryBuilders.existsQuery(mappedColumnId);
			break;
		case LASTNDAYS:
			filterBuilder = getQueryForLastNdays(systemTimeZone, values, mappedColumnId);
			break;
		// Takes the current instant as the single value and reuses the date-equal logic, so the
		// range covers the whole current day in the system time zone.
		case TODAY:
			List<String> epochTime = new ArrayList<String>();
			Long currenttime = System.currentTimeMillis();
			epochTime.add(currenttime.toString());
			filterBuilder =  getESFilterForCriteriaForDateEqual(systemTimeZone, epochTime, mappedColumnId);
			break;

		// Unknown criteria are logged and null is returned.
		default:
			LOGGER.error("Filter Criteria passed is not supported in getESFilterForCriteria() mehtod, criteria : '{}'", criteria.getCriteria().name());
			break;
		}
		return filterBuilder;
	}

	/**
	 * Returns the filtered query for the provided time stamp in epoch and the last N days
	 * 
	 * @param systemTimeZone
	 * 			The system time zone in which the time fields has to be calculated
	 * @param values
	 * 			The List of values to be used for the filter query
	 * @param mappedColumnId
	 * 			The mapped column id to filter on
	 * @return
	 * 			The ElasticSearch Query Builder Filter Object
	 */
	private static QueryBuilder getQueryForLastNdays(String systemTimeZone, List<String> values,
			String mappedColumnId) {

		// The first value is a day count; the instant that many days ago and now are both widened
		// to full days in the zone.
		int days = Integer.parseInt(values.get(0));

		long endTime = System.currentTimeMillis();
		long oneDayInMs = 24L * 60 * 60 * 1000; // long, so that multiplying by days cannot overflow an int

		// Example: days = 7 at noon of day D gives startTime at noon of D-7, snapped to
		// 00:00:00.000 of D-7, while endTime snaps to 23:59:59.999 of D, so the range covers eight
		// calendar days including today.
		long startTime = endTime - (oneDayInMs * days);

		String timeZone = null;
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown zone
		// becomes GMT; a null or empty zone also means GMT in the day helpers.
		if(systemTimeZone != null && !systemTimeZone.isEmpty()){
			timeZone = TimeZone.getTimeZone(systemTimeZone).getID();
		}

		long startTimeDay = getStartOfDayEpochMilli(startTime, timeZone);
		long endTimeDay = getEndOfDayEpochMilli(endTime, timeZone);

		String dayStartTime = Long.toString(startTimeDay);
		String dayEndTime = Long.toString(endTimeDay);

		// Non-negative bounds are sent as epoch millisecond strings; negative ones, before 1970,
		// are converted by DateTimeHelper into its ISO date-time form instead.
		if(endTimeDay < 0){
			dayEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(endTimeDay);
		}
		if(startTimeDay < 0){
			dayStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(startTimeDay);
		}		
		return QueryBuilders.rangeQuery(mappedColumnId).gte(dayStartTime).lte(dayEndTime); 
	}

	/**
	 * Returns the filtered query with range values for the search keys
	 * 
	 * @param values
	 * 				The List of values to be used for the filter query
	 * @param mappedColumnId
	 * 				The mapped column id to filter on
	 * @return
	 * 				The ElasticSearch Query Builder Filter Object for the Time query
	 */
	private static QueryBuilder getESFilterCriteriaForTimeBetween(List<String> values, String mappedColumnId) {

		// Both values are epoch milliseconds; a reversed pair such as [2000, 1000] is swapped to
		// [1000, 2000], so BETWEEN and NOTBETWEEN do not depend on argument order.
		long epochStartTime = Long.parseLong(values.get(0));
		long epochEndTime = Long.parseLong(values.get(1));

		if(epochEndTime < epochStartTime){
			long temp = epochStartTime;
			epochStartTime = epochEndTime;
			epochEndTime = temp;			
		}

		String secondStartTime = Long.toString(epochStartTime);
		String secondEndTime = Long.toString(epochEndTime);

		if(epochEndTime < 0){
			secondEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochEndTime);
		}
		if(epochStartTime < 0){
			secondStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochStartTime);
		}		
		return QueryBuilders.rangeQuery(mappedColumnId).gte(secondStartTime).lte(secondEndTime); 
	}

	/**
	 * Returns the filtered query for the time stamp matching
	 * 
	 * @param values
	 * 				The List of values to be used for the filter query
	 * @param mappedColumnId
	 * 				The mapped column id to filter on
	 * @return
	 * 				The ElasticSearch Query Builder Filter Object
	 */
	private static QueryBuilder getESFilterCriteriaForTimeEqual(List<String> values, String mappedColumnId) {

		// Each value is an epoch-millisecond instant widened to the whole second that contains it,
		// e.g. 1500 becomes the range 1000 to 1999; several values are OR'ed.
		QueryBuilder retVal;
		if(values.size() > 1){
			BoolQueryBuilder boolFilterBuilder = null;
			List<BoolQueryBuilder> queryBuilderList = new ArrayList<>();

			for(int index = 0; index < values.size(); index++){
				boolFilterBuilder =  getBoolQueryBuilder(boolFilterBuilder);
				long time = Long.parseLong(values.get(index));
				long epochStartTime = getStartOfSecondEpoch(time);
				long epochEndTime = getEndOfSecondEpoch(time);

				String secondStartTime = Long.toString(epochStartTime);
				String secondEndTime = Long.toString(epochEndTime);

				if(epochEndTime < 0){
					secondEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochEndTime);
				}
				if(epochStartTime < 0){
					secondStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochStartTime);
				}		

				retVal = QueryBuilders.rangeQuery(mappedColumnId).gte(secondStartTime).lte(secondEndTime); 
				boolFilterBuilder.should(retVal);
				// Closes a chunk after indices 1000, 2000 and so on, so the first chunk holds 1001
				// ranges and later ones 1000; 2500 values give chunks over indices 0-1000,
				// 1001-2000 and 2001-2499, OR'ed again by getBoolQueryBuilderForShould.
				boolFilterBuilder = addQueryBuilderToListAtThreshold(index, queryBuilderList, boolFilterBuilder);
			}

			if(boolFilterBuilder != null)
				queryBuilderList.add(boolFilterBuilder);

			retVal = getBoolQueryBuilderForShould(queryBuilderList);

		}else{
			// A single value needs no chunking and returns the range itself; an empty list makes
			// values.get(0) throw.
			long datetimeEpoch = Long.parseLong(values.get(0));

			long epochStartTime = getStartOfSecondEpoch(datetimeEpoch);
			long epochEndTime = getEndOfSecondEpoch(datetimeEpoch);

			String secondStartTime = Long.toString(epochStartTime);
			String secondEndTime = Long.toString(epochEndTime);

			if(epochEndTime < 0){
				secondEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochEndTime);
			}
			if(epochStartTime < 0){
				secondStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochStartTime);
			}		

			retVal = QueryBuilders.rangeQuery(mappedColumnId).gte(secondStartTime).lte(secondEndTime); 
		}
		return retVal;
	}

	
	/**
	 * Returns the filtered query for the time stamp not matching
	 * 
	 * @param values
	 * 				The List of values to be used for the filter query
	 * @param mappedColumnId
	 * 				The mapped column id to filter on
	 * @return
	 * 				The ElasticSearch Query Builder Filter Object
	 */
	private static QueryBuilder getESFilterCriteriaForTimeNotEqual(List<String> values, String mappedColumnId) {

		// Negated form of getESFilterCriteriaForTimeEqual: every listed second must be excluded,
		// so the must_not ranges are AND'ed inside chunks and the chunks AND'ed by
		// getBoolQueryBuilderForMust.
		QueryBuilder retVal;
		if(values.size() > 1){
			BoolQueryBuilder boolFilterBuilder = null;
			List<BoolQueryBuilder> queryBuilderList = new ArrayList<>();

			for(int index = 0; index < values.size(); index++){
				boolFilterBuilder =  getBoolQueryBuilder(boolFilterBuilder);
				long time = Long.parseLong(values.get(index));
				long epochStartTime = getStartOfSecondEpoch(time);
				long epochEndTime = getEndOfSecondEpoch(time);

				String secondStartTime = Long.toString(epochStartTime);
				String secondEndTime = Long.toString(epochEndTime);

				if(epochEndTime < 0){
					secondEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochEndTime);
				}
				if(epochStartTime < 0){
					secondStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochStartTime);
				}		

									retVal = new BoolQueryBuilder().mustNot(QueryBuilders.rangeQuery(mappedColumnId).gte(secondStartTime).lte(secondEndTime)); 
				boolFilterBuilder.must(retVal);
				boolFilterBuilder = addQueryBuilderToListAtThreshold(index, queryBuilderList, boolFilterBuilder);
			}

			if(boolFilterBuilder != null)
				queryBuilderList.add(boolFilterBuilder);

			retVal = getBoolQueryBuilderForMust(queryBuilderList);

		}else{
			long datetimeEpoch = Long.parseLong(values.get(0));

			long epochStartTime = getStartOfSecondEpoch(datetimeEpoch);
			long epochEndTime = getEndOfSecondEpoch(datetimeEpoch);

			String secondStartTime = Long.toString(epochStartTime);
			String secondEndTime = Long.toString(epochEndTime);

			if(epochEndTime < 0){
				secondEndTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochEndTime);
			}
			if(epochStartTime < 0){
				secondStartTime = DateTimeHelper.convertEPOCHToISOSupportedDateTime(epochStartTime);
			}		

							retVal = new BoolQueryBuilder().mustNot(QueryBuilders.rangeQuery(mappedColumnId).gte(secondStartTime).lte(secondEndTime));
		}
		return retVal;
	}

	
	/**
	 * Returns the filtered query for the date not matching
	 * 
	 * @param systemTimeZone
	 * 				The System time zone in which the time fields must be calculated
	 * @param values
	 * 				The List of values to be used for the filter query
	 * @param mappedColumnId
	 * 				The mapped column id to filter on
	 * @return
	 * 				The ElasticSearch Query Builder Filter Object
	 */
	private static QueryBuilder getESFilterForCriteriaForDateNotEqual(String systemTimeZone, List<String> values, String mappedColumnId) {
		// Day boundaries are computed in the given zone as epoch milliseconds, then written as
		// yyyy-MM-dd HH:mm:ss text in GMT, and the range declares the same format so Elasticsearch
		// reads them back in the same form; each listed day is excluded and the exclusions are
		// AND'ed.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		Calendar calStart = Calendar.getInstance();
		calStart.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		String timeZone = null;
		if(systemTimeZone != null && !systemTimeZone.isEmpty()){
			timeZone = TimeZone.getTimeZone(systemTimeZone).getID();
		}

		QueryBuilder retVal;
		if(values.size() > 1){
			BoolQueryBuilder boolFilterBuilder = null;
			List<BoolQueryBuilder> queryBuilderList = new ArrayList<>();
			for(int index = 0; index < values.size(); index++){
				boolFilterBuilder =  getBoolQueryBuilder(boolFilterBuilder);
				long date = Long.parseLong(values.get(index));
				long dateStartTime = getStartOfDayEpochMilli(date, timeZone);
				calStart.setTimeInMillis(dateStartTime);
				long dateEndTime = getEndOfDayEpochMilli(date, timeZone);
				calEnd.setTimeInMillis(dateEndTime);
								// Must_not of the day range, AND'ed with the other days through
								// the chunk's must clauses.
								retVal = new BoolQueryBuilder().mustNot(QueryBuilders.rangeQuery(mappedColumnId).gte(sdf.format(calStart.getTime())).lte(sdf.format(calEnd.getTime())).format(DATE_FORMAT));
				boolFilterBuilder.must(retVal);
				boolFilterBuilder = addQueryBuilderToListAtThreshold(index, queryBuilderList, boolFilterBuilder);
			}
			if(boolFilterBuilder != null)
				queryBuilderList.add(boolFilterBuilder);

			retVal = getBoolQueryBuilderForMust(queryBuilderList);

		}else{
			long epochTime = Long.parseLong(values.get(0));
			long dateStartTime = getStartOfDayEpochMilli(epochTime, timeZone);
			calStart.setTimeInMillis(dateStartTime);
			long dateEndTime = getEndOfDayEpochMilli(epochTime, timeZone);
			calEnd.setTimeInMillis(dateEndTime);
							retVal = new BoolQueryBuilder().mustNot(QueryBuilders.rangeQuery(mappedColumnId).gte(sdf.format(calStart.getTime())).lte(sdf.format(calEnd.getTime())).format(DATE_FORMAT));
		}
		return retVal;
	}

	
	/**
	 * Returns the filtered query for the date matching
	 * 
	 * @param systemTimeZone
	 * 				The System time zone in which the time fields must be calculated
	 * @param values
	 * 				The List of values to be used for the filter query
	 * @param mappedColumnId
	 * 				The mapped column id to filter on
	 * @return
	 * 				The ElasticSearch Query Builder Filter Object
	 */
	private static QueryBuilder getESFilterForCriteriaForDateEqual(String systemTimeZone, List<String> values, String mappedColumnId) {
		// Example: value 90000000 with no zone falls on 1970-01-02 in GMT and gives the range
		// 1970-01-02 00:00:00 to 1970-01-02 23:59:59; several values OR their day ranges in chunks
		// of the clause threshold.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		Calendar calStart = Calendar.getInstance();
		calStart.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
		String timeZone = null;
		if(systemTimeZone != null && !systemTimeZone.isEmpty()){
			timeZone = TimeZone.getTimeZone(systemTimeZone).getID();
		}

		QueryBuilder retVal;

		if(values.size() > 1){
			BoolQueryBuilder boolFilterBuilder = null;
			List<BoolQueryBuilder> queryBuilderList = new ArrayList<>();

			for(int index = 0; index < values.size(); index++){
				boolFilterBuilder =  getBoolQueryBuilder(boolFilterBuilder);
				long date = Long.parseLong(values.get(index));
				long dateStartTime = getStartOfDayEpochMilli(date, timeZone);
				calStart.setTimeInMillis(dateStartTime);
				long dateEndTime = getEndOfDayEpochMilli(date, timeZone);
				calEnd.setTimeInMillis(dateEndTime);
				// The format has no milliseconds, so the upper bound text ends at second 59 of the
				// last minute.
				retVal = QueryBuilders.rangeQuery(mappedColumnId).gte(sdf.format(calStart.getTime())).lte(sdf.format(calEnd.getTime())).format(DATE_FORMAT);
				boolFilterBuilder.should(retVal);
				boolFilterBuilder = addQueryBuilderToListAtThreshold(index, queryBuilderList, boolFilterBuilder);
			}

			if(boolFilterBuilder != null)
				queryBuilderList.add(boolFilterBuilder);

			retVal = getBoolQueryBuilderForShould(queryBuilderList);

		}else{
			long epochTime = Long.parseLong(values.get(0));
			long dateStartTime = getStartOfDayEpochMilli(epochTime, timeZone);
			calStart.setTimeInMillis(dateStartTime);
			long dateEndTime = getEndOfDayEpochMilli(epochTime, timeZone);
			calEnd.setTimeInMillis(dateEndTime);
			retVal = QueryBuilders.rangeQuery(mappedColumnId).gte(sdf.format(calStart.getTime())).lte(sdf.format(calEnd.getTime())).format(DATE_FORMAT);
		}
		return retVal;
	}
	
	/**
	 * Returns the provided boolean query builder, or creates a new one if null
	 * 
	 * @param queryBuilder
	 * 				The boolean Query Builder for the filter Query
	 * @return
	 * 				The query builder object created or the non-null query Builder object provided
	 */
	private static BoolQueryBuilder getBoolQueryBuilder(BoolQueryBuilder queryBuilder) {
		// Lets chunked loops reopen a bool lazily after addQueryBuilderToListAtThreshold or the
		// split loop has set the current one to null.
		BoolQueryBuilder retVal = queryBuilder;
		if(retVal == null)
			retVal = QueryBuilders.boolQuery();
		return retVal;
	}
	
	/**
	 * Adds the query builder to the list once the index reaches the query clause threshold
	 * 
	 * @param index
	 * 				The index number
	 * @param queryBuilderList
	 * 				The List of Query Builders created till now
	 * @param queryBuilder
	 * 				The boolean Query Builder for the filter Query
	 * @return
	 * 				The query builder object to be used for the next iteration, null if it was added to the list
	 */
	private static BoolQueryBuilder addQueryBuilderToListAtThreshold(int index,
			List<BoolQueryBuilder> queryBuilderList, BoolQueryBuilder queryBuilder) {
		// Index 0 never closes a chunk; returning null after closing one makes the next
		// getBoolQueryBuilder call start a fresh bool.
		if(index != 0 && index%QUERY_CLAUSE_THREASHOLD == 0 ) {
        	queryBuilderList.add(queryBuilder);
        	queryBuilder = null;
        }
		
		return queryBuilder;
	}


	/**
	 * Gets the boolean query builder which is to be used for OR'ing the list of queries
	 * 
	 * @param queryBuiderList
	 * 				The list of query Builder objects to be OR'ed
	 * @return
	 * 				the Boolean query builder object for OR'ing the all query objects
	 */
	private static BoolQueryBuilder getBoolQueryBuilderForShould(List<BoolQueryBuilder> queryBuiderList) {

		// A single chunk is returned unwrapped, avoiding an extra bool level; the list must not be
		// empty, since get(0) would throw.
		BoolQueryBuilder innerBoolFilter = null;

		// check if more than one query present in list
		if(queryBuiderList.size() > 1) { 

			innerBoolFilter = QueryBuilders.boolQuery();

			for (BoolQueryBuilder queryBuilder : queryBuiderList) {
				innerBoolFilter.should(queryBuilder);
			}

		}else {
			innerBoolFilter = queryBuiderList.get(0);
		}

		return innerBoolFilter;
	}
	
	/**
	 * Gets the boolean query builder which is to be used for AND'ing the list of queries
	 * 
	 * @param queryBuiderList
	 * 				The list of query Builder objects to be AND'ed
	 * @return
	 * 				the Boolean query builder object for AND'ing the all query objects
	 */
	private static BoolQueryBuilder getBoolQueryBuilderForMust(List<BoolQueryBuilder> queryBuiderList) {

		// AND counterpart of getBoolQueryBuilderForShould, with the same single-chunk and
		// empty-list behaviour.
		BoolQueryBuilder innerBoolFilter = null;

		// check if more than one query present in list
		if(queryBuiderList.size() > 1) { 

			innerBoolFilter = QueryBuilders.boolQuery();

			for (BoolQueryBuilder queryBuilder : queryBuiderList) {
				innerBoolFilter.must(queryBuilder);
			}

		}else {
			innerBoolFilter = queryBuiderList.get(0);
		}

		return innerBoolFilter;
	}

	/**
	 * Returns the start time stamp of the provided day In EPOCH - START of the day
	 * 
	 * @param date
	 * 					The input epoch time
	 * @param timeZone
	 * 					The system time zone in which the date has to be calculated
	 * @return
	 * 					The Start of day epoch milliseconds
	 */
	private static long getStartOfDayEpochMilli(long date, String timeZone) {
		// Keeps the calendar date of the instant in the zone and resets the clock to midnight;
		// 90000000 in GMT, 01:00 on 1970-01-02, gives 86400000. A null zone means GMT.
		Calendar calStart = Calendar.getInstance();

		if(timeZone != null)
			calStart.setTimeZone(TimeZone.getTimeZone(timeZone));
		else
			calStart.setTimeZone(TimeZone.getTimeZone(GMT_STRING));

		calStart.setTimeInMillis(date);
		calStart.set(Calendar.HOUR_OF_DAY, 0);
		calStart.set(Calendar.MINUTE, 0);
		calStart.set(Calendar.SECOND, 0);
		calStart.set(Calendar.MILLISECOND, 0);
		return calStart.getTimeInMillis();
	}

	/**
	 * Returns the end time stamp of the provided day In EPOCH - END of the day
	 * 
	 * @param date
	 * 					The input epoch time
	 * @param timeZone
	 * 					The system time zone in which the date has to be calculated
	 * @return
	 * 					The END of day epoch milliseconds
	 */
	private static long getEndOfDayEpochMilli(long date, String timeZone) {
		// Same date with the clock set to 23:59:59.999; 90000000 in GMT gives 172799999.
		Calendar calEnd = Calendar.getInstance();

		if(timeZone != null)
			calEnd.setTimeZone(TimeZone.getTimeZone(timeZone));
		else
			calEnd.setTimeZone(TimeZone.getTimeZone(GMT_STRING));

		calEnd.setTimeInMillis(date);
		calEnd.set(Calendar.HOUR_OF_DAY, 23);
		calEnd.set(Calendar.MINUTE, 59);
		calEnd.set(Calendar.SECOND, 59);
		calEnd.set(Calendar.MILLISECOND, 999);
		return calEnd.getTimeInMillis();
	}

	/**
	 * Returns the time stamp of the provided second In EPOCH - START of the second
	 * 
	 * @param date
	 * 					The input epoch time
	 * @return
	 * 					The Start of second epoch milliseconds
	 */
	private static long getStartOfSecondEpoch(long date) {
		// Runs in the default zone, which does not change the result because only the millisecond
		// field is cleared; 1500 gives 1000 and -1500 gives -2000.
		Calendar calStart = Calendar.getInstance();
		calStart.setTimeInMillis(date);
		calStart.set(Calendar.MILLISECOND, 0);
		return calStart.getTimeInMillis();
	}

	/**
	 * Returns the time stamp of the provided second In EPOCH - END of the second
	 * 
	 * @param date
	 * 					The input epoch time
	 * @return
	 * 					The END of second epoch milliseconds
	 */
	private static long getEndOfSecondEpoch(long date) {
		// Sets the millisecond field to 999; 1500 gives 1999 and -1500 gives -1001.
		Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeInMillis(date);
		calEnd.set(Calendar.MILLISECOND, 999);
		return calEnd.getTimeInMillis();
	}

	
	/**
	 * Gets the ElasticSearch equals criteria Query builder based on the user provided filter object 
	 * 
	 * @param criteria
	 *            The Filter criteria object via which the query is formed
	 * @param values
	 *            The values for which the equals criteria to be applied on the table
	 * @param mappedColumnId
	 *            The column ID to be used for the query formation            
	 * @return 
	 *            The Query Builder Object
	 */
	private static QueryBuilder getESFilterValueForEqualsCriteria(FilterQuery criteria, List<String> values, String mappedColumnId) {

		// Decides by the size of the FilterQuery's own list, which equals values since values is a
		// copy of it; several values become one terms query on a de-duplicated set, one value a
		// term query.
		QueryBuilder filterBuilder;

		// check if more than one value present in list ifs yes the use TermsQuery filter else TermQuery filter
		if(criteria.getValues().size() > 1) {
			Set<? extends Object>  set = new HashSet<>(values);
			filterBuilder = QueryBuilders.termsQuery(mappedColumnId, set);			
		}
		else {
			filterBuilder = QueryBuilders.termQuery(mappedColumnId, values.get(0));
		}

		return filterBuilder;
	}

	/**
	 * Gets the ElasticSearch Matches criteria Query builder based on the user provided filter object 
	 * 
	 * @param criteria
	 *            The Filter criteria object via which the query is formed
	 * @param values
	 *            The values for which the match criteria to be applied on the table
	 * @param mappedColumnId
	 *            The column ID to be used for the query formation            
	 * @return
	 *            The Query Builder Object           
	 */
	private static QueryBuilder getESFilterValueForMatchCriteria(FilterQuery criteria, List<String> values, String mappedColumnId) {

		// Several values become one match query each, OR'ed in a bool (the transport client cannot
		// write a Set as a match value); a single value is matched directly.
		QueryBuilder filterBuilder = null;

		// if more than one value is present match against the set of values, else against the single value
		if(criteria.getValues().size() > 1) {
			Set<? extends Object>  set = new HashSet<>(values);
			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
			for (Object value : set) {
				boolQueryBuilder.should(QueryBuilders.matchQuery(mappedColumnId, value));
			}
			filterBuilder = boolQueryBuilder;
		}
		else {
			filterBuilder = QueryBuilders.matchQuery(mappedColumnId, values.get(0));
		}

		return filterBuilder;
	}

	/**
	 * Gets the ElasticSearch Contains criteria Query builder based on the user provided filter object 
	 * 
	 * @param mappedColumnId
	 *            The column ID used for the query formation            
	 * @param values
	 *            The values for which the contains criteria to be applied on the table
	 * @return 
	 *  		The List of Boolean Query Builder objects 
	 */
	private static List<BoolQueryBuilder> getESFilterValueForContainsCriteria(String mappedColumnId, List<String> values) {

		// Builds alternations of the form (.*v.*)| and flushes at indices 5, 10, 15 and so on, so
		// 13 values give regexps over indices 0-5, 6-10 and 11-12; each flush strips the trailing
		// |, and values are escaped so their characters match literally.
		String filterValue = "";

		List<BoolQueryBuilder> listOfQueryBuilder = new ArrayList<>(); 

		for(int index = 0; index < values.size(); index++) {

			filterValue += "(.*" + escapeESRegexChars(values.get(index))+".*)|";	

			if(index != 0 && index%5 == 0) {

				filterValue = filterValue.substring(0, filterValue.length()-1);
				BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
				boolQueryBuilder.should(QueryBuilders.regexpQuery(mappedColumnId, filterValue));
				listOfQueryBuilder.add(boolQueryBuilder);
				filterValue = "";
			}
		}

		if(!filterValue.isEmpty()) {

			filterValue = filterValue.substring(0, filterValue.length()-1);
			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
			boolQueryBuilder.should(QueryBuilders.regexpQuery(mappedColumnId, filterValue));
			listOfQueryBuilder.add(boolQueryBuilder);
		}

		return listOfQueryBuilder;
	}



	
	/**
	 * Escapes invalid regex characters from the input string
	 * 
	 * @param regexString
	 *            The string from which any invalid characters needs to be replaced with character escapes
	 * @return
	 * 			Valid String escaping all invalid regex characters with escape sequence
	 */
	private static String escapeESRegexChars(String regexString) { 

		// Puts a backslash before each character in the listed class, e.g. a.b+c becomes a\.b\+c.
		return regexString.replaceAll("([\\\\\\.\\@\\&\\[\\{\\~\\(\\)\\*\\#\\+\\?\\^\\$\\|\\\"])", "\\\\$1");
	}


	/**
	 * Gets the ElasticSearch Aggregation builder for the provided measure object and storage Information
	 * 
	 * @param measure
	 *            The aggregated measure object 
	 * @param expectedResultSize
	 *            The size of the expected result to be set in the query builder object
	 * @param precisionThreshold
	 *            The precision Threshold for the cardinality query builder
	 * @param storageInfo
	 * 			 The storage table(data or metadata) for which the query is required
	 * @return
	 *            The Abstract Aggregation Builder Query for the measure, null for unsupported aggregation types
	 */
	private static AbstractAggregationBuilder<?> getESAggMeasureBuilder(
			Measure measure, int expectedResultSize, long precisionThreshold, StorageInformation storageInfo) {

		// Every metric is named by the measure's storage column alias, the name later used by
		// post-filter bucket paths and by metric bucket orders.
		AbstractAggregationBuilder<?>  aggBuilder = null;
		ColumnInfo info = measure.getColumnInfo();

		SystemDataType dataType = info.getColumnType();

		// builds the metric aggregation for the aggregation type of the measure
		switch(measure.getAggregationType()) {
		case SUM:
			aggBuilder = AggregationBuilders.sum(measure.getStorageColumnAlias()).field(getKeywordFieldName(info.getColumnId(),dataType,storageInfo));
			break;
		case COUNT:
			aggBuilder = AggregationBuilders.count(measure.getStorageColumnAlias()).field(getKeywordFieldName(info.getColumnId(),dataType,storageInfo));
			break;
		case TERMS:
			aggBuilder = AggregationBuilders.terms(measure.getStorageColumnAlias()).field(getKeywordFieldName(info.getColumnId(),dataType,storageInfo)).size(expectedResultSize);
			
			break;
		case MIN:
			aggBuilder = AggregationBuilders.min(measure.getStorageColumnAlias()).field(getKeywordFieldName(info.getColumnId(),dataType,storageInfo));
			break;
		case MAX:
			aggBuilder = AggregationBuilders.max(measure.getStorageColumnAlias()).field(getKeywordFieldName(info.getColumnId(),dataType,storageInfo));
			break;
		case AVG:
			aggBuilder = AggregationBuilders.avg(measure.getStorageColumnAlias()).field(getKeywordFieldName(info.getColumnId(), dataType, storageInfo));
			break;
		case UNIQUECOUNT:
			aggBuilder = AggregationBuilders.cardinality(measure.getStorageColumnAlias()).field(getKeywordFieldName(info.getColumnId(),dataType,storageInfo)).precisionThreshold(precisionThreshold);
			break;
		// FIRSTVALUE and LASTVALUE return the single top hit when sorted ascending or descending
		// on the field, with only the stored column in the returned source.
		case FIRSTVALUE:
			aggBuilder = AggregationBuilders.topHits(measure.getStorageColumnAlias())
			.sort(getKeywordFieldName(info.getColumnId(),dataType,storageInfo), SortOrder.ASC)
			.fetchSource(storageInfo.getStorageColumnId(info.getColumnId()), null)
			.size(1);
			break;
		case LASTVALUE:
			aggBuilder = AggregationBuilders.topHits(measure.getStorageColumnAlias())
			.sort(getKeywordFieldName(info.getColumnId(),dataType,storageInfo), SortOrder.DESC)
			.fetchSource(storageInfo.getStorageColumnId(info.getColumnId()), null)
			.size(1);
			break;
		// Unlisted aggregation types give null.
		default:break;
		}

		return aggBuilder;
	}

	/**
	 * Constructs and returns Missing aggregation query builder Object for the provided column information and the measure Object 
	 * 
	 * @param measure
	 * 			The aggregated measure object
	 * @param storageInfo
	 * 			The storage table(data or metadata) for which this query object is required 
	 * @return
	 * 			Abstract Aggregation Builder query object for Missing Aggregation 
	 */
	private static AbstractAggregationBuilder<?> getMissingESAggMeasureBuilder(
			Measure measure, StorageInformation storageInfo) {

		// Named missing_<storage alias> so it does not clash with the metric aggregation of the
		// same measure.
		ColumnInfo info = measure.getColumnInfo();
		SystemDataType dataType = info.getColumnType();
		return AggregationBuilders.missing("missing_"+measure.getStorageColumnAlias()).field(getKeywordFieldName(info.getColumnId(),dataType,storageInfo));
	}

	
	/**
	 * Returns the mapped field name for the provided column, with the keyword extension for string-like data types
	 * when the storage maps keywords for the column
	 * 
	 * @param columnId
	 *            The field Name or column Id 
	 * @param columnDataType
	 * 				The data type of the provided column Id
	 * @param storageInfo
	 *             The storage table(data or metadata) for which this query object is required 
	 * @return 
	 *             The field name with its keyword extension to indicate to the ES that it is to be treated as a whole and no split indexing has to be performed on it
	 */
	private static String getKeywordFieldName(String columnId, SystemDataType columnDataType, StorageInformation storageInfo) {
		// Example: column c1 stored as f1 in DATA storage, typed STRING and keyword-mapped, gives
		// f1.keyword; numeric and date types never get the suffix.
		String fieldNameWithUntouched = changeToMappedColumnId(columnId, storageInfo);
		if(storageInfo.isMapKeywordInPrimaryKey(columnId) && (SystemDataType.STRING.equals(columnDataType) || SystemDataType.OBJECT.equals(columnDataType) || SystemDataType.RESOURCECONTENTSDESCRIPTOR.equals(columnDataType) || SystemDataType.LINKEDDATA.equals(columnDataType))) {
			fieldNameWithUntouched = changeToMappedColumnId(columnId, storageInfo) + "." + "keyword";
		}
		return fieldNameWithUntouched;
	}

	
	/**
	 * Gets the ElasticSearch cardinality Aggregation builder for the provided dimension object and storage Information
	 * 
	 * @param dimension
	 *            The Dimension object to be aggregated for the query builder 
	 * @param storageInfo
	 * 			 The storage table(data or metadata) for which the query is required
	 * @return
	 *            The Abstract Aggregation Builder Query for the cardinality without any precision criteria
	 */
	private static AbstractAggregationBuilder<?> getESCardinalityBuilderWithoutPrecision(Dimension dimension, StorageInformation storageInfo) {

		// Named by the dimension alias, with no precision threshold set.
		ColumnInfo info = dimension.getColumnInfo();
		SystemDataType dataType = info.getColumnType();
		return AggregationBuilders.cardinality(dimension.getColumnAlias()).field(getKeywordFieldName(info.getColumnId(),dataType,storageInfo));
	}

	
	/**
	 * Sets an ids query for the provided list of ids on the search request
	 * 
	 * @param searchRequest
	 * 			The search request to which the id filter has to be added
	 * @param ids
	 * 			The List of ids to be filtered while building the query
	 * @param expectedResultSize
	 * 			The Size of the expected result set 
	 * 
	 * @return
	 * 			The Search Request Object with the Ids Query object included in it
	 */
	public static SearchRequestBuilder getIdsQuery(SearchRequestBuilder searchRequest, List<String> ids, int expectedResultSize) {

		// Replaces any query already on the request; every listed id is matched and at most
		// expectedResultSize documents are returned.
		QueryBuilder filterQuery = null;

		filterQuery = QueryBuilders.idsQuery().addIds(ids.toArray(new String[ids.size()])) ;

		searchRequest = searchRequest.setQuery(filterQuery).setSize(expectedResultSize).setTrackTotalHits(true); 

		return searchRequest;
	}

	
	/**
	 * Returns the column ID used for the column id or field name provided as per the storage location
	 * 
	 * @param columnId
	 *            The field name of column whose mapped data is needed
	 * @param storageInfo
	 * 			 The storage table(data or metadata) for which this query object is required 
	 *            
	 * @return
	 *            Mapped storage column ID  
	 */
	private static String changeToMappedColumnId(String columnId, StorageInformation storageInfo) {
		// Only DATA storage translates the id through getStorageColumnId; other storage types, and
		// a null id, are returned unchanged.
		String mappedColumnId = columnId;

		if(columnId != null) {

			if(StorageInformation.StorageType.DATA == storageInfo.getStorageType()) 
				mappedColumnId = storageInfo.getStorageColumnId(columnId);

		}

		return mappedColumnId;
	}

}
