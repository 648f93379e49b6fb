/*
 * Calls one SOAP operation through an XFire Client built from the WSDL, with a chain of handlers
 * for SOAP action, faults, WS-Addressing, WS-Security username token, signing, encryption and
 * debug logging. createClient builds the Client once per instance, and initConfigurations then
 * reads the operation from it, so the two must run in that order; resetClient drops the Client so
 * the next createClient builds a new one. invoke hands the call to ConnectionUtils and can wrap
 * all results under the output message's name as one XML document in bytes. Faults are reported
 * with the text the configured fault handler recorded.
 */
package com.telnolia.integrator.components.ws.service;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ws.WSServiceParams;
import com.telnolia.integrator.components.ws.handlers.EncryptHandler;
import com.telnolia.integrator.components.ws.handlers.SignatureHandler;
import com.telnolia.integrator.components.ws.handlers.SoapActionHandler;
import com.telnolia.integrator.components.ws.handlers.SoapMessageHandler;
import com.telnolia.integrator.components.ws.handlers.UsenameTokenHandler;
import com.telnolia.integrator.tools.network.ConnectionUtils;

import org.apache.commons.httpclient.params.HttpClientParams;
import org.codehaus.xfire.addressing.AddressingHeadersFactory200408;
import org.codehaus.xfire.addressing.AddressingInHandler;
import org.codehaus.xfire.addressing.AddressingOperationInfo;
import org.codehaus.xfire.addressing.AddressingOutHandler;
import org.codehaus.xfire.addressing.EndpointReference;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.fault.XFireFault;
import org.codehaus.xfire.service.OperationInfo;
import org.codehaus.xfire.util.dom.DOMOutHandler;
import org.jdom.Element;

public class XFireWSService extends AbstractWSService {

    /**
     * Null until createClient builds it and again after resetClient.
     */
    private transient Client client;

    /**
     * Looked up by operation name in initConfigurations; invoke and the body-root wrapping read
     * it.
     */
    private transient OperationInfo opInfo;

    private final transient ConnectionUtils connUtils = new ConnectionUtils();

    public XFireWSService(final WSServiceParams params) {
        super(params);
    }

    @Override
    protected void initConfigurations() {
        log.debug("Getting operation info..");
        this.opInfo = this.client.getService().getServiceInfo()
            .getOperation(params.getOperation());
        log.debug("Operation info returned");

        // With WS-Addressing on, the operation gets the 2004/08 headers factory, a To address and
        // an anonymous ReplyTo.
        if (params.isUseWSAddressing()) {
            this.opInfo.setProperty(AddressingInHandler.ADRESSING_FACTORY.toString(),
                new AddressingHeadersFactory200408());

            final AddressingOperationInfo aoi = new AddressingOperationInfo(this.opInfo);
            // The To address is the URL at the current index, with any query string cut off.
            final String address = params.getUrlList()[this.urlIndex];
            if (address.indexOf('?') > -1) {
                aoi.setTo(address.substring(0, address.indexOf('?')));
            } else {
                aoi.setTo(address);
            }

            final EndpointReference replyToAddr = new EndpointReference();
            final Element elm = new Element("ReplyTo");
            final Element addrElm = new Element("Address");
            // The anonymous address asks the service to send the reply back on the same
            // connection.
            addrElm.setText("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
            elm.addContent(addrElm);
            replyToAddr.setElement(elm);
            aoi.setReplyTo(replyToAddr);

            this.opInfo.setProperty("addressingOperationInfo", aoi);
        }
    }

    @Override
    protected void createClient(final int urlIndex) throws IntegratorException {
        synchronized (this) {
            // Built only once; the WSDL must be loaded before the Client can be made from it.
            if (this.client == null) {
                try {
                    getWSDL(urlIndex);
                    this.client = new Client(this.wsdlDef, null);
                } catch (Exception e) {
                    throw new IntegratorException(e);
                }

                // The credentials go to the Client as properties, and the HttpClient parameters
                // turn on preemptive authentication so they are sent with the first request.
                if (this.params.getHttpAuthParams().isEnabled()) {
                    this.client.setProperty("username", this.params.getHttpAuthParams().getUsername());
                    this.client.setProperty("password",
                        NGBase64.decodeToUTF8(this.params.getHttpAuthParams().getPassword()));

                    final HttpClientParams params = new HttpClientParams();
                    params.setAuthenticationPreemptive(true);
                    this.client.setProperty("httpClient.params", params);
                }
                log.debug("Adding Handlers");
                addHandlers(this.client);
            }
        }
    }

    @Override
    protected void resetClient() {
        // The Client is dropped without being closed; the next createClient builds a fresh one
        // with its handlers.
        this.client = null;
    }

    @Override
    protected void closeClient() {
        try {
            if (this.client != null) {
                // Runtime errors while closing are logged and not passed on.
                this.client.close();
            }
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Invoca o serviço WS.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Object[] invoke(final Object[] operationArguments, final IntegratorMessage msg)
                    throws IntegratorException {
        try {
            final Object[] result = this.connUtils.invokeClient(this.client, this.opInfo,
                operationArguments, this.cert, msg);

            // With body-root mode all result parts are joined under one element named after the
            // output message, for example <GetResp>part1part2</GetResp>, preceded by an XML
            // declaration.
            if (params.isReturnBodyRoot()) {
                final String rootTag = this.opInfo.getOutputMessage().getName().getLocalPart();
                // ISO-8859-1 stays while every element is guessed as ISO-8859-1 (or the result is
                // empty). Otherwise UTF-8 is used for the declaration and the returned bytes, so
                // that every element's characters are kept.
                String encoding = "ISO-8859-1";
                final StringBuilder builder = new StringBuilder();
                builder.append('<').append(rootTag).append('>');
                for (final Object obj : result) {
                    final byte[] message = getServiceResultByType(msg, obj, true);
                    final String partEncoding = new CharsetToolkit(message).guessEncoding();
                    builder.append(new String(message, partEncoding));
                    encoding = encoding.equals(partEncoding) ? encoding : "UTF-8";
                }
                builder.append("</").append(rootTag).append('>');
                // The declaration is inserted at the front only after the loop, because the
                // encoding is known only once every part has been checked.
                builder
                    .insert(0, "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
                // The document is encoded with the same charset that its declaration names.
                return new Object[] {builder.toString().getBytes(encoding)};
            }
            return result;
        } catch (final XFireFault e) {
            // A fault that came back is reported as the fault handler wrote it down.
            final XMLDoc fault = params.getFaultHandler().getFault();
            throw new IntegratorException(fault == null ? e.getMessage() : fault.toString(), e);
        } catch (final Exception e) {
            throw new IntegratorException(e);
        }
    }

    /**
     * Needs a built Client; when the WSDL is not given by URL the Client keeps its address.
     */
    @Override
    protected void setUrlToClient(final int retry) {
        if(params.isWsdlIsURL()) {
            if (params.getUrlList()[retry].indexOf('?') > -1) {
                this.client.setUrl(params.getUrlList()[retry].substring(0, params.getUrlList()[retry].
                    indexOf('?')));
            } else {
                this.client.setUrl(params.getUrlList()[retry]);
            }
        }
    }

    /**
     * Registers the out, in and fault handlers on the Client in this order, based on the flags in
     * the parameters.
     */
    protected void addHandlers(Client client) {

        client.addOutHandler(new DOMOutHandler());

        if (params.isUseSoapAction()) {
            // A missing SOAP action defaults to the operation name and is written back into the
            // parameters.
            if (params.getSoapAction() == null || params.getSoapAction().equals("")) {
                params.setSoapAction(params.getOperation());
            }
            client.addOutHandler(new SoapActionHandler(params.getSoapAction()));
        }

        // invoke reads the fault recorded by this same handler when an XFireFault is thrown.
        client.addFaultHandler(params.getFaultHandler());

        if (params.isUseWSAddressing()) {
            client.addOutHandler(new AddressingOutHandler());
        }

        if (params.getWsSecurityParams().isEnabled()) {
            final UsenameTokenHandler uth = new UsenameTokenHandler(
                params.getWsSecurityParams());
            client.addOutHandler(uth);
        }

        if (params.getWsSignatureParams().isEnabled()) {
            final SignatureHandler sigHandler = new SignatureHandler(
                params.getWsSignatureParams());
            client.addOutHandler(sigHandler);
        }

        if (params.getWsEncryptionParams().isEnabled()) {
            final EncryptHandler encHandler = new EncryptHandler(
                params.getWsEncryptionParams());
            client.addOutHandler(encHandler);
        }

        // At debug level, every inbound, outbound and fault message also passes through a
        // message-logging handler.
        if (log.isDebugEnabled()) {
            client.addInHandler(new SoapMessageHandler());
            client.addOutHandler(new SoapMessageHandler());
            client.addFaultHandler(new SoapMessageHandler());
        }

    }


}
