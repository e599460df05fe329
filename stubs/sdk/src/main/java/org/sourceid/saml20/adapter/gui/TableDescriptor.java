/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

/** A table of the admin screen; each row has the row fields. */
public class TableDescriptor {
    private final String name;
    private final List<FieldDescriptor> rowFields = new ArrayList<>();

    public TableDescriptor(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addRowField(FieldDescriptor field) {
        rowFields.add(field);
    }

    public List<FieldDescriptor> getRowFields() {
        return rowFields;
    }
}
