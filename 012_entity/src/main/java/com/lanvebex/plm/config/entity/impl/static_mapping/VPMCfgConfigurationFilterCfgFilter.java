/*
 * Stores and reads a predefined configuration filter as a VPMCfgConfiguration business object. Its
 * attributes hold the binary expression, the compiled form and the applying view, and its semantic
 * relation paths point at the chosen criteria and at one model. Creation runs a license check,
 * builds the object as a composee, turns each criterion id into a path through a database query,
 * attaches two semantic relations, and then reloads the object through load. Loading goes the
 * other way: enrichConfigurationFilterDataFromBO reads the selects that
 * enrichSelectForVPMCfgConfigurations adds, and rebuilds the ordered criteria list from the path
 * elements, sorted by AppIndex. The inherited state (compiled form, binary expression, associated
 * model PID and selected criteria) is what getFilterExpression turns into an XML filter expression
 * and what doReflectChanges writes back, replacing every semantic relation path.
 */
package com.lanvebex.plm.config.entity.impl.static_mapping;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PathHolder;
import com.lanvebex.platform.model.SRHolder;
import com.lanvebex.platform.model.itf.ISRService;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.SemanticRelationsServices;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigurationVPMProductStructureServices;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.ComposeeParameters;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Implements a VPM configuration filter either dynamic or pre-defined. <BR>
 * This class entry point is the static method "create" OR the class constructor (if you already know the required data).
 * <br>
 * This class is also capable to fetch all the available data and make the
 * link with our internal configuration engine.
 * 
 * The following static attributes are handled either as read only in load mode
 * or read and write in create mode:
 * * Expression Binary
 * * Compiled Form
 * * Applying view
 * <BR>
 * @see IProductConfiguration
 */
public class VPMCfgConfigurationFilterCfgFilter extends ConfigurationFilter implements IProductConfiguration {
    
    /**
     * Adds to the given selects the ones required to fetch all the data of a VPMCfgConfiguration.
     * 
     * @param selects the select list to enrich
     */
    public static void enrichSelectForVPMCfgConfigurations(final StringList selects) {
        
        // These four selects are the exact keys enrichConfigurationFilterDataFromBO reads, so any
        // object passed there must have been fetched with a list enriched here; a new attribute
        // read in one method has to be added in the other.
        selects.add("attribute[" + VPMCfgConfigurationAttrType.COMPILED_FORM.getAttributeName() + "]");
        
        selects.add("attribute[" + VPMCfgConfigurationAttrType.EXPR_BINARY.getAttributeName() + "]");
        
        selects.add("attribute[" + VPMCfgConfigurationAttrType.VIEW.getAttributeName() + "]");
        
        // Returns the ids of every SemanticRelation path of the object, criteria and model paths
        // alike; queryCriteriaFromPathIDs later keeps only the paths with the Role value it
        // filters on.
        selects.add("paths[SemanticRelation].path.id");
        
    }

    /**
     * Creates the VPMCfgConfiguration and its semantic relations through doCreate, then builds the
     * returned filter by loading the new physical id through load, so the result is filled from
     * what the database stored rather than from the arguments. Any failure in the license check,
     * the creation or the path building propagates to the caller.
     */
    public static IConfigurationFilter create(final Context ctx, 
            final String name, 
            final String description, 
            final String exprCompiledForm, 
            final String exprBin, 
            final List<String> assoDictPID, 
            final List<String> listOfCriteria, 
            final String applyingView) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "create");
        
        final String outputPID = VPMCfgConfigurationFilterCfgFilter.doCreate(ctx, name, description, exprCompiledForm, exprBin, assoDictPID, listOfCriteria, applyingView);
        
        new VPMCfgConfigurationFilterCfgFilter(outputPID, IConfigurationFilter.ConfigurationFilterType.PREDEFINED_FILTER);
        
        ConfigTrace.Trace("ConfigExpressionModeler", "VPMCfgConfiguration created");
        ConfigTrace.Trace("ConfigExpressionModeler", "Now, we load it from the DB to fetch all the necessary attributes");
        
        final IConfigurationFilter output = load(ctx, outputPID, false);

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return output;
    }

    /*
     * Creates the BO instance and the SRs
     */
    private static String doCreate(final Context ctx, 
            final String name, 
            final String description, 
            final String exprCompiledForm, 
            final String exprBin, 
            final List<String> assoDictPID, 
            final List<String> listOfCriteria, 
            final String applyingView) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "doCreate");

        String pid = null;

        try {

            // check the license
            ConfigLicenseService.checkCfgLicenseGranted(ctx, ConfigPandOService.CommandName.CREATE_PREDEFINED_CONFIGURATION);

            // first, we create the attributes
            final AttributeList attrList = new AttributeList();

            // EXTERNAL_ID takes the description, not the name; the name becomes the business
            // object name and the composer id in createBO.
            final AttributeType attNatural = new AttributeType(VPMCfgConfigurationAttrType.EXTERNAL_ID.getAttributeName());
            final AttributeType attBinExpr = new AttributeType(VPMCfgConfigurationAttrType.EXPR_BINARY.getAttributeName());
            final AttributeType attCompiledFrom = new AttributeType(VPMCfgConfigurationAttrType.COMPILED_FORM.getAttributeName());
            final AttributeType attDiscipline = new AttributeType(VPMCfgConfigurationAttrType.DISCIPLINE.getAttributeName());
            final AttributeType attApplyingView = new AttributeType(VPMCfgConfigurationAttrType.VIEW.getAttributeName());

            attrList.add(new Attribute(attNatural, description));
            attrList.add(new Attribute(attBinExpr, exprBin));
            attrList.add(new Attribute(attCompiledFrom, exprCompiledForm));
            // The discipline is always the fixed value CfgConfiguration; callers cannot choose it.
            attrList.add(new Attribute(attDiscipline, "CfgConfiguration"));
            // The applying view is stored as given here, while doReflectChanges later recomputes
            // it from the compiled form.
            attrList.add(new Attribute(attApplyingView, applyingView));

            // then we create the BO
            final BusinessObject createdBO = VPMCfgConfigurationFilterCfgFilter.createBO(ctx, name, description, attrList);

            // get its PID
            pid = createdBO.getPhysicalId(ctx);

            ConfigTrace.Trace("ConfigExpressionModeler", "A VPMCfgConfiguration has been created, PID: " + pid);
            // Paths are built only after the physical id is known, because createSRs uses it to
            // build the Oxid of the source object.
            ConfigTrace.Trace("ConfigExpressionModeler", "Now creating the paths...");

            // and the SRs
            VPMCfgConfigurationFilterCfgFilter.createSRs(ctx, createdBO, pid, assoDictPID, listOfCriteria);

        } catch (final Exception e) {

            // The message is traced and TraceOut is called here before rethrowing, because the
            // TraceOut after the try block is skipped on failure; this keeps TraceIn and TraceOut
            // paired.
            ConfigTrace.Trace("ConfigExpressionModeler", e.getMessage());

            ConfigTrace.TraceOut("ConfigExpressionModeler");

            throw e;

        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");

        return pid;

    }

    /**
     * Completely internal enum to make a direct link with the internal attribute names
     */
    private enum VPMCfgConfigurationAttrType {

        /**
         * Each constant holds the qualified attribute name used both inside attribute[...] select
         * strings and in AttributeType constructors. EXTERNAL_ID and DISCIPLINE are written only
         * at creation; the other three are also read on load, and COMPILED_FORM, EXPR_BINARY and
         * VIEW are rewritten by doReflectChanges.
         */
        EXTERNAL_ID("PLMEntity.PLM_ExternalID"),
        EXPR_BINARY("VPMCfgCoreExpression.V_Expression"),
        COMPILED_FORM("VPMCfgConfiguration.V_CompiledExpression"),
        DISCIPLINE("PLMEntity.V_discipline"),
        VIEW("VPMCfgConfiguration.V_ApplyingView");

        private String attributeName;

        private VPMCfgConfigurationAttrType(final String name) {
            this.attributeName = name;
        }

        public String getAttributeName() {
            return this.attributeName;
        }

    }

    /*
     * Simply creates the BO as a composee.
     * 
     * @param ctx : the current OOTB ctx
     * @param name : the business object name, also used as composer id
     * @param description : the composee name
     * @param attrList : the required attributes for the BO
     */
    private static BusinessObject createBO(final Context ctx, final String name, final String description,
            final AttributeList attrList) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "createBO");

        // get the policy for the connection/lock
        final String conPolicy = ConfigurationVPMProductStructureServices.getConfigurationConnectionPolicy(ctx);

        // create the BO
        final BusinessObject createdBO = new BusinessObject("VPMCfgConfiguration", name, null, null);

        // The object is created as a composee under the V_Owner relationship with the
        // configuration connection policy. The same string serves as the business object name and
        // the composer id, the description becomes the composee name, and the vault is left null.
        final ComposeeParameters composeeParameters = new ComposeeParameters()
                .setPolicy(conPolicy)
                .setRelType("VPLMrel/PLMConnection/V_Owner")
                .setComposerId(name)
                .setName(description)
                .setVault(null)
                .setAttributeList(attrList);

        createdBO.createAsComposee(ctx, composeeParameters);

        ConfigTrace.TraceOut("ConfigExpressionModeler");

        return createdBO;
    }

    /*
     * We create the SRs
     */
    private static void createSRs(final Context ctx, final BusinessObject createdBO, final String name, final List<String> assoDictPID,
            final List<String> listOfCriteria) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "createSRs");

        try {

            // Both callers, doCreate and doReflectChanges, pass the physical id as the name
            // parameter. The origin Oxid built from it identifies this VPMCfgConfiguration as the
            // source of both SRs.
            final ISRService srSvc = SemanticRelationsServices.getSRServices();

            // start with the source OXID
            final Oxid originOID = new Oxid(name, "VPMCfgConfiguration", BaseKind.businessobject);

            // first, the criteria
            ConfigTrace.Trace("ConfigExpressionModeler", "Creating the SRs towards the criteria");
            // getNavBusesFromCriteriaPIDs returns one path per entry of listOfCriteria, in the
            // same order. All of these paths go into a single SR with the role
            // CFG_ExpressionCriteria.
            final List<PathHolder> critsPath = getNavBusesFromCriteriaPIDs(ctx, listOfCriteria);
            srSvc.createSR(ctx, originOID, new SRHolder(critsPath, "Reference", "CFG_ExpressionCriteria"));

            // then, the owner
            ConfigTrace.Trace("ConfigExpressionModeler", "Creating the SRs towards the Models");
            // The model PIDs go through the same query as the criteria, so each one is matched by
            // physicalid or logicalid and becomes its own path. doReflectChanges passes a
            // one-element list here.
            final List<PathHolder> modelsPath = getNavBusesFromCriteriaPIDs(ctx, assoDictPID);
            srSvc.createSR(ctx, originOID, new SRHolder(modelsPath, "Reference", "CFG_CriteriaModel"));

        } catch (final Exception e) {

            // Same pairing as in doCreate: the trace is closed here before the exception is
            // rethrown.
            ConfigTrace.Trace("ConfigExpressionModeler", e.getMessage());

            ConfigTrace.TraceOut("ConfigExpressionModeler");

            throw e;

        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /*
     * Deletes the SRs from the filter
     */
    private void deleteSRs(final Context ctx) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteSRs");

        // Builds a handle from the stored physical id and removes every SemanticRelation path,
        // both the criteria SR and the model SR. Callers either recreate the paths or delete the
        // object afterwards.
        final BusinessObject cfgFilterBO = new BusinessObject(this.getPhysicalID());

        cfgFilterBO.deleteAllPaths(ctx, "SemanticRelation");

        ConfigTrace.TraceOut("ConfigExpressionModeler");

    }

    /*
     * We get all the criteria to create the SRs around them. In order to do that, we need to fetch them to get 
     * all the required data.
     * 
     */
    private static List<PathHolder> getNavBusesFromCriteriaPIDs(final Context ctx, final List<String> listOfCriteria) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "getNavBusesFromCriteriaPIDs");

        // The kindof selects tell options and features apart. The to[Configuration Options]
        // selects give the relationship that leads to an option, and that relationship becomes the
        // first element of the option's path.
        final StringList selects = new StringList();

        selects.add("physicalid");
        selects.add("logicalid");
        selects.add("type");
        selects.add("type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE + "]");
        selects.add("type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION + "]");

        selects.add("to[Configuration Options].physicalid");
        selects.add("to[Configuration Options].type");

        // The list is flattened for matchlist. For example, the toString of [p1, p2] is "[p1,
        // p2]"; stripping the brackets and spaces gives "p1,p2", and the trailing ',' names the
        // separator.
        final String whereExpr = "physicalid matchlist '" + listOfCriteria.toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll(" ", "") + "' ','";

        // An entry matches when it equals either the physical id or the logical id of an object,
        // so criteria given by logical id, such as features, are found too.
        final QueryParams params = QueryParams.getParams()
                .setSelectStatements(selects)
                .setWhereExpression(whereExpr + " OR logicalid matchlist '" + listOfCriteria.toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll(" ", "") + "' ','")
                .setSubstitute(false);

        final QueryIterator iter = params.exec(ctx);

        final INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();

        final List<PathHolder> pathHolderList = new ArrayList<PathHolder>();

        // Entries are keyed by the same kind of id the caller passes: logicalid for features, and
        // physicalid for options and for everything else. This lets the ordering loop below look
        // entries up by the original list values.
        final Map<String, List<INavBus>> tempMap = new HashMap<String, List<INavBus>>();

        // for each criteria we collect the nav buses of its path
        while (iter.hasNext()) {

            final BusinessObjectWithSelect bws = iter.next();

            final String pid = bws.getSelectData("physicalid");
            final String logicalId = bws.getSelectData("logicalid");
            final String type = bws.getSelectData("type");
            final String isFeature = bws.getSelectData("type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE + "]");
            final String isOption = bws.getSelectData("type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION + "]");
            final String relPID = bws.getSelectData("to[Configuration Options].physicalid");
            final String relType = bws.getSelectData("to[Configuration Options].type");

            ConfigTrace.Trace("ConfigExpressionModeler", "Crit PID : " + pid + " Type : " + type);

            final List<INavBus> navBusList = new ArrayList<INavBus>();

            // parseBoolean treats null, or any text other than true in any letter case, as false,
            // so a row whose kindof select is missing falls into the non-option branch.
            final boolean isAnOption = Boolean.parseBoolean(isOption);

            if (isAnOption) {

                ConfigTrace.Trace("ConfigExpressionModeler", "   We need to create an SR for a " + type + " PID: " + pid + " and its relationship (" + relType + ") PID: " + relPID);

                // An option's path starts with its Configuration Options connection, built from
                // the relationship physical id and type, and ends with the option object.
                // queryCriteriaFromPathIDs relies on this order when it reads element[1] for
                // options.
                final Oxid relOXID = new Oxid(relPID, relType, BaseKind.connection);

                final INavBus navBusRel = navBusProvider.createNavBusConnection(ctx, relOXID);

                navBusList.add(navBusRel);

                final INavBus navBusObj = navBusProvider.createNavBusObject(ctx, bws);

                navBusList.add(navBusObj);

                // Only one path will be created for an option (object and rel)
                tempMap.put(pid, navBusList);

            } else {

                ConfigTrace.Trace("ConfigExpressionModeler", "   We need to create an SR for a " + type + " PID: " + pid);

                final INavBus navBusObj = navBusProvider.createNavBusObject(ctx, bws);

                navBusList.add(navBusObj);

                final boolean isAFeature = Boolean.parseBoolean(isFeature);

                // Features are keyed by logical id, which matches the logical ids callers pass for
                // them and the logicalid that queryCriteriaFromPathIDs returns for features.
                if (isAFeature) {

                    tempMap.put(logicalId, navBusList);

                } else {

                    tempMap.put(pid, navBusList);

                }

            }

        }

        iter.close();

        ConfigTrace.Trace("ConfigExpressionModeler", "Sorting the data about paths to create so we create them in the proper order");
        ConfigTrace.Trace("ConfigExpressionModeler", "In order...");

        // now, we sort the data so we create the path in the order of the provided list
        for (final String pid : listOfCriteria) {

            ConfigTrace.Trace("ConfigExpressionModeler", "   ... we will create a path for the criterion PID: " + pid);

            // Paths follow the order of listOfCriteria, not the order in which rows arrive from
            // the query. An id repeated in the list gives one path per occurrence, each built from
            // the same bus list.
            pathHolderList.add(new PathHolder(tempMap.get(pid)));
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");

        return pathHolderList;
    }

    /**
     * Creates a filter from its ID and its type
     */
    public VPMCfgConfigurationFilterCfgFilter(final String anID, final IConfigurationFilter.ConfigurationFilterType type) {
        // Only hands the id and type to ConfigurationFilter; this constructor queries nothing
        // itself. The expression data is filled in afterwards by
        // enrichConfigurationFilterDataFromBO.
        super(anID, type);
    }

    // ===================================================================
    // ConfigurationFilter overrides
    // ===================================================================

    @Override
    public void enrichConfigurationFilterDataFromBO(final Context ctx, final BusinessObjectWithSelect bws) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "enrichConfigurationFilterDataFromBO");

        final String exprCP = bws.getSelectData("attribute[" + VPMCfgConfigurationAttrType.COMPILED_FORM.getAttributeName() + "]");
        final String exprBin = bws.getSelectData("attribute[" + VPMCfgConfigurationAttrType.EXPR_BINARY.getAttributeName() + "]");
        final String applyingView = bws.getSelectData("attribute[" + VPMCfgConfigurationAttrType.VIEW.getAttributeName() + "]");
        final StringList criteriaPaths = bws.getSelectDataList("paths[SemanticRelation].path.id");

        ConfigTrace.Trace("ConfigExpressionModeler", "VPMCfgConfiguration fetched data");
        ConfigTrace.Trace("ConfigExpressionModeler", "   compiled form: " + exprCP);
        ConfigTrace.Trace("ConfigExpressionModeler", "   expression bin: " + exprBin);
        ConfigTrace.Trace("ConfigExpressionModeler", "   view: " + applyingView);

        // The model PIDs are read out of the compiled form, not from the model SR. Only the first
        // one becomes the associated context, and when none is found the associated context is
        // left untouched.
        final String[] listOfDictionaryIds = ConfigServicesToolbox.getFilteringServices().getModelPIDsValuatedInFilter(exprCP);

        this.setCompiledForm(exprCP).setExpressionBinary(exprBin);

        if (listOfDictionaryIds != null && listOfDictionaryIds.length > 0) {
            this.setAssociatedContextPID(listOfDictionaryIds[0]);
        }

        // get the criteria from the attached paths
        final List<String> listOfSelectedCriteria = queryCriteriaFromPathIDs(ctx, criteriaPaths);

        ConfigTrace.Trace("ConfigExpressionModeler", "   selected criteria: " + listOfSelectedCriteria);

        // The list holds feature logical ids and option or other physical ids, the same forms
        // getNavBusesFromCriteriaPIDs accepts. This is what lets doReflectChanges feed the list
        // straight back into createSRs.
        this.setSelectedCriteria(listOfSelectedCriteria);

        ConfigTrace.TraceOut("ConfigExpressionModeler");

    }

    /**
     * Reads the elements of each given path and turns the paths with the filtered Role into
     * criterion ids, ordered by each path's AppIndex.
     */
    private List<String> queryCriteriaFromPathIDs(final Context ctx, final StringList criteriaPaths) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "queryCriteriaFromPathIDs");

        final StringList selects = new StringList();

        // element[0] is the first entry of the path. For an option this is the Configuration
        // Options connection, so element[1] holds the option object itself.
        selects.add("element[0].physicalid");
        selects.add("element[1].physicalid");
        selects.add("element[0].logicalid");
        selects.add("element[0].type");
        selects.add("attribute[Role]");
        selects.add("attribute[AppIndex]");

        final PathWithSelectList pathList = Path.getSelectPathData(ctx, criteriaPaths.toStringArray(), selects, false);

        final List<String> criteriaListOut = new ArrayList<String>();

        // criteria keyed by the path AppIndex, kept in ascending AppIndex order
        final Map<Integer, String> sortedCriteria = new TreeMap<Integer, String>();

        for (final PathWithSelect pwt : pathList) {

            // AppIndex must parse as an integer, or parseInt throws NumberFormatException. Two
            // kept paths with the same AppIndex leave only the one read later.
            final String critPID = pwt.getSelectData("element[0].physicalid");
            final String optionPID = pwt.getSelectData("element[1].physicalid");
            final String critLogicalID = pwt.getSelectData("element[0].logicalid");
            final String critType = pwt.getSelectData("element[0].type");
            final String role = pwt.getSelectData("attribute[Role]");
            // Only paths whose Role attribute equals the string 337 are used; every other path in
            // the list is ignored.
            final String appIndex = pwt.getSelectData("attribute[AppIndex]");

            // only the paths with role 337 are taken into account
            if (role.equals("337")) {

                ConfigTrace.Trace("ConfigExpressionModeler", "We have fetched a " + critType + ", PID: " + critPID + ", path appIndex: " + appIndex);

                // There are three cases. A feature yields its logical id. A path that starts with
                // a Configuration Options connection yields the option object's physical id from
                // element[1]. Anything else yields element[0]'s physical id.
                if (ConfigInfraDicoAccess.isKindOfType(ctx, critType, ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE)) {

                    ConfigTrace.Trace("ConfigExpressionModeler", "We take the logicalid: " + critLogicalID);

                    // we have found a feature, we take the logical id
                    sortedCriteria.put(Integer.parseInt(appIndex), critLogicalID);

                } else if (ConfigInfraDicoAccess.isKindOfRelationClass(ctx, critType, ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS)) {

                    ConfigTrace.Trace("ConfigExpressionModeler", "We take the physicalid of the option: " + optionPID);

                    // we have found an option, we take the physicalId of the option
                    sortedCriteria.put(Integer.parseInt(appIndex), optionPID);

                } else {

                    ConfigTrace.Trace("ConfigExpressionModeler", "We take the physicalid: " + critPID);

                    // otherwise, we take the physicalId
                    sortedCriteria.put(Integer.parseInt(appIndex), critPID);
                }

            }

        }

        // TreeMap values come out in ascending AppIndex order. For example, paths read with
        // AppIndex 2, 0 and 1 give the criteria for 0, 1 and 2, in that order. The counter only
        // numbers the trace lines.
        int counter = 1;
        for (final String crit : sortedCriteria.values()) {

            ConfigTrace.Trace("ConfigExpressionModeler", "Criterion " + counter + ": " + crit);

            criteriaListOut.add(crit);

            counter++;

        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");

        return criteriaListOut;
    }

    // =========================================
    // CONFIGURATION FILTER METHODS
    // =========================================

    public String getFilterExpression(final Context ctx) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "getFilterExpression");

        String out = null;

        try {

            // Returns null, not an exception, when the filter has no associated model or no binary
            // expression, so callers must accept a null expression.
            final String assDictPID = this.getAssociatedContextPID();

            // if we dont have an owner, the filter expression is null
            if (ConfigUtil.isNullOrEmpty(assDictPID)) {

                ConfigTrace.Trace("ConfigExpressionModeler", "The Model criteria is null, the filter expression is null");

                ConfigTrace.TraceOut("ConfigExpressionModeler");

                return out;

            }

            // get the expression context
            final ConfigDictionaryServices services = new ConfigDictionaryServices();

            services.useCache(true);

            // The expression context is built from the single associated model only.
            final IConfigExpressionServices.ExpressionContext expressionCfgContext = services.generateExpressionContextFromModels(ctx, List.of( assDictPID));

            // generate the expression cfg data
            final IConfigExpressionServices.ExpressionCfgData expressionCfgData = generateExpressionData(ctx);

            if (expressionCfgData == null) {

                ConfigTrace.Trace("ConfigExpressionModeler", "The expression data is null, the filter expression is null");

                ConfigTrace.TraceOut("ConfigExpressionModeler");

                return out;

            }

            // finally, compute the filter XML expression
            final String[] outArray = ConfigServicesToolbox
                    .getExpressionServices(ctx, ConfigExpressionXMLServices.getXSDPath(ctx), true).getXMLExpressionForFilter(expressionCfgContext,
                            new IConfigExpressionServices.ExpressionCfgData[] { expressionCfgData }, true);

            // getXMLExpressionForFilter receives one ExpressionCfgData, so exactly one non-null
            // XML string is expected. An array of any other length, or a null entry, is raised as
            // a CfgException with ErrorConfigEngineOutput.
            if (null == outArray || 1 != outArray.length) {
                throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,
                        "Retrieved a not expected array length for the computed XML effectivity expression");
            }

            if (null == outArray[0]) {
                throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, "Retrieved a null XML expression for effectivity");
            }

            out = outArray[0];

        } catch (final Exception e) {

            // These CfgExceptions, like any other failure in the block, are traced, the trace is
            // closed, and the exception is rethrown unchanged.
            ConfigTrace.Trace("ConfigExpressionModeler", e.getMessage());

            ConfigTrace.TraceOut("ConfigExpressionModeler");

            throw e;

        }

        ConfigTrace.Trace("ConfigExpressionModeler", "filterExpression: " + out);

        ConfigTrace.TraceOut("ConfigExpressionModeler");

        return out;

    }

    /**
     * Generates the ExpressionCfgData object from the connected configuration filter and model criteria.
     */
    private IConfigExpressionServices.ExpressionCfgData generateExpressionData(final Context ctx) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "generateExpressionData");

        final IConfigExpressionServices.ExpressionCfgData expressionData = new IConfigExpressionServices.ExpressionCfgData();

        expressionData.setOfConfiguredOwnerAttachedDictionaries = new HashSet<String>();
        // The associated model PID is the only owner dictionary and, further down, the only
        // criteria dictionary. The criteria UUIDs come from the selected criteria, in their stored
        // order.
        expressionData.setOfConfiguredOwnerAttachedDictionaries.add(this.getAssociatedContextPID());
        expressionData.exprDefinition = this.getExpressionBinary();
        expressionData.exprCompiledForm = this.getCompiledForm();

        // expression not valuated
        if (ConfigUtil.isNullOrEmpty(expressionData.exprDefinition)) {

            // A null result here makes getFilterExpression return a null expression.
            ConfigTrace.Trace("ConfigExpressionModeler", "The binary expression is empty");

            ConfigTrace.TraceOut("ConfigExpressionModeler");

            return null;

        }

        expressionData.listOfOrderedCriteriaDictionaries.add(this.getAssociatedContextPID());
        expressionData.listOfOrderedCriteriaUUID.addAll(this.getSelectedCriteria());

        ConfigTrace.TraceOut("ConfigExpressionModeler");

        return expressionData;
    }

    @Override
    public String getPhysicalId(final Context ctx) throws CfgException {
        // These getters return the in-memory state set by loading or by setters; they do not use
        // the context argument.
        return this.getPhysicalID();
    }

    public String getType(final Context ctx) throws CfgException, MatrixException {
        return this.getType().getName();
    }

    public String getName(final Context ctx) throws CfgException {
        return this.getName();
    }

    public Attribute getAttribute(final Context ctx, final String name) throws CfgException {
        // Always throws UnsupportedOperationException, whatever the name.
        throw new UnsupportedOperationException();
    }

    public String getCompiledForm(final Context ctx) throws Exception {
        return this.getCompiledForm();
    }

    public String getBinaryExpression(final Context ctx) throws Exception {
        return this.getExpressionBinary();
    }

    public ConfigurationConstants.ExpressionView getApplyingView(final Context ctx) throws Exception {
        return this.getApplyingView();
    }

    public String getModelCriteria(final Context ctx) throws Exception {
        return getAssociatedContextPID();
    }

    public void delete(final Context ctx) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "delete");

        try {

            ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteConfigurationFilter");

            ConfigTrace.Trace("ConfigExpressionModeler", "Deleting the VPMCfgConfiguration, PID: " + getPhysicalID());

            // The license check runs before anything is removed, so a refused license leaves the
            // object and its paths in place.
            ConfigLicenseService.checkCfgLicenseGranted(ctx, ConfigPandOService.CommandName.DELETE_PREDEFINED_CONFIGURATION);

            // here we delete the paths
            ConfigTrace.Trace("ConfigExpressionModeler", "Deleting the SRs...");
            // The paths are removed first, then the object itself.
            this.deleteSRs(ctx);

            // then we remove the BO itself
            final BusinessObject cfgFilterBO = new BusinessObject(getPhysicalID());
            cfgFilterBO.remove(ctx);

            ConfigTrace.TraceOut("ConfigExpressionModeler");

        } catch (final Exception e) {

            ConfigTrace.TraceOut("ConfigExpressionModeler");

            throw e;

        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");

    }

    /**
     * Writes the in-memory state back to the stored object. The compiled form and binary
     * expression are written as attributes, the view is derived from the compiled form, and then
     * all semantic relation paths are replaced.
     */
    @Override
    protected void doReflectChanges(final Context ctx) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "reflectChanges");

        final BusinessObject cfgFilterBO = new BusinessObject(getPhysicalID());

        // we have to reflect : expression bin, expression compiled form, view
        final AttributeList updatedAttributes = new AttributeList();

        final AttributeType attCompiledFrom = new AttributeType(VPMCfgConfigurationAttrType.COMPILED_FORM.getAttributeName());
        final AttributeType attBinExpr = new AttributeType(VPMCfgConfigurationAttrType.EXPR_BINARY.getAttributeName());
        final AttributeType attApplyingView = new AttributeType(VPMCfgConfigurationAttrType.VIEW.getAttributeName());

        updatedAttributes.add(new Attribute(attCompiledFrom, this.getCompiledForm()));
        updatedAttributes.add(new Attribute(attBinExpr, this.getExpressionBinary()));

        // view to string
        final IConfigExpressionServices.CfgExpressionView view = ConfigServicesToolbox.getFilteringServices(null).getFilterView(getCompiledForm());

        // The view is computed from the compiled form rather than taken from getApplyingView.
        // CFG_EXPRVIEW_SOURCE is stored as "1", CFG_EXPRVIEW_PROJECTED as "2", and any other
        // result, null included, as "3".
        String viewStr = "3";

        if (view == IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_SOURCE) {
            viewStr = "1";
        } else if (view == IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED) {
            viewStr = "2";
        }

        updatedAttributes.add(new Attribute(attApplyingView, viewStr));

        cfgFilterBO.setAttributes(ctx, updatedAttributes);

        // and also the SRs, the model or the criteria may have changed
        this.deleteSRs(ctx);
        // deleteSRs removed every path, both criteria and model, so both SRs are recreated here.
        // The model list holds only the associated context PID, and the criteria keep their
        // current order, which becomes the path order.
        final List<String> ownerPID = Arrays.asList(new String[] { this.getAssociatedContextPID() });
        final List<String> listOfCriteria = this.getSelectedCriteria();
        VPMCfgConfigurationFilterCfgFilter.createSRs(ctx, cfgFilterBO, this.getPhysicalID(), ownerPID, listOfCriteria);

        ConfigTrace.TraceOut("ConfigExpressionModeler");

    }

    // =========================================
    // IPRODUCTCONFIGURATION METHODS
    // =========================================

    @Override
    public boolean canBeUsedToDefineStaticMapping(final Context ctx, final String configuredEntityId) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "canBeUsedWithChildRef");

        // Builds the configured entity for the given id and returns true only if this filter's
        // physical id is among all of that entity's configurations. An entity with no
        // configurations gives false.
        final var cef = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx);

        // The double cast retypes the returned list so that its elements can be called through
        // IProductConfiguration.
        final List<IProductConfiguration> productConfigurationList = (List<IProductConfiguration>) (List) cef
                .CreateConfiguredEntity(ctx, configuredEntityId).getListOfAllConfigurations(ctx);

        for (final IProductConfiguration currProductConfiguration : productConfigurationList) {

            final String currConfigId = currProductConfiguration.getPhysicalId(ctx);

            if (currConfigId.equals(getPhysicalID())) {
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                return true;
            }

        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");

        return false;
    }

}
