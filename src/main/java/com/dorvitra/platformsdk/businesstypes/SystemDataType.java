package com.dorvitra.platformsdk.businesstypes;

/**
 * Data types a dataset type (DST) property can have. Each one picks the storage column prefix,
 * the Elasticsearch field type, the Ignite column type and the value conversion.
 */
public enum SystemDataType {
	STRING, INT, LONG, DOUBLE, BOOL, DATE, DATETIME, TIME, LINKEDDATA, RESOURCECONTENTSDESCRIPTOR, OBJECT,
	GEOSHAPE, GEOPOINT
}
