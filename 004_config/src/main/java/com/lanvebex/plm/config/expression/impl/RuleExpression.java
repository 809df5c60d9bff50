/*
 * Handles rule expressions given as XML, JSON or empty text. It stores the input unchanged as the
 * master expression, derives a compiled form and records the objects the rule depends on as
 * criteria paths on the holder. XML goes through a solver-input generator that yields both the
 * compiled text and the dependency PID lists; JSON supplies the compiled text and the PID lists
 * directly. Both routes resolve PIDs to business objects or relationships, fetch their path
 * criteria and build deduplicated path elements before passing them to the inherited path writer.
 * Compiled forms above a size threshold, or when a system property asks for it, are compressed and
 * flagged through a StoredAs attribute, which the compiled-form getter reads to decide whether to
 * decompress.
 */
package com.lanvebex.plm.config.expression.impl;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;
import static com.lanvebex.vplm.config.services.ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE;

import com.lanvebex.plm.config.baseentity.impl.HolderObjExpression;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.util.CompressionDecompressionUtil;
import com.lanvebex.plm.config.expression.itf.ConfigDictionaryObjectRecords.ConfigurationConsumedData;
import com.lanvebex.plm.config.expression.itf.ConfigDictionaryObjectRecords.ConfigurationPathObjectFeature;
import com.lanvebex.plm.config.expression.itf.ConfigDictionaryObjectRecords.ConfigurationPathObjectRelOption;
import com.lanvebex.plm.config.expression.itf.EnumStoredAs;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IRuleExpression;
import com.lanvebex.plm.config.expression.services.ConfigPathServices;
import com.lanvebex.plm.config.expression.services.ConfigXMLServices;
import com.lanvebex.plm.config.expression.services.OrderedString;
import com.lanvebex.plm.config.expression.services.SolverInput;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEvolutionBounds;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.calnera.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class RuleExpression extends MasterExpression implements IRuleExpression {
  // ------- private constants -------
  private static String VERSION = "1.0.1";
  /**
   * This header is passed together with VERSION to the XML compiled-form generator.
   */
  private static String HEADER_VERSION_CHAR = "MREV1:";
  /**
   * Hides the inherited public constant of the same name and text, so every criteria path written
   * or read in this class uses this type.
   */
  private static String PATH_TYPE_EXPRESSION_CRITERIA = "Expression Criteria";
  private static String CONNECTION_KIND = "connection";
  /**
   * Compiled forms longer than this many characters are compressed before storing, and those
   * longer than the next limit are refused.
   */
  private static final int KERNEL_MAX_SUPPORT_STRING_LENGTH = 4194304;
  /**
   * Upper bound in characters for a compiled form; it is checked before compression and used again
   * as the size limit when decompressing.
   */
  private static final int MAX_SUPPORT_STRING_LENGTH = 24117248;
  /**
   * These are the values written to the StoredAs attribute; the read side only tests for the
   * compression enum value.
   */
  private static final String STORED_AS_COMPRESSION ="Compression";
  private static final String STORED_AS_STRING ="String";
  // ------- end private constants -------

  public RuleExpression(Context iContext, HolderObjExpression inMasterObjHolder) {
    super(iContext, inMasterObjHolder);
  }
  
  @Override
  protected boolean createExtensionInterface(Context iContext) throws CfgException {
    // Adds the rule interface to the holder; setExpression calls it before writing any attribute.
    return getExpressionObjHolder().addInterface(iContext, INTERFACE_NAME_RULE_EXPRESSION);
  }
  
  @Override
  public String getCompiledForm(Context iContext) throws CfgException {
    TraceIn("MasterExpression", "getCompiledForm");
      // The inherited getter returns the text as stored and caches it that way, so a compressed
      // value is decompressed again on every call.
      String outRuleExpressionCompiledForm = checkAndGetCompiledForm(iContext, super.getCompiledForm( iContext ) );
    TraceOut("MasterExpression");
    
    return outRuleExpressionCompiledForm;
  }

  @Override
  public boolean setExpression(Context iContext, String iExpression) throws CfgException {
    TraceIn("MasterExpression", "setExpression");
    Trace("MasterExpression", "expression : " + iExpression);

    createExtensionInterface(iContext);
    // The raw input becomes the master expression before any parsing, so it is written even when a
    // branch below throws.
    setMasterExpression(iContext, iExpression);

    // Empty input clears the criteria paths and the compiled form but leaves the StoredAs
    // attribute as it was. Input that starts with neither '<' nor '{' is kept only as the master
    // expression, and the method still returns true.
    if ( iExpression.equals("") || iExpression.isEmpty() ) {
      Trace("MasterExpression", "empty expression");
      removePaths(iContext, PATH_TYPE_EXPRESSION_CRITERIA);
      setCompiledForm(iContext, "");
    } else if (iExpression.startsWith("<")) {
      Trace("MasterExpression", "XML expression");
      try {
        // The solver input carries the dependencies as PID arrays; when it is null no paths are
        // touched, but the generator below is still called with null.
        SolverInput solverInput = ConfigXMLServices.generateSolverExpression( iExpression );
        List<List<Path.Element>> dependencyPaths = new ArrayList<List<Path.Element>>();
        if ( null != solverInput ) {
          Set<String> allPIDs = new HashSet<String>();
          // Every PID of every path is gathered so that criteria for all of them can be fetched in
          // one batch.
          for ( String[] path : solverInput.dependencies ) {
            allPIDs.addAll( Arrays.asList( path ) );
          }
          dependencyPaths = getAllDependencies( iContext, allPIDs, solverInput.dependencies );
          // This replaces any earlier criteria paths with the new set.
          setDependencyPaths( iContext, PATH_TYPE_EXPRESSION_CRITERIA, dependencyPaths );
        }
        
        // The version and header strings go to the generator, and its compiled text then passes
        // through the size and compression check.
        checkAndSetCompiledForm( iContext, ConfigXMLServices.generateRuleCompiledFormStringFromSolverInput( solverInput, VERSION,  HEADER_VERSION_CHAR ));
      }
      catch(Exception e) {
        // Any failure, including a size-limit CfgException from the compiled-form check, is
        // rethrown as an input-parameter error.
        throw new CfgException(e, EnumCfgException.ErrorInputParameter);
      }
    } else if (iExpression.startsWith("{")) {
      Trace("MasterExpression", "JSON expression");
      try {
        JsonReader aJsonReader = Json.createReader(new StringReader(iExpression));
        JsonObject jsonExpressionObject = aJsonReader.readObject();
        aJsonReader.close();

        // The JSON must hold an "expression" string with the compiled form; it is stored before
        // the dependencies are read, so a bad dependency array still leaves the new compiled form
        // in place.
        String jsonCompiledExpression = jsonExpressionObject.getString("expression");
        checkAndSetCompiledForm(iContext, jsonCompiledExpression);

        // The optional "dependencies" member is an array of paths, each an array of objects with a
        // "physicalid"; without it the existing criteria paths are left unchanged.
        JsonArray jsonDependencies = jsonExpressionObject.getJsonArray("dependencies");
        if(jsonDependencies != null) {
          Set<String> allPIDs = new HashSet<String>();
          Set<String[]> uniquePaths = new HashSet<String[]>();
          BusinessObject anBusinessObject;
          for(int index=0; index<jsonDependencies.size(); index++) {
            List<String> currentPath = new ArrayList<>();
            JsonArray jsonDependenciesPath = jsonDependencies.getJsonArray(index);
            for(int pathIndex = 0; pathIndex < jsonDependenciesPath.size(); pathIndex++) {
              JsonObject jsonDependenciesPathObject = jsonDependenciesPath.getJsonObject(pathIndex);
              String currentPathPID = jsonDependenciesPathObject.getString("physicalid");

              anBusinessObject = new BusinessObject(currentPathPID);
              // A PID that exists as a business object is put at the head of the path and anything
              // else is appended. For example, the input r1, b1, b2 becomes the path b2, b1, r1.
              if ( anBusinessObject.exists( iContext ) ) {
                Trace("MasterExpression", "dependency " + currentPathPID + " is a business object, adding it at the beginning of the list");
                currentPath.add(0,currentPathPID);
              } else {
                Trace("MasterExpression", "dependency " + currentPathPID + " is a relationship, adding it at the end of the list");
                currentPath.add(currentPathPID);
              }

              allPIDs.add(currentPathPID);
            }
            // Arrays compare by identity, so this set keeps equal paths apart; duplicates are
            // dropped later in getAllDependencies using a text key.
            uniquePaths.add( currentPath.toArray( new String[ currentPath.size( ) ] ) );
          }
          
          // Paths are rebuilt from the collected PIDs and replace the earlier criteria paths.
          setDependencyPaths( iContext, PATH_TYPE_EXPRESSION_CRITERIA,
              getAllDependencies( iContext, allPIDs, uniquePaths ) );
        }
      } catch (Exception e) {
        throw new CfgException(e, EnumCfgException.ErrorInputParameter);
      }
    }    
    TraceOut("MasterExpression");
    return true;
  }
  
  /**
   * Turns PID arrays into path-element lists and drops repeated paths. PIDs are first split into
   * business objects and relationships, so criteria can be fetched per kind in two batch calls.
   */
  @SuppressWarnings("null")
  private List<List<Path.Element>> getAllDependencies(Context iContext, Set<String> iAllPIDs,
      Set<String[]> iUniquePaths) throws CfgException {
    TraceIn("MasterExpression", "getAllDependencies");
    List<List<Path.Element>> dependencyPaths = new ArrayList<List<Path.Element>>();
    try {
      Trace("MasterExpression", "All PIDs : " + iAllPIDs);
      Map<String, List<String>> idsByType = ConfigPathServices.getBusRelMap(iContext, iAllPIDs);
      List<String> allBusPIDs = idsByType.get("BUS"); 
      Trace("MasterExpression", "All bus PIDs size : " + allBusPIDs.size() + "\t contents : " + allBusPIDs);
      List<String> allRelPIDs = idsByType.get("REL"); 
      Trace("MasterExpression", "All rel PIDs size : " + allRelPIDs.size() + "\t contents : " + allRelPIDs);
      
      Map< String, Map< String, String > > criteriaForBusObjects = ConfigPathServices.getBusCriteriaForPath( iContext, allBusPIDs );
      Map< String, Map< String, String > > criteriaForRelObjects = ConfigPathServices.getRelCriteriaForPath( iContext, allRelPIDs );

      Path.Element pathElement = (Path.Element)null;
      Map< String, String > someCriteria = (Map< String, String >)null;
      List<Path.Element> newDependencyPath = (List<Path.Element>)null;
      String currentDependencyPID;
      boolean firstElement;
      Set<String> uniquePathsKey = new HashSet<String>();
      String keyForUniquePath;
      for ( String[] dependencyPath : iUniquePaths ) {

        // The key is the plain concatenation of the path's PIDs, so b1 followed by r1 gives b1r1;
        // an empty path keeps a null key.
        keyForUniquePath=null;
        for(int pathIndex=0;pathIndex<dependencyPath.length;pathIndex++) {
          String dependencyPathPID = dependencyPath[pathIndex];
          if ( null == keyForUniquePath ) {
            keyForUniquePath = dependencyPathPID;
          } else {
            keyForUniquePath += dependencyPathPID;
          }
        }
        
        Trace("MasterExpression", "path key : " + keyForUniquePath);
        if ( !uniquePathsKey.contains(keyForUniquePath) ) {
          Trace("MasterExpression", "this path is not yet created, we can proceed");
          // Each new path gets one element per PID, in the order the array gives them.
          newDependencyPath = new ArrayList<Path.Element>(dependencyPath.length );
          for(int pathIndex = 0; pathIndex < dependencyPath.length; pathIndex++) {
            currentDependencyPID = dependencyPath[pathIndex];
            Trace("MasterExpression", "nextDependency : " + currentDependencyPID );
            firstElement=true;
            // Business-object criteria are used when present and non-empty, and they clear the
            // flag passed as firstElement. Otherwise the relationship map is tried, and a PID
            // found in neither map aborts the whole call.
            someCriteria = criteriaForBusObjects.get( currentDependencyPID );
            if ( null != someCriteria && someCriteria.size() > 0) {
              firstElement=false;
            } else {
              someCriteria = criteriaForRelObjects.get( currentDependencyPID );
            }
            if ( null == someCriteria ) {
              throw new CfgException( EnumCfgException.UnknownError, "Criteria data not found" );
            }
            // The element's position in the path is passed along with the flag and the criteria.
            pathElement = ConfigPathServices.createNewPathElement( pathIndex, firstElement, someCriteria );
            newDependencyPath.add(pathElement);
          }
          dependencyPaths.add(newDependencyPath);
          uniquePathsKey.add(keyForUniquePath);
        } else {
          Trace("MasterExpression", "this path is already created, skip");
        }
      }
    } catch(Exception e) {
      // Criteria-not-found errors are wrapped here as well, so callers see an input-parameter
      // error.
      throw new CfgException(e, EnumCfgException.ErrorInputParameter);
    }
    TraceOut("MasterExpression");
    return dependencyPaths;
  }

  @Override
  public boolean setExpression(Context iContext, CfgExpressionDomain iExpressionDomain) throws CfgException {
    TraceIn("MasterExpression", "setExpression");
    boolean result=false;
    TraceOut("MasterExpression");
    return result;
  }

  public boolean setExpressions(Context iContext, CfgExpressionDomain[] iExpressionDomains) throws CfgException {
    TraceIn("MasterExpression", "setExpressions");
    boolean result=false;
    TraceOut("MasterExpression");
    return result;
  }

  @Override
  public String getExpression(Context iContext, EnumTypeExpr iTypeExpr) throws CfgException {
    // The requested expression type is ignored, and the master expression text is returned as
    // stored.
    return getMasterExpression(iContext);
  }

  @Override
  public List<String> getAttachedModels(Context iContext) throws CfgException {
    return null;
  }

  public ExpressionContext getExpressionContext(Context iContext) throws CfgException {
    return null;
  }

  public String getExpression(Context iContext, CfgDomain iDomain, EnumTypeExpr inExcludeOptions) throws CfgException {
    TraceIn("MasterExpression", "getExpression");
    String outExpression = null;
    TraceOut("MasterExpression");
    return outExpression;
  }

  public String getExpressionAndDescription(Context iContext, EnumTypeExpr iTypeExpr, boolean isFilterParameter)
      throws CfgException {
    throw new CfgException(EnumCfgException.UnknownError, "getExpression with description not implemented for RuleExpression");
  }

  public JsonObjectBuilder getExpressionAsJson(Context iContext, CfgDomain iDomain)
      throws CfgException {
    throw new CfgException(EnumCfgException.UnknownError, "getExpressionAsJson not implemented for RuleExpression");
  }

  /**
   * Reads the stored criteria paths back and turns each entry into a consumed record;
   * relationship/option records then get their feature filled in by one batch select.
   */
  public List<ConfigurationConsumedData> getConsumedDictionaryObjects(Context iContext) throws CfgException {
    TraceIn("MasterExpression", "getConsumedDictionaryObjects");
    List<ConfigurationConsumedData> outConsumedData = new ArrayList<>();

    List<OrderedString> pathData = getExpressionObjHolder().getPaths(iContext, PATH_TYPE_EXPRESSION_CRITERIA);
    Trace("MasterExpression", "paths : " + pathData);

    ConfigurationConsumedData consumedData;
    Map<String,ConfigurationPathObjectRelOption> relOptions = new HashMap<>();
    if (null != pathData) {
      try {
        for (int i = 0; i < pathData.size(); i++) {
          // Entries that match neither case come back null and are still added to the result.
          consumedData = buildConfigurationConsumedDataFromQuery(iContext, pathData.get(i));
          Trace("MasterExpression", "i : " + i + "  paths.get( i ) : " + pathData.get(i));
          if (consumedData instanceof  ConfigurationPathObjectRelOption) {
        	  ConfigurationPathObjectRelOption rawRelOption = (ConfigurationPathObjectRelOption) consumedData;
        	  // Records are keyed by the relationship's name, and the select below looks them up
        	  // by the physicalid it returns.
        	  relOptions.put(rawRelOption.relationship.getName(), rawRelOption);
          }
          outConsumedData.add(consumedData);
        }
      } catch (MatrixException e) {
        throw new CfgException(e, EnumCfgException.ErrorGetSetData);
      }
    }
    
    ConfigurationPathObjectRelOption relOption;
    String id, idFeature;
    try {
        // One query for all collected relationships returns each one's physicalid and the
        // physicalid of the Configuration Feature on its from side, which becomes that record's
        // feature.
        RelationshipWithSelectList aBusListRelationship = Relationship.getSelectRelationshipData(iContext,
                relOptions.keySet().toArray( new String[0]), new StringList(new String[] { "physicalid", "from[Configuration Feature].physicalid" }));

        for (Iterator<?> iterator = aBusListRelationship.iterator(); iterator.hasNext();) {
          RelationshipWithSelect aRelWithSelect = (RelationshipWithSelect) iterator.next();

          id = aRelWithSelect.getSelectData("physicalid");
          idFeature = aRelWithSelect.getSelectData("from[Configuration Feature].physicalid");
          Trace("MasterExpression", "id : " + id + "  idFeature : " + idFeature);
          relOption = relOptions.get(id);
          relOption.feature = new BusinessObject(idFeature);
        }
      } catch (MatrixException e) {
        throw new CfgException(e, EnumCfgException.ErrorGetSetData);
      }
      
    TraceOut("MasterExpression");
    return outConsumedData;
  }

  public CfgEvolutionBounds getExpressionBoundsForEvolution(Context iContext, boolean iFlag) throws Exception {
    throw new CfgException(EnumCfgException.UnknownError, "getExpressionBoundsForEvolution is not implemented for RuleExpressions");
  }

  /**
   * Builds a record from one stored path entry. An entry followed by another is a
   * relationship/object pair: if its kind marks a connection, the entry is the relationship and
   * the next one is the object, otherwise the roles are swapped. A lone entry becomes a feature
   * record only when its type is Configuration Feature, and null otherwise.
   */
  private static ConfigurationConsumedData buildConfigurationConsumedDataFromQuery(Context iContext, OrderedString query) throws MatrixException {
      ConfigurationConsumedData consumedData=null;
      if ( null != query.nextElement ) {
        Relationship aRelationship=null;
        BusinessObject aBusObject=null;
        if ( query.kind.equals(2) || query.kind.equals(CONNECTION_KIND)) {
          aRelationship = new Relationship(query.pid);
          aBusObject = new BusinessObject(query.nextElement.pid);
        } else {
          aRelationship = new Relationship(query.nextElement.pid);
          aBusObject = new BusinessObject(query.pid);
        }
        // The relationship is opened just long enough to load its from side and is closed in
        // finally even if that load throws.
        aRelationship.open( iContext );
        try {
          aRelationship.getFrom();
        } finally {
          aRelationship.close( iContext );
        }
        // The record pairs the relationship with the object next to it in the path.
        consumedData = new ConfigurationPathObjectRelOption( aRelationship, aBusObject );
      } else if ( query.type.equals(TYPE_CONFIGURATION_FEATURE ) ) {
        consumedData = new ConfigurationPathObjectFeature( new BusinessObject(query.pid) );
      }
      return consumedData;
    }

  protected EnumStoredAs getStoredAs(Context iContext) throws CfgException {
    TraceIn("MasterExpression", "getStoredAs");
    // The attribute name is resolved from its symbolic name on each call, and the value is read
    // from the holder each time rather than cached.
    String storedAsAttributeSymbolicName = PropertyUtil.getSchemaProperty(iContext,
            "attribute_RuleExpression.StoredAs");
    String storedAsValue = getExpressionObjHolder().getAttribute(iContext, storedAsAttributeSymbolicName).getValue();
    Trace("MasterExpression", "storedAsValue : " + storedAsValue);
    TraceOut("MasterExpression");
    return EnumStoredAs.fromValue(storedAsValue);
  }

  protected void setStoredAs(Context iContext, String iStoredAs) throws CfgException {
    TraceIn("MasterExpression", "setStoredAs");
    String storedAsAttributeSymbolicName = PropertyUtil.getSchemaProperty(iContext,
            "attribute_RuleExpression.StoredAs");
    // The attribute name is resolved the same way as in getStoredAs, so both methods address the
    // same attribute.
    getExpressionObjHolder().setAttribute( iContext, storedAsAttributeSymbolicName, iStoredAs);
    Trace("MasterExpression", "storedAs : " + iStoredAs);
    TraceOut("MasterExpression");
  }

  /**
   * Stores the compiled form, compressing it when it is too long for the kernel
   * or when compression is forced by system property.
   */
  private void checkAndSetCompiledForm(Context iContext, String iCompiledForm) throws CfgException {
    TraceIn("MasterExpression", "checkAndSetCompiledForm");
    String compiledFormToStore = iCompiledForm; 
    Trace("MasterExpression", "Manage Large Rule is enabled in 22x.FD02");
    // The length is the uncompressed character count. For example, 5,000,000 characters is above
    // 4194304 and below 24117248, so the form is compressed and flagged Compression; 1,000
    // characters is stored as String unless the property is exactly TRUE.
    int compiledExpressionLength = compiledFormToStore.length();
    Trace("MasterExpression", "compiled expression length : " + compiledExpressionLength);
    // Over-long input is refused before anything is written here, so neither StoredAs nor the
    // compiled form changes.
    if (compiledExpressionLength > MAX_SUPPORT_STRING_LENGTH) {
      throw new CfgException(EnumCfgException.ErrorInputParameter, "\"Compiled Form\" length exceeds the max supported length of " + MAX_SUPPORT_STRING_LENGTH);
    } else {
      // The property is compared case-sensitively, so only the exact text TRUE forces compression.
      String property = System.getProperty("CFG_ODT_RULEXPRESSION_COMPRESSION");
      Trace("MasterExpression", "CFG_ODT_RULEXPRESSION_COMPRESSION : " + property);
      if (compiledExpressionLength > KERNEL_MAX_SUPPORT_STRING_LENGTH || "TRUE".equals(property)) {
        Trace("MasterExpression", "Compressing compiled form before storing...");
        try {
          compiledFormToStore = CompressionDecompressionUtil.compressString(iCompiledForm);
          // StoredAs is written before the compiled form and matches the flag the getter checks to
          // decide on decompression.
          setStoredAs(iContext, STORED_AS_COMPRESSION);
        } catch (MatrixException e) {
          throw new CfgException(e, EnumCfgException.ErrorGetSetData);
        }
        Trace("MasterExpression", "Compression is done.");
      } else {
        setStoredAs(iContext, STORED_AS_STRING);
      }
    }
    // The stored text, compressed or not, also becomes the cached compiled form.
    setCompiledForm(iContext, compiledFormToStore);
    TraceOut("MasterExpression");
  }

  /**
   * Returns the compiled form, decompressing it if it was stored compressed.
   */
  private String checkAndGetCompiledForm(Context iContext, String iCompiledForm) throws CfgException {
    TraceIn("MasterExpression", "checkAndGetCompiledForm");
    Trace("MasterExpression", "Manage Large Rule is enabled in 22x.FD02");
    String outCompiledFormToReturn = iCompiledForm;
    // Only the compression value triggers decompression; any other stored value returns the text
    // unchanged.
    if (getStoredAs(iContext) == EnumStoredAs.RuleExpression_Compression) {
      Trace("MasterExpression", "Decompressing compiled form");
      try {
        // Decompression uses the same upper limit as the write side.
        outCompiledFormToReturn = CompressionDecompressionUtil.decompressString(iCompiledForm, MAX_SUPPORT_STRING_LENGTH);
      } catch (MatrixException e) {
        TraceOut("MasterExpression");
        throw new CfgException(e, EnumCfgException.ErrorGetSetData);
      }
      Trace("MasterExpression", "Decompression is done.");
    }
    TraceOut("MasterExpression");
    return outCompiledFormToReturn;
  }
}
