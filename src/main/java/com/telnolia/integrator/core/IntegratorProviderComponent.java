/*
 * Adapts a JBI provider endpoint to the integrator's message model and gives subclasses one hook,
 * processMessage, to fill in. Start-up wires the persistence singleton, works out from
 * configuration and the activation spec whether results go on to a destination service, optionally
 * registers the endpoint as an MBean, and reads the send mode from a system property. For each
 * active exchange, the inbound message is converted, processed and optionally registered for sync
 * replies, then forwarded and marked done. Failed attempts are retried after a pause; once retries
 * run out, an error message is built, persisted and optionally routed to an ONERROR service.
 * Counters and the last-execution date feed the MBean view.
 */
package com.telnolia.integrator.core;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorMessageEvent;
import com.telnolia.integrator.OnErrorMessage;
import com.telnolia.integrator.SyncMessageRegister;
import com.telnolia.integrator.util.IntegratorLog;

import java.util.Date;
import java.util.Hashtable;

import javax.jbi.JBIException;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.apache.servicemix.common.EndpointComponentContext;
import org.apache.servicemix.common.endpoints.ProviderEndpoint;
import org.apache.servicemix.jbi.NoServiceAvailableException;
import org.apache.servicemix.jbi.framework.ComponentContextImpl;

/**
 * Base implementation for all Provider components, it is responsible for process the exchanges and also for processing
 * integrator messages IntegratorMessage and sending to another components based on their destination property
 */
public abstract class IntegratorProviderComponent extends ProviderEndpoint implements IntegratorProviderComponentMBean {
    /**
     * Namespace for the QName of the ONERROR service that handleException sends error messages to.
     */
    private static final String NAMESPACEURI = "http://integrator.telnolia.com.br/";

    protected transient IntegratorLog log = new IntegratorLog(getClass());

    /**
     * Writes one semicolon-separated line per processing attempt: class simple name, service name
     * and elapsed milliseconds.
     */
    private static final Logger PERF_LOGGER = Logger.getLogger("com.telnolia.PERFORMANCE");

    /* Messages will be persisted in database if true */
    private boolean persist;

    /* Name of this service component */
    protected transient String name;

    /* Number of attempts to retry processing a message when an exception occurs */
    private int retry = 0;

    /* Error interval in milliseconds between retry attempts */
    private int errorInterval = 60 * 1000;

    /* Monitoring metrics */
    private transient long countIn;
    /**
     * Incremented in a finally block once per attempt, so with retries both counters count
     * attempts, not exchanges.
     */
    private transient long countOut;
    private transient Date lastExecution;

    /* If true, this component has another service dependent of this */
    protected boolean hasDestination;

    /* If true, this component has more than one service dependent of this */
    private boolean moreThanOneDestination;

    /*
     * If true, processed messages are registered in the SyncMessageRegister so their response can be synchronized
     */
    protected transient boolean syncSender;

    /*
     * If true, this component will send messages in synchronous mode.
     */
    protected transient boolean sendSync;

    /* Database persistence instance */
    protected transient DBPersistence dbPers;


    @Override
    public void start() throws Exception {
        super.start();

        // Set after super.start(), so the performance log only has the service name once the
        // endpoint has started.
        this.name = getService().getLocalPart();

        try {
            // MONTA O INITIAL CONTEXT PARA ACESSAR OS SERVICOS DE INFRA-ESTRUTURA
            Hashtable<Object, Object> env = new Hashtable<Object, Object>();
            // Names the XBean Spring JNDI factory explicitly instead of relying on the
            // environment's default factory.
            env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.xbean.spring.jndi.SpringInitialContextFactory");
            InitialContext initCtx = new InitialContext(env);

            // INSTANCIA O OBJETO DE PERSISTENCIA
            DBPersistence persistence = (DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");
            this.dbPers = DBPersistence.getInstance();
        } catch (NamingException e) {
            // Wrapping the naming failure makes start() throw, so the endpoint does not start
            // without its persistence lookup.
            throw new JBIException(e);
        }

        // Copies the configured flag before the activation-spec check below can turn
        // hasDestination on, so this field keeps only the configured value.
        this.moreThanOneDestination = hasDestination;
        log.trace("moreThanOneDestination: {}", moreThanOneDestination);

        ComponentContextImpl cci = null;
        Object ctx = getContext();
        // A plain component context is used only when no destination was configured; an endpoint
        // context is unwrapped to reach its underlying ComponentContextImpl.
        if (ctx instanceof ComponentContextImpl && !hasDestination) {
            cci = (ComponentContextImpl) ctx;
        } else if (ctx instanceof EndpointComponentContext) {
            EndpointComponentContext ecc = (EndpointComponentContext) ctx;
            cci = ((ComponentContextImpl) ecc.getComponentContext());
        }

        // Classes whose name contains "Receiver" never get hasDestination switched on here, even
        // when the activation spec names a destination.
        boolean isReceiver = this.getClass().getName().contains("Receiver");

        if (cci != null) {
            QName dest = cci.getActivationSpec().getDestinationService();
            if (dest != null && !isReceiver) {
                hasDestination = true;
                if (log.isDebugEnabled()) {
                    log.debug("Destination Service: " + dest.getLocalPart());
                }
            } else {
                log.debug("No Destination Service is configured.");
            }
        }

        // MBean registration happens only when the JVM was started with the jmxremote system
        // property.
        boolean jmxEnabled = System.getProperties().containsKey("com.sun.management.jmxremote");

        if (jmxEnabled) {
            try {
                // Takes the first registered MBean server; if none exists the resulting exception
                // is caught below and only logged, so start() still succeeds.
                MBeanServer mbs = (MBeanServer)MBeanServerFactory.findMBeanServer(null).get(0);
                String name = this.getService().getLocalPart();
                if (name == null || name.equals("")) {
                    name = this.getClass().getName();
                }

                // Example: service local part orderSender gives
                // Integrator:type=ProviderEndpoint,name=orderSender.
                ObjectName myMbeanName = ObjectName.getInstance("Integrator:type=ProviderEndpoint" + ",name=" + name);
                mbs.registerMBean(this, myMbeanName);
            } catch (Exception e) {
                log.warn("Could not register this MBean", e);
            }
        }

        // Any value other than "sync", including an absent property, selects asynchronous sending.
        sendSync = System.getProperty("exchange.send.type", "async").equals("sync");
    }

    /**
     * Process exchanges arrived at this component channel
     */
    public void process(MessageExchange exchange) throws Exception {
        // Finished exchanges carry no new message and return before any counter or timer is
        // touched.
        if (exchange.getStatus() == ExchangeStatus.DONE || exchange.getStatus() == ExchangeStatus.ERROR) {
            return;
        }

        int retryCount = 0;

        // Example: with retry 2, a failing exchange is tried three times, with two sleeps of
        // errorInterval in between, before it is failed.
        do {
            long initTime = System.currentTimeMillis();
            incrementCountIn();
            lastExecution = new Date();

            // Each attempt rebuilds the message from the exchange's "in" message, so changes from
            // a failed attempt do not carry over.
            IntegratorMessage msg = new IntegratorMessage();
            try {
                // PRE PROCESSAR MENSAGEM
                NormalizedMessage normalized = exchange.getMessage("in");
                IntegratorMarshaller.toIntegratorMessage(normalized, msg);

                IntegratorMessage origMsg = msg;
                // store the original msg for use in the events

                // store a unique identifier for this execution, so the analyst can correlate the events easily
                long idKey = origMsg.getMessageIdKey();

                // The start event is logged before processMessage runs, so a failure still has a
                // matching start event.
                IntegratorMessageEvent.registerStartEvent(origMsg, getService().getLocalPart());

                // PROCESSAR MENSAGEM
                msg = processMessage(msg);

                // DE FATO ENVIADO AO ADAPTADOR DE DESTINO
                if (persist) {
                    // The persisted record is marked sent with the original message, not the
                    // processed result.
                    DBPersistence.getInstance().messageSent(origMsg, false);
                }

                // A null result from processMessage means nothing to register or forward, but the
                // exchange is still completed below.
                if (msg != null) {
                    // SINCRONIZADO POR PROCESSO
                    syncSender(msg);

                    // ENVIAR PARA OS DESTINATARIOS (ComponentDependent)
                    sendToDestination(msg, sendSync);
                }

                done(exchange);

                // Restores the id key read before processing, so the finish event carries the same
                // key as the start event.
                origMsg.setMessageIdKey(idKey);

                IntegratorMessageEvent.registerFinishEvent(origMsg, getService().getLocalPart());

                if (persist) {
                    DBPersistence.getInstance().messageCompleted(origMsg);
                }

                log.info("Message processed", msg);

                // Success leaves the loop directly; the while condition is reached only after a
                // failure.
                break;
            } catch (Throwable t) {
                retryCount++;

                // Retries stay in the loop; the final failure falls to the else branch, after
                // which retryCount exceeds retry and the loop ends.
                if (retryCount <= retry) {
                    log.warn("Caught exception on component " + getService().getLocalPart() + ": " + t.getMessage() + ". Retrying.");
                    Thread.sleep(errorInterval);
                } else {
                    log.error("Error processing exchange.", t);

                    handleException(t, msg);

                    // Only the exception text is passed to the exchange, not the original
                    // throwable or its stack trace.
                    fail(exchange, new Exception(t.getMessage()));

                    IntegratorMessageEvent.registerErrorEvent(msg, getService().getLocalPart(), t);

                    if (persist) {
                        DBPersistence.getInstance().errorOnMessage(msg);
                    }
                }
            } finally {
                // Runs on success, on every retry and on final failure, so countOut rises once per
                // attempt.
                incrementCountOut();
                
                long endTime = System.currentTimeMillis();
                PERF_LOGGER.info(this.getClass().getSimpleName() + ";" + name + ";" + (endTime - initTime));
            }
        } while (retryCount <= retry);
    }

    /**
     * Process the message based on the implementation of each service component.
     */
    protected abstract IntegratorMessage processMessage(IntegratorMessage msg) throws Exception;
    
    
    protected void handleException(Throwable throwable, IntegratorMessage msg) {
        // Logs, persists and routes the failure; every Exception inside is caught and logged, so
        // it does not disturb the caller's failure handling.
        log.error("Erro durante envio no componente - " + getService().getLocalPart(), throwable, msg);
        try {
            // verificar se esta vindo onerror na mensagem atual;
            String existOnError = msg.getProperty("ONERROR");
            OnErrorMessage onErrorMsg;
            String sourceID;

            sourceID = msg.getProperty("SOURCE_ID");

            String diagrama = msg.getProperty("RECEIVER");

            // The SOURCE_ID property decides which OnErrorMessage constructor is used, so the
            // error carries the source identifier when one exists.
            if (sourceID == null) {
                onErrorMsg = new OnErrorMessage(diagrama, getService().getLocalPart(), msg.getMessage(), "Erro durante envio", throwable);
            } else {
                onErrorMsg = new OnErrorMessage(diagrama, getService().getLocalPart(), msg.getMessage(), "Erro durante envio", throwable, sourceID);
            }

            IntegratorMessage errorMessage = new IntegratorMessage();
            IntegratorMessage srcMessage = null;

            if (sourceID != null) {
                // When a source id is present, the stored source message supplies the RECEIVER
                // domain for the error message.
                srcMessage = IntegratorMessage.getMessageWithUID(sourceID);
                errorMessage.setProperty("SOURCE_ID", sourceID);
            }

            errorMessage.setProperty("UNIQUE_ID", msg.getProperty("UNIQUE_ID"));
            if (srcMessage != null) {
                errorMessage.setProperty("RECEIVER", srcMessage.getDomain());
            }

            errorMessage.setProperty("SERVICE", getService().getLocalPart());

            if (existOnError != null) {
                errorMessage.setProperty("ONERROR", existOnError);
            }
            
            // Example: service orderSender and UNIQUE_ID 42 give Error_On_orderSender-42.xml.
            String fileName = "Error_On_" + getService().getLocalPart() + "-" + errorMessage.getProperty("UNIQUE_ID")  + ".xml";
            errorMessage.setProperty("RECEIVED_FILENAME", fileName);
            
            errorMessage.setMessage(onErrorMsg.toMessage());

            // The failing message is always recorded through dbPers; a separate error record is
            // created only when persist is on.
            dbPers.errorOnMessage(msg, false);
            if (persist) {
                dbPers.createErrorMessage(errorMessage);
            }

            // Routing happens only when ONERROR names a service; an empty string is treated like
            // an absent property.
            if (existOnError != null && !"".equals(existOnError)) {
                MessageExchange exchange = IntegratorMarshaller.createExchange(getExchangeFactory(), errorMessage, "st", new QName(
                        NAMESPACEURI, existOnError));
                // Sent synchronously, so this call blocks until the error service's exchange
                // completes.
                boolean sent = getChannel().sendSync(exchange);

                log.trace("{{}} Sent = {}", msg.getUniqueID(), sent);
            }
        } catch (NoServiceAvailableException e1) {
            // A missing ONERROR service is logged separately from other failures while building or
            // saving the error message.
            log.error("Service OnError Not Available", e1, msg);
        } catch (Exception e1) {
            log.error("Error while save Error message on Sender Component", e1, msg);
        }
    }

    /**
     * Register the message in the SyncMessageRegister if there is the need to sync its response.
     */
    protected void syncSender(IntegratorMessage msg) {
        // Registration only happens when syncSender is on; otherwise this method does nothing.
        if (syncSender) {
            String messageRegister = msg.getProperty("MessageRegister");
            // Without a MessageRegister key the message cannot be matched to a waiting client, so
            // it is only logged.
            if (messageRegister == null) {
                log.error(" *** ATENTION: Client is not using a Sync method! *** ", msg);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("MessageRegister : " + messageRegister, msg);
                    log.debug("Add to Registry", msg);
                }
                // Stored under the client's MessageRegister key; a later put with the same key is
                // handled by SyncMessageRegister.
                SyncMessageRegister.getInstance().put(messageRegister, msg);
            }
        }
    }

    /**
     * Sends the message to the destination services, if this component has any.
     */
    protected void sendToDestination(IntegratorMessage msg, boolean sync) throws Exception {
        // Send to destination
        if (hasDestination) {
            // Using Straight Through
            if (!moreThanOneDestination && Boolean.getBoolean("straight.through.flow")) {
                // Straight-through is used only with a single configured destination and the
                // system property straight.through.flow set to true; it takes precedence over the
                // sync flag.
                MessageExchange outExchange = IntegratorMarshaller.createExchange(getExchangeFactory(), msg, "st");
                log.trace("Send st sync: " + outExchange.getExchangeId());
                getChannel().sendSync(outExchange);
            } else if (sync) {
                // "seda" mode also blocks on sendSync until the exchange completes.
                MessageExchange outExchange = IntegratorMarshaller.createExchange(getExchangeFactory(), msg, "seda");
                log.trace("Send seda sync: " + outExchange.getExchangeId());
                getChannel().sendSync(outExchange);
            } else {
                // Asynchronous send returns at once; completion arrives later as a DONE or ERROR
                // exchange, which process() skips.
                MessageExchange outExchange = IntegratorMarshaller.createExchange(getExchangeFactory(), msg);
                log.trace("Send async: " + outExchange.getExchangeId() + "    component: "
                        + outExchange.getService());
                getChannel().send(outExchange);
            }
        }
    }

    /**
     * Initial setup of this service component.
     */
    @Override
    public void setService(QName service) {
        super.setService(service);
        // Replaces the class-named logger with one named after the package and service, e.g.
        // com.telnolia.integrator.core.orderSender.
        String pkg = getClass().getPackage().getName();
        this.log = new IntegratorLog(pkg + "." + getService().getLocalPart());
    }

    /**
     * Does nothing; this component has no resources to update.
     */
    @Override
    public void updateResources() {
    }

    // Getters and Setters

    public int getErrorInterval() {
        return errorInterval;
    }

    /**
     * Milliseconds passed to Thread.sleep between attempts; a negative value makes Thread.sleep
     * throw IllegalArgumentException.
     */
    public void setErrorInterval(int errorInterval) {
        this.errorInterval = errorInterval;
    }

    public boolean isPersist() {
        return persist;
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    public int getRetry() {
        return retry;
    }

    /**
     * Number of extra attempts after the first; 0 means a single attempt.
     */
    public void setRetry(int retry) {
        this.retry = retry;
    }

    public boolean isHasDestination() {
        return hasDestination;
    }

    /**
     * Must be set before start(), which copies it into moreThanOneDestination.
     */
    public void setHasDestination(boolean hasDestination) {
        this.hasDestination = hasDestination;
    }

    public boolean isMoreThanOneDestination() {
        return moreThanOneDestination;
    }

    /**
     * Monitoring metrics
     */
    @Override
    public long getCountIn() {
        return countIn;
    }

    @Override
    public long getCountOut() {
        return countOut;
    }

    public void incrementCountIn() {
        // Synchronized because exchanges can be processed on several threads at once.
        synchronized (this) {
            countIn++;
        }
    }

    public void incrementCountOut() {
        synchronized (this) {
            countOut++;
        }
    }

    /**
     * Updated at the start of every attempt, retries included.
     */
    @Override
    public Date getLastExecution() {
        return lastExecution;
    }

}
