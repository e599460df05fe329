/*
 * Stand-in for the adptlogger library that the adapter is built with; it logs through SLF4J.
 */
package org.shaded.iddataweb.adptlogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs events as "[PRODUCT-CODE] message", with the event's exception. */
public class AdptLogger {
    private final Logger logger;
    private final LoggerConfiguration configuration;

    public AdptLogger(String name, LoggerConfiguration configuration) {
        this.logger = LoggerFactory.getLogger(name);
        this.configuration = configuration;
    }

    public void error(Event event) {
        logger.error(format(event), event.getException());
    }

    public void warn(Event event) {
        logger.warn(format(event), event.getException());
    }

    public void debug(Event event) {
        logger.debug(format(event), event.getException());
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public Logger getLogger() {
        return logger;
    }

    private String format(Event event) {
        if (event.getCode() == null) {
            return event.getMessage();
        }
        String product = configuration == null ? "" : configuration.getProductCode() + "-";
        return "[" + product + event.getCode() + "] " + event.getMessage();
    }
}
