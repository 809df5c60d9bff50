/*
 * Parses a request that applies one variant expression to a set of pids, validating the input in
 * the constructor and exposing the results through getters. The constructor checks version,
 * VariantContent and pidList, then the optional output block, and throws an Exception on the first
 * failure. The catch block traces and rethrows the exception, and the finally block calls TraceOut
 * on every path. A single CfgExpressionDomain in the variant domain is built from VariantContent
 * and shared by every pid key in instancesDetailMap.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PasteVariantEffectivitiesArgs
{
	/**
	 * Representation:
		{
			"output": {
		   		"view": "Current" | "Projected" | "All",
		   		"domains": "Evolution" | "Variant" | "All"
		 	},
			"version":"1.0" | "1.1",
		 	"pidList":["pid1","pid2"], 
		 	"VariantContent":"<string>"
	}
	 */
	
	private String strTraceKey =  "ConfigWebServicesModeler";
	/**
	 * Must be exactly "1.0" or "1.1". It is compared without trimming or case folding, so " 1.1"
	 * is rejected.
	 */
	private String strVersion = null;
	/**
	 * Defaults to TXT and changes only when output.targetFormat is sent, which must then be
	 * exactly TXT or XML.
	 */
	private String targetFormat = "TXT";
	/**
	 * Stays empty when output is absent. When output is present without a view key, the view
	 * defaults to All, which gives [Current, Projected].
	 */
	private Vector<String> viewList = new Vector<>();
	private Vector<String> domainList = new Vector<>();
	
	
	/**
	 * Filled only when the final targetFormat is TXT.
	 */
	private Map<String,String> xsltParamMap = new HashMap<>();
	/**
	 * Keyed by pid, so duplicates collapse: pidList ["p1","p2","p1"] gives two keys, both mapped
	 * to the same CfgExpressionDomain object.
	 */
	private Map<String, IConfigExpressionServices.CfgExpressionDomain> instancesDetailMap = new HashMap<>();

	
	public PasteVariantEffectivitiesArgs() {
		super();
	}

	public PasteVariantEffectivitiesArgs(String inputJSON) throws Exception {
		this();		
		try
		{
			ConfigTrace.TraceIn(strTraceKey, "PasteVariantEffectivitiesArgs");

			ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
			JsonObject jsObject = helper.getJsonObjectFromJsonString(inputJSON);

			ConfigTrace.Trace(strTraceKey, "After conversion string to json, Json "
					+ "ObjectjsObject : |" + jsObject.toString() +" |" );

			if(jsObject.containsKey("version")) {
				strVersion = jsObject.getString("version");
				if(strVersion == null || strVersion.isEmpty() || (!strVersion.equals("1.0") && !strVersion.equals("1.1"))) {
					throw new Exception("ERROR : Mandatory attribute \"version\" is invalid....!");
				} 
			} else {
				throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
			}  

			// Parse Variant Content
			if(jsObject.containsKey("VariantContent")) {
				// VariantContent is checked before pidList is read, because the expression built
				// from it is needed before the pid loop.
				String strVariantContent = jsObject.getString("VariantContent");
				if(strVariantContent == null || strVariantContent.isEmpty()) {
					throw new Exception("ERROR : Mandatory attribute \"VariantContent\" is Empty or null....!");
				}
				
				//Parse pidList
				if(jsObject.containsKey("pidList")) 
				{
					JsonArray pidJsonArray = jsObject.getJsonArray("pidList");

					if(pidJsonArray != null && !pidJsonArray.isEmpty())
					{

						// Built once, outside the loop, from VariantContent and the variant domain
						// constant, so all pids share this one instance.
						IConfigExpressionServices.CfgExpressionDomain cfgExprDomain = IConfigExpressionServices.CfgExpressionDomain.set(strVariantContent,IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
						int nPidSize = pidJsonArray.size();
						for(int i = 0; i < nPidSize; i++) {
							instancesDetailMap.put(pidJsonArray.getString(i), cfgExprDomain);
						}
					}
					else {
						throw new Exception("ERROR : Mandatory attribute \"pidList\" is Empty or null....!");
					}
				}else {
					throw new Exception("ERROR : Mandatory attribute \"pidList\" is not present in the input JSON....!");
				}			
				
			} else {
				throw new Exception("ERROR : Mandatory attribute \"VariantContent\" is not present in the input JSON....!");
			}

			//Parse output	
			if(jsObject.containsKey("output"))
			{	
				// output is optional. Without it, viewList and domainList stay empty and
				// targetFormat stays TXT.
				JsonObject outputJsonObj =  jsObject.getJsonObject("output"); 

			// view
			String strViewVal = "All";

			if(outputJsonObj.containsKey("view")) {
				strViewVal = outputJsonObj.getString("view");
			
				// The match is case-sensitive, so "current" is rejected.
				if(!(strViewVal.equals("Current") || strViewVal.equals("Projected") || strViewVal.equals("All"))) {
					throw new Exception("ERROR : Mandatory attribute \"view\" is invalid. Expected values - Current or Projected or All");
				}
		   	}
			if(strViewVal.equals("All")) {
				viewList.add("Current");
				viewList.add("Projected");
			} else {
				viewList.add(strViewVal);
			}

			// domain			
			String strDomain = "All";

			if(outputJsonObj.containsKey("domains")) {
				strDomain = outputJsonObj.getString("domains");

				if(!(strDomain.equals("Evolution") || strDomain.equals("Variant") || strDomain.equals("All"))) {
					throw new Exception("ERROR : Mandatory attribute \"domains\" is invalid. Expected domains - Evolution or Variant or All");
				}
			} 
			
			// The default All expands into both domains, so an output block with neither key
			// yields views [Current, Projected] and domains [Evolution, Variant].
			if(strDomain.equals("All")) {
				domainList.add("Evolution");
				domainList.add("Variant");
			} else {
				domainList.add(strDomain);
			}              

				
				if(outputJsonObj.containsKey("targetFormat"))
					targetFormat = outputJsonObj.getString("targetFormat");
					
				if(!"TXT".equals(targetFormat) && !"XML".equals(targetFormat))
					throw new Exception( "ERROR : Incorrect value for targetFormat "+targetFormat	);
				// xsltParamList is ignored for XML. Each value must be a JSON string or the cast
				// throws.
				if(outputJsonObj.containsKey("xsltParamList") && targetFormat.equals("TXT"))
				{
					JsonObject xsltParamObject = outputJsonObj.getJsonObject("xsltParamList");
					for (Map.Entry<String,JsonValue> xsltParam : xsltParamObject.entrySet()) {
						xsltParamMap.put(xsltParam.getKey(), ((JsonString)xsltParam.getValue()).getString());
					}
				}

			}


		} catch(Exception ex) {
			ConfigTrace.Trace(strTraceKey, "Exception - " + ex.getMessage());
			ConfigTrace.Trace(strTraceKey, ex);
			throw ex;
		} finally {
			// Runs on both success and failure and pairs with the TraceIn at the top of the try.
			ConfigTrace.TraceOut(strTraceKey);
		}
	}

	@Override
	public String toString() {
		
		StringBuilder sbInstDetail = new StringBuilder("{"); 
		// Writes each pid with its expression's XMLExpression in HashMap iteration order, for
		// example {p1 = <x>, p2 = <x>} once the separator after the last entry is removed.
		for(String key : instancesDetailMap.keySet()) 
			sbInstDetail.append(key + " = " + instancesDetailMap.get(key).XMLExpression + ", ");
		
		// strip the trailing separator, if any entry was written
		if(!instancesDetailMap.isEmpty())
			sbInstDetail.delete(sbInstDetail.length()-2, sbInstDetail.length());
		sbInstDetail.append("}");
		
		return	"instancesDetailMap = " + sbInstDetail.toString() + "\n" +
				"xsltParamMap = " + xsltParamMap.toString() + "\n" +
				"targetFormat = " + targetFormat +"\n" +
				"viewList = " + viewList.toString() + "\n" +
				"domainList = " + domainList.toString();
	}
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return strVersion;
	}
	
	/**
	 * Returns the map itself, not a copy.
	 */
	public Map<String, IConfigExpressionServices.CfgExpressionDomain> getInstancesDetail() {
		return instancesDetailMap;
	}
	
	public Map<String, String> getXsltParamMap() {
		return xsltParamMap;
	}

	public String getTargetFormat() {
		return targetFormat;
	}

	public Vector<String> getViews() {
		return viewList;
	}

	public Vector<String> getDomains() {
		return domainList;
	}

}
