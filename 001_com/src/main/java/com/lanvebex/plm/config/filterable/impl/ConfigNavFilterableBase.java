package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.baseentity.impl.HolderRelationShipExpression;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntitiesFactoryImpl;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression.CfgOperation;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression.CfgOperationType;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.StringList;

public abstract class ConfigNavFilterableBase extends HolderRelationShipExpression implements IConfigNavFilterable, IConfigPrivateNavFilterable {
	protected IFilterableExpression	_expression = null;
	protected String				PLMExternalID = null;
	protected String				setType = null;
	protected String				relationID = null;
	protected String				_XSDPath = null;
	protected String				referenceID = null;
	protected String				hasStaticMapping = null;
	protected IConfiguredEntity		parentReference = null;

	public ConfigNavFilterableBase(Context context, String ID, Relationship relationship) throws Exception {
		super(context, relationship);
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavFilterableBase");
		
		// readRelation opens the relation if needed before reading its attributes, so the external
		// id, static-mapping flag and relation name are set before anything below uses them.
		readRelation(context);
		_XSDPath = ConfigExpressionXMLServices.getXSDPath(context);

		// An ID ending in ":BSF" or containing a dot is not used as the physical id; the physical
		// id is read from the relation instead. Any other ID is stored as given.
		if (ID.endsWith(":BSF") || (ID.indexOf(".") != -1)) {
			relationshipPID = getPhysicalId(context);
		} else {
			relationshipPID = ID;
		}

		referenceID = relationship.getFrom().getObjectId();
		ConfigTrace.Trace("ConfigExpressionModeler", "referenceID : " + referenceID);

		// parentReference is built from the object on the "from" side of the relation.
		// checkSpecificCriteria relies on it being set, which only this constructor does.
		parentReference = new ConfiguredEntitiesFactoryImpl().CreateConfiguredEntity(context, referenceID );
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * This constructor only stores the XSD path. PLMExternalID, relationID, referenceID and
	 * parentReference stay null, so getParentReference returns null for such instances.
	 */
	public ConfigNavFilterableBase(Context context, Relationship relationship, String XSDPath) throws Exception {
		super(context, relationship);
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavFilterableBase");
		this._XSDPath = XSDPath;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	private void readRelation(Context context)throws Exception{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "readRelation");
		openBuRelIfNotAlreadyOpen(context);

		String PLMInstanceExternalIDAttribute = new String("PLMInstance.PLM_ExternalID");
		PLMExternalID = mRelationShip.getAttributeValues(context, PLMInstanceExternalIDAttribute, true).getValue();
		ConfigTrace.Trace("ConfigExpressionModeler", "PLMExternalID    : " + PLMExternalID);

		String bHasStaticMapping = new String("PLMInstance.V_hasConfigStaticMapping");
		hasStaticMapping = mRelationShip.getAttributeValues(context, bHasStaticMapping, true).getValue();
		ConfigTrace.Trace("ConfigExpressionModeler", "hasStaticMapping : " + hasStaticMapping);

		relationID = getName(context);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	@Override
	public IFilterableExpression getEffectivity(Context context) {
		return _expression;
	}
	
	/**
	 * Return a display string with the type, the value of PLMInstance.PLM_ExternalID, the physical id and the id of the instance.
	**/
	public String getDisplayIdentifier() {
		String displayIdentifier = null;
		String    name          = null;
		// When setType is set, it replaces the relation's own type name in the display string.
		if(setType!=null){
			displayIdentifier="[current instance : (type)"+setType+",(name)"+PLMExternalID+",(physid)"+relationshipPID+",(id)"+relationID+"]";
		}
		else {
			displayIdentifier="[current instance : (type)"+ mRelationShip.getTypeName()+",(name)"+PLMExternalID+",(physid)"+relationshipPID+",(id)"+relationID+"]";
		}
		return displayIdentifier;
	}

	@Override
	public IConfiguredEntity getParentReference(Context context) {
		return parentReference;
	}

	@Override
	public List<IConfigOperand> getOperationStack(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getOperationStack");
		List<IConfigOperand> outputStack = new ArrayList<IConfigOperand>();
		if (null != this._expression) {
			// _expression must also implement IConfigPrivateExpression for this cast. With no
			// expression, the result is an empty list.
			List<CfgOperation> stack = ((IConfigPrivateExpression) this._expression).getOperationsStack(context).stream().flatMap(List::stream).collect(Collectors.toList());
			ConfigTrace.Trace("ConfigExpressionModeler", "nb op = " +stack.size());
			IConfigOperand tmpOperand;
			for (CfgOperation cfgOp : stack) {
				tmpOperand = cfgOp.operand;
				outputStack.add( tmpOperand );
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return outputStack;
	}
	
	@Override
	public List<Boolean> getOperationStatus(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getOperationStatus");
		List<Boolean> outputStack = new ArrayList<Boolean>();
		if (null != this._expression) {
			List<CfgOperation> stack = ((IConfigPrivateExpression) this._expression).getOperationsStack(context).stream().flatMap(List::stream).collect(Collectors.toList()); 
			ConfigTrace.Trace("ConfigExpressionModeler", "nb Op = " +stack.size());
			for (CfgOperation cfgOp : stack) {
				// Entries line up by index with getOperationStack. Cfg_ADD gives true, and every
				// other operation type gives false.
				outputStack.add( cfgOp.operationType.equals(CfgOperationType.Cfg_ADD) );
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return outputStack;
	}
	
	
	protected boolean unsetDomains(Context context, CfgDomain[] inputDomains, IConfigPrivateExpression inputExpression) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "unsetDomains");
		int verbose = 1;
		boolean success = false;
		// The expression is saved only when unsetting the domains succeeded.
		success = inputExpression.unsetDomains(context, inputDomains);
		if (success) {
			saveExpression(context, null);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return success;
	}
	
	/**
	 * Array form of unsetExpressions. It turns the per-domain statuses into exceptions or a
	 * boolean. The message fragments matched below must stay in step with the message strings
	 * written by the list form.
	 */
	public boolean unsetExpressions(Context context, CfgDomain[] inputDomains) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "unsetExpressions");
		
		boolean									success = true;
		
		try {
			ConfigNavFilterableServices.checkList(inputDomains);
			List<CfgDomain> inputList = new ArrayList<CfgDomain>();
			for (CfgDomain cfgDomain : inputDomains) {
				inputList.add(cfgDomain);
			}
			
			/*
			 * Call the API to unset effectivity
			 */
			Map<String, Map<String,String>> resultMap = unsetExpressions(context, inputList);

			/*
			 * Iterating input domains and its status
			 */
			Map<String,String>	statusMap = null;
			Set<Entry<String, Map<String, String>>> resultEntrySet = resultMap.entrySet();
			// HashMap order is unspecified, so when several domains failed, which exception is
			// thrown depends on iteration order.
			for (Entry<String, Map<String, String>> resultKey : resultEntrySet) {
				
				String domain = resultKey.getKey();
				statusMap = resultKey.getValue();
				String status = statusMap.get("status");
				
				if (!status.equals("Success")) {
					
					String strMessage = statusMap.get("message");
					
					// This matches both "forbidden" messages, whether or not decoupling is
					// activated.
					if (strMessage.contains("input domain is forbidden")) {
						throw new CfgException(EnumCfgException.ErrorNotUsingCorrectDomain , strMessage);
					} else if (strMessage.contains("instance is controlled by a Change")) {
						throw new CfgException(EnumCfgException.ErrorOperationNotAllowed , strMessage);
					} else if (strMessage.contains("instance doesn't have an effectivity, unset is useless")) {
						throw new CfgException(EnumCfgException.ErrorInstanceWithoutEffectivity , strMessage);
					} else if (strMessage.contains("unset effectivivty operation is unsuccessful")) {
						success = false;
						break;
					}
					
				}
			}
		} catch (Exception ex) {
			ConfigTrace.Trace("ConfigExpressionModeler", "ERROR - " +ex.getMessage());
			ex.printStackTrace();
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw ex;
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return success;
	}
	
	/**
	 * Returns Map<Domain, Map<Status/Message, Status Value/message string>>
	**/
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, String>> unsetExpressions(Context context, List<CfgDomain> inputDomains) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "unsetExpressions");
		/*
		 * Create a new map to store the operation status for every domain passed as input.
		 * This will be returned at the end of function execution
		 */
		Map						outputMap = new HashMap();
		
		try {
			
			/*
			 * Check for empty or null input list
			 */
			if ( inputDomains == null || inputDomains.isEmpty() ) {
				throw new Exception("Input list is null or empty....!");
			}
			
			boolean							decouplingIsActivated = false;
			boolean 						isEffDecoupledOrDecouplable = false;
			Map<String,String>				status = null;
			// This is a working copy, so rejected domains can be removed while inputDomains is
			// being iterated.
			List<CfgDomain>				edomainList = new ArrayList<CfgDomain>(inputDomains);

			// Lets print all input domains		
			ConfigTrace.Trace("ConfigExpressionModeler", "Domains : ");		
			for (CfgDomain cfgDomain : inputDomains) {
				ConfigTrace.Trace("ConfigExpressionModeler", "    " +cfgDomain.toString());
			}

			/*
			 * Check whether this connecton has an effectivity--if not, return from here
			 */
			if ( !hasEffectivity(context) ) {
				
				/*
				 * There is no effectivity on this connection--return with a Warning
				 */
				// Get ResourceProperty "Error.Unset.NoEffectivity"
				String	strResourceKey = "Error.Unset.NoEffectivity";
				
				// Get EnoviaResourceBundle property with the Locale from Context
				String	strMessage = EnoviaResourceBundle.getProperty(context, "EffectivityStringResource", context.getLocale(), strResourceKey);

				// Lets log the error message and return as no effectivity is there in the connection
				ConfigTrace.Trace("ConfigExpressionModeler", "This instance doesn't have an effectivity, unset is useless");
				// All domains share this one status map instance.
				Map<String, String> statusStrMap = new HashMap<String, String>();
				statusStrMap.put("status", "Warning");
				statusStrMap.put("message", strMessage);
				
				for (CfgDomain cfgDomain : inputDomains) {
					outputMap.put(cfgDomain.toString(), statusStrMap);
				}
				
				// Return from here
				return outputMap;
				
			} else {
				
				// If the decoupling parameter cannot be read, the error is only printed and
				// decoupling is treated as not activated.
				try {
					decouplingIsActivated = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Lets check whether the Effectivity is decoupled or decouplable, only relevant when decoupling is activated
				isEffDecoupledOrDecouplable = decouplingIsActivated && (_expression.isDecoupled(context) || _expression.isDecouplable(context));
				
				// Iterate over all input domains
				for (CfgDomain cfgDomain : inputDomains) {
					
					// prepare a status map
					status = new HashMap<String, String>();
					// Rules applied here. When the effectivity is decoupled or decouplable,
					// CONFIG_CHANGE is forbidden and CONFIG_CHANGE_EVOLUTION is rejected if the
					// operation stack is not empty; other domains pass without a check. In every
					// other case, CONFIG_CHANGE_EVOLUTION and CONFIG_CHANGE_VARIANT are forbidden,
					// and the remaining domains are rejected if the operation stack is not empty.
					if (decouplingIsActivated) {
						
						if (isEffDecoupledOrDecouplable) {
							
							// The config change domain is forbidden here
							if (cfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
								// Log an Error and put it in the status map
								ConfigTrace.Trace("ConfigExpressionModeler", "Error, input domain is forbidden when decoupling is activated and the effectivity is decoupled or decouplable");
								status.put("status", "Error");
								status.put("message", "The input domain is forbidden when decoupling is activated and the effectivity is decoupled or decouplable");
								outputMap.put(cfgDomain.toString(), status);
								// remove(Object) drops only the first occurrence of a duplicated
								// domain.
								edomainList.remove(cfgDomain);
								continue;
							} else if (cfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
								
								ConfigTrace.Trace("ConfigExpressionModeler", "is the instance controlled by a Change ?");
								
								// Lets check whether this instance belongs to any change
								if ( getOperationStack(context).size() > 0 ) {
									// Log an Error and put it in the status map
									ConfigTrace.Trace("ConfigExpressionModeler", "Error, the instance is controlled by a Change");
									status.put("status", "Error");
									status.put("message", "The input instance is controlled by a Change");
									outputMap.put(cfgDomain.toString(), status);
									edomainList.remove(cfgDomain);
									continue;
								}
							}
						} else{
							// The change evolution and change variant domains are forbidden here
							if ((cfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) || (cfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)) {
								// Log an Error and put it in the status map
								ConfigTrace.Trace("ConfigExpressionModeler", "Error, the input domain is forbidden when decoupling is activated and the effectivity is not decouplable");
								status.put("status", "Error");
								status.put("message", "The input domain is forbidden when decoupling is activated and the effectivity is not decouplable");
								outputMap.put(cfgDomain.toString(), status);
								edomainList.remove(cfgDomain);
								continue;
							} else {
								ConfigTrace.Trace("ConfigExpressionModeler", "is the instance controlled by a Change ? ");
								
								// Lets check whether this instance belongs to any change
								if ( getOperationStack(context).size() > 0 ) {
									// Log an Error and put it in the status map
									ConfigTrace.Trace("ConfigExpressionModeler", "Error, the instance is controlled by a Change");
									status.put("status", "Error");
									status.put("message", "The input instance is controlled by a Change");
									outputMap.put(cfgDomain.toString(), status);
									edomainList.remove(cfgDomain);
									continue;
								}
							}
						}
					} else {
						// The change evolution and change variant domains are forbidden when decoupling is not activated
						if ((cfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) || (cfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)) {
							// Log an Error and put it in the status map
							ConfigTrace.Trace("ConfigExpressionModeler", "Error, the input domain is forbidden when decoupling is not activated");
							status.put("status", "Error");
							status.put("message", "The input domain is forbidden when decoupling is not activated");
							outputMap.put(cfgDomain.toString(), status);
							edomainList.remove(cfgDomain);
							continue;
						} else {
							ConfigTrace.Trace("ConfigExpressionModeler", "is the instance controlled by a Change ? ");
							
							// Lets check whether this instance belongs to any change
							if ( getOperationStack(context).size() > 0 ) {
								// Log an Error and put it in the status map
								ConfigTrace.Trace("ConfigExpressionModeler", "Error, the instance is controlled by a Change");
								status.put("status", "Error");
								status.put("message", "The input instance is controlled by a Change");
								outputMap.put(cfgDomain.toString(), status);
								edomainList.remove(cfgDomain);
								continue;
							}
						}
					}
				}
				
				
				// Unset the effectivity for remaining entries in the list
				status = null;
				if (!edomainList.isEmpty()) {
					
					// tmplist tracks the domains that have not been reported yet. It is the one
					// modified here, so edomainList can be iterated without a
					// ConcurrentModificationException.
					List<CfgDomain> tmplist = new ArrayList<CfgDomain>(edomainList);
					
					IConfigPrivateExpression tmpExpression =(IConfigPrivateExpression)_expression;
					// This single-element array is reused, so each iteration only checks the
					// current domain.
					CfgDomain[] domains = new CfgDomain[1];
					
					for (CfgDomain domainToRemove : edomainList) {

						// Domains currently valuated on the expression
						CfgDomain[] valuatedDomains = _expression.getValuatedDomains(context);
						
						if ( ConfigTrace.areTracesOn("ConfigExpressionModeler") ) {
							ConfigTrace.Trace("ConfigExpressionModeler", "Valuated domains on the expression");		
							ConfigNavFilterableServices.displayListOfDomains(valuatedDomains);
						}

						status = new HashMap<String, String>();
						
						// The whole effectivity can be unset only if all its valuated domains are to be unset
						domains[0] = domainToRemove;

						// If this domain is the only one still valuated, the whole expression is
						// deleted and the loop stops. Domains not yet processed then get the
						// Warning below.
						if ( ConfigNavFilterableServices.areAllValuatedDomainsToBeUnset(valuatedDomains, domains)	) {
							// ==============
							// unset Full effectivity
							// ==============
							
							deleteExpression(context);
							
							// Put success status and message
							ConfigTrace.Trace("ConfigExpressionModeler", "Effectivivty for " +domainToRemove.toString()+" is successfully unset");
							status.put("status", "Success");
							status.put("message", "unset effectivivty operation is successful");
							outputMap.put(domainToRemove.toString(), status);
							tmplist.remove(domainToRemove);
							
							break;
							
						} else {
							// ========================
							// unset few domains only
							// ========================
							
							// Lets get an array of all domains to be removed, depending upon the domains available in the effectivity and the
							// input domains to unset.
							CfgDomain[] dList = ConfigNavFilterableServices.getListOfDomainsToUnset(valuatedDomains, domains);
							
							// Now, go ahead and call unsetDomains()
							if ( dList.length > 0 ) {

								ConfigTrace.Trace("ConfigExpressionModeler", "Going to unset the effectivity of domain - " +domainToRemove.toString());
								
								boolean isEffectivityUnsetSuccess = unsetDomains(context, dList, tmpExpression);
								
								/*
								 * Check whether effectivity unset was successful for remaining domains
								 * 		- put proper message and status
								 */
								if (isEffectivityUnsetSuccess) {
									ConfigTrace.Trace("ConfigExpressionModeler", "Effectivivty for " +domainToRemove.toString()+" is successfully unset");
									
									// Now put the success status and message
									status.put("status", "Success");
									status.put("message", "unset effectivivty operation is successful");
									outputMap.put(domainToRemove.toString(), status);
									tmplist.remove(domainToRemove);
								} else {
									// Put error status and message
									ConfigTrace.Trace("ConfigExpressionModeler", "unset effectivivty for " +domainToRemove.toString()+" is Unsuccessful");
									// A failed unset is reported as a Warning with the
									// "unsuccessful" message. The array form turns that message
									// into a false return.
									status.put("status", "Warning");
									status.put("message", "unset effectivivty operation is unsuccessful");
									outputMap.put(domainToRemove.toString(), status);
									tmplist.remove(domainToRemove);
								}
								
							} else {
								// No domain to be removed in this case--Error message!
								ConfigTrace.Trace("ConfigExpressionModeler", "None of the input domains are valuated, nothing to do");
								status.put("status", "Warning");
								status.put("message", "This instance doesn't have an effectivity for this domain");
								outputMap.put(domainToRemove.toString(), status);
								tmplist.remove(domainToRemove);
							}
						}
					}
					
					// Domains left unprocessed after a full delete of the effectivity get a Warning
					if (!tmplist.isEmpty()) {
						ConfigTrace.Trace("ConfigExpressionModeler", "putting all remaning domains with status Warning");
						
						// One map is shared by all remaining domains. Each put writes the same two
						// values again.
						status = new HashMap<String, String>();
						for (CfgDomain domainToRemove : tmplist) {
							status.put("status", "Warning");
							status.put("message", "This instance doesn't have an effectivity for this domain");
							outputMap.put(domainToRemove.toString(), status);
						}
					}
					
				}
			}
			
			
		} catch (Exception ex) {
			
			ConfigTrace.Trace("ConfigExpressionModeler", "ERROR - " +ex.getMessage());
			ex.printStackTrace();			
			
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			
			// Throw back the exception
			throw ex;
		}
		
		// The early return for an instance without effectivity skips this trace dump and the
		// TraceOut call.
		printMap(outputMap);
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		
		return outputMap;
	}

	/**
	 * This is trace output only. Any exception is printed and swallowed, so it never fails the
	 * caller.
	 */
	private void printMap(Map<String, Map<String, String>> map) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "printMap");
		
		try {
			
			if (map == null || map.isEmpty()) {
				return;
			}
			
			Set<Entry<String, Map<String, String>>> mapEntrySet = map.entrySet();
			for (Entry<String, Map<String, String>> entry : mapEntrySet) {
				String key = entry.getKey();
				ConfigTrace.Trace("ConfigExpressionModeler", "Domain - " +key);
				
				Map<String, String> values = entry.getValue();
				Set<Entry<String, String>> valuesEntrySet = values.entrySet();
				for (Entry<String, String> value : valuesEntrySet) {
					ConfigTrace.Trace("ConfigExpressionModeler", " Key - " +value.getKey() +" , Value - " +value.getValue() );
				}
			}
			
			
		} catch (Exception ex) {
			ConfigTrace.Trace("ConfigExpressionModeler", "ERROR - while printing map : " +ex.getMessage());
			ex.printStackTrace();
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Check whether given Criteria exist in a criteria in XML. If yes, check
	 * whether it is enabled or not. If it is not enabled, throw an exception
	 *
	 * @param context
	 * @param strInputXML
	 *            in XML format
	 * @param criteriaToCheck
	 * @param criteriaKeyword
	 *            "States", "Features" etc
	 * @throws Exception
	 */
	private void checkSpecificCriteria(Context context, String strInputXML, Criteria criteriaToCheck, String criteriaKeyword) throws Exception {

		// The enabled state on the parent reference is only checked when the XML actually uses
		// this criterion.
		if (ConfigNavFilterableServices.doesXMLContainCriteria(strInputXML, criteriaToCheck)) {
			if (parentReference.isCriteriaEnabled(context, criteriaToCheck) == false) {
				ConfigTrace.Trace("ConfigExpressionModeler", "The input XML contains " + criteriaKeyword + " but this criteria is not enabled");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("The input XML contains " + criteriaKeyword + " but this criteria is not enabled");
			}
		}
	}

	/**
	 * Check that the criteria used in the input XML expressions are enabled on
	 * the parent reference. Else, throw an Exception. The check is skipped when
	 * the environment variable CFG_noCriteriaCheckForEBOMODT is set.
	 *
	 * @param context
	 * @param inputDomains
	 * @throws Exception
	 */
	protected void checkInputXMLForEnabledCriteria(Context context, CfgExpressionDomain inputDomains[]) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkInputXMLForEnabledCriteria");

		// Any value of this variable disables the check. Only an unset variable keeps the check
		// active.
		String noCheckEnvProp = System.getenv("CFG_noCriteriaCheckForEBOMODT");
		boolean bNoCriteriaCheck;
		if (noCheckEnvProp != null) {
			bNoCriteriaCheck = true;
		} else {
			bNoCriteriaCheck = false;
		}

		// Reject criteria that are used in the XML but not enabled
		if (bNoCriteriaCheck == false) {
			// The checks stop at the first domain and the first criterion, in this order, that are
			// used but not enabled.
			for (CfgExpressionDomain domain : inputDomains) {
				String strInputXML = domain.XMLExpression;
				checkSpecificCriteria(context, strInputXML, Criteria.STATES, "States");
				checkSpecificCriteria(context, strInputXML, Criteria.FEATURES, "Features");
				checkSpecificCriteria(context, strInputXML, Criteria.MANUFACTURING_PLANS, "Manufacturing Plans");
				checkSpecificCriteria(context, strInputXML, Criteria.UNITS, "Units");
				checkSpecificCriteria(context, strInputXML, Criteria.CONTEXTUAL_DATE, "Contextual Dates");
				checkSpecificCriteria(context, strInputXML, Criteria.MILESTONE, "Milestones");
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	@Override
	public void openRel(Context context) throws Exception {
		openBuRelIfNotAlreadyOpen(context);
	}

	/**
	 * With onlyNotComplete, as hasChange(context). Otherwise, whether one impacting criterion of
	 * the expression is a Change, complete or not.
	 */
	@Override
	public boolean hasChange(Context context, boolean onlyNotComplete) throws Exception {
		if (onlyNotComplete) {
			return hasChange(context);
		}
		ExpressionCfgData data = getExprData(context);
		if (data == null || data.listOfOrderedImpactingCriteria == null || data.listOfOrderedImpactingCriteria.isEmpty()) {
			return false;
		}
		StringList selects = new StringList();
		selects.add("type");
		String[] ids = (String[]) data.listOfOrderedImpactingCriteria.toArray(new String[0]);
		BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, ids, selects);
		for (int i = 0; i < objects.size(); i++) {
			String type = ((BusinessObjectWithSelect) objects.getElement(i)).getSelectData("type");
			if (ConfigInfraDicoAccess.isKindOfType(context, type, ConfigDictionaryServices.TYPE_CHANGE_ACTION)) {
				return true;
			}
		}
		return false;
	}
}
