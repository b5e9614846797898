/*
 * Sources for retrieving PRO messages, each with a display title, plus predicates that group them;
 * SAP_LOG_MODULE passes both grouped checks.
 */
package com.garravan.irt.common.model.enumeration;

public enum ProMessagesRetrievingWay {
    AGENT_COMPONENT("Garravan Agent Module"), SAP_LOG_MODULE("Sap Log Module"), PI_MESSAGE_LOG("ICO Logging");

    private String title;

    ProMessagesRetrievingWay(String title) {
        this.title = title;
    }

    public boolean isSapLogModuleOrPiMessageLog() {
        return this.equals(SAP_LOG_MODULE) || this.equals(PI_MESSAGE_LOG);
    }

    public boolean isSapLogModule() {
        return this.equals(SAP_LOG_MODULE);
    }

    public boolean isPiMessageLog() {
        return this.equals(PI_MESSAGE_LOG);
    }

    /**
     * AGENT_COMPONENT and SAP_LOG_MODULE pass here, so PI_MESSAGE_LOG is the only way left out.
     */
    public boolean isSapLogModuleOrAgentComponent() {
        return this.equals(SAP_LOG_MODULE) || this.equals(AGENT_COMPONENT);
    }

    public String getTitle() {
        return title;
    }
}
