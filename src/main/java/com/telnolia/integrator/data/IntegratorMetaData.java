/*
 * Holds one named metadata entry as a mutable bean with a numeric UID, a name and a string value,
 * each set through a constructor or setter and read back through its getter.
 */
package com.telnolia.integrator.data;

public class IntegratorMetaData {
	private int metaDataUID;
	private String metaDataName;
	private String metaDataValue;

	public IntegratorMetaData() {
		//Empty Constructor
	}

	public IntegratorMetaData ( int uid, String name, String value ) {
		this.metaDataUID = uid;
		this.metaDataName = name;
		this.metaDataValue = value;
	}

	/**
	 * The UID stays at the int default of 0 until setMetaDataUID is called.
	 */
	public IntegratorMetaData ( String name, String value ) {
		this.metaDataName = name;
		this.metaDataValue = value;
	}

	public int getMetaDataUID() {
		return this.metaDataUID;
	}

	public void setMetaDataUID( int metaDataUID ) {
		this.metaDataUID = metaDataUID;
	}

	public String getMetaDataName() {
		return this.metaDataName;
	}

	public void setMetaDataName( String metaDataName ) {
		this.metaDataName = metaDataName;
	}

	public String getMetaDataValue() {
		return this.metaDataValue;
	}

	public void setMetaDataValue( String metaDataValue ) {
		this.metaDataValue = metaDataValue;
	}
}
