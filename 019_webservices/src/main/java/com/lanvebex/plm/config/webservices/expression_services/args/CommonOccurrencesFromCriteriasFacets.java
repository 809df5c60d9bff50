/*
 * Parses and validates the JSON payload that asks for the occurrences common to a set of criteria
 * within one model. The constructor reads version, modelPID, the optional withBinaries flag,
 * criteriaPIDs and occurrences in that order, throwing an Exception at the first missing or empty
 * value. It turns each occurrence's path into a list of CfgPathElement built from an instance PID
 * and, when binaries are on, a compiled expression. The getters hand back the parsed values. On
 * any failure the trace scope is closed and the exception rethrown.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommonOccurrencesFromCriteriasFacets {

	private final static String strTraceKey = "ConfigWebServicesModeler";

	/** Current version of payload( JSON object) sent in input.*/
	private String sVersion= null;

	/** Physical ID of model */
	private String sModelPID= null;

	/**Whether occurrences sent from client side come with compiled expressions.*/
	private boolean bWithBinaries = false;

	/**The physical Ids of criteria are collected here.*/
	private String []sCriteriaPIDs=null;

	/**Occurrences, each one as a path of CfgPathElement.*/
	private List<List<IConfigEffectivitiesIntersectionsServices.CfgPathElement>> ListOfOccurrences = new ArrayList<List<IConfigEffectivitiesIntersectionsServices.CfgPathElement>>();

	public CommonOccurrencesFromCriteriasFacets(String strPayload) throws Exception {

		try{
			// TraceIn is inside the try, so the catch's TraceOut also closes the scope when a
			// later step throws.
			ConfigTrace.TraceIn(strTraceKey, "CommonOccurrencesFromCriteriasFacets");

			ConfigWebServicesHelper oConfigWebServicesHelper = new  ConfigWebServicesHelper();
			JsonObject jsonRootObjectTemp = oConfigWebServicesHelper.getJsonObjectFromJsonString(strPayload);

			//Parsing of 'version'
			if(!(jsonRootObjectTemp.containsKey("version")))
				throw new Exception("ERROR : Mandatory attribute \"version \" is not present in input.");

			// getString needs a string value here, and the check below is exact, so only "1.0" is
			// accepted.
			sVersion = jsonRootObjectTemp.getString("version");

			if(!(sVersion.equals("1.0")))
				throw new Exception("ERROR : Given version attribute value is incorrect :  " + sVersion +" The expected version attribute value is : \"1.0\"");

			//Parsing of 'modelPID'
			if(!(jsonRootObjectTemp.containsKey("modelPID")))
				throw new Exception("ERROR : Mandatory attribute \" modelPID \" is not present in input.");

			sModelPID = jsonRootObjectTemp.getString("modelPID");

			// modelPID must be a non-empty string; it is stored as given and not checked further.
			if(sModelPID==null || sModelPID.isEmpty())
				throw new Exception("ERROR : Mandatory attribute \" modelPID \" is empty or null.");

			//Parsing of flag 'withBinaries'
			if (jsonRootObjectTemp.containsKey("withBinaries") && jsonRootObjectTemp.getString("withBinaries").equals("YES")) {
				// Only the exact uppercase "YES" enables binaries; "Yes" or "yes" leave the flag
				// false.
				bWithBinaries = true;
			}

			//Parsing of 'criteriaPIDs'
			if(!(jsonRootObjectTemp.containsKey("criteriaPIDs")))
				throw new Exception("ERROR : Mandatory attribute \"criteriaPIDs \" is not present in input.");

			JsonArray jsonArrayTemp = jsonRootObjectTemp.getJsonArray("criteriaPIDs");
			if(jsonArrayTemp==null || jsonArrayTemp.isEmpty())
				throw new Exception("ERROR : Mandatory attribute \" criteriaPIDs \" is empty or null.");

			// The array is sized to the JSON count and filled in the same order. Every entry must
			// be a non-empty string, and duplicate PIDs are kept as separate entries.
			int iCriteriaCount = jsonArrayTemp.size();
			sCriteriaPIDs = new String[iCriteriaCount];

			for(int iCounter = 0; iCounter < iCriteriaCount; iCounter++) {
				String CriteriaOneByOne = jsonArrayTemp.getString(iCounter);
				if(CriteriaOneByOne==null || CriteriaOneByOne.isEmpty())
					throw new Exception("ERROR : Physical Id of criteria not be empty or null.");

				sCriteriaPIDs[iCounter] = CriteriaOneByOne;

			}

			//Parsing of 'occurences'
			if(!(jsonRootObjectTemp.containsKey("occurrences")))
				throw new Exception("ERROR : Mandatory attribute \" occurrences \" is not present in input.");

			jsonArrayTemp = jsonRootObjectTemp.getJsonArray("occurrences");
			if(jsonArrayTemp==null || jsonArrayTemp.size() <= 0)
				throw new Exception("ERROR : Mandatory attribute \" occurrences \" is empty or null.");
			
			int iOccurrenceCount = jsonArrayTemp.size(); 
			// Each occurrence must be an object with a non-empty path array. The element order of
			// the path is preserved in the list built for it.
			for(int iCounter = 0; iCounter < iOccurrenceCount; iCounter++) {
			
			JsonObject occurrenceObject = jsonArrayTemp.getJsonObject(iCounter);			
			if(!(occurrenceObject.containsKey("path")))
				throw new Exception("ERROR : Mandatory attribute \" path \" is not present in input.");
			
			JsonArray PathArray = occurrenceObject.getJsonArray("path");
			if(PathArray==null || PathArray.size() <= 0)
				throw new Exception("ERROR : Mandatory attribute \" path \" is empty or null.");
			
			List<IConfigEffectivitiesIntersectionsServices.CfgPathElement> singleOccurence = new ArrayList<IConfigEffectivitiesIntersectionsServices.CfgPathElement>();
			
				for(int iCount=0; iCount<PathArray.size(); iCount++){
					JsonObject pathObject = PathArray.getJsonObject(iCount);
					
					if(!(pathObject.containsKey("instancePID")))
						throw new Exception("ERROR : Mandatory attribute \"instancePID \" is not present in input.");

					String sInstancePID = pathObject.getString("instancePID");
					if(sInstancePID==null || sInstancePID.isEmpty())
						throw new Exception("ERROR : Mandatory attribute \" instancePID \" is empty or null.");
			
					// Stays null when binaries are off, so every CfgPathElement then carries a
					// null expression. When binaries are on, the expression must be present and
					// non-empty.
					String sCompiledExpression = null;
		if (bWithBinaries) {
					 if(!(pathObject.containsKey("compiledExpression")))
						throw new Exception("ERROR : Attribute \" compiledExpression \" is mandatory " +
								"as \"withBinaries \" is \"YES");
					
					sCompiledExpression = pathObject.getString("compiledExpression");
					if(sCompiledExpression==null || sCompiledExpression.isEmpty())
						throw new Exception("ERROR : Mandatory attribute \" compiledExpression \" is empty or null.");
					}
					
				// For example, with "YES" and path [{instancePID:"p1", compiledExpression:"c1"}],
				// the occurrence becomes a one-element list holding (p1, c1).
				singleOccurence.add(new IConfigEffectivitiesIntersectionsServices.CfgPathElement(sInstancePID,sCompiledExpression));
			}
			ListOfOccurrences.add(singleOccurence);
			
			}
		   }
		catch(Exception ex){
			// Unlike the other steps, this error path closes the trace without logging the message
			// before rethrowing.
			ConfigTrace.TraceOut(strTraceKey);
			throw ex;
		}

		ConfigTrace.TraceOut(strTraceKey);

	}

	/**
	 * Return Version
	 *
	 * @return the Version
	 */
	public String getVersion(){

		return this.sVersion;
	}

	/**
	 * Return List of Occurrences
	 *
	 * @return the parameters from input Json
	 */
	public List<List<IConfigEffectivitiesIntersectionsServices.CfgPathElement>> getListOfOccurrences(){

		return this.ListOfOccurrences;
	}

	/**
	 * Return Model to which the Occurrences are belonging to
	 *
	 * @return the Model
	 */
	public String getModel(){

		return this.sModelPID;
	}

	/**
	 * 
	 * @return boolean bWithBinaries	
	 */
	public boolean getWithBinaries(){
		return this.bWithBinaries;
	}

	public String [] getCriterias(){

		// Returns the internal array, so changes made by a caller are seen by this object.
		return this.sCriteriaPIDs;
	}

	@Override
	public String toString(){
		// Labels are padded so the values line up; criteria are printed with Arrays.toString.
		String strVersion = "Version                                 - " + sVersion + " \n";
		String strModelPID = "Model PID                               - " + sModelPID + " \n";
		String sInstancesPathLists = "List of occurrences                     - " + ListOfOccurrences.toString() + " \n";
		String strWithBinaries = "With Binary                             - " + bWithBinaries + " \n";
		String strCriteriaPIDs = "List of Criterias                       - "+ Arrays.toString(sCriteriaPIDs);
		return strVersion + strModelPID + sInstancesPathLists  + strWithBinaries + strCriteriaPIDs;
	}

}
