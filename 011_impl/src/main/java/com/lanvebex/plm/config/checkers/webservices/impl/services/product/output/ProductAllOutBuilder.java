/*
 * Collects the physical ids of derived product configurations and turns them into the JSON report
 * of the all-products service. Under a user-agent context switch it iterates every Product
 * Configuration object and keeps those whose Derived From select reads TRUE. It then either
 * returns a stub report with no checks run, or passes the ids with page and limit to the inherited
 * executeToolForReferences.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.product.output;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.services.OutputJsonAbstractBuilder;
import com.lanvebex.plm.config.checkers.webservices.impl.services.product.args.ProdSpecificationsAllArgs;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;

/**
 * Builds the JSON output of the Product Specifications All service.
 */
public class ProductAllOutBuilder extends OutputJsonAbstractBuilder {
	/**
	 * Trace category passed to ConfigTrace and to the context switch.
	 */
	private static final String LOGGER = "ConfigCheckerTools";

	/**
	 * <b>Product Specifications Output Builder.</b><BR>
	 * Query the derived product configurations and run the checker tool on them.</BR>
	 * 
	 * @param prodSpecificationsAllArgs : operation mode, page and limit
	 * @param context                   : database context
	 * @return - Response of the tool
	 * @throws Exception {@link Exception}
	 */
	public static JsonObject exportOutput(ProdSpecificationsAllArgs prodSpecificationsAllArgs, Context context)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "exportVariantValuesAllOutput");
		IConfigCheckerTool.CfgToolMode modeOfExecution = prodSpecificationsAllArgs.getOperationMode();
		int page = prodSpecificationsAllArgs.getPage();
		int limit = prodSpecificationsAllArgs.getLimit();

		ConfigTrace.Trace(LOGGER, "Mode of Execution : " + modeOfExecution.name());
		ConfigTrace.Trace(LOGGER, "Page : " + page);
		ConfigTrace.Trace(LOGGER, "Limit : " + limit);

		// Declared outside the try so the catch block can close them if an exception is thrown
		// midway.
		Query productConfigQuery = null;
		QueryIterator productConfigQueryItr = null;
		JsonObject results = null;

		// The switched context is closed whenever the try block exits, whether it returns,
		// finishes or throws.
		try (ConfigContextUtil ctx = ConfigContextUtil.switchToUserAgent(context, LOGGER)) {
			// query all product configuration objects
			productConfigQuery = new Query();
			productConfigQuery.setBusinessObjectType("Product Configuration");
			StringList objSelectable = new StringList();
			objSelectable.add("physicalid");
			objSelectable.add("to[Derived From]");
			StringList relSelectable = new StringList();
			relSelectable.add("originated");
			List<String> resultsList = new ArrayList<>();

			productConfigQueryItr = productConfigQuery.getIterator(context, objSelectable, (short) 1, relSelectable,
					false);
			String pcIsDerived = null;
			String pcPid = null;
			while (productConfigQueryItr.hasNext()) {
				BusinessObjectWithSelect bows = (BusinessObjectWithSelect) productConfigQueryItr.next();
				pcPid = bows.getSelectData("physicalid");
				pcIsDerived = bows.getSelectData("to[Derived From]");
				// A select that is null or anything but TRUE in any letter case is skipped, so
				// only derived configurations reach the checker.
				if (pcIsDerived != null && pcIsDerived.equalsIgnoreCase("TRUE")) {
					resultsList.add(pcPid);
				}
			}
			productConfigQueryItr.close();
			// Nulling the reference stops the catch block from closing it a second time if a later
			// step throws.
			productConfigQueryItr = null;
			productConfigQuery.close(context);
			productConfigQuery = null;

			// A stub report with zero execution time is returned when no derived configuration
			// exists or when limit is 0 or below -1; for example, a limit of -1 or 10 goes on to
			// the tool, while 0 or -2 stops here.
			if (resultsList.isEmpty() || limit < -1 || limit == 0) {
				Date currentDate = new Date();
				// The pattern gives milliseconds and a numeric time-zone offset.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
				String output_current_date_time = sdf.format(currentDate);
				return Json.createObjectBuilder()
						.add(ConfigCheckerOutpuEnum.TOOL_NAME.getName(), "ConfigCheckerProductConfiguration")
						.add(ConfigCheckerOutpuEnum.DATE.getName(), output_current_date_time)
						.add(ConfigCheckerOutpuEnum.EXECUTION_TIME.getName(), "( 0 s 0 ms )")
						.add(ConfigCheckerOutpuEnum.OPERATION_MODE.getName(), modeOfExecution.name()).build();
			}

			results = executeToolForReferences(resultsList, context, modeOfExecution, "ConfigCheckerProductConfiguration", false, page, limit);
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "Error message : " + e.getMessage());
			ConfigTrace.TraceOut(LOGGER);
			// Either may be null if the exception came before it was created or after it was closed.
			if (null != productConfigQueryItr) {
				productConfigQueryItr.close();
			}
			if (null != productConfigQuery) {
				productConfigQuery.close(context);
			}
			// The exception is rethrown unchanged after cleanup, so the caller builds the error
			// response.
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return results;
	}
}
