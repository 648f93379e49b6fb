/*
 * Calls one SOAP operation through an Axis2 ServiceClient kept per thread, sending over a single
 * commons-httpclient HttpClient that the instance shares. getWSDL loads the definition once and
 * then reads from it the payload root element, the return type, the SOAP action, whether the
 * binding is SOAP 1.2 and whether the schema qualifies elements. invoke builds the payload, sets
 * timeouts, SSL, HTTP authentication and an optional WS-Security header, sends the request, and
 * turns the response into an empty or one-element array. Each thread must run initConfigurations
 * before setUrlToClient, invoke or closeClient, because those read the thread's client.
 * createClient must have set the HttpClient and setUrlToClient the endpoint before invoke.
 */
package com.telnolia.integrator.components.ws.service;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ws.WSServiceParams;
import com.telnolia.integrator.tools.network.ConnectionUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.ssl.Base64;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Axis2WSService extends AbstractWSService {

    /**
     * Each thread gets its own ServiceClient, stored by initConfigurations on the calling thread;
     * every other use goes through client.get() and needs that thread's value to be set.
     */
    private static ThreadLocal<ServiceClient> client = new ThreadLocal<ServiceClient>();

    /**
     * Set by setUrlToClient; invoke takes the request URL, the transport protocol and the options'
     * destination from its address.
     */
    private EndpointReference targetEPR;

    /**
     * Shared by all threads using this instance; created once under the instance lock in
     * createClient and handed to Axis2 on each call as the cached client.
     */
    private HttpClient httpClient;

    private final ConnectionUtils connUtils = new ConnectionUtils();

    /**
     * Basic, Digest and NTLM, given to the Axis2 authenticator when HTTP authentication is
     * enabled.
     */
    private final List<String> authScheme;

    /**
     * Starts as the operation name; setPayloadRootAndSoapAction replaces it with the input part's
     * element name when the WSDL declares one.
     */
    private String payloadRoot;
    /**
     * Only the value base64Binary changes how invoke treats the response; any other value,
     * including the initial one, returns the response as text.
     */
    private String returnType;
    /**
     * Passed to Axis2Util.getPayload; true when the inspected schema has
     * elementFormDefault="qualified".
     */
    private boolean qualified;
    /**
     * True when the first binding's first extensibility element is a SOAP 1.2 binding; invoke then
     * switches the envelope version.
     */
    private boolean soap12;

    public Axis2WSService(final WSServiceParams params) {
        super(params);
        this.payloadRoot = params.getOperation();
        this.returnType = "???";
        this.authScheme = new ArrayList<String>();
        this.authScheme.add(HttpTransportProperties.Authenticator.BASIC);
        this.authScheme.add(HttpTransportProperties.Authenticator.DIGEST);
        this.authScheme.add(HttpTransportProperties.Authenticator.NTLM);
    }

    @Override
    protected void initConfigurations() {
        try {
            // If construction throws AxisFault, the error is logged and this thread's slot keeps
            // its earlier value, null if it was never set.
            client.set(new ServiceClient());
        } catch (AxisFault e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    protected void getWSDL(final int urlIndex) throws Exception {
        // The WSDL is fetched and inspected only once per instance; later calls with any index do
        // nothing.
        if (this.wsdlDef == null) {
            super.getWSDL(urlIndex);
            // Runs after the superclass call because it reads the wsdlDef that call fills.
            setPayloadRootAndSoapAction(params.getOperation());
        }
    }

    @Override
    protected void createClient(final int urlIndex) throws IntegratorException {
        // The lock keeps threads racing on first use from each building an HttpClient; only the
        // first one creates and configures it.
        synchronized (this) {
            if (this.httpClient == null) {
                try {
                    this.httpClient = new HttpClient();
                    String url;
                    if (params.getUrlList()[urlIndex].indexOf('?') > -1) {
                        url = params.getUrlList()[urlIndex]
                            .substring(0, params.getUrlList()[urlIndex].indexOf('?'));
                    } else {
                        url = params.getUrlList()[urlIndex];
                    }
                    this.connUtils.configureHttpClient(this.httpClient, url, this.cert);
                } catch (MalformedURLException e) {
                    throw new IntegratorException(e);
                }
            }
        }
    }

    @Override
    protected void resetClient() {
        // not needed
    }

    @Override
    protected void closeClient() {
        // Only this thread's client is cleaned up; clients held by other threads are untouched.
        if (client.get() != null) {
            try {
                client.get().cleanup();
                client.get().cleanupTransport();
            } catch (AxisFault e) {
                log.error(e.getMessage(), e);
            }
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
            // The payload element is named after payloadRoot in the WSDL target namespace, with
            // children from the configured parameters and the call arguments.
            final OMElement payload = Axis2Util.getPayload(
                    this.wsdlDef.getTargetNamespace(), this.payloadRoot, params.getParams(),
                    operationArguments, this.qualified);

            log.trace("-------------------------");
            log.trace("Request SoapBody Payload: " + payload.toStringWithConsume());

            final String url = this.targetEPR.getAddress();
            final URL urlAux = new URL(url);
            // The shared client is configured again for the current endpoint on every call, since
            // setUrlToClient may have moved it to another URL on retry.
            this.connUtils.configureHttpClient(this.httpClient, url, this.cert);

            final Options options = new Options();
            // These two properties make Axis2 send through this HttpClient instead of creating its
            // own per request.
            options.setProperty(HTTPConstants.CACHED_HTTP_CLIENT, this.httpClient);
            options.setProperty(HTTPConstants.REUSE_HTTP_CLIENT, Boolean.TRUE);
            // This default handler is replaced below when a certificate is configured.
            options.setProperty(HTTPConstants.CUSTOM_PROTOCOL_HANDLER, this.httpClient.getHostConfiguration().getProtocol());
            options.setTo(this.targetEPR);
            options.setAction(params.getSoapAction());
            // The incoming transport follows the endpoint's scheme, for example "https" for an
            // https URL.
            options.setTransportInProtocol(new URL(this.targetEPR.getAddress()).getProtocol());
            options.setProperty(HTTPConstants.SO_TIMEOUT, params.getSocketTimeout());
            options.setProperty(HTTPConstants.CONNECTION_TIMEOUT, params.getConnectionTimeout());
            // Turns off chunked transfer encoding, so the request goes with a Content-Length.
            options.setProperty(HTTPConstants.CHUNKED, "false");
            if (this.soap12) {
                // Without this, Axis2 keeps its default SOAP 1.1 envelope.
                options.setSoapVersionURI("http://www.w3.org/2003/05/soap-envelope");
            }

            //para ssl
            if (this.cert != null) {
                final SecureProtocolSocketFactory sslProtocolSocketFactory = this.cert.getSSLProtocolSocketFactory();
                int sslPort = this.cert.getSslPort();
                // A certificate with no positive port gives the standard HTTPS port 443.
                if (sslPort <= 0) {
                    sslPort = 443;
                }
                // The same https Protocol, built on the certificate's socket factory, goes both to
                // the host configuration and to the Axis2 protocol-handler option.
                final Protocol trustHttps = new Protocol("https", (ProtocolSocketFactory) sslProtocolSocketFactory, sslPort);
                this.httpClient.getHostConfiguration().setHost(this.targetEPR.getAddress(), sslPort, trustHttps);
                options.setProperty(HTTPConstants.CUSTOM_PROTOCOL_HANDLER, trustHttps);
            }

            // httpAuthentication
            if (params.getHttpAuthParams().isEnabled()) {
                final HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
                // Preemptive mode sends the credentials with the first request instead of waiting
                // for a 401 challenge.
                auth.setPreemptiveAuthentication(true);
                auth.setUsername(params.getHttpAuthParams().getUsername());
                // The configured password is stored Base64-encoded and is decoded to UTF-8 text
                // here and again below for the HttpClient credentials.
                auth.setPassword(NGBase64.decodeToUTF8(params.getHttpAuthParams().getPassword()));
                auth.setAuthSchemes(this.authScheme);

                options.setProperty(HTTPConstants.AUTHENTICATE, auth);
                this.httpClient.getParams().setAuthenticationPreemptive(true);

                final Credentials defaultcreds = new UsernamePasswordCredentials(
                        params.getHttpAuthParams().getUsername(), NGBase64.decodeToUTF8(params
                            .getHttpAuthParams().getPassword()));
                // The credentials are also kept in the HttpClient state for the endpoint's host
                // and port in any realm; a URL with no explicit port gives -1, which AuthScope
                // takes as any port.
                this.httpClient.getState().setCredentials(
                    new AuthScope(urlAux.getHost(), urlAux.getPort(), AuthScope.ANY_REALM), defaultcreds);
            }

            // Each call replaces the options on this thread's client, so settings from an earlier
            // call do not carry over.
            client.get().setOptions(options);
            // The HttpClient is also placed on the configuration context, so the transport finds
            // it when the service context is read rather than the options.
            client.get().getServiceContext().getConfigurationContext()
                .setProperty(HTTPConstants.CACHED_HTTP_CLIENT, this.httpClient);

            if (params.getWsSecurityParams().isEnabled()) {
                // The header is attached to this thread's client before sending.
                createSecurityHeader();
            }

            // Blocks until the reply arrives and returns the element taken from the response body.
            final OMElement result = client.get().sendReceive(payload);

            String value;

            value = resolveReturnValue(result);

            Object[] ret;
            // A missing or empty value gives an empty result array; the raw response is then only
            // logged at trace level.
            if (value == null || "".equals(value)) {
                ret = new Object[0];
                try {
                    if (log.isTraceEnabled()) {
                        log.trace("Response: " + result.toStringWithConsume());
                    }
                } catch (final Exception e) {
                    log.error(e.getMessage());
                }
            } else {
                log.trace("-------------------------");
                // For base64Binary the text is decoded and returned as bytes; for the trace log
                // only, a charset is guessed to print them.
                if ("base64Binary".equals(this.returnType)) {
                    final byte[] decoded = NGBase64.decodeToBinary(value);
                    ret = new Object[] {decoded};
                    if (log.isTraceEnabled()) {
                        final CharsetToolkit ctk = new CharsetToolkit(decoded);
                        log.trace("Response: " + new String(decoded, ctk.guessEncoding()));
                    }
                } else {
                    ret = new Object[] {value};
                    if (log.isTraceEnabled()) {
                        log.trace("Response: " + value);
                    }
                }
            }
            return ret;
        } catch (final Exception e) {
            // Every failure, from building the payload to the transport, reaches the caller as an
            // IntegratorException.
            throw new IntegratorException(e);
        }
    }

    /**
     * Picks the text returned to the caller: with returnBodyRoot it is the whole response element
     * as XML; otherwise null when the element has no child, the whole element when returnFullTag
     * is set, or else only the first child's text. For example, for <r><x>5</x></r> the default
     * mode returns "5" and returnFullTag returns the full markup; a response <r/> gives null
     * unless returnBodyRoot is set.
     */
    private String resolveReturnValue(final OMElement result) throws XMLStreamException {
        String value;
        if (result == null) {
            value = null;
        } else {
            if (params.isReturnBodyRoot()) {
                value = result.toStringWithConsume();
            } else {
                final OMElement firstElm = result.getFirstElement();
                if (firstElm == null) {
                    value = null;
                } else if (params.isReturnFullTag()) {
                    value = result.toStringWithConsume();
                } else {
                    value = firstElm.getText();
                }
            }
        }
        return value;
    }

    /**
     * Builds a WS-Security UsernameToken header. With password type "text" the stored token is
     * Base64-decoded and marked PasswordText; any other type sends the stored token unchanged and
     * marks it PasswordDigest. The decoded bytes become a String in the platform default charset.
     */
    private void createSecurityHeader() {
        final OMFactory omFactory = OMAbstractFactory.getOMFactory();
        final OMNamespace wsseNamespace = omFactory.createOMNamespace(
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                "wsse");
        final OMElement securityElement = omFactory.createOMElement("Security", wsseNamespace);

        final OMElement usernameTokenElement = omFactory.createOMElement("UsernameToken",
            wsseNamespace);
        final OMElement usernameElement = omFactory.createOMElement("Username", wsseNamespace);
        usernameElement.setText(params.getWsSecurityParams().getUsernameToken());

        final OMElement passwordElement = omFactory.createOMElement("Password", wsseNamespace);

        if ("text".equals(params.getWsSecurityParams().getPasswordType())) {
            passwordElement
                .addAttribute(
                    "Type",
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText",
                    null);
            passwordElement.setText(new String(Base64.decodeBase64(params.getWsSecurityParams()
                .getPasswordToken().getBytes())));
        } else {
            passwordElement
                .addAttribute(
                    "Type",
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest",
                    null);

            passwordElement.setText(params.getWsSecurityParams().getPasswordToken());
        }

        usernameTokenElement.addChild(usernameElement);
        usernameTokenElement.addChild(passwordElement);
        securityElement.addChild(usernameTokenElement);

        client.get().addHeader(securityElement);
    }

    /**
     * Runs three independent steps, each in its own try block, so a failure only logs at info
     * level and leaves that step's defaults: it reads the payload root and return type from the
     * first port type, the SOAP action and SOAP 1.2 flag from the first binding, and
     * elementFormDefault from the types section. Only the first part of the input and output
     * messages is read.
     */
    private void setPayloadRootAndSoapAction(final String operation) {
        /* Atualiza o nome do elemento-pai do payload */
        try {
            final PortType portType = (PortType) this.wsdlDef.getPortTypes().values().iterator()
                .next();
            final Iterator<?> operationIterator = portType.getOperations().iterator();
            while (operationIterator.hasNext()) {
                final Operation op = (Operation) operationIterator.next();
                if (op.getName().equals(operation)) {
                    // If the input part is declared by type rather than element, payloadRoot keeps
                    // the operation name.
                    final Part inputPart = (Part) op.getInput().getMessage().getParts().values()
                        .iterator().next();
                    if (inputPart.getElementName() != null) {
                        this.payloadRoot = inputPart.getElementName().getLocalPart();
                    }
                    final Part outputPart = (Part) op.getOutput().getMessage().getParts().values()
                        .iterator().next();
                    // For an output part typed as xsd:base64Binary this sets "base64Binary", which
                    // makes invoke decode the response.
                    if (outputPart.getTypeName() != null) {
                        this.returnType = outputPart.getTypeName().getLocalPart();
                    }
                    break;
                }
            }
        } catch (final Exception e) {
            log.info("Couldn't obtain body root element name for operation: " + operation);
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
        }

        /*
         * Atualiza o SOAP Action das operações
         */
        final boolean actionMissing = params.getSoapAction() == null || params.getSoapAction().equals("");
        if (this.wsdlDef != null) {
            try {
                final Binding binding = (Binding) this.wsdlDef.getBindings().values().iterator()
                    .next();
                if (binding != null) {
                    for (final BindingOperation op : (List<BindingOperation>) binding
                        .getBindingOperations()) {
                        if (op.getName().equals(operation)) {
                            final List<?> list = op.getExtensibilityElements();
                            for (final Object aList : list) {
                                final ExtensibilityElement elm = (ExtensibilityElement) aList;
                                // Only operation elements in the SOAP 1.1 WSDL binding namespace
                                // are read; elements in other namespaces leave the action as it
                                // is.
                                if (elm.getElementType().getNamespaceURI()
                                    .equals("http://schemas.xmlsoap.org/wsdl/soap/")) {
                                    if (elm.getElementType().getLocalPart().equals("operation")) {
                                        final SOAPOperation soapOp = (SOAPOperation) elm;
                                        final String action = soapOp.getSoapActionURI();
                                        if (actionMissing && action != null && !action.equals("")) {
                                            params.setSoapAction(action);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                    final List<?> ext = binding.getExtensibilityElements();
                    // Only the first extensibility element of the binding decides the SOAP
                    // version.
                    if ((ext != null) && (!ext.isEmpty()) && (ext.get(0) instanceof SOAP12Binding)) {
                        this.soap12 = true;
                    }
                }
            } catch (final Exception e) {
                log.info("Couldn't obtain soapAction for operation: " + operation);
                if (log.isTraceEnabled()) {
                    log.trace(e.getMessage(), e);
                }
            }
        }

        /* Only the first schema of the types section is inspected for elementFormDefault */
        try {
            final Types types = this.wsdlDef.getTypes();
            final List<?> list = types.getExtensibilityElements();
            final Iterator<?> extensibilityIterator = list.iterator();
            ExtensibilityElement extElm;
            while (extensibilityIterator.hasNext()) {
                extElm = (ExtensibilityElement) extensibilityIterator.next();
                if (extElm instanceof Schema) {
                    final Schema schema = (Schema) extElm;
                    // A qualified first schema sets the flag at once; otherwise an import of the
                    // WSDL target namespace is checked.
                    if (isQualified(schema)) {
                        this.qualified = true;
                        break;
                    } else {
                        if (!schema.getImports().isEmpty()) {
                            final Map<?, ?> imports = schema.getImports();
                            // The imports map is keyed by namespace with a Vector of imports as
                            // value; only the first import for the WSDL target namespace is looked
                            // at.
                            if (imports.containsKey(this.wsdlDef.getTargetNamespace())) {
                                final Object value = imports.get(this.wsdlDef.getTargetNamespace());
                                if ((value instanceof Vector<?>)
                                    && !((Vector<?>) value).isEmpty()) {
                                    final Object obj = ((Vector<?>) value).firstElement();
                                    if (obj instanceof SchemaImport) {
                                        if (isQualified(((SchemaImport) obj).getReferencedSchema())) {
                                            this.qualified = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (!schema.getIncludes().isEmpty()) {
                            for (final Object obj : schema.getIncludes()) {
                            }
                        }
                        break;
                    }
                }
            }
        } catch (final Exception e) {
            // Any failure here, such as a WSDL without a types section, leaves qualified false.
            log.info("Couldn't obtain elementFormDefault for schema. Default value is false.");
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads elementFormDefault from the schema's DOM element and compares it to "qualified"
     * ignoring case; a schema with no DOM element or no such attribute counts as unqualified.
     */
    private boolean isQualified(final Schema schema) {
        boolean result = false;
        if (schema.getElement() != null) {
            final NamedNodeMap nodeMap = schema.getElement().getAttributes();
            final Node formNode = nodeMap.getNamedItem("elementFormDefault");
            if (formNode != null) {
                final String attr = formNode.getNodeValue();
                if (attr != null && attr.equalsIgnoreCase("qualified")) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected void setUrlToClient(final int retry) {
        // When the WSDL is not given by URL the endpoint is left as it was.
        if (super.params.isWsdlIsURL()) {

            String urlToSet;
            // The query string is cut off as in createClient, so a "?wsdl" suffix is not sent to
            // the service.
            if (params.getUrlList()[retry].indexOf('?') > -1) {
                urlToSet = params.getUrlList()[retry]
                    .substring(0, params.getUrlList()[retry].indexOf('?'));
            } else {
                urlToSet = params.getUrlList()[retry];
            }

            this.targetEPR = new EndpointReference(urlToSet);
            // Set only on the current thread's client; other threads point their own clients when
            // they call this.
            client.get().setTargetEPR(this.targetEPR);
        }
    }
}
