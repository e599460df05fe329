/*
 * Each test sets, through answer(), the status and body the loopback HttpServer will send, then
 * drives IdwApiClient, IdwTokenClient, TokenUtil or the JSON helpers and checks what they return
 * or throw. A fresh server on a free port is started before every test and stopped after it. The
 * HTTP client and the request counter are fields, so each test instance gets its own. The handler
 * reads status and body when a request arrives, so an answer() between two calls changes only the
 * second response.
 */
package com.teltatec.adapters.iddataweb.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.teltatec.adapters.iddataweb.api.model.AxnAttributeType;
import com.teltatec.adapters.iddataweb.api.model.AxnSubComponent;
import com.teltatec.adapters.iddataweb.api.model.UserAttribute;
import com.teltatec.adapters.iddataweb.api.model.VerifyResponse;
import com.teltatec.adapters.iddataweb.exception.ApiException;
import com.teltatec.adapters.iddataweb.util.HttpClientBuilder;
import com.teltatec.adapters.iddataweb.util.JsonPointerEvaluator;
import com.teltatec.adapters.iddataweb.util.ObjectMapperUtil;
import com.teltatec.adapters.iddataweb.util.OptionalAxnAttributeUtil;
import com.teltatec.adapters.iddataweb.util.TokenUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/** The API layer's rules, against a loopback server that answers each test's status and body. */
class ApiLayerTest {
    /**
     * No proxy setting and no host name check are given, so requests go straight to the plain-HTTP
     * loopback server.
     */
    private final CloseableHttpClient httpClient = new HttpClientBuilder().setReadTimeout(5000).setConnectionTimeout(5000).build();
    /**
     * Counts every request the server receives; the token test uses it to tell a cached token from
     * a fresh fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String baseUrl;
    private int status;
    private String body;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, read back below into baseUrl, and a backlog of
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length must be the byte count of the UTF-8 body, not its character count, or the
            // client would read a truncated or hanging response.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // No trailing slash, since the endpoint paths given to the builders start with "/".
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    private IdwApiClient apiClient() {
        return new IdwApiClientImpl.Builder().setCloseableHttpClient(httpClient)
            .setObjectMapper(ObjectMapperUtil.getObjectMapper()).setIdwBaseUrl(baseUrl)
            .setVerifyEndpoint("/verify").setTrustDeviceEndpoint("/trust").build();
    }

    private ApiException verifyFails() {
        IdwApiClient client = apiClient();
        // The last argument picks the response form; false reads the nested JSON, as
        // eachVerifyResponseIsReadInItsOwnForm shows.
        return assertThrows(ApiException.class, () -> client.verify("token", "alice", List.of(), false));
    }

    /**
     * TokenUtil caches tokens in a static map keyed by client ID, so each test case passes its own
     * ID to avoid picking up a token cached by another.
     */
    private IdwTokenClient tokenClient(String clientId) {
        return new IdwTokenClientImpl.Builder().setCloseableHttpClient(httpClient).setClientId(clientId)
            .setClientSecret("secret").setIdwBaseUrl(baseUrl).setTokenEndpoint("/token").build();
    }

    @Test
    void non200ResponseCarriesStatusAndApiError() {
        // The status comes from the HTTP response, the adapter's own error code is set by the
        // client, and the API code and description are read from the body.
        answer(401, "{\"errorCode\":\"AUTHORIZATION_FAILURE\",\"errorDescription\":\"bad token\"}");
        ApiException e = verifyFails();
        assertEquals(401, e.getStatusCode());
        assertEquals("010", e.getErrorCode());
        assertEquals("AUTHORIZATION_FAILURE", e.getApiErrorCode());
        assertEquals("bad token", e.getApiErrorDescription());
    }

    @Test
    void okResponseWithErrorBodyIsAnApiError() {
        // Status 200 alone is not success: a body with a responseCode and errorDescription still
        // makes verify throw.
        answer(200, "{\"responseCode\":\"INVALID_INPUTS\",\"errorDescription\":\"no credential\"}");
        assertEquals("INVALID_INPUTS", verifyFails().getApiErrorCode());
    }

    @Test
    void eachVerifyResponseIsReadInItsOwnForm() throws Exception {
        answer(200, "{\"policyDecision\":\"approve\"}");
        VerifyResponse nested = apiClient().verify("token", "alice", List.of(), false);
        // The flat form joins the nested keys with '$', and the true flag below makes the client
        // read that form.
        answer(200, "{\"endpoint$transaction$policyDecision\":\"deny\"}");
        VerifyResponse flat = apiClient().verify("token", "alice", List.of(), true);
        assertEquals("approve", nested.getPolicyDecision());
        assertEquals("deny", flat.getPolicyDecision());
    }

    @Test
    void unreachableApiIsACantConnectError() {
        // Stopping the server first makes the connection fail, so the client wraps the IOException
        // in an ApiException.
        server.stop(0);
        ApiException e = verifyFails();
        assertEquals("009", e.getErrorCode());
        assertTrue(e.getCause() instanceof IOException);
    }

    @Test
    void tokenIsReusedUntilItExpires() throws Exception {
        // First call fetches (1 request), second finds the token unexpired and reuses it, so the
        // count stays 1.
        answer(200, "{\"access_token\":\"t1\",\"expires_in\":3600}");
        IdwTokenClient lasting = tokenClient("lasting");
        assertEquals("t1", TokenUtil.getToken("lasting", lasting));
        assertEquals("t1", TokenUtil.getToken("lasting", lasting));
        assertEquals(1, requests.get());

        // With expires_in 0 the cached expiry equals the fetch time, so now < expiresAt is false
        // on the next call even within the same millisecond; two calls give two fetches, 1 + 2 =
        // 3.
        answer(200, "{\"access_token\":\"t2\",\"expires_in\":0}");
        IdwTokenClient expiring = tokenClient("expiring");
        TokenUtil.getToken("expiring", expiring);
        TokenUtil.getToken("expiring", expiring);
        assertEquals(3, requests.get());
    }

    @Test
    void jsonPointerEvaluatorGivesNullWhereNothingResolves() {
        // The three null cases: text that does not parse, a pointer without the leading '/' that
        // Jackson rejects with IllegalArgumentException, and a valid pointer to a missing key.
        assertNull(new JsonPointerEvaluator(ObjectMapperUtil.getObjectMapper(), "/a").evaluateJsonPointer("not json"));
        assertNull(new JsonPointerEvaluator(ObjectMapperUtil.getObjectMapper(), "a").evaluateJsonPointer("{\"a\":1}"));
        assertNull(new JsonPointerEvaluator(ObjectMapperUtil.getObjectMapper(), "/b").evaluateJsonPointer("{\"a\":1}"));
    }

    @Test
    void chainedAttributesOfOneTypeGoInOneUserAttribute() {
        // Both names map to FULL_NAME, so their values merge into one user attribute; "mail" has
        // no chained value and is skipped, leaving one attribute.
        List<UserAttribute> attributes = OptionalAxnAttributeUtil.getOptionalUserAttributes(
            Map.of("given", "Ann", "family", "Lee"),
            List.of(Map.entry("given", Map.entry(AxnAttributeType.FULL_NAME, AxnSubComponent.FIRST_NAME)),
                    Map.entry("family", Map.entry(AxnAttributeType.FULL_NAME, AxnSubComponent.LAST_NAME)),
                    Map.entry("mail", Map.entry(AxnAttributeType.EMAIL, AxnSubComponent.EMAIL))));
        assertEquals(1, attributes.size());
        assertEquals("FullName", attributes.get(0).getAttributeType());
        // Map equality ignores order, so this holds whichever order the sub components were added
        // in.
        assertEquals(Map.of("firstName", "Ann", "lastName", "Lee"), attributes.get(0).getValues());
    }
}
