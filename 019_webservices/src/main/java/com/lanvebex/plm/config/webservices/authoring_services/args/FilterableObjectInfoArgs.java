/*
 * Parses and validates the JSON input of an expression query into version, instance id, views,
 * domains, expression and domain pairs, output format, description flag and extra XSLT parameters.
 * The constructor reads the nested expression object, then its output and dictionary objects. It
 * checks each field in a fixed order and throws on the first value that is missing, empty or
 * outside its allowed set. Optional output fields get defaults, and the getters return the fields
 * themselves once construction succeeds.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FilterableObjectInfoArgs {

	   private static final String strTraceKey 			= "ConfigWebServicesModeler";
		private String targetFormat;
		private String withDescription; 
		private String instanceId ;
		/**
		 * Filled from expressionList with one entry per element in input order; each entry pairs
		 * the content text with the domain converted by the helper.
		 */
		private List<IConfigExpressionServices.CfgExpressionDomain> cfgExpressionsDomains = new ArrayList<IConfigExpressionServices.CfgExpressionDomain>();
		private String version; 
		
		/**
		 * Holds one or two view names after parsing: "All" becomes Current then Projected, and any
		 * other accepted value is stored with its input casing, so "current" is kept as "current".
		 */
		private Vector<String> viewList=new Vector<String>();
		/**
		 * Built the same way as viewList: "All" expands to Evolution then Variant, and otherwise
		 * the single accepted value is stored as given.
		 */
		private Vector<String> domainList=new Vector<String>();
		/**
		 * Stays empty unless compactView is given together with a TXT target format; its key is
		 * the parameter name CompactView.
		 */
		private Map<String,String> xsltParamMap = new HashMap<String,String>();

		public FilterableObjectInfoArgs(String inputJSon) throws Exception{
			ConfigTrace.TraceIn(strTraceKey, "FilterableObjectInfoArgs");
			try {
				ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
				JsonObject jsObject = helper.getJsonObjectFromJsonString(inputJSon);
				ConfigTrace.Trace(strTraceKey, "jsObject : |" + jsObject.toString() + " |");
				
				// The expression object is checked before anything else, including version, so a
				// request missing both reports the expression error.
				if(!jsObject.containsKey("expression"))
					throw new Exception("ERROR : Mandatory attribute \"expression\" is not present in the input JSON....!");
				JsonObject jsExpObject = jsObject.getJsonObject("expression");
				
				// **** 1: Validate version, should be neither null nor empty and have the value 1.0
				this.version = jsObject.getString("version");
				if(version == null || version.isEmpty() )
					throw new Exception("ERROR : Mandatory attribute \"version\" is Empty or null....!");
				if(!version.equals("1.0"))
					throw new Exception("ERROR : Given version is incorrect : "+ version +" The expected version is : \"1.0\"");
				
				// **** 2: Validate Expression Object attributes
				if(!jsExpObject.containsKey("output"))
					throw new Exception("ERROR : Mandatory attribute \"output\" is not present in the input JSON....!");
				JsonObject jsOutputObject = jsExpObject.getJsonObject("output");
				// The null check guards the later lookups on output; dictionary gets the same
				// check but is not read further here.
				if(jsOutputObject == null)
					throw new Exception("ERROR :  attribute \"output\" is null....!");
				
				if(!jsExpObject.containsKey("dictionary"))
					throw new Exception("ERROR : Mandatory attribute \"dictionary\" is not present in the input JSON....!");
				JsonObject jsDicObject = jsExpObject.getJsonObject("dictionary");
				if(jsDicObject == null)
					throw new Exception("ERROR :  attribute \"dictionary\" is null....!");
				
				
				// ** 3: Verify whether view is there
				if(!jsOutputObject.containsKey("view"))
					throw new Exception("ERROR : Mandatory attribute \"view\" is not present in the input JSON....!");
				String strView = jsOutputObject.getString("view");
				if(strView == null || strView.equals(""))
					throw new Exception("ERROR : Mandatory attribute \"view\" is Empty or null....!");
				// The comparison ignores case, so "projected" or "ALL" pass; only these three
				// words are accepted.
				if(!(strView.equalsIgnoreCase("Current") || strView.equalsIgnoreCase("Projected") || strView.equalsIgnoreCase("All"))) {
					throw new Exception("ERROR : Mandatory attribute \"view\" is invalid. Expected values - Current or Projected or All");						
				}
				
				if(strView.equalsIgnoreCase("All")) {
					viewList.add("Current");
					viewList.add("Projected");
				}else {
					viewList.add(strView);
				}
				
				
				// ** 4: Verify Domains
				if(!jsOutputObject.containsKey("domains"))
					throw new Exception("ERROR : Mandatory attribute \"domains\" is not present in the input JSON....!");
				String domains = jsOutputObject.getString("domains");
				if(domains == null || domains.equals(""))
					throw new Exception("ERROR : Mandatory attribute \"domains\" is Empty or null....!");
				if(!(domains.equalsIgnoreCase("Evolution") || domains.equalsIgnoreCase("Variant") || domains.equalsIgnoreCase("All"))) {
					throw new Exception("ERROR : Mandatory attribute \"domains\" is invalid. Expected domains - Evolution or Variant or All");						
				}
				
				if(domains.equalsIgnoreCase("All")) {
					domainList.add("Evolution");
					domainList.add("Variant");
				}else {
					domainList.add(domains);
				}
				
				// **** 5: Verify Content format
				if(!jsExpObject.containsKey("contentFormat"))
					throw new Exception("ERROR : Mandatory attribute \"contentFormat\" is not present in the input JSON....!");
				// Only XML in any casing is accepted; the value is validated but not stored in a
				// field.
				String contentFormat = jsExpObject.getString("contentFormat");
				if(contentFormat == null || contentFormat.equals(""))
					throw new Exception("ERROR : Mandatory attribute \"contentFormat\" is Empty or null....!");
				if(!(contentFormat.equalsIgnoreCase("XML"))) 
					throw new Exception("ERROR : Mandatory attribute \"contentFormat\" is invalid. Expected content format - XML");
				
				// **** 6: Verify instance Id
				if(!jsExpObject.containsKey("instanceId"))
					throw new Exception("ERROR : Mandatory attribute \"instanceId\" is not present in the input JSON....!");
				instanceId = jsExpObject.getString("instanceId");
				if(instanceId == null || instanceId.equals(""))
					throw new Exception("ERROR : Mandatory attribute \"instanceId\" is Empty or null....!");
				
				// **** 7: Verify ExpressionList
				if(!jsExpObject.containsKey("expressionList"))
					throw new Exception("ERROR : Mandatory attribute \"expressionList\" is not present in the input JSON....!");
				JsonArray expList = jsExpObject.getJsonArray("expressionList");
				if(expList == null || expList.isEmpty() )
					throw new Exception("ERROR : Mandatory attribute \"expressionList\" is Empty or null....!");
				else {
					int expArrSize = expList.size();
					// Each entry must carry a domain of Evolution or Variant in any case and
					// non-empty content, and the first bad entry stops parsing with an exception.
					for(int i = 0; i < expArrSize; i++) {
						JsonObject tempObj = expList.getJsonObject(i);
						String strDomain = tempObj.getString("domain");
						if(strDomain == null || strDomain.equals(""))
							throw new Exception("ERROR : Mandatory attribute \"expressionList.domain\" is Empty or null....!");
						if(!(("Evolution".equalsIgnoreCase(strDomain)) || ("Variant".equalsIgnoreCase(strDomain))))	 {
							throw new Exception("ERROR : Invalid value for mandatory attribute \"expressionList.domain\" - "+ strDomain +" Expecrted values are Evolution Or Variant");
						}
							
						String content = tempObj.getString("content");
						if(content == null || content.equals(""))
							throw new Exception("ERROR : Mandatory attribute \"expressionList.content\" is Empty or null....!");
						// helper.getCfgDomain receives the already validated domain string, and
						// its result is paired with the content text.
						IConfigExpressionServices.CfgExpressionDomain cfgExpDom = IConfigExpressionServices.CfgExpressionDomain.set(content, helper.getCfgDomain(strDomain));
						cfgExpressionsDomains.add(cfgExpDom);
					}
				}
				
				// targetFormat is optional: absent or empty gives "XML", and otherwise it must be
				// TXT or XML ignoring case and keeps the caller's casing, so "txt" stays "txt".
				if (jsOutputObject.containsKey("targetFormat"))
				{
					this.targetFormat = jsOutputObject.getString("targetFormat");
				}
				if(this.targetFormat == null || this.targetFormat.isEmpty())
				{
					this.targetFormat = "XML";//Default is XML. 
				} else {
					if(!("TXT".equalsIgnoreCase(this.targetFormat)) && !("XML".equalsIgnoreCase(this.targetFormat)))
					{
						throw new Exception("ERROR : Incorrect value for targetFormat " + this.targetFormat);
					}
				}

				// withDescription follows the same pattern, with a default of "NO" and allowed
				// values YES or NO in any case.
				if (jsOutputObject.containsKey("withDescription"))
				{
					this.withDescription = jsOutputObject.getString("withDescription");
				}
				if(this.withDescription == null || this.withDescription.isEmpty())
				{
					this.withDescription = "NO";//Default is NO. 
				} else {
					if(!("YES".equalsIgnoreCase(withDescription)) && !("NO".equalsIgnoreCase(withDescription)))
					{
						throw new Exception("ERROR : Incorrect value for withDescription " + this.withDescription);
					}
				}
				
				// Runs after the targetFormat default is settled, so targetFormat is never null
				// here. "TXT" is matched in any case, as in the check above.
				if(jsOutputObject.containsKey("compactView") && targetFormat.equalsIgnoreCase("TXT")) {
					xsltParamMap.put("CompactView", jsOutputObject.getString("compactView"));
				}
	   	
			}catch(Exception e)
	   		{
				// The exception is traced and the trace closed before rethrowing, because the
				// closing call after the try is skipped when an exception propagates.
				ConfigTrace.Trace(strTraceKey, " Mandatory attribute is either null or empty");
				ConfigTrace.Trace(strTraceKey, e);
				ConfigTrace.TraceOut(strTraceKey);
	   			throw e;
	   		}		
			// Reached only on success, closing the trace opened at the start of the constructor.
			ConfigTrace.TraceOut(strTraceKey);
		}

		public String getInstanceId() {
			return instanceId;
		}

		public String getTargetFormat() {
			return targetFormat;
		}

		public String getWithDescription() {
			return withDescription;
		}
		
		public  String getVersion() {
			return version;
		}

		/**
		 * Returns the list field itself, in expressionList order.
		 */
		public List<IConfigExpressionServices.CfgExpressionDomain> getExpressionDomain(){
			return cfgExpressionsDomains;
		}

		public Vector<String> getViews(){
			return viewList;
		}

		public Vector<String> getDomains(){
			return domainList;
		}
		
		/**
		 * The map is empty when no compact view option applied, and the caller gets the map field
		 * itself.
		 */
		public Map<String, String> getXsltParamMap() {
			return xsltParamMap;
		}


}
