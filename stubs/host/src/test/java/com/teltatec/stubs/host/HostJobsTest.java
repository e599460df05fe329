/*
 * Runs each job of the adapter over HTTP. Every test starts a fresh IdwApiServer on a free port
 * under a random client ID, then a Host configured from example.properties pointed at it, with
 * name/value overrides applied; startHost returns the failed configuration checks instead of
 * failing. One HttpClient with a CookieManager carries cookies the host sets into later requests
 * of the same test. browserLogin acts as a browser: it loads the login page and the script URL it
 * names, checks that the form posts back to the same login query, then posts the page's uuid field
 * and parses the JSON result. @AfterEach stops only the last host and replacement, so a test that
 * starts a second pair stops the first itself.
 */
package com.teltatec.stubs.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.adapters.iddataweb.IDDataWebIdpAdapter;
import com.teltatec.stubs.idwapi.IdwApiServer;

import java.io.Reader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each job of the adapter, run through the host as a user would, against the IDW API replacement. */
class HostJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private IdwApiServer idwApi;
    private Host host;
    private String idwUrl;
    private String url;

    /** Starts the replacement and the host with example.properties, pointed at it, and the overrides. */
    private List<String> startHost(String... overrides) throws Exception {
        String clientId = UUID.randomUUID().toString();
        idwApi = new IdwApiServer(clientId, "secret", "api-key");
        idwUrl = "http://127.0.0.1:" + idwApi.start(0);
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("example.properties"))) {
            properties.load(reader);
        }
        properties.setProperty("Client ID", clientId);
        properties.setProperty("Client Secret", "secret");
        properties.setProperty("API Key", "api-key");
        properties.setProperty("ID DataWeb Base URL", idwUrl);
        properties.setProperty("Device Profiling Script URL", idwUrl + "/profile.js?sessionId=${sessionId}");
        for (int i = 0; i < overrides.length; i += 2) {
            properties.setProperty(overrides[i], overrides[i + 1]);
        }
        host = new Host();
        List<String> problems = host.configure(properties);
        url = "http://127.0.0.1:" + host.start(0);
        return problems;
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
        idwApi.stop();
    }

    private HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws Exception {
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String path, String... headers) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : url + path)), headers);
    }

    private HttpResponse<String> post(String path, String form, String... headers) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url + path))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form)), headers);
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    /** The form page, its device-profiling script, then the posted uuid; returns the login's result. */
    private JsonNode browserLogin(String query) throws Exception {
        String page = get("/login?" + query).body();
        get(find("script.src = \"([^\"]+)\"", page));
        String action = find("action=\"([^\"]+)\"", page);
        assertEquals("/login?" + query, action);
        return JSON.readTree(post(action, "pf.iwd.uuid=" + find("name=\"pf.iwd.uuid\" value=\"([^\"]+)\"", page)).body());
    }

    @Test
    void descriptorAndConfigure() throws Exception {
        assertEquals(Set.of("policyDecision"), new IDDataWebIdpAdapter().getAdapterDescriptor().getAttributeContract());
        assertEquals(List.of("Client ID: a value is required.", "Proxy Port: must be a whole number."),
                     startHost("Client ID", " ", "Proxy Port", "80a"));
    }

    @Test
    void testConnection() throws Exception {
        startHost();
        assertTrue(get("/admin/test-connection?Client%20Secret=wrong").body()
                       .startsWith("Connection was unsuccessful. The ID DataWeb API denied access."));
        assertEquals("Connection was successful.", get("/admin/test-connection").body().trim());
        idwApi.stop();
        assertTrue(get("/admin/test-connection").body().startsWith("Connection was unsuccessful. Please check"));
    }

    @Test
    void browserLoginWithProfilingByThisAdapter() throws Exception {
        startHost();
        JsonNode result = browserLogin("user=alice&chained.email=alice%40example.com");
        assertEquals("obligation", result.at("/attributes/policyDecision").asText(), result.toString());
        assertEquals("alice@example.com", result.at("/attributes/email").asText());
        assertEquals(32, result.at("/attributes/fuzzyDeviceId").asText().length());

        HttpResponse<String> blankUser = post("/login?user=", "pf.iwd.uuid=x");
        assertEquals(401, blankUser.statusCode());
        assertEquals("FAILURE", JSON.readTree(blankUser.body()).get("status").asText());
    }

    @Test
    void loginWithProfilingCapturedElsewhere() throws Exception {
        startHost("Device Profiling Method", "Captured externally");
        get(idwUrl + "/profile.js?sessionId=elsewhere-1");
        HttpResponse<String> response = get("/login?user=bob", "Cookie", "idw.uuid=elsewhere-1");
        assertEquals("obligation", JSON.readTree(response.body()).at("/attributes/policyDecision").asText());
        assertTrue(response.headers().firstValue("Set-Cookie").orElse("").matches("idw\\.uuid=;.*Max-Age=0.*"));

        assertEquals(401, get("/login?user=bob").statusCode());
    }

    @Test
    void authenticationApi() throws Exception {
        startHost();
        JsonNode state = JSON.readTree(get("/login?user=carol", "Accept", "application/json").body());
        assertEquals("DEVICE_PROFILE_REQUIRED", state.get("status").asText());
        assertEquals(5000, state.get("deviceProfilingTimeout").asInt());
        get(state.get("deviceProfilingScriptUrl").asText());

        HttpResponse<String> wrongAction = post("/login?user=carol", "", "Accept", "application/json",
                                                "X-Authn-Action", "cancel");
        assertEquals(400, wrongAction.statusCode());
        assertEquals("INVALID_ACTION", JSON.readTree(wrongAction.body()).get("code").asText());

        JsonNode result = JSON.readTree(post("/login?user=carol", "", "Accept", "application/json",
                                             "X-Authn-Action", "continueAuthentication").body());
        assertEquals("obligation", result.at("/attributes/policyDecision").asText(), result.toString());
    }

    @Test
    void failureModes() throws Exception {
        startHost("Fallback Policy Decision", "deny");
        idwApi.stop();
        assertEquals("deny", JSON.readTree(post("/login?user=dave", "pf.iwd.uuid=x").body())
            .at("/attributes/policyDecision").asText());
        host.stop();

        startHost("Failure Mode", "Fail the authentication");
        idwApi.stop();
        assertEquals(401, post("/login?user=dave", "pf.iwd.uuid=x").statusCode());
    }

    @Test
    void deviceTrustAfterObligation() throws Exception {
        startHost();
        assertEquals("obligation", browserLogin("user=erin").at("/attributes/policyDecision").asText());
        assertEquals("approve", browserLogin("user=erin").at("/attributes/policyDecision").asText());
    }

    @Test
    void flatVerifyEndpoint() throws Exception {
        startHost("Verify Endpoint", "/verify/flat",
                  "Optional IDW Attributes.1.JSON Pointer", "/acquiredAttributes$FuzzyDeviceID$fuzzyDeviceID");
        JsonNode result = browserLogin("user=frank");
        assertEquals("obligation", result.at("/attributes/policyDecision").asText(), result.toString());
        assertEquals(32, result.at("/attributes/fuzzyDeviceId").asText().length());
        assertEquals("approve", browserLogin("user=frank").at("/attributes/policyDecision").asText());
    }

    @Test
    void logoutAndLegacyLookup() throws Exception {
        startHost();
        assertEquals("Logged out: true", get("/logout").body().trim());
        assertNull(new IDDataWebIdpAdapter().lookupAuthN(null, null, "sp", null, "/resume"));
    }
}
