/*
 * Wraps the token endpoint body and exposes access_token and expires_in, each read again from the
 * raw JSON on every getter call. The evaluators are built once per class and shared by all
 * instances. A missing field throws MissingJsonPropertyException from the base class.
 */
package com.teltatec.adapters.iddataweb.api.model;

import com.teltatec.adapters.iddataweb.exception.MissingJsonPropertyException;
import com.teltatec.adapters.iddataweb.util.JsonPointerEvaluator;
import com.teltatec.adapters.iddataweb.util.ObjectMapperUtil;

import org.shaded.iddataweb.adptlogger.AdptLogger;
import org.shaded.iddataweb.adptlogger.LoggerConfiguration;

/**
 * Token response object. 
 *
 */
public class TokenResponse extends AbstractResponse {
	private static final AdptLogger LOG = new AdptLogger(TokenResponse.class.getName(), LoggerConfiguration.getInstance());
	private static final String ACCESS_TOKEN_POINTER = "/access_token";	
	private static final JsonPointerEvaluator ACCESS_TOKEN_JSON_POINTER_EVALUATOR = new JsonPointerEvaluator(
	    ObjectMapperUtil.getObjectMapper(), ACCESS_TOKEN_POINTER);
	private static final String EXPIRES_IN_JSON_POINTER = "/expires_in";			
	private static final JsonPointerEvaluator EXPIRES_IN_JSON_POINTER_EVALUATOR = new JsonPointerEvaluator(
	    ObjectMapperUtil.getObjectMapper(), EXPIRES_IN_JSON_POINTER);
	
	public TokenResponse(final String json) {
		super(json);
	}
	
	public String getAccessToken() throws MissingJsonPropertyException {
		// asText returns the text form of non-text values too, such as a number given as the
		// token.
		return resolveJsonPointer(ACCESS_TOKEN_POINTER, ACCESS_TOKEN_JSON_POINTER_EVALUATOR).asText();
	}

	public long getExpiresIn() throws MissingJsonPropertyException {
		// asLong converts numeric text as well, so "3600" and 3600 both give 3600; a value that is
		// not numeric gives 0.
		return resolveJsonPointer(EXPIRES_IN_JSON_POINTER, EXPIRES_IN_JSON_POINTER_EVALUATOR).asLong();
	}

	@Override
	AdptLogger getLogger() {		
		return LOG;
	}
}
