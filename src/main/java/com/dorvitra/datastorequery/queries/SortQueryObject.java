package com.dorvitra.datastorequery.queries;

import com.dorvitra.datastorequery.common.Constants;

/**
 * One sort key of a query: the column, the direction and where records without the field go
 * (null means last).
 */
public class SortQueryObject {

	private ColumnInfo columnInfo;
	private Constants.SortDirection direction;
	private Constants.MissingFieldSortDirection missingFieldDirection;

	public ColumnInfo getColumnInfo() {
		return columnInfo;
	}

	public void setColumnInfo(ColumnInfo columnInfo) {
		this.columnInfo = columnInfo;
	}

	public Constants.SortDirection getDirection() {
		return direction;
	}

	public void setDirection(Constants.SortDirection direction) {
		this.direction = direction;
	}

	public Constants.MissingFieldSortDirection getMissingFieldDirection() {
		return missingFieldDirection;
	}

	public void setMissingFieldDirection(Constants.MissingFieldSortDirection missingFieldDirection) {
		this.missingFieldDirection = missingFieldDirection;
	}
}
