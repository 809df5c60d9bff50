/*
 * Holds one configuration couple: its relationship PID, model PID, xRevision master PID and
 * identifier, plus an evolution and a variant expression, each with its criteria UUIDs stored as
 * one comma-joined string. getBinaries turns the stored strings into an ExpressionData for the
 * requested domains by splitting the criteria on commas, and replaceData goes the other way by
 * joining the lists back into comma strings. The three copy methods build new instances from the
 * same field values and differ only in the relationship PID they pass. The deletion flag is not a
 * constructor argument, so every copy starts with it false.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.coupleStatus;
import com.lanvebex.vplm.config.util.ConfigUtil;

public class ConfigUnifiedEffectivitiesCoupleData {
	private String coupleRelPID                    = null ;
	private String ModelPID                        = null ;
	private String xRevisionMasterPID              = null ;
	private String coupleIdentifier                = null ;
	
	private String evolutionExpression             = null  ;
	private String variantExpression               = null  ;
	/**
	 * Criteria strings keep the ordered criteria UUIDs joined by ","; getBinaries splits them and
	 * replaceData rebuilds them, so the order must match the order the expression's criteria list
	 * expects.
	 */
	private String evolutionCriteria               = null  ;
	private String variantCriteria                 = null  ;
	
	/**
	 * Set only through setUnderDeletion and never cleared here; copies do not inherit it.
	 */
	private boolean isUnderDeletion                = false ;

	public static enum DomainToProcess {
		VariantDomain, EvolutionDomain, BothDomains
	};

	public ConfigUnifiedEffectivitiesCoupleData(String iCoupleRelPID
			, String iModelPID
			, String iXRevisionMasterPID
			, String iCoupleIdentifier
			, String iEvolutionExpression
			, String iVariantExpression
			, String iEvolutionCriteria
			, String iVariantCriteria
			) {
		coupleRelPID          = iCoupleRelPID         ;
		ModelPID              = iModelPID             ; 
		xRevisionMasterPID    = iXRevisionMasterPID   ; 
		coupleIdentifier      = iCoupleIdentifier     ;
		evolutionExpression   = iEvolutionExpression  ;
		variantExpression     = iVariantExpression    ;
		evolutionCriteria     = iEvolutionCriteria    ;
		variantCriteria       = iVariantCriteria      ;
	}

	public String getModelPID() {
		return ModelPID;
	}

	public String getxRevisionMasterPID() {
		return xRevisionMasterPID;
	}

	public String getCoupleIdentifier() {
		return coupleIdentifier;
	}

	public String getRelPID() {
		return coupleRelPID ; 
	}
	
	/**
	 * A couple counts as valid when at least one of the two expressions is non-null and non-empty;
	 * criteria strings are not checked. Example: an evolution expression of "" and a null variant
	 * expression give false.
	 */
	public boolean isValid() {
		if ((evolutionExpression != null && !evolutionExpression.isEmpty()) || (variantExpression != null && !variantExpression.isEmpty())) {
			return true;
		} else {
			return false ;
		}
	}
	
	/**
	 * Returns null when no requested domain has a non-empty expression, e.g. VariantDomain on a
	 * couple holding only an evolution expression. With BothDomains one shared ExpressionData
	 * receives both halves.
	 */
	public ExpressionData getBinaries(DomainToProcess iDomainToProcess) {
		ExpressionData retData = null            ; 
		
		// Loading evolution expression
		if ((iDomainToProcess == DomainToProcess.EvolutionDomain || iDomainToProcess == DomainToProcess.BothDomains)
				&& evolutionExpression != null && !evolutionExpression.isEmpty()) {
		 retData = new ExpressionData() ; 
		retData.evolutionExpressionBinary = evolutionExpression ;
		retData.evolution_listOfOrderedCriteriaUUID = ConfigUtil.split(evolutionCriteria, ",") ; 
		}
		
		// Loading variant expression
		if ((iDomainToProcess == DomainToProcess.VariantDomain || iDomainToProcess == DomainToProcess.BothDomains)
				&& variantExpression != null && !variantExpression.isEmpty()) {
			// Reuse the object the evolution branch may already have created, so BothDomains
			// yields one result.
			if (retData == null) {
				retData = new ExpressionData() ; 
			}
			retData.variantExpressionBinary = variantExpression ;
			retData.variant_listOfOrderedCriteriaUUID = ConfigUtil.split(variantCriteria, ",") ; 
		}
		
		if (retData != null) {
			retData.coupleID = coupleIdentifier ;
			// Model and xRevision PIDs are copied only when non-empty; otherwise the
			// ExpressionData keeps its own initial values.
			if (ModelPID != null && !ModelPID.isEmpty()) {
				retData.modelPID = ModelPID        ; 
			}
			if (xRevisionMasterPID != null && !xRevisionMasterPID.isEmpty()) {
				retData.xRevisionFamilyPID = xRevisionMasterPID ;
			}
		
			// Every non-null result is marked CoupleToKeep, whatever domain was requested.
			retData.exprDataStatus = coupleStatus.CoupleToKeep ; 
		}
		return retData ;
	}
	
	public void display() {
		ConfigTrace.Trace("ConfigExpressionModeler", "   - Couple identifier : " + coupleIdentifier
				         + "   Model PID : " +  ModelPID
				         + "   xRevisionMaster PID : " +  xRevisionMasterPID
				         + "   Relationship PID :" +  coupleRelPID );
		ConfigTrace.Trace("ConfigExpressionModeler", "       evolution expression : " + evolutionExpression
				         + "   criteria : " + evolutionCriteria );
		ConfigTrace.Trace("ConfigExpressionModeler", "       variant expression   : " + variantExpression
				         + "   criteria : " + variantCriteria );
	}	
	
	public ConfigUnifiedEffectivitiesCoupleData copyData() {
		ConfigUnifiedEffectivitiesCoupleData newCopy = new  ConfigUnifiedEffectivitiesCoupleData(
				 coupleRelPID
				, ModelPID              
				, xRevisionMasterPID    
				, coupleIdentifier      
				, evolutionExpression   
				, variantExpression     
				, evolutionCriteria     
				, variantCriteria       
				) ; 
		return newCopy ;
	}
	
	/**
	 * Same data with a null relationship PID.
	 */
	public ConfigUnifiedEffectivitiesCoupleData copyDataWithoutRelPID() {
		ConfigUnifiedEffectivitiesCoupleData newCopy = new  ConfigUnifiedEffectivitiesCoupleData(
				 null
				, ModelPID              
				, xRevisionMasterPID    
				, coupleIdentifier      
				, evolutionExpression   
				, variantExpression     
				, evolutionCriteria     
				, variantCriteria       
				) ; 
		return newCopy ;
	}
	
	/**
	 * Same data attached to the given relationship PID.
	 */
	public ConfigUnifiedEffectivitiesCoupleData copyDataWithRelPID(String iRelPID) {
		ConfigUnifiedEffectivitiesCoupleData newCopy = new  ConfigUnifiedEffectivitiesCoupleData(
				iRelPID
				, ModelPID              
				, xRevisionMasterPID    
				, coupleIdentifier      
				, evolutionExpression   
				, variantExpression     
				, evolutionCriteria     
				, variantCriteria       
				) ; 
		return newCopy ;
	}
	
	/**
	 * Overwrites every stored value except coupleRelPID and the deletion flag, so the couple keeps
	 * its relationship. Unlike getBinaries, values are taken as given, including nulls and empty
	 * PIDs.
	 */
	public void replaceData(ExpressionData iExprData) {
		ModelPID               = iExprData.modelPID                         ;
		xRevisionMasterPID     = iExprData.xRevisionFamilyPID               ;
		coupleIdentifier       = iExprData.coupleID                         ;
		evolutionExpression    = iExprData.evolutionExpressionBinary        ;
		variantExpression      = iExprData.variantExpressionBinary          ;
		evolutionCriteria      = ConfigUtil.joinList(iExprData.evolution_listOfOrderedCriteriaUUID, ",")       ;
		variantCriteria        = ConfigUtil.joinList(iExprData.variant_listOfOrderedCriteriaUUID, ",")         ;
	}
	
	public void setUnderDeletion() {
		isUnderDeletion = true ;
	}
	
	public boolean isUnderDeletion() {
		return isUnderDeletion ;
	}
}
