package com.teltatec.adapters.iddataweb.api.client;

import com.teltatec.adapters.iddataweb.api.model.TokenResponse;
import com.teltatec.adapters.iddataweb.exception.ApiException;

/**
 * Gets access tokens for the ID DataWeb API with the client credentials it was built with.
 */
public interface IdwTokenClient {
  TokenResponse getToken() throws ApiException;
}
