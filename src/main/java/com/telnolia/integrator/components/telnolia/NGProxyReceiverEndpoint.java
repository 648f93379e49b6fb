/*
 * Polls a remote web service for documents sent as Base64-encoded gzip data and hands each one on
 * as an IntegratorMessage, tracking it in the database so it can be recovered and confirmed.
 * listKeysToReceive reloads unfinished documents from stored raw responses on its first call. On
 * later calls it invokes the receive operation and stores the raw response, plus one status-0 row
 * per document. afterProcess marks a document 1, sends a confirmation through a pooled service,
 * marks it 2, then at most once per clock hour deletes fully confirmed records. validate must run
 * first, because it builds the receive service from host, userName, password, docType and
 * numberOfDocs.
 */
package com.telnolia.integrator.components.telnolia;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;
import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.EdiDocument;
import com.telnolia.integrator.EdiMessage;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ws.WSServiceParams;
import com.telnolia.integrator.components.ws.params.HttpAuthenticationParams;
import com.telnolia.integrator.components.ws.service.Axis2WSService;
import com.telnolia.integrator.components.ws.service.XFireWSService;
import com.telnolia.integrator.core.ReceiverComponent;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import javax.jbi.management.DeploymentException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class NGProxyReceiverEndpoint extends ReceiverComponent implements TelnoliaEDIEndpointType {
    
    private final transient IntegratorLog log = new IntegratorLog(getClass());
    
    /**
     * Property keys set on each received message: the document's repository id, the status code
     * and text later reported in the confirmation, and the resource id.
     */
    private static final String PROP_NGPROXY_IDENTIFIER = "NGPROXY_IDENTIFIER";
    private static final String PROP_NGPROXY_STATUS_CODE = "NGPROXY_STATUS";
    private static final String PROP_NGPROXY_STATUS_MESSAGE = "NGPROXY_STATUS_MESSAGE";
    private static final String PROP_NGPROXY_TX_RESOURCE = "NGPROXY_TX_RESOURCE";
    
    /**
     * Static, so hourly cleanup and the update of the shared removeHour are serialized across
     * every instance of this endpoint.
     */
    private static final Lock REMOVE_LOCK = new ReentrantLock();
    
    /**
     * Status values stored on message and document rows: 0 stored but not yet processed, 1
     * processed, 2 confirmed to the remote service.
     */
    private final static int IN_PROCESSING_STATUS = 0;
    private final static int RECEIVED_STATUS = 1;
    private final static int CONFIRMED_STATUS = 2;
    
    private String host;
    private String userName;
    private String password;
    private Integer numberOfDocs;
    private Integer docType;
    /**
     * Hour of day of the last cleanup, shared by all instances.
     */
    private static int removeHour;
    
    /**
     * Makes only the first poll read unfinished documents from the database instead of calling the
     * service.
     */
    private boolean firstExec = true;
    
    private transient Axis2WSService receiverService;
    
    @Override
    public void validate() throws DeploymentException {
        super.validate();
        this.multiThreaded = true;
        // Seeding with the current hour means no cleanup happens until the hour changes.
        removeHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The receive service is built here, so host, userName, password, docType and numberOfDocs
        // must be set before validate runs.
        configureReceiverService();
    }
    
    /**
     * Returns the IntegratorMessages to process, or null when the service returned nothing or
     * reported an error. On the first call, recovery yields a list that is never null, even when
     * empty, so the service is first called on the second poll.
     */
    public List<Object> listKeysToReceive() throws Exception {
        List<Object> result = null;
        if (this.firstExec) {
            try {
                result = findEdiDocumentsInProcessing();    
            } finally {
                // Cleared in finally, so a failed recovery is not retried and the next poll goes
                // to the service.
                this.firstExec = false;    
            }
        }
        if (result == null) {
            result = callNGProxyWS();
        }
        return result;
    }
    
    private List<Object> findEdiDocumentsInProcessing() throws Exception {
        // Both status 0 and 1 are reloaded, so a document whose confirmation failed after
        // processing is processed and confirmed again.
        Integer[] status = new Integer[] { IN_PROCESSING_STATUS, RECEIVED_STATUS };
        List<EdiDocument> ediDocumentsInProcessing = DBPersistence.getInstance().findEdiDocumentsByStatus(status);
        List<Object> result = new ArrayList<Object>(ediDocumentsInProcessing.size());
        EdiMessage currentMessage = null;
        XMLDoc currentDoc = null;
        for (EdiDocument ediDoc : ediDocumentsInProcessing) {
            // A stored response is fetched and parsed again only when the message id differs from
            // the previous document's. Documents of the same response share one parse as long as
            // they arrive consecutively.
            if (currentMessage == null || currentMessage.getEdiMessageId() != ediDoc.getEdiMessageId()) {
                currentMessage = DBPersistence.getInstance().findEdiMessageById(ediDoc.getEdiMessageId());
                currentDoc = XMLParser.parse(currentMessage.getMessage());
            }
            // The element is rebuilt into a message the same way as a freshly received one, so the
            // confirmation properties are present again.
            XMLElement docElm = getDocumentElm(currentDoc, ediDoc);
            IntegratorMessage imsg = getIMFromElement(docElm);
            result.add(imsg);
        }
        return result;
    }
    
    /**
     * Scans the root's direct children for the first receiveFromNGGZippedResponse whose
     * repositoryId text equals the document's identifier, and returns null when none matches.
     */
    private XMLElement getDocumentElm(XMLDoc currentDoc, EdiDocument ediDoc) {
        Enumeration<?> enumElm = currentDoc.getRoot().getElements();
        XMLElement result = null;
        while (enumElm.hasMoreElements()) {
            XMLElement elm = (XMLElement) enumElm.nextElement();
            if (elm.getName().equals("receiveFromNGGZippedResponse") && elm.get("repositoryId").getString().equals(ediDoc.getIdentifier())) {
                result = elm;
                break;
            }
        }
        return result;
    }
    
    private List<Object> callNGProxyWS() throws Exception, IOException {
        this.log.debug("Buscando lista de arquivos");
        List<Object> result = null;
        // An empty message is sent because the call parameters come from the tokens fixed in
        // configureReceiverService.
        IntegratorMessage receiverDocsResult = this.receiverService.sendMessage(new IntegratorMessage());
        if (receiverDocsResult != null) {
            XMLDoc resultDoc = XMLParser.parse(receiverDocsResult.getMessage());
            // resultCode 0 means success; any other code logs resultMessage and leaves result
            // null.
            if (resultDoc.getRoot().get("resultCode").getInteger() == 0) {
                result = retrieveMessages(resultDoc);
                // Storing the raw response before the messages are returned means a stop during
                // processing leaves status-0 rows that the first poll after a restart will
                // recover.
                saveNGProxyMessageToRecover(receiverDocsResult.getMessage(), result);
            } else {
                this.log.warn("Erro no Retorno do NGProxy");
                this.log.warn("Mensagem Erro: " + resultDoc.getRoot().get("resultMessage").getString());
            }
        }
        return result;
    }
    
    /**
     * The key is one IntegratorMessage from listKeysToReceive. Setting status 1 before confirming
     * and 2 after means a confirmation that throws leaves the row at 1, so it is recovered and
     * confirmed after a restart.
     */
    @Override
    public void afterProcess(Object key) throws Exception {
        IntegratorMessage imsg = (IntegratorMessage) key;
        String identifier = imsg.getProperty(PROP_NGPROXY_IDENTIFIER);
        DBPersistence.getInstance().updateEdiDocument(RECEIVED_STATUS, identifier);
        sendConfirmation(imsg);
        DBPersistence.getInstance().updateEdiDocument(CONFIRMED_STATUS, identifier);
        // Cleanup runs only after the current document reached status 2.
        removeProcessedMessages();
    }
    
    private List<Object> retrieveMessages(XMLDoc resultDoc) throws IOException {
        // Only matching elements with children are taken, see getElements.
        List<XMLElement> messageElements = getElements(resultDoc, "receiveFromNGGZippedResponse");
        List<Object> result = new ArrayList<Object>(messageElements.size());
        for (XMLElement xmlElement : messageElements) {
            IntegratorMessage msg = getIMFromElement(xmlElement);
            // Elements without a docContentTypeGZip child produce null and are dropped here.
            if (msg != null) {
                result.add(msg);
            }
        }
        return result;
    }
    
    private void saveNGProxyMessageToRecover(byte[] message, List<Object> messages) {
        long ediMessageId = 0;
        // One message row holding the whole raw response is created only when at least one
        // document was extracted. For an empty list the loop below does nothing.
        if (!messages.isEmpty()) {
            EdiMessage proxyMessage = new EdiMessage();
            proxyMessage.setMessage(message);
            proxyMessage.setDocType(1);
            proxyMessage.setStatus(IN_PROCESSING_STATUS);
            ediMessageId = DBPersistence.getInstance().createEdiMessage(proxyMessage);
        }
        for (int i = 0; i < messages.size(); i++) {
            IntegratorMessage imsg = (IntegratorMessage) messages.get(i);
            EdiDocument ediDocument = new EdiDocument();
            // Each document row points at the message row through the generated id, which is how
            // recovery finds the response to reparse.
            ediDocument.setEdiMessageId(ediMessageId);
            ediDocument.setIdentifier(imsg.getProperty(PROP_NGPROXY_IDENTIFIER));
            ediDocument.setStatus(IN_PROCESSING_STATUS);
            DBPersistence.getInstance().createEdiDocument(ediDocument);
        }
    }
    
    private void removeProcessedMessages() {
        try {
            REMOVE_LOCK.lock();
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // E.g. removeHour 9 and a call at 10:05 runs cleanup and sets removeHour to 10;
            // further calls during 10:xx skip it.
            if (currentHour != removeHour) {
                this.log.info("Removendo registros processados");
                // Messages whose documents are all confirmed are deleted first, so the following
                // call can delete the document rows they leave behind in the same pass.
                DBPersistence.getInstance().deleteEdiMessagesWhenAllDocsWithStatus(CONFIRMED_STATUS);
                DBPersistence.getInstance().deleteDocsWhenEdiMessageNotExists();
                removeHour = currentHour;
            }
        } finally {
            REMOVE_LOCK.unlock();
        }
    }
    
    public void configureReceiverService() {
        WSServiceParams params = new WSServiceParams();
        params.setUrl("https://" + this.host + "/ws/ngp.extConn.v1:connWS?WSDL");
        params.setOperation("receiveFromNGGZipped");
        params.setSoapAction("ngp_extConn_transferDocumentsWS_Binder_receiveFromNGGZipped");
        params.setParamsTokens(getParamsTokens());
        params.setReturnType(0);
        params.setReturnBodyRoot(true);
        params.setWsdlIsURL(true);
        HttpAuthenticationParams httpAuth = new HttpAuthenticationParams();
        httpAuth.setEnabled(true);
        httpAuth.setUsername(this.userName);
        // setPassword stores the decoded text, and it is encoded again here with Base64 over the
        // platform-default bytes.
        httpAuth.setPassword(new String(Base64.encodeBase64(this.password.getBytes())));
        params.setHttpAuthParams(httpAuth);
        this.receiverService = new Axis2WSService(params);
    }
    
    /**
     * Builds the parameter tokens, e.g. docType 5 and numberOfDocs 10 give
     * "(name)docType(/name)(type)Text(/type)(value)5(/value);(name)nrToFetch(/name)(type)Text(/type)(value)10(/value);".
     * An unset value is appended as "null".
     */
    private String getParamsTokens() {
        StringBuffer sBuf = new StringBuffer(92);
        sBuf.append("(name)docType(/name)(type)Text(/type)(value)");
        sBuf.append(this.docType);
        sBuf.append("(/value);");
        sBuf.append("(name)nrToFetch(/name)(type)Text(/type)(value)");
        sBuf.append(this.numberOfDocs);
        sBuf.append("(/value);");
        return sBuf.toString();
    }
    
    private void sendConfirmation(IntegratorMessage imsg) throws Exception {
        XMLDoc doc = createConfirmRecDocsResults(imsg);
        if (doc != null) {
            this.log.debug("Documento de confirmação: " + doc);
            IntegratorMessage msg = new IntegratorMessage();
            msg.setMessage(doc.toString().getBytes());
            this.log.debug("Enviando confirmação ao NGProxy...");
            IntegratorMessage confirmReceiptDocs = null;
            XFireWSService confirmService = null;
            try {
                // Pooled services are shared by all instances and carry no host or credentials
                // from makeObject, so this endpoint's settings are applied after every borrow.
                confirmService = NGProxyConfirmWSPool.getPool().borrowObject();
                configureConfirmService(confirmService);
                confirmReceiptDocs = confirmService.sendMessage(new IntegratorMessage(doc.toByteArray()));
            } finally {
                if (confirmService != null) {
                    // Returned in finally so a failed send does not keep the object out of the
                    // pool.
                    NGProxyConfirmWSPool.getPool().returnObject(confirmService);
                }
            }
            XMLElement toConfirm = TelnoliaEDIUtils.getElement(confirmReceiptDocs.getMessage());
            if (toConfirm != null) {
                int status = TelnoliaEDIUtils.getIntFromElement(toConfirm, "status");
                String repositoryId = imsg.getProperty(PROP_NGPROXY_IDENTIFIER);
                // A non-zero status in the reply is only logged; no exception is thrown, so
                // afterProcess still marks the document confirmed.
                if (status == 0) {
                    this.log.info("Documento confirmado no NGProxy : Identificador - {}", new Object[] { repositoryId });
                } else {
                    String mensagem = TelnoliaEDIUtils.getStringFromElement(toConfirm, "message");
                    this.log.warn("Erro na confirmação do documento. Identificador: {} - Mensagem: {}", new Object[] { repositoryId, mensagem });
                }
            }
        }
    }
    
    private void configureConfirmService(XFireWSService confirmService) {
        WSServiceParams params = confirmService.getParams();
        params.setUrl("https://" + this.host + "/ws/ngp.extConn.v1:connWS?WSDL");
        HttpAuthenticationParams httpAuth = params.getHttpAuthParams();
        httpAuth.setUsername(this.userName);
        httpAuth.setPassword(new String(Base64.encodeBase64(this.password.getBytes())));
    }
    
    private IntegratorMessage getIMFromElement(XMLElement fileElm) {
        IntegratorMessage msg = null;
        if (fileElm != null) {
            // Without a docContentTypeGZip child, msg stays null and the method returns null.
            XMLElement zipElm = fileElm.get("docContentTypeGZip");
            if (zipElm != null) {
                this.log.debug("Criando IntegratorMessage para o arquivo " + fileElm);
                String encoded = zipElm.getString();
                msg = new IntegratorMessage();
                // The decoded bytes are still gzip data until unZip replaces them.
                msg.setMessage(NGBase64.decodeToBinary(encoded));
                try {
                    unZip(msg);
                    msg.setProperty(PROP_NGPROXY_STATUS_CODE, String.valueOf(0));
                    msg.setProperty(PROP_NGPROXY_STATUS_MESSAGE, "Mensagem Recebida");
                } catch (IOException e) {
                    msg.setProperty(PROP_NGPROXY_STATUS_CODE, String.valueOf(1));
                    msg.setProperty(PROP_NGPROXY_STATUS_MESSAGE, "Erro ao descompactar mensagem: " + e.getMessage());
                }
            }
            if (msg != null) {
                // The repository id is used both as a property, which keys the database rows and
                // the confirmation, and as the message ID.
                String repositoryId = fileElm.get("repositoryId").getString();
                msg.setProperty(PROP_NGPROXY_IDENTIFIER, repositoryId);
                msg.setMessageID(repositoryId);
                String txResource = fileElm.get("resourceId").getString();
                msg.setProperty(PROP_NGPROXY_TX_RESOURCE, txResource);
            }
        }
        return msg;
    }
    
    /**
    * Descomprime, no formato gzip, o conteudo da mensagem e o substitui pelo resultado.
    *
    * @param imsg mensagem com o conteudo comprimido.
    * @throws IOException
    */
   public void unZip(IntegratorMessage imsg) throws IOException {
       // A payload that is not gzip makes the GZIPInputStream constructor throw, leaving imsg
       // unchanged.
       InputStream input = new ByteArrayInputStream(imsg.getMessage());
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       GZIPInputStream zis = new GZIPInputStream(input); 
       try { 
           IOUtils.copy(zis, baos);
           imsg.setMessage(baos.toByteArray());
           // Runs only after a successful copy and appends "-", e.g. "abc" becomes "abc-"; an
           // absent UNIQUE_ID becomes "null-".
           imsg.setProperty("UNIQUE_ID", imsg.getProperty("UNIQUE_ID") + "-");
       } finally {
           IOUtils.closeQuietly(zis);
           IOUtils.closeQuietly(input);
           IOUtils.closeQuietly(baos);
       }   
   }
   
   public XMLDoc createConfirmRecDocsResults(IntegratorMessage imsg) {
       // The four child values are read from the properties set in getIMFromElement, so the
       // message must have passed through it.
       XMLElement root = new XMLElement("neog:confirmReceiptFromNG");
       root.addAttribute("xmlns:neog", "http://www.mercador.com/");
       XMLElement confirmParams = new XMLElement("confirmReceiptFromNGReq");
       
       XMLElement reposElm = new XMLElement("repositoryId");
       reposElm.setString(imsg.getProperty(PROP_NGPROXY_IDENTIFIER));
       confirmParams.add(reposElm);
       
       XMLElement statusElm = new XMLElement("status");
       // Carries "0" for a decompressed document, or "1" when decompression failed.
       statusElm.setString(imsg.getProperty(PROP_NGPROXY_STATUS_CODE));
       confirmParams.add(statusElm);
       
       XMLElement msgElm = new XMLElement("message");
       msgElm.setString(imsg.getProperty(PROP_NGPROXY_STATUS_MESSAGE));
       confirmParams.add(msgElm);
       
       XMLElement txElm = new XMLElement("txResource");
       txElm.setString(imsg.getProperty(PROP_NGPROXY_TX_RESOURCE));
       confirmParams.add(txElm);
       
       root.add(confirmParams);
       return new XMLDoc(root);
   }
   
   public List<XMLElement> getElements(XMLDoc resultDoc, String tagName) {
       List<XMLElement> elements = new LinkedList<XMLElement>();
       try {
           this.log.debug("Separando arquivos...");
           XMLElement root = resultDoc.getRoot();
           Enumeration<?> enums = root.getElements();
           if (enums != null) {
               while (enums.hasMoreElements()) {
                   XMLElement element = (XMLElement) enums.nextElement();
                   this.log.debug(" - " + element);
                   // By precedence this reads tagName == null || (name matches && has children). A
                   // null tagName therefore takes every child, including empty ones, while a given
                   // name also requires children.
                   if (tagName == null || tagName.equals(element.getName()) && element.hasChildren()) {
                       elements.add(element);
                   }
               }
           }
       } catch (Exception e) {
           this.log.error(e.getMessage(), e);
       }
       return elements;
   }
    
   public String getHost() {
        return this.host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    public String getUserName() {
        return this.userName;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public void setPassword(String password) {
        // The configured value is Base64 text; the decoded form is what getPassword returns.
        this.password = NGBase64.decodeToUTF8(password);
    }
    public Integer getDocType() {
        return this.docType;
    }
    
    public void setDocType(Integer docType) {
        this.docType = docType;
    }
    
    public Integer getNumberOfDocs() {
        return this.numberOfDocs;
    }
    
    public void setNumberOfDocs(Integer numberOfDocs) {
        this.numberOfDocs = numberOfDocs;
    }
    
}
