/*
 * Turns one batched read of instance connections into PrivateDataInstance objects keyed by
 * instance PID and PrivateDataReference objects keyed by parent reference PID, filling maps the
 * caller passes in. readInstances selects, in a single database call, each instance's own
 * attributes, its effectivity couples as parallel lists, and its parent reference fields. When the
 * couple lists do not all line up by length, readCouples reads the couples again by PID, and
 * coupleValue takes values from that map instead of by position. Each parent reference is built
 * once and then only collects child instance PIDs.
 */
package com.lanvebex.vplm.config.CVServices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * Reads the unified effectivities of instances, with both domains of their couples, and the
 * configuration data of their parent references, in one read of the index (the instances).
 */
public class ConfigCloudViewUEReader {

	private static final String LOGGER = "MasterExpression";
	/**
	 * Value a select returns when access is refused; readInstances skips any instance whose type
	 * or parent type reads as this.
	 */
	private static final String ACCESS_DENIED = "#DENIED!";
	/**
	 * Prefix for selecting through the instance's UnifiedEffectivityInfo couple connections; each
	 * select built on it yields one value per couple, read as a list.
	 */
	private static final String CPL = "frommid[UnifiedEffectivityInfo].";

	/**
	 * Set once in the constructor; in the shown code it only appears in the closing trace of
	 * readInstances.
	 */
	private final boolean isReadOnly;

	public ConfigCloudViewUEReader(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	/**
	 * A null list or an index past the end gives null instead of an IndexOutOfBoundsException, so
	 * a short list yields null for the missing positions.
	 */
	private static String at(StringList list, int index) {
		return (list != null && index < list.size()) ? list.get(index) : null;
	}

	/**
	 * With no couple map (the lists were aligned), the value is taken by position from the
	 * instance's list; otherwise the couple is looked up by PID and the first value of the
	 * attribute is used, or null if that couple was not read back.
	 */
	private static String coupleValue(Map<String, RelationshipWithSelect> coupleRels, String couplePID, StringList list,
			int index, String attribute) {
		if (coupleRels == null)
			return at(list, index);
		RelationshipWithSelect coupleRel = coupleRels.get(couplePID);
		return coupleRel == null ? null : at(coupleRel.getSelectDataList(attribute), 0);
	}

	/**
	 * Reads all the couples in one call, with the same attributes that the instance read gets
	 * through CPL, and keys them by physicalid so that order does not matter.
	 */
	private static Map<String, RelationshipWithSelect> readCouples(Context context, StringList couplePIDs) throws Exception {
		StringList selects = new StringList();
		String[] coupleSelects = { "physicalid", "attribute[UnifiedVariantEffectivity.ModelPID]",
				"attribute[UnifiedVariantEffectivity.VariantExprBinary]", "attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]",
				"attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]", "attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]",
				"attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]" };
		for (String select : coupleSelects)
			selects.add(select);
		RelationshipWithSelectList list = Relationship.getSelectRelationshipData(context, couplePIDs, selects);
		Map<String, RelationshipWithSelect> couples = new HashMap<>();
		for (int i = 0; i < list.size(); i++) {
			RelationshipWithSelect couple = list.getElement(i);
			couples.put(couple.getSelectData("physicalid"), couple);
		}
		return couples;
	}

	/**
	 * Reads the instances and fills the instance map (by instance PID) and the reference map (by
	 * reference PID). Instances or references that cannot be read are left out.
	 */
	public void readInstances(Context context, List<String> instancePIDs, Map<String, PrivateDataReference> references,
			Map<String, PrivateDataInstance> instances) throws Exception {
		// Each exit below (the early return, the rethrow and the normal end) calls TraceOut once
		// to close this TraceIn.
		ConfigTrace.TraceIn(LOGGER, "ConfigCloudViewUEReader.readInstances");
		try {
			// Null or empty input leaves both maps untouched and makes no database call.
			if (instancePIDs == null || instancePIDs.isEmpty()) {
				ConfigTrace.TraceOut(LOGGER);
				return;
			}
			StringList selects = new StringList();
			// Selects fall into four groups: the instance itself, its couples through CPL, its
			// parent through from., and its child through to.; each string is read back verbatim
			// below, so renaming one here means renaming it there.
			String[] instanceSelects = { "physicalid", "logicalid", "type", "attribute[PLMInstance.PLM_ExternalID]",
					"attribute[PLM_ExternalID]", "interface[UnifiedEffectivity]", "attribute[UnifiedEffectivity.EffCompiledForm]",
					"attribute[UnifiedEffectivity.EffImpactingCriteria]", "attribute[UnifiedEffectivity.EffectivityFamilyIdentifier]",
					"attribute[UnifiedEffectivity.EffectivityDerivedFrom]", "interface[ConfigStaticMapping]",
					CPL + "physicalid", CPL + "attribute[UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier]",
					CPL + "attribute[UnifiedVariantEffectivity.ModelPID]", CPL + "attribute[UnifiedVariantEffectivity.VariantExprBinary]",
					CPL + "attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]",
					CPL + "attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]",
					CPL + "attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]",
					CPL + "attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]",
					"from.physicalid", "from.type", "from.revision", "from.name", "from.attribute[PLMEntity.V_usage]",
					"from.interface[XCADExtension]", "from.attribute[PLMCoreReference.V_ChangeHistory]",
					"from.attribute[PLMReference.V_AuthorityControl]", "from.paths[Configuration Context].path.element[0]",
					"from.interface[ConfiguredReference]", "from.attribute[ConfiguredReference.V_RefEffectivityKind]",
					"from.from[" + xRevisionStrings.relxRevisionContext + "].to.physicalid", "to.physicalid" };
			for (String select : instanceSelects)
				selects.add(select);

			RelationshipWithSelectList list = Relationship.getSelectRelationshipData(context,
					StringList.create(instancePIDs), selects);
			for (int i = 0; i < list.size(); i++) {
				RelationshipWithSelect rel = list.getElement(i);
				String instType = rel.getSelectData("type");
				String refType = rel.getSelectData("from.type");
				// A denied instance or parent adds nothing to either map and is only traced.
				if (ACCESS_DENIED.equals(instType) || ACCESS_DENIED.equals(refType)) {
					ConfigTrace.Trace(LOGGER, "The user doesnt have access to the instance " + rel.getSelectData("physicalid"));
					continue;
				}

				PrivateDataInstance inst = new PrivateDataInstance();
				inst.instancePID = rel.getSelectData("physicalid");
				inst.instanceLID = rel.getSelectData("logicalid");
				inst.instanceType = instType;
				String externalId = rel.getSelectData("attribute[PLM_ExternalID]");
				StringList plmExternalIds = rel.getSelectDataList("attribute[PLMInstance.PLM_ExternalID]");
				// PLM_ExternalID wins when it is non-empty; otherwise the first non-empty
				// PLMInstance.PLM_ExternalID value is used and isIRPC is set; with neither,
				// instanceName stays null.
				if (externalId != null && !externalId.isEmpty()) {
					inst.instanceName = externalId;
				} else if (plmExternalIds != null && !plmExternalIds.isEmpty() && plmExternalIds.get(0) != null
						&& !plmExternalIds.get(0).isEmpty()) {
					inst.instanceName = plmExternalIds.get(0);
					inst.isIRPC = true;
				}
				inst.hasEffectivity = "TRUE".equalsIgnoreCase(rel.getSelectData("interface[UnifiedEffectivity]"));
				inst.hasEffItfInDB = inst.hasEffectivity;
				inst.effCompiledForm = rel.getSelectData("attribute[UnifiedEffectivity.EffCompiledForm]");
				inst.effImpactingCrits = rel.getSelectData("attribute[UnifiedEffectivity.EffImpactingCriteria]");
				inst.effFamilyID = rel.getSelectData("attribute[UnifiedEffectivity.EffectivityFamilyIdentifier]");
				inst.effDerivedFrom = rel.getSelectData("attribute[UnifiedEffectivity.EffectivityDerivedFrom]");
				inst.hasSMItfInDB = "TRUE".equalsIgnoreCase(rel.getSelectData("interface[ConfigStaticMapping]"));
				inst.parentReferencePID = rel.getSelectData("from.physicalid");
				inst.childReferencePID = rel.getSelectData("to.physicalid");

				String masterPID = rel.getSelectData("from.from[" + xRevisionStrings.relxRevisionContext + "].to.physicalid");
				// Runs a dictionary lookup for each instance, even when several instances share a
				// parent; for a master parent, the parent itself becomes the root PID.
				boolean isMaster = ConfigInfraDicoAccess.isKindOfType(context, refType, xRevisionStrings.masterType);
				if (isMaster)
					masterPID = inst.parentReferencePID; // a master is its own root

				StringList couplePIDs = rel.getSelectDataList(CPL + "physicalid");
				StringList coupleIds = rel.getSelectDataList(CPL + "attribute[UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier]");
				StringList models = rel.getSelectDataList(CPL + "attribute[UnifiedVariantEffectivity.ModelPID]");
				StringList variantExprs = rel.getSelectDataList(CPL + "attribute[UnifiedVariantEffectivity.VariantExprBinary]");
				StringList variantCrits = rel.getSelectDataList(CPL + "attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]");
				StringList evolutionCtxts = rel.getSelectDataList(CPL + "attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]");
				StringList evolutionExprs = rel.getSelectDataList(CPL + "attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]");
				StringList evolutionCrits = rel.getSelectDataList(CPL + "attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]");
				// Couples are built only when PIDs and identifiers are both present and equal in
				// length; otherwise the instance is kept with no couples.
				if (couplePIDs != null && coupleIds != null && couplePIDs.size() == coupleIds.size()) {
					boolean aligned = true;
					// A null attribute list counts as aligned and then gives null for each couple.
					// Example: three couple PIDs with a two-entry ModelPID list makes aligned
					// false.
					for (StringList values : new StringList[] { models, variantExprs, variantCrits, evolutionCtxts, evolutionExprs, evolutionCrits })
						aligned &= values == null || values.size() == couplePIDs.size();
					// Misaligned lists cannot be paired with couples by position, so every couple
					// is read again by PID.
					Map<String, RelationshipWithSelect> coupleRels = aligned ? null : readCouples(context, couplePIDs);
					for (int c = 0; c < couplePIDs.size(); c++) {
						PrivateDataCouple couple = new PrivateDataCouple();
						couple.coupleRelPID = couplePIDs.get(c);
						couple.coupleIdentifier = coupleIds.get(c);
						couple.ModelPID = coupleValue(coupleRels, couple.coupleRelPID, models, c, "attribute[UnifiedVariantEffectivity.ModelPID]");
						couple.variantExpression = coupleValue(coupleRels, couple.coupleRelPID, variantExprs, c, "attribute[UnifiedVariantEffectivity.VariantExprBinary]");
						couple.variantCriteria = coupleValue(coupleRels, couple.coupleRelPID, variantCrits, c, "attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]");
						String evolutionContext = coupleValue(coupleRels, couple.coupleRelPID, evolutionCtxts, c, "attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]");
						// The couple's own evolution context wins; if it is null or empty, the
						// instance's root PID is used. Example: an empty context under master
						// parent P gives P.
						couple.xRevisionMasterPID = (evolutionContext != null && !evolutionContext.isEmpty()) ? evolutionContext : masterPID;
						couple.evolutionExpression = coupleValue(coupleRels, couple.coupleRelPID, evolutionExprs, c, "attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]");
						couple.evolutionCriteria = coupleValue(coupleRels, couple.coupleRelPID, evolutionCrits, c, "attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]");
						// Keyed by couple identifier, so a repeated identifier replaces the
						// earlier couple in both maps.
						inst.mapOfCouples.put(couple.coupleIdentifier, couple);
						inst.mapOfCoupleToRelPID.put(couple.coupleIdentifier, couple.coupleRelPID);
					}
				}
				instances.put(inst.instancePID, inst);

				// A reference is built only the first time its PID is met, and a reference already
				// in the caller's map is reused as is; later instances under it only add
				// themselves to listOfChildrenInstancePIDs.
				PrivateDataReference ref = references.get(inst.parentReferencePID);
				if (ref == null) {
					ref = new PrivateDataReference();
					ref.referencePID = inst.parentReferencePID;
					ref.referenceType = refType;
					ref.referenceRevision = rel.getSelectData("from.revision");
					ref.referenceName = rel.getSelectData("from.name");
					ref.referenceUsage = rel.getSelectData("from.attribute[PLMEntity.V_usage]");
					ref.referenceXCAD = rel.getSelectData("from.interface[XCADExtension]");
					ref.referenceChgHist = rel.getSelectData("from.attribute[PLMCoreReference.V_ChangeHistory]");
					ref.referenceAuthCtr = rel.getSelectData("from.attribute[PLMReference.V_AuthorityControl]");
					ref.referenceEffKind = rel.getSelectData("from.attribute[ConfiguredReference.V_RefEffectivityKind]");
					ref.referenceHasItfCfgCtxt = "TRUE".equalsIgnoreCase(rel.getSelectData("from.interface[ConfiguredReference]"));
					ref.xRevisionMasterPID = masterPID;
					// A master reference is forced to be configured, is given effectivity kind
					// 512, and is attached to itself as a model, whatever the database holds.
					if (isMaster) {
						ref.referenceHasItfCfgCtxt = true;
						ref.referenceEffKind = Integer.toString(512);
						ref.attachedModels.add(ref.referencePID);
					}
					if (ref.referenceHasItfCfgCtxt) {
						StringList paths = rel.getSelectDataList("from.paths[Configuration Context].path.element[0]");
						if (paths != null) {
							// each path reads "Hierarchy label,Context name,context id"
							for (String path : paths) {
								// The third comma-separated field is added, and paths with fewer
								// fields are skipped. Example: "H,Ctx,id1" adds id1.
								String[] parts = path.split(",");
								if (parts.length > 2)
									ref.attachedModels.add(parts[2]);
							}
						}
					}
					references.put(ref.referencePID, ref);
				}
				ref.listOfChildrenInstancePIDs.add(inst.instancePID);
			}
			ConfigTrace.Trace(LOGGER, "Instances read in cloud view : " + instances.keySet() + ", read only : " + isReadOnly);
		} catch (Exception e) {
			// The trace is closed before the rethrow; entries already put in the two maps stay
			// there.
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		ConfigTrace.TraceOut(LOGGER);
	}
}
