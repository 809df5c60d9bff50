/*
 * Writes and clears SemanticRelation paths on a holder object, using query from PathObject to find
 * the existing ones. setSemanticRelationPaths first calls removeSemanticRelationPaths with the
 * same roleSemantics, so each call replaces the paths of that role semantics rather than appending
 * to them. A null or empty roleSemantics clears every SemanticRelation path of the holder before
 * the new ones are added. Both public operations bracket their work with ConfigTrace TraceIn and
 * TraceOut calls under the ConfigExpressionModeler category.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigurationVPMProductStructureServices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Specific methods for SemanticRelation objects.
 *
 */
public final class SemanticRelationObject extends PathObject {

	// Hidden constructor for utility class
	private SemanticRelationObject () {
		
	}

	static public int setSemanticRelationPaths(Context context, HolderBusExpression holder, 
							int associatedSilentSymbolRelationID, String role, String semantics, String roleSemantics,
							List<List<Path.Element>> pathElementList) throws CfgException {
		// Delegates to the main overload with no update stamps, so every path is added without
		// one.
		return setSemanticRelationPaths(context, holder, associatedSilentSymbolRelationID, role, semantics, roleSemantics,
				 pathElementList, null);
	}

	static public int setSemanticRelationPaths(Context context, HolderBusExpression holder, 
							int associatedSilentSymbolRelationID, String role, String semantics, String roleSemantics,
							List<List<Path.Element>> pathElementList, List<String> updatestamp) throws CfgException {
		// Counts the paths added; when no exception occurs this equals the size of
		// pathElementList.
		int iCount = 0;
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setSemanticRelationPaths");
		// Removal runs before the update stamp count is checked, so the old paths are already gone
		// when a count mismatch throws.
		removeSemanticRelationPaths(context, holder, roleSemantics);
		AttributeType objIDRel = new AttributeType("IDRel");
		AttributeType objRole = new AttributeType(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_ROLE);
		AttributeType objSemantics = new AttributeType(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_SEMANTICS);
		AttributeType objRoleSemantics = new AttributeType(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_ROLE_SEMANTICS);
		AttributeType objAppIndex = new AttributeType(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_APP_INDEX);
		AttributeType objOutOfScopes = new AttributeType("OutOfScopes");
		AttributeType objLastPIDAndRole = new AttributeType("LastPIDAndRole");
		Iterator<List<Path.Element>> iterPath = pathElementList.iterator();
		List<Path.Element> pathElements;
		Path.Element lastPathElement;
		AttributeList attributeList;
		Iterator<String> iterUStamp = null;
		String sUpdateStamp=null;
	    if(null != updatestamp) {
			ConfigTrace.Trace("ConfigExpressionModeler", "updatestamp");
	    	// Stamps are matched to paths by position, so three paths need exactly three stamps.
	    	if(updatestamp.size()!=pathElementList.size()) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
	    		throw new CfgException(EnumCfgException.ErrorInputParameter,"invalid number of updatestamps");
	    	}
	    	iterUStamp = updatestamp.iterator();
	    }
		
	    int iAppIndex = 0; 
	    while(iterPath.hasNext()) {
	    	pathElements = iterPath.next();
	    	// Each inner list must be non-empty, because its last element supplies the physical id
	    	// for LastPIDAndRole.
	    	lastPathElement = pathElements.get(pathElements.size()-1);
			attributeList = new AttributeList(2);
	    	// IDRel is pre-incremented and AppIndex counts from 1. For example, with 10 passed in
	    	// and two paths, the paths get IDRel 11 and 12 and AppIndex 1 and 2.
	    	attributeList.addElement(new Attribute(objIDRel, Integer.toString(++ associatedSilentSymbolRelationID)));		
	    	attributeList.addElement(new Attribute(objRole, role));		
	    	attributeList.addElement(new Attribute(objSemantics, semantics));		
	    	attributeList.addElement(new Attribute(objRoleSemantics, roleSemantics));
		    attributeList.addElement(new Attribute(objAppIndex, String.valueOf(++iAppIndex)));		    
		    // Path extension LastPIDAndRole
		    String sLastPIDAndRole = lastPathElement.PhysicalId + '|' + role;
	    	// The value joins the last element's physical id and the role with a bar; for example
	    	// P and Ref give P|Ref.
	    	attributeList.addElement(new Attribute(objLastPIDAndRole, sLastPIDAndRole));		
			// Path extension OutOfScope
	    	StringBuffer strBuffer = new StringBuffer(pathElements.size()*2);
			// OutOfScopes holds one 0 per element, separated by bars, so three elements give
			// 0|0|0.
			strBuffer.append('0');
			for (int i = 2; i <= pathElements.size(); ++i) {
				strBuffer.append("|0");
			}
	    	attributeList.addElement(new Attribute(objOutOfScopes, strBuffer.toString()));		
			// Attach use
	    	if(null!=iterUStamp) sUpdateStamp = iterUStamp.next();

			// Without a stamp list sUpdateStamp stays null and the addPath call without a stamp is
			// used; a null entry in the list also leads to that call.
			if(null != sUpdateStamp) {
				holder.addPath(context, "SemanticRelation", pathElements.toArray(new Path.Element[pathElements.size()]), attributeList, sUpdateStamp);
			}
			else {
				holder.addPath(context, "SemanticRelation", pathElements.toArray(new Path.Element[pathElements.size()]), attributeList);
			}
	    	iCount++;
	    	}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return iCount;
	}

	static public boolean removeSemanticRelationPaths(Context context, HolderObjExpression holder, String roleSemantics) throws CfgException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "removeSemanticRelationPaths");
		// Compute all path for this object
		List<Path> pathList = query(context,holder,"SemanticRelation");
		// Returns false without touching anything when the holder has no SemanticRelation path.
		if(null == pathList || pathList.isEmpty()) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return false;
		};
		
		// Filter paths to remove
		boolean bRemoved = false;
		Iterator<Path> it = pathList.iterator();
		// With a role semantics value, only paths whose attribute equals it are removed, and the
		// result is true only if at least one was. Otherwise every path is removed and the result
		// is true.
		if(null!=roleSemantics && !roleSemantics.isEmpty()) {
			// Data filter
			List<String> pathIds = new ArrayList<>(pathList.size());
			while(it.hasNext()) {
				// Path names serve as the identifiers for the batched read of the role semantics
				// attribute.
				pathIds.add(it.next().getName());
			}
			try {
				// Get data for all paths
				PathWithSelectList dataList = Path.getSelectPathData(context, pathIds.toArray(new String[pathIds.size()]),new StringList(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_ROLE_SEMANTICS_SELECTABLE));
				if(null == dataList) {
					// TraceOut is called before each throw so that every exit matches the TraceIn.
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new CfgException(EnumCfgException.ErrorGetSetData,"Get data for paths returns a null value");
				} else {
					Iterator<PathWithSelect> dataIter = dataList.iterator();
					PathWithSelect currentPath;
					while (dataIter.hasNext()) {
							currentPath = dataIter.next();
							if(roleSemantics.equals(currentPath.getSelectData(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_ROLE_SEMANTICS_SELECTABLE))) {
								currentPath.remove(context);
								bRemoved = true;
							}
						}
					} 
				} catch (MatrixException e){
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new CfgException(e,EnumCfgException.ErrorGetSetData);
				}
		} else {
			// Erase all
			try {
				while (it.hasNext()) {
					it.next().remove(context);
				}
			} catch (MatrixException e){
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(e,EnumCfgException.ErrorGetSetData);
			}
			bRemoved = true;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return bRemoved;
	}
	
	
}
