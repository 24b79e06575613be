package com.dorvitra.platformsdk.utilities;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Conversion between epoch milliseconds and ISO-8601 date-times in UTC.
 */
public final class DateTimeHelper {

	private static final DateTimeFormatter ISO_MILLIS =
			DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private DateTimeHelper() {
	}

	/**
	 * Formats epoch milliseconds as UTC with milliseconds, e.g. -1 gives
	 * "1969-12-31T23:59:59.999Z", which Elasticsearch's default date mapping accepts.
	 */
	public static String convertEPOCHToISOSupportedDateTime(long epochMillis) {
		return ISO_MILLIS.format(Instant.ofEpochMilli(epochMillis));
	}

	/**
	 * Parses an ISO-8601 date-time with Z or an offset back to epoch milliseconds. Bad input
	 * throws DateTimeParseException.
	 */
	public static long convertDateTimeToEPOCH(String dateTime) {
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(dateTime, Instant::from).toEpochMilli();
	}
}
