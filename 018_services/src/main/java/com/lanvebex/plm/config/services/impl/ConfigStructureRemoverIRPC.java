/*
 * Cleaner for the IRPC case. For each input reference it reads the objects the reference owns and
 * marks those of the four configuration types for deletion. Effectivities and instance
 * configurations are checked for integrity first. Outside check mode it then resets configuration
 * flag attributes on the references and the input instances, and deletes the marked objects last.
 * Any exception is rethrown as a CfgException carrying the original message.
 */
package com.lanvebex.plm.config.services.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.plm.config.entity.impl.ConfiguredConnectionBaseImpl;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.ConfigMDD;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import matrix.db.Context;

public class ConfigStructureRemoverIRPC extends ConfigStructureRemoverInternal {
	/**
	 * Attribute name to reset value, written on a connection only if that attribute exists on it.
	 */
	private Map<String, String> mqlInstanceArgs;
	/**
	 * Attribute name to reset value for references, applied the same way as for instances.
	 */
	private Map<String, String> mqlReferenceArgs;
	/**
	 * An owned object is deleted only if its type exactly matches one of these names.
	 */
	public static final String[] configTypesToRemove = { "VPMCfgContext", "VPMCfgEffectivity", "VPMCfgConfiguration",
			"VPMCfgInstanceConfiguration" };

	public ConfigStructureRemoverIRPC() {
		mqlReferenceArgs = new HashMap<>();
		mqlInstanceArgs = new HashMap<>();

		mqlReferenceArgs.put("PLMReference.V_hasConfigContext", "FALSE");
		mqlReferenceArgs.put("PLMReference.V_EffectivityKind", "0");

		// The empty string clears the compiled effectivity form.
		mqlInstanceArgs.put("PLMInstance.V_EffectivityCompiledForm", "");
		mqlInstanceArgs.put("PLMInstance.V_hasConfigEffectivity", "FALSE");
		mqlInstanceArgs.put("PLMInstance.V_hasConfigStaticMapping", "FALSE");
	}

	@Override
	protected void cleanConfiguration(String mTraceKey, Context context, Set<String> busPids, Set<String> cnxPids,
			boolean isCheckMode) throws CfgException {
		try(ConfigTrace traceFile = ConfigTrace.getInstance(mTraceKey)){
			this.traceKey = mTraceKey;
			init(context);
			// Stored in the field because checkIntegrityForEffectivity reads checkMode rather than
			// receiving it as a parameter.
			checkMode = isCheckMode;
			Set<String> pidsToDelete = new HashSet<>();
			Set<String> referencesPidsToDo = new HashSet<>();
	
			// An integrity error thrown during the search aborts before eraseConfigData is called
			// from here.
			searchConfigDataOnReferences(context, busPids, cnxPids, pidsToDelete, referencesPidsToDo);
			
			if (!isCheckMode) {
				eraseConfigData(context, pidsToDelete, referencesPidsToDo, cnxPids);
			}
		} catch (Exception e) {
			throw new CfgException(e, EnumCfgException.ErrorCleanConfigurationDataInfo, e.getMessage());
		}
	}

	/**
	 * instancePidsToDo receives the full set of input connections, so every input instance gets
	 * its attributes reset, not only those tied to an effectivity.
	 */
	private void eraseConfigData(Context context, Set<String> pidsToDelete, Set<String> referencesPidsToDo, Set<String> instancePidsToDo) {
		try(ConfigTrace traceFile = ConfigTrace.getInstance(traceKey)){	
			// Now, that all references/instances are analyzed/collected -> modify them (if
			// allowed)
			traceFile.traceIfNotEmpty("Writing attributes values on references...", referencesPidsToDo);
			{
				for (String pid : referencesPidsToDo) {
					// References also scheduled for deletion get no attribute reset.
					if (!pidsToDelete.contains(pid)) {
						resetAttributes(context, BaseKind.businessobject, pid, this.mqlReferenceArgs);
					}
				}
			}

			traceFile.traceIfNotEmpty("Writing attributes values on instances...", instancePidsToDo);
			{
				for (String pid : instancePidsToDo) {
					resetAttributes(context, BaseKind.connection, pid, this.mqlInstanceArgs);
				}
			}

			traceFile.traceIfNotEmpty("Deleting bus...", pidsToDelete);
			{
				// Deletion runs after the attribute resets. The report line is formatted before
				// the delete because formatMessage prints the object's type, name and revision.
				for (String pid : pidsToDelete) {
					traceFile.trace("  deleting " + pid);
					impactedReferences.put(pid,
							formatMessage(mql, pid, BaseKind.businessobject, "Deleted"));
					mql.deleteBus(pid).exec();					
				}
			}
		}
	}

	private void searchConfigDataOnReferences(Context context, Set<String> busPids, Set<String> cnxPids,
			Set<String> pidsToDelete, Set<String> toDoReferences)
			throws CfgException, Exception {
		try(ConfigTrace traceFile = ConfigTrace.getInstance(traceKey)){
			try (ConfigContextUtil ctxUtil = ConfigContextUtil.switchToUserAgent(context)) {
				// get the types and physical ids of the objects owned by each reference
				for (String bus : busPids) {
					// The two selects give all owned types first and then all owned physical ids,
					// e.g. [VPMCfgContext, VPMCfgEffectivity, p1, p2].
					String[] relTypes = mql.printBus(bus).select().fromV_OwnerRel(".to.type")
							.fromV_OwnerRel(".to.physicalid").dumpPipe().execArray();

					traceFile.trace("Add " + bus + " to 'modify attributes' list");
					// Every input reference is queued for an attribute reset, whether or not it
					// owns any configuration objects.
					toDoReferences.add(bus);

					// look what are those objects
					checkIntegrity(context, cnxPids, pidsToDelete, bus, relTypes);
				}

			}
		}
	}

	private void checkIntegrity(Context context, Set<String> cnxPids, Set<String> pidsToDelete, String bus,
			String[] relTypes) throws Exception {
		try(ConfigTrace traceFile = ConfigTrace.getInstance(traceKey)){
			// A reference that owns nothing leaves both sets unchanged.
			if (ConfigUtil.isNullOrEmpty(relTypes))
				return;
			// With four elements half is 2, so the type at index 0 pairs with the id at index 2
			// and the type at index 1 with the id at index 3.
			int half = relTypes.length / 2; // there are the reltypes and the associated pids
			for (int i = 0; i < half; i++) {
				String relType = relTypes[i];
				traceFile.trace(relType);
				for (String configType : configTypesToRemove) {
					if (configType.equals(relType)) {
						String associatedPid = relTypes[half + i];
						// check integrity
						switch (relType) {
						case "VPMCfgEffectivity":
							checkIntegrityForEffectivity(context, cnxPids, bus, associatedPid);
							break;
						case "VPMCfgInstanceConfiguration":
							checkIntegrityForStaticMapping(associatedPid);
							break;
						}
						traceFile.trace("Add " + associatedPid + " (" + relType + ") to delete list");
						pidsToDelete.add(associatedPid);
						// Stops scanning the type list once a match is found, so each owned object
						// is added at most once.
						break;
					}
				}
			}
		}
	}

	private void checkIntegrityForStaticMapping(String staticMapping) throws CfgException {
		try(ConfigTrace traceFile = ConfigTrace.getInstance(traceKey)){
			// The static mapping's PLM_ExternalID attribute is used as the id of its connection.
			String connection = mql.printBus(staticMapping).select("attribute[PLMEntity.PLM_ExternalID]").dump().exec();
			boolean hasAttr = mql.printConnection(connection)
					.select("attribute[PLMInstance.V_hasConfigStaticMapping]").dump()
					.execBool();
			// A static mapping whose connection does not have the flag set aborts the whole
			// cleanup with ErrorStaticMappingAttributeCoherence.
			if (!hasAttr) {
				String msg = traceFile.trace("ERROR: Static mapping exists " + staticMapping + " , but attribute "
						+ "PLMInstance.V_hasConfigStaticMapping" + " is not set on " + connection);
				throw new CfgException(EnumCfgException.ErrorStaticMappingAttributeCoherence, msg);
			}
		}
	}

	private void checkIntegrityForEffectivity(Context context, Set<String> cnxPids, String parentPid,
			String effectivityPid) throws Exception {
		try(ConfigTrace traceFile = ConfigTrace.getInstance(traceKey)){
			// Each element is a Vector whose first entry is the physical id of an instance the
			// effectivity points to.
			Collection instancesDataList = ConfiguredConnectionBaseImpl.getPointedObjectsBySRForRole(
					context, "VPMCfgEffectivity", effectivityPid,
					ConfigMDD.ConfigSemanticRole.CFG_FilterableObjectReference7.name());
			// Exactly one pointed instance is required; zero or several throw
			// ErrorConfigDataModel.
			if (instancesDataList.size() != 1) {
				throw new CfgException(EnumCfgException.ErrorConfigDataModel,
						instancesDataList.size() + " instances found for effectivity: " + effectivityPid);
			}
			String pointedInstancePID = ConfigUtil
					.preventNull((String) ((Vector) new ArrayList<>(instancesDataList).get(0)).get(0));
			traceFile.trace("Effectivity: " + effectivityPid + " ; pointedInstancePID: " + pointedInstancePID + "; parentPID  : " + parentPid);
			String pointedInstanceCnx = pointedInstancePID;
			// The parent of the pointed instance is compared with the reference that owns the
			// effectivity.
			String pointedInstanceParent = mql.printConnection(pointedInstanceCnx).select("from.physicalid").dump()
					.exec();
			// A parent mismatch only logs a warning and does not throw, and the caller still adds
			// the effectivity to the delete list.
			if (!parentPid.equals(pointedInstanceParent)) {
				traceFile.traceFormat(
						"WARNING: Effectivity '%s' and pointed instance '%s' don't have the same parent: '%s' and '%s'",
						effectivityPid, pointedInstancePID, parentPid, pointedInstanceParent);
				if (checkMode) {
					Set<String> toRemove = new HashSet<>();
					Set<String> emptySet = new HashSet<>();
					toRemove.add(effectivityPid);
					eraseConfigData(context, toRemove, emptySet, emptySet);
				}
			} else if (!cnxPids.contains(pointedInstancePID)) {
				String msg = traceFile.traceFormat(
						"ERROR: Effectivity '%s' found, but his instance '%s' is not set in input", effectivityPid,
						pointedInstancePID);
				throw new CfgException(EnumCfgException.ErrorInstanceNotFoundOnEffectivity, msg);
			}
		}
	}

	@Override
	public String getType() {
		// Label printed by printReport.
		return "IRPC";
	}
}
