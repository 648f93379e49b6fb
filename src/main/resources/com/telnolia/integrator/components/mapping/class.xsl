<?xml version="1.0" encoding="UTF-8"?>
<!--
  MAPProcessor.map with a mapping class (parameter MapClass, an AbstractMapping): copies the
  document and hands the text of each element without child elements that carries ngtid to the
  class's translate, and of each one that carries ngcid to its convert (a number); MappingProxy
  calls the class, with init before and destroy after the document. ng_revlkp = 'true' tells the
  class that the lookup is reversed.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:map="xalan://com.telnolia.integrator.components.mapping.MappingProxy"
    extension-element-prefixes="map">

  <xsl:param name="ng_revlkp" select="'false'"/>

  <xsl:variable name="rev" select="$ng_revlkp = 'true'"/>

  <xsl:template match="/">
    <map:init/>
    <xsl:apply-templates/>
    <map:destroy/>
  </xsl:template>

  <xsl:template match="@* | node()">
    <xsl:copy><xsl:apply-templates select="@* | node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="*[@ngtid and text() and not(*)]">
    <xsl:copy><xsl:copy-of select="@*"/><xsl:value-of select="map:translate(., name(), false(), $rev)"/></xsl:copy>
  </xsl:template>

  <xsl:template match="*[@ngcid and text() and not(*)]">
    <xsl:copy><xsl:copy-of select="@*"/><xsl:value-of select="map:convert(., name(), false(), $rev)"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
