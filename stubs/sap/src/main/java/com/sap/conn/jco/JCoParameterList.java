// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco;

/** Import or export parameters of a function. Only a SAP system's function metadata provides them. */
public interface JCoParameterList {

    JCoStructure getStructure(String name);

    JCoTable getTable(String name);

    JCoField getField(String name);

    String getString(String name);

    void setValue(String name, int value);
}
