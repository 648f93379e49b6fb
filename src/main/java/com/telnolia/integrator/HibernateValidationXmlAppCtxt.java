/*
 * Spring context that loads bean definitions from the class path but rewrites the database
 * configuration first. When the resource path contains "integrator-db.xml", the XML is parsed and
 * the hibernate.hbm2ddl.auto entry of the sessionFactory bean is set to "validate". The document
 * is then handed back as an in-memory resource. Other paths pass through unchanged. The class also
 * serves as an XSLT URIResolver that loads included files from the converter resource folder on
 * the class path.
 */
package com.telnolia.integrator;

import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xbean.spring.context.ClassPathXmlApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class HibernateValidationXmlAppCtxt extends ClassPathXmlApplicationContext implements URIResolver {

    private static final Log LOG = LogFactory.getLog(HibernateValidationXmlAppCtxt.class);

	public HibernateValidationXmlAppCtxt(String conf) {
		super(conf);
	}

	public HibernateValidationXmlAppCtxt(String[] conf) {
		super(conf);
	}

	public HibernateValidationXmlAppCtxt(String[] conf, ApplicationContext appCtx) {
		super(conf, appCtx);
	}


    protected Resource getResourceByPath(String path) {
		// The parent lookup runs first, so the normal rules still decide which file is read; only
		// a matching path is rewritten.
		Object resource = super.getResourceByPath(path);

        if (path.indexOf("integrator-db.xml") > -1) {

            if (LOG.isDebugEnabled()) {
                LOG.debug("Configurações de banco de dados carregadas; transformando para validação...");
            }

            ByteArrayOutputStream baos = null;
            try {
                // monta o XMLDoc do recurso
                XMLDoc xmlDoc = XMLParser.parse(((Resource) resource).getFile());

                // obtém o elemento onde está a configuração do hibernate
                Enumeration<?> beans = xmlDoc.getRoot().getElements();
                // Setting found ends all three nested loops at once; if the key is absent, the
                // document is still serialized and returned unchanged.
                boolean found = false;
                while (beans.hasMoreElements() && !found) {

                    XMLElement bean = (XMLElement) beans.nextElement();
                    if ("sessionFactory".equals(bean.getAttributeValue("id"))) {

                        Enumeration<?> properties = bean.getElements();
                        XMLElement property;
                        while(properties.hasMoreElements() && !found) {
                            property = (XMLElement) properties.nextElement();
                            if ("hibernateProperties".equals(property.getAttributeValue("name"))) {
                                Enumeration<?> props = property.getFirstChild().getElements();
                                XMLElement prop;
                                while(props.hasMoreElements() && !found) {
                                    prop = (XMLElement) props.nextElement();
                                    if ("hibernate.hbm2ddl.auto".equals(prop.getAttributeValue("key"))) {

                                        // The element text becomes "validate", whatever value the
                                        // file held, so Hibernate checks the schema instead of
                                        // altering it.
                                        prop.setString("validate");
                                        
                                        found = true;
                                    }
                                }
                                // only the first hibernateProperties element is inspected
                                found = true;
                            }
                        }
                        // only the first sessionFactory bean is inspected
                        found = true;
                    }
                }

                // transforma o XMLDoc em arquivo
                baos = new ByteArrayOutputStream();
                // The modified document is serialized into memory, and the resulting
                // ByteArrayResource replaces the file when beans are loaded.
                baos.write(xmlDoc.toByteArray());

                if (LOG.isDebugEnabled()) {
                    LOG.debug("XML resultante: " + baos);
                }

                // gera um ByteArrayResource com o resultado
                resource = new ByteArrayResource(baos.toByteArray());

            } catch (Exception e) {
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Erro ao transformar o recurso " + path, e);
                }
                // Any failure makes the method return null for this path, including a resource
                // that cannot be resolved to a file in the file system.
                resource = null;

            } finally {
                if (baos != null) {
                    try { baos.close(); } catch (IOException e) { LOG.debug(e.getMessage(), e); }
                }
            }
        }

        return (Resource) resource;
	}
	
    /**
     * Treats warnings as fatal, just like errors, by rethrowing every SAX exception it receives.
     */
    public class ErrHandler implements ErrorHandler {

        public void warning(SAXParseException exception) throws SAXException {
            throw exception;
        }

        public void error(SAXParseException exception) throws SAXException {
            throw exception;
        }

        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }

    }

    
	/**
	 * Looks up href under the converter resource folder and ignores base. A missing file raises
	 * TransformerException instead of returning null, which would let the processor fall back to
	 * its default resolution.
	 */
	public Source resolve(String href, String base) throws TransformerException {
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// the stream stays open: it is read later through the returned source
		InputStream stream = loader.getResourceAsStream("com/telnolia/integrator/resources/converter/" + href);
		if (stream != null) {
			return new SAXSource(new InputSource(stream));
		}
		throw new TransformerException("File not found: " + href);
	}
}
