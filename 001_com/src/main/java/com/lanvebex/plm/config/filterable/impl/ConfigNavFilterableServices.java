/*
 * Validates, traces and filters arrays of configuration domains, tests an XML string for a
 * criterion by substring search, and builds change reference data from expression data. The static
 * helpers share no state: checkList guards an array, displayListOfDomains writes it to the trace,
 * and the other two compare a valuated array against a to-unset array. getChangeRefData gathers
 * impacting criteria IDs, loads the change-action factory by reflection, fetches each criterion
 * from the database, and keeps the change reference data of those that carry an applicability
 * expression.
 */
package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.calnera.apps.interfaces.IConfigNavFilterableServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class ConfigNavFilterableServices implements IConfigNavFilterableServices {

	/**
	 * Returns normally only for a non-null, non-empty array with no null item. Otherwise it throws
	 * a CfgException with ErrorInputParameter, calling TraceOut first. The item message is
	 * 1-based, so a null at index 2 reports "Item number 3".
	 */
	public static void checkList( IConfigExpressionServices.CfgDomain[] listOfDomainsToUnset) throws CfgException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkList");

		if ( listOfDomainsToUnset == null ) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Input list is null");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException( EnumCfgException.ErrorInputParameter,
			        "The input list of domains is null");
		}
		
		int tSize = listOfDomainsToUnset.length;
		if ( tSize == 0 ) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Input list is of size 0");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException( EnumCfgException.ErrorInputParameter,
			        "The input list is empty");
		}
		
		for (int i = 0; i < tSize; i++) {
			if( listOfDomainsToUnset[i] == null ) {
				ConfigTrace.Trace("ConfigExpressionModeler","Item number " + (i+1) + " in the input list is null");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException( EnumCfgException.ErrorInputParameter,
				        "Item number " + (i+1) + " in the input list is null");	
			}
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		
	}
	
	/**
	 * Needs a non-null array, because a null one fails at length; checkList rejects null input.
	 * Each item gives one trace line: the five listed domains get a readable label plus the
	 * constant name, and anything else, including a null item, is printed through string
	 * concatenation.
	 */
	public static void displayListOfDomains( IConfigExpressionServices.CfgDomain[] listOfDomainsToUnset) {
		
		int tSize = listOfDomainsToUnset.length;
		
		for (int i = 0; i < tSize; i++) {
			if( listOfDomainsToUnset[i] == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION ) {
				ConfigTrace.Trace("ConfigExpressionModeler","  ConfigChange_Evolution (CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)");	
			} else if( listOfDomainsToUnset[i] == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
				ConfigTrace.Trace("ConfigExpressionModeler","  ConfigChange_Variant   (CFG_DOMAIN_CONFIG_CHANGE_VARIANT)");	
			} else if( listOfDomainsToUnset[i] == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
				ConfigTrace.Trace("ConfigExpressionModeler","  ConfigChange           (CFG_DOMAIN_CONFIG_CHANGE)");	
			} else if( listOfDomainsToUnset[i] == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_HISTORY) {
				ConfigTrace.Trace("ConfigExpressionModeler","  History                (CFG_DOMAIN_HISTORY)");	
			} else if( listOfDomainsToUnset[i] == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_ENGINEERING_ACTIVATION) {
				ConfigTrace.Trace("ConfigExpressionModeler","  Engineering Activation (CFG_DOMAIN_ENGINEERING_ACTIVATION)");	
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler","  " + listOfDomainsToUnset[i] );				
			}
		}
		
	}

	/**
	 * Subset test: true only if every valuated domain occurs in domainsToUnset. An empty
	 * valuatedDomains gives true, because found starts true. With valuated {HISTORY,
	 * CONFIG_CHANGE} and toUnset {HISTORY}, CONFIG_CHANGE is not found and the method returns
	 * false at once.
	 */
	public static boolean areAllValuatedDomainsToBeUnset(IConfigExpressionServices.CfgDomain[] valuatedDomains, IConfigExpressionServices.CfgDomain[] domainsToUnset) {
		
		int sizeValuated = valuatedDomains.length;
		int sizeToUnset = domainsToUnset.length;
		
		boolean found = true;
		for (int i = 0; i < sizeValuated && found == true; i++) {
			found = false;
			for (int k = 0; k < sizeToUnset && found == false; k++) {
				if( domainsToUnset[k] == valuatedDomains[i] ) {
					found = true;
				}
			}
			if ( found == false ) {
				return false;
			}
		}
		
		return found;
	}

	/**
	 * Intersection in the order of valuatedDomains. The inner loop stops at the first match, so
	 * duplicates in domainsToUnset add an item only once, but a domain repeated in valuatedDomains
	 * is added each time. Valuated {HISTORY, CONFIG_CHANGE, HISTORY} with toUnset {HISTORY,
	 * HISTORY} gives {HISTORY, HISTORY}. No match gives a zero-length array, not null.
	 */
	public static IConfigExpressionServices.CfgDomain[] getListOfDomainsToUnset(IConfigExpressionServices.CfgDomain[] valuatedDomains, IConfigExpressionServices.CfgDomain[] domainsToUnset) {
		int sizeValuated = valuatedDomains.length;
		int sizeToUnset = domainsToUnset.length;

		List<IConfigExpressionServices.CfgDomain> listDomains = new ArrayList<IConfigExpressionServices.CfgDomain>();
		
		boolean found;
		for (int i = 0; i < sizeValuated; i++) {
			found = false;
			for (int k = 0; k < sizeToUnset && found == false; k++) {
				if( domainsToUnset[k] == valuatedDomains[i] ) {
					found = true;
					listDomains.add( valuatedDomains[i] );
				}
			}
		}
		
		int sizeList = listDomains.size();
		IConfigExpressionServices.CfgDomain[] returnList = new IConfigExpressionServices.CfgDomain[ sizeList ];
		
		int k = 0;
		for ( IConfigExpressionServices.CfgDomain tDomain : listDomains ) {
			returnList[k] = tDomain;
			k++;
		}
		
		return returnList;

	}
	
    /**
     * Returns TRUE if the criteria is found in the XML, FALSE otherwise
     * @param iXml String representing the Xml 
     * @param iCriteria type of criteria to look for.
     * @return true or false.
     * @throws Exception if the criteria is not one of those handled here.
     */
    public static boolean doesXMLContainCriteria( String iXml, ConfigurationConstants.Criteria iCriteria ) throws Exception {
        boolean tContains = false;

        // Plain substring search with no XML parsing, so a marker matches anywhere, including
        // inside longer names. For example, "Unit" is found in any text containing "Units".
        // GLOBAL_DATE always yields false, and any criterion not listed throws.
        switch ( iCriteria ) { 
        	case FEATURES:                   if ( iXml.indexOf("ConfigFeature") != -1 ) { tContains = true; } break;
        	case STATES:                     if ( iXml.indexOf("ProductState") != -1  ) { tContains = true; } break;
        	case MANUFACTURING_PLANS:        if ( iXml.indexOf("ManufPlan") != -1     ) { tContains = true; } break;
        	case UNITS:                      if ( iXml.indexOf("Unit") != -1          ) { tContains = true; } break;
        	case CONTEXTUAL_DATE:            if ( iXml.indexOf("Date") != -1          ) { tContains = true; } break;
        	case GLOBAL_DATE: 
        		break;
        	case MILESTONE:                  if ( iXml.indexOf("MilestonesTrack") != -1   ) { tContains = true; } break;
        	default:
        		 ConfigTrace.Trace("ConfigExpressionModeler", "Unexpected input criteria : " + iCriteria);
        		 throw new Exception("Unexpected input criteria : " + iCriteria);
        }

        return tContains;
    }
    
	public List<IConfigExpressionServices.ChangeRefData> getChangeRefData( 
			Context						iContext,
			IConfigExpressionServices.ExpressionCfgData[]			iDatas ) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getChangeRefData");

		/*
		 * Create a HashMap to ensure that each TEC is acquired only once through the Factory. 
		 */
		if ( iDatas == null ) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return null;
		}
		
		// Keying by ID removes duplicates across all entries, so a criterion listed by two entries
		// is retrieved only once. HashMap iteration order is unspecified, so the result order need
		// not follow the input.
		Map<String,String> mapChanges = new HashMap<String,String>();
		
		for ( IConfigExpressionServices.ExpressionCfgData tData : iDatas ) {
			// Each entry of iDatas and its listOfOrderedImpactingCriteria must be non-null here.
			if ( tData.listOfOrderedImpactingCriteria.size() > 0 ) {
				for ( int k = 0, size = tData.listOfOrderedImpactingCriteria.size() ; k < size; k++ ) {
					String idxPID = (String) tData.listOfOrderedImpactingCriteria.get(k);
					mapChanges.put(idxPID,idxPID);
				}
			}		
		}
		
		/*
		 * Loading classes dynamically
		 */
		Class iChangeActionServicesClass;
		Class changeActionFactoryClass;
		Object changeActionFactory;
		
		// Looked up by name at run time, so a missing change-action module surfaces as
		// ClassNotFoundException to the caller. CreateChangeActionFactory is invoked with a null
		// target, which works only for a static method.
		iChangeActionServicesClass = Class.forName( "com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices" );
		changeActionFactoryClass = Class.forName( "com.lanvebex.enovia.changeaction.factory.ChangeActionFactory" );
		Method changeActionFactoryConstructor = changeActionFactoryClass.getDeclaredMethod( "CreateChangeActionFactory"); 
		changeActionFactory = changeActionFactoryConstructor.invoke( null );

		String tCriteriaPID;
		Object iCriteria;
		List<IConfigExpressionServices.ChangeRefData> listChangeRefData = new ArrayList<IConfigExpressionServices.ChangeRefData>();		
		
		for ( Iterator<String> iterator = mapChanges.keySet().iterator(); iterator.hasNext(); ) {
			tCriteriaPID = iterator.next();
			ConfigTrace.Trace("ConfigExpressionModeler", "impacting criteria PID : " + tCriteriaPID );
			
			Method retrieveChangeAction = iChangeActionServicesClass.getDeclaredMethod( "retrieveChangeActionFromDatabase", Context.class, String.class );
			// A null result means no object was found for that ID, and the criterion is skipped.
			iCriteria = retrieveChangeAction.invoke( changeActionFactory, iContext, tCriteriaPID);
			if(iCriteria != null) {
				try {
					ConfigTrace.Trace("ConfigExpressionModeler", "The criteria is a ChangeAction");
					// Either cast can fail, this one or the ApplicabilityExpression cast below.
					// Both land in the ClassCastException handler, which only traces and moves on
					// to the next ID.
					IConfigOperand tCriteria = (IConfigOperand) iCriteria; 
					ApplicabilityExpression inst = (ApplicabilityExpression)tCriteria.getExpression(iContext);
					// An operand without an expression contributes nothing to the result.
					if(inst != null) {
						ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change to add to listChangeRefs"
								+ " name : " + tCriteria.getName(iContext)
								+ "  physical ID : " + tCriteria.getPhysicalid(iContext));
						listChangeRefData.add(inst.generateChangeRefData(iContext));
					}
				} catch ( ClassCastException e ) {
					ConfigTrace.Trace("ConfigExpressionModeler", "The operand is not a Change");
				} catch ( Exception e ){
					// Any other failure aborts the whole call after TraceOut, and entries
					// collected so far are dropped.
					e.printStackTrace();
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw e;
				}
			}
		
		

		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		// May be empty. The method returns null only when iDatas is null.
		return listChangeRefData;
	}
}
