/*
 * Builds the XML signature pieces that concrete signers use. init stores the key, certificate and
 * reference XPath, and initXMLSignatureFactory creates a DOM XMLSignatureFactory from a provider
 * class named by a system property. From these, newSignedInfo builds a SignedInfo with one
 * reference and newKeyInfo builds a KeyInfo carrying the certificate. initXMLSignatureFactory must
 * run before newSignedInfo, because newSignedInfo calls methods on fac. The reference XPath is
 * evaluated against the document, with prefixes resolved through nsMappings, and its string result
 * becomes a same-document fragment URI.
 */
package com.telnolia.integrator.components.xmlsignature;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.xmlsignature.exception.SoftwareSignatureException;
import com.telnolia.integrator.util.IntegratorLog;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Classe base para os assinadores concretos.
 * Disponibiliza metodos comuns a esses assinadores.
 */
public abstract class AbstractXMLSigner implements XMLSigner {
	
	/**
	 * Set only through init, which rejects null, so the getters return null until init has run.
	 */
	private transient PrivateKey privateKey;
	private transient Certificate certificate;
	/**
	 * Kept for subclasses through getReferenceURI. newSignedInfo takes its XPath as a parameter
	 * and does not read this field.
	 */
	private transient String referenceURI;
	/**
	 * Null until initXMLSignatureFactory succeeds.
	 */
	protected transient XMLSignatureFactory fac;

	/**
	 * Prefix-to-namespace table read by createNSContext for prefixed names in the reference XPath.
	 * setNsMappings replaces the whole map, and getNsMappings returns this same map object, so
	 * changes a caller makes to it affect later lookups.
	 */
	private Map<String, String> nsMappings = new HashMap<String, String>();
	
	private static final IntegratorLog ILOG = new IntegratorLog(AbstractXMLSigner.class);

	/**
	 * Shared by all instances. newSignedInfo takes a new XPath object from it for each evaluation.
	 */
	private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance(); 
	
	/**
	 * Inicializa o assinador com: 
	 * 	- a chave privada;
	 * 	- o certificado;
	 * 	- o referenceURI, XPath que identifica o conteudo a ser assinado. Se for
	 * 		vazio ou null, todo o conteudo passa a ser entendido como uma assinatura 
	 * 		enveloped.
	 * 	
	 * @param privateKey "PrivateKey", chave privada associada ao certificado.
	 * @param certificate "Certificate", mantem o certificado.
	 * @param referenceURI "String" XPath da URI cujo conteudo deve ser assinado.  
	 */
	protected void init(
		final PrivateKey privateKey, 
		final Certificate certificate,
		final String referenceURI) {
			
		// Key and certificate are required. referenceURI is stored as given, including null or
		// empty.
		if (privateKey == null) {
			throw new IllegalArgumentException("Private key not found");
		}
		if (certificate == null) {
			throw new IllegalArgumentException("Certificate not found");
		}
		this.privateKey = privateKey;
		this.certificate = certificate;
		this.referenceURI = referenceURI;
	}
	
	/**
	 * retorna a chave privada associada ao certificado.
	 * @return PrivateKey
	 */
	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}
	
	/**
	 * retorna o certificado.
	 * @return Certificate
	 */
	public Certificate getCertificate() {
		return this.certificate;
	}

	/**
	 * retorna o referenceURI.
	 * @return String
	 */
	public String getReferenceURI() {
		return this.referenceURI;
	}
	
	/**
	 * Inicia a fabrica de assinador XML.
	 *
	 */
	protected void initXMLSignatureFactory() throws SoftwareSignatureException{
		
		try {
			// The jsr105Provider system property names the provider class, with XMLDSigRI as the
			// default. The class is loaded by name, built with its no-arg constructor and cast to
			// Provider.
			String providerName = System.getProperty("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			this.fac = XMLSignatureFactory.getInstance("DOM", (Provider)Class.forName(providerName).newInstance());
		} catch (ClassNotFoundException cnfe) {
			throw new SoftwareSignatureException(cnfe.getMessage(),cnfe);
		} catch (IllegalAccessException iae) {
			throw new SoftwareSignatureException(iae.getMessage(),iae);
		} catch (InstantiationException ie) {
			throw new SoftwareSignatureException(ie.getMessage(),ie);
		}
	}
	
	/**
	 * cria o objeto SignedInfo (informaçoes e algoritmos para assinar).
	 * @param doc "Document", representa o xml.
	 * @param referenceURI "String", XPath da URI cujo conteudo deve ser assinado.
	 * @param imsg mensagem em processamento, usada no log.
	 * @return SignedInfo
	 */
	protected SignedInfo newSignedInfo(
		final Document doc, 
		final String referenceURI, 
		IntegratorMessage imsg)
		throws SoftwareSignatureException {

		try {        	
			// Algorithms are fixed: RSA-SHA1 for the signature, SHA-1 for the digest and inclusive
			// canonicalization for SignedInfo.
			SignatureMethod signMet = this.fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
			DigestMethod digestMethod = this.fac.newDigestMethod(DigestMethod.SHA1, null);
			CanonicalizationMethod canMet = this.fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);			        	
			TransformParameterSpec transformSpec = null;
			// The enveloped transform comes first in the list, so the Signature element is
			// excluded from the digested content before inclusive canonicalization runs.
			Transform envTransformEnveloped = this.fac.newTransform(Transform.ENVELOPED, transformSpec);
			Transform envTransformC14N = this.fac.newTransform(CanonicalizationMethod.INCLUSIVE,transformSpec);
			
			ArrayList<Transform> transformList = new ArrayList<Transform>();
			transformList.add(envTransformEnveloped);
			transformList.add(envTransformC14N);
			String referenceURIValue = null;
			// Only a non-empty XPath is evaluated. Null or empty leaves referenceURIValue null,
			// which handleURI turns into the empty URI that refers to the whole document.
			if (referenceURI != null && referenceURI.length() > 0) {
				NamespaceContext ctx = createNSContext(doc);
				XPath xpath = XPATH_FACTORY.newXPath();
				xpath.setNamespaceContext(ctx);				
				// evaluate returns the string value of the selection. For example, an XPath
				// selecting an Id attribute whose value is abc yields abc, and handleURI then
				// turns that into #abc.
				referenceURIValue = xpath.evaluate(referenceURI, doc);
			}
			referenceURIValue = handleURI(referenceURIValue, referenceURI);
			if (ILOG.isDebugEnabled()) {
				ILOG.debug("Xpath of [" + referenceURI + "] = " + referenceURIValue, imsg);
			}
			Reference ref = this.fac.newReference(referenceURIValue, digestMethod, transformList, null, null);
			ArrayList<Reference>refList = new ArrayList<Reference>();
			refList.add(ref);

			return this.fac.newSignedInfo(canMet, signMet, refList);
			
		} catch (XPathExpressionException e) {
			String msg = 
				"Falha ao executar XPath na mensagem. Verifique as mensagens de entrada e o Reference URI do componente XMLSignature.";
			ILOG.error(msg, e, imsg);
			// Avoids appending the text null to the message when the exception carries no message.
			String cause = (e.getMessage() == null) ? "" : e.getMessage();
			throw new SoftwareSignatureException(
				msg + ". " + cause, e);
		} catch (InvalidAlgorithmParameterException iae) {
			throw new SoftwareSignatureException(iae.getMessage(), iae);
		} catch (NoSuchAlgorithmException nae) {
			throw new SoftwareSignatureException(nae.getMessage(), nae);
		} 
	}
	
	/**
	 * The empty prefix resolves to the root element's namespace and any other prefix resolves
	 * through nsMappings. Unknown prefixes come back as the empty string rather than null. Reverse
	 * lookups return null.
	 */
	protected NamespaceContext createNSContext(final Document doc) {
		return new NamespaceContext() {
        	@Override
        	public String getNamespaceURI(String prefix) {       		
        		String uri;
				if ("".equals(prefix)) {
	        		uri = doc.getDocumentElement().getNamespaceURI();
        		} else {
        			// The field is read on each lookup, so a map set after the context was built
        			// is still used.
        			uri = AbstractXMLSigner.this.nsMappings.get(prefix);
        		}
				if (uri == null) uri = "";
        		return uri;
        	}	

        	@Override
        	public String getPrefix(String uri) {
        		return null;
        	}
        	
        	@Override
        	public Iterator<String> getPrefixes(String val) {
        		return null;
        	}
        };		
	}
	
	private String handleURI(final String referenceURIValue,  final String referenceURI) {
		String result = null;
		if (referenceURIValue == null) {
			result = "";
		} else if (referenceURI != null && referenceURI.startsWith("http://")) {
			result = referenceURI;
		} else {
			String value = "#" + referenceURIValue;
			result = value;
		}
		return result;
	}
    
    /**
     * @param certificate 
     * @return KeyInfo
	 */
	protected KeyInfo newKeyInfo(final Certificate certificate) {
	    // The KeyInfo holds a single X509Data containing only the given certificate, with no
	    // chain.
	    KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");

       	X509Data x509Data = kif.newX509Data(Collections.singletonList(certificate));
       	return kif.newKeyInfo(Collections.singletonList(x509Data));
	}

	@Override
	public Map<String, String> getNsMappings() 
	{
		return this.nsMappings;
	}

	/**
	 * Recebe um Map com os prefixos e os respectivos 
	 * namespaces que serao utilizados em um Xpath. 
	 * @param nsMappings "Map", contendo o prefixo, dentro do xpath, 
	 * e os respectivos namespaces.
	 */
	@Override
	public void setNsMappings(Map<String, String> nsMappings) 
	{
		// Replaces the map object itself. Contexts already created read the new map on their next
		// lookup.
		this.nsMappings = nsMappings;
	}
}
