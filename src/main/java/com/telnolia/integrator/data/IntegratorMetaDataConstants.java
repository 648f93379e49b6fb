package com.telnolia.integrator.data;

/**
 * Metadata key names for the installed, to-be-installed and database versions. This class only
 * holds constants.
 */
public final class IntegratorMetaDataConstants {
	/*
	 * Key of the version that identifies the integrator that is installed.
	 */
	public static final String INSTALLED_VERSION = "version.integrator.installed";
	
	/*
	 * Key of the version that identifies the integrator that will be installed.
	 */
	public static final String ACTUAL_VERSION = "version.integrator.actual";
	
	/*
	 * Key of the version that identifies the integrator's database.
	 */
	public static final String META_DATA_VERSION_DB_INTEGRATOR = "version.db.integrator";
	
	/**
	 * Not instantiable.
	 */
	private IntegratorMetaDataConstants() {}
}
