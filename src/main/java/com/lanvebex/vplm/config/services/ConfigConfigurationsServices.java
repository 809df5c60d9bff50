package com.lanvebex.vplm.config.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Queries around configurations: existence of objects and connections, product configurations of
 * a model, and the matchlist where clauses the queries use.
 */
public class ConfigConfigurationsServices {

	private static final String TRACE_KEY = "ConfigExpressionModeler";

	/** at most this many values in one matchlist; longer lists become several matchlists joined with OR */
	private static final int MAX_IN_MATCHLIST = 950;

	public StringBuffer buildWhereClauseForQueryWithMatchlist(String iSelectable, String[] iValues) {
		return buildWhereClauseForQueryWithMatchlist(iSelectable, iValues, false);
	}

	/**
	 * For a and b on physicalid: physicalid matchlist 'a,b' ','; with iConst the values are written
	 * const'a,b'.
	 */
	public StringBuffer buildWhereClauseForQueryWithMatchlist(String iSelectable, String[] iValues, boolean iConst) {
		StringBuffer where = new StringBuffer();
		for (int start = 0; start < iValues.length; start += MAX_IN_MATCHLIST) {
			if (start > 0)
				where.append(" OR ");
			where.append(iSelectable).append(" matchlist ");
			if (iConst)
				where.append("const");
			where.append("'");
			int end = Math.min(iValues.length, start + MAX_IN_MATCHLIST);
			for (int i = start; i < end; i++) {
				if (i > start)
					where.append(",");
				where.append(iValues[i]);
			}
			where.append("' ','");
		}
		return where;
	}

	/** the given ids (physical ids or object ids) of business objects that exist, in input order */
	public List<String> confirmExistenceOfBusinessObjects(Context context, List<String> iIds) throws Exception {
		return confirmExistence(context, iIds, "confirmExistenceOfBusinessObjects", "objects",
				"temp query bus $1 $2 $3 where $4 select $5 $6 dump $7", "*", "*", "*");
	}

	/** the given ids (physical ids or connection ids) of connections that exist, in input order */
	public List<String> confirmExistenceOfRelationships(Context context, List<String> iIds) throws Exception {
		return confirmExistence(context, iIds, "confirmExistenceOfRelationships", "connections",
				"query connection where $1 select $2 $3 dump $4");
	}

	/** the given ids found by the query command, whose arguments are the leading ones, the where clause on the ids, then the selects */
	private List<String> confirmExistence(Context context, List<String> iIds, String method, String what, String command,
			String... leadingArgs) throws Exception {
		ConfigTrace.TraceIn(TRACE_KEY, method);
		List<String> result = new ArrayList<String>();
		try {
			if (iIds == null || iIds.isEmpty())
				return result;
			String[] ids = iIds.toArray(new String[0]);
			String where = buildWhereClauseForQueryWithMatchlist("physicalid", ids) + " OR " + buildWhereClauseForQueryWithMatchlist("id", ids);
			List<String> args = new ArrayList<String>(Arrays.asList(leadingArgs));
			Collections.addAll(args, where, "physicalid", "id", "|");
			String answer = MqlUtil.mqlCommand(context, command, true, args.toArray(new String[0]));
			result = existing(iIds, answer);
			ConfigTrace.Trace(TRACE_KEY, "existing " + what + " : " + result);
		} finally {
			ConfigTrace.TraceOut(TRACE_KEY);
		}
		return result;
	}

	/** the product configurations of the versions of a model (Product Configuration and Feature Product Configuration links) */
	public Set<String> getProductConfIdFromModelId(Context context, String iModelPID) throws Exception {
		ConfigTrace.TraceIn(TRACE_KEY, "getProductConfIdFromModelId");
		Set<String> result = new LinkedHashSet<String>();
		try {
			StringList selects = new StringList();
			selects.add("from[Products].to.physicalid");
			List<String> versions = new ArrayList<String>();
			BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(
					BusinessObject.getSelectBusinessObjectData(context, new String[] { iModelPID }, selects));
			while (itr.next())
				addAll(versions, itr.obj().getSelectDataList("from[Products].to.physicalid"));
			if (!versions.isEmpty()) {
				StringList pcSelects = new StringList();
				pcSelects.add("from[Product Configuration].to.physicalid");
				pcSelects.add("from[Feature Product Configuration].to.physicalid");
				itr = new BusinessObjectWithSelectItr(
						BusinessObject.getSelectBusinessObjectData(context, versions.toArray(new String[0]), pcSelects));
				while (itr.next()) {
					BusinessObjectWithSelect bows = itr.obj();
					List<String> pcs = new ArrayList<String>();
					addAll(pcs, bows.getSelectDataList("from[Product Configuration].to.physicalid"));
					addAll(pcs, bows.getSelectDataList("from[Feature Product Configuration].to.physicalid"));
					result.addAll(pcs);
				}
			}
			ConfigTrace.Trace(TRACE_KEY, "product configurations of " + iModelPID + " : " + result);
		} finally {
			ConfigTrace.TraceOut(TRACE_KEY);
		}
		return result;
	}

	private static void addAll(List<String> list, StringList values) {
		if (values != null)
			for (Object value : values)
				if (value != null && !((String) value).isEmpty() && !list.contains(value))
					list.add((String) value);
	}

	/** the ids of iIds found as physicalid or id in a dump of lines "physicalid|id" */
	private static List<String> existing(List<String> iIds, String iAnswer) {
		Set<String> found = new LinkedHashSet<String>();
		if (iAnswer != null)
			for (String line : iAnswer.split("\n"))
				for (String field : line.split("\\|"))
					found.add(field.trim());
		List<String> result = new ArrayList<String>();
		for (String id : iIds)
			if (id != null && found.contains(id) && !result.contains(id))
				result.add(id);
		return result;
	}
}
