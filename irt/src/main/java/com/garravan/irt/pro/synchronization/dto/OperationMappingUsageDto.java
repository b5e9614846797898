/*
 * Holds one row of usage data: a scenario id, the sender, receiver and interface identifiers, four
 * message counters and a test-case count. getScenarioInterface joins six of these identifiers into
 * one pipe-delimited key. equals and hashCode use only the seven string fields, so rows with the
 * same identifiers but different counts compare equal. canEqual lets a subclass refuse equality
 * with this type.
 */
package com.garravan.irt.pro.synchronization.dto;

import org.apache.commons.lang3.StringUtils;

public class OperationMappingUsageDto {

    private String scenarioId;

    private String senderPartner;

    private String senderComponent;

    private String receiverPartner;

    private String receiverComponent;

    private String interfaceName;

    private String interfaceNamespace;

    /**
     * The five int counters start at 0 and are ignored by equals and hashCode.
     */
    private int countErrorMessage;

    private int countScheduledMessage;

    private int countSuccessfulMessage;

    private int countTerminatedWithErrorsMessage;

    private int numberOfTestCases;

    /**
     * Blank or null parts become empty strings, so all five separators stay in place. For example,
     * sender P1, component C1, interface I1, namespace N1 and no receiver give 'P1|C1|I1|N1||'.
     * The order is sender, interface, receiver, which is not the field order, and scenarioId is
     * not included.
     */
    public String getScenarioInterface() {
        return StringUtils.defaultIfBlank(senderPartner, "") +
                "|" +
                StringUtils.defaultIfBlank(senderComponent, "") +
                "|" +
                StringUtils.defaultIfBlank(interfaceName, "") +
                "|" +
                StringUtils.defaultIfBlank(interfaceNamespace, "") +
                "|" +
                StringUtils.defaultIfBlank(receiverPartner, "") +
                "|" +
                StringUtils.defaultIfBlank(receiverComponent, "");
    }

    public String getScenarioId() {
        return this.scenarioId;
    }

    public String getSenderPartner() {
        return this.senderPartner;
    }

    public String getSenderComponent() {
        return this.senderComponent;
    }

    public String getReceiverPartner() {
        return this.receiverPartner;
    }

    public String getReceiverComponent() {
        return this.receiverComponent;
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    public String getInterfaceNamespace() {
        return this.interfaceNamespace;
    }

    public int getCountErrorMessage() {
        return this.countErrorMessage;
    }

    public int getCountScheduledMessage() {
        return this.countScheduledMessage;
    }

    public int getCountSuccessfulMessage() {
        return this.countSuccessfulMessage;
    }

    public int getCountTerminatedWithErrorsMessage() {
        return this.countTerminatedWithErrorsMessage;
    }

    public int getNumberOfTestCases() {
        return this.numberOfTestCases;
    }

    public void setScenarioId(final String scenarioId) {
        this.scenarioId = scenarioId;
    }

    public void setSenderPartner(final String senderPartner) {
        this.senderPartner = senderPartner;
    }

    public void setSenderComponent(final String senderComponent) {
        this.senderComponent = senderComponent;
    }

    public void setReceiverPartner(final String receiverPartner) {
        this.receiverPartner = receiverPartner;
    }

    public void setReceiverComponent(final String receiverComponent) {
        this.receiverComponent = receiverComponent;
    }

    public void setInterfaceName(final String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setInterfaceNamespace(final String interfaceNamespace) {
        this.interfaceNamespace = interfaceNamespace;
    }

    public void setCountErrorMessage(final int countErrorMessage) {
        this.countErrorMessage = countErrorMessage;
    }

    public void setCountScheduledMessage(final int countScheduledMessage) {
        this.countScheduledMessage = countScheduledMessage;
    }

    public void setCountSuccessfulMessage(final int countSuccessfulMessage) {
        this.countSuccessfulMessage = countSuccessfulMessage;
    }

    public void setCountTerminatedWithErrorsMessage(final int countTerminatedWithErrorsMessage) {
        this.countTerminatedWithErrorsMessage = countTerminatedWithErrorsMessage;
    }

    public void setNumberOfTestCases(final int numberOfTestCases) {
        this.numberOfTestCases = numberOfTestCases;
    }

    /**
     * Checks identity, then type, then canEqual called on the other object, so a subclass that
     * overrides canEqual can refuse. It then compares the seven strings null-safely in turn and
     * returns false at the first difference.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OperationMappingUsageDto)) {
            return false;
        }
        OperationMappingUsageDto other = (OperationMappingUsageDto) o;
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$scenarioId = this.getScenarioId();
        Object other$scenarioId = other.getScenarioId();
        if (this$scenarioId == null ? other$scenarioId != null : !this$scenarioId.equals(other$scenarioId)) {
            return false;
        }
        Object this$senderPartner = this.getSenderPartner();
        Object other$senderPartner = other.getSenderPartner();
        if (this$senderPartner == null ? other$senderPartner != null : !this$senderPartner.equals(other$senderPartner)) {
            return false;
        }
        Object this$senderComponent = this.getSenderComponent();
        Object other$senderComponent = other.getSenderComponent();
        if (this$senderComponent == null ? other$senderComponent != null : !this$senderComponent.equals(other$senderComponent)) {
            return false;
        }
        Object this$receiverPartner = this.getReceiverPartner();
        Object other$receiverPartner = other.getReceiverPartner();
        if (this$receiverPartner == null ? other$receiverPartner != null : !this$receiverPartner.equals(other$receiverPartner)) {
            return false;
        }
        Object this$receiverComponent = this.getReceiverComponent();
        Object other$receiverComponent = other.getReceiverComponent();
        if (this$receiverComponent == null ? other$receiverComponent != null : !this$receiverComponent.equals(other$receiverComponent)) {
            return false;
        }
        Object this$interfaceName = this.getInterfaceName();
        Object other$interfaceName = other.getInterfaceName();
        if (this$interfaceName == null ? other$interfaceName != null : !this$interfaceName.equals(other$interfaceName)) {
            return false;
        }
        Object this$interfaceNamespace = this.getInterfaceNamespace();
        Object other$interfaceNamespace = other.getInterfaceNamespace();
        if (this$interfaceNamespace == null ? other$interfaceNamespace != null : !this$interfaceNamespace.equals(other$interfaceNamespace)) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that adds state overrides this to reject plain instances, which keeps equals
     * symmetric across the hierarchy.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OperationMappingUsageDto;
    }

    /**
     * Starts at 1; for each of the seven strings in equals order, it multiplies by 59 and adds the
     * string's hash, or 43 for null. With all fields null, the first steps give 1*59+43=102, then
     * 102*59+43=6061, and later steps wrap on int overflow. It uses exactly the fields equals
     * compares, so equal rows share a hash.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $scenarioId = this.getScenarioId();
        result = result * 59 + ($scenarioId == null ? 43 : $scenarioId.hashCode());
        Object $senderPartner = this.getSenderPartner();
        result = result * 59 + ($senderPartner == null ? 43 : $senderPartner.hashCode());
        Object $senderComponent = this.getSenderComponent();
        result = result * 59 + ($senderComponent == null ? 43 : $senderComponent.hashCode());
        Object $receiverPartner = this.getReceiverPartner();
        result = result * 59 + ($receiverPartner == null ? 43 : $receiverPartner.hashCode());
        Object $receiverComponent = this.getReceiverComponent();
        result = result * 59 + ($receiverComponent == null ? 43 : $receiverComponent.hashCode());
        Object $interfaceName = this.getInterfaceName();
        result = result * 59 + ($interfaceName == null ? 43 : $interfaceName.hashCode());
        Object $interfaceNamespace = this.getInterfaceNamespace();
        result = result * 59 + ($interfaceNamespace == null ? 43 : $interfaceNamespace.hashCode());
        return result;
    }

    /**
     * Prints all twelve fields, counters included, even though equality ignores the counters.
     */
    public String toString() {
        return "OperationMappingUsageDto(scenarioId=" + this.getScenarioId() + ", senderPartner=" + this.getSenderPartner() + ", senderComponent=" + this.getSenderComponent() + ", receiverPartner=" + this.getReceiverPartner() + ", receiverComponent=" + this.getReceiverComponent() + ", interfaceName=" + this.getInterfaceName() + ", interfaceNamespace=" + this.getInterfaceNamespace() + ", countErrorMessage=" + this.getCountErrorMessage() + ", countScheduledMessage=" + this.getCountScheduledMessage() + ", countSuccessfulMessage=" + this.getCountSuccessfulMessage() + ", countTerminatedWithErrorsMessage=" + this.getCountTerminatedWithErrorsMessage() + ", numberOfTestCases=" + this.getNumberOfTestCases() + ")";
    }
}
