/*
 * Parses and validates one JSON request, in the constructor, for setting filterable-object
 * expressions on several instances, and accepts only version "1.2". The request must hold an
 * "expression" object with a non-null dictionary, an XML contentFormat and a non-empty
 * expressionList. Each entry pairs a pid with Evolution or Variant expressions, which are stored
 * by pid in instancesDetailMap. An optional output section sets views, domains, target format,
 * description flag and XSLT parameters. The isCompactView flag lets a missing view or domains
 * default to both values, and makes an empty target format default to "TXT" instead of "XML".
 * Getters return the collected values after construction.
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
import java.util.Set;
import java.util.Vector;

public class SetMultipleFilterableObjectInfoArgs {

	   /**
	    * Trace key shared with the other argument parsers in this package.
	    */
	   private static final String strTraceKey = "ConfigWebServicesModeler"; 	
		/**
		 * Expected target format
		 *<br /> Possible values are - XML or TXT
		 *<br /> Default is XML, or TXT in compact view
		 */
		private String targetFormat;
		
		/**
		 * Set with description info when targetFormat = TXT. This is optionnal and defaulted to NO
		 */
		private String withDescription;
		
		/**
		 * Format of the content
		 * <br /> Expected value - XML
		 */
		private String formatForContent; 
		private boolean compactView = false;
		
		/**
		 * After construction this is always "1.2".
		 */
		private String strVersion;
		
		/**
		 * Vector : list of views given by user as output view
		 */
		private Vector<String> viewList = new Vector<String>();
		/**
		 * Vector : list of domains given by user as output domain
		 */
		private Vector<String> domainList = new Vector<String>();
		
		/**
		 * List of instances PID and their list of Expressions
		 */
		private Map <String, List<IConfigExpressionServices.CfgExpressionDomain>> instancesDetailMap = new HashMap<String, List<IConfigExpressionServices.CfgExpressionDomain>>();
		
		/*
		 * JSON Object holding the "output" section of the input expression
		 */
		private JsonObject							outputJsonObj					= null;
		
		/**
		 * This map is filled only when "xsltParamList" is given and targetFormat is "TXT" in any case.
		 */
		private Map<String, String> xsltParamMap = new HashMap<String, String>();
		
		
	   /**
		* Constructor SetMultipleFilterableObjectInfoArgs: parses input JSON,
		* does basic syntax verification to ensure we received all parameters.
		*
		* @param  iRowData     the Json input data from Application
		* @param  isCompactView     if compact view
		* @throws Exception
		*/
		public SetMultipleFilterableObjectInfoArgs(String iRowData, boolean isCompactView) throws Exception {
		    // TraceOut is called both in the catch block and after the try, so either exit path
		    // closes the trace scope.
		    ConfigTrace.TraceIn(strTraceKey, "SetMultipleFilterableObjectInfoArgs");
	        try {
				
	            ConfigWebServicesHelper wsHelper = new ConfigWebServicesHelper();
				
				//Parse iRowData to get the parameters.
				JsonObject jsonobj = wsHelper.getJsonObjectFromJsonString(iRowData);
				
	            ConfigTrace.Trace(strTraceKey, "jsObject : |" + jsonobj.toString() + " |");
				
		    // The "expression" object is checked before the version, so a request missing both
		    // reports "expression" first.
		    if (jsonobj.containsKey("expression") == false) {
		      throw new Exception("ERROR : Mandatory attribute \"expression\" is not present in the input JSON....!");
		    }
		    
		    JsonObject expressionObj = jsonobj.getJsonObject("expression");
		    
		    strVersion = jsonobj.getString("version");
		    if(strVersion == null || strVersion.isEmpty()) {
		    	throw new Exception("ERROR : Mandatory attribute \"version\" is Empty or null....!");
		    }

		    if(!strVersion.equals("1.2") ) {
		        throw new Exception( "ERROR : Given version is incorrect : " + strVersion
		            + " The expected version is : \"1.2\"" );
		    }
		    
		    
		    if (!expressionObj.containsKey("dictionary")) {
		        throw new Exception("ERROR : Mandatory attribute \"dictionary\" is not present in the input JSON....!");
		    }
		    
		    // The dictionary is only required to be a non-null object; its content is not read or
		    // stored here.
		    if (expressionObj.getJsonObject("dictionary") == null) {
		        throw new Exception("ERROR : attribute \"dictionary\" is null....!");
		    }

			// When "output" is absent, none of its defaults apply: targetFormat and
			// withDescription stay null and both lists stay empty, whatever isCompactView says.
			outputJsonObj = expressionObj.getJsonObject("output");
			if(outputJsonObj!= null)
			{
                // A missing view is an error only outside compact view; in compact view it
                // defaults to Current plus Projected.
                if (!outputJsonObj.containsKey("view") ) {
                	if (!isCompactView) {
                		throw new Exception("ERROR : Mandatory attribute \"view\" is not present in the input JSON....!");
                	}
                	else {
                        viewList.add("Current");
                        viewList.add("Projected");
                	}
		        }
                else {
		             String viewStr = outputJsonObj.getString("view");
		             if(viewStr== null || viewStr.equals(""))
		             {
		                 throw new Exception("ERROR : Mandatory attribute \"view\" is Empty or null....!");
		             }	          
		             else if(viewStr.equalsIgnoreCase("Current") || viewStr.equalsIgnoreCase("Projected") || viewStr.equalsIgnoreCase("All"))
		             {
		            	 if (viewStr.equalsIgnoreCase("All")) {
		            		 viewList.add("Current");
		            		 viewList.add("Projected");
		            	 }
		            	 else {
		            		 viewList.add(viewStr);
		            	 }
		             }
		             else
		             {
		                 throw new Exception("ERROR : Mandatory attribute \"view\" is invalid. Expected values - Current or Projected or All");
		             }
                }
                // The key read here is "domains", plural; the same compact-view default applies,
                // adding Evolution and Variant.
                if (!outputJsonObj.containsKey("domains") ) {
                	if (!isCompactView) {
                		throw new Exception("ERROR : Mandatory attribute \"domains\" is not present in the input JSON....!");
                	}
                	else {
                		domainList.add("Evolution");
                		domainList.add("Variant");
                	}
		        }
                else {
		             String domainStr = outputJsonObj.getString("domains");
		             if(domainStr== null || domainStr.equals(""))
		             {
		                 throw new Exception("ERROR : Mandatory attribute \"domains\" is Empty or null....!");
		             }
		             else if( domainStr.equalsIgnoreCase("Evolution") || domainStr.equalsIgnoreCase("Variant")
		            		 || domainStr.equalsIgnoreCase("All") )
		             {
		            	 // As with view, "All" expands to canonical names, but a single domain
		            	 // keeps its input casing.
		            	 if( domainStr.equalsIgnoreCase("All") ) {
		            	    domainList.add("Evolution");
		            	    domainList.add("Variant");
		            	 }
		            	 else {
		            	    domainList.add(domainStr);
		            	 }
		             }
		             else
		             {
		                 throw new Exception("ERROR : Mandatory attribute \"domains\" is invalid. Expected domains - Evolution or Variant or All");
		             }
                	
                }
                if (outputJsonObj.containsKey("targetFormat")) {
                	targetFormat = outputJsonObj.getString("targetFormat");
                }
                // A missing or empty targetFormat defaults to "XML", or to "TXT" in compact view.
                // A given value is checked without regard to case and kept as typed, for example
                // "txt".
                if (targetFormat == null || targetFormat.isEmpty()) {
                	if (!isCompactView) {
                	  targetFormat = "XML";
                	} else {
                	  targetFormat = "TXT";
                	}
                } else if (!"TXT".equalsIgnoreCase(targetFormat) && !"XML".equalsIgnoreCase(targetFormat)) {
               	  throw new Exception("ERROR : Incorrect value for targetFormat " + targetFormat);
                }
                
                if (outputJsonObj.containsKey("withDescription")) {
                	withDescription = outputJsonObj.getString("withDescription");
                }
                // A missing or empty withDescription defaults to "NO"; otherwise only YES or NO,
                // in any case, is accepted and kept as typed.
                if (withDescription == null || withDescription.isEmpty()) { 
                  withDescription = "NO";
                }
                else if( !"YES".equalsIgnoreCase(withDescription) && !"NO".equalsIgnoreCase(withDescription)) {
                   	  throw new Exception("ERROR : Incorrect value for withDescription " + withDescription);
                    }

                // targetFormat is never null here because of the defaulting above. Each parameter
                // value is cast to JsonString, so a non-string value throws.
                if (outputJsonObj.containsKey("xsltParamList") 
                		&& targetFormat.equalsIgnoreCase("TXT")) {
                	JsonObject outputObject = outputJsonObj.getJsonObject("xsltParamList");
                	  for (Map.Entry<String, JsonValue> mapEntry :  outputObject.entrySet()) {
                	      xsltParamMap.put(mapEntry.getKey(), ((JsonString) mapEntry.getValue()).getString());
                	    }
 
			  }
			}

			
			
	        
		    // The content format must be XML, in any case, for the request to pass.
		    if (!expressionObj.containsKey("contentFormat")) {
		      throw new Exception("ERROR : Mandatory attribute \"contentFormat\" is not present in the input JSON....!");
		    }
		    
		    formatForContent = expressionObj.getString ("contentFormat");
		    if(formatForContent == null || formatForContent.equals(""))
		    {
		        throw new Exception("ERROR : Mandatory attribute \"contentFormat\" is Empty or null....!");
		    }
		    else if(!formatForContent.equalsIgnoreCase("XML"))
		    {
		        throw new Exception("ERROR : Mandatory attribute \"contentFormat\" is invalid. Expected content format - XML");
		    }

		    if (expressionObj.containsKey("expressionList") == false) {
		      throw new Exception("ERROR : Mandatory attribute \"expressionList\" is not present in the input JSON....!");
		    }

	        JsonArray expressionList = expressionObj.getJsonArray("expressionList");
	        // An empty array is rejected as well as a missing one.
	        if (expressionList==null || expressionList.isEmpty())  {
	            throw new Exception("ERROR : Mandatory attribute \"expressionList\" is Empty or null....!");
	        }
	        int pidSize = expressionList.size();
	        for(int pidIndex = 0; pidIndex < pidSize ; pidIndex++)
	        {
	            JsonObject pidObj = expressionList.getJsonObject(pidIndex);
	            List<IConfigExpressionServices.CfgExpressionDomain> domains = new ArrayList<>();
	            // Each entry must carry a non-empty pid and a non-empty "expressions" array.
	            String pidValue = pidObj.getString("pid");
	            if(pidValue == null|| pidValue.equals(""))
	            {
	                throw new Exception("ERROR : Mandatory attribute \"expressionList.pid\" is empty or null");
	            }

	            JsonArray expressionArray = pidObj.getJsonArray("expressions");
	            if(expressionArray==null||expressionArray.isEmpty())
	            {
	                throw new Exception("ERROR : Mandatory attribute \"expressionList.expressions\" is empty or null");
	            }
	            int size = expressionArray.size();
	            for(int i=0; i< size; i++)
	            {
	                JsonObject expressionObject = expressionArray.getJsonObject(i);
	                // The domain must be Evolution or Variant, in any case; "All" is not accepted
	                // at this level.
	                String domain = expressionObject.getString("domain") ;
	                if( domain== null|| domain.equals(""))
	                {
	                    throw new Exception( "ERROR : Mandatory attribute \"expressionList.domain\" is Empty or null for " +pidValue );
	                }
	                else if (!"Evolution".equalsIgnoreCase(domain) && !"Variant".equalsIgnoreCase(domain))
	                {
	                    throw new Exception( "ERROR : Invalid value for mandatory attribute \"expressionList.domain\" - " +domain+ "Expecrted values are EvolutionOr Variant" );
	                }

	                String content = expressionObject.getString("content");
	                if(content==null|| content.equals(""))
	                {
	                    throw new Exception( "ERROR : Mandatory attribute \"expressionList.content\" is Empty or null for " +pidValue);
	                }
	                // The domain string is passed to the helper as typed, for example "variant",
	                // to resolve its configuration domain.
	                domains.add(IConfigExpressionServices.CfgExpressionDomain.set(content, wsHelper.getCfgDomain(domain)));
	                // The same list is put back after each expression, so the map ends up with the
	                // full list. A later entry with the same pid replaces the earlier list; for
	                // example, pid A given twice keeps only the second entry's expressions.
	                instancesDetailMap.put(pidValue, domains);
	            }
	            
	        }


		    
	    }
	    catch(Exception e)
	    {
	        // A generic message is traced for any failure, followed by the exception itself, which
	        // is then rethrown.
	        ConfigTrace.Trace( strTraceKey , "Mandatory attribute is either null or empty" );
	        ConfigTrace.Trace( strTraceKey , e );
	        ConfigTrace.TraceOut( strTraceKey );
	        throw e;
	    }
	    ConfigTrace.TraceOut( strTraceKey );

		}



		public String getTargetFormat() {
			return targetFormat;
		}


		public String getWithDescription() {
			return withDescription;
		}



		/**
		 * Holds "Current" and/or "Projected", or a single view in the casing it was given; empty
		 * when no output section was given.
		 */
		public Vector<String> getViews() {
			return viewList;
		}



		/**
		 * Holds "Evolution" and/or "Variant", or a single domain in its input casing; empty when
		 * no output section was given.
		 */
		public Vector<String> getDomains() {
			return domainList;
		}



		public String getStrVersion() {
			return strVersion;
		}



	/**
	 * Maps each pid to its expressions in input order.
	 */
	public Map<String, List<IConfigExpressionServices.CfgExpressionDomain>> getInstancesDetail() {
		return instancesDetailMap;
	}



	public JsonObject getOutputJsonObj() {
		return outputJsonObj;
	}

	/**
	 * Empty unless the effective target format is TXT and "xsltParamList" was given.
	 */
	public Map<String, String> getXsltParamMap() {
		return xsltParamMap;
	}
}
