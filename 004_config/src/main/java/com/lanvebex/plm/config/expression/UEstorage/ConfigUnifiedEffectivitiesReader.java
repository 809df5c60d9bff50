/*
 * Reads configuration effectivity data for a list of instance relationship IDs and fills
 * caller-owned maps of per-instance and per-reference data, either straight from the database or
 * through a cloud-view reader. readInstances only chooses the path. The database path builds one
 * select list that depends on the requested domain, fetches every instance in a single query,
 * turns each row into instance, couple and reference objects, and merges references shared by
 * several instances. The cloud-view path converts the reader's intermediate structures into the
 * same objects. Both paths end with a schema validator over the filled maps, which the cloud-view
 * path skips in read-only mode; the read-only flag set at construction is the only state.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewUEReader;
import com.lanvebex.vplm.config.CVServices.PrivateDataCouple;
import com.lanvebex.vplm.config.CVServices.PrivateDataInstance;
import com.lanvebex.vplm.config.CVServices.PrivateDataReference;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * This service is in charge of reading the data only
 */
public class ConfigUnifiedEffectivitiesReader {

	// data for PLM instances and references
	private String ACCESS_DENIED = "#DENIED!"; // value for select data on
												// instances/references which
												// have been denied because of a
												// CX filter
	private boolean isReadOnly = false; // indicates if data must be analyzed
										// after reading (is not ReadOnly) or not

	/**
	 * Constructor
	 */
	public ConfigUnifiedEffectivitiesReader(boolean par_IsReadOnly) {
		// The read-only flag is not used by the database path: it is forwarded to the cloud-view
		// reader and decides whether the cloud-view path runs the schema validator.
		ConfigTrace.TraceIn("MasterExpression", "ConfigUnifiedEffectivitiesReader");
		isReadOnly = par_IsReadOnly;
		ConfigTrace.TraceOut("MasterExpression");
	}

	/**
	 * Reads all the specified instances in dictionary mode with CX filters.
	 * 
	 * @param par_Context
	 *        context used for analyzing the data after reading
	 * @param par_CloudViewMode
	 *        tells if data comes from DB or not
	 * @param par_ProcessOfCouples
	 *        the domain to process
	 * @param par_Instances
	 *        list of PLM Instances to read
	 * @param par_SIMapPerInstance
	 *        dictionary of the instances (input/output param)
	 * @param par_SIMapPerRef
	 *        dictionary of the references (input/output param)
	 * @param par_SIMapPerCGR
	 *        navigation connections per instance PID (may be null)
	 * @throws Exception
	 *         if exceptions occurs in analyzer after extraction
	 */
	public void readInstances(Context par_Context, boolean par_CloudViewMode,
			ConfigUnifiedEffectivitiesCoupleData.DomainToProcess par_ProcessOfCouples, List<String> par_Instances,
			Map<String, ConfigUnifiedEffectivitiesInstanceData> par_SIMapPerInstance,
			Map<String, ConfigUnifiedEffectivitiesReferenceData> par_SIMapPerRef,
			Map<String, INavBusConnection> par_SIMapPerCGR) throws Exception {

		// Both branches add into the maps the caller passes in, so entries already present remain
		// unless the same PID is read again. The database path then replaces the instance entry
		// but merges into an existing reference entry, while the cloud-view path replaces both.
		ConfigTrace.TraceIn("MasterExpression", "readInstances");

		// we read instances in DB or Cloud view
		if (par_CloudViewMode) {
			readInstancesInCloudView(par_Context, par_ProcessOfCouples, par_Instances, par_SIMapPerInstance,
					par_SIMapPerRef, par_SIMapPerCGR);
		}
		else {
			readInstancesInDB(par_Context, par_ProcessOfCouples, par_Instances, par_SIMapPerInstance, par_SIMapPerRef,
					par_SIMapPerCGR);
		}

		ConfigTrace.TraceOut("MasterExpression");
	}

	/**
	 * Reads all the specified instances in DB mode with CX filters.
	 */
	private void readInstancesInDB(Context par_Context, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess par_ProcessOfCouples,
			List<String> par_Instances, Map<String, ConfigUnifiedEffectivitiesInstanceData> par_SIMapPerInstance,
			Map<String, ConfigUnifiedEffectivitiesReferenceData> par_SIMapPerRef,
			Map<String, INavBusConnection> par_SIMapPerCGR) throws Exception {

		// Every normal exit (the early return, the catch around validation and the final line)
		// ends with a matching TraceOut on the same trace channel.
		ConfigTrace.TraceIn("MasterExpression", "readInstancesInDB");

		// we get how many instances to process
		int nbInstanceToRead = par_Instances.size();

		ConfigTrace.Trace("MasterExpression", "reading domain              : " + par_ProcessOfCouples);
		ConfigTrace.Trace("MasterExpression", "number of instances to read : " + nbInstanceToRead);

		// if no instance to process, we exit
		if (nbInstanceToRead == 0) {
			// With an empty list no query is sent, the maps are left untouched and the schema
			// validator is not run.
			ConfigTrace.Trace("MasterExpression", "nothing to read, nothing to do");
			ConfigTrace.TraceOut("MasterExpression");
			return;
		}

		// prepare the select to be done on the instance relationships
		StringList slInstanceSelect = new StringList();
		// Each select requested here is read back below by the exact same string through
		// getSelectData or getSelectDataList, so a key renamed in one place must be renamed in the
		// other.
		slInstanceSelect.add("physicalid"); // instance's physical id
		slInstanceSelect.add("logicalid"); // instance's logical id
		slInstanceSelect.add("type"); // instance's type
		slInstanceSelect.add("attribute[PLMInstance.PLM_ExternalID]"); // instance's external
																		// id1
		slInstanceSelect.add("attribute[PLM_ExternalID]"); // instance's
															// external
															// id2
		
		slInstanceSelect.add("interface[UnifiedEffectivity]");
		// These attributes come from the UnifiedEffectivity interface on the instance relationship
		// itself and become the compiled form, impacting criteria, family ID and derived-from
		// values of the instance data.
		slInstanceSelect.add("attribute[UnifiedEffectivity.EffCompiledForm]");
		slInstanceSelect.add("attribute[UnifiedEffectivity.EffImpactingCriteria]");
		slInstanceSelect.add("attribute[UnifiedEffectivity.EffectivityFamilyIdentifier]");
		slInstanceSelect.add("attribute[UnifiedEffectivity.EffectivityDerivedFrom]");

		// The frommid selects give one value per UnifiedEffectivityInfo relationship hanging on
		// the instance, so they are read back as lists. The couple loop below treats all these
		// lists as aligned by index, one position per couple.
		slInstanceSelect.add("frommid[UnifiedEffectivityInfo].physicalid"); // Effectivity couple (relationship's physical id)
		slInstanceSelect.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier]"); // Effectivity couple identifier
												
		slInstanceSelect.add("interface[ConfigStaticMapping]");
		
		// Variant couple selects are requested only for VariantDomain or BothDomains. When they
		// are not requested, the matching lists stay null below, and that null decides which kind
		// of couple gets built.
		if ((par_ProcessOfCouples == ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.VariantDomain) || (par_ProcessOfCouples == ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains)) {
			slInstanceSelect.add("frommid[UnifiedEffectivityInfo].interface[UnifiedVariantEffectivity]"); // Effectivity couple variant interface
			slInstanceSelect.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.ModelPID]"); // Effectivity couple variant model id
			slInstanceSelect.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantExprBinary]"); // Effectivity couple variant expression 
			slInstanceSelect.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]"); // Effectivity couple variant criteria
		}
		// Evolution couple selects follow the same rule for EvolutionDomain or BothDomains.
		if ((par_ProcessOfCouples == ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.EvolutionDomain) || (par_ProcessOfCouples == ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains)) {
			slInstanceSelect.add("frommid[UnifiedEffectivityInfo].interface[UnifiedEvolutionEffectivity]"); // Effectivity couple evolution interface
			slInstanceSelect.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]"); // Effectivity couple evolution context 
			slInstanceSelect.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]"); // Effectivity couple evolution expression 
			slInstanceSelect.add("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]"); // Effectivity couple evolution criteria
		}
		
		// The "from" end of the instance relationship is the parent reference, whose data is
		// gathered here. Only the physical id of the "to" end (the child reference) is fetched.
		slInstanceSelect.add("from.physicalid"); // reference's physical id
		slInstanceSelect.add("from.type"); // reference's type
		slInstanceSelect.add("from.revision"); // reference's revision
		slInstanceSelect.add("from.name"); // reference's name
		slInstanceSelect.add("from.attribute[PLMEntity.V_usage]"); // reference's
																	// usage
		slInstanceSelect.add("from.interface[XCADExtension]"); // reference's
																// XCAD status
		slInstanceSelect.add("from.attribute[PLMCoreReference.V_ChangeHistory]"); // reference's
																					// Change
																					// history
																					// Flag
		slInstanceSelect.add("from.attribute[PLMReference.V_AuthorityControl]"); // reference's
																					// Authoring
																					// control
		slInstanceSelect.add("from.paths[Configuration Context].path.element[0]"); // Interface
																					// Config
																					// Ctxt
																					// Paths
		slInstanceSelect.add("from.interface[ConfiguredReference]"); // reference
																		// interface
																		// config
																		// ctxt
																		// name
		slInstanceSelect.add("from.attribute[ConfiguredReference.V_RefEffectivityKind]"); // reference's
																							// effectivity
																							// kind
		slInstanceSelect.add("from.from[" + xRevisionStrings.relxRevisionContext + "]"); // reference's
																							// INSTC
																							// ctxt
																							// link
		slInstanceSelect.add("from.from[" + xRevisionStrings.relxRevisionContext + "].to.physicalid"); // reference's
																										// INSTC
																										// ctxt
																										// master
																										// link
		slInstanceSelect.add("to.physicalid"); // reference's child

		// One batched query reads all instances at once. The loop below counts rows in the result
		// instead of using nbInstanceToRead, so an instance missing from the result simply
		// produces no entry.
		RelationshipWithSelectList lInstanceDatas = Relationship.getSelectRelationshipData(
				par_Context, StringList.create(par_Instances), slInstanceSelect);

		// we have to check now that for each asked instance we find the
		// associated datas (in read only the instance is output even if we
		// can't read it -> in that case, all select data are #DENIED)
		int nbInstanceRead = lInstanceDatas.size();
		ConfigTrace.Trace("MasterExpression", "number of instances actually read : " + nbInstanceRead);

		// each instance in effectivity
		for (int iInstIdx = 0; iInstIdx < nbInstanceRead; iInstIdx++) {

			// Each row holds the selects for one instance relationship together with its parent
			// reference.
			RelationshipWithSelect lRelInst = (RelationshipWithSelect) lInstanceDatas.getElement(iInstIdx);

			// we check instance's datas
			String strInstPID = lRelInst.getSelectData("physicalid");
			String strInstLID = lRelInst.getSelectData("logicalid");
			String strInstType = lRelInst.getSelectData("type");
			// External ID 1 is read as a list and only its first value is used further down.
			StringList listInstExternalId1 = lRelInst.getSelectDataList("attribute[PLMInstance.PLM_ExternalID]");
			String strInstExternalId2 = lRelInst.getSelectData("attribute[PLM_ExternalID]");

			// we check datas related to effectivity itf
			String strInstEffIFFlag = lRelInst.getSelectData("interface[UnifiedEffectivity]");
			String strInstEffCompiledForm = lRelInst.getSelectData("attribute[UnifiedEffectivity.EffCompiledForm]");
			String strInstEffImpCrit = lRelInst.getSelectData("attribute[UnifiedEffectivity.EffImpactingCriteria]");
			String strInstEffFamilyID = lRelInst.getSelectData("attribute[UnifiedEffectivity.EffectivityFamilyIdentifier]");
			String strInstEffDerivedFrom = lRelInst.getSelectData("attribute[UnifiedEffectivity.EffectivityDerivedFrom]");

			// Effectivity couples data
			StringList ltrInstEffCPLRelPID = lRelInst.getSelectDataList("frommid[UnifiedEffectivityInfo].physicalid");
			StringList ltrInstEffCPLIdentifier = lRelInst.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier]");
			// These stay null unless their domain was requested, and null means "not read" for the
			// couple branches below.
			StringList ltrInstEffCPLEvolutionIF = null;
			StringList ltrInstEffCPLEvolutionContext = null;
			StringList ltrInstEffCPLEvolutionExpr = null;
			StringList ltrInstEffCPLEvolutionCriteria = null;
			StringList ltrInstEffCPLVariantIF = null;
			StringList ltrInstEffCPLVariantModel = null;
			StringList ltrInstEffCPLVariantExpr = null;
			StringList ltrInstEffCPLVariantCriteria = null;
			String strInstEffStaticMappingFlag = lRelInst.getSelectData("interface[ConfigStaticMapping]");
			
			if ((par_ProcessOfCouples == ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.VariantDomain) || (par_ProcessOfCouples == ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains)) {
				ltrInstEffCPLVariantIF = lRelInst.getSelectDataList("frommid[UnifiedEffectivityInfo].interface[UnifiedVariantEffectivity]");
				ltrInstEffCPLVariantModel = lRelInst.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.ModelPID]");
				ltrInstEffCPLVariantExpr = lRelInst.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantExprBinary]");
				ltrInstEffCPLVariantCriteria = lRelInst.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]");
			}
			if ((par_ProcessOfCouples == ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.EvolutionDomain) || (par_ProcessOfCouples == ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains)) {
				ltrInstEffCPLEvolutionIF = lRelInst.getSelectDataList("frommid[UnifiedEffectivityInfo].interface[UnifiedEvolutionEffectivity]");
				ltrInstEffCPLEvolutionContext  = lRelInst.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]");
				ltrInstEffCPLEvolutionExpr = lRelInst.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]");
				ltrInstEffCPLEvolutionCriteria  = lRelInst.getSelectDataList("frommid[UnifiedEffectivityInfo].attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]");
			}
			// we check reference instance's effectivity/static mapping datas
			//
			String strRefInstPID = lRelInst.getSelectData("from.physicalid");
			String strRefInstType = lRelInst.getSelectData("from.type");
			String strRefInstRevision = lRelInst.getSelectData("from.revision");
			String strRefInstName = lRelInst.getSelectData("from.name");
			String strRefInstUsage = lRelInst.getSelectData("from.attribute[PLMEntity.V_usage]");
			String strRefInstXCADFlag = lRelInst.getSelectData("from.interface[XCADExtension]");
			String strRefInstChgHistFlag = lRelInst.getSelectData("from.attribute[PLMCoreReference.V_ChangeHistory]");
			String strRefInstAuthoFlag = lRelInst.getSelectData("from.attribute[PLMReference.V_AuthorityControl]");
			StringList ltrRefInstItfPaths = lRelInst.getSelectDataList("from.paths[Configuration Context].path.element[0]");
			String strRefInstItfFlag = lRelInst.getSelectData("from.interface[ConfiguredReference]"); // if it is X, then
			// in memory it MUST have a
			// context list
			String strRefInstItfEffFlag = lRelInst.getSelectData("from.attribute[ConfiguredReference.V_RefEffectivityKind]");
			String strRefInstInstCtxtPLink = lRelInst.getSelectData("from.from[" + xRevisionStrings.relxRevisionContext + "]");
			String strRefInstInstCtxtMasterPID = lRelInst.getSelectData("from.from[" + xRevisionStrings.relxRevisionContext + "].to.physicalid");
			String strRefInstChildPID = lRelInst.getSelectData("to.physicalid");

			// we compute the interface ctxt paths
			StringList ltrRefInstItfCtxtPaths = new StringList();
			// Each path value is split on commas as "Hierarchy label,Context name,relative path",
			// and only the third field is kept. For example "L,Ctx,P1" gives "P1", while a value
			// with fewer than three fields is dropped.
			if ((null != ltrRefInstItfPaths) && (ltrRefInstItfPaths.size() > 0)) {
				for (int jIdx = 0; jIdx < ltrRefInstItfPaths.size(); jIdx++) {
					String[] lastPartTab = ltrRefInstItfPaths.get(jIdx).split(",");
					if ((lastPartTab != null) && (lastPartTab.length > 2)) {

						// format Hierarchy label,Context name, Hierarchy
						// relative path
						ltrRefInstItfCtxtPaths.add(lastPartTab[2]);
					}
				}
			}

			// if vault is a context, then it MUST have a context
			if (ConfigInfraDicoAccess.isKindOfType(par_Context, strRefInstType, xRevisionStrings.masterType) == true) {
				// When the reference type is a kind of the xRevision master type, the read values
				// are overridden: interface flag and xRevision link become "TRUE", effectivity
				// kind becomes 512, the reference's own PID is added as a context path and it
				// becomes its own master PID. These overrides happen before tracing, so the trace
				// shows the forced values.
				strRefInstItfFlag = "TRUE";
				strRefInstInstCtxtPLink = "TRUE";
				strRefInstItfEffFlag = Integer.valueOf(512).toString();
				ltrRefInstItfCtxtPaths.add(strRefInstPID); // vault is itself
															// the context

				// in that case, a Master is its own root
				strRefInstInstCtxtMasterPID = strRefInstPID;
			}

			// The blank trace line separates the dump of one instance from the next. Values here
			// are raw, apart from the master-type overrides and the parsed context paths.
			ConfigTrace.Trace("MasterExpression", "");
			ConfigTrace.Trace("MasterExpression", "instance PID                           : " + strInstPID);
			ConfigTrace.Trace("MasterExpression", "instance LID                           : " + strInstLID);
			ConfigTrace.Trace("MasterExpression", "instance Type                          : " + strInstType);
			ConfigTrace.Trace("MasterExpression", "instance external ID 1                 : " + listInstExternalId1);
			ConfigTrace.Trace("MasterExpression", "instance external ID 2                 : " + strInstExternalId2);
			ConfigTrace.Trace("MasterExpression", "instance effectivity interface         : " + strInstEffIFFlag);
			ConfigTrace.Trace("MasterExpression", "instance compiled form                 : " + strInstEffCompiledForm);
			ConfigTrace.Trace("MasterExpression", "instance impacting criteria            : " + strInstEffImpCrit);
			ConfigTrace.Trace("MasterExpression", "instance family ID                     : " + strInstEffFamilyID);
			ConfigTrace.Trace("MasterExpression", "instance derived from                  : " + strInstEffDerivedFrom);
			ConfigTrace.Trace("MasterExpression", "instance has static mapping            : " + strInstEffStaticMappingFlag);
			ConfigTrace.Trace("MasterExpression", "effectivity couples PIDs               : " + ltrInstEffCPLRelPID);
			ConfigTrace.Trace("MasterExpression", "effectivity couples Identifiers        : " + ltrInstEffCPLIdentifier);
			ConfigTrace.Trace("MasterExpression", "effectivity couples Evolution Itf      : " + ltrInstEffCPLEvolutionIF);
			ConfigTrace.Trace("MasterExpression", "effectivity couples Variant Itf        : " + ltrInstEffCPLVariantIF);
			ConfigTrace.Trace("MasterExpression", "effectivity couples Evolution contexts : " + ltrInstEffCPLEvolutionContext);
			ConfigTrace.Trace("MasterExpression", "effectivity couples Evolution exprs    : " + ltrInstEffCPLEvolutionExpr);
			ConfigTrace.Trace("MasterExpression", "effectivity couples Evolution criteria : " + ltrInstEffCPLEvolutionCriteria);
			ConfigTrace.Trace("MasterExpression", "effectivity couples Models             : " + ltrInstEffCPLVariantModel);
			ConfigTrace.Trace("MasterExpression", "effectivity couples Variant exprs      : " + ltrInstEffCPLVariantExpr);
			ConfigTrace.Trace("MasterExpression", "effectivity couples Variant criteria   : " + ltrInstEffCPLVariantCriteria);
			ConfigTrace.Trace("MasterExpression", "reference PID                          : " + strRefInstPID);
			ConfigTrace.Trace("MasterExpression", "reference Type                         : " + strRefInstType);
			ConfigTrace.Trace("MasterExpression", "reference revision                     : " + strRefInstRevision);
			ConfigTrace.Trace("MasterExpression", "reference name                         : " + strRefInstName);
			ConfigTrace.Trace("MasterExpression", "reference usage                        : " + strRefInstUsage);
			ConfigTrace.Trace("MasterExpression", "reference XCAD                         : " + strRefInstXCADFlag);
			ConfigTrace.Trace("MasterExpression", "reference Change History               : " + strRefInstChgHistFlag);
			ConfigTrace.Trace("MasterExpression", "reference Authoring control            : " + strRefInstAuthoFlag);
			ConfigTrace.Trace("MasterExpression", "reference interface attached ctxt      : " + ltrRefInstItfCtxtPaths);
			ConfigTrace.Trace("MasterExpression", "reference has interface ctxt           : " + strRefInstItfFlag);
			ConfigTrace.Trace("MasterExpression", "reference interface effectivity kind   : " + strRefInstItfEffFlag);
			ConfigTrace.Trace("MasterExpression", "reference has xRevision                : " + strRefInstInstCtxtPLink);
			ConfigTrace.Trace("MasterExpression", "reference xRevision graph              : " + strRefInstInstCtxtMasterPID);
			ConfigTrace.Trace("MasterExpression", "child reference PID                    : " + strRefInstChildPID);

			// we do not process horizon if access denied
			if ((strInstType != null) && (strInstType.equals(ACCESS_DENIED) == true)
					|| ((strRefInstType != null) && (strRefInstType.equals(ACCESS_DENIED) == true))) {
				// Because && binds tighter than ||, the test is "instance type denied or reference
				// type denied". A denied row is skipped before any map write, so the instance is
				// absent from both maps and is never added as a child of its reference.
				ConfigTrace.Trace("MasterExpression", "The user doesnt have access to the instance " + strInstPID);
				continue;
			}

			// we manage the external ID (for history tracking)
			// at this stage (post reading from DB), we get the IRPC or the PLM
			// ID indifferently
			String strFinalExternalID = null;
			// PLM_ExternalID wins when non-empty and leaves the flag false. Otherwise the first
			// value of PLMInstance.PLM_ExternalID is used and the flag is true. If both are empty,
			// the ID is null and the flag stays false. For example ("", ["X1"]) gives "X1" with
			// the flag true.
			boolean boExternal1IsPLMIDorNotFilled = false;
			if ((strInstExternalId2 != null) && (strInstExternalId2.isEmpty() == false)) {
				strFinalExternalID = strInstExternalId2;
			}
			else if (ConfigUtil.isNotNullAndNotEmpty(listInstExternalId1)
					&& ConfigUtil.isNotNullAndNotEmpty(listInstExternalId1.get(0))) {
				strFinalExternalID = listInstExternalId1.get(0);
				boExternal1IsPLMIDorNotFilled = true;
			}

			// we manage the effectivity presence or value flag
			boolean boInstHasEffectivity = false;
			// Only a case-insensitive "TRUE" counts as a present interface; null or any other
			// value gives false. The same rule applies to the static mapping flag.
			if ((strInstEffIFFlag != null) && strInstEffIFFlag.equalsIgnoreCase("TRUE")) {
				boInstHasEffectivity = true;
			}

			// we manage the static mapping presence or value flag
			boolean boInstHasStaticMapping = false;
			if ((strInstEffStaticMappingFlag != null) && strInstEffStaticMappingFlag.equalsIgnoreCase("TRUE")) {
				boInstHasStaticMapping = true;
			}
			
			// The navigation connection is optional: it stays null when no map is given or the map
			// has no entry for this instance PID.
			INavBusConnection lInstanceNavRlt = null;
			if (par_SIMapPerCGR != null) {
				lInstanceNavRlt = par_SIMapPerCGR.get(strInstPID);
			}

			// we prepare the instance effectivity datas that we save in cache
			// for future use
			ConfigUnifiedEffectivitiesInstanceData lEfficityInDBSI = new ConfigUnifiedEffectivitiesInstanceData(
					strInstPID, strInstLID, strInstType, boExternal1IsPLMIDorNotFilled, strFinalExternalID, boInstHasEffectivity,
					boInstHasEffectivity, strInstEffCompiledForm, strInstEffImpCrit, strInstEffFamilyID,
					strInstEffDerivedFrom, boInstHasStaticMapping, strRefInstPID, strRefInstChildPID, lInstanceNavRlt, par_ProcessOfCouples);
			
			// In database mode the interface flag fills both effectivity flag arguments, while the
			// cloud-view path passes hasEffectivity and hasEffItfInDB separately. The entry is
			// keyed by instance PID and replaces any earlier one.
			par_SIMapPerInstance.put(strInstPID, lEfficityInDBSI);

			// we set the couples
			if ((null != ltrInstEffCPLRelPID) && (ltrInstEffCPLRelPID.size() > 0) && (null != ltrInstEffCPLIdentifier) && (ltrInstEffCPLIdentifier.size() == ltrInstEffCPLRelPID.size()))
			{
				// Couples are built only when there is at least one couple relationship PID and as
				// many identifiers as PIDs. Otherwise the instance is stored without couples. The
				// domain lists are indexed by the same position and must hold at least nbCouples
				// entries.
				int nbCouples = ltrInstEffCPLRelPID.size();
				for (int iIdxCouple = 0; iIdxCouple < nbCouples; iIdxCouple++) {
					// The branch follows which lists were read. BothDomains fills all eight lists
					// and builds a full couple. VariantDomain leaves the evolution fields null,
					// and EvolutionDomain leaves the variant fields null. If neither group was
					// read, no couple is added.
					if ((null != ltrInstEffCPLVariantIF) && (null != ltrInstEffCPLVariantModel) && (null != ltrInstEffCPLVariantExpr) && (null != ltrInstEffCPLVariantCriteria)
						&& (null != ltrInstEffCPLEvolutionIF) && (null != ltrInstEffCPLEvolutionContext) && (null != ltrInstEffCPLEvolutionExpr) && (null != ltrInstEffCPLEvolutionCriteria)) {
						ConfigUnifiedEffectivitiesCoupleData effCouple = new ConfigUnifiedEffectivitiesCoupleData(ltrInstEffCPLRelPID.get(iIdxCouple), ltrInstEffCPLVariantModel.get(iIdxCouple),
								ltrInstEffCPLEvolutionContext.get(iIdxCouple), ltrInstEffCPLIdentifier.get(iIdxCouple), ltrInstEffCPLEvolutionExpr.get(iIdxCouple), ltrInstEffCPLVariantExpr.get(iIdxCouple),
								ltrInstEffCPLEvolutionCriteria.get(iIdxCouple), ltrInstEffCPLVariantCriteria.get(iIdxCouple));
						// Each couple is keyed by its identifier, and the same identifier is also
						// mapped to its relationship PID. A repeated identifier therefore goes
						// through both calls again.
						lEfficityInDBSI.addCouple(ltrInstEffCPLIdentifier.get(iIdxCouple), effCouple);
						lEfficityInDBSI.addCoupleToRelPID(ltrInstEffCPLIdentifier.get(iIdxCouple), ltrInstEffCPLRelPID.get(iIdxCouple));
					} else if ((null != ltrInstEffCPLVariantIF) && (null != ltrInstEffCPLVariantModel) && (null != ltrInstEffCPLVariantExpr) && (null != ltrInstEffCPLVariantCriteria)) {
						ConfigUnifiedEffectivitiesCoupleData effCouple = new ConfigUnifiedEffectivitiesCoupleData(ltrInstEffCPLRelPID.get(iIdxCouple), ltrInstEffCPLVariantModel.get(iIdxCouple),
								null, ltrInstEffCPLIdentifier.get(iIdxCouple), null, ltrInstEffCPLVariantExpr.get(iIdxCouple),
								null, ltrInstEffCPLVariantCriteria.get(iIdxCouple));
						lEfficityInDBSI.addCouple(ltrInstEffCPLIdentifier.get(iIdxCouple), effCouple);
						lEfficityInDBSI.addCoupleToRelPID(ltrInstEffCPLIdentifier.get(iIdxCouple), ltrInstEffCPLRelPID.get(iIdxCouple));
					}
					else if ((null != ltrInstEffCPLEvolutionIF) && (null != ltrInstEffCPLEvolutionContext) && (null != ltrInstEffCPLEvolutionExpr) && (null != ltrInstEffCPLEvolutionCriteria)) {
						ConfigUnifiedEffectivitiesCoupleData effCouple = new ConfigUnifiedEffectivitiesCoupleData(ltrInstEffCPLRelPID.get(iIdxCouple), null,
								ltrInstEffCPLEvolutionContext.get(iIdxCouple), ltrInstEffCPLIdentifier.get(iIdxCouple), ltrInstEffCPLEvolutionExpr.get(iIdxCouple), null,
								ltrInstEffCPLEvolutionCriteria.get(iIdxCouple), null);
						lEfficityInDBSI.addCouple(ltrInstEffCPLIdentifier.get(iIdxCouple), effCouple);
						lEfficityInDBSI.addCoupleToRelPID(ltrInstEffCPLIdentifier.get(iIdxCouple), ltrInstEffCPLRelPID.get(iIdxCouple));
					}
				}
			}

			// Several instances can share one parent reference. The first row for a reference
			// creates its data with that row's values, and later rows only add their instance PID,
			// so two instances under the same reference give one entry with two child PIDs.
			ConfigUnifiedEffectivitiesReferenceData lRefInstDataBP = par_SIMapPerRef.get(strRefInstPID);
			if (lRefInstDataBP == null) // it can be already processed by another instance
			{
				// we compute reference's boolean flags
				boolean boRefInstHasCtxtItf = false;
				Set<String> lSetRefItfCtxtListPID = new HashSet<String>();
				// The context PID set is filled only when the configured-reference interface flag
				// is "TRUE". Being a set, it drops duplicate paths.
				if ((strRefInstItfFlag != null) && strRefInstItfFlag.equalsIgnoreCase("TRUE")) {
					boRefInstHasCtxtItf = true;
					for (int iCtxtIdx = 0; iCtxtIdx < ltrRefInstItfCtxtPaths.size(); iCtxtIdx++) {
						lSetRefItfCtxtListPID.add(ltrRefInstItfCtxtPaths.get(iCtxtIdx));
					}
				}

				// The constructor receives the database context along with the raw effectivity
				// kind string and the master PID computed above.
				ConfigUnifiedEffectivitiesReferenceData lRfDataInDBBP = new ConfigUnifiedEffectivitiesReferenceData(
						par_Context, strRefInstPID, strRefInstType, strRefInstRevision, strRefInstName,
						strRefInstItfEffFlag, boRefInstHasCtxtItf, strRefInstUsage, strRefInstXCADFlag, strRefInstChgHistFlag,
						strRefInstAuthoFlag, lSetRefItfCtxtListPID, strRefInstInstCtxtMasterPID);

				// The child link is added before the reference is stored, so every stored
				// reference has at least the instance that created it.
				lRfDataInDBBP.addChildInstancePID(strInstPID);
				par_SIMapPerRef.put(strRefInstPID, lRfDataInDBBP);
			}
			else {
				lRefInstDataBP.addChildInstancePID(strInstPID);
			}
		} // end of each instance to process in DB
		
		try {
			// Validation runs once, after all rows are in the maps, so it sees the complete
			// instance and reference data. In the database path it runs whatever the read-only
			// flag says.
			ConfigUnifiedEffectivitiesSchemaValidator lValidator = new ConfigUnifiedEffectivitiesSchemaValidator();
			lValidator.validateAfterRead(par_Context, par_SIMapPerInstance, par_SIMapPerRef); // compute true state of
																								// instances/refs
		}
		catch (Exception e) {
			// The catch only closes the trace level and rethrows the same exception unchanged.
			ConfigTrace.TraceOut("MasterExpression");
			throw e;
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	/**
	 * Reads all the specified instances in Cloud View mode with CX filters.
	 */
	public void readInstancesInCloudView(Context par_Context,
			ConfigUnifiedEffectivitiesCoupleData.DomainToProcess par_ProcessOfCouples,
			List<String> par_Instances,
			Map<String, ConfigUnifiedEffectivitiesInstanceData> par_SIMapPerInstance,
			Map<String, ConfigUnifiedEffectivitiesReferenceData> par_SIMapPerRef,
			Map<String, INavBusConnection> par_SIMapPerCGR) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "readInstancesInCloudView");
		try {
			// The cloud-view reader fills these intermediate maps, keyed by reference PID and
			// instance PID, and they are converted below.
			Map<String, PrivateDataReference> lCartoIntermedRef = new HashMap<String, PrivateDataReference>();
			Map<String, PrivateDataInstance> lCartoIntermedInst = new HashMap<String, PrivateDataInstance>();

			// The read-only flag is passed on to the cloud-view reader.
			ConfigCloudViewUEReader cloudViewReader = new ConfigCloudViewUEReader(this.isReadOnly);

			// The reader fills both intermediate maps in one call, and every later step works only
			// on their contents.
			cloudViewReader.readInstances(par_Context, par_Instances, lCartoIntermedRef, lCartoIntermedInst);

			// to cast from private data structure to ConfigSchemaInstance
			// structure
			for (Entry<String, PrivateDataInstance> entry : lCartoIntermedInst.entrySet()) {
				// Entries whose value is null are skipped, so such an instance PID never reaches
				// par_SIMapPerInstance.
				String lCurrentInstPID = entry.getKey();
				PrivateDataInstance lCurrentInst = entry.getValue();

				if (lCurrentInst != null)
				{
					INavBusConnection lInstanceNavRlt = null;
					if (par_SIMapPerCGR != null) {
						lInstanceNavRlt = par_SIMapPerCGR.get(lCurrentInstPID);
					}

					// isIRPC fills the "external ID 1 is used" flag and instanceName fills the
					// external ID, matching the argument positions used in the database path.
					ConfigUnifiedEffectivitiesInstanceData lEffectivityForSI = new ConfigUnifiedEffectivitiesInstanceData(
							lCurrentInst.instancePID, lCurrentInst.instanceLID, lCurrentInst.instanceType,
							lCurrentInst.isIRPC, lCurrentInst.instanceName, lCurrentInst.hasEffectivity,
							lCurrentInst.hasEffItfInDB, lCurrentInst.effCompiledForm, lCurrentInst.effImpactingCrits,
							lCurrentInst.effFamilyID, lCurrentInst.effDerivedFrom, lCurrentInst.hasSMItfInDB,
							lCurrentInst.parentReferencePID, lCurrentInst.childReferencePID, lInstanceNavRlt, par_ProcessOfCouples);

					// Null couple values are skipped. The couple's xRevisionMasterPID fills the
					// evolution-context argument position.
					for (Entry<String, PrivateDataCouple> iEntry : lCurrentInst.mapOfCouples.entrySet()) {
						String lCurrentCoupleID = iEntry.getKey();
						PrivateDataCouple lCurrentEffCouple = iEntry.getValue();

						if (lCurrentEffCouple != null)
						{
							ConfigUnifiedEffectivitiesCoupleData lCouple = new ConfigUnifiedEffectivitiesCoupleData(
										lCurrentEffCouple.coupleRelPID, lCurrentEffCouple.ModelPID, lCurrentEffCouple.xRevisionMasterPID,
										lCurrentEffCouple.coupleIdentifier, lCurrentEffCouple.evolutionExpression, lCurrentEffCouple.variantExpression,
										lCurrentEffCouple.evolutionCriteria, lCurrentEffCouple.variantCriteria);
							lEffectivityForSI.addCouple(lCurrentCoupleID, lCouple);
						}
					}

					// Unlike the database path, relationship PIDs come from a separate map and are
					// added independently of mapOfCouples, so an identifier can get a relationship
					// PID without a couple, or the reverse.
					for (Entry<String, String> iEntry : lCurrentInst.mapOfCoupleToRelPID.entrySet()) {
						String lCurrentCoupleID = iEntry.getKey();
						String lCurrentCoupleRelPID = iEntry.getValue();

						lEffectivityForSI.addCoupleToRelPID(lCurrentCoupleID, lCurrentCoupleRelPID);
					}

					// The instance entry is stored only after its couples and relationship PIDs
					// have been attached, and it replaces any entry with the same PID.
					par_SIMapPerInstance.put(lCurrentInstPID, lEffectivityForSI);
				}
			}

			// we add references
			for (Entry<String, PrivateDataReference> entry : lCartoIntermedRef.entrySet()) {
				// References are converted after instances. Null values are skipped the same way.
				PrivateDataReference lCurrentRef = entry.getValue();

				if (lCurrentRef != null)
				{
					// attachedModels fills the context PID set argument, the same position as the
					// parsed context paths in the database path.
					ConfigUnifiedEffectivitiesReferenceData lEffectivityForSR = new ConfigUnifiedEffectivitiesReferenceData(
							par_Context, lCurrentRef.referencePID, lCurrentRef.referenceType, lCurrentRef.referenceRevision,
							lCurrentRef.referenceName, lCurrentRef.referenceEffKind, lCurrentRef.referenceHasItfCfgCtxt,
							lCurrentRef.referenceUsage, lCurrentRef.referenceXCAD, lCurrentRef.referenceChgHist,
							lCurrentRef.referenceAuthCtr, lCurrentRef.attachedModels, lCurrentRef.xRevisionMasterPID);

					// Child instance PIDs come from the reader's list as they stand; they are not
					// checked against the instances just stored.
					for (String iChildInstPID : lCurrentRef.listOfChildrenInstancePIDs) {
						lEffectivityForSR.addChildInstancePID(iChildInstPID);
					}

					// put replaces any existing entry for this reference PID; it does not merge
					// children as the database path does.
					par_SIMapPerRef.put(lCurrentRef.referencePID, lEffectivityForSR);
				}
			}

			// Validation is skipped in read-only mode, so callers then get the converted values
			// with no state computed after reading.
			if (this.isReadOnly == false)
			{
				ConfigUnifiedEffectivitiesSchemaValidator lValidator = new ConfigUnifiedEffectivitiesSchemaValidator();
				// The validator sees the full maps, including entries that were already there
				// before this call.
				lValidator.validateAfterRead(par_Context, par_SIMapPerInstance, par_SIMapPerRef); // compute true state
																									// of instances/refs
			}
		}
		catch (Exception e) {
			// The same trace-and-rethrow pattern keeps the trace levels balanced when reading,
			// conversion or validation fails.
			ConfigTrace.TraceOut("MasterExpression");
			throw e;
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

} // end of class
