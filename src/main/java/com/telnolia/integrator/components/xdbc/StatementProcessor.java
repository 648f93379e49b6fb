/*
 * Runs SQL described in an XML message against a JDBC connection and builds an XML response
 * document rooted at XDBCDoc. The process method parses the input, runs each CreateXDBCVar query,
 * and keeps the first row of its result as a named string array in htVars. It then replaces every
 * UseXDBCVar element with the text of the chosen column, and only after that walks the root's
 * Statement and Include children. A Statement binds typed Parameter values to a prepared
 * statement; a select gives one element per result row with one child per column, and any other
 * statement gives an UpdatedRows count. setConnection must be called before processing, since con
 * is used directly.
 */
package com.telnolia.integrator.components.xdbc;

import com.telnolia.commons.xml.utils.XMLUtil;
import com.telnolia.integrator.IntegratorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;


/**
 * Process statement messages. Handles singles or multiples statements.
 */
public class StatementProcessor {
	private static final Log LOG = LogFactory.getLog(StatementProcessor.class);

	/**
	 * Shared by all date, datetime and time parameters; each use applies its own pattern right
	 * before parsing, so one parameter's pattern never leaks into the next.
	 */
	private final transient SimpleDateFormat sdf = new SimpleDateFormat();
	private transient Connection con;
	/**
	 * Maps a variable name to the first-row column values of its CreateXDBCVar query, indexed from
	 * zero; cleared at the start of each process call, so variables do not carry over between
	 * messages.
	 */
	private final transient Hashtable htVars = new Hashtable();
	/**
	 * When true, an SQLException from executing a non-select statement is swallowed and that
	 * statement adds no element; failures in selects, in parameter binding or in preparing the
	 * statement still propagate.
	 */
	private transient boolean ignoreSqlErrors;

	/**
	 * Sets the connection used to run the statements.
	 */
	public void setConnection(Connection con){
		this.con=con;
	}
	/**
	 * Closes the connection.
	 */
	public void close() throws Exception {
		con.close();
	}

	/**
	 * Process an XDBC message and return the result as a string.
	 * 
	 * @param contents
	 *            Message with XDBC statements.
	 * @return Response to specified statement(s).
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	public String getMessage(String contents) throws Exception {
		return XMLUtil.toString(process(contents));
	}

	/**
	 * Process an XDBC message and return the result Document.
	 * 
	 * @param msg
	 *            Message with XDBC statements.
	 * @return Response to specified statement(s).
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	public Document process(String msg) throws Exception {
		// String.getBytes uses the platform default charset, so the XML parser sees bytes in that
		// encoding.
		ByteArrayInputStream bais = new ByteArrayInputStream(msg.getBytes());
		try {
			return process(bais);
		} finally {
			bais.close();
		}
	}

	/**
	 * Process an input stream and return the result Document.
	 * 
	 * @param input
	 *            Input stream with XDBC statements.
	 * @return Response to specified statement(s).
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	public Document process(InputStream input) throws Exception {
		// Clears variables from the previous message before any are created for this one.
		htVars.clear();
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		final DocumentBuilder parser = factory.newDocumentBuilder();
		final Document retDoc = parser.newDocument();
		final Element retEle = (Element) retDoc.appendChild(retDoc.createElement("XDBCDoc"));

		// Creates and replace variables
		final Document doc = parser.parse(input);
		// Variables must be resolved before statements are walked, because SQL and Parameter text
		// may contain UseXDBCVar elements that become plain text here.
		compileVars(doc);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Doc After Compiling: " + XMLUtil.toString(doc));
		}

		final Element root = doc.getDocumentElement();
		final NodeList nodeList = root.getChildNodes();

		// Only direct children of the root are handled here; Statements nested inside a Statement
		// run from statement() once per result row, and Include elements are deep-copied into the
		// response unchanged.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);

			if (node instanceof Element) {
				Element element = (Element) node;
				if (element.getTagName().equals("Statement")) {
					statement(element, retDoc, retEle);
				}
				if (element.getTagName().equals("Include")) {
					retEle.appendChild(retDoc.importNode(element, true));
				}
			}
		}
		return retDoc;
	}

	private void compileVars(Document doc) throws Exception {
		final NodeList nlCreate = doc.getElementsByTagName("CreateXDBCVar");
		final NodeList nlUse = doc.getElementsByTagName("UseXDBCVar");
		createVariables(doc, nlCreate);
		replaceVariables(doc, nlUse);
	}

	private void createVariables(Document doc, NodeList nlCreate) throws Exception {
		Statement stmt=null;
		try {
			stmt = con.createStatement();
			for (int i = 0; i < nlCreate.getLength(); i++) {
				ResultSet retSet = null;
				try {
					final Node node = nlCreate.item(i);
					// The query is the trimmed value of the element's first child, so that child
					// must be a text node holding the SQL.
					retSet = stmt.executeQuery(node.getFirstChild().getNodeValue().trim());
					final String name = XMLUtil.getAttribute(node, "name", "Unnamed" + i);
					htVars.put(name, getModelVar(retSet));
					Node parent = node.getParentNode();
					if (parent == null) {
						parent = doc;
					}
					// Removing the element keeps the variable query text out of any surrounding
					// SQL or Parameter content.
					parent.removeChild(node);
				} finally {
					try {
						if (retSet != null) {
							retSet.close();
						}
					} catch (Exception e) {
						LOG.debug(e.getMessage());
					}
				}
			}
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				LOG.debug(e.getMessage());
			}
		}
	}

	private void replaceVariables(Document doc, NodeList nlUse) {
		int i;
		String name = null;
		int idx = 0;
		final int total = nlUse.getLength();
		// Copying into an array first keeps the loop stable, because replacing nodes changes the
		// live list returned by getElementsByTagName.
		final Node[] nodes = new Node[total];
		for (i = 0; i < total; i++) {
			nodes[i] = nlUse.item(i);
		}
		for (i = 0; i < total; i++) {
			final Node old = nodes[i];
			String token = XMLUtil.getAttribute(old, "name", "Unnamed" + i);
			// Splits a name like cust[2] on the bracket characters into cust and 2, picking the
			// third column; a name without brackets uses index 0, and a non-numeric index throws
			// NumberFormatException.
			StringTokenizer splitter = new StringTokenizer(token, "[]");
			name = splitter.nextToken();
			idx = Integer.parseInt(splitter.hasMoreTokens() ? splitter.nextToken() : "0");
			final String[] line = (String[]) htVars.get(name);
			// An unknown variable or an index past the last column yields empty text rather than
			// an error.
			final Text newNode = doc.createTextNode((line != null) && (line.length > idx) ? line[idx] : "");
			Node parent = old.getParentNode();
			if (parent == null) {
				parent = doc;
			}
			parent.replaceChild(newNode, old);
		}
	}

	/**
	 * Reads only the first row; column i+1 of the result lands in slot i, and no rows gives null.
	 */
	private String[] getModelVar(ResultSet rs) throws Exception {
		final int colCount = rs.getMetaData().getColumnCount();
		String val[] = null;
		if (rs.next()) {
			val = new String[colCount];
			for (int i = 0; i < colCount; i++) {
				val[i] = getValue(rs, i + 1);
			}
		}
		return val;
	}

	private void statement(Element srcEle, Document retDoc, Element retEle) throws Exception {
		PreparedStatement ps = null;
		Element sql = null;
		String nameSql = "Unnamed";
		final NodeList nl = srcEle.getChildNodes();
		try {
			// is there any SQL statement
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);

				if (node instanceof Element) {
					Element element = (Element) node;
					if (element.getTagName().equals("SQL")) {
						sql = element;
						nameSql = sql.getAttribute("name");
						nameSql = (nameSql == null || nameSql.length() == 0 ? "Unnamed" : nameSql);
						break;
					}
				}
			}
			// processes statement only if there is any sql statement on the
			// current statement element
			if (sql != null) {
				String sqlStatement = sql.getFirstChild().getNodeValue().trim(); 
				LOG.debug("sqlStatement: "+ sqlStatement);
				ps = con.prepareStatement(sqlStatement);
				// Placeholders are numbered by the order of Parameter elements in the document, so
				// that order must match the question marks in the SQL.
				int count = 0;
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);

					if (node instanceof Element) {
						Element element = (Element) node;
						if (element.getTagName().equals("Parameter")) {
							final Element param = (Element) nl.item(i);
							final String type = param.getAttribute("type");
							String dateFormat = param.getAttribute("datetimeformat");

							Node n = param.getFirstChild();
							// A Parameter without content gives null, which binds 0 for numeric
							// types, SQL NULL for string and date types, and false for boolean.
							final String value = (n == null ? null : n.getNodeValue());
							if (type.equalsIgnoreCase("string")) {
								ps.setString(++count,value);
							} else if (type.equalsIgnoreCase("int")) {
								ps.setInt(++count,(value == null ? 0 : Integer.parseInt(value)));
							} else if (type.equalsIgnoreCase("double")) {
								ps.setDouble(++count,(value == null ? 0. : Double.parseDouble(value)));
							} else if (type.equalsIgnoreCase("float")) {
								ps.setFloat(++count,(value == null ? 0 : Float.parseFloat(value)));
							} else if (type.equalsIgnoreCase("date")) {
								if ("".equals(dateFormat)) {
									dateFormat = "dd/MM/yyyy";
								}
								sdf.applyPattern(dateFormat);
								ps.setDate(++count,(value == null ? null : new java.sql.Date(sdf.parse(value).getTime())));
							} else if (type.equalsIgnoreCase("timestamp")||type.equalsIgnoreCase("datetime")) {
								if ("".equals(dateFormat)) {
									dateFormat = "dd/MM/yyyy HH:mm:ss";
								}
								sdf.applyPattern(dateFormat);
								ps.setTimestamp(++count,(value == null ? null : new Timestamp(sdf.parse(value).getTime())));
							} else if (type.equalsIgnoreCase("time")) {
								if ("".equals(dateFormat)) {
									dateFormat = "HH:mm:ss";
								}
								sdf.applyPattern(dateFormat);
								ps.setTime(++count,(value == null ? null : new java.sql.Time(sdf.parse(value).getTime())));
							} else if (type.equalsIgnoreCase("binary")) {
								byte[] source = java.util.Base64.getMimeDecoder().decode(value);
								// An empty decoded array is replaced by one zero byte, so the
								// stream length passed is 1 rather than 0.
								ps.setBinaryStream(++count,(source == null ? null : new ByteArrayInputStream(setBlank(source))),(source == null ? 0 : setBlank(source).length));
							} else if (type.equalsIgnoreCase("boolean")) {
								ps.setBoolean(++count,(value != null ? ((value.equalsIgnoreCase("true") || value.equals("1"))) : false));
							} else if (type.equalsIgnoreCase("characterstream")) {
								// An empty string is sent as a single space of length 1.
								ps.setCharacterStream(++count,new StringReader(setBlank(value)),setBlank(value).length());	
							} else {
								// An unrecognised type attribute aborts the whole statement; the
								// finally block still closes the prepared statement.
								throw new IntegratorException("TYPE NOT DEFINED: " + type);
							}//end third if
						}//end second if
					}//end first if
				}//end first loop

				// Case-insensitive check of the first six characters of the trimmed SQL: SELECT a
				// FROM t runs as a query, while any other text goes through executeUpdate.
				final boolean isSelect = sqlStatement.regionMatches(true, 0, "select", 0, "select".length());

				if (isSelect) {
					final ResultSet rs = ps.executeQuery();
					final ResultSetMetaData md = rs.getMetaData();
					final Vector colName = new Vector();
					final int colCount = md.getColumnCount();

					for (int i = 1; i <= colCount; i++) {
						colName.addElement(md.getColumnName(i));
					}
					while (rs.next()) {
						Element row = (Element) retEle.appendChild(retDoc.createElement(nameSql));
						for (int i = 0; i < colCount; i++) {
							// Column names from the metadata are used directly as element tag
							// names.
							Element column = (Element) row.appendChild(retDoc.createElement((String) colName.elementAt(i)));
							final int colIndex = i + 1;
							final String data = getValue(rs, colIndex);
							// Values are trimmed, so leading and trailing padding from fixed-width
							// columns is dropped.
							column.appendChild(retDoc.createTextNode(String.valueOf(data).trim()));
						}
						// this will take care of any nested Statement Elements
						// inside this Statement Element
						for (int i = 0; i < nl.getLength(); i++) {
							Node node = nl.item(i);

							if (node instanceof Element) {
								Element element = (Element) node;
								if (element.getTagName().equals("Statement")) {
									statement(element, retDoc, row);
								}
							}
						}
					}
				} else {
					try {
						final int rowCount = ps.executeUpdate();
						// For example, an update touching 3 rows under SQL named upd adds upd with
						// a child UpdatedRows holding 3.
						final Element row = (Element) retEle.appendChild(retDoc.createElement(nameSql));
						final Element column = (Element) row.appendChild(retDoc.createElement("UpdatedRows"));
						column.appendChild(retDoc.createTextNode(String.valueOf(rowCount)));
					} catch (SQLException e) {
						if (ignoreSqlErrors) {
							if (LOG.isDebugEnabled()) {
								LOG.error("SQL Error: " + e.getMessage(), e);
							}
						} else {
							throw e;
						}
					}
				}
			}
		} finally {
			// Closes the prepared statement whether binding, execution or a nested statement
			// succeeded or threw.
			if (ps != null) {
				ps.close();
			}
		}
	}

	private String getValue(ResultSet rs, int colIndex) throws Exception {
		final String data;
		// Binary column types are returned as MIME Base64 text in 76-character lines split by the
		// platform line separator; everything else, CLOB included, is read with getString.
		final int colType = rs.getMetaData().getColumnType(colIndex);
		switch (colType) {
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.BLOB:
			java.util.Base64.Encoder enc = java.util.Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
			byte b[] = inputStreamByteArray(rs.getBinaryStream(colIndex));
			// A SQL NULL binary value comes back as a null stream and becomes an empty string,
			// just like a NULL string column, so the output cannot tell NULL from empty.
			data = (b == null ? "" : enc.encodeToString(b));
			break;
		case Types.CLOB:
		default:
			final String s = rs.getString(colIndex);
			data = (s == null ? "" : s);
			break;
		}
		return data;
	}

	// Empty values are replaced by a single blank byte / space
	private byte[] setBlank(byte[] b) {
		if ((b!=null) && ((b.length)==0)){
			return new byte[1];
		}
		else{
				return b;
			}
	}
	/**
	 * Only an empty string is changed, to one space; null is returned as is.
	 */
	private String setBlank(String value) {
		if ((value!=null) && 	value.equals("")){
			return " ";
		}
		else { 
			return value;
		}
	}
	
	/**
	 * Reads the stream fully in 32 KB chunks until read returns -1; a null stream yields null, and
	 * an IOException is rethrown as SQLException with the same message.
	 */
	private byte[] inputStreamByteArray(InputStream is) throws SQLException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = null;
		try {
			if (is == null) {
				return null;
			}
			final byte[] buffer = new byte[32768];
			int len = 0;
			while ((len = is.read(buffer, 0, buffer.length)) != -1) {
				baos.write(buffer, 0, len);
			}
			baos.close();
			is.close();
			b = baos.toByteArray();
		} catch (IOException e) {
			throw new SQLException(e.getMessage());
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return b;
	}

	/**
	 * @param ignoreSqlErrors
	 *            Whether SQL errors on update statements are ignored.
	 */
	public void setIgnoreSqlErrors(boolean ignoreSqlErrors) {
		this.ignoreSqlErrors = ignoreSqlErrors;
	}
}
