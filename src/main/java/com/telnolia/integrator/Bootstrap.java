package com.telnolia.integrator;

import com.telnolia.commons.security.CACertsManager;
import com.telnolia.commons.xml.model.XMLAttribute;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;
import com.telnolia.integrator.data.IntegratorMetaData;
import com.telnolia.integrator.spring.IntegratorClassPathXmlApplicationContext;
import com.telnolia.integrator.util.IntegratorConfigUtil;
import com.telnolia.integrator.util.IntegratorDBUtils;
import com.telnolia.integrator.util.IntegratorDefalutData;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.integrator.util.VersionUtils;
import com.telnolia.utils.io.PropertiesUtils;
import com.telnolia.utils.thread.ThreadDump;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.apache.servicemix.jbi.container.SpringJBIContainer;
import org.springframework.context.ApplicationContext;

/**
 * main application class.
 * 
 * 
 */
public final class Bootstrap implements FilenameFilter, Comparator<Object> {

    /**
     * Name of the main configuration file. It is looked up under integrator.conf.dir or user.dir,
     * and main also uses it as a system property key.
     */
    private static final String INTEGRATOR_CONFIG = "integrator-config.xml";

    private static final String INTEGRATOR_HOME = "integrator.home";

    private static final String PROXY_HOST = "proxyHost";

    private static final String PROXY_PORT = "proxyPort";

    private static final String PROXY_SET = "proxySet";

    private static final String USER_DIR = "user.dir";

    private static final IntegratorLog LOG = new IntegratorLog(
            Bootstrap.class);

    /**
     * The ServiceMix Version to be displayed when nothing is found on package
     * information
     */
    private static final String SMX_VERSION = "3.3.1";

    /**
     * Internal and default resources.
     */
    public static final String RESOURCES_FILE = "resources.xml";

    /**
     * Loaded when the class initializes; a missing bundle fails class loading with
     * MissingResourceException before main runs.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle("com.telnolia.integrator.Messages");

    /**
     * Latch for the Bootstrap
     */
    private final transient CountDownLatch latch = new CountDownLatch(1);

    /**
     * default constructor.
     * 
     * @throws Throwable
     *             it is thrown if any internal error is detected
     */
    public Bootstrap() throws Throwable {
        // May throw before any configuration is read, when integrator.check_java_version is true
        // and the JVM is not 1.5.
        printInfo();

        File config = null;
        try {
        	// If integrator.conf.dir is unset, the parent is null and the file resolves against
        	// the working directory.
        	config = new File(System.getProperty("integrator.conf.dir"), INTEGRATOR_CONFIG);
            if (!config.exists()) {
                LOG.error(resourceBundle.getString("config.notfound") + " ("
                        + config.getPath() + ")");
                // Returning here ends startup without a container, and main then finishes
                // normally.
                return;
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return;
        }

        /*
         * Check Integrator Database version if its OK or need update
         */
        if (!checkDBVersion("version.db.integrator")) {
            return;
        }

        // If system property "instancecheck.force.clean" is specified, then
        // each time we start the instance, old instance records are cleaned
        boolean forceClean = System.getProperty("instancecheck.force.clean") != null;
        // Any value of instancecheck.force.clean, even "false", turns cleaning on. The instance
        // record is written before configuration loads. The early returns below leave it in place,
        // because the shutdown hook that finalizes it is not yet registered.
        DBPersistence.getInstance().createRunningInstance(forceClean);

        LOG.info(resourceBundle.getString("config.loading"));

        LOG.debug("check internal configurations");
        // Runs before the file is parsed below, so loadInternalConfig reads the file as it stands
        // after this step.
        IntegratorConfigUtil.updateInternalConfig(config);

        LOG.debug("loading internal configurations");
        loadInternalConfig(config);

        CACertsManager.getInstance().migrate();

        /*
         * Setting default initial data to Integrator schema
         */
        if (!IntegratorDefalutData.createIntegratorInitData()) {
            // Aborts startup when the initial data cannot be created.
            return;
        }

        try {
        	
        	// Built only for its side effects; any exception it throws reaches the catch below,
        	// which logs it as fatal and rethrows.
        	new IntegratorVerifyCertificate(config.getPath());
        	
            // Written to the runtime properties file before the Spring context is created.
            this.assignIntegratorConfig("integrator.config", config.getPath());

            // Start Spring Container
            ApplicationContext appCtx = new IntegratorClassPathXmlApplicationContext(config.getPath());

            if (LOG.isDebugEnabled()) {
                LOG.debug("Beans Registered: "
                        + appCtx.getBeanDefinitionCount());
            }

            // Add a shutdown hook for graceful exit of the container.
            final SpringJBIContainer container = (SpringJBIContainer) appCtx
                    .getBean("jbi");
            // Registered only after the container exists, so failures up to this point run no
            // clean-up.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    LOG.info("Shutdown Detected. Performing clean-up.");
                	// Boolean.getBoolean reads a system property; the dump is taken unless
                	// thread.dump.disable is set to "true".
                	if (Boolean.getBoolean("thread.dump.disable") == false) {
	                	String dump = ThreadDump.createDumpByMBean("oracle.jrockit.management:type=DiagnosticCommand");
	                	// Falls back to a manual dump when the MBean dump gives null.
	                	if (dump == null) {
	                		dump = ThreadDump.createManualDump();
	                	}
	                	ThreadDump.saveDump(dump);
                	}

                    // remove the instance record
                    DBPersistence.getInstance()
                            .finalizeRunningInstance();

                    try {
                        container.setForceShutdown(1);
                        container.shutDown();
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e2) {
                            LOG.error(e2.getMessage(), e2);
                        }
                        // Reached only when shutDown throws. halt skips any remaining shutdown
                        // hooks and exits with status 0 after the two-second pause.
                        Runtime.getRuntime().halt(0);
                    }
                }
            });

            // Blocks the constructor, and so main, until the latch from getLatch() is counted
            // down.
            latch.await();
        } catch (Throwable e) {
            LOG.fatal("Exitting application", e);
            // Rethrown so the failure leaves main as well.
            throw e;
        }
    }

    /**
     * Check if Integrator Database exists and its version
     * 
     * @param meta
     * @return if version is OK RETURN TRUE
     */
    private boolean checkDBVersion(String meta) {
        boolean result = true;
        try {
            // try to connect to DB and update/check for schema validity
            if (IntegratorDBUtils.validateConnection()) {

                // The file is read from lib under user.dir; if it is missing, the exception is
                // caught below and the check returns false.
                File flibDir = new File(System.getProperty("user.dir"), "lib");
                File fIntDat = new File(flibDir, "integrator.dat");

                Properties integratorDat = new Properties();
                integratorDat.load(new FileInputStream(fIntDat));

                IntegratorMetaData intMeta = DBPersistence.getInstance()
                        .findMetaDataName(meta);

                // If META DATA return NULL
                // CREATE META DATA WITH THE INSTALLED VERSION
                if (intMeta == null) {
                    // Without a stored row, the installed version is saved, so the comparison
                    // below matches on the first run.
                    String actualVersion = VersionUtils.getInstallVersion();
                    LOG.info("meta: " + meta);
                    LOG.info("actualVersion: " + actualVersion);
                    intMeta = new IntegratorMetaData(meta, actualVersion);
                    DBPersistence.getInstance().saveMetaData(intMeta);
                }

                // Check the version
                String installVersion = VersionUtils.getInstallVersion();

                String actualVers = intMeta.getMetaDataValue();
                LOG.info("Actual Integrator DB version: " + actualVers);

                // Both branches give true, and a mismatch only overwrites the stored version with
                // the installed one. Only a failed connection or an exception returns false.
                if (validVersion(installVersion, actualVers)) {
                    LOG.info("Integrator DB OK.");
                    result = true;

                } else {
                    LOG.info("Updating Integrator DB...");

                    // Update META DATA VERSION
                    intMeta.setMetaDataValue(installVersion);
                    DBPersistence.getInstance().updateMetaData(intMeta);
                    LOG.info("Integrator DB updated to " + installVersion);

                    result = true;
                }

            } else {
                LOG.error("Could not connect to Integrator DB");
                result = false;
            }
        } catch (Exception e) {
            LOG.error("Error while checking DB");
            LOG.error(e.getMessage(), e);
            result = false;
        }
        return result;
    }

    /**
     * Validate if installVersion is valid for actualVersion, based on current
     * installed version and the actual database version
     * 
     * @param installVersion
     * @param actualVers
     * @return TRUE if versions match
     */
    private boolean validVersion(String installVersion, String actualVers) {
        // current validation does not allow DB updating
        if (installVersion.equals(actualVers)) {
            // Exact string match, so "2.0" and "2.00" differ. A null installVersion throws
            // NullPointerException, which checkDBVersion turns into false.
            return true;
        } else {
            return false;
        }
    }

    /**
     * main thread to boostrap the application.
     * 
     * @param args
     *            parameters
     * @throws Throwable
     *             if a problem with a critical thread is detected.
     */
    public static void main(String[] args) throws Throwable {
        // Runs before setSysProps, so the transformer settings there replace any same-named keys
        // from integrator.properties.
        loadProperties();

        setSysProps();

        URL url = null;
        String configPath = null;

        // Without arguments, the path is built whether or not the file exists, so configPath is
        // not null on this branch.
        if (args.length == 0) {
        	File file = new File(System.getProperty("user.dir"), INTEGRATOR_CONFIG);
            configPath = file.getAbsolutePath();
            args = new String[] { INTEGRATOR_CONFIG };
        } else {
        	File file = new File(args[0]);
            if (file.exists()) {
                url = file.toURI().toURL();
            } else {
                // When the argument is not an existing file, it is looked up as a classpath
                // resource.
                url = Thread.currentThread().getContextClassLoader()
                        .getResource(args[0]);
            }
            // The URL must be a file: URL; new File(URI) rejects others, such as jar:, with
            // IllegalArgumentException.
            configPath = new File(url.toURI()).getAbsolutePath();
        }

        // chech the config file
        if (configPath == null) {
            LOG.fatal(resourceBundle.getString("config.notfound"));
            return;
        }

        /** Create amq folder if doesnt exists */
        File amqDir = new File(System.getProperty("integrator.conf.dir")
                + File.separator + "data" + File.separator + "amq");
        if (!amqDir.exists()) {
            LOG.info("Diretorio amq nao encontrado em "
                    + amqDir.getAbsolutePath() + " e sera criado.");
            // forceMkdir also creates missing parents and throws IOException if it fails, which
            // ends main.
            FileUtils.forceMkdir(amqDir);
        }

        // The constructor locates its configuration under integrator.conf.dir, not from this
        // property.
        System.setProperty(INTEGRATOR_CONFIG, configPath);

        // Does not return while the application runs, because the constructor waits on its latch.
        new Bootstrap();

    }

    /**
     * load the application default properties.
     * 
     * @throws IOException
     *             throws if thread is deactivated.
     */
    private static void loadProperties() throws IOException {
        InputStream input = ClassLoader
                .getSystemResourceAsStream("integrator.properties");
        try {
            if (input != null) {
                // Loaded straight into the system properties, so its entries replace -D values
                // with the same key.
                System.getProperties().load(input);
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }

        // reading the Integrator home, if it exists.
        String home = System.getProperty(INTEGRATOR_HOME);
        if (home == null) {
            LOG.debug("integrator.home variable not found.");
            // get the user dir
            home = System.getProperty("user.dir");

            if (home == null) {
                // can't find user dir neither integrator home
                System.setProperty(INTEGRATOR_HOME, "");
            } else {
                // store the search integrator dir.
                if (endsWithValue(home, "bin")) {
                    // Cuts from the last "bin" onward: "/opt/int/bin" and "/opt/int/bin/" both
                    // become "/opt/int/".
                    home = home.substring(0, home.lastIndexOf("bin"));
                    System.setProperty(INTEGRATOR_HOME, home);
                } else {
                    System.setProperty(INTEGRATOR_HOME, home);
                }
            }
        } else {
            System.setProperty(INTEGRATOR_HOME, home);
        }

        File homeDir = new File(home);

        // The root is the grandparent of home: home "/a/b/c" gives "/a" and the Conf directory
        // "/a/Conf/Integrator". Home must have at least two parent levels, or getParentFile
        // returns null here.
        String root_win = homeDir.getParentFile().getParentFile().getPath();

        File confDir = new File(root_win + File.separator + "Conf"
                + File.separator + "Integrator");

        if (confDir.exists() && confDir.isDirectory()) {
            System.setProperty("integrator.conf.dir", confDir.getPath());
        } else {
            LOG.info("Conf directory not found!");
        }

        // Checked even when the Conf directory is missing, in which case this file is not found
        // either.
        File intDb = new File(confDir, "integrator-db.xml");

        if (intDb.exists()) {
            // The property holds the directory, not the file path.
            System.setProperty("integrator-db.xml", confDir.getPath());
        } else {
            LOG.fatal("config integrator-db.xml not found");
            // Only ends this method; main goes on with startup.
            return;
        }
    }

    /**
     * checks if a String value ends with a given string.
     * 
     * @param text
     *            string to be tested
     * @param value
     *            value to test the <code>text</code>.
     * @return true if text ends with value, false otherwise.
     */
    private static boolean endsWithValue(String text, String value) {
        // check if it ends with the value, optionally followed by a
        // path separator: value, value/, value\
        return (text.endsWith(value) || text.endsWith(value + "/") || text
                .endsWith(value + "\\"));
    }

    /**
     * print internal information of the application.
     * 
     * @throws IntegratorException
     *             thrown if an Integrator exception is detected.
     */
    private void printInfo() throws IntegratorException {
        String ver = VersionUtils.getInstallVersion();
        // getPackage returns null when the package is not known to this class loader, and
        // SMX_VERSION is shown instead.
        Package pkg = Package.getPackage("org.apache.servicemix");

        LOG.info("");
        LOG.info("-----------------------------------------------------------------------");
        final String brand = "Integrator";
        LOG.info(brand + " v." + ver + ". based on ServiceMix v."
                + (pkg == null ? SMX_VERSION : pkg.getImplementationVersion())
                + ". All Rights Reserved.");

        final String jVersion = System.getProperty("java.version");
        // Checked only when integrator.check_java_version is "true"; the prefix test accepts any
        // 1.5 release, such as "1.5.0_22".
        if (Boolean.getBoolean("integrator.check_java_version")
                && !jVersion.startsWith("1.5")) {
            // we should not run on Java different of version 1.5
            throw new IntegratorException("Integrator cannot be run in JDK v."
                    + jVersion);
        }

        LOG.info("Running in Java v." + jVersion);
        LOG.info("-----------------------------------------------------------------------");

        String integratorDBVersion = VersionUtils.getIntegratorDBVersion();
        if (integratorDBVersion == null) {
            integratorDBVersion = "<not found>";
        }
        LOG.debug(brand + " database version     : " + integratorDBVersion);

        String configVersion = VersionUtils.getConfigVersion();
        LOG.debug(brand + " configuration version: " + configVersion);
    }

    /**
     * tests if the given file is called 'integrator.xml'.
     * 
     * @param dir
     *            directory associated to the file
     * @param name
     *            file name
     * @return true if the file is called 'integrator.xml', false otherwise.
     */
    public boolean accept(File dir, String name) {
        // Case-sensitive exact match on the bare file name; the directory is ignored.
        return "integrator.xml".equals(name);
    }

    /**
     * gets the internal latch count for the application.
     * 
     * @return the internal latch count
     */
    public CountDownLatch getLatch() {
        return latch;
    }

    /**
     * load the proxy configuration for internal classes.
     * 
     * @param elem
     *            if the XML associated to the configuration
     */
    private void loadProxyConfig(XMLElement elem) {
        LOG.debug("loading Proxy configurations");
        Enumeration<?> childs = elem.getElements();
        while (childs.hasMoreElements()) {
            XMLElement child = (XMLElement) childs.nextElement();

            if (child.getName().equalsIgnoreCase("SystemProperties")) {
                // When proxySet is true, proxyHost and proxyPort must be present. A missing one
                // throws NullPointerException, which loadInternalConfig wraps in
                // IntegratorException.
                if (child.get(PROXY_SET) != null
                        && child.get(PROXY_SET).getBoolean()) {
                    // Host and port are set under both the ftpProxy* and ftp.Proxy* names.
                    System.getProperties().put("ftpProxySet", "true");
                    System.getProperties().put("ftpProxyHost",
                            child.get(PROXY_HOST).getString());
                    System.getProperties().put("ftpProxyPort",
                            child.get(PROXY_PORT).getString());
                    System.getProperties().put("ftp.ProxySet", "true");
                    System.getProperties().put("ftp.ProxyHost",
                            child.get(PROXY_HOST).getString());
                    System.getProperties().put("ftp.ProxyPort",
                            child.get(PROXY_PORT).getString());

                    XMLElement elm = child.get("proxyDomain");
                    if (elm != null) {
                        System.setProperty("proxyDomain", elm.getString());
                    }

                    XMLElement nonProxyHosts = child.get("nonProxyHosts");
                    if (nonProxyHosts != null) {
                        System.setProperty("nonProxyHosts", nonProxyHosts
                                .getString());
                    }

                    // Plain names with no protocol prefix; proxySet is copied as its original
                    // text.
                    System.setProperty(PROXY_PORT, child.get(PROXY_PORT)
                            .getString());
                    System.setProperty(PROXY_HOST, child.get(PROXY_HOST)
                            .getString());
                    System.setProperty(PROXY_SET, child.get(PROXY_SET)
                            .getString());
                    if (child.get("proxyAuthorization") != null) {
                        System.setProperty("proxyAuthorization", child.get(
                                "proxyAuthorization").getString());

                    }
                }
            }
        }
    }

    /**
     * load the configuration for internal classes.
     * 
     * @param cfgFile
     *            if the XML associated to the configuration
     * @throws URISyntaxException
     *             thrown if there is a problem with the URL used
     * @throws IntegratorException
     *             thrown if there is a problem with the XML
     */
    private void loadInternalConfig(File cfgFile) throws URISyntaxException,
            IntegratorException {
        LOG.info("Config File: [" + cfgFile.getPath() + "]");
        try {
            XMLDoc xmlDoc = XMLParser.parse(cfgFile);
            // Every loader gets the first child of the root and scans only that element's direct
            // children. Loaders run in this order, and an exception in one skips the rest and is
            // wrapped as IntegratorException.
            loadDatabaseConfig(xmlDoc.getRoot().getElementAt(0));
            loadDialUpConfig(xmlDoc.getRoot().getElementAt(0));
            loadProxyConfig(xmlDoc.getRoot().getElementAt(0));
            loadDatasulConfig(xmlDoc.getRoot().getElementAt(0));
            loadContactInfo(xmlDoc.getRoot().getElementAt(0));
        } catch (Exception e) {
            throw new IntegratorException(e.getMessage(), e);
        }
    }

    /**
     * load the configuration of the internal database.
     * 
     * @param elem
     *            if the XML associated to the configuration
     */
    private void loadDatabaseConfig(XMLElement elem) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading database configuration");
        }
        Enumeration<?> childs = elem.getElements();
        while (childs.hasMoreElements()) {
            XMLElement child = (XMLElement) childs.nextElement();
            if (child.getName().equalsIgnoreCase("DatabaseConfig")) {
                XMLAttribute attGenEvents = child
                        .getAttribute("generateEvents");
                XMLAttribute attFinalEvtsOnly = child
                        .getAttribute("finalEventsOnly");

                boolean genEvents = false;
                boolean finalEvtsOnly = false;

                if (attGenEvents != null) {
                    // parseBoolean gives true only for "true" in any case; an absent or other
                    // value leaves false.
                    genEvents = Boolean.parseBoolean(attGenEvents.getValue());
                }
                if (attFinalEvtsOnly != null) {
                    finalEvtsOnly = Boolean.parseBoolean(attFinalEvtsOnly
                            .getValue());
                }

                // Applied once per DatabaseConfig element, so the last one wins; with none, these
                // setters are not called.
                DBPersistence.getInstance().setGenerateEvents(genEvents);
                DBPersistence.getInstance().setFinalEventsOnly(finalEvtsOnly);

            }
        }
    }

    /**
     * load the configuration of the company information
     * 
     * @param elem
     *            if the XML associated to the configuration
     */
    private void loadContactInfo(XMLElement elem) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading contact information");
        }
        Enumeration<?> childs = elem.getElements();
        while (childs.hasMoreElements()) {
            XMLElement child = (XMLElement) childs.nextElement();
            if (child.getName().equalsIgnoreCase("ContactInfo")) {
                // With several ContactInfo elements, the last CompanyName wins.
                if (child.get("CompanyName") != null) {
                    CompanyInfo.setCompanyNameFromConfig(child
                            .get("CompanyName").getString());
                }
            }
        }
    }

    /**
     * load the Datasul configuration for internal classes.
     * 
     * @param elem
     *            if the XML associated to the configuration
     */
    private void loadDatasulConfig(XMLElement elem) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("loading Datasul EAI configurations");
        }
        Enumeration<?> childs = elem.getElements();
        while (childs.hasMoreElements()) {
            XMLElement child = (XMLElement) childs.nextElement();

            if (child.getName().equalsIgnoreCase("SystemProperties")) {
                if (child.get("datasul.pool.size") != null) {
                    // Copied as text under a different key from the one in the file.
                    System.getProperties().put("integrator.datasul.poolSize",
                            child.get("datasul.pool.size").getString());
                }
            }
        }
    }

    /**
     * load the configuration of the Dial up modem.
     * 
     * @param elem
     *            if the XML associated to the configuration
     */
    public void loadDialUpConfig(XMLElement elem) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("loading Dial up configurations");
        }
        Properties dialUpProps = new Properties();
        Enumeration<?> childs = elem.getElements();
        while (childs.hasMoreElements()) {
            XMLElement child = (XMLElement) childs.nextElement();

            if (child.getName().equalsIgnoreCase("DialupConfig")) {
                dialUpProps.put("ENTRYNAME", child
                        .getAttributeValue("ENTRYNAME"));
                dialUpProps.put("USERNAME", child
                        .getAttributeValue("USERNAME"));
                dialUpProps.put("PASSWORD", child
                        .getAttributeValue("PASSWORD"));
                dialUpProps.put("enabled", child
                        .getAttributeValue("enabled"));
            }
        }
    }

    /**
     * Compares the first parameter to the second; the resources file always
     * comes first.
     * 
     * @param first
     *            first parameter
     * @param second
     *            second parameter
     * @return a negative integer, zero, or a positive integer as the first
     *         argument is less than, equal to, or greater than the second
     */
    public int compare(Object first, Object second) {
        String obj1 = (String) first;
        String obj2 = (String) second;

        int ret;
        // resources.xml sorts before every other name, and the rest follow natural String order:
        // {"b.xml", "resources.xml", "a.xml"} sorts to resources.xml, a.xml, b.xml. Non-String
        // arguments throw ClassCastException.
        if (obj1.equals(RESOURCES_FILE)) {
            ret = -1;
        } else {
            if (obj2.equals(RESOURCES_FILE)) {
                ret = 1;
            } else {
                ret = obj1.compareTo(obj2);
            }
        }

        return ret;
    }

    /**
     * assign/save integrator properties in a given Properties or file.
     * 
     * @param propName
     *            name of the property
     * @param value
     *            property value
     */
    public void assignIntegratorConfig(String propName, URL value) {
        File file = null;

        try {
            // A URL that cannot become a File, such as a non-file URL, falls back to the URL text.
            file = new File(value.toURI());
            assignIntegratorConfig(propName, file.getAbsolutePath());
        } catch (Exception ex) {
            assignIntegratorConfig(propName, value.toString());
        }
    }

    /**
     * assign/save integrator properties in a given Properties or file.
     * 
     * @param propName
     *            name of the property
     * @param value
     *            property value
     */
    public void assignIntegratorConfig(String propName, String value) {
        File file = new File(System.getProperty("integrator.conf.dir"),
                "integrator.runtime.properties");

        Properties properties = new Properties();

        try {
            // Created when missing so the load below has a file to read. Failures here and below
            // are only logged, and this method never throws.
            if (!file.exists()) {
                file.createNewFile();
            }

        } catch (IOException ex) {
            LOG.error(ex.getMessage(), ex);
        }
        try {
            properties.load(new FileInputStream(file));
            properties.setProperty(propName, value);
            PropertiesUtils.modifyProperties(file, properties, true);
            if (LOG.isDebugEnabled()) {
                LOG.debug("(" + propName + "):"
                        + properties.getProperty(propName));
            }
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * Sets some system properties to be used within Java.
     */
    private static void setSysProps() {

        // FORCE TO USE XALAN TRANSFORMER
        System.setProperty("javax.xml.transform.TransformerFactory",
                "org.apache.xalan.processor.TransformerFactoryImpl");
        // Fixed values set after integrator.properties is loaded, so they override its entries.
        System.setProperty("org.apache.xml.dtm.DTMManager",
                "org.apache.xml.dtm.ref.DTMManagerDefault");
        System.setProperty("com.sun.org.apache.xml.internal.dtm.DTMManager",
                "com.sun.org.apache.xml.internal.dtm.ref.DTMManagerDefault");

    }
}
