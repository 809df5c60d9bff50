/*
 * Turns a JSON request string into validated inputs for computing occurrence effectivities. All
 * the work is done in the constructor, which either fills every field or throws. It checks
 * version, model, view and the occurrence list in that order, and stops at the first failing check
 * with an Exception whose message names the attribute. ConfigTrace entry and exit bracket the
 * parsing, and exit is traced once on both the success path and the failure path. Each occurrence
 * becomes a list of CfgPathElement built from instance identifiers and optional compiled
 * expressions, and the getters hand back what the constructor stored.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgPathElement;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Get the data from json string as inputs.
 */
public class GetOccurrencesEffectivitiesAsUnitsFacets {

	/**
	 * Trace key shared by TraceIn and TraceOut, so entry and exit are logged under the same name.
	 */
	private static final String strTraceKey = "ConfigWebServicesModeler";

	private String sVersion;
	private String sModelPID;
	/**
	 * Both flags stay false unless their optional key is present and equal to exactly "YES".
	 */
	private boolean bWithBinaries = false;
	private boolean bGenerateXML  = false;
	/**
	 * Holds one inner list per occurrence, in the order of the JSON "occurrences" array, and each
	 * inner list keeps its path elements in JSON order.
	 */
	private List<List<CfgPathElement>> ListOfOccurrences = new ArrayList<>();
	private CfgViewsToCompute viewToCompute = null;

	
	/**
	 * Parses strInput and validates it, so no partly built object is ever returned. An array entry
	 * that is not a JSON object fails its cast, and that failure is rethrown the same way as the
	 * validation errors.
	 */
	public GetOccurrencesEffectivitiesAsUnitsFacets(String strInput) throws Exception {
		try {
			ConfigTrace.TraceIn(strTraceKey,"GetOccurrencesEffectivitiesAsUnitsFacets");
			ConfigWebServicesHelper cfgWSHelper = new ConfigWebServicesHelper();
			JsonObject jobjInput = cfgWSHelper.getJsonObjectFromJsonString(strInput);
			
			// Version
			if (!jobjInput.containsKey("version") )
				throw new Exception("ERROR : Mandatory attribute \"version \" is not present in input.");
			sVersion = jobjInput.getString("version");
			if (sVersion == null || sVersion.isEmpty())
				throw new Exception("ERROR : Mandatory attribute \" version \" is empty or null.");
			// Only the exact string "1.0" is accepted, so "1" or "1.00" is rejected.
			if (!sVersion.equals("1.0"))
				throw new Exception("ERROR : Given version is incorrect :  " + sVersion + " the expected sVersion is : \"1.0\""); 
			
			// model
			if (!jobjInput.containsKey("modelIdentifier") )
				throw new Exception("ERROR : Mandatory attribute \" modelIdentifier \" is not present in input.");
			sModelPID = jobjInput.getString("modelIdentifier");
			if (sModelPID == null || sModelPID.isEmpty())
				throw new Exception("ERROR : Mandatory attribute \" modelIdentifier \" is empty or null.");
			
			// compiled expression
			if (jobjInput.containsKey("withBinaries") )
			{
				// The comparison is case-sensitive, so "yes" or "Yes" leaves bWithBinaries false
				// instead of failing.
				if (jobjInput.getString("withBinaries").equals("YES"))
					bWithBinaries = true;
			}
			
			// view
			if (!jobjInput.containsKey("view") )
				throw new Exception("ERROR : Mandatory attribute \"view \" is not present in input.");
			String strView = jobjInput.getString("view");
			if (strView == null || strView.isEmpty())
				throw new Exception("ERROR : Mandatory attribute \" view \" is empty or null.");

			// Maps the view name to the enum. For example, "All" becomes
			// CfgProjectedAndCurrentView, while "all" or any other spelling throws.
			if("Current".equals(strView))
				viewToCompute = CfgViewsToCompute.CfgCurrentView;
			else if("Projected".equals(strView))
				viewToCompute = CfgViewsToCompute.CfgProjectedView;
			else if ("All".equals(strView))
				viewToCompute = CfgViewsToCompute.CfgProjectedAndCurrentView;
			else throw new Exception ("ERROR : Mandatory attribute \"view\" is invalid.");
			
			// Result Units XML
			if (jobjInput.containsKey("unitsXML") )
			{
				if (jobjInput.getString("unitsXML").equals("YES"))
					bGenerateXML = true;
			}
			
			if (!jobjInput.containsKey("occurrences") )
				throw new Exception("ERROR : Mandatory attribute \" occurrences \" is not present in input.");
			JsonArray ListJSONoccurrences = jobjInput.getJsonArray("occurrences");
			// An empty array is rejected as well as a missing one, so a constructed object always
			// holds at least one occurrence.
			if (ListJSONoccurrences == null || ListJSONoccurrences.size() <= 0)
				throw new Exception("ERROR : Mandatory attribute \" paths \" is empty or null.");
			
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
					if (!JSONpathelt.containsKey("instanceIdentifier" ) )
						throw new Exception("ERROR : Mandatory attribute \"instanceIdentifier \" is not present in input.");
					String instancePID = JSONpathelt.getString("instanceIdentifier");
					if (instancePID == null || instancePID.isEmpty())
						throw new Exception("ERROR : Mandatory attribute \" instanceIdentifier \" is empty or null.");
					
					// compiled expression
					if (bWithBinaries)
					{
						// When binaries are requested, every path element must carry a compiled
						// expression.
						if (!JSONpathelt.containsKey("compiledExpression" ) )
							throw new Exception("ERROR : Attribute \" compiledExpression \" is mandatory as \"withBinaries \" is \"YES");
					}
					String strCompiledExpression = null;
					// A compiledExpression that is present must be non-empty even when
					// withBinaries is not "YES". When it is absent, null is passed to
					// CfgPathElement.
					if (JSONpathelt.containsKey("compiledExpression" ) )
					{
						strCompiledExpression = JSONpathelt.getString("compiledExpression");
						if (strCompiledExpression == null || strCompiledExpression.isEmpty())
							throw new Exception("ERROR : Mandatory attribute \" compiledExpression \" is empty or null.");
					}
					listPathElements.add(new CfgPathElement(instancePID, strCompiledExpression));
				}
				ListOfOccurrences.add(listPathElements);
			}
		} catch (Exception e) {
			// Traces the exit before rethrowing, because the TraceOut after the try block is
			// skipped on failure.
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
	
	public CfgViewsToCompute getView() {
		return viewToCompute;
	}
	
	public boolean getWithBinaries() {
		return bWithBinaries;
	}
	
	public boolean getGenerateUnitsXML() {
		return bGenerateXML;
	}

	public String toString() {
		// Every constructor call that returns sets viewToCompute, so a built object never reaches
		// this call with a null view.
		return "Version                                 - " + sVersion + " " + "\n" +
			   "Model PID                               - " + sModelPID + " " + "\n" +
			   "Generate XML                            - " + bGenerateXML + " " + "\n" +
			   "List of occurrences                     - " + ListOfOccurrences.toString() + " " + "\n" +
			   "With Binary                             - " + bWithBinaries + " " + "\n" +
			   "View                                    - " + viewToCompute.toString() + " " + "\n";
	}
}
