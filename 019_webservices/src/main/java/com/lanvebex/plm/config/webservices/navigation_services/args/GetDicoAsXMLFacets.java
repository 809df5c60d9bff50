/*
 * Turns a JSON request string into a version, an optional list of XML strings and an optional list
 * of expression configuration records, each record filled from three ordered string arrays. All
 * parsing and checking happens in the constructor; the getters only hand back what it built. A key
 * that is absent leaves its list null, while a key that is present with an empty array is
 * rejected, so callers must treat null as "not requested". Any failure is traced and replaced by
 * one generic exception.
 */
package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class GetDicoAsXMLFacets {
    private static final String strTraceKey   = "ConfigWebServicesModeler";

    /*
     * Version of the services used as input arguments 
     */
    private String version = null; 
    
    /*
     *  List of Strings in XML format, containing all dictionaries you want
     */
    private List<String> XMLList = null;
    
    /*
     * List of ExpressionCfgData built from the input binaries
     */
    private List<IConfigExpressionServices.ExpressionCfgData> ExprCfgDataList = null;

    /**
     * Reads the input in a fixed order: version first, then XMLList, then BinaryList; the first
     * failed check stops parsing, and fields already set are not used because the object is never
     * returned.
     */
    public GetDicoAsXMLFacets(String input) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "GetDicoAsXMLFacets");
        try {
            ConfigTrace.Trace(strTraceKey, "inputJSON : |" + input + "|");

            ConfigWebServicesHelper configWebservicesHelper = new ConfigWebServicesHelper(); 
            JsonObject objJSON = configWebservicesHelper.getJsonObjectFromJsonString(input); 

            ConfigTrace.Trace(strTraceKey, "objJSON : " + objJSON);
            
            if(!objJSON.containsKey("version")) {
                throw (new Exception("ERROR : GetDicoAsXMLFacets - Mandatory attribute \"version\" is not present in the input JSON"));
            }
            
            // getString fails on a non-string value, for example a number 1.0, and that failure
            // ends up as the generic error below.
            version = objJSON.getString("version");
            

            if(version == null || version.trim().isEmpty()) {
                throw (new Exception("ERROR : GetDicoAsXMLFacets - Mandatory attribute \"version\" is empty or null"));              
            }
            
            // Only the exact string "1.0" passes; "1" or "1.00" are rejected.
            if(!version.equals("1.0")) {	
            	throw (new Exception("ERROR : GetDicoAsXMLFacets - Given version is incorrect : " + version + ". The expected version is : \"1.0\""));
            }
            
            if(objJSON.containsKey("XMLList")) {

                JsonArray jsaXMLList = objJSON.getJsonArray("XMLList");

                // An empty array is treated like a missing value and throws, unlike an absent key,
                // which is allowed.
                if (jsaXMLList == null || jsaXMLList.size() <= 0) {
                    throw (new Exception("ERROR : GetDicoAsXMLFacets - Optional attribute \"XMLList\" is Empty or null"));       
                }

                XMLList = new ArrayList<>();

                for (int iXMLListSize = 0; iXMLListSize < jsaXMLList.size(); iXMLListSize++){

                    // Elements are copied in input order; a non-string element makes getString
                    // throw.
                    XMLList.add(jsaXMLList.getString(iXMLListSize));

                }

            }
            
            if(objJSON.containsKey("BinaryList")) {
				
				JsonArray jsaBinaryList = objJSON.getJsonArray("BinaryList");
				
				if (jsaBinaryList == null || jsaBinaryList.size() <= 0) {
	                throw (new Exception("ERROR : GetDicoAsXMLFacets - Optional attribute \"BinaryList\" is Empty or null"));
	            }
	            
	            ExprCfgDataList = new ArrayList<>();
	            
	            // Builds one ExpressionCfgData per BinaryList element, keeping the element order
	            // of the input array.
	            for (int iBinaryListSize = 0; iBinaryListSize < jsaBinaryList.size(); iBinaryListSize++){

	                JsonObject joDicoElement = jsaBinaryList.getJsonObject(iBinaryListSize);
	                
	                IConfigExpressionServices.ExpressionCfgData aExpressionCfgData = new IConfigExpressionServices.ExpressionCfgData();
		
					// Each element must carry all three keys; an empty array is still accepted,
					// because its loop just adds nothing.
					if (!joDicoElement.containsKey("listOfDictionaries")) {
						throw (new Exception("ERROR : GetDicoAsXMLFacets - Optional attribute \"listOfDictionaries\" is not present"));
					}
					
					JsonArray jsaListOfDico = joDicoElement.getJsonArray("listOfDictionaries");
					
					for (int iDicoBinListSize = 0; iDicoBinListSize < jsaListOfDico.size(); iDicoBinListSize++){
						// Dictionaries, impacting criteria and criteria UUIDs are appended in the
						// order given, so positions in the input arrays are kept.
						aExpressionCfgData.listOfOrderedCriteriaDictionaries.add(jsaListOfDico.getString(iDicoBinListSize));
						ConfigTrace.Trace(strTraceKey, "Dico binary : " + jsaListOfDico.getString(iDicoBinListSize));

	            	}
					
					
					if (!joDicoElement.containsKey("listOfImpacting")) {
						throw (new Exception("ERROR : GetDicoAsXMLFacets - Optional attribute \"listOfImpacting\" is not present"));
					}
					
					JsonArray  jsaListOfImpacting = joDicoElement.getJsonArray("listOfImpacting");
					
					for (int iImpactingListSize = 0; iImpactingListSize < jsaListOfImpacting.size(); iImpactingListSize++){
						aExpressionCfgData.listOfOrderedImpactingCriteria.add(jsaListOfImpacting.getString(iImpactingListSize));
						ConfigTrace.Trace(strTraceKey, "Impacting binary : " +  jsaListOfImpacting.getString(iImpactingListSize));

	            	}
					
					if (!joDicoElement.containsKey("listOfCriteria")) {
						throw (new Exception("ERROR : GetDicoAsXMLFacets - Optional attribute \"listOfCriteria\" is not present"));
					}
					
					JsonArray jsaListOfCriteria = joDicoElement.getJsonArray("listOfCriteria");					

					for (int iCriteriaListSize = 0; iCriteriaListSize < jsaListOfCriteria.size(); iCriteriaListSize++){
						aExpressionCfgData.listOfOrderedCriteriaUUID.add(jsaListOfCriteria.getString(iCriteriaListSize));
						ConfigTrace.Trace(strTraceKey, "Criteria binary : " + jsaListOfCriteria.getString(iCriteriaListSize));
					}
		            
	            	ExprCfgDataList.add(aExpressionCfgData);	
	            }
	            
	        }
        }
        
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, e);
            // TraceOut is called here because the normal TraceOut after the try block is skipped
            // when an exception leaves it, and each TraceIn needs its matching TraceOut.
            ConfigTrace.TraceOut(strTraceKey);
            // Callers see only this message; the specific cause is available only in the trace
            // written just above.
            throw (new Exception("ERROR : GetDicoAsXMLFacets - Issue with input arguments"));
        }
        ConfigTrace.TraceOut(strTraceKey);
    }
    
    public String getVersion()
    {
        return(version);
    }

    public List<String> getXMLList()
    {
        // Null when the input had no XMLList key.
        return(XMLList);
    }

	public List<IConfigExpressionServices.ExpressionCfgData> getListOfExprCfgData() {
		// Null when the input had no BinaryList key; otherwise it holds one entry per input
		// element.
		return ExprCfgDataList ;
	}


}
