/*
 * Base for JUnit tests that run one component inside an in-memory JBI container without an MBean
 * server. setUp starts the container and then activates a receiver, a test sender aimed at the
 * component's service, and the component from instantiate, which forwards to the receiver. Last,
 * it points the integrator-db.xml system property at that resource on the classpath.
 */
package com.telnolia.integrator.tck;

import com.telnolia.integrator.IntegratorException;

import java.net.URL;

import javax.jbi.component.Component;
import javax.xml.namespace.QName;

import junit.framework.TestCase;

import org.apache.servicemix.jbi.container.ActivationSpec;
import org.apache.servicemix.jbi.container.JBIContainer;
import org.apache.servicemix.tck.ReceiverComponent;
import org.apache.servicemix.tck.SenderComponent;

public abstract class AbstractComponentTest extends TestCase {

    protected transient JBIContainer jbiContainer;
    protected transient SenderComponent sender;
    protected transient ReceiverComponent receiver;
    
    protected void setUp() throws Exception {
        jbiContainer = new JBIContainer();
        jbiContainer.setUseMBeanServer(false);
        jbiContainer.setCreateMBeanServer(false);
        jbiContainer.setFlowName("seda");       
        // The container is initialized and started before any component is activated.
        jbiContainer.init();
        jbiContainer.start();
        setUpReceiver();
        setUpSender();
        setUpComponent();
        setUpDB();
    }
    
    protected QName getComponentService() {
        return new QName("http://www.integrator.example", "component");
    }

    protected void setUpSender() throws Exception {
        sender = new SenderComponent();
        ActivationSpec aSpec = new ActivationSpec("sender", sender);
        aSpec.setService(SenderComponent.SERVICE);
        // The sender's destination is the component's service, so whatever a test sends goes to
        // the component under test.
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
     * Subclasses return the component under test; it is activated under the name
     * "componentendpoint".
     */
    protected abstract Component instantiate() throws Exception;    
    protected void setUpComponent() throws Exception {
        ActivationSpec aSpec = new ActivationSpec("componentendpoint", instantiate());
        aSpec.setService(getComponentService());
        aSpec.setDestinationService(ReceiverComponent.SERVICE);
        jbiContainer.activateComponent(aSpec);
    }
    
    protected void setUpDB() throws Exception{
        // Looked up through the context class loader; when the resource is absent, setUp fails
        // with an IntegratorException.
        URL url = Thread.currentThread().getContextClassLoader().getResource("integrator-db.xml");
        if( url == null )
            throw new IntegratorException("config integrator-db.xml not found");
        // The property is set for the whole JVM and stays set after the test ends.
        System.setProperty("integrator-db.xml", url.toString());
    }

    protected void tearDown() throws Exception {
        // The container is null when setUp failed before creating it.
        if (jbiContainer != null) {
            jbiContainer.shutDown();
        }
    }
    
}
