// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco;

/** A remote-enabled function module of a SAP system. Only a SAP system's repository provides it. */
public interface JCoFunction {

    JCoParameterList getImportParameterList();

    JCoParameterList getExportParameterList();

    void execute(JCoDestination destination) throws JCoException;
}
