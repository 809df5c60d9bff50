package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;

import java.util.HashMap;
import java.util.Map;

/**
 * Publication status values for applicability data that can be save (ie set) in the database
 * 
 */
public enum EnumPublicationStatus {
	
	Applicability_Unpublished("Unpublished"),
	Applicability_Validated("Validated"),
	Applicability_Rejected("Rejected");
	private final String publicationStatus;
	
	private static final Map<String,EnumPublicationStatus> mapValues = new HashMap<> ();
	
	static {
		for (EnumPublicationStatus entryPubStatus : values()) {
			// Keyed by the stored string, for example "Validated" to Applicability_Validated, so
			// lookup is case-sensitive.
			mapValues.put(entryPubStatus.publicationStatus , entryPubStatus);
		}
	}
	
	/**
	 * A null or unlisted string, including one in a different case, throws CfgException instead of
	 * returning null.
	 */
	public static EnumPublicationStatus fromValue(String status) throws CfgException {
		EnumPublicationStatus entry = mapValues.get(status);
		if(null == entry) throw new CfgException(EnumCfgException.ErrorInputParameter, "Unexpected publication status value " + status);
		return entry;
	}
	
	EnumPublicationStatus(String publicationStatus){
		this.publicationStatus = publicationStatus;
			}
	
	public String getValue() {return publicationStatus;}
	
	/** 
	 * Indicates whether the status is a final state or not 
	 * */
	public boolean isFinalState() {
		// Only Unpublished is non-final, so a newly added constant counts as final unless it is
		// excluded here.
		return !(this == Applicability_Unpublished);
	}
}
