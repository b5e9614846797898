<?xml version="1.0" encoding="UTF-8"?>
<!--
  Chosen parts of an iFlow (TrackedObjectsComparisonService.simplifyPartOfIFlow), one after another
  under <simplifiedIFlow>, each named so that the comparison can group its diff lines by the names
  it asked for (parameter elementNames, a java.util.Set):
  - "<id>": the element with that id, named <id>, with its attributes, its ifl properties as
    <property key="...">value</property> and its other content, without the elements it holds
    that have ids of their own, its incoming/outgoing references and the diagram;
  - "<id>|extensionElements": the element's own properties only, as
    <id ...><extensionElements id="<id>">properties</extensionElements></id>;
  - "<id>|documentation": the element's documentation as <documentation>.
  <customFakeElement/> comes first, so that the root never stands alone. XSLT 1.0 with Java
  extension calls, as the service's transformer (XSLTC, RootConfig) runs it.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:bpmn2="http://www.omg.org/spec/BPMN/20100524/MODEL"
                xmlns:ifl="http:///com.sap.ifl.model/Ifl.xsd"
                xmlns:xsltUtils="xalan://com.garravan.irt.common.model.util.XsltUtils"
                exclude-result-prefixes="bpmn2 ifl xsltUtils">

    <xsl:output method="xml" indent="yes"/>
    <xsl:strip-space elements="*"/>

    <xsl:param name="elementNames"/>

    <xsl:template match="/">
        <simplifiedIFlow>
            <customFakeElement/>
            <xsl:for-each select="*/bpmn2:collaboration/descendant-or-self::*[@id] | */bpmn2:process/descendant-or-self::*[@id]">
                <xsl:if test="xsltUtils:checkIfCollectionContainsElement($elementNames, string(@id))">
                    <xsl:element name="{@id}">
                        <xsl:apply-templates select="@*[name() != 'id'] | node()[not(self::*[@id])]"/>
                    </xsl:element>
                </xsl:if>
                <xsl:if test="xsltUtils:checkIfCollectionContainsElement($elementNames, concat(@id, '|extensionElements'))">
                    <xsl:element name="{@id}">
                        <xsl:apply-templates select="@name"/>
                        <extensionElements id="{@id}">
                            <xsl:apply-templates select="bpmn2:extensionElements/ifl:property"/>
                        </extensionElements>
                    </xsl:element>
                </xsl:if>
                <xsl:if test="xsltUtils:checkIfCollectionContainsElement($elementNames, concat(@id, '|documentation'))">
                    <documentation><xsl:value-of select="bpmn2:documentation"/></documentation>
                </xsl:if>
            </xsl:for-each>
        </simplifiedIFlow>
    </xsl:template>

    <xsl:template match="*">
        <xsl:element name="{local-name()}">
            <xsl:apply-templates select="@* | node()[not(self::*[@id])]"/>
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
