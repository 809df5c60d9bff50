/*
 * Reads attributes from the database for a batch of object PIDs, with one select query per method
 * call, and returns maps keyed by the physicalid values read back from the query. Options are
 * mapped to the compiled effectivity found on their Configuration Options relationship. Models are
 * mapped to the list of filter compiled forms of every object reached through Products, and model
 * versions to their own filter compiled form. The only state is the context captured at
 * construction.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

class ConfigEffConsistencyAnalysisDataLoader {

  private static String LOGGER = "CFG_NAVSERVICES_TRACES";

  private static String SELECT_PID = "physicalid";

  private static String SELECT_MV_FILTER = "attribute[Filter Compiled Form]";

  /**
   * Navigates from a model along its Products relationships to the filter attribute of each
   * target. It can give several values, so it is read with getSelectDataList.
   */
  private static String SELECT_NAV_TO_MV_FILTER =
      "from[Products].to." + SELECT_MV_FILTER;

  /**
   * The to[...] form reads the attribute on the Configuration Options relationship that points at
   * the option, not an attribute of the option itself.
   */
  private static String SELECT_NAV_TO_OPTION_COMPILED_FORM =
      "to[Configuration Options].attribute[Effectivity Compiled Form]";

  private Context context;

  ConfigEffConsistencyAnalysisDataLoader(Context context) {
    this.context = context;
  }

  Map<String, String> loadOptionsCompiledForm(Set<String> optionPIDs) throws MatrixException {
    ConfigTrace.TraceIn(LOGGER, "loadOptionsCompiledForm");
    Map<String, String> optionsPIDToCompiledForm = new HashMap<>();
    StringList busSelectable =
        StringList.create(new String[] {SELECT_PID, SELECT_NAV_TO_OPTION_COMPILED_FORM});
    // Each result map is keyed by the physicalid selected from the fetched object, not by the
    // requested PID string. If two rows have the same physicalid, the later one replaces the
    // earlier.
    for (Iterator optionsIterator = BusinessObject
      .getSelectBusinessObjectData(this.context, StringList.create(optionPIDs), busSelectable, false)
      .iterator(); optionsIterator.hasNext();
    ) {
      BusinessObjectWithSelect optionsTuple = (BusinessObjectWithSelect) optionsIterator.next();
      ConfigTrace.Trace(LOGGER,"Fetched Option PID: " + optionsTuple.getSelectData(SELECT_PID)
        + " with Compiled Form: " + optionsTuple.getSelectData(SELECT_NAV_TO_OPTION_COMPILED_FORM));
      optionsPIDToCompiledForm.put(optionsTuple.getSelectData(SELECT_PID),
        optionsTuple.getSelectData(SELECT_NAV_TO_OPTION_COMPILED_FORM));
    }
    ConfigTrace.TraceOut(LOGGER);
    return optionsPIDToCompiledForm;
  }

  Map<String, List<String>> loadAllMVFilterCompiledFormsFromModels(Set<String> modelPIDs)
      throws MatrixException {
    ConfigTrace.TraceIn(LOGGER, "loadAllMVFilterCompiledFormsFromModels");
    Map<String, List<String>> modelPIDToAllMVFilterCompiledForm = new HashMap<>();
    // Returns an empty map without running a query when there are no model PIDs.
    if (modelPIDs.isEmpty()) {
      ConfigTrace.TraceOut(LOGGER);
      return modelPIDToAllMVFilterCompiledForm;
    }
    StringList busSelectable =
        StringList.create(new String[] {SELECT_PID, SELECT_NAV_TO_MV_FILTER});
    for (Iterator modelIterator = BusinessObject
      .getSelectBusinessObjectData(this.context, StringList.create(modelPIDs), busSelectable, false)
      .iterator(); modelIterator.hasNext();
    ) {
      BusinessObjectWithSelect modelTuple = (BusinessObjectWithSelect) modelIterator.next();
      String modelPID = modelTuple.getSelectData(SELECT_PID);
      // The list form keeps every value. For example, a model linked by Products to two objects
      // gives a two-element list, where getSelectData would give a single value.
      StringList mvFilterCompiledForms = modelTuple.getSelectDataList(SELECT_NAV_TO_MV_FILTER);
      ConfigTrace.Trace(LOGGER,"We found " + mvFilterCompiledForms.size() + " MV compiled forms"
        + " from the model PID: " + modelPID);
      modelPIDToAllMVFilterCompiledForm.put(modelPID, mvFilterCompiledForms.toList());
    }
    ConfigTrace.TraceOut(LOGGER);
    return modelPIDToAllMVFilterCompiledForm;
  }


  /**
   * Returns a Map of MV PID to their MV filter binary
   * @param modelVersionPIDs MV PIDs for which the binaries must be loaded
   */
  Map<String, String> loadMVFilterCompiledFormsFromMVs(Set<String> modelVersionPIDs) 
      throws MatrixException {
    ConfigTrace.TraceIn(LOGGER, "loadMVFilterCompiledFormsFromMVs");
    Map<String, String> mvPIDToMVFilterCompiledForm = new HashMap<>();
    StringList busSelectable = StringList.create(new String[] {SELECT_PID, SELECT_MV_FILTER});
    for (Iterator modelVersionIterator = BusinessObject
      .getSelectBusinessObjectData(this.context, StringList.create(modelVersionPIDs), busSelectable, false)
      .iterator(); modelVersionIterator.hasNext();
    ) {
      BusinessObjectWithSelect modelVersionTuple = (BusinessObjectWithSelect) modelVersionIterator.next();
      String mvPID = modelVersionTuple.getSelectData(SELECT_PID);
      // A plain attribute of the fetched object, so each model version yields one string.
      String mvFilterBinary = modelVersionTuple.getSelectData(SELECT_MV_FILTER);
      ConfigTrace.Trace(LOGGER,"Fetched the Model Version " + mvPID + " filter binary");
      mvPIDToMVFilterCompiledForm.put(mvPID, mvFilterBinary);
    }
    ConfigTrace.TraceOut(LOGGER);
    return mvPIDToMVFilterCompiledForm;
  }
}
