package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.services.OrderedString;

import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.util.MatrixException;

/**
 * HolderObjExpression
 * 
 * This class exposed the necessary generalised methods to 
 * to manage object or relationship expression
 *
 */
@SuppressWarnings("javadoc")
public abstract class HolderObjExpression {
		
	/**
	 * Get the PhysicalId of a HolderExpression or BusinessObject
	 * 
	 * @return String the PhysicalId of the object
	 */
	public abstract String getPhysicalId(Context contextUser) throws CfgException;
	
	
	/**
	 * Set the PhysicalId of a HolderExpression or BusinessObject
	 * 
	 */
	protected abstract void setPhysicalId(String physicalid) throws CfgException;
	
	/**
	 * Get the Type of a Object or Relationship
	 * 
	 * @return String 
	 */
	public abstract String getType(Context contextUser) throws CfgException, MatrixException;
	
	/**
	 * Get the Name of a Object or Relationship
	 * 
	 * @return String 
	 */
	public abstract String getName(Context contextUser) throws CfgException;

	/**
	 * Get the Attribute of an expression object or relation
	 * 
	 * @param contextUser
	 *            Context to use
	 * @param attributeName
	 *            name of the attribut to get
	 * @return Attribute the Attribute of the Expression Object or Relation
	 */
	public abstract Attribute getAttribute(Context contextUser,String attributeName) throws CfgException;
		
	/**
	 * Set the Attribute of an expression object or Relation
	 * 
	 * @param contextUser
	 *            Context to use
	 * @param attributeName
	 *            name of the attribut to set
	 * @param attributeValue
	 *            value of the attribut to set
	 */
	public abstract void setAttribute(Context contextUser,String attributeName,String attributeValue) throws CfgException;
	
	/**
	 * Get List for all Paths
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param pathType
	 *            is the path type
	 * @return List<OrderedString>
	 */
	public abstract List<OrderedString> getPaths(Context contextUser, String pathType) throws CfgException;
	
	/**
	 * Add a PLMModelConfPath (ModelConnexion)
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
	public abstract void addPath(Context contextUser, String pathType,Path.Element[] elements, AttributeList attributeList) throws CfgException;
	
	/**
	 * Delete all paths of the specified pathtype of a BusinessObject
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param pathType
	 *            is the path type
	 */
	public abstract void removePaths(Context contextUser, String pathType) throws CfgException;	
	
	/**
	 * Get the context model identifier attached to the Expression object
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @return List<String> SvAppContextualExpInfos
	 */
	public abstract List<String> retrieveExpressionModelIds(Context contextUser) throws CfgException;
	
	/**
	 * Add Business Interface on Business Object
	 * 
	 * @param interfaceName
	 *            is the name of the Business Interface to add
	 */
	public abstract boolean addInterface(Context contextUser,String interfaceName) throws CfgException;	
	
	/**
	 * Delete the object
	 */
	public abstract void delete(Context contextUser) throws CfgException ;
	
	/**
	 * Get List for all Paths of an object or a relationship
	 * 
	 * @param contextUser
	 *            is a pointer on a context
	 * @param pathType
	 *            is the path type
	 * @return List<OrderedString>
	 */
	public abstract List<OrderedString> getPaths(Context contextUser, String pathType, EnumDirection direction)
			throws CfgException;


	/**
	 * fromSide picks the from or to side. string filters by relationship type, and null or empty
	 * means every type. The relationship implementation always throws.
	 */
	public abstract List<HolderRelationShipExpression> getRelationships(Context listIn, boolean fromSide, String string)
			throws MatrixException, CfgException;

	
	/**
	 * Reads all given selectables in one query and maps each one to its values. On empty results
	 * the business-object version omits the key, while the relationship version maps it to an
	 * empty list.
	 */
	public abstract Map<String, List<String>> getSelectables(Context cntx, List<String> strings) throws MatrixException, CfgException;
	
	
}
