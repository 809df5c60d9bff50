/*
 * Holds the type, relationship and attribute names that other code uses, as public static strings.
 * Most attributes come as a pair: the Write string is the bare attribute name, and the Read string
 * wraps it as attribute[...]. Some Read strings are built from their Write field, and the others
 * repeat the name literally.
 */
package com.lanvebex.plm.xrevisionadmin.itf;

/*
* Type, relationship and attribute names used by xRevision.
*/
public class xRevisionStrings {
    static public String masterType         = "GenericPLMItem";
    static public String revisionType       = "xRevisionElement";
    static public String relRevToMaster     = "isVersionOf";

    //Admin
    static public String TitleAttrWrite         = "Title";
    /**
     * In these pairs the name is typed twice, so renaming an attribute means editing both strings
     * of its pair.
     */
    static public String TitleAttrRead          = "attribute[Title]";
    static public String NodeIndexAttrWrite     = "Node Index";
    static public String NodeIndexAttrRead      = "attribute[Node Index]";
    static public String DerivationLevelAttrWrite     = "Derivation Level";
    static public String DerivationLevelAttrRead      = "attribute[Derivation Level]";
    static public String ChildNodeIndexAttrWrite     = "Child Node Available Index";
    static public String ChildNodeIndexAttrRead      = "attribute[Child Node Available Index]";
    /**
     * Name and revision are read bare, without the attribute[...] wrapper, and have no Write
     * counterpart.
     */
    static public String NameAttrRead           = "name";
    static public String RevisionAttrRead       = "revision";

    static public String itfMasterGraph           = "xRevisionGraph";
    static public String NodeIndexPolicyWrite     = "xRevisionGraph.Node Index Computation Policy";
    /**
     * This Read string repeats the dotted name from the Write field as a literal, so the two must
     * be edited together.
     */
    static public String NodeIndexPolicyRead      = "attribute[xRevisionGraph.Node Index Computation Policy]";
    static public String FrozenxRevisionFCBWrite  = "xRevisionGraph.Frozen xRevision FCB";
    static public String FrozenxRevisionFCBRead   = "attribute[xRevisionGraph.Frozen xRevision FCB]";
    static public String relGraphScope = "xRevisionScope";
    static public String relxRevisionAllocation = "xRevisionAllocation";
    static public String targetPIDAttrWrite   = "xRevisionRelBase.targetPID";

    /**
     * Built from targetPIDAttrWrite, so it yields attribute[xRevisionRelBase.targetPID] and
     * follows any rename. It must stay below that field, since Java rejects a forward reference to
     * it in this initializer.
     */
    static public String targetPIDAttrRead      = "attribute[" + targetPIDAttrWrite + "]";

    static public String targetTypeAttrWrite   = "xRevisionRelBase.targetType";
    static public String targetTypeAttrRead      = "attribute[" + targetTypeAttrWrite + "]";

    static public String allocationStatusAttrWrite   = "xRevisionScope.allocationStatus";
    static public String allocationStatusAttrRead      = "attribute["+allocationStatusAttrWrite+"]";


    /**
     * The three values of the allocationStatus attribute.
     */
    static public String allocationStatusNone      = "none";
    static public String allocationStatusPartial   = "partial";
    static public String allocationStatusAll       = "all";

    static public String relComputedAllocation  = "ComputedAllocation";
    static public String relxRevisionContext  = "xRevisionContext";
    static public String relxRevisionPrimary  = "xRevisionPrimaryContext";
    
    //Configuration
    static public final String FROM_xRevisionContext_PID = "from[xRevisionContext].physicalid";
    static public final String FROM_xRevisionContext_TO_PID = "from[xRevisionContext].to.physicalid";
    static public final String TO_relxRevisionPrimary_PID = "to[xRevisionPrimaryContext].physicalid";

    //Config filter
    static public String itfPrecomputedFilter  = "PrecomputedCfgFilter";
    static public String FilterCompiledFormWrite  = "Filter Compiled Form";
    /**
     * Built from the Write field in the same way, giving attribute[Filter Compiled Form].
     */
    static public String FilterCompiledFormRead   = "attribute[" + FilterCompiledFormWrite + "]";

    static public String relEffectivityExprCriteria  = "EffectivityExprCriteria";     
    static public String attrEffExprCriteriaTargetPID     = "EffectivityExprCriteria.TargetPID";
    static public String attrEffExprCriteriaTargetType     = "EffectivityExprCriteria.TargetType";  
    static public String relEffectivityImpCriteria  = "EffectivityImpactingCriteria";     
    static public String attrEffImpCriteriaTargetPID     = "EffectivityImpactingCriteria.TargetPID";
    static public String attrEffImpCriteriaTargetType     = "EffectivityImpactingCriteria.TargetType"; 
}
