package com.lanvebex.plm.config.dictionary.impl;

import com.lanvebex.plm.config.baseentity.impl.HolderObjExpression;
import com.lanvebex.plm.config.baseentity.impl.HolderRelationShipExpression;
import com.lanvebex.plm.config.expression.services.ConfigPathServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;

import java.util.List;

import matrix.db.Context;

/**
 * 
 * Class to interact with a business object of type feature
 * 
 */
public class DictionaryFeature extends DictionaryElement {
	
	protected DictionaryFeature(Context boCtx, HolderObjExpression expressionBusObjHolder) {
		super(boCtx, expressionBusObjHolder);
	}

	/**
	 * Returns if the feature or one of its options is used by an expression or a semantic relation
	 * 
	 * @param boCtx						context
	 * @throws Exception				if the paths cannot be retrieved
	 */
	@Override
	public boolean isUsedByExpression(Context boCtx) throws Exception {
	
		List<?> rels = mExpressionObjHolder.getRelationships(boCtx, true, ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS);
		
		// There is one slot per option relationship, and the last slot holds the feature itself.
		// With 3 options this gives 4 ids, with the feature at index 3.
		String[] pids = new String[1 + rels.size()];
		for(int idx = 0; idx < rels.size(); idx++)
			pids[idx] = ((HolderRelationShipExpression) rels.get(idx)).getPhysicalId(boCtx);
		
		pids[pids.length - 1] = mExpressionObjHolder.getPhysicalId(boCtx);

		// Expression criteria are checked first. The semantic relation query runs only when none
		// are found.
		boolean bUsed = !ConfigPathServices.retrievePathCriteriaIdsToIds(boCtx, pids, 
				"Expression Criteria").isEmpty();
		
		if(bUsed){
			return bUsed;
		} else {
			// May be used inside a semantic relation
			if(ConfigPathServices.retrievePathCriteriaIdsToIds(boCtx, pids, "SemanticRelation").isEmpty()){
				return false;
			} else {
				return true;
			}
		}
	}
}
