package com.dorvitra.platformsdk.businesstypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Details of a dataset type (DST), read from the DSTSchema JSON of a dataset's meta record.
 * Properties the JSON holds beyond the ones below are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DSTDetails {

	/**
	 * Edit state of a record, stored by its name.
	 */
	public enum EditType {
		DELETED
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
