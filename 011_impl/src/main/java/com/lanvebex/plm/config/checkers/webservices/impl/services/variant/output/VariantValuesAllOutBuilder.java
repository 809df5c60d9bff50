/*
 * Produces the report for a check over every relationship of type "Variant Values". The query runs
 * under a user-agent switch and collects the physicalid of each result. That id list is then
 * passed, with the mode, the display flag, the page and the limit, to executeToolForInstances from
 * the base builder. If the query finds nothing, or the limit is zero or below -1, a summary with
 * zero counts is returned and the tool is not run. The iterator and the query are closed on the
 * normal path, on the early return and on failure, and an error is rethrown to the caller after
 * being traced.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.variant.output;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.services.OutputJsonAbstractBuilder;
import com.lanvebex.plm.config.checkers.webservices.impl.services.variant.args.VariantValuesAllArgs;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * Specific logic for Variant Values tool output when tool is executed for all variant values. 
 *
 */
public class VariantValuesAllOutBuilder extends OutputJsonAbstractBuilder{
    

    /** The Constant LOGGER. */
    private static final String LOGGER = "ConfigCheckerTools";

    /**
     * Static, so the endpoint calls it without an instance; the caller owns and later closes the
     * context that is passed in.
     */
    public static JsonObject exportOutput(VariantValuesAllArgs args , Context context) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "exportVariantValuesAllOutput");
        
        IConfigCheckerTool.CfgToolMode opMode = args.getOperationMode();
        int page = args.getPage();
        int limit = args.getLimit();
        boolean shouldDisplayCorruptions = args.getDisplayCorruptions();
        
        ConfigTrace.Trace(LOGGER, "Mode of Execution   : " + opMode.name());
        ConfigTrace.Trace(LOGGER, "Page   : " + page );
        ConfigTrace.Trace(LOGGER, "Limit   : " + limit);
        ConfigTrace.Trace(LOGGER, "Display corruptions : " + shouldDisplayCorruptions);
        
        RelationshipQuery query = null;
        RelationshipQueryIterator rit = null;
        JsonObject response = null;
        // try-with-resources closes the ConfigContextUtil when the block exits, whether by the
        // early return, normal completion or an exception.
        try (ConfigContextUtil cu = ConfigContextUtil.switchToUserAgent(context, LOGGER)) {

            query = new RelationshipQuery();
            query.setRelationshipType("Variant Values");
            // The selects ask for physicalid on each result and originated on the relationship,
            // but only physicalid is read below.
            StringList selectBus = new StringList();
            selectBus.add("physicalid");
            StringList selectRel = new StringList();
            selectRel.add("originated");
            
            List<String> physicalIds = new ArrayList<>();
            rit = query.getIterator(context, selectBus, (short) 1, selectRel, false);
            // For example, a limit of 0 (the endpoint's default when no limit is given) or of -2
            // gives the zero-count report even when variant values exist, while -1 goes on to the
            // full run. This branch closes the iterator and the query itself, because the catch
            // only closes them on an exception.
            if( ! rit.hasNext() || limit < -1 || limit == 0) {
                rit.close();
                query.close(context);
                Date date = new Date();
                // The timestamp uses the local time zone, with milliseconds and a numeric offset.
                String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(date);
                return Json.createObjectBuilder()
                        .add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), "ConfigCheckerVariantValues")
                        .add(ConfigCheckerOutpuEnum.DATE.getName(), currentDate)
                        .add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), "( 0 s 0 ms )")
                        .add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), opMode.name())
                        .add(ConfigCheckerOutpuEnum.NUMBER_OF_VARIANT_VALUES.getName(), 0)
                        .add(ConfigCheckerOutpuEnum.NUMBER_OF_GOOD_VARIANT_VALUES.getName(), 0)
                        .add(ConfigCheckerOutpuEnum.NUMBER_OF_CORRUPTED_VARIANT_VALUES.getName(), 0 )
                        .build();
            }
            //end exit condition 
            
            //when no exit condition is true
            //construct instances list 
            while(rit.hasNext()) {
                // Each element is cast through Object to RelationshipWithSelect so that its
                // selected physicalid can be read.
                physicalIds.add(((RelationshipWithSelect) (Object) rit.next()).getSelectData("physicalid"));
            }
            
            if ( null != rit ) {
                rit.close();
            }
            // The iterator and the query are closed before the tool runs.
            query.close(context);    
           
            // Page and limit are passed on unchanged, and the paging is done inside
            // executeToolForInstances.
            response = executeToolForInstances(physicalIds, context, opMode, "ConfigCheckerVariantValues",
                    shouldDisplayCorruptions , page , limit );
            
        } catch (Exception e) {
            ConfigTrace.Trace(LOGGER, "Error message : " + e.getMessage());
            ConfigTrace.TraceOut(LOGGER);
            // Closes whichever of the iterator and the query were opened before the failure, then
            // rethrows so the endpoint's handleException builds the response.
            if ( null != rit ) {
                rit.close();
            }
            if ( null != query ) {
                query.close(context);
            }
            throw e;
        } 

        // Marks the exit on success only; the error path has already traced its exit in the catch.
        ConfigTrace.TraceOut(LOGGER);
        return response;
    }
}
