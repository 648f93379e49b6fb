/*
 * Signs XML messages inside a network HSM through a native library binding, and can also test
 * connectivity and export a stored certificate as PEM text. Each public operation opens a session,
 * retrying on two specific return codes, and resolves a key alias to a handle. signMessage then
 * creates a hash handle, builds a filter string and passes the raw XML to the device, which
 * returns the signed bytes. Handles are 8-byte arrays filled in by the native calls. Every handle
 * obtained is released in a finally block in reverse order of acquisition, and release failures
 * are logged rather than rethrown. One instance is shared; its constructor initializes the library
 * and finalize tears it down.
 */
package com.telnolia.integrator.components.xmlsignature;

import br.com.trueaccess.TacNDJavaLib;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.xmlsignature.exception.HSMSignatureException;
import com.telnolia.integrator.components.xmlsignature.util.SignatureUtil;
import com.telnolia.integrator.util.IntegratorLog;
import com.sun.org.apache.xml.internal.utils.PrefixResolver;
import com.sun.org.apache.xml.internal.utils.PrefixResolverDefault;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;


/**
 * Assinador com certificado digital armazenado em um HSM do 
 * TrueAccess.
 */
public final class TrueAccessHSM {

	private static IntegratorLog log = new IntegratorLog(TrueAccessHSM.class);
	
	/**
	 * Created on the first call to getInstance, so the native initialization runs on first use
	 * rather than at class load.
	 */
	private static TrueAccessHSM instance;
	
    /**
     * Binding da biblioteca C do True Access HSM com o Java.
     */
    private transient TacNDJavaLib ndFence = new TacNDJavaLib();
    
    /**
     * Metodo singleton para criacao do signer.
     * @return A unica instancia singleton do objeto.
     * @throws HSMSignatureException 
     */
    public static TrueAccessHSM getInstance() throws HSMSignatureException{
    	// If construction throws, instance stays null and the next call tries initialization
    	// again.
    	if(instance==null){
    		instance = new TrueAccessHSM();
    	}
    	return instance;
    }
    /**
     * Construtor.
     * Invoca a inicializacao do True Access HSM.
     * @throws HSMSignatureException 
     */
    private TrueAccessHSM() throws HSMSignatureException {

        int nRet = 0;
        // Any non-zero return aborts construction. The code is logged and then thrown inside a new
        // HSMSignatureException.
        nRet = TacNDJavaLib.J_DInitialize(0);
        if (nRet != 0) {
        	if (log.isDebugEnabled()) {
        		log.debug("J_DInitialize : " + nRet);
        	}
        	log.error("HSMSignatureException", new HSMSignatureException(nRet));
            throw new HSMSignatureException(nRet);
        }
    }    
    
    /**
     * The steps must run in this order because the key and hash handles need the session handle,
     * and the filter is computed from the message before signing. The unsigned XML comes from
     * imsg.getMessage(), and the returned bytes are the device's signed document.
     */
    public byte[] signMessage(
		IntegratorMessage imsg,
		String ip, 
		int port, 
		String userID, 
		String userPwd,
		String privateKeyID,
		String certificateID,
		String namespaces,
		String partialEnvelopedFilter,
		String filterId) throws Exception{
        byte[] jhSession = null;
        byte[] jhPrivateKey = null;
        byte[] jhHash = null;
        try {
            jhSession = openSession(imsg, port, userID, userPwd, ip);
            jhPrivateKey = getUserKey(jhSession, imsg, privateKeyID);
            jhHash = createHash(jhSession, imsg);
            byte[] unsignedXML = imsg.getMessage();
            String filter = createFilter(unsignedXML, imsg, namespaces, partialEnvelopedFilter, filterId);
            byte[] signedXML = sign(unsignedXML, filter, jhPrivateKey, jhHash, certificateID, imsg);
            return signedXML;
        } finally {
            // Releases the hash, then the key, then the session, so both handles are freed before
            // the session they came from is closed. Each release has its own try, so one failure
            // does not skip the rest.
            try {
                if (jhHash != null) {
                    this.ndFence.J_DDestroyHash(jhHash);
                }
            } catch (Exception e) {
               log.error("Falha ao destruir o hash", e);
            }
            try {
                if (jhPrivateKey != null) {
                    this.ndFence.J_DDestroyKey(jhPrivateKey, 0);
                }
            } catch (Exception e) {
            	log.error("Falha ao destruir a chave", e);
            }
            try {
                if (jhSession != null) {
                    this.ndFence.J_DCloseSession(jhSession, 0);
                }
            } catch (Exception e) {
            	log.error("Falha ao fechar a sess\u00ef\u00bf\u00bdo", e);
            }
        }
    }
    
    /**
     * Succeeds when a session opens and the key alias resolves, and throws HSMSignatureException
     * otherwise. Null imsg only affects logging.
     */
    public void testConnection(	    	
	    	String ip, 
	        int port, 
	        String userID, 
	        String userPwd,
	        String privateKeyID) throws HSMSignatureException {
        byte[] jhSession = null;
        try {
            jhSession = openSession(null, port, userID, userPwd, ip);
            getUserKey(jhSession, null, privateKeyID);
        } finally {
            if (jhSession != null) {
                this.ndFence.J_DCloseSession(jhSession, 0);
            }
        }
    }
    
    /**
     * Abre uma sessao com a senha do usuario no HSM
     * @param imsg mensagem em processamento, usada no log
     * @param nPortId porta
     * @param szUserId ID do usuario
     * @param szPassword senha
     * @param szIPAddress endereco IP
     * @return jhSession - byte[] contendo o handler da sessao
     * @throws HSMSignatureException 
     */
    private byte[] openSession(
    	IntegratorMessage imsg,
    	final int nPortId, 
        final String szUserId, 
        final String szPassword,
        final String szIPAddress) throws HSMSignatureException {

        // The native call writes the session handle into this 8-byte buffer.
        byte[] jhSession = new byte[8];
        int maxWarmup = 3;  // numero maximo de tentativas
        int nRet = -1;      // retorna erro com valor -1
        // Makes up to three attempts and stops at the first result other than -13 or -14. For
        // example, -13, -13, 0 succeeds on the third attempt, while -14 three times leaves nRet at
        // -14 and throws.
        for (int i = 0; i < maxWarmup; i++) {
            nRet = ndFence.J_DOpenSession(
            	jhSession, 
	            nPortId, 
	            szUserId, 
	            szPassword, 
	            szIPAddress, 
	            1);
            // The password is left out of the logged text.
            log.info("J_DOpenSession: " +
            	"ip=" + szIPAddress + 
            	" port=" + nPortId + 
            	" userID=" + szUserId + 
            	" dump=hidden" + 
            	" retorno=" + nRet, imsg);
            // somente os retornos -13 e -14 levam a nova tentativa
            if ((nRet != -13) && (nRet != -14)) {
            	break;
            }
        }
        // nRet holds the result of the last attempt.
        if (nRet != 0) {
        	if (log.isDebugEnabled()) {
        		log.debug("J_DOpenSession : " + nRet, imsg);
        	}
        	throw new HSMSignatureException(nRet);
        }
        return jhSession;        
    }    
    
    /**
     * Retorna a chave possuida pelo usuario no HSM
     * @param jhSession handler da sessao
     * @param imsg mensagem em processamento, usada no log
     * @param alias alias da chave
     * @return jhPrivateKey - byte array com o handler contendo a chave
     * @throws HSMSignatureException 
     */
    private byte[] getUserKey(
    	byte[] jhSession, 
    	IntegratorMessage imsg, 
    	String alias) 
    		throws HSMSignatureException {
        
    	byte[] jhPrivateKey = new byte[8];
        // The alias is looked up within the session, and the key handle is written into the 8-byte
        // buffer.
        int nRet = this.ndFence.J_DGetUserKey(jhSession, alias, 0, jhPrivateKey);
        log.debug("J_DGetUserKey: alias=" + alias + " retorno=" + nRet, imsg);
        if (nRet != 0) {
        	throw new HSMSignatureException(nRet);
        }
        return jhPrivateKey;
    }    

    
    public byte[] exportCert(		
	        String ip, 
	        int port, 
	        String userID, 
	        String userPwd, 
	        String privateKeyID,
	        String certificateID) throws HSMSignatureException {
    	
    	
        byte[] jhSession = null;
        byte[] jhPrivateKey = null;
        // One-element array used as an out-parameter for the status of the native file read.
        int[] jnaNativeReturn = new int[1];
        try {
            jhSession = openSession(null, port, userID, userPwd, ip);
            // The key alias must resolve before the certificate is read. The key handle is not
            // passed to the read and is destroyed in finally.
            jhPrivateKey = getUserKey(jhSession, null, privateKeyID);
            byte[] cert = this.ndFence.J_DReadFile(jhSession, certificateID, jnaNativeReturn);
            // MIME Base64 wraps lines at 76 characters using the platform line separator. The
            // BEGIN and END CERTIFICATE lines around it make PEM text, returned as bytes in the
            // platform default charset.
            java.util.Base64.Encoder base64 = java.util.Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
            String certAsString64 = 
            	"-----BEGIN CERTIFICATE-----\n" + base64.encodeToString(cert) + 
            	"\n-----END CERTIFICATE-----";
        	log.debug("cert " + certificateID + " : " + certAsString64);
            return certAsString64.getBytes();
        } finally {
            try {
                if (jhPrivateKey != null) {
                    this.ndFence.J_DDestroyKey(jhPrivateKey, 0);
                }
            } catch (Exception e) {
               log.error("Falha ao destruir a chave", e);
            }
            try {
                if (jhSession != null) {
                    this.ndFence.J_DCloseSession(jhSession, 0);
                }
            } catch (Exception e) {
            	log.error("Falha ao fechar a sess\u00ef\u00bf\u00bdo", e);
            }
        }
    }

    /**
     * Cria um hash no HSM.
     * @param jhSession handler da sessao
     * @param imsg mensagem em processamento, usada no log
     * @return jhHash - byte array contendo o handler do hash
     * @throws HSMSignatureException 
     */
    private byte[] createHash(
    	byte[] jhSession, 
    	IntegratorMessage imsg)
    		throws HSMSignatureException {
    	
        // The native call writes the hash handle here. signMessage later passes it to J_DSignXml
        // and destroys it in finally.
        byte[] jhHash = new byte[8];
        int nRet = this.ndFence.J_DCreateHash(
        	jhSession,
            2,
            null,
            0,
            jhHash);
        if (nRet != 0) {
        	if (log.isDebugEnabled()) {
        		log.debug("J_DCreateHash : " + nRet, imsg);
        	}
        	throw new HSMSignatureException(nRet);
        }
        return jhHash;
    }
    
    /**
     * Realiza a assinatura do hash informado.
     * @param unsignedXML. Mensagem a ser assinada.
     * @param filter. Filtro a ser considerado pelo HSM ao gerar a assinatura 
     * enveloped.
     * @param jhPrivateKey. Chave a ser utilizada.
     * @param jhHash. Hash a ser assinado.
     * @param certID. Certificado a ser utilizado.
     * @return signedXML. Mensagem assinada.
     * @throws HSMSignatureException 
     */
    private byte[] sign(
    	final byte[] unsignedXML, 
    	final String filter, 
    	final byte[] jhPrivateKey, 
    	final byte[] jhHash, 
    	final String certID,
    	IntegratorMessage imsg) throws HSMSignatureException {
    	
        // One-element arrays used as out-parameters for the native call: the signed size and the
        // status.
        int[] jnaSignedXmlSize = new int[1];
        int[] jnaNativeReturn = new int[1];

        if (log.isDebugEnabled()) {
        	log.debug("certID = " + certID, imsg);
        	log.debug("filter = " + filter, imsg);
        }
        // The device receives the message length and bytes together with the filter. An empty
        // filter is passed with length 0.
        byte[] signedXML = this.ndFence.J_DSignXml(
            jhPrivateKey,
            jhHash,
            certID,
            unsignedXML.length,
            unsignedXML,
            jnaSignedXmlSize,
            filter.length(),
            filter.getBytes(),
            jnaNativeReturn);
        // The status is checked before the returned array. A non-zero status throws even if bytes
        // came back, and a zero status with null bytes gets its own error.
        if (jnaNativeReturn[0] != 0) {
        	if (log.isDebugEnabled()) {
        		log.debug(" Valor do J_DSignXML : " + jnaNativeReturn[0], imsg);
        	}
        	throw new HSMSignatureException(jnaNativeReturn[0]);
        }
        if (signedXML == null) {
        	throw new HSMSignatureException(
        		"Falha na assinatura da mensagem: Retorno do HSM \u00ef\u00bf\u00bd nulo.");
        }
        if (log.isDebugEnabled()) {
        	log.debug("signed message = " + new String(signedXML), imsg);
        }
        return signedXML;
    }

    /**
     * Monta o filtro no formato "namespaces|tag|id"; retorna vazio
     * quando nenhuma parte foi informada.
     */
    private String createFilter(
    	byte[] unsignedXML, 
    	IntegratorMessage imsg, 
    	String nsFilter, 
    	String tagFilter, 
    	String id) throws HSMSignatureException {
    	
    	// The separators are always appended, so the output has exactly three parts. The third
    	// part is not the id XPath itself but the string it evaluates to on the message. For
    	// example, tag Body alone gives |Body|.
    	StringBuffer sb = new StringBuffer();
    	if (nsFilter != null && nsFilter.length() > 0) {
    		sb.append(nsFilter);
    	}
    	sb.append('|');
    	
    	if (tagFilter != null && tagFilter.length() > 0) {
    		sb.append(tagFilter);
    	}
    	sb.append('|');
    	
    	if (id != null && id.length() > 0) {
	    	try {
	    		Document doc = SignatureUtil.byteArrayToDocument(unsignedXML);
	    		// Prefixes in the id XPath resolve from the namespace declarations in scope at the
	    		// root element, not from a configured map.
	    		final PrefixResolver resolver = new PrefixResolverDefault(doc.getDocumentElement());
				
	            NamespaceContext ctx = new NamespaceContext() {
	            	@Override
	            	public String getNamespaceURI(String prefix) {       		
	            		return resolver.getNamespaceForPrefix(prefix);
	            	}	
	            	
	            	@Override
	            	public String getPrefix(String uri) {
	            		return null;
	            	}
	            	
	            	@Override
	            	public Iterator getPrefixes(String val) {
	            		return null;
	            	}
	            };
	            
	            XPathFactory xpathFact = XPathFactory.newInstance();
	            XPath xpath = xpathFact.newXPath();
	            xpath.setNamespaceContext(ctx);
	            // Under XPath string conversion, an expression that matches nothing yields the
	            // empty string, which leaves the third part empty.
	            String value = xpath.evaluate(id, doc);
	            if (log.isDebugEnabled()) {
	            	log.debug("xpath of filter id [" + id + "] is [" + value + "]", imsg);
	            }
	        	if (value != null) {
	        		sb.append(value);
	        	}
			} catch(Exception e) {
				// Any failure while parsing the message or evaluating the XPath is wrapped with
				// the id expression in the message.
				throw new HSMSignatureException("N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel resolver filtro com Id " + id, e);
			}
    	}
    	String ret = sb.toString();
    	// Only the all-empty result collapses. For example, an id whose XPath evaluates to empty,
    	// with no namespaces or tag, also gives || and therefore returns the empty string.
    	if ("||".equals(ret)) {
    		return "";
    	} else {
    		return ret;
    	}
    }
    
    @Override
    protected void finalize() throws Throwable {
    	// Library teardown pairs with the J_DInitialize call in the constructor and runs when the
    	// instance is finalized.
    	TacNDJavaLib.J_DFinalize();
    	this.ndFence = null;
        super.finalize();
    }
}
