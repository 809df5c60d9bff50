/*
 * Reads configuration data around PLM objects through database selects and MQL temp queries. It
 * finds the Models attached to a reference and the physical ID of its xRevision graph, and the
 * model versions of an object whose current state is in an allowed list, along with their filter
 * compiled forms. It also tests whether an object is a kind of Model and collects the allocations
 * of an xRevision graph revision. The class keeps no instance state: results are returned or added
 * to collections passed in by the caller. Only getAttachedObjects calls another method of this
 * class, delegating to retrieveModelsFromReference. Every method opens with a TraceIn under one
 * static trace key and calls TraceOut before it returns normally.
 */
package com.lanvebex.plm.config.filterable.variant;

import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigNavVariantServices {

    /**
     * Shared by every trace call in the class, so all entry, exit and detail lines are grouped
     * under the same key; it is static and not final.
     */
    private static String       traceKey = "ConfigExpressionModeler";


    /**
     * Default constructor.
     */
    public ConfigNavVariantServices () {
        // The constructor only writes an entry and an exit trace; there is nothing to initialise.
        ConfigTrace.TraceIn(traceKey, "ConfigNavVariantServices");
        ConfigTrace.TraceOut(traceKey);
    }


    /**
     * Provide the list of models attached to this complex variant
     *
     * @param context : 3DPassport Context.
     * @param pid : Physical ID of the complex variant
     * @param al : Outgoing set of Models' physical IDs.
     *
     * @return PID of the graph if any
     *
     * @exception : Exception
     */
    public String getAttachedObjects (Context context, String pid, Set<String> al) throws Exception {

        // Reads one object and finds its Models from the first of three sources that has any,
        // adding their physical IDs to the caller's set; the returned value is the physical ID
        // reached through the xRevision context relationship.
        ConfigTrace.TraceIn(traceKey, "getAttachedObjects");

        String pidGraph = null;

        // The single pid is wrapped in a one-element list because getSelectBusinessObjectData
        // works on lists of object IDs.
        StringList emxMasterObjectList = new StringList();
        emxMasterObjectList.add(pid);

        StringList selectMasterObjectList = new StringList();
        selectMasterObjectList.add("physicalid");
        selectMasterObjectList.add("type");
        // The relationship name comes from xRevisionStrings, so the key built here must match the
        // key built in the read below character for character, or getSelectData finds nothing.
        selectMasterObjectList.add("from["+xRevisionStrings.relxRevisionContext+"]");
        selectMasterObjectList.add("from["+xRevisionStrings.relxRevisionContext+"].to.physicalid");

        selectMasterObjectList.add("attribute[PLMReference.V_hasConfigContext]") ;
        selectMasterObjectList.add("from[Configuration Context]") ;
        selectMasterObjectList.add("from[Configuration Context].to.physicalid");
        selectMasterObjectList.add("from.paths[Configuration Context].path.element[0]");

        BusinessObjectWithSelectList masterObjectList = BusinessObject.getSelectBusinessObjectData(context, emxMasterObjectList, selectMasterObjectList, false);

        BusinessObjectWithSelect mvBws;
        String mvPID;
        String mvType;
        String mvHasxRevisionGraph;
        String mvhasConfigContexts;
        String mvhasConfigContext;
        StringList  mvConfigContxts;
        StringList  mvPaths;
        // pidGraph is reassigned for each returned item, so the value returned is the one read
        // from the last item.
        int numItems = masterObjectList.size();
        for (int i = 0; i < numItems; i++) {
            mvBws = (BusinessObjectWithSelect) masterObjectList.getElement(i);
            mvPID                   = mvBws.getSelectData("physicalid");
            mvType                  = mvBws.getSelectData("type");
            mvHasxRevisionGraph     = mvBws.getSelectData("from["+xRevisionStrings.relxRevisionContext+"]");
            pidGraph                = mvBws.getSelectData("from["+xRevisionStrings.relxRevisionContext+"].to.physicalid");
            mvhasConfigContexts     = mvBws.getSelectData("attribute[PLMReference.V_hasConfigContext]") ;
            mvhasConfigContext      = mvBws.getSelectData("from[Configuration Context]") ;
            mvConfigContxts         = mvBws.getSelectDataList("from[Configuration Context].to.physicalid");
            mvPaths                 = mvBws.getSelectDataList("from.paths[Configuration Context].path.element[0]");

            // An empty select value means no xRevision context relationship was found; it is
            // turned into null so a caller only has to test for null.
            if (pidGraph != null && pidGraph.isEmpty()) pidGraph = null;

            ConfigTrace.Trace(traceKey,"Reference "+mvPID+" ("+mvType+") has xRevision graph : "+mvHasxRevisionGraph+" xRevision graph PID : "+pidGraph);
            ConfigTrace.Trace(traceKey,"                                           has IRPC Models : "+mvhasConfigContexts+"   has ER Models : "+mvhasConfigContext);
            ConfigTrace.Trace(traceKey,"                                           has path Models : "+mvPaths);

            // The three sources are tried in priority order and only the first that applies is
            // used. First, when the attribute reads TRUE in any letter case, the two MQL queries
            // are run. Otherwise the Configuration Context targets are added directly. Otherwise
            // the Models are taken from the path elements.
            if (mvhasConfigContexts!=null && mvhasConfigContexts.equalsIgnoreCase("TRUE")) {
                ConfigTrace.Trace(traceKey,"The reference has at least one Model attached with VPMCfgContext");
                retrieveModelsFromReference(context, mvPID, al);
            } else if (mvConfigContxts!=null && mvConfigContxts.size()>0) {
                ConfigTrace.Trace(traceKey,"The reference has at least one Model attached with Configuration Context");
                al.addAll(mvConfigContxts);
            } else if ((null != mvPaths) && (mvPaths.size() > 0)) {
                ConfigTrace.Trace(traceKey,"The reference has at least one Model attached with path");
                for (int idx=0; idx < mvPaths.size(); idx++) {
                    // Each path entry is a comma-separated string, and only its third field is
                    // kept; for example "a,b,c" adds "c", while an entry with fewer than three
                    // fields adds nothing.
                    String[] pthElms = mvPaths.get(idx).split(",");
                    if (pthElms != null && pthElms.length>2) {
                        al.add(pthElms[2]);
                    }
                }
            }
        }

        ConfigTrace.TraceOut(traceKey);
        return pidGraph;
    }


    private void retrieveModelsFromReference(Context context, String pid, Set<String> al ) throws Exception {
        // Runs two MQL queries in sequence. The first maps each VPMCfgContext owned by the
        // reference to the reference's physical ID. The second reads the SemanticRelation path
        // elements of those contexts and adds their physical IDs to al.
        ConfigTrace.TraceIn(traceKey,"retrieveModelsFromReference");

        // buildWhereClauseForQueryWithMatchlist takes an array, so the single pid is put in a
        // one-element array to build the physicalid match clause.
        String tmpArr[] = new String [1];
        tmpArr[0] = pid;

        ConfigConfigurationsServices oSvc = new ConfigConfigurationsServices ();
        StringBuffer sbBaseChildrenARpid = oSvc.buildWhereClauseForQueryWithMatchlist("physicalid", tmpArr);

        String queryTmpObjSelectable    = new String ("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
        String queryTmpatSelectable     = new String ("physicalid");
        String query_B                  = new String ("PLMReference");
        String query_I                  = new String ("*");
        String query_R                  = new String ("*");

        // query bus with object selectable and attribute selectable
        String tempQuery = "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7";
        ConfigTrace.Trace(traceKey,tempQuery+" #"+query_B+"#"+query_I+"#"+query_R+"#"+sbBaseChildrenARpid.toString()+"#"+queryTmpObjSelectable+"#"+queryTmpatSelectable+"#"+"%");
        // The parameters replace $1 to $7 in order, and "dump %" makes each result object one line
        // with its fields separated by "%". That is why the lines are split on newlines and on "%"
        // below.
        String refQueryFull = MqlUtil.mqlCommand(context, tempQuery, true, query_B, query_I, query_R, sbBaseChildrenARpid.toString(), queryTmpObjSelectable, queryTmpatSelectable, "%");
        ConfigTrace.Trace(traceKey,"refQueryFull : "+refQueryFull);

        // An empty result means the where clause matched no PLMReference. TraceOut is called
        // before throwing so the trace stays balanced; the exception aborts getAttachedObjects as
        // well.
        if (refQueryFull.isEmpty()) {
            ConfigTrace.TraceOut(traceKey);
            throw new Exception ("ERROR: Unable to find contexts attached to the references");
        }

        String tokens[] = (String [])null;
        List<String> mdlCtxtPIDs = new ArrayList<String>();
        Map<String, String> mrf2Contx = new HashMap<String, String> ();
        String refPID;
        String contextPID;

        // Example: the line "PLMReference%n%r%ctxA%ctxB%refPid" gives six tokens, and the loop
        // maps ctxA and ctxB to refPid. A line with only four tokens owns no context and adds
        // nothing.
        for (String retLine : refQueryFull.split("\n")) {
            if (retLine != null && !retLine.isEmpty()) {
                tokens = retLine.split("%");
                int tokensLen = tokens.length;

                // The line is read from the end because the selected values come last. The
                // final token is the reference physicalid and the tokens between the revision
                // column and it are the owned VPMCfgContext PIDs.
                String theJustRetrievexEngPIDAttr = tokens[tokensLen-1];
                for (int c = 3; c < tokensLen-1; c++) {
                    String vpmctx = tokens[c];

                    mdlCtxtPIDs.add(vpmctx);
                    // The map is keyed by context physical ID; if the same context appeared on two
                    // lines, the reference read last would win. It is only read back for tracing
                    // in the second loop.
                    mrf2Contx.put(vpmctx, theJustRetrievexEngPIDAttr);

                    ConfigTrace.Trace(traceKey, "");
                    ConfigTrace.Trace(traceKey, "Reference physical id     : "+theJustRetrievexEngPIDAttr);
                    ConfigTrace.Trace(traceKey, "VPMCfgContext physical id : "+vpmctx);
                }
            }
        }

        // The second where clause matches every context collected above, so a single query fetches
        // all of their paths at once.
        StringBuffer  sbchildrenARpid = oSvc.buildWhereClauseForQueryWithMatchlist("physicalid", mdlCtxtPIDs.toArray(new String [mdlCtxtPIDs.size()]));
        String rPlugSelectables = new String ("paths[SemanticRelation].path.element[0].physicalid");
        String rPlugSelectablesType = new String ("paths[SemanticRelation].path.element[0].type");
        String attributesToBeReturned = new String ("physicalid");
        String typePattern = new String ("VPMCfgContext");
        // One more placeholder than the first query, because three selectables are returned here
        // instead of two.
        tempQuery = "temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8";
        ConfigTrace.Trace(traceKey,tempQuery+" #"+typePattern+"#"+query_I+"#"+query_R+"#"+sbchildrenARpid.toString()+"#"+rPlugSelectables+"#"+rPlugSelectablesType+"#"+attributesToBeReturned+"#"+"%");
        String queryContextsResult = MqlUtil.mqlCommand(context,
                                                tempQuery,
                                                typePattern, // param type pattern
                                                query_I,     // param name pattern
                                                query_R,     // param user revsion pattern
                                                sbchildrenARpid.toString(), // param expressionBusWhere
                                                rPlugSelectables,
                                                rPlugSelectablesType,
                                                attributesToBeReturned,
                                                "%"
                                                );

        ConfigTrace.Trace(traceKey, "queryContextsResult : "+queryContextsResult);

        // As in the first query, the last token of each line is the context's physical ID, and
        // index 3 is the first selected value after type, name and revision.
        for (String retLine : queryContextsResult.split("\n")) {
            if (retLine != null && !retLine.isEmpty()) {
                tokens = retLine.split("%");
                int tokensLen = tokens.length;

                String theJustRetrievexEngPIDAttr = tokens[tokensLen-1];
                // refPID is only used in the trace lines below.
                refPID = mrf2Contx.get(theJustRetrievexEngPIDAttr);

                ConfigTrace.Trace(traceKey, "");
                ConfigTrace.Trace(traceKey, "Reference physical id     : "+refPID);
                ConfigTrace.Trace(traceKey, "VPMCfgContext physical id : "+theJustRetrievexEngPIDAttr);

                boolean hasType = false;

                // Tokens from index 3 onward are added to al one by one until
                // ConfigInfraDicoAccess.isKindOfType reports one as a kind of Model. The loop
                // condition then stops the scan, so that token and everything after it are not
                // added; the trace message treats that token as the start of the type values.
                for (int idx = 3; idx < tokensLen && !hasType; idx++) {
                    contextPID = tokens[idx];

                    if (ConfigInfraDicoAccess.isKindOfType(context, contextPID, "Model")) {
                        ConfigTrace.Trace(traceKey, "we need to stop adding model pids because we found a type");
                        hasType = true;
                    }

                    if (!hasType) {
                        al.add(contextPID);
                        ConfigTrace.Trace(traceKey, "  attached Model physical id : "+contextPID);
                    } else {
                        hasType = true;
                    }
                }
            }

        }

        ConfigTrace.TraceOut(traceKey);
    }


    /**
     * Return the graph master attached to a model.
     *
     * @param context : 3DPassport Context.
     * @param pidPPR : input PID of target
     *
     * @return IxRevisionGraphMaster : the graph master
     * @exception : Exception
     */
    public IxRevisionGraphMaster getGraphMaster (Context context, String pidPPR) throws Exception {

        // Wraps the single PID in a set because retrieveGraphMasters works on a set of targets,
        // then takes the entry for pidPPR from the returned map; Map.get gives null when the map
        // holds no entry for that PID.
        ConfigTrace.TraceIn(traceKey, "getGraphMaster");

        Set<String> targets = new HashSet<String>();
        targets.add(pidPPR);

        IxRevisionGraphMaster ret = xRevisionGraphFactory.getIxRevisionGraphFactory(context).retrieveGraphMasters(context, targets).get(pidPPR);

        ConfigTrace.TraceOut(traceKey);
        return ret;
    }

    /**
     * Provide the list of model versions attached to this complex variant
     *
     * @param context : 3DPassport Context.
     * @param pid : Physical ID of the complex variant
     * @param mvFCF : Compiled Filter Forms of the returned modelVersion.
     *
     * @return Set<String> : Set of Model Version physical IDs
     *
     * @exception : Exception
     */
    public Set<String> getModelVersions (Context context, String pid, Map<String, String> mvFCF) throws Exception {

        // The states allowed for model versions come from BrowseServiceCommon.getPolicyStates,
        // called by reflection with fixed policy and state keys. If that class or method is
        // missing at run time, the reflection exception propagates from this method.
        ConfigTrace.TraceIn(traceKey,"getModelVersions");
        // filter out frozen elements: only the states returned here are kept
        StringList allowedStates = (StringList)Class.forName("com.lanvebex.enovia.cfggovbrowseservice.BrowseServiceCommon").getMethod("getPolicyStates",
                                                                                                                                                                        new Class[] {Context.class, String.class, String.class, boolean.class}).invoke(null,
                                                                                                                                                                        new Object[] {context, "policy_Product", "state_Review", Boolean.TRUE});
        Set<String> al = new HashSet<String>();

        StringList refObject = new StringList();  // Unique ID for objects in the database.
        refObject.add(pid);

        // Physical ID, current state and Filter Compiled Form are selected for both the Main
        // Product and Products relationships. Each pair of loops below reads these lists by a
        // shared index j, so entry j of each list is taken to describe the same model version.
        StringList selectable = new StringList();
        selectable.add("from[Main Product].to.physicalid");
        selectable.add("from[Main Product].to.current");
        selectable.add("from[Main Product].to.attribute[Filter Compiled Form]");
        selectable.add("from[Products].to.physicalid");
        selectable.add("from[Products].to.current");
        selectable.add("from[Products].to.attribute[Filter Compiled Form]");

        BusinessObjectWithSelectList masterObjectList = BusinessObject.getSelectBusinessObjectData(context, refObject, selectable);

        int numItems = masterObjectList.size();
        StringList mainpidList;
        StringList prodpidList;
        StringList curStates;
        StringList fcfs;
        BusinessObjectWithSelect modelInfo;
        String modelVpid;
        String modelVStat;
        String modelVFCF;

        for (int i = 0; i < numItems; i++) {
            modelInfo = (BusinessObjectWithSelect) masterObjectList.getElement(i);
            mainpidList    = modelInfo.getSelectDataList("from[Main Product].to.physicalid") ;
            prodpidList    = modelInfo.getSelectDataList("from[Products].to.physicalid") ;
            ConfigTrace.Trace(traceKey,"mainMVPID   : "+mainpidList);
            ConfigTrace.Trace(traceKey,"otherMVPIDs : "+prodpidList);

            // Main Product targets are handled first, then Products targets, and both go into the
            // same set. A version reached through both relationships appears once in the result,
            // and its second put into mvFCF replaces the first.
            if (mainpidList!=null && mainpidList.size()>0) {
                curStates = modelInfo.getSelectDataList("from[Main Product].to.current");
                fcfs = modelInfo.getSelectDataList("from[Main Product].to.attribute[Filter Compiled Form]");

                for (int j=0;j<mainpidList.size(); j++) {
                    modelVpid = mainpidList.get(j);
                    modelVStat = curStates.get(j);

                    // Example: if allowedStates held only "Preliminary", a version whose current
                    // state is "Release" would only be traced and skipped, getting neither a set
                    // entry nor an mvFCF entry.
                    if (allowedStates.contains(modelVStat)) {
                        modelVFCF = fcfs.get(j);
                        al.add(modelVpid);

                        ConfigTrace.Trace(traceKey,"Model Version PID : "+modelVpid+"  Filter Compiled Form : "+modelVFCF);
                        mvFCF.put(modelVpid, modelVFCF);
                    } else
                        ConfigTrace.Trace(traceKey,"ignoring Model Version "+modelVpid+" as it is frozen");
                }
            }

            if (prodpidList!=null && prodpidList.size()>0) {
                curStates = modelInfo.getSelectDataList("from[Products].to.current");
                fcfs = modelInfo.getSelectDataList("from[Products].to.attribute[Filter Compiled Form]");
                for (int j=0;j<prodpidList.size(); j++) {
                    modelVpid = prodpidList.get(j);
                    modelVStat = curStates.get(j);
                    if (allowedStates.contains(modelVStat)) {
                        modelVFCF = fcfs.get(j);
                        al.add(modelVpid);

                        ConfigTrace.Trace(traceKey,"Model Version PID : "+modelVpid+"  Filter Compiled Form : "+modelVFCF);
                        mvFCF.put(modelVpid, modelVFCF);
                    } else
                        ConfigTrace.Trace(traceKey,"ignoring Model Version "+modelVpid+" as it is frozen");
                }
            }
        }

        ConfigTrace.TraceOut(traceKey);
        return al;
    }


    /**
     * Filter the given model versions, keeping the ones that are not frozen
     *
     * @param context : 3DPassport Context.
     * @param mvPIDs : Physical IDs of the model versions
     * @param mvFCF : Compiled Filter Forms of the returned modelVersion.
     *
     * @return Set<String> : Set of Model Version physical IDs
     *
     * @exception : Exception
     */
    public Set<String> filterModelVersions (Context context, Set<String> mvPIDs, Map<String, String> mvFCF) throws Exception {

        // Applies the same state filter as getModelVersions, but reads the given model versions
        // themselves instead of following relationships from a parent object.
        ConfigTrace.TraceIn(traceKey,"filterModelVersions");
        // filter out frozen elements: only the states returned here are kept
        StringList allowedStates = (StringList)Class.forName("com.lanvebex.enovia.cfggovbrowseservice.BrowseServiceCommon").getMethod("getPolicyStates",
                                                                                                                                                                        new Class[] {Context.class, String.class, String.class, boolean.class}).invoke(null,
                                                                                                                                                                        new Object[] {context, "policy_Product", "state_Review", Boolean.TRUE});
        Set<String> al = new HashSet<String>();

        StringList refObject = new StringList();  // Unique ID for objects in the database.
        // All the PIDs are fetched in a single getSelectBusinessObjectData call; each returned
        // item describes one of them.
        refObject.addAll(mvPIDs);

        StringList selectable = new StringList();
        selectable.add("physicalid");
        selectable.add("current");
        selectable.add("attribute[Filter Compiled Form]");

        BusinessObjectWithSelectList masterObjectList = BusinessObject.getSelectBusinessObjectData(context, refObject, selectable);

        int numItems = masterObjectList.size();
        StringList mainpidList;
        StringList curStates;
        StringList fcfs;
        BusinessObjectWithSelect modelInfo;
        String modelVpid;
        String modelVStat;
        String modelVFCF;

        for (int i = 0; i < numItems; i++) {
            modelInfo = (BusinessObjectWithSelect) masterObjectList.getElement(i);
            // physicalid, current and the compiled form are read as lists and matched by index, so
            // entry j of the state and compiled-form lists belongs to entry j of the physicalid
            // list.
            mainpidList    = modelInfo.getSelectDataList("physicalid") ;
            ConfigTrace.Trace(traceKey,"outMVPIDs   : "+mainpidList);

            if (mainpidList!=null && mainpidList.size()>0) {
                curStates = modelInfo.getSelectDataList("current");
                fcfs = modelInfo.getSelectDataList("attribute[Filter Compiled Form]");
                for (int j=0;j<mainpidList.size(); j++) {
                    modelVpid = mainpidList.get(j);
                    modelVStat = curStates.get(j);

                    // Example: for input {A, B} where only A's state is allowed, the method
                    // returns {A} and adds A's compiled form to mvFCF; B is only traced.
                    if (allowedStates.contains(modelVStat)) {
                        modelVFCF = fcfs.get(j);
                        al.add(modelVpid);

                        ConfigTrace.Trace(traceKey,"Model Version PID : "+modelVpid+"  Filter Compiled Form : "+modelVFCF);
                        mvFCF.put(modelVpid, modelVFCF);
                    } else
                        ConfigTrace.Trace(traceKey,"ignoring Model Version "+modelVpid+" as it is frozen");
                }
            }
        }

        ConfigTrace.TraceOut(traceKey);
        return al;
    }


    /**
     * Check if the given object's type is Model or a type derived by Model
     *
     * @param context : 3DPassport Context.
     * @param pid : Physical ID of the object
     *
     * @return boolean : true if the object is a Model
     *
     * @exception : Exception
     */
    public boolean isModel (Context context, String pid) throws Exception {
        // The type.kindof[Model] select is read as the string TRUE or not, ignoring letter case.
        // The result is true if any returned item reads TRUE, and it stays false when nothing is
        // returned.
        ConfigTrace.TraceIn(traceKey, "isModel");
        boolean ret = false;

        StringList emxMasterObjectList = new StringList();
        emxMasterObjectList.add(pid);

        StringList selectMasterObjectList = new StringList();
        selectMasterObjectList.add("type.kindof[Model]") ;

        BusinessObjectWithSelectList masterObjectList = BusinessObject.getSelectBusinessObjectData(context, emxMasterObjectList, selectMasterObjectList, false);

        String  mvIsModel;
        int numItems = masterObjectList.size();
        for (int i = 0; i < numItems; i++) {
            mvIsModel     = ((BusinessObjectWithSelect) masterObjectList.getElement(i)).getSelectData("type.kindof[Model]");

            if ( mvIsModel != null && !mvIsModel.isEmpty() && mvIsModel.equalsIgnoreCase("TRUE")) {
                ConfigTrace.Trace(traceKey, "the object "+pid+" is a Model");
                ret = true;
            }
        }

        ConfigTrace.TraceOut(traceKey);
        return ret;
    }


    /**
     * Retrieve the allocations of an xRevision graph revision
     *
     * @param context : 3DPassport Context.
     * @param pid : Physical ID of the object
     * @param modelVAllocations : Outgoing allocation effectivities by target Model Version PID
     * @param selectedMandatoryPIDs : Outgoing compiled forms of the non allocated xRevision elements
     *
     * @exception : Exception
     */
    public void retrieveAllocations (Context context, String pid, Map<String, String> modelVAllocations, List<String> selectedMandatoryPIDs) throws Exception {
        // Reads, from one revision, the objects linked to it through the RevToMaster relationship
        // and its own computed allocations. It fills the two caller-supplied collections and
        // returns nothing.
        ConfigTrace.TraceIn(traceKey,"retrieveAllocations");

        StringList refObject = new StringList();  // Unique ID for objects in the database.
        refObject.add(pid);

        StringList selectable = new StringList();
        // The three RevToMaster selectables describe the objects at the from end of those
        // relationships: physical ID, compiled form, and whether each one has an outgoing
        // xRevision allocation relationship.
        selectable.add("to["+xRevisionStrings.relRevToMaster+"].from.physicalid");
        selectable.add("to["+xRevisionStrings.relRevToMaster+"].from."+xRevisionStrings.FilterCompiledFormRead);
        selectable.add("to["+xRevisionStrings.relRevToMaster+"].from.from["+xRevisionStrings.relxRevisionAllocation+"]");

        // Each computed allocation relationship carries the target Model Version PID and an
        // effectivity compiled form as attributes.
        selectable.add("from["+xRevisionStrings.relComputedAllocation+"]."+xRevisionStrings.targetPIDAttrRead);
        selectable.add("from["+xRevisionStrings.relComputedAllocation+"].attribute[UnifiedEffectivity.EffCompiledForm]");

        BusinessObjectWithSelectList masterObjectList = BusinessObject.getSelectBusinessObjectData(context, refObject, selectable, false);

        StringList listOfxRevPIDs;
        StringList listOfxRevCFs;
        StringList listOfxRevAllocs;

        StringList listOfCompAllocTargets;
        StringList listOfCompAllocCFs;

        String mvMandPID;
        String mvMandCF;
        String mvMandAlloc;
        String targetMVpid;
        String targetMVCF;

        BusinessObjectWithSelect mvBws;
        int numItems = masterObjectList.size();
        for (int i = 0; i < numItems; i++) {
            mvBws = (BusinessObjectWithSelect) masterObjectList.getElement(i);
            listOfxRevPIDs  = mvBws.getSelectDataList("to["+xRevisionStrings.relRevToMaster+"].from.physicalid") ;
            listOfxRevCFs   = mvBws.getSelectDataList("to["+xRevisionStrings.relRevToMaster+"].from."+xRevisionStrings.FilterCompiledFormRead) ;
            listOfxRevAllocs= mvBws.getSelectDataList("to["+xRevisionStrings.relRevToMaster+"].from.from["+xRevisionStrings.relxRevisionAllocation+"]");
            listOfCompAllocTargets  = mvBws.getSelectDataList("from["+xRevisionStrings.relComputedAllocation+"]."+xRevisionStrings.targetPIDAttrRead) ;
            listOfCompAllocCFs      = mvBws.getSelectDataList("from["+xRevisionStrings.relComputedAllocation+"].attribute[UnifiedEffectivity.EffCompiledForm]") ;

            ConfigTrace.Trace(traceKey, "listOfxRevPIDs         : "+listOfxRevPIDs);
            ConfigTrace.Trace(traceKey, "listOfxRevCFs          : "+listOfxRevCFs);
            ConfigTrace.Trace(traceKey, "listOfxRevAllocs       : "+listOfxRevAllocs);
            ConfigTrace.Trace(traceKey, "listOfCompAllocTargets : "+listOfCompAllocTargets);
            ConfigTrace.Trace(traceKey, "listOfCompAllocCFs     : "+listOfCompAllocCFs);

            // The three lists are read by a shared index, so entry j of each list describes the
            // same xRevision element.
            for (int j=0;listOfxRevPIDs!=null && j<listOfxRevPIDs.size(); j++) {
                mvMandPID = listOfxRevPIDs.get(j);
                mvMandCF =  listOfxRevCFs.get(j);
                mvMandAlloc = listOfxRevAllocs.get(j);

                // An element whose allocation flag is present and not TRUE counts as not
                // allocated. Its compiled form, not its PID, is added to the list, and a null flag
                // adds nothing. Because the target is a list, duplicate forms are kept.
                if (mvMandAlloc!=null && !mvMandAlloc.equalsIgnoreCase("TRUE")) {
                    ConfigTrace.Trace(traceKey, "xRevision element "+mvMandPID+" is not allocated");
                    selectedMandatoryPIDs.add(mvMandCF);
                }
            }

            // Each target PID is mapped to its effectivity compiled form; when the same target
            // appears twice, the entry read last replaces the earlier one.
            for (int j=0;listOfCompAllocTargets!=null && j<listOfCompAllocTargets.size(); j++) {
                targetMVpid = listOfCompAllocTargets.get(j);
                targetMVCF = listOfCompAllocCFs.get(j);

                ConfigTrace.Trace(traceKey, "Target Model Version PID "+targetMVpid+" with allocation effectivity "+targetMVCF);
                modelVAllocations.put(targetMVpid, targetMVCF);
            }
        }

        ConfigTrace.TraceOut(traceKey);
        return;
    }

}
