// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ibdir.bom.cpa;

/** A communication channel as read from the directory; only its adapter engine is held. */
public class Channel {

    private final String engineType;
    private final String engineName;

    public Channel(String engineType, String engineName) {
        this.engineType = engineType;
        this.engineName = engineName;
    }

    public String getEngineType() {
        return engineType;
    }

    public String getEngineName() {
        return engineName;
    }
}
