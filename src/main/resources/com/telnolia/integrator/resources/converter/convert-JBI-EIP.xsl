<?xml version="1.0" encoding="UTF-8"?>
<!--
  transform.template.type JBI-EIP: convert-JBI-SM.xsl, but a step followed by several senders
  sends each message to a recipient list (servicemix-eip StaticRecipientList) that passes a copy
  to each of them, in place of their subscriptions.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="convert-JBI-SM.xsl"/>
  <xsl:variable name="subscribe" select="false()"/>
</xsl:stylesheet>
