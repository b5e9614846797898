<?xml version="1.0" encoding="UTF-8"?>
<!--
  Last step ("B2B XSLT Transformer") of an iFlow migrated with the B2B scenario profile, put into the
  iFlow as mapping/B2B_XSLT_transformer.xsl unless the target tenant shares one of that name: it
  passes the message of the migrated receiver interface on as it is, for the B2B flow to take over.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="@* | node()">
        <xsl:copy>
            <xsl:apply-templates select="@* | node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
