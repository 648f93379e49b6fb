<?xml version="1.0" encoding="UTF-8"?>
<!--
  transform.template.type TEST-JBI: convert-JBI-SM.xsl on the straight-through flow alone, so that
  every exchange is handled in the thread that sends it (a test sees a message through its whole
  flow once the receiver has sent it).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="convert-JBI-SM.xsl"/>
  <xsl:variable name="flows">st</xsl:variable>
</xsl:stylesheet>
