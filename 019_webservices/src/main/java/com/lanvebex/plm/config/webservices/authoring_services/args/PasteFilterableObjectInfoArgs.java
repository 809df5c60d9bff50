/*
 * Parses a paste request JSON string in the constructor and keeps the validated values in fields
 * that the getters return afterwards. The constructor checks the input in a fixed order: version,
 * then the expression object with its optional output block, then contentFormat, instanceIdList
 * and expressionList, and finally dictionary. The first failed check throws an Exception with a
 * message; the catch block traces it and rethrows it, so no partly built object reaches a caller.
 * Each expressionList entry becomes a CfgExpressionDomain built from its content and the domain
 * that ConfigWebServicesHelper.getCfgDomain resolves from its name. The getters hand out the field
 * objects themselves, not copies.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Class for Paste Filterable Object services
 */
public class PasteFilterableObjectInfoArgs {
	
	/**
	 * Key under which every trace call in the constructor is logged.
	 */
	private static final String strTraceKey = "ConfigWebServicesModeler";
    /**
     * Stays null when output is absent. When output is present it becomes "XML" if the key is
     * missing or empty; otherwise it keeps the caller's TXT or XML in its original case.
     */
    private String targetFormat;
    /**
     * Follows the same rule as targetFormat: it stays null without output, and otherwise defaults
     * to "NO" when missing or empty, or keeps the caller's YES or NO as sent.
     */
    private String withDescription;
    /** List of Transfer Objects for effectivity details **/
    private List<IConfigExpressionServices.CfgExpressionDomain> cfgExpressionsDomains = new ArrayList<>();
    /**
     * Holds the pids in input order with duplicates kept, so ["pid1","pid2","pid2"] gives three
     * entries.
     */
    private List<String> instanceIdList = new ArrayList<>();
    /**
     * Filled only from output.view. "All" expands to Current then Projected, so the vector holds
     * one or two entries, or none when output is absent.
     */
    private Vector<String> viewList = new Vector<>();
    /**
     * Filled only from output.domains. "All" expands to Evolution then Variant, so the vector
     * holds one or two entries, or none when output is absent.
     */
    private Vector<String> domainList = new Vector<>();
    /**
     * Holds the raw output object, or null when expression has no output key; its presence decides
     * whether view and domains are required at all.
     */
    private JsonObject outputJsonObj = null;
    /**
     * Filled only when targetFormat is TXT, so it stays empty for XML even if xsltParamList was
     * sent.
     */
    private Map<String,String> xsltParamMap = new HashMap<>();
    /**
     * Holds contentFormat, which is accepted only when it equals XML ignoring case.
     */
    private String formatForContent;

    private boolean compactView;
    /**
     * Stored as sent, without trimming, while both checks below use the trimmed form, so " 1.0 "
     * passes and is kept with its spaces.
     */
    private String strVersion = null;

    /**
	 * JSON Input :
	 * {
	 * 		"version":"1.0",
	 * 		"expression": {
	 * 			"output": {								//Optional
	 *   			"view": "Current" | "Projected" | "All",
	 *   			"domains": "Evolution" | "Variant" | "All",
	 *   			"targetFormat": "XML | TXT",				//Default XML
	 *   			"withDescription": "YES | NO",			//Default NO
	 *   			"xsltParamList": {
	 *   								"paramName1" : "paramValue1"
	 *   			}
	 * 			 },
	 * 			"contentFormat": "XML",
	 *  		"instanceIdList":["pid1", "pid2", "pid2"],
	 *  		"expressionList" : [{
	 * 					"domain": "Evolution" | "Variant",
	 * 				 	"content": "<XML/ Expression>"
	 * 			}]
	 * 		},
	 *  	"dictionary": {
	 *  
	 *  	}
	 * }
	 * @param strRequest
	 * @throws Exception 
	 */
    public PasteFilterableObjectInfoArgs(String strRequest) throws Exception {
    	 // This trace entry is matched by exactly one TraceOut: the one in the catch block on
    	 // failure, or the one after the try on success.
    	 ConfigTrace.TraceIn(strTraceKey, "PasteEffectivityArgs");
        try {
            ConfigWebServicesHelper configWebServicesHelper = new ConfigWebServicesHelper();
            JsonObject jsObject = configWebServicesHelper.getJsonObjectFromJsonString(strRequest);
            ConfigTrace.Trace(strTraceKey, "jsObject : |" + jsObject.toString() +" |" );
            // getString throws if version is not a JSON string; that exception is traced and
            // rethrown by the catch below like the explicit errors.
            if(jsObject.containsKey("version")) {
            	strVersion = jsObject.getString("version");
            	if(strVersion == null || strVersion.trim().isEmpty()) {
            		throw new Exception("ERROR : Mandatory attribute \"version\" is Empty or null....!");
            	}
            	if(!strVersion.trim().equals("1.0")) {
                    throw new Exception("ERROR : Given version is incorrect : "+strVersion+". The expected version is : \"1.0\"");
            	}
            } else {
                throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
            }
            
			if(jsObject.containsKey("expression"))
            {
            	JsonObject expressionJsonObj = jsObject.getJsonObject("expression");
            	
            	// getJsonObject yields null when output is absent, so the whole output block is
            	// skipped, including the mandatory view and domains checks.
            	outputJsonObj = expressionJsonObj.getJsonObject("output");
            	if(outputJsonObj != null)
            	{
					//view
					if(outputJsonObj.containsKey("view")) {
						// The match is case-insensitive but the value is stored as given, so
						// "projected" lands in viewList in lower case.
						String strViewVal = outputJsonObj.getString("view");
						if(strViewVal == null || strViewVal.trim().equals("")) {
							throw new Exception("ERROR : Mandatory attribute \"view\" is Empty or null....!");
						} else if(!(strViewVal.equalsIgnoreCase("Current") || strViewVal.equalsIgnoreCase("Projected") || strViewVal.equalsIgnoreCase("All"))) {
							throw new Exception("ERROR : Mandatory attribute \"view\" is invalid. Expected values - Current or Projected or All");
						} else {
							
                            
								if(strViewVal.equalsIgnoreCase("All")) {
									viewList.add("Current");
									viewList.add("Projected");
								} else {
									viewList.add(strViewVal);
								}
                            
						}
					} else {
						throw new Exception("ERROR : Mandatory attribute \"view\" is not present in the input JSON....!");
					}
					
					//domain
					if(outputJsonObj.containsKey("domains")) {
						// The same case rule applies here, so "variant" is stored in lower case.
						String strDomain = outputJsonObj.getString("domains");
						if(strDomain == null || strDomain.trim().equals("")) {
							throw new Exception("ERROR : Mandatory attribute \"domains\" is Empty or null....!");
						} else if(!(strDomain.equalsIgnoreCase("Evolution") || strDomain.equalsIgnoreCase("Variant") || strDomain.equalsIgnoreCase("All"))) {
							throw new Exception("ERROR : Mandatory attribute \"domains\" is invalid. Expected domains - Evolution or Variant or All");
						} else {
							
                                if(strDomain.equalsIgnoreCase("All")) {
									domainList.add("Evolution");
									domainList.add("Variant");
								} else {
									domainList.add(strDomain);
								}
						}
					} else {
						throw new Exception("ERROR : Mandatory attribute \"domains\" is not present in the input JSON....!");
					}
					
					// targetFormat starts null, so when the key is missing the check below sets
					// the default XML.
					if(outputJsonObj.containsKey("targetFormat"))
						targetFormat = outputJsonObj.getString("targetFormat");
						
					if(targetFormat == null || targetFormat.isEmpty())
						targetFormat = "XML";
					else if(!"TXT".equalsIgnoreCase(targetFormat) && !"XML".equalsIgnoreCase(targetFormat))
						throw new Exception( "ERROR : Incorrect value for targetFormat "+targetFormat);
					
					if(outputJsonObj.containsKey("withDescription"))
						withDescription = outputJsonObj.getString("withDescription");
					
					if(withDescription == null || withDescription.isEmpty())
						withDescription = "NO";
					else if(!"YES".equalsIgnoreCase(withDescription) && !"NO".equalsIgnoreCase(withDescription))
						throw new Exception( "ERROR : Incorrect value for withDescription "+withDescription);
					
					// This runs after the targetFormat default has been applied, so targetFormat
					// is not null here. Parameters are kept only for TXT, and each value must be a
					// JSON string or the cast throws.
					if(outputJsonObj.containsKey("xsltParamList") && targetFormat.equalsIgnoreCase("TXT"))
					{
						JsonObject xsltParamObject = outputJsonObj.getJsonObject("xsltParamList");
						for (Map.Entry<String,JsonValue> xsltParam : xsltParamObject.entrySet()) {
							xsltParamMap.put(xsltParam.getKey(), ((JsonString)xsltParam.getValue()).getString());
						}
					}
            	}
				
				//Content Format
				if(expressionJsonObj.containsKey("contentFormat")) {
					// contentFormat is read whether or not output was present, and it is mandatory
					// in both cases.
					this.formatForContent = expressionJsonObj.getString("contentFormat");
					if(this.formatForContent == null || this.formatForContent.trim().equals("")) {
						throw new Exception("ERROR : Mandatory attribute \"contentFormat\" is Empty or null....!");
					} else if(!this.formatForContent.equalsIgnoreCase("XML")) {
						throw new Exception("ERROR : Mandatory attribute \"contentFormat\" is invalid. Expected content format - XML");
					}
				} else {
					throw new Exception("ERROR : Mandatory attribute \"contentFormat\" is not present in the input JSON....!");
				}
            
				// getJsonArray returns null for a missing key, so a missing list and an empty
				// array both end in the same "Empty or null" error.
				JsonArray instanceIdJsonArray = expressionJsonObj.getJsonArray("instanceIdList");
	            if(instanceIdJsonArray != null && instanceIdJsonArray.size() > 0) {
	            	int nSize = instanceIdJsonArray.size();
	            	for(int i = 0; i < nSize; i++) {
	            		// Elements are not checked for emptiness here; a non-string element makes
	            		// getString throw.
	            		this.instanceIdList.add(instanceIdJsonArray.getString(i));
	            	}
	            } else {
					throw new Exception("ERROR : Mandatory attribute \"instanceIdList\" is Empty or null....!");
	            }

	            
	            // Expression List
				if(expressionJsonObj.containsKey("expressionList"))
	            {
		            JsonArray expressionJsonArray = expressionJsonObj.getJsonArray("expressionList");
		            if(expressionJsonArray != null && !expressionJsonArray.isEmpty()) {
				           
		            	int size = expressionJsonArray.size();
		            	// Entries are validated one at a time. An error in a later entry still
		            	// aborts the constructor, even though earlier entries were already added.
		            	for(int i = 0; i < size; i++) {
		            			JsonObject xmlEffectivityJsonObj = expressionJsonArray.getJsonObject(i);
		            			// The domain must name a single domain; "All" is rejected here,
		            			// unlike in output.domains.
		            			String domainName = xmlEffectivityJsonObj.getString("domain");
		            			if(domainName == null || domainName.trim().equals("")) {
		            				throw new Exception("ERROR : Mandatory attribute \"expressionList.domain\" is Empty or null....!");
		            			}else if(!("Evolution".equalsIgnoreCase(domainName) || "Variant".equalsIgnoreCase(domainName))) {
		            				throw new Exception("ERROR : Invalid value for mandatory attribute \"expressionList.domain\" - " + domainName + " Expecrted values are Evolution Or Variant");
		            			}
		            			
		            			String contentStr = xmlEffectivityJsonObj.getString("content");
		            			if(contentStr == null || contentStr.trim().equals("")) {
		            				throw new Exception("ERROR : Mandatory attribute \"expressionList.content\" is Empty or null....!");
		            			}
		            			// getCfgDomain receives the name with the caller's casing, such as
		            			// "variant".
		            			IConfigExpressionServices.CfgExpressionDomain cfgExprDomain = IConfigExpressionServices.CfgExpressionDomain.set(contentStr,configWebServicesHelper.getCfgDomain(domainName));
		       
		            			cfgExpressionsDomains.add(cfgExprDomain);
		            	}
		            }else
							throw new Exception("ERROR : Mandatory attribute \"expressionList\" is Empty or null....!");
	            }else {
					throw new Exception("ERROR : Mandatory attribute \"expressionList\" is not present in the input JSON....!");
	            }
            } else {
            	throw new Exception("ERROR : Mandatory attribute \"expression\" is not present in the input JSON....!");
            }
            
			// Only the presence of dictionary as an object is checked; its contents are not
			// stored.
			if(jsObject.containsKey("dictionary")) {
	            JsonObject dictionarytObj = jsObject.getJsonObject("dictionary");
	            if(dictionarytObj == null) {
	                throw new Exception("ERROR : PasteEffectivityArgs - attribute \"dictionary\" is null....!");
	            }
            } else {
            	throw new Exception("ERROR : Mandatory attribute \"dictionary\" is not present in the input JSON....!");
            }
        }catch(Exception ex) {
        	// Every validation error arrives here, is traced with a generic line plus the
        	// exception itself, and leaves through TraceOut before it is rethrown.
        	ConfigTrace.Trace(strTraceKey, "PasteEffectivityArgs - Mandatory attribute is either null or empty");
        	ConfigTrace.Trace(strTraceKey, ex);
    		ConfigTrace.TraceOut(strTraceKey);
            throw ex;
        }
        ConfigTrace.TraceOut(strTraceKey);
    }

	public String getTargetFormat() {
		return targetFormat;
	}
	
	public String getWithDescription() {
		return withDescription;
	}

	/**
	 * Returns the field object itself, so changes made by a caller are seen by later calls.
	 */
	public Vector<String> getViews() {
		return viewList;
	}

	public Vector<String> getDomains() {
		return domainList;
	}
    public String getStrVersion(){
        return strVersion;
    }

	public List<IConfigExpressionServices.CfgExpressionDomain> getExpressionDomain() {
		return cfgExpressionsDomains;
	}

	/**
	 * Returns the pids read from expression.instanceIdList.
	 */
	public List<String> getPidList() {
		return this.instanceIdList;
	}
	
	public JsonObject getOutputJsonObj() {
		return outputJsonObj;
	}
	
	public Map<String, String> getXsltParamMap() {
		return xsltParamMap;
	}
}
