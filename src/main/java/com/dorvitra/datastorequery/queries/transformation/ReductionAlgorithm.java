package com.dorvitra.datastorequery.queries.transformation;

import com.dorvitra.datastorequery.common.Constants;

/**
 * A "top N" style limit: rows of a query, or buckets of a dimension.
 */
public class ReductionAlgorithm {

	private Constants.LimitCriteria limitCriteria;
	private int limit;

	public Constants.LimitCriteria getLimitCriteria() {
		return limitCriteria;
	}

	public void setLimitCriteria(Constants.LimitCriteria limitCriteria) {
		this.limitCriteria = limitCriteria;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
