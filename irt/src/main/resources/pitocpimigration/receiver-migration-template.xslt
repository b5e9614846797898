<?xml version="1.0" encoding="UTF-8"?>
<!--
  Base of a receiver template generated from a message flow of an iFlow: the service puts the flow's properties into
  ExtensionElements (a urlPath or address as /<iFlow technical name>) and the externalised parameters they use into
  ExternalProperties.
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
            <ExternalCallType>
                <xsl:choose>
                    <xsl:when test="$scenarioProcessingType = 'BestEffort'">REQUEST_REPLY</xsl:when>
                    <xsl:otherwise>SEND</xsl:otherwise>
                </xsl:choose>
            </ExternalCallType>
            <ExtensionElements/>
            <ExternalProperties/>
        </MessageFlow>
    </xsl:template>

</xsl:stylesheet>
