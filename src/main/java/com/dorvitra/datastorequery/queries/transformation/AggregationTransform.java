package com.dorvitra.datastorequery.queries.transformation;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An aggregation: dimensions to group by and measures to compute. The order of both sets matters
 * (aggregation nesting, x-axis choice, SQL column order); both start as empty LinkedHashSets.
 */
public class AggregationTransform {

	private Set<Dimension> dimensions = new LinkedHashSet<>();
	private Set<Measure> measures = new LinkedHashSet<>();

	public Set<Dimension> getDimensions() {
		return dimensions;
	}

	/**
	 * Stores the given set as it is; pass a LinkedHashSet to keep the order.
	 */
	public void setDimensions(Set<Dimension> dimensions) {
		this.dimensions = dimensions;
	}

	public Set<Measure> getMeasures() {
		return measures;
	}

	/**
	 * Stores the given set as it is; pass a LinkedHashSet to keep the order.
	 */
	public void setMeasures(Set<Measure> measures) {
		this.measures = measures;
	}
}
