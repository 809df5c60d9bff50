package com.lanvebex.plm.config.expression.repairtools;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.calnera.apps.domain.util.MqlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ComputeInstancesCompiledForm {
	public static final String MX_FILTRABLE_TYPE = "PLMCoreInstance";

	public static final String MX_IO_EXPR_SELECTABLE_new = "attribute[VPMCfgCoreExpression.V_Expression]";
	public static final String MX_IO_PATHID_SELECTABLE = "paths[SemanticRelation].path.id";

	// object selectible
	public final static String MX_PID_SELECTABLE = "physicalid";
	public final static String MX_TYPE_SELECTABLE = "type";
	public final static String MX_NAME_SELECTABLE = "name";
	public final static String Mx_OWNERID_SELECTABLE = "to[VPLMrel/PLMConnection/V_Owner].from.id";
	public final static String Mx_OWNERPID_SELECTABLE = "to[VPLMrel/PLMConnection/V_Owner].from.physicalid";

	// path selectible
	public static final String MX_TargetPIDOF_FromSR_0 = "element[0].physicalid";
	public static final String MX_TargetLIDOF_FromSR_0 = "element[0].logicalid";
	public static final String MX_TargetTypeOF_FromSR_0 = "element[0].type";
	
	public static final String MX_TargetPIDOF_FromSR_1 = "element[1].physicalid";
	public static final String MX_TargetLIDOF_FromSR_1 = "element[1].logicalid";
	public static final String MX_TargetTypeOF_FromSR_1 = "element[1].type";
	
	public static final String MX_ROLESEMANTICS_FromSR = "attribute[RoleSemantics]";
	public static final String MX_AppIndex_FromSR = "attribute[AppIndex]";
	
	// add on path selectible
	public static final String MX_IO_PATHROLE_SELECTABLE = "paths[SemanticRelation].path.attribute[RoleSemantics]";
	public static final String MX_ATT_Instance_CompiledEffExpression = "PLMInstance.V_EffectivityCompiledForm";


	public static Map<String, String> mapNEToECA = new HashMap<String, String>();
	private boolean _ContextStarted = false;

	public ComputeInstancesCompiledForm(Context context, String[] args) throws Exception {
		
	}

	public int run(Context context, String[] args) throws Exception {
		StringList listID = null;
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "mxMain");

		// -- check parameters --
		if (args.length < 1) {
			ConfigTrace.Trace("CorrectedEffectivityBin", "ERROR : Please provide a file name for the Effectivity IDs to be corrected");
			return 0;
		}

		// -- first argument is the file name, or "ODTTest" followed by the ids
		String toplogicalid = args[0];
		if (toplogicalid.equals("ODTTest")) {

			ConfigTrace.Trace("CorrectedEffectivityBin", "ODT context, reading the list from the arguments");
			listID = new StringList();
			int maxargs = args.length;
			// -& read the list of argument
			if (maxargs > 1) {
				for (int indarg = 1; indarg < maxargs; indarg++) {
					ConfigTrace.Trace("CorrectedEffectivityBin", "new object to treat:[" + args[indarg] + "]");
					listID.add(args[indarg]);
				}
			}
		} else {
			ConfigTrace.Trace("CorrectedEffectivityBin", "Input file name [" + toplogicalid + "]");
			listID = ReadDataFromFile(context, toplogicalid);
		}

		ConfigTrace.Trace("CorrectedEffectivityBin", "Number of instance(s) to treat[" + listID.size() + "]");

		CorrectDataFromList(context, listID);

		ConfigTrace.TraceOut("CorrectedEffectivityBin");
		return 0;
	}

	/** Read file containing the list of object IDs to be corrected, one per line
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * 
	 */
	private StringList ReadDataFromFile(Context context, String fileName) throws FileNotFoundException, IOException {
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "ReadDataFromFile");
		BufferedReader br = null;
		File f = null;
		String line = "";
		StringList listID = new StringList();

		ConfigTrace.Trace("CorrectedEffectivityBin", "Starting Reading file ...");

		f = new File(fileName);
		br = new BufferedReader(new FileReader(f));
		try {
			while ((line = br.readLine()) != null) {
				ConfigTrace.Trace("CorrectedEffectivityBin", "new object to treat:[" + line.toString() + "]");
				listID.add(line);
			}
		} finally {
			br.close();
		}
		ConfigTrace.TraceOut("CorrectedEffectivityBin");
		return listID;
	}

	/** Correct the effectivity of each object of the given list
	 * 
	 * @throws MatrixException
	 * @throws IOException
	 * @throws Exception 
	 */
	private void CorrectDataFromList(Context context, StringList listInstanceID) throws MatrixException, Exception {
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "CorrectDataFromList");

		String nextID = "";
		StringList infoObjectList = new StringList();

		BusinessObjectWithSelectList def_select_result = null;
		BusinessObjectWithSelectItr objItr = null;

		StringList instanceSelectables = new StringList();
		instanceSelectables.add("id");
		instanceSelectables.add(ComputeInstancesCompiledForm.MX_TYPE_SELECTABLE);
		instanceSelectables.add(ComputeInstancesCompiledForm.MX_PID_SELECTABLE);
		instanceSelectables.add("logicalid");
		instanceSelectables.add(ComputeInstancesCompiledForm.MX_IO_EXPR_SELECTABLE_new);
		instanceSelectables.add(ComputeInstancesCompiledForm.MX_IO_PATHID_SELECTABLE);		
		instanceSelectables.add(ComputeInstancesCompiledForm.Mx_OWNERID_SELECTABLE);
		instanceSelectables.add(ComputeInstancesCompiledForm.MX_IO_PATHROLE_SELECTABLE);

		// -&& Create expression service to EI Engine
		IConfigExpressionServices _EIEngine = getExpressionService(
				context);

		try {
			String[] arrayID = new String[listInstanceID.size()];
			arrayID = listInstanceID.toArray(arrayID);

			// -& loop on the inst to update
			startContext(context);
			{
				// -& Query the selectables of the objects
				def_select_result = BusinessObject.getSelectBusinessObjectData(context, arrayID, instanceSelectables);

				int cpt = 0;
				objItr = new BusinessObjectWithSelectItr(def_select_result);

				while (objItr.next()) {
					cpt++;
					BusinessObjectWithSelect objDataSelect = objItr.obj();
					String nextPID = objDataSelect.getSelectData(ComputeInstancesCompiledForm.MX_PID_SELECTABLE);

					ConfigTrace.Trace("CorrectedEffectivityBin", "Correcting Effectivity " + cpt + "th object " + " (ID: " + nextPID + ")");

					boolean isCorrectedFailed = CorrectEffectivity(context, objDataSelect, _EIEngine);
					if (isCorrectedFailed == false) {
						ConfigTrace.Trace("CorrectedEffectivityBin", "Effectivity [" + nextPID + "] corrected");
					}
					else {
						ConfigTrace.Trace("CorrectedEffectivityBin", "Effectivity [" + nextPID + "] is not corrected");
					}
				}
			}
			if (_ContextStarted) {
				commitContext(context);
			}
		} catch (MatrixException mex) {
			abortContext(context);
			ConfigTrace.Trace("CorrectedEffectivityBin", "treating input list of id failed with error:");
			ConfigTrace.Trace("CorrectedEffectivityBin", mex.getMessage());
			throw mex;
			
		} catch (IOException ioex) {
			throw ioex;
	
		}

		ConfigTrace.TraceOut("CorrectedEffectivityBin");
	}

	/** Recompute and save the compiled effectivity of one object
	 * 
	 * @return true if the correction failed
	 * @throws MatrixException
	 * @throws IOException
	 * @throws Exception 
	 */
	private boolean CorrectEffectivity(Context context, BusinessObjectWithSelect objFrom, IConfigExpressionServices _EIEngine) throws MatrixException, Exception {
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "CorrectEffectivity");
		boolean isCorrectionFailed = false;
		try {
			startContext(context);
			// -& get the current data
			String exprBinary = objFrom.getSelectData(ComputeInstancesCompiledForm.MX_IO_EXPR_SELECTABLE_new);

			ConfigTrace.Trace("CorrectedEffectivityBin", "Input Binary expr:[" + exprBinary + "]");

			List<String> listCriteriaId = new ArrayList<>();

			// -&& Fill the data for expression
			ConfigTrace.Trace("CorrectedEffectivityBin", "Creating Expr Data");

			IConfigExpressionServices.ExpressionCfgData toUpdatePIODStruct = new IConfigExpressionServices.ExpressionCfgData();
			String instancePid = updateExpressionData(context, toUpdatePIODStruct, objFrom, listCriteriaId);

			if (instancePid == null) {
				throw (new Exception("NO SR pointing to Instance"));
			}

			toUpdatePIODStruct.exprDefinition = exprBinary;

			// -- add the models used
			List<String> listModels = toUpdatePIODStruct.listOfOrderedCriteriaDictionaries;

			ConfigTrace.Trace("CorrectedEffectivityBin", "Loading Model information");
			ConfigDictionaryServices dictionaryService = new ConfigDictionaryServices();
			IConfigExpressionServices.ExpressionContext _previousExprCtx = dictionaryService.generateExpressionContextFromModels(context, listModels);

			ConfigTrace.Trace("CorrectedEffectivityBin", "Model(s) used:");
			ConfigTrace.Trace("CorrectedEffectivityBin", "\t" + _previousExprCtx.toString());

			// -&& Compute the new binaries through the engine
			IConfigExpressionServices.ExpressionCfgData[] toUpdatePIODStructArray = { toUpdatePIODStruct };

			ConfigTrace.Trace("CorrectedEffectivityBin", "Building new binaries ...");

			IConfigExpressionServices.ExpressionCfgData[] result = _EIEngine.updateBinaries(_previousExprCtx, toUpdatePIODStructArray);

			String outCompiledForm = result[0].exprCompiledForm;

			ConfigTrace.Trace("CorrectedEffectivityBin", "new Compiled form is:[" + outCompiledForm + "]");

			ConfigTrace.Trace("CorrectedEffectivityBin", "Save new binary ..");
			startContext(context);

			UpdateBinaryForFilterable(context, outCompiledForm, instancePid);
			commitContext(context);
		} catch (Exception ex) {
			isCorrectionFailed = true;
			abortContext(context);
			ConfigTrace.Trace("CorrectedEffectivityBin", "error:[" + ex + "]");
			ConfigTrace.Trace("CorrectedEffectivityBin", "Fix effectivity failed");
		}
		ConfigTrace.TraceOut("CorrectedEffectivityBin");
		return isCorrectionFailed;
	}

	private void startContext(Context context) throws MatrixException {
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "startContext");

		if (!context.isTransactionActive()) {
			ConfigTrace.Trace("CorrectedEffectivityBin", "\t Begin transaction");
			context.start(true, true, true);
			_ContextStarted = true;
		} else {
			ConfigTrace.Trace("CorrectedEffectivityBin", "\t transaction already active");
		}
		ConfigTrace.TraceOut("CorrectedEffectivityBin");
	}

	private void abortContext(Context context) throws MatrixException {
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "AbortContext");

		if (_ContextStarted) {
			context.abort();
			_ContextStarted = false;
			ConfigTrace.Trace("CorrectedEffectivityBin", "\t Transaction aborted");
		}

		ConfigTrace.TraceOut("CorrectedEffectivityBin");
	}

	private void commitContext(Context context) throws MatrixException {
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "commitContext");

		if (context.isTransactionActive()) {
			context.commit();
			_ContextStarted = false;
			ConfigTrace.Trace("CorrectedEffectivityBin", "\t Transaction committed");
		}
		ConfigTrace.TraceOut("CorrectedEffectivityBin");
	}

	/** Create Expression Engine service 
	 * 
	 * @throws MatrixException
	 * @throws Exception
	 */
	private IConfigExpressionServices getExpressionService(Context context) throws MatrixException, Exception {
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "getExpressionService");
		IConfigExpressionServices outENC;

		ConfigTrace.Trace("CorrectedEffectivityBin", "Building path to access expression's XSD");

		String mxCommandToLaunch = "print system inivar $1";

		String resInstall = MqlUtil.mqlCommand(context, mxCommandToLaunch, new String[] { "MATRIXINSTALL" });
		String installPath = resInstall.substring(resInstall.indexOf("=") + 1).trim();

		String resArch = MqlUtil.mqlCommand(context, mxCommandToLaunch, new String[] { "MX_ARCH" });
		String archVersion = resArch.substring(resArch.indexOf("=") + 1).trim();

		String suffix = "xml";

		if (installPath.endsWith("/") == false && installPath.endsWith("\\") == false) {
			installPath += "/";
		}

		// -& an architecture-specific install keeps the XSD under "reffiles"
		if (archVersion.length() > 0 && archVersion.endsWith("/") == false && archVersion.endsWith("\\") == false) {
			archVersion += File.separatorChar;
			suffix = "reffiles";
		}

		String xsdPath = installPath + archVersion + suffix;

		ConfigTrace.Trace("CorrectedEffectivityBin", "Path is[" + xsdPath + "]");

		ConfigTrace.Trace("CorrectedEffectivityBin", "Decoupling Activated:[  NO - HARDCODED VALUE ]");

		outENC = ConfigServicesToolbox.getExpressionServices(xsdPath);

		ConfigTrace.TraceOut("CorrectedEffectivityBin");
		return outENC;
	}

	/** Compare the type name with the ones using LogicalID
	 * 
	 * @param sType
	 * @return
	 */
	private boolean FeatureTypeComparison(String sType) {
		boolean isFeature = false;
		if (sType.equals("Configuration Feature") || sType.equals("Variant") || sType.equals("Variant Group")) {
			isFeature = true;
		}
		return isFeature;
	}

	private static void setAtAppIndex(List<String> list, int index, String value) {
		while (list.size() <= index) {
			list.add(null);
		}
		list.set(index, value);
	}

	/** Collect data about criteria and filterable object
	 * 
	 * @return the physical id of the filterable instance, or null on error
	 * @throws MatrixException
	 * @throws IOException
	 */
	private String updateExpressionData(Context context, IConfigExpressionServices.ExpressionCfgData expressionData, BusinessObjectWithSelect objDataSelect, List<String> listCriteriaId)
			throws MatrixException, IOException {
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "updateExpressionData");

		StringList roleSemantics = objDataSelect.getSelectDataList(ComputeInstancesCompiledForm.MX_IO_PATHROLE_SELECTABLE);
		int nbCritToMapped = 0;
		int nbImpacMapped = 0;
		int nbDictionary = 0;
		for (int idx = 0; idx < roleSemantics.size(); idx++) {
			if (roleSemantics.getElement(idx).equals("CFG_CriteriaModelReference")) {
				nbDictionary += 1;
			} else if (roleSemantics.getElement(idx).equals("CFG_ExpressionCriteriaReference")) {
				nbCritToMapped += 1;
			} else if (roleSemantics.getElement(idx).equals("CFG_ExpressionImpactingCriteriaReference4")) {
				nbImpacMapped += 1;
			}
		}

		ConfigTrace.Trace("CorrectedEffectivityBin", "[" + nbDictionary + "] dictionary(ies), [" + nbCritToMapped + "] Criteria(s), [" + nbImpacMapped
				+ "] Impacting criteria used");

		String outInstance = null;

		expressionData.listOfOrderedCriteriaUUID = new ArrayList<String>(nbCritToMapped);
		expressionData.listOfOrderedImpactingCriteria = new ArrayList<String>(nbImpacMapped);
		expressionData.listOfOrderedCriteriaDictionaries = new ArrayList<String>(nbDictionary);

		// path ids are separated by the BEL character
		String infoList = objDataSelect.getSelectData(ComputeInstancesCompiledForm.MX_IO_PATHID_SELECTABLE);
		String[] listOfPaths = infoList.split("\u0007");

		StringList paramList = new StringList(); // selectables read on each path
		paramList.add(MX_TargetPIDOF_FromSR_0);
		paramList.add(MX_TargetLIDOF_FromSR_0);
		paramList.add(MX_TargetTypeOF_FromSR_0);
		
		paramList.add(MX_TargetPIDOF_FromSR_1);
		paramList.add(MX_TargetLIDOF_FromSR_1);
		paramList.add(MX_TargetTypeOF_FromSR_1);
		
		paramList.add(MX_ROLESEMANTICS_FromSR);
		paramList.add(MX_AppIndex_FromSR);

		PathWithSelectList listOfPathsToCheck = Path.getSelectPathData(context, listOfPaths, paramList, false);

		try {
			// -& For all paths to treat
			int nbpath = listOfPathsToCheck.size();
			ConfigTrace.Trace("CorrectedEffectivityBin", "number of path to treat [" + nbpath + "]");
			for (int i = 0; i < nbpath; i++) {

				PathWithSelect oneCurrentPath = (PathWithSelect) listOfPathsToCheck.get(i);
				String targetPID_0 = oneCurrentPath.getSelectData(MX_TargetPIDOF_FromSR_0);
				String targetLID_0 = oneCurrentPath.getSelectData(MX_TargetLIDOF_FromSR_0);
				String targetType_0 = oneCurrentPath.getSelectData(MX_TargetTypeOF_FromSR_0);
				
				String targetPID_1 = oneCurrentPath.getSelectData(MX_TargetPIDOF_FromSR_1);
				String targetLID_1 = oneCurrentPath.getSelectData(MX_TargetLIDOF_FromSR_1);
				String targetType_1 = oneCurrentPath.getSelectData(MX_TargetTypeOF_FromSR_1);
				
				String sourceRole = oneCurrentPath.getSelectData(MX_ROLESEMANTICS_FromSR);
				String sourceAppIndex = oneCurrentPath.getSelectData(MX_AppIndex_FromSR);

				// -&&& Check relevancy
				ConfigTrace.Trace("CorrectedEffectivityBin", "[" + i + "] path.element role[" + sourceRole + "] AppIndex[" + sourceAppIndex + "]");
				ConfigTrace.Trace("CorrectedEffectivityBin", "\t - content PID_0:[" + targetPID_0 + "] LID_0[" + targetLID_0 + "] TargetType_0[" + targetType_0 + "]");
				
				if (targetPID_1.isEmpty() == false) {
					ConfigTrace.Trace("CorrectedEffectivityBin", "\t - content PID_1:[" + targetPID_1 + "] LID_1[" + targetLID_1 + "] TargetType_1[" + targetType_1 + "]");
				}

				if (targetPID_0.isEmpty() || targetLID_0.isEmpty() || targetType_0.isEmpty() || sourceRole.isEmpty() || sourceAppIndex.isEmpty()) {
					ConfigTrace.Trace("CorrectedEffectivityBin", "ERROR path information are not relevant");
					throw (new Exception("ERROR: path information not relevant"));
				}

				// -&&& collect information from relevant path.
				switch (sourceRole) {
				case "CFG_FilterableObjectReference7": {
					outInstance = targetPID_0;

					ConfigTrace.Trace("CorrectedEffectivityBin", "associated instance loggued [" + outInstance + "]");
				}

					break;
				case "CFG_CriteriaModelReference":

					setAtAppIndex(expressionData.listOfOrderedCriteriaDictionaries, Integer.parseInt(sourceAppIndex) - 1, targetPID_0);

					ConfigTrace.Trace("CorrectedEffectivityBin", "Associated Mode #[" + expressionData.listOfOrderedCriteriaDictionaries.size() + "] loggued");

					break;

				case "CFG_ExpressionCriteriaReference": {
					String toCollectPID = targetPID_0;
					String toCollectLogicalID = targetLID_0;
					String toCollectType = targetType_0;
					if (targetPID_1.isEmpty() == false) {
						toCollectPID = targetPID_1;
						toCollectLogicalID = targetLID_1;
						toCollectType = targetType_1;
					}
					String storedID = toCollectPID;
					ConfigTrace.Trace("CorrectedEffectivityBin", "Criteria type [" + toCollectType + "] .....");

					if (FeatureTypeComparison(toCollectType)) {
						// -& variant features
						storedID = toCollectLogicalID;
						ConfigTrace.Trace("CorrectedEffectivityBin", " ... with logicalid[" + storedID + "] and AppIndex[" + sourceAppIndex + "]");

					} else {
						// -& new dictionary content is pid.
						ConfigTrace.Trace("CorrectedEffectivityBin", " ... with physicalid[" + storedID + "] and AppIndex[" + sourceAppIndex + "]");
					}

					ConfigTrace.Trace("CorrectedEffectivityBin", " ... loggued");

					// -& fill the structure at the position given by AppIndex
					setAtAppIndex(expressionData.listOfOrderedCriteriaUUID, Integer.parseInt(sourceAppIndex) - 1, storedID);
				}
					break;

				default: {
					throw (new Exception("ERROR : Role not recognized or not yet supported"));
				}

				}
			}
			ConfigTrace.Trace("CorrectedEffectivityBin", "expressionData.listOfOrderedCriteriaUUID = " + expressionData.listOfOrderedCriteriaUUID.toString());
			ConfigTrace.Trace("CorrectedEffectivityBin", "expressionData.listOfOrderedImpactingCriteria = " + expressionData.listOfOrderedImpactingCriteria.toString());
			ConfigTrace.Trace("CorrectedEffectivityBin", "expressionData.listOfOrderedCriteriaDictionaries = " + expressionData.listOfOrderedCriteriaDictionaries.toString());
		} catch (Exception expIO) {
			ConfigTrace.Trace("CorrectedEffectivityBin", "Error : " + expIO.getMessage());
			outInstance = null;
		}
		ConfigTrace.TraceOut("CorrectedEffectivityBin");

		return outInstance;
	}

	/** Collected PID of owner
	 * 
	 */
	private String getPIDOfOwnerECA(Context context, String toReturnECAPID) throws MatrixException {
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "getPIDOfOwnerECA");
		StringList requiredInfo = new StringList();
		requiredInfo.add(Mx_OWNERPID_SELECTABLE);
		requiredInfo.add(MX_TYPE_SELECTABLE);
		requiredInfo.add(MX_NAME_SELECTABLE);

		BusinessObjectWithSelectList infoObjectList = BusinessObject.getSelectBusinessObjectData(context, new String[] { toReturnECAPID }, requiredInfo);
		BusinessObjectWithSelectItr infoItrECA = new BusinessObjectWithSelectItr(infoObjectList);

		String toReturnPIDOfECA = null;
		if (infoItrECA.next()) {
			BusinessObjectWithSelect infoObj = infoItrECA.obj();
			toReturnPIDOfECA = infoObj.getSelectData(Mx_OWNERPID_SELECTABLE);
		} else {
			ConfigTrace.Trace("CorrectedEffectivityBin", "no Operand found");
		}
		ConfigTrace.TraceOut("CorrectedEffectivityBin");
		return toReturnPIDOfECA;
	}

	/** Set the new compiled effectivity on the instance relationship
	 * 
	 * @throws MatrixException
	 * @throws Exception
	 */
	private void UpdateBinaryForFilterable(Context context, String convertedBinary, String idInstance) throws MatrixException, Exception {
		ConfigTrace.TraceIn("CorrectedEffectivityBin", "UpdateBinaryForFilterable");

		RelationshipQueryIterator relQueryIter = null;
		RelationshipQuery relQuery = new RelationshipQuery();
		relQuery.open(context);
		try {

			// build the query
			ConfigTrace.Trace("CorrectedEffectivityBin", "Query on : " + MX_FILTRABLE_TYPE);

			relQuery.setRelationshipType(MX_FILTRABLE_TYPE);
			relQuery.setWhereExpression(MX_PID_SELECTABLE + " == '" + idInstance + "'");

			StringList lst = new StringList();
			lst.add("attribute[" + ComputeInstancesCompiledForm.MX_ATT_Instance_CompiledEffExpression + "]");

			relQueryIter = relQuery.getIterator(context, lst, (short) 1);

			// Did we get a null value returned?
			if (relQueryIter == null) {
				ConfigTrace.Trace("CorrectedEffectivityBin", "the query iterator is null");
				ConfigTrace.TraceOut("CorrectedEffectivityBin");
				return;
			}

			// Does the Iterator have anything in it?
			if (relQueryIter.hasNext() == false) {
				ConfigTrace.Trace("CorrectedEffectivityBin", "the query iterator does not have any element");
				ConfigTrace.TraceOut("CorrectedEffectivityBin");
				return;
			}
			RelationshipWithSelect rs = relQueryIter.next();

			if (rs != null) {
				// -&& Set the CompiledEffectivityExpression

				// -&& Create the attributes for the attribute List
				AttributeType expressionAt = new AttributeType(MX_ATT_Instance_CompiledEffExpression);
				Attribute expressionAtt = new Attribute(expressionAt, convertedBinary);

				AttributeList attTab = new AttributeList(1);
				attTab.addElement(expressionAtt);

				// -&& Update the instance
				rs.setAttributes(context, attTab);

				ConfigTrace.Trace("CorrectedEffectivityBin", "new compiled Expression of instance set  to  : [" + convertedBinary + "]");
			} else {
				ConfigTrace.Trace("CorrectedEffectivityBin", "ERROR: Input objet to update is null instance[" + idInstance + "] not found");
				throw (new Exception("ERROR: Input objet to update is null"));
			}

		} finally {
			relQuery.close(context);
			if (relQueryIter != null) {
				relQueryIter.close();
			}
		}
		ConfigTrace.TraceOut("CorrectedEffectivityBin");
	}
}
