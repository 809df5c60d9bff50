package com.lanvebex.plm.config.expression.itf;

import java.util.ArrayList;

/**
 * This is a value object class holding the list of the criteria used within a configuration rule in relation with the context used to perform the calculation
 * (e.g. Status, Change action, configuration context etc)
 * 
 * There are different criteria type : The dictionary ones (Configuration feature, Hardware product etc) and the evolution one ( e.g. Changes or variants)
 * 
 */
public class ConfigListOfExpressionCriteria {

	/**
	 * add does no checks, so these lists accept duplicates and nulls. The getters return the lists
	 * themselves, not copies, so a caller's changes show up here.
	 */
	ArrayList<ConfigExpressionCriteria> listOfModels = new ArrayList<ConfigExpressionCriteria>();
	ArrayList<ConfigExpressionCriteria> listOfEvolutionCriteria = new ArrayList<ConfigExpressionCriteria>();
	ArrayList<ConfigExpressionCriteria> listOfVariantCriteria = new ArrayList<ConfigExpressionCriteria>();

	/**
	 * Default constructor
	 */
	public ConfigListOfExpressionCriteria () {
		super();
	}

	/**
	 * Returns the list of Dictionary criteria (i.e. Directly extracted from the textual expression) as an array
	 */
	public ArrayList<ConfigExpressionCriteria> getDictionaryCriteria () {
		return listOfModels;
	}

	/**
	 * Returns the list of evolution (e.g. Change action) criteria as an array
	 */
	public ArrayList<ConfigExpressionCriteria> getEvolutionCriteria () {
		return listOfEvolutionCriteria;
	}

	/**
	 * Returns the list of Variant criteria (i.e. Action on Parameters) as an array
	 */
	public ArrayList<ConfigExpressionCriteria> getVariantCriteria () {
		return listOfVariantCriteria;
	}

	/**
	 * Adds an element within the list of Dictionary criteria
	 * 
	 * @param aCriteria
	 *            the ConfigExpressionCriteria to add to the list
	 */
	public void addDictionaryCriteria (ConfigExpressionCriteria aCriteria) {
		listOfModels.add(aCriteria);
	}

	/**
	 * Adds an element within the list of Evolution criteria
	 * 
	 * @param aCriteria
	 *            the ConfigExpressionCriteria to add to the list
	 */
	public void addEvolutionCriteria (ConfigExpressionCriteria aCriteria) {
		listOfEvolutionCriteria.add(aCriteria);
	}

	/**
	 * Adds an element within the list of Variant criteria
	 * 
	 * @param aCriteria
	 *            the ConfigExpressionCriteria to add to the list
	 */
	public void addVariantCriteria (ConfigExpressionCriteria aCriteria) {
		listOfVariantCriteria.add(aCriteria);
	}

	/**
	 * Displays in relatively human readable form the content of the list
	 */
	public String display () {
		// A section header appears only for a non-empty list, so with all three empty the result
		// is just the title line. One dictionary criteria gives three lines: title, header and the
		// indented entry.
		String localString = "ConfigListOfExpressionCriteria\n";
		int listSize = listOfModels.size();
		if (listSize > 0) {
			localString = localString + "  list of Dictionary criteria : \n";
		}
		for (int i = 0; i < listSize; i++) {
			// A null entry added earlier throws NullPointerException here, because display() is
			// called on each entry.
			localString = localString + "    " + listOfModels.get(i).display() + "\n";
		}
		listSize = listOfEvolutionCriteria.size();
		if (listSize > 0) {
			localString = localString + "  list of Evolution criteria : \n";
		}
		for (int i = 0; i < listSize; i++) {
			localString = localString + "    " + listOfEvolutionCriteria.get(i).display() + "\n";
		}
		listSize = listOfVariantCriteria.size();
		if (listSize > 0) {
			localString = localString + "  list of Variant criteria : \n";
		}
		for (int i = 0; i < listSize; i++) {
			localString = localString + "    " + listOfVariantCriteria.get(i).display() + "\n";
		}
		return localString;
	}
}
