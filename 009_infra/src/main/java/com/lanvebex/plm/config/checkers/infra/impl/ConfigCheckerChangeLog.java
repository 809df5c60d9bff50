package com.lanvebex.plm.config.checkers.infra.impl;

import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.ChangeLog;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.ChangeLogManager;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/**
 * This class reads the ChangeLogs of a list of references and validates them
 */
public class ConfigCheckerChangeLog {
	/**
	 * This is the trace logger name used by every ConfigTrace call in this class.
	 */
	public static final String keyLogger = "ConfigCheckerInfra";
	private List<String> report = new ArrayList<String>();
	private JsonArrayBuilder jsonReport = Json.createArrayBuilder();
	
	/**
	 * Constructor		  
	 */
	public ConfigCheckerChangeLog() {
	}

	/**
	 * Read ChangeLog for the reference list (PIDs)		  
	 * @param context : The Context from the call with user login/password/vault
	 * @param referenceIds : An array of PID to test
	 */

	public void readChangeLogs(Context context, String[] referenceIds) throws Exception {
		String logName = keyLogger;
		try (ConfigTrace tr = ConfigTrace.getInstance(logName)) {
			// 1 clean report
			report.clear();

			// 2 go through the list of reference PIDs
			for (String refPID : referenceIds) {
				// 3 retrieve reference data
				String ref_MQL = ChangeLog.getMQLInfo(context, "physicalid", refPID);
				// 4 print reference data
				report.add(tr.trace("Reading changelogs for " + refPID + " // " + ref_MQL));

				// 5 retrieve ChangeLog from MQL
				List<ChangeLog> listeOfCL = loadChangeLogFromMQL(context, refPID, report);
				// With no ChangeLog found, no manager is built and no validation message is added
				// for this reference.
				if (!listeOfCL.isEmpty()) {
					ChangeLogManager mgr = new ChangeLogManager(listeOfCL);
					// 6 loop on list of changeLog
					mgr.validate(report);
				}
				// 7 end of for : continue with next references
				report.add("");
				// The separator line goes only to the trace log. The report itself is separated by
				// the empty string added just above.
				tr.trace(
						"################################################################################################");
			}
		}
	}

	/**
	 * Read ChangeLog for the reference list (PIDs) and return the report in json format		  
	 * @param context : The Context from the call with user login/password/vault
	 * @param referenceIds : An array of PID to test
	 */
	public void readChangeLogsJson(Context context, String[] referenceIds) throws Exception {
		String logName = keyLogger;
		try (ConfigTrace tr = ConfigTrace.getInstance(logName)) {
			JsonObjectBuilder builder;

			// 1 clean report
			jsonReport = Json.createArrayBuilder();

			// 2 go through the list of reference PIDs
			for (String refPID : referenceIds) {
				// 3 retrieve reference data
				String ref_MQL = ChangeLog.getMQLInfo(context, "physicalid", refPID);
				builder = Json.createObjectBuilder();
				// 4 print reference data
				builder.add(ConfigCheckerOutpuEnum.PID.getName(), refPID);
				builder.add(ConfigCheckerOutpuEnum.MQL_INFO.getName(), ref_MQL);

				// 5 retrieve ChangeLog from MQL
				List<ChangeLog> listeOfCL = loadJsonChangeLogFromMQL(context, refPID, builder);
				if (!listeOfCL.isEmpty()) {
					ChangeLogManager mgr = new ChangeLogManager(listeOfCL);
					// 6 loop on list of changeLog
					mgr.validateForJson(builder);
				}

				// 7 end of for : continue with next references
				tr.trace("################################################################################################");
				// The reference object is appended only after validation has written into the
				// builder, so it carries the count and the validation results.
				jsonReport.add(builder);
			}
		}
	}

	/**
	 * Load from MQL the list of ChangeLogs for one reference
	 * @param context : The Context from the call with user login/password/vault
	 * @param actionPhysicalId : reference that is being tested
	 * @param messages : In/Out Collection of Log or Error message 
	 * @return List<ChangeLog>
	 */
	private List<ChangeLog> loadChangeLogFromMQL(Context context, String actionPhysicalId, List<String> messages)
			throws Exception {
		String logName = keyLogger;
		try (ConfigTrace tr = ConfigTrace.getInstance(logName)) {
			List<ChangeLog> listeOfCL = new ArrayList<ChangeLog>();

			// 1 MQL Statement
			String query = "query flattablerow $1 view where $2 select $3 json";
			// The PID is pasted between single quotes in the where clause, so the query matches
			// rows whose ActionPhysicalId column equals this reference exactly.
			String[] params = new String[] { "ChangeLog", "column[ActionPhysicalId]=='" + actionPhysicalId + "'",
					"*" };
			tr.traceMQL(query, params);
			String mqlOutput = ChangeLog.execMQL(context, query, params);

			// 2 Read MQL output
			try (JsonReader rdr = Json.createReader(new StringReader(mqlOutput))) {
				// readArray expects the MQL output to be a JSON array. Each element becomes one
				// ChangeLog, and an empty array gives an empty list.
				JsonArray results = rdr.readArray();
				// The count line goes into the caller's report list, so it shows up right after
				// the reference header.
				messages.add(tr.trace("Found " + results.size() + " changelogs"));
				for (JsonValue v : results) {
					tr.trace("Reading new ChangeLog...");
					listeOfCL.add(new ChangeLog(context, v));
				}
			}
			return listeOfCL;
		}
	}

	/**
	 * Load from MQL the list of ChangeLogs for one reference in json format
	 * @param context : The Context from the call with user login/password/vault
	 * @param actionPhysicalId : reference that is being tested
	 * @param builder : The JsonObjectBuilder for the reference that is being tested
	 * @return List<ChangeLog>
	 */
	private List<ChangeLog> loadJsonChangeLogFromMQL(Context context, String actionPhysicalId, JsonObjectBuilder builder)
			throws Exception {
		String logName = keyLogger;
		try (ConfigTrace tr = ConfigTrace.getInstance(logName)) {
			// 1 list of changeLogs
			List<ChangeLog> listeOfCL = new ArrayList<ChangeLog>();

			// 2 MQL Statement
			String query = "query flattablerow $1 view where $2 select $3 json";
			String[] params = new String[] { "ChangeLog", "column[ActionPhysicalId]=='" + actionPhysicalId + "'",
					"*" };
			tr.traceMQL(query, params);
			String mqlOutput = ChangeLog.execMQL(context, query, params);

			// 3 Read MQL output
			try (JsonReader rdr = Json.createReader(new StringReader(mqlOutput))) {
				JsonArray results = rdr.readArray();
				// The count is written even when it is zero, so every reference object has this
				// field.
				builder.add(ConfigCheckerOutpuEnum.NUMBER_OF_CHANGE_LOGS_FOUND.getName(), results.size());
				for (JsonValue v : results) {
					tr.trace("Reading new ChangeLog...");
					listeOfCL.add(new ChangeLog(context, v));
				}
			}
			return listeOfCL;
		}
	}

	/**
	 * Get report for the reference list that has been tested read				  
	 */
	public String[] getReport() {
		// This is a snapshot array. Later runs change the list, not this array.
		return report.toArray(new String[report.size()]);
	}

	/**
	 * Get report in JSON format for the reference list that has been tested read				  
	 */
	public JsonArrayBuilder getJsonReport() {
		// The builder is handed over as is, so the caller builds the final JSON array.
		return jsonReport;
	}
}
