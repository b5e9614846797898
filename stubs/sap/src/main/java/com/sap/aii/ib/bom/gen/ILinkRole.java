// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.gen;

/** Role under which an object links to another one (e.g. the receiver channel of an ICO). */
public interface ILinkRole {
}
