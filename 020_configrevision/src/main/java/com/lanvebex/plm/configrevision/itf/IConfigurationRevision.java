package com.lanvebex.plm.configrevision.itf;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * 
 *	This interface provides methods to run the logic 
 *	associated to an instance of Configuration Revision
 */
public interface IConfigurationRevision
{

	/**
	 * 
	 * Used to (step 1 of GUI construction) get the Content of elements mastered for change based on a list of Cfg Revisions (list of Config Rev PIDs)
	 * When applying step 1 : 
	 * <blockquote><pre>
	 * /// Used to (step 1 of GUI construction) get the Content of elements changed for a list of Cfg Revisions (list of Config Rev PIDs)
	 * ArrayList lst_CfgRevs = new ArrayList();
	 * lst_CfgRevs.add("17818.56832.22400.59101");
	 * lst_CfgRevs.add("68816.13984.28664.13115");
	 * Map cl_Map_ChangedContent = the_Iconfigurationrevision.defineContentChangeBased(m_Context,lst_GoodCfgRevs);
	 * LogMessage("cl_Map_ChangedContent : "+cl_Map_ChangedContent.size());
	 * Iterator it = cl_Map_ChangedContent.entrySet().iterator();
	 * while (it.hasNext()) 
	 * {
	 * 	Map.Entry pairs = (Map.Entry)it.next();
	 * 	String cl_ElemPID = (String)pairs.getKey();
	 * 	ConfigurationRevisionChangeDefinition cl_ChangeDef = (ConfigurationRevisionChangeDefinition) pairs.getValue();
	 * 	String cl_DisplayMessage = cl_ChangeDef.display();
	 * 	LogMessage("Element PID done by following Cfg Rev : "+ cl_ElemPID + "   " + cl_DisplayMessage);
	 * }
	 * /// End of Control
	 * </pre></blockquote>
	 * @param context
	 * @param ListOfCfgRevPIDs
	 * @return The list of the definitions of the changed elements
	 * @throws Exception
	 */
	Map<String, ConfigurationRevisionChangeDefinition> defineContentChangeBased(Context context, List<String> ListOfCfgRevPIDs) throws Exception;


	/**
	 * 
	 * Used to (step 1 of GUI construction) get the Content of implemented elements in the assembly
	 * When applying step 1 : 
	 * <blockquote><pre>
	 * /// Used to (step 1 of GUI construction) get the Content of elements implemented in an assembly
	 * // Refresh the View of the Structure if needed earlier, with the Structure Expander tool
	 * // Control "Ordering as Specified"
	 * ArrayList lst_CfgRevs = new ArrayList();
	 * lst_CfgRevs.add("17818.56832.22400.59101");
	 * lst_CfgRevs.add("68816.13984.28664.13115");
	 * Map cl_Map_InstanceContent = the_Iconfigurationrevision.defineContentInstanceBased(m_Context,lst_GoodCfgRevs);
	 * LogMessage("cl_Map_InstanceContent : "+cl_Map_InstanceContent.size());
	 * Iterator it = cl_Map_InstanceContent.entrySet().iterator();
	 * while (it.hasNext()) 
	 * {
	 * 	Map.Entry pairs = (Map.Entry)it.next();
	 * 	String cl_InstancePath = (String)pairs.getKey();
	 * 	IConfigurationRevision.ConfigurationRevisionInstanceDefinition cl_InstanceDef = (IConfigurationRevision.ConfigurationRevisionInstanceDefinition) pairs.getValue();
	 * 	LogMessage("Instance done by following Cfg Rev : "+ cl_InstancePath + "   " + cl_InstanceDef);
	 * }
	 * /// End of Control
	 * </pre></blockquote>
	 * <br>
	 * You need to call <b>defineContentChangeBased</b>(context, listofCfgRevPIDs) once before in order to preserve the 'Traceability needed' between content elements and change actions.<br>
	 * But it must be called with same listOfCfgRevPIDs
	 * @param context
	 * @param ListOfCfgRevPIDs
	 * @return The list of definitions of the implemented instances in the structure
	 * @throws Exception
	 * @deprecated method without the list of ChangePIDs 
	 */
	@Deprecated
	Map<String, ConfigurationRevisionInstanceDefinition> defineContentInstanceBased(Context context, List<String> ListOfCfgRevPIDs) throws Exception;



	/**
	 * 
	 * Used to (step 1 of GUI construction) get the Content of implemented elements in the assembly
	 * When applying step 1 : 
	 * <blockquote><pre>
	 * /// Used to (step 1 of GUI construction) get the Content of elements implemented in an assembly
	 * // Refresh the View of the Structure if needed earlier, with the Structure Expander tool
	 * // Control "Ordering as Specified"
	 * ArrayList lst_CfgRevs = new ArrayList();
	 * lst_CfgRevs.add("17818.56832.22400.59101");
	 * lst_CfgRevs.add("68816.13984.28664.13115");
	 * Map cl_Map_InstanceContent = the_Iconfigurationrevision.defineContentInstanceBased(m_Context,lst_GoodCfgRevs);
	 * LogMessage("cl_Map_InstanceContent : "+cl_Map_InstanceContent.size());
	 * Iterator it = cl_Map_InstanceContent.entrySet().iterator();
	 * while (it.hasNext()) 
	 * {
	 * 	Map.Entry pairs = (Map.Entry)it.next();
	 * 	String cl_InstancePath = (String)pairs.getKey();
	 * 	IConfigurationRevision.ConfigurationRevisionInstanceDefinition cl_InstanceDef = (IConfigurationRevision.ConfigurationRevisionInstanceDefinition) pairs.getValue();
	 * 	LogMessage("Instance done by following Cfg Rev : "+ cl_InstancePath + "   " + cl_InstanceDef);
	 * }
	 * /// End of Control
	 * </pre></blockquote>
	 * <br>
	 * You need to also call <b>defineContentChangeBased</b>(context, listofSelectedCfgRevPIDs) once before in order to preserve the 'Traceability needed' between content elements and change actions
	 * But it must be called with same listOfCfgRevPIDs
	 * @param context
	 * @param ListOfSelectedCfgRevPIDs
	 * @param ListOfChangePIds
	 * @return The list of definitions of the implemented instances in the structure
	 * @throws Exception
	 */
	Map<String, ConfigurationRevisionInstanceDefinition> defineContentInstanceBased(
			Context context, List<String> ListOfSelectedCfgRevPIDs, List<String> ListOfChangePIds
	) throws Exception;
	
	/**
	 * Compute the Content of this Configuration Revision Instance
	 * @param context the user context
	 * @return boolean
	 * @throws Exception
	 */
	public boolean computeContent(
			Context context
	) throws Exception;
	
	
	/**
	 * Unlike defineContentChangeBased, this takes no list of configuration revision PIDs. The map
	 * has the same shape as that method's result: one ConfigurationRevisionChangeDefinition per
	 * key, keyed by element PID as in the example above.
	 */
	public Map<String, ConfigurationRevisionChangeDefinition> getContentChangeBased(
			Context context
	) throws Exception;
	/**
	 * Instance-based counterpart of the method above. Following the example, keys are instance
	 * paths and each value says whether that instance is Inherited or New.
	 */
	public Map<String, ConfigurationRevisionInstanceDefinition> getContentInstanceBased(
			Context context
	) throws Exception;
	/**
	 * Get all the Configuration Revision list and Expressions(Evolution, Variant) 
	 * @param context the user context
	 * @param enumExpressionType the type of expression
	 * @return HashMap<scopePID,configurationRevisionExpressions>
	 * @throws Exception
	 */
	public Map<String, configurationRevisionExpressions> getConfigurationRevisionExpressions(
			Context context,
			EnumTypeExpr enumExpressionType
	) throws Exception;
	
	
	/**
	 * 
	 * @param context
	 * @throws Exception
	 * Be aware : You have to revise the Configuration Revision (manually) before applying these changes
	 */
	boolean updatePhotoEffectivitiesAfterRevise(Context context) throws Exception;
	
	/**
	 * Value type of the instance-based maps. A type nested in an interface is implicitly public
	 * and static, so callers name it
	 * IConfigurationRevision.ConfigurationRevisionInstanceDefinition, as the examples do. Renaming
	 * a constant changes the text that callers log through toString.
	 */
	enum ConfigurationRevisionInstanceDefinition{Inherited,New}
    /**
     * Filters are attached by name, read back as a String and detached without a name. All three
     * declare Exception, so callers must handle a thrown failure as well as a false result.
     */
    boolean attachFilter(Context context, String sFilterName) throws Exception;
    
    String getFilter(Context context) throws Exception;
    
    boolean detachFilter(Context context) throws Exception;
    
	
	/**
	 * Value type of getConfigurationRevisionExpressions, keyed there by scope PID. A class nested
	 * in an interface is implicitly public and static, so it can be created without any
	 * IConfigurationRevision. Callers use its lowercase name exactly as written.
	 */
	class configurationRevisionExpressions
	{
		/**
		 * All three fields are public and start null, so any holder may change them, and readers
		 * must allow for null in each.
		 */
		public String nextLevelCPID 			= null;
		public String EvolutionExpression 		= null;
		public String VariantExpression 		= null;
	}
}
