/*
 * Reads rows returned by a Datasul EAI queue DAO and turns them into integrator messages, joining
 * multi-part rows into one message body. validate must run first: it chooses a JDBC driver and URL
 * from the configured server kind, checks the required properties, loads the driver and stores the
 * result in props, which only listKeysToReceive reads. When updateStatus is set, each built
 * message is followed by protocol inserts and a status update on its source row, all on one
 * connection. If that fails, it falls back to an error status and error protocol. The largest part
 * count seen in a batch is kept and passed to the next select.
 */
package com.telnolia.integrator.components.datasuleai;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.datasuleai.connection.AbstractFilaEAIDAO;
import com.telnolia.integrator.components.datasuleai.connection.ConnectionHelper;
import com.telnolia.integrator.core.ReceiverComponent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.jbi.management.DeploymentException;

public class DATASULReceiverEndpoint extends ReceiverComponent implements DatasulEndpointType {

	/**
	 * Server kind, one of the SERVER_* constants, set by setProgressVersion. It chooses the driver
	 * in validate, the DAO implementation, and how numeric and content columns are read.
	 */
	private transient int database;

	private transient String progressUser;
	private transient String progressPass;
	private transient String progressHostname;
	private transient String progressPort;
	private transient String progressDatabase;

	private String documentType;
	private String application;

	/**
	 * This is reassigned before every protocol insert: "2" on the received path and "1" on the
	 * error path. It is passed as the last insert argument.
	 */
	private transient String valueOracle;

	/**
	 * When false, no status update or protocol insert runs, and every poll logs a warning that the
	 * same rows will be read again.
	 */
	private boolean updateStatus;
	private transient boolean insertProtocol;

	private transient String jdbcDriver;
	private transient String jdbcURL;
	private transient String jdbcUser;
	private transient String jdbcPass;

	/**
	 * This counter is static, so it is shared by all instances. It forms the first number in each
	 * RECEIVED_FILENAME.
	 */
	private static int counterI = 0;

	/**
	 * Connection settings with keys JDBC_DRIVER and JDBC_URL, plus JDBC_USER and JDBC_PASS when
	 * known. Only validate assigns this field.
	 */
	private transient Properties props;

	/**
	 * Largest num_total_partes seen in the last batch, handed to createSelect on the next poll. It
	 * starts at 0.
	 */
	private int lastMaxRows;

	/**
	 * Example: server kind 1 with hostname h, port 5, database d, user u and password p yields
	 * jdbc:jdbcprogress:T:h:5:d;user=u;password=p, with no separate user or password keys in
	 * props.
	 */
	@Override
	public void validate() throws DeploymentException {
		String dbDriverClass = null;

		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;

		if (database == DATASULConstants.SERVER_OPENEDGE) {
			dbDriverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
			dbUrl = "jdbc:datadirect:openedge://[server]:[port];databaseName=[database];user=[user];password=[password]";
		} else if (database == DATASULConstants.SERVER_PROGRESS) {
			dbDriverClass = "com.progress.sql.jdbc.JdbcProgressDriver";
			dbUrl = "jdbc:jdbcprogress:T:[server]:[port]:[database];user=[user];password=[password]";
		} else if (database == DATASULConstants.SERVER_SQL_SERVER || database == DATASULConstants.SERVER_ORACLE) {
			dbDriverClass = jdbcDriver;
			dbUrl = jdbcURL;
			dbUser = jdbcUser;
			dbPass = jdbcPass;
		}

		log.debug("DB Driver Class : " + dbDriverClass);

		// Required properties are only checked for null, so an empty string passes validation.
		switch (database) {
		case DATASULConstants.SERVER_OPENEDGE:
		case DATASULConstants.SERVER_PROGRESS:

			if (progressUser == null)
				throw new DeploymentException("Property PROGRESS_USER not informed.");
			if (progressPass == null)
				throw new DeploymentException("Property PROGRESS_PASS not informed.");
			if (progressHostname == null)
				throw new DeploymentException("Property PROGRESS_HOSTNAME not informed.");
			if (progressPort == null)
				throw new DeploymentException("Property PROGRESS_PORT not informed.");
			if (progressDatabase == null)
				throw new DeploymentException("Property PROGRESS_DATABASE not informed.");

			dbUrl = dbUrl.replace("[server]", progressHostname);
			dbUrl = dbUrl.replace("[port]", progressPort);
			dbUrl = dbUrl.replace("[database]", progressDatabase);
			dbUrl = dbUrl.replace("[user]", progressUser);
			dbUrl = dbUrl.replace("[password]", progressPass);

			break;

		case DATASULConstants.SERVER_ORACLE:
		case DATASULConstants.SERVER_SQL_SERVER:

			if (jdbcDriver == null)
				throw new DeploymentException("Property JDBC_DRIVER not informed.");
			if (jdbcPass == null)
				throw new DeploymentException("Property JDBC_PASS not informed.");
			if (jdbcURL == null)
				throw new DeploymentException("Property JDBC_URL not informed.");
			if (jdbcUser == null)
				throw new DeploymentException("Property JDBC_USER not informed.");
			break;

		// Any other server kind leaves dbDriverClass null. Class.forName(null) then throws
		// NullPointerException, which the catch below turns into a DeploymentException.
		default:
			break;
		}

		// Loading the driver here makes a missing driver class fail at deployment rather than on
		// the first poll.
		try {
			Class.forName(dbDriverClass);
		} catch (Exception e) {
			throw new DeploymentException("Class not found: " + e.getMessage(), e);
		}

		props = new Properties();
		props.put("JDBC_DRIVER", dbDriverClass);
		props.put("JDBC_URL", dbUrl);

		// Only kinds 2 and 3 set these keys; for kinds 0 and 1 the credentials are already
		// embedded in JDBC_URL.
		if (dbUser != null)
			props.put("JDBC_USER", dbUser);

		if (dbPass != null)
			props.put("JDBC_PASS", dbPass);

	}

	/**
	 * Returns one message per complete logical message, or null when createSelect returns null.
	 * Any exception is logged, rolled back on the connection and rethrown, and the connection is
	 * closed on every path.
	 */
	public List<Object> listKeysToReceive() throws Exception {

		ConnectionHelper conn = null;
		ResultSet rSet = null;
		try {

			// Criar instancia de conexao
			conn = ConnectionHelper.getInstance(props, log);

			// A missing helper and a helper without a connection raise the same error, which the
			// outer catch logs and rethrows.
			if (conn == null) {
				throw new Exception(
						"Conexão com o banco de dados Datasul EAI falhou. Verifique se o banco está rodando ou se as configurações de conexão ao banco estão corretas.");
			} else if (conn.getConnection() == null) {
				throw new Exception(
						"Conexão com o banco de dados Datasul EAI falhou. Verifique se o banco está rodando ou se as configurações de conexão ao banco estão corretas.");
			}

			if (!updateStatus) {
				log.warn(
						"******* WARNING **************** The component DATASULReceiver is using property update status as false, this configuration results that repeated messages will read from datasul eai.");
			}

			List<Object> result = null;

			// The DAO works on this same connection, so the inserts, updates and rollbacks below
			// all share one transaction context.
			AbstractFilaEAIDAO dao = AbstractFilaEAIDAO.getInstance(database, conn);

			// The first call passes 0; later calls pass the largest part count from the previous
			// batch.
			rSet = dao.createSelect(documentType, application, lastMaxRows);

			if (rSet != null) {

				// This is reset as soon as rows come back, so this batch's maximum replaces the
				// old one rather than accumulating.
				lastMaxRows = 0;

				try {

					result = new ArrayList<Object>();

					// counterJ numbers built messages within this batch for the filename.
					// countParts counts the parts collected so far for the current multi-part
					// message.
					int counterJ = 0;
					int countParts = 0;

					StringBuilder conteudo = new StringBuilder();

					// This stays false while a multi-part message is incomplete, so the same
					// IntegratorMessage object is reused across its rows.
					boolean createIntegratorMessage = true;

					IntegratorMessage integratorMessage = null;

					// running through result set
					try {
						while (rSet.next()) {
							// These values are re-read on every row. For a multi-part message, the
							// status update and protocol use the values from its last part.
							int priority = 0,
									insertTrackingID = 0, iCdnTipoFila = 0, iNumSeqFila = 0, numTotalPartes = 0,
									numParte = 0;
							String strDesConteudo = "";

							// The SQL Server path reads the content as a Clob. getSubString is
							// 1-based, and the int cast limits content to Integer.MAX_VALUE
							// characters.
							if (database == DATASULConstants.SERVER_SQL_SERVER) {
								Clob clob = rSet.getClob("des_conteudo");
								long length = clob.length();
								strDesConteudo = clob.getSubString(1, (int) length);
							} else {
								strDesConteudo = rSet.getString(dao.formatField("des_conteudo"));
							}

							// The Oracle branch reads numeric columns with getBigDecimal and
							// unformatted names, truncating them with intValue. Other kinds use
							// getInt with the DAO's formatted column name.
							if (database == DATASULConstants.SERVER_ORACLE) {
								priority = rSet.getBigDecimal("num_prioridade").intValue();
								insertTrackingID = rSet.getBigDecimal("tracking_id").intValue();
								iCdnTipoFila = rSet.getBigDecimal("cdn_tipo_fila").intValue();
								iNumSeqFila = rSet.getBigDecimal("num_sequencia_fila").intValue();
								numParte = rSet.getBigDecimal("num_parte").intValue();
								numTotalPartes = rSet.getBigDecimal("num_total_partes").intValue();
							} else {
								priority = rSet.getInt(dao.formatField("num_prioridade"));
								insertTrackingID = rSet.getInt(dao.formatField("tracking_id"));
								iCdnTipoFila = rSet.getInt(dao.formatField("cdn_tipo_fila"));
								iNumSeqFila = rSet.getInt(dao.formatField("num_sequencia_fila"));
								numParte = rSet.getInt(dao.formatField("num_parte"));
								numTotalPartes = rSet.getInt(dao.formatField("num_total_partes"));
							}

							String insertTransactionType = rSet.getString(dao.formatField("cod_tipo_transacao"));
							String insertApplicationVersion = rSet.getString(dao.formatField("des_versao_programa"));
							String insertApplication = rSet.getString(dao.formatField("cod_programa"));

							// Example: rows with 1, 3 and 2 total parts leave lastMaxRows at 3.
							lastMaxRows = Math.max(lastMaxRows, numTotalPartes);

							String strDtGeracao = rSet.getString(dao.formatField("dta_geracao"));

							if (createIntegratorMessage) {
								integratorMessage = new IntegratorMessage();
							}

							// Trace for 3 parts: part 1 sets countParts to 1, then parts 2 and 3
							// raise it to 2 and 3. Only at 3 does it reach numTotalPartes, so the
							// message is built. Part 1 resets the counter but not the content
							// buffer.
							if (numTotalPartes > 1) {
								if (numParte == 1) {

									countParts = 1;

									conteudo.append(strDesConteudo);

									log.debug(" cdn-tipo-fila : " + iCdnTipoFila, integratorMessage);
									log.debug(" num-sequencia-fila : " + iNumSeqFila, integratorMessage);
									log.debug(" dta-geracao : " + strDtGeracao, integratorMessage);
									log.debug(" num-total-partes : " + numTotalPartes, integratorMessage);
									log.debug(" num-parte : " + numParte, integratorMessage);

									if (log.isTraceEnabled()) {
										log.trace(" des-conteudo : " + strDesConteudo, integratorMessage);
									}

								} else {
									log.debug(" num-parte : " + numParte, integratorMessage);

									if (log.isTraceEnabled()) {
										log.trace(" des-conteudo : " + strDesConteudo, integratorMessage);
									}

									countParts++;

									conteudo.append(strDesConteudo);
								}

								// Until the last part arrives, continue skips building, the status
								// update and adding to the result. The buffer and message object
								// carry over to the next row.
								if (countParts < numTotalPartes) {
									createIntegratorMessage = false;
									continue;
								} else {
									createIntegratorMessage = true;
								}
							} else {
								log.debug(" cdn-tipo-fila : " + iCdnTipoFila, integratorMessage);
								log.debug(" num-sequencia-fila : " + iNumSeqFila, integratorMessage);
								log.debug(" dta-geracao : " + strDtGeracao, integratorMessage);
								log.debug(" num-total-partes : " + numTotalPartes, integratorMessage);
								log.debug(" num-parte : " + numParte, integratorMessage);

								if (log.isTraceEnabled()) {
									log.trace(" des-conteudo : " + strDesConteudo, integratorMessage);
								}

								// A single-part row is built on its own, with countParts reset to
								// 1.
								countParts = 1;

								conteudo.append(strDesConteudo);
							}

							// The body is encoded as ISO-8859-1, so any character outside Latin-1
							// becomes a '?' byte.
							integratorMessage.setMessage(conteudo.toString().getBytes("ISO-8859-1"));

							// Example: with counterI at 0, the second message built in this batch
							// is named eai_0_1_<UNIQUE_ID>.xml.
							integratorMessage.setProperty("RECEIVED_FILENAME", "eai_"
									+ DATASULReceiverEndpoint.counterI + "_" + (counterJ) + "_"
									+ (integratorMessage.getProperty("UNIQUE_ID")) + ".xml");

							counterJ++;

							// Emptying the buffer here lets the next message start with fresh
							// content.
							conteudo.delete(0, conteudo.length());

							// Atualiza status
							if (updateStatus) {
								// Every protocol row for this message stores this reference in
								// des_referencia_conteudo, which ties it to the integrator message
								// id.
								String referenciaConteudo = "Integrator Identifier: {"
										+ integratorMessage.getUniqueID() + "}";
								try {
									Date eaiDate = new Date();
									List<String> protocolMsgs = DATASULUtils.createReceivedProtocol(integratorMessage,
											eaiDate);

									String dbDate = DATASULUtils.formatDate(eaiDate, DATASULConstants.DATE_FORMAT_DATABASE);

									// Received-protocol parts are numbered from 1, and the total
									// is the number of protocol strings returned.
									int insertNumParte = 1;
									int insertTotalPartes = protocolMsgs.size();
									// With insertProtocol false, only the OK status update below
									// runs on this path.
									if (insertProtocol) {

										for (String msg : protocolMsgs) {

											// countInsert only numbers the debug lines; it plays
											// no part in the insert itself.
											int countInsert = 1;

											// Each protocol row takes its own sequence number.
											int numSeq = DATASULUtils.getNextNumSequencia();

											if (log.isDebugEnabled()) {
												log.debug("Parameters:");
												log.debug("[" + (countInsert++) + "]" + " [ " + "num_priority"
														+ " ] = [" + priority + "]");
												log.debug("[" + (countInsert++) + "]" + " [ " + "dta_geracao"
														+ " ] = [" + dbDate + "]");
												log.debug("[" + (countInsert++) + "]" + " [ " + "num_sequencia_fila"
														+ " ] = [" + numSeq + "]");
												log.debug(
														"[" + (countInsert++) + "]" + " [ " + "num_parte" + " ] = ["
																+ insertNumParte + "]");
												log.debug("[" + (countInsert++) + "]" + " [ " + "num_total_partes"
														+ " ] = [" + insertTotalPartes + "]");
												log.debug("[" + (countInsert++) + "]" + " [ " + "cdn_tipo_mensagem"
														+ " ] = [" + 2 + "]");
												log.debug("[" + (countInsert++) + "]" + " [ " + "cod_tipo_transacao"
														+ " ] = [" + insertTransactionType + "]");
												log.debug("[" + (countInsert++) + "]" + " [ " + "des_versao_transacao"
														+ " ] = [" + "204.000" + "]");
												if (log.isTraceEnabled()) {
													log.trace("[" + (countInsert++) + "]" + " [ " + "des_conteudo"
															+ " ] = [" + msg + "]");
												}
												log.debug("[" + (countInsert++) + "]" + " [ " + "num_variacao_hora"
														+ " ] = [" + DATASULConstants.VALUE_TIME_ZONE + "]");
												log.debug("[" + (countInsert++) + "]" + " [ " + "des_versao_programa"
														+ " ] = [" + insertApplicationVersion + "]");
												log.debug("[" + (countInsert++) + "]" + " [ " + "cod_programa"
														+ " ] = [" + insertApplication + "]");
												log.debug("[" + (countInsert++) + "]" + " [ " + "tracking_id"
														+ " ] = [" + insertTrackingID + "]");
												log.debug("[" + (countInsert++) + "]" + " [ "
														+ "des_referencia_conteudo" + " ] = [" + referenciaConteudo
														+ "]");

												// For Oracle, the date and transaction type are also
												// listed upper-cased, and a null transaction type is
												// shown as empty.
												if (database == DATASULConstants.SERVER_ORACLE) {
													log.debug("[" + (countInsert++) + "]" + " [ "
															+ "dta_geracao" + " ] = ["
															+ (dbDate.toUpperCase()) + "]");
													log.debug("[" + (countInsert++) + "]" + " [ "
															+ "cdn_tipo_mensagem"
															+ " ] = [" + 2 + "]");
													log.debug("[" + (countInsert++) + "]" + " [ "
															+ "cod_tipo_transacao"
															+ " ] = [" + ((insertTransactionType == null) ? ""
																	: insertTransactionType.toUpperCase())
															+ "]");
												}

												// reset
												countInsert = 1;
											}

											// the last part of a multi-part protocol is flagged with 9999
											if (insertTotalPartes > 1) {
												// Example: three protocol parts are written with
												// part numbers 1, 2 and 9999, while a single part
												// keeps 1.
												if (insertNumParte == insertTotalPartes) {
													insertNumParte = DATASULConstants.FIELD_PROGRESS_RECID;
												}
											}

											valueOracle = "2";

											log.debug("---> Inserindo cópia ...");

											dao.executeInsert(priority, dbDate, numSeq, insertNumParte,
													insertTotalPartes, insertTransactionType, msg,
													Integer.parseInt(DATASULConstants.VALUE_TIME_ZONE),
													insertApplicationVersion, insertApplication, insertTrackingID,
													referenciaConteudo, valueOracle);

											insertNumParte++;

										}
									}

									log.debug("-->> Atualizando para status OK!");

									// The source row, identified by queue type, sequence and
									// generation date, is marked OK only after every protocol
									// insert succeeded. Any insert failure jumps to the error
									// branch instead.
									dao.executeUpdate(DATASULConstants.STATUS_OK, 0,
											iCdnTipoFila, iNumSeqFila, strDtGeracao);

								} catch (Exception er) {

									// This rollback undoes any protocol rows already inserted for
									// this message. It sits outside the nested try, so an
									// exception from it leaves the row loop.
									conn.getConnection().rollback();

									// tratar erro
									log.error("Error ocurred, tring to download messages or creating protocol");
									log.error(er.getMessage(), er);

									// Unlike the success path, error protocol rows are inserted
									// even when insertProtocol is false; here that flag only gates
									// the debug listing.
									try {

										dao.executeUpdate(DATASULConstants.STATUS_ERROR, 0,
												iCdnTipoFila, iNumSeqFila, strDtGeracao);

										Date eaiDate = new Date();

										// The stack trace is captured as text for the error
										// protocol. new String decodes it with the platform
										// default charset.
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										PrintStream pStream = new PrintStream(baos);
										try {
											er.printStackTrace(pStream);

											baos.flush();
											pStream.flush();
										} finally {
											pStream.close();
											baos.close();
										}

										// For a SQLException the vendor error code is used;
										// otherwise the exception message is used, and that may be
										// null.
										String errorCode = (er instanceof SQLException)
												? String.valueOf(((SQLException) er).getErrorCode())
												: er.getMessage();

										List<String> protocolMsgs = DATASULUtils.createErrorProtocol(integratorMessage,
												eaiDate, errorCode, new String(baos.toByteArray()));

										String dbDate = DATASULUtils.formatDate(eaiDate, DATASULConstants.DATE_FORMAT_DATABASE);

										// Error protocol parts are numbered 1 to n without the
										// 9999 marker used on the success path.
										int insertNumParte = 1;
										int insertTotalPartes = protocolMsgs.size();

										for (String msg : protocolMsgs) {

											int countInsert = 1;

											int numSeq = DATASULUtils.getNextNumSequencia();

											if (insertProtocol) {

												if (log.isDebugEnabled()) {
													log.debug("Parameters:");
													log.debug("[" + (countInsert++) + "]" + " [ " + "num_priority"
															+ " ] = [" + priority + "]");
													log.debug("[" + (countInsert++) + "]" + " [ " + "dta_geracao"
															+ " ] = [" + dbDate + "]");
													log.debug("[" + (countInsert++) + "]" + " [ "
															+ "num_sequencia_fila" + " ] = [" + numSeq + "]");
													log.debug("[" + (countInsert++) + "]" + " [ " + "num_parte"
															+ " ] = [" + insertNumParte + "]");
													log.debug("[" + (countInsert++) + "]" + " [ " + "num_total_partes"
															+ " ] = [" + insertTotalPartes + "]");
													log.debug("[" + (countInsert++) + "]" + " [ " + "cdn_tipo_mensagem"
															+ " ] = [" + 1 + "]");
													log.debug("[" + (countInsert++) + "]" + " [ " + "cod_tipo_transacao"
															+ " ] = [" + insertTransactionType + "]");
													log.debug("[" + (countInsert++) + "]" + " [ "
															+ "des_versao_transacao" + " ] = [" + "204.000" + "]");
													if (log.isTraceEnabled()) {
														log.trace("[" + (countInsert++) + "]" + " [ " + "des_conteudo"
																+ " ] = [" + msg + "]");
													}
													log.debug("[" + (countInsert++) + "]" + " [ "
															+ "num_variacao_hora" + " ] = ["
															+ DATASULConstants.VALUE_TIME_ZONE + "]");
													log.debug("[" + (countInsert++) + "]" + " [ " + "des_versao_programa"
															+ " ] = [" + insertApplicationVersion + "]");
													log.debug("[" + (countInsert++) + "]" + " [ " + "cod_programa"
															+ " ] = [" + insertApplication + "]");
													log.debug("[" + (countInsert++) + "]" + " [ " + "tracking_id"
															+ " ] = [" + insertTrackingID + "]");
													log.debug("[" + (countInsert++) + "]" + " [ "
															+ "des_referencia_conteudo" + " ] = [" + referenciaConteudo
															+ "]");

													if (database == DATASULConstants.SERVER_ORACLE) {
														log.debug("[" + (countInsert++) + "]" + " [ "
																+ "dta_geracao" + " ] = ["
																+ (dbDate.toUpperCase()) + "]");
														log.debug("[" + (countInsert++) + "]" + " [ "
																+ "cdn_tipo_mensagem"
																+ " ] = [" + 1 + "]");
														log.debug("[" + (countInsert++) + "]" + " [ "
																+ "cod_tipo_transacao"
																+ " ] = [" + ((insertTransactionType == null) ? ""
																		: insertTransactionType.toUpperCase())
																+ "]");
													}

													// reset
													countInsert = 1;
												}
											}

											valueOracle = "1";

											dao.executeInsert(priority, dbDate, numSeq, insertNumParte,
													insertTotalPartes, insertTransactionType, msg,
													Integer.parseInt(DATASULConstants.VALUE_TIME_ZONE),
													insertApplicationVersion, insertApplication, insertTrackingID,
													referenciaConteudo, valueOracle);

											insertNumParte++;

										}
									} catch (Exception e) {
										// A failure while writing the error status or protocol is
										// only logged. The row loop continues and the message is
										// still returned.
										log.error("Error while tring to create ERROR PROTOCOL.");
										log.error(e.getMessage(), e);
									}
								}
							}
							// The message is added whether its status update succeeded or failed.
							result.add(integratorMessage.cloneMessage());
						}
					} catch (SQLException e) {
						// A SQLException whose message contains "Cursor not opened" ends reading
						// and returns the messages gathered so far. Any other SQLException
						// propagates.
						if (!e.getMessage().contains("Cursor not opened")) {
							throw e;
						}
					}
				} finally {
					// The statement behind the result set is closed even when reading throws.
					rSet.getStatement().close();
				}
			}

			log.debug("Returning message(s)");

			return result;

		} catch (Exception e) {
			// Any failure rolls back the connection and is rethrown, so messages built earlier in
			// this call are not returned.
			log.error(e.getMessage(), e);

			if (conn != null) {
				if (conn.getConnection() != null) {
					conn.getConnection().rollback();
				}
			}

			throw e;
		} finally {

			// Close failures are only logged at debug level, so they never replace the returned
			// list or the original exception.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				log.debug("ignore exception", e);
			}

		}
	}

	public String getApplication() {
		return this.application;
	}

	/**
	 * The setDb* setters fill the fields that validate substitutes into the URL template for
	 * server kinds 0 and 1.
	 */
	public void setDbDatabase(String dbDatabase) {
		this.progressDatabase = dbDatabase;
	}

	public void setDbPass(String dbPass) {
		this.progressPass = dbPass;
	}

	public void setDbPort(String dbPort) {
		this.progressPort = dbPort;
	}

	public void setDbServer(String dbServer) {
		this.progressHostname = dbServer;
	}

	public void setDbUser(String dbUser) {
		this.progressUser = dbUser;
	}

	public String getDocumentType() {
		return this.documentType;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	/**
	 * The string is parsed as the server kind, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public void setProgressVersion(String progressVersion) {
		this.database = Integer.parseInt(progressVersion);
	}

	public boolean isUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(boolean updateStatus) {
		this.updateStatus = updateStatus;
	}

	/**
	 * This setter and the four after it accept a value and discard it.
	 */
	public void setProductName(String productName) {
		// not used by this endpoint
	}

	public void setTrackingNumber(String trackingNumber) {
		// not used by this endpoint
	}

	public void setTransactionName(String transactionName) {
		// not used by this endpoint
	}

	public void setProductVersion(String productVersion) {
		// not used by this endpoint
	}

	public void setTransactionVersion(String transactionVersion) {
		// not used by this endpoint
	}

	public void setInsertProtocol(boolean insertProtocol) {
		this.insertProtocol = insertProtocol;
	}

	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}

	public void setJdbcPass(String jdbcPass) {
		this.jdbcPass = jdbcPass;
	}

	public void setJdbcURL(String jdbcURL) {
		this.jdbcURL = jdbcURL;
	}

	public void setJdbcUser(String jdbcUser) {
		this.jdbcUser = jdbcUser;
	}

}
