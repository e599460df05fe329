package com.teltatec.adapters.iddataweb.api.error;

/**
 * Reads the error code and description from an API response body.
 */
public interface ErrorExtractor {
	String extractErrorCode(String responseJson);

	String extractErrorDescription(String responseJson);
}
