/*
 * Groups change logs into binders, each owning one Operation that decides whether it accepts a
 * log. A static registry keeps the finished binders and a "current" one. getInstance moves to a
 * new binder once the current operation reports that one of its parts is full. getBinders adds the
 * current binder to the list so that it is reported too. clearBinders must be called before a new
 * batch, otherwise binders from the previous batch stay in the list. The validate methods write
 * the operation's verdict and list the logs, as plain text or as JSON.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.ChangeLog.ChangelogColumn;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.operations.Operation;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage an Operation associated to one or more ChangeLog
 */
public class ChangeLogBinder {
	/**
	 * Logs the operation accepted; their count is what size reports.
	 */
	private List<ChangeLog> changeLogs = new ArrayList<>();
	/**
	 * Logs the operation rejected; they are always reported after the operation's verdict.
	 */
	private List<ChangeLog> changeLogsNotRegistered = new ArrayList<>();
    private Operation op = new Operation();
    
	public static List<ChangeLogBinder> getBinders() {
		// The contains check stops repeated calls from adding the same current binder twice.
		if (!clbList.contains(current))
			clbList.add(current);
		return clbList;
	}

	public static void clearBinders() {
		clbList.clear();
		current = new ChangeLogBinder();
	}

	/**
	 * 1 binder contains logs of 1 operation
	 * @return current Binder
	 */
	public static ChangeLogBinder getInstance() {
		// The switch happens when the next log arrives, not when the binder fills, so a full
		// binder stays current until getInstance is called again.
		if (current.atLeastOneOpIsFull()) {
			clbList.add(current);
			current = new ChangeLogBinder();
		}
		return current;
	}

	/**
	 * Add a ChangeLog
	 * @param cl ChangeLog to add
	 * @return true if change log is registered
	 */
	public boolean addChangeLog(ChangeLog cl) {
		// Acceptance is decided entirely by the Operation; the binder only records which list the
		// log went to.
		if (op.addChangeLog(cl)) {
			changeLogs.add(cl);
			return true;
		} else
			changeLogsNotRegistered.add(cl);
		return false;			
	}

	/**
	 * Synthesis of Operation
	 * @param trace Session Trace
	 */
	public void validate(List<String> trace) {
		// The accepted logs are listed only when the operation does not validate; rejected logs
		// are listed in either case.
		if (!op.validate(trace))
			displayChangelogs(changeLogs, trace);	
		displayNotRegisteredChangelog(trace);
	}

	/**
	 * Synthesis of Operation
	 * @param jsonTrace Json Session Trace
	 */
	public void validateForJson(JsonObjectBuilder jsonTrace) {
		if (!op.validateForJson(jsonTrace))
			displayChangelogsForJson(changeLogs, jsonTrace, true);	
		displayNotRegisteredChangelogForJson(jsonTrace);
	}

	/**
	 * Synthesis of ChangeLog unregistered
	 * @param trace Session Trace
	 */
	public void displayNotRegisteredChangelog(List<String> trace) {
		if (changeLogsNotRegistered.isEmpty())
			return;
		try (ConfigTrace tr = ConfigTrace.getInstance("ConfigCheckerInfra")) {
			// This header goes only to ConfigTrace; the caller's trace list receives the log
			// details without it.
			tr.trace("There is " + changeLogsNotRegistered.size() + " UNREGISTERED Changelogs:");
			displayChangelogs(changeLogsNotRegistered, trace);
		}
	}

	/**
	 * Synthesis of ChangeLog unregistered
	 * @param jsonTrace Json Session Trace
	 */
	public void displayNotRegisteredChangelogForJson(JsonObjectBuilder jsonTrace) {
		if (changeLogsNotRegistered.isEmpty())
			return;
		try (ConfigTrace tr = ConfigTrace.getInstance("ConfigCheckerInfra")) {
			jsonTrace.add(ConfigCheckerOutpuEnum.NUMBER_OF_CHANGE_LOGS_NOT_REGISTERED.getName(), changeLogsNotRegistered.size());
			displayChangelogsForJson(changeLogsNotRegistered, jsonTrace, false);
		}
	}

	/**
	 * Number of registered ChangeLog
	 * @return number of registered ChangeLog
	 */
	public int size() {
		return changeLogs.size();
	}

	
	private boolean atLeastOneOpIsFull() {
		return op.atLeastOneIsFull();
	}

	
	/**
	 * Static initialisers run in textual order, so clbList exists before the first binder is
	 * created for current.
	 */
	private static List<ChangeLogBinder> clbList = new ArrayList<>();
	private static ChangeLogBinder current = new ChangeLogBinder();

	private ChangeLogBinder() {
		// Each binder fills its own Operation with its candidate operations when it is built.
		op.addOperations();
	}
	
	/**
	 * Empty columns are skipped, so a log shows only the fields it actually has.
	 */
	private void displayTrace(ChangeLog cl, List<String> trace, ChangelogColumn column) {
		String val = cl.getColumnValue(column);
		if (!val.isEmpty()) {
			ConfigTrace.Trace("ConfigCheckerInfra", "  " + column.name() + ": "+val);
			trace.add("  " + column.name() + ": "+val);
		}
	}
	
	private void displayJsonTrace(ChangeLog cl, JsonObjectBuilder jsonTrace, ChangelogColumn column) {
		String val = cl.getColumnValue(column);
		if (!val.isEmpty()) {
			ConfigTrace.Trace("ConfigCheckerInfra", "  " + column.name() + ": "+val);
			// Uses the column name as the JSON key; each log writes into its own object builder,
			// so keys from different logs do not collide.
			jsonTrace.add(column.name(), val);
		}
	}
	
	private void displayChangelogs(List<ChangeLog> changelogs, List<String> trace) {
		try (ConfigTrace tr = ConfigTrace.getInstance("ConfigCheckerInfra")) {
			for (ChangeLog cl : changelogs) {
				trace.add(tr.trace("Changelog {" + cl.getFullID() + "} :"));
				displayTrace(cl, trace, ChangelogColumn.rowuuid);
				displayTrace(cl, trace, ChangelogColumn.userfactName);
				displayTrace(cl, trace, ChangelogColumn.operation);
				displayTrace(cl, trace, ChangelogColumn.TargetType);
				displayTrace(cl, trace, ChangelogColumn.comment);
				displayTrace(cl, trace, ChangelogColumn.userdata);
				trace.add(tr.trace("  --------------------"));
			}
		}
	}
	
	private void displayChangelogsForJson(List<ChangeLog> changelogs, JsonObjectBuilder jsonTrace, boolean registered) {
		try (ConfigTrace tr = ConfigTrace.getInstance("ConfigCheckerInfra")) {
			// An empty list adds no key at all, not an empty array.
			if (!changelogs.isEmpty()) {
				JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
				for (ChangeLog cl : changelogs) {
					JsonObjectBuilder changeLogJSON = Json.createObjectBuilder();
					changeLogJSON.add(ConfigCheckerOutpuEnum.FULL_ID.getName(), cl.getFullID());
					displayJsonTrace(cl, changeLogJSON, ChangelogColumn.rowuuid);
					displayJsonTrace(cl, changeLogJSON, ChangelogColumn.userfactName);
					displayJsonTrace(cl, changeLogJSON, ChangelogColumn.operation);
					displayJsonTrace(cl, changeLogJSON, ChangelogColumn.TargetType);
					displayJsonTrace(cl, changeLogJSON, ChangelogColumn.comment);
					displayJsonTrace(cl, changeLogJSON, ChangelogColumn.userdata);
					arrayBuilder.add(changeLogJSON);
				}					
				// The flag picks the output key, keeping accepted and rejected logs in separate
				// arrays of the same parent object.
				if (registered)
					jsonTrace.add(ConfigCheckerOutpuEnum.CHANGE_LOGS.getName(), arrayBuilder);
				else
					jsonTrace.add(ConfigCheckerOutpuEnum.CHANGE_LOGS_NOT_REGISTERED.getName(), arrayBuilder);
			}
		}
	}
}
