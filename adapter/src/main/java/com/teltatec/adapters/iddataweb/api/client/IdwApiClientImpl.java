/*
 * Implements the API calls as JSON POST requests authenticated with a bearer token. The
 * constructor installs IdwApiErrorExtractor on the ApiClient base and precomputes the verify and
 * trust-device URLs by joining the base URL and each endpoint. verify and trustDevice serialise a
 * request model with the supplied ObjectMapper, send it through doRequest and wrap the returned
 * body in a response model. testIDDataWebConnection sends a verify request through tryExecute and
 * hands back the unread response. Instances come only from Builder, which rejects a missing HTTP
 * client or ObjectMapper and blank URL parts.
 */
package com.teltatec.adapters.iddataweb.api.client;

import com.teltatec.adapters.iddataweb.adapter.support.Error;
import com.teltatec.adapters.iddataweb.api.error.IdwApiErrorExtractor;
import com.teltatec.adapters.iddataweb.api.model.ApSessionIdAttribute;
import com.teltatec.adapters.iddataweb.api.model.TrustDeviceRequest;
import com.teltatec.adapters.iddataweb.api.model.TrustDeviceResponse;
import com.teltatec.adapters.iddataweb.api.model.UserAttribute;
import com.teltatec.adapters.iddataweb.api.model.VerifyRequest;
import com.teltatec.adapters.iddataweb.api.model.VerifyResponse;
import com.teltatec.adapters.iddataweb.exception.ApiException;
import com.teltatec.adapters.iddataweb.exception.TrustDeviceRequestException;
import com.teltatec.adapters.iddataweb.exception.VerifyRequestException;
import com.shaded.iddataweb.fasterxml.jackson.core.JsonProcessingException;
import com.shaded.iddataweb.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.shaded.iddataweb.apache.commons.lang3.StringUtils;
import org.shaded.iddataweb.apache.hc.client5.http.classic.methods.HttpPost;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.shaded.iddataweb.apache.hc.core5.http.ContentType;
import org.shaded.iddataweb.apache.hc.core5.http.io.entity.StringEntity;

public class IdwApiClientImpl extends ApiClient implements IdwApiClient {
  private ObjectMapper objectMapper;
  private String apiKey;
  private String idwBaseUrl;
  private String verifyEndpoint;
  private String trustDeviceEndpoint;

  private String verifyApiUrl;
  /**
   * Derived once in the constructor and reused for every request.
   */
  private String trustDeviceApiUrl;

  private static final String BEARER_AUTH_HEADER_FORMAT = "Bearer %s";

  /**
   * Joins by plain concatenation: base "B" with endpoint "/verify" gives "B/verify", but a base
   * ending in "/" gives "B//verify". So the base URL is expected without a trailing slash.
   */
  private IdwApiClientImpl(Builder builder) {
    super(builder.closeableHttpClient);
    // Installed so that the body of a non-200 response is read for an API error code and
    // description.
    super.setErrorExtractor(IdwApiErrorExtractor.getInstance());

    this.objectMapper = builder.objectMapper;
    this.apiKey = builder.apiKey;
    this.idwBaseUrl = builder.idwBaseUrl;
    this.verifyEndpoint = builder.verifyEndpoint;
    this.trustDeviceEndpoint = builder.trustDeviceEndpoint;

    this.verifyApiUrl = idwBaseUrl + verifyEndpoint;
    this.trustDeviceApiUrl = idwBaseUrl + trustDeviceEndpoint;
  }

  @Override
  public VerifyResponse verify(String token, String credential, List<UserAttribute> userAttributes,
                               boolean useFlatVerifyEndpoint)
    throws ApiException, VerifyRequestException {
    HttpPost httpPost = new HttpPost(verifyApiUrl);
    setHeaders(httpPost, token);
    VerifyRequest verifyRequest = new VerifyRequest(credential, userAttributes);

    try {
      String verifyRequestJson = objectMapper.writeValueAsString(verifyRequest);
      StringEntity stringEntity = new StringEntity(verifyRequestJson, ContentType.APPLICATION_JSON);
      httpPost.setEntity(stringEntity);

      String json = doRequest(httpPost);

      // useFlatVerifyEndpoint changes neither the URL nor the request body. It is only passed to
      // VerifyResponse together with the returned body.
      return new VerifyResponse(json, useFlatVerifyEndpoint);
    } catch (JsonProcessingException e) {
      throw new VerifyRequestException(Error.CANT_PARSE_API_REQUEST_BODY.getExceptionMessage(),
                                       Error.CANT_PARSE_API_REQUEST_BODY.getLoggerCode(), e);
    }
  }

  @Override
  public TrustDeviceResponse trustDevice(String token, String asi, String credential,
                                         List<UserAttribute> userAttributes)
    throws ApiException, TrustDeviceRequestException {
    HttpPost httpPost = new HttpPost(trustDeviceApiUrl);
    setHeaders(httpPost, token);
    TrustDeviceRequest trustDeviceRequest =
      new TrustDeviceRequest(asi, apiKey, credential, userAttributes);

    try {
      String trustDeviceRequestJson = objectMapper.writeValueAsString(trustDeviceRequest);
      StringEntity stringEntity = new StringEntity(trustDeviceRequestJson, ContentType.APPLICATION_JSON);
      httpPost.setEntity(stringEntity);

      String json = doRequest(httpPost);

      return new TrustDeviceResponse(json);
    } catch (JsonProcessingException e) {
      throw new TrustDeviceRequestException(Error.CANT_PARSE_API_REQUEST_BODY.getExceptionMessage(),
                                            Error.CANT_PARSE_API_REQUEST_BODY.getLoggerCode(), e);
    }
  }

  @Override
  public CloseableHttpResponse testIDDataWebConnection(String token) throws ApiException, VerifyRequestException {
    // Uses the same URL and request shape as verify but sends through tryExecute. A non-200 status
    // therefore raises nothing here, and the error extractor is never applied.
    HttpPost httpPost = new HttpPost(verifyApiUrl);
    setHeaders(httpPost, token);
    // A fixed test credential is used, and each test gets a new random session id, so
    // repeated tests never reuse one.
    String credential = "pfTestConnectionUser";
    String apSessionId = UUID.randomUUID().toString();
    // The session id is the only attribute, and Collections.singletonList makes the list
    // immutable.
    List<UserAttribute> userAttributes = Collections.singletonList(new ApSessionIdAttribute(apSessionId));
    VerifyRequest verifyRequest = new VerifyRequest(credential, userAttributes);

    try {
      String verifyRequestJson = objectMapper.writeValueAsString(verifyRequest);
      StringEntity stringEntity = new StringEntity(verifyRequestJson, ContentType.APPLICATION_JSON);
      httpPost.setEntity(stringEntity);

      return tryExecute(httpPost);
    } catch (JsonProcessingException e) {
      throw new VerifyRequestException(Error.CANT_PARSE_API_REQUEST_BODY.getExceptionMessage(),
                                       Error.CANT_PARSE_API_REQUEST_BODY.getLoggerCode(), e);
    }
  }

  private void setHeaders(HttpPost httpPost, String token) {
    // Example: token abc gives the header value "Bearer abc", and a null token gives "Bearer
    // null", because String.format prints null as text.
    String authorizationHeaderValue = String.format(BEARER_AUTH_HEADER_FORMAT, token);
    httpPost.setHeader("Authorization", authorizationHeaderValue);
    // Set explicitly, even though the StringEntity also carries an application/json content type.
    httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
  }

  /**
   * Each setter returns the builder for chaining, and nothing is checked until build is called.
   */
  public static class Builder {
    private CloseableHttpClient closeableHttpClient;
    private ObjectMapper objectMapper;
    private String apiKey;
    private String idwBaseUrl;
    private String verifyEndpoint;
    private String trustDeviceEndpoint;

    public Builder setCloseableHttpClient(CloseableHttpClient closeableHttpClient) {
      this.closeableHttpClient = closeableHttpClient;
      return this;
    }

    public Builder setObjectMapper(ObjectMapper objectMapper) {
      this.objectMapper = objectMapper;
      return this;
    }

    public Builder setApiKey(String apiKey) {
      this.apiKey = apiKey;
      return this;
    }

    public Builder setIdwBaseUrl(String idwBaseUrl) {
      this.idwBaseUrl = idwBaseUrl;
      return this;
    }

    public Builder setVerifyEndpoint(String verifyEndpoint) {
      this.verifyEndpoint = verifyEndpoint;
      return this;
    }

    public Builder setTrustDeviceEndpoint(String trustDeviceEndpoint) {
      this.trustDeviceEndpoint = trustDeviceEndpoint;
      return this;
    }

    /**
     * apiKey is not checked, so a client without one can still be built; only trust-device
     * requests send it. Blank means null, empty or whitespace-only, as StringUtils.isBlank defines
     * it.
     */
    public IdwApiClientImpl build() {
      if (this.objectMapper == null ||
          this.closeableHttpClient == null ||
          StringUtils.isBlank(this.idwBaseUrl) ||
          StringUtils.isBlank(this.verifyEndpoint) ||
          StringUtils.isBlank(this.trustDeviceEndpoint)) {
        throw new IllegalArgumentException(
          "All fields are required to be non null/blank for an instance of " + this.getClass().getSimpleName());
      }

      return new IdwApiClientImpl(this);
    }
  }
}
