/*
 * Migrates a filter expression kept on a business object's CoexFilterExpression interface. prepare
 * fills the shared select list and interface once and must run before collectData. collectData
 * reads the object, returns unless the interface is present, converts a non-empty filter
 * expression with hexToASCII and hands it to the save object under the owning reference, keyed by
 * the object's physical id. When cleaning is activated the interface is then removed.
 */
package com.lanvebex.plm.config.expression.impl.coextl;

import com.lanvebex.plm.config.expression.impl.util.ConfigCoexistenceUtil;
import com.lanvebex.plm.config.expression.itf.IConfigTransactionListener;
import com.lanvebex.plm.config.expression.itf.coextl.IConfigCoexSaveObject;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessInterface;
import matrix.db.Context;

public class ConfigTransactionListenerForFilter extends ConfigTransactionListener{
	

	@Override
	public void prepare(Context iContext) throws Exception {
			
		try (ConfigTrace trace = ConfigTrace.getInstance("MasterExpression")) {
			
			// Guards against repeating setup for later objects handled by the same listener.
			if(prepared)
				return;

			biCoexFilterExpression = new BusinessInterface("CoexFilterExpression", iContext.getVault());

			slctClause.add("physicalid");
			slctClause.add("interface[CoexFilterExpression]");// to know if clean up needed
			slctClause.add("attribute[CoexFilterExpression.FilterExpression]");
			// The owner is read from the from end of the object's incoming V_Owner relationship.
			slctClause.add("to[VPLMrel/PLMConnection/V_Owner].from.physicalid");// owner id
			prepared = true;
		}
				
	}

	@Override
	public void collectData(Context iContext, String iObjectId, IConfigCoexSaveObject iSaveObject) throws Exception {
		
		try (ConfigTrace trace = ConfigTrace.getInstance("MasterExpression")) {
			DomainObject domainObj = new DomainObject(iObjectId);
			Map<String, Object> objectInfos = domainObj.getInfo(iContext, slctClause);
			trace.traceMap(objectInfos);
			
			boolean isFilter = Boolean.parseBoolean((String)objectInfos.get("interface[CoexFilterExpression]"));
			// Without the interface the method returns before cleanup, so the object is left
			// unchanged.
			if (!isFilter) {
				trace.trace("Object " + iObjectId + " does not have the interface CoexFilterExpression");
				return;
			}
			
			// start migration
			String currentObjectId = (String) objectInfos.get("physicalid");
			String ownerId = (String) objectInfos.get("to[VPLMrel/PLMConnection/V_Owner].from.physicalid");// owner id
			String filterExpression = (String) objectInfos.get("attribute[CoexFilterExpression.FilterExpression]");
			
			trace.trace("Current filter "+currentObjectId+" is owned by reference "+ownerId);
			
			Map<String, List<String>> filterableExpressionsMap = new HashMap<>();
			
			// An empty expression registers nothing, yet the interface is still removed below when
			// cleaning is active.
			if(!ConfigUtil.isNullOrEmpty(filterExpression)){
				String hexStringFilter = ConfigUtil.hexToASCII(filterExpression,16);
				trace.trace("XML Filter Expression to set = " + hexStringFilter);
				filterableExpressionsMap.computeIfAbsent(currentObjectId, k -> new ArrayList<>()).add(hexStringFilter);
				iSaveObject.addReferenceToFilterableMap(ownerId, filterableExpressionsMap);
			}
			
			// clean up
			if (ConfigCoexistenceUtil.isCoexistenceCleaningActivated(iContext))
				domainObj.removeBusinessInterface(iContext, biCoexFilterExpression);
						
		}
		

		
	}

	@Override
	public IConfigTransactionListener.SchemaInfo getSchemaInfo() {
		
		// Matches collectData, which reads its id as a business object.
		return IConfigTransactionListener.SchemaInfo.businessobject;
	}
}
