<?xml version="1.0" encoding="UTF-8"?>
<!--
  integrator-config.xml to the Spring file of the JBI container, on the older lightweight
  components (transform.template.type LW-SM, and any value that names no other template).

  The same configuration and routing as convert-JBI-SM.xsl; an element whose row in
  components.xml names a legacy class is deployed as that component, which takes the element's
  attributes as its own properties and is the service {http://integrator.telnolia.com.br/}name.
  A legacy sender's retry counts its attempts, so it gets the element's retry (further attempts)
  plus one.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="convert-JBI-SM.xsl"/>

  <xsl:template match="*[local-name() = document('components.xml')/components/component[@legacy]/@element]" mode="component">
    <xsl:param name="row"/>
    <bean class="{$row/@legacy}">
      <xsl:apply-templates select="." mode="legacy"/>
    </bean>
  </xsl:template>

  <xsl:template match="*" mode="legacy">
    <xsl:apply-templates select="." mode="properties"/>
  </xsl:template>

  <xsl:template match="*[substring(local-name(), string-length(local-name()) - 5) = 'Sender']" mode="legacy">
    <xsl:for-each select="@*[local-name() != 'name' and local-name() != 'enabled' and local-name() != 'retry']">
      <property name="{local-name()}" value="{.}"/>
    </xsl:for-each>
    <property name="retry" value="{sum(@retry) + 1}"/>
  </xsl:template>
</xsl:stylesheet>
