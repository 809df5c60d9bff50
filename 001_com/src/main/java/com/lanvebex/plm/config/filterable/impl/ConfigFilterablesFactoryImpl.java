/*
 * Builds filterable wrappers around relationship instances, identified either by physical ID or by
 * a navigation connection. Each single-instance path opens the relationship and passes it to
 * genericCreateFilterable. That method picks the ER or IRPC implementation from the instance type
 * and returns null when the type matches neither or the result has no parent reference. List paths
 * turn PIDs into navigation connections and hand them to ConfigNavListOfFilterablesImpl, and the
 * synchro, configuration-revision and CV variants cast that same object to a narrower interface.
 * Traced methods call TraceOut before explicit throws and rethrows as well as before returning.
 */
package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.ICVIndexListOfFilterables;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavIntListOfFilterablesForSynchro;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

public class ConfigFilterablesFactoryImpl implements IConfigFilterablesFactory ,IConfigPrivateFilterablesFactory{

	/**
	 * Deprecated path: it looks up the physicalid of relItr by its name, then delegates to the PID
	 * overload. If that overload throws, this method's TraceOut is skipped.
	 */
	public IConfigNavFilterable createFilterable(Context ctx, RelationshipWithSelect relItr) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "<<DEPRECATED>> createFilterable");
		
		StringList sl = new StringList();
		sl.add("physicalid");
		// Only one name is queried, so element 0 is the row for relItr.
		RelationshipWithSelectList relSels = Relationship.getSelectRelationshipData(ctx, new String[]{relItr.getName()}, sl);
		RelationshipWithSelect relSel = (RelationshipWithSelect)relSels.getElement(0);
		String strPid = relSel.getSelectData("physicalid");
		
		IConfigNavFilterable result = createFilterable(ctx, strPid);
		
		// This repeats the parent-reference check that genericCreateFilterable already applies.
		if (result != null && result.getParentReference(ctx) == null) {
			result = null; // Forcefully return NULL
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * The PID is first passed through confirmExistenceOfRelationships. Only when exactly one PID
	 * comes back is a filterable built; otherwise the result is null.
	 */
	@Override
	public IConfigNavInternalFilterableForSynchros createInternalFilterable(Context ctx, String instancePID) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "createInternalFilterable");

		IConfigNavInternalFilterableForSynchros result = null;
		ArrayList<String> lstStrPids = new ArrayList<String>();
		lstStrPids.add(instancePID);
		
		ConfigConfigurationsServices services = new ConfigConfigurationsServices();
		List<String> validatedPIDs = services.confirmExistenceOfRelationships(ctx, lstStrPids);
		if( validatedPIDs.size() == 1 ) {
			IConfigNavFilterable resultAsNavFilterable = createFilterable(ctx, validatedPIDs.get(0));
			if (resultAsNavFilterable != null && resultAsNavFilterable.getParentReference(ctx) == null) {
				resultAsNavFilterable = null; // Forcefully return NULL
			}
			// A null passes this cast, but a non-null filterable that does not implement the
			// synchro interface throws ClassCastException.
			result = (IConfigNavInternalFilterableForSynchros) resultAsNavFilterable;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	
	@Override
	public IConfigNavFilterable createFilterable(Context ctx, INavBusConnection navConnection) throws Exception{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "createFilterable");
		IConfigNavFilterable filterable = null; 

		// The null check comes before the cast below, so a missing connection gives a clear
		// message instead of a bare cast failure.
		if( navConnection == null ) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new java.lang.NullPointerException("Input parameter INavBusConnection is null");
		}
		
		// The connection must also implement IOxIdentifiable, or this cast throws. On this path
		// the type comes from the oxid rather than from the opened relationship.
		String instancePID =  ((IOxIdentifiable)navConnection).getOxid().getPhysicalid();
		String instanceType = ((IOxIdentifiable)navConnection).getOxid().getType();
		ConfigTrace.Trace("ConfigExpressionModeler", "instanceType : "+instanceType);
		ConfigTrace.Trace("ConfigExpressionModeler", "instancePID  : "+instancePID);

		// Get the relationship
		Relationship currentInstance = null;
		// The exception is caught only to close the trace scope before it is rethrown unchanged.
		try{
			currentInstance = readRelationship(ctx, instancePID);
		}catch(Exception e ){
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		filterable = genericCreateFilterable(ctx, instancePID, instanceType, currentInstance);
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return filterable;
	}

	/**
	 * Constructs a Relationship from the PID and opens it in ctx, so later calls such as
	 * getTypeName can read its data. Any failure while opening propagates to the caller.
	 */
	private Relationship readRelationship(Context ctx, String pid) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "readRelationship");
		Relationship currentInstance = null;
		try{
			currentInstance = new Relationship(pid);
			currentInstance.open(ctx);
		}catch(Exception e ){
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return currentInstance;
	}

	@Override
	public IConfigNavFilterable createFilterable(Context ctx, String instancePID) throws Exception{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "createFilterable");
		IConfigNavFilterable filterable = null; 

		if( instancePID == null ) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new java.lang.NullPointerException("Input parameter instancePID is null");
		}
		ConfigTrace.Trace("ConfigExpressionModeler", "instancePID : "+instancePID);

		// Get the relationship
		Relationship currentInstance = null;
		try{
			currentInstance = readRelationship(ctx, instancePID);
		}catch(Exception e ){
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		// On this path the instance type is read from the opened relationship itself.
		filterable = genericCreateFilterable(ctx, instancePID, currentInstance.getTypeName(), currentInstance);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return filterable;
	}

	@Override
	public IConfigNavListOfFilterables createListOfFilterables(Context ctx, List<INavBusConnection> busConnections) throws Exception{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "createListOfFilterables");
		IConfigNavListOfFilterables result = new ConfigNavListOfFilterablesImpl(ctx,busConnections);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * Shared by both createFilterable overloads. currentInstance must already be open; a null one
	 * raises NullPointerException.
	 */
	private IConfigNavFilterable genericCreateFilterable(Context ctx, String instancePID, String instanceType, Relationship currentInstance) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "genericCreateFilterable");
		IConfigNavFilterable filterable = null; 
		if( currentInstance == null ) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new java.lang.NullPointerException("Input parameter currentInstance is null");
		}
		ConfigTrace.Trace("ConfigExpressionModeler", "instancePID  : "+instancePID);
		ConfigTrace.Trace("ConfigExpressionModeler", "instanceType : "+instanceType);

		// Choose the implementation from the instance type: ER data or IRPC data
		if ( TypeServices.isInstanceTypeERFilterable(ctx, instanceType) ) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The input INavBusConnection is a kind of EBOM - ER data");
			filterable = new ConfigFilterableCBPImpl(ctx,instancePID, instanceType, currentInstance);
		}
		else if ( TypeServices.isInstanceTypeIRPCFilterable(ctx, instanceType) ) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The input INavBusConnection is a kind of VPMInstance - IRPC data");
			filterable = new ConfigNavFilterableImpl(ctx,instancePID, instanceType, currentInstance);
		}

		// Callers receive null both for unsupported types and for instances whose parent reference
		// is null, so they cannot tell the two cases apart from the result.
		if (filterable != null && filterable.getParentReference(ctx) == null) {
			filterable = null; // Forcefully return NULL
			ConfigTrace.Trace("ConfigExpressionModeler", "This instance is not filterable, returning null");
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return filterable;
	}
	
	/**
	 * This method gets the NavBusConnection associated to the input Nav Filterable
	 * 
	 * @deprecated use directly filterable.getNavBusConnection()
	 */
	@Deprecated
	public INavBusConnection getNavBusConnectionFromNavFilterable(Context ctx, IConfigNavFilterable filterable) throws Exception {
		// No null check is made, so a null filterable raises NullPointerException.
		return filterable.getNavBusConnection(ctx);
	}

	@Override
	public IConfigNavListOfFilterables createListOfFilterablesFromPIDs(Context ctx, List<String> instancePIDs) throws Exception {
		List<INavBusConnection> busConnections = new ArrayList<INavBusConnection>();
		// Each PID becomes an oxid and then a navigation connection, in input order. A PID that
		// fails to resolve stops the whole list with the provider's exception.
		for (String instancePID : instancePIDs) {
			busConnections.add(NavigationServicesProvider.getNavBusProvider().createNavBusConnection(ctx, IdentificationServicesProvider.getOxidService().getOxidFromPid(ctx, instancePID)));
		}
		return createListOfFilterables(ctx, busConnections);
	}

	@Override
	public IConfigNavInternalFilterableForSynchros createInternalFilterableForSynchro(Context ctx, String instancePID) throws Exception {
		return createInternalFilterable(ctx, instancePID);
	}

	@Override
	public IConfigNavIntListOfFilterablesForSynchro createIntListOfFilterablesForSynchro(Context ctx, List<String> instancePIDs) throws Exception {
		// The cast succeeds only if ConfigNavListOfFilterablesImpl implements the synchro list
		// interface; otherwise it throws ClassCastException.
		return (IConfigNavIntListOfFilterablesForSynchro) createListOfFilterablesFromPIDs(ctx, instancePIDs);
	}

	@Override
	public IConfigNavInternalFilterableForConfigurationRevision createInternalListOfFilterablesForCfgRev(Context ctx, List<String> instancePIDs) throws Exception {
		// Despite the name, a list object is returned here, cast to the configuration-revision
		// interface.
		return (IConfigNavInternalFilterableForConfigurationRevision) createListOfFilterablesFromPIDs(ctx, instancePIDs);
	}

	@Override
	public ICVIndexListOfFilterables createCVListOfFilterables(Context ctx, List<INavBusConnection> busConnections) throws Exception {
		// This is the same list creation as createListOfFilterables, viewed through the CV index
		// interface.
		return (ICVIndexListOfFilterables) createListOfFilterables(ctx, busConnections);
	}
}
