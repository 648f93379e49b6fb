<?xml version="1.0" encoding="UTF-8"?>
<!--
  transform.template.type LW-SM-ALL: convert-LW-SM.xsl with all the container's services, its
  JMX connector too (monitor.properties: jms.url), on which each component's life cycle MBean
  (jms.object.name) can be reached. Receivers with enabled="false" are left out, as in every
  template: the licence check counts only the enabled ones.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="convert-LW-SM.xsl"/>

  <xsl:variable name="jmx" select="true()"/>
</xsl:stylesheet>
