/*
 * Parses one JSON request string, all inside the constructor, into validated settings for setting
 * evolution effectivities: a version, optional output options (target format, domain, view, XSLT
 * parameters) and one evolution expression per instance pid. The constructor throws on the first
 * missing or invalid field, so a built object always has a supported version and a non-empty
 * expression list. The getters then return the collected fields. For version "2.0" each expression
 * is stored as a raw string set in mapOfInstanceWithExpressions. For "1.0" and "1.1" it is wrapped
 * as an Evolution-domain expression in mapInstanceDetails, so callers must read the map that
 * matches getVersion.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This SetEvolutionEffectivitiesFacets class is used to parse the all the input data which user has passed for setting the EvolutionEffectivity Facets.
 */
public class SetEvolutionEffectivitiesFacets
{
  /*
   * Variable that is used to trace the code
   */
  private static final String			strTraceKey						= "ConfigWebServicesModeler";
  /*
   * JSON Object holding the "output" section of the input data
   */
  private JsonObject							outputJsonObj					= null;
  /** Version of the input JSON */
  private String										strVersion						= null;
  /**
   * These string defaults stay in place when the "output" section or the matching key is absent;
   * they are not copied into the domain and view lists.
   */
  private String										strTargetFormat				= "XML";
  private String										strDomain							= "All";
  private String										strView								= "All";

  /**
   * Filled only when "xsltParamList" is given and targetFormat is exactly "TXT"; otherwise it
   * stays empty.
   */
  private Map<String, String> mapXSLTParams = new HashMap<String, String>();
  /*
   * Map that contains the details of the Instances and their Domains and
   * Expressions
   */
  private Map<String, List<IConfigExpressionServices.CfgExpressionDomain>>					mapInstanceDetails		= new HashMap<String, List<IConfigExpressionServices.CfgExpressionDomain>>();

  /**
   * Filled only for version "2.0"; for "1.0" and "1.1" it stays empty and mapInstanceDetails is
   * used instead.
   */
  private Map<String, Set<String>>					mapOfInstanceWithExpressions		= new HashMap<String, Set<String>>();
  /**
   * List of Domains given by User as output Domain
   */
  private List<IConfigExpressionServices.CfgDomain>					listOfConfigDomains		= new ArrayList<IConfigExpressionServices.CfgDomain>();
  /**
   * List: list of views given by user as output view
   */
  private List<IConfigExpressionServices.CfgExpressionView>					listOfConfigViews			= new ArrayList<IConfigExpressionServices.CfgExpressionView>();
	
  /**
   * Enum form of strTargetFormat: "XML" gives TypeXML and "TXT" gives TypeXSLTransformed.
   */
  private EnumTypeExpr								enumTypeExprFormat		= EnumTypeExpr.TypeXML;
  /**
   * Holds the pids in input order and keeps duplicates, while both maps keep only one entry per
   * pid.
   */
  private List<String>	listOfInstancePIDs = new ArrayList<String>();

  /**
   * Constructor SetEvolutionEffectivitiesFacets: 
   * parses the input json to set facets
   * @param iRowData json to parse
   * @throws Exception
   */
  public SetEvolutionEffectivitiesFacets( String iRowData ) throws Exception
  {
    // Paired with TraceOut in the finally block, so the trace scope is closed on both success and
    // failure.
    ConfigTrace.TraceIn( strTraceKey , "SetEvolutionEffectivitiesFacets" ); 
    try
    {
      ConfigWebServicesHelper wsHelper = new ConfigWebServicesHelper(); 
      JsonObject jsonobj = wsHelper.getJsonObjectFromJsonString( iRowData );
      ConfigTrace.Trace( strTraceKey , "Input Json Object : |" + jsonobj + "|" );

      // The version must be present and must be a JSON string; getString on a non-string value
      // throws, and the catch below traces and rethrows it.
      if( jsonobj.containsKey( "version" ) )
      {
        strVersion = jsonobj.getString( "version" );
      }
      else
      {
        throw new Exception( "ERROR : Mandatory attribute \"version\" is not present in the input JSON." );
      }

      // Only "1.0", "1.1" and "2.0" pass; "2.0" later selects the raw-string storage branch.
      if( strVersion == null || strVersion.isEmpty() )
      {
        throw new Exception( "ERROR : Mandatory attribute \"version\" is empty or null." );
      }
      else if( !strVersion.equals( "1.0" ) && !strVersion.equals( "1.1" ) && !strVersion.equals( "2.0" ) )
      {
        throw new Exception( "ERROR : Given version is incorrect : " + strVersion
            + " The expected version are : \"1.0\", \"1.1\", \"2.0\"" );
      }

      // The "output" section is optional; without it every output setting keeps its field default.
      if( jsonobj.containsKey( "output" ) == true )
        outputJsonObj = jsonobj.getJsonObject( "output" );
      if( outputJsonObj != null )
      {
        if( outputJsonObj.containsKey( "targetFormat" ))
        {
          strTargetFormat = outputJsonObj.getString( "targetFormat" );
          // The match is case-sensitive, so "txt" is rejected.
          if( !"XML".equals(strTargetFormat) && !"TXT".equals(strTargetFormat)) {
        	  throw new Exception( "ERROR : Given targetFormat \"" + strTargetFormat + "\" is incorrect. Valid values for targetFormat are \"XML\", \"TXT\"." );        	  
          }
          // For example, "TXT" yields TypeXSLTransformed and "XML" yields TypeXML.
          enumTypeExprFormat = "TXT".equals(strTargetFormat)? EnumTypeExpr.TypeXSLTransformed : EnumTypeExpr.TypeXML;
        }
        
        if( outputJsonObj.containsKey( "domain" ) == true )
        {
          strDomain = outputJsonObj.getString( "domain" );
          if( !"Evolution".equals(strDomain) && !"Variant".equals(strDomain) && !"All".equals(strDomain)) {
        	  throw new Exception( "ERROR : Given domain \"" + strDomain + "\" is incorrect. Valid values for domains are \"Evolution\", \"Variant\", \"All\"" );        	  
          }
          if ("Evolution".equals(strDomain)) {
            listOfConfigDomains.add( IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION ); 
          } else if ("Variant".equals(strDomain)) {
            listOfConfigDomains.add( IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT ); 
          } else if ("All".equals(strDomain)) {
            // "All" expands to both Evolution and Variant, in that order.
            listOfConfigDomains.add( IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION ); 
            listOfConfigDomains.add( IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT ); 
          }
        }
        if( outputJsonObj.containsKey( "view" ) == true )
        {
          strView = outputJsonObj.getString( "view" );
          if( !"Current".equals(strView) && !"Projected".equals(strView) && !"All".equals(strView)) {
        	  throw new Exception( "ERROR : Given view \"" + strView + "\" is incorrect. Valid values for view are \"Current\", \"Projected\", \"All\"" );        	  
          }
          // "All" expands to both Current and Projected views, in that order.
          if ( "Current".equals(strView)) {
        	  listOfConfigViews.add( IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT );  
          } else if ( "Projected".equals(strView)) {
        	  listOfConfigViews.add( IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED );        		  
          } else if ( "All".equals(strView)) {
        	  listOfConfigViews.add( IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT );
        	  listOfConfigViews.add( IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED );        	  
          }
        }
        // Relies on targetFormat having been read earlier in this section; each parameter value is
        // cast to JsonString, so a non-string value throws a ClassCastException.
        if( outputJsonObj.containsKey( "xsltParamList" ) == true && "TXT".equals(strTargetFormat) )
        {
        	JsonObject ood = outputJsonObj.getJsonObject( "xsltParamList" );
        	if (ood != null) {
        		for (Map.Entry<String, JsonValue> jv : ood.entrySet()) {
        			mapXSLTParams.put(jv.getKey(), ((JsonString) jv.getValue()).getString());
        		}
        	}
        }
      }

      if( jsonobj.containsKey( "expressionList" ) == false )
      {
        throw new Exception( "ERROR : Mandatory attribute \"expressionList\" is not present in the input Json Object." );
      }
      JsonArray expressionList = jsonobj.getJsonArray( "expressionList" );
      // An empty array is rejected as well as a missing one, so at least one pid is always
      // recorded.
      if( expressionList == null || expressionList.size() <= 0 )
      {
        throw new Exception( "ERROR : Mandatory attribute \"expressionList\" is null or empty." );
      }
      for( int iIndex = 0; iIndex < expressionList.size(); iIndex++ )
      {
        JsonObject eachExpressionList = expressionList.getJsonObject( iIndex );

        List<IConfigExpressionServices.CfgExpressionDomain> domainExpressionList = new ArrayList<IConfigExpressionServices.CfgExpressionDomain>();
        String iPID = null;
        String iEvolutionValue = "";

        if( eachExpressionList.containsKey( "pid" ) == false )
          throw new Exception( "ERROR : Mandatory attribute \"pid\" is not present in the input Json Object." );
        iPID = eachExpressionList.getString( "pid" );
        if( iPID == null || iPID.isEmpty() )
          throw new Exception( "ERROR : Mandatory attribute \"pid\" is null or empty." );
        // The pid is recorded before its EvolutionContent is checked; a later failure still aborts
        // the whole constructor.
        listOfInstancePIDs.add(iPID);

        if( eachExpressionList.containsKey( "EvolutionContent" ) == false )
          throw new Exception( "ERROR : Mandatory attribute \"EvolutionContent\" is not present in the input Json Object." );
        iEvolutionValue = eachExpressionList.getString( "EvolutionContent" );

        if( iEvolutionValue == null || iEvolutionValue.isEmpty() )
          throw new Exception( "ERROR : Mandatory attribute \"EvolutionContent\" is null or empty." );

        // Example: with version "2.0", {"pid":"A","EvolutionContent":"X"} stores A -> {"X"}; with
        // "1.1" it stores A -> [X as an Evolution expression].
        if ("2.0".equals(strVersion)) {
          // 2.0 case
          Set<String> aSet = new HashSet<String>();
          aSet.add(iEvolutionValue);
          // put replaces any earlier entry for the same pid. For example, pid A given with X and
          // then Y leaves A -> {"Y"}, while listOfInstancePIDs holds A twice.
          mapOfInstanceWithExpressions.put(iPID, aSet);
        } else {
          // Versions before "2.0" always attach the content to the Evolution domain, resolved
          // through the helper.
          domainExpressionList.add(IConfigExpressionServices.CfgExpressionDomain.set(iEvolutionValue, wsHelper.getCfgDomain("Evolution")));
          mapInstanceDetails.put( iPID, domainExpressionList );
        }
      }
    }
    catch( Exception e )
    {
      // The message and the exception are traced separately, then the same exception is rethrown
      // unchanged.
      ConfigTrace.Trace( strTraceKey , e.getMessage() );
      ConfigTrace.Trace( strTraceKey , e );
      throw e;
    }
    finally
    {
      ConfigTrace.TraceOut( strTraceKey );
    }
  }

  /**
   * @return the outputJsonObj
   */
  public JsonObject getOutputJsonObj()
  {
    return outputJsonObj;
  }

  /**
   * @return the strVersion
   */
  public String getVersion()
  {
    return strVersion;
  }

  /**
   * @return the strTargetFormat (XML or TXT)
   */
  public String getTargetFormat()
  {
    return strTargetFormat;
  }

  /**
   * @return the strDomain (All, Evolution or Variant)
   */
  public String getDomain()
  {
    return strDomain;
  }
	  
  /**
   * @return the strView (All, Current or Projected)
   */
  public String getView()
  {
    return strView;
  }
  
  /**
   * @return the map of xslt params 
   */
  public Map<String, String> getXSLTParams()
  {
    // Returns the internal map itself, so changes made by the caller are visible through this
    // object.
    return mapXSLTParams;
  }
	  
  /**
   * @return the mapInstanceDetails
   */
  public Map<String, List<IConfigExpressionServices.CfgExpressionDomain>> getMapInstanceDetails()
  {
    return mapInstanceDetails;
  }

  /**
   * @return the mapOfInstanceWithExpressions
   */
  public Map<String, Set<String>> getMapOfInstanceWithExpressions()
  {
    return mapOfInstanceWithExpressions;
  }

  
  /**
   * @return the domain list (Evolution and/or Variant)
   */
  public List<IConfigExpressionServices.CfgDomain> getDomains(){
	// Empty when the input has no "output.domain", even though getDomain then reports "All".
	return this.listOfConfigDomains;
  }
  
  /**
   * @return the views list (Current and/or Projected)
   */
  public List<IConfigExpressionServices.CfgExpressionView> getViews(){
    // Empty when the input has no "output.view", even though getView then reports "All".
    return this.listOfConfigViews;
  }
  
  /**
   * @return the strTargetFormat (XML or TXT) as  enum
   */
  public EnumTypeExpr getExprFormat()
  {
    return enumTypeExprFormat;
  }

  /**
   * Returns pids in input order, including any duplicates.
   */
  public List<String> getInstancePIDs() {
	  return this.listOfInstancePIDs;
	  }
}
