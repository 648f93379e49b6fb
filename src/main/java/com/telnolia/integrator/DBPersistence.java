/*
 * Stores and queries integration messages, EDI messages and documents, billing statistics, users,
 * roles, establishments, permissions, menus and metadata through Spring's Hibernate template,
 * behind a lazily built shared instance. getInstance or getInstanceForValidation builds a Spring
 * context from integrator-db.xml in the directory named by the integrator.conf.dir system
 * property, wraps its hibernateOperations bean and records the database product name and version.
 * Nearly every lookup goes through doHibernateQuery, which binds a map of parameters to a named
 * query and runs it read-only, while bulk changes go through doHibernateUpdate. Lifecycle methods
 * such as messageArrived, messageCompleted and errorOnMessage copy header properties onto the
 * message entity, set its status, size and timestamps, and then save or merge it.
 */
package com.telnolia.integrator;

import com.telnolia.commons.security.PasswordUtils;
import com.telnolia.integrator.data.IntegratorMetaData;
import com.telnolia.integrator.listener.MessageProcessedListener;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.utils.data.TelnoliaBasicDataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.servicemix.jbi.NoServiceAvailableException;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateOperations;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * The overridden methods (messageCompleted, errorOnMessage, messageArrived, updateMessage,
 * updateFields, updateProperties, shutdown) come from AbstractPersistence, so they can also be
 * reached through that base type.
 */
public class DBPersistence extends AbstractPersistence {
	/**
	 * Template that every query, save, merge, update and delete goes through; only the private
	 * constructor assigns it, so an object made by the public no-argument constructor has it null.
	 */
	private transient HibernateOperations hibernate;
	/**
	 * Same object as hibernate, cast to HibernateTemplate so findByIdS and getCurrentSession can
	 * reach its session factory; the cast throws ClassCastException if the bean is another
	 * HibernateOperations implementation.
	 */
	private transient HibernateTemplate hibernates;
	private static final IntegratorLog LOG = new IntegratorLog(DBPersistence.class);
	/**
	 * Starts true and becomes false only when a startup failure is caught while
	 * integrator.run.editor is true; otherwise System.exit runs first and this assignment is never
	 * reached.
	 */
	private static boolean connected = true;
	/**
	 * Set by getInstance or getInstanceForValidation; whichever runs first decides which kind of
	 * Spring context backs it, because both skip building once it is non-null.
	 */
	private static DBPersistence instance;

	private boolean generateEvents;
	private boolean finalEventsOnly;

	/**
	 * Filled by the private constructor from the JDBC DatabaseMetaData product name and version
	 * reported by the driver.
	 */
	private String dbName;
	private String dbVersion;

	/**
	 * Listeners managed by the add and remove methods below; Vector's methods are synchronized, so
	 * concurrent registration needs no extra lock.
	 */
	private final transient Vector<MessageProcessedListener> dbPersistenceListeners = new Vector<MessageProcessedListener>();

	public static final String DEFAULT_INTEGRATOR_ESTABLISHMENT_NAME = "DEFAULT ESTABLISHMENT";

	/**
	 * hibernate, hibernates, dbName and dbVersion stay null here, since only the private
	 * constructor assigns them.
	 */
	public DBPersistence() {
	}

	/**
	 * Runs one callback straight away to read the database product name and version, so
	 * construction itself opens a session and fails if the database cannot be reached;
	 * getInstance's catch then handles that failure.
	 */
	private DBPersistence(final HibernateOperations operations) {
		this.hibernate = operations;
		hibernates = (HibernateTemplate) hibernate;
		hibernate.execute(new HibernateCallback() {
			public Object doInHibernate(final Session session) throws HibernateException, SQLException {
				// Only the metadata of the session's JDBC connection is read; the session and its
				// connection are left for the template to release.
				final Connection con = session.connection();
				final DatabaseMetaData metadata = con.getMetaData();
				final String dbName = metadata.getDatabaseProductName();
				final String dbVersion = metadata.getDatabaseProductVersion();

				// Qualified with DBPersistence.this because the locals of the same names shadow
				// the fields.
				DBPersistence.this.dbName = dbName;
				DBPersistence.this.dbVersion = dbVersion;
				return null;
			}
		});
	}

	/**
	 * Returns the shared instance, building it on the first call. If building fails, the JVM exits
	 * with status -1 unless integrator.run.editor is true, in which case connected becomes false
	 * and the method returns whatever instance holds.
	 */
	public static DBPersistence getInstance() {
		if (instance == null) {
			synchronized (DBPersistence.class) {
				try {
					final File banco = getPersintenceFilePath();
					LOG.debug("Integrator DB file config: [" + banco + "]");
					// The file path is turned into a URL string, so ClassPathXmlApplicationContext
					// loads the file from disk through the URL prefix instead of searching the
					// classpath.
					final ApplicationContext ctx = new ClassPathXmlApplicationContext(banco.toURI().toURL().toString());
					final HibernateOperations operations = (HibernateOperations) ctx.getBean("hibernateOperations");

					// The Properties bean is edited in place through this reference, so any bean
					// holding the same object sees the added schema.
					final Properties hibernateProps = (Properties) ctx.getBean("hibernateProps");
					final String dialect = hibernateProps.getProperty("hibernate.dialect");
					// Only a dialect whose name contains "Oracle" with no hibernate.default_schema
					// gets the data source user name as its default schema; a missing
					// hibernate.dialect makes contains throw NullPointerException, which the catch
					// below treats like any other startup failure.
					if (dialect.contains("Oracle")) {
						final String defSchema = hibernateProps.getProperty("hibernate.default_schema");
						if (defSchema == null) {
							final TelnoliaBasicDataSource dataSource = (TelnoliaBasicDataSource) ctx.getBean("dataSource");
							LOG.info("Using Oracle database; no default schema was set. Setting user as default schema.");
							hibernateProps.setProperty("hibernate.default_schema", dataSource.getUsername());
						}
					}

					instance = new DBPersistence(operations);
					// findReprocess is run once as a probe, so a missing table or a broken mapping
					// surfaces here and lands in the catch below.
					operations.findByNamedQuery("findReprocess");
				} catch (final Throwable e) {
					if (LOG.isErrorEnabled()) {
						Throwable cause;
						// Walks the cause chain looking for a HibernateException at any depth;
						// when none is found the loop ends with cause null.
						for (cause = e; cause != null; cause = cause.getCause()) {
							if (cause instanceof HibernateException)
								break;
						}

						// A HibernateException anywhere in the chain is reported as a schema that
						// needs the update script; any other failure is reported as the database
						// not being reachable.
						if (cause instanceof HibernateException) {
							LOG.error("Database is invalid or not created. Please run \"Update_Script\" to fix it.", e);
						} else {
							LOG.error(" *** Caught an exception while trying to connect to the database ***");
							LOG.error(" *** Please check if the database is operational ***");
							LOG.error(" *** " + e.getMessage() + " *** ", e);
						}
					}
					// Boolean.getBoolean reads the system property integrator.run.editor; only
					// when it equals "true" (case-insensitively) does the method survive a
					// failure, record it in connected and return.
					if (!Boolean.getBoolean("integrator.run.editor")) {
						System.exit(-1);
					}
					connected = false;
				}
			}
		}

		return instance;
	}

	/**
	 * If integrator.conf.dir is unset, the parent is null and File resolves integrator-db.xml as a
	 * relative path against the working directory.
	 */
	public static File getPersintenceFilePath() {
		return new File(System.getProperty("integrator.conf.dir"), "integrator-db.xml");
	}

	/**
	 * Same startup path and failure handling as getInstance, but the context is a
	 * HibernateValidationXmlAppCtxt and the Oracle default-schema step is skipped.
	 */
	public static DBPersistence getInstanceForValidation() {
		if (instance == null) {
			synchronized (DBPersistence.class) {
				try {
					final File banco = getPersintenceFilePath();
					LOG.debug("Integrator DB file config: [" + banco + "]");
					final ApplicationContext ctx = new HibernateValidationXmlAppCtxt(banco.toURI().toURL().toString());
					final HibernateOperations operations = (HibernateOperations) ctx.getBean("hibernateOperations");
					instance = new DBPersistence(operations);
					operations.findByNamedQuery("findReprocess");
				} catch (final Throwable e) {
					if (LOG.isErrorEnabled()) {
						Throwable cause;
						for (cause = e; cause != null; cause = cause.getCause()) {
							if (cause instanceof HibernateException)
								break;
						}

						if (cause instanceof HibernateException) {
							LOG.error("Database is invalid or not created. Please run \"Update_Script\" to fix it.", e);
						} else {
							LOG.error(" *** Caught an exception while trying to connect to the database ***");
							LOG.error(" *** Please check if the database is operational ***");
							LOG.error(" *** " + e.getMessage() + " *** ", e);
						}
					}
					if (!Boolean.getBoolean("integrator.run.editor")) {
						System.exit(-1);
					}
					connected = false;
				}
			}
		}

		return instance;
	}

	/**
	 * Calls getInstance when nothing is built yet, so this check can itself start the connection
	 * and, outside editor mode, end the JVM on failure.
	 */
	public static boolean isConnected() {
		if (instance == null) {
			getInstance();
		}

		return connected;
	}

	/**
	 * The count is the size of the full findUnSendWS result with no row limit, so every matching
	 * row is loaded just to be counted.
	 */
	public int getQueueSize(final String service) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Identifier: " + service);
		}

		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("service", service);

		final List list = doHibernateQuery("findUnSendWS", params);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Messages on WSChannel [" + service + "] - " + list.size());
		}
		return list.size();
	}

	/**
	 * Fixed limit of 20 rows; the overload below takes the limit from the caller.
	 */
	public List findUnSentMessagesByStatus(final int status, final String queue) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("service", queue);

		return doHibernateQuery("findUnSentMessagesByStatus", 20, params);
	}

	/**
	 * A maxResults of zero or less means no limit, because doHibernateQuery applies a limit only
	 * when it is above zero.
	 */
	public List findUnSentMessagesByStatus(final int status, final String queue, final int maxResults) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("service", queue);

		return doHibernateQuery("findUnSentMessagesByStatus", maxResults, params);
	}

	public List findUnSentMessagesByStatusAndEstablishmentID(final int status, final String queue, final String establishmentID, final int maxResults) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("service", queue);
		params.put("establishmentID", establishmentID);

		return doHibernateQuery("findUnSentMessagesByStatusAndEstablishmentID", maxResults, params);
	}

	public List findUnSentMessagesByStatusAndAppMsgId(final int status, final String queue, final String appMsgId, final int maxResults) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("service", queue);
		params.put("appMsgId", appMsgId);

		return doHibernateQuery("findUnSentMessagesByStatusAndAppMsgId", maxResults, params);
	}

	/**
	 * Passes no cached IDs, which selects the query without the exclusion list.
	 */
	public List findUnSentMessagesByStatusAndServices(final int status, final List<String> services, final int maxResults) {
		return findUnSentMessagesByStatusAndServices(status, services, null, maxResults);
	}

	/**
	 * Chooses between two named queries: with a null or empty cache array it runs
	 * findUnSentMessagesByStatusAndServices, otherwise it binds the array as notInMessagesUID and
	 * runs the WithoutIDs variant. The services list and the array are both bound as parameter
	 * lists by doHibernateQuery.
	 */
	public List findUnSentMessagesByStatusAndServices(final int status, final List<String> services, final Object[] messagesOnCache,
			final int maxResults) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("services", services);

		List result = null;
		if (messagesOnCache == null || messagesOnCache.length == 0) {
			result = doHibernateQuery("findUnSentMessagesByStatusAndServices", maxResults, params);
		} else {
			params.put("notInMessagesUID", messagesOnCache);
			result = doHibernateQuery("findUnSentMessagesByStatusAndServicesWithoutIDs", maxResults, params);
		}

		return result;
	}

	public List findByDomainAndAppMsgId(final String domain, final String appMsgId, final int maxResults) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("domain", domain);
		params.put("appMsgId", appMsgId);

		return doHibernateQuery("findByDomainAndAppMsgId", maxResults, params);
	}

	public List findUnSentMessagesReliable(final String queue, final int maxResults) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("service", queue);

		return doHibernateQuery("findUnSentMessagesReliable", maxResults, params);
	}

	public List findIdsUnSentMessagesByStatus(final int status, final String queue, final int maxResults) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("service", queue);

		return doHibernateQuery("findIdsUnSentMessagesByStatus", maxResults, params);
	}

	/**
	 * sentOver is added to the current time in minutes, so a negative value moves the cutoff into
	 * the past: with sentOver = -10 at 12:30 the date parameter is 12:20. Each row is cast to
	 * IntegratorMessage while copying into the array.
	 */
	public IntegratorMessage[] findResendReliable(final int sentOver) {
		IntegratorMessage[] msg;
		final Map<String, Object> params = new HashMap<String, Object>();
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, sentOver);
		params.put("date", cal.getTime());
		final List list = doHibernateQuery("findResendReliable", params);
		msg = new IntegratorMessage[list.size()];
		for (int i = 0; i < list.size(); i++) {
			msg[i] = (IntegratorMessage) list.get(i);
		}
		return msg;
	}

	/**
	 * Runs the same findReprocess query that getInstance uses as its probe; an empty result gives
	 * a zero-length array.
	 */
	public IntegratorMessage[] retrieveReprocess() {
		IntegratorMessage[] msg;
		final List list = doHibernateQuery("findReprocess");
		msg = new IntegratorMessage[list.size()];
		for (int i = 0; i < list.size(); i++) {
			msg[i] = (IntegratorMessage) list.get(i);
		}

		return msg;
	}

	@Override
	public void messageCompleted(final IntegratorMessage rec) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Completing Message!", rec);
		}

		rec.setStatus(1);
		rec.setSize(rec.getMessageSize());
		rec.setProcessedOn(new Date());

		hibernate.merge(rec);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Message Completed!", rec);
		}
	}

	/**
	 * Looks the row up by protocolUID, not messageUID: that row gets status 1, the protocol flag
	 * and messageUID as its source ID. Both strings must parse as longs, and list.get(0) throws
	 * IndexOutOfBoundsException when no row matches.
	 */
	public void messageProtocolCompleted(final String messageUID, final String protocolUID) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("msgId", Long.valueOf(protocolUID));
		final List list = doHibernateQuery("findById", params);
		final IntegratorMessage imsg = (IntegratorMessage) list.get(0);
		imsg.setStatus(1);
		imsg.setIsProtocol(true);
		imsg.setSourceID(Long.parseLong(messageUID));
		imsg.setSize(imsg.getMessageSize());
		hibernate.merge(imsg);
	}

	/**
	 * Loads the stored row, sets status 2 and merges it; when the stored row's sync property is
	 * true, that row is handed to notifyMessageProcessed and so placed in SyncMessageRegister.
	 */
	public void errorOnMessage(final String messageUID) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("msgId", Long.valueOf(messageUID));
		final List list = doHibernateQuery("findById", params);
		final IntegratorMessage imsg = (IntegratorMessage) list.get(0);
		imsg.setStatus(2);
		imsg.setSize(imsg.getMessageSize());
		hibernate.merge(imsg);

		if (Boolean.parseBoolean(imsg.getProperty("sync"))) {
			notifyMessageProcessed(imsg);
		}
	}

	@Override
	public void errorOnMessage(final IntegratorMessage rec) throws NoServiceAvailableException, ParseException {
		errorOnMessage(rec, true);
	}

	/**
	 * Updates the stored row rather than rec: the ID comes from rec's messageID or, when that is
	 * null, from its SOURCE_ID property, and must parse as a long. The stored copy gets status 2,
	 * size, an optional billing date and metadata, is merged and may be forwarded, while rec is
	 * what goes to the sync register.
	 */
	public void errorOnMessage(final IntegratorMessage rec, final boolean sendExchange) throws ParseException, NoServiceAvailableException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("ERRO NA MENSAGEM", rec);
		}

		// Read from rec before the lookup; when non-empty and sendExchange is true it is passed to
		// sendMessage together with the stored copy.
		final String existOnError = rec.getProperty("ONERROR");
		String messageID = "";

		if (rec.getMessageID() == null) {
			messageID = rec.getProperty("SOURCE_ID");
		} else {
			messageID = rec.getMessageID();
		}

		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("msgId", Long.valueOf(messageID).longValue());

		final List list = doHibernateQuery("findById", params);
		final IntegratorMessage imsg = (IntegratorMessage) list.get(0);
		// From here every field is set on imsg, the stored copy; the partner, document, type and
		// group values also come from imsg's own properties, not from rec's.
		imsg.setStatus(2);
		imsg.setSize(imsg.getMessageSize());
		// Formatting now as dd/MM/yyyy and parsing it back drops the time of day, leaving midnight
		// in the default time zone: 14:35 becomes 00:00 of the same day.
		if ("true".equalsIgnoreCase(rec.getProperty("BILLING"))) {
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
			final String date = sdf.format(new Date());
			final Date billingTo = sdf.parse(date);
			imsg.setBillingTo(billingTo);
		}

		// MetaData
		imsg.setFromPartner(imsg.getProperty("FROM_PARTNER"));
		imsg.setToPartner(imsg.getProperty("TO_PARTNER"));
		imsg.setNrDoc(imsg.getProperty("NR_DOC"));
		imsg.setType(imsg.getProperty("TYPE_DOC"));
		imsg.setGroupType(imsg.getProperty("GROUP"));

		hibernate.merge(imsg);
		// Runs only after the merge; skipped when sendExchange is false or ONERROR is null or
		// empty.
		if (sendExchange && (existOnError != null) && !(existOnError.equals(""))) {
			// Create ERROR pair of the Message generated.
			SenderIntegratorMessageToServiceBean.getInstance().sendMessage(imsg, existOnError, true);
		}

		// Both the sync flag and the registered message are rec, not the stored copy updated
		// above.
		if (Boolean.parseBoolean(rec.getProperty("sync"))) {
			notifyMessageProcessed(rec);
		}

	}

	/**
	 * Sets status 0 and merges; no timestamp, billing or metadata field is touched.
	 */
	public void reprocessMessage(final IntegratorMessage rec) {
		rec.setStatus(0);
		rec.setSize(rec.getMessageSize());
		hibernate.merge(rec);
	}

	@Override
	public void messageArrived(final IntegratorMessage message, final String identifier) throws ParseException {
		message.setDomain(message.getProperty("RECEIVER"));
		message.setService(message.getProperty("SERVICE"));

		if ("MessageReceiver".equals(identifier)) {
			message.setSourceID(Long.parseLong(message.getProperty("SOURCE_ID", "0")));
		} else if ("MessageSender".equals(identifier)) {
			// No default here, so a missing or non-numeric SOURCE_ID makes Long.parseLong throw
			// NumberFormatException before anything is saved.
			message.setSourceID(Long.parseLong(message.getProperty("SOURCE_ID")));

			// MetaData
			message.setFromPartner(message.getProperty("FROM_PARTNER"));
			message.setToPartner(message.getProperty("TO_PARTNER"));
			message.setNrDoc(message.getProperty("NR_DOC"));
			message.setType(message.getProperty("TYPE_DOC"));
			message.setGroupType(message.getProperty("GROUP"));

			if ("true".equalsIgnoreCase(message.getProperty("BILLING"))) {
				final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
				final String date = sdf.format(new Date());
				final Date billingTo = sdf.parse(date);
				message.setBillingTo(billingTo);
			}
		}
		message.setMessageIdKey(Long.valueOf(0));
		message.setCreatedOn(new Date());
		message.setStatus(6);
		message.setSize(message.getMessageSize());
		hibernate.save(message);
	}

	/**
	 * Records an outbound message with flow 1 and status 1. A missing or empty SOURCE_ID leaves
	 * sourceID as it was instead of failing, and a reprocessed send keeps whatever billingTo the
	 * message already holds.
	 */
	public void messageSent(final IntegratorMessage message, final boolean reprocess) throws ParseException {
		message.setDomain(message.getProperty("RECEIVER"));
		message.setService(message.getProperty("SERVICE"));

		final String srcID = message.getProperty("SOURCE_ID");
		if (srcID != null && !"".equals(srcID)) {
			message.setSourceID(Long.parseLong(srcID));
		}

		// MetaData
		message.setFromPartner(message.getProperty("FROM_PARTNER"));
		message.setToPartner(message.getProperty("TO_PARTNER"));
		message.setNrDoc(message.getProperty("NR_DOC"));
		message.setType(message.getProperty("TYPE_DOC"));
		message.setGroupType(message.getProperty("GROUP"));

		// Sending message.
		message.setFlow(1);
		if ("true".equalsIgnoreCase(message.getProperty("BILLING")) && !reprocess) {
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
			final String date = sdf.format(new Date());
			final Date billingTo = sdf.parse(date);
			message.setBillingTo(billingTo);
		}

		message.setMessageIdKey(Long.valueOf(0));
		message.setCreatedOn(new Date());
		message.setStatus(1);
		message.setSize(message.getMessageSize());
		hibernate.save(message);
	}

	/**
	 * msgId must parse as a long; when no row matches, findById returns null and messageCompleted
	 * fails on it with NullPointerException.
	 */
	public void messageCompleted(final String msgId) {
		IntegratorMessage msg = findById(msgId);
		messageCompleted(msg);
	}

	/**
	 * Like messageArrived but with the status chosen by the caller; for any identifier other than
	 * "MessageSender" both service and domain are set to the identifier itself.
	 */
	public void messageGenericArrived(final IntegratorMessage message, final String identifier, final int status) throws ParseException {

		if ("MessageSender".equals(identifier)) {
			message.setDomain(message.getProperty("RECEIVER"));
			message.setService(message.getProperty("SERVICE"));
			final String srcID = message.getProperty("SOURCE_ID");
			if (srcID != null && !"".equals(srcID)) {
				message.setSourceID(Long.parseLong(srcID));
			}
			// MetaData
			message.setFromPartner(message.getProperty("FROM_PARTNER"));
			message.setToPartner(message.getProperty("TO_PARTNER"));
			message.setNrDoc(message.getProperty("NR_DOC"));
			message.setType(message.getProperty("TYPE_DOC"));
			message.setGroupType(message.getProperty("GROUP"));
			final String value = message.getProperty("RECEIVED_FILENAME");
			if (value != null) {
				message.setProperty("RECEIVED_FILENAME", value);
			}
		} else {
			message.setService(identifier);
			message.setDomain(identifier);
		}

		message.setMessageIdKey(Long.valueOf(0));
		message.setCreatedOn(new Date());
		message.setStatus(status);
		message.setSize(message.getMessageSize());
		// The key is still 0 at this point, so SOURCE_ID becomes "0" here; after save both
		// SOURCE_ID and MESSAGE_ID_KEY are rewritten from whatever key the save leaves on the
		// entity.
		message.setProperty("SOURCE_ID", String.valueOf(message.getMessageIdKey()));

		if ("true".equalsIgnoreCase(message.getProperty("BILLING"))) {
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
			final String date = sdf.format(new Date());
			final Date billingTo = sdf.parse(date);
			message.setBillingTo(billingTo);
		}
		hibernate.save(message);

		message.setProperty("SOURCE_ID", String.valueOf(message.getMessageIdKey()));
		message.setProperty("MESSAGE_ID_KEY", String.valueOf(message.getMessageIdKey()));
	}

	/**
	 * Same steps as messageGenericArrived, except that no status is set, APP_MSG_ID is copied into
	 * appMsgId when present, and a billing-date ParseException is logged instead of thrown, so
	 * this method declares no checked exception.
	 */
	public void messageArrivedWS(final IntegratorMessage message, final String identifier) {
		if ("MessageSender".equals(identifier)) {
			message.setDomain(message.getProperty("RECEIVER"));
			message.setService(message.getProperty("SERVICE"));
			final String srcID = message.getProperty("SOURCE_ID");
			if (srcID != null && !"".equals(srcID)) {
				message.setSourceID(Long.parseLong(srcID));
			}
			// MetaData
			message.setFromPartner(message.getProperty("FROM_PARTNER"));
			message.setToPartner(message.getProperty("TO_PARTNER"));
			message.setNrDoc(message.getProperty("NR_DOC"));
			message.setType(message.getProperty("TYPE_DOC"));
			message.setGroupType(message.getProperty("GROUP"));
			final String value = message.getProperty("RECEIVED_FILENAME");
			if (value != null) {
				message.setProperty("RECEIVED_FILENAME", value);
			}
		} else {
			message.setService(identifier);
			message.setDomain(identifier);
		}
		message.setMessageIdKey(Long.valueOf(0));
		message.setCreatedOn(new Date());
		message.setSize(message.getMessageSize());
		message.setProperty("SOURCE_ID", String.valueOf(message.getMessageIdKey()));

		if ("true".equalsIgnoreCase(message.getProperty("BILLING"))) {
			try {
				final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
				final String date = sdf.format(new Date());
				final Date billingTo = sdf.parse(date);
				message.setBillingTo(billingTo);
			} catch (final ParseException e) {
				LOG.error(e.getMessage(), e);
			}
		}

		if (message.getProperty("APP_MSG_ID") != null) {
			message.setAppMsgId(message.getProperty("APP_MSG_ID"));
		}

		hibernate.save(message);

		message.setProperty("SOURCE_ID", String.valueOf(message.getMessageIdKey()));
		message.setProperty("MESSAGE_ID_KEY", String.valueOf(message.getMessageIdKey()));
	}

	/**
	 * Uses status 3 when the caller gives none.
	 */
	public void messageArrivedHTTP(final IntegratorMessage message, final String identifier) throws ParseException {
		messageArrivedHTTP(message, identifier, 3);
	}

	/**
	 * Same steps as messageGenericArrived: "MessageSender" copies routing and metadata from the
	 * properties, any other identifier becomes both domain and service, and after save SOURCE_ID
	 * and MESSAGE_ID_KEY hold the stored key.
	 */
	public void messageArrivedHTTP(final IntegratorMessage message, final String identifier, final int status) throws ParseException {
		new Exception().printStackTrace();

		if ("MessageSender".equals(identifier)) {
			message.setDomain(message.getProperty("RECEIVER"));
			message.setService(message.getProperty("SERVICE"));
			final String srcID = message.getProperty("SOURCE_ID");
			if (srcID != null && !"".equals(srcID)) {
				message.setSourceID(Long.parseLong(srcID));
			}
			// MetaData
			message.setFromPartner(message.getProperty("FROM_PARTNER"));
			message.setToPartner(message.getProperty("TO_PARTNER"));
			message.setNrDoc(message.getProperty("NR_DOC"));
			message.setType(message.getProperty("TYPE_DOC"));
			message.setGroupType(message.getProperty("GROUP"));
			final String value = message.getProperty("RECEIVED_FILENAME");
			if (value != null) {
				message.setProperty("RECEIVED_FILENAME", value);
			}
		} else {
			message.setDomain(identifier);
			message.setService(identifier);
		}

		message.setMessageIdKey(Long.valueOf(0));
		message.setCreatedOn(new Date());
		message.setStatus(status);
		message.setSize(message.getMessageSize());
		message.setProperty("SOURCE_ID", String.valueOf(message.getMessageIdKey()));

		if ("true".equalsIgnoreCase(message.getProperty("BILLING"))) {
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
			final String date = sdf.format(new Date());
			final Date billingTo = sdf.parse(date);
			message.setBillingTo(billingTo);
		}

		hibernate.save(message);

		message.setProperty("SOURCE_ID", String.valueOf(message.getMessageIdKey()));
		message.setProperty("MESSAGE_ID_KEY", String.valueOf(message.getMessageIdKey()));
	}

	public void createEvent(final IntegratorMessageEvent event) {
		hibernate.save(event);
	}

	/**
	 * Returns the identifier produced by save cast to Long, so the cast fails if EdiMessage is
	 * mapped with a key of another type.
	 */
	public Long createEdiMessage(final EdiMessage ediMessage) {
		return (Long) hibernate.save(ediMessage);
	}

	public void createEdiDocument(final EdiDocument ediDocument) {
		hibernate.save(ediDocument);
	}

	public void createStatistics(final BillingStatistics stats) {
		hibernate.save(stats);
	}

	/**
	 * Calls update rather than merge, so stats is reattached to the session instead of having its
	 * state copied onto a persistent instance.
	 */
	public void mergeStatistics(final BillingStatistics stats) {
		hibernate.update(stats);
	}

	public void createIntegratorUser(final IntegratorUser user) {
		hibernate.save(user);
	}

	public void createIntegratorRole(final IntegratorRole role) {
		hibernate.save(role);
	}

	public void createIntegratorEstablishment(final IntegratorEstablishment establishment) {
		hibernate.save(establishment);
	}

	public void createIntegratorPermission(final IntegratorPermission permission) {
		hibernate.save(permission);
	}

	public void createMenu(final IntegratorMenu menu) {
		hibernate.save(menu);
	}

	/**
	 * Exactly one row counts as existing; zero rows and several rows both give false.
	 */
	public boolean existsDefaultEstablishment() {
		boolean exists = false;
		final List list = doHibernateQuery("findDefaultEstablishment");
		if (list.size() == 1) {
			exists = true;
		}

		return exists;
	}

	/**
	 * Rejects null arguments up front, then looks up the enabled establishment with this
	 * identifier and compares its stored code with PasswordUtils.getDigestSHA(code, identifier),
	 * so the identifier feeds the digest too. No establishment, more than one, or a different
	 * digest all give false.
	 */
	public boolean isAuthenticationValid(final String identifier, final String code) {
		if (identifier == null || code == null) {
			throw new IllegalArgumentException("Identifier and/or Code can\u00ef\u00bf\u00bdt be null.");
		}

		boolean isValid = false;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("identifier", identifier);
		final List list = doHibernateQuery("findEnabledEstablishmentByIdentifier", params);

		if (list.size() == 1) {
			final IntegratorEstablishment establishment = (IntegratorEstablishment) list.get(0);
			final String hashCode = PasswordUtils.getDigestSHA(code, identifier);
			if (hashCode.equals(establishment.getCode())) {
				isValid = true;
			}
		}

		return isValid;
	}

	/**
	 * Returns the first row when several match, or null when none does.
	 */
	public IntegratorRole findRoleByCode(final String code) {
		IntegratorRole ret;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		final List list = doHibernateQuery("findRoleByCode", params);
		if (list.isEmpty()) {
			ret = null;
		} else {
			ret = (IntegratorRole) list.iterator().next();
		}

		return ret;
	}

	public boolean roleExists(final String code) {
		return findRoleByCode(code) != null;
	}

	/**
	 * Deletes only when exactly one role matches; zero or several matches leave everything as it
	 * is.
	 */
	public void deleteRoleByCode(final String code) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		final List list = doHibernateQuery("findRoleByCode", params);

		if (list.size() == 1) {
			hibernate.delete(list.get(0));
		}
	}

	/**
	 * Same single-match rule as deleteRoleByCode.
	 */
	public void deleteEstablishmentByName(final String name) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		final List list = doHibernateQuery("findEstablishmentByName", params);

		if (list.size() == 1) {
			hibernate.delete(list.get(0));
		}
	}

	/**
	 * As with the other exists checks, only exactly one matching row gives true.
	 */
	public boolean permissionExists(final String recipient, final String target, final String action, final String discriminator) {
		boolean exists = false;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("recipient", recipient);
		params.put("target", target);
		params.put("action", action);
		params.put("discriminator", discriminator);
		final List list = doHibernateQuery("findPermissionByRecipientTargetActionDiscriminator", params);

		if (list.size() == 1) {
			exists = true;
		}

		return exists;
	}

	public boolean menuExists(final String name) {
		boolean exists = false;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		final List list = doHibernateQuery("findMenuByName", params);

		if (list.size() == 1) {
			exists = true;
		}

		return exists;
	}

	public boolean userExists(final String login) {
		boolean exists = false;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("login", login);
		final List list = doHibernateQuery("findUserByLogin", params);

		if (list.size() == 1) {
			exists = true;
		}

		return exists;
	}

	public IntegratorUser findUserByLogin(final String login) {
		IntegratorUser ret;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("login", login);
		final List list = doHibernateQuery("findUserByLogin", params);
		// Null when no user has this login, otherwise the first match.
		ret = list.isEmpty() ? null : (IntegratorUser) list.get(0);
		return ret;
	}

	/**
	 * Delegates to createStatistics, which calls save, so this inserts a new row rather than
	 * updating one.
	 */
	public void updateStatistics(final BillingStatistics stats) {
		createStatistics(stats);
	}

	/**
	 * Returns -1 when the query gives no rows or a null first value; otherwise the first value
	 * must be a Long or the cast fails.
	 */
	public long getLastMessageId() {
		final List lst = doHibernateQuery("findLastMessageId");
		long ret;
		if (lst != null && !lst.isEmpty() && lst.get(0) != null) {
			ret = (Long) lst.get(0);
		} else {
			ret = -1;
		}
		return ret;
	}

	public void createMessage(final IntegratorMessage message) {
		// Status 6, the same value messageArrived stores.
		createMessage(message, 6);
	}

	public void createErrorMessage(final IntegratorMessage message) {
		// Status 2, the same value the errorOnMessage methods set.
		createMessage(message, 2);
	}

	/**
	 * Unlike messageArrived it copies no partner, document or billing data; SOURCE_ID defaults to
	 * "0", but a non-numeric value throws NumberFormatException.
	 */
	public void createMessage(final IntegratorMessage message, final int status) {
		message.setDomain(message.getProperty("RECEIVER"));

		message.setSourceID(Long.parseLong(message.getProperty("SOURCE_ID", "0")));
		message.setService(message.getProperty("SERVICE"));
		message.setMessageIdKey(Long.valueOf(0));
		message.setCreatedOn(new Date());
		message.setStatus(status);
		message.setSize(message.getMessageSize());
		hibernate.save(message);
	}

	/**
	 * Bypasses the template and works on the session factory's current session inside its own
	 * transaction: it loads by the String key, merges and commits. Any exception rolls back and is
	 * rethrown wrapped in a HibernateException; since load can return an uninitialized proxy, a
	 * missing row may only show up once the proxy is accessed.
	 */
	public IntegratorMessage findByIdS(final String msgUID) {
		Session session = null;
		Transaction trans = null;
		IntegratorMessage message = null;
		try {
			session = hibernates.getSessionFactory().getCurrentSession();
			trans = session.beginTransaction();
			message = (IntegratorMessage) session.load(IntegratorMessage.class, msgUID);
			session.merge(message);
			trans.commit();
		} catch (final Exception e) {
			message = null;
			trans.rollback();
			throw new HibernateException(e);
		}

		return message;
	}

	/**
	 * Long.valueOf throws NumberFormatException for a non-numeric ID; otherwise this behaves like
	 * the Long overload.
	 */
	public IntegratorMessage findById(final String msgUID) {
		IntegratorMessage ret;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("msgId", Long.valueOf(msgUID));

		final List list = doHibernateQuery("findById", params);
		ret = list.isEmpty() ? null : (IntegratorMessage) list.get(0);
		return ret;
	}

	/**
	 * Returns the first match, or null when none exists.
	 */
	public IntegratorMessage findById(final Long msgUID) {
		IntegratorMessage ret;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("msgId", msgUID);

		final List list = doHibernateQuery("findById", params);
		ret = list.isEmpty() ? null : (IntegratorMessage) list.get(0);
		return ret;
	}

	public IntegratorMessage findByAppNameAndMsgId(final String appName, final String appMsgId) {
		IntegratorMessage ret;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("appName", appName);
		params.put("appMsgId", appMsgId);

		final List list = doHibernateQuery("findByAppNameAndMsgId", params);
		ret = list.isEmpty() ? null : (IntegratorMessage) list.get(0);
		return ret;
	}

	/**
	 * Marks a message that is awaiting acknowledgement as acknowledged.
	 */
	public void acknowledgeReliable(final long messageIdKey) throws IntegratorException {
		// The long argument is boxed and goes to the Long overload of findById; with no matching
		// row imsg is null and the status check throws NullPointerException.
		final IntegratorMessage imsg = findById(messageIdKey);

		// Only status 11 moves to 12 and is written; status 10 is only logged and left unchanged,
		// and any other status throws IntegratorException.
		if (imsg.getStatus() == 11) {
			imsg.setStatus(12);
			hibernate.update(imsg);
		} else if (imsg.getStatus() == 10) {
			LOG.warn("Tried to acknowledge a resent message (" + messageIdKey
					+ "). Possibly took to long to respond and was resent by the Reliable Watcher.");
		} else {
			throw new IntegratorException("Message " + messageIdKey + " is not awaiting acknowledgement.");
		}
	}

	public List findMessageIdKeyByCreatedOn(final Date dateSmx, final int maxResults) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("dateSmx", dateSmx);

		return doHibernateQuery("findMessageIdKeyByCreatedOn", maxResults, params);
	}

	/**
	 * The ID list is a Collection, so doHibernateQuery's sibling binds it as a parameter list; the
	 * return value is the row count reported by executeUpdate.
	 */
	public int deleteMessageByMessageIdKeys(final List<Long> idsToRemove) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("ids", idsToRemove);

		return doHibernateUpdate("deleteMessageByMessageIdKeys", params);
	}

	/**
	 * Update establishment of null values with the default values.
	 */
	public void updateNullEstablishment() {
		// Null parameters mean nothing is bound, so the named query must need none.
		doHibernateUpdate("updateNullEstablishment", null);
	}

	/**
	 * Update user email of null values with the default values.
	 */
	public void updateNullUserEmail() {
		doHibernateUpdate("updateNullUserEmail", null);
	}

	@Override
	public void updateMessage(final IntegratorMessage msg) {
		hibernate.update(msg);
	}

	public void updateEdiDocument(final EdiDocument ediDocument) {
		hibernate.update(ediDocument);
	}

	@Override
	public void updateFields(final String query, final Object[] params) {
		hibernate.bulkUpdate(query, params);
	}

	@Override
	public void updateProperties(final IntegratorMessage msg) {
	}

	public void addMessageProcessedEventListener(final MessageProcessedListener listener) {
		// Vector accepts duplicates, and removeElement drops only the first equal entry, so a
		// listener added twice must be removed twice.
		dbPersistenceListeners.addElement(listener);
	}

	public void removeMessageProcessedEventListener(final MessageProcessedListener listener) {
		dbPersistenceListeners.removeElement(listener);
	}

	/**
	 * Status 1 is bound along with the external ID, so only rows in that status come back.
	 */
	public List<IntegratorMessage> findExternalIDCompleted(final String externalUniqueID) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("externalID", externalUniqueID);
		params.put("status", 1);

		return doHibernateQuery("findExternalID", params);
	}

	/**
	 * Claims messages inside one template session: it reads up to maxResults rows with status 8
	 * for the queue, sets each to status 9 and calls update, so the change is written when that
	 * session flushes. The returned list holds the already changed entities.
	 */
	public List<IntegratorMessage> findAndUpdateUnSentMessagesByStatus(final String queue, final int maxResults) {
		return hibernate.executeFind(new HibernateCallback() {
			public Object doInHibernate(final Session session) {
				final org.hibernate.Query query = session.getNamedQuery("findListUnSentMessagesByStatus");

				query.setParameter("status", 8);
				query.setParameter("service", queue);
				query.setMaxResults(maxResults);
				// Read-only is switched off on purpose, since entities loaded read-only, as
				// doHibernateQuery loads them, would not have their status change written.
				query.setReadOnly(false);
				final List<IntegratorMessage> msgs = (List<IntegratorMessage>) query.list();

				for (final IntegratorMessage msg : msgs) {
					msg.setStatus(9);
					session.update(msg);
				}

				return msgs;
			}
		});
	}

	public List findBillingCount(final long lastMessageId) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("findBillingCount");
		}
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("lastMessageId", lastMessageId);
		final List lst = doHibernateQuery("findBillingCount", params);

		if (LOG.isDebugEnabled()) {
			LOG.debug("l>>> " + lst.getClass().getName());
		}

		return lst;
	}

	/**
	 * The count parameter here is named lastMsg, unlike lastMessageId in findBillingCount.
	 */
	public void updateBillingCount(final long lastMessageId) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("lastMsg", lastMessageId);
		doHibernateUpdate("updateBillingCount", params);
	}

	/**
	 * Notify MessageProcessed.
	 *
	 * @param msg the message processed.
	 */
	protected void notifyMessageProcessed(final IntegratorMessage msg) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Notify Error");
		}
		// Get MessageRegister by MetaData.
		final String messageRegister = msg.getProperty("MessageRegister");
		if (LOG.isDebugEnabled()) {
			LOG.debug("MessageRegister : " + messageRegister);
			LOG.debug("Add Message Error to Registry");
		}
		// Put messageProcessed in Synchronous Queue.
		SyncMessageRegister.getInstance().put(messageRegister, msg);
	}

	/**
	 * Renames domain oldDomain to newDomain through the updateDomain named query; the affected row
	 * count is not used.
	 */
	public void updateNameDBDomain(final String oldDomain, final String newDomain) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("oldDomain", oldDomain);
		params.put("newDomain", newDomain);
		doHibernateUpdate("updateDomain", params);
	}

	/**
	 * Renames a service only within the given domain.
	 */
	public void updateNameDBService(final String domain, final String oldService, final String newService) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("domain", domain);
		params.put("oldService", oldService);
		params.put("newService", newService);
		doHibernateUpdate("updateService", params);
	}

	/**
	 * ediDocumentStatus is an Integer array, which is an Object[], so it is bound as a parameter
	 * list.
	 */
	public void updateEdiMessage(final int status, final long ediMessageId, final Integer[] ediDocumentStatus) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("ediMessageId", ediMessageId);
		params.put("ediDocumentStatus", ediDocumentStatus);
		doHibernateUpdate("updateEdiMessageStatus", params);
	}

	public void updateEdiDocument(final int status, final String identifier) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("identifier", identifier);
		doHibernateUpdate("updateByIdentifier", params);
	}

	public IntegratorMetaData[] listMetaData() {
		IntegratorMetaData[] meta;
		// Each row is cast to IntegratorMetaData while copying into the array.
		final List list = doHibernateQuery("metadata.listMetaData");
		meta = new IntegratorMetaData[list.size()];
		for (int i = 0; i < list.size(); i++) {
			meta[i] = (IntegratorMetaData) list.get(i);
		}
		return meta;
	}

	public IntegratorMetaData findMetaDataName(final String metaDataName) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", metaDataName);
		final List list = doHibernateQuery("metadata.findByName", params);
		return list != null && !list.isEmpty() ? (IntegratorMetaData) list.get(0) : null;
	}

	public IntegratorMetaData findMetaDataValue(final String metaDataValue) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("value", metaDataValue);
		final List list = doHibernateQuery("metadata.findByValue", params);
		return list != null && !list.isEmpty() ? (IntegratorMetaData) list.get(0) : null;
	}

	public EdiDocument findEdiDocumentByStatusAndIdentifier(final int status, final String identifier) {
		EdiDocument ret;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("identifier", identifier);
		final List list = doHibernateQuery("findEdiDocumentByStatusAndIdentifier", params);
		ret = list.isEmpty() ? null : (EdiDocument) list.get(0);
		return ret;
	}

	public void deleteEdiMessagesWhenAllDocsWithStatus(final int status) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		final int result = doHibernateUpdate("deleteEdiMessagesWhenAllDocsWithStatus", params);
		// IntegratorLog receives a {} placeholder followed by the removed count.
		LOG.info("{} EdiMessage(s) removed", result);
	}

	public void deleteDocsWhenEdiMessageNotExists() {
		final int result = doHibernateUpdate("deleteDocsWhenEdiMessageNotExists", null);
		LOG.info("{} EdiDocument(s) removed", result);
	}

	/**
	 * Returns null rather than an empty list when nothing matches, so callers must check for null;
	 * status is fixed at 0.
	 */
	public List<EdiMessage> findEdiMessagesInProcessing(final int docType) {
		List<EdiMessage> ret;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", 0);
		params.put("docType", docType);
		final List<EdiMessage> list = doHibernateQuery("findEdiMessageByStatus", params);
		ret = list.isEmpty() ? null : list;
		return ret;
	}

	public EdiMessage findEdiMessageById(final long ediMessageId) {
		EdiMessage ret;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("ediMessageId", ediMessageId);
		final List<EdiMessage> list = doHibernateQuery("findEdiMessageById", params);
		ret = list.isEmpty() ? null : list.get(0);
		return ret;
	}

	public EdiDocument findEdiDocumentsInProcessing(final long ediMessageId, final String identifier) {
		EdiDocument ret;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("ediMessageId", ediMessageId);
		params.put("identifier", identifier);
		final List list = doHibernateQuery("findEdiDocumentByEdiMessageIDAndIdentifier", params);
		ret = list.isEmpty() ? null : (EdiDocument) list.get(0);
		return ret;
	}

	/**
	 * The Integer array is bound as a parameter list, as in updateEdiMessage.
	 */
	public List<EdiDocument> findEdiDocumentsByStatus(final Integer[] status) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		return doHibernateQuery("findEdiDocumentByStatus", params);
	}

	public List countMessagesByQueue() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("countMessagesByQueue");
		}
		final List list = doHibernateQuery("countMessagesByQueue");
		if (LOG.isDebugEnabled()) {
			LOG.debug("CountMessagesByQueue size: " + list.size());
		}
		return list;
	}

	/**
	 * The cutoff is five minutes before now: at 10:07 the createdOn parameter is 10:02. The first
	 * row must be a Long, and an empty result throws IndexOutOfBoundsException.
	 */
	public Long countStoppedMessages() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("countStoppedMessages");
		}
		// Defined time in 5 minutes ago
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -5);
		final Date date = cal.getTime();

		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("createdOn", date);
		final List lst = doHibernateQuery("countStoppedMessages", params);

		if (LOG.isDebugEnabled()) {
			LOG.debug("CountStoppedMessages size: " + lst.size());
		}

		return (Long) lst.get(0);
	}

	/*
	 * Private methods
	 */
	private List doHibernateQuery(final String queryName) {
		// No parameters and no row limit.
		return doHibernateQuery(queryName, null);
	}

	private List doHibernateQuery(final String queryName, final Map<String, Object> parameters) {
		// A maxRows of 0 means no limit.
		return doHibernateQuery(queryName, 0, parameters);
	}

	/**
	 * Every read funnels through here. Each map entry is bound by name: a Collection or Object[]
	 * as a parameter list, anything else as a single value, so a primitive array such as int[] is
	 * bound as one value. A maxRows above zero sets both the result limit and the JDBC fetch size,
	 * otherwise there is no limit and a fetch size of 100.
	 */
	private List doHibernateQuery(final String queryName, final int maxRows, final Map<String, Object> parameters) {
		return hibernate.executeFind(new HibernateCallback() {
			public Object doInHibernate(final Session session) {
				final org.hibernate.Query query = session.getNamedQuery(queryName);
				if (parameters != null) {
					final Set<String> keys = parameters.keySet();
					for (final String key : keys) {
						// Checks if is a Collection or Array object.
						final Object value = parameters.get(key);
						if (value instanceof Collection) {
							query.setParameterList(key, (Collection) parameters.get(key));
						} else if (value instanceof Object[]) {
							query.setParameterList(key, (Object[]) parameters.get(key));
						} else {
							query.setParameter(key, parameters.get(key));
						}

					}
				}
				if (maxRows > 0) {
					query.setMaxResults(maxRows);
					query.setFetchSize(maxRows);
				} else {
					// No row limit given: use a fixed fetch size
					query.setFetchSize(100);
				}
				// Read-only means the returned entities are not dirty-checked, so changes made to
				// them later are not written by a flush of this session.
				query.setReadOnly(true);
				return query.list();
			}
		});
	}

	/**
	 * Binds parameters with the same rules as doHibernateQuery and runs executeUpdate; the Integer
	 * the callback returns is unboxed into the affected row count.
	 */
	private int doHibernateUpdate(final String queryName, final Map<String, Object> parameters) {
		return (Integer) hibernate.execute(new HibernateCallback() {
			public Object doInHibernate(final Session session) {
				final org.hibernate.Query query = session.getNamedQuery(queryName);
				if (parameters != null) {
					final Set<String> keys = parameters.keySet();
					for (final String key : keys) {
						// Checks if is a Collection or Array object.
						final Object value = parameters.get(key);
						if (value instanceof Collection) {
							query.setParameterList(key, (Collection) parameters.get(key));
						} else if (value instanceof Object[]) {
							query.setParameterList(key, (Object[]) parameters.get(key));
						} else {
							query.setParameter(key, parameters.get(key));
						}
					}
				}

				return query.executeUpdate();
			}
		});
	}

	public void saveMetaData(final IntegratorMetaData metaData) {
		hibernate.save(metaData);
	}

	/**
	 * Uses merge, so a detached metaData object is accepted and its state copied onto the
	 * persistent row.
	 */
	public void updateMetaData(final IntegratorMetaData metaData) {
		hibernate.merge(metaData);
	}

	public void deleteMetaData(final IntegratorMetaData metaData) {
		hibernate.delete(metaData);
	}

	public void deleteEdiDocument(final EdiDocument ediDocument) {
		hibernate.delete(ediDocument);
	}

	public void deleteEdiMessage(final EdiMessage ediMessage) {
		hibernate.delete(ediMessage);
	}

	@Override
	public void shutdown() {

	}

	public boolean isGenerateEvents() {
		return generateEvents;
	}

	public void setGenerateEvents(final boolean generateEvents) {
		this.generateEvents = generateEvents;
	}

	public boolean isFinalEventsOnly() {
		return finalEventsOnly;
	}

	public void setFinalEventsOnly(final boolean finalEventsOnly) {
		this.finalEventsOnly = finalEventsOnly;
	}

	public String getDbName() {
		return dbName;
	}

	/**
	 * Overwrites the name read from the driver at construction.
	 */
	public void setDbName(final String dbName) {
		this.dbName = dbName;
	}

	public String getDbVersion() {
		return dbVersion;
	}

	public void setDbVersion(final String dbVersion) {
		this.dbVersion = dbVersion;
	}

	/**
	 * Warns when the stored instance metadata belongs to another host or
	 * installation directory. Returns whether instance metadata exists.
	 */
	private boolean checkForRunningInstance() {

		// The three metadata rows written by createRunningInstance form a marker; only when all
		// three exist is the marker compared with this host.
		IntegratorMetaData imdIp = findMetaDataName("integrator.execution.info.ip");
		IntegratorMetaData imdHost = findMetaDataName("integrator.execution.info.hostname");
		IntegratorMetaData imdDir = findMetaDataName("integrator.execution.info.installdir");

		boolean ret = false;
		if (imdIp != null && imdHost != null && imdDir != null) {
			String ipAddr = imdIp.getMetaDataValue();
			String host = imdHost.getMetaDataValue();
			String dir = imdDir.getMetaDataValue();

			try {
				// A different IP address or a different install directory triggers the warning
				// block, while matching both stays silent; the method returns true whenever all
				// three rows exist, warning or not.
				if (!ipAddr.equals(InetAddress.getLocalHost().getHostAddress())
						|| !(new File(dir).equals(new File(System.getProperty("user.dir"))))) {
					LOG.warn("");
					LOG.warn("*******************************");
					LOG.warn("AVISO: O banco de dados pode estar em uso por outra inst\u00ef\u00bf\u00bdncia do Integrator.");
					LOG.warn("   Endere\u00ef\u00bf\u00bdo de rede: " + ipAddr + " (" + host + ")");
					LOG.warn("   Local da instala\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo: " + dir);
					LOG.warn("*******************************");
					LOG.warn("");
				}
			} catch (UnknownHostException e) {
				LOG.warn("Could not check instance metadata.", e);
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * With forceClean the existing marker is deleted first whoever owns it; then, when no complete
	 * marker remains, the local IP address, host name and user.dir are saved as three metadata
	 * rows. A partial marker of one or two rows counts as absent, so three new rows are saved next
	 * to it.
	 */
	public void createRunningInstance(boolean forceClean) {
		if (forceClean) {
			LOG.debug("*******************************");
			LOG.debug("Property instancecheck.force.clean is set, forcibly cleaning instance metadata.");
			LOG.debug("*******************************");
			finalizeRunningInstance(forceClean);
		}
		if (!checkForRunningInstance()) {
			try {
				// All three objects are built before any save, so an UnknownHostException here
				// leaves nothing written.
				IntegratorMetaData imdIp = new IntegratorMetaData("integrator.execution.info.ip",
						InetAddress.getLocalHost().getHostAddress());

				IntegratorMetaData imdHost = new IntegratorMetaData("integrator.execution.info.hostname",
						InetAddress.getLocalHost().getHostName());

				IntegratorMetaData imdDir = new IntegratorMetaData("integrator.execution.info.installdir",
						System.getProperty("user.dir"));

				saveMetaData(imdIp);
				saveMetaData(imdHost);
				saveMetaData(imdDir);
			} catch (UnknownHostException e) {
				LOG.warn("Could not create instance metadata.", e);
			}
		}
	}

	/**
	 * Removes the marker only when it matches this host's address and working directory.
	 */
	public void finalizeRunningInstance() {
		finalizeRunningInstance(false);
	}

	/**
	 * Keyed on the IP row: when it exists the three rows are deleted if forceClean is set or both
	 * the IP address and the directory match the local values; otherwise they are kept and a debug
	 * line is logged.
	 */
	private void finalizeRunningInstance(boolean forceClean) {

		IntegratorMetaData imdIp = findMetaDataName("integrator.execution.info.ip");
		IntegratorMetaData imdHost = findMetaDataName("integrator.execution.info.hostname");
		IntegratorMetaData imdDir = findMetaDataName("integrator.execution.info.installdir");

		if (imdIp != null) {
			String ipAddr = imdIp.getMetaDataValue();
			String dir = imdDir.getMetaDataValue();

			try {
				if (forceClean
						|| (ipAddr.equals(InetAddress.getLocalHost().getHostAddress())
								&& (new File(dir).equals(new File(System.getProperty("user.dir")))))) {
					deleteMetaData(imdIp);
					deleteMetaData(imdHost);
					deleteMetaData(imdDir);
				} else {
					LOG.debug("Instance metadata not deleted; another instance is accessing the database.");
				}
			} catch (UnknownHostException e) {
				LOG.warn("Could not remove instance metadata.", e);
			}
		}
	}

	/**
	 * Opens a new session from the factory rather than returning a current one, so the caller owns
	 * it and has to close it.
	 */
	public Session getCurrentSession() {
		return hibernates.getSessionFactory().openSession();
	}
}
