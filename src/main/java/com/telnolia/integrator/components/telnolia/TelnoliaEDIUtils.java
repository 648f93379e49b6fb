/*
 * Static helpers for one integration component. getElements parses a message and returns the
 * root's direct children, and the other getters read one child's value from such an element. When
 * a send fails, checkAndRegisterUrl calls isURLUnregistered, which walks the exception's cause
 * chain looking for SSL or certificate-path errors; if one is found, the host's certificate is
 * installed into the trust store. Nothing is kept between calls.
 */
package com.telnolia.integrator.components.telnolia;

import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.ssl.HttpClientTrustStoreInstaller;

import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classe util para o componente TelnoliaEDI 
 * 
 */
public final class TelnoliaEDIUtils {
	
	private TelnoliaEDIUtils() {
	}

	private static final Log LOG = LogFactory.getLog(TelnoliaEDIUtils.class);
	

	/**
	 * Each PARAM_* prefix ends with an opened (value) that END_PARAM closes, so one parameter
	 * entry is a prefix, then the value, then END_PARAM.
	 */
	public static final String PARAM_STRING = "(name)nome(/name)(type)Text(/type)(value)";
	public static final String PARAM_INTEGER = "(name)nome(/name)(type)Number(/type)(value)";
	public static final String PARAM_MESSAGE_AS_BINARY = "(name)message(/name)(type)IntegratorMessageAsBinary(/type)(value)";
	public static final String PARAM_DOC = "(name)docs(/name)(type)XMLDocument(/type)(value)";
	
	public static final String END_PARAM = "(/value);";
	
	
	public static final int STATUS_ERRO = 1;
	public static final int STATUS_OK = 0;
	
	/**
	 * @param message não null
	 * @return LinkedList<XMLElement>
	 */
	public static LinkedList<XMLElement> getElements(byte[] message){
		// Always returns a list, never null. A parse failure is logged and gives an empty list, so
		// callers cannot tell a bad message from a root with no children.
		LinkedList<XMLElement> elements = new LinkedList<XMLElement>();
		try{

			LOG.debug("Separando arquivos...");
			XMLDoc resultDoc = XMLParser.parse(message);
			XMLElement root = resultDoc.getRoot();
			@SuppressWarnings("rawtypes")
			Enumeration enums = root.getElements();
			// A root without children may give a null enumeration, which leaves the list empty.
			if(enums != null)
				while(enums.hasMoreElements()) {
					XMLElement element = (XMLElement) enums.nextElement();
					LOG.debug(" - " + element);
					elements.add(element);
				}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return elements;
	}
	
	/**
	 * 
	 * @param message não null
	 * @return XMLElement
	 */
	public static XMLElement getElement(byte[] message){
		// The whole message is parsed into the full list and only the first child is kept. The
		// result is null when the message is empty or cannot be parsed.
		LinkedList<XMLElement> elements = getElements(message);
		if(!elements.isEmpty()) {			
			return  elements.get(0);
		}
		return null;
	}
	
	/**
	 * 
	 * @param result não null
	 * @param element não null
	 * @return Retorna o valor do elemento filho informado, ou null
	 */
	public static String getStringFromElement(XMLElement result, String element) {
		if(result != null){
			XMLElement identifier = result.get(element);
			if(identifier != null){
				return  identifier.getString();
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param result não null
	 * @param element não null
	 * @return Retorna o valor do elemento filho informado, ou -1
	 */
	public static int getIntFromElement(XMLElement result, String element) {
		if(result != null){
			XMLElement identifier = result.get(element);
			if(identifier != null){
				return  identifier.getInteger();
			}
		}
		// -1 marks a missing parent or child, but a child whose value is -1 returns the same
		// number.
		return -1;
	}
	
	public static void checkAndRegisterUrl(Exception exc, String url) {
		try {
			// Only certificate-related failures lead to a certificate install.
			if (isURLUnregistered(exc)){
				URL urlObj = new URL(url);
				HttpClientTrustStoreInstaller trustStoreInstaller = new HttpClientTrustStoreInstaller();
				int port = urlObj.getPort() == -1 ? 443 : urlObj.getPort();
				trustStoreInstaller.installCert(urlObj.getHost(), port, "changeit", true);
			}
		} catch (Exception e1) {
			// A malformed URL or a failed install is logged and not rethrown, so the caller
			// carries on.
			LOG.warn("");
			LOG.warn("----------------------------------------------------------------");
			LOG.warn("> Não foi possível Registrar a Url: " + url);
			LOG.warn("----------------------------------------------------------------");
			LOG.warn(""); 
			LOG.error(e1.getMessage(), e1);
		}
	}
	
  	public static boolean isURLUnregistered(Throwable throwable) throws IntegratorException {
  		boolean pkix = false;
  		if (throwable != null) {
  			// Every level of the cause chain is logged before it is tested, so a chain three deep
  			// is logged three times.
  			LOG.error("*** Erro ao enviar para SEFAZ *** " + throwable.getClass() + " -- " 
  					+ throwable.getMessage(), throwable);
  			pkix = isPKIX(throwable);
  			// Recurses through getCause until a match is found or the cause is null. A null
  			// throwable returns false.
  			if (!pkix) pkix = isURLUnregistered(throwable.getCause());
  		}
  		return pkix;
  	}
  	
  	/**
  	 * Any SSLException matches, not only certificate validation failures. The caller must pass a
  	 * non-null throwable.
  	 */
  	public static boolean isPKIX(Throwable throwable) {
  		// The sun.security classes by name: Java 9+ does not export them to the program.
  		return (throwable instanceof SSLException) 
  			|| "sun.security.validator.ValidatorException".equals(throwable.getClass().getName()) ||
  			"sun.security.provider.certpath.SunCertPathBuilderException".equals(throwable.getClass().getName());
  	}

}
