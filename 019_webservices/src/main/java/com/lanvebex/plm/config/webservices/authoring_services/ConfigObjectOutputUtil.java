package com.lanvebex.plm.config.webservices.authoring_services;

import org.json.JSONArray;

/**
 * Config object output utility class;
 */
public class ConfigObjectOutputUtil {
	
	private String strModelID;
	private String strStatus;
	/**
	 * Stays null until setAttributes is called.
	 */
	private JSONArray attributes;
	/**
	 * Error code, message and status are set independently; nothing here keeps them consistent.
	 */
	private String strErrorCode;
	private String strErrorMessage;
	

	/**
	 * get the model id of the object;
	 * 
	 * @return the strModelID of config object
	 */
	public String getModelID() {
		return strModelID;
	}

	/**
	 * Set the model id of the object;
	 * 
	 * @param strModelID,
	 *            the model id of object
	 */
	public void setModelID(String strModelID) {
		this.strModelID = strModelID;
	}

	/**
	 * get Status of Config Object
	 * 
	 * @return the Status of config obejct
	 */
	public String getStatus() {
		return strStatus;
	}

	/**
	 * Set status of config object
	 * 
	 * @param strStatus
	 *            the status to set as
	 */
	public void setStatus(String strStatus) {
		this.strStatus = strStatus;
	}

	/**
	 * get the Attributes of the object
	 * 
	 * @return the attributes
	 */
	public JSONArray getAttributes() {
		// Returns the stored array itself; changes made through it alter this object's attributes.
		return attributes;
	}

	/**
	 * Set the list of Attributes of the object
	 * 
	 * @param jsonArray
	 *            the attributes to set
	 */
	public void setAttributes(JSONArray jsonArray) {
		// Keeps the caller's array itself, not a copy, so later changes to that array show up
		// here.
		this.attributes = jsonArray;
	}

	/**
	 * get the code of the error occured during processing request, if any
	 * 
	 * @return the strErrorCode
	 */
	public String getErrorCode() {
		return strErrorCode;
	}

	/**
	 * Set the code of the error occured during processing request, if any
	 * 
	 * @param strErrorCode
	 *            the strErrorCode to set
	 */
	public void setErrorCode(String strErrorCode) {
		this.strErrorCode = strErrorCode;
	}

	/**
	 * get the Error message occured during processing request, if any
	 * 
	 * @return the strErrorMessage
	 */
	public String getErrorMessage() {
		return strErrorMessage;
	}

	/**
	 * Set the Error message occured during processing request, if any
	 * 
	 * @param strErrorMessage
	 *            the strErrorMessage to set
	 */
	public void setErrorMessage(String strErrorMessage) {
		this.strErrorMessage = strErrorMessage;
	}

}
