/*
 * Runs an on-demand connection test and returns a one-line status message for display.
 * actionInvoked reads every connection setting from the Configuration and builds one HTTP client,
 * which the token client and the API client share. It then gets a bearer token through TokenUtil
 * and sends a test verify request. HTTP 200 means success; other statuses report their code and
 * reason phrase; API error codes choose between an access-denied hint and a generic hint; any
 * other exception gives the generic hint. The shared client is closed on every path that reaches
 * the try block before the message is returned.
 */
package com.teltatec.adapters.iddataweb.action;

import com.teltatec.adapters.iddataweb.adapter.support.Error;
import com.teltatec.adapters.iddataweb.api.client.IdwApiClient;
import com.teltatec.adapters.iddataweb.api.client.IdwApiClientImpl;
import com.teltatec.adapters.iddataweb.api.client.IdwTokenClient;
import com.teltatec.adapters.iddataweb.api.client.IdwTokenClientImpl;
import com.teltatec.adapters.iddataweb.api.error.IdwApiError;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ApiKeyField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ClientIDField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ClientSecretField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ConnectionTimeoutField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.IdwBaseUrlField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ProxyHostField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ProxyPortField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ProxySettingsRadioGroupField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ReadTimeoutField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.TokenEndpointField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.TrustDeviceEndpointField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.VerifyEndpointField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.VerifyHttpsHostnameField;
import com.teltatec.adapters.iddataweb.exception.ApiException;
import com.teltatec.adapters.iddataweb.util.HttpClientBuilder;
import com.teltatec.adapters.iddataweb.util.ObjectMapperUtil;
import com.teltatec.adapters.iddataweb.util.TokenUtil;
import com.teltatec.adapters.iddataweb.util.UrlUtil;

import org.shaded.iddataweb.adptlogger.AdptLogger;
import org.shaded.iddataweb.adptlogger.LoggerConfiguration;
import org.shaded.iddataweb.apache.commons.lang3.StringUtils;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.shaded.iddataweb.apache.hc.core5.http.HttpStatus;
import org.shaded.iddataweb.apache.hc.core5.http.io.entity.EntityUtils;
import org.shaded.iddataweb.apache.hc.core5.io.CloseMode;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;

public class TestIdwConnectionAction implements ActionDescriptor.Action {
  /**
   * Writes at debug level only. An entry logged here is what lets the user-facing text add the
   * server-log hint.
   */
  private static final AdptLogger LOG = new AdptLogger(TestIdwConnectionAction.class.getName(),
    LoggerConfiguration.getInstance());

  private static final String CONNECTION_SUCCESSFUL = "Connection was successful.";
  private static final String CONNECTION_UNSUCCESSFUL = "Connection was unsuccessful.";
  /**
   * Built once from the fields' display names. It is the fallback text for API errors without a
   * denied-access code, for errors with no API code at all, and for any other exception.
   */
  private static final String CONNECTION_UNSUCCESSFUL_UNKNOWN =
    CONNECTION_UNSUCCESSFUL + " Please check the values of the '" + ClientIDField.NAME + "', '" +
      ClientSecretField.NAME + "', and '" + IdwBaseUrlField.NAME +
      "' fields as well as proxy configuration, if applicable.";

  @Override
  public String actionInvoked(Configuration configuration) {
    String connectionResultMsg;
    String clientId = ClientIDField.getClientID(configuration);
    String clientSecret = ClientSecretField.getClientSecret(configuration);
    String apiKey = ApiKeyField.getApiKey(configuration);
    String idwBaseUrl = IdwBaseUrlField.getIdwBaseUrl(configuration);
    String tokenEndpoint = TokenEndpointField.getTokenEndpoint(configuration);
    String verifyEndpoint = VerifyEndpointField.getVerifyEndpoint(configuration);
    String trustDeviceEndpoint = TrustDeviceEndpointField.getTrustDeviceEndpoint(configuration);
    int readTimeout = ReadTimeoutField.getReadTimeout(configuration);
    int connectionTimeout = ConnectionTimeoutField.getConnectionTimeout(configuration);
    String proxySettings = ProxySettingsRadioGroupField.getProxySettings(configuration);
    String proxyHost = ProxyHostField.getProxyHost(configuration);
    int proxyPort = ProxyPortField.getProxyPort(configuration);
    boolean verifyHttpsHostname = VerifyHttpsHostnameField.isVerifyHttpsHostname(configuration);
    
    // One client serves both the token call and the API call, using the configured timeouts and
    // proxy. It must stay open until both calls finish, so it is closed only in the finally block
    // below.
    CloseableHttpClient closeableHttpClient = new HttpClientBuilder()
      .setReadTimeout(readTimeout)
      .setConnectionTimeout(connectionTimeout)
      .setProxySettings(proxySettings)
      .setProxyHost(proxyHost)
      .setProxyPort(proxyPort)
      .setVerifyHttpsHostname(verifyHttpsHostname)
      .build();

    // Normalised before either builder receives it, because IdwApiClientImpl forms request URLs by
    // plain concatenation of base URL and endpoint.
    idwBaseUrl = UrlUtil.trimTrailingSlash(idwBaseUrl);

    IdwTokenClient idwTokenClient = new IdwTokenClientImpl.Builder()
      .setCloseableHttpClient(closeableHttpClient)
      .setClientId(clientId)
      .setClientSecret(clientSecret)
      .setIdwBaseUrl(idwBaseUrl)
      .setTokenEndpoint(tokenEndpoint)
      .build();

    IdwApiClient idwApiClient = new IdwApiClientImpl.Builder()
      .setCloseableHttpClient(closeableHttpClient)
      .setObjectMapper(ObjectMapperUtil.getObjectMapper())
      .setApiKey(apiKey)
      .setIdwBaseUrl(idwBaseUrl)
      .setVerifyEndpoint(verifyEndpoint)
      .setTrustDeviceEndpoint(trustDeviceEndpoint)
      .build();

    // Appended only on branches that first wrote a debug log entry. The non-200 branch and the
    // blank-code branch log nothing, so they leave it out.
    String seeServerLogMsg = "See server log for more details.";

    try {
      // The token is fetched first. If this fails, the test request is never sent and control goes
      // to one of the catch blocks below.
      String token = TokenUtil.getToken(clientId, idwTokenClient);
      CloseableHttpResponse closeableHttpResponse = idwApiClient.testIDDataWebConnection(token);

      int statusCode = closeableHttpResponse.getCode();

      // Only 200 counts as success. The test call returns the raw response, so its status is
      // checked here and the body is never parsed, only discarded to release the connection.
      if (statusCode != HttpStatus.SC_OK) {
        // Example: a 401 with reason Unauthorized gives the unsuccessful prefix, then "returned
        // HTTP status 401 Unauthorized.", then the field-check hint, with no server-log hint
        // because nothing was logged.
        connectionResultMsg =
          CONNECTION_UNSUCCESSFUL + " The ID DataWeb API returned HTTP status " + statusCode + " " +
            closeableHttpResponse.getReasonPhrase() + ".";
        connectionResultMsg += " Please check the values of the '" + ClientIDField.NAME + "', '" +
          ClientSecretField.NAME + "', and '" + IdwBaseUrlField.NAME +
          "' fields as well as proxy configuration, if applicable.";
      } else {
        connectionResultMsg = CONNECTION_SUCCESSFUL;
      }
      // Runs for both outcomes, so the response body is fully read and its connection released
      // before the client is closed.
      EntityUtils.consumeQuietly(closeableHttpResponse.getEntity());
    } catch (ApiException e) {
      // A connection failure in tryExecute sets only a logger code, not these API fields, so it
      // falls to the generic branch below.
      String errorCode = e.getApiErrorCode();
      String errorDescription = e.getApiErrorDescription();

      // The API error code is matched only when it and the API description are both non-blank.
      // Otherwise the generic message is used without the server-log hint, because nothing was
      // logged on this path.
      if (StringUtils.isNotBlank(errorCode) && StringUtils.isNotBlank(errorDescription)) {
        String errorMessage =
          String.format(Error.ERROR_RESPONSE_FROM_API.getExceptionMessage(), errorCode, errorDescription);
        LOG.debug(errorMessage);

        // These three codes are treated as access denied, and the message points at the client ID,
        // client secret and base URL but not at the proxy settings. Any other code gets the
        // generic hint. Example: a code equal to IdwApiError.INVALID_INPUTS.getValue() gives the
        // denied-access text plus the server-log hint.
        if (IdwApiError.AUTHORIZATION_FAILURE.getValue().equals(errorCode)
            || IdwApiError.INVALID_SERVICE.getValue().equals(errorCode)
            || IdwApiError.INVALID_INPUTS.getValue().equals(errorCode)) {
          connectionResultMsg = CONNECTION_UNSUCCESSFUL +
            " The ID DataWeb API denied access. Please check the values of the '" + ClientIDField.NAME +
            "', '" + ClientSecretField.NAME + "', and '" + IdwBaseUrlField.NAME + "' fields. " +
            seeServerLogMsg;
        } else {
          connectionResultMsg = CONNECTION_UNSUCCESSFUL_UNKNOWN + " " + seeServerLogMsg;
        }
      } else {
        connectionResultMsg = CONNECTION_UNSUCCESSFUL_UNKNOWN;
      }
    } catch (Exception e) {
        // Catches everything else thrown inside the try, including VerifyRequestException when the
        // test request cannot be serialised, and unchecked exceptions.
        LOG.debug("Error occurred while testing connection:\n" + e);
        connectionResultMsg = CONNECTION_UNSUCCESSFUL_UNKNOWN + " " + seeServerLogMsg;
    } finally {
      // Runs on success and on every caught failure, so the shared HTTP client never outlives this
      // single test. GRACEFUL lets exchanges already in progress finish rather than aborting them.
      closeableHttpClient.close(CloseMode.GRACEFUL);
    }

    return connectionResultMsg;
  }
}
