/*
 * Calls the configuration engine to build expression contexts and effectivity data, always against
 * the database context given at construction. The public methods fit together by type:
 * collectExprCfgData yields one data object per filterable, such a list feeds
 * computeExpressionContext, and the resulting context is an input of computeExpressionCfgData.
 * Loader failures while building the context are rethrown as CfgException.
 */
package com.lanvebex.plm.config.as_stream.impl.services;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

public class BinaryProducer {
    
    private static final String LOGGER = "CfgExprAsStreamModeler";
    private Context context;
    
    public BinaryProducer(Context context) {
        this.context = context;
    }

    public ExpressionContext computeExpressionContext(IConfigurable configurable, String contextPID, List<ExpressionCfgData> listCfgData)
            throws CfgException {
        TraceIn(LOGGER, "computeExpressionContext");
        
        // The configurable's context PIDs are gathered into a new list in the stream's order and
        // passed along with the single context PID.
        ExpressionContext expressionContext = makePartialExpressionContext(contextPID,
                configurable.getContextPIDs().stream().collect(Collectors.toList()),
                listCfgData);
        
        Trace(LOGGER, "ExpressionContext computed: " + expressionContext);
        TraceOut(LOGGER);
        return expressionContext;
    }

    public ExpressionCfgData computeExpressionCfgData(ExpressionContext context, String name, ExpressionCfgData cfgData, CfgDomain cfgDomain)
            throws CfgException, Exception {
        TraceIn(LOGGER, "computeExpressionCfgData");
        // The engine takes an array of domains; here it holds exactly one, pairing the given name
        // with the domain.
        CfgExpressionDomain[] expressionDomain = { CfgExpressionDomain.set(name, cfgDomain) };
        Trace(LOGGER, "Calling the engine...");
        // The ExpressionContext parameter shadows the field, so this.context is the database
        // session used to obtain the services and the XSD path. The bare context is the expression
        // context sent to the engine.
        ExpressionCfgData computedCfgData = ConfigServicesToolbox
                .getExpressionServices(this.context, ConfigExpressionXMLServices.getXSDPath(this.context), true)
                .generateEffectivityExpressionData(context, expressionDomain, cfgData);
        Trace(LOGGER, "ExpressionCfgData computed: " + computedCfgData.toString());
        TraceOut(LOGGER);
        return computedCfgData;
    }
    
    private ExpressionContext makePartialExpressionContext(String contextPID, List<String> listContextPID,
            List<ExpressionCfgData> elligibleCfgDatas) throws CfgException {
        TraceIn(LOGGER, "makePartialExpressionContext");
        String[] tabContextPID = null;
        // A null or empty context PID leaves the array null instead of holding one blank entry.
        if (ConfigUtil.isNotNullAndNotEmpty(contextPID)) {
            tabContextPID = new String[] { contextPID };
        }
        ExpressionContext expressionContext = new ExpressionContext();
        expressionContext.listChangeRefs = new ArrayList<>();
        try {
            // An empty data list is sent as null rather than as a zero-length array.
            ExpressionCfgData[] expressionCfgDatas = elligibleCfgDatas.isEmpty() ? null
                    : elligibleCfgDatas.toArray(new ExpressionCfgData[elligibleCfgDatas.size()]);
            ConfigPartialDictionaryLoader loader = new ConfigPartialDictionaryLoader(true);
            loader.computePartialExpressionContextList(this.context, expressionContext, tabContextPID,
                    expressionCfgDatas, listContextPID, false);
            Trace(LOGGER, expressionContext.toString());
        } catch (Exception e) {
            // Closing the trace before throwing keeps entry and exit traces paired. Any loader
            // failure becomes an engine-output error carrying only the original message.
            TraceOut(LOGGER);
            throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, e.getMessage());
        }
        TraceOut(LOGGER);
        return expressionContext;
    }

    public List<ExpressionCfgData> collectExprCfgData(List<IFilterable> listFilterables) {
        List<ExpressionCfgData> cfgDatas = new ArrayList<>();
        // Output order matches input order, one entry per filterable; a filterable with no couples
        // contributes a blank data object.
        for (IFilterable filterable : listFilterables) {
            cfgDatas.add(filterable.buildVariantExpressionCfgData());
        }
        return cfgDatas;
    }

}
