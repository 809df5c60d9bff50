package com.lanvebex.plm.xrevisiongraph.completion;

import com.lanvebex.i3dx.completion.procedure.CompletionJava;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.StringList;

/**
 * Completion for xRevisionContext objects
 */
public class xRevisionContextCompletion implements CompletionJava {

	/**
	 * Returns a new list: initialList, then objectIds, then each object's context and primary
	 * context, then its allocation targets. Only the targets are deduplicated, so the same context
	 * PID can appear more than once.
	 */
	@Override
	public final List<String> main(Context context, List<String> objectIds, List<String> initialList)
			throws Exception {
		
		// Building a copy leaves the caller's initialList unchanged.
		List<String> resultList = new ArrayList<String>(initialList);
		resultList.addAll(objectIds);
		
		// With no input ids the query is skipped and the copy, plus nothing else, is returned.
		if (objectIds.size()==0) {
			// There are no context object in the completion
			return resultList;
		}

		
		// Use a HashSet rather than an ArrayList for the context targets completion
		// to avoid having several time the same element to be added
		Set<String> contextTargetPids = new HashSet<String>();
		
		QueryIterator iterator = null; 
		
		// Only the physicalid of the context targets is selected, not the allocation relationships themselves
		StringList selectStatements = new StringList();
		selectStatements.add("from[xRevisionContext].physicalid"); // Context associated to the graph master
		selectStatements.add("from[xRevisionContext].to.physicalid"); // Target of the context allocation from the graph master
		selectStatements.add("to[xRevisionPrimaryContext].physicalid"); // Primary context from the master of the graph
		
		try {
			iterator = QueryParams.getParams()
					.setIds(new StringList(objectIds))
					.setSelectStatements(selectStatements)
					.exec(context);
			
			while(iterator.hasNext()) {
				BusinessObjectWithSelect busObj = (BusinessObjectWithSelect) iterator.next();
				if (busObj !=null) {
					String contextPid = busObj.getSelectData("from[xRevisionContext].physicalid");
					if (contextPid != null && !contextPid.isEmpty()) {
						resultList.add(contextPid);
					}
					String primaryContextPid = busObj.getSelectData("to[xRevisionPrimaryContext].physicalid");
					if (primaryContextPid != null && !primaryContextPid.isEmpty()) {
						resultList.add(primaryContextPid);
					}
					
					// Only add the closest allocation targets if it's existing ...
					String contextTargetPid = busObj.getSelectData("from[xRevisionContext].to.physicalid");
					if (contextTargetPid != null && !contextTargetPid.isEmpty()) {
						contextTargetPids.add(contextTargetPid);
					}
				}
			}
			
		} finally {
			// Release the query iterator
			if (iterator !=null) {
				iterator.close();
			}
		}
		
		// Targets go last and in HashSet order, so their relative order is not stable between
		// runs.
		resultList.addAll(contextTargetPids);
		
		return resultList;
	}
	
	


}
