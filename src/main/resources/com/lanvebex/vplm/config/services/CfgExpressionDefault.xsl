<?xml version="1.0" encoding="UTF-8"?>
<!-- Default presentation of the configuration expressions (effectivity, filter, change) as text.
     Operators (And, Or, Not) are written infix, the other elements as their kind followed by the
     names of what they hold. Parameter CompactView=true drops the kinds of the criteria. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:c="urn:com:lanvebex:config">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:param name="CompactView" select="'false'"/>

  <xsl:template match="/">
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <!-- roots and selections: their children one after the other -->
  <xsl:template match="*[local-name()='CfgEffectivityExpression' or local-name()='CfgFilterExpression'
      or local-name()='CfgChangeExpression' or local-name()='FilterSelection']">
    <xsl:for-each select="*">
      <xsl:if test="position() &gt; 1"><xsl:text>&#10;</xsl:text></xsl:if>
      <xsl:apply-templates select="."/>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="*[local-name()='Expression']">
    <xsl:if test="@Domain and $CompactView != 'true'">
      <xsl:value-of select="@Domain"/><xsl:text>: </xsl:text>
    </xsl:if>
    <xsl:call-template name="join"><xsl:with-param name="separator" select="' AND '"/></xsl:call-template>
  </xsl:template>

  <xsl:template match="*[local-name()='And']">
    <xsl:text>(</xsl:text>
    <xsl:call-template name="join"><xsl:with-param name="separator" select="' AND '"/></xsl:call-template>
    <xsl:text>)</xsl:text>
  </xsl:template>

  <xsl:template match="*[local-name()='Or']">
    <xsl:text>(</xsl:text>
    <xsl:call-template name="join"><xsl:with-param name="separator" select="' OR '"/></xsl:call-template>
    <xsl:text>)</xsl:text>
  </xsl:template>

  <xsl:template match="*[local-name()='Not']">
    <xsl:text>NOT </xsl:text>
    <xsl:call-template name="join"><xsl:with-param name="separator" select="' AND '"/></xsl:call-template>
  </xsl:template>

  <!-- criteria containers: kind and name, then what they select -->
  <xsl:template match="*">
    <xsl:if test="$CompactView != 'true'">
      <xsl:value-of select="local-name()"/>
      <xsl:if test="@Type"><xsl:text> </xsl:text><xsl:value-of select="@Type"/></xsl:if>
      <xsl:text> </xsl:text>
    </xsl:if>
    <xsl:call-template name="label"/>
    <xsl:if test="*">
      <xsl:text>{</xsl:text>
      <xsl:call-template name="join"><xsl:with-param name="separator" select="', '"/></xsl:call-template>
      <xsl:text>}</xsl:text>
    </xsl:if>
  </xsl:template>

  <xsl:template name="label">
    <xsl:choose>
      <xsl:when test="@HolderName"><xsl:value-of select="@HolderName"/></xsl:when>
      <xsl:when test="@Name and @Revision"><xsl:value-of select="@Name"/><xsl:text> </xsl:text><xsl:value-of select="@Revision"/></xsl:when>
      <xsl:when test="@Name"><xsl:value-of select="@Name"/></xsl:when>
      <xsl:when test="@Revision"><xsl:value-of select="@Revision"/></xsl:when>
      <xsl:when test="@Start or @End"><xsl:value-of select="@Start"/><xsl:text>..</xsl:text><xsl:value-of select="@End"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="normalize-space(text())"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="join">
    <xsl:param name="separator"/>
    <xsl:for-each select="*">
      <xsl:if test="position() &gt; 1"><xsl:value-of select="$separator"/></xsl:if>
      <xsl:apply-templates select="."/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
