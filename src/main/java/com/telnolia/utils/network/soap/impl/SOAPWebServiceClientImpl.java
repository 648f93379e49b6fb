/*
 * A SOAP client that loads a service's WSDL, builds a SOAP envelope from string parameters, posts
 * it and returns either a chosen part of the response or an exception for a failed call. On the
 * first call, invoke creates the HTTP client and fetches the WSDL with a GET to the URL plus
 * "?wsdl"; both are cached for later calls. It then walks the WSDL bindings to pick the SOAP
 * version, SOAPAction and body element name, and uses the schema to decide which parameters are
 * escaped as text. The response is cleaned, checked for HTTP errors and faults, parsed, and cut
 * down to the first element of the SOAP Body or to a named result node. The operation parameter
 * names and the URL must be set before invoke is called.
 */
package com.telnolia.utils.network.soap.impl;

import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.utils.string.StringUtils;
import com.telnolia.commons.xml.dom.DOMUtils;
import com.telnolia.commons.xml.xpath.XPathExpressionPool;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.tools.network.ConnectionUtils;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.utils.network.AbstractWebServiceClient;
import com.telnolia.utils.network.exception.WebServiceError;
import com.telnolia.utils.network.exception.WebServiceFault;
import com.telnolia.utils.network.soap.xml.SOAPMessageProducer;
import com.telnolia.utils.network.soap.xml.TagInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.ConnectException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpression;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Cliente de consumo do Web Service.
 */
public class SOAPWebServiceClientImpl extends AbstractWebServiceClient {

    /**
     * Shared by every instance; getNodeAsByteArray asks it for a new Transformer on each call
     * instead of reusing one.
     */
    private static final TransformerFactory TRANSFORMER_FACT =
            TransformerFactory.newInstance();

    /**
     * Set once in the static block below; if the factory cannot be created, class initialization
     * fails with an UnsupportedOperationException that wraps the WSDLException.
     */
    private static final WSDLFactory WSDL_FACT;

    /**
     * getTypeForOperationParameter returns either this value or PARAMETER_TYPE_XML, and invoke
     * compares its result with this one to decide whether a parameter is escaped.
     */
    public static final String PARAMETER_TYPE_STRING = "string";

    public static final String PARAMETER_TYPE_XML = "xml";

    static {
        try {
            WSDL_FACT = WSDLFactory.newInstance();
        } catch (WSDLException exc) {
            throw new UnsupportedOperationException(exc.getMessage(), exc);
        }
    }

    /** Log. */
    private static final IntegratorLog LOG =
                           new IntegratorLog(SOAPWebServiceClientImpl.class);


    /**
     * Client da ultima operacao invocada.
     */
    private transient HttpClient client;

    /**
     * Quando é true não adiciona a tag
     * encapsuladora do parâmetro no body da
     * requisição.
     */
    private transient boolean ignoreEncloseTag;

    /**
     * Runs both the WSDL GET and the SOAP POST, each time with the certificate from the SSL
     * parameters.
     */
    private final transient ConnectionUtils utils;

    /**
     * Set to true by the constructor; when true, invoke passes the response text through
     * StringUtils.removeSpecialChars before any parsing.
     */
    private boolean removeSpecialChars;

    /**
     * Construtor.
     */
    public SOAPWebServiceClientImpl() {
        super();
        this.utils = new ConnectionUtils();
        removeSpecialChars = true;
    }

    /**
     * Cria o cliente HTTP que será utilizado para conexão com o serviço.
     */
    private void createClient() {
        LOG.debug("Creating client...");
        // Called by invoke only while client is null, so one HttpClient is reused by every later
        // call on this instance.
        client = new HttpClient();
    }

    /**
     * Define o nome do elemento de entrada da operação a partir das partes
     * da mensagem de entrada informadas no WSDL.
     * @param defaultInputName Nome usado caso a operação não tenha entrada
     * @param oper Operação do WSDL
     * @return Nome do elemento de entrada
     */
    private String defineInputName(String defaultInputName, final Operation oper) {
        // Walks the input message parts and returns the local name of an element part. Without
        // parameterOrdering, the first element part wins. With it, the loop stops at the part
        // whose name equals the first ordered name. For element parts A then B with ordering
        // ["B"], A is set and passed over, and B is returned. With ordering ["C"], the last
        // element part, B, is returned. If there is no input or no element part, defaultInputName
        // is returned unchanged.
        String result = defaultInputName;
        // pegar multiparts informados no wsdl
        if (oper.getInput() != null) {
            Map map = oper.getInput().getMessage().getParts();
            LOG.trace(map.toString());

            Iterator itEntry = map.entrySet().iterator();
            String nomeCerto = null;
            while (itEntry.hasNext()) {
                Map.Entry entry = (Map.Entry) itEntry.next();
                Part part = (Part) entry.getValue();
                // an rpc part names a type, not an element: the input element stays the operation's name
                if (part.getElementName() == null) {
                    continue;
                }
                // pegando nome da operação
                nomeCerto = part.getElementName().getLocalPart();
                result = nomeCerto;
                // faz a verificação somente se tiver parameterOrdering
                if (oper.getParameterOrdering() != null) {
                    // pegando nome certo no parameterOrdering
                    final String param = (String) oper.getParameterOrdering().get(0);
                    if (param.equals(nomeCerto)) {
                        result = nomeCerto;
                        LOG.debug("Nome Operação:  " + result);
                        break;
                    }
                } else {
                    LOG.debug("Nome Operação:  " + result);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Extrai a String do Content-Type do Header.
     *
     * @param headers Informações do Cabeçário
     * @return String Objeto com o Content-Type
     */
    private String getContentTypeResponde(final Header[] headers) {
        // Keeps the value of the last header named Content-Type, matched case-insensitively, or ""
        // when there is none; an empty value never equals "text/html" in the check inside invoke.
        String contentType = "";

        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase("Content-Type")) {
                contentType = header.getValue();
            }
        }

        return contentType;
    }

    /**
     * Retorna o primeiro filho do node que forem do tipo de Element.
     * @param node Node do filho
     * @return Node
     */
    private Node getFirstElementNode(final Node node) {
        Node firstElement = null;

        // Skips text, comment and whitespace children and returns the first element child, or null
        // when there is none.
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            if (node.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
                firstElement = node.getChildNodes().item(i);
                break;
            }
        }

        return firstElement;
    }

    /**
     * Retorna o primeiro node que forem do tipo de Element.
     * @param nodeList Lista de nodes
     * @return Node
     */
    private Node getFirstElementNode(final NodeList nodeList) {
        Node firstElement = null;

        // Same search as the Node overload, applied to a list such as the result of
        // getElementsByTagName; returns null for an empty list.
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                firstElement = nodeList.item(i);
                break;
            }
        }

        return firstElement;
    }

    /**
     * Transforma um node para byte array.
     * @param node node (ele pode ser um documento inteiro, ou a raiz de um
     * sub-arquivo.
     * @return byte array do XML
     */
    protected byte[] getNodeAsByteArray(final Node node) {
        // Serializes the node with indentation turned on. A transform failure is only logged at
        // debug level, and whatever reached the stream is returned, which may be an empty array.
        DOMSource source = new DOMSource(node);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            Result result = new StreamResult(baos);
            Transformer transformer = TRANSFORMER_FACT.newTransformer();

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            transformer.transform(source, result);
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e);
        } finally {
            try {
                baos.flush();
                baos.close();
            } catch (IOException e) {
                LOG.debug("Ignore exception on closing "
                        + "ByteArrayOutputStream.", e);
            }
        }

        return baos.toByteArray();
    }

    /**
     * Retorna o tipo do parâmetro.
     * @param operation Operação (nome do método que está sendo chamado).
     * @param parameter Nome do parâmetro
     * @return 'xml' ou 'string'
     */
    private String getTypeForOperationParameter(final String operation, final String parameter) {
        // Defaults to XML and switches to string only when the schema's type attribute contains
        // "string" in any case. For example, type="xsd:string" gives string, and a complex type
        // name gives XML. Only the first extensibility element of the WSDL types is searched. When
        // nothing matches, the XPath yields an empty string and the result stays XML. Any
        // exception, such as a missing types section, makes the result string. The expression text
        // is built from both names and is also the key under which the compiled XPath is borrowed
        // from and returned to the pool.
        String result = PARAMETER_TYPE_XML;

        // Mounting XPath expression to get schema type
        String xpath = "//*[local-name()='schema']/*[local-name()='element' and " +
                "@name='" + operation + "']/descendant::*[local-name()='element' " +
                "and @name='" + parameter + "']/@type";
        XPathExpression xpathExpr = null;

        try {
            // Getting XPath expression
            xpathExpr = (XPathExpression) XPathExpressionPool.getPool().borrowObject(xpath);
            // Getting schema Element
            Element element = (Element) ((Schema) this.getDefinition().getTypes().getExtensibilityElements().get(0)).getElement();

            // Getting the type of the parameter
            String type = (String) xpathExpr.evaluate(element);

            if (type.toLowerCase().contains("string")) {
                result = PARAMETER_TYPE_STRING;
            }
        } catch (Exception e) {
            // Exceptions will not be re-thrown and exception control will be ignored, because
            // this exception is not critical, and would not break any processing.
            LOG.debug("Error processing XPath expression. Considering 'string' as default parameter type.", e);
            result = PARAMETER_TYPE_STRING;
        } finally {
            // Returning XPath expression back to pool
            try { XPathExpressionPool.getPool().returnObject(xpath, xpathExpr); } catch (Exception e) { LOG.debug("N\u00c3\u00a3o foi poss\u00c3\u00advel devolver XPath para o pool.", e); }
        }

        LOG.debug("Detecting parameter type for OPERATION: " + operation + " PARAMETER: " + parameter + " TYPE: " + result);

        return result;
    }

    /**
     * Obtém o WSDL do web service.
     * @throws Exception
     */
    private void getWsdl() throws Exception {
        LOG.debug("Getting WSDL...");

        GetMethod method = new GetMethod(getUrl() + "?wsdl");
        IntegratorMessage imsg = new IntegratorMessage();
        try {
            int status = this.utils.executeConnection(this.client, method, this.getSSLParameters().getCertificate(), imsg);
            LOG.debug("HTTP status: " + status);
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 404
            // gives 4 and raises a ConnectException that includes the status text.
            if (status / 100 != 2) {
                throw new ConnectException("Failed to connect to "
                                + getUrl() + ": HTTP " + status + " "
                                + HttpStatus.getStatusText(status));
            }

            byte[] response = IOUtils.toByteArray(method.getResponseBodyAsStream());

            LOG.debug("WSDL: " + new String(response));

            ByteArrayInputStream reader = new ByteArrayInputStream(response);
            InputSource src = new InputSource(reader);

            // armazena a definition com as informações do WSDL.
            setDefinition(WSDL_FACT.newWSDLReader().readWSDL(null, src));
        } finally {
            // Releases the connection in finally, so it is freed on both successful and failed
            // fetches.
            method.releaseConnection();
        }
    }

    /**
     * {@link AbstractWebServiceClient#invoke(java.lang.String, java.lang.Object[])}.
     */
    @Override
    public byte[] invoke(final String operation, final Object[] parameters) throws Exception {
        // A null resultNode makes the other overload return the first element inside the SOAP
        // Body.
        return this.invoke(operation, null, parameters);
    }

    /**
     * Executa uma chamada direta no serviço.
     * @param operation Operacao a ser chamada.
     * @param resultNode Env. arq. XML resultado da chamada ao webservice.
     *        Utilize este parametro apenas caso deseje restringir a a resposta.
     *        Nao informe para trazer o node raiz.
     * @param parameters Parametros da operacao.
     * @return Resposta do servidor como byte array.
     */
    @Override
    public byte[] invoke(final String operation, final String resultNode, final Object[] parameters) throws Exception {
        if (LOG.isTraceEnabled()) {
            LOG.debug("Parameters iniciais: ");
            for (Object parameter : parameters) {
                LOG.debug("  " + parameter);
            }
        }

        // These checks run before any network access. The parameter count must match
        // getOperationParameters exactly, because each position pairs a value with a tag name.
        if (this.getOperationParameters() == null) {
            throw new IllegalStateException("Operation parameters must be set");
        }

        if (this.getUrl() == null) {
            throw new IllegalStateException("Web service URL must be set");
        }

        if (parameters.length != this.getOperationParameters().length) {
            throw new IllegalArgumentException(
                            "Number of parameters passed do not match "
                            + "expected parameters (got " + parameters.length
                            + ", expected " + this.getOperationParameters().length + ")");
        }

        if (this.client == null) {
            this.createClient();
        }

        if (this.getDefinition() == null) {
            this.getWsdl();
        }

        // Defaults to the target namespace. When the definition has imports, the first key of the
        // imports map is used instead, and it serves both as the body namespace and as the base of
        // the default SOAPAction.
        String namespace = this.getDefinition().getTargetNamespace();

        if (!this.getDefinition().getImports().isEmpty()) {
            namespace = (String) this.getDefinition().getImports().keySet()
                    .iterator().next();

        }

        LOG.debug("namespace: " + namespace);

        // Fallback used only if no SOAP binding extension matches below. For example, namespace
        // "urn:svc" and operation "send" give "urn:svc/send".
        String soapAction = namespace + "/" + operation;
        // intern() matters because later checks compare soapVersion by identity with the two
        // protocol literals. A configured value equal to neither literal matches neither branch,
        // so no Content-Type header is set for it.
        String soapVersion = this.getSoapVersion() == null ? "SOAP 1.2 Protocol" : this.getSoapVersion().intern();

        String inputName = operation;

        // Set on the first matching SOAP 1.1 or 1.2 extension of a binding operation whose name
        // equals operation. The checks after each loop level then stop all four loops, so the
        // first match in map and list iteration order decides the action, version and input name.
        boolean foundSoapInfo = false;

        Map svcs = this.getDefinition().getServices();

        for (Iterator it = svcs.keySet().iterator(); it.hasNext();) {
            QName svcName = (QName) it.next();
            Service svc = (Service) svcs.get(svcName);

            Map ports = svc.getPorts();

            for (Iterator itPorts = ports.keySet().iterator(); itPorts.hasNext();) {
                String portName = (String) itPorts.next();

                Port port = (Port) ports.get(portName);
                Binding binding = port.getBinding();

                List bindOps = binding.getBindingOperations();
                for (Iterator itBindOps = bindOps.iterator(); itBindOps.hasNext();) {
                    BindingOperation bindOp = (BindingOperation) itBindOps.next();
                    Operation oper = bindOp.getOperation();
                    if (oper.getName().equals(operation)) {
                        List extElems = bindOp.getExtensibilityElements();

                        for (Iterator itExtElems = extElems.iterator(); itExtElems.hasNext();) {
                            Object extElem = itExtElems.next();

                            // The extension is only accepted when no version is configured or the
                            // configured version is the one this extension describes; otherwise
                            // the search moves on to other extensions and ports.
                            if (extElem instanceof SOAPOperation && (this.getSoapVersion() == null || this.getSoapVersion().equals("SOAP 1.1 Protocol"))) {
                                SOAPOperation soapOp = (SOAPOperation) extElem;
                                soapAction = soapOp.getSoapActionURI();
                                soapVersion = "SOAP 1.1 Protocol";

                                LOG.debug("Using SOAP 1.1 -- SOAP Action: " + soapAction);

                                inputName = defineInputName(inputName, oper);

                                foundSoapInfo = true;
                            } else if (extElem instanceof SOAP12Operation && (this.getSoapVersion() == null || this.getSoapVersion().equals("SOAP 1.2 Protocol"))) {
                                SOAP12Operation soapOp = (SOAP12Operation) extElem;
                                soapAction = soapOp.getSoapActionURI();
                                soapVersion = "SOAP 1.2 Protocol";

                                LOG.debug("Using SOAP 1.2 -- SOAP Action: " + soapAction);
                                inputName = defineInputName(inputName, oper);
                                foundSoapInfo = true;
                            }
                            if (foundSoapInfo) {
                                break;
                            }
                        }
                    }
                    if (foundSoapInfo) {
                        break;
                    }
                }
                if (foundSoapInfo) {
                    break;
                }
            }
            if (foundSoapInfo) {
                break;
            }
        }

        // Holds one body fragment per parameter, in the same order as getOperationParameters.
        String[] body = new String[parameters.length];

        for (int i = 0; i < parameters.length; i++) {
            String tagName = this.getOperationParameters()[i];

            // Getting parameter type
            if (this.getTypeForOperationParameter(inputName, tagName).equals(PARAMETER_TYPE_STRING)) {
                // Overwrites the caller's array in place. A string-typed parameter is converted
                // with toString and XML-escaped, so any object is accepted here.
                parameters[i] = StringUtils.escapeXml(parameters[i].toString());

            } else {
                // XML-typed parameters must be Strings because of the cast. Only a declaration at
                // the very start is removed, which lets the fragment be embedded: "<?xml
                // version=\"1.0\"?><a/>" becomes "<a/>".
                parameters[i] = ((String) parameters[i]).replaceFirst("\\A<\\?xml[^\\Q\\?>\\E]*\\?>", "");
            }
            // A parameter named like the input element, or any parameter when ignoreEncloseTag is
            // set, is inserted without a wrapping tag. With the flag set, inputName ends up as the
            // last parameter's tag name; parameters "a" then "b" leave the body element named "b".
            if (tagName.equals(inputName) || ignoreEncloseTag) {
                body[i] = (String) parameters[i];
                if (ignoreEncloseTag) {
                    inputName = tagName;
                }
            } else {
                body[i] = "<" + tagName + ">" + parameters[i] + "</" + tagName + ">";
            }
        }

        LOG.debug("Creating message based on " + soapVersion + "...");

        if (LOG.isTraceEnabled()) {
            LOG.debug("Parameters:");
            for (Object parameter : parameters) {
                LOG.debug("  " + parameter);
            }

            LOG.debug("Body content:");
            for (Object bodyContent : body) {
                LOG.debug("  " + bodyContent);
            }
        }

        // The SOAP body is wrapped in an element named inputName in the namespace chosen above,
        // and the message producer builds the envelope for the selected version around the
        // fragments.
        TagInfo bodyInfo = new TagInfo(inputName, namespace, "");
        SOAPMessageProducer prod = new SOAPMessageProducer(this.getHeader(), bodyInfo, body, soapVersion);
        Source srcMsg = prod.getMessage();
        PostMethod post = new PostMethod(getUrl());

        // The envelope is always sent as UTF-8 bytes, and these exact bytes are what is stored
        // when storeSoapMessages is on.
        byte[] soapMessage = DOMUtils.sourceToString(srcMsg).getBytes("UTF-8");

        if (isStoreSoapMessages()) {
            setRequestSoapMessage(soapMessage);
        }

        RequestEntity entity = new ByteArrayRequestEntity(soapMessage);
        post.setRequestEntity(entity);

        // These identity comparisons work because soapVersion is either an interned value or one
        // of the literals. SOAP 1.1 sends the action in a separate SOAPAction header. SOAP 1.2
        // puts it in the content type, for example
        // application/soap+xml;charset=UTF-8;action="urn:svc/send".
        if (soapVersion == "SOAP 1.1 Protocol") {
            post.addRequestHeader("Content-Type", "text/xml");
            post.addRequestHeader("SOAPAction", soapAction);

        } else if (soapVersion == "SOAP 1.2 Protocol") {
            post.addRequestHeader("Content-Type", "application/soap+xml;charset=UTF-8;action=\"" + soapAction + "\"");
        }

        LOG.info("Invoking operation " + operation + " on web service "
                        + this.getUrl() + "...");

        Header[] headers = post.getRequestHeaders();

        if (LOG.isTraceEnabled()) {
            LOG.debug("Request");
            LOG.debug("-------");

            for (Header header : headers) {
                LOG.debug(header.getName() + ": " + header.getValue());
            }

            LOG.debug("");
            LOG.debug(DOMUtils.sourceToString(srcMsg));
            
            LOG.debug("-------");
        }

        byte[] msg = "<?xml version='1.0' encoding='UTF-8'?><dummy/>".getBytes("UTF-8");
        // The IntegratorMessage handed to executeConnection is built from this fixed minimal
        // document rather than from the request.
        IntegratorMessage imsg = new IntegratorMessage(msg);
		try {
			// The status is not checked here. It is checked after the body is read, so that a
			// fault body can still be parsed for non-2xx replies.
			int httpStatus = this.utils.executeConnection(client, post, this.getSSLParameters().getCertificate(), imsg);
            final String responseAsString = post.getResponseBodyAsString();
            
            // Boolean.parseBoolean gives false when the property is absent or is any value other
            // than "true" in any case.
            final boolean unescapeXML = Boolean.parseBoolean(System.getProperty("sefaz.return.unescapeXML"));
            
            String responseUnescape = responseAsString;
            
            // When the flag is false, the text stays exactly as received and the unescape property
            // has no effect at this stage.
            if(removeSpecialChars) {
	            if (soapVersion == "SOAP 1.1 Protocol" || unescapeXML) {
	            	responseUnescape = StringUtils.removeSpecialChars(StringEscapeUtils.unescapeXml(responseAsString));
	            } else {
	            	responseUnescape = StringUtils.removeSpecialChars(responseAsString);
	            }
            }
            
            
            // The unmodified body is kept both for storage and as a fallback when the cleaned text
            // cannot be parsed.
            final byte[] origResponse = post.getResponseBody();
            byte[] response = null;

            if (isStoreSoapMessages()) {
                setResponseSoapMessage(origResponse);
            }

            // An empty response body has nothing to parse.
            if (StringUtils.isEmpty(responseUnescape)) {
                // An empty body is not parsed. A non-2xx status becomes a WebServiceError, and a
                // 2xx status returns an empty array.
                if (httpStatus / 100 != 2) {
                    throw new WebServiceError(httpStatus, HttpStatus.getStatusText(httpStatus));
                }
                return new byte[0];
            }

            // The first character is split off so that an XML declaration at the very start of the
            // response survives, while any later declaration, such as one heading an embedded
            // document, is stripped.
            final String sub   = responseUnescape.substring(0,1);
            final String body1 = responseUnescape.substring(1);
            // After the split, any declaration except one at position zero is removed. The bytes
            // use the platform default charset, and the parsers below guess the encoding from the
            // bytes.
            response = (sub + body1.replaceAll("<\\?xml[^\\Q\\?>\\E]*\\?>", "")).getBytes();

			headers = post.getResponseHeaders();

			if (LOG.isTraceEnabled()) {
                LOG.debug("Response");
                LOG.debug("--------");
                LOG.debug("HTTP " + httpStatus + " " + HttpStatus.getStatusText(httpStatus));

                for (Header header : headers) {
                    LOG.debug(header.getName() + ": " + header.getValue());
                }

                LOG.debug("");
                LOG.debug(new String(response));
                LOG.debug("--------");
            }

            // The error branch always throws for HTML replies. The Content-Type must equal
            // text/html exactly, ignoring case, so "text/html; charset=utf-8" goes on to XML
            // parsing.
            if (httpStatus / 100 != 2) {
                final String contentType = getContentTypeResponde(headers);

                if (contentType.equalsIgnoreCase("text/html")) {
                    throw new WebServiceError(httpStatus, HttpStatus.getStatusText(httpStatus));
                }

                Document doc = null;

                // The cleaned response is parsed first; if that throws, the original bytes are
                // parsed instead with their own guessed encoding.
                try {
                    final CharsetToolkit ctk = new CharsetToolkit(response);
                    doc = DOMUtils.loadXMLFrom(new String(response, ctk.guessEncoding()), true);
                } catch (Exception ex) {
                    final CharsetToolkit ctk = new CharsetToolkit(origResponse);
                    doc = DOMUtils.loadXMLFrom(new String(origResponse, ctk.guessEncoding()), true);
                }

                // SOAP 1.1 takes the first faultstring element found by plain tag name. SOAP 1.2
                // takes the first Text element in the 1.2 envelope namespace. In both cases the
                // text is thrown as a WebServiceFault.
                if (soapVersion == "SOAP 1.1 Protocol") {
                    NodeList faultString = doc.getElementsByTagName("faultstring");
                    throw new WebServiceFault(faultString.item(0).getTextContent());
                } else if (soapVersion == "SOAP 1.2 Protocol") {
                    NodeList faultString = doc.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Text");
                    throw new WebServiceFault(faultString.item(0).getTextContent());
                }
            }

            // Successful replies are parsed with the same fallback to the original bytes as fault
            // replies.
            CharsetToolkit ctk = new CharsetToolkit(response);
            Document doc = null;

            try {
                doc = DOMUtils.loadXMLFrom(new String(response, ctk.guessEncoding()), true);
            } catch (Exception e) {
                doc = DOMUtils.loadXMLFrom(new String(origResponse, ctk.guessEncoding()), true);
            }

            // xMotivo elements are looked up in the nfe namespace first. The cte namespace is
            // tried only when none are found there.
            NodeList xMotList = doc.getElementsByTagNameNS("http://www.portalfiscal.inf.br/nfe", "xMotivo");

            if (xMotList.getLength() == 0) {
            	xMotList = doc.getElementsByTagNameNS("http://www.portalfiscal.inf.br/cte", "xMotivo");
            }

            for (int i = 0; i < xMotList.getLength(); i++) {
                Node xMot = xMotList.item(i);

                if (xMot.getFirstChild() != null) {
                    String content = xMot.getFirstChild().getTextContent();

                    // "<>" must be replaced before the single characters; otherwise "a <> b" would
                    // become "a menor quemaior que b" instead of "a diferente de b". Only the
                    // first child's text is rewritten.
                    content = content.replace("<>", "diferente de");
                    content = content.replace("<", "menor que");
                    content = content.replace(">", "maior que");

                    xMot.getFirstChild().setTextContent(content);
                }
            }

            NodeList soapBody = null;

            // soapBody stays null only when the version is neither protocol literal; then the
            // cleaned response bytes are returned without extraction.
            if (soapVersion == "SOAP 1.1 Protocol") {
                soapBody = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            } else if (soapVersion == "SOAP 1.2 Protocol") {
                soapBody = doc.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Body");
            }

            if (soapBody != null) {
                // With no resultNode, the first element inside the first Body is serialized and
                // returned.
                if (StringUtils.isEmpty(resultNode)) {
                    Node soapBodyTag = soapBody.item(0);
                    response = getNodeAsByteArray(getFirstElementNode(soapBodyTag));
                } else {
                    // Busca o node de resposta pelo nome
                    NodeList list = doc.getElementsByTagName(resultNode);

                    if (list.getLength() == 0) {
                        // Caso não encontrar o node resposta pelo nome sem namespace,
                        // vamos tentar encontrar pelo namespace obtido.
                        list = doc.getElementsByTagNameNS(namespace, resultNode);

                        if (list.getLength() == 0) {
                            list = doc.getElementsByTagNameNS("*", resultNode);
                        }
                    }

                    // Only the first element in the list is returned, even when the name occurs
                    // several times.
                    response = getNodeAsByteArray(getFirstElementNode(list));
                }

                // For SOAP 1.1, or when the property is set, the serialized node is unescaped and
                // re-encoded as UTF-8. For example, "&lt;a&gt;" becomes "<a>".
                if (soapVersion == "SOAP 1.1 Protocol" || unescapeXML) {
                    final CharsetToolkit ctkNode = new CharsetToolkit(response);
                    response = StringUtils.unescapeXml(new String(response, ctkNode.guessEncoding())).getBytes("UTF-8");
                }
            }

            return response;
        } finally {
            // The connection is released on every path, including the empty-body return and each
            // thrown error or fault.
            post.releaseConnection();
        }
    }

    /**
     * @return Remove caracteres especiais da resposta
     */
    @Override
    public boolean isRemoveSpecialChars() {
        return removeSpecialChars;
    }

    /**
     * Configura se a tag encapsuladora do parâmetro será ignorado
     * ou não no body da requisição.
     * @param ignoreEncloseTag
     */
    public void setIgnoreEncloseTag(final boolean ignoreEncloseTag) {
        // Takes effect on the next invoke. While set, every parameter is inserted without a
        // wrapping tag, and the body element is named after the last parameter.
        this.ignoreEncloseTag = ignoreEncloseTag;
    }

    /**
     * @param removeSpecialChars Remove caracteres especiais da resposta
     */
    @Override
    public void setRemoveSpecialChars(final boolean removeSpecialChars) {
        // When false, invoke parses the response text as received, skipping both special-character
        // removal and the first unescape step.
        this.removeSpecialChars = removeSpecialChars;
    }
}
