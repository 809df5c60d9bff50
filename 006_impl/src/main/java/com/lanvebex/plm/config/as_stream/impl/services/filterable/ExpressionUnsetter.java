/*
 * Removes one configuration domain, variant or evolution, from every filterable of a configurable
 * and reports one status per filterable. Both public entry points delegate to unsetByDomain with
 * the domain to drop. It checks the configurable's version, rejects an empty filterable list, then
 * classifies each filterable by the domains valued in its compiled form. Filterables that hold
 * both domains are gathered with their expression data in two parallel lists. One expression
 * context is computed over that data, and each of those filterables is then rewritten in place,
 * index by index.
 */
package com.lanvebex.plm.config.as_stream.impl.services.filterable;

import com.lanvebex.plm.config.as_stream.impl.beans.filterable.Expression;
import com.lanvebex.plm.config.as_stream.impl.services.BinaryProducer;
import com.lanvebex.plm.config.as_stream.impl.services.UtilServices;
import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IEffectivity;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.UnsetExpressionArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.results.filterable.UnsetExpressionResults;
import com.lanvebex.plm.config.as_stream.itf.enums.BlackBoxStatus;
import com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder;
import com.lanvebex.plm.config.as_stream.itf.services.filterable.IExpressionUnsetter;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import matrix.db.Context;

/**
 *
 * Service to remove a given configuration domain from a list of filterables.
 * If in input a filterable has still a second configuration domain expression, its blackbox must be updated.
 * if not, then this filterable should be removed.
 * If the filterable has not the targetted domain in its filter expression, then it is not impacted.
 * This mechanism is valid for both unsetVariant and unsetEvolution.
 *
 */
public class ExpressionUnsetter implements IExpressionUnsetter {

  /**
   * Logger name passed to every ConfigTrace call, so each TraceIn here must be paired with a
   * TraceOut, error paths included.
   */
  private static final String LOGGER = "CfgExprAsStreamModeler";

  /**
   * Held for the whole life of the service: it yields the expression services and the
   * BinaryProducer on each call.
   */
  private Context context;

  /**
   * requireNonNull makes a null context fail with a NullPointerException at construction rather
   * than on the first unset call.
   */
  public ExpressionUnsetter(Context context) {
    Objects.requireNonNull(context);
    this.context = context;
  }

  @Override
  public UnsetExpressionResults unsetVariant(UnsetExpressionArgs args) throws Exception { // NOSONAR
    ConfigTrace.TraceIn(LOGGER, "unsetVariant");
    // Only the domain to remove differs between the two entry points; the other domain is derived
    // inside unsetByDomain.
    var results = unsetByDomain(args, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
    ConfigTrace.TraceOut(LOGGER);
    return results;
  }

  @Override
  public UnsetExpressionResults unsetEvolution(UnsetExpressionArgs args) throws Exception { // NOSONAR
    ConfigTrace.TraceIn(LOGGER, "unsetEvolution");
    var results = unsetByDomain(args, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
    ConfigTrace.TraceOut(LOGGER);
    return results;
  }

  private UnsetExpressionResults unsetByDomain(UnsetExpressionArgs args, CfgDomain domainToUnset) throws Exception { // NOSONAR
    ConfigTrace.TraceIn(LOGGER, "unsetByDomain");
    // The partner domain decides whether anything survives the unset, e.g. unsetting EVOLUTION
    // checks for VARIANT. Any domain other than EVOLUTION maps to EVOLUTION.
    var otherDomain = domainToUnset == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION ? CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT
        : CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;

    List<Entry<IFilterable, BlackBoxStatus>> resultList = new ArrayList<>();

    // One services instance serves both the domain detection and the unsetting for every
    // filterable of this call.
    IConfigExpressionServices expressionServices = ConfigServicesToolbox.getExpressionServices(context, ConfigExpressionXMLServices.getXSDPath(context), true);

    String version = args.getVersion();
    IConfigurable configurable = args.getConfigurable();
    ConfigTrace.Trace(LOGGER, "Configurable loaded: " + configurable);
    // 1-Load the current configurable and check its version
    try {
      // The version error is rethrown unchanged after TraceOut so the trace nesting stays
      // balanced.
      UtilServices.checkVersion(configurable.getVersion(), version);
    } catch (CfgException e) {
      ConfigTrace.TraceOut(LOGGER);
      throw e;
    }

    // 2- Check that the configurable has filterables
    List<IFilterable> filterables = configurable.getFilterables();
    // An empty list throws the filterables-missing error, so the steps below always see at least
    // one filterable.
    checkNonEmptyFilterables(filterables);

    // 3- Analyze each filterables and keep only the one impacted by the mechanism
    List<ExpressionCfgData> expressionData = new ArrayList<>();
    List<IFilterable> filterablesToUpdate = new ArrayList<>();
    for (IFilterable filterable: filterables) {
      // Set.of throws if the returned array holds a duplicate or a null domain.
      Set<CfgDomain> currentDomains = Set.of(expressionServices.getValuatedDomainsFromBinary(filterable.getCompiledForm(), false));
      // Classification: without the target domain the filterable is UNCHANGED; with only the
      // target domain it is TO_REMOVE; with both it is rewritten in step 4.
      if (!currentDomains.contains(domainToUnset)) {
        reportFilterableAsUnchanged(resultList, filterable);
        continue;
      } else if (!currentDomains.contains(otherDomain)) {
    	// Its effectivity is cleaned at once, before any expression context is built.
    	reportFilterableToDelete(resultList, filterable);  
      } else {
        // The two lists grow together, so index i of expressionData belongs to index i of
        // filterablesToUpdate; unsetDomainForFilterable relies on this through rCtr.
        expressionData.add(filterable.buildVariantExpressionCfgData());
        filterablesToUpdate.add(filterable);
      }
    };

    // 4- Apply the domain filter
    try {
    	// Compute expression context
        BinaryProducer producer = new BinaryProducer(context);
        // The context is computed once, from the expression data of all filterables to rewrite,
        // not per filterable.
        ExpressionContext expressionContext = producer.computeExpressionContext(configurable, null, expressionData);

        // The count logged is the total number of filterables, including unchanged and removed
        // ones.
        ConfigTrace.Trace(LOGGER, "Unsetting the " + domainToUnset + " expression of " + filterables.size() + " filterables");
        int rCtr = 0;
        for (IFilterable filterable : filterablesToUpdate) {
        	// Try to unset
        	unsetDomainForFilterable(expressionServices, domainToUnset, expressionData, expressionContext, rCtr, filterable);
        	
        	// NOT Blackbox is empty (=> TO_REMOVE) -> done earlier
        	
        	// Blackbox is not empty => TO_UPDATE
        	reportFilterableToUpdate(resultList, filterable);
        	
        	// Advancing the counter with the loop keeps it aligned with expressionData.
        	rCtr++;
		}
     
    } catch (Exception e) {
      // Any failure here, including context computation, becomes an ErrorConfigEngineOutput
      // CfgException carrying the original message. Filterables already rewritten keep their new
      // compiled form, and no result is returned.
      ConfigTrace.TraceOut(LOGGER);
      throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, e.getMessage());
    }

    ConfigTrace.Trace(LOGGER, "Results: " + resultList);
    ConfigTrace.TraceOut(LOGGER);
    // Unchanged and removed entries appear in input order, followed by all updated entries in
    // input order.
    return new UnsetExpressionResults(resultList);
  }

  /**
   * Unsets only the given domain on this filterable's expression data, then writes the new
   * compiled form and the rebuilt variant expression back into its effectivity.
   */
  private void unsetDomainForFilterable(IConfigExpressionServices expressionServices, CfgDomain domainToUnset, 
		  		List<ExpressionCfgData> expressionData, ExpressionContext expressionContext, int rCtr, IFilterable filterable) throws Exception { // NOSONAR
	// expressionData.get(rCtr) must be this filterable's own data, or another filterable's
	// expression would be written here.
	ExpressionCfgData updatedData = expressionServices.unsetDomainsOnExpressionData(expressionContext,
			  			new CfgDomain[] { domainToUnset }, expressionData.get(rCtr));
	ConfigTrace.Trace(LOGGER, "Filterable " + filterable.getKey()
          + ", new compiled form: "  + updatedData.exprCompiledForm);

	// Update the filterable
	IEffectivity effectivity = filterable.getEffectivity();
	effectivity.updateCompiledForm(updatedData.exprCompiledForm);
	// Only the first expression couple is updated; an effectivity without couples throws here.
	effectivity.getExpressionCouples().get(0).updateVariantExpression(
			  new  Expression(
					  			updatedData.exprDefinition,
					  			updatedData.listOfOrderedCriteriaUUID,
			  					updatedData.listOfOrderedCriteriaDictionaries));
  }

/**
 * The trace text names the evolution part even when the variant domain is the one kept.
 */
private void reportFilterableToUpdate(List<Entry<IFilterable, BlackBoxStatus>> resultList, IFilterable filterable) {
	  ConfigTrace.Trace(LOGGER, "The filterable has still the evolution part, it must be updated");
      resultList.add(new SimpleImmutableEntry<>(filterable, BlackBoxStatus.TO_UPDATE));
}

/**
 * Cleaning the effectivity before reporting TO_REMOVE leaves the filterable without a compiled
 * form.
 */
private void reportFilterableToDelete(List<Entry<IFilterable, BlackBoxStatus>> resultList, IFilterable filterable) {
	filterable.cleanEffectivity();
	ConfigTrace.Trace(LOGGER, "The filterable " + filterable.getKey()
	+ " has no compiled form anymore (empty blackbox), it must be removed");
	resultList.add(new SimpleImmutableEntry<>(filterable, BlackBoxStatus.TO_REMOVE));
	  
}

/**
 * The trace text names the variant part even when the evolution domain is the one being unset.
 */
private void reportFilterableAsUnchanged(List<Entry<IFilterable, BlackBoxStatus>> resultList, IFilterable filterable) {
	ConfigTrace.Trace(LOGGER, "The filterable " + filterable.getKey()
      + " has no variant part, it is ignored");
      resultList.add(new SimpleImmutableEntry<>(filterable, BlackBoxStatus.UNCHANGED));
}

/**
 * Throws the filterables-missing exception built by CfgExceptionAsStreamBuilder, after tracing
 * why.
 */
private void checkNonEmptyFilterables(List<IFilterable> filterables) throws CfgException {
	if (filterables.isEmpty()) {
        ConfigTrace.Trace(LOGGER, "No filterable provided, cannot process further");
        throw CfgExceptionAsStreamBuilder.buildErrorFilterablesMissingException();
    }
}
}
