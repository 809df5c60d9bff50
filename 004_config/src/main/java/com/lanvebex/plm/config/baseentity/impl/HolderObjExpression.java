package com.lanvebex.plm.config.baseentity.impl;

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
 * Abstract holder of a database object used by expressions, implemented for
 * instance by {@link HolderRelationShipExpression}
 */
public abstract class HolderObjExpression {

	/**
	 * Get the type of the element
	 * 
	 * @param context dataLayer context
	 * @return type
	 * @throws CfgException in case of error.
	 * @throws MatrixException in case of errors
	 */
	public abstract String getType(Context context) throws CfgException, MatrixException;

	/**
	 * Get the name of the element
	 * 
	 * @param context dataLayer context
	 * @return name
	 * @throws CfgException in case of error.
	 */
	public abstract String getName(Context context) throws CfgException;

	/**
	 * Retrieve the attribute specified based on the name
	 * 
	 * @param context       dataLayer context
	 * @param attributeName attribute name to search
	 * @return {@link Attribute} found or null
	 * @throws CfgException in case of error.
	 */
	public abstract Attribute getAttribute(Context context, String attributeName) throws CfgException;

	/**
	 * Sets the attribute specified based on its name
	 * 
	 * @param context context
	 * @param name    name of the attribute
	 * @param value   value of the attribute
	 * @throws CfgException in case of error.
	 */
	public abstract void setAttribute(Context context, String name, String value) throws CfgException;

	/**
	 * Retrieve all paths from this object
	 * 
	 * @param context  dataLayer context
	 * @param pathType optional, add restriction on dependency type
	 * @return List of Path encapsulated in {@link OrderedString}
	 * @throws CfgException in case of error.
	 */
	public abstract List<OrderedString> getPaths(Context context, String pathType) throws CfgException;

	/**
	 * Add a Configuration Path element with restriction on interface
	 * 
	 * @param context   dataLayer context
	 * @param pathType  optional, add restriction on dependency type
	 * @param elements  path elements
	 * @param interf    interface
	 * @throws CfgException in case of error.
	 */
	public abstract void addPath(Context context, String pathType, Path.Element[] elements, AttributeList interf) throws CfgException;

	/**
	 * Remove Paths from an object, with optionnaly a path type restriction
	 * 
	 * @param context  dataLayer context
	 * @param pathType optional, add restriction on dependency type
	 * @throws CfgException in case of error.
	 */
	public abstract void removePaths(Context context, String pathType) throws CfgException;

	/**
	 * Retrieve Physical ID of expression linked to this object, usually criteria
	 * 
	 * @param context dataLayer context
	 * @return List of physical ids
	 * @throws CfgException in case of error.
	 */
	public abstract List<String> retrieveExpressionModelIds(Context context) throws CfgException;

	/**
	 * Add an interface to this object. If the interface name is empty nothing will
	 * be added. If interface already exists do nothing.
	 * 
	 * @param context      dataLayer context
	 * @param interfaceNam interface name to add
	 * @return true if new interface has been added later on.
	 * @throws CfgException in case of error.
	 */
	public abstract boolean addInterface(Context context, String interfaceNam) throws CfgException;

	/**
	 * Disconnect this object to physical data.
	 * 
	 * @param context context
	 * @throws CfgException in case of error.
	 */
	public abstract void delete(Context context) throws CfgException;

	/**
	 * Retrieve all paths from this object
	 * 
	 * @param context  dataLayer context
	 * @param pathType optional, add restriction on dependency type
	 * @param iDirection direction to apply on criteria traversal
	 * @return List of Path encapsulated in {@link OrderedString}
	 * @throws CfgException in case of error.
	 */
	public abstract List<OrderedString> getPaths(Context context, String pathType, EnumDirection iDirection)
			throws CfgException;

	/**
	 * Retrieve relations depending of this given object
	 * @param context context
	 * @param isFrom true will search selectables on relationship that are outgoing from this object, false means incoming
	 * @param relationshipPattern pattern of relationship to search
	 * @return List of relations
	 * @throws MatrixException in case of error
	 * @throws CfgException in case of error.
	 */
	public abstract List<HolderRelationShipExpression> getRelationships(Context context, boolean isFrom,
			String relationshipPattern) throws MatrixException, CfgException;

	 
	/**
	 * Retrieve physical id of the object
	 * @param context context
	 * @return physical id
	 * @throws CfgException if error
	 */
	public abstract String getPhysicalId(Context context) throws CfgException;

	/**
	 * Set physical id
	 * @param pId physical id
	 * @throws CfgException if error
	 */
	protected abstract void setPhysicalId(String pId) throws CfgException;
	
	/**
	 * Retrieve given selectable for input holder object
	 * @param context context
	 * @param iSelectable list of selectables used
	 * @return map where key is selectable name and value the list of values
	 * @throws MatrixException in case of error
	 * @throws CfgException in case of error.
	 */
	public abstract Map<String, List<String>> getSelectables(Context context, List<String> iSelectable) throws MatrixException, CfgException;


}
