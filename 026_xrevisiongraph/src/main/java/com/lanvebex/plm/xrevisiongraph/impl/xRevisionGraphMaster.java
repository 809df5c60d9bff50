package com.lanvebex.plm.xrevisiongraph.impl;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.enovia.versioning.util.GraphSubsetMode;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphElement;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewVariantValuesFinder;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.MqlUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Implementation of {@link IxRevisionGraphMaster} for the xRevision graph master.
 */
public class xRevisionGraphMaster implements IxRevisionGraphMaster {

    private static final String TRACE_CHANNEL = "xRevisionAdmin";

    protected String physicalID = null;
    protected String type = null;

    /**
     * Constructor of the class.
     */
    public xRevisionGraphMaster(String xRevisionPID, String xRevisionType) {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "xRevisionGraphMaster");
        ConfigTrace.Trace(TRACE_CHANNEL, "PhysicalID : " + xRevisionPID);
        ConfigTrace.Trace(TRACE_CHANNEL, "Type       : " + xRevisionType);

        physicalID = xRevisionPID;
        type = xRevisionType;

        ConfigTrace.TraceOut(TRACE_CHANNEL);
    }

    /**
     * Returns the PID of this object
     * 
     * @return PID
     * @exception Exception if the operation fails
     */
    @Override
    public String getPhysicalID() throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getPhysicalID");
        ConfigTrace.Trace(TRACE_CHANNEL, "PhysicalID : " + physicalID);
        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return physicalID;
    }

    /**
     * Returns the type of this object
     * 
     * @return type
     * @exception Exception if the operation fails
     */
    public String getType() throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getType");
        ConfigTrace.Trace(TRACE_CHANNEL, "Type : " + type);
        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return type;
    }

    /**
     * Returns the name of the graph master.
     * 
     * @param context <code>Context</code>
     * @return the Name of the graph master
     * @exception Exception if the operation fails
     */
    public String getName(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getName");

        String name = getAttributeValue(context, xRevisionStrings.NameAttrRead);

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return name;
    }

    /**
     * Returns the value of the specified attribute on this xRevision.
     * 
     * @param context <code>Context</code>
     * @param attributeName the name of the desired attribute
     * @return the value of the specified attribute on this xRevision
     * @exception Exception if the operation fails
     */
    public String getAttributeValue(Context context, String attributeName) throws Exception {
        String value = null;

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        busSelects.add(attributeName);

        // Only this graph master is queried, so the loop sets the value at most once. It stays
        // null when no object comes back.
        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);

        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            value = obj.getSelectData(attributeName);
        }

        ConfigTrace.Trace(TRACE_CHANNEL, attributeName + " : " + value);
        return value;
    }

    /**
     * Returns the display name of the graph master.
     * 
     * @param context <code>Context</code>
     * @return the Name of the graph master
     * @exception Exception if the operation fails
     */
    @Override
    public String getDisplayName(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getDisplayName");

        String displayName = null;
        StringList allPLMExternalIDs = null;
        StringList allVNames = null;
        StringList allTitles = null;
        String masterGraphName = null;

        StringList allxRevisionPIDs = StringList.create(physicalID);

        String relSel = "from[" + xRevisionStrings.relxRevisionPrimary + "].to.attribute[";

        StringList selects = new StringList();
        selects.add(relSel + "PLMEntity.PLM_ExternalID" + "]");
        selects.add(relSel + "V_Name" + "]");
        selects.add(relSel + "Title" + "]");
        selects.add("name");

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, allxRevisionPIDs,
                selects, false);

        BusinessObjectWithSelect obj;
        Iterator iterator = objects.iterator();
        while (iterator.hasNext()) {
            obj = (BusinessObjectWithSelect) iterator.next();
            allPLMExternalIDs = ConfigUtil.preventNull(obj.getSelectDataList(relSel + "PLMEntity.PLM_ExternalID" + "]"));
            allVNames = ConfigUtil.preventNull(obj.getSelectDataList(relSel + "V_Name" + "]"));
            allTitles = ConfigUtil.preventNull(obj.getSelectDataList(relSel + "Title" + "]"));
            masterGraphName = ConfigUtil.preventNull(obj.getSelectData("name"));

            ConfigTrace.Trace(TRACE_CHANNEL, "allPLMExternalIDs : " + allPLMExternalIDs);
            ConfigTrace.Trace(TRACE_CHANNEL, "allVNames         : " + allVNames);
            ConfigTrace.Trace(TRACE_CHANNEL, "allTitles         : " + allTitles);
            ConfigTrace.Trace(TRACE_CHANNEL, "masterGraphName   : " + masterGraphName);

            // Each primary-related value must be unique. More than one primary relationship throws
            // before any name is chosen.
            if (allPLMExternalIDs.size() > 1) {
                ConfigTrace.Trace(TRACE_CHANNEL,
                        "Error, found multiple primary relationships to " + allPLMExternalIDs);
                ConfigTrace.TraceOut(TRACE_CHANNEL);
                throw new Exception("Error, found multiple primary relationships to " + allPLMExternalIDs);
            }

            if (allVNames.size() > 1) {
                ConfigTrace.Trace(TRACE_CHANNEL, "Error, found multiple primary relationships to " + allVNames);
                ConfigTrace.TraceOut(TRACE_CHANNEL);
                throw new Exception("Error, found multiple primary relationships to " + allVNames);
            }

            if (allTitles.size() > 1) {
                ConfigTrace.Trace(TRACE_CHANNEL, "Error, found multiple primary relationships to " + allTitles);
                ConfigTrace.TraceOut(TRACE_CHANNEL);
                throw new Exception("Error, found multiple primary relationships to " + allTitles);
            }

            // Order of preference: V_Name, then PLM_ExternalID, then Title, then the object's own
            // name. The first non-empty one wins, and the result is null if all are empty.
            if (allVNames.size() == 1 && ConfigUtil.isNotNullAndNotEmpty(allVNames.get(0))) {
                displayName = allVNames.get(0);
            } else if (allPLMExternalIDs.size() == 1 && ConfigUtil.isNotNullAndNotEmpty(allPLMExternalIDs.get(0))) {
                displayName = allPLMExternalIDs.get(0);
            } else if (allTitles.size() == 1 && ConfigUtil.isNotNullAndNotEmpty(allTitles.get(0))) {
                displayName = allTitles.get(0);
            } else if (!masterGraphName.isEmpty()) {
                displayName = masterGraphName;
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return displayName;
    }

    /**
     * Returns the first xRevision element of the graph master
     * 
     * @param context <code>Context</code>
     * @return First xRevision element
     * @exception Exception if the operation fails
     */
    public IxRevisionGraphElement getFirstxRevision(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getFirstxRevision");
        IxRevisionGraphElement xRevision = null;

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        busSelects.add("to[" + xRevisionStrings.relRevToMaster + "].from.physicalid");
        busSelects.add("to[" + xRevisionStrings.relRevToMaster + "].from.type");

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);
        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            StringList masterPIDs = obj.getSelectDataList("to[" + xRevisionStrings.relRevToMaster + "].from.physicalid");
            StringList masterTypes = obj.getSelectDataList("to[" + xRevisionStrings.relRevToMaster + "].from.type");
            if (masterPIDs != null && masterPIDs.size() > 0 && masterTypes != null && masterTypes.size() > 0) {
                String masterPID = masterPIDs.get(0);

                // Get the graph!
                IVersioningServices services = VersioningFactory.getVersioningServices();
                List<ENOVersioningSemanticRelationType> types = new ArrayList();
                types.add(ENOVersioningSemanticRelationType.ALL);
                LinkedList<ENOVersioningVersion> graph = services.getGraphSubset(context, masterPID, GraphSubsetMode.MAIN_ROOT, types);
                // The main root subset must contain exactly one version; an empty, null or larger
                // result is treated as having no first revision and throws.
                if (graph != null && graph.size() == 1) {
                    ENOVersioningVersion firstRevision = graph.get(0);
                    String firstRevisionPID = firstRevision.getPhysicalId();
                    ConfigTrace.Trace(TRACE_CHANNEL,
                            "found the first xRevision of the graph, PID  : " + firstRevisionPID);
                    xRevision = new xRevisionGraphElement(firstRevisionPID, xRevisionStrings.revisionType);
                } else {
                    ConfigTrace.Trace(TRACE_CHANNEL,
                            "Error, there is no first xRevision for the graph " + physicalID);
                    ConfigTrace.TraceOut(TRACE_CHANNEL);
                    throw new Exception("Error, there is no first xRevision for the graph " + physicalID);
                }
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return xRevision;
    }

    /**
     * Returns a map having as an entry the PID of the xRevision elements of the graph master as a key and the
     * corresponding xRevision elements as a value.
     * 
     * @param context <code>Context</code>
     * @return the map
     * @exception Exception if the operation fails
     */
    @Override
    public Map<String, IxRevisionGraphElement> getAllxRevisions(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getAllxRevisions");

        Map<String, IxRevisionGraphElement> allXRevisions = new HashMap();

        // getFirstxRevision returns null when no revision is linked to this master, and that case
        // throws here.
        IxRevisionGraphElement mainXRevisionElem = this.getFirstxRevision(context);
        if (mainXRevisionElem == null) {
            ConfigTrace.Trace(TRACE_CHANNEL,
                    "Error, there is no main xRevisionElement in this graph (" + this.physicalID + ")");
            ConfigTrace.TraceOut(TRACE_CHANNEL);
            throw new Exception("Error, there is no main xRevisionElement in this graph (" + this.physicalID + ")");
        } else {
            String mainxRevisionPID = mainXRevisionElem.getPhysicalID();
            IVersioningServices services = VersioningFactory.getVersioningServices();
            // The whole versioning graph is read from the main root revision. Every element is
            // wrapped with xRevisionStrings.revisionType as its type, whatever its actual type,
            // and null entries are skipped.
            List<ENOVersioningVersion> graph = services.getGraph(context, mainxRevisionPID);
            if (graph != null) {
                int graphSize = graph.size();
                ConfigTrace.Trace(TRACE_CHANNEL, "number of elements in the graph : " + graphSize);
                for (int i = 0; i < graphSize; i++) {
                    ENOVersioningVersion myObj = graph.get(i);
                    if (myObj != null) {
                        String xRevisionPID = myObj.getPhysicalId();
                        IxRevisionGraphElement xrevision = new xRevisionGraphElement(xRevisionPID, xRevisionStrings.revisionType);
                        allXRevisions.put(xRevisionPID, xrevision);
                    }
                }
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);

        return allXRevisions;
    }

    /**
     * Set the Scope of the graph
     * 
     * @param context <code>Context</code>
     * @param listOfParentGraphMasterPIDs a list which contains the PIDs of the parent graph master (Model, GraphMaster) to which we want to connect the
     *        graph master
     * @return a " { key, value } " where key is the parentGraphMasterPID and the value a string representing if the operation was successfull or a specific
     *         error message
     * @exception Exception if the operation fails
     */
    public Map<String, String> setScope(Context context, List<String> listOfParentGraphMasterPIDs) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "setScope");
        ConfigTrace.Trace(TRACE_CHANNEL, "listOfParentGraphMasterPIDs : " + listOfParentGraphMasterPIDs);

        if (listOfParentGraphMasterPIDs == null || listOfParentGraphMasterPIDs.size() == 0) {
            ConfigTrace.Trace(TRACE_CHANNEL, "Error, cannot create the scope, the input is not correct");
            ConfigTrace.TraceOut(TRACE_CHANNEL);
            throw new Exception("Error, cannot create the scope, the input is not correct");
        }

        Map<String, String> status = new HashMap();

        // Only the first PID is used; any further entries in the list are ignored, unlike
        // deleteScope, which rejects more than one.
        String parentGraphMasterPID = listOfParentGraphMasterPIDs.get(0);
        String detectedParentGraphType = null;

        // Part 1 - Check if we do not create a cycle

        boolean boolCheckCycle = false;
        boolean boolCycle = false;
        String currentParentGraphMasterPID = parentGraphMasterPID;

        // On the parent Graph PID, check if a target PID exists on the graph scope attribute
        do {
            Map<String, String> mapParentPID = checkParentGraphMasterPID(context, currentParentGraphMasterPID);

            // Only the first step's type is kept, so detectedParentGraphType is always the type of
            // the direct parent and never of an ancestor.
            if (detectedParentGraphType == null) {
                detectedParentGraphType = mapParentPID.get("parentGraphType");
            }

            String grandParentGraphMasterPID = mapParentPID.get("grandParentPID");
            if (grandParentGraphMasterPID == null) {
                ConfigTrace.Trace(TRACE_CHANNEL,
                        "The parent graph does not have a target PID, no further check to do on detecting cycle");
                boolCheckCycle = true;
            } else {
                if (grandParentGraphMasterPID.equals(this.physicalID)) {
                    ConfigTrace.Trace(TRACE_CHANNEL,
                            "Error, cannot create the scope, the input would create a cycle");
                    boolCheckCycle = true;
                    boolCycle = true;
                }
                ConfigTrace.Trace(TRACE_CHANNEL,
                        "The parent graph has a target PID, continue to check for detecting cycle");
                currentParentGraphMasterPID = grandParentGraphMasterPID;
            }
        } while (boolCheckCycle == false);

        if (boolCycle) {
            ConfigTrace.Trace(TRACE_CHANNEL, "Error, cannot create the scope, the input would create a cycle");
            status.put(parentGraphMasterPID,
                    IxRevisionGraphMaster.AttachStatus.CYCLE + " : Error, cannot create the scope, the input would create a cycle");
        } else {

            // Part 2 - Check if there is no scope already attached to the graph

            if (checkForExistingScope(context)) {
                ConfigTrace.Trace(TRACE_CHANNEL, "Error, the current graph (" + this.physicalID + ") already has a scope");

                // We used this method to show a more meaningful error message with the name of the scope
                StringList existingScopes = new StringList();
                this.getExistingScopes(context, existingScopes);

                // If you plan to remove that restriction, be carefull to provide a meaningful status to the user

                if (existingScopes.contains(parentGraphMasterPID)) {
                    status.put(parentGraphMasterPID, IxRevisionGraphMaster.AttachStatus.ALREADY_ATTACHED + " : Error, the current graph ("
                            + this.physicalID + ") already has the scope given in input");
                } else {
                    status.put(parentGraphMasterPID,
                            IxRevisionGraphMaster.AttachStatus.ERROR + " : Error, the current graph (" + this.physicalID + ") already has a scope");
                }

            } else {

                // Setting the scope

                try {

                    // Part 2 - Check that the scope is attached to a Model which has variants

                    this.checkModelHasVariants(context, detectedParentGraphType, parentGraphMasterPID);

                    // Part 3 - Connect the graph master to its scope with a graph scope relationship

                    String cmd = "add connection $1 owner $2 from $3 to $4 select $5 dump $6";
                    String owner = ConfigContextUtil.getLoggedInUsername(context);
                    // Both ends of the new scope connection are this graph master itself. The
                    // parent is recorded only in the target PID and target type attributes set
                    // just below, which is why the cycle check and getScope read the parent from
                    // those attributes, not from the connection's other end. "select physicalid
                    // dump |" makes the command return the new connection's physical ID, which the
                    // mod command then needs.
                    String newGraphScopeRelID = MqlUtil.mqlCommand(context, cmd, new String[] { xRevisionStrings.relGraphScope, owner,
                            this.physicalID, this.physicalID, "physicalid", "|" });
                    ConfigTrace.Trace(TRACE_CHANNEL, "relationship creation result : " + newGraphScopeRelID);

                    cmd = "mod connection $1 $2 $3 $4 $5 $6 $7";
                    MqlUtil.mqlCommand(context, cmd, new String[] { newGraphScopeRelID, xRevisionStrings.targetPIDAttrWrite, parentGraphMasterPID,
                            xRevisionStrings.targetTypeAttrWrite, detectedParentGraphType, xRevisionStrings.allocationStatusAttrWrite,
                            xRevisionStrings.allocationStatusNone });

                    ConfigTrace.Trace(TRACE_CHANNEL,
                            "Graph Master (" + this.physicalID + ") connected to the parent Graph (" + parentGraphMasterPID + " of type "
                                    + detectedParentGraphType + ") with a " + xRevisionStrings.relGraphScope + " rel (PID : " + newGraphScopeRelID
                                    + ")");

                    // Part 4 - Update the value set of the Criteria Variant Enabled criteria of the revisions
                    setEnabledCriteria(context, true);

                    // Part 5 - Create the computed allocations
                    status.put(parentGraphMasterPID, IxRevisionGraphMaster.AttachStatus.ATTACHED.toString());
                    xRevisionAutomaticAllocation automaticAllocation = new xRevisionAutomaticAllocation();
                    Map<String, IxRevisionGraphElement> mapOfElements = getAllxRevisions(context);
                    automaticAllocation.createAutomaticAllocations(context, parentGraphMasterPID, detectedParentGraphType, mapOfElements);

                } catch (CfgException e) {

                    ConfigTrace.Trace(TRACE_CHANNEL, "CfgException found while attaching the scope : " + e.getMessage());

                    // A message already translated is used as-is. Otherwise it is looked up in the
                    // ConfigXRevisionServicesStringResource bundle under "Error.xRevision."
                    // followed by the exception's toString().
                    String errorMessage = e.getTranslationState() == CfgException.ExceptionTranslationState.EXCEPTION_TRANSLATED ? e.getMessage()
                            : ConfigErrorMessageService.getNLSErrorMessage(context, "ConfigXRevisionServicesStringResource",
                                    "Error.xRevision." + e.toString(), e.getMessage());

                    status.put(parentGraphMasterPID, IxRevisionGraphMaster.AttachStatus.ERROR + " : " + errorMessage);

                } catch (java.lang.Exception e) {
                    ConfigTrace.Trace(TRACE_CHANNEL, "Error while attaching the scope " + parentGraphMasterPID + " on the graph "
                            + this.physicalID + " : " + e);

                    status.put(parentGraphMasterPID, IxRevisionGraphMaster.AttachStatus.ERROR + " : Error while attaching the scope " + parentGraphMasterPID
                            + " on the graph " + this.physicalID);
                }

            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return status;
    }

    /*
     * This method checks the type of the scope (parentGraphMasterPID) and returns it, together with the target PID of the scope
     * if it has one, so that the caller can detect a cycle
     */
    private Map<String, String> checkParentGraphMasterPID(Context context, String parentGraphMasterPID) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "checkParentGraphMasterPID");
        Map<String, String> mapParentPID = new HashMap();

        String[] objectIDs = new String[1];
        objectIDs[0] = parentGraphMasterPID;

        StringList busSelects = new StringList();
        busSelects.add("physicalid");
        busSelects.add("type");
        busSelects.add("from[" + xRevisionStrings.relGraphScope + "]." + xRevisionStrings.targetPIDAttrRead);

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIDs, busSelects, false);
        int size = objects.size();

        ConfigTrace.Trace(TRACE_CHANNEL, "Number of objects found for parentGraphMasterPID : " + size);

        // A parent PID that matches no object fails here, before any status entry is built.
        if (size == 0) {
            ConfigTrace.Trace(TRACE_CHANNEL, "Error, no parent graph found for : " + parentGraphMasterPID);
            ConfigTrace.TraceOut(TRACE_CHANNEL);
            throw new Exception("Error, no parent graph found for : " + parentGraphMasterPID);
        } else {
            for (int idx = 0; idx < size; idx++) {
                BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);

                obj.getSelectData("physicalid");
                String parentType = obj.getSelectData("type");

                String grandParentPID = obj.getSelectData("from[" + xRevisionStrings.relGraphScope + "]." + xRevisionStrings.targetPIDAttrRead);

                ConfigTrace.Trace(TRACE_CHANNEL, "Found the parent graph type : " + parentType);
                mapParentPID.put("parentGraphType", parentType);

                if (!ConfigInfraDicoAccess.isKindOfType(context, parentType, "Model")
                        && !ConfigInfraDicoAccess.isKindOfType(context, parentType, xRevisionStrings.masterType)) {
                    ConfigTrace.Trace(TRACE_CHANNEL, "Error, the parent graph is a " + parentType + " when it should be either a Model or a "
                            + xRevisionStrings.masterType);
                    ConfigTrace.TraceOut(TRACE_CHANNEL);
                    throw new Exception("Error, the parent graph is " + parentType + " when it should be either a Model or a "
                            + xRevisionStrings.masterType);
                } else {
                    ConfigTrace.Trace(TRACE_CHANNEL, "the parent graph type is the correct one as specified");
                }

                // "grandParentPID" is put in the map only when non-empty. Its absence is what
                // tells setScope to stop walking.
                if (grandParentPID == null || grandParentPID.isEmpty()) {
                    // no target PID, no cycle possible through this parent
                } else {
                    // a target PID exists, the caller continues checking for a cycle
                    ConfigTrace.Trace(TRACE_CHANNEL, "Found a target PID on the parent graph : " + grandParentPID);
                    mapParentPID.put("grandParentPID", grandParentPID);
                }
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return mapParentPID;
    }

    /*
     * This method checks whether the current graph master is already attached to any scope
     */
    private boolean checkForExistingScope(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "checkForExistingScope");
        boolean existingScope = false;

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        busSelects.add("from[" + xRevisionStrings.relGraphScope + "]");

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);

        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            // The existence selectable answers "TRUE" or "FALSE" as text; any other or empty value
            // counts as no scope.
            String isExists = obj.getSelectData("from[" + xRevisionStrings.relGraphScope + "]");
            if (isExists != null && !isExists.isEmpty()) {
                if (isExists.equalsIgnoreCase("TRUE")) {
                    existingScope = true;
                }
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return existingScope;
    }

    /*
     * check that the model has variants (only checked if the parent graph is a model)
     */
    private void checkModelHasVariants(Context context, String parentGraphType, String parentGraphMasterPID) throws Exception, CfgException {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "checkModelHasVariants");
        // The variant check applies only when the parent is a kind of Model; a graph master parent
        // is accepted without it.
        if (parentGraphType != null && ConfigInfraDicoAccess.isKindOfType(context, parentGraphType, ConfigDictionaryServices.TYPE_MODEL)) {
            final String MODEL_CLASS_NAME = "com.lanvebex.enovia.cfggovbrowseservice.Model";

            // The Model class is resolved by name at run time. If it cannot be found or its
            // constructor or method does not match, the reflective call throws and setScope
            // reports ERROR.
            Class modelClass = Class.forName(MODEL_CLASS_NAME);
            Constructor modelCtor = modelClass.getConstructor(String.class);
            java.lang.reflect.Method getProductsCfgFeatureStructureMtd = modelClass.getMethod("getProductsCfgFeatureStructure",
                    Context.class, StringList.class, StringList.class, String.class, short.class, boolean.class);

            // call Model.getProductsCfgFeatureStructure
            Object modelObject = modelCtor.newInstance(parentGraphMasterPID);
            // Arguments are passed by position to match the signature looked up above: no filter,
            // no selectables, no id, depth 0, no update.
            MapList features = (MapList) getProductsCfgFeatureStructureMtd.invoke(modelObject, context, /*filterString*/ null, /*filterSelectables*/ null,
                    /*id*/ null, /*depth*/ (short) 0, /*update*/ false);

            ConfigTrace.Trace(TRACE_CHANNEL, "For the Model " + parentGraphMasterPID + " have this many variants : " + (features == null ? 0 : features.size()));
            if (features == null || features.size() == 0) {
                ConfigTrace.TraceOut(TRACE_CHANNEL);
                throw CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorNoVariantsFoundDuringSetScope,
                        "No variants found for the configuration context during the set scope operation.", null);
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
    }

    /**
     * Fills the given list with the target PIDs of the graph scope relationships of the graph, and returns the physical IDs
     * of these relationships.
     * 
     * @param context <code>Context</code>
     * @param existingScopes filled with the physical IDs of the scopes which are parent of the graph
     * @return the physical IDs of the graph scope relationships
     * @exception Exception if the operation fails
     */
    private StringList getExistingScopes(Context context, StringList existingScopes) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getExistingScopes");

        StringList scopeRelPIDs = null;

        // The caller's list is cleared first, so it holds only this graph's scope target PIDs on
        // return. The returned relationship ID list is null when no object comes back.
        existingScopes.clear();

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        busSelects.add("from[" + xRevisionStrings.relGraphScope + "].physicalid");
        busSelects.add("from[" + xRevisionStrings.relGraphScope + "]." + xRevisionStrings.targetPIDAttrRead);

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);

        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            scopeRelPIDs = obj.getSelectDataList("from[" + xRevisionStrings.relGraphScope + "].physicalid");
            existingScopes.addAll((matrix.util.List) obj.getSelectDataList("from[" + xRevisionStrings.relGraphScope + "]."
                    + xRevisionStrings.targetPIDAttrRead));
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);

        return scopeRelPIDs;
    }

    /**
     * Delete the Scope of the graph
     * 
     * @param context <code>Context</code>
     * @param listOfParentGraphMasterPIDs a list which contains the PID of the parent graph master (Model, Graph Master) to detach.
     * @return a " { key, value } " where key is the parentGraphMasterPID and the value a string representing if the operation was successfull or a specific
     *         error message
     * @exception Exception if the operation fails
     */
    public Map<String, String> deleteScope(Context context, List<String> listOfParentGraphMasterPIDs) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "deleteScope");

        ConfigTrace.Trace(TRACE_CHANNEL, "listOfParentGraphMasterPIDs : " + listOfParentGraphMasterPIDs);

        // Exactly one parent PID is accepted; an empty, null or longer list throws instead of
        // returning a status.
        if (listOfParentGraphMasterPIDs == null || listOfParentGraphMasterPIDs.size() == 0 || listOfParentGraphMasterPIDs.size() > 1) {
            ConfigTrace.Trace(TRACE_CHANNEL, "Error, cannot delete the scope, the input is not correct");
            ConfigTrace.TraceOut(TRACE_CHANNEL);
            throw new Exception("Error, cannot delete the scope, the input is not correct");
        }

        Map<String, String> status = new HashMap();

        String parentGraphMasterPID = listOfParentGraphMasterPIDs.get(0);

        StringList existingParentGraphMasterPIDAsScopes = new StringList();
        StringList existingScopes = getExistingScopes(context, existingParentGraphMasterPIDAsScopes);

        if (existingScopes == null || existingScopes.size() == 0) {
            ConfigTrace.Trace(TRACE_CHANNEL, "Error, there is no scope to delete");
            status.put(parentGraphMasterPID, IxRevisionGraphMaster.DetachStatus.ERROR + " : Error, there is no scope to delete");
        } else {

            // Part 1 - Check if we have computed allocations between the two graphs

            boolean allocationsExist = checkForExistingAllocation(context);

            if (allocationsExist) {
                ConfigTrace.Trace(TRACE_CHANNEL, "Error, there is some allocation between the graphs, cannot delete the scope");
                status.put(parentGraphMasterPID, IxRevisionGraphMaster.DetachStatus.ERROR
                        + " : Error, there is some allocation between the graphs, cannot delete the scope");

            } else {

                // Delete the scope

                if (parentGraphMasterPID == null || parentGraphMasterPID.isEmpty()) {
                    ConfigTrace.Trace(TRACE_CHANNEL, "Error, cannot delete the scope, the input is not correct");
                    ConfigTrace.TraceOut(TRACE_CHANNEL);
                    throw new Exception("Error, cannot delete the scope, the input is not correct");
                } else if (existingParentGraphMasterPIDAsScopes.size() == 1 && existingParentGraphMasterPIDAsScopes.contains(parentGraphMasterPID)) {
                    try {
                        DomainRelationship.disconnect(context, existingScopes.toArray(new String[existingScopes.size()]), false);
                        ConfigTrace.Trace(TRACE_CHANNEL, "The scopes " + existingScopes + " on the graph master " + physicalID
                                + " (target : " + listOfParentGraphMasterPIDs + ") are now deleted");
                        status.put(parentGraphMasterPID, IxRevisionGraphMaster.DetachStatus.DETACHED.toString());
                        // The criteria are disabled only after the disconnect succeeds. If this
                        // call throws, the status is overwritten with ERROR even though the scope
                        // relationships are already gone.
                        setEnabledCriteria(context, false);
                    } catch (Exception e) {
                        ConfigTrace.Trace(TRACE_CHANNEL, "Error while deleting the scopes " + existingScopes + " on the graph master "
                                + physicalID + " (target : " + listOfParentGraphMasterPIDs + ") : " + e);
                        status.put(parentGraphMasterPID,
                                IxRevisionGraphMaster.DetachStatus.ERROR + " : Error while deleting the scopes " + existingScopes + " on the graph master "
                                        + physicalID + " (target : " + listOfParentGraphMasterPIDs + ") : " + e);
                    }
                } else {
                    ConfigTrace.Trace(TRACE_CHANNEL,
                            "The object " + parentGraphMasterPID + " is not a scope on the graph master " + physicalID);
                    status.put(parentGraphMasterPID, IxRevisionGraphMaster.DetachStatus.ALREADY_DETACHED + " : The object " + parentGraphMasterPID
                            + " is not a scope on the graph master " + physicalID);
                }
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return status;
    }

    /*
     * This method verifies if we have some computed allocations between the graphs (scope and/or main revision)
     */
    private boolean checkForExistingAllocation(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "checkForExistingAllocation");
        boolean existingAllocation = false;

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        busSelects.add("from[" + xRevisionStrings.relComputedAllocation + "]");

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);

        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            String isExists = obj.getSelectData("from[" + xRevisionStrings.relComputedAllocation + "]");
            if (isExists != null && !isExists.isEmpty()) {
                if (isExists.equalsIgnoreCase("TRUE")) {
                    existingAllocation = true;
                }
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return existingAllocation;
    }

    /*
     * for each reference revision connected to the graph master, set the enabled criteria on the Variant criterion
     */
    private void setEnabledCriteria(Context context, boolean toEnable) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "setEnabledCriteria");

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        busSelects.add("to[" + xRevisionStrings.relxRevisionContext + "].from.physicalid");

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);

        IConfiguredEntitiesFactory entitieFactory;
        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            StringList xRevisionPIDs = obj.getSelectDataList("to[" + xRevisionStrings.relxRevisionContext + "].from.physicalid");
            if (xRevisionPIDs != null && xRevisionPIDs.size() > 0) {
                // The factory is fetched once per selected object and reused for all of its
                // references.
                entitieFactory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context);
                for (int idx2 = 0; idx2 < xRevisionPIDs.size(); idx2++) {
                    String xRevisionPID = xRevisionPIDs.get(idx2);
                    ConfigTrace.Trace(TRACE_CHANNEL,
                            "updating the Variant Enabled Criteria for reference : " + xRevisionPID);
                    IConfiguredEntity configuredEntity = entitieFactory.CreateConfiguredEntity(context, xRevisionPID);
                    if (configuredEntity != null) {
                        if (toEnable) {
                            List<ConfigurationConstants.Criteria> listCriteria = new ArrayList<ConfigurationConstants.Criteria>();
                            listCriteria.add(ConfigurationConstants.Criteria.FEATURES);

                            configuredEntity.enableCriterias(context, listCriteria);
                        } else {
                            configuredEntity.disableCriteria(context, ConfigurationConstants.Criteria.FEATURES);
                        }
                    }
                }
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
    }

    /**
     * Returns the list of existing scopes on the graph master with a map between the physical ID of the scope parent and its type.
     * 
     * @param context <code>Context</code>
     * @return the scopes
     * @exception Exception if the operation fails
     */
    @Override
    public Map<String, String> getScope(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getScope");

        Map<String, String> existingScopes = new HashMap();

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        busSelects.add("from[" + xRevisionStrings.relGraphScope + "]." + xRevisionStrings.targetPIDAttrRead);
        busSelects.add("from[" + xRevisionStrings.relGraphScope + "]." + xRevisionStrings.targetTypeAttrRead);

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);

        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            StringList targetPIDs = obj.getSelectDataList("from[" + xRevisionStrings.relGraphScope + "]." + xRevisionStrings.targetPIDAttrRead);
            StringList targetTypes = obj.getSelectDataList("from[" + xRevisionStrings.relGraphScope + "]." + xRevisionStrings.targetTypeAttrRead);

            // PIDs and types are paired by index, so the lists are used only when they have the
            // same length; otherwise no scope is returned. Duplicate target PIDs collapse to one
            // entry.
            if (targetPIDs != null && targetPIDs.size() > 0 && targetTypes != null && targetTypes.size() > 0
                    && targetPIDs.size() == targetTypes.size()) {
                for (int i = 0; i < targetPIDs.size(); i++) {
                    String targetPID = targetPIDs.get(i);
                    String targetType = targetTypes.get(i);
                    existingScopes.put(targetPID, targetType);
                }
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);

        return existingScopes;
    }

    /**
     * Returns the available values for the given variant name on the xRevisionElement allocated to the input functional xRevision.
     * 
     * This method is a convenience method that consist in performing the following successive operations: 1. Compile the filter, 2. Get the available values
     * for the given variant name.
     * 
     * @param context <code>Context</code>
     * @param inputxRevision the input xRevision graph element
     * @param variantName the name of the Variant for which available values are returned
     * @return a Map containing as keys the names of the available values and as values the corresponding physical ids, empty if none
     * 
     * @exception Exception if the operation fails
     */
    @Override
    public Map<String, String> getAvailableVariantValues(Context context, IxRevisionGraphElement inputxRevision, String variantName) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getAvailableVariantValues");

        Map<String, String> availableValues = null;

        try {
            // Compile the filter
            String filterBinary = getCompiledFilterBinary(context, inputxRevision);

            // Get the available values from the compiled filter
            availableValues = getAvailableVariantValues(context, filterBinary, variantName);

        } catch (Exception e) {
            ConfigTrace.Trace(TRACE_CHANNEL, "getAvailableVariantValues exception " + e.getMessage());
            ConfigTrace.TraceOut(TRACE_CHANNEL);
            throw e;
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);

        return availableValues;
    }

    /**
     * Returns the available values for the given variant name on the functional xRevisions allocated to the input configured apple.
     * 
     * This method is a convenience method that consist in performing the following successive operations: 1. Expand from the apple PID to the xRevision PIDs,
     * 2. Transform to detect the allocated model versions, 3. Get the available values for the given variant name among the model versions.
     * 
     * @param context <code>Context</code>
     * @param filterBinary the input model and values binary used to filter
     * @param variantName the name of the Variant for which available values are returned
     * @return a Map containing as keys the names of the available values and as values the corresponding physical ids, empty if none
     * 
     * @exception Exception if the operation fail
     */
    public Map<String, String> getAvailableVariantValues(Context context, String filterBinary, String variantName) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getAvailableVariantValuesForOneInstance");
        Map<String, String> availableValues = this.getAvailableVariantValuesForOneInstance(context, filterBinary, variantName, null, null, null);
        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return availableValues;
    }

    public Map<String, String> getAvailableVariantValuesForOneInstance(Context context, String filterBinary, String variantName,
            Map<String, String> otherInstanceFiltersByEffectivity, Map<String, String> otherInstanceFiltersByOption,
            Map<String, String> singleOptionValues) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getAvailableVariantValuesForOneInstance");

        Map<String, String> availableValues = null;

        try {

            Set<String> allocatedModelVersions = new HashSet();
            // With a null or empty filter, every model version allocated to this graph master is
            // used without filtering.
            if (filterBinary != null && !filterBinary.isEmpty()) {
                // Expand
                this.expand(context, filterBinary, allocatedModelVersions);
            } else {

                // We did not find a filterBinary, no need to expand
                getAllAllocatedModelVersions(context, allocatedModelVersions);
            }

            // No allocated model version gives an empty map, not null, and the finder is not
            // called.
            if (allocatedModelVersions.size() == 0) {
                ConfigTrace.Trace(TRACE_CHANNEL,
                        "There is no available Variant Value because the xRevision is not allocated");
                availableValues = new HashMap<String, String>();

            } else {

                ConfigCloudViewVariantValuesFinder finder = new ConfigCloudViewVariantValuesFinder();

                // Get the available values for the given variant name among the Model Versions
                availableValues = finder.getVariantValues(context, allocatedModelVersions, otherInstanceFiltersByEffectivity,
                        otherInstanceFiltersByOption, singleOptionValues);

            }

        } catch (Exception e) {
            ConfigTrace.Trace(TRACE_CHANNEL, "getAvailableVariantValues exception " + e.getMessage());
            ConfigTrace.TraceOut(TRACE_CHANNEL);
            throw e;
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);

        return availableValues;
    }

    /*
     * This method retrieves all the allocated model versions from the expanded xRevision
     */
    public void getAllocatedModelVersionsForInstanceEffectivity(Context context, String compiledFilterBinary, Set<String> allocatedModelVersions)
            throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getAllocatedModelVersionsForInstanceEffectivity");
        try {
            this.expand(context, compiledFilterBinary, allocatedModelVersions);
        } catch (java.lang.Exception e) {
            ConfigTrace.Trace(TRACE_CHANNEL, "getAllocatedModelVersionsForInstanceEffectivity exception " + e.getMessage());
            ConfigTrace.TraceOut(TRACE_CHANNEL);
            throw e;
        }
        ConfigTrace.TraceOut(TRACE_CHANNEL);
    }

    /*
     * This method retrieves all the allocated model versions from the graph master This method is applied mainly to retrieve the details of the allocated model
     * versions for the xRevision (of the graph).
     */
    private void getAllAllocatedModelVersions(Context context, Set<String> allocatedModelVersions) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getAllAllocatedModelVersions");

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        // Reads the target PID attribute of each computed allocation relationship leaving this
        // graph master; the Set drops duplicates.
        busSelects.add("from[" + xRevisionStrings.relComputedAllocation + "]." + xRevisionStrings.targetPIDAttrRead);

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);

        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            StringList allocatedModelVersionsList = obj
                    .getSelectDataList("from[" + xRevisionStrings.relComputedAllocation + "]." + xRevisionStrings.targetPIDAttrRead);
            if (allocatedModelVersionsList != null && allocatedModelVersionsList.size() > 0) {
                allocatedModelVersions.addAll(allocatedModelVersionsList);
                ConfigTrace.Trace(TRACE_CHANNEL,
                        "Allocated Model Versions for graph (" + physicalID + ") : " + allocatedModelVersionsList);
            } else {
                ConfigTrace.Trace(TRACE_CHANNEL,
                        "There is no allocated Model Versions for this graph (" + physicalID + ")");
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
    }

    /*
     * This method compiles the revision of the input xRevision element and returns the binary of a filter having this structure:
     * 
     * <?xml version=\"1.0\" encoding=\"UTF-8\"?><CfgFilterExpression xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"
     * xmlns=\"urn:com:lanvebex:config\" xs:schemaLocation=\"urn:com:lanvebex:config CfgFilterExpression.xsd\" ><FilterSelection
     * SelectionMode=\"Strict\"><XRevision><Single Revision=\"RevisionOfInputXRevisionElement\"/></XRevision></FilterSelection></CfgFilterExpression>
     */
    private String getCompiledFilterBinary(Context context, IxRevisionGraphElement inputxRevision) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getCompiledFilterBinary");

        // 1. Generate the filter
        String filterXMLString = this.getXMLFilter(context, inputxRevision);

        // 2. Compile the filter
        String filterBinary = null;
        try {
            ConfigFilterBinaryServices filterServices = new ConfigFilterBinaryServices();

            // Convert the filter xml into a binary, using the ConfigFilterBinaryServices API
            filterBinary = filterServices.getCompiledFilterBinary(context, filterXMLString, physicalID);

        } catch (Exception e) {
            ConfigTrace.Trace(TRACE_CHANNEL, "filterServices.getCompiledFilterBinary exception " + e.getMessage());
            ConfigTrace.TraceOut(TRACE_CHANNEL);
            throw e;
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return filterBinary;
    }

    /*
     * This method expands from the calling xRevision graph master following xRevision allocations, retrieving the allocated model versions
     */
    private void expand(Context context, String filterBinary, Set<String> allocatedModelVersions) throws java.lang.Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "expand");

        try {
            final String MQL_CONFIG_FILTER_FACTORY = "ConfigFilterFactory";
            final String METHOD_INIT = "init";
            final String METHOD_RELEASE = "release";
            final String EXPAND_FILTER_NAME = "ExpandFilterGetAllocatedModelVersions";

            // *** Step 1 - start a transaction if necessary
            ConfigTrace.Trace(TRACE_CHANNEL, "Step 1 - start a transaction if necessary");
            // A transaction is started only if none is active. Nothing in this method commits or
            // aborts it, so a transaction opened here stays open for the caller.
            if (context.isTransactionActive() == false) {
                context.start(true);
            }

            // *** Step 2 - expand
            ConfigTrace.Trace(TRACE_CHANNEL, "Step 2 - expand");

            // 2.1 initialize the filter
            ConfigTrace.Trace(TRACE_CHANNEL, "2.1 initialize the configuration filter");
            // The filter must be registered under EXPAND_FILTER_NAME before the expand command
            // names it in "filter $3", and it is released only after the expand returns.
            MqlUtil.mqlCommand(context, "execute program $1 $2 $3 $4 $5",
                    new String[] { MQL_CONFIG_FILTER_FACTORY, METHOD_INIT, EXPAND_FILTER_NAME, "binary", filterBinary });

            // 2.2 expand
            ConfigTrace.Trace(TRACE_CHANNEL, "2.2 execute expand");
            // Recursing to level 1 keeps only the computed allocations directly on this graph
            // master.
            String recurseLevel = "1";

            String expandResult = MqlUtil.mqlCommand(context, "expand bus $1 from relationship $2 filter $3 recurse to $4 select rel $5",
                    new String[] { this.physicalID, xRevisionStrings.relComputedAllocation, EXPAND_FILTER_NAME, recurseLevel,
                            xRevisionStrings.targetPIDAttrRead });

            // 2.3 release the configured filter
            ConfigTrace.Trace(TRACE_CHANNEL, "2.3 release the configuration filter");
            MqlUtil.mqlCommand(context, "execute program $1 $2 $3", new String[] { MQL_CONFIG_FILTER_FACTORY, METHOD_RELEASE, EXPAND_FILTER_NAME });

            ConfigTrace.Trace(TRACE_CHANNEL, "expandResult : " + expandResult);

            String localPID;
            if (expandResult != null && !expandResult.isEmpty()) {

                int indexTargetPID = 0;
                int indexSearch = 0;
                // The loop ends only when indexOf returns -1, meaning no selectable is left in the
                // remaining expand output.
                do {
                    indexSearch = expandResult.indexOf(xRevisionStrings.targetPIDAttrRead);

                    if (indexSearch != -1) {
                        // the 32 characters PID starts 40 characters after the selectable
                        localPID = expandResult.substring(indexSearch + 40, indexSearch + 40 + 32);
                        expandResult = expandResult.substring(indexSearch + 40 + 32);

                        ConfigTrace.Trace(TRACE_CHANNEL, "localPID : " + localPID);
                        ConfigTrace.Trace(TRACE_CHANNEL, "expandResult : " + expandResult);

                        allocatedModelVersions.add(localPID);
                    }

                    indexTargetPID = indexSearch;

                } while (indexTargetPID > -1);
            }

        } catch (Exception e) {
            ConfigTrace.Trace(TRACE_CHANNEL, "expand exception " + e.getMessage());
            ConfigTrace.TraceOut(TRACE_CHANNEL);
            throw e;
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
    }

    /*
     * This method builds the XML filter selecting the revision of the input xRevision element.
     */
    private String getXMLFilter(Context context, IxRevisionGraphElement inputxRevision) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getXMLFilter");

        String xML = "";
        xML += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xML += "<CfgFilterExpression xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"urn:com:lanvebex:config\" xs:schemaLocation=\"urn:com:lanvebex:config CfgFilterExpression.xsd\" >";
        xML += "<FilterSelection SelectionMode=\"Strict\">";
        // The input element's revision is inserted between quotes exactly as returned by
        // getRevision.
        xML += "<XRevision><Single Revision=\"" + inputxRevision.getRevision(context) + "\"/></XRevision>";
        xML += "</FilterSelection></CfgFilterExpression>";

        ConfigTrace.Trace(TRACE_CHANNEL, "XML filter : " + xML);
        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return xML;
    }

    private String getXMLFilter(String treeName, String selectedSingleItem, String singleRevision) {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getXMLFilter");

        String xML = "";

        xML += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xML += "<CfgFilterExpression xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"urn:com:lanvebex:config\" xs:schemaLocation=\"urn:com:lanvebex:config CfgFilterExpression.xsd\">";
        xML += "<FilterSelection SelectionMode=\"Strict\">";
        xML += "<TreeSeries Type=\"ProductState\" Name=\"" + treeName + "\">";
        xML += "<Single Name=\"" + selectedSingleItem + "\" Revision=\"" + singleRevision + "\"/>";
        xML += "</TreeSeries></FilterSelection></CfgFilterExpression>";

        ConfigTrace.Trace(TRACE_CHANNEL, "XML filter : " + xML);
        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return xML;
    }

    /**
     * Update the title on each revision connected to the graph master
     *
     * @param context context
     * @exception Exception if the operation fails
     */
    public void updateTitles(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "updateTitles");

        // The display name is computed once and copied into the Title attribute of every revision
        // linked to this master; empty revision PIDs are skipped.
        String displayName = this.getDisplayName(context);

        ConfigTrace.Trace(TRACE_CHANNEL, "displayName : " + displayName);

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        busSelects.add("to[" + xRevisionStrings.relRevToMaster + "].from.physicalid");

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);
        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            StringList xRevisionPIDs = obj.getSelectDataList("to[" + xRevisionStrings.relRevToMaster + "].from.physicalid");
            if (xRevisionPIDs != null && xRevisionPIDs.size() > 0) {
                String cmd = "mod bus $1 $2 $3";
                for (int i = 0; i < xRevisionPIDs.size(); i++) {
                    String xRevisionPID = xRevisionPIDs.get(i);
                    if (xRevisionPID != null && !xRevisionPID.isEmpty()) {
                        ConfigTrace.Trace(TRACE_CHANNEL, "updating xRevisionElement : " + xRevisionPID);
                        MqlUtil.mqlCommand(context, cmd, new String[] { xRevisionPID, xRevisionStrings.TitleAttrWrite, displayName });
                    }
                }
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
    }

    /**
     * Retrieve the Primary Reference PID connected to the graph master
     *
     * @param context context
     * @return the Primary Reference PID
     * @exception Exception if there are multiple Primary Reference PID
     */
    public String getPrimaryReferencePID(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getPrimaryReferencePID");

        String primaryPID = null;

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        busSelects.add("from[" + xRevisionStrings.relxRevisionPrimary + "].to.physicalid");

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);
        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            StringList allPIDs = obj.getSelectDataList("from[" + xRevisionStrings.relxRevisionPrimary + "].to.physicalid");
            ConfigTrace.Trace(TRACE_CHANNEL, "allPIDs : " + allPIDs);
            // More than one primary relationship throws. None returns null.
            if (allPIDs != null && allPIDs.size() > 1) {
                ConfigTrace.Trace(TRACE_CHANNEL, "Error, found multiple primary relationships to " + allPIDs);
                ConfigTrace.TraceOut(TRACE_CHANNEL);
                throw new Exception("Error, found multiple primary relationships to " + allPIDs);
            }
            if (allPIDs != null && allPIDs.size() == 1) {
                primaryPID = allPIDs.get(0);
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return primaryPID;
    }

    /**
     * Retrieve the Reference PIDs connected to the graph master with a context relationship
     *
     * @param context context
     * @return the Reference PIDs
     * @exception Exception if the operation fails
     */
    public Set<String> getUsingReferencePIDs(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getUsingReferencePIDs");

        // The Set holds each using reference once, and is empty when there is none.
        Set<String> usingReferencePIDs = new HashSet();

        // create StringList with objectId.
        String[] objectIds = new String[1];
        objectIds[0] = physicalID;

        StringList busSelects = new StringList();
        busSelects.add("to[" + xRevisionStrings.relxRevisionContext + "].from.physicalid");

        BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelects, false);
        int size = objects.size();
        for (int idx = 0; idx < size; idx++) {
            BusinessObjectWithSelect obj = (BusinessObjectWithSelect) objects.getElement(idx);
            StringList allPIDs = obj.getSelectDataList("to[" + xRevisionStrings.relxRevisionContext + "].from.physicalid");
            ConfigTrace.Trace(TRACE_CHANNEL, "allPIDs : " + allPIDs);
            if (allPIDs != null && allPIDs.size() > 0) {
                usingReferencePIDs.addAll(allPIDs);
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return usingReferencePIDs;
    }

    /**
     * This method provides an interface to retrieve the xRevisionElements of the xRevision Graph Master
     * 
     * @param context context
     * @param input String representing an input revision. Can be null
     * @return a Map having as an entry the PID of each Product Configuration as a key and its compiled filter
     *         pointing to an xRevision as a value
     * 
     */
    public Map<String, String> getProductConfigurations(Context context, String input) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getProductConfigurations");
        ConfigTrace.Trace(TRACE_CHANNEL, "xRevisionElement revision : " + input);

        HashMap<String, String> configuredAppleAsObjects = new HashMap();

        HashSet<String> setOfxRevisionElementsPIDs = new HashSet<String>();
        Map<String, String> mapNodeIndex = new HashMap<String, String>();

        StringList selects = new StringList();
        selects.add("to[" + xRevisionStrings.relRevToMaster + "].from.physicalid");
        selects.add("to[" + xRevisionStrings.relRevToMaster + "].from.revision");
        selects.add("to[" + xRevisionStrings.relRevToMaster + "].from." + xRevisionStrings.NodeIndexAttrRead);

        BusinessObjectWithSelectList objectList = BusinessObject.getSelectBusinessObjectData(context, StringList.create(physicalID), selects, false);

        BusinessObjectWithSelect pObj;
        int size = objectList.size();
        for (int i = 0; i < size; i++) {
            pObj = (BusinessObjectWithSelect) objectList.getElement(i);
            StringList listPID = pObj.getSelectDataList("to[" + xRevisionStrings.relRevToMaster + "].from.physicalid");
            StringList listRevision = pObj.getSelectDataList("to[" + xRevisionStrings.relRevToMaster + "].from.revision");
            StringList listNodeIndex = pObj.getSelectDataList("to[" + xRevisionStrings.relRevToMaster + "].from." + xRevisionStrings.NodeIndexAttrRead);

            String xRevisionElementRevision = null;
            String xRevisionElementPID = null;
            String nodeIndex = null;

            // The PID, revision and node index lists are paired by index and must all have the
            // same length, or this object contributes nothing.
            if (listPID != null && listRevision != null && listNodeIndex != null && listPID.size() > 0 && listPID.size() == listRevision.size()
                    && listPID.size() == listNodeIndex.size()) {
                for (int idx = 0; idx < listPID.size(); idx++) {
                    xRevisionElementPID = listPID.get(idx);
                    xRevisionElementRevision = listRevision.get(idx);
                    nodeIndex = listNodeIndex.get(idx);

                    // A null input keeps every element that has a node index. Otherwise only
                    // elements whose revision equals the input exactly are kept.
                    if (input == null && xRevisionElementPID != null && nodeIndex != null) {
                        // if no revision specified in the method call, every xRevisionElement is kept
                        setOfxRevisionElementsPIDs.add(xRevisionElementPID);
                        mapNodeIndex.put(xRevisionElementPID, nodeIndex);
                    } else if (xRevisionElementPID != null && xRevisionElementRevision != null && input.equals(xRevisionElementRevision)
                            && nodeIndex != null) {
                        setOfxRevisionElementsPIDs.add(xRevisionElementPID);
                        mapNodeIndex.put(xRevisionElementPID, nodeIndex);
                    }
                }
            }
        }

        // With no matching element, the returned map is empty and no model version is queried.
        if (setOfxRevisionElementsPIDs.size() > 0) {
            getPCFromxRevElements(context, setOfxRevisionElementsPIDs, mapNodeIndex, configuredAppleAsObjects);
        } else {
            ConfigTrace.Trace(TRACE_CHANNEL, "There is no xRevisionElement for the input revision");
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
        return configuredAppleAsObjects;
    }

    /**
     * This method retrieve Product Configurations related with model versions
     * allocated to the xRevisionElements of the xRevisionGraphMaster
     * 
     * @param context context
     * @param setOfxRevisionElementsPIDs the list of xRevision elements PID
     * @param mapNodeIndex a Map containing the Node Index with as key the xRevision element PID
     * @param configuredAppleAsObjects the Map of configured apple as objects
     * 
     */
    private void getPCFromxRevElements(Context context, HashSet<String> setOfxRevisionElementsPIDs, Map<String, String> mapNodeIndex,
            Map<String, String> configuredAppleAsObjects) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getPCFromxRevElements");

        HashSet<String> modelVersionsSet = new HashSet();
        Map<String, String> modelVersionPIDxRevisionPIDMap = new HashMap();

        StringList allocatedModelVersionsList;
        for (String xRevisionElementPID : setOfxRevisionElementsPIDs) {
            xRevisionGraphElement element = new xRevisionGraphElement(xRevisionElementPID, xRevisionStrings.revisionType);

            allocatedModelVersionsList = new StringList();
            element.getExistingxRevisionScopeRels(context, allocatedModelVersionsList, new StringList());
            modelVersionsSet.addAll(allocatedModelVersionsList);

            // Each element may be allocated to at most one model version; two or more throw. An
            // element without an allocation is skipped and has no entry in the model version map.
            if (allocatedModelVersionsList.size() == 0) {
                ConfigTrace.Trace(TRACE_CHANNEL,
                        "no Model Versions allocated for xRevisionElement " + xRevisionElementPID);
            } else if (allocatedModelVersionsList.size() == 1) {
                // If two elements are allocated to the same model version, the one iterated last
                // overwrites the other, and HashSet order is unspecified.
                modelVersionPIDxRevisionPIDMap.put(allocatedModelVersionsList.get(0), xRevisionElementPID);
            } else {
                ConfigTrace.Trace(TRACE_CHANNEL,
                        "Error, found multiple Model Versions allocated for xRevisionElement " + xRevisionElementPID);
                ConfigTrace.TraceOut(TRACE_CHANNEL);
                throw new Exception("Error, found multiple Model Versions allocated for xRevisionElement " + xRevisionElementPID);
            }
        }

        if (modelVersionsSet.size() > 0) {
            getPCFromModelVersions(context, modelVersionsSet, mapNodeIndex, modelVersionPIDxRevisionPIDMap, configuredAppleAsObjects);
        } else {
            ConfigTrace.Trace(TRACE_CHANNEL, "There is no allocated Model Version for the xRevisionElement(s)");
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
    }

    /**
     * This method retrieve Product Configurations related with the model versions
     * allocated to the xRevisionElements of the xRevisionGraphMaster
     * 
     * @param context context
     * @param modelVersionsSet the list of Model Versions PID
     * @param mapNodeIndex a Map containing the Node Index with as key the xRevision element PID
     * @param modelVersionPIDxRevisionPIDMap a Map between Model Versions and xRevision element allocated to them
     * @param configuredAppleAsObjects the Map of configured apple as objects
     * 
     */
    private void getPCFromModelVersions(Context context, HashSet<String> modelVersionsSet, Map<String, String> mapNodeIndex,
            Map<String, String> modelVersionPIDxRevisionPIDMap, Map<String, String> configuredAppleAsObjects) throws Exception {
        ConfigTrace.TraceIn(TRACE_CHANNEL, "getPCFromModelVersions");

        // The following lists are putted together, each time we add a PC with one PC filter compiled form,
        // we add the associated model version in "modelVersionList" and the associated node index in "nodeIndexList"
        // (to respect the order of the lists)
        // By this way, we can implement the TransformMVToXRev operation.
        List<String> pcsList = new ArrayList<String>();
        List<String> pcFilterCompiledFormsList = new ArrayList<String>();
        List<String> pcFilterCompiledFormsListAfterTransformation;
        List<String> modelVersionList = new ArrayList<String>();
        List<String> nodeIndexList = new ArrayList<String>();

        StringList modelVersionsList = new StringList();
        for (String mv : modelVersionsSet) {
            modelVersionsList.add(mv);
        }

        StringList selects = new StringList();
        selects.add("physicalid");
        selects.add("from[Product Configuration].to.physicalid");
        selects.add("from[Product Configuration].to.attribute[Filter Compiled Form]");

        // Get an iterator on (modelVersion_PID, productConfiguration_PID, compiledFilterSemicolon) triplets
        BusinessObjectWithSelectList objectList = BusinessObject.getSelectBusinessObjectData(context, modelVersionsList, selects, false);

        BusinessObjectWithSelect pObj;
        int size = objectList.size();
        for (int i = 0; i < size; i++) {
            // Get the model_PID, list of product configuration_PID, and list of compiled Semicolon filter
            pObj = (BusinessObjectWithSelect) objectList.getElement(i);

            String modelVersionPID = pObj.getSelectData("physicalid");
            String xRevisionElementPID = modelVersionPIDxRevisionPIDMap.get(modelVersionPID);

            StringList pcPID_List = pObj.getSelectDataList("from[Product Configuration].to.physicalid");

            StringList compiledFilterSemicolon_List = pObj.getSelectDataList("from[Product Configuration].to.attribute[Filter Compiled Form]");

            if (pcPID_List != null && pcPID_List.size() > 0 && compiledFilterSemicolon_List != null
                    && pcPID_List.size() == compiledFilterSemicolon_List.size()) {
                ConfigTrace.Trace(TRACE_CHANNEL, "Model Version : " + modelVersionPID);
                for (int j = 0; j < pcPID_List.size(); j++) {
                    String productConfiguration_ID = pcPID_List.get(j);
                    String compiledFilterSemicolon = compiledFilterSemicolon_List.get(j);
                    ConfigTrace.Trace(TRACE_CHANNEL,
                            "   Product Configuration : " + productConfiguration_ID + "  Filter compiled form : " + compiledFilterSemicolon);

                    if (productConfiguration_ID != null && compiledFilterSemicolon != null) {

                        pcsList.add(productConfiguration_ID);
                        pcFilterCompiledFormsList.add(compiledFilterSemicolon);

                        // A product configuration whose model version maps to no element, or whose
                        // element has no node index, is still added to pcsList. The lists then
                        // differ in size, no transformation runs and no result is written.
                        if (xRevisionElementPID != null && !xRevisionElementPID.isEmpty()) {
                            modelVersionList.add(modelVersionPID);

                            String nodeIndex = mapNodeIndex.get(xRevisionElementPID);

                            // Worked example: "0-38" becomes "38-38"; an index without a hyphen is
                            // passed unchanged.
                            if (nodeIndex != null && !nodeIndex.isEmpty()) {

                                // Replace the part before the '-' by the node index suffix, for example 0-38 becomes 38-38

                                int indexOfHyphen = nodeIndex.indexOf("-");
                                if (indexOfHyphen > -1) {
                                    String nodeIndexSuffix = nodeIndex.substring(indexOfHyphen + 1);
                                    nodeIndex = nodeIndexSuffix + "-" + nodeIndexSuffix;
                                }

                                nodeIndexList.add(nodeIndex);

                                ConfigTrace.Trace(TRACE_CHANNEL,
                                        "      corresponding xRevisionElement : " + xRevisionElementPID + "  Node Index : " + nodeIndex);
                            }
                        }
                    }
                }
            }
        }

        try {
            // We have received in this method, one PC filter having TargetPIDs associated to modelVersions
            // We want to transform all TargetPIDs in TargetPIDs associated xRevision elements following allocation between the two graphs

            // Warning, we must ensure that there is a one to one matching between the three lists : "pcFilterCompiledFormsList" and
            // "modelVersionList" and "nodeIndexList"

            if (pcFilterCompiledFormsList.size() > 0 && pcFilterCompiledFormsList.size() == modelVersionList.size()
                    && modelVersionList.size() == nodeIndexList.size()) {

                pcFilterCompiledFormsListAfterTransformation = ConfigServicesToolbox.getFilteringServices().transformMVtoXRevInPC(
                        pcFilterCompiledFormsList, // original list of filter forms received
                        modelVersionList, // original list of model versions
                        nodeIndexList // list of xRevision elements to use to replace the Model Versions
                );
            } else {
                pcFilterCompiledFormsListAfterTransformation = null;
            }

        } catch (Exception e) {
            ConfigTrace.Trace(TRACE_CHANNEL, "Error during the computation of PC filter compiled forms from MV to xRev");
            ConfigTrace.TraceOut(TRACE_CHANNEL);
            throw new Exception("Error during the computation of PC filter compiled forms from MV to xRev");
        }

        // Return results : Map of configuration {key,value} = {PCPID,FilterWithRev}

        if (pcFilterCompiledFormsListAfterTransformation != null && pcsList.size() == pcFilterCompiledFormsList.size()
                && pcsList.size() == pcFilterCompiledFormsListAfterTransformation.size()) {
            for (int i = 0; i < pcsList.size(); i++) {
                String pcPID = pcsList.get(i);
                String pcCompiledFilterFormWithMV = pcFilterCompiledFormsList.get(i);
                String pcCompiledFilterFormWithRev = pcFilterCompiledFormsListAfterTransformation.get(i);

                ConfigTrace.Trace(TRACE_CHANNEL, "PCPID               : " + pcPID);
                ConfigTrace.Trace(TRACE_CHANNEL, "   PCBinaryWithMV   : " + pcCompiledFilterFormWithMV);
                ConfigTrace.Trace(TRACE_CHANNEL, "   PCBinaryWithxRev : " + pcCompiledFilterFormWithRev);

                configuredAppleAsObjects.put(pcPID, pcCompiledFilterFormWithRev);
            }
        }

        ConfigTrace.TraceOut(TRACE_CHANNEL);
    }
}
