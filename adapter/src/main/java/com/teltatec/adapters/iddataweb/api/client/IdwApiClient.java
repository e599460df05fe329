/*
 * Declares the calls made to the remote API. Each call takes a bearer token obtained beforehand,
 * and two of them return parsed response models.
 */
package com.teltatec.adapters.iddataweb.api.client;

import com.teltatec.adapters.iddataweb.api.model.TrustDeviceResponse;
import com.teltatec.adapters.iddataweb.api.model.UserAttribute;
import com.teltatec.adapters.iddataweb.api.model.VerifyResponse;
import com.teltatec.adapters.iddataweb.exception.ApiException;
import com.teltatec.adapters.iddataweb.exception.TrustDeviceRequestException;
import com.teltatec.adapters.iddataweb.exception.VerifyRequestException;

import java.util.List;

import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpResponse;

public interface IdwApiClient {
  VerifyResponse verify(String token, String credential, List<UserAttribute> userAttributes,
                        boolean useFlatVerifyEndpoint) throws ApiException, VerifyRequestException;

  TrustDeviceResponse trustDevice(String token, String asi, String credential,
                                  List<UserAttribute> userAttributes)
    throws ApiException, TrustDeviceRequestException;

  /**
   * Returns the raw response without checking its status. The caller must check the code and
   * consume the entity.
   */
  CloseableHttpResponse testIDDataWebConnection(String token) throws ApiException, VerifyRequestException;
}
