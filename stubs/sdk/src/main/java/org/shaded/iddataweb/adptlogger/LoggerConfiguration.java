/*
 * Stand-in for the adptlogger library that the adapter is built with; it logs through SLF4J.
 */
package org.shaded.iddataweb.adptlogger;

/** The product code that prefixes event codes; built once by the product, then shared. */
public class LoggerConfiguration {
    private static LoggerConfiguration instance;
    private final String productCode;

    private LoggerConfiguration(String productCode) {
        this.productCode = productCode;
    }

    /** Null until a LoggerConfigurationBuilder has built one. */
    public static LoggerConfiguration getInstance() {
        return instance;
    }

    public String getProductCode() {
        return productCode;
    }

    public static class LoggerConfigurationBuilder {
        private final String productCode;

        public LoggerConfigurationBuilder(String productCode) {
            this.productCode = productCode;
        }

        public LoggerConfiguration build() {
            instance = new LoggerConfiguration(productCode);
            return instance;
        }
    }
}
