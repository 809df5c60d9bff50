/*
 * Sorts a list of change logs into binders in list order, then reports each binder as one
 * operation. Because the binder registry is static, building a manager discards binders made by
 * any earlier manager. validate and validateForJson read the registry as it stands and must run
 * after the constructor that filled it.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.List;

/**
 * Groups ChangeLogs into ChangeLogBinders and interprets them
 */
public class ChangeLogManager {

	/**
	 * Store these ChangeLogs in ChangeLogBinder
	 * @param changeLogs ChangeLogs to parse and store
	 */
	public ChangeLogManager(List<ChangeLog> changeLogs) {
	  try (ConfigTrace chgmgrtrace = ConfigTrace.getInstance("ConfigCheckerInfra")) {
		chgmgrtrace.trace("Reading changelogs...");
		ChangeLogBinder.clearBinders();
		for (ChangeLog cl : changeLogs) {			
			// getInstance is asked again for every log, so a new binder starts as soon as the
			// previous operation reports that it is full.
			if (!ChangeLogBinder.getInstance().addChangeLog(cl))
				chgmgrtrace.trace("Changelog {" + cl.getID() + " - " + cl.getRowuid() + "} NOT REGISTERED");	
		}
	  }
	}

	/**
	 * Interpretation
	 * @param trace Session trace
	 */
	public void validate(List<String> trace) {
	  try (ConfigTrace tr = ConfigTrace.getInstance("ConfigCheckerInfra")) {
		List<ChangeLogBinder> clbList = ChangeLogBinder.getBinders();
	  
		// The count includes the last, possibly incomplete binder, because getBinders appends the
		// current one.
		trace.add(tr.trace("Interpreting changelogs. " + clbList.size() + " operations (configured or not) found")); 
		// Operations are numbered from 1 in the order the binders were created, and a blank line
		// separates them.
		int i = 1;
		for (ChangeLogBinder clb : clbList) { 
			trace.add(tr.trace("Operation " + i + " (using " + clb.size() +" changelogs) is:"));
			clb.validate(trace);
			i++;
			trace.add("");
		}
	  }
	}
	

	/**
	 * Interpretation
	 * @param jsonTrace Json Session trace
	 */
	public void validateForJson(JsonObjectBuilder jsonTrace) {
	  try (ConfigTrace tr = ConfigTrace.getInstance("ConfigCheckerInfra")) {
		List<ChangeLogBinder> clbList = ChangeLogBinder.getBinders();
  
		jsonTrace.add(ConfigCheckerOutpuEnum.NUMBER_OF_OPERATIONS.getName(), clbList.size()); 
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		for (ChangeLogBinder clb : clbList) { 
			// Each binder gets its own JSON object, holding the count of accepted logs followed by
			// whatever the binder's validateForJson adds.
			JsonObjectBuilder changeLogOperations = Json.createObjectBuilder();
			changeLogOperations.add(ConfigCheckerOutpuEnum.NUMBER_OF_CHANGE_LOGS_USED.getName(), clb.size());
			clb.validateForJson(changeLogOperations);
			arrayBuilder.add(changeLogOperations);
		}
		jsonTrace.add(ConfigCheckerOutpuEnum.OPERATIONS.getName(), arrayBuilder);
	  }
	}
}
