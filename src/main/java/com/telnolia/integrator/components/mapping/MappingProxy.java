/*
 * Xalan extension object that connects the stylesheet to the AbstractMapping stored in the
 * transformer's "MapClass" parameter. init must run first to fetch that mapping. convert and
 * translate copy the element's attributes into Properties, read the value from an attribute or
 * from the element's first child, wrap both in TagMetaData and delegate. destroy passes the end
 * call on to the mapping.
 */
package com.telnolia.integrator.components.mapping;

import java.util.Properties;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class MappingProxy {
	/**
	 * Stays null until init runs; convert, translate and destroy all use it.
	 */
	private transient AbstractMapping map;

	
	public void init(XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		// atribui as variaveis
		map = (AbstractMapping)context.getTransformer().getParameter("MapClass");
	}


	
	public String getProperty(XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		String name = extElem.getAttribute("name");
		Properties properties = (Properties)context.getTransformer().getParameter("Properties");
		// Gives "" only when no "Properties" parameter is set; an unknown name still yields null.
		return (properties == null ? "" : properties.getProperty(name));
	}


	
	public Object convert(Object node, String tag, boolean useAtt, boolean rev) throws Exception {
		NodeIterator iter = null;
		Node node1 = null;		
		String value = null;

		Properties props = new Properties();
		// The stylesheet must pass a node-set; the iterator's root is the element being mapped.
		iter = (NodeIterator)node;
		node1 = iter.getRoot();
		populateAttributes(node1, props);
		
		// obtem o valor do atributo ou do conteudo do elemento
		if(useAtt) {
			value = props.getProperty(tag);
		}
		else {
			// Requires the element to have a first child, such as its text node.
			value = node1.getFirstChild().getNodeValue();
		}
		// Uses the "ngcid" attribute as group name, while translate uses "ngtid". A value of
		// "12.5" is parsed to 12.5 before delegation.
		TagMetaData tmi = TagMetaData.create(node1.getNodeName(), tag, props.getProperty("ngcid"), useAtt, rev, props); 
		return map.convert(tmi, Double.parseDouble(value));
	}


	
	public Object translate(Object n, String tagName, boolean useAtt, boolean rev) throws Exception {
		NodeIterator iter = null;
		Node node = null;
		String rootName = null;

		Properties props = new Properties();
		iter = (NodeIterator)n;
		node = iter.getRoot();
		populateAttributes(node, props);
		String value;
		// obtem o valor do atributo ou do conteudo do elemento
		if(useAtt) {
			rootName = node.getNodeName();
			value = props.getProperty(tagName);
		}
		else {
			rootName = node.getNodeName();
			value = node.getFirstChild().getNodeValue();
		}
		TagMetaData tmi = TagMetaData.create(rootName, tagName, props.getProperty("ngtid"), useAtt, rev, props);
		return map.translate(tmi, value);
	}


	
	public void destroy(XSLProcessorContext context, ElemExtensionCall extElem) {
		// informa o final para a classe de mapeamento
		map.destroy();
	}

	
	/**
	 * A later attribute with the same name overwrites the earlier one; returns the same props
	 * passed in.
	 */
	private static Properties populateAttributes(final Node node, final Properties props) {
		NamedNodeMap nnm = node.getAttributes();
		for(int i = 0; i < nnm.getLength(); i++) {
			Node attr = nnm.item(i);
			props.setProperty(attr.getNodeName(), attr.getNodeValue());
		}
		return props;
	}

}
