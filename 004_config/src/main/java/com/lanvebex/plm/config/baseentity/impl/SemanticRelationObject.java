package com.lanvebex.plm.config.baseentity.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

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
 * Encapsulation of semantic relationship management
 *
 */
public final class SemanticRelationObject extends PathObject {

	/**
	 * Default ctor
	 */
	private SemanticRelationObject() {
		// Private so the class cannot be instantiated; it is used only through its static methods.
		super();
	}
	
	/**
	 * Insert new semantic relation paths.
	 * Existing semantic relation paths with the same role semantics are removed first.<br>
	 * @param ctx The context of the current operation :
	 * @param selectedObjects An object holder set to the concerned business object
	 * @param currentIndex The IDrel of the semantic relation
	 * @param roleRel The name of the role
	 * @param semanticRelation The name of the semantic relation
	 * @param roleSemantics The name of the role semantic relation
	 * @param pathElements A list of path to be added.
	 * @return The number of paths created.
	 * @throws CfgException if an existing path cannot be removed or a path cannot be created.
	 */
	public static int setSemanticRelationPaths(Context ctx, HolderBusExpression selectedObjects, int currentIndex, String roleRel, String semanticRelation, String roleSemantics, List<List<Path.Element>> pathElements) throws CfgException {
		// Delegates with forceAdd false and no update stamps, so paths with the same role
		// semantics are always removed before the new ones are added.
		return setSemanticRelationPaths(ctx, selectedObjects, currentIndex, roleRel, semanticRelation, roleSemantics, pathElements, false, null);
	}
	
	/**
	 * Complete signature for setSemanticRelationPaths. The new signature manage updatestamp of SR<br>
	 * @param ctx The context of the current operation :
	 * @param selectedObjects An object holder set to the concerned business object
	 * @param currentIndex The IDrel of the semantic relation
	 * @param roleRel The name of the role
	 * @param semanticRelation The name of the semantic relation
	 * @param roleSemantics The name of the role of semantic
	 * @param pathElements A list of path to be added.
	 * @return the number of path created.
	 * @param forceAdd to add the paths without removing the existing ones with the same role semantics
	 * @param updateStampList update stamps of the paths, one per path. May be null.
	 * @throws CfgException:<UL>
	 * <LI>If the number of update stamps does not match the number of paths.
	 * <LI>If an existing path cannot be removed.
	 * <LI>If it is not possible to create the path.
	 */
	public static int setSemanticRelationPaths(Context ctx, HolderBusExpression selectedObjects, int currentIndex, String roleRel, String semanticRelation, String roleSemantics, List<List<Path.Element>> pathElements, boolean forceAdd, List<String> updateStampList) throws CfgException {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setSemanticRelationPaths");
		
		// Removal runs before any path is added, so the new paths are never caught by it. If
		// roleSemantics is null or empty, every semantic relation path of the object is deleted.
		// With forceAdd, paths with the same role semantics accumulate.
		if(null != updateStampList && updateStampList.size() != pathElements.size())
		{
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorInputParameter, "invalid number of updatestamps");
		}
		if(!forceAdd)
		{
			//Search and delete old SR with the same semantics, if necessary
			SemanticRelationObject.removeSemanticRelationPaths(ctx, selectedObjects, roleSemantics);
		}
		
		AttributeType atrIDRel				= new AttributeType ("IDRel");
		AttributeType	atrRole				= new AttributeType ("Role");
		AttributeType	atrSemantics		= new AttributeType ("Semantics");
		AttributeType	atrRoleSemantics	= new AttributeType ("RoleSemantics");
		AttributeType	atrAppIndex			= new AttributeType ("AppIndex");
		AttributeType	atrOutOfScopes		= new AttributeType ("OutOfScopes");
		AttributeType	atrLastPidAndRole	= new AttributeType ("LastPIDAndRole");
		
		Iterator<List<Path.Element>> lstPathIterator = pathElements.iterator();
		
		int appIndex = 0;
		Iterator<String> updateStampIterator = null;
		if(null != updateStampList){
			ConfigTrace.Trace("ConfigExpressionModeler", "updatestamp");
			// The same check already ran before the removal above, so a mismatch deletes no
			// old paths.
			if(updateStampList.size() != pathElements.size())
			{
				// Every exit calls TraceOut so that each TraceIn stays paired.
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorInputParameter, "invalid number of updatestamps");
			}
			updateStampIterator = updateStampList.iterator();
		}
		
		String updateStamp = null;
			
		ConfigTrace.Trace("ConfigExpressionModeler", "creating " + pathElements.size() + " SR with role " + roleRel + "  semantics " + semanticRelation + "  role semantic " + roleSemantics);
		// An empty pathElements creates nothing and returns 0, but the removal above has still
		// happened.
		while (lstPathIterator.hasNext()) {
			List<Path.Element> path	= lstPathIterator.next();
			// Each inner path needs at least one element; an empty one throws
			// IndexOutOfBoundsException.
			Path.Element lastPathElement = path.get(path.size() - 1);
			
			AttributeList lstPathAttr = new AttributeList(2);				// add attributes
			// IDRel continues from the caller's index on this local copy, and AppIndex restarts at
			// 1 on every call. For example, currentIndex 4 with three paths gives IDRel 5, 6, 7
			// and AppIndex 1, 2, 3.
			lstPathAttr.add(new Attribute (atrIDRel, Integer.toString(++currentIndex)));
			lstPathAttr.add(new Attribute (atrRole, roleRel));
			lstPathAttr.add(new Attribute (atrSemantics, semanticRelation));
			lstPathAttr.add(new Attribute (atrRoleSemantics, roleSemantics));
			lstPathAttr.add(new Attribute (atrAppIndex, String.valueOf(++appIndex)));
			// Key formed from the physical id of the last element and the role, joined by '|'.
			String lastElementAndRole = lastPathElement.PhysicalId + "|" + roleRel; 
			lstPathAttr.add(new Attribute (atrLastPidAndRole, lastElementAndRole));
			/*
			 * add attribute path OutOfScope
			 */
			StringBuffer OutOfScopes=new StringBuffer(path.size()*2); //0|0|0...
			OutOfScopes.append("0");
			for(int i=2;i<=path.size();i++)
				OutOfScopes.append("|0");
			lstPathAttr.add(new Attribute (atrOutOfScopes, OutOfScopes.toString()));

			// Stamps are consumed in path order. A null entry in the list falls back to the
			// addPath overload without a stamp.
			if(null != updateStampIterator){
				updateStamp = updateStampIterator.next();
			}else{
				updateStamp = null;
			}
			
			// create path with the attribute list
			if(null != updateStamp){
				selectedObjects.addPath(ctx, "SemanticRelation", path.toArray(new Path.Element[path.size()]), lstPathAttr, updateStamp);
			}else{
				selectedObjects.addPath(ctx, "SemanticRelation", path.toArray(new Path.Element[path.size()]), lstPathAttr);
			}
		}		
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		// This is the size of the input list, because every iteration calls addPath.
		return pathElements.size();
	}
	
	
	/**
	 * Delete semantic relation paths
	 * @param boCtx          The context of the current operation :
	 * @param selectedObjects holder of connected business object
	 * @param roleSemantics the role semantics of the paths to delete; null or empty deletes all
	 * @return true if we have deleted the path, else false
	 * @throws CfgException 
	 */
	public static boolean removeSemanticRelationPaths(Context boCtx, HolderObjExpression selectedObjects, String roleSemantics) throws CfgException {
	
		ConfigTrace.TraceIn("ConfigExpressionModeler", "removeSemanticRelationPaths");
		// Get the path objects
		List<Path> lPaths = query(boCtx, selectedObjects, "SemanticRelation");
		boolean bReturn = false;
		
		// With no paths it returns false without looking at roleSemantics.
		if (null == lPaths || lPaths.isEmpty()) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return bReturn;
		}
		
		Iterator<Path> itrPaths = lPaths.iterator();
		if(null != roleSemantics && !roleSemantics.isEmpty()){
			// Names are collected so the RoleSemantics attribute of all paths is read in a single
			// getSelectPathData call.
			List<String> pathNames = new ArrayList<String>(lPaths.size());
			while (itrPaths.hasNext()) {
				Path path = itrPaths.next();
				pathNames.add(path.getName());
			}
			PathWithSelectList pathsWithRole = null;
			
			try {
				pathsWithRole = Path.getSelectPathData(boCtx, pathNames.toArray(new String [pathNames.size()]), 
						new StringList("attribute[RoleSemantics]"));
				if (null == pathsWithRole) {
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new CfgException(EnumCfgException.ErrorGetSetData, "Get data for paths returns a null value");
				}
				
				ConfigTrace.Trace("ConfigExpressionModeler", "delete SR of role " + roleSemantics);
				Iterator<PathWithSelect> itrPathsWithRole = pathsWithRole.iterator();
				while (itrPathsWithRole.hasNext()) {
					PathWithSelect pathWithRole	= itrPathsWithRole.next();
					String roleString = pathWithRole.getSelectData("attribute[RoleSemantics]");
					// equals is called on the non-null argument, so a path with no RoleSemantics
					// value is never removed.
					if(roleSemantics.equals(roleString)){
						ConfigTrace.Trace("ConfigExpressionModeler", "   - removing a SR");
						pathWithRole.remove(boCtx);
						// Set only when at least one path matched.
						bReturn = true;
					}
				}
				
			} catch (MatrixException mex) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(mex, EnumCfgException.ErrorGetSetData   );
			}			

		}else{
			ConfigTrace.Trace("ConfigExpressionModeler", "no specific role, delete all");
			try {
				while (itrPaths.hasNext()) {
					Path selectedPath = itrPaths.next();
					ConfigTrace.Trace("ConfigExpressionModeler", "   - removing a SR");
					selectedPath.remove(boCtx);
				}
				// In the delete-all branch the result is true whenever at least one path existed.
				bReturn = true;
			} catch (MatrixException mex) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(mex, EnumCfgException.ErrorGetSetData   );
			}
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return bReturn;
	}

}
