/*
 * Sets up and looks up revision graphs for configured references. createxRevisionGraph first
 * checks the feature flag and that the reference has nothing attached yet. It then either builds a
 * new graph or reuses the master of a source reference. A new graph means creating a first element
 * object, registering it with the versioning service to obtain a master, and initializing its node
 * index and precomputed filters. In both cases it attaches the master to the reference and may
 * switch the reference's policy. For a new graph it also connects master and reference, sets
 * attributes and may promote the element. The two retrieve methods batch-read physicalid and type
 * and wrap only objects of the matching kind.
 */
package com.lanvebex.plm.xrevisiongraph.impl;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphElement;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplm.teamengineeringparameter.itf.ITeamEngineeringParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.StringList;

/**
 * Holds no fields, so every call depends only on the passed Context and what the database returns.
 */
public class xRevisionGraphFactoryImpl implements IxRevisionGraphFactory 
{
	public xRevisionGraphFactoryImpl( )
	{
		ConfigTrace.TraceIn( "xRevisionAdmin" , "xRevisionGraphFactoryImpl");
		
		ConfigTrace.TraceOut( "xRevisionAdmin" );
	}		
	
	/**
	 * Always starts a new graph by passing a null source, and only adds trace bracketing around
	 * the three-argument form.
	 */
	public IxRevisionGraphMaster createxRevisionGraph( Context context, String referencePid ) throws Exception
	{
		ConfigTrace.TraceIn( "xRevisionAdmin" , "createxRevisionGraph");

		IxRevisionGraphMaster xRevisionGraphMaster = null;

		try
		{
			xRevisionGraphMaster = createxRevisionGraph( context, referencePid, null);
		}
		
		catch( Exception e)
		{
			// TraceOut is emitted on both the failure and success paths so that TraceIn and
			// TraceOut stay paired.
			ConfigTrace.TraceOut( "xRevisionAdmin" ) ;
			throw e;
		}		
		
		ConfigTrace.TraceOut( "xRevisionAdmin" ) ;
		return xRevisionGraphMaster;
	}		
	
	/**
	 * All preconditions are checked before anything is written. The CFG_X_REVISION flag must be
	 * enabled, and the reference must resolve to a configured entity. That entity must have no
	 * model, model version or xRevision attached and must be unique in the database. A null source
	 * creates a fresh graph; a non-null source makes the reference share the master already
	 * attached to the source.
	 */
	public IxRevisionGraphMaster createxRevisionGraph( Context context, String referencePid, String sourceReferencePid ) throws Exception
	{
		ConfigTrace.TraceIn( "xRevisionAdmin" , "createxRevisionGraph");
		ConfigTrace.Trace( "xRevisionAdmin" , "referencePID       : "+ referencePid );
		ConfigTrace.Trace( "xRevisionAdmin" , "sourceReferencePID : "+ sourceReferencePid );

	    IConfigFlagManager flagManager = ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_X_REVISION);
		// This check sits outside the try block, so a disabled flag throws without the generic
		// exception trace below.
		if( false == flagManager.isParameterEnabled(context))
		{
			ConfigTrace.Trace( "xRevisionAdmin" , "The xRevision function is not activated" );
			ConfigTrace.TraceOut( "xRevisionAdmin" ) ;
			throw new Exception("The xRevision function is not activated");
		}

		IxRevisionGraphMaster xRevisionGraphMaster = null;

		try
		{
			IConfiguredEntitiesFactory configuredEntitiesFactory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory( context );
			IConfiguredEntity referenceObject = configuredEntitiesFactory.CreateConfiguredEntity( context, referencePid );

			if( referenceObject == null )
			{
				ConfigTrace.Trace( "xRevisionAdmin" , "Error, cannot create a graph for "+referencePid+", the reference doesn't exist or is not configurable");
				throw new Exception("Error, cannot create a graph for "+referencePid+", the reference doesn't exist or is not configurable");
			}
			
			// A null list and an empty list both count as nothing attached.
			List attachedModels = referenceObject.getAttachedModels( context );
			if( 	attachedModels != null
				&&  attachedModels.size() > 0)
			{
				ConfigTrace.Trace( "xRevisionAdmin" , "Error, cannot create a graph for "+referencePid+", a Model is already attached");
				throw new Exception("Error, cannot create a graph for "+referencePid+", a Model is already attached");
			}

			List attachedModelVersions = referenceObject.getAttachedModelVersions( context );
			if( 	attachedModelVersions != null
				&&  attachedModelVersions.size() > 0)
			{
				ConfigTrace.Trace( "xRevisionAdmin" , "Error, cannot create a graph for "+referencePid+", a Model Version is already attached");
				throw new Exception("Error, cannot create a graph for "+referencePid+", a Model Version is already attached");
			}

			// An xRevision counts as attached only when the returned id is both non-null and
			// non-empty.
			String attachedxRevisionID = referenceObject.getAttachedxRevision( context );
			if( 	attachedxRevisionID != null
				&&  false == attachedxRevisionID.isEmpty())
			{
				ConfigTrace.Trace( "xRevisionAdmin" , "Error, cannot create a graph for "+referencePid+", an xRevision is already attached");
				throw new Exception("Error, cannot create a graph for "+referencePid+", an xRevision is already attached");
			}
			
			// A reference that already has more than one physical revision cannot become the root
			// of a graph.
			if( ! referenceObject.isUniqueInDB( context ))
			{
				ConfigTrace.Trace( "xRevisionAdmin" , "Error, cannot create a graph for "+referencePid+", physical revisions are already created");
				throw new Exception("Error, cannot create a graph for "+referencePid+", physical revisions are already created");
			}
			
			String xRevisionElementPID = null;
			String xRevisionMasterPID = null;
			
			// New-graph branch: creates the first element and obtains its master through the
			// versioning service.
			if( sourceReferencePid == null)
			{
	 			ConfigTrace.Trace( "xRevisionAdmin" , "creating a new graph");
	 			
				IPLMDictionaryPublicItf iPLMDictionaryPublicItf = new IPLMDictionaryPublicFactory().getDictionary();
	 			
				// get the policy
				List parents = new ArrayList();
		 		// The policy is computed from the dictionary class of the revision type, with an
		 		// empty parent list.
		 		final String xRevisionPN = iPLMDictionaryPublicItf.computeNewPolicyToUse2(context, iPLMDictionaryPublicItf.getClass(context,xRevisionStrings.revisionType), parents);
		 		ConfigTrace.Trace( "xRevisionAdmin" , "xRevisionElement policy : "+ xRevisionPN );
		 		
		 		// get the name
		 		final String xRevisionElementName = getNextxRevisionElementName( context ); 
	 			
		 		// Default used when the policy output has no usable major sequence; otherwise it
		 		// is replaced below.
		 		String currentRevision = "A";
		 		
				String selPolicyResult = MqlUtil.mqlCommand( context, "print policy $1 select $2", true, new String[] { xRevisionPN, "majorsequence"} );
				ConfigTrace.Trace( "xRevisionAdmin" , "major sequence policy : "+ selPolicyResult );
				if( selPolicyResult != null && false == selPolicyResult.isEmpty())
				{     				
					// The revision is cut from a fixed offset after the "majorsequence" key up to
					// the first comma in the output. If either marker is absent, "A" is kept.
					int index1 = selPolicyResult.indexOf( "majorsequence");
					int index2 = selPolicyResult.indexOf( "," );
					if( index1 > -1 && index2 > -1 )
					{
						currentRevision  =  selPolicyResult.substring( index1 + 16, index2 );
						ConfigTrace.Trace( "xRevisionAdmin" , "currentRevision : "+ currentRevision );
					}
				}

		 		// create the first xRevisionElement
				DomainObject xRevisionElementObj = new DomainObject();
				// The element is created in the session's vault with the generated name, the
				// computed revision and the policy. Its physicalid then identifies it for the
				// versioning request and for every later step.
				xRevisionElementObj.createObject( context, 
												xRevisionStrings.revisionType, 
												xRevisionElementName, 
												currentRevision, 
												xRevisionPN, 
												context.getSession().getVault()
												 );
				xRevisionElementPID = xRevisionElementObj.getInfo( context, "physicalid");
				
		 		ConfigTrace.Trace( "xRevisionAdmin" , "Graph Element object PID : "+ xRevisionElementPID );

		 		IVersioningServices iVersioningServices = VersioningFactory.getVersioningServices();
		 		Map graphElementMap = new HashMap();
		 		// The single entry marks this element as the FIRST version of a new version
		 		// family.
		 		graphElementMap.put( xRevisionElementPID, ENOVersioningSemanticRelationType.FIRST);

		 		// A single request is labelled with the element name and keyed by the element's
		 		// physical id. After addVersions runs it, the request reports the id of the new
		 		// version, and that id is used as the graph master PID.
		 		IRequestAddVersion iRequestAddVersion = iVersioningServices.newRequestAddVersion(null, null, graphElementMap);
		 		iRequestAddVersion.setNewVersionLabel(xRevisionElementName);

		 		HashMap requestMap = new HashMap();
		 		requestMap.put( xRevisionElementPID , iRequestAddVersion);
		 		iVersioningServices.addVersions( context, "xR", 0x1081, requestMap);

		 		xRevisionMasterPID = iRequestAddVersion.getNewVersionId();
		 		
		 		ConfigTrace.Trace( "xRevisionAdmin" , "Graph Master object PID : "+ xRevisionMasterPID );

				// initialize the 3 node index attributes
		 		new xRevisionNodeIndexManager().initializeNodeIndex( context, xRevisionElementPID );
				
				// initialize all the precomputed filter binaries
		 		new xRevisionPrecomputedFilterManager().initializePrecomputedFilterBinary( context, xRevisionElementPID);

		 		// get the graph element
		 		IxRevisionGraphElement xRevisionGraphElement = new xRevisionGraphElement( xRevisionElementPID , xRevisionStrings.revisionType );							
				if ( null == xRevisionGraphElement )
				{
					ConfigTrace.Trace( "xRevisionAdmin" , "Error, cannot get the interface for the graph element "+xRevisionElementPID);
					throw new Exception("Error, cannot get the interface for the graph element "+xRevisionElementPID);
				}

				// get the master                    						
				xRevisionGraphMaster = xRevisionGraphElement.getGraphMaster( context);
			}
			else  // if( sourceReferencePid == null)
			{
				ConfigTrace.Trace( "xRevisionAdmin" , "reusing an existing graph");
		 		
				// Reuse branch: the source's checks mirror the reference's, except that the
				// xRevision check is inverted. The source must already carry an xRevision, and its
				// id becomes the shared master.
				IConfiguredEntity sourceReferenceObject = configuredEntitiesFactory.CreateConfiguredEntity( context, sourceReferencePid );

				if( sourceReferenceObject == null )
				{
					ConfigTrace.Trace( "xRevisionAdmin" , "Error, cannot create a graph for "+referencePid+", the source reference "+sourceReferencePid+" doesn't exist or is not configurable");
					throw new Exception("Error, cannot create a graph for "+referencePid+", the source reference "+sourceReferencePid+" doesn't exist or is not configurable");
				}

				// check if the source reference has an attached model
				List sourceAttachedModels = sourceReferenceObject.getAttachedModels( context );
				if( 	sourceAttachedModels != null
					&&  sourceAttachedModels.size() > 0)
				{
					ConfigTrace.Trace( "xRevisionAdmin" , "Error, cannot create a graph for "+referencePid+", a Model is already attached on the source reference "+sourceReferencePid);
					throw new Exception("Error, cannot create a graph for "+referencePid+", a Model is already attached on the source reference "+sourceReferencePid);
				}

				// check if the source reference has an attached model version
				List sourceAttachedModelVersions = sourceReferenceObject.getAttachedModelVersions( context );
				if( 	sourceAttachedModelVersions != null
					&&  sourceAttachedModelVersions.size() > 0)
				{
					ConfigTrace.Trace( "xRevisionAdmin" , "Error, cannot create a graph for "+referencePid+", a Model Version is already attached on the source reference "+sourceReferencePid);
					throw new Exception("Error, cannot create a graph for "+referencePid+", a Model Version is already attached on the source reference "+sourceReferencePid);
				}

				// check if the source reference is attached to an xRevision master
				String sourceAttachedxRevisionID = sourceReferenceObject.getAttachedxRevision( context );
				if( 	sourceAttachedxRevisionID == null
					||  sourceAttachedxRevisionID.isEmpty())
				{
					ConfigTrace.Trace( "xRevisionAdmin" , "Error, cannot create a graph for "+referencePid+", there is no xRevision already attached on the source reference "+sourceReferencePid);
					throw new Exception("Error, cannot create a graph for "+referencePid+", there is no xRevision already attached on the source reference "+sourceReferencePid);
				}
				
	 			// No new element is created here, so xRevisionElementPID stays null on this path.
	 			xRevisionMasterPID = sourceAttachedxRevisionID;
	 			xRevisionGraphMaster = new xRevisionGraphMaster(xRevisionMasterPID, xRevisionStrings.masterType );
			}
			
			ConfigTrace.Trace( "xRevisionAdmin" , "Graph Master PID : "+ xRevisionMasterPID );

			// attach xRevision
			referenceObject.attachxRevision( context, xRevisionMasterPID );

 			// Only a new graph gets the primary relationship, the node index policy and the title;
 			// a reused master is just attached.
 			if( sourceReferencePid == null)
 			{
				// add relationship Revision xRevision
	 			final String relName = xRevisionStrings.relxRevisionPrimary;
	 			final String user = ConfigContextUtil.getLoggedInUsername(context);
	 			String psInput[] = new String[6];
				psInput[0] = relName;
				psInput[1] = user;
				psInput[2] = xRevisionMasterPID;
				psInput[3] = referencePid;
				psInput[4] = "physicalid";
				psInput[5] = "|";
				// Connects the master (from) to the reference (to), owned by the logged-in user.
				// The returned physicalid is only traced.
				String psReturn = MqlUtil.mqlCommand( context, "add connection $1 owner $2 from $3 to $4 select $5 dump $6", psInput);
				ConfigTrace.Trace( "xRevisionAdmin" , "relationship creation result : "+ psReturn);

	       	    // set the Node Index Policy attribute
				psReturn = MqlUtil.mqlCommand( context, "print type $1 select $2 dump $3", new String[]{xRevisionStrings.revisionType,"property[DerivationNodeParameters]","|"});
				ConfigTrace.Trace( "xRevisionAdmin" , "printTypeResult : "+ psReturn );
				
				// When the type's property output is longer than 31 characters, everything after
				// that fixed offset is written to the master's node index policy attribute. The
				// master-graph interface is added to the master first. Null or shorter output
				// leaves the master unchanged.
				if ( psReturn != null && psReturn.length() > 31 )
				{
					MqlUtil.mqlCommand( context, "modify bus $1 add interface $2", new String[]{xRevisionMasterPID, xRevisionStrings.itfMasterGraph} );
					String attrValue = psReturn.substring(31);
					ConfigTrace.Trace( "xRevisionAdmin" , "attrValue : "+ attrValue);
					MqlUtil.mqlCommand( context, "mod bus $1 $2 $3", new String[]{xRevisionMasterPID, xRevisionStrings.NodeIndexPolicyWrite, attrValue} );
				}

				if( xRevisionElementPID != null )
				{
		 			// set the Title attribute 
					String xRevisionElementName = xRevisionGraphMaster.getDisplayName( context);
		 			ConfigTrace.Trace( "xRevisionAdmin" , "xRevisionElementName : "+ xRevisionElementName);
		 			MqlUtil.mqlCommand( context, "mod bus $1 $2 $3", new String[]{xRevisionElementPID, xRevisionStrings.TitleAttrWrite, xRevisionElementName});
		 			
		 			// check if the xRevision has to be promoted to InWork
		 			// this is the case only if the EnableAutoPromoteFirstMinorRevAbility TE Parameter is active
		 			{
		 				// The parameter class is loaded by name at run time. A load or
		 				// instantiation error propagates to the outer catch after the reference
		 				// has already been attached.
		 				Class autoPromoteTEParameterClass = Class.forName( "com.calnera.vplm.autopromote.impl.TeamEngineeringParameter_AutoPromoteFirstMinorRev");
		 				ITeamEngineeringParameter iTeamEngineeringParameter = (ITeamEngineeringParameter)autoPromoteTEParameterClass.newInstance();
		 				String paramValue = iTeamEngineeringParameter.GetValue( context);
		 				
		 				// The element is promoted only when the value equals this exact string;
		 				// any other value, including null, leaves it unpromoted.
		 				if( "EnableAutoPromoteFirstMinorRevAbility".equals( paramValue))
		 				{
		 					ConfigTrace.Trace( "xRevisionAdmin" , "EnableAutoPromoteFirstMinorRevAbility says the xRevision is going to InWork");

		 					BusinessObject xRBusObj = new BusinessObject( xRevisionElementPID );
		 					xRBusObj.promote( context);
		 				}
		 				else
		 					ConfigTrace.Trace( "xRevisionAdmin" , "EnableAutoPromoteFirstMinorRevAbility says the xRevision stays Private");
		 			}
				}
 			}
			
 			// for Definition and Definition Major Rev reference, switch to the EffectivityBasedItem_Definition policy
			String refInfo = MQLCommand.exec( context, "print bus $1 select $2 $3 dump $4", new String[] { referencePid, "policy", "name", "#|#" }  ) ;
			final String separator = "\\#\\|\\#" ;
			String [] arrayInfo = refInfo.split( separator ) ;
			
			// Exactly two fields, policy then name, are required; any other count skips the policy
			// switch.
			if( arrayInfo.length == 2  )
			{
				if( 	"VPLM_SMB_Definition".equals( arrayInfo[0])
					|| 	"VPLM_SMB_Definition_MajorRev".equals( arrayInfo[0])
					)
 				{
					try
					{
						// The modify runs under a pushed context, and the finally block pops it
						// even when the modify throws. The name is passed back unchanged and the
						// revision is set to a single space.
						ContextUtil.pushContext( context, null, null, null);
						
						MQLCommand.exec( context, "mod bus $1 policy $2 name $3 revision $4", new String[] { referencePid, "EffectivityBasedItem_Definition", arrayInfo[1], " " }  ) ;                                                          
	 				}
					finally 
					{
						ContextUtil.popContext( context);
					}
 				}
			}
		}
		catch( Exception e)
		{
			// Any failure is traced and closes the trace scope before being rethrown to the caller
			// unchanged.
			ConfigTrace.Trace( "xRevisionAdmin" , "exception : "+ e);
			ConfigTrace.TraceOut( "xRevisionAdmin" ) ;
			throw e;
		}

		ConfigTrace.TraceOut( "xRevisionAdmin" ) ;
		return xRevisionGraphMaster;
	}	

	
	/**
	 * Builds "xRev-", then the tenant uid plus "-" when a tenant uid exists, then zero padding and
	 * the auto-named number. For example, id 42 gives 8-2=6 zeros and "00000042", so the name is
	 * "xRev-00000042", or "xRev-T1-00000042" for tenant T1. Numbers longer than 8 digits keep all
	 * their digits with no padding.
	 */
	public String getNextxRevisionElementName( Context context ) throws Exception
	{
		ConfigTrace.TraceIn( "xRevisionAdmin" , "getNextxRevisionElementName");

        int nbrRequestedIds = 1;
		// One id is requested, and only the first array entry is used.
		String computedRevisionNumber = String.valueOf( ConfiguredEntitiesFactory.getConfiguredAutoNaming(context).getIds( context, xRevisionStrings.revisionType, nbrRequestedIds )[0]);

		// manage prefix containing zero's depending upon the number of digits
    	StringBuffer sb = new StringBuffer("00000000");
		int nLengthNextRevNumber = computedRevisionNumber.length();		
		// With an empty number nothing is deleted, so the padding stays at eight zeros.
		if ( nLengthNextRevNumber != 0 )
		{
			if ( nLengthNextRevNumber > 8 )
			{
				nLengthNextRevNumber = 8;
			}
			
			sb.delete(0, nLengthNextRevNumber);
		}

		String tenantPrefix = context.getTenantUid();
        if ( tenantPrefix == null || tenantPrefix.isEmpty() )
        	tenantPrefix = "";
        else
        	tenantPrefix += "-";
        
		String graphElementName = "xRev-"+ tenantPrefix + sb.toString() + computedRevisionNumber;
		ConfigTrace.Trace( "xRevisionAdmin" , "graphElementName : "+ graphElementName);

		ConfigTrace.TraceOut( "xRevisionAdmin" );
		return graphElementName;
	}	
	
	/**
	 * Looks up every pid in a single batch select of physicalid and type. Objects with an empty
	 * select, or whose type is not a kind of the revision type, are left out, so the map can be
	 * smaller than the input. Keys are the physicalids as the database returns them.
	 */
	public Map<String, IxRevisionGraphElement> retrieveGraphElements( Context context , Set<String> pids ) throws Exception
	{
		ConfigTrace.TraceIn( "xRevisionAdmin" , "retrieveGraphElements");

		Map<String, IxRevisionGraphElement> returnMap = new HashMap<>();
		
		final int nbElem = pids.size();
		// The set is copied into an array in its iteration order because the batch call takes an
		// array.
		String[] tabPhysicalId = new String[ nbElem];
		int i = 0;
		Iterator<String> it = pids.iterator();
		while ( it.hasNext() )
		{
			tabPhysicalId[i] = it.next();
			i++;
		}

		StringList busSelects = new StringList();
		busSelects.add("physicalid");
		busSelects.add("type");

		BusinessObjectWithSelectList objWSL = BusinessObject.getSelectBusinessObjectData( context, tabPhysicalId, busSelects, false);

		final int size = objWSL.size();
		for ( int j = 0; j < size; j++ )
		{
			BusinessObjectWithSelect objWS = (BusinessObjectWithSelect)objWSL.getElement(j);

			String physicalId = objWS.getSelectData("physicalid");
			String type = objWS.getSelectData("type");

			// Both selects must be present; an object missing either is skipped without a trace.
			if ( physicalId != null && ! physicalId.isEmpty() && type != null && ! type.isEmpty() )
			{
				if( ConfigInfraDicoAccess.isKindOfType( context, type, xRevisionStrings.revisionType ) )
				{
					ConfigTrace.Trace( "xRevisionAdmin" , "Input physicalid "+physicalId+" of type "+type+" is valid");
					returnMap.put( physicalId, new xRevisionGraphElement( physicalId, type ) );
				}
				else
				{
					ConfigTrace.Trace( "xRevisionAdmin" , "Input physicalid "+physicalId+" is of type "+type+" which is not a valid graph element type");
				}
			}
		}

		ConfigTrace.TraceOut( "xRevisionAdmin" );
		return returnMap;
	}
	
	/**
	 * Works like retrieveGraphElements, but keeps only kinds of the master type and wraps them as
	 * graph masters.
	 */
	public Map<String, IxRevisionGraphMaster> retrieveGraphMasters( Context context , Set<String> pids ) throws Exception
	{
		ConfigTrace.TraceIn( "xRevisionAdmin" , "retrieveGraphMasters");

		Map<String, IxRevisionGraphMaster> returnMap = new HashMap<>();
		
		final int nbElem = pids.size();
		String[] tabPhysicalId = new String[ nbElem];
		int i = 0;
		Iterator<String> it = pids.iterator();
		while ( it.hasNext() )
		{
			tabPhysicalId[i] = it.next();
			i++;
		}

		StringList busSelects = new StringList();
		busSelects.add("physicalid");
		busSelects.add("type");

		BusinessObjectWithSelectList objWSL = BusinessObject.getSelectBusinessObjectData( context, tabPhysicalId, busSelects, false);

		final int size = objWSL.size();
		for ( int j = 0; j < size; j++ )
		{
			BusinessObjectWithSelect objWS = (BusinessObjectWithSelect)objWSL.getElement(j);

			String physicalId = objWS.getSelectData("physicalid");
			String type = objWS.getSelectData("type");

			// Both selects must be present; an object missing either is skipped without a trace.
			if ( physicalId != null && ! physicalId.isEmpty() && type != null && ! type.isEmpty() )
			{
				if( ConfigInfraDicoAccess.isKindOfType( context, type, xRevisionStrings.masterType ) )
				{
					ConfigTrace.Trace( "xRevisionAdmin" , "Input physicalid "+physicalId+" of type "+type+" is valid");
					returnMap.put( physicalId, new xRevisionGraphMaster( physicalId, type ) );
				}
				else
				{
					ConfigTrace.Trace( "xRevisionAdmin" , "Input physicalid "+physicalId+" is of type "+type+" which is not a valid graph master type");
				}
			}
		}

		ConfigTrace.TraceOut( "xRevisionAdmin" );
		return returnMap;
	}
}
