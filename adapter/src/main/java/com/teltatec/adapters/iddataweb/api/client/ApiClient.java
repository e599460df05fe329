/*
 * Base for the adapter's HTTP clients; it turns transport and API failures into ApiException.
 * Subclasses call doRequest, which sends through tryExecute and then hands the response to
 * retrieveResponseBody. They can also call tryExecute alone to get the raw response. A non-200
 * status is always an error, and its body is parsed for an API code and description only when a
 * subclass has installed an ErrorExtractor. A 200 body is still scanned with the
 * IdwApiErrorExtractor singleton and rejected when it carries both an error code and a
 * description.
 */
package com.teltatec.adapters.iddataweb.api.client;

import com.teltatec.adapters.iddataweb.adapter.support.Error;
import com.teltatec.adapters.iddataweb.api.error.ErrorExtractor;
import com.teltatec.adapters.iddataweb.api.error.IdwApiErrorExtractor;
import com.teltatec.adapters.iddataweb.exception.ApiException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.shaded.iddataweb.apache.commons.lang3.StringUtils;
import org.shaded.iddataweb.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.shaded.iddataweb.apache.hc.core5.http.HttpEntity;
import org.shaded.iddataweb.apache.hc.core5.http.HttpStatus;
import org.shaded.iddataweb.apache.hc.core5.http.ParseException;
import org.shaded.iddataweb.apache.hc.core5.http.io.entity.EntityUtils;

abstract class ApiClient {
  private CloseableHttpClient closeableHttpClient;
  /**
   * Null until a subclass calls setErrorExtractor. While it is null, non-200 bodies are not read.
   */
  private ErrorExtractor errorExtractor;

  ApiClient(CloseableHttpClient closeableHttpClient) {
    this.closeableHttpClient = closeableHttpClient;
  }

  /**
   * Returns the response unread, and the caller must read or consume its entity. Only IOException
   * is wrapped, with the CANT_CONNECT_TO_API logger code; unchecked exceptions pass through.
   */
  CloseableHttpResponse tryExecute(HttpUriRequest httpUriRequest) throws ApiException {
    CloseableHttpResponse closeableHttpResponse;

    try {
      closeableHttpResponse = closeableHttpClient.execute(httpUriRequest);
    } catch (IOException e) {
      ApiException apiException = new ApiException(Error.CANT_CONNECT_TO_API.getExceptionMessage(), e);
      apiException.setErrorCode(Error.CANT_CONNECT_TO_API.getLoggerCode());
      throw apiException;
    }

    return closeableHttpResponse;
  }

  String retrieveResponseBody(CloseableHttpResponse closeableHttpResponse) throws ApiException {
    String responseBody;

    HttpEntity httpEntity = closeableHttpResponse.getEntity();
    int statusCode = closeableHttpResponse.getCode();
    String reasonPhrase = closeableHttpResponse.getReasonPhrase();

    if (statusCode != HttpStatus.SC_OK) {
      // Example: status 503 with reason Service Unavailable fills the BAD_RESPONSE_FROM_API
      // template with 503 and that phrase. The exception also keeps the status and the reason as
      // separate fields.
      String errorMessage =
        String.format(Error.BAD_RESPONSE_FROM_API.getExceptionMessage(), statusCode, reasonPhrase);
      ApiException apiException = new ApiException(errorMessage);
      apiException.setErrorCode(Error.BAD_RESPONSE_FROM_API.getLoggerCode());
      apiException.setStatusCode(statusCode);
      apiException.setReasonPhrase(reasonPhrase);

      if (errorExtractor != null) {
        try {
          responseBody = EntityUtils.toString(httpEntity, StandardCharsets.UTF_8.name());

          // A blank body or a blank extracted value leaves the matching API field unset, so
          // callers test these fields with isNotBlank.
          if (StringUtils.isNotBlank(responseBody)) {
            String errorCode = errorExtractor.extractErrorCode(responseBody);

            if (StringUtils.isNotBlank(errorCode)) {
              apiException.setApiErrorCode(errorCode);
            }

            String errorDescription = errorExtractor.extractErrorDescription(responseBody);

            if (StringUtils.isNotBlank(errorDescription)) {
              apiException.setApiErrorDescription(errorDescription);
            }
          }
        } catch (IOException | ParseException e) {
          // No additional logging necessary
        } finally {
          // Releases the connection even when reading or extraction failed.
          EntityUtils.consumeQuietly(httpEntity);
        }
      }

      // Thrown whether or not extraction succeeded. A read failure loses only the API code and
      // description.
      throw apiException;
    }

    try {
      responseBody = EntityUtils.toString(httpEntity, StandardCharsets.UTF_8.name());
      // A 200 response can still report an error in its body, and checkForApiErrors turns that
      // into an ApiException. The catch below does not handle that exception, but the finally
      // still consumes the entity.
      checkForApiErrors(responseBody);
    } catch (IOException | ParseException e) {
      ApiException apiException =
        new ApiException(Error.CANT_READ_RESPONSE_FROM_API.getExceptionMessage(), e);
      apiException.setErrorCode(Error.CANT_READ_RESPONSE_FROM_API.getLoggerCode());
      throw apiException;
    } finally {
      EntityUtils.consumeQuietly(httpEntity);
    }

    return responseBody;
  }

  String doRequest(HttpUriRequest httpUriRequest) throws ApiException {
    CloseableHttpResponse closeableHttpResponse = tryExecute(httpUriRequest);
    return retrieveResponseBody(closeableHttpResponse);
  }

  void setErrorExtractor(ErrorExtractor errorExtractor) {
    this.errorExtractor = errorExtractor;
  }

  /**
   * Uses the IdwApiErrorExtractor singleton directly, whatever extractor is installed, and throws
   * only when both the code and the description are non-blank. The logger code is
   * BAD_RESPONSE_FROM_API, as on the non-200 path, and no status code is set.
   */
  private void checkForApiErrors(String json) throws ApiException {
    String errorCode = IdwApiErrorExtractor.getInstance().extractErrorCode(json);
    String errorDescription = IdwApiErrorExtractor.getInstance().extractErrorDescription(json);

    if (StringUtils.isNotBlank(errorCode) && StringUtils.isNotBlank(errorDescription)) {
      String errorMessage = String.format(Error.ERROR_RESPONSE_FROM_API.getExceptionMessage(),
                                          errorCode,
                                          errorDescription);
      ApiException apiException = new ApiException(errorMessage);
      apiException.setErrorCode(Error.BAD_RESPONSE_FROM_API.getLoggerCode());
      apiException.setApiErrorCode(errorCode);
      apiException.setApiErrorDescription(errorDescription);
      throw apiException;
    }
  }
}
