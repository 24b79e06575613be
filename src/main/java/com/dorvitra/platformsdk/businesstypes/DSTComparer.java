package com.dorvitra.platformsdk.businesstypes;

/**
 * Holder of the differences found between a stored dataset type (DST) and its new version.
 */
public class DSTComparer {

	/**
	 * One difference of a property between the stored DST and the new one.
	 */
	public enum CompareResult {
		NEW_PROP_ADDED, PROP_DATATYPE_CHANGE, PROP_ISMULTIVALUE_CHANGE
	}
}
