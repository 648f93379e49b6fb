/*
 * Loads Spring configuration through xbean and rewrites every resource whose path contains
 * "integrator" before Spring reads it. The file at that path is read from the file system and
 * parsed into a DOM. The code strips the "group" attribute from elements whose names end in
 * "Receiver", then runs an XSLT stylesheet picked by the system property transform.template.type.
 * The result bytes replace the resource. The stylesheet's includes and imports go through resolve,
 * which looks them up under the converter folder on the context classpath. The first Transformer
 * built is cached in trans and reused for every later resource on this context.
 */
package com.telnolia.integrator.spring;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.xbean.spring.context.ClassPathXmlApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * IntegratorClassPathXmlApplicationContext
 */
public class IntegratorClassPathXmlApplicationContext extends
		ClassPathXmlApplicationContext implements URIResolver {

	/** Conf. */
	public IntegratorClassPathXmlApplicationContext(String xmlConfig) {
		super(xmlConfig);

	}

	/** Conf. */
	public IntegratorClassPathXmlApplicationContext(String[] conf) {
		super(conf);
	}

	/** Conf. */
	public IntegratorClassPathXmlApplicationContext(String[] conf,
			ApplicationContext appCtx) {
		super(conf, appCtx);
	}

	/** Log. */
	private static IntegratorLog log = new IntegratorLog(
			IntegratorClassPathXmlApplicationContext.class);

	/** Transforma todo o XML de configuração. */
	private transient Transformer trans;

	@Override
	protected Resource getResourceByPath(String path) {
		// Sets the JVM-wide JAXP property on each call, so TransformerFactory.newInstance below
		// returns the Xalan factory.
		System
				.setProperty("javax.xml.transform.TransformerFactory",
						"org.apache.xalan.processor.TransformerFactoryImpl");
		Resource orig = super.getResourceByPath(path);
		// A plain substring test on the whole path, so "conf/integrator-routes.xml" and
		// "integrator/x.xml" are both transformed, while other resources pass through unchanged.
		if (path.indexOf("integrator") > -1) {
			if (log.isDebugEnabled())
				log.debug("Transforming resource " + path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {

				// Opens the path directly with FileInputStream, so it is resolved against the
				// working directory rather than the classpath that super used.
				Source source = removeGroupAttribute(new FileInputStream(path));

				StreamSource ss = null;

				// Falls back to "JBI-SM" when the property is unset. Names match
				// case-insensitively, so "jbi-sm" selects convert-JBI-SM.xsl. Any unlisted value
				// selects convert-LW-SM.xsl.
				String type = System.getProperty(
						"transform.template.type", "JBI-SM");
				if (type == null) {
					ss = new StreamSource(Thread.currentThread()
							.getContextClassLoader().getResourceAsStream(
									"com/telnolia/integrator/resources/converter/convert3.xsl"));
				} else if (type.equalsIgnoreCase("LW-EIP")) {
					ss = new StreamSource(Thread.currentThread()
							.getContextClassLoader()
							.getResourceAsStream(
									"com/telnolia/integrator/resources/converter/convert-LW-EIP.xsl"));

				} else if (type.equalsIgnoreCase("LW-SM")) {
					ss = new StreamSource(Thread.currentThread()
							.getContextClassLoader()
							.getResourceAsStream(
									"com/telnolia/integrator/resources/converter/convert-LW-SM.xsl"));

				} else if (type.equalsIgnoreCase("LW-SM-ALL")) {
					ss = new StreamSource(Thread.currentThread()
							.getContextClassLoader()
							.getResourceAsStream(
									"com/telnolia/integrator/resources/converter/convert-LW-SM-ALL.xsl"));

				} else if (type.equalsIgnoreCase("JBI-EIP")) {
					ss = new StreamSource(Thread.currentThread()
							.getContextClassLoader()
							.getResourceAsStream(
									"com/telnolia/integrator/resources/converter/convert-JBI-EIP.xsl"));

				} else if (type.equalsIgnoreCase("JBI-SM")) {
					ss = new StreamSource(Thread.currentThread()
							.getContextClassLoader()
							.getResourceAsStream(
									"com/telnolia/integrator/resources/converter/convert-JBI-SM.xsl"));

				} else if (type.equalsIgnoreCase("TEST-JBI")) {
					ss = new StreamSource(Thread.currentThread()
							.getContextClassLoader()
							.getResourceAsStream(
									"com/telnolia/integrator/resources/converter/convert-JBI-TEST.xsl"));

				} else {
					ss = new StreamSource(Thread.currentThread()
							.getContextClassLoader()
							.getResourceAsStream(
									"com/telnolia/integrator/resources/converter/convert-LW-SM.xsl"));
				}

				log.info("transform.template.type: " + type);

				log.info("exchange.send.type: "
						+ System.getProperty("exchange.send.type", "async"));

				baos = new ByteArrayOutputStream();
				// The Transformer is compiled from ss only the first time. Later resources reuse
				// it, so a changed transform.template.type has no effect after the first
				// transformed file.
				if (trans == null) {
					if (log.isDebugEnabled()) {
						log.debug("ss = " + ss.getReader());
						log.debug("Transformer = null");
					}
					TransformerFactory tf = TransformerFactory.newInstance();
					tf.setURIResolver(this);
					trans = tf.newTransformer(ss);
					log.debug("tf=" + tf);
					log.debug("trans=" + trans);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Transformer = " + trans);
					}
				}
				// Sets the resolver on the transformer too, so document() calls made while
				// transforming also load through resolve.
				trans.setURIResolver(this);
				trans.transform(source, new StreamResult(baos));
				if (log.isDebugEnabled()) {
					log.debug("Resulting XML: " + baos);
				}
				orig = new ByteArrayResource(baos.toByteArray());

			} catch (Exception e) {
				log.error("Error while transforming resource.", e);
				if (log.isErrorEnabled()) {
					log.fatal("Error while transforming resource " + path, e);
				}
				// Any failure in reading, parsing, stylesheet lookup or transforming is logged and
				// returns null instead of a resource.
				return null;
			} finally {
				try {
					baos.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		return orig;
	}

	/**
	 * Reads the whole stream into a String using the platform default charset. Parsing turns off
	 * external general and parameter entities. EH makes even parser warnings abort with the
	 * SAXParseException.
	 */
	private Source removeGroupAttribute(InputStream input) throws Exception {
		String msg = IOUtils.toString(input);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setErrorHandler(new EH());
		Document doc = db.parse(new InputSource(new StringReader(msg)));

		// Get the root element
		Element docEle = doc.getDocumentElement();
		// Only the root's descendants are visited, so the root element itself keeps any "group"
		// attribute.
		recursiveRemove(docEle.getChildNodes());

		return new DOMSource(doc);
	}

	/** Remove o atributo "group" dos elementos "*Receiver" em toda a árvore. */
	private void recursiveRemove(NodeList nodeList) {
		// Walks the tree depth-first. Names include any prefix, so "sm:httpReceiver" ends with
		// "Receiver" and matches.
		for (int i = 0; i < nodeList.getLength(); i++) {

			// Get element
			Node currentNode = nodeList.item(i);
			String name = currentNode.getNodeName();
			if (name != null && currentNode.getNodeName().endsWith("Receiver")) {

				NamedNodeMap nnm = currentNode.getAttributes();
				if (nnm.getNamedItem("group") != null) {

					// NamedNodeMap is live, so the removal changes the document that is later
					// wrapped in the DOMSource.
					nnm.removeNamedItem("group");
				}

			}
			recursiveRemove(currentNode.getChildNodes());
		}
	}

	/**
	 * Every href is taken relative to com/telnolia/integrator/resources/converter on the context
	 * classpath, and base is ignored. For example, "a.xsl" becomes ".../converter/a.xsl".
	 */
	public Source resolve(String href, String base)
			throws TransformerException {

		log
				.info("[href]=com/telnolia/integrator/resources/converter/"
						+ href);
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String hr = "com/telnolia/integrator/resources/converter/" + href;
		try {
			// A missing resource gives a null stream, which InputSource accepts. The failure then
			// shows up when the transformer reads the source, not in this catch.
			InputSource source = new InputSource(loader
					.getResourceAsStream(hr));
			return new SAXSource(source);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new TransformerException("File not found: " + href, e);
		}
	}

	/**
	 * Rethrows at every severity, warnings included, so any parser report ends the parse.
	 */
	public class EH implements ErrorHandler {
		public void error(SAXParseException exception) throws SAXException {
			throw exception;
		}

		public void fatalError(SAXParseException exception) throws SAXException {
			throw exception;
		}

		public void warning(SAXParseException exception) throws SAXException {
			throw exception;
		}
	}
}
