/*
 * Expands a completion list for a set of relationship ids: the result is the given elements and
 * hints plus ids of objects those relationships reference. One relationship query reads the
 * physicalids of the effectivity, expression-criteria and impacting-criteria objects reached
 * through frommid, and collects SelectedConfigurationFilter path ids. A second pass over those
 * paths adds the physicalid of each path's first element whose type is not xRevisionElement.
 */
package com.lanvebex.plm.config.entity.completion;

import com.lanvebex.i3dx.completion.procedure.CompletionJava;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class EffectivityAndSMAPCompletion implements CompletionJava {

	@Override
	public final List<String> main(Context context, List<String> hints, List<String> elements) throws Exception {
		
		// Elements come first, then hints; when there are no elements this list is returned as is
		// and no query runs.
		List<String> dataList = new ArrayList<>(elements);
		dataList.addAll(hints);
		
		if (elements.size() == 0) {
			return dataList;
		}

		RelationshipQueryIterator relationshipQueryIterator = null;
		StringList lPathIds = new StringList();
		RelationshipQueryParams relationshipQueryParams;
		StringList selectables = new StringList();
		selectables.add("frommid[UnifiedEffectivityInfo].physicalid");
		selectables.add("frommid[EffectivityExprCriteria].physicalid");
		selectables.add("frommid[EffectivityImpactingCriteria].physicalid");
		
		String pathSelectable = "paths[SelectedConfigurationFilter].path.id";
		selectables.add(pathSelectable);
		// The iterator is closed in finally, so it is released even if exec or a read throws.
		try {
			relationshipQueryParams = RelationshipQueryParams.getParams()
					.setIds(new StringList(elements)).setSelectStatements(selectables);
			relationshipQueryIterator = relationshipQueryParams.exec(context);
			while (relationshipQueryIterator.hasNext()) {
				RelationshipWithSelect rswithselect = relationshipQueryIterator.next();
				if(rswithselect!=null) {
					//Unified Effectivity
					StringList stringlistpid=rswithselect.getSelectDataList("frommid[UnifiedEffectivityInfo].physicalid");
					// Each of the three selects can give null when the relationship has no such
					// object; ids are appended as returned, so duplicates can appear in the
					// result.
					if(null != stringlistpid) dataList.addAll(stringlistpid);
					
					//Unified Expression Criteria
					stringlistpid=rswithselect.getSelectDataList("frommid[EffectivityExprCriteria].physicalid");
					if(null != stringlistpid) dataList.addAll(stringlistpid);
					
					//Unified Impacting Criteria
					stringlistpid=rswithselect.getSelectDataList("frommid[EffectivityImpactingCriteria].physicalid");
					if(null != stringlistpid) dataList.addAll(stringlistpid);
					
					//SelectedConfigurationFilter
					StringList paths = rswithselect.getSelectDataList(pathSelectable);
					if (paths!=null) lPathIds.addAll(paths);
				}
			}
		} finally {
			if (relationshipQueryIterator != null) {
				relationshipQueryIterator.close();
			}
		}
		
		if (lPathIds.size() > 0) {
			// Path element ids go through a set, so a first element shared by several paths is
			// added once; the set keeps no order.
			Set<String> eOidSet = new HashSet<>();
			com.lanvebex.platform.model.Oxid oxid = null;
			// The earlier selectables are cleared so this list only asks for the first path
			// element's physicalid and type.
			selectables.clear();
			String selectableElement0PhyId = "element[0].physicalid";
			selectables.add(selectableElement0PhyId);
			String selectableElement0Type = "element[0].type";
			selectables.add(selectableElement0Type);
			PathWithSelectList pathSelectList = Path.getSelectPathData(context, lPathIds.toStringArray(), selectables);
			if (null != pathSelectList) {
				for (Iterator<?> itPath = pathSelectList.iterator(); itPath.hasNext();) {
					PathWithSelect pathWithSelect = (PathWithSelect) itPath.next();
					if (!"xRevisionElement".equals(pathWithSelect.getSelectData(selectableElement0Type))) {
						eOidSet.add(pathWithSelect.getSelectData(selectableElement0PhyId));
					}
				}
			}
			dataList.addAll(eOidSet);
		}
		
		return dataList;
	}

}
