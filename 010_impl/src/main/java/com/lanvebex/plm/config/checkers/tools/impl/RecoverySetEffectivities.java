/*
 * Re-applies recorded evolution and variant effectivity expressions to instance connections,
 * either as a dry run (simulation) or with a commit after each instance (repair), then writes a
 * text report. Both analyzeData and repairData delegate to processData, which reads
 * listOfInstances together with mapOfEvolutionXMLs and mapOfVariantXMLs. It sorts each processed
 * instance into listOfGoodObjects or listOfCorruptedObjects. createReports then prints those lists
 * along with listOfWrongInputData. The collections, context, toolMode and report settings are
 * inherited state, so the report only reflects results after one of the two analysis entry points
 * has run.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import matrix.util.StringList;

public class RecoverySetEffectivities extends ConfigCheckerBase
{

	/**
	 * Registers the checker under the name "RecoverySetEffectivities" with the base class and only
	 * traces entry and exit.
	 */
	public RecoverySetEffectivities() throws Exception
	{
		super("RecoverySetEffectivities");
		ConfigTrace.TraceIn("ConfigCheckerTools", "RecoverySetEffectivities");
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	/**
	 * Leaves the reference selectable list unchanged and only traces entry and exit.
	 */
	@Override
	protected void completeReferenceSelectClause(StringList selectable)
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeReferenceSelectClause");
		
		
		
		ConfigTrace.TraceOut("ConfigCheckerTools");	
	}
	
	/**
	 * Leaves the instance selectable list unchanged and only traces entry and exit.
	 */
	@Override
	protected void completeInstanceSelectClause(StringList selectable)
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeInstanceSelectClause");

		
		
		ConfigTrace.TraceOut("ConfigCheckerTools");	
	}
	
	/**
	 * Leaves the effectivity selectable list unchanged and only traces entry and exit.
	 */
	@Override
	protected void completeEffectivitySelectClause(StringList selectable)
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "completeEffectivitySelectClause");
		
		
		
		ConfigTrace.TraceOut("ConfigCheckerTools");	
	}
	
	/**
	 * Does work only in simulation mode, processing without saving; in any other mode it returns
	 * true without touching data.
	 */
	@Override
	protected boolean analyzeData() throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "analyzeData");		
		
		boolean success = true;

		// in simulation mode, do the same thing as in repair mode but do not save
		if (this.toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE)
		{
			success = processData(false);
		}
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		
		return success;
	}
	
	/**
	 * Does work only in repair mode, processing with a commit per instance; in any other mode it
	 * returns true without touching data.
	 */
	@Override
	protected boolean repairData() throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "repairData");	
		
		boolean success = true;

		// in repair mode, do the same thing as in simulation mode but commit each instance
		if (this.toolMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE)
		{
		   success = processData(true);
		}
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		
		return success;
	}	
	
	/**
	 * Process the input data and set the effectivities, evolution or variant is recovered
	 * 
	 * @param saveChanges : false in simulation mode, true in repair mode
	 * 
	 * @return success 
	 * @throws Exception
	 */
	private boolean processData(boolean saveChanges) throws Exception  	
	{
		// The "AlwaysTraceOut" channel opened here carries progress messages and is closed just
		// before returning.
		ConfigTrace.TraceIn("ConfigCheckerTools", "processData");
		ConfigTrace.TraceIn("AlwaysTraceOut", "Set the effectivities");
				
		boolean success = true;

		// The whole loop runs inside the agent context obtained here, and try-with-resources
		// closes it when the block exits, whether normally or by exception.
		try (ConfigContextUtil utilAgent = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools"))
		{
			String pID;
			String sXMLEvolutionRecovery;
			String sXMLVariantRecovery;
						
			// Process the instances
			int numberOfInstances = listOfInstances.size();	
			// The count includes instances that have no recovery XML; those are skipped below but
			// still advance instanceNumber, so the percentage reaches 100% on the last key.
			ConfigTrace.Trace("AlwaysTraceOut", "There are " + numberOfInstances + " instances to process");
			int instanceNumber = 1;		

			// For each instance, recover the recorded effectivities (evolution and/or variant)
			for (Iterator<String> it = ((Set<String>) (Set) listOfInstances.keySet()).iterator(); it.hasNext();)
			{
				pID = it.next();
				ConfigTrace.Trace("ConfigCheckerTools", "Processing instance : " + pID);
				// The progress percentage is floored, so instance 3 of 8 reports floor(37.5) =
				// 37.0%.
				ConfigTrace.Trace("AlwaysTraceOut", new Date().toString() + "  Processing instance PID : " + pID + "   ["
						+ "instance number " + instanceNumber + " out of " + numberOfInstances + "   " + Math.floor(100.0 * instanceNumber / numberOfInstances) + "%]");

				// find the evolution and variant XML recovery
				sXMLEvolutionRecovery = mapOfEvolutionXMLs.get(pID);
				// A PID absent from either map yields null, which the check below treats the same
				// as an empty string.
				sXMLVariantRecovery = mapOfVariantXMLs.get(pID);
				// Only instances with at least one non-empty recovery XML are acted on and
				// reported; instances with neither appear in neither result list.
				if ((sXMLEvolutionRecovery != null && !sXMLEvolutionRecovery.isEmpty() ) || (sXMLVariantRecovery != null && !sXMLVariantRecovery.isEmpty()))
				{
					RecoveryOutputObject currentObject = new RecoveryOutputObject();
					currentObject.InstancePID = pID;
					currentObject.hasEffectivity = true;

					try
					{
						INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
						IOxidService oxidService = IdentificationServicesProvider.getOxidService();

						// Create a NavBusConnection (INavBusConnection)
						List naviList = new ArrayList<>();
						// The instance PID is resolved to an OXID of kind connection, and that
						// single navigation connection is shared by both filterable lists created
						// below.
						naviList.add(navBusProvider.createNavBusConnection(context, oxidService.getOxidFromPidAndKind(context, pID, BaseKind.connection)));
						
						// Create a ListOfFilterables from theNavBusConnection
						IConfigFilterablesFactory filterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
							
						if (sXMLEvolutionRecovery != null && !sXMLEvolutionRecovery.isEmpty())
						{		
							ConfigTrace.Trace("ConfigCheckerTools", "Setting evolution : " + sXMLEvolutionRecovery);
							// A fresh list of filterables is built for each domain, so the
							// evolution and variant expressions are set through separate lists
							// over the same connection.
							IConfigNavListOfFilterables list = filterablesFactory.createListOfFilterables(context, naviList);
							IConfigExpressionServices.CfgExpressionDomain domain =  IConfigExpressionServices.CfgExpressionDomain.set(sXMLEvolutionRecovery, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
							// success turns false when any setExpressions call fails, and the
							// instance is then moved to listOfCorruptedObjects.
							if (!list.setExpressions(context, domain))
							{
								success = false;
								throw new Exception("The evolution could not be set on instance " + pID);
							}
							// The XML is recorded on the output object only after it was set
							// successfully, so a failed instance shows which domains were applied
							// before the error.
							currentObject.XMLEvolution = sXMLEvolutionRecovery;
						}	
						
						if (sXMLVariantRecovery != null && !sXMLVariantRecovery.isEmpty())
						{
							ConfigTrace.Trace("ConfigCheckerTools", "Setting variant : " + sXMLVariantRecovery);

							// Evolution is always set before variant, so a variant failure leaves
							// the evolution change in place in the current transaction.
							IConfigNavListOfFilterables list = filterablesFactory.createListOfFilterables(context, naviList);
							IConfigExpressionServices.CfgExpressionDomain variantEffectivity = IConfigExpressionServices.CfgExpressionDomain.set(sXMLVariantRecovery, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
							if (!list.setExpressions(context, variantEffectivity))
							{
								// As with the evolution case, the thrown exception is caught
								// below, which moves the instance to the corrupted list and lets
								// the loop continue.
								success = false;
								throw new Exception("The variant could not be set on instance " + pID);
							}
						    currentObject.XMLVariant = sXMLVariantRecovery;
						}
						
						// In simulation mode nothing is committed here, so the expressions set
						// above stay in the open transaction.
						if(saveChanges)
						{
						   	// A failed commit is turned into an exception so that the instance is
						   	// reported as corrupted rather than good.
						   	if (!save())
						   	{
							   String errorMessage = "The instance " + pID + " could not be saved";
							   throw new Exception(errorMessage);		   									
						   	}
						}
						
						// Reached only when every requested set, and the save in repair mode,
						// succeeded.
						listOfGoodObjects.add(currentObject);
						
					} // end try
					catch (Exception e)
					{
						// Any failure for this instance lands here: OXID lookup, filterables
						// creation, setting an expression, or the save.
						ConfigTrace.Trace("AlwaysTraceOut", "  error while setting the effectivity on instance " + pID);

						currentObject.setEffectivityError = true;
						listOfCorruptedObjects.add(currentObject);	

						// In repair mode, discard this instance's partial changes and start a new transaction.
						if (saveChanges && context.isTransactionActive())
						{
							context.abort();
							context.start(true);
						}
					}
				} // end if effectivity not null or not empty
				
				instanceNumber++;				
					
			} // end processing instances			


		} // end context agent

		// Closes the progress trace opened at the start; success is false if any expression could
		// not be set on any instance.
		ConfigTrace.TraceOut("AlwaysTraceOut");	

		ConfigTrace.TraceOut("ConfigCheckerTools");
		
		return success;
		
	} // processData

	/**
	 * Commit the active transaction and start a new one
	 * 
	 * @return operation succeeded or not 
	 * @throws Exception
	 **/
	private boolean save() throws Exception
	{
		// Commits the active transaction. If the commit throws, it aborts instead and reports
		// failure. Either way it then ensures a transaction is open, so the next instance's
		// changes go into a new transaction.
		ConfigTrace.TraceIn("ConfigCheckerTools", "save");

		boolean operationSucceed = true;

		if(context.isTransactionActive())
		{
			ConfigTrace.Trace("ConfigCheckerTools", "The transaction is active, commit the session");
			try
			{
				context.commit();
			}
			catch (Exception e)
			{
				ConfigTrace.Trace("CONFIG_ODT", "Transaction failed : " + e.getMessage());
				context.abort();
				operationSucceed = false;
			}
		}

		// Checked again rather than put in an else branch, because both a successful commit and an
		// abort leave no active transaction.
		if(!context.isTransactionActive())
		{
			ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not active, start a new one");
			context.start(true);
		}

		ConfigTrace.TraceOut("ConfigCheckerTools");

		return operationSucceed;
	}	
	
	/**
	 * Writes a text report in the output directory with a header, summary counts, then the wrong
	 * input data, good instances and problematic instances; a section is printed only when its
	 * list is non-empty.
	 */
	@Override
	public boolean createReports() throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "createReports");
		ConfigTrace.TraceIn("AlwaysTraceOut", "create the output report");
		
		boolean success = true;

		// Counting objects
		int numberObjectsWrongData = listOfWrongInputData.size();
		int numberObjectsGood = listOfGoodObjects.size();
		int numberObjectsCorrupted = listOfCorruptedObjects.size();
		// Wrong input data is not counted in the total. For example, 2 wrong entries, 5 good and 1
		// corrupted give a total of 6.
		int numberObjectsTotal = numberObjectsGood + numberObjectsCorrupted;
		
		// Create the output report
		ConfigCheckerReport output = new ConfigCheckerReport(context, outputReportDirectory, toolName,	"txt");			
		
		output.printEmptyLine();
		output.printLine(toolName);
		output.printLine(new Date().toString());
		// Any mode other than simulation is labelled repair mode.
		if (this.toolMode == IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE)
			output.printLine("simulation mode");
		else
			output.printLine("repair mode");
		output.printLine("Execution time : " + executionTime);	
		output.printEmptyLine();
		

		output.printLine("Number of wrong input data        : " + numberObjectsWrongData);
		output.printLine("Total number of instances processed : " + numberObjectsTotal);
		output.printLine("Number of good instances          : " + numberObjectsGood);
		output.printLine("Number of corrupted instances     : " + numberObjectsCorrupted);
		output.printEmptyLine();
		output.printEmptyLine();


		// Print the wrong input data
		if(numberObjectsWrongData > 0)
		{
			output.printEmptyLine();
			output.printLine("===================================================================================================================");
			output.printLine("List of wrong input data (deleted instance, physical id of something else than an instance");
			output.printEmptyLine();
			for(int i = 0; i<numberObjectsWrongData; i++)
			{
				String currentData = listOfWrongInputData.get(i);
				output.printLine(currentData);
			}
			output.printEmptyLine();
			output.printLine("===================================================================================================================");
			output.printEmptyLine();
		}

		
		// Print the good instances
		if(numberObjectsGood>0)
		{
			output.printLine("****************************************************************************************************************************************");
			output.printLine("  " + numberObjectsGood + " Instances");
			output.printLine("****************************************************************************************************************************************");
			output.printEmptyLine();
			output.printEmptyLine();

			for(int i = 0 ; i<numberObjectsGood; i++)
			{
				IConfigCheckerOutputData currentObject = this.listOfGoodObjects.get(i);
				
				// Each entry's text comes from the output object's own getTXTOutput, so the fields
				// set during processing decide what is printed.
				output.printLine(currentObject.getTXTOutput());
				
				// The separator goes only between entries, so with 3 entries it is printed after
				// the first and second but not after the last.
				if(i < numberObjectsGood - 1)
				{
					output.printEmptyLine();
					output.printEmptyLine();
					output.printLine("-------------------------------------------------------------------------------------------------------------------");
					output.printEmptyLine();
				}
			}
		}

		
		// Print the corrupted instances
		if(numberObjectsCorrupted>0)
		{
			output.printEmptyLine();
			output.printEmptyLine();
			output.printEmptyLine();
			output.printLine("****************************************************************************************************************************************");
			output.printLine("  " + numberObjectsCorrupted + " problematic Instances");
			output.printLine("****************************************************************************************************************************************");
			output.printEmptyLine();
			output.printEmptyLine();

			for(int i = 0 ; i<numberObjectsCorrupted; i++)
			{
				IConfigCheckerOutputData currentObject = listOfCorruptedObjects.get(i);
				output.printLine(currentObject.getTXTOutput());

				// Same between-entries separator rule as for the good instances.
				if(i < numberObjectsCorrupted - 1)
				{
					output.printEmptyLine();
					output.printEmptyLine();
					output.printLine("-------------------------------------------------------------------------------------------------------------------");
					output.printEmptyLine();
				}
			}
		}

		// Close the output report
		output.close();
		
		ConfigTrace.TraceOut("AlwaysTraceOut");
		ConfigTrace.TraceOut("ConfigCheckerTools");

		return success;
	}
	
	@Override
	public JsonObject createJsonReports() throws Exception {
		throw new UnsupportedOperationException("Unimplemented method 'createJsonReports'");
	}
}
