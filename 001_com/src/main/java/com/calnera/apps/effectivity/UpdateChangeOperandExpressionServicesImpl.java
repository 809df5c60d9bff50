/*
 * Moves the impacting-criteria references on instance families from a source change operand to a
 * target operand, and separately lists the instances whose operation stacks hold two given
 * operands. The move is a three-step sequence over shared instance state. First,
 * checkApplicabilitiesCompatibility stores source and target and sets the first flag. Second,
 * buildInstancesFamiliesInformation needs that flag; it gathers each given instance's family,
 * caches the filterables and per-instance info, and sets the second flag. Third,
 * updateChangeOperands needs the second flag; it swaps the source id for the target id and writes
 * the expression data back. Each step throws if the one before it has not run.
 * getImpactedInstancesForStacking uses none of this state.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.expression.itf.IApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.filterable.impl.ConfigFilterablesFactoryImpl;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.plm.config.m1services.NotificationTools;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class UpdateChangeOperandExpressionServicesImpl implements IUpdateChangeOperandExpressionServices {
	
	/**
	 * Adds the ordered impacting-criteria list to the instance info; updateChangeOperands edits
	 * the list object returned by the getter in place.
	 */
	private class PrivateInstanceInfo extends InstanceInfo {
		
		public PrivateInstanceInfo() {
			super();
		}
		private List<String> impactingCriteria;

		public List<String> getImpactingCriteria() {
			return impactingCriteria;
		}

		public void setImpactingCriteria(List<String> impactingCriteria) {
			this.impactingCriteria = impactingCriteria;
		}
	}
	
	/**
	 * Set true only by a successful compatibility check; buildInstancesFamiliesInformation refuses
	 * to run while it is false.
	 */
	private boolean _checkApplicability;
	/**
	 * Set by buildInstancesFamiliesInformation and cleared by each compatibility check, so
	 * families must be rebuilt after changing source or target.
	 */
	private boolean _buildInstancesFamiliesInformation;
	/**
	 * Keyed by the input instance id; each value holds the infos of every instance in that
	 * instance's family.
	 */
	private Map<String, List<InstanceInfo>> _instancesFamilies;
	/**
	 * Same keys as the family map; the cached filterables are the ones updateChangeOperands writes
	 * back through.
	 */
	private Map<String, IConfigNavListOfFilterables> _instancesFamiliesFilterables;
	private IConfigOperand _caSource;
	private IConfigOperand _caTarget;

	
	public UpdateChangeOperandExpressionServicesImpl() {
		super();
		_checkApplicability = false;
		_buildInstancesFamiliesInformation = false;
		_instancesFamilies = new HashMap<String, List<InstanceInfo>>();
		_instancesFamiliesFilterables = new HashMap<String, IConfigNavListOfFilterables>();
	}
	

	public void checkApplicabilitiesCompatibility(Context ctx,
			IConfigOperand source, IConfigOperand target) throws Exception {
		final String PS = "ConfigExpressionModeler";
		final String PM = "checkApplicabilitiesCompatibility";
		ConfigTrace.TraceIn(PS, PM);

        // Rejects missing operands and a transfer onto the same physical id; Objects.equals also
        // covers a null id on both sides.
        if (source == null || target == null || Objects.equals(source.getPhysicalid(ctx), target.getPhysicalid(ctx))) {
            throw new Exception("Wrong Entries");
         }
        _caSource = source;
        _caTarget = target;
        // Both flags are cleared before the model check, so a failed check leaves the later steps
        // refusing to run.
        _checkApplicability = false;
        _buildInstancesFamiliesInformation = false;
        List<?> lCADoc = source.getExpression(ctx).getAttachedModels(ctx);
        List<?> lCADocTarget = target.getExpression(ctx).getAttachedModels(ctx);
        // Every model attached to the source expression must also be attached to the target; extra
        // target models are allowed. Source [M1] with target [M1, M2] passes, while the reverse
        // fails.
        if (!( lCADocTarget.containsAll(lCADoc)) )  {
            String errorMsg = NotificationTools.getNoticeForKey(ctx,"Error.CheckChangesModelsForTransfer");
        	throw new Exception (errorMsg);
        }else {
        	_checkApplicability = true;
        	_buildInstancesFamiliesInformation = false;
        }
        
        
        ConfigTrace.TraceOut(PS);   
    }

	@SuppressWarnings("unchecked")
	public Map<String, List<InstanceInfo>> buildInstancesFamiliesInformation (Context ctx,
			List<String> instanceIdList) throws Exception {
		
		final String PS = "ConfigExpressionModeler";
		final String PM = "buildInstancesFamiliesInformation";
		
		ConfigTrace.TraceIn(PS, PM );
		
		Map<String, List<InstanceInfo>> families = null;
		
		if (_checkApplicability) {
			families = new HashMap<String, List<InstanceInfo>>();
			List<String> logicalIds = new ArrayList<String>();
			List<String> fromPhysicalIds = new ArrayList<String>();
			
			// The relationship data API takes an array, so the list is copied into one.
			String[] instanceIds = new String[instanceIdList.size()];
			
			for (int i=0; i < instanceIdList.size(); i++) {
				instanceIds[i] = instanceIdList.get(i);
			}
			
			StringList selectList = new StringList();
			selectList.add("logicalid");
			selectList.add("from.physicalid");
			
			// Rows are read by position, and below the j-th row's logical id and parent id are
			// filed under the j-th input id.
			RelationshipWithSelectList rels = Relationship.getSelectRelationshipData(ctx, instanceIds, selectList);
			
			//logicalIds
			for (int i =0; i < rels.size(); i++) {
				RelationshipWithSelect rel = (RelationshipWithSelect)rels.getElement(i);
				logicalIds.add(rel.getSelectData("logicalid")); 
				fromPhysicalIds.add(rel.getSelectData("from.physicalid"));
			}
			
			//search all instances pids that are in the same families
			
			for (int j = 0; j < logicalIds.size(); j++) {
				List<InstanceInfo> familyInstances= new ArrayList<InstanceInfo>();
				List<String> instances=new ArrayList<String>();
				RelationshipQuery instanceQuery = new RelationshipQuery();
				instanceQuery.setVaultPattern("*");
				instanceQuery.setRelationshipType("VPMInstance");
				// Finds every VPMInstance relationship, in any vault, that shares this logical id.
				instanceQuery.setWhereExpression("logicalid==" + logicalIds.get(j));
				StringList criteriaQuerySelectList = new StringList();
				criteriaQuerySelectList.add("physicalid");
				criteriaQuerySelectList.add("from.physicalid");
												
				RelationshipQueryIterator rqit = null;
				RelationshipWithSelect qrs = null;
				try {
					rqit = instanceQuery.getIterator(ctx,criteriaQuerySelectList, (short) 1, null, false);
					
					while(rqit.hasNext()) {
					  qrs = rqit.next();
					  // Keeps only matches with the same parent (from) object, so a family is the
					  // instances sharing both logical id and parent.
					  if (qrs.getSelectData("from.physicalid").equals(fromPhysicalIds.get(j))) {
						  instances.add(qrs.getSelectData("physicalid"));
					  }
				    }
				}catch (MatrixException me) {
					instanceQuery.close(ctx);
					ConfigTrace.TraceOut(PS);
					throw me;
				}finally {
					if (null != rqit) {
					  rqit.close();
					}
					instanceQuery.close(ctx);
				}
				
				ConfigFilterablesFactoryImpl ff = new ConfigFilterablesFactoryImpl();
				List<INavBusConnection> busConnectionList = new ArrayList<INavBusConnection>();
				
				for (int i = 0; i < instances.size(); i++) {
					// Each family member's physical id is turned into an oxid and then into a
					// navigation connection, so the family can be wrapped as filterables.
					busConnectionList.add(NavigationServicesProvider.getNavBusProvider().createNavBusConnection(ctx, IdentificationServicesProvider.getOxidService().getOxidFromPid(ctx, instances.get(i))));
				}	
				
				IConfigNavListOfFilterables lf = ff.createListOfFilterables(ctx, busConnectionList);				
				// Cached under the input id so the write-back later goes through these same
				// filterables.
				_instancesFamiliesFilterables.put(instanceIdList.get(j), lf);
				
				for (int i = 0; i < instances.size(); i++) {
					
					IConfigNavFilterable f = lf.getFilterable(instances.get(i));
					
					PrivateInstanceInfo ii = new PrivateInstanceInfo();
					ii.setInstancePID(f.getId());
					
					IConfigExpressionServices.ExpressionCfgData ecd = ((IConfigPrivateNavFilterable)f).getExprData(ctx);
					
					List<String> impactingCriteria = null;
					
					// An instance without expression data gets no criteria, operands or statuses,
					// and so is never marked for update.
					if (null != ecd) {
						impactingCriteria = ecd.listOfOrderedImpactingCriteria;
						ii.setImpactingCriteria(impactingCriteria);
						ii.setOperands(f.getOperationStack(ctx));
						ii.setOperandsStatus(f.getOperationStatus(ctx));
					}
										
					if (null != _caSource) {
	
						String caSourcePid = _caSource.getPhysicalid(ctx);
						DomainObject dom= new DomainObject(caSourcePid);
						
						// Marked for update only when the source's physical id, re-read through a
						// DomainObject, is one of the instance's impacting criteria.
						ii.setToUpdate( (null != impactingCriteria) && ( impactingCriteria.contains(dom.getInfo(ctx, "physicalid")) ) );
					} else {
						ii.setToUpdate(false);
					}
					familyInstances.add(ii);
				}
				families.put(instanceIdList.get(j), familyInstances);
			}
			
			_buildInstancesFamiliesInformation = true;
			// The new family map replaces any previous one entirely rather than merging with it.
			_instancesFamilies = families;
		} else {
			ConfigTrace.TraceOut(PS);
			
			throw(new Exception("apply checkApplicabilitiesCompatibility before"));
		}
		
		ConfigTrace.TraceOut(PS);
		
		return families;
	}


	public void updateChangeOperands(Context ctx) throws Exception {
		final String PS = "ConfigExpressionModeler";
		final String PM = "updateChangeOperands";
		ConfigTrace.TraceIn(PS, PM );
		
		String instancePid;
				
		if (_buildInstancesFamiliesInformation) {
			
			for (Iterator<String> it = _instancesFamilies.keySet().iterator(); it.hasNext();) {
				instancePid= it.next();
				
				List<InstanceInfo> l = _instancesFamilies.get(instancePid);
				
				for (int i=0; i<l.size(); i++) {
					if (l.get(i).isToUpdate()) {
						List<String> impactingCriteria =((PrivateInstanceInfo)l.get(i)).getImpactingCriteria();
						// The replacement keeps the position: criteria [X, S, Y] with source S and
						// target T become [X, T, Y]. indexOf and remove both act on the first
						// occurrence.
						if (impactingCriteria.contains(this._caSource.getPhysicalid(ctx))) {
							int pos = impactingCriteria.indexOf(this._caSource.getPhysicalid(ctx));
							impactingCriteria.remove(this._caSource.getPhysicalid(ctx));
							impactingCriteria.add(pos,this._caTarget.getPhysicalid(ctx));
							System.out.println();
						}
					}
				}

				IConfigNavListOfFilterables filterables = _instancesFamiliesFilterables.get(instancePid);
				
				for (int i=0; i<l.size(); i++) {
					if (l.get(i).isToUpdate()) {
						// Only instances marked for update are written back, each through the
						// filterable cached for its family.
						IConfigNavFilterable f = filterables.getFilterable(l.get(i).getInstancePID());
						IConfigPrivateNavFilterable pf = (IConfigPrivateNavFilterable)f;
						// Writes the instance's expression data, read back from the same
						// filterable, through setExpressionCfgData.
						pf.setExpressionCfgData(ctx, pf.getExprData(ctx));
					}
				}
			}
		}else {
			throw(new Exception("apply buildInstancesFamiliesInformation before"));
		}
		
		ConfigTrace.TraceOut(PS);
	}


	/**
	 * For each instance impacted by the first operand's applicability expression, scans its
	 * operation stack for both operands. It returns the instances holding both, keeping just those
	 * two operations and their statuses in stack order.
	 */
	public List<InstanceInfo> getImpactedInstancesForStacking(final Context ctx,
			final IConfigOperand firstCA, final IConfigOperand secondCA)
			throws Exception {
		final String PS = "ConfigExpressionModeler";
		final String PM = "getImpactedInstancesForStacking";
		int nbinst;
		ConfigTrace.TraceIn(PS, PM );
		
		List<InstanceInfo> retValue = new ArrayList<InstanceInfo>();
		
		String FirstCA = firstCA.getPhysicalid(ctx);
		ConfigTrace.Trace(PS, "FirstCA = " + FirstCA);
		
		String SecondCA = secondCA.getPhysicalid(ctx);
		ConfigTrace.Trace(PS, "SecondCA = " + SecondCA);
		
		
		try {
			IMasterExpression ret = 	firstCA.getExpression(ctx); // retrieve the expression for this CA
			if (null != ret) {
				IApplicabilityExpression me = (IApplicabilityExpression) ret;
				
				if (null != me) {
					
					
					IConfigFilterablesFactory ff = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
					// Empty or null ids in the result are skipped below, not treated as errors.
					List<String> impactedInstances = me.getImpactedFilterables(ctx, true);
					nbinst = impactedInstances.size();
					ConfigTrace.Trace(PS, "nbInst = " + nbinst);
					for (Iterator<String> it = impactedInstances.iterator(); it.hasNext();) {
						String usagePid = it.next();
						if (null != usagePid && usagePid.length()>0) {
							IConfigNavFilterable impactedInstance = (IConfigNavFilterable) ff.createInternalFilterable(ctx,  usagePid);
							List<IConfigOperand> operations = impactedInstance.getOperationStack( ctx);
							List<Boolean> operationStatus = impactedInstance.getOperationStatus(ctx);
							
							// An instance with no stack or no status list ends the whole call with
							// an exception.
							if (null != operations && null != operationStatus) {
							
								Boolean foundfirstCA = false;
								Boolean foundsecondCA = false;
								int k;
								int s;
								String op;
								
								InstanceInfo inst = new InstanceInfo();
								inst.setInstancePID(usagePid);
								
								List<IConfigOperand> opfound = new ArrayList<IConfigOperand>();
								List<Boolean> opstatfound = new ArrayList<Boolean>();
								for (k = 0, s = operations.size() ; k < s ; k++){
									IConfigOperand currentOp = operations.get(k);
									op = currentOp.getPhysicalid(ctx);
									ConfigTrace.Trace(PS, "op = " + op);
									// Ids are matched by exact string equality; the first-operand
									// test runs first, so an operation matching both counts as the
									// first.
									if ( op.compareTo(FirstCA) == 0 ) {
										foundfirstCA = true;
										opfound.add(currentOp);
										opstatfound.add(operationStatus.get(k));
									} else if ( op.compareTo(SecondCA) == 0 ) {
										foundsecondCA = true;
										opfound.add(currentOp);
										opstatfound.add(operationStatus.get(k));
									}
									
									// Scanning stops once both are seen. For stack [A, C, B] with
									// first A and second B, the kept operations are [A, B] with
									// the statuses at positions 0 and 2.
									if (foundfirstCA && foundsecondCA){
										break;
									}
								}
								if (foundfirstCA && foundsecondCA) {
									ConfigTrace.Trace(PS, "instance ok for stacking: " + usagePid) ;
									inst.setOperands(opfound);
									inst.setOperandsStatus(opstatfound);
									retValue.add(inst);
								} else if (!foundfirstCA){
									ConfigTrace.Trace(PS, "the first CA is not found in the stack");
									throw (new Exception("first CA not found on " + impactedInstance.getId()));
						
								} else if (!foundsecondCA){
									ConfigTrace.Trace(PS, "the second CA is not found in the stack");
								}
							} else {
								ConfigTrace.Trace(PS, "no operations found on the instance");
								throw (new Exception("no operation found on " + impactedInstance.getId()));
							}
						}
					}
				}
			} else {
				ConfigTrace.Trace(PS, "no applicability found");
			}
		} catch (MatrixException me) {
			ConfigTrace.TraceOut(PS);
			throw me;
		}
		
		ConfigTrace.TraceOut(PS);
		
		return retValue;
	}

}
