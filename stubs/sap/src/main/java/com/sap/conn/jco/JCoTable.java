// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco;

/** A table parameter. Only a SAP system's function metadata provides tables. */
public interface JCoTable {

    void appendRow();

    void setValue(int column, String value);

    int getNumRows();

    String toJSON();
}
