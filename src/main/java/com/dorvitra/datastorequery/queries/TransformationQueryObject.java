/*
 * Holds the transformation a query applies as two independent fields, a type and an
 * AggregationTransform, both null on a new object. Nothing links the two, so callers set both:
 * AGGREGATE together with a filled transform, as the example and the tests do.
 */
package com.dorvitra.datastorequery.queries;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.transformation.AggregationTransform;

/**
 * The transformation a query applies to the matched records, e.g. an aggregation.
 */
public class TransformationQueryObject {

	private Constants.TransformationType transformationType;
	private AggregationTransform aggregationTransform;

	public Constants.TransformationType getTransformationType() {
		return transformationType;
	}

	public void setTransformationType(Constants.TransformationType transformationType) {
		this.transformationType = transformationType;
	}

	public AggregationTransform getAggregationTransform() {
		return aggregationTransform;
	}

	public void setAggregationTransform(AggregationTransform aggregationTransform) {
		this.aggregationTransform = aggregationTransform;
	}
}
