/*
 * Wraps a trust-device response body and exposes its asi and status fields, read on each call
 * through JSON pointer evaluators built once per class. STATUS_SUCCESS is the status text the
 * class publishes for comparison with getStatus. An absent field raises
 * MissingJsonPropertyException from the base class.
 */
package com.teltatec.adapters.iddataweb.api.model;

import com.teltatec.adapters.iddataweb.exception.MissingJsonPropertyException;
import com.teltatec.adapters.iddataweb.util.JsonPointerEvaluator;
import com.teltatec.adapters.iddataweb.util.ObjectMapperUtil;

import org.shaded.iddataweb.adptlogger.AdptLogger;
import org.shaded.iddataweb.adptlogger.LoggerConfiguration;

/**
 * Trust device response object. 
 *
 */
public class TrustDeviceResponse extends AbstractResponse {	

	public static final String STATUS_SUCCESS = "SUCCESS";

	private static final AdptLogger LOG = new AdptLogger(TrustDeviceResponse.class.getName(), LoggerConfiguration.getInstance());
	private static final String ASI_JSON_POINTER = "/asi";
	private static final JsonPointerEvaluator ASI_JSON_POINTER_EVALUATOR = new JsonPointerEvaluator(
	    ObjectMapperUtil.getObjectMapper(), ASI_JSON_POINTER);
	private static final String STATUS_JSON_POINTER = "/status";
	private static final JsonPointerEvaluator STATUS_JSON_POINTER_EVALUATOR = new JsonPointerEvaluator(
	    ObjectMapperUtil.getObjectMapper(), STATUS_JSON_POINTER);
	
	public TrustDeviceResponse(final String json) {
		super(json);
	}

	public String getAsi() throws MissingJsonPropertyException {
		return resolveJsonPointer(ASI_JSON_POINTER, ASI_JSON_POINTER_EVALUATOR).asText();
	}
	
	public String getStatus() throws MissingJsonPropertyException {
		// The status is returned as raw text, with no change to case or whitespace.
		return resolveJsonPointer(STATUS_JSON_POINTER, STATUS_JSON_POINTER_EVALUATOR).asText();
	}

	@Override
	AdptLogger getLogger() {
		return LOG;
	}
}
