/*
 * Checks Product Configurations as a tool built on ConfigCheckerBase, adding selectables so each
 * reference record carries its purpose, filter compiled form, marketing name and name, plus the
 * physical id, type, revision, name and marketing name of the object on the from side of its
 * Product Configuration relationship. In simulation mode analyzeData copies each record of the
 * inherited listOfReferences into an output object in listOfGoodObjects. In repair mode repairData
 * runs under a user agent context switch: for each record it loads ProductConfiguration by
 * reflection, calls updateFilterBinaries, commits through save, rereads the compiled form, and
 * files the object in the good or corrupted list. createReports and createJsonReports render
 * whatever those two lists hold when they are called, as text or as JSON.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.calnera.apps.domain.DomainObject;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Overides the main methods to manage the Checker On Product Configuration
 * Tool
 *
 */
public class ConfigCheckerProductConfiguration extends ConfigCheckerBase {
    /**
     * Registers the tool name with the base class; the constructor only traces entry and exit.
     */
    public ConfigCheckerProductConfiguration() throws Exception {
        super("ConfigCheckerProductConfiguration");
        final String METHODNAME = "ConfigCheckerProductConfiguration";
        ConfigTrace.TraceIn("ConfigCheckerTools", METHODNAME);
        ConfigTrace.TraceOut("ConfigCheckerTools");
    }

    /**
     * Complete reference select clause with the Product Configuration attributes
     * and the data of its parent Model Version
     */
    @Override
    protected void completeReferenceSelectClause(StringList listOfSelectablesResult) {
        final String METHODNAME = "completeReferenceSelectClause";
        ConfigTrace.TraceIn("ConfigCheckerTools", METHODNAME);
        // These selectable strings are read back verbatim as map keys in analyzeData and
        // repairData, so renaming one here needs the same change in both readers.
        listOfSelectablesResult.add("attribute[Product Configuration Purpose]");
        listOfSelectablesResult.add("attribute[Filter Compiled Form]");
        listOfSelectablesResult.add("attribute[Marketing Name]");
        listOfSelectablesResult.add("name");
        // The to[Product Configuration].from prefix selects data of the object on the from side of
        // that relationship, which the output object stores as the parent model version.
        listOfSelectablesResult.add("to[Product Configuration].from.physicalid");
        listOfSelectablesResult.add("to[Product Configuration].from.type");
        listOfSelectablesResult.add("to[Product Configuration].from.revision");
        listOfSelectablesResult.add("to[Product Configuration].from.name");
        listOfSelectablesResult.add("to[Product Configuration].from.attribute[Marketing Name]");
        ConfigTrace.TraceOut("ConfigCheckerTools");
    }

    /**
     * The instance and effectivity clauses are left unchanged because this tool reads only
     * reference data.
     */
    @Override
    protected void completeInstanceSelectClause(StringList listOfSelectablesResult) {
        final String METHODNAME = "completeInstanceSelectClause";
        ConfigTrace.TraceIn("ConfigCheckerTools", METHODNAME);
        // Nothing to do
        ConfigTrace.TraceOut("ConfigCheckerTools");
    }

    @Override
    protected void completeEffectivitySelectClause(StringList listOfSelectablesResult) {
        final String METHODNAME = "completeEffectivitySelectClause";
        ConfigTrace.TraceIn("ConfigCheckerTools", METHODNAME);
        // Nothing to do
        ConfigTrace.TraceOut("ConfigCheckerTools");
    }

    @Override
    protected boolean analyzeData() throws Exception {
        final String METHODNAME = "analyzeData";
        ConfigTrace.TraceIn("ConfigCheckerTools", METHODNAME);
        boolean result = true;
        ConfigCheckerProductConfigurationOutputObject obj;
        // Only simulation mode fills the list here; in repair mode this method adds nothing and
        // repairData builds the objects instead. The result is always true.
        if (toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE) {
            ConfigTrace.Trace("ConfigCheckerTools", "simulation mode, print the current content");
            // The key set is cast through Set (kept from when the map was raw); map entries that are null
            // are skipped.
            for (String physicalid : (Set<String>) (Set) listOfReferences.keySet()) {
                HashMap references = (HashMap) listOfReferences.get(physicalid);
                if (references != null) {
                    // A key absent from the map makes get return null, and that null replaces the
                    // "<empty>" default of the output object, so the text report would print
                    // "null" for that field.
                    obj = new ConfigCheckerProductConfigurationOutputObject();
                    obj.PCPID = physicalid;
                    obj.PCType = (String) references.get("type");
                    obj.PCRevision = (String) references.get("revision");
                    obj.PCExternalID = (String) references.get("name");
                    obj.PCMarketingName = (String) references.get("attribute[Marketing Name]");
                    obj.PCPurpose = (String) references.get("attribute[Product Configuration Purpose]");
                    obj.PCOldCompiledForm = (String) references.get("attribute[Filter Compiled Form]");
                    obj.fromMVPID = (String) references.get("to[Product Configuration].from.physicalid");
                    obj.fromMVType = (String) references.get("to[Product Configuration].from.type");
                    obj.fromMVName = (String) references.get("to[Product Configuration].from.name");
                    obj.fromMVRevision = (String) references.get("to[Product Configuration].from.revision");
                    obj.fromMVMarketingName = (String) references.get("to[Product Configuration].from.attribute[Marketing Name]");
                    listOfGoodObjects.add(obj);
                }
            }
        }

        ConfigTrace.TraceOut("ConfigCheckerTools");
        return result;
    }

    /**
     * Repair mode: recompute the compiled form of each Product Configuration
     * through ProductConfiguration.updateFilterBinaries
     */
    @Override
    protected boolean repairData() throws Exception {
        final String METHODNAME = "repairData";
        ConfigTrace.TraceIn("ConfigCheckerTools", METHODNAME);
        boolean result = true;
        ConfigCheckerProductConfigurationOutputObject obj;
        String newCompiledForm;
        String oldCompiledForm;
        String errorMessage;
        // Every other mode skips the whole block and returns true with both lists left as they
        // are.
        if (toolMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE) {
            // The object returned by the context switch is closed when this block ends, whether
            // normally or through an exception, so the switch covers exactly the loop.
            try (ConfigContextUtil auto = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools")) {
                ConfigTrace.Trace("ConfigCheckerTools", "repair mode, compute the compiled forms");
                for (String currentPuid : (Set<String>) (Set) listOfReferences.keySet()) {
                    HashMap references = (HashMap) listOfReferences.get(currentPuid);
                    if (references != null) {
                        obj = new ConfigCheckerProductConfigurationOutputObject();
                        obj.PCPID = currentPuid;
                        obj.PCType = (String) references.get("type");
                        obj.PCRevision = (String) references.get("revision");
                        obj.PCExternalID = (String) references.get("name");
                        obj.PCMarketingName = (String) references.get("attribute[Marketing Name]");
                        obj.PCPurpose = (String) references.get("attribute[Product Configuration Purpose]");
                        obj.PCOldCompiledForm = (String) references.get("attribute[Filter Compiled Form]");
                        obj.fromMVPID = (String) references.get("to[Product Configuration].from.physicalid");
                        obj.fromMVType = (String) references.get("to[Product Configuration].from.type");
                        obj.fromMVName = (String) references.get("to[Product Configuration].from.name");
                        obj.fromMVRevision = (String) references.get("to[Product Configuration].from.revision");
                        obj.fromMVMarketingName = (String) references.get("to[Product Configuration].from.attribute[Marketing Name]");
                        // The old compiled form is kept before the update so it can be compared
                        // with the value read back afterwards.
                        oldCompiledForm = obj.PCOldCompiledForm;
                        // Reset for each object so the catch can tell whether one of the specific
                        // messages below was set or whether it must fall back to the exception's
                        // own message.
                        errorMessage = null;
                        try {
                            // Loading the Product Configuration
                            Class productConfigurationClass = Class.forName("com.lanvebex.enovia.configuration.modeler.ProductConfiguration");
                            if (productConfigurationClass == null) {
                                errorMessage = "Class ProductConfiguration is not found, FTR may not be installed";
                                throw new Exception(errorMessage);
                            }
                            // Because the class, method and constructor are resolved by name at
                            // run time, a missing one raises ClassNotFoundException or
                            // NoSuchMethodException inside this try; the catch records it against
                            // the current object and the loop moves on to the next one.
                            Method updateMethod = productConfigurationClass.getMethod("updateFilterBinaries", Context.class);
                            if (updateMethod == null) {
                                errorMessage = "Method ProductConfiguration.updateFilterBinaries() is not found, FTR may not be installed";
                                throw new Exception(errorMessage);
                            }
                            // Class.forName("java.lang.String") resolves to String.class, so this
                            // selects the public constructor that takes a single String, which is
                            // given the physical id.
                            Constructor productConfigurationConstructor = productConfigurationClass.getConstructor(Class.forName("java.lang.String"));
                            if (productConfigurationConstructor == null) {
                                errorMessage = "Constructor ProductConfiguration( String ) is not found, FTR may not be installed";
                                throw new Exception(errorMessage);
                            }
                            // The class, method and constructor lookups are repeated for every
                            // object of the loop.
                            Object pc = productConfigurationConstructor.newInstance(currentPuid);
                            if (pc == null) {
                                errorMessage = "The Product Configuration " + currentPuid + " does not load";
                                throw new Exception(errorMessage);
                            }

                            // now compute its compiled form
                            try {
                                // Any exception from the invoked method, including the
                                // InvocationTargetException that wraps its own failure, is
                                // replaced by a generic message, so the underlying cause is not
                                // kept in the report.
                                updateMethod.invoke(pc, context);
                            } catch (Exception ex) {
                                errorMessage = "Not possible to compute the compiled form of the Product Configuration " + currentPuid;
                                throw new Exception(errorMessage);
                            }

                            // now, save this compiled form
                            if (!save()) {
                                // save returns false only when the commit threw and the
                                // transaction was aborted; each object is committed on its own, so
                                // a failure here does not undo objects committed earlier in the
                                // loop.
                                errorMessage = "The Product Configuration " + currentPuid + " could not be saved";
                                throw new Exception(errorMessage);
                            }

                            // Ok, read the compiled form again
                            DomainObject currentObject = DomainObject.newInstance(context, currentPuid);
                            newCompiledForm = currentObject.getInfo(context, "attribute[Filter Compiled Form]");
                            obj.PCNewCompiledForm = newCompiledForm;
                            // Example: old "A" and new "B" reports a change, old "A" and new "A"
                            // reports up to date, old null and new "B" reports a change, both null
                            // asks to check the definition, and only old "A" with new null reaches
                            // "other case".
                            if ((oldCompiledForm != null) && (newCompiledForm != null)) {
                                if (!newCompiledForm.equals(oldCompiledForm)) {
                                    obj.message = "The compiled form changed during the process";
                                } else {
                                    obj.message = "The compiled form did not change, it was up to date";
                                }
                            } else if ((oldCompiledForm == null) && (newCompiledForm != null)) {
                                obj.message = "The compiled form changed during the process";
                            } else if ((oldCompiledForm == null) && (newCompiledForm == null)) {
                                obj.message = "The compiled form is still null, check the definition of the Product Configuration";
                            } else {
                                obj.message = "other case";
                            }

                            // Update of the compiled form was successful
                            listOfGoodObjects.add(obj);
                        } catch (Exception ex) {
                            // An exception thrown without a preset message, such as one from
                            // getInfo or from starting the new transaction, contributes its own
                            // message instead.
                            if (errorMessage == null) {
                                errorMessage = ex.getMessage();
                            }
                            // Only failed objects get this status; objects in the good list keep
                            // the default CFG_STATUS_OK.
                            obj.status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_ERROR_MODIFICATION;
                            obj.message = errorMessage;
                            listOfCorruptedObjects.add(obj);
                        }
                    }
                }
            }
        }
        // The method always returns true; per-object failures show only through
        // listOfCorruptedObjects.
        ConfigTrace.TraceOut("ConfigCheckerTools");
        return result;
    }

    /**
     * Commit the active transaction, then make sure a new one is started
     * 
     * @return The status of the save operation
     * @throws Exception
     */
    private boolean save() throws Exception {
        // When commit throws, the transaction is aborted and false is returned; either way a new
        // transaction is started afterwards, so the caller keeps working inside one. An exception
        // from start propagates to the caller.
        final String METHODNAME = "save";
        ConfigTrace.TraceIn("ConfigCheckerTools", METHODNAME);
        boolean result = true;

        // IF a transaction is open, close it
        if (context.isTransactionActive()) {
            ConfigTrace.Trace("ConfigCheckerTools", "The transaction is active, commit the session");
            try {
                context.commit();
            } catch (Exception ex) {
                ConfigTrace.Trace("CONFIG_ODT", "Transaction failed : " + ex.getMessage());
                context.abort();
                result = false;
            }
        }

        // ReOpen a new session
        if (!context.isTransactionActive()) {
            ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not active, start a new one");
            context.start(true);
        }

        ConfigTrace.TraceOut("ConfigCheckerTools");
        return result;
    }

    /**
     * Create the report under TXT format
     */
    @Override
    public boolean createReports() throws Exception {
        // The text report has a header with the tool name, the current date, the mode and the
        // execution time, followed by one section for good objects and one for corrupted objects;
        // a section is printed only when its list is non-empty.
        final String METHODNAME = "createReports";
        ConfigTrace.TraceIn("ConfigCheckerTools", METHODNAME);
        boolean result = true;

        // The report is created from the context, the output directory, the tool name and the
        // "txt" format, and every printLine call below goes to it until close.
        ConfigCheckerReport report = new ConfigCheckerReport(context, outputReportDirectory, toolName, "txt");
        report.printEmptyLine();
        report.printLine(toolName);
        report.printLine(new Date().toString());
        // Any mode other than simulation is labelled repair mode.
        if (toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE) {
            report.printLine("simulation mode");
        } else {
            report.printLine("repair mode");
        }
        report.printLine("Execution time : " + executionTime);
        report.printEmptyLine();

        int listOfGoodObjectsSize = listOfGoodObjects.size();
        if (listOfGoodObjectsSize > 0) {
            report.printLine("****************************************************************************************************************************************");
            report.printLine("  " + listOfGoodObjectsSize + " Product Configurations");
            report.printLine("****************************************************************************************************************************************");
            report.printEmptyLine();
            report.printEmptyLine();
            for (int i = 0; i < listOfGoodObjectsSize; i++) {
                report.printLine(listOfGoodObjects.get(i).getTXTOutput());
                // Separators go only between entries, so three objects produce two dashed lines
                // and the last entry is not followed by one.
                if (i < listOfGoodObjectsSize - 1) {
                    report.printEmptyLine();
                    report.printEmptyLine();
                    report.printLine("-------------------------------------------------------------------------------------------------------------------");
                    report.printEmptyLine();
                }
            }
        }

        int listOfCorruptedObjectsSize = listOfCorruptedObjects.size();
        if (listOfCorruptedObjectsSize > 0) {
            report.printEmptyLine();
            report.printEmptyLine();
            report.printEmptyLine();
            report.printLine("****************************************************************************************************************************************");
            report.printLine("  " + listOfCorruptedObjectsSize + " Product Configurations with issues computing their compiled form");
            report.printLine("****************************************************************************************************************************************");
            report.printEmptyLine();
            report.printEmptyLine();
            for (int i = 0; i < listOfCorruptedObjectsSize; i++) {
                report.printLine(listOfCorruptedObjects.get(i).getTXTOutput());
                if (i < listOfCorruptedObjectsSize - 1) {
                    report.printEmptyLine();
                    report.printEmptyLine();
                    report.printLine("-------------------------------------------------------------------------------------------------------------------");
                    report.printEmptyLine();
                }
            }
        }
        // The report is closed only when all printing succeeded; an exception before this line
        // leaves close uncalled.
        report.close();

        ConfigTrace.TraceOut("ConfigCheckerTools");
        return result;
    }

    /**
     * Create JSON report
     * {@inheritDoc} .
     */
    @Override
    public JsonObject createJsonReports() throws Exception {
        // The JSON report has the same header data as the text report; both counts are always
        // present, while each object array is added only when its list is non-empty.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        Date d = new Date();
        // A new formatter per call gives year-month-day, hours:minutes:seconds.milliseconds and
        // the numeric zone offset such as +0100.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String dateSt = sdf.format(d);
        builder.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), toolName);
        builder.add(ConfigCheckerOutpuEnum.DATE.getName(), dateSt);
        // The mode is written as the enum constant name rather than the phrase used in the text
        // report.
        builder.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), toolMode.name());
        builder.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), executionTime);

        int listOfGoodObjectsSize = listOfGoodObjects.size();
        int listOfCorruptedObjectsSize = listOfCorruptedObjects.size();

        builder.add(ConfigCheckerOutpuEnum.NUMBER_OF_GOOD_OBJECTS.getName(), listOfGoodObjectsSize);
        builder.add(ConfigCheckerOutpuEnum.NUMBER_OF_CORRUPTED_OBJECTS.getName(), listOfCorruptedObjectsSize);

        if (listOfGoodObjectsSize > 0) {
            // The inherited formatter receives the list together with the size already computed
            // here.
            builder.add(ConfigCheckerOutpuEnum.GOOD_OBJECTS.getName(),
                    formatConfigCheckerOutputDataArraybuilder(listOfGoodObjects, listOfGoodObjectsSize));
        }

        if (listOfCorruptedObjectsSize > 0) {
            builder.add(ConfigCheckerOutpuEnum.CORRUPTED_OBJECTS.getName(),
                    formatConfigCheckerOutputDataArraybuilder(listOfCorruptedObjects, listOfCorruptedObjectsSize));
        }

        return builder.build();
    }
}
