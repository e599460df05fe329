/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.util.log;

import java.util.HashMap;

/** Attributes produced while the host evaluates its policy. */
public class AttributeMap extends HashMap<String, Object> {
}
