/*
 * Models one configured baseline revision whose content is defined by change actions, keeping two
 * in-memory specifications that are loaded from and saved back to attributes of its business
 * object. The full spec is a flat set of change action ids, and the local spec maps each
 * explicitly chosen change action to its implicit change actions tagged New or Inherited. The
 * constructor loads and parses both, and defineContentChangeBased and the update methods edit
 * them, recompute implicits through the change action utility, write them back as a comma list and
 * a JSON text, and hand them to ConfigurationRevisionEffectivityManager. The define, revise,
 * attach and detach methods first reload the object's attributes and require modify access and a
 * Private or In Work state.
 */
package com.lanvebex.plm.configrevision.impl;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionConfigurationRevisionUtil;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionForConfigurationRevision;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.configrevision.itf.ConfigurationRevisionChangeDefinition;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.RealizedForCPID;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;

/**
 * Holds the revision's identity, its cached attribute map and the two change specifications as
 * mutable instance state, so an instance reflects the database only as of its last reload or
 * write; the methods that edit the specifications work on this state and then persist it.
 */
public class ConfigurationRevisionImpl implements IConfigurationRevision {

    // attributes from the modeler
    private String								physicalID						= null;
    /**
     * Family id read from the selectable from[isVersionOf].to.attribute[familyId] at construction;
     * passed as the root reference to the change action utility, to each effectivity manager and
     * to attachFilter, and not reloaded by the methods that refresh the attribute map.
     */
    private String								rootReferencePID				= null;
    /**
     * Selectable-to-value map for this object as returned by
     * ConfigurationRevisionTools.retrieveObjects; replaced on each reload, and patched in place
     * after interface and attribute writes so later checks in the same instance see the new values
     * without another query.
     */
    private Map<String, String>					listOfAttributes				= null;

    /**
     * Every change action id in scope, explicit or implicit, New or Inherited; persisted as a
     * comma-separated list in FullChangeSpecification. Example: explicit A with implicits X (New)
     * and Y (Inherited) contributes A, X and Y to this set.
     */
    private HashSet<String>						fullChangesSpec					= new HashSet<String>();
    /**
     * Explicit change action id mapped to its implicit change action ids, each tagged New or
     * Inherited as decided in getImplicitChanges; persisted as JSON in LocalChangeSpecification.
     * An explicit without implicits is stored with an empty map.
     */
    private HashMap<String, HashMap<String, String>>localChangesSpec				= new HashMap<String, HashMap<String, String>>();
    /**
     * Read once per instance: effectivities are computed at the end of defineContentChangeBased
     * unless the environment variable CFG_deactivateCfgRevEffComputation is defined, whatever its
     * value.
     */
    private boolean								activateEffectivityComputation	= null == System.getenv("CFG_deactivateCfgRevEffComputation");

    /**
     * Loads the object named by r_ConfigurationRevisionID, rejects it unless a type is returned
     * and that type is a kind of ConfiguredBaseline, then fills the id fields and parses both
     * stored specifications; each failure path closes its trace before throwing.
     */
    public ConfigurationRevisionImpl(Context context, String r_ConfigurationRevisionID) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "ConfigurationRevisionImpl");
        // The query and parsing run under the user agent opened here; the try-with-resources
        // closes the switch on every exit, including the throws below.
        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(context, "ConfigRevisionModeler");) {
            
            List<String> physicalIds = new ArrayList<String>();
            physicalIds.add(r_ConfigurationRevisionID);

            Map<String, Map<String, String>> attributes = null;
            try {
                ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
                attributes = tools.retrieveObjects(context, physicalIds);
            } catch (Exception ex) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw ex;
            }

            if (attributes == null) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw new Exception("The query on ConfigurationRevision returns a null pointer");
            }

            // retrieveObjects results are keyed by physical id, so the row is looked up with the
            // id passed in; a missing row is an error rather than an empty revision.
            listOfAttributes = attributes.get(r_ConfigurationRevisionID);
            if (listOfAttributes == null) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw new Exception("The query on ConfigurationRevision returns a null list of attributes");
            }

            // checks on the type
            String type = listOfAttributes.get("type");
            // An empty type string is rejected the same way as a missing one.
            if (type == null || type.isEmpty()) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw new Exception("The query on ConfigurationRevision did not return a type for the input object");
            }
            // The type check goes through the dictionary, so subtypes of ConfiguredBaseline are
            // accepted as well.
            if (! ConfigInfraDicoAccess.isKindOfType(context, type, "ConfiguredBaseline")) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw new Exception("The input object is not a ConfiguredBaseline");
            }

            // store ID
            physicalID = listOfAttributes.get("physicalid");
            ConfigTrace.Trace("ConfigRevisionModeler", "ConfigurationRevision physicalid : " + physicalID);

            // physicalID was taken from the returned attributes rather than from the constructor
            // argument, and it is the key every later reload and write uses.
            rootReferencePID = listOfAttributes.get("from[isVersionOf].to.attribute[familyId]");

            // store Changes specifications
            storeChangesSpecifications();

            // display the derived information
            displayChangesSpecifications();
        }
        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Fills fullChangesSpec and localChangesSpec from the cached attribute values; entries are
     * added or put, never cleared first, so the specs start empty only because this runs from the
     * constructor. Empty or absent attributes leave them empty.
     */
    private void storeChangesSpecifications() throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "storeChangesSpecifications");

        if (listOfAttributes != null) {
            // full
            String fullDBSpec = listOfAttributes.get("attribute[ConfigurationBaselineByChange.FullChangeSpecification]");
            if (fullDBSpec != null && !fullDBSpec.isEmpty()) {
                ConfigTrace.Trace("ConfigRevisionModeler", "fullDBSpec : " + fullDBSpec);

                // Plain split with no trimming: "A,B,A" yields the set {A, B}, and the text
                // written by convertFullListIntoString reads back to the same set.
                String[] atomicSn = fullDBSpec.split(",");
                for (String s : atomicSn) {
                    fullChangesSpec.add(s);
                    ConfigTrace.Trace("ConfigRevisionModeler", "  adding " + s + " to the fullChangesSpec hashset");
                }
            }

            // local
            String localDBSpec = listOfAttributes.get("attribute[ConfigurationBaselineByChange.LocalChangeSpecification]");
            if (localDBSpec != null && !localDBSpec.isEmpty()) {

                ConfigTrace.Trace("ConfigRevisionModeler", "localDBSpec : " + localDBSpec);

                JsonParser.Event event;
                JsonParser parser;
                String next = null;

                // objectCounter counts nesting depth of arrays only: 0 inside the top object, 1
                // inside the "local" array, 2 inside one explicit's array of implicits.
                // START_OBJECT and END_OBJECT do not change it.
                int objectCounter = 0;
                String jsonVersion = null;
                HashMap<String, String> implicitsOfExplicit = null;
                String explicitCaPID = null;
                String implicitCaPID = null;
                String implicitCaState = null;

                // Expected shape, as produced by convertLocalListIntoJSon:
                // {"version":"1.0","local":[{"A":[{"X":"New"},{"Y":"Inherited"}]},{"B":[]}]}. Keys
                // at depth 0 and 1 all land in explicitCaPID, so "version" and "local" pass
                // through it too, but "A" overwrites them before any array at depth 2 closes.
                parser = Json.createParser(new StringReader(localDBSpec));
                while (parser.hasNext()) {
                    event = parser.next();
                    next = null;
                    switch(event) {
                        case START_ARRAY:
                            objectCounter++;

                            // A fresh map per explicit; entering depth 2 means the key just read
                            // at depth 1 was an explicit id. For "B":[] the map stays empty and B
                            // is still stored with it.
                            if (objectCounter == 2) {
                                // initialize the map of local changes per explicit change action PID
                                implicitsOfExplicit = new HashMap<String, String>();
                            }

                            break;

                        case END_ARRAY:
                            objectCounter--;
                            // Closing an implicit array returns to depth 1, where the map is
                            // stored under the last key read and that id is cleared. Tracing A
                            // from the example: X and Y are committed on their END_OBJECT events,
                            // then A -> {X=New, Y=Inherited} is stored here. Closing the outer
                            // "local" array drops to 0, so it stores nothing.
                            if (objectCounter == 1) {
                                // end of an explicit CA with implicits
                                // store the info in the local changes spec hashmap
                                if (explicitCaPID != null) {
                                    localChangesSpec.put(explicitCaPID, implicitsOfExplicit);
                                    explicitCaPID = null;
                                }
                            }
                            break;

                        // Each implicit is its own one-key object, so its closing brace is the
                        // point to commit the pair; an object missing a key or a string state is
                        // dropped, and both holders are reset for the next object.
                        case END_OBJECT:
                            // Detect implicit changes
                            if (objectCounter == 2) {
                                if (implicitCaPID != null && implicitCaState != null) {
                                    implicitsOfExplicit.put(implicitCaPID, implicitCaState);
                                    ConfigTrace.Trace("ConfigRevisionModeler", "  implicit CA PID : " + implicitCaPID + "  state : " + implicitCaState + "  for explicit CA PID : " + explicitCaPID);
                                }
                                implicitCaPID = null;
                                implicitCaState = null;
                            }
                            break;

                        // At depth 2 a key is an implicit id; at any other depth it is taken as an
                        // explicit id, which is why the top-level keys also pass through
                        // explicitCaPID.
                        case KEY_NAME:
                            next = parser.getString();
                            if (objectCounter == 2) {
                                implicitCaPID = next;
                            }
                            else {
                                explicitCaPID = next;
                            }
                            break;

                        // A string at depth 2 is an implicit's state and a string at depth 0 is
                        // the version value; strings at depth 1 are ignored.
                        case VALUE_STRING:
                            next = parser.getString();
                            if (objectCounter == 2) {
                                implicitCaState = next;
                            }
                            else if (objectCounter == 0){
                                jsonVersion = next;
                            }
                            break;

                        // Numbers are read but not kept; the format written by
                        // convertLocalListIntoJSon contains none.
                        case VALUE_NUMBER:
                            next = parser.getString();
                            break;

                        case VALUE_FALSE:
                        case VALUE_NULL:
                        case VALUE_TRUE:
                        default:
                            break;
                    }
                }

                ConfigTrace.Trace("ConfigRevisionModeler", "Json version : " + jsonVersion);
            }
        }
        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Writes both specifications to the trace and changes nothing; it is called after edits so the
     * trace shows the state about to be persisted.
     */
    private void displayChangesSpecifications() throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "displayChangesSpecifications");

        // Full Changes
        ConfigTrace.Trace("ConfigRevisionModeler", "");
        ConfigTrace.Trace("ConfigRevisionModeler", "Full Changes Specification");
        if (fullChangesSpec.size() > 0) {
            Iterator<String> iter = fullChangesSpec.iterator();
            while(iter.hasNext()) {
                ConfigTrace.Trace("ConfigRevisionModeler", "   ChangeAction PID : " + iter.next());
            }
        }
        else {
            ConfigTrace.Trace("ConfigRevisionModeler", "   <empty>");
        }

        // Local Changes
        ConfigTrace.Trace("ConfigRevisionModeler", "");
        ConfigTrace.Trace("ConfigRevisionModeler", "Local Changes Specification");
        if (localChangesSpec.size() > 0) {
            Iterator<String> iter1 = localChangesSpec.keySet().iterator();
            String s;
            String implicit;
            while(iter1.hasNext()) {
                s = iter1.next();
                ConfigTrace.Trace("ConfigRevisionModeler", "   ChangeAction PID : " + s);

                HashMap<String, String> h = localChangesSpec.get(s);
                if (h.size() > 0) {
                    Iterator<String> iter2 = h.keySet().iterator();
                    while(iter2.hasNext()) {
                        implicit = iter2.next();
                        ConfigTrace.Trace("ConfigRevisionModeler", "      implicit ChangeAction PID : " + implicit + "  state : " + h.get(implicit));
                    }
                }
                else {
                    ConfigTrace.Trace("ConfigRevisionModeler", "      no implicit ChangeAction for this ChangeAction");
                }
            }
        }
        else {
            ConfigTrace.Trace("ConfigRevisionModeler", "   <empty>");
        }
        ConfigTrace.Trace("ConfigRevisionModeler", "");

        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Returns the field itself rather than a copy, so anything the caller adds or removes changes
     * this instance's full specification, though not the stored attribute until a later write.
     */
    public HashSet<String> getFullChangesSpec() {
        return fullChangesSpec;
    }

    // Defines the realized content of the ConfigurationRevision from a
    // collection of Change Actions and returns the resulting realized
    // changes with their change status
    @Override
    public Map<String, com.lanvebex.plm.configrevision.itf.ConfigurationRevisionChangeDefinition> defineContentChangeBased(Context r_Context, List<String> r_changeActionIDForcontentDefinition) throws Exception {

        // Input ids become explicit when they are not yet explicit and are either outside the full
        // set or present only as a New implicit, and explicit ids absent from the input are
        // pruned. The new specifications are written back, the result is read from memory by
        // getContentChangeBased, and effectivities are recomputed from the new ids and the pruned
        // ones. If retrieveObjects returns null the method does nothing and returns null.
        ConfigTrace.TraceIn("ConfigRevisionModeler", "defineContentChangeBased");

        Map<String, ConfigurationRevisionChangeDefinition> result = null;
        // Everything below, including the database writes and the effectivity computation, runs
        // under the user agent opened here.
        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(r_Context, "ConfigRevisionModeler");) {
            // get the current information from the modeler

            List<String> physicalIds = new ArrayList<String>();
            physicalIds.add(physicalID);

            Map<String, Map<String, String>> attributes = null;
            try {
                ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
                // Reloads this object by its stored physical id so the access and state checks and
                // the interface flag used later are current, not those cached at construction.
                attributes = tools.retrieveObjects(r_Context, physicalIds);
            } catch (Exception ex) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw ex;
            }

            if (attributes != null) {

                listOfAttributes = attributes.get(physicalID);
                if (listOfAttributes == null) {
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The query on ConfigurationRevision returns a null list of attributes");
                }

                // checks on access

                // modifiable
                String verifyModifAccess = listOfAttributes.get("current.access[modify]");
                // Access is granted only when the selectable returns exactly TRUE; a missing value
                // counts as no access.
                if (verifyModifAccess == null || !verifyModifAccess.equals("TRUE")) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not modifiable by the current user");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not modifiable by the current user");
                }

                // not in a read only state
                String verifyCurrent = listOfAttributes.get("current");
                // Only the Private and In Work states accept edits; any other state, or none, is
                // rejected.
                if (verifyCurrent == null || !(verifyCurrent.equals("Private") || verifyCurrent.equals("In Work"))) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not Private or In Work");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not Private or In Work");
                }

                // checks on input list, they must exist and be not cancelled
                if (r_changeActionIDForcontentDefinition != null && r_changeActionIDForcontentDefinition.size() > 0) {

                    try {
                        ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
                        // The input is checked before either specification is touched, so an
                        // exception from this call leaves both unchanged.
                        tools.loadAndCheckChangeActionsAreNotCancelled(r_Context, r_changeActionIDForcontentDefinition);
                    } catch (Exception ex) {
                        ConfigTrace.TraceOut("ConfigRevisionModeler");
                        throw ex;
                    }

                } else {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The input list of ChangeActions is null or empty");
                }

                // let's build the new Full and Local specifications based on the input list of ChangeActions

                // ChangeActions that are explicitly modified by their links to the Configuration Revision
                HashSet<String> explicitChanges = new HashSet<String>();

                // pruned ChangeActions, they are removed from the Full Changes Spec
                HashSet<String> prunedChanges = new HashSet<String>();

                String cas;
                boolean newCompletedCa;
                int sizeTempList = 0;
                if (r_changeActionIDForcontentDefinition != null && r_changeActionIDForcontentDefinition.size() > 0) {

                    HashSet<String> tempActionList = new HashSet<String>();

                    // identify the ChangeActions that are new and compute their implicit ChangeActions
                    for (int i = 0 ; i < r_changeActionIDForcontentDefinition.size() ; i++ ) {
                        cas = r_changeActionIDForcontentDefinition.get(i);

                        newCompletedCa = false;

                        // An id already explicit is left as it is. Otherwise it becomes explicit
                        // if it is new to the full set, or if it is there only as a New implicit
                        // of another explicit. Example: full {A, X, Z}, local {A: {X=New}}; input
                        // [A, X, Z, W] makes X and W new explicits, leaves A alone and skips Z,
                        // which sits in the full set without being a New implicit.
                        if (! this.localChangesSpec.containsKey(cas)) {
                            ConfigTrace.Trace("ConfigRevisionModeler", "The input ChangeAction " + cas + " is not in the local Changes yet");

                            if (! this.fullChangesSpec.contains(cas)) {
                                ConfigTrace.Trace("ConfigRevisionModeler", "The input ChangeAction " + cas + " is not in the full Changes either, add it");
                                newCompletedCa = true;
                            }
                            else {
                                if (isChangeAlreadyImplicit(cas, "New")) {
                                    ConfigTrace.Trace("ConfigRevisionModeler", "The input ChangeAction " + cas + " is in the local Changes as a New implicit Change, add it");
                                    newCompletedCa = true;
                                }
                                else {
                                    ConfigTrace.Trace("ConfigRevisionModeler", "The input ChangeAction " + cas + " is in the full Changes, not as implicit Change in the local Changes, nothing to do");
                                }
                            }
                        }

                        // Only promoted ids go to getImplicitChanges; explicitChanges, later
                        // handed to the effectivity computation, also receives the implicits that
                        // call adds to the full set.
                        if (newCompletedCa) {
                            // the explicit changes are never pruned
                            tempActionList.add(cas);
                            explicitChanges.add(cas);
                        }
                    }

                    // tempActionList is empty when no input id qualified; getImplicitChanges then
                    // returns at once and existing explicits keep their stored implicits.
                    getImplicitChanges(r_Context, tempActionList, explicitChanges);
                }

                // build a list of ChangeActions from the local specification that are not in the input list anymore
                ArrayList<String> possiblePruned = new ArrayList<String>();
                // Pruning candidates are the explicits whose ids are not in the input; a null or
                // empty input marks all of them. The ids are collected first because the loop
                // below removes keys from localChangesSpec, which would invalidate this iterator.
                Iterator<String> iter = this.localChangesSpec.keySet().iterator();
                while(iter.hasNext()) {
                    cas = iter.next();

                    if (r_changeActionIDForcontentDefinition == null) {
                        ConfigTrace.Trace("ConfigRevisionModeler", "The old local ChangeAction " + cas + " is not in the input list of Changes anymore");

                        possiblePruned.add(cas);
                    }
                    else {
                        if (r_changeActionIDForcontentDefinition.size() == 0) {
                            ConfigTrace.Trace("ConfigRevisionModeler", "The old local ChangeAction " + cas + " is not in the input list of Changes anymore");

                            possiblePruned.add(cas);
                        }
                        else if (!r_changeActionIDForcontentDefinition.contains(cas)) {
                            ConfigTrace.Trace("ConfigRevisionModeler", "The old local ChangeAction " + cas + " is not in the input list of Changes anymore");

                            possiblePruned.add(cas);
                        }
                    }
                }

                if (possiblePruned.size() > 0) {
                    // Loop on the explicit changes that are pruned
                    String implicit;
                    HashMap<String, String> implicitHashmap;

                    // Each candidate is removed from localChangesSpec before its implicits are
                    // checked, so isChangeAlreadyImplicit looks only at explicits still held; a
                    // candidate processed later is still present while earlier ones are checked,
                    // and is judged on its own turn.
                    sizeTempList = possiblePruned.size();
                    for (int i=0 ; i < sizeTempList ; i++) {
                        cas = possiblePruned.get(i);

                        implicitHashmap = this.localChangesSpec.get(cas);
                        this.localChangesSpec.remove(cas);

                        Iterator<String> iter1 = implicitHashmap.keySet().iterator();
                        while (iter1.hasNext()) {
                            implicit = iter1.next();

                            // Inherited implicits were already in the full set when they were
                            // computed, so they stay; only New implicits can be removed.
                            if (implicitHashmap.get(implicit).equals("Inherited")) {
                                // the implicit is 'Inherited', it stays in the full list
                                ConfigTrace.Trace("ConfigRevisionModeler", "The implicit ChangeAction " + implicit + " is Inherited it cannot be removed from the full list");
                            }
                            else {
                                // the implicit is 'New'
                                if (this.localChangesSpec.containsKey(implicit)) {
                                    // the implicit is found as an explicit CA in the local changes spec
                                    ConfigTrace.Trace("ConfigRevisionModeler", "The implicit ChangeAction " + implicit + " is also found as an explicit ChangeAction it cannot be removed from the full list");
                                }
                                else {
                                    // the implicit is found as a New implicit CA in another explicit CA in the local changes spec map
                                    if (isChangeAlreadyImplicit(implicit, "New")) {
                                        ConfigTrace.Trace("ConfigRevisionModeler", "The implicit ChangeAction " + implicit + " is also found as an implicit New ChangeAction it cannot be removed from the full list");
                                    }
                                    else {
                                        // the implicit CA must be removed from the full spec
                                        ConfigTrace.Trace("ConfigRevisionModeler", "Removing the implicit ChangeAction " + implicit + " from the full list");
                                        // A New implicit leaves the full set only when no
                                        // remaining explicit is that id or lists it as New.
                                        // Example: pruned A has {X=New} and remaining B has
                                        // {X=New}, so X stays; if B did not list X, X is removed
                                        // and reported as pruned.
                                        this.fullChangesSpec.remove(implicit);

                                        prunedChanges.add(implicit);
                                    }
                                }
                            }
                        }

                        // remove the explicit CA from the full list
                        if (isChangeAlreadyImplicit(cas, "New")) {
                            // the explicit is found as a New implicit CA in another explicit CA in the local changes spec map
                            ConfigTrace.Trace("ConfigRevisionModeler", "The explicit ChangeAction " + cas + " is also found as an implicit New ChangeAction it cannot be removed from the full list");
                        }
                        else {
                            // the explicit CA must be removed from the full spec
                            ConfigTrace.Trace("ConfigRevisionModeler", "Removing the explicit ChangeAction " + cas + " from the full list");
                            // The pruned explicit itself stays in the full set when a remaining
                            // explicit lists it as a New implicit; it then appears only inside
                            // that explicit's list and is not reported as pruned.
                            this.fullChangesSpec.remove(cas);

                            prunedChanges.add(cas);
                        }
                    }
                }

                // Display the result then store it in the modeler
                this.displayChangesSpecifications();
                // Both texts are rebuilt from memory; updateAfterChangeActionDeletion persists
                // them the same way.
                String fullInApp = convertFullListIntoString();
                String localInJSon = convertLocalListIntoJSon();
                // With nothing left in either specification the interface is removed and no
                // attributes are written; otherwise the interface is ensured first, since the two
                // attributes written next are named after it.
                if (fullInApp.isEmpty() && localInJSon.isEmpty()) {
                    checkAndDeleteInterface(r_Context);
                } else {
                    checkAndCreateInterface(r_Context);
                    updateAttributes(r_Context, fullInApp, localInJSon);
                }

                // get the result
                result = getContentChangeBased(r_Context);

                // computation of the configuration revision effectivities
                if (activateEffectivityComputation) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "Computing right away the effectivities");
                    // Receives the new explicits and New implicits as changed and the pruned ids
                    // as removed; a false return becomes an exception after the specifications
                    // have already been written.
                    if (!this.computeContent(r_Context, explicitChanges, prunedChanges)) {
                        ConfigTrace.Trace("ConfigRevisionModeler", "computeContent failed");
                        ConfigTrace.TraceOut("ConfigRevisionModeler");
                        throw new Exception("computeContent failed");
                    }
                }

            }
        }
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Returns true when any explicit in localChangesSpec lists changeFamilyId with exactly
     * changeState; a listing with another state does not stop the scan. Example: X=Inherited under
     * A and X=New under B gives true for "New" whatever order the keys come in. Cost grows with
     * the number of explicits.
     */
    private boolean isChangeAlreadyImplicit(String changeFamilyId, String changeState)  throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "isChangeAlreadyImplicit");
        boolean result = false;

        if (localChangesSpec.size() > 0) {

            // Loop on the explicit CA stored in the local changes specification map and look inside their implicit CAs
            Iterator<String> iter = localChangesSpec.keySet().iterator();
            String cas;
            HashMap<String, String> implicitChanges;
            String state;
            while (iter.hasNext() && ! result) {
                cas = iter.next();
                implicitChanges = localChangesSpec.get(cas);

                state = implicitChanges.get(changeFamilyId);
                if (state != null) {
                    if (state.equals(changeState)) {
                        ConfigTrace.Trace("ConfigRevisionModeler", "The ChangeAction " + changeFamilyId + " is found as implicit with status " + changeState);
                        result = true;
                    }
                    else {
                        ConfigTrace.Trace("ConfigRevisionModeler", "The ChangeAction " + changeFamilyId + " is found as implicit but not with status " + changeState);
                    }
                }
            }
        }

        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Uses the cached interface flag: null or FALSE means the interface must be added, after
     * confirming the platform declares it, and any other value is taken as already present.
     */
    private void checkAndCreateInterface(Context context)  throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "checkAndCreateInterface");

        boolean createTheInterface = true;

        String interfaceExists = listOfAttributes.get("interface[ConfigurationBaselineByChange]");
        if (interfaceExists == null || interfaceExists.equals("FALSE")) {
            // the Interface does not exist, check it exist on the platform

            boolean interfaceIsDeclared = new ConfigurationRevisionTools().isCfgRevInterfaceDeclared(context);
            if (!interfaceIsDeclared) {
                ConfigTrace.Trace("ConfigRevisionModeler", "The interface ConfigurationBaselineByChange does not exist on the environment");
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw new Exception("The interface ConfigurationBaselineByChange does not exist on the environment");
            }
        }
        else {
            ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision already has the ConfigurationBaselineByChange interface");
            createTheInterface = false;
        }

        if (createTheInterface) {
            // update the ConfigurationRevision BusinessObject to add the Interface
            String physicalid = listOfAttributes.get("physicalid");

            String[] args = new String[2];
            args[0] = physicalid;
            args[1] = "ConfigurationBaselineByChange";

            // The physical id and interface name go in as $1 and $2 parameters of the command
            // rather than being concatenated into its text.
            MqlUtil.mqlCommand(context,
                    "modify bus $1 add interface $2",
                    args);

            // Recording TRUE in the cache makes a second call on the same instance skip the add
            // without another query.
            listOfAttributes.put("interface[ConfigurationBaselineByChange]", "TRUE");
        }

        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Removes the interface only when the cache says exactly TRUE, then records FALSE so
     * checkAndCreateInterface would add it again later in the same instance.
     */
    private void checkAndDeleteInterface(Context context)  throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "checkAndDeleteInterface");

        String interfaceExists = listOfAttributes.get("interface[ConfigurationBaselineByChange]");
        if (interfaceExists != null && interfaceExists.equals("TRUE")) {
            // The Interface exists, delete it

            // update the ConfigurationRevision BusinessObject to remove the Interface
            String physicalid = listOfAttributes.get("physicalid");

            String[] args = new String[2];
            args[0] = physicalid;
            args[1] = "ConfigurationBaselineByChange";

            MqlUtil.mqlCommand(context,
                    "modify bus $1 remove interface $2",
                    args);

            listOfAttributes.put("interface[ConfigurationBaselineByChange]", "FALSE");
        }
        else {
            ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision does not have the ConfigurationBaselineByChange interface");
        }

        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Asks the change action utility which of the given explicits realize changes under the root
     * reference and what their implicits are, then replaces each found explicit's entry in
     * localChangesSpec and adds it and its new implicits to the full set. Explicits not returned
     * are checked to be neither completed nor cancelled and kept with no implicits. Ids added to
     * the full set as implicits are also added to the caller's set.
     */
    private void getImplicitChanges(Context context, 
            HashSet<String> r_explicitChangeActionIDs,
            HashSet<String> newExplicitAndImplicitChangeActionIDs) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "getImplicitChanges");

        // Empty input skips the utility call entirely.
        if (r_explicitChangeActionIDs.size() == 0) {
            ConfigTrace.Trace("ConfigRevisionModeler", "No ChangeAction was added, nothing to do");
            ConfigTrace.TraceOut("ConfigRevisionModeler");
            return;
        }

        HashSet<String> openChangeActions = new HashSet<String>();

        // The utility is built for the root reference and receives a new empty set as its last
        // argument.
        IChangeActionConfigurationRevisionUtil changeUtil = ChangeActionFactory.CreateChangeActionFactory().createConfigurationRevisionUtil("getImplicitChanges", rootReferencePID, openChangeActions);
        changeUtil.loadAMOs(context);
        changeUtil.setExplicitChangeActionPhysicalIds(r_explicitChangeActionIDs);
        // A null result is handled below as if no explicit had realized changes, so all of them go
        // through the open-change check.
        List<IChangeActionForConfigurationRevision> changes = changeUtil.compute(context);

        String explicitChangeActionID;
        HashMap<String, String> implicitsOfExplicit = null;

        List<IChangeActionForConfigurationRevision> implicits;
        int nbImplicits;
        String implicitCaPID;

        IChangeActionForConfigurationRevision change;
        boolean isChangePresent;

        ArrayList<String> listOfDeletedChangeActions = new ArrayList<String>();

        // Loop on the explicit CA
        Iterator<String> iter = r_explicitChangeActionIDs.iterator();
        // Each explicit is looked up by a linear scan of the computed list, so the cost is
        // explicits times returned changes.
        while (iter.hasNext()) {
            explicitChangeActionID = iter.next();
            ConfigTrace.Trace("ConfigRevisionModeler", "ChangeActionPID : " + explicitChangeActionID);
            isChangePresent = false;

            // try to find the explicit CA in the changes CAs that actually impact the structure
            if (changes != null) {
                int size = changes.size();
                for (int ii = 0; ii < size ; ii++) {
                    change = changes.get(ii);

                    if (change.getPhysicalId().equals(explicitChangeActionID)) {
                        ConfigTrace.Trace("ConfigRevisionModeler", "found this ChangeAction in the list of explicits");
                        isChangePresent = true;

                        implicitsOfExplicit = new HashMap<String, String>();

                        // we found the explicit change action in the ones returned by the function, 
                        // let's compute the implicit change actions
                        implicits = change.getImplicitChanges(true);
                        if (implicits != null  && implicits.size() > 0) {

                            nbImplicits = implicits.size();
                            ConfigTrace.Trace("ConfigRevisionModeler", "number of implicit CAs : " + nbImplicits);

                            // Status of each implicit: New when it is not yet in the full set (it
                            // is then added and reported to the caller), when it is itself an
                            // explicit, or when another explicit already lists it as New;
                            // otherwise Inherited.
                            for (int i = 0; i < nbImplicits ; i++) {
                                implicitCaPID = implicits.get(i).getPhysicalId();
                                ConfigTrace.Trace("ConfigRevisionModeler", "   implicit CA PID : " + implicitCaPID);

                                // by default the implicit CA is Inherited from the full spec
                                String implicitCaStatus = "Inherited";

                                // initial checks
                                if (! this.fullChangesSpec.contains(implicitCaPID)) {
                                    // this implicit CA is not already in the full scope
                                    implicitCaStatus = "New";
                                    ConfigTrace.Trace("ConfigRevisionModeler", "The implicit ChangeAction " + implicitCaPID + " is not in the full list, it is New");
                                    this.fullChangesSpec.add(implicitCaPID);

                                    // this implicit Change Action is a new Change Action, it must be flagged as new
                                    newExplicitAndImplicitChangeActionIDs.add(implicitCaPID);
                                }
                                else {
                                    // the PID is found in the full list of changes that are already part of the scope
                                    // the question is : is it already part of the current list of local changes
                                    if (this.localChangesSpec.containsKey(implicitCaPID)) {
                                        // An implicit that is also explicit is tagged New even
                                        // though it was already in the full set.
                                        implicitCaStatus = "New";
                                        ConfigTrace.Trace("ConfigRevisionModeler", "The implicit ChangeAction " + implicitCaPID + " is also an explicit local ChangeAction, it is New");
                                    }
                                    else {
                                        // the implicit CA is not found as an explicit local CA, 
                                        // lets now check if it could be found in one of the implicit 
                                        // lists as a New implicit CA
                                        if (isChangeAlreadyImplicit(implicitCaPID, "New")) {
                                            // Each explicit's map is stored right after its loop,
                                            // so explicits handled later in this call see earlier
                                            // ones: if A and B both have implicit X outside the
                                            // full set, A marks X New and adds it, then B finds X
                                            // in the full set and, through this check, also marks
                                            // it New.
                                            implicitCaStatus = "New";
                                            ConfigTrace.Trace("ConfigRevisionModeler", "The implicit ChangeAction " + implicitCaPID + " is already an implicit local ChangeAction with status New, it is New");
                                        }
                                    }
                                }

                                // store in the map of implicits
                                implicitsOfExplicit.put(implicitCaPID, implicitCaStatus);
                            }
                        }
                        else {
                            ConfigTrace.Trace("ConfigRevisionModeler", "no implicit CA for ChangeAction " + explicitChangeActionID);
                        }

                        // store the explicit ChangeAction in the local specification map
                        this.localChangesSpec.put(explicitChangeActionID, implicitsOfExplicit);

                        // store the explicit ChangeAction in the full specification list
                        this.fullChangesSpec.add(explicitChangeActionID);
                    }
                }
            }

            // An explicit missing from the computed list has no realized change in this structure;
            // it is collected for the open-change check below instead of being dropped.
            if (! isChangePresent) {
                listOfDeletedChangeActions.add(explicitChangeActionID);
            }
        }

        // in case some ChangeActions have no impact in the current structure nor implicits and they are opened (assigned and incomplete), they still need to be part of the scope
        int size = listOfDeletedChangeActions.size();
        if (size > 0) {
            ConfigTrace.Trace("ConfigRevisionModeler", "We have a list of " + size + " ChangeActions that have no realized changes in the current structure, they cannot be cancelled or complete");

            // All such ids are checked in one call, and they are added only after it returns, so
            // an exception here leaves them out of both specifications.
            ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
            // check that the changes are not cancelled and not complete
            tools.loadAndCheckChangeActionsAreNotCompletedNorCancelled(context, listOfDeletedChangeActions);

            String explicitChangeActionID2; HashMap<String, String> h;
            for (int j = 0 ; j < size ; j++) {
                explicitChangeActionID2 = listOfDeletedChangeActions.get(j);
                ConfigTrace.Trace("ConfigRevisionModeler", "Adding the opened ChangeActionPID : " + explicitChangeActionID2);

                // add this Change Action in the full list of ChangeAction
                h = new HashMap<String, String>();
                // An empty map, so the JSON writer emits "id":[] and the display and
                // getContentChangeBased loops can iterate it.
                this.localChangesSpec.put(explicitChangeActionID2, h);
                this.fullChangesSpec.add(explicitChangeActionID2);
            }
        }

        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Joins the full set with commas in HashSet iteration order, which is unspecified, and returns
     * an empty string for an empty set. Example: {A, X} gives "A,X" or "X,A", both reading back to
     * the same set.
     */
    private String convertFullListIntoString()  throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "convertFullListIntoString");

        String result = "";

        if (fullChangesSpec.size() > 0) {
            StringBuffer sb = new StringBuffer();

            String s;
            Iterator<String> iter = fullChangesSpec.iterator();
            while(iter.hasNext()) {
                s = iter.next();
                if (sb.length() == 0) {
                    sb.append(s);
                }
                else {
                    sb.append(",");
                    sb.append(s);
                }
            }
            result = sb.toString();
        }

        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Serializes localChangesSpec into the shape storeChangesSpecifications parses: each explicit
     * is a one-key object inside the "local" array and each implicit a one-key object inside that
     * explicit's array. Example: {A: {X=New}, B: {}} gives
     * {"version":"1.0","local":[{"A":[{"X":"New"}]},{"B":[]}]}. An empty map gives an empty
     * string, not JSON.
     */
    private String convertLocalListIntoJSon()  throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "convertLocalListIntoJSon");

        String result = "";

        if (localChangesSpec.size() > 0) {

            String jsonVersion = "1.0";
            JsonBuilderFactory factory = Json.createBuilderFactory(null);
            JsonObjectBuilder objectBuilderParent = factory.createObjectBuilder();

            // add version
            objectBuilderParent.add("version", jsonVersion);

            JsonObjectBuilder objectBuilderChild;
            JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();
            String explicitChangeActionID;
            Iterator<String> iter = this.localChangesSpec.keySet().iterator();
            String implicitCaPID;
            String implicitCaStatus;
            HashMap<String, String> receiveImplicits;
            JsonArrayBuilder arrayImplicits;
            while (iter.hasNext()) {
                objectBuilderChild = factory.createObjectBuilder();

                explicitChangeActionID = iter.next();
                receiveImplicits = this.localChangesSpec.get(explicitChangeActionID);

                // loop on the implicit CA PID
                arrayImplicits = factory.createArrayBuilder();
                Iterator<String> iter1 = receiveImplicits.keySet().iterator();
                while (iter1.hasNext()) {
                    implicitCaPID = iter1.next();
                    implicitCaStatus = receiveImplicits.get(implicitCaPID);

                    JsonObjectBuilder builderImplicit = factory.createObjectBuilder();
                    // One object per implicit gives the parser one END_OBJECT per pair, which is
                    // where it commits each implicit.
                    builderImplicit.add(implicitCaPID, implicitCaStatus);

                    arrayImplicits.add(builderImplicit.build());
                }

                // add the array of implicit CA
                objectBuilderChild.add(explicitChangeActionID, arrayImplicits.build());

                // add the object
                arrayBuilder.add(objectBuilderChild.build());
            }

            // add the array
            objectBuilderParent.add("local", arrayBuilder.build());

            result = objectBuilderParent.build().toString();
        }

        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Writes both attributes on the business object and mirrors them into the cache only after
     * both writes return, so a failure in either leaves the cached values as they were. Interface
     * handling is left to the caller.
     */
    private void updateAttributes(Context context, String r_fullSpec, String r_localSpec)  throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "updateAttributes");

        try {
            BusinessObject bo = new BusinessObject(physicalID);

            ConfigTrace.Trace("ConfigRevisionModeler", "ConfigurationBaselineByChange.FullChangeSpecification : " + r_fullSpec);
            bo.setAttributeValue(context, "ConfigurationBaselineByChange.FullChangeSpecification", r_fullSpec);

            ConfigTrace.Trace("ConfigRevisionModeler", "ConfigurationBaselineByChange.LocalChangeSpecification : " + r_localSpec);
            bo.setAttributeValue(context, "ConfigurationBaselineByChange.LocalChangeSpecification", r_localSpec);

            listOfAttributes.put("attribute[ConfigurationBaselineByChange.FullChangeSpecification]", r_fullSpec);
            listOfAttributes.put("attribute[ConfigurationBaselineByChange.LocalChangeSpecification]", r_localSpec);
        } catch (Exception ex) {
            ConfigTrace.TraceOut("ConfigRevisionModeler");
            throw ex;
        }
        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Deprecated variant that, after the reload and checks, hands the instance ids and the
     * interface flag to the effectivity manager and then returns the user-selected instances.
     * Unlike the change-based define, a null reload still returns the current instance content
     * rather than null.
     */
    @Override
    @Deprecated
    public Map<String, com.lanvebex.plm.configrevision.itf.IConfigurationRevision.ConfigurationRevisionInstanceDefinition> defineContentInstanceBased(Context r_Context, List<String> r_instanceIDForcontentDefinition) throws Exception {

        ConfigTrace.TraceIn("ConfigRevisionModeler", "defineContentInstanceBased");

        Map<String, ConfigurationRevisionInstanceDefinition> result = null;
        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(r_Context, "ConfigRevisionModeler");) {
            // get the current information from the modeler
            List<String> physicalIds = new ArrayList<String>();
            physicalIds.add(physicalID);

            Map<String, Map<String, String>> attributes = null;
            try {
                ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
                attributes = tools.retrieveObjects(r_Context, physicalIds);
            } catch (Exception ex) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw ex;
            }

            if (attributes != null) {

                listOfAttributes = attributes.get(physicalID);
                if (listOfAttributes == null) {
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The query on ConfigurationRevision returns a null list of attributes");
                }

                // Interface 'ConfigurationBaselineByChange' attached
                boolean interfaceAttached = false;
                String verifyInterface = listOfAttributes.get("interface[ConfigurationBaselineByChange]");
                // interfaceAttached is true only for an exact TRUE value and is passed on to the
                // effectivity manager.
                if (verifyInterface.equals("TRUE")) {
                    interfaceAttached = true;
                }

                // checks on access

                // modifiable
                String verifyModifAccess = listOfAttributes.get("current.access[modify]");
                if (verifyModifAccess == null || !verifyModifAccess.equals("TRUE")) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not modifiable by the current user");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not modifiable by the current user");
                }

                // not in a read only state
                String verifyCurrent = listOfAttributes.get("current");
                if (verifyCurrent == null || !(verifyCurrent.equals("Private") || verifyCurrent.equals("In Work"))) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not Private or In Work");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not Private or In Work");
                }

                // computation of the configuration revision effectivities
                try {
                    // The manager is built per call from the two ids; the change specifications
                    // held in memory are not passed on this path.
                    ConfigurationRevisionEffectivityManager manager = new ConfigurationRevisionEffectivityManager(physicalID, rootReferencePID);
                    manager.computeEffectivitiesFromInstances(r_Context, r_instanceIDForcontentDefinition, interfaceAttached);
                } catch (Exception ex) {
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw ex;
                }
            }

            // get the result
            result = getContentInstanceBased(r_Context);
        }
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Same flow as the deprecated overload, except that the change ids are passed to the manager
     * alongside the instance ids.
     */
    @Override
    public Map<String, com.lanvebex.plm.configrevision.itf.IConfigurationRevision.ConfigurationRevisionInstanceDefinition> defineContentInstanceBased(Context r_Context,
            List<String> r_instanceIDForcontentDefinition, 
            List<String> r_changeIDForcontentDefinition) throws Exception {

        ConfigTrace.TraceIn("ConfigRevisionModeler", "defineContentInstanceBased");

        Map<String, ConfigurationRevisionInstanceDefinition> result = null;
        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(r_Context, "ConfigRevisionModeler");) {

            // get the current information from the modeler
            List<String> physicalIds = new ArrayList<String>();
            physicalIds.add(physicalID);

            Map<String, Map<String, String>> attributes = null;
            try {
                ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
                attributes = tools.retrieveObjects(r_Context, physicalIds);
            } catch (Exception ex) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw ex;
            }

            if (attributes != null) {

                listOfAttributes = attributes.get(physicalID);
                if (listOfAttributes == null) {
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The query on ConfigurationRevision returns a null list of attributes");
                }

                // Interface 'ConfigurationBaselineByChange' attached
                boolean interfaceAttached = false;
                String verifyInterface = listOfAttributes.get("interface[ConfigurationBaselineByChange]");
                if (verifyInterface.equals("TRUE")) {
                    interfaceAttached = true;
                }

                // checks on access

                // modifiable
                String verifyModifAccess = listOfAttributes.get("current.access[modify]");
                if (verifyModifAccess == null || !verifyModifAccess.equals("TRUE")) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not modifiable by the current user");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not modifiable by the current user");
                }

                // not in a read only state
                String verifyCurrent = listOfAttributes.get("current");
                if (verifyCurrent == null || !(verifyCurrent.equals("Private") || verifyCurrent.equals("In Work"))) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not Private or In Work");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not Private or In Work");
                }

                // computation of the configuration revision effectivities
                try {
                    ConfigurationRevisionEffectivityManager manager = new ConfigurationRevisionEffectivityManager(physicalID, rootReferencePID);
                    manager.computeEffectivitiesFromInstances(r_Context, r_instanceIDForcontentDefinition,  r_changeIDForcontentDefinition, interfaceAttached);
                } catch (Exception ex) {
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw ex;
                }
            }

            // get the result
            result = getContentInstanceBased(r_Context);
        }
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Builds the result from memory only: each explicit gets status Explicit and the ids of all
     * its implicits, New or Inherited alike, and each other full-set id gets status Inherited
     * unless some explicit lists it as New. Example: full {A, X, Y, Z}, local {A: {X=New,
     * Y=Inherited}} gives A Explicit [X, Y], Y Inherited, Z Inherited, and no entry of its own for
     * X.
     */
    @Override
    public Map<String, ConfigurationRevisionChangeDefinition> getContentChangeBased(Context r_Context) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "getContentChangeBased");

        Map<String, ConfigurationRevisionChangeDefinition> result = new HashMap<String, ConfigurationRevisionChangeDefinition>();

        // Switches to the user agent although only in-memory state is read; when called from
        // defineContentChangeBased this opens a second switch inside the one already held there.
        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(r_Context, "ConfigRevisionModeler");) {

            String explicitChangeId;
            ConfigurationRevisionChangeDefinition explicitDef;
            Iterator<String> iterImplicit;
            HashMap<String, String> itemImplicit;

            if (localChangesSpec.size() > 0) {
                // Loop on the explicit changes from the local changes specification
                Iterator<String> iter = localChangesSpec.keySet().iterator();
                while (iter.hasNext()) {
                    // create the bean
                    explicitDef = new ConfigurationRevisionChangeDefinition();
                    explicitChangeId = iter.next();
                    explicitDef.ChangeActionPID = explicitChangeId;
                    explicitDef.ChangeActionStatus = ConfigurationRevisionChangeDefinition.ChangeStatus.Explicit;

                    // loop on the implicit changes
                    itemImplicit = localChangesSpec.get(explicitChangeId);
                    // Implicit ids are copied in map iteration order; their New or Inherited
                    // states do not go into the bean.
                    iterImplicit = itemImplicit.keySet().iterator();
                    while (iterImplicit.hasNext()) {
                        explicitDef.listOfImplicitChangeActionPIDs.add(iterImplicit.next());
                    }

                    // add the bean to the result
                    result.put(explicitChangeId, explicitDef);
                }
            }

            // Loop on the full changes specifications
            if (fullChangesSpec.size() > 0) {
                Iterator<String> iter = fullChangesSpec.iterator();
                String implicitChangeId;
                while (iter.hasNext()) {
                    implicitChangeId = iter.next();
                    // the case where a PID is in result means that the ChangeAction is already completely taken into account as explicit ChangeAction
                    if (!result.containsKey(implicitChangeId) && ! isChangeAlreadyImplicit(implicitChangeId, "New")) {

                        // create the bean
                        explicitDef = new ConfigurationRevisionChangeDefinition();
                        explicitDef.ChangeActionPID = implicitChangeId;
                        explicitDef.ChangeActionStatus = ConfigurationRevisionChangeDefinition.ChangeStatus.Inherited;

                        // add the bean to the result
                        result.put(implicitChangeId, explicitDef);
                    }
                }
            }
        }
        
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Returns, per instance id, New when a stored effectivity is flagged as a local modification
     * and Inherited otherwise, leaving out effectivities not flagged as user selection. Two
     * effectivities for the same instance leave whichever is iterated last.
     */
    @Override
    public Map<String, ConfigurationRevisionInstanceDefinition> getContentInstanceBased(Context r_Context) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "getContentInstanceBased");
        Map<String, ConfigurationRevisionInstanceDefinition> result = new HashMap<String, ConfigurationRevisionInstanceDefinition>();

        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(r_Context, "ConfigRevisionModeler");) {
            ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
            // Keys are effectivity ids; the result is re-keyed by the instance id each effectivity
            // carries.
            Map<String, ConfigurationRevisionEffectivity> info = tools.getExistingCfgRevEffFromCfgRev(r_Context, physicalID);

            Iterator<String> iter = info.keySet().iterator();
            String cfgRevEffOid;

            ConfigurationRevisionEffectivity temp;

            while (iter.hasNext()) {
                cfgRevEffOid = iter.next();

                temp = info.get(cfgRevEffOid);
                if (temp != null) {
                    if (temp.userSelection.equals("TRUE")) {
                        // only the effectivities flagged as user selection are returned
                        if (temp.localModification.equals("TRUE")) {
                            result.put(temp.instancePID, ConfigurationRevisionInstanceDefinition.New);
                        }
                        else {
                            result.put(temp.instancePID, ConfigurationRevisionInstanceDefinition.Inherited);
                        }
                    }
                }
            }
        }
        
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Recomputes effectivities from the current specifications with no changed or removed sets,
     * under the user agent, and returns the manager's result.
     */
    public boolean computeContent(Context r_Context) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "computeContent");

        boolean result = false;
        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(r_Context, "ConfigRevisionModeler");) {
            result = computeContent(r_Context, null, null);
        }
        
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Passes the live full and local specifications to a new manager together with the changed and
     * removed sets, which are null when called from the public overload; no user agent switch is
     * made here, so callers open one.
     */
    private boolean computeContent(Context r_Context, HashSet<String> changedExplicit, HashSet<String> removedChanges) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "computeContent");

        boolean isComputed = false;

        // computation of the configuration revision effectivities
        ConfigurationRevisionEffectivityManager manager = new ConfigurationRevisionEffectivityManager(physicalID, rootReferencePID);
        isComputed = manager.computeEffectivitiesFromChangeActions(r_Context, fullChangesSpec, localChangesSpec, changedExplicit, removedChanges);

        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return isComputed;
    }

    /**
     * Delegates to ConfigurationRevisionTools for this revision's physical id without an access or
     * state check.
     */
    @Override
    public Map<String, configurationRevisionExpressions> getConfigurationRevisionExpressions(Context r_Context, EnumTypeExpr operator) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "getConfigurationRevisionExpressions");
        Map<String, configurationRevisionExpressions> result = null;

        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(r_Context, "ConfigRevisionModeler");) {
            ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
            result = tools.getConfigurationRevisionExpressions(r_Context, physicalID,operator);
        }
        
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Returns the family id captured at construction from the isVersionOf link, not a value
     * queried now.
     */
    public String getParentReferencePID() throws Exception {
        return rootReferencePID;
    }

    /**
     * Handles impacted elements reported for one change action: when the report asks for
     * recomputation, that action's implicits are recomputed and both specifications written back,
     * then the effectivity manager updates the impacted instances. It works with the context as
     * given, without a reload or the access and state checks.
     */
    public void updateImpactedInstances(Context r_Context, final String changeActionFamilyID, RealizedForCPID.ImpactedElements elements) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "updateImpactedInstances");

        if (elements == null) {
            ConfigTrace.Trace("ConfigRevisionModeler", "nothing to do, null input");
            ConfigTrace.TraceOut("ConfigRevisionModeler");
            return;
        }

        boolean changedDefinition = elements.getToBeRecomputed();

        // verify if the definition of the configuration revision has changed
        if (changedDefinition) {

            // recompute the implicit changes of the input ChangeAction
            HashSet<String> changedExplicitChangeActions = new HashSet<String>();
            changedExplicitChangeActions.add(changeActionFamilyID);
            // getImplicitChanges replaces this id's implicit map and records it as explicit in
            // both specifications, whether or not it was one before; the set collecting new
            // implicits is not kept.
            this.getImplicitChanges(r_Context, changedExplicitChangeActions, new HashSet<String>());

            this.displayChangesSpecifications();

            this.updateAttributes(r_Context, this.convertFullListIntoString(), this.convertLocalListIntoJSon());
        }

        ArrayList<String> listPhysicalIds = new ArrayList<String>();
        String impactedPID;
        // Only the keys of the impacted map are passed on; its detail values are not used here.
        Iterator<String> iter = elements.getImpactedElementsPIDToDetails().keySet().iterator();
        while (iter.hasNext()) {
            impactedPID = iter.next();
            listPhysicalIds.add(impactedPID);
        }

        ConfigurationRevisionEffectivityManager manager = new ConfigurationRevisionEffectivityManager(physicalID, rootReferencePID);
        // The manager gets the specifications as they are after any recomputation above, plus the
        // change action id and the impacted ids.
        manager.updateImpactedInstances(r_Context, fullChangesSpec, localChangesSpec, changeActionFamilyID, listPhysicalIds);
        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Drops the given id as an explicit and from the full set, then persists the specifications as
     * defineContentChangeBased does, including removing the interface when both become empty. The
     * interface flag comes from the cached attributes, since nothing is reloaded here.
     */
    public void updateAfterChangeActionDeletion(Context r_Context, String oidOfChangeActionToDelete) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "updateAfterChangeActionDeletion");

        ConfigTrace.Trace("ConfigRevisionModeler", "input Change Action being deleted : " + oidOfChangeActionToDelete);

        // Removing an absent id changes neither collection, so the method also runs for change
        // actions this revision does not hold.
        this.fullChangesSpec.remove(oidOfChangeActionToDelete);
        this.localChangesSpec.remove(oidOfChangeActionToDelete);

        this.displayChangesSpecifications();

        String fullInApp = this.convertFullListIntoString();
        String localInJSon = this.convertLocalListIntoJSon();

        // Both empty removes the interface; otherwise the interface is ensured before the
        // attributes are written.
        if (fullInApp.isEmpty() && localInJSon.isEmpty()) {
            this.checkAndDeleteInterface(r_Context);
        } else {
            this.checkAndCreateInterface(r_Context);
            this.updateAttributes(r_Context, fullInApp, localInJSon);
        }
        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Rebuilds the specifications after realized changes move from a source change action to a
     * target: current explicits are kept, the target can become explicit when the transfer is
     * Early and the source was explicit, then all implicits are recomputed from scratch, written
     * back and passed to the effectivity manager with the explicits as changed ids.
     */
    public void updateAfterTransferOfRealizedChanges(Context r_Context, String sourceChangeId, String targetChangeId, String transferId, IUpdateChangeOperandExpressionServices.completionSetting completion) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "updateAfterTransferOfRealizedChanges");

        HashSet<String> newFullElements = null;
        HashSet<String> changedSolutionElements = new HashSet<String>();

        // the explicit changes of the existing definition must always be part of the Configuration Revision definition
        HashSet<String> newExplicitChanges = new HashSet<String>();

        // Each existing explicit is both kept and reported as changed, so all of them go through
        // getImplicitChanges and reach the manager.
        Iterator<String> iter = this.localChangesSpec.keySet().iterator();
        String explicitCA;
        while (iter.hasNext()) {
            explicitCA = iter.next();

            changedSolutionElements.add(explicitCA);
            newExplicitChanges.add(explicitCA);
        }

        // the definition of the explicits in the Configuration Revision changes only in the case of an early transfer of the ChangeAction
        if (completion == IUpdateChangeOperandExpressionServices.completionSetting.Early) {
            // Only an Early transfer can add an explicit; for any other completion setting the
            // explicits stay as they are, though implicits are still recomputed below.
            ConfigTrace.Trace("ConfigRevisionModeler", "the transfer is early");

            // the difference is related to the nature of the source CA
            if (this.localChangesSpec.containsKey(sourceChangeId)) {
                // the source CA is explicit
                ConfigTrace.Trace("ConfigRevisionModeler", "the source CA " + sourceChangeId + " is explicit");

                boolean newCompletedCa = false;

                // Same promotion rule as in defineContentChangeBased, evaluated on the
                // specifications before cleanDefinitions runs: a target outside the full set, or
                // present only as a New implicit, becomes explicit.
                if (! this.localChangesSpec.containsKey(targetChangeId)) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The target ChangeAction " + targetChangeId + " is not in the local Changes yet");

                    if (! this.fullChangesSpec.contains(targetChangeId)) {
                        ConfigTrace.Trace("ConfigRevisionModeler", "The target ChangeAction " + targetChangeId + " is not in the full Changes either, add it");
                        newCompletedCa = true;
                    }
                    else {
                        if (isChangeAlreadyImplicit(targetChangeId, "New")) {
                            ConfigTrace.Trace("ConfigRevisionModeler", "The target ChangeAction " + targetChangeId + " is in the local Changes as a New implicit Change, add it");
                            newCompletedCa = true;
                        }
                        else {
                            ConfigTrace.Trace("ConfigRevisionModeler", "The target ChangeAction " + targetChangeId + " is in the full Changes, not as implicit Change in the local Changes, nothing to do");
                        }
                    }
                }

                if (newCompletedCa) {
                    // the explicit changes are never pruned
                    newExplicitChanges.add(targetChangeId);
                    changedSolutionElements.add(targetChangeId);
                }
            }
            else {
                // the source CA is implicit
                ConfigTrace.Trace("ConfigRevisionModeler", "the source CA " + sourceChangeId + " is implicit, the definition of explicits for the Configuration Revision does not change");
            }
        }
        else {
            ConfigTrace.Trace("ConfigRevisionModeler", "the transfer is delayed, the definition of explicits for the Configuration Revision does not change");
        }

        // the implicit changes must be recaptured in all cases
        ConfigTrace.Trace("ConfigRevisionModeler", "recompute the implicits");
        // cleanDefinitions runs before the recomputation: it takes New implicits out of the full
        // set and empties each implicit map, so getImplicitChanges sees them as new again and
        // isChangeAlreadyImplicit cannot match stale New entries.
        cleanDefinitions();
        // changedSolutionElements also receives the implicits newly added to the full set, so they
        // count as changed for the manager.
        this.getImplicitChanges(r_Context, newExplicitChanges, changedSolutionElements);

        this.displayChangesSpecifications();
        this.updateAttributes(r_Context, this.convertFullListIntoString(), this.convertLocalListIntoJSon());

        // UPDATE OF THE CONFIGURATION REVISION EFFECTIVITIES
        ConfigTrace.Trace("ConfigRevisionModeler", "update the configuration revision effectivities");
        ConfigurationRevisionEffectivityManager manager = new ConfigurationRevisionEffectivityManager(physicalID, rootReferencePID);
        // The removed-changes argument is newFullElements, which stays null in this method.
        manager.computeEffectivitiesFromChangeActions(r_Context, fullChangesSpec, localChangesSpec, changedSolutionElements, newFullElements);

        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Resets the local specification to explicits with no implicits and removes from the full set
     * each New implicit that is not itself explicit; Inherited implicits and the explicits stay.
     * Example: full {A, B, X, Y}, local {A: {X=New, Y=Inherited, B=New}, B: {}} ends as full {A,
     * B, Y}, local {A: {}, B: {}}.
     */
    private void cleanDefinitions()   throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "cleanDefinitions");
        ConfigTrace.Trace("ConfigRevisionModeler", "start");

        this.displayChangesSpecifications();

        // local and explicit
        String localCA;
        Iterator<String> iter = this.localChangesSpec.keySet().iterator();

        // hashset for fast search
        HashSet<String> explicitCAs = new HashSet<String>();
        while (iter.hasNext()) {
            localCA = iter.next();
            ConfigTrace.Trace("ConfigRevisionModeler", "the CA " + localCA + " is a local and explicit CA");
            explicitCAs.add(localCA);
        }
        

        // loop on the explicits to get the implicits
        iter = this.localChangesSpec.keySet().iterator();

        String exp; HashMap<String, String> receiveImplicit; 
        String implicit; Iterator<String> iter1;  String state;
        // Replacing the value of an existing key with put is not a structural change to the map,
        // so this key iterator stays valid while the loop empties each explicit's map.
        while (iter.hasNext()) {
            exp = iter.next();

            receiveImplicit = this.localChangesSpec.get(exp);

            if (receiveImplicit != null && receiveImplicit.size() > 0) {
                iter1 = receiveImplicit.keySet().iterator();
                while (iter1.hasNext()) {
                    implicit = iter1.next();

                    state = receiveImplicit.get(implicit);

                    // A New implicit that is also an explicit keeps its place in the full set,
                    // because explicits belong there in their own right.
                    if (explicitCAs.contains(implicit)) {
                        // the implicit CA is also explicit, it stays in the full list
                    }
                    else {
                        if (state.equals("New")) {
                            ConfigTrace.Trace("ConfigRevisionModeler", "the CA " + implicit + " is a local and new implicit CA that is not also explicit, remove it from the full list");
                            this.fullChangesSpec.remove(implicit);
                        }
                    }
                }
            }
            // remove the implicits of the explicit from the local spec
            this.localChangesSpec.put(exp, new HashMap<String, String>());
        }

        ConfigTrace.Trace("ConfigRevisionModeler", "finish");
        this.displayChangesSpecifications();

        ConfigTrace.TraceOut("ConfigRevisionModeler");
    }

    /**
     * Refreshes the effectivities of this revision after a revise by reloading, applying the
     * access and state checks, and passing the interface flag and the full set to the manager.
     * Returns true once the manager returns, and false when the reload yields no attributes.
     */
    @Override
    public boolean updatePhotoEffectivitiesAfterRevise(Context r_Context) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "updatePhotoEffectivitiesAfterRevise");

        boolean result = false;

        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(r_Context, "ConfigRevisionModeler");) {
            // get the current information from the modeler

            List<String> physicalIds = new ArrayList<String>();
            physicalIds.add(physicalID);

            Map<String, Map<String, String>> attributes = null;
            try {
                ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
                attributes = tools.retrieveObjects(r_Context, physicalIds);
            } catch (Exception ex) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw ex;
            }

            if (attributes != null) {

                listOfAttributes = attributes.get(physicalID);
                if (listOfAttributes == null) {
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The query on ConfigurationRevision returns a null list of attributes");
                }

                // checks on access

                // modifiable
                String verifyModifAccess = listOfAttributes.get("current.access[modify]");
                if (verifyModifAccess == null || !verifyModifAccess.equals("TRUE")) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not modifiable by the current user");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not modifiable by the current user");
                }

                // not in a read only state
                String verifyCurrent = listOfAttributes.get("current");
                if (verifyCurrent == null || !(verifyCurrent.equals("Private") || verifyCurrent.equals("In Work"))) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not Private or In Work");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not Private or In Work");
                }

                // get the info about the Interface
                String verifyInterface = listOfAttributes.get(
                        "interface[ConfigurationBaselineByChange]");
                boolean hasInterface = false;
                // hasInterface is true only for an exact TRUE value.
                if (verifyInterface.equals("TRUE")) {
                    hasInterface = true;
                }

                // update the effectivities after a Revise
                ConfigurationRevisionEffectivityManager manager = new ConfigurationRevisionEffectivityManager(
                        physicalID, rootReferencePID);
                manager.updateInstancesAfterRevise(r_Context, hasInterface, this.fullChangesSpec);
                result = true;

            } // attributes != null;
        }

        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }


    /**
     * Attaches a filtering expression through ConfigurationRevisionNextGenFilter and returns its
     * result; the access and state checks apply only when the reload returns attributes, and the
     * attach is attempted in both cases.
     */
    @Override
    public boolean attachFilter(Context r_Context, String r_expressionWithFilteringParameters) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "attachFilter");

        boolean result = false;

        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(r_Context, "ConfigRevisionModeler");) {
            // get the current information from the modeler
            List<String> physicalIds = new ArrayList<String>();
            physicalIds.add(physicalID);

            Map<String, Map<String, String>> attributes = null;
            try {
                ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
                attributes = tools.retrieveObjects(r_Context, physicalIds);
            } catch (Exception ex) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw ex;
            }

            if (attributes != null) {

                listOfAttributes = attributes.get(physicalID);
                if (listOfAttributes == null) {
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The query on ConfigurationRevision returns a null list of attributes");
                }

                // checks on access

                // modifiable
                String verifyModifAccess = listOfAttributes.get("current.access[modify]");
                if (verifyModifAccess == null || !verifyModifAccess.equals("TRUE")) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not modifiable by the current user");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not modifiable by the current user");
                }

                // not in a read only state
                String verifyCurrent = listOfAttributes.get("current");
                if (verifyCurrent == null || !(verifyCurrent.equals("Private") || verifyCurrent.equals("In Work"))) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not Private or In Work");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not Private or In Work");
                }
            }
            
            try {
                ConfigurationRevisionNextGenFilter applicFilter = new ConfigurationRevisionNextGenFilter();
                result = applicFilter.attachFilter(r_Context, physicalID, rootReferencePID, r_expressionWithFilteringParameters);
            } catch (Exception ex) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw ex;
            }
        }

        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Read-only: delegates to the filter helper for this physical id without reloading or checking
     * access.
     */
    @Override
    public String getFilter(Context context) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "getFilter");

        String result = null;

        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(context, "ConfigRevisionModeler");) {
            try {
                ConfigurationRevisionNextGenFilter applicFilter = new ConfigurationRevisionNextGenFilter();
                result = applicFilter.getFilter(context, physicalID);
            } catch (Exception ex) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw ex;
            }
        }
        
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }

    /**
     * Mirrors attachFilter: checks when the reload returns attributes, then detaches through the
     * filter helper and returns its result.
     */
    @Override
    public boolean detachFilter(Context r_Context) throws Exception {
        ConfigTrace.TraceIn("ConfigRevisionModeler", "detachFilter");

        boolean result = false;

        try(ConfigContextUtil ctxUtl = ConfigContextUtil.switchToUserAgent(r_Context, "ConfigRevisionModeler");) {
            // get the current information from the modeler
            List<String> physicalIds = new ArrayList<String>();
            physicalIds.add(physicalID);

            Map<String, Map<String, String>> attributes = null;
            try {
                ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
                attributes = tools.retrieveObjects(r_Context, physicalIds);
            } catch (Exception ex) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw ex;
            }

            if (attributes != null) {

                listOfAttributes = attributes.get(physicalID);
                if (listOfAttributes == null) {
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The query on ConfigurationRevision returns a null list of attributes");
                }

                // checks on access

                // modifiable
                String verifyModifAccess = listOfAttributes.get("current.access[modify]");
                if (verifyModifAccess == null || !verifyModifAccess.equals("TRUE")) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not modifiable by the current user");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not modifiable by the current user");
                }

                // not in a read only state
                String verifyCurrent = listOfAttributes.get("current");
                if (verifyCurrent == null || !(verifyCurrent.equals("Private") || verifyCurrent.equals("In Work"))) {
                    ConfigTrace.Trace("ConfigRevisionModeler", "The current ConfigurationRevision is not Private or In Work");
                    ConfigTrace.TraceOut("ConfigRevisionModeler");
                    throw new Exception("The current ConfigurationRevision is not Private or In Work");
                }
            }
            
            try {
                ConfigurationRevisionNextGenFilter applicFilter = new ConfigurationRevisionNextGenFilter();
                result = applicFilter.detachFilter(r_Context, physicalID);
            } catch (Exception ex) {
                ConfigTrace.TraceOut("ConfigRevisionModeler");
                throw ex;
            }
        }
        
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        return result;
    }
}
