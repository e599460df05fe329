/*
 * Checks an already identified user's sign-in risk against a remote verify API and returns the
 * policy decision, plus any configured response fields, as adapter attributes. configure, or the
 * injecting constructor, must run first: configureInternalState fills the settings fields, and
 * configure builds a token client and an API client that share one HTTP client. lookupAuthN routes
 * each request. An invalid API post stays in progress. A request that carries the device-profiling
 * session id goes to verification. Any other request gets the device-profile step, either as a
 * rendered page or as an API response. When device trust updating is on, verification stores user,
 * transaction and fuzzy device ids in session state, and onTransactionComplete later uses them for
 * a trust-device call.
 */
package com.teltatec.adapters.iddataweb;

import static com.teltatec.sdk.AuthnAdapterResponse.AUTHN_STATUS.FAILURE;
import static com.teltatec.sdk.AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS;
import static com.teltatec.sdk.AuthnAdapterResponse.AUTHN_STATUS.SUCCESS;

import com.teltatec.adapters.iddataweb.adapter.support.Error;
import com.teltatec.adapters.iddataweb.api.client.IdwApiClient;
import com.teltatec.adapters.iddataweb.api.client.IdwApiClientImpl;
import com.teltatec.adapters.iddataweb.api.client.IdwTokenClient;
import com.teltatec.adapters.iddataweb.api.client.IdwTokenClientImpl;
import com.teltatec.adapters.iddataweb.api.model.ApSessionIdAttribute;
import com.teltatec.adapters.iddataweb.api.model.AxnAttributeType;
import com.teltatec.adapters.iddataweb.api.model.AxnSubComponent;
import com.teltatec.adapters.iddataweb.api.model.FuzzyDeviceIdAttribute;
import com.teltatec.adapters.iddataweb.api.model.TrustDeviceResponse;
import com.teltatec.adapters.iddataweb.api.model.UserAttribute;
import com.teltatec.adapters.iddataweb.api.model.VerifyResponse;
import com.teltatec.adapters.iddataweb.authnApi.IdwAdapterAuthnApiSupport;
import com.teltatec.adapters.iddataweb.authnApi.state.StateSpec;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.DeviceProfilingMethodField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.FailureModeField;
import com.teltatec.adapters.iddataweb.configuration.IdwAttribute;
import com.teltatec.adapters.iddataweb.configuration.PolicyDecision;
import com.teltatec.adapters.iddataweb.exception.AdptLoggerException;
import com.teltatec.adapters.iddataweb.exception.ApiException;
import com.teltatec.adapters.iddataweb.exception.MissingJsonPropertyException;
import com.teltatec.adapters.iddataweb.exception.TrustDeviceRequestException;
import com.teltatec.adapters.iddataweb.exception.VerifyRequestException;
import com.teltatec.adapters.iddataweb.util.CookieUtil;
import com.teltatec.adapters.iddataweb.util.HttpClientBuilder;
import com.teltatec.adapters.iddataweb.util.LogCleaner;
import com.teltatec.adapters.iddataweb.util.ObjectMapperUtil;
import com.teltatec.adapters.iddataweb.util.OptionalAttributesUtil;
import com.teltatec.adapters.iddataweb.util.OptionalAxnAttributeUtil;
import com.teltatec.adapters.iddataweb.util.SessionStateSupportWrapper;
import com.teltatec.adapters.iddataweb.util.TokenUtil;
import com.teltatec.adapters.iddataweb.util.UrlUtil;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.TransactionAwareAuthenticationAdapter;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;
import com.teltatec.sdk.locale.LanguagePackMessages;
import com.teltatec.sdk.locale.LocaleUtil;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.shaded.iddataweb.adptlogger.AdptLogger;
import org.shaded.iddataweb.adptlogger.Event;
import org.shaded.iddataweb.adptlogger.LoggerConfiguration;
import org.shaded.iddataweb.apache.commons.lang3.StringUtils;
import org.shaded.iddataweb.apache.commons.text.StringSubstitutor;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;
import org.sourceid.util.log.AttributeMap;

/**
 * This adapter uses ID DataWeb to provide risk information about the user's authentication.
 */
@SuppressWarnings("rawtypes")
public class IDDataWebIdpAdapter implements
        IdpAuthenticationAdapterV2,
        TransactionAwareAuthenticationAdapter,
        AuthnApiPlugin {
    /**
     * Product code handed to the logging configuration builder in the static block below.
     */
    private static final String PRODUCT_CODE = "IDDW";
    private static final String ADAPTER_VERSION = "1.1";
    /**
     * Display name placed in the adapter descriptor; it includes the version string above.
     */
    private static final String ADAPTER_NAME = "ID DataWeb IdP Adapter " + ADAPTER_VERSION;

    /**
     * One logger shared by all adapter instances, assigned once in the static block.
     */
    private static final IdwLogger IDW_LOGGER;

    static {
        // Builds the logging configuration for the product code before IdwLogger is created,
        // because the IdwLogger constructor reads LoggerConfiguration.getInstance(); this order
        // has to be kept.
        new LoggerConfiguration.LoggerConfigurationBuilder(PRODUCT_CODE).build();

        IDW_LOGGER = new IdwLogger();
    }

    /**
     * Used to tell authentication API calls from browser requests, both in lookupAuthN and in
     * handleStatusRequest.
     */
    private final AuthnApiSupport authnApiSupport = AuthnApiSupport.getDefault();
    /**
     * Not final so that the injecting constructor can replace the default instance.
     */
    private IdwAdapterAuthnApiSupport idwAdapterAuthnApiSupport = new IdwAdapterAuthnApiSupport();
    /**
     * Final and set by both constructors; all session reads and writes for the uuid and the
     * device-trust keys go through this wrapper.
     */
    private final SessionStateSupportWrapper sessionStateSupportWrapper;

    /**
     * The three session keys are prefixed with the simple class name so they stay apart from other
     * session attributes. handleContinueAuthenticationRequest writes them and
     * onTransactionComplete reads and removes them.
     */
    private static final String USER_ID_KEY = IDDataWebIdpAdapter.class.getSimpleName() + ".USER_ID";
    private static final String TRANSACTION_ID_KEY =
        IDDataWebIdpAdapter.class.getSimpleName() + ".TRANSACTION_ID";
    private static final String FUZZY_DEVICE_ID_KEY =
        IDDataWebIdpAdapter.class.getSimpleName() + ".FUZZY_DEVICE_ID";

    /**
     * Filled by configureInternalState; when non-empty, chained attributes from inParameters are
     * turned into extra user attributes that are sent with the verify call.
     */
    private List<Map.Entry<String, Map.Entry<AxnAttributeType, AxnSubComponent>>> optionalAxnAttributes;
    /**
     * Filled by configureInternalState; when non-empty, OptionalAttributesUtil.retrieve takes
     * these entries from the verify response JSON and adds them to the returned attributes.
     */
    private Map<String, String> optionalIdwAttributes;

    /**
     * This field and all settings fields below stay at their defaults until configureInternalState
     * runs.
     */
    private String clientId;
    private String clientSecret;
    private String apiKey;
    private String idwBaseUrl;
    /**
     * Compared with CAPTURED_BY_THIS_ADAPTER. On a match the adapter runs profiling itself;
     * otherwise the session id is read from the cookie named by cookieName.
     */
    private String deviceProfilingMethod;
    /**
     * Template in which ${sessionId} is replaced with the session uuid by StringSubstitutor before
     * it is sent to the browser or API client.
     */
    private String deviceProfilingScriptUrl;
    private int deviceProfilingTimeout;
    private String cookieName;
    /**
     * Gates both the storing of the three session keys after verify and the trust-device call in
     * onTransactionComplete.
     */
    private boolean updateDeviceTrust;
    /**
     * When it equals CONTINUE_WITH_FALLBACK, a failed verify still succeeds, with fallbackValue
     * used as the policy decision; any other value turns the failure into FAILURE.
     */
    private String failureMode;
    private String fallbackValue;
    private String tokenEndpoint;
    private String verifyEndpoint;
    private String trustDeviceEndpoint;
    /**
     * Derived from verifyEndpoint in configureInternalState, not read from its own setting.
     */
    private boolean useFlatVerifyEndpoint;
    private int readTimeout;
    private int connectionTimeout;
    private String proxySettings;
    private String proxyHost;
    private int proxyPort;
    private boolean verifyHttpsHostname;

    /**
     * Static and set once by the block below; it stays false unless a matching method name is
     * found.
     */
    private static boolean isSetDefaultForLegacyConfigMethodPresent = false;
    static {
        // Detects whether the SDK's TextFieldDescriptor provides setDefaultForLegacyConfig().
        Method[] methods = TextFieldDescriptor.class.getMethods();
        // getMethods lists public methods, inherited ones included; the loop stops at the first
        // match.
        for (Method m : methods) {
            if ("setDefaultForLegacyConfig".equals(m.getName())) {
                isSetDefaultForLegacyConfigMethodPresent = true;
                break;
            }
        }
    }

    /**
     * Built in configure, or supplied directly by the injecting constructor.
     */
    private IdwTokenClient idwTokenClient;
    private IdwApiClient idwApiClient;

    // Constructor for the actual running case
    public IDDataWebIdpAdapter() {
        // Only the session wrapper is set here; the settings and clients stay unset until the host
        // calls configure.
        this.sessionStateSupportWrapper = new SessionStateSupportWrapper(new SessionStateSupport());
    }

    // Constructor with injected clients and support objects
    public IDDataWebIdpAdapter(Configuration configuration,
                               IdwTokenClient idwTokenClient,
                               IdwApiClient idwApiClient,
        IdwAdapterAuthnApiSupport idwAdapterAuthnApiSupport,
        SessionStateSupportWrapper sessionStateSupportWrapper) {
        // Fills the settings but builds no HTTP client; the supplied clients are used as given, so
        // the timeout and proxy settings have no effect on them.
        configureInternalState(configuration);
        this.idwTokenClient = idwTokenClient;
        this.idwApiClient = idwApiClient;
        this.idwAdapterAuthnApiSupport = idwAdapterAuthnApiSupport;
        this.sessionStateSupportWrapper = sessionStateSupportWrapper;
    }

    /**
     * This is the entry point that is called by PingFederate's SDK. This method is expected to
     * return a descriptor object defining this adapter.
     */
    @SuppressWarnings("unchecked")
    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        // The contract is every IdwAttribute value, from getContract, and the GUI description
        // comes from IdwAdapterConfiguration.
        return new IdpAuthnAdapterDescriptor(this,
                                             ADAPTER_NAME,
                                             getContract(),
                                             true,
                                             IdwAdapterConfiguration.makeAdapterConfigurationGuiDescription(),
                                             false);
    }

    /**
     * Reads the adapter configuration and creates the ID DataWeb API clients.
     * @param configuration The configuration assigned to this adapter
     */
    @Override
    public void configure(Configuration configuration) {
        // Must come first, because the builders below read the timeout, proxy, credential and
        // endpoint fields it sets.
        configureInternalState(configuration);

        // One HTTP client is shared by both API clients, so the read and connection timeouts,
        // proxy and hostname check apply equally to token and API requests.
        CloseableHttpClient closeableHttpClient = new HttpClientBuilder()
                .setReadTimeout(readTimeout)
                .setConnectionTimeout(connectionTimeout)
                .setProxySettings(proxySettings)
                .setProxyHost(proxyHost)
                .setProxyPort(proxyPort)
                .setVerifyHttpsHostname(verifyHttpsHostname)
                .build();

        // This trimmed local copy shadows the field and is what both clients receive; the field
        // keeps the value as configured.
        String idwBaseUrl = UrlUtil.trimTrailingSlash(this.idwBaseUrl);

        this.idwTokenClient = new IdwTokenClientImpl.Builder()
                .setCloseableHttpClient(closeableHttpClient)
                .setClientId(clientId)
                .setClientSecret(clientSecret)
                .setIdwBaseUrl(idwBaseUrl)
                .setTokenEndpoint(tokenEndpoint)
                .build();

        this.idwApiClient = new IdwApiClientImpl.Builder()
                .setCloseableHttpClient(closeableHttpClient)
                .setObjectMapper(ObjectMapperUtil.getObjectMapper())
                .setApiKey(apiKey)
                .setIdwBaseUrl(idwBaseUrl)
                .setVerifyEndpoint(verifyEndpoint)
                .setTrustDeviceEndpoint(trustDeviceEndpoint)
                .build();
    }

    /**
     * Chooses among three paths. Because getStatus always returns DEVICE_PROFILE_REQUIRED, the API
     * post check and handleStatusRequest always see that state.
     */
    @Override
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest httpServletRequest,
                                            HttpServletResponse httpServletResponse,
                                            Map<String, Object> inParameters) throws
                                                                              AuthnAdapterException,
                                                                              IOException {
        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        String status = getStatus();

        // verify data in the request
        if (authnApiSupport.isApiRequest(httpServletRequest) &&
            !"GET".equals(httpServletRequest.getMethod()) &&
            !idwAdapterAuthnApiSupport
                .isValidAuthnApiPost(httpServletRequest, httpServletResponse, status)) {
            // An API post that fails the state check is not verified; the response stays in
            // progress.
            authnAdapterResponse.setAuthnStatus(IN_PROGRESS);
        } else if (isContinueAuthenticationRequest(httpServletRequest)) {
            // Taken for an API continue action, or for a browser post carrying a non-blank
            // pf.iwd.uuid parameter, which the page from renderForm sends back.
            authnAdapterResponse = handleContinueAuthenticationRequest(httpServletRequest,
                                                                       httpServletResponse,
                                                                       inParameters);
        } else {
            // First contact for this step: shows the device-profile page, returns the API
            // profiling response, or goes straight to verify when profiling happens elsewhere.
            authnAdapterResponse = handleStatusRequest(httpServletRequest,
                                                       httpServletResponse,
                                                       inParameters,
                                                       status);
        }

        return authnAdapterResponse;
    }

    @Override
    public Map lookupAuthN(HttpServletRequest httpServletRequest,
                           HttpServletResponse httpServletResponse,
                           String partnerSpEntityId,
                           AuthnPolicy authnPolicy,
                           String resumePath) throws AuthnAdapterException, IOException {
        return null;
    }

    @Override
    public boolean logoutAuthN(Map authnIdentifiers,
                               HttpServletRequest httpServletRequest,
                               HttpServletResponse httpServletResponse,
                               String resumePath) throws AuthnAdapterException, IOException {
        return true;
    }

    @Override
    public Map<String, Object> getAdapterInfo() {
        return null;
    }

    @Override
    public boolean isDeferAuthenticationSessionRegistration() {
        return false;
    }

    /**
     * Called by PingFederate's SDK after the whole transaction is complete.
     * Used to handle device trust updates.
     * @param httpServletRequest The incoming request
     * @param httpServletResponse The response from PingFederate to the user
     * @param authnIdentifiersMap A map containing the attributes returned by this adapter,
     *                            including the policy decision.
     * @param policyResultMap A map that may contain attributes produced during the evaluation of
     *                        the policy.
     */
    @Override
    public void onTransactionComplete(HttpServletRequest httpServletRequest,
                                      HttpServletResponse httpServletResponse,
                                      Map<String, Object> authnIdentifiersMap,
                                      AttributeMap policyResultMap) {
        // Reads back the decision that handleContinueAuthenticationRequest put into the
        // attributes, which may be the fallback value.
        String policyDecision = (String) authnIdentifiersMap
            .get(IdwAttribute.POLICY_DECISION.getValue());
        // The constant is on the left, so a missing decision simply gives false.
        boolean isObligation = PolicyDecision.OBLIGATION.getValue().equals(policyDecision);

        if (updateDeviceTrust && isObligation) {
            String userId = (String) sessionStateSupportWrapper
                .getAttribute(USER_ID_KEY, httpServletRequest, httpServletResponse);
            String txnId = (String) sessionStateSupportWrapper
                .getAttribute(TRANSACTION_ID_KEY, httpServletRequest, httpServletResponse);
            String fuzzyDeviceId = (String) sessionStateSupportWrapper
                .getAttribute(FUZZY_DEVICE_ID_KEY, httpServletRequest, httpServletResponse);

            // All three ids are present only after a verify that returned a fuzzy device id while
            // updateDeviceTrust was on.
            if (StringUtils.isNotBlank(userId) && StringUtils.isNotBlank(fuzzyDeviceId) &&
                StringUtils.isNotBlank(txnId)) {
                // The keys are removed before the remote call, so a failed trust update cannot
                // leave them behind for a later transaction; each stored set is used at most once.
                sessionStateSupportWrapper
                    .removeAttribute(USER_ID_KEY, httpServletRequest, httpServletResponse);
                sessionStateSupportWrapper
                    .removeAttribute(TRANSACTION_ID_KEY, httpServletRequest, httpServletResponse);
                sessionStateSupportWrapper
                    .removeAttribute(FUZZY_DEVICE_ID_KEY,
                                     httpServletRequest,
                                     httpServletResponse);

                try {
                    String token = TokenUtil.getToken(clientId, idwTokenClient);
                    List<UserAttribute> userAttributes =
                        Collections.singletonList(new FuzzyDeviceIdAttribute(fuzzyDeviceId));
                    TrustDeviceResponse trustDeviceResponse =
                        idwApiClient.trustDevice(token, txnId, userId, userAttributes);

                    // Any status other than STATUS_SUCCESS is logged as a failure with no
                    // exception attached.
                    if (TrustDeviceResponse.STATUS_SUCCESS.equals(trustDeviceResponse.getStatus())) {
                        IDW_LOGGER.debug("Device trust updated for user " + userId +
                                         " with fuzzyDeviceId " + fuzzyDeviceId +
                                         " and transactionID " + txnId + ".");
                    } else {
                        IDW_LOGGER.logCantUpdateDeviceTrust(fuzzyDeviceId);
                    }
                } catch (ApiException |
                         MissingJsonPropertyException |
                         TrustDeviceRequestException e) {
                    // A timeout wrapped inside ApiException first gets the hint to raise the
                    // request timeout, then the general failure log.
                    if (e instanceof ApiException && e.getCause() instanceof SocketTimeoutException) {
                        IDW_LOGGER.logSocketTimeout();
                    }

                    IDW_LOGGER.logCantUpdateDeviceTrust(fuzzyDeviceId, e);
                }
            } else {
                // Reached when a session key is blank, for example when verify returned no fuzzy
                // device id.
                IDW_LOGGER.logCantUpdateDeviceTrust(fuzzyDeviceId);
                IDW_LOGGER.debug(Error.NO_SESSION_ATTRIBUTES.getExceptionMessage());
            }
        }
    }

    /**
     * Used by PingFederate's SDK for AuthN API.
     *
     * @return API spec built from the adapter's authentication state specs
     */
    @Override
    public PluginApiSpec getApiSpec() {
        // The API spec is built only from the static state specs, so it does not depend on this
        // instance's configuration.
        List<AuthnStateSpec<?>> authnStateSpecs = IdwAdapterAuthnApiSupport.getAuthnStateSpecs();
        return new PluginApiSpec(authnStateSpecs);
    }

    /**
     * Returns the attribute contract used in this adapter.
     *
     * @return the attribute contract used in this adapter.
     */
    private Set<String> getContract() {
        // Holds every IdwAttribute value; collecting into a Set drops duplicates.
        return Arrays
            .stream(IdwAttribute.values()).map(IdwAttribute::getValue)
            .collect(Collectors.toSet());
    }

    /**
     * Initialize the adapter configuration internal state.
     *
     * @param config user configuration
     */
    private void configureInternalState(Configuration config) {
        // Only reads settings into fields. The order matters at one point: useFlatVerifyEndpoint
        // is derived from verifyEndpoint after verifyEndpoint is assigned.
        this.optionalAxnAttributes = IdwAdapterConfiguration.OptionalAxnAttributesTable
            .getOptionalAxnAttributes(config);
        this.optionalIdwAttributes = IdwAdapterConfiguration.OptionalIdwAttributesTable
            .getOptionalIdwAttributes(config);
        this.clientId = IdwAdapterConfiguration.ClientIDField.getClientID(config);
        this.clientSecret = IdwAdapterConfiguration.ClientSecretField.getClientSecret(config);
        this.apiKey = IdwAdapterConfiguration.ApiKeyField.getApiKey(config);
        this.idwBaseUrl = IdwAdapterConfiguration.IdwBaseUrlField.getIdwBaseUrl(config);
        this.deviceProfilingMethod = IdwAdapterConfiguration.DeviceProfilingMethodField
            .getDeviceProfilingMethod(config);
        this.deviceProfilingScriptUrl = IdwAdapterConfiguration.DeviceProfilingScriptUrlField
            .getDeviceProfilingScriptUrl(config);
        this.deviceProfilingTimeout = IdwAdapterConfiguration.DeviceProfilingTimeoutField
            .getDeviceProfilingTimeout(config);
        this.cookieName = IdwAdapterConfiguration.CookieNameField.getCookieName(config);
        this.updateDeviceTrust = IdwAdapterConfiguration.UpdateDeviceTrustField
            .isUpdateDeviceTrust(config);
        this.failureMode = IdwAdapterConfiguration.FailureModeField.getFailureMode(config);
        this.fallbackValue = IdwAdapterConfiguration.FallbackValueField.getFallbackValue(config);
        this.tokenEndpoint = IdwAdapterConfiguration.TokenEndpointField.getTokenEndpoint(config);
        this.verifyEndpoint = IdwAdapterConfiguration.VerifyEndpointField.getVerifyEndpoint(config);
        // A plain case-sensitive substring test. An endpoint whose path ends in "/verify/flat"
        // gives true, and one that only contains "Flat" gives false. verifyEndpoint must not be
        // null here.
        this.useFlatVerifyEndpoint = verifyEndpoint.contains("flat");
        this.trustDeviceEndpoint = IdwAdapterConfiguration.TrustDeviceEndpointField
            .getTrustDeviceEndpoint(config);
        this.readTimeout = IdwAdapterConfiguration.ReadTimeoutField.getReadTimeout(config);
        this.connectionTimeout = IdwAdapterConfiguration.ConnectionTimeoutField
            .getConnectionTimeout(config);
        this.proxySettings = IdwAdapterConfiguration.ProxySettingsRadioGroupField
            .getProxySettings(config);
        this.proxyHost = IdwAdapterConfiguration.ProxyHostField.getProxyHost(config);
        this.proxyPort = IdwAdapterConfiguration.ProxyPortField.getProxyPort(config);
        this.verifyHttpsHostname = IdwAdapterConfiguration.VerifyHttpsHostnameField
            .isVerifyHttpsHostname(config);
    }

    /**
     * Starts from IN_PROGRESS. A different result is returned only when profiling is external and
     * the request is handed on to verification.
     */
    private AuthnAdapterResponse handleStatusRequest(HttpServletRequest req,
                                                     HttpServletResponse resp,
                                                     Map<String, Object> inParameters,
                                                     String status) throws IOException,
                                                                           AuthnAdapterException {
        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        authnAdapterResponse.setAuthnStatus(IN_PROGRESS);
        boolean isApiRequest = authnApiSupport.isApiRequest(req);

        if (StateSpec.DEVICE_PROFILE_REQUIRED.getStatus().equals(status)) {
            if (DeviceProfilingMethodField.CAPTURED_BY_THIS_ADAPTER.equals(deviceProfilingMethod)) {
                if (!isApiRequest) {
                    // Browser path: the page carries a new uuid and posts it back as pf.iwd.uuid,
                    // which later routes the request to the continue branch.
                    renderForm(req, resp, inParameters);
                    authnAdapterResponse.setAuthnStatus(IN_PROGRESS);
                    return authnAdapterResponse;
                }

                // API path: the uuid is kept in session so that repeated status calls reuse it; a
                // new one is made only when the stored value is blank. The continue branch reads
                // it and removes it.
                String uuid = (String) sessionStateSupportWrapper
                    .getAttribute("pf.iwd.uuid", req, resp);
                if (StringUtils.isBlank(uuid)) {
                    uuid = UUID.randomUUID().toString();
                    sessionStateSupportWrapper.setAttribute("pf.iwd.uuid", uuid, req, resp, false);
                }

                Map<String, String> valuesMap = Collections.singletonMap("sessionId", uuid);
                StringSubstitutor stringSubstitutor = new StringSubstitutor(valuesMap);
                String deviceProfilingScriptUrl = stringSubstitutor
                    .replace(this.deviceProfilingScriptUrl);

                // Sends the substituted script URL and timeout to the API client. The status stays
                // IN_PROGRESS until the client reports back with a continue action.
                idwAdapterAuthnApiSupport
                    .writeDeviceProfileRequiredResponse(req, resp,
                                                        deviceProfilingScriptUrl,
                                                        deviceProfilingTimeout);
            } else {
                // Profiling is done outside the adapter, so the session id is expected in the
                // cookie and verification runs right away.
                authnAdapterResponse = handleContinueAuthenticationRequest(req, resp, inParameters);
            }
        }

        return authnAdapterResponse;
    }

    /**
     * Needs a user id from an earlier step, takes the session uuid from one of three sources,
     * calls verify and builds the result. Any failure after the token fetch goes through the
     * failureMode rule.
     */
    private AuthnAdapterResponse handleContinueAuthenticationRequest(HttpServletRequest req,
                                                                     HttpServletResponse resp,
                                                                     Map<String, Object> inParameters) {
        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        // A blank user id ends the step with FAILURE before any remote call.
        String userId = (String) inParameters.get("com.teltatec.adapter.input.parameter.userid");

        if (StringUtils.isBlank(userId)) {
            IDW_LOGGER.logNoUserId();
            authnAdapterResponse.setAuthnStatus(FAILURE);
            return authnAdapterResponse;
        }

        String uuid;
        // API continue: the uuid set during the status step is read and removed, so it is used
        // only once.
        if (idwAdapterAuthnApiSupport.isContinueAuthenticationRequest(req)) {
            uuid = (String) sessionStateSupportWrapper.getAttribute("pf.iwd.uuid", req, resp);
            sessionStateSupportWrapper.removeAttribute("pf.iwd.uuid", req, resp);
        } else {
            if (DeviceProfilingMethodField.CAPTURED_BY_THIS_ADAPTER.equals(deviceProfilingMethod)) {
                // Browser post from renderForm: the uuid comes from the hidden form field.
                uuid = req.getParameter("pf.iwd.uuid");
            } else {
                // External profiling: a missing cookie is a FAILURE. The cookie is erased after
                // reading so a later sign-in cannot reuse it.
                Cookie uuidCookie = CookieUtil.getCookie(req, cookieName);
                if (uuidCookie == null) {
                    IDW_LOGGER.logNoUuid();
                    authnAdapterResponse.setAuthnStatus(FAILURE);
                    return authnAdapterResponse;
                }

                uuid = uuidCookie.getValue();
                CookieUtil.eraseCookie(req, resp, cookieName);
            }
        }

        // Both values go through LogCleaner before they are written to the trace log.
        IDW_LOGGER.getLogger().trace("The uuid for user '" + LogCleaner.clean(userId) +
            "' was '" + LogCleaner.clean(uuid) + "'.");

        // Filled on success or on fallback; it is attached to the response only when the final
        // status is SUCCESS.
        Map<String, Object> attributeMap = new HashMap<>();

        try {
            String token = TokenUtil.getToken(clientId, idwTokenClient);
            List<UserAttribute> userAttributes = new ArrayList<>();
            // The session id is always the first user attribute; optional attributes follow it.
            userAttributes.add(new ApSessionIdAttribute(uuid));

            // Chained attributes are read only when optional attributes are configured. If they
            // are missing, a warning is logged and verify still runs with just the session id.
            if (!optionalAxnAttributes.isEmpty()) {
                @SuppressWarnings("unchecked") final Map<String, Object> chainedAttributes =
                    (Map<String, Object>) inParameters.get(
                        "com.teltatec.adapter.input.parameter.chained.attributes");
                if (chainedAttributes == null || chainedAttributes.isEmpty()) {
                    IDW_LOGGER.logNoChainedAttributes();
                } else {
                    userAttributes.addAll(OptionalAxnAttributeUtil
                                              .getOptionalUserAttributes(chainedAttributes,
                                                                         optionalAxnAttributes));
                }
            }

            // useFlatVerifyEndpoint chooses the request variant; it was derived from the endpoint
            // path during configuration.
            VerifyResponse verifyResponse =
                idwApiClient.verify(token, userId, userAttributes, useFlatVerifyEndpoint);
            String policyDecision = verifyResponse.getPolicyDecision();
            String txnId = verifyResponse.getTransactionId();
            IDW_LOGGER.logPolicyDecision(userId, policyDecision, txnId);
            attributeMap.put(IdwAttribute.POLICY_DECISION.getValue(), policyDecision);

            // The local variable shadows the field, so this.optionalIdwAttributes is written out
            // to reach the configured table.
            if (!this.optionalIdwAttributes.isEmpty()) {
                Map<String, Object> optionalIdwAttributes = OptionalAttributesUtil
                    .retrieve(this.optionalIdwAttributes, verifyResponse.getJson());
                attributeMap.putAll(optionalIdwAttributes);
            }

            // The ids are stored only when a fuzzy device id came back; onTransactionComplete uses
            // them if the final decision is an obligation.
            if (updateDeviceTrust) {
                String fuzzyDeviceId = verifyResponse.getFuzzyDeviceId();

                if (StringUtils.isNotBlank(fuzzyDeviceId)) {
                    sessionStateSupportWrapper.setAttribute(USER_ID_KEY, userId, req, resp, false);
                    sessionStateSupportWrapper.setAttribute(TRANSACTION_ID_KEY, txnId, req, resp,
                                                            false);
                    sessionStateSupportWrapper.setAttribute(FUZZY_DEVICE_ID_KEY, fuzzyDeviceId,
                                                            req, resp, false);
                } else {
                    IDW_LOGGER.debug("Unable to update device trust for transaction + " + txnId +
                                     ": no fuzzy device ID was returned in the response from ID "
                                     + "DataWeb.");
                }
            }

            // Set only at the end, so an exception anywhere earlier in the try skips it.
            authnAdapterResponse.setAuthnStatus(SUCCESS);
        } catch (ApiException |
                 MissingJsonPropertyException |
                 VerifyRequestException e) {
            if (e instanceof ApiException && e.getCause() instanceof SocketTimeoutException) {
                IDW_LOGGER.logSocketTimeout();
            }

            IDW_LOGGER.logNoPolicyDecision(e, userId);

            // Fallback mode still reports SUCCESS. If the exception came after the real decision
            // was put, the fallback value overwrites that decision.
            if (FailureModeField.CONTINUE_WITH_FALLBACK.equals(failureMode)) {
                attributeMap.put(IdwAttribute.POLICY_DECISION.getValue(), fallbackValue);
                authnAdapterResponse.setAuthnStatus(SUCCESS);
            } else {
                authnAdapterResponse.setAuthnStatus(FAILURE);
            }
        }

        // A FAILURE response carries no attributes, even if some were collected before the error.
        if (SUCCESS.equals(authnAdapterResponse.getAuthnStatus())) {
            authnAdapterResponse.setAttributeMap(attributeMap);
        }

        return authnAdapterResponse;
    }

    /**
     * Copies inParameters and adds the page values. A new uuid is made on each render and is not
     * stored; it goes both into the script URL and into the hidden pf.iwd.uuid field, so profiling
     * and the later verify use the same id. The form action is the resume path, which brings the
     * post back to lookupAuthN.
     */
    private void renderForm(HttpServletRequest httpServletRequest,
                            HttpServletResponse httpServletResponse,
                            Map<String, Object> inParameters) throws AuthnAdapterException {
        Map<String, Object> params = new HashMap<>(inParameters);
        LanguagePackMessages languagePackMessages = new LanguagePackMessages("id-dataweb-messages",
                                                                             LocaleUtil
                                                                                 .getUserLocale(
                                                                                     httpServletRequest));
        String uuid = UUID.randomUUID().toString();
        Map<String, String> valuesMap = Collections.singletonMap("sessionId", uuid);
        StringSubstitutor stringSubstitutor = new StringSubstitutor(valuesMap);
        String deviceProfilingScriptUrl = stringSubstitutor
            .replace(this.deviceProfilingScriptUrl);

        params.put("languagePackMessages", languagePackMessages);
        params.put("action", inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));
        params.put("uuidName", "pf.iwd.uuid");
        params.put("uuidValue", uuid);
        params.put("deviceProfilingTimeout", deviceProfilingTimeout);
        params.put("deviceProfilingScriptUrl", deviceProfilingScriptUrl);

        try {
            TemplateRendererUtil
                .render(httpServletRequest,
                        httpServletResponse,
                        "id-dataweb.adapter.template.html",
                        params);
        } catch (TemplateRendererUtilException e) {
            // A rendering failure is rethrown as AuthnAdapterException, so lookupAuthN returns no
            // response for that request.
            throw new AuthnAdapterException(e);
        }
    }

    /**
     * Either an API continue action or a non-blank pf.iwd.uuid parameter counts as a continue
     * request.
     */
    private boolean isContinueAuthenticationRequest(HttpServletRequest req) {
        return idwAdapterAuthnApiSupport.isContinueAuthenticationRequest(req) ||
            StringUtils.isNotBlank(req.getParameter("pf.iwd.uuid"));
    }


    /**
     * Always the device-profile state; no other state is reached through this method.
     */
    private String getStatus() {
        return StateSpec.DEVICE_PROFILE_REQUIRED.getStatus();
    }

    /**
     * Turns each failure case into an Event that carries the matching Error message and logger
     * code.
     */
    private static class IdwLogger extends AdptLogger {
        private IdwLogger() {
            super(IDDataWebIdpAdapter.class.getName(), LoggerConfiguration.getInstance());
        }

        private void logNoUserId() {
            final Event noUserIdEvent = new Event();
            // The message is the general risk-check failure text followed by the specific reason.
            noUserIdEvent.setMessage(Error.COULD_NOT_DO_AUTHENTICATION_RISK_CHECK.getLoggerMessage() + " " +
                Error.NO_USER_ID.getExceptionMessage());
            noUserIdEvent.setCode(Error.NO_USER_ID.getLoggerCode());
            this.error(noUserIdEvent);
        }

        private void logNoUuid() {
            final Event noUuidEvent = new Event();
            noUuidEvent.setMessage(Error.COULD_NOT_DO_AUTHENTICATION_RISK_CHECK.getLoggerMessage() + " " +
                Error.NO_UUID.getExceptionMessage());
            noUuidEvent.setCode(Error.NO_UUID.getLoggerCode());
            this.error(noUuidEvent);
        }

        private void logNoChainedAttributes() {
            final Event noChainedAttributesEvent = new Event();
            noChainedAttributesEvent.setMessage(Error.NO_CHAINED_ATTRIBUTES.getExceptionMessage());
            noChainedAttributesEvent.setCode(Error.NO_CHAINED_ATTRIBUTES.getLoggerCode());
            this.warn(noChainedAttributesEvent);
        }

        private void logSocketTimeout() {
            final String socketTimeoutMessage = "A timeout occurred while performing the API " +
                "request to ID DataWeb. It may be necessary to increase the API Request Timeout " +
                "value in the adapter configuration.";
            // Written straight to the underlying logger as a warning, with no event code.
            getLogger().warn(socketTimeoutMessage);
        }

        private void logNoPolicyDecision(AdptLoggerException e, String userId) {
            final Event noPolicyDecisionEvent = new Event();
            noPolicyDecisionEvent.setException(e);
            // The COULD_NOT_RETRIEVE_POLICY_DECISION message is used as a format string with the
            // user id; the event code comes from the exception.
            noPolicyDecisionEvent.setMessage(String.format(
                Error.COULD_NOT_RETRIEVE_POLICY_DECISION.getLoggerMessage(), userId));
            noPolicyDecisionEvent.setCode(e.getErrorCode());
            this.error(noPolicyDecisionEvent);
        }

        private void logPolicyDecision(String userId, String policyDecision, String txnId) {
            final Event policyDecisionEvent = new Event();
            final String policyDecisionEventMessage = "Policy decision for user '" + userId +
                "' was '" + policyDecision + "'. Transaction ID: '" + txnId + "'.";
            policyDecisionEvent.setMessage(policyDecisionEventMessage);
            // Logged at debug level only.
            this.debug(policyDecisionEvent);
        }

        private void logCantUpdateDeviceTrust(String fuzzyDeviceId, AdptLoggerException e) {
            final Event cantUpdateDeviceTrustEvent = new Event();
            // With a null exception, the event has neither an exception nor a code, only the
            // message.
            if (e != null) {
                cantUpdateDeviceTrustEvent.setException(e);
                cantUpdateDeviceTrustEvent.setCode(e.getErrorCode());
            }
            cantUpdateDeviceTrustEvent.setMessage(String.format(
                Error.CANT_UPDATE_DEVICE_TRUST.getLoggerMessage(), fuzzyDeviceId));
            this.error(cantUpdateDeviceTrustEvent);
        }

        private void logCantUpdateDeviceTrust(String fuzzyDeviceId) {
            // Used for trust-update failures that have no exception, such as a non-success status
            // or missing session keys.
            logCantUpdateDeviceTrust(fuzzyDeviceId, null);
        }
    }
}
