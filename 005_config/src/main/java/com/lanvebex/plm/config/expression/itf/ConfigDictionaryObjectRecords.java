package com.lanvebex.plm.config.expression.itf;

import matrix.db.BusinessObject;
import matrix.db.Relationship;

/**
 * This class is an internal data structure used to hold the context data which is received from metadata capture.
 * 
 */
public class ConfigDictionaryObjectRecords {

	/**
	 * This abstract creates different type of data holder object.
	 * Each of its sub class defines itself what type of data it carries.
	 * 
	 */
	public static abstract class ConfigurationConsumedData {
	}

	/**
	 * This concrete class represents the information that an option used within an expression
	 * 
	 */
	public static class ConfigurationPathObjectRelOption extends ConfigurationConsumedData {
		/**
		 * Not set by the constructor, so this stays null unless code assigns it after
		 * construction.
		 */
		public BusinessObject	feature;
		public BusinessObject	option;
		public Relationship		relationship;

		/**
		 * Only the relationship and the option are stored; feature is left null.
		 */
		public ConfigurationPathObjectRelOption (Relationship rel, BusinessObject option) {
			this.option = option;
			this.relationship = rel;
		}
	}

	/**
	 * This concrete class represents the information that a feature used within an expression
	 * 
	 */
	public static class ConfigurationPathObjectFeature extends ConfigurationConsumedData {
		public BusinessObject feature;

		public ConfigurationPathObjectFeature (BusinessObject feature) {
			this.feature = feature;
		}
	}

	/**
	 * This concrete class represents the information that an hardware product used within an expression
	 * 
	 */
	public static class ConfigurationPathObjectHardwareProduct extends ConfigurationConsumedData {

		/**
		 * No constructor sets this field, so a new instance holds null until it is assigned.
		 */
		public BusinessObject hardwareProduct;

	}

}
