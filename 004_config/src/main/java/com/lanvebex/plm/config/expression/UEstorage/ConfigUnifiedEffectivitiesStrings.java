/*
 * Names of the unified effectivity interfaces, attributes and relationships, gathered as
 * constants. Each interface attribute has a Write form holding the qualified name and a Read form
 * that wraps the same name in attribute[...]. The CFG_..._PID constants are built from the
 * relationship-name constants into frommid[...].physicalid strings.
 */
package com.lanvebex.plm.config.expression.UEstorage;

public class ConfigUnifiedEffectivitiesStrings {

	/*Unified Effectivity Interface */
	public static final String itfUnifiedEffectivity = "UnifiedEffectivity";
	/**
	 * Each Write/Read pair spells the same qualified name, so renaming one means renaming the
	 * other.
	 */
	public static final String attrCompiledFormWrite = "UnifiedEffectivity.EffCompiledForm";
	public static final String attrCompiledFormRead = "attribute[UnifiedEffectivity.EffCompiledForm]";
	public static final String attrImpactingCriteriaWrite = "UnifiedEffectivity.EffImpactingCriteria";
	public static final String attrImpactingCriteriaRead = "attribute[UnifiedEffectivity.EffImpactingCriteria]";
	public static final String attrEffFamilyIDWrite = "UnifiedEffectivity.EffectivityFamilyIdentifier";
	public static final String attrEffFamilyIDRead = "attribute[UnifiedEffectivity.EffectivityFamilyIdentifier]";
	public static final String attrEffDerivedFromWrite = "UnifiedEffectivity.EffectivityDerivedFrom";
	public static final String attrEffDerivedFromRead = "attribute[UnifiedEffectivity.EffectivityDerivedFrom]";
	
	/**
	 * Relationship name; the attribute below is qualified with this name.
	 */
	public static final String relUnifiedEffectivityInfo = "UnifiedEffectivityInfo";
	public static final String attrEffCouplePID = "UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier";		

	public static final String itfUnifiedEvolution = "UnifiedEvolutionEffectivity";	
	public static final String itfUnifiedVariant = "UnifiedVariantEffectivity";
	
	/**
	 * Attributes of the variant interface, qualified by the name in itfUnifiedVariant.
	 */
	public static final String attrEffModelPID = "UnifiedVariantEffectivity.ModelPID";		
	public static final String attrEffVariExprBinary = "UnifiedVariantEffectivity.VariantExprBinary";
	public static final String attrEffVariOrderedCriteria = "UnifiedVariantEffectivity.VariantOrderedCriteria";		

	/**
	 * Attributes of the evolution interface, qualified by the name in itfUnifiedEvolution.
	 */
	public static final String attrEffEvoContextPID = "UnifiedEvolutionEffectivity.EvolutionContextPID";		
	public static final String attrEffEvolExprBinary = "UnifiedEvolutionEffectivity.EvolutionExprBinary";
	public static final String attrEffEvolOrderedCriteria = "UnifiedEvolutionEffectivity.EvolutionOrderedCriteria";
		
	/**
	 * Built from relUnifiedEffectivityInfo, so renaming that constant changes this string too.
	 */
	public static final String CFG_EFF_REL_PID_UNIFIED = "frommid["
		+ ConfigUnifiedEffectivitiesStrings.relUnifiedEffectivityInfo + "].physicalid";
	
	/**
	 * Follows the same pattern as the next block: a relationship, its TargetPID and TargetType
	 * attributes, and a frommid physicalid string built from it.
	 */
	public static final String relEffectivityExprCriteria = "EffectivityExprCriteria";
	public static final String attrEffExprCriteriaTargetPID = "EffectivityExprCriteria.TargetPID";		
	public static final String attrEffExprCriteriaTargetType = "EffectivityExprCriteria.TargetType";		
	
	public static final String CFG_UEINSTORDCRIT_PID = "frommid[" +
			ConfigUnifiedEffectivitiesStrings.relEffectivityExprCriteria+"].physicalid";

	public static final String relEffectivityImpCriteria = "EffectivityImpactingCriteria";
	public static final String attrEffImpCriteriaTargetPID = "EffectivityImpactingCriteria.TargetPID";		
	public static final String attrEffImpCriteriaTargetType = "EffectivityImpactingCriteria.TargetType";		
	
	public static final String CFG_UEINSTIMPACTINGCRIT_PID = "frommid[" +
			ConfigUnifiedEffectivitiesStrings.relEffectivityImpCriteria+"].physicalid";
	
}
