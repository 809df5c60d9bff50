package com.lanvebex.plm.configrevision.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * 
 * This class is used as services for the Configuration revision Manager
 */
public interface IConfigurationRevisionServices
{
	/**
	 * Both lookups take instance PIDs and return lists of PIDs keyed by String. The second lookup
	 * returns only frozen configuration revisions.
	 */
	Map<String,List<String>> getListOfConfigRevisionForListOfInstances(
			Context context,
			List<String> lst_InstancesPIDs				
	) throws Exception;
	
	Map<String,List<String>> getListOfFrozenConfigRevisionForListOfInstances(
			Context context,
			List<String> lst_InstancesPIDs				
	) throws Exception;
	
	/**
	 * Each answer holds only for the ConfigurationOption passed in.
	 */
	Map<String, Boolean> doInstancesHaveConfigurationRevisionEffectivity(
			Context context,
			List<String> lst_InstancesPIDs,
			String ConfigurationOption	
	) throws Exception;
	
	/**
	 * The one PID parameter accepts either an item revision or a PLM reference.
	 */
	Map<String,List<String>> getListOfChangeActionForStructure(
			Context context,
			String ItemRevOrPLMReferencePID,
			boolean bUseDownRel
	) throws Exception;
	
	

	
	/**
	 * The change action PID is the only difference from the effectivity variant below. Both take
	 * the same option-to-CPID map and expression context.
	 */
	void updateCfgRevEffAfterChangeActionModification(
			Context context,
			String sChangeActionPID,
			Map<String, IConfigExpressionServices.ExpressionCfgData> mapCfgOptionToCpid,
			IConfigExpressionServices.ExpressionContext expressionContext
	) throws Exception;
	void updateCfgRevEffAfterEffectivityModification(
			Context context,
			Map <String, IConfigExpressionServices.ExpressionCfgData> mapCfgOptionToCpid,
			IConfigExpressionServices.ExpressionContext expressionContext
	) throws Exception;
	
	/**
	 * Used to recompute Cfg Rev for an element modified or/and its children
	 * modifications done in plm_realized
	 * @param context
	 * @param lst_ElementPIDs list of modified elements
	 * @throws Exception
	 */
	void updateCfgRevEffAfterEffectivityModificationFromCATIA(Context context, Set <String> lst_ElementPIDs) throws Exception;
	
	/**
	 * Used to recompute Cfg Rev for elements whose effectivity has been deleted
	 * @param context
	 * @param lst_ElementPIDs list of elements
	 * @throws Exception
	 */	
	void updateCfgRevEffAfterEffectivityDeletion(Context context, List <String> lst_ElementPIDs) throws Exception;
	
	
	void updateNextCPIDForExpand (Context context, String ItemPID, String nextCPID) throws Exception;
	
	
	void resetNextCPIDForExpand (Context context, String ItemPID, String nextCPID) throws Exception;
	
	
	/**
	 * Returns configuration revision PIDs for a single PLM reference.
	 */
	List<String> getCfgRevsForReference(Context context, String PLMReferencePID) throws Exception;
	
	/**
	 * @param context
	 * @param changeActionPID
	 * @throws Exception
	 * when the ChangeAction has realized changes we do not allow deletion , so what about this case,
	 * when we update the Cfg Rev we removed the changeAction as input but keep it as output
	 * new results are added as inputs.
	 * 
	 * To illustrate some problems associated to his method,let us assume the following ChangeAction graph : 
	 * ChangeActionA and ChangeActionB are using the same ChangeActionC (with different implicit changeActions)
	 * 
	 * ChangeActionA-----D---|
	 * 						 -------C
	 * ChangeActionB-----E---|
	 * 
	 * When we remove ChangeActionA (using a delete from Cfg Rev update tool) we will have the following graph : 
	 * ChangeActionB-----D---E--------C
	 * 
	 */
	void updateCfgRevsAfterChangeActionDeletion(Context context, String changeActionPID) throws Exception;
	/**
	 * Argument order matters: changes go from fromChangeActionPID to toChangeActionPID, so
	 * swapping them reverses the transfer. The action value is
	 * IUpdateChangeOperandExpressionServices.completionSetting.
	 */
	void updateCfgRevEffAfterTransferOfRealizedChanges(
		Context context, String fromChangeActionPID, String toChangeActionPID, String rootPID,
		IUpdateChangeOperandExpressionServices.completionSetting action
	) throws Exception;
	
	/**
 	 * Manage the Impacts on CfgRevs when a ChangeAction keep as output all the results of the ChangeAction
	 * @param context
	 * @param mapCfgOptionToCpid the MBOMUsage cpid concerned by the ChangeAction
	 * @param expressionContext
	 * @throws Exception
	 */
	public void manageImpactOfRejectCAOnCfgRevs(Context context,
			Map<String, IConfigExpressionServices.ExpressionCfgData> mapCfgOptionToCpid,
			IConfigExpressionServices.ExpressionContext expressionContext
	) throws Exception;

}
