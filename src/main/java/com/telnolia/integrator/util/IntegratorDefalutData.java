/*
 * Seeds and checks startup data. createIntegratorInitData first cleans up legacy rows, then
 * creates any missing users, roles, page permissions and menus through the shared DBPersistence
 * instance, and finally checks two ActiveMQ configuration files. The order matters: roles look up
 * users by login, and menus look up roles by code, so each step relies on rows the step before it
 * ensured. Every create is guarded by an exists check, so running this on each start adds only
 * what is absent. The returned boolean reflects only the ActiveMQ check; a database failure
 * surfaces only as the logged warning.
 */
package com.telnolia.integrator.util;

import com.telnolia.commons.security.PasswordUtils;
import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMenu;
import com.telnolia.integrator.IntegratorPermission;
import com.telnolia.integrator.IntegratorRole;
import com.telnolia.integrator.IntegratorUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class IntegratorDefalutData {

	private static final IntegratorLog LOG = new IntegratorLog(
			IntegratorDefalutData.class);

	/**
	 * Fetched once when the class initializes and shared by every step below.
	 */
	private static DBPersistence dbPersistence = DBPersistence.getInstance();

	/**
	 * This class only has static methods, therefore it can not be instantiated
	 */
	private IntegratorDefalutData() {
	}

	/**
	 * Any exception from a step stops the remaining steps and is logged as a warning, not
	 * rethrown. result then keeps its initial true, so false comes back only when the ActiveMQ
	 * check ran and found a mismatch; a missing config file still yields true.
	 */
	public static boolean createIntegratorInitData() {
		LOG.info("Checking Integrator default data");
		boolean result = true;
		try {
			updateOldData();
			createDefaultUsers();
			createDefaultRoles();
			createDefaultPermissions();
			createDefaultMenus();
			// Only this step feeds the result; the database steps above return nothing.
			result &= checkActiveMQSettings();
		} catch (Exception e) {
			LOG.warn("Could not create default Integrator data: "
					+ e.getClass().getCanonicalName()
					+ ": " + e.getMessage());
		}
		return result;
	}

	/**
	 * Fills null establishment and user email columns, then removes the role with code 1000 and
	 * the establishment named DEFAULT ESTABLISHMENT. It runs on every call, before any default row
	 * is created.
	 */
	private static void updateOldData() {
		dbPersistence.updateNullEstablishment();
		dbPersistence.updateNullUserEmail();
		dbPersistence.deleteRoleByCode("1000");
		dbPersistence.deleteEstablishmentByName("DEFAULT ESTABLISHMENT");
	}

	private static void createDefaultUsers() {
		// Each user is created only when no user with that login exists, so later edits to its
		// name or password survive restarts. The stored password is the PasswordUtils.getDigestSHA
		// digest of an initial password built from the login, with the login passed as the second
		// argument.
		if (!dbPersistence.userExists(ADMIN)) {
			LOG.info("User '"+ADMIN+"' not found. Creating.");
			IntegratorUser user = new IntegratorUser();
			user.setEnabled('Y');
			user.setLogin(ADMIN);
			user.setName("Administrador");
			user.setEmail("admin@yourdomain.com");
			user.setPassword(PasswordUtils.getDigestSHA(
				ADMIN+"@123", ADMIN));
			dbPersistence.createIntegratorUser(user);
		}
		if (!dbPersistence.userExists("suporte")) {
			LOG.info("User 'suporte' not found. Creating user.");
			IntegratorUser user = new IntegratorUser();
			user.setEnabled('Y');
			user.setLogin("suporte");
			user.setName("Suporte t\u00ef\u00bf\u00bdcnico");
			user.setEmail("support@yourdomain.com");
			user.setPassword(PasswordUtils.getDigestSHA(
				"suporte@123", "suporte"));
			dbPersistence.createIntegratorUser(user);
		}
	}
	/**
	 * Declared after its first use; as a compile-time constant it is still valid in the methods
	 * above.
	 */
	private static final String ADMIN = "admin";
	
	private static void createDefaultRoles() {

		// The admin and support roles link to the users created in createDefaultUsers, fetched by
		// login, so users must exist first. The establishment and view roles are created with no
		// users.
		if (!dbPersistence.roleExists(ADMIN)) {
			LOG.info(ADMIN+" role not found. Creating.");
			IntegratorRole role = new IntegratorRole();
			role.setCode(ADMIN);
			role.setName("SYSTEM ADMINISTRATOR");
			Set<IntegratorUser> users = new HashSet<IntegratorUser>();
			users.add(dbPersistence.findUserByLogin(ADMIN));
			role.setUsers(users);
			dbPersistence.createIntegratorRole(role);
		}
		if (!dbPersistence.roleExists("support")) {
			LOG.info("support role not found. Creating.");
			IntegratorRole role = new IntegratorRole();
			role.setCode("support");
			role.setName("TECH SUPPORT");
			Set<IntegratorUser> users = new HashSet<IntegratorUser>();
			users.add(dbPersistence.findUserByLogin("suporte"));
			role.setUsers(users);
			dbPersistence.createIntegratorRole(role);
		}
		if (!dbPersistence.roleExists("establishment")) {
			LOG.info("establishment role not found. Creating.");
			IntegratorRole role = new IntegratorRole();
			role.setCode("establishment");
			role.setName("ESTABLISHMENT ADMINISTRATOR");
			dbPersistence.createIntegratorRole(role);
		}
		if (!dbPersistence.roleExists("view")) {
			LOG.info("view role not found. Creating.");
			IntegratorRole role = new IntegratorRole();
			role.setCode("view");
			role.setName("VIEW ONLY");
			dbPersistence.createIntegratorRole(role);
		}

	}

	/**
	 * Each page grant becomes two permission rows, render and restore, with the role code as
	 * recipient and the discriminator 'role'. A repeated grant adds nothing, because
	 * createCustomPermissionForRole checks for an existing row first.
	 */
	private static void createDefaultPermissions() {

		// admin
		createPagePermissionForRole(ADMIN,
				"/pages/messageMonitor.xhtml");
		createPagePermissionForRole(ADMIN,
				"/pages/diagramMonitor.xhtml");
		createPagePermissionForRole(ADMIN,
				"/pages/establishments.xhtml");
		createPagePermissionForRole(ADMIN,
				"/pages/users.xhtml");

		// support
		createPagePermissionForRole("support",
				"/pages/messageMonitor.xhtml");
		createPagePermissionForRole("support",
				"/pages/diagramMonitor.xhtml");
		createPagePermissionForRole("support",
				"/pages/establishments.xhtml");
		createPagePermissionForRole("support",
				"/pages/users.xhtml");

		// establishment
		createPagePermissionForRole("establishment",
				"/pages/messageMonitor.xhtml");
		createPagePermissionForRole("establishment",
				"/pages/diagramMonitor.xhtml");
		createPagePermissionForRole("establishment",
				"/pages/users.xhtml");

		// establishment monitor permissions
		createPagePermissionForRole("establishment",
				"/pages/messageMonitor.xhtml");

		// view
		createPagePermissionForRole("view",
				"/pages/messageMonitor.xhtml");
		createPagePermissionForRole("view",
				"/pages/diagramMonitor.xhtml");

		// admin
		createCustomPermissionForRole(ADMIN, "establishments", "listAll");
		// support
		createCustomPermissionForRole("support", "establishments", "listAll");

	}

	/**
	 * The four roles are fetched by code and must already exist from createDefaultRoles. Top-level
	 * menus get a null action and no parent; each child points to its parent by id.
	 */
	private static void createDefaultMenus() {
		IntegratorRole roleAdmin = dbPersistence
				.findRoleByCode(ADMIN);
		IntegratorRole roleSupport = dbPersistence
				.findRoleByCode("support");
		IntegratorRole roleEstablishment = dbPersistence
				.findRoleByCode("establishment");
		IntegratorRole roleView = dbPersistence
				.findRoleByCode("view");
		
		IntegratorMenu monitor = createMenu(null, true, null, "menu_monitor", 1, null);
		IntegratorMenu administration = createMenu(null, true, null, "menu_adm", 2, null);
		
		monitor.addRoles(roleAdmin, roleSupport, roleEstablishment, roleView);
		administration.addRoles(roleAdmin, roleSupport, roleEstablishment);
		
		// The parents pass through persistMenu before the children are built, because createMenu
		// copies parent.getId() into the child at construction time.
		persistMenu(monitor);
		persistMenu(administration);
		
		IntegratorMenu msgMonitor = createMenu("/pages/messageMonitor.seam", true, null, "menu_monitor_messages", 1, monitor);
		IntegratorMenu diagMonitor = createMenu("/pages/diagramMonitor.seam", true, null, "menu_monitor_diagrams", 2, monitor);
		IntegratorMenu estabs = createMenu("/pages/establishments.seam", true, null, "menu_adm_establishments", 3, administration);
		IntegratorMenu users = createMenu("/pages/users.seam", true, null, "menu_adm_users", 4, administration);
		
		// Visibility per branch: view sees only the monitor pages, the establishments page is
		// limited to admin and support, and the users page adds establishment.
		msgMonitor.addRoles(roleAdmin, roleSupport, roleEstablishment, roleView);
		diagMonitor.addRoles(roleAdmin, roleSupport, roleEstablishment, roleView);
		estabs.addRoles(roleAdmin, roleSupport);
		users.addRoles(roleAdmin, roleSupport, roleEstablishment);
		
		persistMenu(msgMonitor);
		persistMenu(diagMonitor);
		persistMenu(estabs);
		persistMenu(users);
	}
	

	/**
	 * Existence is checked by menu name alone, so a stored menu keeps its action, order, parent
	 * and roles even if the values passed here change.
	 */
	private static void persistMenu(IntegratorMenu menu) {
		if (!dbPersistence.menuExists(menu.getName())) {
			dbPersistence.createMenu(menu);
		}
	}

	/**
	 * Builds an unsaved menu. active is stored as 1 or 0, and the parent is kept as its id, or
	 * null for a top-level entry.
	 */
	private static IntegratorMenu createMenu(String action, boolean active, String icon, String name, int order, IntegratorMenu parent) {
		IntegratorMenu menu = new IntegratorMenu();
		menu.setAction(action);
		menu.setActive(active ? 1 : 0);
		menu.setIcon(icon);
		menu.setName(name);
		menu.setOrder(order);
		menu.setParent(parent == null ? null : parent.getId());
		return menu;
	}

	/**
	 * Here recipient is a role code and the discriminator is always 'role'. The row is created
	 * only when permissionExists finds no match on all four values, which makes repeated calls
	 * with the same arguments add nothing.
	 */
	private static void createCustomPermissionForRole(String recipient,
			String target, String action) {
		if (!dbPersistence.permissionExists(recipient, target, action,
				"role")) {

			LOG.info("permission (" + recipient + ":" + target
					+ ":" + action + ":role ) not found. Creating.");

			IntegratorPermission permission = new IntegratorPermission();
			permission.setRecipient(recipient);
			permission.setTarget(target);
			permission.setAction(action);
			permission.setDiscriminator("role");

			dbPersistence.createIntegratorPermission(permission);
		}
	}

	/**
	 * Example: role view with /pages/diagramMonitor.xhtml yields
	 * view:/pages/diagramMonitor.xhtml:render:role and
	 * view:/pages/diagramMonitor.xhtml:restore:role.
	 */
	private static void createPagePermissionForRole(String recipient,
			String target) {
		createCustomPermissionForRole(recipient, target, "render");
		createCustomPermissionForRole(recipient, target, "restore");
	}

	/**
	 * Both paths are relative to the process working directory. A missing or unreadable file
	 * throws IOException, which createIntegratorInitData catches before applying this result. All
	 * three expected strings must be present for true; if any is absent, the files to replace are
	 * logged.
	 */
	private static boolean checkActiveMQSettings() throws IOException {
		File smxCfg = new File(
				"../../Conf/Integrator/smx/init-servicemix-jbi-sm-container-cfg.xsl");
		File amqCfg = new File("../../Conf/Integrator/smx/init-activemq-cfg.xsl");

		boolean result = true;

		String smxContents = getFileContents(smxCfg);
		result &= smxContents.contains("vm://localhost?jms.prefetchPolicy.queuePrefetch=2000");
		String amqContents = getFileContents(amqCfg);
		// These are exact substring matches, so attribute order, quoting and the &amp; escapes
		// must match the file text character for character.
		result &= amqContents.contains("enableJournalDiskSyncs=\"false\" indexWriteBatchSize=\"10000\" indexCacheSize=\"1000\"");
		result &= amqContents.contains("vm://localhost?maximumConnections=1500&amp;jms.prefetchPolicy.queuePrefetch=2000&amp;cms.PrefetchPolicy.queuePrefetch=2000&amp;consumer.prefetchSize=2000");

		if (!result) {
			LOG.error("ActiveMQ settings are outdated. Please update the following files:");
			LOG.error("  Conf/Integrator/smx/init-servicemix-jbi-sm-container-cfg.xsl");
			LOG.error("  Conf/Integrator/smx/init-activemq-cfg.xsl");
			LOG.error("They can be found in the smx folder within the properties.zip.template file in the Conf/Integrator folder");
		}
		return result;
	}

	/**
	 * Reads the whole file into memory in 64 KiB chunks. ISO-8859-1 maps each byte to exactly one
	 * char, so the ASCII markers searched for still match in any ASCII-compatible file encoding.
	 */
	private static String getFileContents(File file) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[65536];
			FileInputStream fis = new FileInputStream(file);
			try {
				int len;
				// read returns -1 at end of file, and it does not return 0 for a non-empty buffer,
				// so the loop ends only at EOF.
				while ((len = fis.read(buf)) > 0) {
					baos.write(buf, 0, len);
				}
			} finally {
				// Closed in finally, so the handle is released even when a read fails.
				fis.close();
			}
			return new String(baos.toByteArray(), "ISO-8859-1");
		} finally {
			baos.close();
		}
	}
}
