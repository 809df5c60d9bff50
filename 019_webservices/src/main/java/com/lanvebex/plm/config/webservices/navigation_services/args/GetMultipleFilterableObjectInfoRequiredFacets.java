/*
 * Parses and validates the JSON request for a facet query on several objects, keeping both the raw
 * strings and the configuration enums derived from them for callers to read through getters. The
 * constructor does all the work in one pass. It checks "version", collects "pidList" and reads an
 * optional "configurationRev". Only when an "output" object is present does it validate view,
 * domains, target format, the description flag and the XSLT parameters. Any rule violation is
 * traced and rethrown, so a constructed instance always has a version and a non-empty pid list,
 * while the index-based flag comes from a separate argument rather than the JSON.
 */
package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class GetMultipleFilterableObjectInfoRequiredFacets
{
	private static final String strTraceKey = "ConfigWebServicesModeler";
	private List<String> pidList;
	/**
	 * view and domains start as empty strings and stay so when "output" is missing; view also
	 * stays empty when a configuration revision is given.
	 */
	private String view = "";
	private String domains = "";
	/**
	 * targetFormat and withDescription remain null without an "output" object; with one they are
	 * defaulted below to "XML" and "NO".
	 */
	private String targetFormat;
	private String withDescription;
	private String version;
	private JsonObject outputJsonObj;
	private Map<String, String> xsltParamMap = new HashMap<String, String>();
	private String configurationRevisionPID = null;
	private boolean bIndexBased = false;
	/**
	 * Filled from the domains and view strings; "All" adds both values, evolution before variant
	 * and current before projected, and the lists stay empty when the matching string was never
	 * read.
	 */
	private List<CfgDomain>			 listOfConfigDomains = new ArrayList<CfgDomain> ();
	private List<CfgExpressionView>  listOfConfigViews   = new ArrayList<CfgExpressionView> ();
	/**
	 * Null unless an "output" object is present.
	 */
	private EnumTypeExpr			 enumTypeExprFormat = null;

	public GetMultipleFilterableObjectInfoRequiredFacets ( String strJSON , String strIndexBased) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "GetMultipleFilterableObjectInfoRequiredFacets");

		try {

			ConfigTrace.Trace(strTraceKey, "GetMultipleFilterableObjectInfoRequiredFacets strJSON : |" + strJSON + " |");

			ConfigWebServicesHelper jsonParser = new ConfigWebServicesHelper();

			JsonObject jsonInputObj = jsonParser.getJsonObjectFromJsonString(strJSON);

			ConfigTrace.Trace(strTraceKey, "GetMultipleFilterableObjectInfoRequiredFacets Output Json object : |"
					+ jsonInputObj.toString() + " |");

			// Version must match "1.3" or "2.0" exactly; trimming is only used for the emptiness
			// test, so " 1.3" passes that test but then fails the match.
			if (jsonInputObj.containsKey("version")) {

				version = jsonInputObj.getString("version");

				if (version != null && !version.trim().isEmpty()) {

					if (version.equals("1.3") || version.equals("2.0")) {

					} else {

						throw new Exception(
								"ERROR : GetMultipleFilterableObjectInfoRequiredFacets - Given version is incorrect : "
										+ version + ".  The expected version is : \"1.3\", \"2.0\"");

					}

				} else {
					throw new Exception(
							"ERROR : GetMultipleFilterableObjectInfoRequiredFacets - Mandatory attribute \"version\" is Empty or null....!");
				}
			} else {
				throw new Exception(
						"ERROR : GetMultipleFilterableObjectInfoRequiredFacets - Mandatory attribute \"version\" is not present in the input JSON....!");
			}

			if (jsonInputObj.containsKey("pidList")) {

				JsonArray jsonArrayPIDList = jsonInputObj.getJsonArray("pidList");

				if (jsonArrayPIDList != null && jsonArrayPIDList.size() > 0) {

					pidList = new ArrayList<String>();
					String strPID = "";

					// Each entry must be a non-empty JSON string; getString throws
					// ClassCastException for any other JSON type, and the first empty entry aborts
					// the whole request, so pidList is never left partial.
					for (int i = 0; i < jsonArrayPIDList.size(); i++) {

						strPID = jsonArrayPIDList.getString(i);

						if (strPID != null && !strPID.isEmpty()) {

							pidList.add(strPID);

						} else {

							throw new Exception(
									"ERROR : At least one of the physicalid in pidList attribute is empty or null.");
						}
					}

				} else {

					throw new Exception(
							"ERROR : GetMultipleFilterableObjectInfoRequiredFacets - Mandatory attribute \"pidList\" is Empty or null....!");

				}

			} else {
				throw new Exception(
						"ERROR : GetMultipleFilterableObjectInfoRequiredFacets - Mandatory attribute \"pidList\" is not present in the input JSON....!");
			}

			// Optional; a non-empty value switches off the view checks below, and an empty string
			// counts as absent.
			if ( jsonInputObj.containsKey ("configurationRev") ) {
				
				this.configurationRevisionPID =  jsonInputObj.getString ("configurationRev");
			}
			
			// getJsonObject yields null when "output" is missing, and then every output-related
			// field keeps its initial value.
			outputJsonObj = jsonInputObj.getJsonObject("output");

			if (outputJsonObj != null) {

				// The view is only read and required when no configuration revision is given.
				if ( this.configurationRevisionPID == null || this.configurationRevisionPID.isEmpty() ) {
				
					if (outputJsonObj.containsKey("view")) {

						view = outputJsonObj.getString("view");

						if (view != null && !view.isEmpty()) {

							// The check ignores case, and view keeps the caller's spelling, e.g.
							// "current"; only the enum list is normalised.
							if (view.equalsIgnoreCase("Current") || view.equalsIgnoreCase("Projected")
									|| view.equalsIgnoreCase("All")) {

							} else {

								throw new Exception(
										"ERROR : GetMultipleFilterableObjectInfoRequiredFacets : Mandatory attribute \"view\" is invalid. Expected values - Current or Projected or All");

							}

						} else {
							throw new Exception(
									"ERROR : GetMultipleFilterableObjectInfoRequiredFacets - Mandatory attribute \"view\" is Empty or null....!");
						}
					} else {
						throw new Exception(
								"ERROR : GetMultipleFilterableObjectInfoRequiredFacets - Mandatory attribute \"view\" is not present in the input JSON....!");
					}

					// Example: "all" passes validation and adds CURRENT then PROJECTED, in that
					// order.
					if ( "Current".equalsIgnoreCase (view) ) {
						
						this.listOfConfigViews.add (IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
					} else if ( "Projected".equalsIgnoreCase (view) ) {
						
						this.listOfConfigViews.add (IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
					} else if ( "All".equalsIgnoreCase (view) ) {

						this.listOfConfigViews.add (IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
						this.listOfConfigViews.add (IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
					} 
				}

				// Unlike view, domains is required whenever "output" exists, even when a
				// configuration revision is given.
				if (outputJsonObj.containsKey("domains")) {

					domains = outputJsonObj.getString("domains");

					if (domains != null && !domains.isEmpty()) {

						if (domains.equalsIgnoreCase("Evolution") || domains.equalsIgnoreCase("Variant")
								|| domains.equalsIgnoreCase("All")) {

						} else {

							throw new Exception(
									"ERROR : GetMultipleFilterableObjectInfoRequiredFacets : Mandatory attribute \"domains\" is invalid. Expected domains - Evolution or Variant or All");

						}

					} else {
						throw new Exception(
								"ERROR : GetMultipleFilterableObjectInfoRequiredFacets - Mandatory attribute \"domains\" is Empty or null....!");
					}
				} else {
					throw new Exception(
							"ERROR : GetMultipleFilterableObjectInfoRequiredFacets - Mandatory attribute \"domains\" is not present in the input JSON....!");
				}
				
				if (  "Evolution".equalsIgnoreCase ( domains ) ) {
					
					this.listOfConfigDomains.add (IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
				} else if ( "Variant".equalsIgnoreCase ( domains ) ) {
					
					this.listOfConfigDomains.add (IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
				} else if ( "All".equalsIgnoreCase ( domains ) ) {

					this.listOfConfigDomains.add (IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
					this.listOfConfigDomains.add (IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
				}

				if (outputJsonObj.containsKey("targetFormat")) {

					targetFormat = outputJsonObj.getString("targetFormat");
				}

				// A missing or empty targetFormat becomes "XML"; a non-empty value must be TXT or
				// XML in any case and is kept as written.
				if (targetFormat != null) {

					if (!targetFormat.isEmpty()) {

						if ("TXT".equalsIgnoreCase(targetFormat) || "XML".equalsIgnoreCase(targetFormat)) {

						} else {
							throw new Exception(
									"ERROR : GetMultipleFilterableObjectInfoRequiredFacets : Incorrect value for targetFormat " + targetFormat);
						}

					} else {

						targetFormat = "XML";
					}

				} else {
					targetFormat = "XML";
				}
				
				// "TXT" in any case selects TypeXSLTransformed; every other value gives
				// TypeXML.
				this.enumTypeExprFormat = "TXT".equalsIgnoreCase ( targetFormat ) ? EnumTypeExpr.TypeXSLTransformed : EnumTypeExpr.TypeXML;

				if (outputJsonObj.containsKey("withDescription")) {

					withDescription = outputJsonObj.getString("withDescription");
				}

				// Same defaulting as targetFormat: missing or empty becomes "NO", otherwise YES or
				// NO in any case, kept as written.
				if (withDescription != null) {

					if (!withDescription.isEmpty()) {

						if ("YES".equalsIgnoreCase(withDescription) || "NO".equalsIgnoreCase(withDescription)) {

						} else {
							throw new Exception(
									"ERROR : GetMultipleFilterableObjectInfoRequiredFacets : Incorrect value for withDescription "
											+ withDescription);
						}

					} else {
						withDescription = "NO";
					}

				} else {
					withDescription = "NO";
				}

				// XSLT parameters are read only for a "TXT" target, in any case, and are ignored
				// otherwise. Each value must be a JSON string, or the cast throws
				// ClassCastException.
				if ( outputJsonObj.containsKey("xsltParamList") ) {
					
					// targetFormat is non-null here because the block above defaulted it, so this
					// call cannot fail on null.
					if ( targetFormat.equalsIgnoreCase ( "TXT" ) ) {
						
						JsonObject xslMap = outputJsonObj.getJsonObject("xsltParamList");
						
						for ( Entry <String, JsonValue> xslEntry : xslMap.entrySet () ) {
							
							xsltParamMap.put(xslEntry.getKey (), ( (JsonString) xslEntry.getValue ()).getString ());
						}
					} 
				}
			}
			
			// Only the exact string "1" enables index-based mode; null, "true" or " 1" leave it
			// false.
			if ( strIndexBased != null && strIndexBased.equals ( "1" ) ) {
				
				this.bIndexBased = true;
			}

		} catch (Exception e) {

			// TraceOut runs here on failure and after the try on success, so each construction
			// closes its trace exactly once.
			ConfigTrace.Trace(strTraceKey, e);
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}

		ConfigTrace.TraceOut(strTraceKey);
	}

	/**
	 * Cannot be null for a constructed instance, because the constructor throws without a pid
	 * list; the internal list itself is returned.
	 */
	public List<String> getPidList() {
		return pidList;
	}

	public String getView() {
		return view;
	}

	public String getDomains() {
		return domains;
	}

	public String getTargetFormat() {
		return targetFormat;
	}

	public String getWithDescription() {
		return withDescription;
	}

	public String getVersion() {
		return version;
	}

	public JsonObject getOutputJsonObj() {
		return outputJsonObj;
	}
	
	/**
	 * Returns the internal map, so changes by the caller affect this object; it is empty unless
	 * the target format is TXT and "xsltParamList" was given.
	 */
	public Map<String, String> getXsltParamMap () {
		
		return this.xsltParamMap;
	}
	
	public String getConfigurationRevisionPID () {
		
		return this.configurationRevisionPID;
	}

	public boolean getIndexBased () {
		
		return this.bIndexBased;
	}

	/**
	 * Returns the internal list directly; it is empty when no "output" object was supplied.
	 */
	public List<CfgDomain>  getCfgDomains () {
		
		return this.listOfConfigDomains;
	}

	/**
	 * Returns the internal list directly; it is empty when a configuration revision was given or
	 * "output" was missing.
	 */
	public List<CfgExpressionView>  getCfgViews () {
		
		return this.listOfConfigViews;
	}

	public EnumTypeExpr  getExprFormat () {
		
		return this.enumTypeExprFormat;
	}
}
