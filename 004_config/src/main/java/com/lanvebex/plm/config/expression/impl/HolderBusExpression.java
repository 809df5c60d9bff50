package com.lanvebex.plm.config.expression.impl;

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
 * HolderBusExpression
 * 
 * This class hold the necessary information to expose an Expression Object Class throw methods
 *
 */
public class HolderBusExpression extends HolderObjExpression {

	/**
	 * The wrapped business object that every operation reads or writes through. The id constructor
	 * opens it; the BusinessObject constructor stores it as given, so getType opens it on demand.
	 */
	private BusinessObject mBusinessObject = null;
	/**
	 * Cached physical id. It stays null until known, and getPhysicalId then fills it with a single
	 * select query.
	 */
	private String mPhysicalid = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            is a context of transaction
	 * @param physicalid
	 *            is the identifier of the expression
	 * @exception CfgException .
	 */
	public HolderBusExpression(Context context, String physicalid) throws CfgException {
		try {

			mBusinessObject = new BusinessObject(physicalid);

			// Opening here makes an unknown or unreadable id fail at construction as
			// ErrorObjectNotFound, not on first use.
			mBusinessObject.open(context);

			// set the id if and only if the input parameter is a physicalid

			if (false == physicalid.contains(".")) {
				// The input is cached only when it contains no dot. Otherwise getPhysicalId reads
				// the "physicalid" selectable on its first call.
				mPhysicalid = physicalid;
			}

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorObjectNotFound);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            is a context of transaction
	 * @param rbo
	 *            is the business object of the expression
	 */
	public HolderBusExpression(Context context, BusinessObject rbo) {
		// Stored without opening. getType opens it on demand, and getPhysicalId resolves the id by
		// query because nothing is cached here.
		mBusinessObject = rbo;
	}

	/**
	 * Get the PhysicalId of a HolderExpression
	 * 
	 * @return String the PhysicalId of the HolderExpression
	 */
	public String getPhysicalId(Context context) throws CfgException {

		if (null == mPhysicalid) {

			try {

				// A one-id select. The first row's "physicalid" value is cached so later calls
				// skip the query.
				BusinessObjectWithSelectList ml = BusinessObject.getSelectBusinessObjectData(context,
						new String[] { mBusinessObject.getObjectId(context) }, new StringList("physicalid"));

				mPhysicalid = (String) (((BusinessObjectWithSelect) ml.firstElement()).getSelectData("physicalid"));
			} catch (MatrixException e) {
				throw new CfgException(e, EnumCfgException.ErrorGetSetData);
			}

		}
		return mPhysicalid;
	}

	/**
	 * Get the Name of a Business Object
	 * 
	 * @return String the Name of the BusinessObject
	 */
	public String getName(Context context) throws CfgException {
		// Reads the name held by the object itself; the context is not used.
		return mBusinessObject.getName();
	}
	
	public void setName(Context context, String name) throws CfgException {
		try {
			DomainObject config = new DomainObject(mBusinessObject.getObjectId());
			config.setName(context, name);
			mBusinessObject.update(context);
		}
		catch(Exception ex) {
			throw new CfgException(ex, EnumCfgException.ErrorGetSetData);
		}
	}

	/**
	 * Get the Attribute of an expression object
	 * 
	 * @param contextUser
	 *            Context to use
	 * @param attributeName
	 *            name of the attribut to get
	 * @return Attribute the Attribute of the Expression Object
	 */
	public Attribute getAttribute(Context contextUser, String attributeName) throws CfgException {

		// Step 1: a few tests on attributeName

		if ((null == attributeName) || attributeName.isEmpty()) {
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Input attribute name is null or empty");
		}

		// Step 2: try to retrieve the attribute on the Business Object (use "true"
		// to have an ASCII value)
		try {

			Attribute at = mBusinessObject.getAttributeValues(contextUser, attributeName, true);

			if (null == at)
				throw new CfgException(EnumCfgException.ErrorGetSetAttribute,
						"Attribute " + attributeName + " not found");

			return at;

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetAttribute);
		}

	}

	/**
	 * Set the Attribute of an expression object
	 * 
	 * @param contextUser
	 *            Context to use
	 * @param attributeName
	 *            name of the attribut to set
	 * @param attributeValue
	 *            value of the attribut to set
	 */
	public void setAttribute(Context contextUser, String attributeName, String attributeValue) throws CfgException {

		// Step 1: input parameter tests

		if ((null == attributeName) || attributeName.isEmpty() || (null == attributeValue)) {
			// Only a null value is rejected, so an empty string is a valid value to write.
			throw new CfgException(EnumCfgException.ErrorInputParameter,
					"Input attribute name or value is null or empty");
		}

		// Step 2: set the attribute

		try {

			mBusinessObject.setAttributeValue(contextUser, attributeName, attributeValue);

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetAttribute);
		}

	}

	/**
	 * Add a PLMModelConfPath
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param pathType
	 *            is the path type
	 * @param elements
	 *            are the elements used to define the path
	 * @param attributeList
	 *            are the attributes of the path
	 */
	public void addPath(Context contextUser, String pathType, Path.Element[] elements, AttributeList attributeList)
			throws CfgException {

		// Step 1: input parameter test

		if ((null == pathType) || pathType.isEmpty()) {
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
		}

		// Step 2: add the path if we can

		try {

			// Only pathType is checked; elements and attributeList go to the database unchecked.
			mBusinessObject.addPath(contextUser, pathType, elements, attributeList);

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		}

	}
	
	/**
	 * Overload that also writes a proxystamp on element 0 of the new path and returns the new path
	 * id. Every exit calls TraceOut so trace nesting stays balanced.
	 */
	public String addPath(Context contextUser, String pathType, Path.Element[] elements, AttributeList attributeList, String attributeValue)
			throws CfgException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "addPath");

		// Step 1: input parameter test

		if ((null == pathType) || pathType.isEmpty()) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "proxystamp : "+attributeValue);
		String pathId = null;

		try {

			pathId = mBusinessObject.addPath(contextUser, pathType, elements, attributeList);
			ConfigTrace.Trace("ConfigExpressionModeler", "pathId = "+pathId);
			// The values are bound to $1..$3 from the array rather than spliced into the command
			// text. A failure here does not undo the addPath above.
			String results = MqlUtil.mqlCommand(contextUser, "modify path $1 element $2 proxystamp $3", true, new String[] { pathId, "0", attributeValue });
			ConfigTrace.Trace("ConfigExpressionModeler", "results = "+results);

		} catch (MatrixException e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return pathId;
	}

	/**
	 * Get List of OrderedString for all ConfModel Paths
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param pathType
	 *            is the path type
	 * @return List<OrderedString>
	 */
	public List<OrderedString> getPaths(Context contextUser, String pathType) throws CfgException {

		// Step 1: input parameter tests

		if ((null == pathType) || pathType.isEmpty()) {
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
		}

		// Step 2: retrieve the list of ModelIds

		List<OrderedString> orderedModelIds = null;
		
		// Only "Expression Context" and "Expression Criteria" are accepted; any other non-empty
		// type throws ErrorInputParameter. Any exception from either lookup becomes
		// ErrorConfigEngineOutput.
		if ("Expression Context".equals(pathType)) {
			try {
				orderedModelIds = ConfigPathServices
						.retrievePathModelIdsFromObject(contextUser, mBusinessObject);
	
			} catch (Exception e) {
				throw new CfgException(e, EnumCfgException.ErrorConfigEngineOutput);
			}
		} else if("Expression Criteria".equals(pathType)) {
			try {
				orderedModelIds = ConfigPathServices.retrievePathCriteriaIdsFromObject(contextUser, mBusinessObject);
				
			} catch (Exception e) {
				throw new CfgException(e, EnumCfgException.ErrorConfigEngineOutput);
			}
		}
		else {
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Unexpected pathType "+pathType);
		}
		return orderedModelIds;
	}

	/**
	 * Delete all paths of the specified pathtype of a BusinessObject
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param pathType
	 *            is the path type
	 */
	public void removePaths(Context contextUser, String pathType) throws CfgException {

		// Step 1: input parameter test

		if ((null == pathType) || pathType.isEmpty()) {
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
		}

		try {

			mBusinessObject.deleteAllPaths(contextUser, pathType);

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		}

	}

	/**
	 * Get the Expression model identifier attached to a context through Expression
	 * criteria Return the list
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @return List<String> Expression model identifier found
	 */
	public List<String> retrieveExpressionModelIds(Context contextUser) throws CfgException {

		// Creation of returned list
		List<String> ConfigModelsIds = new LinkedList<String>();

		// A null result from the service is returned as null, not as an empty list, so callers
		// must handle both.
		try {

			// Get the list of ModelId AND Path using the ContextualExpression
			List<OrderedString> orderedExpTableIds = ConfigPathServices
					.retrievePathModelIdsFromObject(contextUser, mBusinessObject);

			// Tests to avoid having a null object list
			if (null == orderedExpTableIds)
				return null;

			// We feed the list of ConfModels found
			for (int i = 0; i < orderedExpTableIds.size(); i++) {

				// Only the _UUID of each entry is kept, in the order the service returned them.
				ConfigModelsIds.add(orderedExpTableIds.get(i)._UUID);

			}

		} catch (Exception exe) {
			throw new CfgException(exe, EnumCfgException.ContextNotFound);
		}
		return ConfigModelsIds;
	}

	/**
	 * Add Business Interface on Business Object
	 * 
	 * @param interfaceName
	 *            is the name of the Business Interface to add
	 * @return true if the business interface is added otherwise false (already
	 *         existing for example)
	 */
	public boolean addInterface(Context contextUser, String interfaceName) throws CfgException {

		// Paired with a TraceOut on every return and throw below.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "addInterface");

		// Step 1: input parameter test
		if (null == interfaceName || interfaceName.isEmpty()) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Interface name isn't defined");
		}
		
		ConfigTrace.Trace("ConfigExpressionModeler", "interfaceName : "+interfaceName);

		// Step 2: Define transaction variables
		BusinessObjectWithSelectList ml;
		BusinessObjectWithSelect bowsObj;
		StringList selectStmts = new StringList(1);
		// The interface[name] selectable reports whether the object already carries that
		// interface; it is compared with "TRUE" below.
		selectStmts.add("interface[" + interfaceName + "]");

		// Step 3: Get all attribute of the interface
		try {

			// Exactly one row is expected. A null list or any other size is reported as
			// ErrorObjectNotFound.
			ml = BusinessObject.getSelectBusinessObjectData(contextUser, new String[] { mBusinessObject.getObjectId() },
					selectStmts);

			// check that we retrieve one and only one object
			if ((null == ml) || (1 != ml.size())) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorObjectNotFound,
						"No bus retrieved by getSelectBusinessObjectData for id=" + mBusinessObject.getObjectId());
			}

		} catch (MatrixException me) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(me, EnumCfgException.ErrorObjectNotFound);
		}

		bowsObj = (BusinessObjectWithSelect) ml.firstElement();

		// If the interface already exists we do nothing
		String res = bowsObj.getSelectData("interface[" + interfaceName + "]");
		// If the interface is already present, the method returns false with no change, so
		// repeating the call is harmless. Any other value, including null, leads to adding it.
		if ("TRUE".equalsIgnoreCase(res)) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return false;
		} else {
			// The interface is built against the object's own vault.
			BusinessInterface bi = new BusinessInterface(interfaceName, new Vault(mBusinessObject.getVault()));
			// Add the interface
			try {
				mBusinessObject.addBusinessInterface(contextUser, bi);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return true;
			} catch (MatrixException e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(e, EnumCfgException.ErrorSetConfigInterface);
			}
		}

	}

	/**
	 * Connect a BusinessObject to a Business Object identified by its id
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param relType
	 *            is the string of the Relation to join both Business Objects
	 * @param from
	 *            indicate the orientation
	 * @param toId
	 *            id of target
	 */
	public HolderRelationShipExpression connect(Context contextUser, String relType, boolean from, String toId)
			throws CfgException {

		// Step 1: input parameter test

		if ((null == relType) || relType.isEmpty() || (null == toId) || toId.isEmpty()) {
			// Unlike the other methods, bad input here raises the unchecked
			// InvalidParameterException, not CfgException.
			throw new InvalidParameterException("Input parameters relationType or targetId aren't defined");
		}

		// Step 2: connect Business Object

		Relationship rel;

		try {

			// from selects the direction of the new relationship. The target is built from toId
			// without being opened, so a bad id fails inside connect as ErrorGetSetData.
			rel = mBusinessObject.connect(contextUser, new RelationshipType(relType), from,
					new BusinessObject(toId));

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		}

		// The relationship is wrapped without being opened; its getType opens it on demand.
		return (new HolderRelationShipExpression(contextUser, rel));

	}

	/**
	 * Delete the object
	 */
	public void delete(Context contextUser) throws CfgException {

		try {

			mBusinessObject.remove(contextUser);

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorObjectNotFound);
		}

	}

	/**
	 * Create a BusinessObject as composee of another Business Object
	 * 
	 * @return HolderBusExpression
	 */
	public static HolderBusExpression create(final Context contextUser, final String type, final String name, final String vault,
			final String policy, final String composeeId) throws CfgException {

		// Create the object
		BusinessObject rbo = null;
		try {
			
			rbo = new BusinessObject(type, name, null, vault);
			// The new object is created as composee of composeeId through the V_Owner
			// relationship, in the given vault and policy. The returned holder is not opened.
			rbo.createAsComposee(contextUser, new ComposeeParameters().setPolicy(policy).setRelType("VPLMrel/PLMConnection/V_Owner")
					.setComposerId(composeeId).setName(name).setVault(vault));

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		}

		return new HolderBusExpression(contextUser, rbo);

	}

	/**
	 * Get List of OrderedString for all Paths
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param pathType
	 *            is the path type
	 * @return List<OrderedString>
	 */
	public List<OrderedString> getPaths(Context contextUser, String pathType, EnumDirection direction)
			throws CfgException {

		// Every case replaces this list. A null direction throws NullPointerException at the
		// switch.
		List<OrderedString> orderedModelIds = new ArrayList<OrderedString>();

		// Step 2: retrieve the list of ModelIds

		switch (direction) {
		case FROM:
			orderedModelIds = getPaths(contextUser, pathType);
			break;
		case BOTH:
			// For BOTH, the from-side results come first and the to-side results are appended to
			// that same list.
			orderedModelIds = getPaths(contextUser, pathType);
			orderedModelIds.addAll(getToPaths(contextUser, pathType));
			break;
		case TO:
			orderedModelIds = getToPaths(contextUser, pathType);
			break;
		}
		return orderedModelIds;
	}

	/**
	 * Get List of OrderedString for all ConfModel Paths
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param pathType
	 *            is the path type
	 * @return List<OrderedString>
	 */
	private List<OrderedString> getToPaths(Context contextUser, String pathType) throws CfgException {

		// Step 1: input parameter tests

		if ((null == pathType) || pathType.isEmpty()) {
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
		}

		// Step 2: retrieve the list of ModelIds

		List<OrderedString> orderedModelIds = null;
		try {
			// Looks up by physical id, which costs one extra query when it is not cached yet.
			orderedModelIds = ConfigPathServices.retrievePathCriteriaIdsToIds(contextUser,
					new String[] { this.getPhysicalId(contextUser) }, pathType);

		}

		catch (Exception e) {
			throw new CfgException(e, EnumCfgException.ErrorConfigEngineOutput);
		}

		return orderedModelIds;
	}

	public RelationshipList getFromRelationship(Context cntx) throws MatrixException {
		return mBusinessObject.getFromRelationship(cntx);
	}

	@Override
	public List<HolderRelationShipExpression> getRelationships(Context cntx, boolean fromSide, String name)
			throws MatrixException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getRelationships");
		List<HolderRelationShipExpression> list = new ArrayList<>();
		String fromto = (fromSide) ? "from" : "to";
		// For example, fromSide true with name "R" gives "from[R].physicalid". A null or empty
		// name gives "from.physicalid", which covers every relationship type.
		String selectable = fromto + ((null != name && !name.isEmpty()) ? "[" + name + "].physicalid" : ".physicalid");
		BusinessObjectWithSelectList listWithSelect = BusinessObject.getSelectBusinessObjectData(cntx, new String[] { mBusinessObject.getObjectId() }, new StringList(selectable));
		BusinessObjectWithSelect bows = (BusinessObjectWithSelect) listWithSelect.firstElement();
		// A null list means no matching relationship and yields an empty result. Each relationship
		// is wrapped from its physical id without opening.
		StringList physicalids = bows.getSelectDataList(selectable);
		if (null != physicalids) {
			ConfigTrace.Trace("ConfigExpressionModeler", "CFG - FIX APPLIED but not necessary");
			for (int i=0; i < physicalids.size();i++) {
				String phid = (String) physicalids.getElement(i);
				list.add(new HolderRelationShipExpression(cntx, new Relationship(phid)));
			}
		}
		else {
			ConfigTrace.Trace("ConfigExpressionModeler", "CFG - FIX APPLIED");
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return list;
	}

	@Override
	public String getType(Context contextUser) throws CfgException, MatrixException {

		// Needed for holders built from a BusinessObject, which may not be open when getTypeName
		// reads it.
		openBusIfNotAlreadyOpen(contextUser);

		return mBusinessObject.getTypeName();
	}

	/**
	 * Open business object if not already open.
	 * 
	 * @param contextUser
	 * @throws CfgException
	 */
	private void openBusIfNotAlreadyOpen(Context contextUser) throws CfgException {

		try {

			// Step 1: Open the business object if it is not already open

			if (false == mBusinessObject.isOpen()) {
				mBusinessObject.open(contextUser);
			}

		} catch (MatrixException me) {
			throw new CfgException(me, EnumCfgException.ErrorGetSetData);
		}

	}

	@Override
	protected void setPhysicalId(String physicalId) throws CfgException {
		if(mPhysicalid == null || mPhysicalid.equals(physicalId)) {
			mPhysicalid = physicalId;
		}
		else {
			throw new CfgException(EnumCfgException.ErrorGetSetData,"PhysicalId already exist and is different from the one given in input");
		}
		
	}
	
	
	@Override
	public Map<String, List<String>> getSelectables(Context cntx, List<String> strings) 
					throws MatrixException, CfgException {
		StringList sl = new StringList(strings.toArray(new String[0]));
		// All selectables are read in one query on this single object, whose only row is taken
		// below.
		BusinessObjectWithSelectList list = BusinessObject.getSelectBusinessObjectData(cntx, new String[] { mBusinessObject.getObjectId() }, sl);
		Map<String, List<String>> map = new HashMap<>();
		BusinessObjectWithSelect bows = (BusinessObjectWithSelect) list.get(0);
		for (String selectable : strings) {
			StringList vals = bows.getSelectDataList(selectable);
	        // Selectables that return no data are left out of the map, so a missing key means no
	        // value.
	        if (vals != null) {
	            List<String> out = new ArrayList<>();
	            out.addAll(vals);
	            map.put(selectable, out);
	        }
		}
   		return map;	
	}
}
