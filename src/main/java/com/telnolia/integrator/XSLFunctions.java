/*
 * Provides the extension elements and functions that Xalan stylesheets call. Element handlers read
 * their attributes through getAttribute, which evaluates them against the current context node,
 * and read their body text through transformToString. Property and variable elements read and
 * write a Properties map. That map is the transformer parameter "Properties" or "Variables" when
 * the caller supplied one, and otherwise a map held by this instance, so values persist between
 * calls on the same instance. The remaining members format dates and numbers, convert files to and
 * from Base64, change case, and test whether certificate resources are present on the classpath.
 */
package com.telnolia.integrator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.ElemTemplateElement;
import org.apache.xalan.transformer.TransformerImpl;
import org.w3c.dom.Node;


public class XSLFunctions {
	private static final Log LOG = LogFactory.getLog(XSLFunctions.class);
	
	/**
	 * Versao da extensao do Integrador. Formato:
	 * $PRODUCTVERSION$<major>.<minor>$COMPONENTVERSION$<component>$
	 */
	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0021$";
	
	/**
	 * Holds "Properties" values only when the transformer has no "Properties" parameter; it lives
	 * as long as this instance.
	 */
	private final transient Properties localProperties = new Properties();
	  
	/**
	 * Holds "Variables" values only when the transformer has no "Variables" parameter.
	 */
	private final transient Properties varProperties   = new Properties();
	
	/**
	 * Shared by every formatdate call, which re-applies its pattern before each parse and each
	 * format, so no pattern carries over between calls.
	 */
	private final transient SimpleDateFormat sdf       = new SimpleDateFormat();
	
	public String setProperty (XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		return setProperty (context, extElem, "Properties", localProperties);
	}

	public String getProperty (XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		return getProperty (context, extElem, "Properties", localProperties);
	}

	public String setVariable (XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		return setProperty (context, extElem, "Variables", varProperties);
	}

	public String getVariable (XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		return getProperty (context, extElem, "Variables", varProperties);
	}
	
	/**
	 * Reads the name and default attributes, then picks the transformer-supplied map or the
	 * fallback map. A missing key returns the default, or "" when no default attribute exists, so
	 * an unset name with no default yields "".
	 */
	private String getProperty (XSLProcessorContext context, ElemExtensionCall extElem, String paramName, Properties defaultProps) throws Exception {
		String name         = getAttribute ("name",    context, extElem);
		String defaultValue = getAttribute ("default", context, extElem);
		
		// The cast requires any parameter stored under this name to be a Properties; any other
		// type throws ClassCastException.
		Properties properties = (Properties) context.getTransformer().getParameter(paramName);
		
		// default is using integrator internal properties
		if (properties == null) {
			properties = defaultProps;
		}
		
		return properties.getProperty (name, defaultValue == null
				                             ? ""
				                             : defaultValue);
	}
	
	/**
	 * Stores the element's rendered body, trimmed, under the name attribute. It returns "" so the
	 * element adds nothing to the output. A transformer-supplied map receives the write, so the
	 * caller that passed it in can read the values afterward.
	 */
	private String setProperty (XSLProcessorContext context, ElemExtensionCall extElem, String paramName, Properties defaultProps) throws Exception {
		String name  = getAttribute ("name", context, extElem);
		String value = transformToString (context, extElem).trim();
		
		Properties properties = (Properties) context.getTransformer().getParameter(paramName);
		
		// default is using integrator internal properties
		if (properties == null) {
			properties = defaultProps;
		}
		
		properties.setProperty(name, value);
		
		return "";
	}
	
	/**
	 * Builds a spec string from the optional attributes and hands it, with the name, to
	 * IntegratorUtil.replaceCounterFunction. With format="000" and resetonchange="a" the spec is
	 * "counter(format:000;reset:a;)". With neither attribute it is "counter()".
	 */
	public String counter(XSLProcessorContext context, ElemExtensionCall extElem)
	    throws Exception {
	    String name = getAttribute("name", context, extElem);
	    String format = getAttribute("format", context, extElem);
	    String resetOnChange = getAttribute("resetonchange", context, extElem);
	    StringBuilder sBuilder = new StringBuilder("counter(");
	
	    if(format != null) {
	      sBuilder.append("format:").append(format);
	      sBuilder.append(';');
	    }
	
	    if(resetOnChange != null) {
	      sBuilder.append("reset:").append(resetOnChange);
	      sBuilder.append(';');
	    }
	    sBuilder.append(')');
	    return IntegratorUtil.replaceCounterFunction(sBuilder.toString(), name);
	}
	  
	
	/**
	 * Parses the body with informat, or uses the current time when the body is empty. It then
	 * applies the optional offsets and formats the result with outformat. Offsets may be negative,
	 * and a non-numeric offset throws NumberFormatException.
	 */
	public String formatdate(XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		String outformat   = getAttribute ("outformat", context, extElem);
		String indate      = transformToString (context, extElem);
		String adddatestr  = getAttribute ("adddate",   context, extElem);
		String addmonthstr = getAttribute ("addmonth",  context, extElem);
		String addyearstr  = getAttribute ("addyear",   context, extElem);
		String addhourstr  = getAttribute ("addhour",   context, extElem);
		String addminutestr= getAttribute ("addminute", context, extElem);
		String addsecondstr= getAttribute ("addsecond", context, extElem);
		Date   date;
		
		if (indate != null && !indate.equals("")) {
			// Read only when there is a body to parse, so informat must be given whenever the body
			// is non-empty.
			String informat = getAttribute ("informat", context, extElem);
			
		    sdf.applyPattern(informat);
		    
		    // Leading and trailing whitespace is trimmed first. DateFormat.parse(String) may stop
		    // before the end of the text, so trailing characters need not cause a failure.
		    date = sdf.parse(indate.trim());
		} else {
			date = new Date();
		}
		
		Calendar cal = new GregorianCalendar();
		
		cal.setTime(date);
		// The order is days, months, years, hours, minutes, seconds. A month add clamps the day,
		// so Jan 31 with addmonth=1 becomes the last day of February, whatever days were added
		// first.
		cal.add(Calendar.DATE,        (adddatestr  != null && !"".equals(adddatestr))  ? Integer.parseInt(adddatestr)   : 0);
		cal.add(Calendar.MONTH,       (addmonthstr != null && !"".equals(addmonthstr)) ? Integer.parseInt(addmonthstr)  : 0);
		cal.add(Calendar.YEAR,        (addyearstr  != null && !"".equals(addyearstr))  ? Integer.parseInt(addyearstr)   : 0);
		cal.add(Calendar.HOUR,        (addhourstr  != null && !"".equals(addhourstr))  ? Integer.parseInt(addhourstr)   : 0);
		cal.add(Calendar.MINUTE,      (addminutestr!= null && !"".equals(addminutestr))? Integer.parseInt(addminutestr) : 0);
		cal.add(Calendar.SECOND,      (addsecondstr!= null && !"".equals(addsecondstr))? Integer.parseInt(addsecondstr) : 0);

		date = cal.getTime();
		
		sdf.applyPattern (outformat);
		
		return sdf.format (date);
	}
	
	/**
	 * Decodes the element body and writes it to the path in the file attribute. The method returns
	 * nothing, so no output is produced.
	 */
	public void decodeFromBase64(XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
	    String filename = getAttribute("file", context, extElem);
	    String base64Contents = transformToString(context, extElem);
	    decodeFromBase64(filename, base64Contents);
	 }
	 
	 public void decodeFromBase64(String fileName, String contents) throws Exception {
		    // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
		    // so wrapped input decodes as one block.
		    byte[] bytes = java.util.Base64.getMimeDecoder().decode(contents);
		    FileOutputStream outStream = null;
		    try {
		        // FileOutputStream truncates any existing file at this path before writing.
		        outStream = new FileOutputStream(fileName);
		        outStream.write (bytes);
		        outStream.flush ();
		    } finally {
		        if (outStream != null) {
		            outStream.close ();
		        }
		    }
	}
	
	/**
	 * Locale.US symbols fix '.' as the decimal separator and ',' as the grouping separator
	 * whatever the JVM locale is. For example, 1234.5 with "#,##0.00" gives "1,234.50".
	 */
	public String formatNumber (double number, String format) throws Exception {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols (Locale.US);
		DecimalFormat        fmt = new DecimalFormat (format, dfs);
		return fmt.format (number);
	}
	
	public String encodeToBase64(XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
	    String filename = getAttribute("file", context, extElem);
	    return encodeToBase64(filename);
	}
	 
	/**
	 * Reads the whole file into memory in 4096-byte chunks, then encodes it.
	 */
	public String encodeToBase64(String filename) throws Exception {
		ByteArrayOutputStream baos = null;
		FileInputStream stream = null;
		try {
			baos = new ByteArrayOutputStream();
			stream = new FileInputStream(filename);
			int len;
			byte buf[] = new byte[4096];
			while ((len = stream.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
		} finally {
			baos.close();
			if (stream != null) {
				stream.close();
			}
		}
		// Lines are 76 characters long and separated by the platform line separator. No separator
		// follows the last line.
		return java.util.Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(baos.toByteArray());
	}
	
	public String toupper(XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		String val = transformToString(context, extElem);
		// Uses the JVM default locale, so results can differ between machines for locale-sensitive
		// letters.
		return val.toUpperCase(Locale.getDefault());
	}
	 
	public String tolower(XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		String val = transformToString(context, extElem);
		return val.toLowerCase(Locale.getDefault());
	}
	
	/**
	 * Renders the extension element's children as a string. It calls, through reflection,
	 * whichever of the two transformToString overloads the runtime TransformerImpl exposes.
	 * Exceptions from the called method arrive wrapped in InvocationTargetException.
	 */
	private String transformToString (XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		TransformerImpl transformer = context.getTransformer();
        String result;
		try {
			// tenta primeiro a assinatura com tres parametros
	        Method method = transformer.getClass().getMethod("transformToString", new Class[] {ElemTemplateElement.class, org.w3c.dom.Node.class, org.apache.xml.utils.QName.class});
	        // The three-argument form receives the current context node and a null QName.
	        result = (String) method.invoke(transformer, (Object[]) new Object[] {extElem, context.getContextNode(), null});
		} catch (NoSuchMethodException nme) {
			// sem essa assinatura, usa a que recebe apenas o ElemTemplateElement
	        Method method = transformer.getClass().getMethod("transformToString", new Class[] {ElemTemplateElement.class});
	        result = (String) method.invoke(transformer, (Object[]) new Object[] {extElem});
		}
		return result;
	}
	
	/**
	 * Evaluates an attribute of the extension element. A document-fragment context is replaced by
	 * its first child. Without a context node, the raw attribute value is returned unevaluated.
	 * Callers treat a null result as an absent attribute.
	 */
	private String getAttribute (String att, XSLProcessorContext context, ElemExtensionCall extElem) throws Exception {
		Node node = context.getContextNode();
		
		if (node != null && node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
			node = node.getFirstChild ();
		}
		
		String result;
		if (node == null) {
			result = extElem.getAttribute(att);
		} else {
			result = extElem.getAttribute(att, node, context.getTransformer());
		}
		
		return result;
	}

  	/**
  	 * Certifica de o certificado nfe existe. Se "true", indica o certificado existe.
  	 * Retorna "false", caso o certificado nao existe.
  	 *
  	 *
  	 * @return certificado existe. True|False
  	 */
  	public boolean checkNFe() {
  		InputStream stream = null;
  		try {
  			// Only the resource's presence is tested; the system class loader is used, and the
  			// stream is never read.
  			stream = ClassLoader.getSystemResourceAsStream("nfe.certs");
  			return(stream != null);
  		} finally {
  			try {
  				if(stream != null) {
  					stream.close();
  				}
  			} catch(IOException e) {
  				// A failure to close does not change the result; it is only logged at debug level.
  				LOG.debug(e.getMessage());
  			}
  		}
  	}

  	/**
  	 * Verifica se algum dos certificados NFe, CTe ou NFSe existe. Se "true", indica que ao menos um existe.
  	 * Retorna "false", caso nenhum exista.
  	 *
  	 *
  	 * @return certificado existe. True|False
  	 */
  	public boolean checkSPED() {
  		// Short-circuits in the order NFe, CTe, NFSe, so later lookups run only while earlier ones
  		// fail.
  		return(checkNFe() || checkCTe() || checkNFSe());
  	}

    /**
  	 * Certifica se o certificado nfe, para for NFSE existe. Se "true", indica o certificado existe.
  	 * Retorna "false", caso o certificado nao existe.
  	 *
  	 *
  	 * @return certificado existe. True|False
  	 */
  	public boolean checkNFSe() {
  		InputStream stream = null;
  		try {
  			stream = ClassLoader.getSystemResourceAsStream("nfse.certs");
  			return(stream != null);
  		} finally {
  			try {
  				if(stream != null) {
  					stream.close();
  				}
  			} catch(IOException e) {
  				LOG.debug(e.getMessage());
  			}
  		}
  	}

    /**
  	 * Certifica se o certificado nfe, para for CTE existe. Se "true", indica o certificado existe.
  	 * Retorna "false", caso o certificado nao existe.
  	 *
  	 *
  	 * @return certificado existe. True|False
  	 */
  	public boolean checkCTe() {
  		InputStream stream = null;
  		try {
  			stream = ClassLoader.getSystemResourceAsStream("cte.certs");
  			return(stream != null);
  		} finally {
  			try {
  				if(stream != null) {
  					stream.close();
  				}
  			} catch(IOException e) {
  				LOG.debug(e.getMessage());
  			}
  		}
  	}

}
