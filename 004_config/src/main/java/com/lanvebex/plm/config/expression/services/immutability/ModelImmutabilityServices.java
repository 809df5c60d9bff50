package com.lanvebex.plm.config.expression.services.immutability;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Model immutability services gather the methods to handle Model evolutions immutability
 * and perform checks accordingly to the Model data. 
 * Model immutability affects Model evolutions only (Model Versions, Manufacturing Plans, Units).
 */
public class ModelImmutabilityServices {
	
	/** Extra-configuration log name. */
	private static final String LOGGER = "ConfigExpressionModeler";
	
	/** The name of the interface used to check if an evolution is frozen (the filter has FCB set). */
	private static final String frozenFilterInterfaceName		= "CfgPreComputedInformation"; 
	
	/** THe name of the attribute used to check if a Model Versions is frozen (its filter has FCB set). */
	private static final String frozenFilterForMVName			= "Frozen Model Version FCB";
	
	/** THe name of the attribute used to check if a Manufacturing Plan is frozen (its filter has FCB set). */
	private static final String frozenFilterForMPName			= "Frozen Manufacturing Plan FCB";
	
	/** THe name of the attribute used to check if a Unit is frozen (its filter has FCB set). */
	private static final String frozenFilterForUnitName			= "Frozen Unit FCB";
	
	/** The attribute to add in a select to check if a Model Version is frozen. */
	private static final String frozenFilterForMVAttribute		= frozenFilterInterfaceName + "." + frozenFilterForMVName;
	
	/** The attribute to add in a select to check if a Manufacturing Plan is frozen. */
	private static final String frozenFilterForMPAttribute		= frozenFilterInterfaceName + "." + frozenFilterForMPName;
	
	/** The attribute to add in a select to check if a Unit is frozen. */
	private static final String frozenFilterForUnitAttribute	= frozenFilterInterfaceName + "." + frozenFilterForUnitName;
	
	/** The value of a Model immutability stored in a filter when it is forbidden to use it. */
	private static final String DENIED                        = "#DENIED!";
	
	
	
	/**
	 * <p> This method is used to determine if any of the given filters has its Model Version,
	 * Manufacturing Plan or Unit frozen criterion set to DENIED.
	 * 
	 * @param filtersMapX
	 * 		=> The map of query results whose keys are the given Model PIDs and values are the frozen
	 * filter values of their Model Versions, Manufacturing Plans and Units.
	 * 
	 * @return 
	 * 		<b>boolean</b> The result of the validation:
	 * <ul><b>TRUE</b> - If one of the frozen criteria of a filter is DENIED,</ul>
	 * <ul><b>FALSE</b> - In the other cases.</ul>
	 */
	public static boolean isAnyFilterFrozenCriteriaDenied(Map<String, List<String>> filtersMapX) {
		ConfigTrace.TraceIn(LOGGER, "isAnyFilterFrozenCriteriaDenied");
		// A null map throws here. An empty map loops zero times and returns false.
		Objects.requireNonNull(filtersMapX);
		
		boolean containsFrozenDeniedFilterCriteria    = false;
		
		// The result is a single boolean, so the loop stops at the first Model with any DENIED
		// value. The map's iteration order does not change the outcome.
		for (Map.Entry<String,List<String>> lEntry : filtersMapX.entrySet()) {
			// Frozen criteria : States (Model Versions), Manufacturing Plans and Units
			String modelVersionFrozenCriteria      = getFrozenFilterForCriterion(ConfigurationConstants.Criteria.STATES,               lEntry.getValue());
			// Each value list must hold at least three entries, in the order Model Version,
			// Manufacturing Plan, Unit. A shorter list throws IndexOutOfBoundsException from
			// getFrozenFilterForCriterion.
			String manufacturingPlanFrozenCriteria = getFrozenFilterForCriterion(ConfigurationConstants.Criteria.MANUFACTURING_PLANS, lEntry.getValue());
			String unitFrozenCriteria              = getFrozenFilterForCriterion(ConfigurationConstants.Criteria.UNITS,                lEntry.getValue());
			
			// A null entry in a Model's list throws NullPointerException here instead of being
			// read as not denied.
			Objects.requireNonNull(modelVersionFrozenCriteria);
			Objects.requireNonNull(manufacturingPlanFrozenCriteria);
			Objects.requireNonNull(unitFrozenCriteria);
			
			// If one of the Frozen evolutions is DENIED
			if ( DENIED.equalsIgnoreCase(modelVersionFrozenCriteria) ||
				 DENIED.equalsIgnoreCase(manufacturingPlanFrozenCriteria) ||
				 DENIED.equalsIgnoreCase(unitFrozenCriteria) ) {
				// The match is case-insensitive, so "#denied!" also counts as DENIED.
				containsFrozenDeniedFilterCriteria = true;
				break;
			}
		}
		
		ConfigTrace.Trace(LOGGER, "Any filter denied? "+ containsFrozenDeniedFilterCriteria);
		ConfigTrace.TraceOut(LOGGER);
		return containsFrozenDeniedFilterCriteria;
	}
	
	/**
	 * <p>This method is used to query the Models of which the PIDs are given as parameter in order
	 * to retrieve values stored on their attributes used to hold the Models evolutions immutability information: 
	 * if the filters contain at least one FCB on those Model evolutions
	 * 
	 * @param contextX
	 * 		=> Matrix user context
	 * @param modelsPidsX
	 * 		=> The PIDs of the Models of which the filters evolutions immutability data is retrieved. 
	 * 
	 * @return 
	 * 		<b>Map</b> String, List String <br> This map to return contains all the queried Models PIDs and the values
	 * of the attributes hold in their filters on the Model evolutions immutability for them. <br> If at least one of the given
	 * PIDs can't be queried, this method fails.
	 * 
	 * @throws 
	 * 		<b>Exception</b>
	 */
	@SuppressWarnings("deprecation")
	public static Map<String, List<String>> getFiltersFrozenCriteriaForModels(final Context contextX, final Set<String> modelsPidsX) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getFiltersFrozenCriteriaForModels");
		// Only the PID set is checked for null here; contextX is passed on unchecked.
		Objects.requireNonNull(modelsPidsX);
		
		Map<String, List<String>> fromEntityFilterCriteriaMap = new HashMap<>();
		
		// Selectables: physical id and the frozen filter attributes
		StringList busSelectList = new StringList("physicalid");
		// These select strings must stay identical to the keys read back below. Each attribute is
		// qualified by its interface, for example "attribute[CfgPreComputedInformation.Frozen Unit
		// FCB]".
		busSelectList.add("attribute[" + frozenFilterForMVAttribute + "]"); // Frozen criteria : Model Versions
		busSelectList.add("attribute[" + frozenFilterForMPAttribute + "]"); // Frozen criteria : Manufacturing Plans
		busSelectList.add("attribute[" + frozenFilterForUnitAttribute + "]");// Frozen criteria : Units
		
		// Query the given Models
		BusinessObjectWithSelectList businessObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(contextX, 
				StringList.create(modelsPidsX), 
				busSelectList,
				false);
				
		// Each returned row is one queried business object.
		for (Iterator<?> lIterator = businessObjectWithSelectList.iterator(); lIterator.hasNext();) {
			BusinessObjectWithSelect lBusObjWithSelect = (BusinessObjectWithSelect) lIterator.next();
			String queriedPIDvalue                = lBusObjWithSelect.getSelectData("physicalid");
			String queriedFrozenModelVersion      = lBusObjWithSelect.getSelectData("attribute[" + frozenFilterForMVAttribute + "]");
			String queriedFrozenManufacturingPlan = lBusObjWithSelect.getSelectData("attribute[" + frozenFilterForMPAttribute + "]");
			String queriedFrozenUnit              = lBusObjWithSelect.getSelectData("attribute[" + frozenFilterForUnitAttribute + "]");
			
			ConfigTrace.Trace(LOGGER, "Model PID: "+ queriedPIDvalue);
			ConfigTrace.Trace(LOGGER, "  Filter MV frozen: "+ queriedFrozenModelVersion);
			ConfigTrace.Trace(LOGGER, "  Filter MP frozen: "+ queriedFrozenManufacturingPlan);
			ConfigTrace.Trace(LOGGER, "  Filter Unit frozen: "+ queriedFrozenUnit);
			
			// A row without a physicalid is not stored. It then counts as missing in the size
			// check below and makes the whole call fail.
			if (queriedPIDvalue != null && !queriedPIDvalue.isEmpty()) {				
				// This order (MV, MP, Unit) is what getFrozenFilterForCriterion relies on when it
				// reads indexes 0, 1 and 2. Arrays.asList gives a fixed-size list, so callers
				// cannot add to or remove from it.
				List<String> lFiltersCriteria = Arrays.asList(queriedFrozenModelVersion, queriedFrozenManufacturingPlan, queriedFrozenUnit);
				fromEntityFilterCriteriaMap.put(queriedPIDvalue, lFiltersCriteria);
			}
		}
		
		// This is all-or-nothing: if any requested PID is not returned under the same physicalid,
		// the call throws instead of returning a partial map. For example, 3 PIDs given and 2 rows
		// stored gives sizes 2 != 3 and an exception.
		if (fromEntityFilterCriteriaMap.size() != modelsPidsX.size()) {
			ConfigTrace.Trace(LOGGER, "There are some incorrect model PIDs and the query failed to fetch some potential data");
			ConfigTrace.Trace(LOGGER, "   Queried successfully: ");
			for (String queriedPID : fromEntityFilterCriteriaMap.keySet()) {
				ConfigTrace.Trace(LOGGER, "      " + queriedPID);
			}
			ConfigTrace.Trace(LOGGER, "   Unknown: ");
			for (String pid : modelsPidsX) {
				if (!fromEntityFilterCriteriaMap.containsKey(pid))
					ConfigTrace.Trace(LOGGER, "      " + pid);
			}
			final String errorMessage = ConfigErrorMessageService.getNLSErrorMessage(
					contextX,
					"ExpressionStringResource", 
					"Expression.Error.FailedToRetrieveFrozenFilterOfModels",  
					"Impossible to perform this operation. Some Models used to check the validity of the operation appear to not exist");
			// The trace is closed before the throw so the TraceIn/TraceOut pairs stay balanced.
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorFailedToRetrieveFrozenFilterOfModels, errorMessage);			
		}

		ConfigTrace.TraceOut(LOGGER);
		return fromEntityFilterCriteriaMap;
	}
	
	/**
	 * Query the Models, identified by their PIDs, in order to retrieve Models Frozen Criteria (Model Versions, Manufacturing Plans, Units).
	 * 
	 * @param contextX
	 * 		=> This is the context of the user.
	 * @param modelsPIDSetX
	 * 		=> This is the set of Models.  
	 * 
	 * @returns 
	 * 		<b>Map String, Map String, List Map String String</b> : String(ModelPID), Map of 3 String(frozenModelVersions, frozenManufPlans, frozenUnits), each giving the list of the frozen evolutions. 
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, List<Map<String, String>>>> getFrozenCriteriaListByModels(final Context contextX, final Set<String> modelsPIDSetX) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getFrozenCriteriaListByModels");
		
		Class<?> MODELClass = Class.forName("com.lanvebex.enovia.configuration.modeler.Model");

		if (MODELClass == null)
		{
			ConfigTrace.TraceOut(LOGGER);
			throw new Exception("Error while initializing the FTR modeler."); 
		}

		// The Model class and its getters are reached only through reflection. A missing class or
		// method throws here, before any Model is read.
		Method getFrozenModelVersions = MODELClass.getMethod("getFrozenModelVersions", new Class[] { matrix.db.Context.class, StringList.class });
		Method getFrozenManufacturingPlans = MODELClass.getMethod("getFrozenManufacturingPlans", new Class[] { matrix.db.Context.class, StringList.class });
		// Units are fetched through getFrozenBuilds but are stored under the key "frozenUnits".
		Method getFrozenUnits = MODELClass.getMethod("getFrozenBuilds", new Class[] { matrix.db.Context.class, StringList.class });
		
		// A Model instance is built from a single String, the Model PID.
		Constructor<?> MODELconstructor = MODELClass.getConstructor(new Class[] { String.class });
		
		// The same select list is passed to all three frozen-evolution getters.
		StringList busSel = new StringList();
		busSel.add("physicalid");
		busSel.add("attribute[Filter Compiled Form]");
		busSel.add("attribute[Derivation Level]");
		busSel.add("attribute[Node Index]");

		Map<String, Map<String, List<Map<String,String>>>> modelVersionsMap = new HashMap<String, Map<String, List<Map<String,String>>>>();
		List<Map<String,String>> frozenModelVersions = null;
		List<Map<String,String>> frozenManufPlans = null;
		List<Map<String,String>> frozenUnits = null;
		
		
		// A null set throws NullPointerException and an empty set returns an empty map. An
		// exception thrown inside an invoked getter propagates, and no partial result is returned.
		for (String modelPID : modelsPIDSetX) {
			Object MODEL = MODELconstructor.newInstance(new Object[] { modelPID });
			
			frozenModelVersions = (List<Map<String,String>>)getFrozenModelVersions.invoke(MODEL, new Object[] { contextX, busSel });
			frozenManufPlans = (List<Map<String,String>>)getFrozenManufacturingPlans.invoke(MODEL, new Object[] { contextX, busSel });
			frozenUnits = (List<Map<String,String>>)getFrozenUnits.invoke(MODEL, new Object[] { contextX, busSel });

			ConfigTrace.Trace(LOGGER, "List of frozen evolutions (Model Versions, Manufacturing Plans and Units) for Model - " + modelPID +" are as below : ");
			ConfigTrace.Trace(LOGGER, "Frozen Model Versions = " + frozenModelVersions + ", Frozen Manufacturing Plans = " + frozenManufPlans + ", Frozen Units = " + frozenUnits);
			
			// A new inner map is created for each Model, so reusing the list variables across
			// iterations does not share results between Models. Callers read these three key
			// strings.
			Map<String, List<Map<String,String>>> frozenCriteriaListMap = new HashMap<String, List<Map<String,String>>>();
			frozenCriteriaListMap.put("frozenModelVersions", frozenModelVersions);
			frozenCriteriaListMap.put("frozenManufPlans", frozenManufPlans);
			frozenCriteriaListMap.put("frozenUnits", frozenUnits);
			
			// return value
			modelVersionsMap.put(modelPID, frozenCriteriaListMap);
		}

		ConfigTrace.TraceOut(LOGGER);
		return modelVersionsMap;
	}
	
	
	
	/**
	 * Return the filter Criterion based on given criteria List.
	 * 
	 * @param criteria
	 * 		=> This is filter Criterion (Model Versions, Manufacturing Plans, Units).  
	 * @param criteriaValuesX
	 * 		=> This is the set of list of Criteria returned by query. (Model Versions, Manufacturing Plans, Units)  
	 * 
	 * @returns 
	 * 		<b>String String</b> : String String(FrozenCriteria : Model Versions, Manufacturing Plans Or Units).
	 */
	public static String getFrozenFilterForCriterion(ConfigurationConstants.Criteria criteria, List<String> criteriaValuesX) {

		// Any criterion other than the three handled below returns this empty string.
		String frozenCriterionValue = "";

		// A null criteria throws NullPointerException at the switch.
		switch (criteria) {
		case STATES: {
			// The index positions match the list order built in getFiltersFrozenCriteriaForModels.
			frozenCriterionValue = criteriaValuesX.get(0);
			break;
		}
		case MANUFACTURING_PLANS: {
			frozenCriterionValue = criteriaValuesX.get(1);
			break;
		}
		case UNITS: {
			frozenCriterionValue = criteriaValuesX.get(2);
			break;
		}
		default:
			break;
		}

		return frozenCriterionValue;
	}
	
}
