/*
 * Finds the change action or authoring context that the session works under, by reading the
 * context's custom data, and gates configured operations on it. getWorkUnderOperand clears and
 * then sets the one piece of shared state, the change action's physical id. The checks guarded by
 * isOperandCA, and logCurrentCAInEvent, only act after a call to getWorkUnderOperand has found a
 * change action. Authoring contexts leave that state null, so those checks do nothing for them.
 * logEvents wraps a batch of events in a begin/end userfact pair.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.enovia.authoringcontext.modeler.AuthoringContextBOFactory;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.Optional;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class ConfiguredOperationsTools 
{
	// Userfacts
	static String UF_MODIFY 					= "MODIFY";
	static String UF_SPLIT 						= "SPLIT";
	static String UF_SPLITER 					= "SPLITER";
	
	static String EVENT_CREATE 					= "Create";
	static String EVENT_UPDATE 					= "Update";
	static String EVENT_DELETE 					= "Delete";
	
	static String PARAM_TOBECONSIDEREDFORRUNMERGE                    = "PARAM_TOBECONSIDEREDFORRUNMERGE";
	static String PARAM_USERFACT_IGNORED_BYCCM = "PARAM_USERFACT_IGNORED_BYCCM";
	
	public ConfiguredOperationsTools()
	{
		super();
	}
	
	/**
	 * Physical id of the change action found by the last getWorkUnderOperand call. It stays null
	 * when no change id is set, when only an authoring context is used, or when retrieval failed,
	 * so isOperandCA is then false.
	 */
	private String _WorkUnderCAPhyId; 
	
	/**
	 * Called first thing in getWorkUnderOperand so an id from an earlier call cannot survive a
	 * later call that finds no change action or throws.
	 */
	void resetWorkUnder() {
		_WorkUnderCAPhyId = null;
	}
	
	boolean isOperandCA() {
		return (null != _WorkUnderCAPhyId);
	}
	
	/**
	 * The event gets an action id only under a change action; otherwise it is left untouched.
	 */
	void logCurrentCAInEvent(LWCEvent event) {
		if (isOperandCA()) {
			event.setActionId(_WorkUnderCAPhyId);
		}
	}
	
	// --------------------------------------
	// Starting here code for CA configured
	// --------------------------------------

	// Check operation type against the modeled object
	void checkConfiguredOperationAllowedOnObjectForChange(Context ctx, IConfigNavFilterable ct) throws Exception {

        final String PS = "ConfigExpressionModeler";
        final String PM = "checkConfiguredOperationAllowedOnObjectForChange";

        ConfigTrace.TraceIn(PS, PM);

        // Under an authoring context, or with no work-under operand, the check is skipped and the
        // method returns without error.
        if(isOperandCA()) {
        	IChangeActionServices cas = ChangeActionFactory.CreateChangeActionFactory();
     		// Opens the business object of the filterable's parent reference; the finally block
     		// closes it even when the check throws.
     		BusinessObject o = new BusinessObject(ct.getParentReference(ctx).getID());
     		o.open(ctx);
     		try {
    			cas.checkIfConfiguredOperationAllowedOnObjectForChange(ctx, o);
     		} finally {
     			o.close(ctx);
     		}
     		
        }
        ConfigTrace.TraceOut(PS);		
	}
	
	// Check validity of the CA operation
	void checkOperationValidity(Context ctx, IConfigOperand oCA, IConfigNavFilterable ct) throws ConfigInvalidOperationException,Exception {
		  
		  final String PS = "ConfigExpressionModeler";
		  final String PM = "checkOperationValidity";
		  
		  ConfigTrace.TraceIn(PS, PM);
		  
		  // The operand validates against the filterable's stored operation stack and its parallel
		  // status list, matched by index.
		  if(isOperandCA()) {
			  oCA.checkIfOperationIsValid(ctx, ct.getOperationStack(ctx), ct.getOperationStatus(ctx));
		  }
		  ConfigTrace.TraceOut(PS);		
	}
	
	// Check validity of the CA operation by PCS
	void checkOperationValidityPCS(Context ctx, IConfigOperand oCA, IConfigNavFilterable ct, IConfigExpressionServices.ExpressionContext ec, boolean validate ) throws ConfigInvalidOperationException,Exception {
		  
		  final String PS = "ConfigExpressionModeler";
		  final String PM = "checkOperationValidityPCS";
		  
		  ConfigTrace.TraceIn(PS, PM);
		  
		  // Both conditions must hold; validate false skips even reading the stored stack.
		  if(isOperandCA() && validate) {
			  // The stored operations stack is read through the given expression context
			  IConfigPrivateExpression expression = (IConfigPrivateExpression)ct.getEffectivity(ctx);
			  // The stored stack comes as a list of lists; flattening keeps the inner order and
			  // concatenates the groups.
			  List<IConfigPrivateExpression.CfgOperation> storedOpsStack = expression.getOperationsStack(ctx,ec).stream().flatMap(List::stream).collect(Collectors.toList());
			  List<IConfigOperand> operands = new ArrayList<IConfigOperand>();
			  List<Boolean> status = new ArrayList<Boolean>();
			  Iterator<IConfigPrivateExpression.CfgOperation> ITER = storedOpsStack.iterator();
	  			while(ITER.hasNext()) {
	  				IConfigPrivateExpression.CfgOperation currentOp = ITER.next();
	  				operands.add(currentOp.operand);
	  				// Status is true only for Cfg_ADD; any other operation type gives false. For
	  				// example, a stack [ADD A, other B] yields operands [A, B] and status [true,
	  				// false].
	  				status.add(currentOp.operationType.equals(IFilterableExpression.CfgOperationType.Cfg_ADD));
	  			}
	  			oCA.checkIfOperationIsValid(ctx,operands , status);
  			
		  }
		  ConfigTrace.TraceOut(PS);		
	}
	
	
	
	// Working under CA Analysis
	boolean isWorkingUnderConfiguration(	Context ctx	) {
		// True when either id is non-empty; null and empty count the same. Unlike
		// getWorkUnderOperand, having both set is not rejected here.
		String ChangeId 		= ctx.getCustomData("Change Id");
		String AuthoringCtxId 	= ctx.getCustomData("AuthoringContextID");
		return ( (ChangeId!=null && !ChangeId.isEmpty()) || (AuthoringCtxId!=null && !AuthoringCtxId.isEmpty()) );
	}

	/**
	 * The physical id of the Change set to work under with, if any.
	 */
	public Optional<String> getChangeActionPIDFromWorkUnder(Context ctx) {
		// Reads only the change id, so under an authoring context alone this returns empty.
		String ChangeId = ctx.getCustomData("Change Id");
		return (ChangeId != null && !ChangeId.isEmpty()) ? Optional.of(ChangeId) : Optional.empty();
	}

	/**
	 * Returns the change action when a change id is set, otherwise the authoring context, or null
	 * when neither is set; having both set is an error.
	 */
	IConfigOperand getWorkUnderOperand(	Context ctx	) throws ConfigInvalidOperationException {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getWorkUnderOperand");
		resetWorkUnder();
		
		IConfigOperand oRetValue= null;
		
		// We will check Change and Authoring Context
		// Retrieve either of them
		String ChangeId 		= ctx.getCustomData("Change Id");
		String AuthoringCtxId 	= ctx.getCustomData("AuthoringContextID");
		
		ConfigTrace.Trace("ConfigExpressionModeler", "Let's see what we found on the context");
		ConfigTrace.Trace("ConfigExpressionModeler", "Change id            : " + ChangeId);
		ConfigTrace.Trace("ConfigExpressionModeler", "Authoring context id : " + AuthoringCtxId);
		
		// Both are set
		if ( ChangeId!=null && !ChangeId.isEmpty() && 
		     AuthoringCtxId!=null && !AuthoringCtxId.isEmpty() ) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Both Change and Expression are set to work under with");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			// Thrown before any lookup, so the physical id field stays cleared.
			throw(new ConfigInvalidOperationException("Both Change and Expression are set to work under with"));
		}
		
		// Specified Change Action
		if ( ChangeId!=null && !ChangeId.isEmpty()) {
			try {
				IChangeActionServices cas = ChangeActionFactory.CreateChangeActionFactory();
	    		oRetValue = (IConfigOperand) cas.retrieveChangeActionFromDatabase(ctx, ChangeId);
	    		// Set only after the retrieval succeeded, so a failed lookup leaves isOperandCA
	    		// false.
	    		_WorkUnderCAPhyId = ChangeId;
	    		ConfigTrace.Trace("ConfigExpressionModeler", "We have the Change");
			}catch (Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Unable to retrieve Action to work under with");
				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e.getMessage());
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				// The cause's message goes only to the trace; the thrown exception carries a fixed
				// text.
				throw(new ConfigInvalidOperationException("Unable to retrieve Action to work under with"));
			}
		}
		else if ( AuthoringCtxId!=null && !AuthoringCtxId.isEmpty() ) {
			try {
				// The authoring context is obtained from the context itself, not from the id read
				// above, and the physical id field stays null.
				oRetValue = (IConfigOperand) AuthoringContextBOFactory.get(ctx);
				ConfigTrace.Trace("ConfigExpressionModeler", "We have the Authoring Context");
			}catch (Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Unable to retrieve Authoring Context to work under with");
				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e.getMessage());
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw(new ConfigInvalidOperationException("Unable to retrieve Authoring Context to work under with"));
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return oRetValue;
	}
	
void logEvents(Context ctx, String userFact, List<LWCEvent> events, String impactedAttr) throws MatrixException {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "logEvents");
		
		try {
		  // The userfact is opened before logging so the events are recorded under it.
		  LWCServices.beginUserfact(ctx, userFact, impactedAttr);
		  LWCServices.logEvents(ctx, events);

	    } catch (MatrixException e) {
		  ConfigTrace.TraceOut("ConfigExpressionModeler");
	      throw e;
	    } finally {
		  try {
		    // Runs in finally so the userfact is closed even when logging fails. If closing also
		    // fails, that exception is the one thrown, replacing the earlier one.
		    LWCServices.endUserfact(ctx);
	      } catch (MatrixException e) {
		    ConfigTrace.TraceOut("ConfigExpressionModeler");
		    throw e;
		  }
	    }
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

}
