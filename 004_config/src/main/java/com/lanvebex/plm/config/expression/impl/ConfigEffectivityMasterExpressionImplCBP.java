/*
 * Builds an effectivity master expression from one database object by fetching its effectivity
 * attributes and the physical ids reached through the "Named Effectivity Usage" relationship in a
 * single getSelectables call. If the object carries the effectivity framework interface, the
 * attribute values fill a new ExpressionCfgData stored in binaries, and each pipe-separated
 * attribute is split into a list. Each linked id is then wrapped in a HolderBusExpression, turned
 * into an ApplicabilityExpression and asked for its ChangeRefData. The ids and their change data
 * are passed together, in matching order, to the expression context.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.itf.IConfigPrivateFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import matrix.db.Context;

/**
 * Implementation of Effectivity Master expression: A effectivity master
 * expression is characterized by: A specific
 * "Named Effectivity Usage" relationship going to one or more effectivity expression(s) :
 * - A list of change contexts ; binary representation of effectivity expression ; specific set of attributes
 *
 * The master gathers individual change contexts from the source effectivity expressions.
 */
public class ConfigEffectivityMasterExpressionImplCBP
        extends ConfigEffectivityMasterExpressionImpl implements IConfigPrivateFilterableExpression {

    /**
     * Schema names are resolved through PropertyUtil when the class loads, and the SELECT
     * constants below wrap them in the interface[...] and attribute[...] select syntax.
     */
    public final static String INTERFACE_EFFECTIVITY_FRAMEWORK = PropertyUtil
            .getSchemaProperty("interface_EffectivityFramework");
    public final static String ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY = PropertyUtil
            .getSchemaProperty("attribute_EffectivityExpressionBinary");
    public final static String ATTRIBUTE_EFFECTIVITY_COMPILED_FORM = PropertyUtil
            .getSchemaProperty("attribute_EffectivityCompiledForm");
    public final static String ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA = PropertyUtil
            .getSchemaProperty("attribute_EffectivityOrderedCriteria");
    public final static String ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY = PropertyUtil
            .getSchemaProperty("attribute_EffectivityOrderedCriteriaDictionary");
    public final static String ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA = PropertyUtil
            .getSchemaProperty("attribute_EffectivityOrderedImpactingCriteria");

    public final static String SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK = "interface["
            + INTERFACE_EFFECTIVITY_FRAMEWORK + "]";
    public final static String SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM = "attribute[" + ATTRIBUTE_EFFECTIVITY_COMPILED_FORM + "]";
    public final static String SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY = "attribute[" + ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY + "]";
    public final static String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA = "attribute["
            + ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA + "]";
    public final static String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY = "attribute["
            + ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY + "]";
    public final static String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA = "attribute["
            + ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA + "]";
    /**
     * Follows the Named Effectivity Usage relationship to the physical id of each related object,
     * so its map value holds one entry per related object.
     */
    private final static String SELECT_FROM_REL_PHYSICALID = "frommid[Named Effectivity Usage].to.physicalid";

    public ConfigEffectivityMasterExpressionImplCBP(Context context, HolderObjExpression object, String uuid,
                                                    IConfigExpressionServices.ExpressionContext config_context) throws Exception {
        // The superclass gets the uuid and expression context here, and the fields it holds are
        // filled by the query steps below.
        super(null, uuid, config_context);

        // Gathers, in link order, the criteria dictionaries from the binary expression of each
        // linked expression.
        List<String> listOfOrderedCriteriaDictionaries = new ArrayList<>();

        List<String> selectables = new ArrayList();
        selectables.add(SELECT_FROM_REL_PHYSICALID);
        selectables.add(SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK);
        selectables.add(SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY);
        selectables.add(SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM);
        selectables.add(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA);
        selectables.add(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA);
        selectables.add(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY);

        // All selectables are fetched in one call, and each map value is cast to a List, with the
        // attribute values taken from index 0.
        Map map = object.getSelectables(context, selectables);
        // 1 - get attributes
        if (((List) map.get(SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK)).get(0) != null) {
            this.binaries = new IConfigExpressionServices.ExpressionCfgData();
            this.binaries.exprDefinition = (String) ((List) map.get(SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY))
                    .get(0);
            this.binaries.exprCompiledForm = (String) ((List) map
                    .get(SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM)).get(0);
            String expressionOrderedCriteria = (String) ((List) map
                    .get(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA)).get(0);
            // Pattern.quote is needed because split takes a regex, and a bare "|" would split
            // between every character; for example "A|B|C" gives [A, B, C]. A null or empty value
            // leaves the list unassigned, and the Arrays.asList result is fixed-size.
            if (null != expressionOrderedCriteria && !expressionOrderedCriteria.isEmpty()) {
                this.binaries.listOfOrderedCriteriaUUID = Arrays
                        .asList(expressionOrderedCriteria.split(Pattern.quote("|")));
            }
            String expressionOrderedImpactingCriteria = (String) ((List) map
                    .get(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA)).get(0);
            // Split the same way as the ordered criteria, with the raw value and each entry also
            // printed to standard output before being stored.
            if (null != expressionOrderedImpactingCriteria && !expressionOrderedImpactingCriteria.isEmpty()) {
                String listOfImpactingCriteria []= expressionOrderedImpactingCriteria.split(Pattern.quote("|"));
                System.out.println("expressionOrderedImpactingCriteria : " + expressionOrderedImpactingCriteria);
                for (String impactingCriteria : listOfImpactingCriteria) {
                    System.out.println("CHANGES : " + impactingCriteria);
                }
                this.binaries.listOfOrderedImpactingCriteria = Arrays.asList(listOfImpactingCriteria);
            }
            String expressionOrderedCriteriaDictionary = (String) ((List) map
                    .get(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY)).get(0);
            // The same null and empty check applies, so the dictionary list stays unassigned when
            // the attribute holds nothing.
            if (null != expressionOrderedCriteriaDictionary && !expressionOrderedCriteriaDictionary.isEmpty()) {
                this.binaries.listOfOrderedCriteriaDictionaries = Arrays.asList(
                        expressionOrderedCriteriaDictionary.split(Pattern.quote("|")));
            }
        }

        // Each id here is handled in the order the query returned it, and every one yields exactly
        // one ChangeRefData.
        List listOfChangeRefDataPhysicalId = (List) map.get(SELECT_FROM_REL_PHYSICALID);
        List<String> listOfApplicableExpressionPhysicalId = new ArrayList<>(listOfChangeRefDataPhysicalId.size());
        List<IConfigExpressionServices.ChangeRefData> changeRefDataList = new ArrayList<>(listOfChangeRefDataPhysicalId.size());
        for (String changeRefDataPhysicalId : (List<String>) listOfChangeRefDataPhysicalId) {
            System.out.println("Working on : "+changeRefDataPhysicalId);
            // Each linked object is loaded by its physical id and wrapped as an applicability
            // expression, which builds that object's change reference data.
            HolderBusExpression busObjApplicability = new HolderBusExpression(context,
                    changeRefDataPhysicalId);
            ApplicabilityExpression applExpr = new ApplicabilityExpression(context,
                    busObjApplicability);
            IConfigExpressionServices.ChangeRefData crd = applExpr.generateChangeRefData(context);
            listOfApplicableExpressionPhysicalId.add(changeRefDataPhysicalId);
            changeRefDataList.add(crd);
            // A ChangeRefData without a binary expression adds no dictionaries, but its id and
            // data are still recorded above.
            if (null != crd.binaryExpression) {
                listOfOrderedCriteriaDictionaries.addAll(crd.binaryExpression.listOfOrderedCriteriaDictionaries);
            }
        }
        // The two lists are parallel, so index i of the ids and index i of the change data
        // describe the same linked object; an empty relationship passes two empty lists.
        this.expr_context.addChangeRefData(listOfApplicableExpressionPhysicalId, changeRefDataList);
    }



}
