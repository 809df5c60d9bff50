package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityCBP;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.impl.VPMExpressionCfgDataAnalyzer;
import com.lanvebex.plm.config.expression.itf.ConfigExpressionCriteria;
import com.lanvebex.plm.config.expression.itf.ConfigListOfExpressionCriteria;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.filterable.list.ConfigNavSaveListOfFilterables;
import com.lanvebex.plm.config.expression.services.immutability.ModelImmutabilityServices;
import com.lanvebex.plm.config.m1services.NotificationTools;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision.configurationRevisionExpressions;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigEffectivityIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigXMLExpressionWithIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgChangeRefPublicationStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.pno.CfgUnauthorizedAccessException;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.exceptions.CfgWarningProjectedExpressionIsInvalid;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.ConfigNavEffExtractForConfigurationRevision;
import com.calnera.apps.modeler_integration.ICVIndexListOfFilterables;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavIntListOfFilterablesForSynchro;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.apps.modeler_services.TypeServices;
import com.calnera.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Implementation of IConfigNavListOfFilterables. This class aims at gathering the data of the list of instances all at once then the
 * expressions can be retrieved or set in bulk.
 */
public class ConfigNavListOfFilterablesImpl implements IConfigNavListOfFilterables, IConfigPrivateNavListOfFilterables,
		IConfigNavIntListOfFilterablesForSynchro, IConfigNavInternalFilterableForConfigurationRevision, ICVIndexListOfFilterables {
	/**
	 * One slot per input position, null for a null input, with duplicates repeated.
	 * performOperation returns its array and copyExpressions is expected to follow this indexing.
	 */
	private List<String> inputListOfPhysicalID = null;

	// Created filterables associated with the input list of PIDs
	private Map<String, IConfigNavFilterable> listOfConfigNavFilterable = null;

	// Map storing IConfiguredEntity per reference PID
	private Map<String, IConfiguredEntity> listOfReferences = null;

	// Map storing the list of attached models, we need to ensure that we use
	// only one object for the attached models
	// if many instances are under the same reference
	private Map<String, List<String>> listOfRefWithContext = null;

	// StringList storing the list of instance PIDs with effectivity per
	// reference, this is to ensure that we can access them in the right order
	private Map<String, List<String>> listOfInstancesWithEffPerReference = null;

	// StringList storing the list of instance PIDs per reference, this is to
	// ensure that we can access them in the right order
	private Map<String, List<String>> listOfInstancesPerReference = null;

	// HashMap storing the ExpressionContext object, this is to ensure we don't
	// spend time computing them several times
	private HashMap<String, ExpressionContext> listOfExprContexts = null;

	/**
	 * Presence is the flag, and the value is always "Y". An instance lands here when any checked
	 * select came back as ACCESS_DENIED. It then has no IRPC or ER data, so its filterable stays
	 * null.
	 */
	private HashMap<String, String> listOfForbiddenInstances = null;

	// Temporary IRPC instance data required to fill the
	// listOfConfigNavFilterable
	private Map<String, ConfigNavListOfInstanceData> listOfIRPCInstances = null;

	// List of the Map<PID of instance, PID of effectivity> for the IRPC
	// instances having an effectivity
	private Map<String, String> listOfIRPCInstWithEffectivity = null;

	// Map containing effectivity data
	private Map<String, ConfigNavListOfEffectivityData> listOfIRPCEffectivities = null;

	// Temporary ER instance data required to fill the listOfConfigNavFilterable
	private Map<String, ConfigNavListOfERInstanceData> listOfERInstances = null;

	// True means that the data have been loaded some time ago but some
	// expressions have been set to at least one instance so the data is
	// outdated
	private boolean outOfDateData = false;

	// true if the decoupling parameter is activated for the Filterables to
	// create
	private boolean decoupling = false;

	// Path to access the XSD for XML validation of expressions
	private String XSDPath = null;

	/**
	 * Stays null when readRuntimeFlags fails to create it.
	 */
	private IConfigExpressionServices engineExprServices = null;

	// save By List Activation Status from runtime flag
	private boolean activateSaveByList = (null == System.getenv("CFG_deactivateSaveByList"));

	// ExpressionContext to use on top of the partial expression
	private IConfigExpressionServices.ExpressionContext unifiedExprCtxt = null;

	// ExpressionCfgData to use on top of the partial expression
	private ExpressionCfgData[] unifiedBinaries = null;

	// physical ids of instances involved in the partial expression
	private StringList unifiedListOfInstancePIDs = null;

	/**
	 * Interface tested on the reference. A value of "TRUE" makes the reference non-configurable in
	 * checkIfReferencesAreConfigurable and "UnsupportedType" in getValuatedDomains.
	 */
	public static final String XCADINTERFACE = "XCADExtension";

	// value returned by a select when the attribute cannot be read
	private String ACCESS_DENIED = "#DENIED!";

	/**
	 * Constructor. Input is a the list of instances to handle. They can be filterable, non-filterable, null or forbidden to read. The
	 * constructor returns nothing and the object is in a valid state to work onto. All the data is read and then dispatched to
	 * correct filterables.
	 *
	 * @param context
	 * @param instancesList
	 * @throws Exception
	 */
	public ConfigNavListOfFilterablesImpl(Context context, List<INavBusConnection> instancesList) throws Exception {
		// Null entries and duplicate PIDs stay in inputListOfPhysicalID so positions match the
		// input. listOfConfigNavFilterable holds each non-null PID once, in first-seen order. IRPC
		// data is read before ER data, and readERInstances writes its own contexts into
		// listOfRefWithContext afterwards. For a reference reached by both kinds, the ER list is
		// therefore the one kept.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavListOfFilterablesImpl");

		int actualNumberOfInstances = instancesList.size();
		ConfigTrace.Trace("ConfigExpressionModeler", "Number of instances : " + actualNumberOfInstances);

		// Must run first: decoupling and XSDPath are passed to every filterable built below, and
		// engineExprServices is used by the read and set methods.
		this.readRuntimeFlags(context);

		// Initialize the list
		this.inputListOfPhysicalID = new ArrayList<>(actualNumberOfInstances);
		this.listOfConfigNavFilterable = new LinkedHashMap<>(actualNumberOfInstances);
		ArrayList<String> listOfIRPCInstanceIDs = new ArrayList<>(actualNumberOfInstances);
		ArrayList<String> listOfERInstanceIDs = new ArrayList<>(actualNumberOfInstances);
		this.listOfForbiddenInstances = new HashMap<>(actualNumberOfInstances);
		this.listOfReferences = new HashMap<>(actualNumberOfInstances);
		this.listOfRefWithContext = new HashMap<>(actualNumberOfInstances);
		this.listOfInstancesWithEffPerReference = new LinkedHashMap<>(actualNumberOfInstances);
		this.listOfInstancesPerReference = new LinkedHashMap<>(actualNumberOfInstances);
		this.listOfExprContexts = new HashMap<>(100);

		for (int i = 0; i < actualNumberOfInstances; i++) {

			INavBusConnection instance = instancesList.get(i);
			if (instance != null) {

				String instancePid = ((IOxIdentifiable) instance).getOxid().getPhysicalid();
				String instanceType = ((IOxIdentifiable) instance).getOxid().getType();
				ConfigTrace.Trace("ConfigExpressionModeler", "[index " + (i + 1) + "] instanceType : " + instanceType);
				ConfigTrace.Trace("ConfigExpressionModeler", "[index " + (i + 1) + "] instancePID  : " + instancePid);

				// gather lists of instances according to their type, still
				// order of input preserved
				// all are filled with a null object which will be replaced in
				// the constructor execution
				// by a real Filterable or can remain null if the object
				// shouldn't be filterable
				this.inputListOfPhysicalID.add(instancePid);
				// Putting a PID again for a duplicate keeps its first position in the
				// LinkedHashMap.
				this.listOfConfigNavFilterable.put(instancePid, null);

				// Both tests run, so a type accepted by both ends up in both lists.
				// fillListOfConfigNavFilterable then uses the IRPC data first.
				if (TypeServices.isInstanceTypeERFilterable(context, instanceType)) {
					ConfigTrace.Trace("ConfigExpressionModeler", "  this instance is ER");
					listOfERInstanceIDs.add(instancePid);
				}

				if (TypeServices.isInstanceTypeIRPCFilterable(context, instanceType)) {
					ConfigTrace.Trace("ConfigExpressionModeler", "  this instance is IRPC");
					listOfIRPCInstanceIDs.add(instancePid);
				}
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler", "null instance at index " + (i + 1));
				// Only the position is kept. A null instance has no map entry, so size(),
				// getFilterables() and the per-reference lists ignore it.
				this.inputListOfPhysicalID.add(null);
			}
		}

		// build the IRPC filterables
		this.buildIRPCConfigNavFilterables(context, listOfIRPCInstanceIDs);

		// build the ER filterables
		this.buildERConfigNavFilterables(context, listOfERInstanceIDs);

		// now that data has been gathered, we can transfer it to the
		// non-filterables and filterables
		this.fillListOfConfigNavFilterable(context);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Create the filterables for IRPC instances, performing optimized attributes reading.
	 *
	 * @param context
	 *            Matrix context.
	 * @param instances
	 *            Instances of IRPC type
	 * @throws Exception
	 *             If anything goes wrong
	 */
	private void buildIRPCConfigNavFilterables(Context context, ArrayList<String> instances) throws Exception {
		// The steps must keep this order. queryContext reads the keys put by readIRPCInstances,
		// and readEffectivities reads the effectivity PIDs found by queryEffectivities. With no
		// IRPC instance the IRPC maps stay null, and every later reader checks for that.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "buildIRPCConfigNavFilterables");

		int actualNumberOfInstances = instances.size();
		ConfigTrace.Trace("ConfigExpressionModeler", "Number of IRPC instances to load : " + actualNumberOfInstances);

		if (actualNumberOfInstances <= 0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// 1- read all the instances and the associated reference data
		this.listOfIRPCInstances = new HashMap<>(actualNumberOfInstances);
		// Holds only keys at first. The value, the effectivity PID, is set by queryEffectivities.
		this.listOfIRPCInstWithEffectivity = new HashMap<>(actualNumberOfInstances);
		this.readIRPCInstances(context, instances);

		// 2- get the list of models attached to the reference of each instance
		queryContext(context);

		// 3- read the PID of the effectivities attached to each instance having
		// an effectivity
		queryEffectivities(context);

		// 4- read the effectivity data based on their PID, and the semantic
		// relations allowing to calculate the Effectivity Operands
		this.listOfIRPCEffectivities = new HashMap<>(actualNumberOfInstances);
		this.readEffectivities(context);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Read all the instances based on their PIDs. Read the attributes on the instances and on the associated references
	 *
	 * @param context
	 *            The Matrix context.
	 * @param instances
	 *            The list of PIDs.
	 * @throws Exception
	 *             If anything goes wrong
	 */
	private void readIRPCInstances(Context context, ArrayList<String> instances) throws Exception {

		// Rows are stored by their own physicalid, so the order of the answer only sets the order
		// of instances within each reference list.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "readIRPCInstances");

		// Build an array of String containing the PIDs of the instances
		String[] theInstances = new String[instances.size()];

		for (int i = 0; i < instances.size(); i++) {
			theInstances[i] = instances.get(i);
		}

		// The "from." selects read the reference attributes in the same round trip as the
		// instance.
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("id");
		selects.add("type");
		selects.add("attribute[PLMInstance.V_hasConfigEffectivity]");
		selects.add("attribute[PLMInstance.PLM_ExternalID]");
		selects.add("attribute[PLMInstance.V_hasConfigStaticMapping]");
		selects.add("attribute[PLMInstance.V_EffectivityCompiledForm]");
		// From, reference data
		selects.add("from.physicalid");
		selects.add("from.id");
		selects.add("from.type");
		selects.add("from.revision");
		selects.add("from.attribute[PLMEntity.V_Name]");
		selects.add("from.attribute[PLMEntity.PLM_ExternalID]");
		selects.add("from.attribute[PLMReference.V_EffectivityKind]");
		selects.add("from.attribute[PLMReference.V_hasConfigContext]");
		selects.add("from.attribute[PLMEntity.V_usage]");
		selects.add("from.interface[" + XCADINTERFACE + "]");
		selects.add("from.attribute[PLMCoreReference.V_ChangeHistory]");
		selects.add("from.attribute[PLMReference.V_AuthorityControl]");
		selects.add("from.interface[ConfiguredReference]");
		selects.add("from.paths[Configuration Context].path.element[0]");

		// Run the query
		RelationshipWithSelectList dataList = Relationship.getSelectRelationshipData(context, theInstances, selects);

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + dataList.size());

		// Loop on each instance to process and associated reference
		for (int i = 0; i < dataList.size(); i++) {

			RelationshipWithSelect theSelectedData = (RelationshipWithSelect) dataList.getElement(i);

			// Get the result of the selects
			String instancePID = theSelectedData.getSelectData("physicalid");
			String instanceID = theSelectedData.getSelectData("id");
			String instanceType = theSelectedData.getSelectData("type");
			String instanceHasConfigEffectivity = theSelectedData.getSelectData("attribute[PLMInstance.V_hasConfigEffectivity]");
			String instanceExternalID = theSelectedData.getSelectData("attribute[PLMInstance.PLM_ExternalID]");
			String instanceHasConfigStaticMapping = theSelectedData.getSelectData("attribute[PLMInstance.V_hasConfigStaticMapping]");
			String instanceCompiledForm = theSelectedData.getSelectData("attribute[PLMInstance.V_EffectivityCompiledForm]");

			String referencePID = theSelectedData.getSelectData("from.physicalid");
			String referenceID = theSelectedData.getSelectData("from.id");
			String referenceType = theSelectedData.getSelectData("from.type");
			String referenceRevision = theSelectedData.getSelectData("from.revision");
			String referenceName = theSelectedData.getSelectData("from.attribute[PLMEntity.V_Name]");
			String referenceExternalID = theSelectedData.getSelectData("from.attribute[PLMEntity.PLM_ExternalID]");
			String referenceEffectivityKind = theSelectedData.getSelectData("from.attribute[PLMReference.V_EffectivityKind]");
			String referenceHasConfigContext = theSelectedData.getSelectData("from.attribute[PLMReference.V_hasConfigContext]");
			String referenceV_Usage = theSelectedData.getSelectData("from.attribute[PLMEntity.V_usage]");
			String referenceXCAD = theSelectedData.getSelectData("from.interface[" + XCADINTERFACE + "]");

			// Trace all the retrieved data
			ConfigTrace.Trace("ConfigExpressionModeler", "");
			ConfigTrace.Trace("ConfigExpressionModeler", "inst PID                : " + instancePID);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst ID                 : " + instanceID);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst type               : " + instanceType);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst has effectivity    : " + instanceHasConfigEffectivity);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst has static mapping : " + instanceHasConfigStaticMapping);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst compiled form      : " + instanceCompiledForm);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst external ID        : " + instanceExternalID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref PID                 : " + referencePID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref ID                  : " + referenceID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref type                : " + referenceType);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref revision            : " + referenceRevision);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref name                : " + referenceName);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref external ID         : " + referenceExternalID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref effectivity kind    : " + referenceEffectivityKind);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref has config context  : " + referenceHasConfigContext);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref Usage               : " + referenceV_Usage);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref is XCAD             : " + referenceXCAD);

			// each attribute may be protected by individual rights, so any
			// attribute that could not be read marks the instance as forbidden
			if ((instanceType != null && instanceType.equals(ACCESS_DENIED))
					|| (instanceHasConfigEffectivity != null && instanceHasConfigEffectivity.equals(ACCESS_DENIED))
					|| (instanceHasConfigStaticMapping != null && instanceHasConfigStaticMapping.equals(ACCESS_DENIED))
					|| (referenceName != null && referenceName.equals(ACCESS_DENIED))
					|| (referenceExternalID != null && referenceExternalID.equals(ACCESS_DENIED))
					|| (referenceEffectivityKind != null && referenceEffectivityKind.equals(ACCESS_DENIED))
					|| (referenceHasConfigContext != null && referenceHasConfigContext.equals(ACCESS_DENIED))) {

				// access denied
				this.listOfForbiddenInstances.put(instancePID, "Y");

			} else {

				// Create the temporary Data objects and store them
				ConfigNavListOfInstanceData inst = new ConfigNavListOfInstanceData();

				// Only readable instances get a data record and appear in the per-reference lists.
				// A forbidden one appears nowhere else, so its filterable stays null.
				inst.instancePID = instancePID;
				inst.instanceID = instanceID;
				inst.instanceType = instanceType;
				inst.instanceHasConfigEffectivity = instanceHasConfigEffectivity;
				inst.instanceExternalID = instanceExternalID;
				inst.instanceHasConfigStaticMapping = instanceHasConfigStaticMapping;
				inst.instanceCompiledForm = instanceCompiledForm;
				inst.referencePID = referencePID;
				inst.referenceID = referenceID;
				inst.referenceType = referenceType;
				inst.referenceRevision = referenceRevision;
				inst.referenceName = referenceName;
				inst.referenceExternalID = referenceExternalID;
				inst.referenceEffectivityKind = referenceEffectivityKind;
				inst.referenceHasConfigContext = referenceHasConfigContext;
				inst.referenceV_Usage = referenceV_Usage;
				inst.referenceXCAD = referenceXCAD;
				inst.referenceChangeHistory = theSelectedData.getSelectData("from.attribute[PLMCoreReference.V_ChangeHistory]");
				inst.referenceAuthControl = theSelectedData.getSelectData("from.attribute[PLMReference.V_AuthorityControl]");
				inst.referenceUnifiedCfgRefItf = theSelectedData.getSelectData("from.interface[ConfiguredReference]");
				StringList referenceCfgCtxtPaths = theSelectedData.getSelectDataList("from.paths[Configuration Context].path.element[0]");
				inst.referencePathHasConfigContext = (referenceCfgCtxtPaths != null && !referenceCfgCtxtPaths.isEmpty()) ? "TRUE" : "FALSE";

				// Data containers
				// need to keep as attribute for when the Filterables for each
				// instance will be created, otherwise we could just destroy it
				// at the end of the method
				this.listOfIRPCInstances.put(instancePID, inst);

				// perform the upper maps filling (instance-referenceData)
				// instances with effectivity
				if (instanceHasConfigEffectivity != null && !instanceHasConfigEffectivity.isEmpty()
						&& instanceHasConfigEffectivity.equalsIgnoreCase("TRUE")) {
					// Stays null until queryEffectivities finds the owning effectivity. An
					// instance flagged TRUE with no matching path keeps null and is later handled
					// as having no effectivity.
					this.listOfIRPCInstWithEffectivity.put(instancePID, null);

					// retrieve the associated list of instances with
					// effectivity for this reference
					List<String> anInstanceList = this.listOfInstancesWithEffPerReference.get(referencePID);

					if (anInstanceList == null) {
						// Must stay a StringList, since computeUnifiedPartialContext casts these
						// lists.
						anInstanceList = new StringList();
						anInstanceList.add(instancePID);
						this.listOfInstancesWithEffPerReference.put(referencePID, anInstanceList);
					} else {
						// instance PID stays in the ordered list
						anInstanceList.add(instancePID);
					}
				}

				// instances
				this.listOfReferences.put(referencePID, null);

				// retrieve the associated list of instances for this
				// reference
				List<String> anInstanceList = this.listOfInstancesPerReference.get(referencePID);

				if (anInstanceList == null) {
					// Order of this list is the order used to match engine results back to
					// instances in setExpressions.
					anInstanceList = new StringList();
					anInstanceList.add(instancePID);
					this.listOfInstancesPerReference.put(referencePID, anInstanceList);
				} else {
					// instance PID stays in the ordered list
					anInstanceList.add(instancePID);
				}

				// references with context, put a null contexts list, it will
				// be filled in queryContext()
				if (referenceHasConfigContext != null && !referenceHasConfigContext.isEmpty()
						&& referenceHasConfigContext.equalsIgnoreCase("TRUE")) {
					// Only references flagged TRUE are queried by queryContext; the others never
					// get a model list.
					this.listOfRefWithContext.put(referencePID, null);
				}

			} // else test on the access
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Use a wildcard query to read the attached models ids for a list of references.
	 *
	 * @param context
	 *            The Matrix context.
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	private void queryContext(Context context) throws Exception {

		// Two MQL round trips cover every flagged reference at once. The first goes from reference
		// to VPMCfgContext through the V_Owner path. The second goes from each context to its
		// models through SemanticRelation paths. Only keys already present in listOfRefWithContext
		// are queried, so readIRPCInstances must run before this.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "queryContext");

		int actualNumberOfRefs = this.listOfRefWithContext.size();

		ConfigTrace.Trace("ConfigExpressionModeler", "Number of references with attached models : " + actualNumberOfRefs);

		if (actualNumberOfRefs <= 0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// build the parameters
		String[] refsPIDs = this.listOfRefWithContext.keySet().toArray(new String[] {});
		ConfigConfigurationsServices servicesApi = new ConfigConfigurationsServices();
		// One matchlist where clause covers every reference, so a single query answers for all of
		// them.
		StringBuffer buf = servicesApi.buildWhereClauseForQueryWithMatchlist("physicalid", refsPIDs);
		String path = new String("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
		String select = new String("physicalid");
		String query_bus_type = new String("PLMReference");
		String query_bus_name = new String("*");
		String query_bus_revision = new String("*");

		// displayed command with parameters
		ConfigTrace.Trace("ConfigExpressionModeler", "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7" + "#" + query_bus_type
				+ "#" + query_bus_name + "#" + query_bus_revision + "#" + buf.toString() + "#" + path + "#" + select + "#" + "%");

		// fire the command for the query
		String result = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7", true,
				new String[] { query_bus_type, query_bus_name, query_bus_revision, buf.toString(), path, select, "%" });

		// resulting buffer
		ConfigTrace.Trace("ConfigExpressionModeler", "refQueryFull : " + result);

		// An empty answer aborts the whole constructor. At least one reference was flagged with a
		// configuration context, so it is expected to be found.
		if (result.isEmpty()) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("ERROR: Unable to find contexts attached to the references");
		}

		Vector<String> listOfCfgContexts = new Vector<>();

		HashMap<String, String> hashMap = new HashMap<>();

		String[] lines = result.split("\n");

		for (int index = 0; index < lines.length; index++) {
			String line = lines[index];

			if (line != null && !line.isEmpty()) {
				// last field is the reference id, the one before is the
				// configuration context id
				String[] linesSplit02 = line.split("%");
				int lineLength = linesSplit02.length;

				String refPID = linesSplit02[lineLength - 1];
				String cfgCtxtPID = linesSplit02[lineLength - 2];

				// context list filling up
				listOfCfgContexts.add(cfgCtxtPID);
				// Keyed by context PID so that the second query, which answers per context, can be
				// routed back to its reference. A context shared by two references keeps only the
				// last reference read.
				hashMap.put(cfgCtxtPID, refPID);

				ConfigTrace.Trace("ConfigExpressionModeler", "");
				ConfigTrace.Trace("ConfigExpressionModeler", "Reference physical id     : " + refPID);
				ConfigTrace.Trace("ConfigExpressionModeler", "VPMCfgContext physical id : " + cfgCtxtPID);
			}
		}

		// Second query to get the Attached Models
		// Second query to get the Model which should correspond to each
		// physical ID
		StringBuffer buffer = servicesApi.buildWhereClauseForQueryWithMatchlist("physicalid",
				listOfCfgContexts.toArray(new String[] {}));

		// alternative query with expressions
		String paths = new String("paths[SemanticRelation].path.element[0].physicalid");
		String pathsType = new String("paths[SemanticRelation].path.element[0].type");
		String select_configContext = new String("physicalid");

		String query_bus_type_cfgContext = new String("VPMCfgContext");

		// displayed command with parameters
		ConfigTrace.Trace("ConfigExpressionModeler",
				"temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8" + "#" + query_bus_type_cfgContext + "#" + query_bus_name + "#"
						+ query_bus_revision + "#" + buffer + "#" + paths + "#" + pathsType + "#" + select_configContext + "#" + "%");

		String query = "temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8";
		String reply = MqlUtil.mqlCommand(context, query, query_bus_type_cfgContext, query_bus_name, query_bus_revision, buffer.toString(),
				paths, pathsType, select_configContext, "%");

		// resulting buffer
		ConfigTrace.Trace("ConfigExpressionModeler", "queryContextsResult : " + reply);

		// Construct the list of contexts for each PID using the previous found
		// linked between model id/reference id
		String[] lines1 = reply.split("\n");

		for (int index = 0; index < lines1.length; index++) {
			String line = lines1[index];

			if (null != line && !line.isEmpty()) {
				// the last field contains the physical id of the context
				String[] linesSplit02 = line.split("%");

				int lineLength = linesSplit02.length;

				String cfgCtxtPID = linesSplit02[lineLength - 1];

				String refPID = hashMap.get(cfgCtxtPID);

				ConfigTrace.Trace("ConfigExpressionModeler", "");
				ConfigTrace.Trace("ConfigExpressionModeler", "Reference physical id     : " + refPID);
				ConfigTrace.Trace("ConfigExpressionModeler", "VPMCfgContext physical id : " + cfgCtxtPID);

				boolean endOfModelFill = false;

				// configured model physical ids list
				List<String> cmPIDsContainer = new ArrayList<>(lineLength);

				// From index 3 on the dump holds the element physical ids, then their types, then
				// the context physicalid. Indexes 0 to 2 are the type, name and revision of the
				// context. The first field that is a kind of Model type therefore ends the id
				// list. Example: "VPMCfgContext%n%r%idA%idB%Model%Model%idCtx" gives [idA, idB].
				for (int fieldIndex = 3; fieldIndex < lineLength && endOfModelFill == false; fieldIndex++) {
					String pid = linesSplit02[fieldIndex];

					// check that the current PID is not a model type instance
					boolean isType = false;
					if (ConfigInfraDicoAccess.isKindOfType(context, pid, "Model")) {
						ConfigTrace.Trace("ConfigExpressionModeler", "we need to stop adding model pids because we found a type");
						isType = true;
					}

					if (isType) {
						endOfModelFill = true;
					} else {
						cmPIDsContainer.add(pid);
						ConfigTrace.Trace("ConfigExpressionModeler", "  attached Model physical id : " + pid);
					}
				}

				// Replaces the null placeholder put by readIRPCInstances. A reference whose
				// context does not come back in the second query keeps null, which setExpressions
				// then treats as "no models attached" and answers false.
				this.listOfRefWithContext.put(refPID, cmPIDsContainer);
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Query for the PID of the effectivities attached to each instance having an effectivity.
	 *
	 * @param context
	 *            The Matrix context.
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	private void queryEffectivities(Context context) throws Exception {

		// The effectivity is the owner of a SemanticRelation path ending on the instance. Only
		// paths with the expected role are kept. A later match for the same instance overwrites an
		// earlier one.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "queryEffectivities");

		int actualNumberOfIRPCInstances = this.listOfIRPCInstWithEffectivity.size();
		ConfigTrace.Trace("ConfigExpressionModeler", "Number of effectivities to query : " + actualNumberOfIRPCInstances);

		if (actualNumberOfIRPCInstances <= 0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// The criterion takes the instance PIDs, which are the keys of the map.
		ArrayList<Object> inst = new ArrayList<>(actualNumberOfIRPCInstances);

		for (Object cle : this.listOfIRPCInstWithEffectivity.keySet()) {
			inst.add(cle);
		}

		// create the query
		PathQuery pathQuery = new PathQuery();
		pathQuery.setVaultPattern("*");
		pathQuery.setPathType("SemanticRelation");
		pathQuery.setCriterion(PathQuery.ENDS_WITH_ANY, (List) inst);

		// create the select
		StringList selects = new StringList();
		selects.addElement("attribute[RoleSemantics]");
		selects.addElement("owner.id");
		selects.addElement("owner.physicalid");
		selects.addElement("element[0].physicalid");
		selects.addElement("element[0].type");

		// Execute the query
		PathQueryIterator iter = null;
		try {
			// The iterator is closed in finally even when reading it throws.
			iter = pathQuery.getIterator(context, selects, (short) 60, null, false);
			while (iter.hasNext()) {
				PathWithSelect pathSelect = iter.next();
				String role = pathSelect.getSelectData("attribute[RoleSemantics]");

				// Only keep the paths with expected role
				if ("CFG_FilterableObjectReference7".equals(role)) {
					String effectivityID = pathSelect.getSelectData("owner.id"); // trace only
					String effectivityPID = pathSelect.getSelectData("owner.physicalid");
					String instancePID = pathSelect.getSelectData("element[0].physicalid");
					String instanceType = pathSelect.getSelectData("element[0].type"); // trace only

					ConfigTrace.Trace("ConfigExpressionModeler", "");
					ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity id          : " + effectivityID);
					ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity PID         : " + effectivityPID);
					ConfigTrace.Trace("ConfigExpressionModeler", "Instance PID            : " + instancePID);
					ConfigTrace.Trace("ConfigExpressionModeler", "Instance type           : " + instanceType);

					// Store the effectivity PID
					this.listOfIRPCInstWithEffectivity.put(instancePID, effectivityPID);
				}
			}
		} catch (MatrixException e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			// Only a fixed message is kept; the MatrixException itself is not attached.
			throw new Exception("Exception while reading effectivities");
		} finally {
			if (null != iter) {
				iter.close();
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Read the data of the queried effectivities based on their PIDs. Read the attributes on the effectivities and on the associated
	 * semantic relations.
	 *
	 * @param context
	 *            The Matrix context.
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	private void readEffectivities(Context context) throws Exception {

		// The array follows the key order of listOfIRPCInstWithEffectivity. Results are stored by
		// their own physicalid, so that order is not relied upon.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "readEffectivities");

		int actualNumberOfIRPCInstances = this.listOfIRPCInstWithEffectivity.size();
		ConfigTrace.Trace("ConfigExpressionModeler", "Number of effectivities to read : " + actualNumberOfIRPCInstances);

		if (actualNumberOfIRPCInstances <= 0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// Build an array of String containing the PIDs of the effectivities
		String[] theEffectivities = new String[actualNumberOfIRPCInstances];
		int i = 0;
		for (String cle : this.listOfIRPCInstWithEffectivity.keySet()) {
			String effectivityPID = this.listOfIRPCInstWithEffectivity.get(cle);
			if (effectivityPID != null) {
				theEffectivities[i] = effectivityPID;
				i++;
			}

		}
		theEffectivities = Arrays.copyOf(theEffectivities, i);

		// Setup the select
		StringList selects = new StringList();

		// Effectivity
		selects.add("physicalid");
		selects.add("id");
		selects.add("attribute[VPMCfgCoreExpression.V_Expression]");
		// Semantic relation[0]
		selects.add("paths[SemanticRelation].path.element[0].physicalid");
		selects.add("paths[SemanticRelation].path.element[0].logicalid");
		selects.add("paths[SemanticRelation].path.element[0].type");
		// Semantic relation[1]
		selects.add("paths[SemanticRelation].path.element[1].physicalid");
		selects.add("paths[SemanticRelation].path.element[1].logicalid");
		selects.add("paths[SemanticRelation].path.element[1].type");
		// Semantic relations attributes
		selects.add("paths[SemanticRelation].path.attribute[AppIndex]");
		selects.add("paths[SemanticRelation].path.attribute[RoleSemantics]");

		// Run the query
		BusinessObjectWithSelectList dataList = BusinessObject.getSelectBusinessObjectData(context, theEffectivities, selects);

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + dataList.size());

		// Loop on each effectivity to process
		for (i = 0; i < dataList.size(); i++) {

			BusinessObjectWithSelect theSelectedData = (BusinessObjectWithSelect) dataList.getElement(i);

			// Get the result of the selects
			String effPID = theSelectedData.getSelectData("physicalid");
			String effID = theSelectedData.getSelectData("id");
			String effBinaryExpression = theSelectedData.getSelectData("attribute[VPMCfgCoreExpression.V_Expression]");

			ConfigTrace.Trace("ConfigExpressionModeler", "");
			ConfigTrace.Trace("ConfigExpressionModeler", "effectivity PID               : " + effPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "effectivity ID                : " + effID);
			ConfigTrace.Trace("ConfigExpressionModeler", "effectivity binary expression : " + effBinaryExpression);

			// Get the list for the semantic relations
			StringList SRPIDs = theSelectedData.getSelectDataList("paths[SemanticRelation].path.element[0].physicalid");
			StringList SRLIDs = theSelectedData.getSelectDataList("paths[SemanticRelation].path.element[0].logicalid");
			StringList SRTypes = theSelectedData.getSelectDataList("paths[SemanticRelation].path.element[0].type");

			StringList SR1PIDs = theSelectedData.getSelectDataList("paths[SemanticRelation].path.element[1].physicalid");
			StringList SR1LIDs = theSelectedData.getSelectDataList("paths[SemanticRelation].path.element[1].logicalid");
			StringList SR1Types = theSelectedData.getSelectDataList("paths[SemanticRelation].path.element[1].type");

			StringList SRAppIndexes = theSelectedData.getSelectDataList("paths[SemanticRelation].path.attribute[AppIndex]");
			StringList SRRoles = theSelectedData.getSelectDataList("paths[SemanticRelation].path.attribute[RoleSemantics]");

			// The eight select lists are parallel: index j in each of them describes the same
			// SemanticRelation path.
			for (int j = 0; j < SRPIDs.size(); j++) {
				String SRPID = SRPIDs.get(j);
				String SRLID = SRLIDs.get(j);
				String SRType = SRTypes.get(j);

				String SR1PID = SR1PIDs.get(j);
				String SR1LID = SR1LIDs.get(j);
				String SR1Type = SR1Types.get(j);

				String SRAppIndex = SRAppIndexes.get(j);
				String SRRole = SRRoles.get(j);

				ConfigTrace.Trace("ConfigExpressionModeler", "semantic relation number " + (j + 1));
				ConfigTrace.Trace("ConfigExpressionModeler", "  SR[0] target physical id : " + SRPID);
				ConfigTrace.Trace("ConfigExpressionModeler", "  SR[0] target logical id  : " + SRLID);
				ConfigTrace.Trace("ConfigExpressionModeler", "  SR[0] target type        : " + SRType);
				ConfigTrace.Trace("ConfigExpressionModeler", "  SR[1] target physical id : " + SR1PID);
				ConfigTrace.Trace("ConfigExpressionModeler", "  SR[1] target logical id  : " + SR1LID);
				ConfigTrace.Trace("ConfigExpressionModeler", "  SR[1] target type        : " + SR1Type);
				ConfigTrace.Trace("ConfigExpressionModeler", "  SR target AppIndex       : " + SRAppIndex);
				ConfigTrace.Trace("ConfigExpressionModeler", "  SR target Role           : " + SRRole);
			}

			// Create the temporary Data objects and store them
			ConfigNavListOfEffectivityData eff = new ConfigNavListOfEffectivityData();

			eff.effectivityPID = effPID;
			eff.effectivityID = effID;
			eff.effectivityBinaryExpression = effBinaryExpression;
			eff.SRPIDs = SRPIDs;
			eff.SRLIDs = SRLIDs;
			eff.SRTypes = SRTypes;
			eff.SR1PIDs = SR1PIDs;
			eff.SR1LIDs = SR1LIDs;
			eff.SR1Types = SR1Types;
			eff.SRAppIndexes = SRAppIndexes;
			eff.SRRoles = SRRoles;

			// Data containers
			// need to keep as attribute call for the instances requiring this
			// data, otherwise we could just destroy it at the end of the method
			this.listOfIRPCEffectivities.put(effPID, eff);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Create the filterables for ER instances.
	 *
	 * @param context
	 *            Matrix context.
	 * @param instances
	 *            ER instances
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	private void buildERConfigNavFilterables(Context context, ArrayList<String> instances) throws Exception {
		// ER context ids come straight from the instance selects, so no extra query is needed as
		// for IRPC. With no ER instance listOfERInstances stays null.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "buildERConfigNavFilterables");

		int actualNumberOfInstances = instances.size();
		ConfigTrace.Trace("ConfigExpressionModeler", "Number of ER instances to load : " + actualNumberOfInstances);

		if (actualNumberOfInstances <= 0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// 1- read all the instances data
		this.listOfERInstances = new HashMap<>(actualNumberOfInstances);
		this.readERInstances(context, instances);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Read all the ER instances based on their PIDs. Read the attributes on the instances and on the associated references
	 *
	 * @param context
	 *            The Matrix context.
	 * @param instances
	 *            The list of PIDs.
	 * @throws Exception
	 *             If anything goes wrong
	 */
	private void readERInstances(Context context, ArrayList<String> instances) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "readERInstances");

		// Build an array of String containing the PIDs of the instances
		String[] theInstances = new String[instances.size()];

		for (int i = 0; i < instances.size(); i++) {
			theInstances[i] = instances.get(i);
		}

		// get the list of filterable select lines
		StringList selects = ConfigFilterablesFactory.getNecessarySelectsForRelationshipToConfigure();

		// add select lines
		selects.add("physicalid");
		selects.add("id");
		selects.add("type");
		selects.add("attribute[PLM_ExternalID]");
		// From, reference data
		selects.add("from.physicalid");
		selects.add("from.id");
		selects.add("from.type");
		selects.add("from.revision");
		selects.add("from.name");

		// Run the query
		RelationshipWithSelectList dataList = Relationship.getSelectRelationshipData(context, theInstances, selects);

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + dataList.size());

		// Loop on each instance to process and associated reference
		for (int i = 0; i < dataList.size(); i++) {

			RelationshipWithSelect theSelectedData = (RelationshipWithSelect) dataList.getElement(i);

			// Get the result of the selects
			String instancePID = theSelectedData.getSelectData("physicalid");
			String instanceID = theSelectedData.getSelectData("id");
			String instanceType = theSelectedData.getSelectData("type");
			String instanceExternalID = theSelectedData.getSelectData("attribute[PLM_ExternalID]");
			String instanceHasConfigEffectivity = theSelectedData
					.getSelectData(ConfigFilterablesFactory.SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK);
			String instanceEffectivityTypes = theSelectedData
					.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_TYPES);
			String instanceEffectivityExpression = theSelectedData
					.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION);
			String instanceEffectivityIndexes = theSelectedData
					.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES);
			String instanceEffExpressionBinary = theSelectedData
					.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY);
			String instanceEffOrderedCriteria = theSelectedData
					.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA);
			String instanceEffImpactingCriteria = theSelectedData
					.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA);
			String instanceEffCriteriaDictionary = theSelectedData
					.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY);
			String instanceEffCompiledForm = theSelectedData
					.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM);

			StringList instanceConfigContexts = theSelectedData
					.getSelectDataList(ConfigFilterablesFactory.SELECT_IDS_OF_CONFIGURATION_CONTEXT);
			StringList instanceNamedEffectivities = theSelectedData
					.getSelectDataList(ConfigFilterablesFactory.SELECT_IDS_OF_NAMED_EFFECTIVITY);

			String referencePID = theSelectedData.getSelectData("from.physicalid");
			String referenceID = theSelectedData.getSelectData("from.id");
			String referenceType = theSelectedData.getSelectData("from.type");
			String referenceRevision = theSelectedData.getSelectData("from.revision");
			String referenceName = theSelectedData.getSelectData("from.name");

			// Trace all the retrieved data
			ConfigTrace.Trace("ConfigExpressionModeler", "");
			ConfigTrace.Trace("ConfigExpressionModeler", "inst PID                : " + instancePID);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst ID                 : " + instanceID);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst type               : " + instanceType);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst name               : " + instanceExternalID);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst has effectivity    : " + instanceHasConfigEffectivity);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff types          : " + instanceEffectivityTypes);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression     : " + instanceEffectivityExpression);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff indexes        : " + instanceEffectivityIndexes);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression binary                      : "
					+ instanceEffExpressionBinary);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression ordered criteria            : "
					+ instanceEffOrderedCriteria);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression ordered impacting criteria  : "
					+ instanceEffImpactingCriteria);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression ordered criteria dictionary : "
					+ instanceEffCriteriaDictionary);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression compiled form               : "
					+ instanceEffCompiledForm);

			if (instanceConfigContexts != null) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"inst ids configuration context                  : " + instanceConfigContexts.toString());
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"inst ids configuration context                  : - ");
			}

			if (instanceNamedEffectivities != null) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"inst ids named effectivities                    : " + instanceNamedEffectivities.toString());
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"inst ids named effectivities                    : - ");
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "ref PID                 : " + referencePID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref ID                  : " + referenceID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref type                : " + referenceType);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref revision            : " + referenceRevision);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref name                : " + referenceName);

			// each attribute may be protected by individual rights, so any
			// attribute that could not be read marks the instance as forbidden
			if ((instanceType != null && instanceType.equals(ACCESS_DENIED))
					|| (instanceHasConfigEffectivity != null && instanceHasConfigEffectivity.equals(ACCESS_DENIED))
					|| (instanceEffectivityTypes != null && instanceEffectivityTypes.equals(ACCESS_DENIED))
					|| (instanceEffectivityExpression != null && instanceEffectivityExpression.equals(ACCESS_DENIED))
					|| (instanceEffExpressionBinary != null && instanceEffExpressionBinary.equals(ACCESS_DENIED))
					|| (instanceEffCriteriaDictionary != null && instanceEffCriteriaDictionary.equals(ACCESS_DENIED))
					|| (referenceName != null && referenceName.equals(ACCESS_DENIED))) {

				// access denied
				this.listOfForbiddenInstances.put(instancePID, "Y");

			} else {

				// Create the temporary Data objects and store them
				ConfigNavListOfERInstanceData eri = new ConfigNavListOfERInstanceData();

				eri.instancePID = instancePID;
				eri.instanceID = instanceID;
				eri.instanceType = instanceType;
				eri.instanceHasConfigEffectivity = instanceHasConfigEffectivity;
				eri.instanceExternalID = instanceExternalID;
				eri.instanceEffectivityTypes = instanceEffectivityTypes;
				eri.instanceEffectivityExpression = instanceEffectivityExpression;
				eri.instanceEffectivityIndexes = instanceEffectivityIndexes;
				eri.instanceEffExpressionBinary = instanceEffExpressionBinary;
				eri.instanceEffOrderedCriteria = instanceEffOrderedCriteria;
				eri.instanceEffImpactingCriteria = instanceEffImpactingCriteria;
				eri.instanceEffCriteriaDictionary = instanceEffCriteriaDictionary;
				eri.instanceEffCompiledForm = instanceEffCompiledForm;
				eri.instanceConfigContexts = instanceConfigContexts;
				eri.instanceNamedEffectivities = instanceNamedEffectivities;

				eri.referencePID = referencePID;
				eri.referenceID = referenceID;
				eri.referenceType = referenceType;
				eri.referenceRevision = referenceRevision;
				eri.referenceName = referenceName;

				// Data containers
				// need to keep as attribute for when the Filterables for each
				// instance will be created, otherwise we could just destroy it
				// at the end of the method
				this.listOfERInstances.put(instancePID, eri);

				// perform the upper maps filling (instance-referenceData)
				// instances with effectivity
				if (instanceHasConfigEffectivity != null && !instanceHasConfigEffectivity.isEmpty()
						&& instanceHasConfigEffectivity.equalsIgnoreCase("TRUE")) {

					// retrieve the associated list of instances with
					// effectivity for this reference
					List<String> anInstanceList = this.listOfInstancesWithEffPerReference.get(referencePID);

					if (anInstanceList == null) {
						// Must stay a StringList, since computeUnifiedPartialContext casts these
						// lists.
						anInstanceList = new StringList();
						anInstanceList.add(instancePID);
						this.listOfInstancesWithEffPerReference.put(referencePID, anInstanceList);
					} else {
						// instance PID stays in the ordered list
						anInstanceList.add(instancePID);
					}
				}

				// instances
				this.listOfReferences.put(referencePID, null);

				// retrieve the associated list of instances for this
				// reference
				List<String> anInstanceList = this.listOfInstancesPerReference.get(referencePID);

				if (anInstanceList == null) {
					anInstanceList = new StringList();
					anInstanceList.add(instancePID);
					this.listOfInstancesPerReference.put(referencePID, anInstanceList);
				} else {
					// instance PID stays in the ordered list
					anInstanceList.add(instancePID);
				}

				if (instanceConfigContexts != null) {
					// Replaces any list already stored for this reference, whether from
					// queryContext or from an earlier ER instance. The last ER instance read under
					// a reference wins.
					this.listOfRefWithContext.put(referencePID, instanceConfigContexts);
				}
			} // else test on the access
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Gather the data of the instances and the associated references and fill-in the Filterables. At the end of this method, the ones
	 * corresponding to non-filterable instances are empty and unusable
	 *
	 * @param context
	 *            Matrix context.
	 * @throws Exception
	 */
	private void fillListOfConfigNavFilterable(Context context) throws Exception {

		// For each distinct PID, IRPC data wins, then ER data; otherwise the entry stays null.
		// Forbidden instances have no data and so stay null.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "fillListOfConfigNavFilterable");

		int actualNumberOfInstances = this.inputListOfPhysicalID.size();
		ConfigTrace.Trace("ConfigExpressionModeler", "Number of instances to process : " + actualNumberOfInstances);

		if (actualNumberOfInstances <= 0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// for each instance store in listOfConfigNavFilterable
		for (int i = 0; i < actualNumberOfInstances; i++) {

			String instPID = this.inputListOfPhysicalID.get(i);

			ConfigTrace.Trace("ConfigExpressionModeler",
					"Processing instance number " + (i + 1) + " with physical id : " + instPID);

			if (instPID != null) {

				// create one or the other depending on what can be found in
				// temporary data
				// Default data is null and will be considered non-filterable
				ConfigNavListOfInstanceData instData = null;
				if (this.listOfIRPCInstances != null) {
					instData = this.listOfIRPCInstances.get(instPID);
				}

				if (instData != null) {

					ConfigTrace.Trace("ConfigExpressionModeler", "IRPC instance");

					// IRPC filterable instance

					// fill and store the reference
					IConfiguredEntity reference = this.getIRPCReference(context, instData);

					// fill the context
					List<String> configCtxtList = this.listOfRefWithContext.get(instData.referencePID);

					// An empty list rather than null, so the filterable always receives a list.
					if (configCtxtList == null) {
						configCtxtList = new ArrayList<>();
					}

					// Fill the effectivity data
					Map<String, IConfigOperand> configOperands = null;
					IConfigExpressionServices.ExpressionCfgData instExpressionData = null;
					VPMExpressionCfgDataAnalyzer dataAnalyzer = null;

					// retrieve the effectivity PID which stays null if no
					// effectivity has been found
					String effectivityPID = this.listOfIRPCInstWithEffectivity.get(instPID);

					// The effectivity is found only through the PID found by queryEffectivities.
					// An instance flagged TRUE without a path gets null operands, data and
					// analyzer.
					if (effectivityPID != null && !effectivityPID.isEmpty()) {

						ConfigNavListOfEffectivityData effData = this.listOfIRPCEffectivities.get(effectivityPID);

						if (effData != null) {
							// fill the configOperands
							configOperands = effData.getConfigOperands(context);

							// initialize the expressionCfgData
							instExpressionData = effData.generateExpressionCfgData(context, instData.instanceCompiledForm);

							dataAnalyzer = effData.dataAnalyzer;
						}
					}

					Relationship relation = new Relationship(instPID);

					// fill the ConfigNavFilterable associated with this
					// instance
					ConfigNavFilterableImpl navFilterable = null;
					// A non-configurable reference leaves the IRPC filterable null, so the
					// instance reads as non-filterable.
					if (reference != null) {
						navFilterable = new ConfigNavFilterableImpl(context, relation, instPID, instData.instanceID, instData.instanceType,
								instData.instanceExternalID, instData.referenceID, instData.instanceHasConfigStaticMapping, reference,
								effectivityPID, configCtxtList, configOperands, instExpressionData, dataAnalyzer, this.decoupling,
								this.XSDPath);
					}

					this.listOfConfigNavFilterable.put(instPID, navFilterable);

				} else {

					// check for an ER instance
					ConfigNavListOfERInstanceData eriData = null;
					if (this.listOfERInstances != null) {
						eriData = this.listOfERInstances.get(instPID);
					}

					if (eriData != null) {

						ConfigTrace.Trace("ConfigExpressionModeler", "ER instance");

						// ER filterable instance

						// fill and store the reference
						IConfiguredEntity reference = this.getERReference(context, eriData);

						// ER instances always get a filterable, even when getERReference returns
						// null.
						Relationship relation = new Relationship(instPID);
						IConfigExpressionServices.ExpressionCfgData instExprData = eriData.generateExpressionCfgData(context);

						ConfigFilterableCBPImpl navFilterableCBP = new ConfigFilterableCBPImpl(context, relation, instPID,
								eriData.instanceID, eriData.instanceType, eriData.instanceHasConfigEffectivity,
								eriData.instanceExternalID, eriData.instanceEffectivityTypes, eriData.instanceEffectivityExpression,
								eriData.instanceEffectivityIndexes, instExprData, eriData.instanceConfigContexts,
								eriData.instanceNamedEffectivities, eriData.referenceID, reference, this.decoupling, this.XSDPath);

						this.listOfConfigNavFilterable.put(instPID, navFilterableCBP);

					} else {
						ConfigTrace.Trace("ConfigExpressionModeler", "Non filterable instance or forbidden to read instance");

						// null assigned because not filterable. Note that the
						// treatment is in reality already performed in the
						// constructor
						this.listOfConfigNavFilterable.put(instPID, null);
					}
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Get the Config reference. It uses the private map between the reference PID and the reference object. A reference which is not
	 * configurable is stored as null.
	 *
	 * @param context
	 *            The Matrix context
	 * @param instData
	 *            The temporary object where the data are taken from
	 * @return The reference in the form of an IConfiguredEntity.
	 * @throws Exception
	 *             If the data cannot be got.
	 */
	private IConfiguredEntity getIRPCReference(Context context, ConfigNavListOfInstanceData instData) throws Exception {

		// Built once per reference PID and kept in listOfReferences, where readIRPCInstances put a
		// null placeholder.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getIRPCReference");

		// build a key from the reference
		String refPID = instData.referencePID;

		IConfiguredEntity configuredEntity = this.listOfReferences.get(refPID);

		if (configuredEntity == null) {
			// create the object and fill it with the data
			ConfiguredEntityVPLM configuredEntityVPLM = new ConfiguredEntityVPLM(context, refPID, instData.referenceID,
					instData.referenceType, instData.referenceRevision, instData.referenceName, instData.referenceExternalID,
					instData.referenceEffectivityKind, instData.referenceHasConfigContext, instData.referenceV_Usage,
					instData.referenceXCAD, instData.referenceChangeHistory, instData.referenceAuthControl,
					instData.referenceUnifiedCfgRefItf, instData.referencePathHasConfigContext);

			// Null is stored both for a non-configurable reference and as the unbuilt placeholder,
			// so such a reference is built again on every lookup.
			if (!configuredEntityVPLM.isConfigurable()) {
				configuredEntityVPLM = null;
			}

			configuredEntity = configuredEntityVPLM;
			this.listOfReferences.put(refPID, configuredEntity);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return configuredEntity;
	}

	/**
	 * Get the Config reference. It uses the private map between the reference PID and the reference object. A reference which is not
	 * configurable is stored as null.
	 *
	 * @param context
	 *            The Matrix context
	 * @param eriData
	 *            The temporary object where the data are taken from
	 * @return The reference in the form of an IConfiguredEntity.
	 * @throws Exception
	 *             If the data cannot be got.
	 */
	private IConfiguredEntity getERReference(Context context, ConfigNavListOfERInstanceData eriData) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getERReference");

		// build a key from the reference
		String refPID = eriData.referencePID;

		// Same cache as for IRPC; an IRPC entry already stored for this PID is returned as is.
		IConfiguredEntity configuredEntity = this.listOfReferences.get(refPID);

		if (configuredEntity == null) {
			// create the object and fill it with the data
			ConfiguredEntityCBP configuredEntityCBP = new ConfiguredEntityCBP(context, refPID, eriData.referenceID,
					eriData.referenceType, eriData.referenceRevision, eriData.referenceName, eriData.referenceName, null, null, null);

			if (!configuredEntityCBP.isConfigurable()) {
				configuredEntityCBP = null;
			}

			configuredEntity = configuredEntityCBP;
			this.listOfReferences.put(refPID, configuredEntity);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return configuredEntity;
	}

	/**
	 * Get the XMLs for the list of filterables.
	 *
	 * @param context
	 *            The Matrix context.
	 * @param outputCfgDomain
	 *            requested domain for the output.
	 * @param wantedOutput
	 *            requested type of output
	 * @param withDescription
	 *            The description output as boolean.
	 * @param partialDico
	 *            passed to the partial dictionary loader.
	 * @param compactView indicates If "CompactView" or "DetailedView" should be used
	 * @return A map containing the expression in the correct represented form.
	 * @throws Exception
	 *             if anything goes wrong
	 */
	public Map<String, List<String>> getExpressions(Context context, IConfigExpressionServices.CfgDomain outputCfgDomain,
			EnumTypeExpr wantedOutput, IConfigExpressionServices.CfgExpressionView cfgExprView, boolean withDescription,
			boolean partialDico,boolean compactView) throws Exception {
		// The boolean is carried as the "CompactView" property, the string "true" or "false", for
		// the XSLT formatting step.
		Map<String, String> outputFormatProperties = new HashMap<>();
		outputFormatProperties.put("CompactView", Boolean.toString(compactView));
		return getExpressions(context, outputCfgDomain, wantedOutput, cfgExprView, withDescription, partialDico,outputFormatProperties);
	
	}

	public Map<String, List<String>> getExpressions(Context context, IConfigExpressionServices.CfgDomain outputCfgDomain,
			EnumTypeExpr wantedOutput, IConfigExpressionServices.CfgExpressionView cfgExprView, boolean withDescription,
			boolean partialDico,Map<String,String> otherProperties) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpressions");

		// delegate...
		Map<String, List<String>> result = this.getExpressions_partialDico(context, outputCfgDomain, wantedOutput, cfgExprView,
				withDescription, partialDico,otherProperties);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * Get the expressions of the instances in the list.
	 *
	 * @param context
	 *            The Matrix context.
	 * @param outputCfgDomain
	 *            requested domain for the output
	 * @param wantedOutput
	 *            requested type of output
	 * @param withDescription
	 *            The description output as boolean.
	 * @param otherProperties A map containing the cell value format properties.
	 * @return A map containing the expression in the correct represented form.
	 * @throws Exception
	 *             if anything goes wrong
	 */
	private Map<String, List<String>> getExpressions_partialDico(Context context, IConfigExpressionServices.CfgDomain outputCfgDomain,
			EnumTypeExpr wantedOutput, IConfigExpressionServices.CfgExpressionView cfgExprView, boolean withDescription,
			boolean partialDico,Map<String,String> otherProperties) throws Exception {

		// Each value is [expression or message, decoupling status]. Instances with an effectivity
		// get engine output. Forbidden ones get the no-read-access pair and non-filterable ones
		// get ["ERROR","ERROR"]. A filterable instance without an effectivity gets no entry at
		// all.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpressions_partialDico");

		// Any successful setExpressions marks the data stale. From then on every read or set on
		// this object throws, and a new list has to be built.
		if (this.outOfDateData) {

			ConfigTrace.Trace("ConfigExpressionModeler",
					"The internal data is not up to date after instances have been modified, reload the list");

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("setExpressions : the internal data is not up to date after instances have been modified, reload the list");
		}

		// Only Evolution and Variant need an access right. ConfigChange and any other domain go on
		// without a check.
		if (outputCfgDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION");

			// check of operations' access depending on Domain
			boolean IsOpGrantedAccess = ConfigPandOService.IsOperationGrantedAccess(context, ConfigPandOService.CommandName.GET_EVOLUTION);

			if (!IsOpGrantedAccess) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgUnauthorizedAccessException("The user is not authorized to perform the operation");
			}

		} else if (outputCfgDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_VARIANT");

			// check of operations' access depending on Domain
			boolean IsOpGrantedAccess = ConfigPandOService.IsOperationGrantedAccess(context, ConfigPandOService.CommandName.GET_VARIANT);

			if (!IsOpGrantedAccess) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgUnauthorizedAccessException("The user is not authorized to perform the operation");
			}
		} else if (outputCfgDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE");
		}

		// to return
		Map<String, List<String>> results = new HashMap<>();

		// Call the engine API
		boolean jniException = false;

		// A single unified context covers every instance, so the context array always has length
		// 1.
		int actualNumberOfInstancesForOutput = 1;

		IConfigExpressionServices.ExpressionContext[] exprContexts = new IConfigExpressionServices.ExpressionContext[actualNumberOfInstancesForOutput];

		try {
			// note : we don't need to extract the ExpressionCfgData since this
			// is the job of the services layer to treat this automatically
			this.computeUnifiedPartialContext(context, null, partialDico);
			exprContexts[0] = this.unifiedExprCtxt;
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to load the dictionaries :");
			e.printStackTrace();
			// A load failure does not abort the call; every instance of the unified list gets the
			// error pair below instead.
			jniException = true;
		}

		int nbPIDs = this.unifiedListOfInstancePIDs.size();

		ConfigXMLExpressionWithIdentityCard[] cfgExprCards = null;

		// prepare the domain array
		IConfigExpressionServices.CfgDomain[] outputCfgDomainArray = { outputCfgDomain };

		if (!jniException) {
			// When no instance has an effectivity, there is no engine call and this block adds no
			// entry.
			if (this.unifiedBinaries != null && this.unifiedBinaries.length > 0) {
				// call the services
				try {
					ConfigTrace.Trace("ConfigExpressionModeler", "calling getByListXMLExpressionForEffectivities");

					cfgExprCards = this.engineExprServices.getByListXMLExpressionForEffectivities(exprContexts, this.unifiedBinaries,
							cfgExprView, outputCfgDomainArray, withDescription, partialDico);

				} catch (Exception e) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Error during the call to get the expression from the services / JNI layer :");
					e.printStackTrace();
					jniException = true;
				}

				if (!jniException) {
					// First check there is good match of sizes
					if (cfgExprCards.length != nbPIDs) {
						ConfigTrace.Trace("ConfigExpressionModeler", "Error of data, we don't get " + nbPIDs + " expressions");

						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new Exception("not enough data");
					}

					for (int i = 0; i < nbPIDs; i++) {

						String instPID = this.unifiedListOfInstancePIDs.get(i);
						ConfigXMLExpressionWithIdentityCard outputCard = cfgExprCards[i];

						ConfigEffectivityIdentityCard infoOnEffectivity = outputCard.getEffectivityDecouplingIdentityCard();

						String isDecouplable = null;
						// Decoupled is tested before decouplable, so a card reporting both is
						// returned as "Decoupled".
						if (infoOnEffectivity.isDecoupled()) {
							isDecouplable = "Decoupled";
							ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is decoupled");
						} else if (infoOnEffectivity.isDecouplable()) {
							isDecouplable = "Decouplable";
							ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is decouplable");
						} else {
							isDecouplable = "Non Decouplable";
							ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is not decouplable");
						}

						String[] arrayExpres = outputCard.getXMLExpression();
						for (int index = 0; arrayExpres != null && index < arrayExpres.length; index++) {
							ConfigTrace.Trace("ConfigExpressionModeler",
									"instancePID : " + instPID + "  Expression number " + (index + 1) + " : " + arrayExpres[index]);
						}

						String expression = null;
						if (arrayExpres == null || arrayExpres.length == 0) {
							expression = null;
						} else {
							// from the indexed array we take first expression
							// (only one asked in this API)
							expression = arrayExpres[0];
						}

						// XSLT transformation
						try {
							// A formatting failure is only traced, and the unformatted XML is
							// returned.
							if (wantedOutput == EnumTypeExpr.TypeXSLTransformed) {
							   expression = ConfigExpressionXMLServices.formatExpression(context, expression,otherProperties);
							}
						} catch (Exception e) {
							ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call format the expression : ");
							e.printStackTrace();
						}

						List<String> LOfStr = new ArrayList<>();
						LOfStr.add(expression);
						LOfStr.add(isDecouplable);
						results.put(instPID, LOfStr);
					}
				}
			}
		}

		// Fill the results with an error message for the exception cases
		if (jniException) {
			// The same error pair goes to every instance of the unified list, whichever call
			// failed.
			for (int i = 0; i < nbPIDs; i++) {

				String instPID = this.unifiedListOfInstancePIDs.get(i);

				List<String> LOfStr = new ArrayList<>();

				LOfStr.add("Error while retrieving the expression of the effectivity");
				LOfStr.add("ERROR");
				results.put(instPID, LOfStr);
			}
		}

		// Fill the potential forbidden instances, or filterable set to null
		// because of unsupported type, unconfigurable effectivity
		int loopSize = this.inputListOfPhysicalID.size();
		for (int i = 0; i < loopSize; i++) {

			// inputListOfPhysicalID can hold null. The lookups below then use a null key, so a
			// null input ends up under the null key with ["ERROR","ERROR"].
			String instPID = this.inputListOfPhysicalID.get(i);

			// check for no read access
			String isInForbiddenList = this.listOfForbiddenInstances.get(instPID);
			if (isInForbiddenList != null) {
				// instance can be forbidden

				List<String> LOfStr = new ArrayList<>();

				LOfStr.add("ERROR - No Read access to the data");
				LOfStr.add("ERROR - No Read access to the data");
				results.put(instPID, LOfStr);

			} else {
				IConfigNavFilterable filterable = this.listOfConfigNavFilterable.get(instPID);
				List<String> existingInstance = results.get(instPID);

				// A filterable instance with no engine output keeps no entry; only non-filterable
				// ones are filled here.
				if (filterable == null && existingInstance == null) {
					// instance can be not filterable

					List<String> LOfStr = new ArrayList<>();

					LOfStr.add("ERROR");
					LOfStr.add("ERROR");
					results.put(instPID, LOfStr);
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return results;
	}

	/**
	 * Load an expression dictionary over a context.
	 *
	 * @param context
	 *            the Matrix context
	 * @param internalReferenceControlRef
	 *            the control reference
	 * @param withDescription
	 *            true means full descriptive values would be retrieved as child attributes, false means physical ids will only be used
	 * @param expectedCriteriaTypes
	 *            not used
	 * @return a filled expression context
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private IConfigExpressionServices.ExpressionContext loadDicoOnExpressionContext(Context context, String internalReferenceControlRef,
			boolean withDescription, List<ConfigDictionaryServices.CriteriaTypes> expectedCriteriaTypes) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "loadDicoOnExpressionContext");

		// set the dico loader parameters
		ConfigDictionaryServices confDico = null;

		// fill the expression context
		IConfigExpressionServices.ExpressionContext exprContextReturn = null;

		exprContextReturn = computeExpressionContext(context, internalReferenceControlRef, withDescription);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return exprContextReturn;
	}

	/**
	 * Get a key of String type for usage within the exprCtxt map.
	 *
	 * @param ctxPIDsList
	 *            The list of context PIDs.
	 * @param withDescription
	 *            The description status.
	 * @return The complete String key.
	 */
	private String getKeyForExpressionContextHashMap(List<String> ctxPIDsList, boolean withDescription) {
		// Concatenates the PIDs with no separator and adds a description suffix. Example:
		// ["p1","p2"] with description gives "p1p2DescYes". The order matters, so the same models
		// in another order get a separate cache entry. An empty list would give "nullDescYes";
		// computeExpressionContext calls this only with a non-empty list.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getKeyForExpressionContextHashMap");

		String key = null;

		int size = ctxPIDsList.size();

		for (int i = 0; i < size; i++) {

			String pid = ctxPIDsList.get(i);

			if (i == 0) {
				key = pid;
			} else {
				key = key + pid;
			}
		}

		if (withDescription) {
			key = key + "DescYes";
		} else {
			key = key + "DescNo";
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "Key for hash map : " + key);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return key;
	}

	/**
	 * Compute an ExpressionContext based on the input configuration context.
	 *
	 * @param context
	 *            The Matrix context.
	 * @param refId
	 *            The reference PID.
	 * @param withDescription
	 *            The description status.
	 * @return The ExpressionContext filled up.
	 * @throws Exception
	 *             If anything wrong happens
	 */
	private IConfigExpressionServices.ExpressionContext computeExpressionContext(Context context, String refId, boolean withDescription)
			throws Exception {

		// Cached per model list and description flag. Callers get the shared cached object, so
		// fields they change on it, such as listChangeRefs, remain for later calls with the same
		// key. A reference with no models gets a fresh empty ExpressionContext, which is not
		// cached.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeExpressionContext");

		// note : we don't need to extract the ExpressionCfgData since this is
		// the job of the services layer to treat this automatically
		ExpressionContext exprContextReturn = new ExpressionContext();

		List<String> myCfgCtxtList = this.listOfRefWithContext.get(refId);

		if (myCfgCtxtList != null && myCfgCtxtList.size() > 0) {

			// first we need to check in the dictionary cache if there is
			// already not such a dico
			String keyForHashMap = this.getKeyForExpressionContextHashMap(myCfgCtxtList, withDescription);
			exprContextReturn = this.listOfExprContexts.get(keyForHashMap);

			if (exprContextReturn != null) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Expression context found in the hash map, no need to compute it again");
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"No expression context in the hash map, we have to compute it and store it");

				try {
					ConfigDictionaryServices confDico = new ConfigDictionaryServices();
					confDico.setWithDescription(withDescription);
					exprContextReturn = confDico.generateExpressionContextFromModels(context, myCfgCtxtList);
					this.listOfExprContexts.put(keyForHashMap, exprContextReturn);
				} catch (Exception e) {

					ConfigTrace.TraceOut("ConfigExpressionModeler");
					// Only the message of the cause is kept in the CfgException.
					throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, e.getMessage());
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return exprContextReturn;
	}

	/**
	 * Get the Decoupling data, XSD and create Engine expression services objects.<br>
	 */
	private void readRuntimeFlags(Context context) {
		// Failures are only printed. Decoupling then stays false, and XSDPath or
		// engineExprServices can stay null.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "readRuntimeFlags");

		// first we need to know if the decoupling is activated
		try {
			this.decoupling = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (this.decoupling) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling is activated");
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling is not activated");
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "Partial load of the dictionary based on XML and expression Cfg data is turned ON");

		// XSD and services
		try {
			this.XSDPath = ConfigExpressionXMLServices.getXSDPath(context);
			this.engineExprServices = ConfigServicesToolbox.getExpressionServices(context, this.XSDPath, this.decoupling);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/** ---------------------------------------- API implementation ----------------------------------- */

	@Override
	public int size() {
		// Counts distinct non-null input PIDs, non-filterable and forbidden ones included.
		return this.listOfConfigNavFilterable.size();
	}

	/**
	 * Returns null for an unknown PID and for a non-filterable, forbidden or non-configurable
	 * instance.
	 */
	@Override
	public IConfigNavFilterable getFilterable(String instanceID) {
		return this.listOfConfigNavFilterable.get(instanceID);
	}

	public IConfigNavFilterable getFilterable(INavBusConnection theNavBusConnection) {
		// A null connection gives null without lookup.
		if (theNavBusConnection == null) {
			return null;
		}
		String instancePid = ((IOxIdentifiable) theNavBusConnection).getOxid().getPhysicalid();
		return getFilterable(instancePid);
	}

	@Override
	public Object[] addOperation(Context context, IConfigOperand operand) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "addOperation");

		Object[] operationResults = this.performOperation(context, operand, IFilterableExpression.CfgOperationType.Cfg_ADD);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return operationResults;
	}

	@Override
	public Object[] cutOperation(Context context, IConfigOperand operand) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "cutOperation");

		Object[] operationResults = this.performOperation(context, operand, IFilterableExpression.CfgOperationType.Cfg_CUT);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return operationResults;
	}

	/**
	 * Generic method for either a Cut or an Add operation.
	 *
	 * @param context
	 *            The Matrix context.
	 * @param operand
	 *            The operand.
	 * @param wantedOperation
	 *            Operation selector.
	 * @return The operation return object only valid if no exception is thrown, it returns a table object of the size of the List.
	 *         Potentially null in case no error occurred. It contains CfgException and CfgWarning objects if there is any error or warning.
	 * @throws Exception
	 *             If anything goes wrong
	 */
	private Object[] performOperation(Context context, IConfigOperand operand, IFilterableExpression.CfgOperationType wantedOperation)
			throws Exception {

		// The returned array is indexed like inputListOfPhysicalID. A null slot means the
		// operation was applied to that instance; otherwise the slot holds the exception or
		// warning object and the filterable is left unchanged. Every filterable is saved only if
		// no exception escapes the try block.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "performOperation");

		Object[] returnObjects = new Object[this.inputListOfPhysicalID.size()];
		boolean strict = true;

		// Presence of the variable, whatever its value, switches to the non-strict checks below.
		String cfg_StrictCheck = Sys.getEnvEx("CFG_ConfiguredOperationFalseAuthorized");
		if (null != cfg_StrictCheck) {
			strict = false;
		}

		operand.getExpression(context);

		try {
			// this list will be useful whatever the mode (decoupling or not)
			ConfigTrace.Trace("ConfigExpressionModeler", "Operation type : " + wantedOperation);

			// Note : when dealing with no Change and one runs the operation,
			// the services still return a valid binary indeed, so the
			// filterables can be updated

			// here we use the ChangeRefData directly and pass it to the
			// services as directly initialized
			// the services will decide if they want to use such data or not
			ChangeRefData theChangeRefData = null;
			String theDomainedXMLExpression = null;

			Map<String, IConfigOperand> operandCurrent = new HashMap<>();

			// services objects
			IConfigExpressionOperationServices engineOperationServices = ConfigServicesToolbox
					.getExpressionOperationServices(context, XSDPath, decoupling);

			IConfigExpressionAnalysisServices engineAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(context,
					this.XSDPath, decoupling);

			ExpressionCfgData[] exprCfgDataArray;

			ExpressionCfgData[] referenceExprCfgData = new ExpressionCfgData[0];

			// One entry per input position, duplicates and nulls included, so indexes match
			// returnObjects and outputArray. A missing filterable or a failing getExprData gives
			// null; the NullPointerException on a null filterable is caught too. Null entries are
			// replaced with empty data further down.
			exprCfgDataArray = this.inputListOfPhysicalID.stream().map((id) -> {
				return (IConfigPrivateNavFilterable) this.listOfConfigNavFilterable.get(id);
			}).map((filterable) -> {
				try {
					return filterable.getExprData(context);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}).collect(Collectors.toList()).toArray(referenceExprCfgData);

			// create the contexts we need
			String refId = listOfInstancesPerReference.keySet().iterator().next();
			// All instances share the context of the first reference in
			// listOfInstancesPerReference, built with descriptions. An empty list throws here, and
			// the exception is then wrapped as UnknownError.
			ExpressionContext localExprCtxt = computeExpressionContext(context, refId, true);

			// With decoupling on, the domain becomes Evolution; otherwise it stays ConfigChange.
			CfgDomain currentCfgDomain = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;

			// the Domain logic to avoid CFG_DOMAIN_CONFIG_CHANGE if possible
			if (null != theChangeRefData && decoupling) {
				// if we have a Change in param we cannot do better than
				// Evolution
				ConfigTrace.Trace("ConfigExpressionModeler",
						"Decoupling activated and Change data, setting the domain to ConfigChange Evolution");
				currentCfgDomain = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;

			} else if (decoupling) {

				ConfigTrace.Trace("ConfigExpressionModeler",
						"Decoupling activated and XML via Authoring Context, setting the domain to ConfigChange Evolution");
				currentCfgDomain = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
			}

			else {
				ConfigTrace.Trace("ConfigExpressionModeler", "Domain set to ConfigChange");
			}

			// this modifies always its local Binary not the filterables Binary
			IMasterExpression theExpression = operand.getExpression(context);

			// A Change operand reaches the engine as ChangeRefData. Any other operand reaches it
			// as XML in currentCfgDomain, and exactly one of theChangeRefData or
			// theDomainedXMLExpression is set below.
			if (theExpression instanceof ApplicabilityExpression) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Operand is a CHANGE");

				// create a complete ChangeData including the attached context
				String changePID = operand.getPhysicalid(context);

				operandCurrent.put(changePID, operand);

				theChangeRefData = new ChangeRefData();
				theChangeRefData.name = operand.getName(context);
				theChangeRefData.UUID = changePID;
				theChangeRefData.publicationStatus = CfgChangeRefPublicationStatus.CFG_PUBSTATUS_UNPUBLISHED;
				theChangeRefData.XMLExpression = theExpression.getExpression(context, EnumTypeExpr.TypeXML);
				// localExprCtxt can be the object cached in listOfExprContexts, so the Change
				// added here stays in its list for later calls that use the same models.
				if (localExprCtxt.listChangeRefs == null) {
					localExprCtxt.listChangeRefs = new ArrayList<>();
				}
				if (!localExprCtxt.listChangeRefs.contains(theChangeRefData)) {
					localExprCtxt.listChangeRefs.add(theChangeRefData);
				}

			} else {
				ConfigTrace.Trace("ConfigExpressionModeler", "Operand is an EXPRESSION");

				theDomainedXMLExpression = theExpression.getExpression(context, currentCfgDomain, EnumTypeExpr.TypeXML);
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "listChangeRefs : " + localExprCtxt.listChangeRefs);

			// first use the services to retrieve the binary of the operand
			ExpressionCfgData curateInputExprCfgData = new ExpressionCfgData();
			String inputCfgExpression;
			if (null != theChangeRefData) {
				// Constraining an empty ExpressionCfgData yields the operand's compiled form on
				// its own. This is the "Binary 1" compared with each instance below.
				inputCfgExpression = engineOperationServices.performOperation(
						IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, localExprCtxt,
						new ExpressionCfgData[] { curateInputExprCfgData }, theChangeRefData)[0].exprCompiledForm;

			} else {
				inputCfgExpression = engineOperationServices.performOperation(
						IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, localExprCtxt,
						new ExpressionCfgData[] { curateInputExprCfgData }, theDomainedXMLExpression,
						new CfgDomain[] { currentCfgDomain })[0].exprCompiledForm;
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "Binary 1 : " + inputCfgExpression);

			// check for intersection and inclusion
			for (int i = 0; i < exprCfgDataArray.length; i++) {

				// An instance with null or empty compiled form skips both checks, so the operation
				// is always allowed on it.
				if (null != exprCfgDataArray[i] && !exprCfgDataArray[i].exprCompiledForm.isEmpty()) {

					String secondBinary = exprCfgDataArray[i].exprCompiledForm;
					ConfigTrace.Trace("ConfigExpressionModeler", "Binary 2 : " + secondBinary);

					// this will answer if the expressions at hand are
					// intersecting or not
					boolean areIntersecting = engineAnalysisServices.isIntersect(secondBinary, inputCfgExpression,
							CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_PROJECTED);

					// No intersection is always rejected in non-strict mode. In strict mode it is
					// rejected only for a non-Change operand; with a Change the instance goes on
					// unchecked.
					if (!areIntersecting) {
						// check before I/O

						if (!strict) {
							String msg = NotificationTools.getNoticeForKey(context,
									"Effectivity.Notice.ChangeApplicabilityAndEffectivitieDoNotIntersect");

							returnObjects[i] = new ConfigInvalidOperationException(msg);
						} else if (strict && null == theChangeRefData) {

							String msg = NotificationTools.getNoticeForKey(context,
									"Effectivity.Notice.ChangeApplicabilityAndEffectivitieDoNotIntersect");

							returnObjects[i] = new ConfigInvalidOperationException(msg);
						}
					} else {
						// only if the operation is allowed we check the
						// equality
						boolean areEqual = false;
						// Non-strict mode compares current with projected; strict mode compares
						// current with current.
						if (!strict) {
							areEqual = engineAnalysisServices.isEqual(secondBinary, inputCfgExpression, CfgExpressionView.CFG_EXPRVIEW_CURRENT,
									CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
						}
						if (strict) {
							areEqual = engineAnalysisServices.isEqual(secondBinary, inputCfgExpression, CfgExpressionView.CFG_EXPRVIEW_CURRENT,
									CfgExpressionView.CFG_EXPRVIEW_CURRENT);
						}

						// Equal expressions without a Change need a physical operation. With a
						// Change, a non-strict Cut is rejected, an Add gets a warning, and a
						// strict Cut gets nothing.
						if (areEqual) {

							// check after I/O
							String CfgMsg = null;
							// if we have change in we need to accept creation
							ConfigTrace.Trace("ConfigExpressionModeler", "Now checking the validity of the current and projected views");
							if (null == theChangeRefData) {
								ConfigTrace.Trace("ConfigExpressionModeler",
										"The resulting expression is false and therefore the expression is invalid at all times.");

								returnObjects[i] = new ConfigObjectNeedsPhysicalOperation(
										"The resulting expression is false and therefore the expression is invalid at all times.");
							} else {
								ConfigTrace.Trace("ConfigExpressionModeler",
										"The projected expression is false and therefore would be invalid if officialized.");

								if (wantedOperation.equals(IFilterableExpression.CfgOperationType.Cfg_CUT) && !strict) {
									CfgMsg = NotificationTools.getNoticeForKey(context,
											"Effectivity.Notice.ChangeApplicabilityAndEffectivitieAreEqual");
									returnObjects[i] = new ConfigInvalidOperationException(CfgMsg);
								}

								if (wantedOperation.equals(IFilterableExpression.CfgOperationType.Cfg_ADD)) {
									CfgMsg = "The projected expression is false and therefore would be invalid if officialized.";
									returnObjects[i] = new CfgWarningProjectedExpressionIsInvalid(CfgMsg);
								}
							}
						}
					}
				} else {
					if (null == exprCfgDataArray[i]) {
						// technically here there is even no databinaries

						ExpressionCfgData curateExprCfgData = new ExpressionCfgData();
						// Empty lists rather than null, so every slot handed to the engine has
						// criteria lists.
						curateExprCfgData.listOfOrderedCriteriaUUID = new ArrayList<String>();
						curateExprCfgData.listOfOrderedImpactingCriteria = new ArrayList<Boolean>();
						curateExprCfgData.listOfOrderedCriteriaDictionaries = new ArrayList<String>();

						exprCfgDataArray[i] = curateExprCfgData;
					}
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Operation is allowed since Compiled Form is empty on Filterable");
				}
			}

			CfgDomain[] currentDomainsArray = { currentCfgDomain };
			ExpressionCfgData[] outputArray;

			// Add maps to CONSTRAIN and Cut maps to CUT. The whole array goes through one engine
			// call, so outputArray is positional like exprCfgDataArray.
			if (null != theChangeRefData) {
				outputArray = engineOperationServices.performOperation(
						toEngineOperation(wantedOperation),
						localExprCtxt, exprCfgDataArray, theChangeRefData);
			} else {
				outputArray = engineOperationServices.performOperation(
						toEngineOperation(wantedOperation),
						localExprCtxt, exprCfgDataArray, theDomainedXMLExpression, currentDomainsArray);
			}

			// to share among the whole filterable list
			List<String> configContextList = this.listOfRefWithContext.get(refId);

			for (int i = 0; i < outputArray.length; i++) {

				String instPID = this.inputListOfPhysicalID.get(i);
				ConfigTrace.Trace("ConfigExpressionModeler", "Processing the results for instance : " + instPID);

				// to compute the potential isEffectivityValid exception
				boolean resultIsEffectivityValid = outputArray[i] == null || engineAnalysisServices.isEffectivityValidOnDomain(currentCfgDomain,
						outputArray[i].exprCompiledForm, CfgExpressionView.CFG_EXPRVIEW_CURRENT);

				if (!resultIsEffectivityValid) {
					// Set only when the slot is empty, so the first reason found for an instance
					// is the one returned.
					if (null == returnObjects[i]) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"The resulting expression is false and therefore the expression is invalid at all times.");

						returnObjects[i] = new ConfigObjectNeedsPhysicalOperation(
								"The resulting expression is false and therefore the expression is invalid at all times.");
					}
				}

				if (outputArray[i] != null) {
					// Any object in the slot, a warning included, keeps the new binary off the
					// filterable.
					if (returnObjects[i] == null) {

						IConfigNavFilterable filterable = this.getFilterable(instPID);
						ConfigNavFilterableImpl filterableImpl = null;
						ConfigFilterableCBPImpl configFilterableCBPImpl = null;
						// Each cast either succeeds or its ClassCastException is swallowed, so at
						// most one of the two references is non-null. A null filterable leaves
						// both null.
						try {
							filterableImpl = (ConfigNavFilterableImpl) filterable;
						} catch (Exception e) {

						}
						try {
							configFilterableCBPImpl = (ConfigFilterableCBPImpl) filterable;
						} catch (Exception e) {

						}
						if (filterableImpl != null) {
							filterableImpl.updateBinaries(context, outputArray[i], configContextList, this.decoupling);
							filterableImpl.updateExpressionContextData(context, localExprCtxt, operand);
						}
						if (configFilterableCBPImpl != null) {
							configFilterableCBPImpl.updateBinaries(context, outputArray[i], configContextList, this.decoupling);
							configFilterableCBPImpl.updateExpressionContextData(context, localExprCtxt, operand);
						}
					}
				}
			}

			// trace the resulting binaries
			if (engineAnalysisServices == null) {
				ConfigTrace.Trace("ConfigExpressionModeler", "null engineAnalysisServices");
			} else {
				for (ExpressionCfgData aData : outputArray) {
					if (aData == null) {
						ConfigTrace.Trace("ConfigExpressionModeler", "null binaries after performOp");
					} else {
						ConfigTrace.Trace("ConfigExpressionModeler", "compiled form : " + aData.exprCompiledForm);
					}
				}

			}

		} catch (CfgException ex) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			// CfgException passes through unchanged. Any other exception becomes an UnknownError
			// CfgException, and no save happens.
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(ex, EnumCfgException.UnknownError, "error occured during apply operation");
		}

		// save in DB
		this.saveExpressions(context);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return returnObjects;
	}

	public boolean setExpressions(Context context, IConfigExpressionServices.CfgExpressionDomain theExpressionDomain) throws Exception {

		// Returns false and changes nothing for Evolution or Variant with decoupling off, for
		// Evolution when any instance is controlled by a Change, for other domains, for
		// non-configurable references and for references without models. It throws on missing
		// rights and when the XML names a model not attached to a reference. Results go to the
		// database either through ConfigNavSaveListOfFilterables or, when CFG_deactivateSaveByList
		// is set, through saveExpressions. On success the data is marked stale.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions");

		if (this.outOfDateData) {

			ConfigTrace.Trace("ConfigExpressionModeler",
					"The internal data is not up to date after instances have been modified, reload the list");

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("setExpressions : the internal data is not up to date after instances have been modified, reload the list");
		}

		// return result
		boolean localResult = false;

		// For Evolution the right is checked before decoupling, so a user without the right gets
		// an exception even when decoupling is off.
		if (theExpressionDomain.ExpressionDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION");

			//check of operations' access depending on Domain
			boolean IsOpGrantedAccess = ConfigPandOService.IsOperationGrantedAccess(context,
					ConfigPandOService.CommandName.SET_EVOLUTION);

			if (!IsOpGrantedAccess) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgUnauthorizedAccessException("The user is not authorized to perform the operation");
			}

			if (!decoupling) {

				ConfigTrace.Trace("ConfigExpressionModeler",
						"wrong domain : decoupling is off, set Expression on Evolution is not supported");

				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return localResult;
			}

			else {

				// now check if we are not setting an evolution expression on a
				// list of objects where at least one has effectivity already
				// containing Change
				if (isAtLeastOneInstanceControlledByCA(context)) {

					ConfigTrace.Trace("ConfigExpressionModeler",
							"We try to set an evolution expression on a list of objects where at least one has effectivity already containing Change (CA), it is forbidden");

					ConfigTrace.TraceOut("ConfigExpressionModeler");
					return localResult;
				}
			}
		} else if (theExpressionDomain.ExpressionDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_VARIANT");

			//check of operations' access depending on Domain
			boolean IsOpGrantedAccess = ConfigPandOService.IsOperationGrantedAccess(context,
					ConfigPandOService.CommandName.SET_VARIANT);

			if (!IsOpGrantedAccess) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgUnauthorizedAccessException("The user is not authorized to perform the operation");
			}

			if (!decoupling) {

				ConfigTrace.Trace("ConfigExpressionModeler",
						"wrong domain : decoupling is off, set Expression on Variant is not supported");

				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return localResult;
			}

		} else if (theExpressionDomain.ExpressionDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE");

		} else {

			ConfigTrace.Trace("ConfigExpressionModeler", "The input domain is not supported");

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return localResult;
		}

		// check as well that all the mandatory conditions are satisfied for
		// usage of the full XML API :
		// - instances under every reference are allowed to receive the same XML
		// expression
		// - every reference has attached models specified
		if (!this.checkIfReferencesAreConfigurable(context)) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Some references don't have a model attached or any criteria enabled");

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return localResult;
		}

		Map<String, ExpressionCfgData> expressionCfgDatas = new HashMap<>();

		ConfigTrace.Trace("ConfigExpressionModeler", "Loop over the references to process their instances");

		// for each reference check that the input and the set of instances
		// pointing to this reference are compatible
		// then retrieve the data from the HashMaps to call the engine
		for (String key : this.listOfInstancesPerReference.keySet()) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Treating reference : " + key);

			// retrieve the instances under this reference
			List<String> listOfInstancePIDs = this.listOfInstancesPerReference.get(key);

			ConfigTrace.Trace("ConfigExpressionModeler", "There are " + listOfInstancePIDs.size() + " instances under that reference");

			// retrieve the models attached to this reference
			List<String> models = this.listOfRefWithContext.get(key);
			// Null when queryContext found no model for this reference.
			if (models == null) {
				// Not normal, the reference should have attached model(s)
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The reference " + key + " should have models attached but are not found");

				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return localResult;
			}

			for (String model : models) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Model attached on the reference : " + model);
			}

			// check the XML
			String domainedXMLExpression = theExpressionDomain.XMLExpression;

			// Get list of models
			List<String> modelPIDsFromXML = ConfigurationNavigationServices.getModelPIDsFromXML(context, domainedXMLExpression, true);

			ConfigTrace.Trace("ConfigExpressionModeler", "Models found on the XML criteriaModelPIDs    : " + modelPIDsFromXML);

			// Checked per reference, so the single input XML must fit the models of every
			// reference in the list.
			if (modelPIDsFromXML == null || modelPIDsFromXML.isEmpty()) {
				// Not normal at all
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("No model retrieved from input XML expression " + domainedXMLExpression);
			}

			for (String modelPID : modelPIDsFromXML) {

				ConfigTrace.Trace("ConfigExpressionModeler", "Model found inside the XML : " + modelPID);

				// check if it is one of the attached models
				if (!models.contains(modelPID)) {

					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new Exception(
							"Following Model has been found in the input XML expression but is not attached to the Reference " + modelPID);
				}
			}

			CfgExpressionDomain[] domainedExpressions = new CfgExpressionDomain[1];
			domainedExpressions[0] = theExpressionDomain;

			// check that this type of domain complies with existing criteria
			this.checkForEnabledCriteria(context, key, domainedExpressions);

			// prepare the expression context
			ExpressionContext localExprCtxt = this.computeExpressionContext(context, key, false);

			// list of ChangeRefData to add to the expression context
			ArrayList<ChangeRefData> listOfChangeRefData = new ArrayList<>();

			int instSize = listOfInstancePIDs.size();
			ExpressionCfgData[] expressionCfgDatas1 = new ExpressionCfgData[instSize];

			// retrieve the binary specific for each instance. Associated
			// reference is the same in all cases
			for (int i = 0; i < instSize; i++) {

				String instPID = listOfInstancePIDs.get(i);

				ConfigTrace.Trace("ConfigExpressionModeler", "Checking instance : " + instPID);

				// temporary data
				Map<String, IConfigOperand> configOperands = null;
				ExpressionCfgData infoOnInstance = null;

				// retrieve the effectivity PID which stays null if no
				// effectivity has been found
				String effectivityPID = null;
				if (this.listOfIRPCInstWithEffectivity != null) {
					effectivityPID = this.listOfIRPCInstWithEffectivity.get(instPID);
				}

				// IRPC effectivity data comes first, then ER data. Any other instance keeps a null
				// binary.
				if (effectivityPID != null && !effectivityPID.isEmpty()) {
					ConfigTrace.Trace("ConfigExpressionModeler", "This IRPC instance already has an effectivity");
					ConfigNavListOfEffectivityData effData = this.listOfIRPCEffectivities.get(effectivityPID);

					if (effData != null) {
						infoOnInstance = effData.expressionData;

						configOperands = effData.configOperands;
					}

				} else {
					ConfigNavListOfERInstanceData eriData = null;
					if (this.listOfERInstances != null) {
						eriData = this.listOfERInstances.get(instPID);
					}

					if (eriData != null) {
						infoOnInstance = eriData.generateExpressionCfgData(context);
						if (infoOnInstance != null) {
							ConfigTrace.Trace("ConfigExpressionModeler", "This ER instance already has an effectivity");
						}
						configOperands = eriData.retrieveChanges(context);

					}
				}

				// fill the existing binary and ChangeData list
				expressionCfgDatas1[i] = infoOnInstance;

				if (configOperands != null) {
					Collection<IConfigOperand> keySetOp = configOperands.values();

					for (Iterator<IConfigOperand> iterator = keySetOp.iterator(); iterator.hasNext();) {
						// An operand whose expression is not an ApplicabilityExpression throws
						// ClassCastException and is skipped. Any other failure aborts the whole
						// set.
						try {
							IConfigOperand cOperand = iterator.next();

							ApplicabilityExpression theAExpr = ((ApplicabilityExpression) cOperand.getExpression(context));

							if (theAExpr != null) {
								ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change to add to listChangeRefs" + " name : "
										+ cOperand.getName(context) + "  physical ID : " + cOperand.getPhysicalid(context));

								listOfChangeRefData.add(theAExpr.generateChangeRefData(context));
							}
						} catch (ClassCastException e) {
							ConfigTrace.Trace("ConfigExpressionModeler", "The operand is not a Change");
						} catch (Exception e) {
							e.printStackTrace();
							ConfigTrace.TraceOut("ConfigExpressionModeler");
							throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Error when populating the change list");
						}
					}
				}
			}

			// add the change data to the expression context
			localExprCtxt.listChangeRefs = listOfChangeRefData;

			// call the services
			ExpressionCfgData[] resultExpressionData = this.engineExprServices.generateByListEffectivityExpressionData(localExprCtxt,
					theExpressionDomain, expressionCfgDatas1);

			// update expressionCfgDatas
			for (int i = 0; i < instSize; i++) {
				String instPID = listOfInstancePIDs.get(i);
				// Engine results are matched to instances by position in listOfInstancePIDs.
				expressionCfgDatas.put(instPID, resultExpressionData[i]);
			}

			// fill the results
			for (int i = 0; i < instSize; i++) {
				String instPID = listOfInstancePIDs.get(i);

				ConfigTrace.Trace("ConfigExpressionModeler", "Updating instance : " + instPID);

				IConfigNavFilterable filterable = this.getFilterable(instPID);
				ConfigNavFilterableImpl filterableImpl = null;
				ConfigFilterableCBPImpl configFilterableCBPImpl = null;
				try {
					filterableImpl = (ConfigNavFilterableImpl) filterable;
				} catch (Exception e) {

				}
				try {
					configFilterableCBPImpl = (ConfigFilterableCBPImpl) filterable;
				} catch (Exception e) {

				}
				if (filterableImpl != null) {
					filterableImpl.updateBinaries(context, resultExpressionData[i], models, this.decoupling);

				}
				if (configFilterableCBPImpl != null) {
					configFilterableCBPImpl.updateBinaries(context, resultExpressionData[i], models, this.decoupling);
				}
			}
		}

		// directly flush to DB
		if (this.activateSaveByList) {
			(new ConfigNavSaveListOfFilterables(context, this.listOfIRPCInstances, this.listOfIRPCInstWithEffectivity,
					this.listOfERInstances, this.listOfReferences)).saveExpressions(expressionCfgDatas);
		} else {

			// save flags
			this.saveExpressions(context);
		}

		// From here on, every read or set on this object throws.
		localResult = true;
		this.outOfDateData = true;

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return localResult;
	}

	/**
	 * Save the expressions on each instance, using the binaries already set on the Filterables.
	 *
	 * @param context
	 *            Matrix context.
	 * @throws Exception
	 *             if anything goes wrong.
	 */
	private void saveExpressions(Context context) throws Exception {
		// Saves every IRPC filterable, then every ER one, whether changed or not; null filterables
		// are skipped. The first failure stops the loop, and saves already made are not undone
		// here.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "saveExpressions");

		ConfigTrace.Trace("ConfigExpressionModeler", "Save the expressions of the instances");

		// save IRPC instances first
		if (this.listOfIRPCInstances != null) {
			try {
				for (String instPID : this.listOfIRPCInstances.keySet()) {
					ConfigNavFilterableImpl filterableImpl = (ConfigNavFilterableImpl) this.getFilterable(instPID);
					if (filterableImpl != null) {
						ConfigTrace.Trace("ConfigExpressionModeler", "Saving the expression on IRPC instance : " + instPID);
						filterableImpl.saveExpression(context, null);
					}
				}
			} catch (Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e);

				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Error while saving the effectivity on an instance");
			}
		}

		// save ER instances
		if (this.listOfERInstances != null) {
			try {
				for (String instPID : this.listOfERInstances.keySet()) {
					ConfigFilterableCBPImpl filterableImpl = (ConfigFilterableCBPImpl) this.getFilterable(instPID);
					if (filterableImpl != null) {
						ConfigTrace.Trace("ConfigExpressionModeler", "Saving the expression on ER instance : " + instPID);
						filterableImpl.saveExpression(context, null);
					}
				}
			} catch (Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e);

				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Error while saving the effectivity on an instance");
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Check that the criteria types in input XML expression are consistent with the criteria enabled on the reference considered.
	 *
	 * @param context
	 *            Matrix context.
	 * @param XMLExpr
	 *            XML string.
	 * @param refInstance
	 *            The reference
	 * @param localCriteria
	 *            The criteria to check for one-by-one
	 * @param nameOutput
	 *            The criteria name used in the message
	 * @throws Exception
	 *             an informative exception when the XML contains a criteria which is not enabled
	 */
	private void checkSpecificCriteria(Context context, String XMLExpr, IConfiguredEntity refInstance,
			ConfigurationConstants.Criteria localCriteria, String nameOutput) throws Exception {
		// Throws only when the XML uses the criterion and the reference does not enable it.
		if (ConfigNavFilterableServices.doesXMLContainCriteria(XMLExpr, localCriteria)) {
			if (!refInstance.isCriteriaEnabled(context, localCriteria)) {

				ConfigTrace.Trace("ConfigExpressionModeler", "The input XML contains " + nameOutput + " but this criteria is not enabled");

				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("The input XML contains " + nameOutput + " but this criteria is not enabled");
			}
		}
	}

	/**
	 * Process the interdiction to call the services on effectivity domain criteria not enabled.
	 *
	 * @param context
	 *            The matrix context.
	 * @param refId
	 *            The reference PID.
	 * @param theExpressionDomains
	 *            The corresponding domains.
	 * @throws Exception
	 *             If anything wrong occurs or the XML contains some non enabled criteria.
	 */
	private void checkForEnabledCriteria(Context context, String refId, IConfigExpressionServices.CfgExpressionDomain[] theExpressionDomains)
			throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkForEnabledCriteria");

		// Setting the variable to any value turns every criteria check off.
		boolean noCheckOfCriteria = (null != System.getenv("CFG_noCriteriaCheckForEBOMODT"));

		if (!noCheckOfCriteria) {

			IConfiguredEntity refInstance = this.listOfReferences.get(refId);

			// A reference stored as null, which means non-configurable, or one that is absent is
			// not checked.
			if (refInstance != null) {

				// we check every criteria one by one
				for (IConfigExpressionServices.CfgExpressionDomain expressionDomain : theExpressionDomains) {

					String XMLExpr = expressionDomain.XMLExpression;

					// checks for each criteria present in the XML if it is
					// enabled or not on the reference instance
					checkSpecificCriteria(context, XMLExpr, refInstance, ConfigurationConstants.Criteria.STATES, "States");

					checkSpecificCriteria(context, XMLExpr, refInstance, ConfigurationConstants.Criteria.FEATURES, "Features");

					checkSpecificCriteria(context, XMLExpr, refInstance, ConfigurationConstants.Criteria.MANUFACTURING_PLANS,
							"Manufacturing Plans");

					checkSpecificCriteria(context, XMLExpr, refInstance, ConfigurationConstants.Criteria.UNITS, "Units");

					checkSpecificCriteria(context, XMLExpr, refInstance, ConfigurationConstants.Criteria.CONTEXTUAL_DATE,
							"Contextual Dates");

					checkSpecificCriteria(context, XMLExpr, refInstance, ConfigurationConstants.Criteria.MILESTONE, "Milestones");
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	@Override
	public boolean setExpressions(Context context, Map<String, List<CfgExpressionDomain>> listOfInputExpressions) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions");

		boolean received = this.setExpressions_partialDico(context, listOfInputExpressions);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return received;
	}

	/**
	 * Use the input expressions to load the contexts and set the corresponding new expressions.
	 *
	 * @param context
	 *            Matrix context.
	 * @param listOfInputExpressions
	 *            expressions to set
	 * @return True in case everything went fine. False otherwise.
	 * @throws Exception
	 *             if anything goes wrong
	 */
	private boolean setExpressions_partialDico(Context context, Map<String, List<CfgExpressionDomain>> listOfInputExpressions)
			throws Exception {

		// Keys are instance PIDs, each with one or two domains. Two domains must be one Evolution
		// and one Variant, in either order. Every accepted instance goes into a single engine call
		// with the unified context, and instances absent from the map get nothing.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions_partialDico");

		if (this.outOfDateData) {

			ConfigTrace.Trace("ConfigExpressionModeler",
					"The internal data is not up to date after instances have been modified, reload the list");

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("setExpressions : the internal data is not up to date after instances have been modified, reload the list");
		}

		// return result
		boolean localResult = false;

		// check as well that all the mandatory conditions are satisfied for
		// usage of the full XML API :
		// - instances under every reference are allowed to receive the same XML
		// expression
		// - every reference has attached models specified
		if (!this.checkIfReferencesAreConfigurable(context)) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Some references don't have a model attached or any criteria enabled");

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return localResult;
		}

		// creation of context
		try {
			// A failure here is traced and stops the set before anything is saved.
			this.computeUnifiedPartialContext(context, listOfInputExpressions, false);
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to load the dictionaries :");
			e.printStackTrace();
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		int nbPIDs = this.unifiedListOfInstancePIDs.size();
		// Names rather than PIDs, because the names are read from the dictionary XMLs of the
		// unified context. A model attached to any reference in the list passes the check for
		// every instance.
		List<String> mainModels = this.getModelNamesFromExprContext(context, this.unifiedExprCtxt);

		Map<String, CfgEffectivityToSet> mainMapOfEffectivitiesToSet = new HashMap<String, CfgEffectivityToSet>();

		ConfigTrace.Trace("ConfigExpressionModeler", "Loop over the references to process their instances");

		// for each reference check that the input and the set of instances
		// pointing to this reference are compatible
		// then retrieve the data from the HashMaps to call the engine
		for (String key : this.listOfInstancesPerReference.keySet()) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Treating reference : " + key);

			// retrieve the instances under this reference
			List<String> listOfInstancePIDs = this.listOfInstancesPerReference.get(key);

			ConfigTrace.Trace("ConfigExpressionModeler", "There are " + listOfInstancePIDs.size() + " instances under that reference");

			// retrieve the models attached to this reference
			List<String> models = this.listOfRefWithContext.get(key);
			if (models == null) {
				// Not normal, the reference should have attached model(s)
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The reference " + key + " should have models attached but are not found");

				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return localResult;
			}

			for (String model : models) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Model attached on the reference : " + model);
			}

			int instSize = listOfInstancePIDs.size();

			// fill the essence of the input of the services
			for (int i = 0; i < instSize; i++) {
				String instPID = listOfInstancePIDs.get(i);
				ConfigTrace.Trace("ConfigExpressionModeler", "Processing instance : " + instPID);

				List<CfgExpressionDomain> inputDomains = listOfInputExpressions.get(instPID);

				if (inputDomains != null && inputDomains.size() != 0) {
					int nbDomains = inputDomains.size();

					// Any rejected instance returns false before the engine call, so nothing at
					// all is set.
					if (nbDomains > 2) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"Error, we do not support to set " + nbDomains + " XML on the same filterable");

						ConfigTrace.TraceOut("ConfigExpressionModeler");
						return localResult;
					} else if (nbDomains == 2) {
						CfgExpressionDomain firstInputDomain = inputDomains.get(0);
						CfgExpressionDomain secondInputDomain = inputDomains.get(1);

						if (firstInputDomain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION
								&& secondInputDomain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
							// we have Evolution/Variant, which means Evolution
							// will be set first !
							ConfigTrace.Trace("ConfigExpressionModeler", "setting evolution then variant");

						} else if (secondInputDomain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION
								&& firstInputDomain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
							// we have Variant/Evolution, which means Evolution
							// will be set after !
							ConfigTrace.Trace("ConfigExpressionModeler", "setting variant then evolution");

						} else {
							// not two different domains, that's forbidden
							ConfigTrace.Trace("ConfigExpressionModeler", "Error, this combination of domains is not supported");

							ConfigTrace.TraceOut("ConfigExpressionModeler");
							return localResult;
						}
					}

					CfgExpressionDomain[] domainsToSet = new CfgExpressionDomain[nbDomains];
					// checkInputXMLs fills domainsToSet at the same index. The second XML is
					// checked only when the first passes.
					if (!this.checkInputXMLs(context, 0, inputDomains, mainModels, domainsToSet, instPID, this.decoupling)) {
						// if the check is no ok we return false
						ConfigTrace.Trace("ConfigExpressionModeler", "Error, checkInputXMLs on the first XML failed");

						ConfigTrace.TraceOut("ConfigExpressionModeler");
						return localResult;
					} else if (nbDomains == 2) {

						if (!this.checkInputXMLs(context, 1, inputDomains, mainModels, domainsToSet, instPID, this.decoupling)) {
							ConfigTrace.Trace("ConfigExpressionModeler", "Error, checkInputXMLs on the second XML failed");

							ConfigTrace.TraceOut("ConfigExpressionModeler");
							return localResult;
						}
					}

					this.checkForEnabledCriteria(context, key, domainsToSet);

					// use domainsToSet[] in setByList

					ExpressionCfgData binary = null;

					// retrieve the effectivity PID which stays null if no
					// effectivity has been found
					String effectivityPID = null;
					if (this.listOfIRPCInstWithEffectivity != null) {
						effectivityPID = this.listOfIRPCInstWithEffectivity.get(instPID);
					}

					if (effectivityPID != null && !effectivityPID.isEmpty()) {
						ConfigTrace.Trace("ConfigExpressionModeler", "This IRPC instance already has an effectivity");
						ConfigNavListOfEffectivityData effData = this.listOfIRPCEffectivities.get(effectivityPID);

						if (effData != null) {
							binary = effData.expressionData;
						}

					} else {
						ConfigNavListOfERInstanceData eriData = null;
						if (this.listOfERInstances != null) {
							eriData = this.listOfERInstances.get(instPID);
						}

						if (eriData != null) {
							binary = eriData.generateExpressionCfgData(context);
							if (binary != null) {
								ConfigTrace.Trace("ConfigExpressionModeler", "This ER instance already has an effectivity");
							}
						}
					}

					// fill the map input of the services
					mainMapOfEffectivitiesToSet.put(instPID, CfgEffectivityToSet.set(binary, domainsToSet));
				} else {
					ConfigTrace.Trace("ConfigExpressionModeler", "Nothing to set on the instance : " + instPID);
				}
			}
		}

		// Results are keyed by PID. An instance with no result keeps its filterable unchanged and
		// is not passed as changed.
		Map<String, ExpressionCfgData> setByListResults = this.engineExprServices.setByListEffectivityExpressionData(this.unifiedExprCtxt,
				mainMapOfEffectivitiesToSet);

		// fill the results
		// builds after the call, once the binaries are built and modified.
		for (String key : this.listOfInstancesPerReference.keySet()) {
			List<String> models = this.listOfRefWithContext.get(key);

			// retrieve the instances under this reference
			List<String> listOfInstancePIDs = this.listOfInstancesPerReference.get(key);

			int instSize = listOfInstancePIDs.size();
			for (int i = 0; i < instSize; i++) {

				String instPID = listOfInstancePIDs.get(i);

				ConfigTrace.Trace("ConfigExpressionModeler", "Processing the results for instance : " + instPID);

				ExpressionCfgData resultExpressionData = setByListResults.get(instPID);

				if (resultExpressionData != null) {

					IConfigNavFilterable filterable = this.getFilterable(instPID);
					ConfigNavFilterableImpl filterableImpl = null;
					ConfigFilterableCBPImpl configFilterableCBPImpl = null;
					try {
						filterableImpl = (ConfigNavFilterableImpl) filterable;
					} catch (Exception e) {

					}
					try {
						configFilterableCBPImpl = (ConfigFilterableCBPImpl) filterable;
					} catch (Exception e) {

					}
					if (filterableImpl != null) {
						filterableImpl.updateBinaries(context, resultExpressionData, models, this.decoupling);
					}
					if (configFilterableCBPImpl != null) {
						configFilterableCBPImpl.updateBinaries(context, resultExpressionData, models, this.decoupling);
					}
				}
			}
		}

		if (this.activateSaveByList) {
			(new ConfigNavSaveListOfFilterables(context, this.listOfIRPCInstances, this.listOfIRPCInstWithEffectivity,
					this.listOfERInstances, this.listOfReferences)).saveExpressions(setByListResults);
		} else {
			// save flags
			this.saveExpressions(context);
		}

		localResult = true;
		this.outOfDateData = true;

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return localResult;
	}

	private List<String> getModelNamesFromExprContext(Context context, ExpressionContext exprCtxt) throws Exception {
		// One name per dictionary XML; the list can hold the same name twice.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getModelNamesFromExprContext");
		List<String> listOfModelNames = new ArrayList<String>();

		// names of models are actually inside the XML, we cannot retrieve them
		// from the physical ids of the contexts
		Map<String, String> mapOfDicoXml = exprCtxt.getXMLDictionariesMap();
		for (String pidOfcontext : mapOfDicoXml.keySet()) {
			String xml = mapOfDicoXml.get(pidOfcontext);

			String modelName = ConfigurationNavigationServices.getModelNameFromDicoXML(context, xml);
			listOfModelNames.add(modelName);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return listOfModelNames;
	}

	private boolean checkInputXMLs(Context context, int indexToCheck, List<CfgExpressionDomain> inputDomains, List<String> models,
			CfgExpressionDomain[] domainsToSet, String instPID, boolean decoupling) throws Exception {

		// Returns false for an unsupported domain, for Evolution or Variant with decoupling off,
		// and for Evolution on a Change-controlled instance. It throws for missing rights, for an
		// XML without a model and for a model name not in models. On success it stores the domain
		// at indexToCheck in domainsToSet.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkInputXMLs");
		ConfigTrace.Trace("ConfigExpressionModeler", "Checking XML number : " + (indexToCheck + 1));

		boolean localResult = false;
		// check the XML

		CfgExpressionDomain inputDomain = inputDomains.get(indexToCheck);

		String domainedXMLExpression = inputDomain.XMLExpression;
		ConfigTrace.Trace("ConfigExpressionModeler", "   XML to set : " + domainedXMLExpression);

		if (inputDomain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
			ConfigTrace.Trace("ConfigExpressionModeler", "   on Domain  : CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION");
		} else if (inputDomain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
			ConfigTrace.Trace("ConfigExpressionModeler", "   on Domain  : CFG_DOMAIN_CONFIG_CHANGE_VARIANT");
		} else if (inputDomain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
			ConfigTrace.Trace("ConfigExpressionModeler", "   on Domain  : CFG_DOMAIN_CONFIG_CHANGE");
		}

		// Domain and rights checks
		if (inputDomain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION");

			// check of operations' access depending on Domain
			boolean IsOpGrantedAccess = ConfigPandOService.IsOperationGrantedAccess(context, ConfigPandOService.CommandName.SET_EVOLUTION);
			if (!IsOpGrantedAccess) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgUnauthorizedAccessException("The user is not authorized to perform the operation");
			}

			if (!decoupling) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"wrong domain : decoupling is off, set Expression on Evolution is not supported");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return localResult;

			} else {

				// an evolution expression cannot be set on an instance whose
				// effectivity already contains a Change
				if (this.isInstanceControlledByCA(context, instPID)) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"We try to set an evolution expression on a list of objects where at least one has effectivity already containing Change (CA), it is forbidden");
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					return localResult;
				}

			}
		} else if (inputDomain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_VARIANT");

			// check of operations' access depending on Domain
			boolean IsOpGrantedAccess = ConfigPandOService.IsOperationGrantedAccess(context, ConfigPandOService.CommandName.SET_VARIANT);
			if (!IsOpGrantedAccess) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgUnauthorizedAccessException("The user is not authorized to perform the operation");
			}

			if (!decoupling) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"wrong domain : decoupling is off, set Expression on Variant is not supported");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return localResult;

			}
		} else if (inputDomain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE");

			// check nothing
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "The input domain is not supported");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return localResult;

		}

		// Get list of models
		List<String> modelNamesFromXML = ConfigurationNavigationServices.getModelNamesFromXML(context, domainedXMLExpression);

		ConfigTrace.Trace("ConfigExpressionModeler", "Models found on the XML criteriaModelNames    : " + modelNamesFromXML);

		if (modelNamesFromXML == null || modelNamesFromXML.isEmpty()) {
			// Not normal at all
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("No model retrieved from input XML expression " + domainedXMLExpression);
		}

		for (String modelName : modelNamesFromXML) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Model found inside the XML : " + modelName);

			// check if it is one of the attached models
			if (!models.contains(modelName)) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Following Model has been found in the input XML expression but is not attached to the Reference "
						+ modelName);
			}
		}

		// the checked domain is kept for the set
		domainsToSet[indexToCheck] = inputDomain;

		localResult = true;

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return localResult;
	}

	/**
	 * To detect the instances having an effectivity entirely under control of engineering changes.
	 *
	 * @param context
	 *            Matrix context.
	 * @return True if one or more effectivities have at least on operand which is a Change. False else.
	 * @throws Exception
	 *             if anything goes wrong.
	 */
	private boolean isAtLeastOneInstanceControlledByCA(Context context) throws Exception {

		// An IRPC effectivity counts when its operand map is non-empty. An ER instance counts as
		// soon as retrieveChanges returns non-null, even an empty map.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "isAtLeastOneInstanceControlledByCA");

		boolean isControlledByCA = false;

		// check the IRPC effectivities
		if (this.listOfIRPCEffectivities != null) {
			Iterator<String> iterator = this.listOfIRPCEffectivities.keySet().iterator();

			// check for the presence of contexts
			while (iterator.hasNext() && !isControlledByCA) {
				String pid = iterator.next();

				ConfigNavListOfEffectivityData effData = this.listOfIRPCEffectivities.get(pid);

				if (effData != null) {

					Map<String, IConfigOperand> configOperands = effData.getConfigOperands(context);
					if (!configOperands.isEmpty()) {
						ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity : " + pid + " points to some CA");
						isControlledByCA = true;
					}
				}
			}

			if (isControlledByCA) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return isControlledByCA;
			}
		}

		// check the ER instances of the whole list
		if (this.listOfERInstances != null) {

			Iterator<String> iterator = this.listOfERInstances.keySet().iterator();

			while (iterator.hasNext() && !isControlledByCA) {
				String instPID = iterator.next();

				ConfigNavListOfERInstanceData eriData = this.listOfERInstances.get(instPID);

				if (eriData != null) {

					Map<String, IConfigOperand> configOperands = eriData.retrieveChanges(context);
					if (configOperands != null) {
						ConfigTrace.Trace("ConfigExpressionModeler", "The instance : " + instPID + " is controlled by a CA");
						isControlledByCA = true;
					}
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return isControlledByCA;
	}

	@Override
	public boolean isInstanceControlledByCA(Context context, String instPID) throws Exception {

		// Same two tests as isAtLeastOneInstanceControlledByCA. The ER test runs even after the
		// IRPC test has already answered true.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "isInstanceControlledByCA");

		boolean isControlledByCA = false;

		// check for the presence of contexts, such instances cannot receive
		// evolution expressions

		// retrieve the effectivity PID which stays null if no effectivity has
		// been found
		String effectivityPID = null;
		if (this.listOfIRPCInstWithEffectivity != null) {
			effectivityPID = this.listOfIRPCInstWithEffectivity.get(instPID);
		}

		if (effectivityPID != null && !effectivityPID.isEmpty()) {

			ConfigNavListOfEffectivityData effData = this.listOfIRPCEffectivities.get(effectivityPID);

			if (effData != null) {

				Map<String, IConfigOperand> configOperands = effData.getConfigOperands(context);
				if (!configOperands.isEmpty()) {
					ConfigTrace.Trace("ConfigExpressionModeler", "The instance : " + instPID + " is controlled by at least one CA");
					isControlledByCA = true;
				}
			}
		}

		if (this.listOfERInstances != null) {

			ConfigNavListOfERInstanceData eriData = this.listOfERInstances.get(instPID);

			if (eriData != null) {

				Map<String, IConfigOperand> configOperands = eriData.retrieveChanges(context);
				if (configOperands != null) {
					ConfigTrace.Trace("ConfigExpressionModeler", "The instance : " + instPID + " is controlled by at least one CA");
					isControlledByCA = true;
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return isControlledByCA;
	}

	/**
	 * Check the states of the stored references
	 *
	 * @param context
	 *            Matrix context.
	 * @return False if one or more references do not have a model, and a list of state Enabled flags. True else.
	 * @throws Exception
	 *             if anything goes wrong
	 */
	private boolean checkIfReferencesAreConfigurable(Context context) throws Exception {
		// function result
		boolean localResult = true;

		// Checked per instance, stopping at the first failing one. For IRPC, usage "3DPart", the
		// XCAD interface at "TRUE", a has-context flag of "FALSE" or an effectivity kind of "0"
		// each give false. For ER, a missing context list gives false.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkIfReferencesAreConfigurable");

		// first the IRPC instances
		if (this.listOfIRPCInstances != null) {

			Iterator<String> iterator = this.listOfIRPCInstances.keySet().iterator();

			// check whether one or more of the instances found are not
			// configurable
			while (iterator.hasNext() && localResult) {
				String instPID = iterator.next();

				ConfigNavListOfInstanceData instData = this.listOfIRPCInstances.get(instPID);

				if (instData != null) {

					if ("3DPart".equals(instData.referenceV_Usage)) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"The reference : " + instData.referencePID + " is a 3DPart which is not configurable");

						localResult = false;
					}

					if ("TRUE".equalsIgnoreCase(instData.referenceXCAD)) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"The reference : " + instData.referencePID + " is an XCAD reference which is not configurable");

						localResult = false;
					}

					if (instData.referenceHasConfigContext.equalsIgnoreCase("FALSE")) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"The reference : " + instData.referencePID + " does not have a model attached");

						localResult = false;
					}

					if (instData.referenceEffectivityKind.equalsIgnoreCase("0")) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"The reference : " + instData.referencePID + " does not have a criteria enabled");

						localResult = false;
					}
				}
			}

			// early quit if needed
			if (!localResult) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return localResult;
			}
		}

		// now the ER instances
		if (this.listOfERInstances != null) {
			Iterator<String> iterator = this.listOfERInstances.keySet().iterator();

			// check whether one or more of the instances found are not
			// configurable
			while (iterator.hasNext() && localResult) {
				String instPID = iterator.next();

				ConfigNavListOfERInstanceData instData = this.listOfERInstances.get(instPID);

				if (instData != null) {

					// check it has contexts
					if (instData.instanceConfigContexts == null) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"The reference : " + instData.referencePID + " does not have a model attached");
						localResult = false;
					}

				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return localResult;
	}

	public Map<String, List<String>> getValuatedDomains(Context context) throws Exception {

		// One list per non-null PID. "UnsupportedType" covers 3DPart or XCAD references, forbidden
		// instances and unknown types. "NoEff" marks an instance without effectivity. Otherwise
		// the list holds the domain names read from the compiled form.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getValuatedDomains");

		// returned object
		Map<String, List<String>> returnedDomains = new HashMap<>();

		try {

			int size = this.inputListOfPhysicalID.size();

			for (int i = 0; i < size; i++) {

				String instPID = this.inputListOfPhysicalID.get(i);

				ConfigTrace.Trace("ConfigExpressionModeler",
						"ConfigNavListOfFilterablesImpl : getValuatedDomains - Going to process for " + instPID + " instances");

				if (instPID != null) {

					List<String> domains = new ArrayList<>();
					String compiledForm = null;

					// create one or the other depending on what can be found
					// in temporary data
					// Default data is null and will be considered not filterable
					ConfigNavListOfInstanceData instData = null;
					if (this.listOfIRPCInstances != null) {
						instData = this.listOfIRPCInstances.get(instPID);
					}

					if (instData != null) {

						// Checked before the effectivity flag, so a 3DPart or XCAD reference is
						// "UnsupportedType" even with an effectivity.
						if ("3DPart".equals(instData.referenceV_Usage) || "TRUE".equalsIgnoreCase(instData.referenceXCAD)) {
							domains.add("UnsupportedType");

						} else {
							if (instData.instanceHasConfigEffectivity.equalsIgnoreCase("FALSE")) {
								ConfigTrace.Trace("ConfigExpressionModeler",
										"ConfigNavListOfFilterablesImpl : getValuatedDomains - instance " + instPID + " is IRPC instance and does not have an effectivity");
								domains.add("NoEff");

							} else {

								compiledForm = instData.instanceCompiledForm;
							}
						}
					} else {
						// check for an ER instance
						ConfigNavListOfERInstanceData eriData = null;
						if (this.listOfERInstances != null) {
							eriData = this.listOfERInstances.get(instPID);
						}

						if (eriData != null) {
							if (eriData.instanceHasConfigEffectivity.equalsIgnoreCase("FALSE")) {
								ConfigTrace.Trace("ConfigExpressionModeler",
										"ConfigNavListOfFilterablesImpl : getValuatedDomains - instance " + instPID + " is ER instance and does not have an effectivity");
								domains.add("NoEff");

							} else {

								compiledForm = eriData.instanceEffCompiledForm;
							}

						} else {
							ConfigTrace.Trace("ConfigExpressionModeler",
									"ConfigNavListOfFilterablesImpl : getValuatedDomains ERROR - instance " + instPID + " not filterable");
							domains.add("UnsupportedType");
						}
					}

					if (null != compiledForm) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"ConfigNavListOfFilterablesImpl : getValuatedDomains - instance " + instPID + ", Binary : " + compiledForm);
						CfgDomain[] theDomains = this.engineExprServices.getValuatedDomainsFromBinary(compiledForm);
						for (int j = 0; j < theDomains.length; j++) {
							domains.add(theDomains[j].toString());
						}

					}

					returnedDomains.put(instPID, domains);
					ConfigTrace.Trace("ConfigExpressionModeler",
							"ConfigNavListOfFilterablesImpl : getValuatedDomains - instance " + instPID + " Holding domains : " + domains);
				}
			}

		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", "ConfigNavListOfFilterablesImpl : getValuatedDomains - Error : " + e.getMessage());
			e.printStackTrace();
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return returnedDomains;
	}

	@Override
	public List<IConfigNavFilterable> getFilterables() {

		// First-seen order of distinct non-null PIDs, with null entries for non-filterable
		// instances.
		List<IConfigNavFilterable> theReturnedList = this.listOfConfigNavFilterable.keySet().stream().map(cle -> {
			return this.listOfConfigNavFilterable.get(cle);
		}).collect(Collectors.toList());

		return theReturnedList;
	}

	@Override
	public Map<String, List<IConfigNavFilterable>> getFilterablesByRef() {

		// Holds only readable IRPC and ER instances, per reference, in the order the references
		// were read.
		Map<String, List<IConfigNavFilterable>> result = new LinkedHashMap<String, List<IConfigNavFilterable>>();

		// loop on instances
		for (String refPID : this.listOfInstancesPerReference.keySet()) {

			List<String> instPIDList = this.listOfInstancesPerReference.get(refPID);

			// fill the return structure
			result.put(refPID, instPIDList.stream().map(cle -> {
				return this.listOfConfigNavFilterable.get(cle);
			}).collect(Collectors.toList()));

		}

		return result;
	}

	@Override
	public void copyExpressions(Context context, List<IFilterableExpression> listOfFilterableToCopyFrom) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "copyExpressions");

		// loop on the listOfConfigNavFilterable member data
		int i = 0;
		// Source entry i pairs with the i-th input position. A null source entry or a missing
		// filterable leaves that position untouched.
		List<String> keys = this.inputListOfPhysicalID;
		for (String cle : keys) {
			IConfigNavFilterable filterable = this.listOfConfigNavFilterable.get(cle);
			if (filterable != null && listOfFilterableToCopyFrom.get(i) != null) {
				((IConfigPrivateNavFilterable) filterable).copyExpression(context,
						listOfFilterableToCopyFrom.get(i));
			}
			i++;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	@Override
	public void copyExpressionsPCS(Context context, List<IFilterableExpression> listOfFilterableToCopyFrom) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "copyExpressionsPCS");

		// loop on the listOfConfigNavFilterable member data
		int i = 0;
		// Same pairing as copyExpressions: entry i goes to the i-th input position.
		List<String> keys = this.inputListOfPhysicalID;
		for (String cle : keys) {
			IConfigNavFilterable filterable = this.listOfConfigNavFilterable.get(cle);
			if (filterable != null && listOfFilterableToCopyFrom.get(i) != null) {
				((IConfigPrivateNavFilterable) filterable).copyExpressionPCS(context,
						listOfFilterableToCopyFrom.get(i));
			}

			i++;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	public List<INavBusConnection> getNavBusConnections(Context context) throws Exception {

		List<INavBusConnection> listToReturn = new ArrayList<>();

		// loop on the list of relations of the instances
		for (String cle : this.listOfConfigNavFilterable.keySet()) {

			IConfigNavFilterable filterable = this.listOfConfigNavFilterable.get(cle);
			if (filterable != null) {
				listToReturn.add(filterable.getNavBusConnection(context));
			}
		}

		return listToReturn;
	}

	/**
	 * Distinct non-null PIDs in first-seen order, so duplicates and null inputs are not repeated.
	 */
	public List<String> getPhysicalidList(Context context) throws Exception {
		// loop on the list of relations of the instances and create the list
		return new ArrayList<String>(this.listOfConfigNavFilterable.keySet());
	}

	/** -------------- IConfigPrivateNavListOfFilterables methods etc. ---------------- */

	@Override
	public Map<String, IConfiguredEntity> getParentsReferences(Context ctx) throws Exception {
		// The internal map itself, so changes made by the caller are seen by this object.
		return this.listOfReferences;
	}

	@Override
	public String getXSDPath() {
		return this.XSDPath;
	}

	@Override
	public boolean isDecouplingOn() {
		return this.decoupling;
	}

	private void computeUnifiedPartialContext(Context context, Map<String, List<CfgExpressionDomain>> input, boolean shortDico)
			throws Exception {

		// Rebuilds unifiedListOfInstancePIDs, unifiedBinaries and unifiedExprCtxt from scratch on
		// every call. The list holds only instances whose has-effectivity flag is TRUE, grouped by
		// reference in the order references were first read, not in input order. unifiedBinaries
		// is parallel to that list, and getExpressions relies on this position match.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeUnifiedPartialContext");

		// initializations
		this.unifiedListOfInstancePIDs = new StringList();
		this.unifiedExprCtxt = new IConfigExpressionServices.ExpressionContext();
		Map<String, String> cachedChanges = new HashMap<>();

		Map<String, String> cachedModels = new HashMap<>();

		// building of the context consists in
		// 1- check whether there is some Changes (by the way getting them
		// unified)
		// 2- list the attached models
		// 3- list the instances of the set

		// point 2 is already gathered in member data
		for (String refPID : this.listOfInstancesPerReference.keySet()) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Pre-treating reference for attached model : " + refPID);

			List<String> models = this.listOfRefWithContext.get(refPID);

			if (models != null && models.size() > 0) {

				int nbModels = models.size();
				ConfigTrace.Trace("ConfigExpressionModeler", "There are " + nbModels + " Models attached to that reference");

				for (int i = 0; i < nbModels; i++) {
					String model = models.get(i);

					cachedModels.put(model, "Y");
					ConfigTrace.Trace("ConfigExpressionModeler", "  attached model : " + model);
				}

			}

		}

		// point 3
		for (String refPID : this.listOfInstancesWithEffPerReference.keySet()) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Pre-treating reference for instances with effectivity : " + refPID);

			// The cast requires that every list in listOfInstancesWithEffPerReference is a
			// StringList, as created in readIRPCInstances and readERInstances.
			StringList listOfInstancePIDs = (StringList) this.listOfInstancesWithEffPerReference.get(refPID);

			ConfigTrace.Trace("ConfigExpressionModeler",
					"There are " + listOfInstancePIDs.size() + " configured instances under that reference");

			int loopSize = listOfInstancePIDs.size();

			for (int i = 0; i < loopSize; i++) {
				// used as a flat list of pid of instances
				this.unifiedListOfInstancePIDs.add(listOfInstancePIDs.get(i));

				ConfigTrace.Trace("ConfigExpressionModeler", "    child instance with effectivity : " + listOfInstancePIDs.get(i));

			}
		}

		// point 1, the unified list will be used here as well to create the
		// binaries

		// now in the list of the effectivities to fill the binaries, by the way
		// we list all the operands to create the Change list for the services
		int nbPIDs = this.unifiedListOfInstancePIDs.size();

		// A slot stays null when the instance has neither effectivity data nor ER data, for
		// example an IRPC instance flagged TRUE whose effectivity path was not found.
		ExpressionCfgData[] data0 = new ExpressionCfgData[nbPIDs];
		this.unifiedBinaries = data0;

		// this is the actual initialization of the List of Change
		Map<ChangeRefData, String> changeData = new HashMap<>();

		// this List is to gather all the XMLs of the Changes and of the input
		// expressions
		List<String> evolutionXMLs = new ArrayList<>();

		// 1st loop on all the instances to catch their globals
		for (int i = 0; i < nbPIDs; i++) {

			String instPID = this.unifiedListOfInstancePIDs.get(i);

			// generic for IRPC and ER
			Map<String, IConfigOperand> configOperands = null;

			// check for IRPC instances first
			String effectivityPID = null;
			if (this.listOfIRPCInstWithEffectivity != null) {
				effectivityPID = this.listOfIRPCInstWithEffectivity.get(instPID);
			}

			if (effectivityPID != null && !effectivityPID.isEmpty()) {
				ConfigNavListOfEffectivityData effData = this.listOfIRPCEffectivities.get(effectivityPID);

				if (effData != null) {
					// fill the op/cfgData
					this.unifiedBinaries[i] = effData.expressionData;

					configOperands = effData.configOperands;
				}

			} else {
				// check for an ER instance
				ConfigNavListOfERInstanceData eriData = null;
				if (this.listOfERInstances != null) {
					eriData = this.listOfERInstances.get(instPID);
				}

				if (eriData != null) {
					this.unifiedBinaries[i] = eriData.generateExpressionCfgData(context);

					configOperands = eriData.retrieveChanges(context);
				}
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "instance : " + instPID + " unifiedBinaries[i] : " + this.unifiedBinaries[i]);

			// duplicates are skipped thanks to the cache of Changes
			if (configOperands != null) {
				Collection<IConfigOperand> keySetOp = configOperands.values();

				for (Iterator<IConfigOperand> iterator = keySetOp.iterator(); iterator.hasNext();) {

					try {

						IConfigOperand cOperand = iterator.next();
						ApplicabilityExpression theAExpr = ((ApplicabilityExpression) cOperand.getExpression(context));

						if (theAExpr != null) {
							String chgPID = cOperand.getPhysicalid(context);

							String alreadyIn = cachedChanges.get(chgPID);
							if (alreadyIn == null) {
								ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change to add to listChangeRefs" + " name : "
										+ cOperand.getName(context) + "  physical ID : " + chgPID);

								// now the ChangeData
								changeData.put(theAExpr.generateChangeRefData(context), "Y");

								// now the XML
								evolutionXMLs.add(theAExpr.getExpression(context, EnumTypeExpr.TypeXML));
								cachedChanges.put(chgPID, "Y");
							}

						}

					} catch (ClassCastException e) {
						ConfigTrace.Trace("ConfigExpressionModeler", "The operand is not a Change");
					} catch (Exception e) {
						e.printStackTrace();
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Error when populating the change list");
					}

				}
			}

		}

		// now we can finalize the ChgRefData list and create the context
		// we also add the XMLs included in the input Map

		// now fill the arguments required for the creation of the context
		List<String> models = new ArrayList<>();
		// Models are made unique by PID across all references. Their order is HashMap order, not
		// attachment order.
		for (String key : cachedModels.keySet()) {
			models.add(key);
		}

		// The order follows HashMap iteration over ChangeRefData keys, not the order in which the
		// Changes were found. Changes were already made unique by PID through cachedChanges.
		List<ChangeRefData> listOfChangeRefData = new ArrayList<>();
		for (ChangeRefData aData : changeData.keySet()) {
			listOfChangeRefData.add(aData);
		}

		// Stays null when no Change and no input XML exist; an empty array is never passed to the
		// loader.
		String[] arrayOfXMLforChanges = null;
		Map<String, List<CfgExpressionDomain>> inputExpressions = input;

		if (inputExpressions != null) {
			for (String aKey : inputExpressions.keySet()) {

				List<CfgExpressionDomain> listOfDomains = inputExpressions.get(aKey);

				if (listOfDomains != null) {
					int nbDomains = listOfDomains.size();

					for (int i = 0; i < nbDomains; i++) {

						CfgExpressionDomain aDomain = listOfDomains.get(i);

						if (aDomain != null) {
							// Input XMLs are appended after the Change XMLs, so the loader sees
							// both in one array.
							evolutionXMLs.add(aDomain.XMLExpression);
						}
					}
				}
			}
		}

		if (evolutionXMLs.size() > 0) {
			arrayOfXMLforChanges = evolutionXMLs.toArray(new String[] {});

		}

		(new ConfigPartialDictionaryLoader(shortDico)).computePartialExpressionContextList(context, this.unifiedExprCtxt, arrayOfXMLforChanges,
				this.unifiedBinaries, models);

		// post built modifications
		this.unifiedExprCtxt.listChangeRefs = listOfChangeRefData;

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	@Override
	public ExpressionContext getUnifiedPartialContext(Context ctx) throws Exception {

		// Computed once with the full dictionary and no input XML. A later getExpressions or
		// setExpressions call replaces it.
		if (this.unifiedExprCtxt == null) {
			this.computeUnifiedPartialContext(ctx, null, false);
		}

		return this.unifiedExprCtxt;
	}

	/**
	 * The binaries of the instances with an effectivity, as the last getUnifiedPartialContext
	 * computed them; empty before.
	 */
	@Override
	public Map<String, ExpressionCfgData> getMapOfBinaries() {
		Map<String, ExpressionCfgData> result = new LinkedHashMap<String, ExpressionCfgData>();
		if (this.unifiedListOfInstancePIDs != null && this.unifiedBinaries != null) {
			for (int i = 0; i < this.unifiedListOfInstancePIDs.size() && i < this.unifiedBinaries.length; i++) {
				result.put(this.unifiedListOfInstancePIDs.get(i), this.unifiedBinaries[i]);
			}
		}
		return result;
	}

	/**
	 * Saves the given binaries on the instances, as setExpressions does by list.
	 */
	@Override
	public void setNewBinaries(Context context, Map<String, ExpressionCfgData> newBinaries) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setNewBinaries");
		(new ConfigNavSaveListOfFilterables(context, this.listOfIRPCInstances, this.listOfIRPCInstWithEffectivity,
				this.listOfERInstances, this.listOfReferences)).saveExpressions(newBinaries);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	@Override
	public Map<String, List<String>> getListOfInstancesPerReference() {
		return this.listOfInstancesPerReference;
	}

	/**
	 * For each instance with an operation stack, "Positive" when its last operation adds it and
	 * "Negative" when it cuts it.
	 */
	@Override
	public Map<String, String> getOperationsStackForCfgRev(Context context) throws Exception {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (IConfigNavFilterable filterable : getFilterables()) {
			if (filterable == null) {
				continue;
			}
			List<Boolean> status = filterable.getOperationStatus(context);
			if (status != null && !status.isEmpty()) {
				result.put(filterable.getId(), status.get(status.size() - 1) ? "Positive" : "Negative");
			}
		}
		return result;
	}

	/**
	 * The compiled form and the evolution and variant expressions (XML, current view) of the instances
	 * of the list (the visited instances the caller passes do not narrow it). The effectivity is
	 * decouplable when it holds no coupled change domain.
	 */
	@Override
	public Map<String, ConfigNavEffExtractForConfigurationRevision> getCfgRevEffectivityData(Context context, List<String> instancePIDs) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getCfgRevEffectivityData");
		Map<String, ConfigNavEffExtractForConfigurationRevision> result = new HashMap<String, ConfigNavEffExtractForConfigurationRevision>();
		Map<String, List<String>> evolutionExpressions = getExpressions(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXML,
				CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, false);
		Map<String, List<String>> variantExpressions = getExpressions(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, EnumTypeExpr.TypeXML,
				CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, false);
		for (String instancePID : this.listOfConfigNavFilterable.keySet()) {
			IConfigNavFilterable filterable = this.listOfConfigNavFilterable.get(instancePID);
			if (filterable == null) {
				continue;
			}
			ConfigNavEffExtractForConfigurationRevision data = new ConfigNavEffExtractForConfigurationRevision();
			ExpressionCfgData binaries = ((IConfigPrivateNavFilterable) filterable).getExprData(context);
			if (binaries != null && binaries.exprCompiledForm != null) {
				data.compiledForm = binaries.exprCompiledForm;
			}
			List<String> evolution = evolutionExpressions.get(instancePID);
			if (evolution != null && !evolution.isEmpty() && evolution.get(0) != null) {
				data.evolutionExpression = evolution.get(0);
			}
			List<String> variant = variantExpressions.get(instancePID);
			if (variant != null && !variant.isEmpty() && variant.get(0) != null) {
				data.variantExpression = variant.get(0);
			}
			data.isDecouplable = true;
			if (!data.compiledForm.isEmpty()) {
				for (CfgDomain domain : this.engineExprServices.getValuatedDomainsFromBinary(data.compiledForm)) {
					if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
						data.isDecouplable = false;
					}
				}
			}
			result.put(instancePID, data);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * The expressions of the instances. With a configuration revision given, the evolution or
	 * variant expression each instance has in that revision (its configuration revision
	 * effectivity); an instance without one there gets no entry.
	 */
	@Override
	public Map<String, List<String>> getExpressions(Context context, String configurationRevisionPID, CfgDomain outputCfgDomain, EnumTypeExpr wantedOutput,
			CfgExpressionView cfgExprView, boolean withDescription, boolean isProjected, Map<String, String> otherProperties) throws Exception {
		if (configurationRevisionPID != null && !configurationRevisionPID.isEmpty()) {
			Map<String, configurationRevisionExpressions> kept = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context)
					.getConfigurationRevision(context, configurationRevisionPID).getConfigurationRevisionExpressions(context, wantedOutput);
			Map<String, List<String>> result = new HashMap<String, List<String>>();
			for (String instancePID : this.inputListOfPhysicalID) {
				configurationRevisionExpressions expressions = kept.get(instancePID);
				String expression = expressions == null ? null : outputCfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION ? expressions.EvolutionExpression
						: outputCfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT ? expressions.VariantExpression : null;
				if (expression != null && !expression.isEmpty()) {
					result.put(instancePID, List.of(expression));
				}
			}
			return result;
		}
		CfgExpressionView view = isProjected ? CfgExpressionView.CFG_EXPRVIEW_PROJECTED : cfgExprView;
		return getExpressions(context, outputCfgDomain, wantedOutput, view, withDescription, false,
				otherProperties == null ? new HashMap<String, String>() : otherProperties);
	}

	/**
	 * The models (dictionaries), evolution criteria and variant criteria (configuration options)
	 * each instance's effectivity uses, by instance physical id.
	 */
	@Override
	public Map<String, ConfigListOfExpressionCriteria> getUsedCriteria(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getUsedCriteria");
		Map<String, ConfigListOfExpressionCriteria> result = new LinkedHashMap<String, ConfigListOfExpressionCriteria>();
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("type");
		selects.add("name");
		selects.add("revision");
		for (IConfigNavFilterable filterable : getFilterables()) {
			if (filterable == null || !filterable.hasEffectivity(context)) {
				continue;
			}
			ExpressionCfgData binaries = ((IConfigPrivateNavFilterable) filterable).getExprData(context);
			if (binaries == null) {
				continue;
			}
			ConfigListOfExpressionCriteria criteria = new ConfigListOfExpressionCriteria();
			List<String> pids = new ArrayList<String>();
			pids.addAll(binaries.listOfOrderedCriteriaDictionaries);
			pids.addAll(binaries.listOfOrderedCriteriaUUID);
			if (!pids.isEmpty()) {
				BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, pids.toArray(new String[0]), selects);
				for (int i = 0; i < objects.size(); i++) {
					BusinessObjectWithSelect object = (BusinessObjectWithSelect) objects.getElement(i);
					String pid = object.getSelectData("physicalid");
					String type = object.getSelectData("type");
					ConfigExpressionCriteria criterion = new ConfigExpressionCriteria(type, object.getSelectData("name"), object.getSelectData("revision"), pid);
					if (binaries.listOfOrderedCriteriaDictionaries.contains(pid)) {
						criteria.addDictionaryCriteria(criterion);
					} else if (ConfigInfraDicoAccess.isKindOfType(context, type, ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION)) {
						criteria.addVariantCriteria(criterion);
					} else {
						criteria.addEvolutionCriteria(criterion);
					}
				}
			}
			result.put(filterable.getId(), criteria);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * The frozen model versions, manufacturing plans and units of the models each instance's
	 * effectivity uses, by instance and by model. A model given restricts the search to it, a
	 * model version given to it.
	 */
	@Override
	public Map<String, Map<String, FrozenEvolutionsInfo>> getFrozenEvolutionsFromListOfInstances(Context context, String modelPID, String modelVersionPID) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getFrozenEvolutionsFromListOfInstances");
		Map<String, Map<String, FrozenEvolutionsInfo>> result = new LinkedHashMap<String, Map<String, FrozenEvolutionsInfo>>();
		Map<String, Set<String>> criteriaPerInstance = new LinkedHashMap<String, Set<String>>();
		Map<String, Set<String>> modelsPerInstance = new LinkedHashMap<String, Set<String>>();
		Set<String> allModels = new HashSet<String>();
		for (IConfigNavFilterable filterable : getFilterables()) {
			if (filterable == null || !filterable.hasEffectivity(context)) {
				continue;
			}
			ExpressionCfgData binaries = ((IConfigPrivateNavFilterable) filterable).getExprData(context);
			if (binaries == null) {
				continue;
			}
			Set<String> models = new HashSet<String>(binaries.listOfOrderedCriteriaDictionaries);
			if (modelPID != null && !modelPID.isEmpty()) {
				models.retainAll(Set.of(modelPID));
			}
			criteriaPerInstance.put(filterable.getId(), new HashSet<String>(binaries.listOfOrderedCriteriaUUID));
			modelsPerInstance.put(filterable.getId(), models);
			allModels.addAll(models);
		}
		Map<String, Map<String, List<Map<String, String>>>> frozenPerModel = allModels.isEmpty() ? new HashMap<String, Map<String, List<Map<String, String>>>>()
				: ModelImmutabilityServices.getFrozenCriteriaListByModels(context, allModels);
		for (String instancePID : criteriaPerInstance.keySet()) {
			Set<String> criteria = criteriaPerInstance.get(instancePID);
			Map<String, FrozenEvolutionsInfo> infoPerModel = new LinkedHashMap<String, FrozenEvolutionsInfo>();
			for (String model : modelsPerInstance.get(instancePID)) {
				Map<String, List<Map<String, String>>> frozen = frozenPerModel.get(model);
				if (frozen == null) {
					continue;
				}
				FrozenEvolutionsInfo info = new FrozenEvolutionsInfo();
				addFrozenUsed(frozen.get("frozenModelVersions"), criteria, modelVersionPID, info.getListOfFrozenModelVersionPIDs());
				addFrozenUsed(frozen.get("frozenManufPlans"), criteria, null, info.getListOfFrozenManufacturingPlanPIDs());
				addFrozenUsed(frozen.get("frozenUnits"), criteria, null, info.getListOfFrozenUnitPIDs());
				if (!info.isEmpty()) {
					infoPerModel.put(model, info);
				}
			}
			result.put(instancePID, infoPerModel);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/** Adds to target the frozen evolutions (restricted to onlyPID when given) that the criteria use. */
	private static void addFrozenUsed(List<Map<String, String>> frozen, Set<String> criteria, String onlyPID, Set<String> target) {
		if (frozen == null) {
			return;
		}
		for (Map<String, String> evolution : frozen) {
			String pid = evolution.get("physicalid");
			if (pid != null && criteria.contains(pid) && (onlyPID == null || onlyPID.isEmpty() || onlyPID.equals(pid))) {
				target.add(pid);
			}
		}
	}

	/**
	 * For each instance of the list, whether its effectivity uses a frozen evolution of one of
	 * its models (false without an effectivity).
	 */
	@Override
	public Map<String, Boolean> getFrozenCriteriaPresenceInEffectivities(Context context, boolean rawInformation) throws Exception {
		Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
		Map<String, Map<String, FrozenEvolutionsInfo>> frozen = getFrozenEvolutionsFromListOfInstances(context, null, null);
		for (String instancePID : this.listOfConfigNavFilterable.keySet()) {
			result.put(instancePID, frozen.containsKey(instancePID) && !frozen.get(instancePID).isEmpty());
		}
		return result;
	}

	/** The engine operation of an operation: Add constrains, Extend extends, Cut cuts. */
	private static IConfigExpressionOperationServices.CfgOperationType toEngineOperation(IFilterableExpression.CfgOperationType wantedOperation) {
		if (wantedOperation == IFilterableExpression.CfgOperationType.Cfg_ADD)
			return IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN;
		if (wantedOperation == IFilterableExpression.CfgOperationType.Cfg_EXTEND)
			return IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_EXTEND;
		return IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CUT;
	}

	/**
	 * Extends the effectivity of the instances with the operand. By instance physical id: null
	 * when done, otherwise the exception or warning that left the instance unchanged.
	 */
	public Map<String, Object> extendOperation(Context context, IConfigOperand operand) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "extendOperation");
		Object[] operationResults = this.performOperation(context, operand, IFilterableExpression.CfgOperationType.Cfg_EXTEND);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (int i = 0; i < operationResults.length; i++) {
			result.put(this.inputListOfPhysicalID.get(i), operationResults[i]);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}
}
