/*
 * Collects the string constants the configuration checkers share: select expressions that read
 * attributes, interfaces and relationship paths, bare attribute names, type and relationship
 * names, separators, format values, and the simple class names of checker tools. The class has no
 * methods and no state; every member is a public static final String. Callers often build longer
 * expressions by concatenation, joining a prefix that ends in a dot to a field name, so the exact
 * text of each value, spaces, brackets and case included, is what matters.
 */
package com.lanvebex.plm.config.checkers.infra.impl;

/**
 * This is where the attributes / relations / statements are stored ...
 * This is foreseen as a skeleton for all used attributes, relations and statements.
 * defining a string can be easy, and re-used for all the tools
 * 
 *
 */
public class ConfigCheckerStrings {

	//
	// Attributes, relations and Statements constants (using the linked syntax)
	//
	public static final String CFG_PHYSICALID		                = "physicalid";   
	/**
	 * Plain field names like this one are read on their own and are also appended to the dotted
	 * prefixes below; for example CFG_FROM + CFG_NAME gives "from.name".
	 */
	public static final String CFG_LOGICALID		                = "logicalid";
	public static final String CFG_ID		                        = "id";
	public static final String CFG_TYPE		                        = "type";
	public static final String CFG_REVISION		                    = "revision";
	public static final String CFG_RESERVED                         = "reserved";
	public static final String CFG_RESERVEDBY                       = "reservedby";
	public static final String CFG_ORG                 		        = "organization";
	public static final String CFG_PROJECT                          = "project";
	public static final String CFG_NAME                             = "name";
	/**
	 * These three end in a dot because they are prefixes rather than complete expressions: CFG_TO
	 * + CFG_PHYSICALID gives "to.physicalid", and used alone they leave a trailing dot.
	 */
	public static final String CFG_FROM		                        = "from.";
	public static final String CFG_TO		                        = "to.";
	public static final String CFG_TOREL		                    = "torel.";
	public static final String CFG_OWNER                            = "owner";
	/**
	 * The value is "originated", which does not match the constant name; CFG_STATUS likewise holds
	 * "current". Searches and comparisons must use these values, not the names.
	 */
	public static final String CFG_CREATED                          = "originated";
	public static final String CFG_STATUS                           = "current";
	public static final String CFG_DESCRIPTION                      = "description";	
	public static final String CFG_APPLICABILITY                    = "applicability";
	/**
	 * Attribute selects wrap the attribute name in attribute[...]; the name inside is matched as
	 * written, so a change of spacing or case gives a different select.
	 */
	public static final String CFG_MARKETING                        = "attribute[Marketing Name]";
	public static final String CFG_NODEINDEX                        = "attribute[Node Index]";
	public static final String CFG_DISCIPLINE                       = "attribute[Milestone Discipline]";
	public static final String CFG_TITLE                            = "attribute[Title]";

	
	public static final String CFG_COCOUNT                   		= "attribute[Subfeature Count]";
	public static final String CFG_CFSELTYPE                   		= "attribute[Configuration Selection Type]";
	public static final String CFG_SEQORDER                         = "attribute[Sequence Order]";
	public static final String CFG_MILDATE                          = "attribute[Milestone Date]";

	/**
	 * Holds the same text as CFG_CONF_COMPILED_FORM, so the two compare equal, but editing one
	 * does not change the other.
	 */
	public static final String CFG_FILTERBIN                   		= "attribute[Filter Compiled Form]";
	public static final String CFG_COMPOBINKEY                      = "attribute[Composition Binary Key]";
	public static final String CFG_COMPOBIN                         = "attribute[Composition Binary]";
	
	public static final String CFG_PUBSTATUS                   		= "attribute[Publication Status]";
	
	/**
	 * kindof[...] yields a boolean rather than a name, as the "==true" comparison inside
	 * CFG_ERVARTOMODEL shows.
	 */
	public static final String CFG_REFISTYPE                        = "type.kindof[PLMReference]";
	public static final String CFG_REFEXTERNALID                    = "attribute[PLMEntity.PLM_ExternalID]";
	public static final String CFG_REFNAME                          = "attribute[PLMEntity.V_Name]";
	/**
	 * Unlike CFG_REFNAME, this one has no "PLMEntity." qualifier, so the two read attributes under
	 * different names.
	 */
	public static final String CFG_REFERNAME                        = "attribute[V_Name]";
	public static final String CFG_REFKIND                          = "attribute[PLMReference.V_EffectivityKind]";
	/**
	 * Holds the attribute name of CFG_REFKIND without the attribute[...] wrapper; each CFG_SET_
	 * constant in this class pairs this way with the bracketed constant on the line just above it.
	 */
	public static final String CFG_SET_REFKIND                      = "PLMReference.V_EffectivityKind";
	public static final String CFG_REFCONTEXT                       = "attribute[PLMReference.V_hasConfigContext]";
	/**
	 * The bracket after "to" narrows the traversal to ends of type VPMCfgContext before the
	 * trailing dot takes a field name; the slashed relationship name is used whole.
	 */
	public static final String CFG_REFTOCONTEXT                     = "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].";
	public static final String CFG_REFTOFIRSTLEVEL                  = "from[VPMInstance].to.";
	/**
	 * Equals CFG_REFTOFIRSTLEVEL + CFG_PHYSICALID character for character, so either way of
	 * writing this select gives identical text.
	 */
	public static final String CFG_CHILDRENREFPID                   = "from[VPMInstance].to.physicalid";
	public static final String CFG_ERREFTOCONTEXT                   = "from[Configuration Context].to.physicalid";
	/**
	 * Without the ".to" step of CFG_ERREFTOCONTEXT, physicalid is read from the relationship
	 * itself rather than from the object at its far end; the xRevisionContext pair below follows
	 * the same pattern.
	 */
	public static final String CFG_ERREFTOCTXTREL                   = "from[Configuration Context].physicalid";
	public static final String CFG_REFHASITF                        = "interface[ConfiguredReference]";
	/**
	 * element[0] takes the first element of the named path; element[1] further down takes the
	 * second.
	 */
	public static final String CFG_REFITFPATH                       = "paths[Configuration Context].path.element[0]";
	public static final String CFG_REFITFEFFKIND                    = "attribute[ConfiguredReference.V_RefEffectivityKind]";
	public static final String CFG_SET_REFITFEFFKIND                = "ConfiguredReference.V_RefEffectivityKind";
	
	/**
	 * Read left to right: follow the CONFIGURATION STRUCTURES relationship, keeping only those
	 * whose from-end is of kind Products, go to that from-end, then follow the Products
	 * relationship and read the physicalid of its from-end. The text after the vertical bar is a
	 * filter on the relationship, not part of its name.
	 */
	public static final String CFG_ERVARTOMODEL                     = "to[CONFIGURATION STRUCTURES| from.type.kindof[Products]==true].from.to[Products].from.physicalid";
	
	public static final String CFG_UNIREFTOXREVPID                  = "from[xRevisionContext].to.physicalid"; 
	public static final String CFG_UNIREFTOXREVREL                  = "from[xRevisionContext].physicalid"; 
	public static final String CFG_ERINSTEXTERNALID                 = "attribute[PLM_ExternalID]";
	/**
	 * Qualified with "PLMInstance.", whereas CFG_ERINSTEXTERNALID just above names the attribute
	 * without a qualifier.
	 */
	public static final String CFG_INSTEXTERNALID                   = "attribute[PLMInstance.PLM_ExternalID]";
	public static final String CFG_INSTHASEFF                       = "attribute[PLMInstance.V_hasConfigEffectivity]";
	public static final String CFG_SET_INSTHASEFF                   = "PLMInstance.V_hasConfigEffectivity";

	public static final String CFG_INSTHASSTATICMAPPING             = "attribute[PLMInstance.V_hasConfigStaticMapping]";

	
	public static final String CFG_INSTCOMPILEDFORM                 = "attribute[PLMInstance.V_EffectivityCompiledForm]";	
	public static final String CFG_SET_INSTCOMPILEDFORM             = "PLMInstance.V_EffectivityCompiledForm";
	
	/**
	 * Stops at the relationship, so an appended field is read from the relationship; appending
	 * CFG_TO and then CFG_PHYSICALID yields exactly CFG_CHILDRENREFPID.
	 */
	public static final String CFG_REFTOINST                        = "from[VPMInstance].";
	public static final String CFG_INSTOTREF                        = "from[VPMReference].";
	/**
	 * The same text opens the qualified PLMInstance attribute names above.
	 */
	public static final String CFG_INSTBASETYPE                     = "PLMInstance";
	/**
	 * This and CFG_INSTSTATICMAPPING have no bracket or dot syntax, unlike the select expressions
	 * around them.
	 */
	public static final String CFG_INSTEFF                          = "effectivityPID";
	public static final String CFG_INSTSTATICMAPPING                = "staticmappingPID";

	public static final String CFG_ERINSTINT                        = "interface[Effectivity Framework]";
	
	public static final String CFG_ERINSTCOMPILEDFORM               = "attribute[Effectivity Compiled Form]";
	public static final String CFG_SET_ERINSTCOMPILEDFORM           = "Effectivity Compiled Form";
	
	public static final String CFG_ERINSTBINARYEXPR                 = "attribute[Effectivity Expression Binary]";
	public static final String CFG_SET_ERINSTBINARYEXPR             = "Effectivity Expression Binary";
	
	public static final String CFG_ERINSTORDDICCRIT                 = "attribute[Effectivity Ordered Criteria Dictionary]";
	public static final String CFG_SET_ERINSTORDDICCRIT             = "Effectivity Ordered Criteria Dictionary";
	
	public static final String CFG_ERINSTORDCRIT                    = "attribute[Effectivity Ordered Criteria]";
	public static final String CFG_SET_ERINSTORDCRIT                = "Effectivity Ordered Criteria";
	
	public static final String CFG_ERINSTORDIMPCRIT                 = "attribute[Effectivity Ordered Impacting Criteria]";
	public static final String CFG_SET_ERINSTORDIMPCRIT             = "Effectivity Ordered Impacting Criteria";
	
	public static final String CFG_UEINSTORDCRIT                    = "frommid[EffectivityExprCriteria].attribute[EffectivityExprCriteria.TargetPID]";

	public static final String CFG_UNIFIEDINT                       = "interface[UnifiedEffectivity]";
	public static final String CFG_COMPFORMUNIFIED                  = "attribute[UnifiedEffectivity.EffCompiledForm]";
	public static final String CFG_IMPACTCRITUNIFIED                = "attribute[UnifiedEffectivity.EffImpactingCriteria]";
	public static final String CFG_FAMILYIDUNIFIED                  = "attribute[UnifiedEffectivity.EffectivityFamilyID]";	
	public static final String CFG_DERIVEDFROMUNIFIED               = "attribute[UnifiedEffectivity.EffectivityDerivedFrom]";	

	/**
	 * Every select from here to CFG_EFF_REL_VAR_CRI_UNIFIED begins with the same
	 * frommid[UnifiedEffectivityInfo]. prefix; only the part after it differs.
	 */
	public static final String CFG_EFF_REL_PID_UNIFIED              = "frommid[UnifiedEffectivityInfo].physicalid";
	public static final String CFG_EFF_REL_COUPLE_UNIFIED           = "frommid[UnifiedEffectivityInfo].attribute[UnifiedEffectivityInfo.EvolutionVariantCouplePID]";

	public static final String CFG_EFF_REL_EVO_ITF_UNIFIED          = "frommid[UnifiedEffectivityInfo].interface[UnifiedEvolutionEffectivity]";
	public static final String CFG_EFF_REL_EVO_CTX_UNIFIED          = "frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]";
	public static final String CFG_EFF_REL_EVO_BIN_UNIFIED          = "frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]";
	public static final String CFG_EFF_REL_EVO_CRI_UNIFIED          = "frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]";

	/**
	 * Mirrors the evolution group above item for item (interface, context, binary expression,
	 * ordered criteria), with ModelPID in place of EvolutionContextPID.
	 */
	public static final String CFG_EFF_REL_VAR_ITF_UNIFIED          = "frommid[UnifiedEffectivityInfo].interface[UnifiedVariantEffectivity]";
	public static final String CFG_EFF_REL_VAR_CTX_UNIFIED          = "frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.ModelPID]";
	public static final String CFG_EFF_REL_VAR_BIN_UNIFIED          = "frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantExprBinary]";
	public static final String CFG_EFF_REL_VAR_CRI_UNIFIED          = "frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]";
	
	
	public static final String CFG_EFFECTIVITY                      = "VPMCfgEffectivity";
	public static final String CFG_EFFBINARYEXPR                    = "attribute[VPMCfgCoreExpression.V_Expression]";
	public static final String CFG_SET_EFFBINARYEXPR                = "VPMCfgCoreExpression.V_Expression";
	public static final String CFG_EFFSRTYPE                        = "paths[SemanticRelation].path.element[0].type";
	public static final String CFG_EFFSRPID                         = "paths[SemanticRelation].path.element[0].physicalid";
	/**
	 * The two directions over one relationship: CFG_REFTOEFF goes from[...].to. and CFG_EFFTOREF
	 * goes to[...].from., each ready for a field name.
	 */
	public static final String CFG_REFTOEFF                         = "from[VPLMrel/PLMConnection/V_Owner].to.";
	public static final String CFG_EFFTOREF                         = "to[VPLMrel/PLMConnection/V_Owner].from.";
	public static final String CFG_EFFINST                          = "pointedInstance";
	public static final String CFG_STATMAPINST                      = "staticmappingpointedInstance";
	public static final String CFG_NBOFPATHS                        = "nbOfPaths";
	public static final String CFG_SR                               = "SemanticRelation";	
	public static final String CFG_SRROLE                           = "attribute[RoleSemantics]";
	public static final String CFG_SROWNERPID                       = "owner.physicalid";
	public static final String CFG_INSTROLE                         = "CFG_FilterableObjectReference7";
	public static final String CFG_IMPACTROLE                       = "CFG_ExpressionImpactingCriteriaReference4";
	public static final String CFG_INSTSMROLE                       = "CFG_ConfiguredInstanceReference7";
	public static final String CFG_SELSMROLE                        = "CFG_SelectedConfigurationReference4";
	public static final String CFG_SRPATHS                          = "element[].physicalid";
	/**
	 * Indexes 0 and 1 pick the first and second path elements, and each index comes in physicalid,
	 * logicalid and type forms among the constants below.
	 */
	public static final String CFG_SRPATHZERO                       = "element[0].physicalid";
	public static final String CFG_PATHID                           = "paths[SemanticRelation].path.id";
	public static final String CFG_POINTEDCRITERIA                  = "pointedCriteria";
	public static final String CFG_POINTEDIMPACTINGCRITERIA         = "pointedImpactingCriteria";
	public static final String CFG_POINTEDAPPINDEX                  = "pointedAppIndex";
	public static final String CFG_POINTEDINSTINDEX                 = "pointedInstIndex";
	public static final String CFG_LIDSRPATHZERO                    = "element[0].logicalid";
	public static final String CFG_SRPATHTYPEZERO                   = "element[0].type";
	public static final String CFG_SRPATHONE                        = "element[1].physicalid";
	public static final String CFG_LIDSRPATHONE                     = "element[1].logicalid";
	public static final String CFG_SRPATHTYPEONE                    = "element[1].type";	
	public static final String CFG_MODELROLEFROMEFF                 = "CFG_CriteriaModelReference";
	public static final String CFG_MODELROLEFROMCONTEXT             = "CFG_AttachedModelReference";
	public static final String CFG_CRITERIAROLE                     = "CFG_ExpressionCriteriaReference";
	/**
	 * Same value as CFG_TYPE_CONFIGURATIONFEATURE further down; the two are separate constants.
	 */
	public static final String CFG_CONFIGURATION_FEATURE            = "Configuration Feature";
	public static final String CFG_APPINDEX_FROMSR                  = "attribute[AppIndex]";	
	
	public static final String CFG_STAR = "*";
	/**
	 * Upper-case, unlike Boolean.toString, which gives "true" and "false"; a case-sensitive equals
	 * between the two forms never matches, while equalsIgnoreCase does.
	 */
	public static final String CFG_TRUE = "TRUE";
	public static final String CFG_FALSE = "FALSE";
	public static final String CFG_TXT = "TXT";
	public static final String CFG_CSV = "CSV";
	/**
	 * A pattern in the letters of SimpleDateFormat and DateTimeFormatter: year, month, day,
	 * 24-hour hour, minute and second with no separators, giving 14 digits whose text order
	 * matches time order.
	 */
	public static final String CFG_DATEFORMAT="yyyyMMddHHmmss";
	public static final String CFG_UNDERSCORE = "_";
	public static final String CFG_DOT = ".";
	public static final String CFG_COLUMN = ":";
	public static final String CFG_SEMICOLUMN = ";";
	/**
	 * The Java literal "\\" is one backslash character, so this string has length 1.
	 */
	public static final String CFG_BACKSLASH="\\";
	public static final String CFG_MODEL = "Model";
	public static final String CFG_VPMCFGCONTEXT = "VPMCfgContext";
	public static final String CFG_POINTEDMODEL = "pointedModel";
	public static final String CFG_CHANGEACTION="Change Action";
	
	public static final String CFG_VPMCFGINSTCFG = "VPMCfgInstanceConfiguration";
	
	/**
	 * Most groups from here on pair a type name with dotted relationship prefixes; a field must be
	 * appended, so CFG_MODEL_TO_BUILD + CFG_NAME gives "from[Model Build].name".
	 */
	public static final String CFG_TYPE_BUILD = "Hardware Build";
	public static final String CFG_MODEL_TO_BUILD = "from[Model Build].";
	public static final String CFG_BUILD_TO_BUILD = "from[Parent Composition Binary].";
	
	public static final String CFG_TYPE_MANUFPLANMASTER = "Manufacturing Plan Master";
	public static final String CFG_TYPE_MANUFPLAN = "Manufacturing Plan";
	/**
	 * Uses to[...] where its neighbours use from[...], so it walks the relationship in the
	 * opposite direction.
	 */
	public static final String CFG_MODEL_TO_MFPLANMASTER = "to[Series Master].";
	public static final String CFG_MODEL_TO_FIRSTMFPLAN = "from[Managed Root].";
	public static final String CFG_MODEL_TO_MFPLAN = "from[Managed Series].";
	
	public static final String CFG_TYPE_MILESTONEHOLDER = "Milestone Holder";
	public static final String CFG_TYPE_MILESTONE = "Milestone";
	public static final String CFG_MODEL_TO_MHOLDER = "from[Configuration Criteria].";
	public static final String CFG_MODEL_TO_FIRSTMILESTONE = "from[First Configuration Item].";
	public static final String CFG_MODEL_TO_MILESTONE = "from[Configuration Item].";
	public static final String CFG_MILESTONE_TO_MILESTONE = "from[Dependency].";
	
	public static final String CFG_TYPE_MAIN_DERIVED = "Main Derived";
	public static final String CFG_TYPE_DERIVED = "Derived";
	public static final String CFG_TYPE_MODELVERSION = "Products";
	public static final String CFG_MODEL_TO_MAINPRODUCT = "from[Main Product].";
	public static final String CFG_MODEL_TO_PRODUCT = "from[Products].";
	public static final String CFG_MODELVERSION_TO_CF01 = "from[Configuration Features].";
	/**
	 * Same value as CFG_LFTOCF below, so both reach the same relationship.
	 */
	public static final String CFG_MODELVERSION_TO_CF02 = "from[Varies By].";
	public static final String CFG_MVTOMVMAINDERIVED = "from[Main Derived].";
	public static final String CFG_MVTOMVDERIVED = "from[Derived].";
	public static final String CFG_MVTOPRODUCTCONF = "from[Product Configuration].";
	public static final String CFG_MVTOPRODUCTCONF02 = "from[Feature Product Configuration].";
	public static final String CFG_MVTOMANUFPLAN = "from[Associated Manufacturing Plans].";
	public static final String CFG_MVTOMVCCB = "from[Child Composition Binary].";
	public static final String CFG_MVTOBUILD = "from[Product Build].";
	
	
	public static final String CFG_REFTOMODEL = "from[Configuration Context].";
	
	public static final String CFG_TYPE_CONFIGURATIONFEATURE = "Configuration Feature";
	public static final String CFG_CF_TO_CO = "from[Configuration Options].";
	/**
	 * Ends in physicalid directly after the relationship, so it reads the relationship's own id,
	 * not the object at its far end.
	 */
	public static final String CFG_CO_TO_RELTOCF_PID = "to[Configuration Options].physicalid";
	
	public static final String CFG_TYPE_CONFIGURATIONOPTION = "Configuration Option";
	
	public static final String CFG_TYPE_PRODUCTCONFIGURATION = "Product Configuration";
	public static final String CFG_PRODCONF_TO_SELOPTION = "from[Selected Options].";
	/**
	 * The reverse of CFG_MVTOPRODUCTCONF: same relationship, traversed with to[...] instead of
	 * from[...].
	 */
	public static final String CFG_PRODUCTCONFTOMV = "to[Product Configuration].";
	public static final String CFG_CONF_SELECTION_STATUS = "attribute[Configuration Selection Status]";
	public static final String CFG_CONF_PURPOSE = "attribute[Product Configuration Purpose]";
	public static final String CFG_CONF_COMPILED_FORM = "attribute[Filter Compiled Form]";
	public static final String CFG_MODEL_TO_MODEL = "from[Model Template].";
	
	public static final String CFG_TYPE_RVD = "RVD";
	
	public static final String CFG_MODEL_TO_RVD = "from[Refined Dictionary].";
	public static final String CFG_CONFIG_RULE = "Configuration Rule";
	public static final String CFG_MODEL_TO_CFGRULE = "from[Configuration Rules].";
	public static final String CFG_MPTOBUILD = "from[Planned Builds].";
	public static final String CFG_PCTOBUILD = "from[Product Configuration Build].";
	
	public static final String CFG_TYPE_LOGICAL_FEATURE = "Logical Feature";
	public static final String CFG_MVTOLOGICALFEATURE = "from[Logical Features].";
	public static final String CFG_LFTOCF = "from[Varies By].";
	/**
	 * Differs from CFG_LFTOCF only by the "Inactive" relationship name.
	 */
	public static final String CFG_LFTOCF_IVB = "from[Inactive Varies By].";
	
	/**
	 * Simple class names of checker tools. Passed to
	 * ConfigCheckerToolsFactory.getConfigCheckerTool, each gets the package
	 * "com.lanvebex.plm.config.checkers.tools.impl." prepended and is created through its
	 * no-argument constructor, so renaming or moving a tool class breaks the lookup only at run
	 * time, when Class.forName throws ClassNotFoundException.
	 */
	public static final String CFG_CHECKER_INSTANCES = "ConfigCheckerInstances";
	public static final String CFG_CHECKER_MODEL = "ConfigCheckerModel";
	public static final String CFG_CHECKER_EFFECTIVITY = "ConfigCheckerEffectivity";
	public static final String CFG_CHECKER_EFFECTIVITY_ANALYSIS_CHECKER = "ConfigEffectivityAnalysisChecker";
	public static final String CFG_CHECKER_CA_IMPACT = "ConfigCheckerCAImpact";
	/**
	 * The value, not the constant name, is what a lookup uses; here it is
	 * "ComputeInstancesCompiledForm", a name that differs from the constant's.
	 */
	public static final String CFG_CHECKER_INSTANCES_COMPILED_FORM = "ComputeInstancesCompiledForm";
	public static final String CFG_CHECKER_VARIANT_VALUES = "ConfigCheckerVariantValues";
	public static final String CFG_CHECKER_PRODUCT_CONFIGURATION = "ConfigCheckerProductConfiguration";
	public static final String CFG_CHECKER_CONFIGURATION_RESETTER = "ConfigurationResetter";
	public static final String CFG_CHECKER_CONFIGURATION_REVISION = "ConfigCheckerConfigurationRevision";
	public static final String CFG_CHECKER_RESERVED_STATUS = "ConfigCheckerReservedStatus";
		
}
