/*
 * Base for API response wrappers that keep the raw response JSON and read single fields from it on
 * demand through JSON pointer evaluators. A missing field is logged at debug level with its
 * pointer text and then thrown as MissingJsonPropertyException, carrying the missing-property
 * error code. Each subclass supplies its own logger.
 */
package com.teltatec.adapters.iddataweb.api.model;

import com.teltatec.adapters.iddataweb.adapter.support.Error;
import com.teltatec.adapters.iddataweb.exception.MissingJsonPropertyException;
import com.teltatec.adapters.iddataweb.util.JsonPointerEvaluator;
import com.shaded.iddataweb.fasterxml.jackson.databind.JsonNode;

import org.shaded.iddataweb.adptlogger.AdptLogger;

public abstract class AbstractResponse {

	private static final String MISSING_JSON_PROPERTY_LOG_MSG = "JSON pointer '%s' could not be evaluated against the response JSON.";
	
	String json;
	
	AbstractResponse(final String json) {
		this.json = json;
	}
	
	/**
	 * jsonPointer is used only in the log message, while the evaluator decides what is actually
	 * read, so both must name the same path.
	 */
	JsonNode resolveJsonPointer(final String jsonPointer, final JsonPointerEvaluator jsonPointerEvaluator) throws MissingJsonPropertyException {
		JsonNode jsonNode = jsonPointerEvaluator.evaluateJsonPointer(json);		
		
		if (jsonNode == null) {
			getLogger().debug(String.format(MISSING_JSON_PROPERTY_LOG_MSG, jsonPointer));
			MissingJsonPropertyException missingJsonPropertyException = new MissingJsonPropertyException(
					Error.MISSING_JSON_PROPERTY_FROM_API_RESPONSE.getExceptionMessage());							
			missingJsonPropertyException.setErrorCode(Error.MISSING_JSON_PROPERTY_FROM_API_RESPONSE.getLoggerCode());
			throw missingJsonPropertyException;
		}
		
		return jsonNode;		
	}
	
	/**
	 * Lets the debug message go to the logger of the concrete subclass.
	 */
	abstract AdptLogger getLogger();
	
	public String getJson() {
		return json;
	}	
}
