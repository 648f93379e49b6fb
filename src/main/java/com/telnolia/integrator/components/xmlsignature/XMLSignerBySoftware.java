package com.telnolia.integrator.components.xmlsignature;

import com.telnolia.commons.xml.dom.DOMUtils;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.components.xmlsignature.cert.JKSExtract;
import com.telnolia.integrator.components.xmlsignature.cert.X509Extract;
import com.telnolia.integrator.components.xmlsignature.exception.SoftwareSignatureException;
import com.telnolia.integrator.components.xmlsignature.util.SignatureUtil;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Signs XML with a private key and certificate read from a JKS keystore. The signature is
 * enveloped as the last child of the document root.
 */
public class XMLSignerBySoftware extends AbstractXMLSigner {

    private static IntegratorLog log = new IntegratorLog( XMLSignerBySoftware.class );

    /**
	 * Inicializa o Objeto que assina o XML
	 * 
	 * @param keyStore -
	 *            arquivo JKS
	 * @param aliasPass -
	 *            password da chave privada
	 * @param alias -
	 *            codigo de referencia para o acesso a chave privada
	 * @param pass -
	 *            password do JKS
	 * @param certFile -
	 *            certificado, caso nao seja indicado, utilizara o certificado
	 *            associado no KeyStore
	 * @param referenceURI -
	 *            XPath que informa a tag de referencia
	 * @throws SoftwareSignatureException
	 *  
	 */
	public XMLSignerBySoftware( File keyStore, String aliasPass, String alias,
			String pass, File certFile, String referenceURI )
			throws SoftwareSignatureException {

        JKSExtract jksExtract = new JKSExtract(keyStore, pass);
        PrivateKey privateKey = jksExtract.getPrivateKey(alias, aliasPass);
        if(log.isDebugEnabled())log.debug("sw alias " + alias);
        Certificate certificate;

        // With no certificate file, the certificate stored under the same alias is used, so the
        // key and the certificate come from one keystore entry.
        if (certFile == null) {
        	certificate = jksExtract.getCertificate(alias);
        } else {
            X509Extract x509Extract = new X509Extract(certFile);
            certificate = x509Extract.getDigitalCertificate();
        }
        
        // inicializa a superclasse
        this.init(privateKey, certificate, referenceURI);

        // Creates fac, which sign uses to build each XMLSignature.
        this.initXMLSignatureFactory();
    }
	
    /**
     * Uses the reference URI given at construction.
     */
    public byte[] sign(IntegratorMessage imsg) throws SoftwareSignatureException{
        return sign( imsg, null );
    }

    /**
     * Assina o objeto XML
     * @param refURI - Se nao for informado assume a tag de referencia definida quando a classe foi inicializada 
     * @throws SoftwareSignatureException
     */
    public byte[] sign(IntegratorMessage imsg, String refURI) throws SoftwareSignatureException{
    	Document doc = SignatureUtil.byteArrayToDocument( imsg.getMessage() );
        return sign(doc, refURI);
    }

	/**
	 * Assina o objeto XML da forma padrao
	 * 
	 * @param doc
	 *            documento a ser assinado
	 * @return byte[] do documento assinado (nfe assinada)
	 */
	public byte[] sign( Document doc, String refURI )
			throws SoftwareSignatureException {

    	// Both checks run before the document is touched, so a missing key or certificate fails
    	// without changing the DOM.
    	if(getPrivateKey() == null){
			throw new SoftwareSignatureException("Private key must be informed.");
		}
		
    	if(getCertificate() == null){
			throw new SoftwareSignatureException("Certificate must be informed.");
		}
		
    	// A null refURI falls back to the reference URI given at construction.
    	String ref = refURI;
    	if(ref == null){
    		ref = getReferenceURI();
    	}
    	
		try{
			// The XPath result is cast to Attr, so a match of any other node type throws
			// ClassCastException. A matched attribute is marked as an ID so the signature
			// reference can find its element by value. With no match, nothing is marked.
			Attr attr = (Attr) DOMUtils.evalXPathAs( getReferenceURI(),
					doc, XPathConstants.NODE, createNSContext(doc) );
			if(attr != null){
				attr.getOwnerElement().setIdAttributeNode(attr, true);
			}			

			// With a parent node, DOMSignContext appends the Signature element as the last child
			// of the document root.
			DOMSignContext signContext = new DOMSignContext( getPrivateKey(), doc.getDocumentElement() );
			
			XMLSignature signature = fac.newXMLSignature( newSignedInfo( doc, ref, null ),
							newKeyInfo(getCertificate()));

			// sign changes doc in place. Line breaks are stripped only afterwards; both edited
			// elements lie outside SignedInfo, and base64 decoding ignores whitespace.
			signature.sign( signContext );
			
			// Remove line breaks
			removeSignatureBrackLines(doc);

			return SignatureUtil.documentToByteArray( doc );

		} catch ( MarshalException me ){
			throw new SoftwareSignatureException( me.getMessage(), me );
		} catch ( XMLSignatureException xse ){
			throw new SoftwareSignatureException( xse.getMessage(), xse );
		} catch ( UnsupportedEncodingException e ){
			throw new SoftwareSignatureException(e.getMessage(), e);
		} catch ( XPathExpressionException e ){
			throw new SoftwareSignatureException(e.getMessage(), e);
        }
    }
	

	/**
	 * Removes the unnecessary line breaks in the Signature elements
	 */
	private void removeSignatureBrackLines(Document doc) throws XPathExpressionException, UnsupportedEncodingException{
        // XPathConstants.NODE returns only the first match in document order. With several
        // signatures, only the first SignatureValue and X509Certificate lose their line breaks.
        Map<String, String> nsMap = new HashMap<String, String>();
        nsMap.put( "sig", "http://www.w3.org/2000/09/xmldsig#" );
        
		Object node = DOMUtils.evalXPathAs( "//sig:Signature/sig:SignatureValue", doc, XPathConstants.NODE, nsMap );
		
		if(node == null){
			if(log.isTraceEnabled())log.trace("SignatureValue node is null");
		} else {			
			Element elm = (Element)node;
			NodeList list = elm.getChildNodes();
			if(log.isTraceEnabled())log.trace("SignatureValue child: " + list.getLength());
			
			// Only direct TEXT_NODE children are rewritten; CDATA sections and nested elements
			// keep their content.
			for(int i=0; i<list.getLength(); i++){
				Node child = list.item(i);
				if(log.isTraceEnabled())log.trace("SignatureValue node type: " + child.getNodeType());
				if(child.getNodeType() == Node.TEXT_NODE){
					child.setNodeValue( IntegratorUtil.removeLineBreaks(child.getNodeValue()) );
				}
			}
		}

		// Para campo de certificado tambem deve ser feito isso
		node = DOMUtils.evalXPathAs( "//sig:Signature/sig:KeyInfo/sig:X509Data/sig:X509Certificate", doc, XPathConstants.NODE, nsMap );

		if(node == null){
			if(log.isTraceEnabled())log.trace("X509Certificate node is null");
		} else {			
			Element elm = (Element)node;
			NodeList list = elm.getChildNodes();
			if(log.isTraceEnabled())log.trace("X509Certificate child: " + list.getLength());
			
			for(int i=0; i<list.getLength(); i++){
				Node child = list.item(i);
				if(log.isTraceEnabled())log.trace("X509Certificate node type: " + child.getNodeType());
				if(child.getNodeType() == Node.TEXT_NODE){
					child.setNodeValue( IntegratorUtil.removeLineBreaks(child.getNodeValue()) );
				}
			}
		}
	}
	
    public byte[] signNS( IntegratorMessage imsg, String id, String tagFilter, String namespaceFilter )
			throws Exception {
        byte[] message = null;
        return message;
    }
}
