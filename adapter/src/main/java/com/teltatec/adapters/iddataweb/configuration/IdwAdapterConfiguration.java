/*
 * Builds the adapter's admin screen and reads the saved values back. Each setting is a nested
 * holder whose NAME is both the field's label on the screen and the key its getter reads, so
 * changing a NAME changes both. The small helpers text, number and withDefault decide required
 * checks, integer bounds and defaults. The two tables become, through their getters, a list of
 * chained-to-AXN mappings and a map of names to JSON pointers into the verify response.
 */
package com.teltatec.adapters.iddataweb.configuration;

import com.teltatec.adapters.iddataweb.action.TestIdwConnectionAction;
import com.teltatec.adapters.iddataweb.api.model.AxnAttribute;
import com.teltatec.adapters.iddataweb.api.model.AxnAttributeType;
import com.teltatec.adapters.iddataweb.api.model.AxnSubComponent;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.shaded.iddataweb.apache.commons.lang3.math.NumberUtils;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.RadioGroupFieldDescriptor;
import org.sourceid.saml20.adapter.gui.SelectFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.RequiredFieldValidator;

/**
 * The adapter's admin screen, and the getters that read its values from a configuration. Every
 * field that the adapter reads on configure has a default or is required, so none is null there.
 */
public final class IdwAdapterConfiguration {
    /**
     * The class holds only static members.
     */
    private IdwAdapterConfiguration() {
    }

    /**
     * Every value set on the screen comes from a constant in a nested holder, and that same
     * constant is what the getter later reads.
     */
    public static AdapterConfigurationGuiDescriptor makeAdapterConfigurationGuiDescription() {
        AdapterConfigurationGuiDescriptor gui = new AdapterConfigurationGuiDescriptor(
            "Asks ID DataWeb for a policy decision on each login, and can mark the user's device as "
            + "trusted after the transaction.");
        // Required, with no default.
        gui.addField(text(ClientIDField.NAME, "Client ID of the ID DataWeb API credentials.", null, true));
        gui.addField(text(ClientSecretField.NAME, "Client secret of the ID DataWeb API credentials.", null,
                          true));
        // Not required, so this field may be left blank.
        gui.addField(text(ApiKeyField.NAME, "API key sent with device trust updates.", null, false));
        gui.addField(text(IdwBaseUrlField.NAME, "Base URL of the ID DataWeb API.", null, true));
        // Defaults to the adapter capturing the profile; the other option is CAPTURED_EXTERNALLY.
        gui.addField(withDefault(new SelectFieldDescriptor(
            DeviceProfilingMethodField.NAME, "Where the device profile of the login is captured.",
            List.of(DeviceProfilingMethodField.CAPTURED_BY_THIS_ADAPTER,
                    DeviceProfilingMethodField.CAPTURED_EXTERNALLY)),
                                 DeviceProfilingMethodField.CAPTURED_BY_THIS_ADAPTER));
        // Required whatever profiling method is chosen, since the validator is added
        // unconditionally.
        gui.addField(text(DeviceProfilingScriptUrlField.NAME,
                          "URL of the device-profiling script; ${sessionId} stands for the session id.",
                          null, true));
        // number() makes the field required and bounds it to 0..Integer.MAX_VALUE; the default
        // here is 5000.
        gui.addField(number(DeviceProfilingTimeoutField.NAME,
                            "Milliseconds the page waits for the device-profiling script.", "5000"));
        // Required even when the profile is captured by this adapter; the default is "idw.uuid".
        gui.addField(text(CookieNameField.NAME,
                          "Cookie that holds the session id when the profile is captured externally.",
                          "idw.uuid", true));
        // A checkbox default is the string "false", which getBooleanFieldValue reads back in
        // isUpdateDeviceTrust.
        gui.addField(withDefault(new CheckBoxFieldDescriptor(
            UpdateDeviceTrustField.NAME, "Mark the device as trusted after an obligation decision."),
                                 "false"));
        gui.addField(withDefault(new SelectFieldDescriptor(
            FailureModeField.NAME, "What a login gets when no policy decision can be had.",
            List.of(FailureModeField.CONTINUE_WITH_FALLBACK, FailureModeField.FAIL_AUTHENTICATION)),
                                 FailureModeField.CONTINUE_WITH_FALLBACK));
        // The options are the lower-case PolicyDecision values "approve", "deny" and "obligation",
        // with "obligation" as the default. Adding a PolicyDecision constant adds an option here.
        gui.addField(withDefault(new SelectFieldDescriptor(
            FallbackValueField.NAME, "Policy decision given when the failure mode continues.",
            Arrays.stream(PolicyDecision.values()).map(PolicyDecision::getValue).collect(Collectors.toList())),
                                 PolicyDecision.OBLIGATION.getValue()));
        // The three endpoint fields are required, with the defaults "/token", "/verify" and
        // "/trust-device".
        gui.addField(text(TokenEndpointField.NAME, "Token endpoint, after the base URL.", "/token", true));
        gui.addField(text(VerifyEndpointField.NAME,
                          "Verify endpoint, after the base URL; a path with \"flat\" in it gives the "
                          + "flat response form.", "/verify", true));
        gui.addField(text(TrustDeviceEndpointField.NAME, "Trust device endpoint, after the base URL.",
                          "/trust-device", true));
        // Both timeouts go through number(), so each is required, non-negative and defaults to
        // 10000.
        gui.addField(number(ReadTimeoutField.NAME, "Milliseconds to wait for an API response.", "10000"));
        gui.addField(number(ConnectionTimeoutField.NAME, "Milliseconds to wait for an API connection.",
                            "10000"));
        // Defaults to no proxy; the three labels are the strings that getProxySettings returns.
        gui.addField(withDefault(new RadioGroupFieldDescriptor(
            ProxySettingsRadioGroupField.NAME, "How the API is reached.",
            List.of(ProxySettingsRadioGroupField.NO_PROXY, ProxySettingsRadioGroupField.SYSTEM_PROXY,
                    ProxySettingsRadioGroupField.CUSTOM_PROXY)), ProxySettingsRadioGroupField.NO_PROXY));
        // Not required, and nothing here ties it to the custom-proxy choice.
        gui.addField(text(ProxyHostField.NAME, "Host of the custom proxy.", null, false));
        FieldDescriptor proxyPort = text(ProxyPortField.NAME, "Port of the custom proxy.", null, false);
        // Any entered port must be between 1 and 65535. getProxyPort turns a blank value into 0.
        proxyPort.addValidator(new IntegerValidator(1, 65535));
        gui.addField(proxyPort);
        // Hostname checking defaults to on ("true").
        gui.addField(withDefault(new CheckBoxFieldDescriptor(
            VerifyHttpsHostnameField.NAME, "Check that the API's certificate names its host."), "true"));

        // Each row pairs a chained attribute name with one of four options: "FullName.firstName",
        // "FullName.lastName", "Email.email" or "Phone.phoneNumber". Each option is built by
        // AxnAttribute.getValue.
        TableDescriptor axnTable = new TableDescriptor(
            OptionalAxnAttributesTable.NAME, "Chained attributes sent to ID DataWeb as AXN attributes.");
        axnTable.addRowField(text(OptionalAxnAttributesTable.CHAINED_ATTRIBUTE, "Name of the chained attribute.",
                                  null, true));
        // Every AXN attribute but the session id and fuzzy device id, which the adapter sets itself.
        axnTable.addRowField(new SelectFieldDescriptor(
            OptionalAxnAttributesTable.AXN_ATTRIBUTE, "AXN attribute it is sent as.",
            Arrays.stream(AxnAttribute.values())
                .filter(axnAttribute -> axnAttribute != AxnAttribute.AP_SESSION_ID
                                        && axnAttribute != AxnAttribute.FUZZY_DEVICE_ID)
                .map(AxnAttribute::getValue).collect(Collectors.toList())));
        gui.addTable(axnTable);

        // Each row pairs a returned attribute name with a JSON pointer. Both columns are required.
        TableDescriptor idwTable = new TableDescriptor(
            OptionalIdwAttributesTable.NAME, "Attributes read from the verify response, returned beside the "
            + "policy decision.");
        idwTable.addRowField(text(OptionalIdwAttributesTable.ATTRIBUTE_NAME, "Name of the returned attribute.",
                                  null, true));
        idwTable.addRowField(text(OptionalIdwAttributesTable.JSON_POINTER,
                                  "JSON pointer to its value in the verify response.", null, true));
        gui.addTable(idwTable);

        gui.addAction(new ActionDescriptor("Test Connection", "Gets a token and sends a test verify request.",
                                           new TestIdwConnectionAction()));
        return gui;
    }

    /**
     * Every field goes through withDefault, even when defaultValue is null. RequiredFieldValidator
     * is added only when required is true.
     */
    private static FieldDescriptor text(String name, String description, String defaultValue, boolean required) {
        FieldDescriptor field = withDefault(new TextFieldDescriptor(name, description), defaultValue);
        if (required) {
            field.addValidator(new RequiredFieldValidator());
        }
        return field;
    }

    /**
     * A number field is always required and must be a non-negative integer, e.g. "0" and "5000"
     * pass but "-1" fails. That is why getIntFieldValue callers below read validated values.
     */
    private static FieldDescriptor number(String name, String description, String defaultValue) {
        FieldDescriptor field = text(name, description, defaultValue, true);
        field.addValidator(new IntegerValidator(0, Integer.MAX_VALUE));
        return field;
    }

    /**
     * Returns the same descriptor, so the call can sit directly inside addField.
     */
    private static FieldDescriptor withDefault(FieldDescriptor field, String defaultValue) {
        field.setDefaultValue(defaultValue);
        return field;
    }

    /**
     * Like ClientSecretField and IdwBaseUrlField, NAME here is public; in the other holders it is
     * package-private.
     */
    public static final class ClientIDField {
        public static final String NAME = "Client ID";

        public static String getClientID(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class ClientSecretField {
        public static final String NAME = "Client Secret";

        public static String getClientSecret(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class ApiKeyField {
        static final String NAME = "API Key";

        public static String getApiKey(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class IdwBaseUrlField {
        public static final String NAME = "ID DataWeb Base URL";

        public static String getIdwBaseUrl(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    /**
     * CAPTURED_BY_THIS_ADAPTER is public, so code outside the package can compare the returned
     * label against it.
     */
    public static final class DeviceProfilingMethodField {
        static final String NAME = "Device Profiling Method";
        public static final String CAPTURED_BY_THIS_ADAPTER = "Captured by this adapter";
        static final String CAPTURED_EXTERNALLY = "Captured externally";

        /**
         * Returns the raw label, not a flag, so callers compare it with the constants above.
         */
        public static String getDeviceProfilingMethod(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class DeviceProfilingScriptUrlField {
        static final String NAME = "Device Profiling Script URL";

        public static String getDeviceProfilingScriptUrl(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class DeviceProfilingTimeoutField {
        static final String NAME = "Device Profiling Timeout (ms)";

        /**
         * Reads the integer that number() bounded to 0..Integer.MAX_VALUE.
         */
        public static int getDeviceProfilingTimeout(Configuration configuration) {
            return configuration.getIntFieldValue(NAME);
        }
    }

    public static final class CookieNameField {
        static final String NAME = "Cookie Name";

        public static String getCookieName(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class UpdateDeviceTrustField {
        static final String NAME = "Update Device Trust";

        public static boolean isUpdateDeviceTrust(Configuration configuration) {
            return configuration.getBooleanFieldValue(NAME);
        }
    }

    /**
     * Only CONTINUE_WITH_FALLBACK is public; the returned label is matched against these strings.
     */
    public static final class FailureModeField {
        static final String NAME = "Failure Mode";
        public static final String CONTINUE_WITH_FALLBACK = "Continue with fallback policy decision";
        static final String FAIL_AUTHENTICATION = "Fail the authentication";

        public static String getFailureMode(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class FallbackValueField {
        static final String NAME = "Fallback Policy Decision";

        /**
         * Returns the lower-case value, e.g. "obligation", not the PolicyDecision constant name,
         * so mapping it back must compare with getValue rather than use valueOf.
         */
        public static String getFallbackValue(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class TokenEndpointField {
        static final String NAME = "Token Endpoint";

        public static String getTokenEndpoint(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class VerifyEndpointField {
        static final String NAME = "Verify Endpoint";

        public static String getVerifyEndpoint(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class TrustDeviceEndpointField {
        static final String NAME = "Trust Device Endpoint";

        public static String getTrustDeviceEndpoint(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class ReadTimeoutField {
        static final String NAME = "API Request Timeout (ms)";

        /**
         * Read and connection timeouts are read as separate fields, in milliseconds.
         */
        public static int getReadTimeout(Configuration configuration) {
            return configuration.getIntFieldValue(NAME);
        }
    }

    public static final class ConnectionTimeoutField {
        static final String NAME = "Connection Timeout (ms)";

        public static int getConnectionTimeout(Configuration configuration) {
            return configuration.getIntFieldValue(NAME);
        }
    }

    public static final class ProxySettingsRadioGroupField {
        static final String NAME = "Proxy Settings";
        public static final String NO_PROXY = "No proxy";
        public static final String SYSTEM_PROXY = "Use system proxy";
        public static final String CUSTOM_PROXY = "Use custom proxy";

        /**
         * Returns one of the three labels above, which are exact strings for comparison.
         */
        public static String getProxySettings(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class ProxyHostField {
        static final String NAME = "Proxy Host";

        public static String getProxyHost(Configuration configuration) {
            return configuration.getFieldValue(NAME);
        }
    }

    public static final class ProxyPortField {
        static final String NAME = "Proxy Port";

        /**
         * A blank port, as without a custom proxy, reads as 0.
         */
        public static int getProxyPort(Configuration configuration) {
            // NumberUtils.toInt also returns 0 for null or non-numeric text instead of throwing.
            return NumberUtils.toInt(configuration.getFieldValue(NAME), 0);
        }
    }

    public static final class VerifyHttpsHostnameField {
        static final String NAME = "Verify HTTPS Hostname";

        public static boolean isVerifyHttpsHostname(Configuration configuration) {
            return configuration.getBooleanFieldValue(NAME);
        }
    }

    public static final class OptionalAxnAttributesTable {
        /**
         * The two column names are shared by the table descriptor and getOptionalAxnAttributes.
         */
        static final String NAME = "Optional AXN Attributes";
        static final String CHAINED_ATTRIBUTE = "Chained Attribute";
        static final String AXN_ATTRIBUTE = "AXN Attribute";

        /**
         * Each row as chained attribute name -> (AXN attribute type, sub component).
         */
        public static List<Map.Entry<String, Map.Entry<AxnAttributeType, AxnSubComponent>>> getOptionalAxnAttributes(
            Configuration configuration) {
            // For each row, the stream keeps the single AxnAttribute whose "Type.subComponent"
            // value equals the row's choice; those values are unique, so a row yields one entry or
            // none. E.g. ("givenName", "FullName.firstName") gives givenName -> (FULL_NAME,
            // FIRST_NAME). The result is a list, so repeated chained names stay separate.
            // Map.entry rejects null, so a row with a null name throws NullPointerException.
            return configuration.getTable(NAME).getRows().stream()
                .flatMap(row -> Arrays.stream(AxnAttribute.values())
                    .filter(axnAttribute -> axnAttribute.getValue().equals(row.getFieldValue(AXN_ATTRIBUTE)))
                    .map(axnAttribute -> Map.entry(row.getFieldValue(CHAINED_ATTRIBUTE),
                                                   Map.entry(axnAttribute.getAttributeType(),
                                                             axnAttribute.getSubComponent()))))
                .collect(Collectors.toList());
        }
    }

    public static final class OptionalIdwAttributesTable {
        static final String NAME = "Optional IDW Attributes";
        static final String ATTRIBUTE_NAME = "Attribute Name";
        static final String JSON_POINTER = "JSON Pointer";

        /**
         * Each row as attribute name -> JSON pointer into the verify response.
         */
        public static Map<String, String> getOptionalIdwAttributes(Configuration configuration) {
            // The LinkedHashMap keeps the row order. Two rows with the same attribute name leave
            // only the last pointer.
            Map<String, String> optionalIdwAttributes = new LinkedHashMap<>();
            configuration.getTable(NAME).getRows()
                .forEach(row -> optionalIdwAttributes.put(row.getFieldValue(ATTRIBUTE_NAME),
                                                          row.getFieldValue(JSON_POINTER)));
            return optionalIdwAttributes;
        }
    }
}
