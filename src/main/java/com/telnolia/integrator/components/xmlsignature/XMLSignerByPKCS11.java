/*
 * Signs an XML message with a private key and certificate fetched by alias through JKSExtract from
 * a keystore of type PKCS11. Both are resolved once in the constructor and handed to the inherited
 * init. Each sign call runs a Command on a fresh thread that parses the message, marks the
 * referenced ID attribute, signs under the document root and serializes the result. The caller
 * waits under a configurable timeout for up to two attempts, then returns the bytes or throws the
 * last recorded error or a TimeoutException.
 */
package com.telnolia.integrator.components.xmlsignature;

import com.telnolia.commons.xml.dom.DOMUtils;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.xmlsignature.cert.JKSExtract;
import com.telnolia.integrator.components.xmlsignature.exception.SoftwareSignatureException;
import com.telnolia.integrator.components.xmlsignature.util.SignatureUtil;
import com.telnolia.integrator.util.IntegratorLog;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.concurrent.TimeoutException;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.xpath.XPathConstants;

import org.apache.log4j.Logger;
import org.perf4j.LoggingStopWatch;
import org.perf4j.StopWatch;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;

public class XMLSignerByPKCS11 extends AbstractXMLSigner{
    
    private static IntegratorLog log = new IntegratorLog(XMLSignerByPKCS11.class);
    private static final Logger PERF_LOGGER = Logger.getLogger("com.telnolia.PERFORMANCE");
    
    /**
     * The endpoint's signature type 4 calls this with its pwd as ksPass, keyID as pvtAlias,
     * aliasPwd as pvtPass and certID as certAlias.
     */
    public XMLSignerByPKCS11(String ksPass, String pvtAlias, String pvtPass, String certAlias, String referenceURI) throws SoftwareSignatureException{
        // Unlike XMLSignerByJCE, no KeyStore object comes from the caller; JKSExtract gets the
        // type name and ksPass.
        JKSExtract jksExtract = new JKSExtract("PKCS11", ksPass);
        PrivateKey privateKey = jksExtract.getPrivateKey(pvtAlias, pvtPass);
        
        if(log.isDebugEnabled()){
            log.debug("Private alias "+pvtAlias);
        }
        
        Certificate certificate = jksExtract.getCertificate(certAlias);
        // sign later rejects the call if getPrivateKey or getCertificate returns null.
        init(privateKey, certificate, referenceURI);        
		initXMLSignatureFactory();
    }             
    
    @Override
    public byte[] sign(IntegratorMessage imsg) throws Exception {
        return sign(imsg, null);
    }
    
    @Override
    public byte[] sign(IntegratorMessage imsg, String refURI) throws Exception {
        if(getPrivateKey()==null){
            throw new SoftwareSignatureException("Private key must be informed.");
        }
        
        if(getCertificate()==null){
            throw new SoftwareSignatureException("Certificate must be informed.");
        }
        
        String ref = refURI;
        if (ref == null) {
        	ref = getReferenceURI();
        }
        
        log.info("Signing message...", imsg);
        // Runs the signature in a separate thread, retrying once if it times out or fails
        Command c = new Command(imsg, ref);
        byte[] result = null;
        int count = 1;
        
        // With count starting at 1, at most two threads are started, both running the same
        // Command.
        while(count<3 && result==null){
            Thread t = new Thread(c);
            t.setContextClassLoader(Thread.currentThread().getContextClassLoader());
            t.start();
         
            try{
                // The signature.timeout system property sets the wait in milliseconds, 15000 by
                // default; an interrupt is only logged and still uses up that attempt.
                t.join(Integer.parseInt(System.getProperty("signature.timeout", "15000")));
            }catch(InterruptedException e1){
                log.error("Signature Error", e1);
            }
            
            count++;
            result = c.getResult(); 
            if(result==null && c.getError()!=null){
              log.error("Signature Error", c.getError());
            }
        }
        
        // The recorded exception is rethrown unwrapped; without one, the attempts ran out of time
        // and a TimeoutException is thrown.
        if(result==null) {
            if(c.getError()!=null){
                log.error(c.getError().getMessage(), c.getError());
                throw c.getError();
            }else{
                throw new TimeoutException("Timeout.");
            }
        }
        
        return result;
    }
    
    private class Command implements Runnable{
        private final transient IntegratorMessage imsg;
        private final transient String ref;
        private transient byte[] result;
        private transient Exception error;
        
        public Command(IntegratorMessage imsg, String ref){
            this.imsg = imsg;
            this.ref = ref;
        }
        
        @Override
        public void run() {
            try{
                StopWatch stopWatch = new LoggingStopWatch("Assinatura de nota por PKCS11");
                log.debug("Iniciando assinatura por PKCS11...",imsg);
                
                Document doc = SignatureUtil.byteArrayToDocument(imsg.getMessage());
                
                // The configured reference URI is evaluated as an XPath and the matching attribute
                // registered as an ID so the signature reference can find its element; a
                // non-attribute match fails the cast and is stored as the error.
                Attr attr = (Attr) DOMUtils.evalXPathAs(getReferenceURI(), doc, XPathConstants.NODE, createNSContext(doc));
                if(attr!=null){
                    attr.getOwnerElement().setIdAttributeNode(attr, true);
                }
                
                // The Signature element is inserted as the last child of the document's root
                // element.
                DOMSignContext signContext = new DOMSignContext(getPrivateKey(), doc.getDocumentElement());                
                XMLSignature signature = fac.newXMLSignature(newSignedInfo(doc, ref, imsg), newKeyInfo(getCertificate()));
                signature.sign(signContext);
                result = SignatureUtil.documentToByteArray(doc);                
                PERF_LOGGER.info(stopWatch.stop());
                log.debug("Fim da assinatura por PKCS11.", imsg);
                
            }catch(Exception e){
                // Failures are logged only at debug level here; sign logs them as errors when it
                // reads them.
                log.debug("Erro na assinatura por PKCS11: "+e.getMessage(), e, imsg);
                error = e;
            }
        }
        
        /**
         * Remains null until serialization succeeds, so sign treats null as still running or
         * failed.
         */
        public byte[] getResult() {
            return result;
        }
        
        public Exception getError() {
            return error;
        }
    }    
 
	@Override
	public byte[] signNS(IntegratorMessage imsg, String id, String tagFilter, String namespaceFilter) throws Exception {
		byte[] message = null;
		return message;
	}
}
