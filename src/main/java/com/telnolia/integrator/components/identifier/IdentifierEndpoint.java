/*
 * Routes each message by its identification. validate checks the settings, orders the conditions
 * and resolves the standard to a .std file. processMessage then uses that file to compute an
 * identifier, stores it as IDENTIFIER_KEY and sends the message synchronously to the service named
 * by the first matching condition. validate must run first, since it sets stdFile and sorts the
 * list the loop walks. The message is returned whether or not a condition matched.
 */
package com.telnolia.integrator.components.identifier;

import com.telnolia.integrator.MessageIdentifier;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorMarshaller;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.xml.namespace.QName;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

public class IdentifierEndpoint extends IntegratorProviderComponent implements IdentifierEndpointType {

    private static final String NAMESPACEURI = "http://integrator.telnolia.com.br/";

    private String standard;
    private final transient MessageIdentifier mi = new MessageIdentifier();
    private List<Condition> conditions;
    protected transient FileSystemResource stdFile = null;

    @Override
    public void validate() throws DeploymentException {
        super.validate();
        if (this.standard == null) {
            throw new DeploymentException("Standard not informed.");
        }
        if (this.conditions == null) {
            throw new DeploymentException("Conditions not informed.");
        }
        // The order set here by the conditions' own compareTo decides which target wins, since
        // only the first match is sent.
        Collections.sort(this.conditions);
        // A value like conf\bank becomes conf/bank, the separator form used by the classpath
        // lookup below.
        this.standard = this.standard.replace('\\', '/');
        // Tries <standard>.std under integrator.conf.dir, then as given relative to the working
        // directory, then on the classpath. With the property unset, the null parent makes this
        // first try the same as the second.
        File file = new File(System.getProperty("integrator.conf.dir"), this.standard + ".std");
        if (!file.exists()) {
            file = new File(this.standard + ".std");
            FileSystemResource fileResource = new FileSystemResource(file);
            if (!fileResource.exists()) {
                ClassPathResource classPathResource = new ClassPathResource(this.standard + ".std");
                if (!classPathResource.exists()) {
                    throw new DeploymentException("File " + this.standard + ".std not found !");
                }
                try {
                    // getFile fails for a classpath resource that is not a plain file, such as one
                    // inside a jar, and deployment then aborts.
                    file = classPathResource.getFile();
                } catch (IOException e) {
                    throw new DeploymentException(e);
                }
            }
        }
        this.stdFile = new FileSystemResource(file);
    }

    protected IntegratorMessage processMessage(IntegratorMessage msg) throws Exception {
        log.debug("Identifier process...", msg);
        String id;
        try {
            id = this.mi.getIdentification(this.stdFile.getInputStream(), msg.getMessage());
            log.info("IDENTIFICATION: " + id, msg);
        } catch (Exception e) {
            throw new MessagingException(e);
        }
        // With a null identification, any IDENTIFIER_KEY already on the message is left as it is.
        if (id != null) {
            msg.setProperty("IDENTIFIER_KEY", id);
        }
        for (Condition c : this.conditions) {
            log.debug("Target: {}", msg, new Object[] { c.getTarget() });
            if (c.matches(msg)) {
                // Target "id:invoices" gives local part invoices. With no colon, indexOf returns
                // -1 and the whole target is used.
                QName service = new QName(IdentifierEndpoint.NAMESPACEURI, c.getTarget().substring(c.getTarget().indexOf(":") + 1));
                MessageExchange exchange = IntegratorMarshaller.createExchange(this.getExchangeFactory(), msg, "st", service);
                this.sendSync(exchange);
                break;
            }
        }
        return msg;
    }

    public String getStandard() {
        return this.standard;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public List<Condition> getConditions() {
        return this.conditions;
    }
}
