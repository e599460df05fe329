/*
 * Requests an access token with the OAuth 2 client credentials grant. The builder rejects any
 * missing setting, and the constructor then works out the Basic Authorization header and the full
 * token URL once. Each getToken call posts to that URL with grant_type=client_credentials and
 * wraps the raw body from the inherited doRequest in a TokenResponse, whose getters read fields
 * only when called. The IDW error extractor is installed on the inherited client so error bodies
 * are read by its rules.
 */
package com.teltatec.adapters.iddataweb.api.client;

import com.teltatec.adapters.iddataweb.api.error.IdwApiErrorExtractor;
import com.teltatec.adapters.iddataweb.api.model.TokenResponse;
import com.teltatec.adapters.iddataweb.exception.ApiException;

import java.net.URI;
import java.net.URISyntaxException;

import org.shaded.iddataweb.apache.commons.codec.binary.Base64;
import org.shaded.iddataweb.apache.commons.lang3.StringUtils;
import org.shaded.iddataweb.apache.hc.client5.http.classic.methods.HttpPost;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.shaded.iddataweb.apache.hc.core5.net.URIBuilder;

/**
 * {@link com.teltatec.adapters.iddataweb.api.client.IdwTokenClient}
 * interface implementation.
 */
public class IdwTokenClientImpl extends ApiClient implements IdwTokenClient {

	/**
	 * The id and secret are joined as id:secret and then Base64-encoded, as HTTP Basic
	 * authentication expects; for example, id "a" and secret "b" give "a:b", which is sent as
	 * "Basic YTpi".
	 */
	private static final String BASIC_AUTH_CREDS_FORMAT = "%s:%s";
	private static final String BASIC_AUTH_HEADER_FORMAT = "Basic %s";

	private String clientId;
	private String clientSecret;
	private String idwBaseUrl;
	private String tokenEndpoint;
	private String basicAuthHeaderValue;
	private String tokenEndpointUrl;

	/**
	 * Constructor.
	 *
	 * @param builder
	 */
	IdwTokenClientImpl(final Builder builder) {
		super(builder.closeableHttpClient);
		// Error bodies met by the inherited request handling are read for errorCode or
		// responseCode and for errorDescription.
		super.setErrorExtractor(IdwApiErrorExtractor.getInstance());
		this.clientId = builder.clientId;
		this.clientSecret = builder.clientSecret;
		this.idwBaseUrl = builder.idwBaseUrl;
		this.tokenEndpoint = builder.tokenEndpoint;
		final String basicAuthCreds = String.format(BASIC_AUTH_CREDS_FORMAT, clientId, clientSecret);
		final String encodedBasicAuthCreds = Base64.encodeBase64String(basicAuthCreds.getBytes());
		this.basicAuthHeaderValue = String.format(BASIC_AUTH_HEADER_FORMAT, encodedBasicAuthCreds);
		// This is plain concatenation, so the slash between the two parts must come from one of
		// them; for example, base "x" and endpoint "/y" give "x/y".
		this.tokenEndpointUrl = idwBaseUrl + tokenEndpoint;
	}

	/**
	 * Gets a token.
	 *
	 * @return token response
	 */
	@Override
	public TokenResponse getToken() throws ApiException {
		HttpPost httpPost;
		try {
			// URIBuilder adds grant_type as a query parameter and keeps any query already present
			// in the URL.
			URI tokenEndpointUri = new URIBuilder(tokenEndpointUrl)
				.addParameter("grant_type", "client_credentials")
				.build();
			httpPost = new HttpPost(tokenEndpointUri);
		} catch (URISyntaxException e) {
			// If URIBuilder cannot parse the URL, the query text is appended by hand and the
			// request is built from the same string.
			final String tokenEndpointUri = tokenEndpointUrl + "?grant_type=client_credentials";
			httpPost = new HttpPost(tokenEndpointUri);
		}

		// The header value is fixed at construction, so changed credentials need a new client.
		httpPost.setHeader("Authorization", basicAuthHeaderValue);
		final String json = doRequest(httpPost);
		// The body is not checked here; a missing access_token or expires_in shows up only when a
		// TokenResponse getter throws MissingJsonPropertyException.
		return new TokenResponse(json);
	}

	/**
	 * Builder class.
	 */
	public static class Builder {
		private CloseableHttpClient closeableHttpClient;
		private String clientId;
		private String clientSecret;
		private String idwBaseUrl;
		private String tokenEndpoint;

		public Builder setCloseableHttpClient(final CloseableHttpClient closeableHttpClient) {
			this.closeableHttpClient = closeableHttpClient;
			return this;
		}

		public Builder setClientId(final String clientId) {
			this.clientId = clientId;
			return this;
		}

		public Builder setClientSecret(final String clientSecret) {
			this.clientSecret = clientSecret;
			return this;
		}

		public Builder setIdwBaseUrl(final String idwBaseUrl) {
			this.idwBaseUrl = idwBaseUrl;
			return this;
		}

		public Builder setTokenEndpoint(final String tokenEndpoint) {
			this.tokenEndpoint = tokenEndpoint;
			return this;
		}

		/**
		 * Returns an {@link IdwTokenClientImpl}.
		 *
		 * @return {@link IdwTokenClientImpl}
		 */
		public IdwTokenClientImpl build() {
			// Every setting is required. Strings that are null, empty or whitespace-only count as
			// missing, and the HTTP client is checked only for null.
			if (closeableHttpClient != null && !StringUtils.isBlank(clientId) && !StringUtils.isBlank(clientSecret)
			    && !StringUtils.isBlank(idwBaseUrl) && !StringUtils.isBlank(tokenEndpoint)) {
				return new IdwTokenClientImpl(this);
			} else {
				throw new IllegalArgumentException("All fields are required to be non null/blank for an instance of " + this.getClass().getSimpleName());
			}
		}
	}
}
