/*
 * Gathers type, relationship, attribute and status names as static final strings for MQL commands
 * and selects; ConfigurationRevisionNextGenFilter uses relCfgRevToNextGenType when it connects,
 * reads and deletes the filter connection.
 */
package com.lanvebex.plm.configrevision.impl;

/**********************************************************************************************************************
 *
 * Class gathering the MQL names and statuses used for ConfigurationRevision
 *
 */
public class ConfigurationRevisionStrings
{
    public  final static String ChangeActionType         = "Change Action";
    public  final static String ConfigurationRevisionType      = "ConfiguredBaseline";
    public  final static String implicitNewStatus       = "New";
    public  final static String implicitInheritedStatus = "Inherited";

    /*
     * MQL strings
     */
    public  final static   String    GenericPLMItemType         = "GenericPLMItem";
    public  final static   String    itfCfgRevByChange          = "ConfigurationBaselineByChange";
    /**
     * Attribute names are qualified by the interface name and a dot, so
     * attrFullChangeSpecification resolves to
     * ConfigurationBaselineByChange.FullChangeSpecification.
     */
    public  final static   String    attrFullChangeSpecification = ConfigurationRevisionStrings.itfCfgRevByChange+".FullChangeSpecification";
    public  final static   String    attrLocalChanges            = ConfigurationRevisionStrings.itfCfgRevByChange+".LocalChangeSpecification";
    
    public  final static   String    relCfgRevEffectivityType   = "ConfigurationBaselineEffectivity";
    /**
     * These seven attributes are qualified by the effectivity relationship name instead, for
     * example ConfigurationBaselineEffectivity.EffectivityCompiledForm, so changing
     * relCfgRevEffectivityType changes all of them together.
     */
    public  final static   String    attrCompiledForm            = ConfigurationRevisionStrings.relCfgRevEffectivityType+".EffectivityCompiledForm";
    public  final static   String    attrEvolutionExpression     = ConfigurationRevisionStrings.relCfgRevEffectivityType+".EvolutionExprAttr";
    public  final static   String    attrVariantExpression       = ConfigurationRevisionStrings.relCfgRevEffectivityType+".VariantExpression";
    public  final static   String    attrUserSelection          = ConfigurationRevisionStrings.relCfgRevEffectivityType+".UserSelection";
    public  final static   String    attrLocalChange            = ConfigurationRevisionStrings.relCfgRevEffectivityType+".LocalModification";
    public  final static   String    attrSelectedFromChanges    = ConfigurationRevisionStrings.relCfgRevEffectivityType+".SelectedFromChanges";
    public  final static   String    attrCfgRevCompositionBinary = ConfigurationRevisionStrings.relCfgRevEffectivityType+".ConfigurationRevCompositionBinary";

    /**
     * The filter code selects from[...] of this relationship name on a configuration revision,
     * adding .physicalid to find the connection and .to.physicalid to find the filter it points
     * to.
     */
    public  final static   String    relCfgRevToNextGenType     = "ConfigurationBaselineToNextGen";

}
