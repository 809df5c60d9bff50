/*
 * Creates, reads, rewrites and deletes VPMCfgConfiguration objects and the semantic-relation (SR)
 * paths that tie each one to its criteria and its model, acting as the
 * IConfigurationFilterStrategy for one IConfigurationFilter. The static create method builds the
 * object with its expression attributes under a composer and then attaches the SRs. An instance
 * wraps a filter: enrichConfigurationFilterDataFromBO fills the filter from a row queried with the
 * selects from enrichSelectForVPMCfgConfigurations, and reflectChanges writes the filter back,
 * replacing all SR paths. Criteria order is written as the SR path order and read back sorted by
 * each path's AppIndex. getFilterExpression feeds the filter's data to the config expression
 * services to get one XML expression.
 */
package com.lanvebex.plm.config.entity.impl.static_mapping;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PathHolder;
import com.lanvebex.platform.model.SRHolder;
import com.lanvebex.platform.model.itf.ISRService;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.SemanticRelationsServices;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilterStrategy;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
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
import java.util.Iterator;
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
import matrix.util.StringList;

public class VPMCfgConfigurationStrategy implements IConfigurationFilterStrategy {

	/**
	 * Trace channel passed to every ConfigTrace call; each method calls TraceOut on every exit,
	 * including just before a rethrow, so TraceIn and TraceOut stay paired.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";

	/**
	 * Attribute names used in three places: the attribute list built by create, the attribute[...]
	 * selects read back, and the values rewritten by reflectChanges, so one rename here changes
	 * all three together.
	 */
	private enum VPMCfgConfigurationAttrType {
		EXTERNAL_ID("PLMEntity.PLM_ExternalID"), EXPR_BINARY("VPMCfgCoreExpression.V_Expression"), COMPILED_FORM(
				"VPMCfgConfiguration.V_CompiledExpression"), DISCIPLINE(
						"PLMEntity.V_discipline"), VIEW("VPMCfgConfiguration.V_ApplyingView");

		private String attributeName;

		private VPMCfgConfigurationAttrType(String attributeName) {
			this.attributeName = attributeName;
		}

		public String getAttributeName() {
			return attributeName;
		}
	}

	/**
	 * Filter whose physical ID names the database object that every instance method reads,
	 * rewrites or deletes, and whose fields the read path fills and the write path consumes.
	 */
	private IConfigurationFilter configurationFilter;

	private static BusinessObject createBO(Context context, String externalID, String externalName,
			AttributeList attibuteList) throws Exception {
		// Creates the object as a composee: the composer is identified by externalID and linked
		// through the V_Owner relationship, with the connection policy looked up from the
		// product-structure services.
		ConfigTrace.TraceIn(LOGGER, "createBO");

		String policy = ConfigurationVPMProductStructureServices.getConfigurationConnectionPolicy(context);

		BusinessObject conf = new BusinessObject("VPMCfgConfiguration", externalID, null, null);

		ComposeeParameters composeeParams = new ComposeeParameters();
		composeeParams.setPolicy(policy).setRelType("VPLMrel/PLMConnection/V_Owner").setComposerId(externalID)
				.setName(externalName).setVault(null).setAttributeList(attibuteList);
		conf.createAsComposee(context, composeeParams);

		ConfigTrace.TraceOut(LOGGER);
		return conf;
	}

	/**
	 * The criteria SR is created before the model SR, each from one PathHolder per PID; any
	 * failure is traced and rethrown with the trace closed.
	 */
	private static void createSRs(Context context, BusinessObject sourceBO, String sourcePID,
			List<String> listOfModelPIDs, List<String> listOfCriteriaPIDs) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "createSRs");

		try {

			// Both SRs hang off an Oxid built from the new object's physical ID rather than from
			// the BusinessObject handle.
			ISRService srServices = SemanticRelationsServices.getSRServices();
			Oxid oxid = new Oxid(sourcePID, "VPMCfgConfiguration", BaseKind.businessobject);

			ConfigTrace.Trace(LOGGER, "Creating the SRs towards the criteria");
			List<PathHolder> criteriaPaths = getNavBusesFromCriteriaPIDs(context, listOfCriteriaPIDs);
			srServices.createSR(context, oxid, new SRHolder(criteriaPaths, "Reference", "CFG_ExpressionCriteria"));

			ConfigTrace.Trace(LOGGER, "Creating the SRs towards the Models");
			List<PathHolder> modelPaths = getNavBusesFromCriteriaPIDs(context, listOfModelPIDs);
			srServices.createSR(context, oxid, new SRHolder(modelPaths, "Reference", "CFG_CriteriaModel"));

		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e.getMessage());
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Removes every SemanticRelation path of the configuration object, both the criteria and the
	 * model SRs, so callers must recreate any they still need.
	 */
	private void deleteSRs(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "deleteSRs");

		BusinessObject boToDeleteSRsFrom = new BusinessObject(this.configurationFilter.getPhysicalID());
		boToDeleteSRsFrom.deleteAllPaths(context, "SemanticRelation");

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Turns each PID into a navigation path: an option becomes its Configuration Options
	 * connection followed by the option object, and anything else becomes the object alone,
	 * returned in the same order as the input list.
	 */
	private static List<PathHolder> getNavBusesFromCriteriaPIDs(Context context, List<String> listOfCriteriaPIDs)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getNavBusesFromCriteriaPIDs");

		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("logicalid");
		selects.add("type");
		selects.add("type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE + "]");
		selects.add("type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION + "]");
		selects.add("to[Configuration Options].physicalid");
		selects.add("to[Configuration Options].type");
		// The PIDs are inlined into a single-quoted where expression, so a quote, double quote or
		// backslash is rejected here rather than allowed to end or escape the quoted list; null
		// entries skip this check.
		for (String pid : listOfCriteriaPIDs) {
			if (pid != null && (pid.indexOf('\'') >= 0 || pid.indexOf('"') >= 0 || pid.indexOf('\\') >= 0)) {
				throw new IllegalArgumentException("Invalid identifier: " + pid);
			}
		}
		// List.toString is flattened into a comma list, e.g. [A1, B2] becomes "[A1, B2]" and then
		// "A1,B2"; all spaces are stripped, including any inside an identifier.
		String where = listOfCriteriaPIDs.toString();
		where = where.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll(" ", "");
		// Matching on either physicalid or logicalid lets callers pass features by logical ID and
		// other criteria by physical ID in one query.
		String exp = "physicalid matchlist '" + where + "' ',' OR logicalid matchlist '" + where + "' ','";

		// Substitution is turned off so the built expression is sent as written.
		QueryParams qParams = QueryParams.getParams().setSelectStatements(selects).setWhereExpression(exp)
				.setSubstitute(false);
		QueryIterator queryit = qParams.exec(context);

		INavBusProvider provider = NavigationServicesProvider.getNavBusProvider();

		List<PathHolder> navHolders = new ArrayList<>();

		Map<String, List> mapPIDToNavBuses = new HashMap<>();

		while (queryit.hasNext()) {
			BusinessObjectWithSelect bows = (BusinessObjectWithSelect) queryit.next();

			String physicalid = bows.getSelectData("physicalid");
			String logicalid = bows.getSelectData("logicalid");
			String typeName = bows.getSelectData("type");
			String isFeature = bows
					.getSelectData("type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE + "]");
			String isOption = bows
					.getSelectData("type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION + "]");
			String relID = bows.getSelectData("to[Configuration Options].physicalid");
			String relType = bows.getSelectData("to[Configuration Options].type");

			ConfigTrace.Trace(LOGGER, "Crit PID : " + physicalid + " Type : " + typeName);

			List navBuses = new ArrayList<>();

			// Is this an Option?
			boolean bIsOption = Boolean.parseBoolean(isOption);
			// For an option the connection path element comes first and the option object second;
			// queryCriteriaFromPathIDs relies on this, reading element[0] as the relationship and
			// element[1] as the option.
			if (bIsOption) {
				ConfigTrace.Trace(LOGGER,
						"   We need to create an SR for a " + typeName + " PID: " + physicalid + " and its relationship ("
								+ relType + ") PID: " + relID);

				navBuses.add(provider.createNavBusConnection(context, new Oxid(relID, relType, BaseKind.connection)));
				navBuses.add(provider.createNavBusObject(context, bows));

				mapPIDToNavBuses.put(physicalid, navBuses);
			} else {
				ConfigTrace.Trace(LOGGER, "   We need to create an SR for a " + typeName + " PID: " + physicalid);
				navBuses.add(provider.createNavBusObject(context, bows));

				boolean bIsFeature = Boolean.parseBoolean(isFeature);

				// The key must match the form the caller passed: a feature is keyed by its
				// logicalid and any other type by its physicalid, so the lookup by input PID below
				// finds it.
				if (bIsFeature)
					mapPIDToNavBuses.put(logicalid, navBuses);
				else
					mapPIDToNavBuses.put(physicalid, navBuses);
			}
		}

		// The iterator is closed once all rows have been read.
		queryit.close();

		ConfigTrace.Trace(LOGGER, "Sorting the data about paths to create so we create them in the proper order");

		ConfigTrace.Trace(LOGGER, "In order...");
		// Paths are emitted in the caller's order, not the query's order, because the position of
		// each path in the SR is what carries the criteria order.
		for (String cPID : listOfCriteriaPIDs) {
			ConfigTrace.Trace(LOGGER, "   ... we will create a path for the criterion PID: " + cPID);

			List navBuses = mapPIDToNavBuses.get(cPID);

			navHolders.add(new PathHolder(navBuses));
		}

		ConfigTrace.TraceOut(LOGGER);
		return navHolders;
	}

	/**
	 * 
	 * @param context
	 * @return physical id of created elt
	 */
	public static String create(Context context, String externalID, String externalName, String compiledForm,
			String exprBinary, List<String> listOfModelPIDs, List<String> listOfCriteriaPIDs, String view)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "create");

		String returnCfgValue = null;
		try {
			ConfigLicenseService.checkCfgLicenseGranted(context,
					ConfigPandOService.CommandName.CREATE_PREDEFINED_CONFIGURATION);

			AttributeList al = new AttributeList();

			AttributeType attTypeExternalID = new AttributeType(VPMCfgConfigurationAttrType.EXTERNAL_ID.getAttributeName());
			AttributeType attTypeExprBinary = new AttributeType(VPMCfgConfigurationAttrType.EXPR_BINARY.getAttributeName());
			AttributeType attTypeCompiledForm = new AttributeType(
					VPMCfgConfigurationAttrType.COMPILED_FORM.getAttributeName());
			AttributeType attTypeDiscipline = new AttributeType(VPMCfgConfigurationAttrType.DISCIPLINE.getAttributeName());
			AttributeType attTypeView = new AttributeType(VPMCfgConfigurationAttrType.VIEW.getAttributeName());

			al.add(new Attribute(attTypeExternalID, externalName));
			al.add(new Attribute(attTypeExprBinary, exprBinary));
			al.add(new Attribute(attTypeCompiledForm, compiledForm));
			al.add(new Attribute(attTypeDiscipline, "CfgConfiguration"));
			al.add(new Attribute(attTypeView, view));

			BusinessObject createdBO = VPMCfgConfigurationStrategy.createBO(context, externalID, externalName, al);
			String physicalID = createdBO.getPhysicalId(context);
			ConfigTrace.Trace(LOGGER, "A VPMCfgConfiguration has been created, PID: " + physicalID);
			returnCfgValue = physicalID;

			ConfigTrace.Trace(LOGGER, "Now creating the paths...");
			createSRs(context, createdBO, physicalID, listOfModelPIDs, listOfCriteriaPIDs);
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e.getMessage());
			ConfigTrace.TraceOut(LOGGER);

			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);

		return returnCfgValue;
	}

	public VPMCfgConfigurationStrategy(IConfigurationFilter config) {
		this.configurationFilter = config;
	}

	/**
	 * Updating from a bows object the Configuration Filter Object data
	 * 
	 * @param context
	 * @param bows    : data from select
	 */
	@Override
	public void enrichConfigurationFilterDataFromBO(Context context, BusinessObjectWithSelect bows) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "enrichConfigurationFilterDataFromBO");

		String compiledForm = bows
				.getSelectData("attribute[" + VPMCfgConfigurationAttrType.COMPILED_FORM.getAttributeName() + "]");
		String exprBinary = bows
				.getSelectData("attribute[" + VPMCfgConfigurationAttrType.EXPR_BINARY.getAttributeName() + "]");
		String view = bows.getSelectData("attribute[" + VPMCfgConfigurationAttrType.VIEW.getAttributeName() + "]");
		StringList pathIDs = bows.getSelectDataList("paths[SemanticRelation].path.id");

		ConfigTrace.Trace(LOGGER, "VPMCfgConfiguration fetched data");
		ConfigTrace.Trace(LOGGER, "   compiled form: " + compiledForm);
		ConfigTrace.Trace(LOGGER, "   expression bin: " + exprBinary);
		ConfigTrace.Trace(LOGGER, "   view: " + view);

		// Retrieving the model PIDs from the compiled form
		String[] modelPIDs = ConfigServicesToolbox.getFilteringServices().getModelPIDsValuatedInFilter(compiledForm);

		this.configurationFilter.setCompiledForm(compiledForm).setExpressionBinary(exprBinary);
		
		// Only the first model PID valued in the compiled form is kept; if there is none, the
		// filter's associated model is left as it was.
		if (modelPIDs != null && modelPIDs.length > 0) {
			this.configurationFilter.setAssociatedModelPID(modelPIDs[0]);
		}

		List<String> listOfCurrentCrit = queryCriteriaFromPathIDs(context, pathIDs);
		ConfigTrace.Trace(LOGGER, "   selected criteria: " + listOfCurrentCrit);
		this.configurationFilter.setSelectedCriteria(listOfCurrentCrit);

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Returns the list of criteria PIDs referenced by the given SR paths
	 * 
	 * @param context
	 * @param listOfPathIDs
	 * @return
	 * @throws Exception
	 */
	private List<String> queryCriteriaFromPathIDs(Context context, StringList listOfPathIDs) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "queryCriteriaFromPathIDs");

		StringList selects = new StringList();
		selects.add("element[0].physicalid");
		selects.add("element[1].physicalid");
		selects.add("element[0].logicalid");
		selects.add("element[0].type");
		selects.add("attribute[Role]");
		selects.add("attribute[AppIndex]");

		PathWithSelectList pathWSList = Path.getSelectPathData(context, listOfPathIDs.toStringArray(), selects, false);

		List<String> orderedCriteriaPIDs = new ArrayList<>();

		// The PIDs are keyed by the AppIndex of their path
		Map<Integer, String> sortedCriteriaPIDs = new TreeMap<>();

		for (Iterator itPathWS = pathWSList.iterator(); itPathWS.hasNext();) {
			PathWithSelect pathWS = (PathWithSelect) itPathWS.next();

			String type0Phy = pathWS.getSelectData("element[0].physicalid");
			String type1Phy = pathWS.getSelectData("element[1].physicalid");
			String type0LogicalID = pathWS.getSelectData("element[0].logicalid");
			String type0Type = pathWS.getSelectData("element[0].type");
			String pathRole = pathWS.getSelectData("attribute[Role]");
			String pathAppIndex = pathWS.getSelectData("attribute[AppIndex]");

			if (pathRole.equals("337")) {
				ConfigTrace.Trace(LOGGER,
						"We have fetched a " + type0Type + ", PID: " + type0Phy + ", path appIndex: " + pathAppIndex);

				// A feature yields its logicalid; a path starting with a Configuration Options
				// connection yields the option at element[1]; any other type yields element[0]'s
				// physicalid.
				if (ConfigInfraDicoAccess.isKindOfType(context, type0Type,
						ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE)) {
					ConfigTrace.Trace(LOGGER, "We take the logicalid: " + type0LogicalID);
					sortedCriteriaPIDs.put(Integer.parseInt(pathAppIndex), type0LogicalID);
				} else if (ConfigInfraDicoAccess.isKindOfRelationClass(context, type0Type,
						ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS)) {
					ConfigTrace.Trace(LOGGER, "We take the physicalid of the option: " + type1Phy);
					sortedCriteriaPIDs.put(Integer.parseInt(pathAppIndex), type1Phy);
				} else {
					ConfigTrace.Trace(LOGGER, "We take the physicalid: " + type0Phy);
					sortedCriteriaPIDs.put(Integer.parseInt(pathAppIndex), type0Phy);
				}

			}
		}

		// The counter only numbers the trace lines; the order comes from the TreeMap's ascending
		// AppIndex keys.
		int i = 1;
		for (String pid : sortedCriteriaPIDs.values()) {
			ConfigTrace.Trace(LOGGER, "Criterion " + i + ": " + pid);

			orderedCriteriaPIDs.add(pid);
			i += 1;
		}

		ConfigTrace.TraceOut(LOGGER);
		return orderedCriteriaPIDs;
	}

	/**
	 * Computing the Expression XMLclear associated with the compiled form, through
	 * the config Engine and the expression context of the associated model.
	 * 
	 * @return the filter expression in XMLClear format for install config use.
	 * @throws Exception
	 */
	@Override
	public String getFilterExpression(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getFilterExpression");

		String filterExpression = null;

		try {
			String modelPID = this.configurationFilter.getAssociatedModelPID();
			if (ConfigUtil.isNullOrEmpty(modelPID)) {
				ConfigTrace.Trace(LOGGER, "The Model criteria is null, the filter expression is null");
				ConfigTrace.TraceOut(LOGGER);

				return filterExpression;
			}

			ConfigDictionaryServices dicoServ = new ConfigDictionaryServices();
			// The dictionary cache is enabled on this local ConfigDictionaryServices instance.
			dicoServ.useCache(true);

			ExpressionContext ctx = dicoServ.generateExpressionContextFromModels(context, Arrays.asList(modelPID));

			ExpressionCfgData expData = generateExpressionData(context);
			if (expData == null) {
				ConfigTrace.Trace(LOGGER, "The expression data is null, the filter expression is null");
				ConfigTrace.TraceOut(LOGGER);

				return filterExpression;
			}

			String path2xsd;
			path2xsd = ConfigExpressionXMLServices.getXSDPath(context);
			IConfigExpressionServices expressionServices = ConfigServicesToolbox.getExpressionServices(context, path2xsd,
					true);
			String[] xmlClearComputedForFilter = expressionServices.getXMLExpressionForFilter(ctx,
					new ExpressionCfgData[] { expData }, true);

			// The engine gets one ExpressionCfgData, so any array length other than one, or a null
			// entry, is reported as a CfgException of kind ErrorConfigEngineOutput.
			if (null == xmlClearComputedForFilter || 1 != xmlClearComputedForFilter.length) {
				final String msg = "Retrieved a not expected array length for the computed XML effectivity expression";
				CfgException ex = new CfgException(EnumCfgException.ErrorConfigEngineOutput, msg);
				throw ex;
			}
			if (null == xmlClearComputedForFilter[0]) {
				final String msg = "Retrieved a null XML expression for effectivity";
				CfgException ex = new CfgException(EnumCfgException.ErrorConfigEngineOutput, msg);
				throw ex;
			}
			filterExpression = xmlClearComputedForFilter[0];
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e.getMessage());
			ConfigTrace.TraceOut(LOGGER);

			throw e;
		}

		ConfigTrace.Trace(LOGGER, "filterExpression: " + filterExpression);
		ConfigTrace.TraceOut(LOGGER);

		return filterExpression;
	}

	/**
	 * Packs the filter into engine input: the associated model is both the only attached
	 * dictionary and the only ordered criteria dictionary, and the criteria UUIDs keep the
	 * filter's selected order.
	 */
	private ExpressionCfgData generateExpressionData(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "generateExpressionData");

		ExpressionCfgData expData = new ExpressionCfgData();

		expData.setOfConfiguredOwnerAttachedDictionaries = new HashSet<String>();
		expData.setOfConfiguredOwnerAttachedDictionaries.add(this.configurationFilter.getAssociatedModelPID());

		expData.exprDefinition = this.configurationFilter.getExpressionBinary();
		expData.exprCompiledForm = this.configurationFilter.getCompiledForm();

		// An empty or null binary expression makes the result null, which getFilterExpression
		// treats as "no expression" instead of an error.
		if (ConfigUtil.isNullOrEmpty(expData.exprDefinition)) {
			ConfigTrace.Trace(LOGGER, "The binary expression is empty");
			ConfigTrace.TraceOut(LOGGER);

			return null;
		}

		expData.listOfOrderedCriteriaDictionaries.add(this.configurationFilter.getAssociatedModelPID());
		expData.listOfOrderedCriteriaUUID.addAll(this.configurationFilter.getSelectedCriteria());

		ConfigTrace.TraceOut(LOGGER);
		return expData;
	}

	@Override
	public void reflectChanges(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "reflectChanges");

		BusinessObject bo2Update = new BusinessObject(this.configurationFilter.getPhysicalID());

		AttributeList al = new AttributeList();

		AttributeType attTypeCompiledForm = new AttributeType(
				VPMCfgConfigurationAttrType.COMPILED_FORM.getAttributeName());
		AttributeType attTypeExprBinary = new AttributeType(VPMCfgConfigurationAttrType.EXPR_BINARY.getAttributeName());
		AttributeType attTypeView = new AttributeType(VPMCfgConfigurationAttrType.VIEW.getAttributeName());

		al.add(new Attribute(attTypeCompiledForm, this.configurationFilter.getCompiledForm()));
		al.add(new Attribute(attTypeExprBinary, this.configurationFilter.getExpressionBinary()));

		IConfigExpressionServices.CfgExpressionView configView = ConfigServicesToolbox
				.getFilteringServices(null).getFilterView(this.configurationFilter.getCompiledForm());
		// The view value is derived from the compiled form, not taken from the filter: a source
		// view gives "1", a projected view "2", and any other result, including null, gives "3".
		String stringConfigView = "3";
		if (configView == IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_SOURCE)
			stringConfigView = "1";
		else if (configView == IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED)
			stringConfigView = "2";
		al.add(new Attribute(attTypeView, stringConfigView));

		bo2Update.setAttributes(context, al);

		// Re-creating the SRs

		// First deleting the SR paths that we will re-create with the new data
		deleteSRs(context);

		// The model SR is always built from the single associated model PID.
		List<String> modelPIDs = Arrays.asList(this.configurationFilter.getAssociatedModelPID());
		List<String> critPIDs = this.configurationFilter.getSelectedCriteria();

		BusinessObject configBO = new BusinessObject(this.configurationFilter.getPhysicalID());
		createSRs(context, configBO, this.configurationFilter.getPhysicalID(), modelPIDs, critPIDs);

		ConfigTrace.TraceOut(LOGGER);
	}

	@Override
	public void deleteConfigurationFilter(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "deleteConfigurationFilter");

		ConfigTrace.Trace(LOGGER, "Deleting the VPMCfgConfiguration, PID: " + this.configurationFilter.getPhysicalID());

		try {
			ConfigLicenseService.checkCfgLicenseGranted(context,
					ConfigPandOService.CommandName.DELETE_PREDEFINED_CONFIGURATION);
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);

			throw e;
		}

		ConfigTrace.Trace(LOGGER, "Deleting the SRs...");
		deleteSRs(context);

		BusinessObject configBO = new BusinessObject(this.configurationFilter.getPhysicalID());
		configBO.remove(context);

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Adds to the caller's select list exactly the selects that
	 * enrichConfigurationFilterDataFromBO reads, so a query must use it before its rows are passed
	 * there.
	 */
	public static void enrichSelectForVPMCfgConfigurations(StringList otherSelect) {
		otherSelect.add("attribute[" + VPMCfgConfigurationAttrType.COMPILED_FORM.getAttributeName() + "]");
		otherSelect.add("attribute[" + VPMCfgConfigurationAttrType.EXPR_BINARY.getAttributeName() + "]");
		otherSelect.add("attribute[" + VPMCfgConfigurationAttrType.VIEW.getAttributeName() + "]");
		otherSelect.add("paths[SemanticRelation].path.id");
	}
}
