/*
 * Runs a named configuration checker tool over a list of object IDs and returns its JSON report
 * with a pagination block added. The two entry points differ only in whether the tool receives
 * instance input or reference input. Both go through executeToolAndAddExtraInfo, which slices the
 * list into pages and configures and executes the tool from ConfigCheckerToolsFactory. It then
 * copies every report field into a new object alongside the paging data.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.List;

import matrix.db.Context;

public abstract class OutputJsonAbstractBuilder
{
    private static final String LOGGER = "ConfigCheckerTools";
    
    public static JsonObject executeToolForInstances(List<String> rawInstances, Context context, IConfigCheckerTool.CfgToolMode operation,
            String toolName, boolean displayOnlyCorruptions, int page, int limit) throws Exception
    {
        return executeToolAndAddExtraInfo(rawInstances, context, operation, toolName, displayOnlyCorruptions, true, page, limit);
    }
    
    public static JsonObject executeToolForReferences(List<String> rawInstances, Context context, IConfigCheckerTool.CfgToolMode operation,
            String toolName, boolean displayOnlyCorruptions, int page, int limit) throws Exception
    {
        return executeToolAndAddExtraInfo(rawInstances, context, operation, toolName, displayOnlyCorruptions, false, page, limit);
    }
    
    /**
     * Runs the given checker tool and adds pagination information to its report.
     * The @limit splits the raw input into pages; a limit of -1 means a single page.
     * 
     * @param rawObjects
     * @param context
     * @param operation
     * @param toolName
     * @param onlyCorruptionsJCB
     * @param parseInstances
     * @param page
     * @param limit
     * @return @link JsonObject built with extra page information
     * @throws Exception
     */
    public static JsonObject executeToolAndAddExtraInfo(List<String> rawObjects,
                                                        Context context, 
                                                        IConfigCheckerTool.CfgToolMode operation, 
                                                        String toolName,
                                                        boolean onlyCorruptionsJCB,
                                                        boolean parseInstances, 
                                                        int page, 
                                                        int limit) throws Exception
    {
        ConfigTrace.TraceIn(LOGGER, "executeToolAndAddExtraInfo");
        
        // extra for page info :
        final List<String> rawInstances;
        final int totalAmountOfInstances = rawObjects.size();
        
        // Any non-positive limit becomes a single page holding everything. The floor of 1 keeps
        // the divisions below from dividing by zero on an empty list.
        if (limit <= 0) limit = Math.max(totalAmountOfInstances, 1);
        // Ceiling division: 25 objects with limit 10 give 2 full pages plus a remainder of 5, so 3
        // pages. An empty list gives 0 pages.
        final int totalPages = (totalAmountOfInstances % limit > 0) ? ((totalAmountOfInstances / limit) + 1 ) : (totalAmountOfInstances / limit);
        
        if (page < 1) {
            page = 1;
        }
        
        // requested page is past the end: fall back to the last page
        if (page > totalPages) {
            // Keeps page at least 1 even when there are 0 pages, so the slice below becomes
            // subList(0, 0) rather than starting at a negative index.
            page = Math.max(totalPages, 1);
        }
        
        int startIndex = (page - 1) * limit;
        // The long sum guards startIndex + limit against int overflow for very large limits. For
        // page 3 of 25 objects with limit 10, this gives indexes 20 to 25.
        int endIndex = (int) Math.min((long) startIndex + limit, totalAmountOfInstances);
        
        rawInstances = rawObjects.subList(startIndex, endIndex);
        
        ConfigTrace.Trace (LOGGER, "startIndex = " + startIndex);
        ConfigTrace.Trace (LOGGER, "endIndex = " + endIndex);
        ConfigTrace.Trace (LOGGER, "totalAmountOfInstances = " + totalAmountOfInstances);
        ConfigTrace.Trace (LOGGER, "totalAmountOfSubInstances = " + rawInstances.size());
        // END extra for page info
        
        // JSON results :
        IConfigCheckerTool configCheckerTool = ConfigCheckerToolsFactory.getConfigCheckerTool(toolName);
        
        // Only the instance path receives the page slice. The reference path hands the tool the
        // whole rawObjects list, while the pagination block still describes the slice.
        if (parseInstances) {
            configCheckerTool.setInputDataWithInstances(context, rawInstances, null);
        } else {
            configCheckerTool.setInputData(context, rawObjects, null);
        }
        
        if (onlyCorruptionsJCB) {
            configCheckerTool.setDisplayOnlyCorruptions(true);
        }
        
        configCheckerTool.execute(context, operation);
        
        JsonObject disabledResultsJson = configCheckerTool.createJsonReports();
        // END JSON results
        
        // PAGING data :
        final Integer nextPage = (page >= totalPages) ? null : (page + 1);
		// Next and previous pages stay null at the ends, and those keys are then left out of the
		// pagination object. On the last of three pages, only a previous page of 2 is written.
		final Integer prevPage = (page <= 1) ? null : (page - 1) ;
		
		JsonObjectBuilder pagination = Json.createObjectBuilder();
		
		pagination.add(ConfigCheckerOutpuEnum.TOTAL_OBJECTS.getName(), totalAmountOfInstances);
		pagination.add(ConfigCheckerOutpuEnum.CURRENT_PAGE.getName(), page);
		pagination.add(ConfigCheckerOutpuEnum.TOTAL_PAGES.getName(), totalPages);
		
		if (nextPage != null) {
			pagination.add(ConfigCheckerOutpuEnum.NEXT_PAGE.getName(), nextPage);
		}
		
		if (prevPage != null) {
			pagination.add(ConfigCheckerOutpuEnum.PREV_PAGE.getName(), prevPage);
		}
		
		//FINAL result :
		JsonObjectBuilder jcb = Json.createObjectBuilder();
		
		// add core info
		disabledResultsJson.forEach((String field, JsonValue results) -> {
		    // Report fields are copied one by one because a built JsonObject cannot be modified. A
		    // report field with the same name as the pagination key would be replaced by the add
		    // below.
		    jcb.add(field, results);
		});
		
		// add page info
		jcb.add(ConfigCheckerOutpuEnum.PAGINATION.getName(), pagination);
		
		ConfigTrace.TraceOut (LOGGER);
		return jcb.build();
    }
}
