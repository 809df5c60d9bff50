/*
 * Accumulates which kinds of configuration criteria appear among a series of dictionary types and
 * turns that into criteria type enums. Callers pass each type name to checkCriteriaType, which
 * first compares it against fixed type and relationship names. When none match, it asks the
 * dictionary whether the type derives from one of them, and each match sets one of five boolean
 * flags. The flags only go from false to true until reset clears them, so results accumulate
 * across calls. getDictionaryTypes and mergeDictionaryTypes translate the set flags into criteria
 * types, and hasVariantData and hasEvolutionData give quick summaries.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices.CriteriaTypes;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/**
 * This class will be used for storing the type of Dictionary data that are found in any of the provided Configuration Criteria.
 * It also offers some methods to convert its internal states to the list of criteria types to use for storing that information.
 *
 */
public class VPMExpressionCfgDataAnalyzer {

	/**
	 * Set when a configuration feature, a configuration option or the relationship between them is
	 * seen; it maps to CFG_CRITERIA_FEATURE.
	 */
	private boolean hasVariant = false;
	/**
	 * Set for product types or the exact Hardware Product type name; it maps to
	 * CFG_CRITERIA_PRODUCT_REVISION.
	 */
	private boolean hasProductStates = false;
	/**
	 * Set for build types; it maps to CFG_CRITERIA_UNIT.
	 */
	private boolean hasBuilds = false;
	/**
	 * Set for a manufacturing plan or its master; it maps to CFG_CRITERIA_MANUF_PLAN.
	 */
	private boolean hasManufacturingPlans = false;
	/**
	 * Set for a milestone or a milestones track; it maps to CFG_CRITERIA_MILESTONES. This flag and
	 * the three above make up evolution data for hasEvolutionData.
	 */
	private boolean hasMilestones = false;
	
	/**
	 * Examine the input @type. If this type (or any of its super type) is found to be one of the supported Configuration Criteria, then update the internal state
	 * @param iContext
	 * @param type
	 * @throws Exception
	 */
	public void checkCriteriaType(Context iContext, String type) throws Exception {
		// Exact name comparisons are tried first, and only an unmatched name reaches
		// checkCriteriaSubType. A null type throws NullPointerException at the first equals call.
		// Each branch only sets a flag to true and never clears another one.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkCriteriaType");
        ConfigTrace.Trace("ConfigExpressionModeler", "input type : "  + type); 
        
		//cf context vs CF
        if (type.equals(ConfigDictionaryServices.TYPE_MODEL)) {
        	// Do nothing as the model type is valid for all sort of Criteria.
        } else if (type.equals(ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE) ||
        		type.equals (ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS) ||
        		type.equals(ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION)) {
            // The relationship name is matched here by plain string equality; in the supertype
            // pass it needs isKindOfRelationClass instead of isKindOfType.
            hasVariant = true;
            ConfigTrace.Trace("ConfigExpressionModeler", "found some variant data (CF, CO or rel between CF and CO)");
        } else if (type.equals(ConfigDictionaryServices.TYPE_PRODUCTS) || //revision of product
        			type.equals("Hardware Product")) { //space phy product without cfg features
            // Both the product type constant and the literal Hardware Product name map to the
            // product-revision criterion.
            hasProductStates = true;
            ConfigTrace.Trace("ConfigExpressionModeler", "found some evolution data (product state)");
        } else if (type.equals(ConfigDictionaryServices.TYPE_BUILDS)) { //space phy product with cfg features
            hasBuilds = true;
            ConfigTrace.Trace("ConfigExpressionModeler", "found some evolution data (build)");
        } else if (type.equals (ConfigDictionaryServices.TYPE_MANUFACTURING_PLAN_MASTER)  ||
    			   type.equals (ConfigDictionaryServices.TYPE_MANUFACTURING_PLAN)) {
            hasManufacturingPlans = true;
        	ConfigTrace.Trace("ConfigExpressionModeler", "found some evolution data (manufacturing plan)");
        } else if (type.equals (ConfigDictionaryServices.TYPE_MILESTONES_TRACK) ||
    		       type.equals (ConfigDictionaryServices.TYPE_MILESTONE)) {
            hasMilestones = true;
        	ConfigTrace.Trace("ConfigExpressionModeler", "found some evolution data (milestone)");
        } else {
        	// Fallback for derived types. A type that matches neither this chain nor any supertype
        	// leaves every flag unchanged and is ignored without error.
        	checkCriteriaSubType(iContext, type);
        }
		ConfigTrace.TraceOut("ConfigExpressionModeler");	
	}
	
	/**
	 * In case the provided @type isn't one of the expected Criteria, it time to check the super type of the input @type
	 * @param iContext
	 * @param type
	 * @throws Exception
	 */
	private void checkCriteriaSubType(Context iContext, String type) throws Exception {
		// Uses the same order of categories as the exact-match chain, but each test asks the
		// dictionary whether the type derives from a base. A type deriving from several bases
		// therefore sets only the flag of the first match. Relationship classes are tested last,
		// through isKindOfRelationClass.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkCriteriaSubType");
		//test kind of vs configuration model 
		if (ConfigInfraDicoAccess.isKindOfType(iContext, type, ConfigDictionaryServices.TYPE_MODEL)) {
            // Model subtypes end the chain without setting a flag, so they also skip every later
            // check.
            ConfigTrace.Trace("ConfigExpressionModeler", "found a subtype of Model"); //nothing added as Model is applicable for all context
		}//cf context vs CF
		else if (ConfigInfraDicoAccess.isKindOfType(iContext, type, ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE)||
				ConfigInfraDicoAccess.isKindOfType(iContext, type, ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION)) {
            hasVariant = true;
            ConfigTrace.Trace("ConfigExpressionModeler", "found some variant data (subtype of CF or CO)");
		}//revision of product
		else if (ConfigInfraDicoAccess.isKindOfType(iContext, type, ConfigDictionaryServices.TYPE_PRODUCTS)) {
            hasProductStates = true;
            ConfigTrace.Trace("ConfigExpressionModeler", "found some evolution data (subtype of product state)");
        } else if (ConfigInfraDicoAccess.isKindOfType(iContext, type, ConfigDictionaryServices.TYPE_BUILDS)) { //space phy product with cfg features
            hasBuilds = true;
            ConfigTrace.Trace("ConfigExpressionModeler", "found some evolution data (subtype of build)");
        } else if (ConfigInfraDicoAccess.isKindOfType(iContext, type, ConfigDictionaryServices.TYPE_MANUFACTURING_PLAN_MASTER)  ||
					ConfigInfraDicoAccess.isKindOfType(iContext, type, ConfigDictionaryServices.TYPE_MANUFACTURING_PLAN)) {
            hasManufacturingPlans = true;
        	ConfigTrace.Trace("ConfigExpressionModeler", "found some evolution data (subtype of manufacturing plan)");
        } else if (ConfigInfraDicoAccess.isKindOfType(iContext, type, ConfigDictionaryServices.TYPE_MILESTONES_TRACK)  ||
				ConfigInfraDicoAccess.isKindOfType(iContext, type, ConfigDictionaryServices.TYPE_MILESTONE)) {
	        hasMilestones = true;
	    	ConfigTrace.Trace("ConfigExpressionModeler", "found some evolution data (subtype of milestone)");
	    } else if (ConfigInfraDicoAccess.isKindOfRelationClass(iContext, type, ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS)) {
	        hasVariant = true;
	        ConfigTrace.Trace("ConfigExpressionModeler", "found some variant data (subtype of rel between CF and CO)");
	    }
		ConfigTrace.TraceOut("ConfigExpressionModeler");	
	}

	
	/**
	 * Builds a fresh list in a fixed order: feature, product revision, unit, manufacturing plan,
	 * milestones. For example, after a build type and a milestone type were checked, it returns
	 * [CFG_CRITERIA_UNIT, CFG_CRITERIA_MILESTONES]. With no flag set, it returns an empty list.
	 */
	public List<ConfigDictionaryServices.CriteriaTypes> getDictionaryTypes() {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getDictionaryTypes");
		List<ConfigDictionaryServices.CriteriaTypes> types = new ArrayList<ConfigDictionaryServices.CriteriaTypes>();
		if (hasVariant){
			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is using Configuration Features");
			types.add(CriteriaTypes.CFG_CRITERIA_FEATURE);
		}
		if (hasProductStates){
			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is using Product States");
			types.add(CriteriaTypes.CFG_CRITERIA_PRODUCT_REVISION);
		}
		if (hasBuilds){
			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is using Hardware Builds");
			types.add(CriteriaTypes.CFG_CRITERIA_UNIT);
		}
		if (hasManufacturingPlans){
			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is using Manufacturing Plans");
			types.add(CriteriaTypes.CFG_CRITERIA_MANUF_PLAN);
		}
		if (hasMilestones){
			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is using Milestones");
			types.add(CriteriaTypes.CFG_CRITERIA_MILESTONES);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return types;
	}

	/**
	 * Appends to the caller's list, in the same fixed order, each criterion whose flag is set and
	 * that is not already present. Merging several analyzers into one list therefore gives their
	 * union without duplicates, and existing entries keep their positions.
	 */
	public void mergeDictionaryTypes(List<ConfigDictionaryServices.CriteriaTypes> allTypes) {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "mergeDictionaryTypes");
		if (allTypes == null){
			allTypes = new ArrayList<ConfigDictionaryServices.CriteriaTypes>();
		}
		if (hasVariant){
			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is using Configuration Features");
			if (!allTypes.contains(CriteriaTypes.CFG_CRITERIA_FEATURE)) {
				allTypes.add(CriteriaTypes.CFG_CRITERIA_FEATURE);
			}
		}
		if (hasProductStates){
			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is using Product States");
			if (!allTypes.contains(CriteriaTypes.CFG_CRITERIA_PRODUCT_REVISION)) {
				allTypes.add(CriteriaTypes.CFG_CRITERIA_PRODUCT_REVISION);
			}
		}
		if (hasBuilds){
			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is using Hardware Builds");
			if (!allTypes.contains(CriteriaTypes.CFG_CRITERIA_UNIT)) {
				allTypes.add(CriteriaTypes.CFG_CRITERIA_UNIT);
			}
		}
		if (hasManufacturingPlans){
			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is using Manufacturing Plans");
			if (!allTypes.contains(CriteriaTypes.CFG_CRITERIA_MANUF_PLAN)) {
				allTypes.add(CriteriaTypes.CFG_CRITERIA_MANUF_PLAN);
			}
		}
		if (hasMilestones){
			ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is using Milestones");
			if (!allTypes.contains(CriteriaTypes.CFG_CRITERIA_MILESTONES)) {
				allTypes.add(CriteriaTypes.CFG_CRITERIA_MILESTONES);
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	public boolean hasVariantData() {
		return hasVariant;
	}

	/**
	 * True when at least one of the four evolution flags is set; variant data alone gives false.
	 */
	public boolean hasEvolutionData() {
		return hasProductStates || hasBuilds || hasManufacturingPlans || hasMilestones;
	}

	/**
	 * Clears all five flags so one instance can analyze a new set of types; without it, results
	 * from earlier checks carry over.
	 */
	public void reset() {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "reset");
		hasVariant = false;
		hasProductStates = false;
		hasBuilds = false;
		hasManufacturingPlans = false; 
		hasMilestones = false; 
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Sets the four evolution flags and leaves the variant flag as it was, so hasEvolutionData
	 * becomes true while hasVariantData is unchanged.
	 */
	public void activateAllEvolution() {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "activateAllEvolution");
		hasProductStates = true;
		hasBuilds = true;
		hasManufacturingPlans = true; 
		hasMilestones = true; 
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Sets all five flags, so getDictionaryTypes afterwards returns all five criteria types.
	 */
	public void activateAll() {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "activateAll");
		hasVariant = true;
		hasProductStates = true;
		hasBuilds = true;
		hasManufacturingPlans = true; 
		hasMilestones = true; 
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

}
