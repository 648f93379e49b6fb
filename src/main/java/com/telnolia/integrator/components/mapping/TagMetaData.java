package com.telnolia.integrator.components.mapping;

import java.util.Properties;

/**
 * Immutable description of the node passed to each convert or translate call.
 */
public class TagMetaData {
	private final transient boolean reverse;
	private final transient String tagName;
	private final transient String groupName;
	private final transient Properties attributes;
	private final transient boolean attribute;

	
	/**
	 * Constroi o meta dados.
	 * @param tagName nome da tag
	 * @param groupName nome do grupo
	 * @param isAttribute indica se o valor está num atributo
	 * @param isReverse indica se a chamada está revertida
	 * @param atts atributos do elemento
	 */
	TagMetaData(
			String tagName, String groupName, boolean isAttribute,
			boolean isReverse, Properties atts)
	{
		this.tagName = tagName;
		this.groupName = groupName;
		this.attribute = isAttribute;
		this.reverse = isReverse;
		// The Properties object is kept as given, not copied. Changes made through getAttributes
		// are visible to every holder.
		this.attributes = atts;
	}

	
	/**
	 * Cria uma instância de metadados.
	 * @param rootName nome do elemento raiz (não armazenado)
	 * @param tagName nome da tag
	 * @param groupName nome do grupo
	 * @param att indica se o valor está num atributo
	 * @param rev indica se a chamada está revertida
	 * @param atts atributos do elemento
	 * @return instância dos metadados
	 */
	protected static TagMetaData create(
			final String rootName, final String tagName, final String groupName,
			final boolean att, final boolean rev, final Properties atts)
	{
		// rootName is accepted but not stored.
		return new TagMetaData(tagName, groupName, att, rev, atts);
	}


	
	/**
	 * Indica se a busca de dados está revertida.
	 * 
	 * @return <b>true</b> para uma chamada revertida, senão <b>false</b>
	 */
	public boolean isReverse() {
		return reverse;
	}


	
	/**
	 * Obtem o nome da tag.
	 * @return nome da tag
	 */
	public String getTagName() {
		return tagName;
	}


	
	/**
	 * Obtem o nome do grupo.
	 * @return nome do grupo
	 */
	public String getGroupName() {
		// The group comes from the ngcid or ngtid attribute, and is null when that attribute is
		// absent.
		return groupName;
	}


	
	/**
	 * Obtem os atributos do elemento.
	 * @return obtem os atributos assim como no documento
	 */
	public Properties getAttributes() {
		return attributes;
	}


	
	/**
	 * Indica se o valor está num atributo
	 * @return <b>true</b> para atributo, senão <b>false</b>
	 */
	public boolean isAttribute() {
		return attribute;
	}
}
