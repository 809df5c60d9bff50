/*
 * Migrates expressions stored on coexistence interfaces of an instance relationship into the
 * configuration model. prepare fills the shared select list and helpers once, and must run before
 * collectData. collectData reads the relationship and returns early unless it is a PLMCoreInstance
 * kind carrying CoexEffectivityExpression or CoexLegacyExpression. Each non-empty expression
 * becomes a domain-tagged set request, which goes to the save object keyed by connection id, with
 * the text also keyed by owner reference. Domains marked <UNSET> are cleared through a filterable
 * built on a navigation connection, and the interfaces are removed when cleaning is activated.
 */
package com.lanvebex.plm.config.expression.impl.coextl;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.expression.impl.util.ConfigCoexistenceUtil;
import com.lanvebex.plm.config.expression.itf.IConfigTransactionListener;
import com.lanvebex.plm.config.expression.itf.coextl.IConfigCoexSaveObject;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessInterface;
import matrix.db.Context;
import matrix.db.Relationship;

public class ConfigTransactionListenerForExpression extends ConfigTransactionListener {

	@Override
	public void prepare(Context iContext) throws Exception {

		try (ConfigTrace trace = ConfigTrace.getInstance("MasterExpression")) {
			
			// The select list and helpers live on the listener, so setup runs once per listener;
			// the flag is set only after every select key has been added.
			if(prepared)
				return;

			navBusProvider = NavigationServicesProvider.getNavBusProvider();
			biCoexEffectivityExpression = new BusinessInterface("CoexEffectivityExpression", iContext.getVault());
			filterableFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(iContext);
			
			
			// collectData reads each value back by the exact key string added here, so a key
			// changed in one place must be changed in the other.
			slctClause.add("name");
			slctClause.add("physicalid");
			slctClause.add("interface[CoexEffectivityExpression]");
			slctClause.add("interface[CoexLegacyExpression]");// to know if clean up
			slctClause.add("attribute[CoexEffectivityExpression.EvolutionExpression]");
			slctClause.add("attribute[CoexEffectivityExpression.VariantExpression]");
			slctClause.add("attribute[CoexLegacyExpression.LegacyExpression]");
			slctClause.add("type.kindof[PLMCoreInstance]");
			slctClause.add("from.physicalid");//owner id
			
			prepared = true;
			
		}
	}

	@Override
	public void collectData(Context iContext, String iConexionId, IConfigCoexSaveObject iSaveObject) throws Exception {

		try (ConfigTrace trace = ConfigTrace.getInstance("MasterExpression")) {
			
			// Only one id is queried, so the single result at index 0 holds every selected value
			// for this relationship.
			Map<String, Object> connexionInfos = (Map<String, Object>) DomainRelationship.getInfo(iContext, new String[] { iConexionId },
					slctClause).get(0);
			trace.traceMap(connexionInfos);
			
			// check if derived from InstanceType
			boolean isInstanceResolution = Boolean.parseBoolean(((String) connexionInfos.get("type.kindof[PLMCoreInstance]")));
			// Select values come back as strings, and Boolean.parseBoolean yields false for a
			// missing value, so such a relationship is skipped before any cleanup.
			if (!isInstanceResolution) {
				trace.trace("Instance " + (String) connexionInfos.get("name") + " does not derived from "
						+ "PLMCoreInstance");
				return;
			}

			// check for effectivity migration
			boolean isEffectivityConexion = Boolean
					.parseBoolean((String) connexionInfos.get("interface[CoexEffectivityExpression]"));
			boolean isLegacyConexion = Boolean
					.parseBoolean((String) connexionInfos.get("interface[CoexLegacyExpression]"));			

			// Leaving here also skips the cleanup in the finally block below, which covers only
			// the steps after this point.
			if (!isEffectivityConexion && !isLegacyConexion) {
				trace.trace("Connection does not have the interface CoexEffectivityExpression or CoexLegacyExpression");
				return;
			}

			// start migration
			List<CfgExpressionDomain> configExpressionList = new ArrayList<>();
			Map<String, List<String>> filterableExpressionsMap = new HashMap<>();
			String currentConnectionId = (String) connexionInfos.get("physicalid");
			String ownerId = (String) connexionInfos.get("from.physicalid"); //owner id
			String evolutionExpression = (String) connexionInfos.get("attribute[CoexEffectivityExpression.EvolutionExpression]");
			String variantExpression = (String) connexionInfos.get("attribute[CoexEffectivityExpression.VariantExpression]");
			String legacyExpression = (String) connexionInfos.get("attribute[CoexLegacyExpression.LegacyExpression]");

			trace.trace("Current instance "+currentConnectionId+" is owned by reference "+ownerId);
			
			// check if the evolution or variant expression is marked as <UNSET>
			boolean isEvolutionNull = "<UNSET>".equalsIgnoreCase(evolutionExpression);
			boolean isVariantNull = "<UNSET>".equalsIgnoreCase(variantExpression);
			
			// unset expressions if <UNSET> is found in either expression
			boolean unSetNeeded = isEvolutionNull || isVariantNull;		
			
			// An expression marked <UNSET> is not set; its domain is unset below, while the other
			// expressions of this connection are still set.
			if(!isEvolutionNull)
				addExpression(configExpressionList, filterableExpressionsMap, currentConnectionId, evolutionExpression, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
			if(!isVariantNull)
				addExpression(configExpressionList, filterableExpressionsMap, currentConnectionId, variantExpression, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
			// The legacy expression has no <UNSET> check and is offered on every call;
			// addExpression drops it when empty.
			addExpression(configExpressionList, filterableExpressionsMap, currentConnectionId, legacyExpression, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE);
			// Example: evolution is <UNSET> and the other two are empty, so unSetNeeded is true
			// and the list is empty; nothing is registered and only the unset below runs. With a
			// non-empty variant instead, the list holds one entry and both calls happen.
			if(!unSetNeeded || !configExpressionList.isEmpty()) {
				// The map always holds just this connection's entry. When nothing is unset, it is
				// passed even when all three expressions were empty and no list was created.
				iSaveObject.addReferenceToFilterableMap(ownerId, filterableExpressionsMap);
				iSaveObject.addConfigDomainObject(currentConnectionId, configExpressionList);
			}

			try {
				// The navigation connection is built from the id passed in, not the physical id
				// read above, and serves both the unset and the registration below.
				INavBusConnection navBusConnection = navBusProvider.createNavBusConnection(iContext,
						new Relationship(iConexionId));
				
				if (unSetNeeded) {
					List<CfgDomain> unsetExpression = new ArrayList<>();
					
					if (isEvolutionNull)
						unsetExpression.add(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
					if (isVariantNull)
						unsetExpression.add(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
						
					// unset expression
					IConfigNavFilterable filterable = filterableFactory.createFilterable(iContext, navBusConnection);
					// A null filterable only traces; no domain is cleared and the connection may
					// still be registered below.
					if (filterable == null)
						trace.trace("Filterable is null. Is '" + iConexionId + "' really an instance ?");
					else {
						// A false result becomes an exception, which the catch below hands to
						// trace.throwException.
						if (!filterable.unsetExpressions(iContext,
								unsetExpression.toArray(new CfgDomain[unsetExpression.size()])))
							throw new Exception("Unset expression failed for instance " + iConexionId);
					}
				}
				if (!unSetNeeded || !configExpressionList.isEmpty())
					iSaveObject.addConnexion(currentConnectionId, navBusConnection);
				

			} catch (Exception e) {
				trace.throwException(e);
			} finally {
				// Runs whether the steps above succeed or throw; each interface is removed only if
				// the select showed it present on the relationship.
				if (ConfigCoexistenceUtil.isCoexistenceCleaningActivated(iContext)) {
					DomainRelationship domainRelationship = new DomainRelationship(iConexionId);
					if (Boolean
							.parseBoolean((String) connexionInfos.get("interface[CoexEffectivityExpression]"))) {
						domainRelationship.removeBusinessInterface(iContext, biCoexEffectivityExpression);
					}
					if (Boolean.parseBoolean((String) connexionInfos.get("interface[CoexLegacyExpression]"))) {
						domainRelationship.removeBusinessInterface(iContext, new BusinessInterface("CoexLegacyExpression", iContext.getVault()));
					}
				}
			}

		}

	}

	@Override
	public IConfigTransactionListener.SchemaInfo getSchemaInfo() {

		return IConfigTransactionListener.SchemaInfo.relationship;
	}

	
	/**
	 * Null or empty input adds nothing.
	 */
	private void addExpression(List<CfgExpressionDomain> configExpressionList,
			Map<String, List<String>> filterableExpressionsMap, String currentConnectionId, String expression, CfgDomain addType) {
		
		try (ConfigTrace trace = ConfigTrace.getInstance("MasterExpression")) {

			// Returns before touching either collection, so a connection whose expressions are all
			// empty leaves the map without its key.
			if (ConfigUtil.isNullOrEmpty(expression))
				return;

			String hexStringExpr = ConfigUtil.hexToASCII(expression,16);
			trace.trace("XML Effectivity Evolution Expression to set = " + hexStringExpr);
			// The list under the connection id is created by the first non-empty expression and
			// then collects the rest, in evolution, variant, legacy order.
			filterableExpressionsMap.computeIfAbsent(currentConnectionId, k -> new ArrayList<>())
					.add(hexStringExpr);
			configExpressionList.add(CfgExpressionDomain.set(hexStringExpr, addType));
		}
	}

}
