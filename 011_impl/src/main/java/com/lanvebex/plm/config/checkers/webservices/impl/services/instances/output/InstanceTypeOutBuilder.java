/*
 * Runs the instances check on every relationship of one requested type. exportOutput queries the
 * database for relationships of that type, selecting each one's physicalid. It then either returns
 * a zero-count report at once, or collects the PIDs and hands them, with the mode, display flag,
 * page and limit, to the inherited executeToolForInstances, whose result it returns. The query and
 * its iterator are closed on the empty-report path, on the normal path and, if they were created,
 * on the exception path.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.instances.output;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.services.OutputJsonAbstractBuilder;
import com.lanvebex.plm.config.checkers.webservices.impl.services.instances.args.InstancesByTypeArgs;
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
 * Class that will build the output Json object out of the get instances result
 * output
 */

public class InstanceTypeOutBuilder extends OutputJsonAbstractBuilder {
	private static final String LOGGER = "ConfigCheckerTools";

	/**
	 * Build the output Json object by running the instances tool on all the
	 * relationships of the requested type
	 * 
	 * @param instancesArgs input arguments
	 * @param context database context
	 * @return the output Json object
	 * @throws Exception
	 */

	public static JsonObject exportOutput( InstancesByTypeArgs instancesArgs, Context context ) throws Exception {
		ConfigTrace.TraceIn( LOGGER, "exportInstanceTypeOutput" );
		boolean displayCorruptions = instancesArgs.getDisplayCorruptions();
		Integer page = instancesArgs.getPage();
		Integer limit = instancesArgs.getLimit();
		IConfigCheckerTool.CfgToolMode operationMode = instancesArgs.getOperationMode();

		ConfigTrace.Trace( LOGGER, "Type of instances   : " + instancesArgs.getInstanceType() );
		ConfigTrace.Trace( LOGGER, "Mode of Execution   : " + operationMode.name() );
		ConfigTrace.Trace( LOGGER, "Current Page   : " + page );
		ConfigTrace.Trace( LOGGER, "Limit   : " + limit );
		ConfigTrace.Trace( LOGGER, "Display corruptions : " + displayCorruptions );

		RelationshipQuery relationshipQuery = null;
		RelationshipQueryIterator relationshipQueryItr = null;
		JsonObject finalResult = null;

		// The user-agent switch is a try-with-resources resource, so its close runs whether the
		// block exits by return or by exception.
		try ( ConfigContextUtil userContext = ConfigContextUtil.switchToUserAgent( context, LOGGER ) ) {
			relationshipQuery = new RelationshipQuery();
			relationshipQuery.setRelationshipType( instancesArgs.getInstanceType() );
			StringList relationshipObjectSelects = new StringList();
			relationshipObjectSelects.add( "physicalid" );
			StringList relationshipSelects = new StringList();
			relationshipSelects.add( "originated" );
			List<String> relationshipPIDs = new ArrayList<String>();
			relationshipQueryItr = relationshipQuery.getIterator( context, relationshipObjectSelects, (short) 1, relationshipSelects, false );

			// A limit of -1 passes this test, while 0 or any value below -1 (for example -5) takes
			// the empty-report branch just as an empty result set does, so no tool runs.
			if (!relationshipQueryItr.hasNext() || limit < -1 || limit == 0) {
				// No relationships found or invalid limit: return an empty report
				Date date = new Date();
				// The pattern renders milliseconds and a numeric zone offset such as +0100 for the
				// DATE field.
				SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ" );
				String dataFormatted = dateFormat.format( date );
				// Both are closed here because the return skips the closes further down.
				relationshipQueryItr.close();
				relationshipQuery.close( context );

				// Every count is 0, the execution time is a fixed string and STRUCTURE_ANALYSIS is
				// an empty object, so the empty report still carries each count key.
				return Json.createObjectBuilder().add( ConfigCheckerOutpuEnum.TOOL_NAME.getName(), "ConfigCheckerInstances" )
						.add( ConfigCheckerOutpuEnum.DATE.getName(), dataFormatted ).add( ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), "( 0 s 0 ms )" )
						.add( ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), instancesArgs.getOperationMode().name() )
						.add( ConfigCheckerOutpuEnum.NUMBER_OF_GOOD_OBJECTS.getName(), 0 ).add( ConfigCheckerOutpuEnum.NUMBER_OF_CORRUPTED_OBJECTS.getName(), 0 )
						.add( ConfigCheckerOutpuEnum.NUMBER_OF_OBJECTS_CHECKED.getName(), 0 ).add( ConfigCheckerOutpuEnum.NUMBER_OF_ORPHAN_EFFECTIVITIES.getName(), 0 )
						.add( ConfigCheckerOutpuEnum.NUMBER_OF_ORPHAN_STATIC_MAPPINGS.getName(), 0 ).add( ConfigCheckerOutpuEnum.NUMBER_OF_INVALID_INPUTS.getName(), 0 )
						.add( ConfigCheckerOutpuEnum.STRUCTURE_ANALYSIS.getName(), Json.createObjectBuilder() ).build();

			} else {

				// Every matching PID is gathered here without paging. Page and limit are only
				// passed on to executeToolForInstances, so this list grows with the number of
				// relationships of the type.
				while (relationshipQueryItr.hasNext()) {
					String relationshipPID = ((RelationshipWithSelect) relationshipQueryItr.next()).getSelectData( "physicalid" );


					relationshipPIDs.add( relationshipPID );
				}

				if (null != relationshipQueryItr) {
					relationshipQueryItr.close();
				}
				relationshipQuery.close( context );

				finalResult = executeToolForInstances( relationshipPIDs, context, operationMode, "ConfigCheckerInstances", displayCorruptions, page, limit );
			}

		} catch (Exception e) {
			// TraceOut is called here because the rethrow skips the one after the try. The query
			// and iterator are closed only if they were created.
			ConfigTrace.Trace( LOGGER, "Error message : " + e.getMessage() );
			ConfigTrace.TraceOut( LOGGER );
			if (null != relationshipQueryItr) {
				relationshipQueryItr.close();
			}

			if (null != relationshipQuery) {
				relationshipQuery.close( context );
			}

			throw e;
		}

		ConfigTrace.TraceOut( LOGGER );

		return finalResult;
	}
}
