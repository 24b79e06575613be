package com.dorvitra.platformsdk.utilities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON conversion over one shared Jackson ObjectMapper. Output is compact and enums are written
 * by name.
 */
public final class Serialize_JSON {

	private static final Logger LOGGER = LoggerFactory.getLogger(Serialize_JSON.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Serialize_JSON() {
	}

	public static String getJSONString(Object value) throws JsonProcessingException {
		return MAPPER.writeValueAsString(value);
	}

	/**
	 * Best-effort JSON for log messages: it never throws, and on any failure it returns a text
	 * that names the object's class and the error.
	 */
	public static String getJSONStringForLogging(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (Exception e) {
			LOGGER.debug("getJSONStringForLogging: unable to serialize object, Exception: ", e);
			return "<unserializable " + (value == null ? null : value.getClass().getName()) + ": " + e + ">";
		}
	}

	public static <T> T getObject(String json, Class<T> clazz) throws IOException {
		return MAPPER.readValue(json, clazz);
	}

	public static <T> T getObject(String json, TypeReference<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}
}
