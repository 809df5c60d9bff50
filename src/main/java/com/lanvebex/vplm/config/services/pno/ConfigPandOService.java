package com.lanvebex.vplm.config.services.pno;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;

/**
 * P&amp;O (people and organization) rights on the configuration operations. The rights of a user come
 * from the role stored on his person object (type Person, named after the user, attribute
 * "Configuration Role"): a Reader may run the reading commands, an Author the reading and writing
 * ones, a Leader every command, and a Leader may also bypass the immutability checks. A user
 * without a person object or with another role is granted nothing.
 */
public class ConfigPandOService {

	private static final String TRACE_KEY = "ConfigPandOService";
	private static final String PERSON_TYPE = "Person";
	private static final String ROLE_ATTRIBUTE = "attribute[Configuration Role]";

	/** Roles, each with the rights of the ones before it. */
	enum Role {
		Reader, Author, Leader
	}

	/** The configuration operations under P&amp;O control, with the least role that runs them. */
	public enum CommandName {
		GET_EVOLUTION(Role.Reader), GET_VARIANT(Role.Reader), GET_ENABLED_CRITERIA(Role.Reader), GET_USED_CRITERIA(Role.Reader),
		GET_VALUATED_DOMAINS(Role.Reader), GET_LIST_OF_PREDEFINED_CONFIGURATIONS(Role.Reader), GET_LIST_OF_ALL_CONFIGURATIONS(Role.Reader),
		GET_LIST_OF_PRODUCT_CONFIGURATIONS(Role.Reader),
		SET_EVOLUTION(Role.Author), SET_VARIANT(Role.Author), INSERT_PRODUCT_CONFIGURATION(Role.Author),
		CREATE_PREDEFINED_CONFIGURATION(Role.Author), DELETE_PREDEFINED_CONFIGURATION(Role.Author),
		ATTACH_MODELS(Role.Leader), DETACH_MODELS(Role.Leader), ENABLE_CRITERIAS(Role.Leader), DISABLE_CRITERIA(Role.Leader);

		private final Role leastRole;

		CommandName(Role leastRole) {
			this.leastRole = leastRole;
		}
	}

	/** Checks a Leader may bypass. */
	public enum AlgoName {
		ATTACH_DETACH_IMMUTABILITY_CHECKS, ENABLE_DISABLE_CRITERION_IMMUTABILITY_CHECKS, INST_CONTAIN_FROZEN_IMMUTABILITY_CHECKS,
		SET_EVOLUTION_IMMUTABILITY_CHECKS
	}

	public static boolean IsOperationGrantedAccess(Context context, CommandName iCommand) throws CfgException {
		Role role = getRole(context);
		boolean granted = role != null && role.compareTo(iCommand.leastRole) >= 0;
		ConfigTrace.Trace(TRACE_KEY, "user " + context.getUser() + " (" + role + ") " + iCommand + " : " + (granted ? "granted" : "not granted"));
		return granted;
	}

	/** Throws CfgUnauthorizedAccessException when the operation is not granted. */
	public static void checkCfgOperationAccessGranted(Context context, CommandName iCommand) throws CfgException {
		if (!IsOperationGrantedAccess(context, iCommand))
			throw new CfgUnauthorizedAccessException("The user is not authorized to perform the operation " + iCommand);
	}

	/** Access of each named command (Boolean.TRUE or Boolean.FALSE), an unknown name being not granted. */
	public static Map<String, Boolean> AreOperationsGrantedAccess(Context context, List<Object> iCommands) throws CfgException {
		Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
		if (iCommands == null)
			return result;
		Role role = getRole(context);
		for (Object command : iCommands) {
			String name = String.valueOf(command);
			boolean granted = false;
			for (CommandName known : CommandName.values())
				if (known.name().equals(name))
					granted = role != null && role.compareTo(known.leastRole) >= 0;
			result.put(name, granted ? Boolean.TRUE : Boolean.FALSE);
		}
		ConfigTrace.Trace(TRACE_KEY, "user " + context.getUser() + " (" + role + ") : " + result);
		return result;
	}

	/**
	 * Whether the check must run for this user on these references or instances: false only for a
	 * Leader, who may bypass it.
	 */
	public static boolean mustExecuteAlgorithm(Context context, AlgoName iAlgo, List<String> iReferenceIDs, List<String> iInstanceIDs)
			throws CfgException {
		Role role = getRole(context);
		boolean mustExecute = role != Role.Leader;
		ConfigTrace.Trace(TRACE_KEY, iAlgo + " on references " + iReferenceIDs + " instances " + iInstanceIDs + " for " + context.getUser()
				+ " (" + role + ") : " + (mustExecute ? "to run" : "bypassed"));
		return mustExecute;
	}

	/** the role stored on the person object of the user, null when there is none */
	private static Role getRole(Context context) throws CfgException {
		String answer;
		try {
			answer = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6",
					new String[] { PERSON_TYPE, context.getUser(), "*", ROLE_ATTRIBUTE + "!=''", ROLE_ATTRIBUTE, "|" });
		} catch (Exception e) {
			throw new CfgException(e, EnumCfgException.ErrorUnauthorizedAccess, "Unable to read the rights of " + context.getUser());
		}
		if (answer == null || answer.trim().isEmpty())
			return null;
		String line = answer.trim().split("\n")[0];
		String value = line.substring(line.lastIndexOf('|') + 1).trim();
		for (Role role : Role.values())
			if (role.name().equalsIgnoreCase(value))
				return role;
		return null;
	}
}
