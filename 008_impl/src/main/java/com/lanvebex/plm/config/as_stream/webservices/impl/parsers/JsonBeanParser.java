package com.lanvebex.plm.config.as_stream.webservices.impl.parsers;

import com.lanvebex.plm.config.as_stream.impl.beans.configurable.Configurable;
import com.lanvebex.plm.config.as_stream.impl.beans.filterable.Effectivity;
import com.lanvebex.plm.config.as_stream.impl.beans.filterable.Expression;
import com.lanvebex.plm.config.as_stream.impl.beans.filterable.ExpressionCouple;
import com.lanvebex.plm.config.as_stream.impl.beans.filterable.Filterable;
import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.IExpressionCouple;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.ExportedExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.ExportedExpressionCouple;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.ExportedFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.IOFilterable;
import com.lanvebex.plm.config.as_stream.itf.enums.ContextType;
import com.lanvebex.plm.config.as_stream.itf.enums.Criterion;
import com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class used to parse the http request input streams in json and to store the data in Java objects
 */
public class JsonBeanParser {

	
	private static final String LOGGER = "CfgExprAsStreamModeler";


	/**
	 * Parses an {@link ExportedConfigurable} to build an instance of {@link IConfigurable}
	 * 
	 * @param aConfigurable the exported Configurable to be parsed
	 * @return an instance of {@link IConfigurable} containing data of the {@link ExportedConfigurable}
	 * @throws CfgException
	 */
	public static IConfigurable parseConfigurable(ExportedConfigurable aConfigurable) throws CfgException {
		// Builds the configurable from the exported fields; a MODEL_VERSION context goes through
		// the variant-only loader, any other type through the general loader.
		ConfigTrace.TraceIn(LOGGER, "parseConfigurable");

		String version = aConfigurable.version;
		List<String> contextPIDs = aConfigurable.contextPIDs;
		ContextType contextType = aConfigurable.contextType;
		Set<Criterion> aEnabledCriteria = aConfigurable.enabledCriteria;

		Configurable aReturnedConfigurable;
		if(contextType == ContextType.MODEL_VERSION) {
			// Runs before loading so that a MODEL_VERSION context with any criteria set other than
			// exactly {VARIANT} is rejected before anything is built.
			checkForVarOnlyCriterion(aEnabledCriteria);	
			// Arguments are evaluated left to right: the first is the removed former first PID,
			// the second is the former second PID. For example ["A","B"] gives ("A","B") and
			// leaves contextPIDs as ["B"]. The list must hold at least two entries.
			aReturnedConfigurable = Configurable.loadVariantOnlyConfigurable(version, contextPIDs.remove(0), contextPIDs.get(0));
		}else {
			aReturnedConfigurable = Configurable.loadConfigurable(version, contextType, contextPIDs, aEnabledCriteria);
		}

		ConfigTrace.TraceOut(LOGGER);

		return aReturnedConfigurable;
	}

	/**
	 * Parses a list of {@link IOFilterable} from the http request and stores all the data into a list of
	 * 	{@link IFilterable} with for each one an identifier as key in the returned map
	 * 
	 * @param anIOFilterables the List of {@link IOFilterable} from the http request to be parsed
	 * @param aConfigurable the current {@link IConfigurable}
	 * 
	 * @return Map<String, IFilterable> a Map containing the identifier of an {@link IOFilterable} as key and 
	 * 			the corresponding {@link IFilterable}
	 * @throws CfgException 
	 */
	public static Map<String, IFilterable> parseForIndexesToFilterables(List<IOFilterable> anIOFilterables, IConfigurable aConfigurable) throws CfgException{
		ConfigTrace.TraceIn(LOGGER, "parseForIndexesToFilterables");
		// Empty input returns a new empty map without building any filterable.
		if(anIOFilterables.isEmpty()) {
			ConfigTrace.TraceOut(LOGGER);
			return new HashMap<>();
			
		}
		// LinkedHashMap keeps the input order. For a duplicate index, the later filterable
		// replaces the earlier value but keeps the first entry's position.
		Map<String, IFilterable> aReturnedIndexToFilterableMap = new LinkedHashMap<>(anIOFilterables.size());
		for(IOFilterable anIOFilterable : anIOFilterables) {
			aReturnedIndexToFilterableMap.put(anIOFilterable.index, parseFilterable(anIOFilterable, aConfigurable));
		}

		ConfigTrace.TraceOut(LOGGER);

		return aReturnedIndexToFilterableMap;

	}

	/**
	 * Parses a list of {@link IOFilterable} from the http request and stores all the data into a list of {@link IFilterable}
	 * 
	 * @param anIOFilterables the List of {@link IOFilterable} from the http request to be parsed
	 * @param aConfigurable the current {@link IConfigurable}
	 * 
	 * @return List<IFilterable> a list containing all the {@link IFilterable} from the {@link IOFilterable}
	 * @throws CfgException 
	 */
	public static List<IFilterable> parseForFilterables(List<IOFilterable> anIOFilterables, IConfigurable aConfigurable) throws CfgException{
		ConfigTrace.TraceIn(LOGGER, "parseForFilterables");
		if(anIOFilterables.isEmpty()) {
			ConfigTrace.Trace(LOGGER, "No filterables found in the input");
			ConfigTrace.TraceOut(LOGGER);
			// The empty result is a fixed-size list, unlike the ArrayList returned for non-empty
			// input, so callers cannot add to it.
			return Arrays.asList();
		}
		List<IFilterable> aReturnedIFilterables = new ArrayList<>(anIOFilterables.size());
		for(IOFilterable anIOFilterable : anIOFilterables) {
			aReturnedIFilterables.add(parseFilterable(anIOFilterable, aConfigurable));
		}

		ConfigTrace.Trace(LOGGER, aReturnedIFilterables.size()+" filterables parsed");
		ConfigTrace.TraceOut(LOGGER);

		return aReturnedIFilterables;
	}

	/**
	 * Parses an {@link IOFilterable} and stores all the data into an IFilterable
	 * 
	 * @param anIOFilterable the {@link IOFilterable} from the http request
	 * @param aConfigurable the current {@link IConfigurable}
	 * 
	 * @return IFilterable an instance of {@link IFilterable} containing all the data in the IOFilterable
	 * @throws CfgException 
	 */
	public static IFilterable parseFilterable(IOFilterable anIOFilterable, IConfigurable aConfigurable) throws CfgException{
		ConfigTrace.TraceIn(LOGGER, "parseFilterable");
		String anIOCompiledForm = anIOFilterable.compiledForm;
		String anIndex = anIOFilterable.index;
		ExportedFilterable anIOExtFilterable = anIOFilterable.filterable;
		String anIOExtVersion = anIOExtFilterable.version;

		List<ExportedExpressionCouple> anIOExpressionCouples = anIOExtFilterable.effectivity.expressionCouples;
		List<IExpressionCouple> currentEffCouples = new ArrayList<>(anIOExpressionCouples.size());
		for(ExportedExpressionCouple anIOExpressionCouple : anIOExpressionCouples) {
			String anIOExtCouplePID = anIOExpressionCouple.couplePID;
			String anIOContextPID = anIOExpressionCouple.contextPID;
			ExpressionCouple.Builder currentCoupleBuilder = new ExpressionCouple.Builder(anIOContextPID).couplePID(anIOExtCouplePID);
			ExportedExpression anIOExtVariantExpression = anIOExpressionCouple.variantExpression;
			// Both expressions are optional, so a couple may carry a variant expression, an
			// evolution expression, both or neither.
			if(anIOExtVariantExpression != null) {
				IExpression currentVariantExpression = parseExpression(anIOExtVariantExpression);
				currentCoupleBuilder.variantExpression(currentVariantExpression);
			}

			ExportedExpression anIOExtEvoExpression = anIOExpressionCouple.evolutionExpression;
			if(anIOExtEvoExpression != null) {
				IExpression currentEvoExpression = parseExpression(anIOExtEvoExpression);
				currentCoupleBuilder.evolutionExpression(currentEvoExpression);
			}
			currentEffCouples.add(currentCoupleBuilder.build());


		}
		// The compiled form is passed as received and is not rebuilt from the parsed couples.
		Effectivity currentEffectivity = new Effectivity(anIOCompiledForm, currentEffCouples);
		IFilterable aReturnedIFilterable = new Filterable(anIOExtVersion, anIndex, aConfigurable, currentEffectivity);

		ConfigTrace.Trace(LOGGER, aReturnedIFilterable.toString());
		ConfigTrace.TraceOut(LOGGER);

		return aReturnedIFilterable;
	}

	/**
	 * Used for both variant and evolution expressions; the parameter name does not restrict it.
	 */
	private static IExpression parseExpression(ExportedExpression anIOExtVariantExpression) throws CfgException {
		String currentExpressionBinary = anIOExtVariantExpression.expressionBinary;
		List<String> currentOrderedListOfCriteria = anIOExtVariantExpression.orderedListOfCriteria;
		// A null criteria or dictionary list becomes an empty list, so Expression never receives
		// null for either.
		if(currentOrderedListOfCriteria==null) {
			currentOrderedListOfCriteria = new ArrayList<>();
		}
		List<String> currentOrderedListOfDic = anIOExtVariantExpression.orderedListOfDictionaries;
		if(currentOrderedListOfDic == null) {
			currentOrderedListOfDic = new ArrayList<>();
		}
		return new Expression(currentExpressionBinary, currentOrderedListOfCriteria, currentOrderedListOfDic);
	}

	private static void checkForVarOnlyCriterion(Set<Criterion> aEnabledCriteria) throws CfgException{
		// Passes only when the set is exactly {VARIANT}. An empty set, or VARIANT together with
		// another criterion, is rejected.
		if(aEnabledCriteria.size() != 1 || !aEnabledCriteria.contains(Criterion.VARIANT)) {
			ConfigTrace.Trace(LOGGER, "The criteria to be enabled are incorrect ("+aEnabledCriteria+"), there should only be the criterion 'VARIANT'");
			// The trace is closed here because the throw skips the TraceOut in parseConfigurable.
			ConfigTrace.TraceOut(LOGGER);
			throw CfgExceptionAsStreamBuilder.buildErrorIncorrectCriteriaToEnableException(aEnabledCriteria.toString());
		}
	}



}
