/*
 * Pulls an error code and an error description out of IDW error response JSON through JSON pointer
 * evaluators built once per class, and returns empty strings when a field is absent. getInstance
 * creates the instance lazily and hands it out; the token client installs it as its error
 * extractor.
 */
package com.teltatec.adapters.iddataweb.api.error;

import com.teltatec.adapters.iddataweb.util.JsonPointerEvaluator;
import com.teltatec.adapters.iddataweb.util.ObjectMapperUtil;
import com.shaded.iddataweb.fasterxml.jackson.databind.JsonNode;

/**
 * IDW specific implementation of {@link com.teltatec.adapters.iddataweb.api.error.ErrorExtractor}.
 *
 */
public class IdwApiErrorExtractor implements ErrorExtractor {
	private static final String RESPONSE_CODE_JSON_POINTER = "/responseCode";
	private static final JsonPointerEvaluator RESPONSE_CODE_JSON_POINTER_EVALUATOR = new JsonPointerEvaluator(
	    ObjectMapperUtil.getObjectMapper(), RESPONSE_CODE_JSON_POINTER);
	private static final String ERROR_CODE_JSON_POINTER = "/errorCode";
	private static final JsonPointerEvaluator ERROR_CODE_JSON_POINTER_EVALUATOR = new JsonPointerEvaluator(
	    ObjectMapperUtil.getObjectMapper(), ERROR_CODE_JSON_POINTER);
	private static final String ERROR_DESC_JSON_POINTER = "/errorDescription";
	private static final JsonPointerEvaluator ERROR_DESC_JSON_POINTER_EVALUATOR = new JsonPointerEvaluator(
	    ObjectMapperUtil.getObjectMapper(), ERROR_DESC_JSON_POINTER);
	/**
	 * Created on the first getInstance call and reused on later calls.
	 */
	private static IdwApiErrorExtractor INSTANCE;
	
	public static IdwApiErrorExtractor getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new IdwApiErrorExtractor();
		}			
		return INSTANCE;
	}
	
	@Override
	public String extractErrorCode(final String responseJson) {
		String errorCode = "";
		
		// errorCode takes precedence, and responseCode is read only when errorCode is absent. For
		// example, {"responseCode":"401"} yields "401", while
		// {"errorCode":"E1","responseCode":"401"} yields "E1".
		JsonNode errorCodeNode = ERROR_CODE_JSON_POINTER_EVALUATOR.evaluateJsonPointer(responseJson);
		if (errorCodeNode != null) {
			// asText gives the text form of numeric values too; for example, 401 becomes "401".
			errorCode = errorCodeNode.asText();
		} else {
			JsonNode responseCodeNode = RESPONSE_CODE_JSON_POINTER_EVALUATOR.evaluateJsonPointer(responseJson);
			if (responseCodeNode != null) {
				errorCode = responseCodeNode.asText();
			}
		}
		
		return errorCode;
	}
	
	@Override
	public String extractErrorDescription(final String responseJson) {
		String errorDescription = "";
		
		// There is no fallback field, so an absent errorDescription gives "".
		JsonNode errorDescNode = ERROR_DESC_JSON_POINTER_EVALUATOR.evaluateJsonPointer(responseJson);
		if (errorDescNode != null) {
			errorDescription = errorDescNode.asText();
		} 
		
		return errorDescription;
	}
}
