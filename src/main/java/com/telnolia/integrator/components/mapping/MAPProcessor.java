package com.telnolia.integrator.components.mapping;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Realiza a traducao completa de um documento XML de origem para um XML destino.
 * O documento de traducao deve ser um documento XPATH-XSLT chamado de map.xsl.<br>
 * <br>
 * Por conveiencia, varios parametros podem ser fornecidos para a traducao. O
 * principal deles e o ng_map com o conteudo modelado como um documento interno.
 * Um exemplo de conteudo e mostrado a seguir:<br>
 * <br>
 * <p><code>
 * &lt;DOCUMENTO mapclass=""&gt;<br>
 * &nbsp;&nbsp;&lt;TAG origem="Tag Fonte" destino="Tag Destino" /&gt;<br>
 * &nbsp;&nbsp;&lt;TAGGROUP origem="Grupo Fonte" destino="Grupo Destino" /&gt;<br>
 * &nbsp;&nbsp;&lt;ATTR tagorigem="Tag Fonte" origem="Atributo Fonte" destino="Atributo Destino" /&gt;<br>
 * &nbsp;&nbsp;&lt;GROUPITEM esgroup="S" origem="xpath fonte" destino="xpath destino" /&gt;
 * </code></p><br>
 * <br>
 * Outros parametros sao o ng_revlkp (busca reversa) e a classe de mapeamento (MapClass).
 */
public class MAPProcessor implements ErrorHandler, EntityResolver, URIResolver, ErrorListener {
	/**
	 * The factory and reader are built on the first applyXSL and then reused. The reader's content
	 * handler is replaced on each call, so one instance serves one translation at a time.
	 */
	private transient SAXTransformerFactory tFactory;
	private transient XMLReader reader;
	/**
	 * Resource names are resolved relative to this class's package by getResourceAsStream.
	 */
	private static final String MAP_FILE = "map.xsl";
	/**
	 * These are the names of the XSL parameters, so they must match the param names declared in
	 * the stylesheets.
	 */
	private static final String MAP_TRANS_TOKEN = "ng_map";
	private static final String MAP_REV_LOOKUP_TOKEN = "ng_revlkp";
	private static final String MAP_CUSTOM_CLASS_FILE = "class.xsl";


	/**
	 * Traduz um documento XML dentro do padrao da tecnologia associando o seu
	 * resultado como uma string, usando uma classe de mapeamento.
	 * 
	 * @param source origem do xml a ser traduzido
	 * @param map classe de mapeamento
	 * @param revLookup indica busca reversa
	 * @return <code>String</code> contendo o resultado do XML traduzido
	 */
	@Deprecated
	public String map(InputStream source, AbstractMapping map, final boolean revLookup) throws Exception {
		// toString decodes with the platform default charset. Use mapAsByte to get the raw bytes.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			map(source, baos, map, revLookup);
		}
		finally {
			// Closing a ByteArrayOutputStream has no effect, so its contents can still be read
			// afterwards.
			baos.close();
		}
		return baos.toString();
	}

	
	/**
	 * Traduz um documento XML dentro do padrao da tecnologia associando o seu
	 * resultado como um array de bytes, usando uma classe de mapeamento.
	 * 
	 * @param source origem do xml a ser traduzido
	 * @param map classe de mapeamento
	 * @param revLookup indica busca reversa
	 * @return array de bytes contendo o resultado do XML traduzido
	 */
	public byte[] mapAsByte(final InputStream source, AbstractMapping map, final boolean revLookup) throws Exception {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			map(source, baos, map, revLookup);
		}
		finally {
			baos.close();
		}
		return baos.toByteArray();
	}

	
	/**
	 * Traduz um documento XML dentro do padrao da tecnologia escrevendo o seu
	 * resultado no destino, usando uma classe de mapeamento e o arquivo class.xsl.
	 * A classe e inicializada antes e finalizada apos a traducao.
	 * 
	 * @param source origem do xml a ser traduzido
	 * @param target destino do XML traduzido
	 * @param mapSource classe de mapeamento
	 * @param revLookup indica busca reversa
	 */
	public void map(InputStream source, OutputStream target,
			AbstractMapping mapSource, boolean revLookup)
					throws Exception {
		// This path uses class.xsl and sets only ng_revlkp. The stylesheet never receives ng_map
		// here.
		final InputStream input = getClass().getResourceAsStream(MAP_CUSTOM_CLASS_FILE);
		Properties props = new Properties();
		props.setProperty(MAP_REV_LOOKUP_TOKEN, String.valueOf(revLookup));
		try {
			// init runs inside the try, so destroy still runs if init throws. A subclass's destroy
			// must cope with a failed init.
			if(mapSource != null) {
				mapSource.init();
			}
			applyXSL(source, input, target, props, mapSource);
		}
		finally {
			if(mapSource != null) {
				mapSource.destroy();
			}
			// input is null when the resource is not found in the package.
			if(input != null) {
				input.close();
			}
		}
	}
	

	/**
	 * Traduz um documento XML dentro do padrao da tecnologia associando o seu
	 * resultado como uma string. O descritor de traducao deve seguir a
	 * definicao de um NgMap.
	 * 
	 * @param source origem do xml a ser traduzido
	 * @param mapSource descritor de traducao
	 * @param revLookup indica busca reversa
	 * @return <code>String</code> contendo o resultado do XML traduzido
	 */
	public String map(InputStream source, String mapSource, boolean revLookup) throws IOException, TransformerException, SAXException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			map(source, baos, mapSource, revLookup);
		}
		finally {
			baos.close();
		}
		return baos.toString();
	}


	/**
	 * Traduz um documento XML dentro do padrao da tecnologia associando o seu
	 * resultado como um array de bytes. O descritor de traducao deve seguir a
	 * definicao de um NgMap.
	 * 
	 * @param source origem do xml a ser traduzido
	 * @param mapSource descritor de traducao
	 * @param revLookup indica busca reversa
	 * @return array de bytes contendo o resultado do XML traduzido
	 */
	public byte[] mapAsByte(InputStream source, String mapSource, boolean revLookup)
			throws IOException, TransformerException, SAXException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			map(source, baos, mapSource, revLookup);
		}
		finally {
			baos.close();
		}
		return baos.toByteArray();
	}


	/**
	 * Traduz um documento XML dentro do padrao da tecnologia escrevendo o seu
	 * resultado no destino, usando o arquivo map.xsl. O descritor de traducao
	 * deve seguir a definicao de um NgMap.
	 * 
	 * @param source origem do xml a ser traduzido
	 * @param target destino do XML traduzido
	 * @param mapSource descritor de traducao
	 * @param revLookup indica busca reversa
	 */
	public void map(InputStream source, OutputStream target, String mapSource, boolean revLookup)
			throws IOException, TransformerException, SAXException
	{
		final InputStream input = getClass().getResourceAsStream(MAP_FILE);
		Properties props = new Properties();
		// mapSource must not be null, because Properties rejects null values.
		props.setProperty(MAP_TRANS_TOKEN, mapSource);
		props.setProperty(MAP_REV_LOOKUP_TOKEN, String.valueOf(revLookup));
		try {
			applyXSL(source, input, target, props, null);
		}
		finally {
			if(input != null) {
				input.close();
			}
		}
	}

	
	/**
	 * Aplica uma definicao XSL em um documento XML por meio de um evento
	 * SAX administrado atraves do motor XSLT.
	 * 
	 * @param source origem do XML
	 * @param xsl definicao de estilo
	 * @param target destino do XML
	 * @param properties de parametros para o documento XSL
	 * @param map classe de mapeamento, ou null
	 * @throws IOException
	 */
	public void applyXSL(
			InputStream source, InputStream xsl, OutputStream target,
			Properties properties, AbstractMapping map)
					throws IOException, TransformerException, SAXException
	{
		// a fabrica e criada apenas uma vez e reaproveitada
		if(tFactory == null) {
			tFactory = (SAXTransformerFactory)TransformerFactory.newInstance();
			tFactory.setURIResolver(this);
			tFactory.setErrorListener(this);
		}
		// A new handler is compiled from the stylesheet stream on every call. Only the factory is
		// reused.
		final TransformerHandler xformHandler = tFactory.newTransformerHandler(new StreamSource(xsl));
		// errors raised while transforming fail the translation, as the factory's do
		xformHandler.getTransformer().setErrorListener(this);
		// tranlada o parametro de traducao
		String transToken = properties.getProperty(MAP_TRANS_TOKEN);
		// Parameters are set only when present, so an absent one keeps the stylesheet's default.
		if(transToken != null) {
			xformHandler.getTransformer().setParameter(MAP_TRANS_TOKEN, transToken);
		}
		// tranlada o parametro de tipo de lookup
		String revLookupToken = properties.getProperty(MAP_REV_LOOKUP_TOKEN);
		if(revLookupToken != null) {
			xformHandler.getTransformer().setParameter(MAP_REV_LOOKUP_TOKEN, revLookupToken);
		}
		// adiciona a classe de mapeamento
		if(map != null) {
			// The object itself is passed as the parameter. MappingProxy.init reads it back under
			// this exact name.
			xformHandler.getTransformer().setParameter("MapClass", map);
		}
		// prepara a saida
		xformHandler.setResult(new StreamResult(target));
		// o leitor SAX e criado apenas uma vez, sem validacao nem entidades externas
		if(reader == null) {
			// Features are applied only when the reader is created. A parser that does not
			// recognise one of them makes setFeature throw.
			reader = XMLReaderFactory.createXMLReader();
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/validation", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setErrorHandler(this);
		}
		// Rebinding on every call makes the reused reader feed the current handler.
		reader.setContentHandler(xformHandler);
		reader.parse(new InputSource(source));
	}

	
	/**
	 * @see org.xml.sax.ErrorHandler#error(SAXParseException)
	 */
	@Override
	public void error(final SAXParseException exc) throws SAXException {
		// Any parse error, even a recoverable one, aborts the whole translation.
		throw new SAXException("Error: " + exc.getMessage(), exc);
	}
	

	/**
	 * @see org.xml.sax.ErrorHandler#fatalError(SAXParseException)
	 */
	@Override
	public void fatalError(final SAXParseException exc) throws SAXException {
		throw new SAXException("Fatal Error: " + exc.getMessage(), exc);
	}
	

	/**
	 * @see org.xml.sax.ErrorHandler#warning(SAXParseException)
	 */
	@Override
	public void warning(final SAXParseException exc) throws SAXException {
		// Warnings also abort the parse.
		throw new SAXException("Error: " + exc.getMessage(), exc);
	}
	

	/* (non-Javadoc)
	 * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
	 */
	@Override
	public Source resolve(String href, String base) throws TransformerException {
		// href is looked up first on the system class path, then as a file path relative to the
		// working directory. base is not used.
		InputStream input = ClassLoader.getSystemResourceAsStream(href);
		if(input == null) {
			try {
				input = new FileInputStream(href);
			}
			catch(IOException exc) {
				// FileNotFoundException is an IOException, so a missing file ends up here.
				throw new TransformerException("File '" + href + "' not found !", exc);
			}
		}
		return new StreamSource(input);
	}


	/* (non-Javadoc)
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	@Override
	public InputSource resolveEntity(String publicId, String href) throws SAXException, IOException {
		// This uses the same lookup as resolve. A missing file propagates as
		// FileNotFoundException.
		InputStream input = ClassLoader.getSystemResourceAsStream(href);
		if(input == null) {
			input = new FileInputStream(href);
		}
		return new InputSource(input);
	}


	/* (non-Javadoc)
	 * @see javax.xml.transform.ErrorListener#warning(javax.xml.transform.TransformerException)
	 */
	@Override
	public void warning(final TransformerException exception) throws TransformerException {
		// Every transformer warning or error is rethrown, so none is silently ignored.
		throw exception;
	}
	

	/* (non-Javadoc)
	 * @see javax.xml.transform.ErrorListener#error(javax.xml.transform.TransformerException)
	 */
	@Override
	public void error(final TransformerException exception) throws TransformerException {
		throw exception;
	}


	/* (non-Javadoc)
	 * @see javax.xml.transform.ErrorListener#fatalError(javax.xml.transform.TransformerException)
	 */
	@Override
	public void fatalError(final TransformerException exception) throws TransformerException {
		throw exception;
	}
}
