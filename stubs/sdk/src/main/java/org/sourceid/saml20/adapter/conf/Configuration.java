/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The values an admin gave an adapter instance: fields by name, and tables of rows. */
public class Configuration {
    private final Map<String, String> fields = new HashMap<>();
    private final Map<String, Table> tables = new HashMap<>();

    public String getFieldValue(String name) {
        return fields.get(name);
    }

    public int getIntFieldValue(String name) {
        return Integer.parseInt(fields.get(name).trim());
    }

    public boolean getBooleanFieldValue(String name) {
        return Boolean.parseBoolean(fields.get(name));
    }

    public void setFieldValue(String name, String value) {
        fields.put(name, value);
    }

    /** A table that was never given rows is empty. */
    public Table getTable(String name) {
        return tables.computeIfAbsent(name, n -> new Table());
    }

    public static class Table {
        private final List<Row> rows = new ArrayList<>();

        public List<Row> getRows() {
            return rows;
        }

        public Row addRow() {
            Row row = new Row();
            rows.add(row);
            return row;
        }
    }

    public static class Row {
        private final Map<String, String> fields = new HashMap<>();

        public String getFieldValue(String name) {
            return fields.get(name);
        }

        public void setFieldValue(String name, String value) {
            fields.put(name, value);
        }
    }
}
