/*
 * Keeps the config-context object of a configured entity in line with a set of expected dictionary
 * ids, and records the chosen criteria types as bits of the entity's effectivity-kind attribute.
 * setAttachedDictionaries reads the entity's has-config-context flag and effectivity kind. It
 * finds an existing context through getContextConnectionForReferences, which selects the context
 * reached over the owner connection. It then either deletes that context, or creates or reuses one
 * and writes the dictionary ids into it as semantic relation paths. The has-context attribute, the
 * context object and the effectivity bits are updated together in each branch.
 */
package com.lanvebex.plm.config.mediator;

import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.baseentity.impl.SemanticRelationObject;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigurationVPMProductStructureServices;
import com.lanvebex.vplm.config.services.tools.ConfigTraceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Service for Configuration Expression in Enovia.
 * 
 *
 */
@SuppressWarnings("deprecation")
public class ConfiguredEntityVPLM {

	public static final String			MX_ATT_V_HAS_CONFIG_CONTEXT			= "PLMReference.V_hasConfigContext";
	/**
	 * Selectable form of the attribute name, wrapped as attribute[...] for select queries.
	 */
	public static final String			MX_V_HAS_CONFIG_CONTEXT_SELECTABLE	= "attribute[" + MX_ATT_V_HAS_CONFIG_CONTEXT
																			+ "]";
	public static final String			MX_ATT_V_EFFECTIVITYKIND			= "PLMReference.V_EffectivityKind";
	public static final String			MX_ATT_V_EFFECTIVITYKIND_SELECTABLE	= "attribute[" + MX_ATT_V_EFFECTIVITYKIND
																			+ "]";

	public static final String			TYPE_BASE_VPMCFGCONTEXT				= "VPMCfgContext";

	public static final String			TYPE_VPMCFGCONTEXT					= TYPE_BASE_VPMCFGCONTEXT;

	public static final String			MX_REL_CONNECTION_V_OWNER			= "VPLMrel/PLMConnection/V_Owner";

	public static final String			MX_SR_ROLE_ATTACHED_MODEL			= "CFG_AttachedModel";

	public static final String			MX_SR_SEMANTICS_ATTACHED_MODEL		= "Reference";

	/**
	 * This value and the two below are the role-semantics, role and semantics arguments used when
	 * the dictionary paths are written into a context.
	 */
	public static final String			MX_SR_ROLESEMANTICS_ATTACHED_MODEL	= "CFG_AttachedModelReference";

	public static final String			MX_SR_ROLEVALUE_ATTACHED_MODEL		= "333";

	public static final String			MX_SR_SEMANTICSVALUE_ATTACHED_MODEL	= "1";

	/**
	 * Follows the owner connection from the configured entity to a context object and selects its
	 * object id; the next constant selects its physical id instead. iUsePhysicalId decides which
	 * of the two is used.
	 */
	public static final String			MX_FROM_CONNECTION_OWNER_TO_CONTEXT_ID			= "from[" + MX_REL_CONNECTION_V_OWNER + "]" + ".to[" + TYPE_VPMCFGCONTEXT + "]" + ".id";

	public static final String			MX_FROM_CONNECTION_OWNER_TO_CONTEXT_PHYSICALID	= "from[" + MX_REL_CONNECTION_V_OWNER
																			+ "]" + ".to[" + TYPE_VPMCFGCONTEXT + "]"
																			+ ".physicalid";

	/**
	 * This service allows to manage config Dictionaries attached to a configured entity by updating / creating or deleting the config-context object and the
	 * entries.
	 * 
	 * @param iContext
	 * @param configuredEntity
	 *            : the configured entity to configure
	 * @param dictionariesExpected
	 *            : the list of the expected dictionaries ref id, if null or empty the existing config-context is deleted and no dictionary is persisted
	 * @param iCriteriaKind
	 *            : the criteria types to set in the effectivity kind of the configured entity
	 * @return true if the operation succeeded
	 */
	public static boolean setAttachedDictionaries(Context iContext, HolderBusExpression configuredEntity,
			Set<String> dictionariesExpected, Set<ConfigDictionaryServices.CriteriaTypes> iCriteriaKind)
					throws MatrixException, CfgException
	{
		// A null entity skips all work and ends in IllegalArgumentException.
		if (null != configuredEntity) {
			// get associated context object
			boolean bHasContext = "TRUE"
					.equalsIgnoreCase(configuredEntity
							.getAttribute(iContext,
									ConfiguredEntityVPLM.MX_ATT_V_HAS_CONFIG_CONTEXT)
							.getValue());
			// The attribute must hold integer text; anything else makes parseInt throw
			// NumberFormatException before any change is made.
			int attachedEffKind = Integer.parseInt(configuredEntity
					.getAttribute(iContext,
							ConfiguredEntityVPLM.MX_ATT_V_EFFECTIVITYKIND)
					.getValue());
			HolderBusExpression cfgContext = null;

			// The context is looked up, by the entity's physical id, only when the attribute reads
			// TRUE in any letter case. A true flag with no reachable context raises
			// MatrixException rather than creating a second context.
			if (bHasContext) {
				String attachedContextID = ConfiguredEntityVPLM
						.getContextConnectionForReferences(iContext,
								new HashSet<String>(
										Arrays.asList(configuredEntity
												.getPhysicalId(iContext))),
								true)
						.get(configuredEntity.getPhysicalId(iContext));
				if ((null != attachedContextID)
						&& (!attachedContextID.isEmpty())) {
					cfgContext = new HolderBusExpression(iContext,
							attachedContextID);
				} else {
					throw new MatrixException(
							"Unable to retrieve configuration context connection on configured entity "
							+ configuredEntity.getName(iContext));
				}
			}

			// Clearing path: the context is deleted, the flag is set to false and every criteria
			// bit is removed. iCriteriaKind is not read here, and bits outside CFG_CRITERIA_ALL
			// are kept.
			if ((null == dictionariesExpected) || dictionariesExpected.isEmpty()) { //if iDictionaryType is null or empty delete the existing one
				if (null != cfgContext) {
					cfgContext.delete(iContext);
				}
				configuredEntity.setAttribute(iContext,
						ConfiguredEntityVPLM.MX_ATT_V_HAS_CONFIG_CONTEXT,
						"false");
				// For example, if the all-criteria mask were binary 0110 and the stored kind 1011,
				// the written kind would be 1001.
				configuredEntity.setAttribute(iContext,
						ConfiguredEntityVPLM.MX_ATT_V_EFFECTIVITYKIND,
						Integer.toString(attachedEffKind
								& (~ConfigDictionaryServices.CriteriaTypes.CFG_CRITERIA_ALL.getInteger())));
				return true;
			} else {
				// A context is created only when none was found. It is created with the entity's
				// physical id and then renamed to its own physical id, and the flag is set to true
				// so the next call finds it.
				if (null == cfgContext) {
					String vplmPolicy = ConfigurationVPMProductStructureServices
							.getContextPolicy(iContext);
					cfgContext = HolderBusExpression.create(iContext,
							ConfiguredEntityVPLM.TYPE_BASE_VPMCFGCONTEXT,
							configuredEntity.getPhysicalId(iContext),
							"", "vplm",
							vplmPolicy);
					cfgContext.setName(iContext,
							cfgContext.getPhysicalId(iContext));
					configuredEntity.setAttribute(iContext,
							ConfiguredEntityVPLM.MX_ATT_V_HAS_CONFIG_CONTEXT,
							"true");
				}
				//sets the expression effectivity kind
				int newEffKind = (attachedEffKind & (~ConfigDictionaryServices.CriteriaTypes.CFG_CRITERIA_ALL.getInteger()));
				// Starts from the kind with all criteria bits cleared and ORs in each requested
				// criterion, so the stored set is replaced rather than added to. iCriteriaKind
				// must not be null on this path. With a mask of 0110, a stored kind of 1011 and
				// one criterion of 0100, the result is 1101.
				for (ConfigDictionaryServices.CriteriaTypes criteria : iCriteriaKind) {
					newEffKind = newEffKind | criteria.getInteger();
				}
				// After the kind is stored, the dictionary ids are turned into path elements and
				// written into the context at index 0 with the attached-model role and semantics
				// values.
				configuredEntity.setAttribute(iContext,
						ConfiguredEntityVPLM.MX_ATT_V_EFFECTIVITYKIND,
						Integer.toString(newEffKind));

				//now populate the context content with all the dictionary entries
				SemanticRelationObject.setSemanticRelationPaths(iContext,
						cfgContext,
						0,
						ConfiguredEntityVPLM.MX_SR_ROLEVALUE_ATTACHED_MODEL,
						ConfiguredEntityVPLM.MX_SR_SEMANTICSVALUE_ATTACHED_MODEL,
						ConfiguredEntityVPLM.MX_SR_ROLESEMANTICS_ATTACHED_MODEL,
						SemanticRelationObject.generatePathElementsForObjects(iContext,
								new ArrayList<String>(dictionariesExpected),
								false));
				return true;
			}
		} else {
			throw new IllegalArgumentException("Input configured entity isn't defined");
		}
	}

	/**
	 * Retrieves the config-context attached to each of the input configured entities.
	 * @param iContext
	 * @param iObjectIdentifiers
	 * @param iUsePhysicalId true to work with physical ids, false to work with object ids
	 * @return map from configured entity identifier to its config-context identifier
	 * @throws MatrixException
	 */
	private static Map<String, String> getContextConnectionForReferences(Context iContext, Set<String> iObjectIdentifiers, boolean iUsePhysicalId) throws MatrixException {
		// Maps each entity id to one context id. Entities whose selection has no context are left
		// out, so a lookup for them yields null.
		Map<String, String> hashMap = new HashMap<String, String>();
		// Both selectables use the same kind of identifier, so map keys and values are both
		// physical ids or both object ids.
		StringList busSelect = new StringList(2);
		if (iUsePhysicalId) {
			busSelect.addElement("physicalid");
			busSelect.addElement(MX_FROM_CONNECTION_OWNER_TO_CONTEXT_PHYSICALID);
		} else {
			busSelect.addElement("id");
			busSelect.addElement(MX_FROM_CONNECTION_OWNER_TO_CONTEXT_ID);
		}
		BusinessObjectWithSelectList busSelectResults = BusinessObject
				.getSelectBusinessObjectData(iContext, iObjectIdentifiers.toArray(new String[iObjectIdentifiers.size()]), busSelect);

		if (busSelectResults != null && !busSelectResults.isEmpty()) {
			BusinessObjectWithSelectItr busSelectItr  = new BusinessObjectWithSelectItr(busSelectResults);
			while (busSelectItr.next()) {
				BusinessObjectWithSelect bws = busSelectItr.obj();

				String configuredEntity = null;
				String context = null;
				StringList connectionList = null;
				if (iUsePhysicalId) {
					configuredEntity = bws.getSelectData("physicalid");
					connectionList = bws.getSelectDataList(MX_FROM_CONNECTION_OWNER_TO_CONTEXT_PHYSICALID);
				} else {
					configuredEntity = bws.getObjectId();
					connectionList = bws.getSelectDataList(MX_FROM_CONNECTION_OWNER_TO_CONTEXT_ID);
				}
				if (null != connectionList && !connectionList.isEmpty()) {
					// When several owner connections lead to a context, only the first returned id
					// is kept.
					context = (String) connectionList.firstElement();
				}
				ConfigTraceUtil.TRACE("Result for configured entity '" + configuredEntity + "' = cfg context '" + context + "'");

				if (context != null) {
					hashMap.put(configuredEntity, context);
				}
			}
			return hashMap;
		} else {
			// A null or empty select result raises an unchecked exception instead of returning an
			// empty map.
			throw new RuntimeException("UNEXPECTED: getSelectBusinessObjectData() returned NULL/EMPTY");
		}
	}

}
