<?xml version="1.0" encoding="UTF-8"?>
<!--
  Retry: a JMS sender of the iFlow that reads the queue <iFlow technical name>_retry, where the receiver of the retry writes.
  Input: a communication channel of the PI/PO directory (CommunicationChannel: Direction,
  AdapterMetadata/Name, AdapterSpecificAttribute Name/Value). Output, as the migration reads it
  (XsltTransformer): Name, ExternalCallType (REQUEST_REPLY or SEND, receivers), ExtensionElements
  (the ifl:property key/value pairs of the message flow in the iFlow), ExternalProperties
  (name/value items of the iFlow's externalised parameters) and Notifications (elements named by the log type: Warning, Information, ...).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ifl="http:///com.sap.ifl.model/Ifl.xsd">

    <xsl:output method="xml" indent="yes"/>

    <xsl:param name="iflowTechnicalName"/>
    <xsl:param name="iflowDisplayedName"/>
    <xsl:param name="packageTechnicalName"/>
    <xsl:param name="packageDisplayedName"/>
    <xsl:param name="profileType"/>
    <xsl:param name="senderParty"/>
    <xsl:param name="senderComponent"/>
    <xsl:param name="receiverInterfaceName"/>
    <xsl:param name="receiverInterfaceNamespace"/>
    <xsl:param name="scenarioProcessingType"/>

    <xsl:template match="/">
        <MessageFlow>
            <Name>JMS</Name>
            <ExtensionElements>
                <ifl:property><key>ComponentType</key><value>JMS</value></ifl:property>
                <ifl:property><key>Name</key><value>JMS</value></ifl:property>
                <ifl:property><key>ComponentNS</key><value>sap</value></ifl:property>
                <ifl:property><key>direction</key><value>Sender</value></ifl:property>
                <ifl:property><key>TransportProtocol</key><value>Not Applicable</value></ifl:property>
                <ifl:property><key>MessageProtocol</key><value>Not Applicable</value></ifl:property>
                <ifl:property><key>ComponentSWCVName</key><value>external</value></ifl:property>
                <ifl:property><key>ComponentSWCVId</key><value>1.0.8</value></ifl:property>
                <ifl:property><key>TransportProtocolVersion</key><value>1.0.8</value></ifl:property>
                <ifl:property><key>MessageProtocolVersion</key><value>1.0.8</value></ifl:property>
                <ifl:property><key>cmdVariantUri</key><value>ctype::AdapterVariant/cname::sap:JMS/tp::Not Applicable/mp::Not Applicable/direction::Sender/version::1.0.8</value></ifl:property>
                <ifl:property><key>QueueName_inbound</key><value><xsl:value-of select="$iflowTechnicalName"/>_retry</value></ifl:property>
                <ifl:property><key>maxRetryInterval</key><value>60</value></ifl:property>
                <ifl:property><key>retryInterval</key><value>1</value></ifl:property>
                <ifl:property><key>exponentialBackoff</key><value>1</value></ifl:property>
            </ExtensionElements>
            <ExternalProperties/>
            <Notifications></Notifications>
        </MessageFlow>
    </xsl:template>

</xsl:stylesheet>
