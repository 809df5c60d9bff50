package com.lanvebex.plm.config.checkers.infra.itf;

import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.List;

import matrix.db.Context;

/**
 * Drives the checkers over a set of object ids within a scoped model and hands back one
 * IConfigCheckerOutputData per checked object, split into good and corrupted lists. Every input
 * setter and the run itself can throw a checked Exception.
 */
public interface IConfigCheckerTool {
	
	/**
	 * Enumeration of the possible modes and affect the execution flow.
	 */
	public enum CfgToolMode {
	
		/**
		 * Simulation mode, the modifications of the data are not performed in database (objects locked, closed or checked in, set calls won't be called).
		 * This mode is intended for massive data where you can't let alone see what the tool does.
		 */
		CFG_SIMULATION_MODE,
	
		/**
		 * Repair mode, the effective correction of the data is performed in database (objects locked, closed or checked in, set calls will be called).
		 * This mode is intended for allowing to perform modifications of the data by the checkers on the platform.
		 */
		CFG_REPAIR_MODE
	}
	
	void		setInputData(Context ctx, List<String> objectIds, String scopedModelID, boolean flag) throws Exception;
	
	void		setInputData(Context ctx, List<String> objectIds, String scopedModelID) throws Exception;
	
	void		setInputDataWithInstances(Context ctx, List<String> objectIds,  String scopedModelID) throws Exception;
	
	/**
	 * Unlike the other setters, this one takes scopedModelID before objectIds.
	 */
	void		setInputDataForSetEffectivityRecovery(Context ctx, String scopedModelID, List<String> objectIds, HashMap<String, String> mUseCasePerMember, HashMap<String, String> mEffPerEffIds) throws Exception;
	
	void		setDisplayOnlyCorruptions(boolean displayOnlyCorruptions) throws Exception;
	
	void		setMiscData(HashMap<String, String> mapAttributes) throws Exception;
	
	/**
	 * Per the CfgToolMode docs, CFG_SIMULATION_MODE must leave the database untouched, while
	 * CFG_REPAIR_MODE applies the corrections.
	 */
	boolean		execute(Context ctx, CfgToolMode opeMode) throws Exception;
	
	boolean		createReports() throws Exception;
	JsonObject	createJsonReports() throws Exception ;
	List<IConfigCheckerOutputData>	getGoodObjects();
	List<IConfigCheckerOutputData>	getCorruptedObjects();
	List<String> getWrongInputData();

}
