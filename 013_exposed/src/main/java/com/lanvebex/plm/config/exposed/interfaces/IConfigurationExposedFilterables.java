package com.lanvebex.plm.config.exposed.interfaces;

import com.lanvebex.plm.config.exposed.constants.CopyResultStatus;
import com.lanvebex.plm.config.exposed.constants.Domain;
import com.lanvebex.plm.config.exposed.constants.Format;
import com.lanvebex.plm.config.exposed.constants.View;
import com.lanvebex.plm.config.exposed.exception.CfgExposedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Public interface methods for Filterable object for Exposed Configuration Services.
 * This inteface handles effectivity expression filter operations.
 *
 */
public interface IConfigurationExposedFilterables {


  /**
   * Sets the variant effectivity expression resulting from a filtering applied by the End User on the overall effectivity expression.
   * If no effectivity was set before, the in put expression is set for this instance.
   * If the instance has already an effectivity expression, we merge the new expression with the existing one.
   * The final result should be a valid expression to be attached to the input instance.
   * The filtering should not break the validity of the server expression.
   * @param context the context to execute the request
   * @param mapOfPidToExpression Map to set the content of variants for each feature instance Physical Id given
   * @return true for success, if not an exception is thrown
   * @throws CfgExposedException throws exception with code badRequest in case of invalid expression
   */
  boolean setVariantEffectivities(Context context, Map<String, String> mapOfPidToExpression) throws CfgExposedException;

  /**
   * Sets the evolution effectivity expression resulting from a filtering applied by the End User on the overall evolution effectivity expression.
   * If no effectivity was set before, the in put expression is set for this instance.
   * If the instance has already an effectivity expression, we merge the new expression with the existing one.
   * The final result should be a valid expression to be attached to the input instance.
   * The filtering should not break the validity of the server expression.
   * @param context the context to execute the request
   * @param mapOfPidToExpression Map to set the content of evolutions for each feature instance Physical Id given
   * @return true for success, if not an exception is thrown
   * @throws CfgExposedException throws exception with code badRequest in case of invalid expression
   */
  boolean setEvolutionEffectivities(Context context, Map<String, String> mapOfPidToExpression) throws CfgExposedException;

  /**
   * Gets the content of the effectivity expression associated to a feature instance.
   * Result can be filtered by giving the type format of the expected result view : XML or TXT.
   * This service will produce critical error if the input filter formats are not valid.
   * @param context the context to execute the request
   * @param pidList list of Physical Ids of the feature instances on which to get the filtered expression
   * @param domain enumerator value for domain selection
   * @param format enumerator value for format selection
   * @param view enumerator value for view selection
   * @return map with key = PID of the instance, associated to its effectivities content
   * @throws CfgExposedException throws exception with code internal server error if filter input format are invalid
   */
  Map<String, EffectivitiesContent> getEffectivitiesContent(Context context,
      List<String> pidList, Domain domain, Format format, View view) throws CfgExposedException;

  /**
   * Copies the effectivity expression from source feature instances to target feature instances set.
   * Copying effectivity should also copy configuration usage if at least one is attached.
   * If target instance already have an effectivity expression, it will be overwritten by the copy.
   * If one source fails to be copied onto an target, the second target instance is processed independently,
   * for fail safety.
   * This is the reason why a map of results is used, to allow a complete reporting.
   * COPY_ERROR_NULL_DATA: Target input physical ID is null.
   * COPY_ERROR_INVALID_PID: Target Physical ID does not exist.
   * COPY_ERROR_MULTIPLE_TARGET_INSTANCE: Target Physical ID is not unique.
   * COPY_ERROR_INCOMPATIBLE_ATTACHED_MODELS: Two instances with the same Physical ID does not have the same attached models.
   * COPY_ERROR_SOURCE_INSTANCE_CONTROLLED_BY_CA: The source instance has at least one configuration and therefore copy of effectivity is not allowed
   * (Expression Selector) and the copy process failed.
   * COPY_SUCCESS_NO_EFFECTIVITY: The content of effectivity expressions have been copied,
   * but not the configuration usages. The source instance have no configuration.
   * COPY_SUCCESS_EFFECTIVITY_COPY: The content of effectivity expressions have been copied,
   * and attached configurations (if any) also copied.
   * @param context the context to execute the request
   * @param sourcePid the Physical Ids of the feature instances from which to copy the effectivity expression
   * @param targetPidArray list of target instances to paste the effectivity expression in
   * @return a Map with the copy result status for each instance
   * @throws CfgExposedException is thrown only for null array inputs
   */
  Map<String, CopyResultStatus> copyFullEffectivitiesContent(Context context, List<String> sourcePid, List<String> targetPidArray)
      throws CfgExposedException;

  /**
   * Get the criteria used by the expression of a feature instance.
   * This service is intended to provide the Dictionary Attributes, Evolution Items/Versions,
   * Variants used by the current expression of the feature instance.

   * @param context the context to execute the request
   * @param pidList the physical Ids of the feature instances on which to get the expression criteria
   * @return map with key = PID of the instance, associated to the criteria used by its expression
   * @throws Exception if an unexpected fault occurs in the database
   */
  Map<String, ListOfExpressionCriteria> getExpressionUsedCriteria(Context context, List<String> pidList)
      throws Exception;

  /**
   * Class to store information along for Effectivity content
   */

	public static class EffectivitiesContent {

    /*
     * This class contains the result for every effectivity expression instance.
     *
     */
		/**
		 * Instance PID.
		 */
		public String InstancePID = "";
		/**
		 * Current Evolution Expression.
		 */
		public String Effectivity_Current_Evolution = "";
		/**
		 * Projected Evolution Expression.
		 */
		public String Effectivity_Projected_Evolution = "";
		/**
		 * Variant valid Expression (by default).
		 */
		public String Effectivity_Variant = "";
		/**
		 * Current Legacy valid Expression.
		 */
		public String Effectivity_Current_Legacy = "";
		/**
		 * Projected Legacy valid Expression.
		 */
		public String Effectivity_Projected_Legacy = "";
		/**
		 * Enumerator value for format selection.
		 */	
		public Format ExpressionFormat = Format.Default;
		/**
		 * Instance has effectivity or not.
		 */	
		public boolean hasEffectivity = false;
		/**
		 * Instance is filterable or not.
		 */	
		public boolean isFilterable = false;
		/**
		 * Error.
		 */	
		public String Error = "";

		/**
		 * Getter for the instancePID.
		 * 
		 * @return the instance PID
		 */
		public String getInstancePID() {
			// The public fields default to "", so these getters return null only if null was
			// assigned directly or through a setter.
			return InstancePID;
		}

		/**
		 * Getter for the Current Evolution Expression.
		 * 
		 * @return the current evolution expression
		 */
		public String getEffectivity_Current_Evolution() {
			return Effectivity_Current_Evolution;
		}

		/**
		 * Getter for the Projected Evolution Expression.
		 * 
		 * @return the projected evolution expression
		 */
		public String getEffectivity_Projected_Evolution() {
			return Effectivity_Projected_Evolution;
		}

		/**
		 * Getter for the Variant Valid Expression.
		 * 
		 * @return the variant expression
		 */
		public String getEffectivity_Variant() {
			return Effectivity_Variant;
		}

		/**
		 * Getter for the Current Legacy Valid Expression.
		 * 
		 * @return the current legacy expression
		 */
		public String getEffectivity_Current_Legacy() {
			return Effectivity_Current_Legacy;
		}

		/**
		 * Getter for the Projected Legacy Valid Expression.
		 * 
		 * @return the projected legacy expression
		 */
		public String getEffectivity_Projected_Legacy() {
			return Effectivity_Projected_Legacy;
		}

		/**
		 * Getter for the Filter's  Format.
		 * 
		 * @return the expression format
		 */
		public Format getExpressionFormat() {
			return ExpressionFormat;
		}

		/**
		 * Getter for the  Instance's status.
		 * 
		 * @return whether the instance has an effectivity
		 */
		public boolean getHasEffectivity() {
			return hasEffectivity;
		}

		/**
		 * Getter for the  Instance's status.
		 * 
		 * @return whether the instance is filterable
		 */
		public boolean getIsFilterable() {
			return isFilterable;
		}

		/**
		 * Getter for the  Instance's error.
		 * 
		 * @return the error message
		 */
		public String getErrorMessage() {
			return Error;
		}

		/**
		 * Setter for the instance's PID.
		 * 
		 * @param InstancePID the instance PID to be set
		 */
		public void setInstancePID(String InstancePID) {
			this.InstancePID = InstancePID;
		}

		/**
		 * Setter for the Current Evolution Expression.
		 * 
		 * @param EffectivityCurrentEvolution the expression to be set
		 */
		public void setCurrentEvolutionExpr(String EffectivityCurrentEvolution) {
			Effectivity_Current_Evolution = EffectivityCurrentEvolution;
		}

		/**
		 * Setter for the Projected Evolution Expression.
		 * 
		 * @param EffectivityProjectedEvolution the expression to be set
		 */
		public void setProjectedEvolutionExpr(String EffectivityProjectedEvolution) {
			Effectivity_Projected_Evolution = EffectivityProjectedEvolution;
		}

		/**
		 * Setter for the Valid Variant Expression.
		 * 
		 * @param EffectivityVariant the expression to be set
		 */
		public void setVariantExpr(String EffectivityVariant) {
			Effectivity_Variant = EffectivityVariant;
		}

		/**
		 * Setter for the Current Legacy Expression.
		 * 
		 * @param EffectivityCurrentLegacy the expression to be set
		 */
		public void setCurrentLegacyExpr(String EffectivityCurrentLegacy) {
			Effectivity_Current_Legacy = EffectivityCurrentLegacy;
		}

		/**
		 * Setter for the Projected Legacy Expression.
		 * 
		 * @param ProjectedLegacy the expression to be set
		 */
		public void setProjectedLegacyExpr(String ProjectedLegacy) {
			Effectivity_Projected_Legacy = ProjectedLegacy;
		}

		/**
		 * Setter for the Filter's Format.
		 * 
		 * @param format the Format to be set
		 */
		public void setExpressionFormat(Format format) {
			this.ExpressionFormat = format;
		}

		/**
		 * Setter for the Instance's status.
		 * 
		 * @param HasEffectivity the boolean to be set
		 */
		public void setHasEffectivity(Boolean HasEffectivity) {
			// The Boolean is unboxed, so passing null throws NullPointerException.
			hasEffectivity = HasEffectivity;
		}

		/**
		 * Setter for the Instance's status.
		 * 
		 * @param IsFilterable the boolean to be set
		 */
		public void setIsFilterable(Boolean IsFilterable) {
			// As in setHasEffectivity, a null argument throws NullPointerException on unboxing.
			isFilterable = IsFilterable;
		}

		/**
		 * Setter for the Instance's error.
		 * 
		 * @param ErrorMessage the string to be set
		 */
		public void setErrorMessage(String ErrorMessage) {
			this.Error = ErrorMessage;
		}

		/**
		 * Merge method: copies the non-empty expressions of this object into the given one.
		 * 
		 * @param content the object receiving the expressions
		 * @return the given object with the merged values
		 */
		public EffectivitiesContent add(EffectivitiesContent content) {
			// Only non-null, non-empty expressions are copied from this object into the argument,
			// so an empty value here never clears one there. The PID, format, flags and Error are
			// not copied, and the argument is mutated and returned, not this object. Example: this
			// has Variant "A" and an empty Current Evolution, while content has Variant "B" and
			// Current Evolution "C". After the call, content holds Variant "A" and Current
			// Evolution "C".
			if (getEffectivity_Current_Evolution() != null && !getEffectivity_Current_Evolution().isEmpty()) {
				content.setCurrentEvolutionExpr(getEffectivity_Current_Evolution());
			}
			if (getEffectivity_Projected_Evolution() != null && !getEffectivity_Projected_Evolution().isEmpty()) {
				content.setProjectedEvolutionExpr(getEffectivity_Projected_Evolution());
			}
			if (getEffectivity_Variant() != null && !getEffectivity_Variant().isEmpty()) {
				content.setVariantExpr(getEffectivity_Variant());
			}
			if (getEffectivity_Current_Legacy() != null && !getEffectivity_Current_Legacy().isEmpty()) {
				content.setCurrentLegacyExpr(getEffectivity_Current_Legacy());
			}
			if (getEffectivity_Projected_Legacy() != null && !getEffectivity_Projected_Legacy().isEmpty()) {
				content.setProjectedLegacyExpr(getEffectivity_Projected_Legacy());
			}
			// If every expression here is empty, content is returned untouched, even when it is
			// null.
			return content;
		}

		/**
		 * toString method
		 * 
		 * @return String : The whole Data Effectivity Content as String
		 */
		@Override
		public String toString() {
			// Null or empty strings are left out entirely; only the format and the two flags
			// always appear.
			String result ="";

			if(InstancePID != null && !InstancePID.isEmpty()) {
				result += "ID: "+InstancePID +"\n";
			}
			if(Effectivity_Current_Evolution != null && !Effectivity_Current_Evolution.isEmpty()) {
				result += "Effectivity_Current_Evolution: "+Effectivity_Current_Evolution +"\n";
			}
			if(Effectivity_Projected_Evolution != null && !Effectivity_Projected_Evolution.isEmpty()) {
				result += "Effectivity_Projected_Evolution: "+Effectivity_Projected_Evolution +"\n";
			}
			if(Effectivity_Variant != null && !Effectivity_Variant.isEmpty()) {
				result += "Effectivity_Variant: "+Effectivity_Variant +"\n";
			}
			if(Effectivity_Current_Legacy != null && !Effectivity_Current_Legacy.isEmpty()) {
				result += "Effectivity_Current_Legacy: "+Effectivity_Current_Legacy +"\n";
			}

			if(Effectivity_Projected_Legacy != null && !Effectivity_Projected_Legacy.isEmpty()) {
				result += "Effectivity_Projected_Legacy: "+Effectivity_Projected_Legacy +"\n";
			}

			// Default is printed as TXT, the format that Default stands for. A null
			// ExpressionFormat throws NullPointerException here.
			if(ExpressionFormat.equals(Format.Default)) {
				result += "ExpressionFormat: TXT\n";
			}else {
				result += "ExpressionFormat: "+ExpressionFormat +"\n";
			}

			result += "hasEffectivity: "+hasEffectivity +"\n";
			result += "isFilterable: "+isFilterable +"\n";

			if(Error != null && !Error.isEmpty()) {
				result += "Error: "+Error +"\n";
			}

			// Example: PID "p1" with variant "v" and all other fields at their defaults gives
			// "[\nID: p1\nEffectivity_Variant: v\nExpressionFormat: TXT\nhasEffectivity:
			// false\nisFilterable: false\n]".
			return "[\n"+result+"]";
		}
	}

  /**
   * Class to store instance information about the criteria order used to save and reload the configuration effectivity
   */
  public static class ListOfExpressionCriteria {

    /*
      This inner class is used to store the list of criteria used by an effectivity expression.
     */

    /**
     * List of criteria in Dictionary order.
     */
    private ArrayList<ExpressionCriteria> listOfOrderedCriteriaDictionaries = null;
    /**
     * List of criteria evolutions.
     */
    private ArrayList<ExpressionCriteria> listOfEvolutionCriteria = null;
    /**
     * List of criteria variants.
     */
    private ArrayList<ExpressionCriteria> listOfVariantCriteria = null;

    /**
     * Constructor of the class ListOfExpressionCriteria
     */
    public ListOfExpressionCriteria() {
      // All three lists start empty, so the getters and toString never meet null until a setter
      // stores one.
      listOfOrderedCriteriaDictionaries = new ArrayList<>();
      listOfEvolutionCriteria = new ArrayList<>();
      listOfVariantCriteria = new ArrayList<>();
    }

    /**
     * This getter returns the list of criteria
     * @return listOfCriteria : the list of ExpressionCriteria
     */
    public ArrayList<ExpressionCriteria> getDictionaryCriteria() {
      // The stored list itself is returned, not a copy, so adding to it changes this object.
      return this.listOfOrderedCriteriaDictionaries;
    }

    /**
     * This getter returns the list of evolution criteria
     * @return listOfEvolutionCriteria : the list of ExpressionCriteria
     */
    public ArrayList<ExpressionCriteria> getEvolutionCriteria() {
      return this.listOfEvolutionCriteria;
    }

    /**
     * This getter returns the list of variant criteria
     * @return listOfVariantCriteria : the list of ExpressionCriteria
     */
    public ArrayList<ExpressionCriteria> getVariantCriteria() {
      return this.listOfVariantCriteria;
    }

    /**
     * This setter changes the list of criteria
     * @param listOfOrderedCriteriaDictionaries : the list of Dictionary criteria
     */
    public void setDictionaryCriteria(ArrayList<ExpressionCriteria> listOfOrderedCriteriaDictionaries){
      // The reference is stored as given; a null list makes toString throw NullPointerException.
      this.listOfOrderedCriteriaDictionaries = listOfOrderedCriteriaDictionaries;
    }

    /**
     * This setter changes the list of criteria
     * @param listOfEvolutionCriteria : the list of evolution criteria
     */
    public void setEvolutionCriteria(ArrayList<ExpressionCriteria> listOfEvolutionCriteria){
      this.listOfEvolutionCriteria = listOfEvolutionCriteria;
    }

    /**
     * This setter changes the list of criteria
     * @param listOfVariantCriteria : the list of variant criteria
     */
    public void setVariantCriteria(ArrayList<ExpressionCriteria> listOfVariantCriteria){
      this.listOfVariantCriteria = listOfVariantCriteria;
    }

    /**
     * A section header appears only when its list is non-empty, so an object with three empty
     * lists prints just "ExpressionCriteria\n". Entries keep list order and are indented four
     * spaces under a two-space header.
     */
    @Override
    public String toString() {
      String result = "ExpressionCriteria\n";

      // listSize is reassigned before each loop; each loop must read the size of the list it
      // walks.
      int listSize = listOfOrderedCriteriaDictionaries.size();
      if (listSize > 0) result += "  list of Dictionary criteria : \n";
      for (int i=0; i< listSize; i++) {
        result += "    " + listOfOrderedCriteriaDictionaries.get(i).toString() + "\n";
      }

      listSize = listOfEvolutionCriteria.size();
      if (listSize > 0) result += "  list of Evolution criteria : \n";
      for (int i=0; i< listSize; i++) {
        result += "    " + listOfEvolutionCriteria.get(i).toString() + "\n";
      }

      listSize = listOfVariantCriteria.size();
      if (listSize > 0) result += "  list of Variant criteria : \n";
      for (int i=0; i< listSize; i++) {
        result += "    " + listOfVariantCriteria.get(i).toString() + "\n";
      }


      return result;
    }

  }

  /**
   * Class to store information about one criteria used by an effectivity expression
   */
  public static class ExpressionCriteria {

    /*
      This inner class is used to store each criteria information
     */

    private String criteriaType = null;

    /**
     * After the no-argument constructor all four fields stay null, and nothing requires them to be
     * set later.
     */
    private String criteriaName = null;

    private String criteriaRevision = null;

    private String criteriaPID = null;

    /**
     * Constructor of the class ExpressionCriteria
     */
    public ExpressionCriteria() {
    }

    /**
     * Constructor of the class ExpressionCriteria
     */
    public ExpressionCriteria(String criteriaType, String criteriaName, String criteriaRevision, String criteriaPID) {
      // Values are stored without checks; any of them may be null.
      this.criteriaType = criteriaType;
      this.criteriaName = criteriaName;
      this.criteriaRevision = criteriaRevision;
      this.criteriaPID = criteriaPID;
    }

    /**
     * This getter returns the type of the criteria
     * @return criteriaType : the type of the criteria
     */
    public String getType() {
      return this.criteriaType;
    }

    /**
     * This getter returns the name of the criteria
     * @return criteriaName : the name of the criteria
     */
    public String getName() {
      return this.criteriaName;
    }

    /**
     * This getter returns the revision of the criteria
     * @return criteriaRevision : the revision of the criteria
     */
    public String getRevision() {
      return this.criteriaRevision;
    }

    /**
     * This getter returns the PID of the criteria
     * @return criteriaPID : the pid of the criteria
     */
    public String getPID() {
      return this.criteriaPID;
    }

    /**
     * This setter changes the type of the criteria
     * @param criteriaType : the type of the criteria
     */
    public void setType(String criteriaType) {
      this.criteriaType = criteriaType;
    }

    /**
     * This setter changes the name of the criteria
     * @param criteriaName : the name of the criteria
     */
    public void setName(String criteriaName) {
      this.criteriaName = criteriaName;
    }

    /**
     * This setter changes the revision of the criteria
     * @param criteriaRevision : the revision of the criteria
     */
    public void setRevision(String criteriaRevision) {
      this.criteriaRevision = criteriaRevision;
    }

    /**
     * This setter changes the PID of the criteria
     * @param criteriaPID : the pid of the criteria
     */
    public void setPID(String criteriaPID) {
      this.criteriaPID = criteriaPID;
    }

    /**
     * Null fields print as "null". For example, an object with only type "T" set gives "criteria :
     * T null null (null)".
     */
    @Override
    public String toString() {
      return "criteria : " + criteriaType + " " + criteriaName + " " + criteriaRevision + " (" + criteriaPID + ")";
    }

  }

}
