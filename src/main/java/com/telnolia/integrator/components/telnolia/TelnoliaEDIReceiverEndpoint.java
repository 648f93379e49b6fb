/*
 * Polls a SOAP EDI service for documents, keeps them in an in-memory cache with matching database
 * records, and hands each decompressed document on to the integrator. validate() first re-queues
 * elements from stored messages still in processing and then builds the two WSSender clients.
 * After that, listKeysToReceive() either fetches and records a new batch when the cache is empty,
 * or takes one cached element, decodes it, confirms receipt unless a stored nonzero status says it
 * was already handed on, and returns it. processKey() moves the document's record to status 1, and
 * afterProcess() deletes that record, clears its status-map entry and deletes the parent message
 * once the database reports it at status 2. The cache, the status map and both senders are shared
 * across these calls, so validate() must run before the first listKeysToReceive().
 */
package com.telnolia.integrator.components.telnolia;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.EdiDocument;
import com.telnolia.integrator.EdiMessage;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ws.WSSender;
import com.telnolia.integrator.core.ReceiverComponent;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.codehaus.xfire.fault.XFireFault;

/**
 * Adaptador para recebimento de documentos EDI por WebServices.
 */
public class TelnoliaEDIReceiverEndpoint extends ReceiverComponent implements TelnoliaEDIEndpointType {

	private final transient IntegratorLog log = new IntegratorLog(getClass());
	
	// configuração do EDI
	private boolean wsdlIsURL;
	/**
	 * Passed, together with wsdlIsURL, to both senders, and to checkAndRegisterUrl when a receive
	 * call fails.
	 */
	private String url;
	private String authentCnpj;
	private String userName;
	/**
	 * Holds the decoded value, because setPassword decodes its Base64 argument; it goes as plain
	 * text into both the receive tokens and the confirmation XML.
	 */
	private String password;
	private String receiverCnpj;
	private Integer docType;	
	private Integer fileNumber; 

	// configuração do SSL
	private transient String port;
	private transient String keyStore;
	private transient String ksPassword;
	private transient String certificate;

	// sender para chamadas ao receiveDocuments
	private transient WSSender wsSenderReceiveDocuments;
	
	// sender para chamadas ao confirmReceiptDocuments
	private transient WSSender wsSenderConfirmDocuments;

	// lista de arquivos resultantes da chamada ao receiveDocuments
	private transient List<XMLElement> fileCache = Collections.synchronizedList( new LinkedList<XMLElement>() );

	// contém os identificadores dos EdiDocuments em processamento
	private transient HashMap<String, Integer> hashEdiDocumentsToProcess = new HashMap<String, Integer>();

	// parâmetros do comando telnoliaEDI
	private transient String paramsTokensReceiver;

	/**
	 * Order matters: the in-progress scan refills the cache and status map first, and the senders
	 * must exist before listKeysToReceive() runs, because it calls them without a null check.
	 */
	@Override
	public void validate() {
		verifyEdiMsgInProgress();
		
		initParamsTokens();
	}
	
	/**
	 * Verifica se há EdiMessage e EdiDocument em processamento.
	 * Se houver, adiciona no HashEdiDocumentsToProcess.
	 */
	private void verifyEdiMsgInProgress() {
		List<EdiMessage> ediMessagesInProcessing = DBPersistence.getInstance().findEdiMessagesInProcessing(0);

		List<XMLElement> listCacheAux = Collections.synchronizedList( new LinkedList<XMLElement>() );

		if (ediMessagesInProcessing != null) {
			log.debug("Quantidade de mensagens EDI em processamento e que serão 'reprocessadas' = " + ediMessagesInProcessing.size());
			for (int i=0; i<ediMessagesInProcessing.size(); i++) {
				EdiMessage ediMessage = ediMessagesInProcessing.get(i);
				log.debug("Pegando mensagem com ID = " + ediMessage.getEdiMessageId());
				// The whole stored service reply is parsed again, so each element of it is
				// checked, not only the unfinished ones.
				listCacheAux = TelnoliaEDIUtils.getElements(ediMessage.getMessage());
				for (int j=0; j<listCacheAux.size(); j++) {
					XMLElement element = listCacheAux.get(j);

					// An element is put back only if the lookup still finds a document record for
					// this message id and identifier; records deleted by afterProcess are not
					// found, so finished documents are not queued again.
					EdiDocument ediDocument = DBPersistence.getInstance().findEdiDocumentsInProcessing(ediMessage.getEdiMessageId(), TelnoliaEDIUtils.getStringFromElement(element, "identifier"));
					log.debug("Procurando ediDocument com edi " + ediMessage.getEdiMessageId() + " identifier = " + TelnoliaEDIUtils.getStringFromElement(element, "identifier"));

					if (ediDocument != null){
						log.debug("Adicionando no hash " + ediDocument.getIdentifier() + " edi = " + ediDocument.getEdiMessageId());
						// The stored status (0 after receiveMessages, 1 after processKey) later
						// decides in getMessageToRecord whether receipt is confirmed again.
						hashEdiDocumentsToProcess.put(ediDocument.getIdentifier(), ediDocument.getStatus());
						fileCache.add(element);
					}
				}
			}
		}
	}
	
	/**
	 * Inicializa os parâmetros (paramsTokensReceiver) do comando telnoliaEDI que serão utilizados
	 * nas chamadas ao serviço de recebimento de arquivos do EDI.
	 * Os parâmetros são sempre os mesmos a partir da chegada dos atributos configurados no serviço 
	 * (autenticação, filtro por tipo de arquivo, URL...).
	 */	
	private void initParamsTokens() { 
		// Seven name/type/value tokens, one per positional argument of the receive operation, each
		// ending in ';'. The sixth value is always empty, and StringBuffer appends a null field as
		// the text "null".
		StringBuffer params = new StringBuffer();

		params.append("(name)nome(/name)(type)Text(/type)(value)").append(authentCnpj).append("(/value);");
		params.append("(name)nome(/name)(type)Text(/type)(value)").append(userName).append("(/value);");
		params.append("(name)nome(/name)(type)Text(/type)(value)").append(password).append("(/value);");
		params.append("(name)nome(/name)(type)Text(/type)(value)").append(receiverCnpj).append("(/value);");
		params.append("(name)nome(/name)(type)Text(/type)(value)").append(docType).append("(/value);");
		params.append("(name)nome(/name)(type)Text(/type)(value)").append("").append("(/value);");
		params.append("(name)nome(/name)(type)Text(/type)(value)").append(fileNumber).append("(/value);");
		paramsTokensReceiver = params.toString();

		// WSender usado para obtenção da lista de arquivos (metodo receiveDocuments)
		wsSenderReceiveDocuments = new WSSender();
		// Both senders get identical settings and always use SSL with a keystore file; they differ
		// only in the operation and tokens, which are set before each call.
		wsSenderReceiveDocuments.setUrl(url);	
		wsSenderReceiveDocuments.setWsdlIsURL(wsdlIsURL);					
		wsSenderReceiveDocuments.setUseSSL(true);	
		wsSenderReceiveDocuments.setSslUseFile(true);		
		wsSenderReceiveDocuments.setSslPort(port);	
		wsSenderReceiveDocuments.setSslKeystore(keyStore);	
		wsSenderReceiveDocuments.setSslKeystorePassword(ksPassword);
		wsSenderReceiveDocuments.setSslCertificate(certificate);
		
		// WSender usado para confirmação de recebimento dos arquivos (método confirmReceiptDocuments)
		wsSenderConfirmDocuments = new WSSender();
		wsSenderConfirmDocuments.setUrl(url);	
		wsSenderConfirmDocuments.setWsdlIsURL(wsdlIsURL);					
		wsSenderConfirmDocuments.setUseSSL(true);	
		wsSenderConfirmDocuments.setSslUseFile(true);		
		wsSenderConfirmDocuments.setSslPort(port);	
		wsSenderConfirmDocuments.setSslKeystore(keyStore);	
		wsSenderConfirmDocuments.setSslKeystorePassword(ksPassword);
		wsSenderConfirmDocuments.setSslCertificate(certificate);		
	}

	/**
	 * Each call yields at most one key. With an empty cache it only fetches and records a new
	 * batch and returns null, so that batch comes out on the following calls. Otherwise
	 * getMessageToRecord decides, and it may also return null.
	 */
	public List<Object> listKeysToReceive() throws Exception {
		if ( fileCache.isEmpty() ) {
			log.debug("Não há arquivos no cache; buscando lista de arquivos");
			receiveMessages();
			return null;
		} else {
			log.debug("Há arquivos no cache; buscando uma mensagem");
			return getMessageToRecord();
		}
	}

	private List<Object> getMessageToRecord() throws Exception {
		List<Object> result = null;

		if ( !fileCache.isEmpty() ) {
			// The element is removed before any check, so one that throws, fails to decode or gets
			// no confirmation reply is not retried from the cache.
			XMLElement lastFile = fileCache.remove(0);

			String identifier = TelnoliaEDIUtils.getStringFromElement(lastFile, "identifier");
			
			log.info("Enviando confirmação para o arquivo de identifier " + identifier);
			
			// A missing or empty identifier aborts with an exception after the element has already
			// left the cache.
			if ( identifier == null || identifier.equals("") ) {
				throw new Exception("Documento sem identificador.");
			}

			IntegratorMessage toRecord = null;
			// Status sent in the confirmation: 0 for a decompressed document; 1 when there is no
			// zip child, the archive has no entry, or decompression throws IOException.
			int statusConfirm = 0;

			try {
				toRecord = getIMFromElement(lastFile);
				if (toRecord != null) {
					toRecord.setProperty("PROP_EDI_IDENTIFIER", identifier);
				} else {
					statusConfirm = 1;
				}
			} catch (IOException e) {				
				log.info("Erro ao descompactar o arquivo cujo identificador é :" + identifier);
				statusConfirm = 1;
			}
			
			/* checando se existe o identificador no hash
			 * da mensagem EDI, passando o status para a mensagem
			 */
			Integer ediDocumentStatus = 0;
			
			// ediDocumentStatus starts at 0, so with an empty map a fresh document goes to
			// confirmation. With a non-empty map, an unknown identifier gives null, which also
			// leads to confirmation.
			if (hashEdiDocumentsToProcess.size() > 0) {
				ediDocumentStatus = hashEdiDocumentsToProcess.get(identifier);
				if (ediDocumentStatus != null && toRecord != null) {
					toRecord.setProperty("EDI_DOCUMENT_STATUS", ediDocumentStatus.toString());
				}				
			}

			// This is true only for a known stored status other than 0. Example: status 1, set by
			// processKey before a restart, returns the document again without confirming it again.
			// A stored 0 or an unknown identifier goes to the else branch.
			if (ediDocumentStatus != null && (ediDocumentStatus == null || ediDocumentStatus.intValue() != 0)) {
				if (toRecord != null) {
					result = new ArrayList<Object>();
					result.add(toRecord);
				}
			} else {
				XMLDoc doc = createConfirmRecDocsResults(lastFile, statusConfirm, identifier);
				if (doc != null) {
					log.debug("Documento de confirmação: " + doc);

					// The operation and its single XMLDocument token are set on every call, before
					// the confirmation is sent.
					wsSenderConfirmDocuments.setOperation("confirmReceiptDocuments");
					wsSenderConfirmDocuments.setParamsTokens("(name)docs(/name)(type)XMLDocument(/type)(value)#(/value);");

					IntegratorMessage msg = new IntegratorMessage();
					// getBytes() encodes with the platform default charset.
					msg.setMessage( doc.toString().getBytes() );

					log.debug("Enviando confirmação ao EDI...");

					IntegratorMessage confirmReceiptDocs = wsSenderConfirmDocuments.sendMessage(msg);

					// If no element is read from the reply, nothing is logged and the method
					// returns null, even for a document that decoded correctly.
					XMLElement toConfirm = TelnoliaEDIUtils.getElement(confirmReceiptDocs.getMessage());
					if (toConfirm != null) {
						int status = TelnoliaEDIUtils.getIntFromElement(toConfirm, "status");
						
						String observation = TelnoliaEDIUtils.getStringFromElement(toConfirm, "observation");
						
						String logInfo = createLog(status, observation,identifier);
						
						log.info(logInfo);

						// A decompressed, confirmed document (status 0) is always handed on. Otherwise it is
						// handed on only if its stored status is 0, which includes the default
						// when the hash is empty. With an unknown identifier and a nonzero reply,
						// it yields null.
						if (toRecord != null && status == 0){
							result = new ArrayList<Object>();
							result.add(toRecord);
						}else if (toRecord != null && ediDocumentStatus != null && ediDocumentStatus.intValue() == 0){
							result = new ArrayList<Object>();
							result.add(toRecord);
						}										
					}
				}
			}
		}
		return result;
	}

	/**
	 * The 78 passed to StringBuffer is only its initial capacity; longer observation or identifier
	 * text makes the buffer grow.
	 */
	private String createLog(int status, String observation, String identificador){
		
		StringBuffer build = new StringBuffer(78);
		
		build.append("Recebimento documento TelnoliaEDI : Observation - " + observation + " ");
		build.append("Identificador - " + identificador + " " );
		build.append("Status - " + status + " .");

		return build.toString();
	}
	
	/**
	 * Calls the receive operation with no message body, replaces the cache with the returned
	 * elements, and stores one message plus one status-0 document record per element.
	 */
	private void receiveMessages() throws Exception {
		wsSenderReceiveDocuments.setParamsTokens(paramsTokensReceiver);
		wsSenderReceiveDocuments.setOperation("receiveDocuments1");
		
		try {
			log.debug("Obtendo lista de arquivos do EDI ..." + wsSenderReceiveDocuments.getOperation());
			IntegratorMessage receiverDocsResult = wsSenderReceiveDocuments.sendMessage(null);
						
			if (receiverDocsResult != null) {
				// The cache now refers to the list that getElements returned, not the list created
				// at field initialisation.
				fileCache = TelnoliaEDIUtils.getElements(receiverDocsResult.getMessage());
				log.debug("Arquivos encontrados: " + fileCache.toString());

				// This stays 0 for an empty batch; then no message row is created and the loop
				// below does not run.
				long ediMessageId = 0;

				if (fileCache.size() > 0){
					EdiMessage ediMessage = new EdiMessage();
					ediMessage.setMessage(receiverDocsResult.getMessage());
					ediMessage.setStatus(0);
					ediMessage.setDocType(0);		

					// The returned id links each document record to this stored reply, which
					// verifyEdiMsgInProgress parses again on the next validate().
					ediMessageId = DBPersistence.getInstance().createEdiMessage(ediMessage);
				}

				for (int i = 0; i < fileCache.size(); i++) {
					XMLElement element = fileCache.get(i);

					EdiDocument ediDocument = new EdiDocument();
					ediDocument.setEdiMessageId(ediMessageId);
					ediDocument.setIdentifier(TelnoliaEDIUtils.getStringFromElement(element, "identifier"));
					ediDocument.setStatus(0);

					DBPersistence.getInstance().createEdiDocument(ediDocument);
				}
			}
		} catch (XFireFault f) {
			// A SOAP fault is only logged. The cache keeps its previous, empty content, so the
			// next poll calls the service again.
			log.info("Recebimento documento TelnoliaEDI : " + f.getMessage());
		} catch (Exception e) {			
			// Any other failure registers the URL through checkAndRegisterUrl and is rethrown to
			// the caller.
			TelnoliaEDIUtils.checkAndRegisterUrl(e, url);			
			throw e;
		}
	}

	/**
	 * The key is the IntegratorMessage returned by listKeysToReceive. Its identifier property
	 * finds the status-0 record, which is moved to 1 so that a scan after a restart returns the
	 * document without confirming it again. If no record is found, nothing changes.
	 */
	public IntegratorMessage processKey(Object key) throws Exception {
		IntegratorMessage ediDocumentMsg = (IntegratorMessage) key;
		
		String identifier = ediDocumentMsg.getProperty("PROP_EDI_IDENTIFIER");
		
		EdiDocument ediDocument = DBPersistence.getInstance().findEdiDocumentByStatusAndIdentifier(0, identifier);
		if (ediDocument != null) {
			ediDocument.setStatus(1);
			DBPersistence.getInstance().updateEdiDocument(ediDocument);
		}
		
		return ediDocumentMsg;
	}

	@Override
	protected void afterProcess(Object key) throws Exception {
		IntegratorMessage ediDocumentMsg = (IntegratorMessage) key;
		String identifier = ediDocumentMsg.getProperty("PROP_EDI_IDENTIFIER");

		// Precondition: processKey must already have moved this identifier's record to status 1,
		// because the lines below use the result without a null check.
		EdiDocument ediDocument = DBPersistence.getInstance().findEdiDocumentByStatusAndIdentifier(1, identifier);

		DBPersistence.getInstance().deleteEdiDocument(ediDocument);
		
		hashEdiDocumentsToProcess.remove(ediDocument.getIdentifier());
		
		log.debug("Apagando EdiDocument " + ediDocument.getIdentifier() + " da EdiMessage " + ediDocument.getEdiMessageId());

		// Passed with the target status 2 and the message id to updateEdiMessage. The message is
		// then read back, and it is deleted only if its status is now 2.
		Integer [] statuses = new Integer[2];
		statuses[0] = 0;
		statuses[1] = 1;

		DBPersistence.getInstance().updateEdiMessage(2, ediDocument.getEdiMessageId(), statuses );

		EdiMessage ediMessage = DBPersistence.getInstance().findEdiMessageById(ediDocument.getEdiMessageId());
		
		if (ediMessage != null) {
			if (ediMessage.getStatus() == 2) {
				log.debug("Apagando EdiMessage " + ediDocument.getEdiMessageId());
				DBPersistence.getInstance().deleteEdiMessage(ediMessage);
			}
		}
	}

	/**
	 * Cria IntegratorMessage a partir de um elemento (arquivo) XML resultante de uma chamada ao webservice de recebimento de 
	 * arquivos do EDI.  Extrai o conteúdo do Base64 e descompacta.
	 */	
	private IntegratorMessage getIMFromElement(XMLElement lastFile) throws IOException {
		// Returns null when the element or its zip child is absent. An IOException from decoding
		// propagates, and getMessageToRecord turns both cases into confirmation status 1.
		if ( lastFile != null ) {
			XMLElement zip = lastFile.get("zip");
			if ( zip != null ) {
				log.debug("Criando IntegratorMessage para o arquivo " + lastFile);

				String encoded = zip.getString();
				IntegratorMessage msg = new IntegratorMessage();
				// The zip child's text is Base64. The decoded bytes are treated as a zip archive
				// and passed to unZip, which may also return null.
				msg.setMessage(NGBase64.decodeToBinary(encoded));
				msg = unZip(msg);				
				return msg;
			}
		}
		return null;
	}	
	
	
	/*
	 * Descompacta o arquivo zip que vem atribuidos ao 
	 * elemento atributo <zip>.
	 */
	public IntegratorMessage unZip(IntegratorMessage imsg) throws IOException {
		// Only the first archive entry is read; any further entries are ignored.
		InputStream is = new ByteArrayInputStream(imsg.getMessage());
		ZipInputStream zis = new ZipInputStream(is);
		try {
			ZipEntry zipEntry = zis.getNextEntry();
			if (zipEntry != null) {
				IntegratorMessage newImsg = new IntegratorMessage();

				// ZipInputStream signals end of stream at the end of the current entry, so this
				// reads exactly the first entry's bytes.
				newImsg.setMessage( IOUtils.toByteArray(zis));
				newImsg.setProperties( imsg.getProperties() );

				String name = zipEntry.getName();
				log.debug("ZIPEntry: " + name, imsg);
				// pegando apenas a parte final do path como nome do arquivo
				if (name.indexOf('/') > -1) {
					// Keeps the part after the last slash, e.g. "dir/sub/a.txt" becomes "a.txt".
					name = name.substring(name.lastIndexOf('/') + 1);
				}
				newImsg.setProperty("RECEIVED_FILENAME", name);
				// Derives the new message's UNIQUE_ID by appending "-" to the incoming one.
				newImsg.setProperty("UNIQUE_ID", imsg.getProperty("UNIQUE_ID")+"-");

				zis.close();
				return newImsg;
			}
		} finally {
			zis.close();
			is.close();
		}
		// Reached when the stream yields no entry, for example when the decoded bytes do not form
		// a zip archive.
		log.debug("Mensagem não é ZIP.");
		return null;
	}

	/*
	 * Monta o XML:
	 * 
	 * <m:confirmReceiptDocuments xmlns:m="http://www.mercador.com/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
     *		<string xsi:type="xsd:string">12345678000190</string>
     *		<string0 xsi:type="xsd:string">usuario</string0>
     *		<string1 xsi:type="xsd:string">senha</string1>
     *		<string2 xsi:type="xsd:string">12345678000190</string2>
     *		<confirmRecDocsResults xmlns:soapenc="http://schemas.xmlsoap.org/soap/encoding/" xmlns:n1="java:com.mercador.data.result" soapenc:arrayType="n1:ConfirmRecDocsResult[1]">
     *			<ConfirmRecDocsResult xsi:type="n1:ConfirmRecDocsResult">
     *				<identifier xsi:type="xsd:string">Identificador</identifier>
     *				<observation xsi:type="xsd:string">Documento recebido com sucesso</observation>
     *				<status xsi:type="xsd:int">0</status>
     *			</ConfirmRecDocsResult>
     *		</confirmRecDocsResults>
     *	</m:confirmReceiptDocuments>
	 */	
	public XMLDoc createConfirmRecDocsResults(XMLElement result, int status, String identifier){
		// Builds the confirmation body for one document: the four credential values in fixed
		// element order, then a one-item result array holding the identifier, an observation that
		// depends on the status, and the status itself.
		XMLElement root = new XMLElement( "m:confirmReceiptDocuments" );
		root.addAttribute( "xmlns:m", "http://www.mercador.com/" );
		root.addAttribute( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
		root.addAttribute( "xmlns:xsd", "http://www.w3.org/2001/XMLSchema" );
		
		XMLElement string = new XMLElement("string");
		string.addAttribute("xsi:type", "xsd:string");
		string.setString(authentCnpj);
		root.add(string);
		
		XMLElement string0 = new XMLElement("string0");
		string0.addAttribute("xsi:type", "xsd:string");
		string0.setString(userName);
		root.add(string0);

		XMLElement string1 = new XMLElement("string1");
		string1.addAttribute("xsi:type", "xsd:string");
		string1.setString(password);
		root.add(string1);

		XMLElement string2 = new XMLElement("string2");
		string2.addAttribute("xsi:type", "xsd:string");
		string2.setString(receiverCnpj);
		root.add(string2);

		XMLElement confirmDocs = new XMLElement("confirmRecDocsResults");
		confirmDocs.addAttribute("xmlns:soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
		confirmDocs.addAttribute("xmlns:n1", "java:com.mercador.data.result");
		// The declared array length of 1 matches the single ConfirmRecDocsResult added below.
		confirmDocs.addAttribute("soapenc:arrayType", "n1:ConfirmRecDocsResult[1]");
		
		XMLElement confirm = new XMLElement("ConfirmRecDocsResult");
		confirm.addAttribute("xsi:type", "n1:ConfirmRecDocsResult");
		
		XMLElement identifierElement = new XMLElement("identifier");
		identifierElement.addAttribute("xsi:type", "xsd:string");
		identifierElement.setString(identifier);
		
		XMLElement observationElement = new XMLElement("observation");
		observationElement.addAttribute("xsi:type", "xsd:string");
		
		// Any nonzero status gets the error text; getMessageToRecord passes only 0 or 1.
		String observationValue = status == 0 ? "Documento recebido com sucesso" : "Documento recebido com erro";
			  
		observationElement.setString(observationValue);
		
		XMLElement statusElement = new XMLElement("status");
		statusElement.addAttribute("xsi:type", "xsd:int");
		statusElement.setInteger(status);
		
		confirm.addElement(identifierElement);
		confirm.addElement(observationElement);
		confirm.addElement(statusElement);
		
		confirmDocs.addElement(confirm);		
		
		root.add(confirmDocs);

		return new XMLDoc(root);
	}	
	
	/*
	 * Getters e Setters
	 */	

	public boolean isWsdlIsURL() {
		return wsdlIsURL;
	}

	public void setWsdlIsURL(boolean b) {
		this.wsdlIsURL = b;
	}
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getAuthentCnpj() {
		return authentCnpj;
	}

	public void setAuthentCnpj(String authentCnpj) {
		this.authentCnpj = authentCnpj;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {		
		// o password chega codificado em Base64
		this.password = NGBase64.decodeToUTF8(password);
	}

	public Integer getDocType() {
		return docType;
	}

	/**
	 * Used as the fifth receive token and read only when validate() builds the tokens, so a change
	 * takes effect the next time it runs.
	 */
	public void setDocType(Integer docType) {
		this.docType = docType;
	}

	public String getReceiverCnpj() {
		return receiverCnpj;
	}

	public void setReceiverCnpj(String receiverCnpj) {
		this.receiverCnpj = receiverCnpj;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setKsPassword(String ksPassword) {
		this.ksPassword = ksPassword;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public Integer getFileNumber() {
		return fileNumber;
	}

	/**
	 * Used as the seventh receive token; like docType, it is read only by initParamsTokens during
	 * validate().
	 */
	public void setFileNumber(Integer fileNumber) {
		this.fileNumber = fileNumber;
	}
}
