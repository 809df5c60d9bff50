package com.lanvebex.plm.config.baseentity.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.services.ConfigPathServices;
import com.lanvebex.plm.config.expression.services.OrderedString;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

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

/**
 * Holder class for Relationship object
 */
public class HolderRelationShipExpression extends HolderObjExpression {

	/**
	 * Trace category
	 */
	private static final String								CONFIG_TRACE_ENTITY_LEVEL_FILE	= "ConfigExpressionModeler";

	/**
	 * Wrapped Relationship object
	 */
	protected Relationship									mRelationShip					= null;
	/**
	 * PID of wrapped object
	 */
	protected String										relationshipPID 				= null;

	/**
	 * Constructor
	 * @param iContext context
	 * @param iRelationship relationship 
	 */
	public HolderRelationShipExpression(Context iContext, Relationship iRelationship) {
		// Stores the relationship as given without opening it; getFromId and getType open it on
		// first use, while getName reads it as it is.
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "HolderRelationShipExpression");
		this.mRelationShip = iRelationship;
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
	}

	/**
	 * Constructor
	 * @param context context
	 * @param holderRelIdentifier name, dsid, physicalid of input relationship
	 * @throws CfgException if error
	 */
	public HolderRelationShipExpression(Context context, String holderRelIdentifier) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "HolderRelationShipExpression");
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "holderRelIdentifier : " + holderRelIdentifier);
		try {
			// The identifier may be a name, dsid or physical id. The relationship is opened
			// immediately, so an unknown identifier fails here as ErrorObjectNotFound, with the
			// identifier in the message.
			mRelationShip = new Relationship(holderRelIdentifier);
			mRelationShip.open(context);
		} catch (MatrixException e) {
			// Every exit calls TraceOut before it returns or throws, so TraceIn and TraceOut stay
			// paired in the trace. Any new return or throw must do the same.
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(e, EnumCfgException.ErrorObjectNotFound,"Relationship identifier:"+holderRelIdentifier);
		}
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
	}

	/**
	 * Retrieve object physical id
	 * 
	 * @param context context
	 * @return {@link String} corresponding to physical id or null
	 * @throws CfgException if error
	 */
	public String getPhysicalId(Context context) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "getPhysicalId");
		// The physical id is fetched once and then cached. A value already given through
		// setPhysicalId is returned without any query.
		if (null == relationshipPID) {
			try {

				// Looked up by relationship name with a single select, and only the first row is
				// read.
				RelationshipWithSelectList relProxyObjList = Relationship.getSelectRelationshipData(context,
						new String[] {mRelationShip.getName()}, new StringList("physicalid"));
				RelationshipWithSelect relSelProxyObj = (RelationshipWithSelect) relProxyObjList.getElement(0);
				relationshipPID = relSelProxyObj.getSelectData("physicalid");
			} catch (MatrixException e) {
				ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
				throw new CfgException(e, EnumCfgException.ErrorGetSetData);
			}
		}
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "Physical ID : " + relationshipPID);
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		return relationshipPID;
	}

	/**
	 * Retrieve object name
	 * 
	 * @param context
	 * @return {@link String} corresponding to the object name
	 */
	public String getName(Context context) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "getName");
		// Reads the name from the wrapped object without opening it.
		String name = mRelationShip.getName();
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "Name : " + name);
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		return name;
	}

	/**
	 * Retrieve from id of this relationship
	 * 
	 * @param context
	 * @return {@link String} corresponding to the from object id
	 */
	public String getFromId(Context context) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "getFromId");
		// Reading the from end needs the relationship open, so it is opened here if needed.
		openBuRelIfNotAlreadyOpen(context);
		String fromId = mRelationShip.getFrom().getObjectId();
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "FromId : " + fromId);
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		return fromId;
	}

	/**
	 * Retrieve the attribute specified based on the name
	 * 
	 * @param context
	 * @param attributeName attribute name to search
	 * @return {@link Attribute} found based on the name
	 * @throws CfgException
	 */
	public Attribute getAttribute(Context context, String attributeName) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "getAttribute");
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "attributeName : " + attributeName);
		// Null or empty names are rejected before any database call.
		if (null == attributeName || attributeName.isEmpty()) {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(EnumCfgException.ErrorGetSetAttribute, "Input attribute name is null or empty");
		}
		try {
			Attribute result = mRelationShip.getAttributeValues(context, attributeName, true);
			// A missing attribute is reported as an exception, so this implementation never
			// returns null.
			if (null == result) {
				ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
				throw new CfgException(EnumCfgException.ErrorGetSetAttribute,
						"Attribute " + attributeName + " not found on " + mRelationShip.getName());
			}
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			return result;
		} catch (MatrixException e) {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(e, EnumCfgException.ErrorGetSetAttribute);
		}
	}

	/**
	 * Sets the attribute specified based on its name
	 * 
	 * @param context
	 * @param name  name of the attribute
	 * @param value value of the attribute
	 * @throws CfgException
	 */
	public void setAttribute(Context context, String name, String value) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "setAttribute");
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "attributeName : " + name + "  attributeValue : " + value);
		try {
			AttributeList attListToSet = new AttributeList();
			// The single name and value are wrapped in a one-element list because
			// setAttributeValues takes a list. The value is passed on unchecked.
			attListToSet.add(new Attribute(new AttributeType(name), value));
			mRelationShip.setAttributeValues(context, attListToSet);
		} catch (MatrixException e) {
			// Both the message and the full exception are traced before the exception is wrapped
			// and rethrown.
			ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "MatrixException : " + e);
			ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, e);
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(e, EnumCfgException.ErrorGetSetAttribute);
		}
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
	}

	/**
	 * Retrieve Physical ID of expression linked to this object, usually criteria
	 * 
	 * @param context
	 * @return List of physical ids
	 * @throws CfgException
	 */
	public List<String> retrieveExpressionModelIds(Context context) throws CfgException {
		// Always throws ErrorInputParameter. The same holds for the two-argument getPaths,
		// addPath, removePaths, addInterface and getRelationships below.
		throw new CfgException(EnumCfgException.ErrorInputParameter, "Not Implemented");
	}

	/**
	 * Retrieve all paths from this object
	 * 
	 * @param context
	 * @param pathType optional, add restriction on dependency type
	 * @return List of Path encapsulated in {@link OrderedString}
	 * @throws CfgException
	 */
	public List<OrderedString> getPaths(Context context, String pathType) throws CfgException {
		throw new CfgException(EnumCfgException.ErrorInputParameter, "Not Implemented");
	}

	/**
	 * Add a Configuration Path element with restriction on interface
	 * 
	 * @param context   dataLayer context
	 * @param pathType  optional, add restriction on dependency type
	 * @param iElements path elements
	 * @param connRel   connection relationship object
	 * @throws CfgException
	 */
	public void addPath(Context context, String pathType, Path.Element[] iElements, AttributeList connRel)
			throws CfgException {
		throw new CfgException(EnumCfgException.ErrorInputParameter, "Not Implemented");
	}

	/**
	 * Remove Paths from an object, can be optionnaly a path type restriction
	 * 
	 * @param context  dataLayer context
	 * @param pathType remove only Path with this pathType
	 * @throws CfgException if error
	 */
	public void removePaths(Context context, String pathType) throws CfgException {
		throw new CfgException(EnumCfgException.ErrorInputParameter, "Not Implemented");
	}

	/**
	 * Add an interface to this object. If the interface name is empty nothing will
	 * be added. If the interface already exists do nothing.
	 * 
	 * @param context       dataLayer context
	 * @param interfaceName interface name to add
	 * @return true if new interface has been added.
	 * @throws CfgException if error
	 */
	public boolean addInterface(Context context, String interfaceName) throws CfgException {
		throw new CfgException(EnumCfgException.ErrorInputParameter, "Not Implemented");
	}

	/**
	 * Disconnect this object from physical data.
	 * 
	 * @param context dataLayer context
	 * @throws CfgException if error
	 */
	public void delete(Context context) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "delete");
		try {
			// Any failure to remove is reported as ErrorObjectNotFound, whatever its cause.
			mRelationShip.remove(context);
		} catch (MatrixException e) {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(e, EnumCfgException.ErrorObjectNotFound);
		}
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
	}

	/**
	 * Retrieve all paths from this object
	 * 
	 * @param context  dataLayer context
	 * @param pathType optional, paths with this pathType are restrained
	 * @param direction direction of path
	 * @return List of Path encapsulated in OrderedString
	 * @throws CfgException if error
	 */
	public List<OrderedString> getPaths(Context context, String pathType, EnumDirection direction) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "getPaths");
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "pathType : " + pathType);
		List<OrderedString> dependsInfo = new ArrayList<>();
		// FROM delegates to the two-argument getPaths and TO to getToPaths. BOTH lists outgoing
		// paths first, then incoming ones. An exception from either call propagates unchanged.
		switch (direction) {
		case FROM:
			dependsInfo = getPaths(context, pathType);
			break;
		case TO:
			dependsInfo = getToPaths(context, pathType);
			break;
		case BOTH:
			dependsInfo = getPaths(context, pathType);
			dependsInfo.addAll(getToPaths(context, pathType));
			break;
		}
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		return dependsInfo;
	}

	/**
	 * Retrieve all paths to this object
	 * 
	 * @param context  dataLayer context
	 * @param pathType optional, paths with this pathType are restrained
	 * @return List of Path encapsulated in OrderedString
	 * @throws CfgException if error
	 */
	private List<OrderedString> getToPaths(Context context, String pathType) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "getToPaths");
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "pathType : " + pathType);
		// Unlike the optional pathType on the other getPaths, incoming paths require a non-empty
		// path type.
		if (null == pathType || pathType.isEmpty()) {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Input path type is null or empty");
		}
		List<OrderedString> result = null;
		try {
			result = ConfigPathServices.retrievePathCriteriaIdsToRel(context, mRelationShip, pathType);
		} catch (Exception e) {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(e, EnumCfgException.ErrorConfigEngineOutput);
		}
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		return result;
	}

	/**
	 * Retrieve type of this object
	 * 
	 * @param context
	 * @return {@link String} corresponding to the type name of the relationship
	 */
	public String getType(Context context) throws CfgException, MatrixException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "getType");
		openBuRelIfNotAlreadyOpen(context);
		String result = mRelationShip.getTypeName();
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "result : " + result);
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		return result;
	}
	
	/**
	 * Open object if needed
	 */
	protected void openBuRelIfNotAlreadyOpen(Context context) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "openBuRelIfNotAlreadyOpen");
		try {
			// Opening is skipped when the relationship is already open, so repeated calls cost
			// only this check.
			if (!mRelationShip.isOpen()) {
				mRelationShip.open(context);
			}
		} catch (MatrixException e) {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		}
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
	}

	/**
	 * Retrieve relations depending or needing this given object
	 * @param context context
	 * @param isFrom true will search selectables on relationship that are outgoing from this object, false means incoming
	 * @param relationshipPattern pattern of relationship to search
	 * @return List of relations
	 * @throws MatrixException in case of error
	 * @throws CfgException always, not implemented for relationships
	 **/
	public List<HolderRelationShipExpression> getRelationships(Context context, boolean isFrom,
			String relationshipPattern) throws MatrixException, CfgException {
		throw new CfgException(EnumCfgException.ErrorInputParameter, "Not implemented for rel as of now");
	}

	/**
	 * Set physical id
	 * @param relationshipPID physical id
	 */
	protected void setPhysicalId(String relationshipPID) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "setPhysicalId");
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "physicalid : " + relationshipPID);
		// The physical id can be set only once. It is accepted while unset or when equal to the
		// current value. A different value throws and leaves the cached id untouched. For example,
		// setting "A" and then "A" passes, but setting "B" afterwards throws.
		if (this.relationshipPID == null || this.relationshipPID.equals(relationshipPID)) {
			this.relationshipPID = relationshipPID;
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			return;
		}
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		throw new CfgException(EnumCfgException.ErrorGetSetData,
				"PhysicalId already exist and is different from the one given in input");
	}
	
	/**
	 * Retrieve given selectable for input holder object
	 * @param iSelectable list of selectables used
	 * @return map where key is selectable name and value the list of values
	 */
	public Map<String, List<String>> getSelectables(Context context, List<String> iSelectable) throws MatrixException, CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "getSelectables");
		// All selectables are requested in one query on the relationship name.
		StringList lSelectables = new StringList(iSelectable.toArray(new String[0]));
		RelationshipWithSelectList relProxyObjList = Relationship.getSelectRelationshipData(context,	new String[] {mRelationShip.getName()}, lSelectables);
		Map<String, List<String>> outputMap = new HashMap<>();
		
		RelationshipWithSelect relSelBus = (RelationshipWithSelect) relProxyObjList.get(0); // assuming nothing wrong on search
		for (String selectable : iSelectable) {
			StringList lCurrentSelectableRes = relSelBus.getSelectDataList(selectable);
			List<String> lListForThisSelectable = new ArrayList<String>();
			// Every requested selectable gets a key, and a selectable with no data maps to an
			// empty list, never to null. A name requested twice ends up as a single key.
			if (null != lCurrentSelectableRes) {
				lListForThisSelectable.addAll(lCurrentSelectableRes);
			} else {
				ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "Selectable for " + selectable + " did not returned anything");
			}
			outputMap.put(selectable, lListForThisSelectable);
		}
		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		return outputMap;
	}

}
