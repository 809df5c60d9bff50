/*
 * Checks whether the configuration data of product instances (compiled form, family and
 * derived-from identifiers, effectivity couples, evolution and variant binaries) agrees with their
 * parent references, and creates the dependencies only when every instance passes.
 * validateUnifiedEffectivities is the entry point: it turns the caller's attribute maps into
 * instance data objects, loads the referenced parent objects from the database in one select
 * query, runs the after-read checks, and flags failing instances back into the caller's maps.
 * Checks on a single instance throw an Exception with a readable message, and the callers either
 * record that message as corruption on the instance or let it propagate. Each failure also writes
 * the raw database printout of the involved connection or object to the trace. Every method opens
 * and closes a ConfigTrace scope, so each early exit closes its scope before throwing.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.IStaticMapping;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Holds no state of its own; every method works only on the maps and objects passed in, so one
 * instance can be reused across calls.
 */
public class ConfigUnifiedEffectivitiesSchemaValidator
{

	/**
	 * Only opens and closes a trace scope; nothing is initialised here.
	 */
	public ConfigUnifiedEffectivitiesSchemaValidator()
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigUnifiedEffectivitiesSchemaValidator");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/*
	 * Validate the schema after a read
	 */
	public void validateAfterRead(Context context, Map<String, ConfigUnifiedEffectivitiesInstanceData> instanceData,
			Map<String, ConfigUnifiedEffectivitiesReferenceData> referenceData) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "validateAfterRead");

		// Every instance is checked against the reference named by its parent reference PID, so
		// the reference map must already hold all parents collected from the instances.
		for (String instancePid : instanceData.keySet())
		{
			ConfigUnifiedEffectivitiesInstanceData instData = instanceData.get(instancePid);
			// A key mapped to null is a structural error for the whole batch and aborts the loop
			// with an exception, unlike a missing reference, which only marks that one instance.
			if (instData != null)
			{
				String currentReferencePid = instData.getParentReferencePID();
				ConfigUnifiedEffectivitiesReferenceData refData = referenceData.get(currentReferencePid);
				// When the reference is present, problems found on the instance are recorded on it
				// as corruption by validateInstanceAfterRead rather than thrown, so the loop goes
				// on to the next instance.
				if (refData != null)
				{
					validateInstanceAfterRead(context, instData, refData);
				}
				else
				{
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Error, there is no internal object describing the reference " + currentReferencePid + " for the instance "
									+ instancePid);

					printConnection(context, instancePid);
					printBus(context, currentReferencePid);
					// Marking the instance instead of throwing lets the caller go on checking the
					// other instances and then report every corrupted one together.
					instData.setCorrupted(
							"there is no internal object describing the reference " + currentReferencePid + " for this instance");
				}
			}
			else
			{
				ConfigTrace.Trace("ConfigExpressionModeler",
						"Error, there is no internal object describing the instance " + instancePid);
				printConnection(context, instancePid);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				// The trace scope is closed before throwing so that the trace nesting stays
				// balanced when the exception leaves this method.
				throw new Exception("Error, there is no internal object describing the instance " + instancePid);
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/*
	 * Validate the schema after an update
	 */
	public void validateAfterUpdate(Context context, Map<String, ConfigUnifiedEffectivitiesInstanceData> instanceData,
			Map<String, ConfigUnifiedEffectivitiesReferenceData> referenceData,
			Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> effectivityData) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "validateAfterUpdate");

		// Stricter than validateAfterRead: here a missing reference throws instead of marking the
		// instance, so the first bad entry stops the whole update check.
		for (String instancePid : instanceData.keySet())
		{
			ConfigUnifiedEffectivitiesInstanceData instData = instanceData.get(instancePid);
			if (instData != null)
			{
				String currentReferencePid = instData.getParentReferencePID();
				ConfigUnifiedEffectivitiesReferenceData refData = referenceData.get(currentReferencePid);
				if (refData != null)
				{
					// The binaries are looked up by instance PID; when the map has no entry for
					// the instance, null is passed and the instance falls back to the after-read
					// checks.
					validateInstanceAfterUpdate(context, instData, refData, effectivityData.get(instancePid));
				}
				else
				{
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Error, there is no internal object describing the reference " + currentReferencePid + " for the instance "
									+ instancePid);
					printConnection(context, instancePid);
					printBus(context, currentReferencePid);
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					// Unlike the after-read path, nothing is recorded on the instance; the caller
					// receives the exception directly.
					throw new Exception("Error, there is no internal object describing the reference " + currentReferencePid
							+ " for the instance " + instancePid);
				}
			}
			else
			{
				ConfigTrace.Trace("ConfigExpressionModeler",
						"Error, there is no internal object describing the instance " + instancePid);
				printConnection(context, instancePid);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Error, there is no internal object describing the instance " + instancePid);
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/*
	 * Validate the schema for each instance after a read
	 */
	private void validateInstanceAfterRead(Context context, ConfigUnifiedEffectivitiesInstanceData instanceData,
			ConfigUnifiedEffectivitiesReferenceData referenceData) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "validateInstanceAfterRead");
		ConfigTrace.Trace("ConfigExpressionModeler", instanceData.displayIdentifier());
		// The return value is not traced here, so this line only matters for whatever the call
		// itself does.
		referenceData.displayIdentifier();

		// Every exception raised inside this block, including the ones thrown deliberately below
		// and any from printConnection, ends in the catch, which turns it into a corruption mark;
		// this method therefore only propagates exceptions from code outside the try.
		try
		{
			// if the effectivity is going to be deleted, the schema is not corrupted
			if (instanceData.isEffectivityUnderDeletion())
			{
				ConfigTrace.Trace("ConfigExpressionModeler",
						"this instance has an effectivity that is being deleted, nothing to check");
			}
			else if (instanceData.hasEffectivity())
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "this instance has an effectivity");

				// With an effectivity, the compiled form, the family identifier and the
				// derived-from identifier must all be non-null and non-empty, and they are checked
				// in that order, so only the first missing one is reported.
				String compiledForm = instanceData.getEffCompiledForm();
				if (compiledForm == null || compiledForm.isEmpty())
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "Error, the compiled form is empty");
					printConnection(context, instanceData.getInstancePID());

					throw new Exception(
							"Error, " + instanceData.displayIdentifier() + " has an effectivity but its compiled form is empty");
				}

				// An empty string counts as missing in the same way as null.
				String familyID = instanceData.getEffFamilyID();
				if (familyID == null || familyID.isEmpty())
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "Error, the family identifier is empty");
					printConnection(context, instanceData.getInstancePID());

					throw new Exception(
							"Error, " + instanceData.displayIdentifier() + " has an effectivity but its family identifier is empty");
				}

				// Same rule as the two fields above: an empty derived-from identifier on an
				// instance that has an effectivity is reported as corruption.
				String derivedFromID = instanceData.getEffDerivedFrom();
				if (derivedFromID == null || derivedFromID.isEmpty())
				{
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Error, the derived from identifier is empty");
					printConnection(context, instanceData.getInstancePID());

					throw new Exception(
							"Error, " + instanceData.displayIdentifier() + " has an effectivity but its derived from identifier is empty");
				}

				// Check the validity of the instance
				if (!instanceData.isValid())
				{
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Error, the effectivity of the instance has neither evolution nor variant data");
					printConnection(context, instanceData.getInstancePID());

					throw new Exception("Error, " + instanceData.displayIdentifier()
							+ " has an effectivity but neither evolution nor variant data");
				}

				// get the binaries and check the instance
				IConfigEngineEffectivityServices.EffectivityCfgData effectivityData = instanceData.getBinaries();
				// Without binaries only the attribute checks above apply; the couple and criteria
				// checks in validateInstanceWithEffectivity run only when binaries are present.
				if (effectivityData != null)
				{
					validateInstanceWithEffectivity(context, instanceData, referenceData, effectivityData);
				}
			}
			else
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "this instance does not have an effectivity");

				// The opposite rule applies without an effectivity: compiled form, impacting
				// criteria, family identifier and derived-from identifier must all be null or
				// empty, and no couple may be registered.
				String compiledForm = instanceData.getEffCompiledForm();
				if (compiledForm != null && !compiledForm.isEmpty())
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "Error, the compiled form is not empty");
					printConnection(context, instanceData.getInstancePID());

					throw new Exception(
							"Error, " + instanceData.displayIdentifier() + " does not have an effectivity but its compiled form is not empty");
				}

				String critImpacting = instanceData.getEffImpactingCrits();
				if (critImpacting != null && !critImpacting.isEmpty())
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "Error, the impacting criteria is not empty");
					printConnection(context, instanceData.getInstancePID());

					throw new Exception("Error, " + instanceData.displayIdentifier()
							+ " does not have an effectivity but its list of impacting criteria is not empty");
				}

				String familyID = instanceData.getEffFamilyID();
				if (familyID != null && !familyID.isEmpty())
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "Error, the family identifier is not empty");
					printConnection(context, instanceData.getInstancePID());

					throw new Exception("Error, " + instanceData.displayIdentifier()
							+ " does not have an effectivity but its family identifier is not empty");
				}

				String derivedFrom = instanceData.getEffDerivedFrom();
				if (derivedFrom != null && !derivedFrom.isEmpty())
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "Error, the derived from identifier is not empty");
					printConnection(context, instanceData.getInstancePID());

					throw new Exception("Error, " + instanceData.displayIdentifier()
							+ " does not have an effectivity but its derived from identifier is not empty");
				}

				// For example, an instance with no effectivity but with one couple registered
				// gives a count of 1 and is marked corrupted.
				int couplesCount = instanceData.getMapOfCouples().size();
				if (couplesCount > 0)
				{
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Error, the list of effectivity couples is not empty");
					printConnection(context, instanceData.getInstancePID());

					throw new Exception("Error, " + instanceData.displayIdentifier()
							+ " does not have an effectivity but its list of effectivity couples is not empty");
				}
			}
		}
		catch (Exception ex)
		{
			// The exception message becomes the corruption reason, so the text built at each throw
			// site above is what the caller later sees for the instance.
			ConfigTrace.Trace("ConfigExpressionModeler", "this instance is corrupted");
			instanceData.setCorrupted(ex.getMessage());
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/*
	 * Validate the schema for each instance after an update
	 */
	private void validateInstanceAfterUpdate(Context context, ConfigUnifiedEffectivitiesInstanceData instanceData,
			ConfigUnifiedEffectivitiesReferenceData referenceData, IConfigEngineEffectivityServices.EffectivityCfgData effectivityData) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "validateInstanceAfterUpdate");

		// Binaries supplied by the update take precedence; the instance's own stored data is used
		// only when none are given.
		if (effectivityData != null)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", instanceData.displayIdentifier());
			referenceData.displayIdentifier();
			try
			{
				validateInstanceWithEffectivity(context, instanceData, referenceData, effectivityData);
			}
			catch (Exception ex)
			{
				ConfigTrace.TraceOut("ConfigExpressionModeler");

				// Caught only to close the trace scope; the same exception is rethrown unchanged
				// to validateAfterUpdate.
				throw ex;
			}
		}
		else
		{
			try
			{
				// without effectivity data, validate as after a read
				validateInstanceAfterRead(context, instanceData, referenceData);
			}
			catch (Exception ex)
			{
				// validateInstanceAfterRead records its own check failures as corruption, so this
				// catch only sees exceptions raised outside its try block, such as from the trace
				// calls.
				ConfigTrace.TraceOut("ConfigExpressionModeler");

				throw ex;
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/*
	 * Validate the schema for each instance in the case of an effectivity
	 */
	private void validateInstanceWithEffectivity(Context context, ConfigUnifiedEffectivitiesInstanceData instanceData,
			ConfigUnifiedEffectivitiesReferenceData referenceData, IConfigEngineEffectivityServices.EffectivityCfgData effectivityData) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "validateInstanceWithEffectivity");

		// The binaries must carry a non-empty compiled form; otherwise the final else branch
		// throws before any couple is examined.
		if (effectivityData.exprCompiledForm != null && !effectivityData.exprCompiledForm.isEmpty())
		{
			// A null or empty couple list is rejected by the else branch near the end, so this
			// branch always works on at least one couple.
			if (effectivityData.coupleToModelToExpressionData != null && effectivityData.coupleToModelToExpressionData.size() != 0)
			{
				// Exactly one couple is accepted; for example two couples give size 2 and fail
				// here before any of them is inspected.
				if (effectivityData.coupleToModelToExpressionData.size() > 1)
				{
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Error, the list of expression couples has more than one element");
					printConnection(context, instanceData.getInstancePID());
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new Exception("Error, " + instanceData.displayIdentifier()
							+ " has an effectivity and its list of expression couples has more than one element");
				}
				else
				{
					// Given the check above, this loop always runs exactly once.
					for (int coupleIndex = 0; coupleIndex < effectivityData.coupleToModelToExpressionData.size(); coupleIndex++)
					{
						List<IConfigEngineEffectivityServices.ExpressionData> list =
								effectivityData.coupleToModelToExpressionData.get(coupleIndex);
						// The single couple must map to exactly one expression entry; null or
						// empty fails here and more than one fails in the next branch.
						if (list == null || list.size() == 0)
						{
							ConfigTrace.Trace("ConfigExpressionModeler",
									"Error, the list of expression Model couples is empty");
							printConnection(context, instanceData.getInstancePID());
							ConfigTrace.TraceOut("ConfigExpressionModeler");
							throw new Exception("Error, " + instanceData.displayIdentifier()
							+ " has an effectivity but its list of expression Model couples is empty");
						}
						else if (list != null && list.size() > 1)
						{
							ConfigTrace.Trace("ConfigExpressionModeler",
									"Error, the list of expression Model couples has more than one element");
							printConnection(context, instanceData.getInstancePID());
							ConfigTrace.TraceOut("ConfigExpressionModeler");
							throw new Exception("Error, " + instanceData.displayIdentifier()
							+ " has an effectivity and its list of expression Model couples has more than one element");
						}
						else
						{
							// After the size checks this loop also runs exactly once, on the one
							// expression entry.
							for (int expressionIndex = 0; expressionIndex < list.size(); expressionIndex++)
							{
								IConfigEngineEffectivityServices.ExpressionData eData = list.get(expressionIndex);
								// The relation PID is used only to add the relation's printout to
								// the trace when a check fails; if the couple ID is empty or
								// unknown, only the instance connection is printed.
								String relationPID = null;
								if (eData.coupleID != null && !eData.coupleID.isEmpty())
								{
									relationPID = instanceData.getRelPID(eData.coupleID);
								}

								// At least one of the evolution and variant binaries must be
								// non-empty; when both are present, both sets of checks below run.
								if (eData.evolutionExpressionBinary == null || eData.evolutionExpressionBinary.isEmpty())
								{
									if (eData.variantExpressionBinary == null || eData.variantExpressionBinary.isEmpty())
									{
										ConfigTrace.Trace("ConfigExpressionModeler",
												"Error, the evolution binary and variant binary are empty");
										printConnection(context, instanceData.getInstancePID());
										if (relationPID != null)
										{
											printConnection(context, relationPID);
										}
										ConfigTrace.TraceOut("ConfigExpressionModeler");
										throw new Exception("Error, " + instanceData.displayIdentifier()
										+ " has an effectivity but the evolution binary and variant binary are empty");
									}
								}

								// Evolution checks: criteria must be present, the family PID must
								// be set, it must match the parent reference, and the evolution
								// criterion must be enabled on that reference, in that order.
								if (eData.evolutionExpressionBinary != null && !eData.evolutionExpressionBinary.isEmpty())
								{
									// Fails only when both criteria lists are null or empty; for
									// example, an empty expression-level list with one impacting
									// criterion at the effectivity level still passes.
									if ((effectivityData.listOfOrderedImpactingCriteria == null
											|| effectivityData.listOfOrderedImpactingCriteria.size() == 0)
											&& (eData.evolution_listOfOrderedCriteriaUUID == null
											|| eData.evolution_listOfOrderedCriteriaUUID.size() == 0))
									{
										ConfigTrace.Trace("ConfigExpressionModeler",
												"Error, the evolution binary is not empty but the list of evolution criteria is empty");
										printConnection(context, instanceData.getInstancePID());
										if (relationPID != null)
										{
											printConnection(context, relationPID);
										}
										ConfigTrace.TraceOut("ConfigExpressionModeler");
										throw new Exception("Error, " + instanceData.displayIdentifier()
										+ " has an evolution effectivity but the list of evolution criteria is empty");
									}
									else
									{
										// An empty family PID is rejected before the comparison
										// with the parent reference.
										if (eData.xRevisionFamilyPID == null || eData.xRevisionFamilyPID.isEmpty())
										{
											ConfigTrace.Trace("ConfigExpressionModeler",
													"Error, the evolution binary is not empty but the xRevision identifier is empty");
											printConnection(context, instanceData.getInstancePID());
											if (relationPID != null)
											{
												printConnection(context, relationPID);
											}
											ConfigTrace.TraceOut("ConfigExpressionModeler");
											throw new Exception("Error, " + instanceData.displayIdentifier()
											+ " has an evolution effectivity but the xRevision identifier is empty");
										}
										else
										{
											// This value comes from the relationship path selected
											// in loadReferences; if the reference had none, it may
											// be null, and the comparison below then fails.
											String parentRefxRevisionMasterPID = referenceData.getxRevisionMasterPID();
											// The comparison is exact and case-sensitive; any
											// difference means the expression points to a
											// different family graph than the one attached to the
											// parent reference.
											if (!eData.xRevisionFamilyPID.equals(parentRefxRevisionMasterPID))
											{
												ConfigTrace.Trace("ConfigExpressionModeler",
														"Error, there is evolution effectivity but the xRevision graph is not attached");
												printBus(context, referenceData.getPID());
												printConnection(context, instanceData.getInstancePID());
												if (relationPID != null)
												{
													printConnection(context, relationPID);
												}
												ConfigTrace.TraceOut("ConfigExpressionModeler");
												throw new Exception("Error, " + instanceData.displayIdentifier()
												+ " has an evolution effectivity but the xRevision graph is not attached on the parent reference "
												+ referenceData.getPID());
											}
											else if (!referenceData.isCriteriaEnabled(context, ConfigurationConstants.Criteria.XREVISIONS))
											{
												ConfigTrace.Trace("ConfigExpressionModeler",
														"Error, there is evolution effectivity but the xRevision criteria is not activated");
												printBus(context, referenceData.getPID());
												printConnection(context, instanceData.getInstancePID());
												if (relationPID != null)
												{
													printConnection(context, relationPID);
												}
												ConfigTrace.TraceOut("ConfigExpressionModeler");
												throw new Exception("Error, " + instanceData.displayIdentifier()
												+ " has an evolution effectivity but the xRevision criteria is not activated on the parent reference "
												+ referenceData.getPID());
											}
										}
									}
								}

								// Variant checks mirror the evolution ones: criteria must be
								// present, a model PID must be set, and the features criterion
								// must be enabled on the parent reference.
								if (eData.variantExpressionBinary != null && !eData.variantExpressionBinary.isEmpty())
								{
									// Unlike the evolution check, the effectivity-level impacting
									// criteria are not considered here; only the expression's own
									// variant criteria list counts.
									if ((eData.variant_listOfOrderedCriteriaUUID == null || eData.variant_listOfOrderedCriteriaUUID.size() == 0))
									{
										ConfigTrace.Trace("ConfigExpressionModeler",
												"Error, the variant binary is not empty but the list of variant criteria is empty");
										printConnection(context, instanceData.getInstancePID());
										if (relationPID != null)
										{
											printConnection(context, relationPID);
										}
										ConfigTrace.TraceOut("ConfigExpressionModeler");
										throw new Exception("Error, " + instanceData.displayIdentifier()
										+ " has a variant effectivity but the list of variant criteria is empty");
									}
									else
									{
										// The model PID is only required to be non-empty; it is
										// not compared with anything on the reference.
										if (eData.modelPID == null || eData.modelPID.isEmpty())
										{
											ConfigTrace.Trace("ConfigExpressionModeler",
													"Error, the variant binary is not empty but the Model identifier is empty");
											printConnection(context, instanceData.getInstancePID());
											if (relationPID != null)
											{
												printConnection(context, relationPID);
											}
											ConfigTrace.TraceOut("ConfigExpressionModeler");
											throw new Exception("Error, " + instanceData.displayIdentifier()
											+ " has a variant effectivity but the Model identifier is empty");
										}
										else if (!referenceData.isCriteriaEnabled(context, ConfigurationConstants.Criteria.FEATURES))
										{
											ConfigTrace.Trace("ConfigExpressionModeler",
													"Error, there is variant effectivity but the variant criteria is not activated");
											printBus(context, referenceData.getPID());
											printConnection(context, instanceData.getInstancePID());
											if (relationPID != null)
											{
												printConnection(context, relationPID);
											}
											ConfigTrace.TraceOut("ConfigExpressionModeler");
											throw new Exception("Error, " + instanceData.displayIdentifier()
											+ " has a variant effectivity but the variant criteria is not activated on the parent reference "
											+ referenceData.getPID());
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// Reached when the couple list is null or empty while a compiled form is present.
				ConfigTrace.Trace("ConfigExpressionModeler", "Error, the list of expression couples is empty");
				printConnection(context, instanceData.getInstancePID());
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Error, " + instanceData.displayIdentifier()
				+ " has an effectivity but its list of expression couples is empty");
			}
		}
		else
		{
			// Reached when the binaries carry no compiled form; the message matches the one in
			// validateInstanceAfterRead, so both paths report the same reason.
			ConfigTrace.Trace("ConfigExpressionModeler", "Error, the compiled form is empty");
			printConnection(context, instanceData.getInstancePID());
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception(
					"Error, " + instanceData.displayIdentifier() + " has an effectivity but its compiled form is empty");
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/*
	 * print the connection pid
	 */
	private void printConnection(Context context, String connectionPID) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "printConnection");
		// The PID is passed as a bound parameter for $1 rather than concatenated into the command
		// text; the printout serves only as diagnostic trace output.
		String info = MqlUtil.mqlCommand(context, "print connection $1", true, new String[] { connectionPID });
		ConfigTrace.Trace("ConfigExpressionModeler", "print connection " + connectionPID + " : " + info);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/*
	 * print the bus pid
	 */
	private void printBus(Context context, String busPID) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "printBus");
		// Same approach as printConnection, but for a business object such as the parent
		// reference.
		String info = MqlUtil.mqlCommand(context, "print bus $1", true, new String[] { busPID });
		ConfigTrace.Trace("ConfigExpressionModeler", "print bus " + busPID + " : " + info);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/*
	 * Validate the schema of the unified effectivities and, if it is valid, create the dependencies
	 */
	public boolean validateUnifiedEffectivities(Context context, Map<String, Map<String, Object>> instanceDataMap, Map<String, Map<String, Object>> effectivityDataMap)
			throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "validateUnifiedEffectivities");

		// This first loop only traces input; values that are not strings are skipped from the
		// trace but still stay in the maps used below.
		for (String instancePID : instanceDataMap.keySet())
		{
			Map<String, Object> instanceAttributes = instanceDataMap.get(instancePID);
			if (instanceAttributes != null && instanceAttributes.size() > 0)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "Instance PID : " + instancePID);
				for (String attName : instanceAttributes.keySet())
				{
					Object value = instanceAttributes.get(attName);
					if (value != null && value instanceof String)
					{
						ConfigTrace.Trace("ConfigExpressionModeler", "   Attribute name : " + attName + "  Attribute value : " + value);
					}
				}
			}
		}

		// Same tracing for the effectivity entries, keyed by effectivity PID.
		for (String effectivityPID : effectivityDataMap.keySet())
		{
			Map<String, Object> effectivityAttributes = effectivityDataMap.get(effectivityPID);
			if (effectivityAttributes != null && effectivityAttributes.size() > 0)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity PID : " + effectivityPID);
				for (String attName : effectivityAttributes.keySet())
				{
					Object value = effectivityAttributes.get(attName);
					if (value != null && value instanceof String)
					{
						ConfigTrace.Trace("ConfigExpressionModeler", "   Attribute name : " + attName + "  Attribute value : " + value);
					}
				}
			}
		}

		// Stays true only if no instance is marked corrupted and no exception escapes the steps
		// below; the return value reports exactly that.
		boolean ok = true;

		try
		{
			// Both maps are filled by the calls below and shared between them: convertMaps fills
			// instance data, loadReferences fills reference data, and validateAfterRead reads
			// both.
			Map<String, ConfigUnifiedEffectivitiesInstanceData> instanceData = new HashMap<String, ConfigUnifiedEffectivitiesInstanceData>();
			Map<String, ConfigUnifiedEffectivitiesReferenceData> referenceData = new HashMap<String, ConfigUnifiedEffectivitiesReferenceData>();

			// Convert the 2 maps in objects
			Set<String> setOfReferences = convertMaps(instanceDataMap, effectivityDataMap, instanceData);

			// load the reference objects
			loadReferences(context, setOfReferences, referenceData);

			// validate the data after a read
			validateAfterRead(context, instanceData, referenceData);

			// process the instances corrupted
			for (String instancePID : instanceData.keySet())
			{
				ConfigUnifiedEffectivitiesInstanceData instData = instanceData.get(instancePID);
				// Corruption was recorded on the instance objects by validateAfterRead; this loop
				// copies it back to the caller's attribute maps.
				if (instData != null && instData.isCorrupted())
				{
					Map<String, Object> map = instanceDataMap.get(instancePID);
					if (map != null)
					{
						ConfigTrace.Trace("ConfigExpressionModeler", "the instance " + instancePID + " is corrupted");
						ok = false;
						// The caller's own inner map is changed, so after the call each failing
						// instance carries the entry DataIntegrity = Failed; passing instances get
						// no entry.
						map.put("DataIntegrity", "Failed");
					}
				}
			}
			
			// the schema is OK, create the dependencies
			if (ok)
			{
				// Dependencies are created only when every instance passed; a single corrupted
				// instance skips creation for the whole batch.
				new ConfigUnifiedEffectivitiesCATIADependencyCreator().createDependencies(context, instanceDataMap, effectivityDataMap, instanceData);
			}
		}
		catch (Exception e)
		{
			// Any exception, whether from loading, validation or dependency creation, is absorbed:
			// it is only traced, and the caller sees false with no other detail.
			ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e);
			ok = false;
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return ok;
	}

	/*
	 * convert the maps describing the data for the unified effectivities in objects
	 */
	private Set<String> convertMaps(Map<String, Map<String, Object>> instanceDataMap, Map<String, Map<String, Object>> effectivityDataMap,
			Map<String, ConfigUnifiedEffectivitiesInstanceData> instanceData) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "convertMaps");

		// Collects the parent reference PIDs of every converted instance so that loadReferences
		// can fetch them all in one query; the set removes duplicates when several instances share
		// a parent.
		Set<String> setOfReferences = new HashSet<String>();

		for (String instancePID : instanceDataMap.keySet())
		{
			Map<String, Object> instanceAttributes = instanceDataMap.get(instancePID);
			if (instanceAttributes != null)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "");
				ConfigTrace.Trace("ConfigExpressionModeler", "instance " + instancePID);

				// get the effectivity
				Map<String, Object> effectivity = getEffectivity(instancePID, effectivityDataMap);

				// get the instance attributes and relation attributes
				String typePID = getAttributeValue("type", instanceAttributes);
				String compiledForm = getAttributeValue("UnifiedEffectivity.EffCompiledForm",
						instanceAttributes);
				String impactingCriteria = getAttributeValue("UnifiedEffectivity.EffImpactingCriteria",
						instanceAttributes);
				String familyID = getAttributeValue("UnifiedEffectivity.EffectivityFamilyIdentifier", instanceAttributes);
				String derivedFromID = getAttributeValue("UnifiedEffectivity.EffectivityDerivedFrom",
						instanceAttributes);
				// The "from" attribute of an instance is taken as its parent reference PID.
				String parentReferencePID = getAttributeValue("from", instanceAttributes);
				// Added even when the attribute is absent, in which case null goes into the set.
				setOfReferences.add(parentReferencePID);

				// An instance has an effectivity exactly when some effectivity entry names it as
				// its "from".
				boolean hasEffectivity = false;
				if (effectivity != null)
				{
					hasEffectivity = true; 
				}
				
				// create the instance data
				ConfigUnifiedEffectivitiesCoupleData.DomainToProcess domainToProcess = null;
				// These values are fixed constants for every instance built here; nothing in this
				// map-based path reads them from the input.
				boolean isActive = true;
				String state = "DontCare";
				String ownerID = "DontCare";
				String markedForDeletion = "DontCare";
				INavBusConnection connection = null;

				// True when the static-mapping compiled-form attribute is present and non-empty on
				// the instance; this is a separate attribute from
				// UnifiedEffectivity.EffCompiledForm read above.
				boolean multiContextCompiledForm = ConfigUtil.isNotNullAndNotEmpty(getAttributeValue(IStaticMapping.StaticMappingAttrType.COMPILED_FORM.getAttributeName()
						, instanceAttributes));
				if (effectivity != null)
				{

					// The effectivity entry carries both the relationship data and the evolution
					// and variant expression data for one couple.
					String coupleIdentifier = getAttributeValue("UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier",
							effectivity);
					// When an effectivity exists but has no couple identifier, no instance data is
					// created at all, so that instance is absent from every later validation step.
					if (coupleIdentifier != null)
					{
						String relationshipPID = getAttributeValue("physicalid", effectivity);
						String modelPID = getAttributeValue("UnifiedVariantEffectivity.ModelPID", effectivity);
						String evolutionContextIdentifier =
								getAttributeValue("UnifiedEvolutionEffectivity.EvolutionContextPID", effectivity);
						String evolutionExpressionBinary =
								getAttributeValue("UnifiedEvolutionEffectivity.EvolutionExprBinary", effectivity);
						String variantExpressionBinary =
								getAttributeValue("UnifiedVariantEffectivity.VariantExprBinary", effectivity);
						String evolutionOrderedCriteria =
								getAttributeValue("UnifiedEvolutionEffectivity.EvolutionOrderedCriteria", effectivity);
						String featureOrderedCriteria =
								getAttributeValue("UnifiedVariantEffectivity.VariantOrderedCriteria", effectivity);

						// The domain follows from which binaries are present: evolution only gives
						// EvolutionDomain, variant only gives VariantDomain, and both present or
						// both absent give BothDomains.
						if (evolutionExpressionBinary == null && variantExpressionBinary == null)
						{
							domainToProcess = ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains;
						}
						else if (evolutionExpressionBinary != null && variantExpressionBinary == null)
						{
							domainToProcess = ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.EvolutionDomain;
						}
						else if (evolutionExpressionBinary == null && variantExpressionBinary != null)
						{
							domainToProcess = ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.VariantDomain;
						}
						else if (evolutionExpressionBinary != null && variantExpressionBinary != null)
						{
							domainToProcess = ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains;
						}

						// The instance is built with the effectivity flag set and the couple
						// attached just below, so validateInstanceAfterRead sees exactly one
						// couple for it.
						ConfigUnifiedEffectivitiesInstanceData currentInstanceData = new ConfigUnifiedEffectivitiesInstanceData(instancePID,
								ownerID,
								typePID, isActive, state, hasEffectivity, hasEffectivity, compiledForm, impactingCriteria, familyID,
								derivedFromID,
								multiContextCompiledForm, parentReferencePID, markedForDeletion,
								connection, domainToProcess);
						instanceData.put(instancePID, currentInstanceData);

						// get data for the couple
						String crud = getAttributeValue("CRUD", effectivity);

						ConfigUnifiedEffectivitiesCoupleData coupleData = new ConfigUnifiedEffectivitiesCoupleData( relationshipPID,
								modelPID, evolutionContextIdentifier, coupleIdentifier, evolutionExpressionBinary, variantExpressionBinary,
								evolutionOrderedCriteria, featureOrderedCriteria);
						// Only the exact, case-sensitive value "Delete" marks the couple as under
						// deletion; any other or absent CRUD value leaves it active.
						if (crud != null && crud.equals("Delete"))
						{
							coupleData.setUnderDeletion();
						}
						// Two registrations are kept per couple identifier: the couple data
						// itself, and the relationship PID later read back by getRelPID for trace
						// output.
						currentInstanceData.addCouple(coupleIdentifier, coupleData);
						currentInstanceData.addCoupleToRelPID(coupleIdentifier, relationshipPID);
					}
				}
				else
				{
					// Without an effectivity the instance has no couples, so the no-effectivity
					// rules in validateInstanceAfterRead apply, and any leftover effectivity
					// attributes on the instance mark it corrupted.
					ConfigUnifiedEffectivitiesInstanceData currentInstanceData = new ConfigUnifiedEffectivitiesInstanceData(instancePID, ownerID,
							typePID, isActive, state, hasEffectivity, hasEffectivity, compiledForm, impactingCriteria, familyID, derivedFromID,
							multiContextCompiledForm, parentReferencePID, markedForDeletion,
							connection, domainToProcess);
					instanceData.put(instancePID, currentInstanceData);
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return setOfReferences;

	}

	/*
	 * look into the map for the "from" to see if an effectivity applies to the instance
	 */
	private Map<String, Object> getEffectivity(String instancePID, Map<String, Map<String, Object>> effectivityDataMap) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getEffectivity");

		Map<String, Object> effectivityAttributes = null;

		// The loop stops at the first entry whose "from" equals the instance PID, in the key order
		// of the given map; any later entry with the same "from" is ignored.
		for (Iterator iter = effectivityDataMap.keySet().iterator(); iter.hasNext() && effectivityAttributes == null;)
		{
			String currentEffectivityPID = (String) iter.next();
			Map<String, Object> currentEffectivityAttributes = effectivityDataMap.get(currentEffectivityPID);
			if (currentEffectivityAttributes != null && currentEffectivityAttributes.size() > 0)
			{
				String fromPID = getAttributeValue("from", currentEffectivityAttributes);
				// The equals check compares the full PID string exactly; entries with a null or
				// empty "from" never match.
				if (fromPID != null && !fromPID.isEmpty() && fromPID.equals(instancePID))
				{
					effectivityAttributes = currentEffectivityAttributes;
					ConfigTrace.Trace("ConfigExpressionModeler",
							"instance " + instancePID + " has effectivity " + currentEffectivityPID);
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return effectivityAttributes;
	}

	/*
	 * look into the map if there is an attribute, if exists get the value as a string
	 */
	private String getAttributeValue(String attributeName, Map<String, Object> attributeSet) throws Exception
	{
		String attributeValue = null;

		// A missing key and a value of another type both yield null, so callers cannot tell them
		// apart.
		Object value = attributeSet.get(attributeName);
		// Non-null string values are returned as they are, including the empty string, which some
		// callers then treat as missing.
		if (value != null && value instanceof String)
		{
			attributeValue = (String) value;
			ConfigTrace.Trace("ConfigExpressionModeler", "attribute name : " + attributeName + " value : " + attributeValue);
		}

		return attributeValue;
	}

	/*
	 * Get the parent references and the xRevisionMaster PID
	 */
	private void loadReferences(Context context, Set<String> setOfReferences, Map<String, ConfigUnifiedEffectivitiesReferenceData> referenceData)
			throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "loadReferences");
		ConfigTrace.Trace("ConfigExpressionModeler", "setOfReferences size : " + setOfReferences.size());
		ConfigTrace.Trace("ConfigExpressionModeler", "setOfReferences : " + setOfReferences);

		// Select expressions for the parent references; each is used both to build the query and
		// as the key for reading its value back.
		String effectivityKindAttribute = "attribute[ConfiguredReference.V_RefEffectivityKind]";
		// Selects the physical id of the object at the far end of the xRevision context
		// relationship; this becomes the family PID that evolution expressions are compared with.
		String xRevisionFullFamilyRelationshipPath = "from[" + xRevisionStrings.relxRevisionContext + "].to.physicalid";
		String physicalIdAttribute = "physicalid";
		String typeAttribute = "type";
		String revisionAttribute = "revision";
		String nameAttribute = "name";
		String interfaceConfiguredRerefence = "interface[ConfiguredReference]";
		String CATIAInterface = "interface[XCADExtension]";
		String replicateAttribute = "attribute[PLMEntity.V_usage]";
		String ChangeHistoryAttribute = "attribute[PLMCoreReference.V_ChangeHistory]";
		String AuthorityControlAttribute = "attribute[PLMReference.V_AuthorityControl]";

		// With no references collected, no query runs and the reference map stays empty.
		if (setOfReferences.size() > 0)
		{
			StringList referenceIdList = new StringList();
			referenceIdList.addAll(setOfReferences);

			StringList selectList = new StringList();
			selectList.add(physicalIdAttribute);
			selectList.add(typeAttribute);
			selectList.add(revisionAttribute);
			selectList.add(nameAttribute);
			selectList.add(effectivityKindAttribute);
			selectList.add(interfaceConfiguredRerefence);
			selectList.add(replicateAttribute);
			selectList.add(CATIAInterface);
			selectList.add(ChangeHistoryAttribute);
			selectList.add(AuthorityControlAttribute);
			selectList.add(xRevisionFullFamilyRelationshipPath);

			// A single query fetches all requested fields for every parent reference at once; a
			// reference that the query does not return gets no entry, and its instances are then
			// marked corrupted in validateAfterRead.
			BusinessObjectWithSelectList result = BusinessObject.getSelectBusinessObjectData(context, referenceIdList, selectList, false);
			for (int i = 0; i < result.size(); i++)
			{
				BusinessObjectWithSelect busWithSelect = (BusinessObjectWithSelect) result.getElement(i);
				String referencePID = busWithSelect.getSelectData(physicalIdAttribute);
				String type = busWithSelect.getSelectData(typeAttribute);
				String revision = busWithSelect.getSelectData(revisionAttribute);
				String name = busWithSelect.getSelectData(nameAttribute);
				String effectivityKind = busWithSelect.getSelectData(effectivityKindAttribute);
				String interfaceCR = busWithSelect.getSelectData(interfaceConfiguredRerefence);
				String replicate = busWithSelect.getSelectData(replicateAttribute);
				String CATIA = busWithSelect.getSelectData(CATIAInterface);
				String CHI = busWithSelect.getSelectData(ChangeHistoryAttribute);
				String AUTHCONTROL = busWithSelect.getSelectData(AuthorityControlAttribute);
				String xRevisionFamilyPID = busWithSelect.getSelectData(xRevisionFullFamilyRelationshipPath);
				// Entries without a physical id cannot be keyed and are skipped, with the same
				// effect as a reference that was never found.
				if (referencePID == null || referencePID.isEmpty())
				{
					continue;
				}
				boolean interfaceCRBool = false;
				// Always passed empty; this method never adds classes to it.
				HashSet<String> classSet = new HashSet<String>();
				// The interface select is treated as a flag: only the text TRUE, ignoring case,
				// counts as set.
				if (null != interfaceCR && interfaceCR.equalsIgnoreCase("TRUE"))
					interfaceCRBool = true;
				ConfigTrace.Trace("ConfigExpressionModeler", "found reference : " + referencePID);
				// Keyed by the physical id read back from the database, which must equal the
				// "from" PID stored on the instances for validateAfterRead to find the reference.
				referenceData.put(referencePID,
						new ConfigUnifiedEffectivitiesReferenceData(context, referencePID, type, revision, name, effectivityKind, interfaceCRBool, replicate, CATIA, CHI, AUTHCONTROL, classSet, xRevisionFamilyPID));
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

}
