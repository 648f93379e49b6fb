<?xml version="1.0" encoding="UTF-8"?>
<!--
  MAPProcessor.map with a map descriptor: renames the elements and attributes of a document after
  the map that the parameter ng_map names (read through MAPProcessor.resolve: from the class path,
  else as a file path):

  <DOCUMENTO mapclass="">
    <TAG origem="source tag" destino="target tag"/>                  an element without child elements
    <TAGGROUP origem="source group" destino="target group"/>        an element with child elements
    <ATTR tagorigem="source tag" origem="source attribute" destino="target attribute"/>
    <GROUPITEM esgroup="S" origem="/source/path" destino="/target/path"/>
  </DOCUMENTO>

  GROUPITEM names an element by its path from the root (esgroup="S": a group, else an item) and
  gives it the last step of destino; it goes before TAG and TAGGROUP. Anything the map does not
  name is copied as it is. With ng_revlkp = 'true' every rule is read from destino to origem.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:param name="ng_map"/>
  <xsl:param name="ng_revlkp" select="'false'"/>

  <xsl:variable name="rules" select="document($ng_map)/*/*"/>
  <xsl:variable name="rev" select="$ng_revlkp = 'true'"/>

  <xsl:template match="*">
    <xsl:variable name="path">
      <xsl:for-each select="ancestor-or-self::*">/<xsl:value-of select="name()"/></xsl:for-each>
    </xsl:variable>
    <xsl:variable name="group" select="boolean(*)"/>
    <xsl:variable name="item" select="$rules[self::GROUPITEM][(@esgroup = 'S') = $group]
        [(not($rev) and (@origem = $path or concat('/', @origem) = $path))
         or ($rev and (@destino = $path or concat('/', @destino) = $path))]"/>
    <xsl:variable name="tag" select="$rules[(self::TAG and not($group)) or (self::TAGGROUP and $group)]
        [(not($rev) and @origem = name(current())) or ($rev and @destino = name(current()))]"/>
    <xsl:variable name="name">
      <xsl:choose>
        <xsl:when test="$item and $rev"><xsl:call-template name="last-step"><xsl:with-param name="path" select="$item/@origem"/></xsl:call-template></xsl:when>
        <xsl:when test="$item"><xsl:call-template name="last-step"><xsl:with-param name="path" select="$item/@destino"/></xsl:call-template></xsl:when>
        <xsl:when test="$tag and $rev"><xsl:value-of select="$tag/@origem"/></xsl:when>
        <xsl:when test="$tag"><xsl:value-of select="$tag/@destino"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="name()"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <!-- ATTR names its tag on the source side: the element's name as read, or as written in reverse -->
    <xsl:variable name="source">
      <xsl:choose>
        <xsl:when test="$rev"><xsl:value-of select="$name"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="name()"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:element name="{$name}">
      <xsl:for-each select="@*">
        <xsl:variable name="attr" select="$rules[self::ATTR][@tagorigem = $source]
            [(not($rev) and @origem = name(current())) or ($rev and @destino = name(current()))]"/>
        <xsl:choose>
          <xsl:when test="$attr and $rev"><xsl:attribute name="{$attr/@origem}"><xsl:value-of select="."/></xsl:attribute></xsl:when>
          <xsl:when test="$attr"><xsl:attribute name="{$attr/@destino}"><xsl:value-of select="."/></xsl:attribute></xsl:when>
          <xsl:otherwise><xsl:copy-of select="."/></xsl:otherwise>
        </xsl:choose>
      </xsl:for-each>
      <xsl:apply-templates select="node()"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="comment() | processing-instruction() | text()">
    <xsl:copy/>
  </xsl:template>

  <!-- the part of a path after its last '/' -->
  <xsl:template name="last-step">
    <xsl:param name="path"/>
    <xsl:choose>
      <xsl:when test="contains($path, '/')">
        <xsl:call-template name="last-step"><xsl:with-param name="path" select="substring-after($path, '/')"/></xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$path"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
