package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Interface implemented by a class having the responsability to compute the applicability of a list of change objects.
 */
public interface IConfigNavListOfChangeObjects {
    
        /** Enum about change object type */
	public enum ChangeObjectType {
            /** Change Action type */
            ChangeAction,
            /** Change Order type */
            ChangeOrder,
            /** Change Request type */
            ChangeRequest};
            
        /**
         * Interface fields are implicitly public, static and final, so this code is shared by
         * every implementer and caller.
         */
        static final String errorCode = "ErrorApplicabilityComputation";
     
        /**
        * Embeds change object information : its type + expression data
        *
        */
        public static class ChangeObject {
        	/** Physical id of the change object */
            private String physicalID;
            /** Type of the change object */
            private ChangeObjectType type;
            /** Expression data of the change object */
            private IConfigExpressionServices.ExpressionCfgData exprData;
                       
            /**
            * Indicates whether the change object carries a non empty expression
            * (either its definition or its compiled form).
            */
            private boolean hasApplicability;
             
            /**
             * Creates an instance of {@link ChangeObject}
             * @param physicalID {@link #physicalID} 
             * @param type {@link #type} 
             * @param exprData {@link #exprData} 
             */
            public ChangeObject(String physicalID, ChangeObjectType type, IConfigExpressionServices.ExpressionCfgData exprData) {
            	this.physicalID = physicalID;
                this.type = type;
                this.exprData = exprData;
                
				// exprData must not be null, because it is dereferenced here. A part counts as
				// empty when it is null, blank after trimming, or the text "null" in any case; "
				// " and "NULL" are both empty.
				boolean cfg_isRuleExpressionStaticPartNullOrEmpty = exprData.exprDefinition == null || exprData.exprDefinition.trim().length() == 0 || "null".equalsIgnoreCase(exprData.exprDefinition);
				boolean cfg_isRuleExpressionDynamicPartNullOrEmpty = exprData.exprCompiledForm == null || exprData.exprCompiledForm.trim().length() == 0 || "null".equalsIgnoreCase(exprData.exprCompiledForm);
				// One non-empty part is enough. An empty definition with a non-empty compiled form
				// still has applicability.
				if(cfg_isRuleExpressionStaticPartNullOrEmpty && cfg_isRuleExpressionDynamicPartNullOrEmpty) {
					// Case 1 : Both expressions are null or empty
					this.hasApplicability = false;
				} else {
					// Case 2 : At least one of the expression is not null or not empty
					this.hasApplicability = true;
				}
            }
            
            /**
    		 * Gets {@link #physicalID}
    		 */
            public String getPhysicalID() {
            	return physicalID;
            }            
            
            /**
    		 * Sets {@link #physicalID}
    		 */
            public void setPhysicalID(String physicalID) {
            	this.physicalID = physicalID;
            }   
            
            /**
    		 * Gets {@link #type}
    		 */
            public ChangeObjectType getType() {
            	return type;
            }            
            
            /**
    		 * Sets {@link #type}
    		 */
            public void setType(ChangeObjectType type) {
            	this.type = type;
            }       
            
            /**
    		 * Gets {@link #exprData}
    		 */
            public IConfigExpressionServices.ExpressionCfgData getExprData() {
            	return exprData;
            }   
            
            /**
    		 * Sets {@link #exprData}
    		 */
            public void setExprData(IConfigExpressionServices.ExpressionCfgData exprData) {
            	// Replacing exprData does not recompute hasApplicability; call setHasApplicability
            	// to keep the two consistent.
            	this.exprData = exprData;
            } 
            
            /**
             * Gets {@link #hasApplicability} 
             */            
            public boolean hasApplicability() {
            	return hasApplicability;
            }
            
            /**
			 * Sets {@link #hasApplicability} 
			 */        
			public void setHasApplicability(boolean hasApplicability) {
				// Overrides the value derived in the constructor, and nothing checks it against
				// exprData.
				this.hasApplicability = hasApplicability;
			}
        }
        
        /**
         * Gets the map of change physical id / change object containing all the objects for which applicabilities will be computed
         * @return map of change objects
         * @see ChangeObject
         */
        public Map<String, ChangeObject> getChangeObjects();
        
        /**
         * Gets the list of attached models identified by their physical id
         * @return set of attached models physical ids
         */
        public Set<String> getAttachedModels();

	public Map<String, IConfigExpressionServices.CfgEvolutionBounds> getExpressionBoundsForEvolution(Context context,boolean withModels) throws Exception;
	
    public Map<String,String> getApplicabilities(Context context, Boolean jsonFormat, EnumTypeExpr autoformat) throws Exception;
       
}
