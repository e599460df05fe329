/*
 * Reads the policy decision, the transaction id and the fuzzy device ID from a verify response,
 * choosing between two JSON layouts by a flag set at construction. In the flat layout, each value
 * sits under one top-level key whose name joins the nested path with $ signs, so a single pointer
 * reads it. In the nested layout, policyDecision and transaction_id are top-level fields, and the
 * fuzzy device ID is found by scanning the acquiredAttributes array. A missing pointer target
 * raises MissingJsonPropertyException, but a failure while mapping attribute entries yields an
 * empty fuzzy device ID.
 */
package com.teltatec.adapters.iddataweb.api.model;

import com.teltatec.adapters.iddataweb.exception.MissingJsonPropertyException;
import com.teltatec.adapters.iddataweb.util.JsonPointerEvaluator;
import com.teltatec.adapters.iddataweb.util.ObjectMapperUtil;
import com.shaded.iddataweb.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.shaded.iddataweb.adptlogger.AdptLogger;
import org.shaded.iddataweb.adptlogger.LoggerConfiguration;

/**
 * Verify response object.
 *
 */
public class VerifyResponse extends AbstractResponse {

	private static final AdptLogger LOG = new AdptLogger(VerifyResponse.class.getName(), LoggerConfiguration.getInstance());
	private static final String POLICY_DECISION_JSON_POINTER = "/policyDecision";
	private static final String TXN_ID_JSON_POINTER = "/transaction_id";
	private static final String ACQUIRED_ATTRIBUTES_JSON_POINTER = "/acquiredAttributes";
	private static final JsonPointerEvaluator ACQUIRED_ATTRIBUTES_JSON_POINTER_EVALUATOR = new JsonPointerEvaluator(
	    ObjectMapperUtil.getObjectMapper(), ACQUIRED_ATTRIBUTES_JSON_POINTER);
	// Flattened verify endpoint specific
	private static final String FLAT_POLICY_DECISION_JSON_POINTER = "/endpoint$transaction$policyDecision";
	private static final String FLAT_TXN_ID_JSON_POINTER = "/endpoint$transaction$transaction_id";
	private static final String FLAT_FUZZY_DEVICE_ID_JSON_POINTER = "/acquiredAttributes$FuzzyDeviceID$fuzzyDeviceID";

	/**
	 * True selects the flat keys; the field is final, so an instance never switches layout.
	 */
	private final boolean useFlatVerifyEndpoint;

	public VerifyResponse(final String json, final boolean useFlatVerifyEndpoint) {
		super(json);
		this.useFlatVerifyEndpoint = useFlatVerifyEndpoint;
	}

	@Override
	AdptLogger getLogger() {
		return LOG;
	}

	public String getPolicyDecision() throws MissingJsonPropertyException {
		// With the flag set, the top-level key "endpoint$transaction$policyDecision" is read; $
		// has no special meaning in a JSON pointer, so it is a literal part of the key name.
		return useFlatVerifyEndpoint ? getJsonValue(FLAT_POLICY_DECISION_JSON_POINTER) : getJsonValue(POLICY_DECISION_JSON_POINTER);
	}

	public String getTransactionId() throws MissingJsonPropertyException {
		return useFlatVerifyEndpoint ? getJsonValue(FLAT_TXN_ID_JSON_POINTER) : getJsonValue(TXN_ID_JSON_POINTER);
	}

	public String getFuzzyDeviceId() throws MissingJsonPropertyException {
		// Stays empty in the nested layout when acquiredAttributes is not an array, when no entry
		// matches, or when the matching entry cannot be mapped.
		String fuzzyDeviceId = "";

		if (useFlatVerifyEndpoint) {
			fuzzyDeviceId = getJsonValue(FLAT_FUZZY_DEVICE_ID_JSON_POINTER);
		} else {
			// Throws if acquiredAttributes is absent, unlike the cases below that fall back to "".
			JsonNode acquiredAttributesNode = resolveJsonPointer(ACQUIRED_ATTRIBUTES_JSON_POINTER, ACQUIRED_ATTRIBUTES_JSON_POINTER_EVALUATOR);

			if (acquiredAttributesNode.isArray()) {
				final List<JsonNode> acquiredAttributes = new ArrayList<>(); 						
				// The elements are copied into a list so they can be streamed, and only the first
				// entry whose attributeType matches is used.
				acquiredAttributesNode.elements().forEachRemaining(acquiredAttributes::add);
				final Optional<JsonNode> fuzzyDeviceIdNode = acquiredAttributes
						.stream()
						.filter(jsonNode -> isAttributeType(AxnAttribute.FUZZY_DEVICE_ID.getAttributeType().getValue(), jsonNode))
						.findFirst();

				if (fuzzyDeviceIdNode.isPresent()) {
					try {
						// The matched node is turned back into JSON text and mapped to
						// UserAttribute; the ID is then read from its values under the fuzzy
						// device ID sub-component key.
						final UserAttribute userAttribute = ObjectMapperUtil.getObjectMapper().readValue(fuzzyDeviceIdNode.get().toString(),
					    UserAttribute.class);
						fuzzyDeviceId = (String) userAttribute.getValues().get(AxnSubComponent.FUZZY_DEVICE_ID.getValue());
					} catch (IOException e) {
						// Ignore error and return empty string
						LOG.debug("IOException when trying to get fuzzyDeviceId");
					}
				}
			}
		}

		return fuzzyDeviceId;
	}

	/**
	 * Maps each element to UserAttribute only to compare its attributeType exactly with equals. An
	 * element that cannot be mapped counts as not matching, so the scan goes on instead of
	 * failing.
	 */
	private static boolean isAttributeType(final String attributeType, final JsonNode jsonNode) {
		try {
			final UserAttribute userAttribute = ObjectMapperUtil.getObjectMapper().readValue(jsonNode.toString(), UserAttribute.class);
			if (!attributeType.equals(userAttribute.getAttributeType())) {
				return false;
			}
		} catch (IOException e) {
			// Ignore error and return false
			LOG.debug("IOException when trying to get fuzzyDeviceId");
			return false;
		}
		return true;
	}

	private String getJsonValue(final String jsonPointer) throws MissingJsonPropertyException {
		// Builds a new evaluator on every call, unlike the evaluator built once for
		// acquiredAttributes.
		final JsonPointerEvaluator jsonPointerEvaluator = new JsonPointerEvaluator(ObjectMapperUtil.getObjectMapper(), jsonPointer);
		return resolveJsonPointer(jsonPointer, jsonPointerEvaluator).asText();
	}
}
