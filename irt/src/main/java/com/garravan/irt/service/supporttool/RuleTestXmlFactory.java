/*
 * Builds one example alert and serializes it to XML with AlertSerializer, as real alerts are.
 * getRuleTestXml picks a builder by test type, and each builder first fills the shared fields
 * through fillCommonFields, then adds the fields of its platform. No state is kept between calls.
 * Every timestamp is taken when the call is made, so two calls give documents whose time fields
 * differ.
 */
package com.garravan.irt.service.supporttool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.ThresholdOperator;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;
import com.garravan.irt.monitoring.alert.integration.export.AlertSerializer;
import com.garravan.irt.monitoring.alert.integration.export.ApiManagementAlert;
import com.garravan.irt.monitoring.alert.integration.export.CpiAlert;
import com.garravan.irt.monitoring.alert.integration.export.MetricAlert;
import com.garravan.irt.monitoring.alert.integration.export.ProAlert;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Example alert documents, one per alert type, for writing and testing the XPath of a rule. They
 * are serialized as real alerts are, so their structure is the one rules are evaluated against.
 */
@Component
public class RuleTestXmlFactory {

    /**
     * Every example carries this agent system id, so a rule condition on agentSystemId can be
     * tried against a fixed value.
     */
    private static final String SAMPLE_SYSTEM_ID = "SYS";
    /**
     * Used as both the full and the simplified error message, so a condition on either field sees
     * the same text.
     */
    private static final String SAMPLE_ERROR_MESSAGE = "Error occurred while processing the message";

    /**
     * CUSTOM has no example and throws.
     */
    public String getRuleTestXml(Rule.TestXmlType testXmlType) {
        // The message and scenario variants share a builder; the chosen type only changes the
        // alertType value written, not which fields are filled.
        AlertDto alert;
        switch (testXmlType) {
            case PRO_MESSAGE_ALERT:
            case PRO_SCENARIO_ALERT:
                alert = createProAlert(testXmlType);
                break;
            case CPI_MESSAGE_ALERT:
            case CPI_SCENARIO_ALERT:
                alert = createCpiAlert(testXmlType);
                break;
            case CPI_METRIC_ALERT:
                alert = createMetricAlert();
                break;
            case API_MGMT_ALERT:
                alert = createApiManagementAlert();
                break;
            default:
                // Reached by CUSTOM and by any other constant without a case above, so a new
                // TestXmlType constant gets no example until a case is added here.
                throw new ApplicationException(String.format("There is no example document for %s", testXmlType));
        }
        // A serialization failure becomes an unchecked ApplicationException with the Jackson
        // message appended and the original exception kept as cause.
        try {
            return AlertSerializer.toXmlDoc(alert, false, false);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Cannot build the example document: " + ex.getMessage(), ex);
        }
    }

    private ProAlert createProAlert(Rule.TestXmlType testXmlType) {
        ProAlert alert = new ProAlert();
        // valueOf maps the test type to the alert type by name, so AlertDto.Type must have
        // constants named like PRO_MESSAGE_ALERT and PRO_SCENARIO_ALERT; a missing name throws
        // IllegalArgumentException.
        fillCommonFields(alert, AlertDto.Platform.PRO, AlertDto.Type.valueOf(testXmlType.name()));
        alert.setErrorCategory("XI_J2EE_MESSAGING_SYSTEM");
        alert.setErrorCode("CALL_FAILED");
        alert.setErrorMessage(SAMPLE_ERROR_MESSAGE);
        alert.setSimplifiedErrorMessage(SAMPLE_ERROR_MESSAGE);
        ProAlert.ScenarioMetadata scenarioMetadata = new ProAlert.ScenarioMetadata();
        scenarioMetadata.setChannelService("BS_SENDER");
        scenarioMetadata.setChannelName("CC_SENDER");
        scenarioMetadata.setAdapterType("SOAP");
        alert.setScenarioMetadata(scenarioMetadata);
        ProAlert.MessageMetadata messageMetadata = new ProAlert.MessageMetadata();
        messageMetadata.setMessageId("00000000-0000-0000-0000-000000000000");
        messageMetadata.setStatus("systemError");
        messageMetadata.setStartTime(sampleDate());
        messageMetadata.setFromService("BS_SENDER");
        messageMetadata.setInterfaceName("SI_Order_Out");
        messageMetadata.setInterfaceNamespace("urn:example:order");
        messageMetadata.setToService("BS_RECEIVER");
        alert.setMessageMetadata(messageMetadata);
        return alert;
    }

    private CpiAlert createCpiAlert(Rule.TestXmlType testXmlType) {
        CpiAlert alert = new CpiAlert();
        // Same by-name mapping as for PRO: CPI_MESSAGE_ALERT and CPI_SCENARIO_ALERT must exist in
        // AlertDto.Type.
        fillCommonFields(alert, AlertDto.Platform.CPI, AlertDto.Type.valueOf(testXmlType.name()));
        alert.setErrorMessage(SAMPLE_ERROR_MESSAGE);
        alert.setSimplifiedErrorMessage(SAMPLE_ERROR_MESSAGE);
        CpiAlert.ScenarioMetadata scenarioMetadata = new CpiAlert.ScenarioMetadata();
        scenarioMetadata.setIntegrationFlowName("Order_Replication");
        scenarioMetadata.setIntegrationFlowVersion("1.0.0");
        scenarioMetadata.setIntegrationPackageName("Orders");
        alert.setScenarioMetadata(scenarioMetadata);
        CpiAlert.MessageMetadata messageMetadata = new CpiAlert.MessageMetadata();
        messageMetadata.setMessageId("AGB0000000000000000000000000");
        messageMetadata.setStatus("FAILED");
        messageMetadata.setLogLevel("INFO");
        // logStart and logEnd each call sampleDate, so both hold the current time and can differ
        // by the few milliseconds between the two calls.
        messageMetadata.setLogStart(sampleDate());
        messageMetadata.setLogEnd(sampleDate());
        messageMetadata.setSender("SENDER");
        messageMetadata.setReceiver("RECEIVER");
        alert.setMessageMetadata(messageMetadata);
        return alert;
    }

    private MetricAlert createMetricAlert() {
        MetricAlert alert = new MetricAlert();
        // Metric alerts are filed under the CPI platform with their own type, not a type derived
        // from the test type.
        fillCommonFields(alert, AlertDto.Platform.CPI, AlertDto.Type.CPI_METRIC_ALERT);
        alert.setMetricType(MetricType.CPU_USAGE);
        alert.setThresholdOperator(ThresholdOperator.GREATER_THAN);
        // The sample reading below is 95.0 against this 90.0 threshold, so the example shows a
        // threshold that GREATER_THAN has crossed.
        alert.setThresholdValue(90.0);
        MetricAlert.Metric metric = new MetricAlert.Metric();
        metric.setCollectedAt(sampleDate());
        metric.setMetricValue(95.0);
        metric.setNodeName("node-1");
        // Holds a single metric, so expressions over the metrics list find exactly one entry.
        alert.setMetrics(Collections.singletonList(metric));
        return alert;
    }

    private ApiManagementAlert createApiManagementAlert() {
        ApiManagementAlert alert = new ApiManagementAlert();
        fillCommonFields(alert, AlertDto.Platform.API_MANAGEMENT, AlertDto.Type.API_MGMT_ALERT);
        alert.setApiProxyName("OrdersAPI");
        alert.setApiProxyRevision("1");
        alert.setRequestUri("/v1/orders");
        alert.setErrorStatusCode(500);
        alert.setErrorMessage(SAMPLE_ERROR_MESSAGE);
        alert.setSimplifiedErrorMessage(SAMPLE_ERROR_MESSAGE);
        return alert;
    }

    private void fillCommonFields(AlertDto alert, AlertDto.Platform platform, AlertDto.Type type) {
        // alertTime and dayOfWeek come from the same Date, so the stored day always matches the
        // stored alert time.
        Date alertTime = sampleDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(alertTime);
        alert.setAgentSystemId(SAMPLE_SYSTEM_ID);
        alert.setPlatform(platform);
        alert.setAlertType(type);
        // The alert's own type is the only possible type listed.
        alert.setPossibleAlertTypes(Collections.singletonList(type));
        alert.setAlertTime(alertTime);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) in the JVM's default time
        // zone; an alert time on a Monday stores 2.
        alert.setDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
        AlertDto.RuleMetadata ruleMetadata = new AlertDto.RuleMetadata();
        ruleMetadata.setTitle("Example rule");
        ruleMetadata.setCriticality(1);
        alert.setRule(ruleMetadata);
    }

    /**
     * Returns the current time, not a fixed date, so the time fields and dayOfWeek of the example
     * change from one request to the next.
     */
    private Date sampleDate() {
        return new Date();
    }
}
