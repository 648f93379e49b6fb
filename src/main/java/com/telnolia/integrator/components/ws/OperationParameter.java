/*
 * Immutable holder for one operation parameter's name, type and value, all kept as strings exactly
 * as given to the constructor.
 */
package com.telnolia.integrator.components.ws;

/**
 * One parameter of a web service operation, as ParamsHelper reads it from "(name)..(/name)
 * (type)..(/type)(value)..(/value)".
 */
public class OperationParameter {

	private final String dataName;
	private final String dataType;
	private final String dataValue;

	/**
	 * Values are stored as given; no field is checked for null or converted.
	 */
	public OperationParameter(String dataName, String dataType, String dataValue) {
		this.dataName = dataName;
		this.dataType = dataType;
		this.dataValue = dataValue;
	}

	public String getDataName() {
		return dataName;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDataValue() {
		return dataValue;
	}

}
