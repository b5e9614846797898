// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.gen;

/** Where a version of an object lives; see {@link WorkspaceContext}. */
public interface VersionContext {
}
