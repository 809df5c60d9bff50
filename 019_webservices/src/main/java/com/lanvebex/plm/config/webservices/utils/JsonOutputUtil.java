/*
 * Holds the effectivity result for one business object: a status that defaults to "SUCCESS", error
 * details, flags that default to "NO", and two maps of existing and new expressions.
 * PublicConfigWebServicesHelper creates one per object ID, calls the setters as each domain and
 * view is read, and reuses the same instance when later views add more expressions for that ID.
 * Each map key is the first qualifier, "_", then the second, so setting the same pair again
 * replaces the earlier expression.
 */
package com.lanvebex.plm.config.webservices.utils;

import java.util.HashMap;
import java.util.Map;

/********************************************************************************************
 * Utility class to prepare the output in the required structure, to create a
 * JsonObject structure from the ConfigWebServicesHelper.getEffectivityExpressions
 ********************************************************************************************/

public class JsonOutputUtil {

	/*
	 * Effectivity expressions are stored in maps keyed by the two given
	 * qualifiers joined with "_"; the value is the effectivity expression.
	 */
	private String																existingID;

	private String																newID;

	private Map<String, String>													existingExprs			= new HashMap<String, String>();

	private Map<String, String>													newExprs				= new HashMap<String, String>();

	/**
	 * Stays "SUCCESS" unless a caller marks the object as failed, in which case errorDetails
	 * should carry the reason.
	 */
	private String																status					= "SUCCESS";

	private String																errorDetails			= "";

	/**
	 * Both flags use "YES"/"NO" strings rather than booleans; the helper also stores "ERROR"
	 * through setHasEffectivity.
	 */
	private String																_existinghasEffectivity	= "NO";

	private String																_newhasEffectivity		= "NO";

	private String																_existinghasConfigRevEffectivity	= "NO";

	public String getErrorDetails() {
		return errorDetails;
	}

	public void setErrorDetails(String i_errorDetails) {
		errorDetails = i_errorDetails;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String stepStatus) {
		status = stepStatus;
	}

	public void setExistingEffectivityExpression(String i_struViewType, String i_struDomain, String i_strExpr) {
		existingExprs.put(i_struViewType + "_" + i_struDomain, i_strExpr);
	}

	/**
	 * The two-argument Map.remove deletes the entry only if it currently maps to exactly
	 * i_strExpr; a different stored expression is left in place.
	 */
	public void removeExistingEffectivityExpression(String i_struViewType, String i_struDomain, String i_strExpr) {
		existingExprs.remove(i_struViewType + "_" + i_struDomain, i_strExpr);
	}

	public String getExistingEffectivityExpression(String i_struViewType, String i_struDomain) {
		return existingExprs.get(i_struViewType + "_" + i_struDomain);
	}

	public void setHasEffectivity(String i_StrhasEffectivity) {
		_existinghasEffectivity = i_StrhasEffectivity;
	}

	public String getHasEffectivity() {
		return _existinghasEffectivity;
	}
	
	public void setHasConfigRevEffectivity(String i_StrhasConfigRevEffectivity) {
		_existinghasConfigRevEffectivity = i_StrhasConfigRevEffectivity;
	}

	public String getHasConfigRevEffectivity() {
		return _existinghasConfigRevEffectivity;
	}

	/**
	 * Returns the existing-expression map itself, not a copy, so changes made through it change
	 * this object.
	 */
	public Map<String,String> getInternalMap() {
		return existingExprs;
	}

	public void setNewEffectivityExpression(String i_struViewType, String i_strDomain, String i_strExpr) {
		newExprs.put(i_struViewType + "_" + i_strDomain, i_strExpr);
	}

	public void removeNewEffectivityExpression(String i_struViewType, String i_strDomain, String i_strExpr) {
		newExprs.remove(i_struViewType + "_" + i_strDomain, i_strExpr);
	}

	public String getNewEffectivityExpression(String i_stViewtType, String i_strDomain) {
		return newExprs.get(i_stViewtType + "_" + i_strDomain);
	}

	public String getExistingID() {
		return existingID;
	}

	public void setExistingID(String i_existingID) {
		existingID = i_existingID;
	}

	public String getNewID() {
		return newID;
	}

	public void setNewID(String i_newID) {
		newID = i_newID;
	}

	/***
	 * returns the number of IDs set (existing and new)
	 */
	public int size() {
		// Counts the non-null IDs, giving 0 to 2; for example, only existingID set gives 1.
		int iResult = 0;
		if (existingID != null)
			iResult++;
		if (newID != null)
			iResult++;
		return iResult;
	}
}
