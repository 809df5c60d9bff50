/*
 * Wraps one change-log row given as JSON and answers questions about it. The constructor copies
 * every "selectdata" entry into a map keyed by its full key (such as "column[operation]"). While
 * copying, it traces each entry along with any MQL lookup of its id and the matching column
 * description. The accessors find values through toCol, derive the Event and UserFact, and build
 * identifiers from them. getMQLInfo and execMQL are static, so their result cache and their single
 * MQLCommand are shared by every instance.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd;

import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.Event;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.UserFact;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Encapsulation of a Change Log
 */
public class ChangeLog {
	
	/**
	 * Prefix of the selectdata keys; getColumnName removes it and toCol adds it back.
	 */
	public static final String COLUMN = "column[";
	public static final String NO_MQL_INFO = "";

	/**
	 * Column names that a change log may carry; getColumnValue and getDescription match keys
	 * against these constant names exactly, case included.
	 */
	public static enum ChangelogColumn {
		ActionLogicalId,
		ActionMajorId,
		ActionPhysicalId("ID du change Action"),
		ActionType,
		ActionTypeKindOf(NO_MQL_INFO),
		comment,
		CompCES,
		DerivedFromLogicalId,
		DerivedFromMajorId,
		DerivedFromPhysicalId(NO_MQL_INFO),
		DerivedFromType,
		DerivedFromTypeKindOf(NO_MQL_INFO),
		InstanceOfLogicalId,
		InstanceOfMajorId,
		InstanceOfPhysicalId("ID de la reference fils"),
		InstanceOfType(NO_MQL_INFO),
		InstanceOfTypeKindOf(NO_MQL_INFO),
		modificationDate,
		modified,		
		mrowuuid("ID du userFact"),
		operation(NO_MQL_INFO),
		operationData,
		order,
		organization,
		originated,
		OwnerLogicalId,
		OwnerMajorId,
		OwnerPhysicalId(NO_MQL_INFO),
		OwnerType,
		OwnerTypeKindOf(NO_MQL_INFO),
		project,
		rowuuid,
		status,
		TargetType,
		TargetLogicalId,
		TargetMajorId,
		TargetPhysicalId(NO_MQL_INFO),
		TargetTypeKindOf(NO_MQL_INFO),
		tenant,
		user,
		userdata("Peut contenir des informations utiles pour Move3D et Set Variant"),
		userfactName("Nom du UserFact");

		public String description = "";
		ChangelogColumn() {
		}
		ChangelogColumn(String description) {
			this.description = description;
		}
	}
	/**
	 * Cache from id value to MQL lookup result, filled by getMQLInfo and shared across all change
	 * logs; it is never cleared here.
	 */
	public static Map<String,String> uuid_tnr = new HashMap<>();

	private Map<String, String> selectdata = new HashMap<>();
	private static MQLCommand mql = new MQLCommand();

	/**
	 * Constructor with Json definition of the ChangeLog
	 * @param context Session Context
	 * @param jsonChangeLog Data
	 * @throws Exception
	 */
	public ChangeLog(Context context, JsonValue jsonChangeLog) throws Exception {
		// Each value is cast to JsonString, so a selectdata entry that is not a string fails the
		// constructor with a ClassCastException.
		try (ConfigTrace trace = ConfigTrace.getInstance("ConfigCheckerInfra")) {
			JsonObject obj = (JsonObject)jsonChangeLog;
			trace.trace("flattablerow: " + obj.getString("flattablerow"));
			
			JsonObject selectdataobj = obj.getJsonObject("selectdata");
			for (Map.Entry<String,JsonValue> entry: selectdataobj.entrySet()) {
				String key = entry.getKey();
				String value = ((JsonString)entry.getValue()).getString();
				String keyShortname = getColumnName(key);
				// The lookup here is done only for the trace line; the stored value is the raw
				// JSON string, never the MQL result.
				String str = getMQLInfo(context, keyShortname, value);
				if (!str.isEmpty())
					str = " // " + str;
				
				str = str + " " + getDescription(keyShortname);
				trace.trace(key + " == " + value + str);
				selectdata.put(key, value);
			}		
		}
	}
	
	/**
	 * Accepts either the full key or the short name, because getColumnName returns a name without
	 * the prefix unchanged; unknown names and columns with no description give "".
	 */
	private String getDescription(String name) {
		String n = getColumnName(name);
		for (ChangelogColumn c : ChangelogColumn.values())
			if (c.name().equals(n))
				return c.description.isEmpty() ? "" : " (" + c.description + ")"; 
		return "";
	}

	/**
	 * Example: "column[rowuuid]" loses its first seven characters to give "rowuuid]", then its
	 * last character to give "rowuuid"; it assumes the key ends with "]".
	 */
	private String getColumnName(String key) {
		if (!key.startsWith(COLUMN))
			return key;
		String keyShortname = key.substring(COLUMN.length());
		return keyShortname.substring(0, keyShortname.length()-1);
	}
	
	public static String toCol(String name) {
		return COLUMN + name +"]";
	}

	/**
	 * Returns "" when the column is absent, so callers test for emptiness rather than null.
	 */
	public String getColumnValue(ChangelogColumn column) {
		return selectdata.getOrDefault(toCol(column.name()), "");
	}

	/**
	 * An operation string that names no Event constant, including the "" of a missing column,
	 * makes valueOf throw; the failure is traced and Undefined is returned.
	 */
	public Event getEventValue() {
		Event e = Event.Undefined;
		String str = getColumnValue(ChangelogColumn.operation);
		try {
			e = Event.valueOf(str);
		} catch (Exception ex) {
			ConfigTrace.Trace("ConfigCheckerInfra", "Looking for " + str +" event");
			ConfigTrace.Trace("ConfigCheckerInfra", ex.getMessage());
		}
		return e;
	}

	/**
	 * With both columns missing, the result is just "_".
	 */
	public String getOwner_InstancePID() {
		return getColumnValue(ChangelogColumn.OwnerPhysicalId) + "_" + getColumnValue(ChangelogColumn.InstanceOfPhysicalId);
	}

	public UserFact getUserFact() {
		return UserFact.getUserFact(getColumnValue(ChangelogColumn.userfactName), getEventValue());
	}

	/**
	 * Built from the class of the resolved UserFact and the event, for example
	 * "<SimpleName>_Undefined" when the operation column is absent.
	 */
	public String getID() {
		return getUserFact().getClass().getSimpleName() + "_" + getEventValue();
	}

	public String getRowuid() {
		return getColumnValue(ChangelogColumn.rowuuid);
	}

	public String getFullID() {
		return getID() + " ; " + getOwner_InstancePID();
	}

	/**
	 * The cache is checked before the key, so a value already resolved is returned whatever column
	 * it comes from. Only keys ending in "physicalid" or "logicalid" (any case) with a non-empty
	 * value are queried. Business objects are searched first, and connections only if that finds
	 * nothing. The result, even an empty one, is cached, so a failed id is not queried again.
	 */
	public static String getMQLInfo(Context context, String key, String value) throws Exception {
		if (uuid_tnr.containsKey(value))
			return uuid_tnr.get(value);
		String idType = "";
		String result="";
		if (key.toLowerCase().endsWith("physicalid"))
			idType="physicalid";
		else if (key.toLowerCase().endsWith("logicalid"))
			idType="logicalid";
		else
			return "";
		if (value.isEmpty())
			return "";
		
		String query = "temp query bus $1 $2 $3 where $4 dump $5";
        result = execMQL(context, query, new String[] {"*","*","*", idType + "=='"+value+"'", "|"});
	    if (result.isEmpty()) {
	        query = "query connection where $1 select $2 dump $3";
			result = execMQL(context, query, new String[] {idType + "=='"+value+"'", "", "|"});
		    if (result.isEmpty())
		        result = "";
	    }
	    uuid_tnr.put(value, result);
	    return result;
	}

	/**
	 * Execute MQL command
	 * @param context Session Context
	 * @param query MQL command
	 * @param arg MQL command arguments
	 * @return result of MQL command
	 * @throws Exception MQL command concerned issue
	 */
	public static String execMQL(Context context, String query, String[] arg) throws Exception {
		// A command that reports failure is only traced, and the result stays "".
		String result = "";
		try {
			if (mql.executeCommand(context, query, arg)) {
				result = mql.getResult();
			} else {
				String error = mql.getError();
				ConfigTrace.Trace("ConfigCheckerInfra", error);
			}
		} catch (Exception e) {
			ConfigTrace.ThrowException("ConfigCheckerInfra", e);
		}
		
		return result.trim();
	}
}
