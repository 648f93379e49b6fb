/*
 * Takes an integrator message with an XML payload, splits the raw payload into chunks of under
 * 30000 characters, and inserts each chunk as one queue row through a DAO chosen by the configured
 * database code. The setters fill the connection fields, and validate has to run defineProperties
 * before any message is processed, because processMessage passes the props it builds to
 * ConnectionHelper. Header values parsed from the XML supply the transaction name, application,
 * version, tracking number and generation date, and every chunk row of the message reuses them.
 * The chunk rows also share one sequence number from DATASULUtils. A failure rolls back the
 * connection, and an opened connection is closed on every path.
 */
package com.telnolia.integrator.components.datasuleai;

import com.telnolia.commons.xml.parser.XMLParserHash;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.datasuleai.connection.AbstractFilaEAIDAO;
import com.telnolia.integrator.components.datasuleai.connection.ConnectionHelper;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.jbi.management.DeploymentException;

/**
 * Provider endpoint that is configured only through the setters below. The configuration fields
 * are transient, so they stay out of any serialized form of the endpoint.
 */
public class DATASULSenderEndpoint extends IntegratorProviderComponent
        implements DatasulEndpointType {

    // Número prioridade informado no deployment
    private transient String priority;
    // Tipo de conexão: 0 e 1 - Progress, 2 e 3 - JDBC
    private transient int database;
    // Nome do usuário Progress
    private transient String progressUser;
    // Senha do usuário Progress
    private transient String progressPass;
    // Hostname
    private transient String progressHostname;
    // Porta de conexão
    private transient String progressPort;
    // Nome do Database
    private transient String progressDatabase;

    // Propriedades utilizadas para conexões JDBC
    // Driver
    private transient String jdbcDriver;
    // URL
    private transient String jdbcURL;
    // Usuario
    private transient String jdbcUser;
    // Password
    private transient String jdbcPass;

    /**
     * Message type codes. findMessageType returns one of them, and the insert writes it as
     * cdn_tipo_mensagem.
     */
    private static final String BUSINESS_MESSAGE = "0";
    private static final String ERROR_MESSAGE = "1";
    private static final String RETURN_OK_MESSAGE = "2";

    // Propriedades do Progress
    private transient Properties props;

    @Override
    public void validate() throws DeploymentException {
        // All checks and driver loading happen in defineProperties, so a bad configuration fails
        // the deployment rather than the first message.
        defineProperties();
    }

    /**
     * Works in three steps: pick a driver class and URL by database code, check the fields that
     * code requires and fill the URL placeholders, then load the driver class and store the
     * results in props. For codes 0 and 1 the user and password are embedded in the URL, and for
     * codes 2 and 3 the four JDBC fields are copied as given.
     */
    public void defineProperties() throws DeploymentException {
        String dbDriverClass = null;
        String dbUrl = null;
        String dbUser = null;
        String dbPass = null;
        if (database == 0) {
            dbDriverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
            dbUrl = "jdbc:datadirect:openedge://[server]:[port];databaseName=[database];user=[user];password=[password]";
        } else if (database == 1) {
            dbDriverClass = "com.progress.sql.jdbc.JdbcProgressDriver";
            dbUrl = "jdbc:jdbcprogress:T:[server]:[port]:[database];user=[user];password=[password]";
        } else if (database == 2) {
            dbDriverClass = jdbcDriver;
            dbUrl = jdbcURL;
            dbUser = jdbcUser;
            dbPass = jdbcPass;
        } else if (database == 3) {
            dbDriverClass = jdbcDriver;
            dbUrl = jdbcURL;
            dbUser = jdbcUser;
            dbPass = jdbcPass;
        }
        log.debug("DB Driver Class : " + dbDriverClass);
        // Validacoes legais
        switch (database) {
            case 0:
            case 1:
                // The null checks come before substitution because String.replace throws
                // NullPointerException on a null replacement. Example: code 1 with host dbhost,
                // port 2500 and database db gives
                // jdbc:jdbcprogress:T:dbhost:2500:db;user=...;password=...
                if (progressUser == null) {
                    throw new DeploymentException(
                            "Property PROGRESS_USER not informed.");
                }
                if (progressPass == null) {
                    throw new DeploymentException(
                            "Property PROGRESS_PASS not informed.");
                }
                if (progressHostname == null) {
                    throw new DeploymentException(
                            "Property PROGRESS_HOSTNAME not informed.");
                }
                if (progressPort == null) {
                    throw new DeploymentException(
                            "Property PROGRESS_PORT not informed.");
                }
                if (progressDatabase == null) {
                    throw new DeploymentException(
                            "Property PROGRESS_DATABASE not informed.");
                }
                // Compondo URL JDBC para conexao com o Progress
                dbUrl = dbUrl.replace("[server]", progressHostname);
                dbUrl = dbUrl.replace("[port]", progressPort);
                dbUrl = dbUrl.replace("[database]", progressDatabase);
                dbUrl = dbUrl.replace("[user]", progressUser);
                dbUrl = dbUrl.replace("[password]", progressPass);
                break;
            case 3:
            // Codes 2 and 3 require the same four fields, and their URL is used as given with no
            // placeholder substitution.
            case 2:
                if (jdbcDriver == null) {
                    throw new DeploymentException(
                            "Property JDBC_DRIVER not informed.");
                }
                if (jdbcPass == null) {
                    throw new DeploymentException(
                            "Property JDBC_PASS not informed.");
                }
                if (jdbcURL == null) {
                    throw new DeploymentException(
                            "Property JDBC_URL not informed.");
                }
                if (jdbcUser == null) {
                    throw new DeploymentException(
                            "Property JDBC_USER not informed.");
                }
                break;
            default:
                break;
        }

        // Carregando a classe do DRIVER definido no deployment
        try {
            // A missing class, or a null class name from an unknown database code, surfaces as a
            // DeploymentException rather than failing later at connection time.
            Class.forName(dbDriverClass);
        } catch (Exception e) {
            throw new DeploymentException("Class not found: " + e.getMessage(),
                    e);
        }

        props = new Properties();
        props.put("JDBC_DRIVER", dbDriverClass);
        props.put("JDBC_URL", dbUrl);
        // Only codes 2 and 3 set these, so for codes 0 and 1 the credentials travel only inside
        // JDBC_URL.
        if (dbUser != null) {
            props.put("JDBC_USER", dbUser);
        }
        if (dbPass != null) {
            props.put("JDBC_PASS", dbPass);
        }
    }

    /**
     * Parses the payload into a flat key map, opens a connection and DAO, and derives the message
     * type and header values. It then splits the raw bytes into chunks, inserts one row per chunk
     * and commits. On success it returns the incoming message unchanged.
     */
    protected IntegratorMessage processMessage(IntegratorMessage msg)
            throws Exception {
        ConnectionHelper conn = null;
        IntegratorMessage message;
        try {
            // Keys are dotted element paths such as MessageHeader.TransactionId.Name, which the
            // lookups below rely on.
            Hashtable<String, String> xmlContent = parseMessage(msg.getMessage());
            // conecta no Progress Datasul
            conn = ConnectionHelper.getInstance(props, log);
            // The DAO implementation is picked by the same database code that chose the driver in
            // defineProperties.
            AbstractFilaEAIDAO filaEAIDAO = AbstractFilaEAIDAO.getInstance(database, conn);
            // tipoMensagem is logged and written as the row's cdn_tipo_mensagem.
            String tipoMensagem = findMessageType(xmlContent, msg);
            String transactionType = xmlContent.get("MessageHeader.TransactionId.Name");
            String application = xmlContent.get("MessageHeader.TransactionId.Application");
            String applicationVersion = xmlContent.get("MessageHeader.TransactionId.Version");
            String trackingID = xmlContent.get("MessageHeader.TransactionId.TrackingId.TrackingNumber");
            String dateTime = xmlContent.get("MessageHeader.TransactionId.TrackingId.DateTime");
            // Without a TrackingNumber in the header, the current time formatted as hhmmssSSS is
            // used instead. For example, 02:15:07.123 gives 021507123, which fits in an int for
            // the parseInt calls below.
            if (trackingID == null) {
                SimpleDateFormat formatter2 = new SimpleDateFormat("hhmmssSSS");
                Date date = new Date();
                trackingID = formatter2.format(date);
            }
            // Chunking works on the whole raw payload, not on the parsed map, so each row stores a
            // slice of the original XML text.
            List<String> progressRecords = DATASULUtils.toProgressRecords(msg.getMessage());
            int numTotalPartes = progressRecords.size();
            Date date = new Date();
            String eaiDate = DATASULUtils.formatDate(date, "yyyy/MM/dd HH:mm:ss");
            // A header DateTime replaces the current time by text substitution. The ISO T
            // separator becomes a space and the hyphens become slashes, to match the yyyy/MM/dd
            // HH:mm:ss layout of the default.
            if (dateTime != null) {
                dateTime = dateTime.replaceAll("T", " ");
                eaiDate = dateTime.replaceAll("-", "/");
            }
            String referenciaConteudo = "Integrator Identifier: {" + msg.getUniqueID() + "}";

            // One sequence number is taken per message, so all chunk rows of this message share it
            // and numParte tells them apart.
            int numSeq = DATASULUtils.getNextNumSequencia();
            for (int i = 0; i < progressRecords.size(); i++) {
                int numParte;
                // Part numbering: a lone chunk is part 1; otherwise chunks count up from 1 and the
                // last one is 9999. Example: three chunks get 1, 2 and 9999, each with
                // numTotalPartes 3.
                if (progressRecords.size() == 1) {
                    numParte = 1;
                } else if (i == progressRecords.size() - 1) {
                    numParte = 9999;
                } else {
                    numParte = (i + 1);
                }
                log.debug("numParte: " + numParte + " - numTotalPartes: " + numTotalPartes);
                int count = 1;
                // The parameter dump runs only at debug level. The chunk text goes out only at
                // trace level because each chunk can be up to 30000 characters.
                if (log.isDebugEnabled()) {
                    log.debug("Parameters:");
                    log.debug("[" + (count++) + "] [ num_prioridade ] = [" + Integer.parseInt(priority) + "]", msg);
                    log.debug("[" + (count++) + "] [ dta_geracao ] = [" + eaiDate + "]", msg);
                    log.debug("[" + (count++) + "] [ num_sequencia_fila ] = [" + numSeq + "]", msg);
                    log.debug("[" + (count++) + "] [ num_parte ] = [" + numParte + "]", msg);
                    log.debug("[" + (count++) + "] [ num_total_partes ] = [" + numTotalPartes + "]", msg);
                    log.debug("[" + (count++) + "] [ cdn_tipo_mensagem ] = [" + tipoMensagem + "]", msg);
                    log.debug("[" + (count++) + "] [ cod_tipo_transacao ] = [" + transactionType + "]", msg);
                    log.debug("[" + (count++) + "] [ des_versao_transacao ] = [204.000]", msg);
                    // Log content only in trace level
                    if (log.isTraceEnabled()) {
                        log.trace("[" + (count++) + "] [ des_conteudo ] = [" + progressRecords.get(i) + "]", msg);
                    }
                    log.debug("[" + (count++) + "] [ num_variacao_hora ] = ["
                            + DATASULConstants.VALUE_TIME_ZONE + "]", msg);
                    log.debug("[" + (count++) + "] [ des_versao_programa ] = [" + applicationVersion + "]", msg);
                    log.debug("[" + (count++) + "] [ cod_programa ] = [" + application + "]", msg);
                    log.debug("[" + (count++) + "] [ tracking_id ] = [" + Integer.parseInt(trackingID) + "]", msg);
                    log.debug("[" + (count++) + "] [ des_referencia_conteudo ] = [" + referenciaConteudo + "]", msg);
                    // Code 3 logs three of the values a second time after the common list.
                    if (database == 3) {
                        log.debug("[" + (count++) + "] [ dta_geracao ] = [" + eaiDate + "]", msg);
                        log.debug("[" + (count++) + "] [ cdn_tipo_mensagem ] = [" + tipoMensagem + "]", msg);
                        log.debug("[" + (count++) + "] [ cod_tipo_transacao ] = [" + transactionType + "]", msg);
                    }
                    count = 1;
                }

                // A missing transaction name is inserted as an empty string. The debug dump above
                // may still print null.
                if (transactionType == null) {
                    transactionType = "";
                }
                // Priority and tracking ID are parsed to int for every chunk. A non-numeric
                // priority or TrackingNumber throws NumberFormatException, which reaches the outer
                // catch and rolls back the connection.
                filaEAIDAO.executeInsert(Integer.parseInt(priority), eaiDate, numSeq, numParte, numTotalPartes, transactionType, progressRecords.get(i), Integer.parseInt(DATASULConstants.VALUE_TIME_ZONE), applicationVersion, application, Integer.parseInt(trackingID), referenciaConteudo, tipoMensagem);
            }
            try {
                // A single commit after the loop covers every chunk insert made on this
                // connection.
                conn.getConnection().commit();
                log.debug("Commit OK", msg);
                message = msg;
            } catch (SQLException er) {
                // A failed commit is rolled back and rethrown here, and the outer catch then logs
                // it again and rolls back a second time.
                conn.getConnection().rollback();
                log.error("Commit NOK", er, msg);
                throw er;
            }
        } catch (Exception e) {
            // Every failure, including parse and insert errors, is logged with the message, rolled
            // back if a connection was opened, and rethrown to the caller.
            log.error(e.getMessage(), e, msg);
            if (conn != null) {
                conn.getConnection().rollback();
            }
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                // Close errors are only logged, so they never replace the returned message or the
                // exception in flight.
                log.debug("ignore exception", e);
            }
        }
        return message;
    }

    private Hashtable<String, String> parseMessage(byte[] message) throws Exception {
        XMLParserHash xmlParser = new XMLParserHash(message);
        xmlParser.readMessage();
        return xmlParser.getContent();
    }

    /**
     * The IsMessageProcessed key marks a return message: yes in any case gives RETURN_OK_MESSAGE,
     * any other value gives ERROR_MESSAGE, and without the key the result is BUSINESS_MESSAGE. A
     * Hashtable holds no null values, so the get after containsKey returns non-null.
     */
    private String findMessageType(Hashtable<String, String> xmlContent, IntegratorMessage msg) throws Exception {
        boolean isReturnMessage = xmlContent.containsKey("DatasulMessage.ReturnContent.IsMessageProcessed");
        if (isReturnMessage) {
            String isMessageProcessed = xmlContent.get("DatasulMessage.ReturnContent.IsMessageProcessed");
            log.debug("< IsMessageProcessed > : " + isMessageProcessed, msg);
            return isMessageProcessed.equalsIgnoreCase("yes") ? RETURN_OK_MESSAGE : ERROR_MESSAGE;
        } else {
            return BUSINESS_MESSAGE;
        }
    }

    public void setPriority(String priority) {
        // Kept as a string and parsed to int on each insert and debug dump.
        this.priority = priority;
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

    public void setProgressDatabase(String progressDatabase) {
        this.progressDatabase = progressDatabase;
    }

    public void setProgressHostname(String progressHostname) {
        this.progressHostname = progressHostname;
    }

    public void setProgressPass(String progressPass) {
        this.progressPass = progressPass;
    }

    public void setProgressPort(String progressPort) {
        this.progressPort = progressPort;
    }

    public void setProgressUser(String progressUser) {
        this.progressUser = progressUser;
    }

    public void setProgressVersion(String progressVersion) {
        // Sets the database code that selects the driver template and the DAO. A non-numeric value
        // throws NumberFormatException at configuration time.
        this.database = Integer.parseInt(progressVersion);
    }
    public static final String NG_VERSION = "$PRODUCTVERSION$1.03$COMPONENTVERSION$0011$";
}
