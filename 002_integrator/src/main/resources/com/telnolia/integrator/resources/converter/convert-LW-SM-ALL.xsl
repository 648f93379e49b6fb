<?xml version="1.0" encoding="UTF-8"?>
<!--
  transform.template.type LW-SM-ALL: convert-LW-SM.xsl with all the flows, those of a legacy
  receiver with enabled="false" too: such a receiver gets its enabled value and, at its first
  poll, stops its own component through the container's JMX connector (monitor.properties:
  jms.url and jms.object.name), so that it can be started later from JMX.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="convert-LW-SM.xsl"/>

  <xsl:variable name="jmx" select="true()"/>
  <xsl:variable name="diagrams" select="/*/*[not(@enabled = 'false') or local-name() = $table[@legacy]/@element]"/>

  <xsl:template match="*[@enabled and substring(local-name(), string-length(local-name()) - 7) = 'Receiver']" mode="legacy">
    <xsl:apply-imports/>
    <property name="enabled" value="{@enabled}"/>
  </xsl:template>
</xsl:stylesheet>
