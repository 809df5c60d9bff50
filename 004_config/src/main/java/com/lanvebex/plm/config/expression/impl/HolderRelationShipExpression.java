package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.services.ConfigPathServices;
import com.lanvebex.plm.config.expression.services.OrderedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Wraps one Relationship. The path, interface and relationship-listing methods always throw, so
 * only name, type, attributes, delete and to-side paths reach the database.
 */
@SuppressWarnings("javadoc")
public class HolderRelationShipExpression extends HolderObjExpression {
	
	/**
	 * Used only to log setAttribute failures before they are rethrown.
	 */
	protected final static XLogger _log = XLoggerFactory.getXLogger("ConfigExpressionModeler");
	
	private Relationship mRelationShip = null;
	/**
	 * Cached physical id. It stays null until getPhysicalId fills it with a single select query.
	 */
	private String mPhysicalid = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            is a context of transaction
	 * @param relid
	 *            is the identifier of the relationship
	 * @exception CfgException .
	 */
	public HolderRelationShipExpression(Context context, String relid)
			throws CfgException {
		try {

			this.mRelationShip = new Relationship(relid);
			// Opening here makes a bad id fail at construction as ErrorObjectNotFound, with the id
			// in the message.
			this.mRelationShip.open(context);
		}catch (MatrixException e) {
			throw new CfgException(e,
					EnumCfgException.ErrorObjectNotFound,"Relationship identifier:"+relid);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            is a context of transaction
	 * @param rel
	 *            is the relationship of the expression
	 */
	public HolderRelationShipExpression(Context context, Relationship rel) {

		// Stored without opening. getType and getFromId open it on demand.
		this.mRelationShip = rel;
	}

	/**
	 * Get the PhysicalId of a HolderExpression
	 * 
	 * @return String the PhysicalId of the HolderExpression
	 */
	public String getPhysicalId(Context contextUser) throws CfgException {

		// Step 1: Get the PhysicalId if it is not already loaded
		if (null == mPhysicalid) {

			try {

				// The row is selected by the relationship's name value, and the first row's
				// "physicalid" is cached.
				RelationshipWithSelectList ml = Relationship.getSelectRelationshipData(contextUser,
						new String[]{mRelationShip.getName()},new StringList("physicalid"));

				mPhysicalid = 
						(String) (((RelationshipWithSelect)ml.getElement(0)).getSelectData("physicalid"));

			} catch (MatrixException e) {
				throw new CfgException(e, EnumCfgException.ErrorGetSetData);
			}
		}
		return this.mPhysicalid;
	}

	/**
	 * Get the Name of a Configuration Object
	 * 
	 * @return String the Name of the HolderExpression
	 */
	public String getName(Context contextUser) throws CfgException {
		return this.mRelationShip.getName();
	}
	
	/**
	 * Get the ObjectId of the from side of the relationship
	 * 
	 * @return String the ObjectId of the from object
	 */
	public String getFromId(Context contextUser) throws CfgException {
		
		// The relationship must be open before getFrom can return its from-side object.
		openBuRelIfNotAlreadyOpen(contextUser);

		return this.mRelationShip.getFrom().getObjectId();
	}

	/**
	 * Get the Attribute of an expression object
	 * 
	 * @param contextUser
	 *            Context to use
	 * @param attributeName
	 *            name of the attribut to get
	 * @return Attribute the Attribute of the Config Expression Object
	 */
	public Attribute getAttribute(Context contextUser, String attributeName) throws CfgException {

		if ((null == attributeName) || (attributeName.isEmpty()))
		{
			// An empty name is reported as ErrorGetSetAttribute here, not as ErrorInputParameter
			// as in the business-object version.
			throw new CfgException(EnumCfgException.ErrorGetSetAttribute, "Input attribute name is null or empty");
		}
		try {

			Attribute at = this.mRelationShip.getAttributeValues(contextUser, attributeName,true);
			
			if (null==at) throw new CfgException(EnumCfgException.ErrorGetSetAttribute, "Attribute "+attributeName + " not found on " + this.mRelationShip.getName());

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
	public void setAttribute(Context contextUser, String attributeName,
			String attributeValue) throws CfgException {

		try {
			
			// No input checks are done here; name and value go straight into the AttributeType and
			// Attribute.
			AttributeList List=new AttributeList();
			List.addElement(new Attribute(new AttributeType(attributeName), attributeValue)); 
			this.mRelationShip.setAttributeValues(contextUser, List);
            
		} catch (MatrixException e) {
			CfgException cfg = new CfgException(e,
					EnumCfgException.ErrorGetSetAttribute,
					"Configuration's attribute cannot be updated. ( Check access rights )");
			// Logged here before the rethrow, so the failure is recorded even if the caller drops
			// the exception.
			cfg.toMyLog(_log);
			throw cfg;
		}

	}

	/**
	 * Get List of String for all ConfModel Paths
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param pathType
	 *            is the path type
	 * @return List<OrderedString>
	 */
	public List<OrderedString> getPaths(Context contextUser, String pathType)
			throws CfgException {

		//not implemented
		throw new CfgException(EnumCfgException.ErrorInputParameter,
				"Not Implemented");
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
	public void addPath(Context contextUser, String pathType,
			Path.Element[] elements, AttributeList attributeList)
			throws CfgException {

		//not implemented
		throw new CfgException(EnumCfgException.ErrorInputParameter,
				"Not Implemented");
	}

	/**
	 * Delete all paths of the specified pathtype of a BusinessObject
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param pathType
	 *            is the path type
	 */
	public void removePaths(Context contextUser, String pathType)
			throws CfgException {

		//not implemented
		throw new CfgException(EnumCfgException.ErrorInputParameter,
				"Not Implemented");
	}

	/**
	 * Get the Expression model identifier attached to a context through
	 * Expression criteria Return the list
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @return List<String> Expression model identifier found
	 */
	public List<String> retrieveExpressionModelIds(Context contextUser)
			throws CfgException {

		//not implemented
		throw new CfgException(EnumCfgException.ErrorInputParameter,
				"Not Implemented");
	}

	/**
	 * Add Business Interface on Business Object
	 * 
	 * @param interfaceName
	 *            is the name of the Business Interface to add
	 * @return true if the business interface is added otherwise false (already
	 *         existing for example)
	 */
	public boolean addInterface(Context contextUser, String interfaceName)
			throws CfgException {

		//not implemented
		throw new CfgException(EnumCfgException.ErrorInputParameter,
				"Not Implemented");
	}

	/**
	 * Delete the object
	 */
	public void delete(Context contextUser) throws CfgException {

		try {

			this.mRelationShip.remove(contextUser);

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorObjectNotFound);
		}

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
	public List<OrderedString> getPaths(Context contextUser, String pathType,EnumDirection direction)
			throws CfgException {

		List<OrderedString> orderedModelIds = new ArrayList<OrderedString>();

		// Step 2: retrieve the list of ModelIds

		switch (direction) {
		case FROM:
			// Only TO reaches the database. FROM and BOTH go through getPaths(context, pathType),
			// which always throws here.
			orderedModelIds = getPaths(contextUser, pathType);
			break;
		case BOTH:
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
	private List<OrderedString> getToPaths(Context contextUser, String pathType)
			throws CfgException {

		// Step 1: input parameter tests

		if ((null == pathType) || pathType.isEmpty()) {
			throw new CfgException(EnumCfgException.ErrorInputParameter,
					"Input path type is null or empty");
		}

		// Step 2: retrieve the list of ModelIds

		List<OrderedString> orderedModelIds = null;
		try {
			// Searched by the relationship itself rather than by its physical id, so no id query
			// is needed.
			orderedModelIds = ConfigPathServices
					.retrievePathCriteriaIdsToRel(contextUser,
							this.mRelationShip, pathType);

		}

		catch (Exception e) {
			throw new CfgException(e,
					EnumCfgException.ErrorConfigEngineOutput);
		}

		return orderedModelIds;
	}


	@Override
	public String getType(Context contextUser) throws CfgException,
			MatrixException {

		openBuRelIfNotAlreadyOpen(contextUser);

		return this.mRelationShip.getTypeName();
	}

	/**
	 * Open business object or Relationship if not already open.
	 * 
	 * @param contextUser
	 * @throws CfgException
	 */
	private void openBuRelIfNotAlreadyOpen(Context contextUser)
			throws CfgException {

		try {

			// Step 1: Open the relationship if it is not already open

			if (false == this.mRelationShip.isOpen()) {
				this.mRelationShip.open(contextUser);
			}

		} catch (MatrixException me) {
			throw new CfgException(me, EnumCfgException.ErrorGetSetData);
		}

	}

	@Override
	public List<HolderRelationShipExpression> getRelationships(Context context,
			boolean fromSide, String relType) throws MatrixException,
			CfgException {
		// Always throws, whatever the side or type.
		throw new CfgException(EnumCfgException.ErrorInputParameter, "Not implemented for rel as of now");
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
		// The row is selected by the relationship's name value, as in getPhysicalId; its only row
		// is read below.
		RelationshipWithSelectList list = Relationship.getSelectRelationshipData(cntx, new String[] { mRelationShip.getName() }, sl);
		Map<String, List<String>> map = new HashMap<>();
		RelationshipWithSelect rws = (RelationshipWithSelect) list.get(0);
		for (String selectable : strings) {
			StringList vals = rws.getSelectDataList(selectable);
			List<String> mapValues = new ArrayList<>();
	        if (vals != null) {
	            mapValues.addAll(vals);
	        }
			else {
				System.out.println("Selectable for "+selectable+" did not returned anything");
			}
	        // Every requested selectable gets a key. Missing data maps to an empty list, and a
	        // line is printed to standard output.
	        map.put(selectable, mapValues);
		}
   		return map;	
	}
}
