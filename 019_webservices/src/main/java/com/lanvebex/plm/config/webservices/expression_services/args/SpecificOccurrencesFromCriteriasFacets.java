/*
 * Parses a JSON request holding a model, a list of criteria physical IDs and a list of occurrence
 * paths. The constructor validates each attribute and throws an Exception at the first failure.
 * Criteria become a String array in input order, and each occurrence becomes a list of
 * CfgPathElement. Compiled expressions are read from path elements only when withBinaries is
 * "YES". Trace entry and exit wrap the parsing, and exit is traced on both the success and the
 * failure path.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgPathElement;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Get the data from json string as inputs.
 */
public class SpecificOccurrencesFromCriteriasFacets {

	private static final String strTraceKey = "ConfigWebServicesModeler";

	private String sVersion = null;
	private String sModelPID = null;
	private boolean bWithBinaries = false;
	/**
	 * Same length and order as the "criteriaPIDs" array; it is set only after that array is found
	 * non-empty.
	 */
	private String[] sCriteriaPIDs = null;
	private List<List<CfgPathElement>> ListOfOccurrences = new ArrayList<>();

	public SpecificOccurrencesFromCriteriasFacets(String strInput) throws Exception {
		try {
			ConfigTrace.TraceIn(strTraceKey,"SpecificOccurrencesFromCriteriasFacets");
			ConfigWebServicesHelper cfgWSHelper = new ConfigWebServicesHelper();
			JsonObject jobjInput = cfgWSHelper.getJsonObjectFromJsonString(strInput);
			
			if (!jobjInput.containsKey("version") )
				throw new Exception("ERROR : Mandatory attribute \"version \" is not present in input.");
			
			sVersion = jobjInput.getString("version");
			// Only exactly "1.0" passes; the comparison is made on the value just read.
			if (!sVersion.equals("1.0"))
				throw new Exception("ERROR : Given version attribute value is incorrect :  " + sVersion
						+ " The expected version attribute value is : \"1.0\"");
			
			if (!jobjInput.containsKey("modelPID") )
				throw new Exception("ERROR : Mandatory attribute \" modelPID \" is not present in input.");
			
			sModelPID = jobjInput.getString("modelPID");
			if (null == sModelPID || sModelPID.isEmpty())
				throw new Exception("ERROR : Mandatory attribute \" modelPID \" is empty or null.");
			
			if (jobjInput.containsKey("withBinaries") )
			{
				String strWithBinary = jobjInput.getString("withBinaries");
				// The comparison is case-sensitive, so "yes" leaves bWithBinaries false without an
				// error.
				if (strWithBinary.equals("YES"))
					bWithBinaries = true;
			}
			
			// Criterias
			if (!jobjInput.containsKey("criteriaPIDs") )
				throw new Exception("ERROR : Mandatory attribute \"criteriaPIDs \" is not present in input.");
			JsonArray arrayCriteriaPID = jobjInput.getJsonArray("criteriaPIDs");
			if (null == arrayCriteriaPID || arrayCriteriaPID.isEmpty())
				throw new Exception("ERROR : Mandatory attribute \" criteriaPIDs \" is empty or null.");
			
			int iCriteriaSize = arrayCriteriaPID.size();		
			// Sized from the JSON array so that each index maps one to one; for example,
			// ["P1","P2"] gives {"P1","P2"}.
			sCriteriaPIDs = new String[iCriteriaSize];
			for (int iCriteria = 0; iCriteria < iCriteriaSize; iCriteria++) {
				// getString throws on a non-string element, which fails the whole request just as
				// an empty ID does.
				String strCriteriaPID = arrayCriteriaPID.getString(iCriteria);
				if (null == strCriteriaPID || strCriteriaPID.isEmpty())
					throw new Exception("ERROR : Physical Id of criteria not be empty or null.");
				sCriteriaPIDs[iCriteria] = strCriteriaPID;
			}

			if (!jobjInput.containsKey("occurrences") )
				throw new Exception("ERROR : Mandatory attribute \" occurrences \" is not present in input.");
			JsonArray ListJSONoccurrences = jobjInput.getJsonArray("occurrences");
			if (ListJSONoccurrences == null || ListJSONoccurrences.size() <= 0)
				throw new Exception("ERROR : Mandatory attribute \" occurrences \" is empty or null.");
			
			// loop over paths			
			for (int iPath = 0; iPath < ListJSONoccurrences.size(); iPath++) {				
				JsonObject JSONoccurrence = (JsonObject) ListJSONoccurrences.get(iPath);							
				// path
				if (!JSONoccurrence.containsKey("path" ) )
					throw new Exception("ERROR : Mandatory attribute \" path \" is not present in input.");
				JsonArray arraypath = JSONoccurrence.getJsonArray("path");
				if (arraypath == null || arraypath.size() <= 0)
					throw new Exception("ERROR : Mandatory attribute \" path \" is empty or null.");

				List<CfgPathElement> listPathElements = new ArrayList<CfgPathElement>();
				
				for (int iPathElt = 0; iPathElt < arraypath.size(); iPathElt++) {
					JsonObject JSONpathelt = (JsonObject) arraypath.get(iPathElt);
					
					// instance PID
					if (!JSONpathelt.containsKey("instancePID" ) )
						throw new Exception("ERROR : Mandatory attribute \"instancePID \" is not present in input.");
					// Path elements in this request use the key "instancePID".
					String instancePID = JSONpathelt.getString("instancePID");
					if (instancePID == null || instancePID.isEmpty())
						throw new Exception("ERROR : Mandatory attribute \" instancePID \" is empty or null.");
					
					// compiled expression
					String strCompiledExpression = null;
					// When binaries are off, the compiled expression stays null and any
					// compiledExpression in the input is ignored rather than checked.
					if (bWithBinaries)
					{
						if (!JSONpathelt.containsKey("compiledExpression" ) )
							throw new Exception("ERROR : Attribute \" compiledExpression \" is mandatory as \"withBinaries \" is \"YES");
						
						strCompiledExpression = JSONpathelt.getString("compiledExpression");
						if (strCompiledExpression == null || strCompiledExpression.isEmpty())
							throw new Exception("ERROR : Mandatory attribute \" compiledExpression \" is empty or null.");
		
					}
					
					listPathElements.add(new CfgPathElement(instancePID, strCompiledExpression));
				}
				ListOfOccurrences.add(listPathElements);
			}
		} catch (Exception e) {
			// Traces the exit before rethrowing, because the TraceOut after the try block runs
			// only on success.
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
	}
	
	public String getVersion() {
		return sVersion;
	}
	
	public List<List<CfgPathElement>> getListOfOccurrences() {
		// Returns the stored list itself, so changes made by the caller are seen by this object.
		return ListOfOccurrences;
	}
	
	public String getModel() {
		return sModelPID;
	}
	
	public boolean getWithBinaries() {
		return bWithBinaries;
	}
	
	public String[] getCriterias() {
		// Returns the internal array itself, so writes to its elements change this object's
		// criteria.
		return sCriteriaPIDs;
	}
	
	public String toString() {
		// Criteria are printed with Arrays.toString, for example "[P1, P2]", and the result ends
		// without a trailing newline.
		return "Version                                 - " + sVersion + " " + "\n" +
			   "Model PID                               - " + sModelPID +  " " + "\n" +
			   "List of occurrences                     - " + ListOfOccurrences.toString() + " " + "\n" +
			   "With Binary                             - " + bWithBinaries + " " + "\n" +
			   "List of Criterias                       - " + Arrays.toString(sCriteriaPIDs);
	}
}
