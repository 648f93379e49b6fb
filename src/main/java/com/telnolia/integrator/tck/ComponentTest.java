/*
 * JUnit base that starts an in-memory JBI container and activates three components in order: a
 * receiver, a test sender whose destination is the component's service, and the component from
 * instantiate, which forwards to the receiver. It does not configure integrator-db.xml. tearDown
 * shuts the container down.
 */
package com.telnolia.integrator.tck;

import javax.jbi.component.Component;
import javax.xml.namespace.QName;

import junit.framework.TestCase;

import org.apache.servicemix.jbi.container.ActivationSpec;
import org.apache.servicemix.jbi.container.JBIContainer;
import org.apache.servicemix.tck.ReceiverComponent;
import org.apache.servicemix.tck.SenderComponent;

public abstract class ComponentTest extends TestCase {

    protected transient JBIContainer jbiContainer;
    protected transient SenderComponent sender;
    protected transient ReceiverComponent receiver;
    
    protected void setUp() throws Exception {
        jbiContainer = new JBIContainer();
        jbiContainer.setUseMBeanServer(false);
        jbiContainer.setCreateMBeanServer(false);
        // The flow is set before init, since later activations use the container as configured
        // here.
        jbiContainer.setFlowName("seda");       
        jbiContainer.init();
        jbiContainer.start();
        setUpReceiver();
        setUpSender();
        setUpComponent();
    }
    
    protected QName getComponentService() {
        return new QName("http://www.integrator.example", "component");
    }

    protected void setUpSender() throws Exception {
        sender = new SenderComponent();
        ActivationSpec aSpec = new ActivationSpec("sender", sender);
        aSpec.setService(SenderComponent.SERVICE);
        // Messages from the sender are routed to the service from getComponentService, which
        // subclasses may override.
        aSpec.setDestinationService(getComponentService());
        jbiContainer.activateComponent(aSpec);
    }
    
    protected void setUpReceiver() throws Exception {
        receiver = new ReceiverComponent();
        ActivationSpec aSpec = new ActivationSpec("receiver", receiver);
        aSpec.setService(ReceiverComponent.SERVICE);
        jbiContainer.activateComponent(aSpec);
    }
    
    /**
     * Subclasses create the component under test; an exception here makes setUp fail.
     */
    protected abstract Component instantiate() throws Exception;    
    protected void setUpComponent() throws Exception {
        ActivationSpec aSpec = new ActivationSpec("componentendpoint", instantiate());
        aSpec.setService(getComponentService());
        // The component's output goes to the receiver, where tests can inspect what it forwarded.
        aSpec.setDestinationService(ReceiverComponent.SERVICE);
        jbiContainer.activateComponent(aSpec);
    }

    protected void tearDown() throws Exception {
        // Skips shutdown when setUp failed before the container was created.
        if (jbiContainer != null) {
            jbiContainer.shutDown();
        }
    }
    
}
