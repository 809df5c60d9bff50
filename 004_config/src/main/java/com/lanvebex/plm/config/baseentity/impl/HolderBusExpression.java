/*
 * Wraps one business object so that configuration-expression code can read and change its name,
 * attributes, interfaces, relationships and typed paths. The object comes from a caller, from an
 * identifier resolved in the constructor, or from the static create method, and most methods
 * delegate to it and turn any MatrixException into a CfgException with a matching error kind. Path
 * lookups go through ConfigPathServices, and a cached physical ID is shared by getPhysicalId,
 * setPhysicalId and getToPaths. Every public method traces entry and exit, and each early return
 * or throw first closes its trace.
 */
package com.lanvebex.plm.config.baseentity.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.services.ConfigPathServices;
import com.lanvebex.plm.config.expression.services.OrderedString;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MqlUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.ComposeeParameters;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.Relationship;
import matrix.db.RelationshipList;
import matrix.db.RelationshipType;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Reference to a business object
 */
public class HolderBusExpression extends HolderObjExpression {


  /**
   * Set only by the first and third constructors and by create; the context-only constructor
   * leaves it null, and nearly every method dereferences it directly.
   */
  protected BusinessObject mBusinessObject = null;
  /**
   * Filled by the string constructor when the input has no dot, lazily by getPhysicalId, or once
   * by setPhysicalId, which refuses to replace it with a different value.
   */
  protected String ReferencePhysicalID = null;  // physical ID of the business object


  /**
   *
   * Constructor from an existing business object
   *
   * @param context                , IN , Context
   * @param businessObject         , IN , Business object to hold
   */
  public HolderBusExpression( Context context, BusinessObject businessObject ) {
    // The context is not used; the given object is held as is, without being opened or checked.
    ConfigTrace.TraceIn("ConfigExpressionModeler", "HolderBusExpression");
    mBusinessObject = businessObject;
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }
  
  /**
   * Constructor without business object
   *
   * @param context                , IN , Context
   */
  public HolderBusExpression( Context context ) {
    // Leaves both fields null, so a holder built this way needs its object set by a subclass or
    // caller before the delegating methods are used.
    ConfigTrace.TraceIn("ConfigExpressionModeler", "HolderBusExpression");
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }

  /**
   * Constructor knowing the physical ID / PLM ExternalID or the unique object id of the connection
   *
   * @param context                  , IN , Context
   * @param physicalIDORExternalID   , IN , Physical ID / PLM ExternalID or unique object id of the connection which business object we need
   * @throws CfgException
   */
  public HolderBusExpression( Context context, String physicalIDORExternalID ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "HolderBusExpression");
    ConfigTrace.Trace("ConfigExpressionModeler", "holderBusIdentifier : " + physicalIDORExternalID );

    try {
      // Retrieve the unique object Id from PID in order to build a HolderBusExpression
      // if it's directly a physical ID
      String uuid = physicalIDORExternalID;
      // The presence of a dot picks how the input is read: a value with no dot is taken as a
      // physical ID and resolved through a select, while a value with a dot is passed straight to
      // BusinessObject as an object id.
      if ( ! physicalIDORExternalID.contains(".")) {
        ConfigTrace.TraceIn( "ConfigExpressionModeler", "HolderBusExpression", ".getSelectBusinessObjectData" );
        // no "." assuming this is a physical ID
        ReferencePhysicalID = physicalIDORExternalID;

        // Asking only for "id" turns the physical ID into the object id that the BusinessObject
        // constructor below expects.
        StringList selects = new StringList("id");
        BusinessObjectWithSelectList bwsl = BusinessObject.getSelectBusinessObjectData( context, new String[] {physicalIDORExternalID}, selects);

        // Only the first entry is read, since a single identifier was queried.
        BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsl.get( 0);
        uuid = bws.getSelectData("id");

        ConfigTrace.TraceOut( "ConfigExpressionModeler");
      }
      ConfigTrace.TraceIn( "ConfigExpressionModeler", "HolderBusExpression", ".BusinessObject" );
      // Both branches end here with uuid holding an object id, so the wrapped object is built the
      // same way whichever form the caller gave.
      mBusinessObject = new BusinessObject(uuid) ;
      ConfigTrace.TraceOut( "ConfigExpressionModeler");
    }
    catch ( MatrixException ex )
    {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      // Any lookup failure, including an unknown physical ID, is reported as ErrorObjectNotFound.
      throw new CfgException( ex, EnumCfgException.ErrorObjectNotFound);
    }

    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }
  
  public String getObjectId(Context context) throws Exception {
    // Delegates to the wrapped object with the caller's context.
    return mBusinessObject.getObjectId(context);
  }

  @Override
  public String getPhysicalId( Context context ) {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getPhysicalId");

    try {
      // The server is queried only while the cache is empty, so later calls return the stored
      // value without a round trip.
      if(null==ReferencePhysicalID) {
        ReferencePhysicalID = mBusinessObject.getPhysicalId(context);
      }
    }
    catch(Exception e) {
      // Errors are traced, not rethrown, so when the lookup fails and nothing was cached the
      // method returns null.
      ConfigTrace.Trace("ConfigExpressionModeler", e);
    }

    ConfigTrace.Trace("ConfigExpressionModeler", "Physical ID : " + ReferencePhysicalID);
    ConfigTrace.TraceOut("ConfigExpressionModeler");

    return ReferencePhysicalID;
  }

  @Override
  public String getName( Context context ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getName");
    try {
      // Opening loads the object's data; a failure is reported as CfgException.
      mBusinessObject.open( context);
    } catch (Exception ex) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException( ex, EnumCfgException.ErrorGetSetData);
    }
    String name = mBusinessObject.getName();
    ConfigTrace.Trace("ConfigExpressionModeler", "Name : " + name);
    ConfigTrace.TraceOut("ConfigExpressionModeler");

    return name;
  }
  
  public void setName( Context context, String name ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "setName");
    
    ConfigTrace.Trace("ConfigExpressionModeler", "Name : " + name);
    
    try{
      // Renames through a DomainObject built from the same id; any failure is traced and reported
      // as CfgException.
      DomainObject dobj = new DomainObject(mBusinessObject.getObjectId());
      dobj.setName(context, name);
      // Runs after the rename so the wrapped object is updated through the caller's context as
      // well.
      mBusinessObject.update(context);
    }catch(Exception e) {
      ConfigTrace.Trace("ConfigExpressionModeler", e);
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException( e, EnumCfgException.ErrorGetSetData);
    }
    
    ConfigTrace.TraceOut("ConfigExpressionModeler");

  }


  @Override
  public Attribute getAttribute( Context context, String attribute) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getAttribute");
    ConfigTrace.Trace("ConfigExpressionModeler", "Attribute name : " + attribute);
    Attribute actualAttribute;
    // A null or empty attribute name skips the lookup and falls through to the ErrorInputParameter
    // throw at the end of the method.
    if(null!=attribute && !attribute.isEmpty()) {
      try {
        // The third argument is passed as true; a null result is treated as a missing attribute
        // and reported with its name.
        actualAttribute = mBusinessObject.getAttributeValues( context, attribute, true);
        if(null==actualAttribute) {
          ConfigTrace.TraceOut("ConfigExpressionModeler");
          throw new CfgException(EnumCfgException.ErrorGetSetAttribute, "Attribute "+attribute+" not found");
        }
        ConfigTrace.Trace("ConfigExpressionModeler", "Attribute value: " + actualAttribute.getValue());
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return actualAttribute;
      }
      catch ( MatrixException ex ) {
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        throw new CfgException( ex, EnumCfgException.ErrorGetSetAttribute);
      }
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    throw new CfgException(EnumCfgException.ErrorInputParameter, "Input attribute name is null or empty");
  }


  @Override
  public void setAttribute( Context context, String attribute, String value ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "setAttribute");
    ConfigTrace.Trace("ConfigExpressionModeler", "Attribute name : " + attribute + "  Attribute value : " + value);
    // An empty value is accepted and written; only a null value, or a null or empty name, is
    // rejected.
    if(null!=attribute && !attribute.isEmpty() && null!=value) {
      try {
        // Server errors on the write come back as ErrorGetSetAttribute, the same kind getAttribute
        // uses.
        mBusinessObject.setAttributeValue( context, attribute, value);
      } catch (MatrixException ex) {
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        throw new CfgException( ex, EnumCfgException.ErrorGetSetAttribute);
      }
    } else {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorInputParameter, "Input attribute name or value is null or empty");      
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }
  
  @Override
  public void addPath( Context context, String pathType, Path.Element[] pathElements, AttributeList pathAttributes ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "addPath");
    // Only the path type is checked; pathElements is dereferenced unchecked in the trace loop
    // below, and pathAttributes is passed on as given.
    if(null==pathType || pathType.isEmpty()) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
    }
    ConfigTrace.Trace("ConfigExpressionModeler", "pathType : " + pathType + "  pathAttributes : " + pathAttributes);
    int i;
    int eb = pathElements.length;
    // Traces each element's type, physical ID and order before the path is created, so a failing
    // call can be matched to its input.
    for( i=0; i<eb; i++ ) {
      ConfigTrace.Trace("ConfigExpressionModeler", "pathElements["+i+"] : type " + pathElements[i].Type + "   PID " + pathElements[i].PhysicalId + "   order " + pathElements[i].order);
    }
    try {
      mBusinessObject.addPath(context, pathType, pathElements, pathAttributes);
    }
    catch ( MatrixException ex ) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException( ex, EnumCfgException.ErrorGetSetData);
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }

  /**
   * Same creation as the four-argument addPath, but keeps the returned path id and then stamps a
   * proxystamp on the path's first element.
   */
  public String addPath( Context context, String pathType, Path.Element[] pathElements, AttributeList pathAttributes, String proxystamp ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "addPath");
    ConfigTrace.Trace("ConfigExpressionModeler", "pathType : " + pathType + "  proxystamp : " + proxystamp + "  pathAttributes : " + pathAttributes);
    if(null==pathType || pathType.isEmpty()) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
    }
    ConfigTrace.Trace("ConfigExpressionModeler", "proxystamp : " + proxystamp);
    String pathId = null;
    try {
      // creation of path
      pathId = mBusinessObject.addPath(context, pathType, pathElements, pathAttributes);
      ConfigTrace.Trace("ConfigExpressionModeler", "pathId : " + pathId);

      // update of proxystamp
      final String MQL_QUERY = "modify path $1 element $2 proxystamp $3";
      boolean isJpo = true;
      String[] mqlParams = new String[]{pathId, "0", proxystamp};
      // Runs only after the path exists, since its id is needed; if this command fails the path
      // has already been created and is not removed here.
      String results = MqlUtil.mqlCommand(context, MQL_QUERY, isJpo, mqlParams);
      ConfigTrace.Trace("ConfigExpressionModeler", "results : " + results);

    } catch ( MatrixException ex ) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException( ex, EnumCfgException.ErrorGetSetData);
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return pathId;
  }


  @Override
  public List<OrderedString> getPaths( Context context, String pathType ) throws CfgException {
    List<OrderedString> result;
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getPaths");
    ConfigTrace.Trace("ConfigExpressionModeler", "pathType : " + pathType);
    if(null==pathType  || pathType.isEmpty()) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
    }
    // Only two path types are served: "Expression Context" reads model ids and "Expression
    // Criteria" reads criteria ids, both from paths on this object; any other non-empty type is
    // rejected with ErrorInputParameter.
    if("Expression Context".equals(pathType)) {
      try {
        // Service failures of any kind are reported as ErrorConfigEngineOutput.
        result = ConfigPathServices.retrievePathModelIdsFromObject( context, mBusinessObject);
      } catch (Exception ex) {
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        throw new CfgException( ex, EnumCfgException.ErrorConfigEngineOutput);
      }
    }
    else if("Expression Criteria".equals(pathType)) {
      try {
        result = ConfigPathServices.retrievePathCriteriaIdsFromObject( context, mBusinessObject);
      } catch (Exception ex) {
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        throw new CfgException( ex, EnumCfgException.ErrorConfigEngineOutput);
      }
    }
    else {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorInputParameter, "Unexpected pathType "+pathType);
    }
    ConfigTrace.Trace("ConfigExpressionModeler", "result : " + result);
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return result;
  }


  @Override
  public void removePaths( Context context, String pathType ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "removePaths");
    ConfigTrace.Trace("ConfigExpressionModeler", "pathType : " + pathType);
    if(null==pathType  || pathType.isEmpty()) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
    }
    try {
      // Removes every path of the given type on this object in one call, not one path by id.
      mBusinessObject.deleteAllPaths(context, pathType);
    }
    catch ( MatrixException ex ) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException( ex, EnumCfgException.ErrorGetSetData);
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }


  @Override
  public List<String> retrieveExpressionModelIds( Context context ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "retrieveExpressionModelIds");
    List<String> result = new LinkedList<String>();
    List<OrderedString> contexts;
    try {
      // Failures here are reported as ContextNotFound rather than the ErrorConfigEngineOutput used
      // by getPaths.
      contexts = ConfigPathServices.retrievePathModelIdsFromObject( context, mBusinessObject);
    } catch (Exception ex) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException( ex, EnumCfgException.ContextNotFound);
    }
    // A null answer from the service is passed on as null, whereas an empty list gives an empty
    // result.
    if(null==contexts) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      return null;
    }

    int i;
    int e=contexts.size();
    for( i=0; i<e; i++ ) {
      result.add( contexts.get(i)._UUID );
    }
    ConfigTrace.Trace("ConfigExpressionModeler", "result : " + result);
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return result;
  }


  /**
   * Add an interface to the business object
   * Return true :
   *   -if the interface is correctly added
   * Return false :
   *   -if the interface is already set on the business object
   * Throw Exception :
   *   -if the interface name is null or empty
   *   -or if a technical problem occurs
   * @param context
   * @param interfaceName
   * @return
   * @throws CfgException
   */
  @Override
  public boolean addInterface( Context context, String interfaceName ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "addInterface");

    if(null == interfaceName || interfaceName.isEmpty()) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorInputParameter, "Interface name isn't defined");
    }

    ConfigTrace.Trace("ConfigExpressionModeler", "interfaceName : " + interfaceName);

    // Check if the interface has already been set, return false
    StringList sl = new StringList(1);
    // For an interface named X the select is "interface[X]", and its value reads "TRUE" when X is
    // already on the object.
    sl.add("interface["+interfaceName+"]");
    BusinessObjectWithSelectList slist;
    try {
      slist = BusinessObject.getSelectBusinessObjectData( context, new String[] {mBusinessObject.getObjectId()}, sl);

      // Exactly one row is expected for the single id queried; no row or several are both reported
      // as ErrorObjectNotFound.
      if(null==slist || 1!=slist.size()) {
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        throw new CfgException(EnumCfgException.ErrorObjectNotFound, "No bus retrieved by getSelectBusinessObjectData for id="+ mBusinessObject.getObjectId());
      }
    } catch (MatrixException ex) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(ex, EnumCfgException.ErrorObjectNotFound);
    }
    BusinessObjectWithSelect busws = (BusinessObjectWithSelect)slist.firstElement();
    String s = busws.getSelectData("interface["+interfaceName+"]");
    // Compared without case, so "true" and "TRUE" both count as already set and the object is left
    // unchanged.
    if("TRUE".equalsIgnoreCase(s)) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      return false;
    }

    // Add the interface to the business object
    BusinessInterface businessInterface = new BusinessInterface( interfaceName, new Vault(mBusinessObject.getVault()) );
    try {
      mBusinessObject.addBusinessInterface( context, businessInterface);
    }
    catch ( MatrixException ex ) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      // Only the add itself maps to ErrorSetConfigInterface; the lookup above reports
      // ErrorObjectNotFound.
      throw new CfgException( ex, EnumCfgException.ErrorSetConfigInterface);
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return true;
  }


  /**
   * Connects this object to another by object id and returns the new relationship wrapped in a
   * holder.
   */
  public HolderRelationShipExpression connect( Context context, String relType, boolean from, String relatedObjectId ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "connect");
    if(null==relType || relType.isEmpty() || null==relatedObjectId || relatedObjectId.isEmpty()) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      // Bad input raises the unchecked InvalidParameterException rather than CfgException, so
      // callers catching only CfgException will not see it.
      throw new InvalidParameterException("Input parameters relationType or targetId aren't defined");
    }

    ConfigTrace.Trace("ConfigExpressionModeler", "relationType : " + relType + "  targetId : " + relatedObjectId);
    Relationship relationship = null;
    try {
      // The from flag is handed to connect unchanged and decides which end of the relationship
      // this object takes; the related object is referenced by id only.
      relationship =  mBusinessObject.connect( context, new RelationshipType(relType), from, new BusinessObject(relatedObjectId)) ;
    } catch (MatrixException ex) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(ex, EnumCfgException.ErrorGetSetData);
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return new HolderRelationShipExpression( context, relationship);
  }

  /**
   * Delete the object 
   * @param context
   * @throws CfgException
   */
  @Override
  public void delete( final Context context ) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "delete");
    try {
      // remove the business object 
      mBusinessObject.remove(context);
    } catch (MatrixException ex) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(ex, EnumCfgException.ErrorObjectNotFound);
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }


  //*********************************************************************************************************************************************************************************
  // Create 
  //*********************************************************************************************************************************************************************************

  /**
   * Create a business object
   * @param context
   * @param type
   * @param name
   * @param policy
   * @return
   * @throws CfgException
   */
  public static HolderBusExpression create(Context context, String type, String name, String policy) throws CfgException
  {

    ConfigTrace.TraceIn("ConfigExpressionModeler", "create");
    ConfigTrace.Trace("ConfigExpressionModeler", "type : " + type + "  name : " + name + "  policy : " + policy);

    BusinessObject boElement = null;
    try {
    // create the business object
    boElement = new BusinessObject(type, name, null, null);
    ComposeeParameters composeeParameters = new ComposeeParameters();
    // The composer id is set to the same name as the object, and the owner relationship type is
    // fixed in the code.
    composeeParameters.setPolicy(policy)
        .setRelType("VPLMrel/PLMConnection/V_Owner")
        .setComposerId(name)
        .setName(name)
        .setVault(null); // Use vault of the OB.

    // Creation happens here; until it succeeds no holder is returned.
    boElement.createAsComposee(context, composeeParameters);
    } catch (MatrixException ex) {
      ConfigTrace.Trace("ConfigExpressionModeler", "XYZ - 08/19/2021 - IR 864326 - Test trace");
      ConfigTrace.Trace("ConfigExpressionModeler", "exception given by new BusinessObject or createAsComposee : " + ex);
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      
      // Every creation failure becomes ErrorGetSetData with a message naming the requested type.
      throw new CfgException(ex, EnumCfgException.ErrorGetSetData, "cannot create a connection of type "+type+", possibly because of P&O rights");
    }

    ConfigTrace.TraceOut("ConfigExpressionModeler");

    // return an holder expression for this business object 
    return new HolderBusExpression(context, boElement);
  }


  /**
   * Get paths of the expression. The direction of the path is specified 
   */
  @Override
  public List<OrderedString> getPaths(Context context, String pathType, EnumDirection direction)
      throws CfgException
  {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getPaths");
    // Each switch branch replaces this list, so it only holds for a direction with no matching
    // case.
    List<OrderedString> out_paths = new ArrayList<OrderedString>();

    ConfigTrace.Trace("ConfigExpressionModeler", "pathType : " + pathType);

    switch(direction) { 
      case FROM:
        // FROM reuses the two-argument getPaths, so it accepts only the two path types that method
        // serves.
        out_paths = getPaths(context, pathType);
        break;
      case TO:
        // TO looks up paths that target this object, by its physical ID.
        out_paths = getToPaths(context, pathType);
        break;
      case BOTH:
        // both side, combine the from path and the to path
        out_paths = getPaths(context, pathType);
        out_paths.addAll(getToPaths(context, pathType));
        break; 
    }

    ConfigTrace.Trace("ConfigExpressionModeler", "out_paths : " + out_paths);
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return out_paths;
  }

  /**
   * Get the path where this object is targeted
   * @param context
   * @param pathType
   * @return
   * @throws CfgException
   */
  private List<OrderedString> getToPaths(Context context, String pathType) 
      throws CfgException
  {

    ConfigTrace.TraceIn("ConfigExpressionModeler", "getToPaths");

    List<OrderedString> out_paths = null;

    if(null==pathType || pathType.isEmpty()) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
    }
    ConfigTrace.Trace("ConfigExpressionModeler", "pathType : " + pathType);

    try {
      // getPhysicalId may call the server first to fill the cache; if it yields null, that null is
      // what gets queried.
      out_paths = ConfigPathServices.retrievePathCriteriaIdsToIds( 
          context, new String[] {this.getPhysicalId(context)}, 
          pathType);
    }
    catch ( Exception ex ) {
      // Any failure, including one from the service, is reported as ErrorConfigEngineOutput.
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException( ex, EnumCfgException.ErrorConfigEngineOutput);
    }


    ConfigTrace.Trace("ConfigExpressionModeler", "out_paths : " + out_paths);
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return out_paths;
  }


  /**
   * Get from relationship
   */
  public RelationshipList getFromRelationship(Context context) 
      throws matrix.util.MatrixException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getFromRelationship");

    RelationshipList relList = mBusinessObject.getFromRelationship(context); 

    ConfigTrace.TraceOut("ConfigExpressionModeler");

    return relList;
  }




  /**
   * Get the relationship of the business object
   * @param context
   * @param fromSide
   * @param type
   * @return
   * @throws matrix.util.MatrixException
   */
  @Override
  public List<HolderRelationShipExpression> getRelationships(
    Context context, 
    boolean fromSide,
    String type) 
  throws matrix.util.MatrixException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getRelationships");
    List<HolderRelationShipExpression> relHolderList = new ArrayList<HolderRelationShipExpression>();

    ConfigTrace.Trace("ConfigExpressionModeler", "relationshipTypeFilter : " + type);

    // step 1. collect the relationship ids based on the business id selected
    StringBuilder selectStatement = new StringBuilder();

    // from or to side
    selectStatement.append ( fromSide ? "from" : "to" );

    // filter type specified
    if( type != null && !type.isEmpty()) {
      selectStatement.append("[");
      selectStatement.append(type);
      selectStatement.append("].physicalid");
    }
    else {
      selectStatement.append(".physicalid");
    }

    BusinessObjectWithSelectList busList = 
        BusinessObject.getSelectBusinessObjectData(context,
            new String[] { mBusinessObject.getObjectId() }, 
            new StringList(selectStatement.toString()) );

    // Only one object id was queried, so the first row holds every value.
    BusinessObjectWithSelect bws = (BusinessObjectWithSelect) busList.firstElement();
    StringList stringList = bws.getSelectDataList(selectStatement.toString());

    // step 2. create holder expression from each relationship id
    if (stringList != null) {

      ConfigTrace.Trace("ConfigExpressionModeler", "CFG - FIX APPLIED but not necessary");

      for(int i = 0; i < stringList.size(); i++){
        final String relid = stringList.getElement(i);
        // Each relationship is built from the physical ID read above and wrapped in its own
        // holder, keeping the select order.
        Relationship rel =new Relationship(relid);
        HolderRelationShipExpression holder = new  HolderRelationShipExpression(context, rel);

        // add the relationship
        relHolderList.add(holder);
      }
    }
    else {
      ConfigTrace.Trace("ConfigExpressionModeler", "CFG - FIX APPLIED");
    }


    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return relHolderList;
  }


  /**
   * Get the type of the business object
   * 
   * @param context
   * @return the type of the business object
   * @throws CfgException 
   * @throws MatrixException 
   */
  @Override 
  public String getType( Context context ) throws CfgException, MatrixException {
    String type; 

    ConfigTrace.TraceIn("ConfigExpressionModeler", "getType");

    openBusIfNotAlreadyOpen(context);

    type = mBusinessObject.getTypeName();

    // trace and exit
    ConfigTrace.Trace("ConfigExpressionModeler", "result : " + type);
    ConfigTrace.TraceOut("ConfigExpressionModeler");

    return type;
  }





  /**
   * Open the bus if it's not already opened
   * @param context
   * @throws CfgException
   */
  protected void openBusIfNotAlreadyOpen( Context context ) throws CfgException
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "openBusIfNotAlreadyOpen");
    try
    {
      if(!mBusinessObject.isOpen()) {
        ConfigTrace.Trace("ConfigExpressionModeler", "Business Object is not open, open it");
        mBusinessObject.open( context);
      }
    } catch (MatrixException e) {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException(e, EnumCfgException.ErrorGetSetData);
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }

  /**
   * Set the physical id of the object specification
   * @param physicalId, the backed physical id
   * @throws CfgException
   */
  @Override
  protected void setPhysicalId(String physicalId) throws CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "setPhysicalId");
    ConfigTrace.Trace("ConfigExpressionModeler", "physicalid : " + physicalId);
    // Accepted when nothing is cached yet or the value matches: with "A" cached, passing "A" keeps
    // it, while passing "B" throws ErrorGetSetData.
    if(ReferencePhysicalID==null || ReferencePhysicalID.equals(physicalId)) {
      ReferencePhysicalID = physicalId;
    }
    else
    {
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      throw new CfgException( EnumCfgException.ErrorGetSetData, "PhysicalId already exist and is different from the one given in input" ) ;
    }
    
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }

  @Override
  public Map<String, List<String>> getSelectables(Context context, List<String> selectStatements) throws MatrixException, CfgException {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getSelectables");

    // The caller's list is copied into a StringList so all statements go to the server in a single
    // request.
    StringList sList = new StringList(selectStatements.toArray(new String[0]));
    BusinessObjectWithSelectList boList = BusinessObject.getSelectBusinessObjectData(context,  
        new String[] { mBusinessObject.getObjectId() }, sList);
    Map<String, List<String>> selectMap = new HashMap<String, List<String>>();

    // A single id was queried, so the first row is read.
    BusinessObjectWithSelect bws = (BusinessObjectWithSelect) boList.get(0);

    for (String cur: selectStatements) {
      StringList values = bws.getSelectDataList(cur);

      // A statement with no values is left out of the map, so callers must handle a missing key,
      // not just an empty list.
      if (values != null) {
        // The values are copied into a plain ArrayList, so the returned lists are independent of
        // the StringList.
        List<String> curList = new ArrayList<String>();
        curList.addAll(values);

        selectMap.put(cur, curList);
      }

    }

    ConfigTrace.TraceOut("ConfigExpressionModeler");

    return (selectMap);
  }

}
