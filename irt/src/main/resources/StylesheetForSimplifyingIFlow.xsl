<?xml version="1.0" encoding="UTF-8"?>
<!--
  Simplified iFlow (CpiObjectService.simplifyIFlow): what the flow does, without its drawing.
  Kept: the collaboration (participants, message flows with their adapter settings) and the
  processes (steps, sequence flows, conditions, documentation), each element with its attributes,
  its ifl properties as <property key="...">value</property>. Dropped: the diagram (BPMNDiagram:
  shapes, bounds, waypoints) and the incoming/outgoing references, which repeat the sequence flows.
  Parameters: iFlowName, packageName, version, changeBy, changeAt, resources (the resource
  objects of the iFlow, a java.util.List), length (their count). XSLT 1.0 with Java extension
  calls, as the service's transformer (XSLTC, RootConfig) runs it.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:bpmn2="http://www.omg.org/spec/BPMN/20100524/MODEL"
                xmlns:ifl="http:///com.sap.ifl.model/Ifl.xsd"
                xmlns:exsl="http://exslt.org/common"
                xmlns:string="xalan://java.lang.String"
                exclude-result-prefixes="bpmn2 ifl exsl string">

    <xsl:output method="xml" indent="yes"/>
    <xsl:strip-space elements="*"/>

    <xsl:param name="iFlowName"/>
    <xsl:param name="packageName"/>
    <xsl:param name="version"/>
    <xsl:param name="changeBy"/>
    <xsl:param name="changeAt"/>
    <xsl:param name="resources"/>
    <xsl:param name="length"/>

    <xsl:template match="/">
        <xsl:variable name="resourceNames">
            <xsl:call-template name="resourceNames">
                <xsl:with-param name="text" select="string:valueOf($resources)"/>
            </xsl:call-template>
        </xsl:variable>
        <simplifiedIFlow name="{$iFlowName}" package="{$packageName}" version="{$version}" changedBy="{$changeBy}" changedAt="{$changeAt}">
            <resources count="{$length}">
                <xsl:for-each select="exsl:node-set($resourceNames)/resource">
                    <xsl:sort select="@name"/>
                    <xsl:copy-of select="."/>
                </xsl:for-each>
            </resources>
            <xsl:apply-templates select="*/bpmn2:collaboration | */bpmn2:process"/>
        </simplifiedIFlow>
    </xsl:template>

    <!-- the list's text: [TrackedObject(..., name=<name>, externalId=..., ...), ...] -->
    <xsl:template name="resourceNames">
        <xsl:param name="text"/>
        <xsl:if test="contains($text, ', name=')">
            <xsl:variable name="rest" select="substring-after($text, ', name=')"/>
            <resource name="{substring-before($rest, ', externalId=')}"/>
            <xsl:call-template name="resourceNames">
                <xsl:with-param name="text" select="$rest"/>
            </xsl:call-template>
        </xsl:if>
    </xsl:template>

    <xsl:template match="*">
        <xsl:element name="{local-name()}">
            <xsl:apply-templates select="@* | node()"/>
        </xsl:element>
    </xsl:template>

    <xsl:template match="@*">
        <xsl:attribute name="{local-name()}"><xsl:value-of select="."/></xsl:attribute>
    </xsl:template>

    <xsl:template match="bpmn2:extensionElements">
        <xsl:apply-templates select="ifl:property"/>
    </xsl:template>

    <xsl:template match="ifl:property">
        <property key="{*[local-name() = 'key']}"><xsl:value-of select="*[local-name() = 'value']"/></property>
    </xsl:template>

    <xsl:template match="bpmn2:incoming | bpmn2:outgoing"/>

</xsl:stylesheet>
