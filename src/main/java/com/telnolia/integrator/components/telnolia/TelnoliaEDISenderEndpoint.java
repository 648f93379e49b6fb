/*
 * Sends each integrator message to a web service over SSL as a zipped binary payload, together
 * with a parameter string built from the configured credentials. validate() must run first: it
 * writes the parameter tokens, the SSL settings, the operation and the return type into the
 * inherited web-service sender before the superclass checks them. processMessage() can rebuild the
 * tokens from values found in the message, then zips the message body in place and delegates the
 * call to the superclass. It logs the status, observation and file name read from the response,
 * and on failure asks TelnoliaEDIUtils to register the server certificate.
 */
package com.telnolia.integrator.components.telnolia;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.components.ws.WSSenderEndpoint;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jbi.management.DeploymentException;

import org.codehaus.xfire.fault.XFireFault;

public class TelnoliaEDISenderEndpoint
		extends WSSenderEndpoint implements TelnoliaEDIEndpointType {

	private final transient IntegratorLog log = new IntegratorLog(getClass());
	
	/**
	 * authentCnpj and senderCnpj fill the first and fourth tokens. When the matching use...Std
	 * flag is set, they are instead the name passed to IntegratorUtil.getIdentifierFromStd to find
	 * the value in each message.
	 */
	private String authentCnpj;
	private String userName;
	private String password;
	private String senderCnpj;
	
	/**
	 * Kept as text and parsed only in initParamsTokens, so a null or non-numeric port makes
	 * validate() throw NumberFormatException.
	 */
	private transient String port;
	private transient String keyStore; 
	private transient String ksPassword;
	private transient String certificate;
	/**
	 * docTypeStd is only read when useTypeDocStd is set; otherwise docType fills the fifth token.
	 */
	private String docTypeStd;
	private Integer docType;
	private transient boolean useCnpjAuthentStd;
	private transient boolean useCnpjSenderStd;
	private transient boolean useTypeDocStd;
	
	
	/** {@inheritDoc} */
	@Override
	public void validate() throws DeploymentException {
		// The tokens, SSL options and operation are pushed into the superclass before
		// super.validate(), so that its checks see them.
		initParamsTokens();
		super.validate();
	}
	
	private void initParamsTokens(){    
		// Null arguments make setParamsTokens fall back to the configured fields, giving the
		// default token string.
		setParamsTokens(null, null, null);
		
		super.setUseSSL(true);
		super.setSslUseFile(true);
		super.setSslPort(Integer.parseInt(this.port));
		super.setSslKeystore(this.keyStore);
		super.setSslKeystorePassword(this.ksPassword);
		super.setSslCertificate(this.certificate);
		
		super.setOperation("sendDocuments");
	    super.setReturnType(0);
	}
	
	/**
	 * Builds six tokens, each of the form prefix + value + END_PARAM, for example
	 * "(name)nome(/name)(type)Text(/type)(value)" + userName + "(/value);". The user name and
	 * password always come from the fields, while the other three values come from the arguments
	 * when they are non-null.
	 */
	private void setParamsTokens(String cnpjAuthent, String cnpjSender, String typeDoc){
		StringBuffer sBuf = new StringBuffer();
	    sBuf.append(TelnoliaEDIUtils.PARAM_STRING);	   
		sBuf.append((cnpjAuthent == null) ? this.authentCnpj : cnpjAuthent);
		sBuf.append(TelnoliaEDIUtils.END_PARAM);
		
		sBuf.append(TelnoliaEDIUtils.PARAM_STRING);		
		sBuf.append(userName);
		sBuf.append(TelnoliaEDIUtils.END_PARAM);
		
		sBuf.append(TelnoliaEDIUtils.PARAM_STRING);  
		sBuf.append(password);
		sBuf.append(TelnoliaEDIUtils.END_PARAM);
		
		sBuf.append(TelnoliaEDIUtils.PARAM_STRING);
		sBuf.append((cnpjSender == null) ? this.senderCnpj : cnpjSender);
		sBuf.append(TelnoliaEDIUtils.END_PARAM);
		
		sBuf.append(TelnoliaEDIUtils.PARAM_STRING);
		// The casts to Object are needed because the branches mix Integer and String.
		sBuf.append((typeDoc == null) ? (Object) this.docType : (Object) typeDoc);
		sBuf.append(TelnoliaEDIUtils.END_PARAM);		
		
		// The last token carries no inline value and declares the message itself as a binary
		// parameter.
		sBuf.append(TelnoliaEDIUtils.PARAM_MESSAGE_AS_BINARY);
		sBuf.append(TelnoliaEDIUtils.END_PARAM);
		
		// Replaces the whole token string held by the superclass, so each call overrides the
		// previous one.
		super.setParamsTokens(sBuf.toString());
	}

	 /** {@inheritDoc} Synchronized: the parameters are the endpoint's, so each message is sent with its own. */
	@Override
	public synchronized IntegratorMessage processMessage(IntegratorMessage msg) throws IntegratorException, IOException
	{
		// With every flag off, the tokens written by validate() are reused unchanged.
		if(this.useCnpjAuthentStd || this.useCnpjSenderStd || this.useTypeDocStd){
			validateAndSetParams(msg);
		}
		
		// Zipping first means the superclass sends the compressed bytes. It also rewrites msg's
		// body and its RECEIVED_FILENAME property, and the caller sees both changes.
		zipMessage(msg);
		IntegratorMessage response = null;
		try{
			response = super.processMessage(msg);
			
			// Uses the first child of the response's root element. If there is none, the status is
			// -1 and the texts are null, but the line is still logged.
			XMLElement element = TelnoliaEDIUtils.getElement(response.getMessage());			
			int status = getStatusResult(element); 
			String observation = getObservationResult(element);
			String fileName = getFileNameResult(element);
			String logInfo = createLog(status, observation, fileName);
			this.log.info(logInfo);
			
		} catch (XFireFault f){
			this.log.info("Envio documento TelnoliaEDI : " +f.getMessage());
			throw new IntegratorException(f);
		}catch(Exception e) {
			// Registers the server certificate only when the cause chain holds an SSL error. The
			// current message still fails with the wrapped exception.
			TelnoliaEDIUtils.checkAndRegisterUrl(e, getUrl());
			throw new IntegratorException(e);
		}
    	return response;
    }

	/**
	 * Each flag is checked on its own. A missing value throws before any tokens are changed, and
	 * unflagged values stay null so that the configured fields are used.
	 */
	private void validateAndSetParams(IntegratorMessage msg) throws IntegratorException {
		String cnpjAuthent = null;
		String cnpjSender= null;
		String typeDoc = null;
		
		if(this.useCnpjAuthentStd){
			cnpjAuthent = IntegratorUtil.getIdentifierFromStd(this.authentCnpj, msg);
			if(cnpjAuthent == null){
				throw new IntegratorException("The value from Authentication CNPJ in Message using " + this.authentCnpj + ".std was not found.");
			}
		}
		
		if(this.useCnpjSenderStd){
			cnpjSender = IntegratorUtil.getIdentifierFromStd(this.senderCnpj, msg);
			if(cnpjSender == null){
				throw new IntegratorException("The value from Sender CNPJ in Message using " + this.senderCnpj + ".std was not found.");
			}
		}
		
		if(this.useTypeDocStd){
			typeDoc = IntegratorUtil.getIdentifierFromStd(this.docTypeStd, msg);
			if(typeDoc == null){
				throw new IntegratorException("The value from Document Type in Message using " + this.docTypeStd + ".std was not found.");
			}
		}
		
		setParamsTokens(cnpjAuthent, cnpjSender, typeDoc);
	}

	private String createLog(int status, String observation, String fileName) {
		StringBuffer build = new StringBuffer(69);
		build.append("Envio documento TelnoliaEDI : Observation - " + observation+" File name - "+fileName+". Status - "+status+" .");
		return build.toString();
	}

	private int getStatusResult(XMLElement element) {
		// Returns -1 when the response has no status child.
		return TelnoliaEDIUtils.getIntFromElement(element, "status");
	}
	
	private String getObservationResult(XMLElement element){
		return TelnoliaEDIUtils.getStringFromElement(element, "observation");
	}
	
	private String getFileNameResult(XMLElement element){
		return TelnoliaEDIUtils.getStringFromElement(element, "filename");
	}
	
	/**
	 * Names the zip entry after RECEIVED_FILENAME, or after a generated date-and-counter name when
	 * the property is absent or empty. For example, "nota.xml" becomes an entry "nota.xml" and the
	 * property becomes "nota.xml.zip".
	 */
	private void zipMessage(IntegratorMessage msg) throws IOException{
		String internalZipName = msg.getProperty("RECEIVED_FILENAME".toString());
		if(internalZipName == null || internalZipName.equals("")) 
			internalZipName = IntegratorUtil.evalFileName("date(ddMMyyhhmmss)counter(format:000)", "TelnoliaEDISender", msg);

		byte[] content = msg.getMessage();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ZipOutputStream zos = new ZipOutputStream(baos);
	    		
	    try{
			// 9 is the highest compression level.
			zos.setLevel(9);
			ZipEntry zipEntry = new ZipEntry(internalZipName);
			zos.putNextEntry(zipEntry);
			zos.write(content);
			zos.flush();
			zos.closeEntry();
			
			// finish() writes the zip's central directory, so toByteArray() returns a complete
			// archive. The finally block closes the streams even if a write fails.
			zos.finish();
		}finally{
			zos.close();			
			baos.close();
		}
		
		msg.setProperty("RECEIVED_FILENAME", internalZipName + ".zip");
		msg.setMessage(baos.toByteArray());
	}
	
	public String getAuthentCnpj(){
		return this.authentCnpj;
	}
	
	public void setAuthentCnpj(String authentCnpj){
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
		// The configured value is expected in Base64 and is stored decoded, so getPassword()
		// returns the decoded text and not what was set.
		this.password = NGBase64.decodeToUTF8(password);
	}
	
	public Integer getDocType(){
		return this.docType;
	}
	
	public void setDocType(Integer docType){
		this.docType = docType;
	}
	
	public String getSenderCnpj() {
		return this.senderCnpj;
	}
	
	public void setSenderCnpj(String senderCnpj) {
		this.senderCnpj = senderCnpj;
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
	
	public boolean isCnpjAuthentStd() {
		return this.useCnpjAuthentStd;
	}
	
	public void setCnpjAuthentStd(boolean isCnpjAuthentStd) {
		this.useCnpjAuthentStd = isCnpjAuthentStd;
	}
	
	public boolean isTypeDocStd() {
		return this.useTypeDocStd;
	}

	public void setTypeDocStd(boolean isTypeDocStd) {
		this.useTypeDocStd = isTypeDocStd;
	}
	
	public boolean isCnpjSenderStd(){
		return this.useCnpjSenderStd;
	}
	
	public void setCnpjSenderStd(boolean isCnpjSenderStd) {
		this.useCnpjSenderStd = isCnpjSenderStd;
	}
	
	public String getDocTypeStd(){
		return this.docTypeStd;
	}
	
	public void setDocTypeStd(String docTypeStd){
		this.docTypeStd = docTypeStd;
	}
	
	@Override
	public void setWsdlIsURL(boolean wsdlIsURL) {
		super.setWsdlIsURL(wsdlIsURL);
	}
	
	@Override
	public void setUrl(String url) {
		super.setUrl(url);
	}
	
}
