<?xml version="1.0" encoding="UTF-8"?>
<!--
  integrator-config.xml to the Spring file of the JBI container (bean "jbi").

  Each element listed in components.xml becomes one component (named after its name attribute)
  with one endpoint, of service {http://integrator.telnolia.com.br/}name. Inside a receiver (or
  any element that holds others), the message goes through the *Transformer children in order,
  then to the other children: to a single one through the activation spec's destination service;
  to several through subscriptions (core.SubscriptionFilterImpl) to the last step before them.
  Receivers with enabled="false" are left out.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" indent="yes"
      doctype-public="-//SPRING//DTD BEAN 2.0//EN"
      doctype-system="http://www.springframework.org/dtd/spring-beans-2.0.dtd"/>

  <xsl:variable name="ns">http://integrator.telnolia.com.br/</xsl:variable>
  <xsl:variable name="flows">seda,st</xsl:variable>
  <!-- several senders after one step subscribe to it; false: a recipient list (servicemix-eip) sends to them -->
  <xsl:variable name="subscribe" select="true()"/>
  <!-- the flows that are deployed, and whether the container has its JMX connector -->
  <xsl:variable name="diagrams" select="/*/*[not(@enabled = 'false')]"/>
  <xsl:variable name="jmx" select="false()"/>
  <xsl:variable name="table" select="document('components.xml')/components/component"/>
  <!-- the receivers (but OnErrorReceiver, which the others feed): activated once the container has
       started with all that they feed, since a message taken in during its start reached steps not
       yet started, or met the broker's suspension -->
  <xsl:variable name="receivers" select="$diagrams[$table/@element = local-name() and not(self::OnErrorReceiver)]"/>

  <xsl:template match="/">
    <beans>
      <bean id="jbi" class="org.apache.servicemix.jbi.container.SpringJBIContainer" destroy-method="shutDown">
        <property name="name" value="integrator"/>
        <property name="embedded" value="{not($jmx)}"/>
        <property name="useMBeanServer" value="{$jmx}"/>
        <property name="createMBeanServer" value="{$jmx}"/>
        <property name="createJmxConnector" value="{$jmx}"/>
        <property name="flowNames" value="{$flows}"/>
        <property name="activationSpecs">
          <list>
            <xsl:apply-templates select="$receivers" mode="node">
              <xsl:with-param name="part" select="'rest'"/>
            </xsl:apply-templates>
            <xsl:apply-templates select="$diagrams[self::OnErrorReceiver]" mode="node"/>
            <xsl:apply-templates select="$diagrams//IdentifierTransformer/*|$diagrams//XMLValidatorTransformer/*" mode="node"/>
          </list>
        </property>
      </bean>
      <!-- the shared sender of error documents (SenderIntegratorMessageToServiceBean.getInstance()), on the container's client -->
      <bean class="com.telnolia.integrator.SenderIntegratorMessageToServiceBean">
        <constructor-arg>
          <bean class="org.apache.servicemix.client.DefaultServiceMixClient">
            <constructor-arg ref="jbi"/>
          </bean>
        </constructor-arg>
      </bean>
      <!-- the receivers, activated once the container has started -->
      <xsl:for-each select="$receivers">
        <bean class="org.springframework.beans.factory.config.MethodInvokingFactoryBean">
          <property name="targetObject" ref="jbi"/>
          <property name="targetMethod" value="activateComponent"/>
          <property name="arguments">
            <list>
              <xsl:apply-templates select="." mode="node">
                <xsl:with-param name="part" select="'self'"/>
              </xsl:apply-templates>
            </list>
          </property>
        </bean>
      </xsl:for-each>
    </beans>
  </xsl:template>

  <!-- one component -->
  <!-- part: 'self' its own spec only, 'rest' all but its own spec, else all -->
  <xsl:template match="*" mode="node">
    <xsl:param name="destination"/>
    <xsl:param name="publisher"/>
    <xsl:param name="part"/>
    <xsl:variable name="row" select="$table[@element = local-name(current())]"/>
    <xsl:if test="$row">
      <xsl:variable name="children" select="*[$table/@element = local-name()]"/>
      <xsl:variable name="steps" select="$children[substring(local-name(), string-length(local-name()) - 10) = 'Transformer']"/>
      <xsl:variable name="ends" select="$children[not(substring(local-name(), string-length(local-name()) - 10) = 'Transformer')]"/>
      <xsl:variable name="next">
        <xsl:choose>
          <xsl:when test="$steps"><xsl:value-of select="$steps[1]/@name"/></xsl:when>
          <xsl:when test="count($ends) = 1"><xsl:value-of select="$ends/@name"/></xsl:when>
        </xsl:choose>
      </xsl:variable>
      <xsl:if test="$part != 'rest'">
      <xsl:call-template name="spec">
        <xsl:with-param name="row" select="$row"/>
        <xsl:with-param name="destination" select="$next"/>
        <xsl:with-param name="publisher" select="$publisher"/>
        <xsl:with-param name="publishes" select="not($steps) and count($ends) &gt; 1"/>
      </xsl:call-template>
      </xsl:if>
      <xsl:if test="$part != 'self'">
      <!-- the transformers, in order -->
      <xsl:for-each select="$steps">
        <xsl:variable name="pos" select="position()"/>
        <xsl:variable name="after">
          <xsl:choose>
            <xsl:when test="$steps[$pos + 1]"><xsl:value-of select="$steps[$pos + 1]/@name"/></xsl:when>
            <xsl:when test="count($ends) = 1"><xsl:value-of select="$ends/@name"/></xsl:when>
          </xsl:choose>
        </xsl:variable>
        <xsl:call-template name="spec">
          <xsl:with-param name="row" select="$table[@element = local-name(current())]"/>
          <xsl:with-param name="destination" select="$after"/>
          <xsl:with-param name="publishes" select="not($steps[$pos + 1]) and count($ends) &gt; 1"/>
        </xsl:call-template>
      </xsl:for-each>
      <!-- the ends: several subscribe to the last step -->
      <xsl:variable name="last">
        <xsl:choose>
          <xsl:when test="$steps"><xsl:value-of select="$steps[last()]/@name"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="@name"/></xsl:otherwise>
        </xsl:choose>
      </xsl:variable>
      <xsl:apply-templates select="$ends" mode="node">
        <xsl:with-param name="publisher" select="substring($last, 1 div (count($ends) &gt; 1))"/>
      </xsl:apply-templates>
      <xsl:if test="count($ends) &gt; 1 and not($subscribe)">
        <xsl:call-template name="recipients">
          <xsl:with-param name="from" select="$last"/>
          <xsl:with-param name="ends" select="$ends"/>
        </xsl:call-template>
      </xsl:if>
      </xsl:if>
    </xsl:if>
  </xsl:template>

  <!-- the activation spec of one element, with its component and endpoint -->
  <xsl:template name="spec">
    <xsl:param name="row"/>
    <xsl:param name="destination"/>
    <xsl:param name="publisher"/>
    <xsl:param name="publishes"/>
    <bean class="org.apache.servicemix.jbi.container.ActivationSpec">
      <property name="componentName" value="{@name}"/>
      <property name="service"><xsl:call-template name="qname"/></property>
      <property name="endpoint" value="{@name}"/>
      <xsl:if test="string($destination)">
        <property name="destinationService">
          <xsl:call-template name="qname"><xsl:with-param name="local" select="$destination"/></xsl:call-template>
        </property>
      </xsl:if>
      <xsl:if test="string($publisher) and $subscribe">
        <property name="subscriptions">
          <list>
            <bean class="org.apache.servicemix.jbi.container.SubscriptionSpec">
              <property name="filter">
                <bean class="com.telnolia.integrator.core.SubscriptionFilterImpl">
                  <property name="service">
                    <xsl:call-template name="qname"><xsl:with-param name="local" select="$publisher"/></xsl:call-template>
                  </property>
                </bean>
              </property>
            </bean>
          </list>
        </property>
        <property name="failIfNoDestinationEndpoint" value="false"/>
      </xsl:if>
      <!-- the XML validator always passes its message on after its conditions, with or without a next step -->
      <xsl:if test="$publishes or (self::XMLValidatorTransformer and not(string($destination)))">
        <property name="failIfNoDestinationEndpoint" value="false"/>
      </xsl:if>
      <xsl:if test="$publishes and not($subscribe)">
        <property name="destinationService">
          <xsl:call-template name="qname"><xsl:with-param name="local" select="concat(@name, '.recipients')"/></xsl:call-template>
        </property>
      </xsl:if>
      <property name="component">
        <xsl:apply-templates select="." mode="component">
          <xsl:with-param name="row" select="$row"/>
          <xsl:with-param name="publishes" select="$publishes"/>
        </xsl:apply-templates>
      </property>
    </bean>
  </xsl:template>

  <!-- the component of one element, with its endpoint -->
  <xsl:template match="*" mode="component">
    <xsl:param name="row"/>
    <xsl:param name="publishes"/>
    <bean class="{$row/@class}">
      <property name="endpoints">
        <list>
          <bean class="{$row/@endpoint}">
            <property name="service"><xsl:call-template name="qname"/></property>
            <property name="endpoint" value="{@name}"/>
            <xsl:if test="$publishes and substring(local-name(), string-length(local-name()) - 7) != 'Receiver'">
              <property name="hasDestination" value="true"/>
            </xsl:if>
            <xsl:apply-templates select="." mode="properties"/>
          </bean>
        </list>
      </property>
    </bean>
  </xsl:template>

  <!-- the element's attributes as the endpoint's properties -->
  <xsl:template match="*" mode="properties">
    <xsl:for-each select="@*[local-name() != 'name' and local-name() != 'enabled']">
      <property name="{local-name()}" value="{.}"/>
    </xsl:for-each>
  </xsl:template>

  <!--
    The identifier (and the XML validator, whose conditions see "true" or "false"): its When and
    Otherwise children are its conditions (a When's attributes but name are the condition's:
    value, operation, dataType); it sends each message to the first that matches, and each of
    them passes it on to what it holds.
  -->
  <xsl:template match="IdentifierTransformer|XMLValidatorTransformer" mode="properties">
    <xsl:for-each select="@*[local-name() != 'name' and local-name() != 'enabled']">
      <property name="{local-name()}" value="{.}"/>
    </xsl:for-each>
    <property name="conditions">
      <list>
        <xsl:for-each select="When|Otherwise">
          <bean class="com.telnolia.integrator.components.identifier.{local-name()}Condition">
            <property name="target" value="{@name}"/>
            <xsl:for-each select="@*[local-name() != 'name']">
              <property name="{local-name()}" value="{.}"/>
            </xsl:for-each>
          </bean>
        </xsl:for-each>
      </list>
    </property>
  </xsl:template>

  <xsl:template match="When|Otherwise" mode="properties"/>

  <!-- the recipient list "<from>.recipients" that sends a copy of each message to every end -->
  <xsl:template name="recipients">
    <xsl:param name="from"/>
    <xsl:param name="ends"/>
    <bean class="org.apache.servicemix.jbi.container.ActivationSpec">
      <property name="componentName" value="{$from}.recipients"/>
      <property name="component">
        <bean class="org.apache.servicemix.eip.EIPComponent">
          <property name="endpoints">
            <list>
              <bean class="org.apache.servicemix.eip.patterns.StaticRecipientList">
                <property name="service">
                  <xsl:call-template name="qname"><xsl:with-param name="local" select="concat($from, '.recipients')"/></xsl:call-template>
                </property>
                <property name="endpoint" value="{$from}.recipients"/>
                <property name="recipients">
                  <list>
                    <xsl:for-each select="$ends">
                      <bean class="org.apache.servicemix.eip.support.ExchangeTarget">
                        <property name="service"><xsl:call-template name="qname"/></property>
                      </bean>
                    </xsl:for-each>
                  </list>
                </property>
              </bean>
            </list>
          </property>
        </bean>
      </property>
    </bean>
  </xsl:template>

  <xsl:template name="qname">
    <xsl:param name="local" select="@name"/>
    <bean class="javax.xml.namespace.QName">
      <constructor-arg value="{$ns}"/>
      <constructor-arg value="{$local}"/>
    </bean>
  </xsl:template>
</xsl:stylesheet>
