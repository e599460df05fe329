/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

/** The admin screen of an adapter: its fields, tables and actions. */
public class AdapterConfigurationGuiDescriptor {
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<TableDescriptor> tables = new ArrayList<>();
    private final List<ActionDescriptor> actions = new ArrayList<>();

    public AdapterConfigurationGuiDescriptor(String description) {
    }

    public void addField(FieldDescriptor field) {
        fields.add(field);
    }

    public void addTable(TableDescriptor table) {
        tables.add(table);
    }

    public void addAction(ActionDescriptor action) {
        actions.add(action);
    }

    public List<FieldDescriptor> getFields() {
        return fields;
    }

    public List<TableDescriptor> getTables() {
        return tables;
    }

    public List<ActionDescriptor> getActions() {
        return actions;
    }
}
