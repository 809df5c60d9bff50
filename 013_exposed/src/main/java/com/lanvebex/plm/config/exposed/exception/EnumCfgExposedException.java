package com.lanvebex.plm.config.exposed.exception;

/**
 * {@code EnumCfgExposedException} List all possible exceptions that can be thrown
 * by the exposed interface.
 *
 */
public enum EnumCfgExposedException {

	/** Invalid physical ID : provided PID cannot be found in database **/
	ERR_CFG_0001,
	/** Input is null */
	ERR_CFG_0002,
	/** Input is empty */
	ERR_CFG_0003,
	/** List is empty */
	ERR_CFG_0004,
	/** Instance PID is not unique in database **/
	ERR_CFG_0005,
	/** Selected instance has at least one configuration (Expression Selector) */
	ERR_CFG_0006,
	/** Target instance is read only (not allowed to add effectivity expression) */
	ERR_CFG_0007,
	/** Conditional statement in features and slots ID is empty or invalid **/
	ERR_CFG_0008,
	/** Provided criteria PID is linked to a different symbolic name than the one provided **/
	ERR_CFG_0009,
	/** Model can't be attached to instance because symbolic name of provided criteria is already used **/
	ERR_CFG_0010,
	/** Conditional statements in features AND slots are empty **/
	ERR_CFG_0011,
	/** Feature number in list is not unique **/
	ERR_CFG_0012,
	/** Provided configuration context domain (manufacturing, non-manufacturing) is invalid
	 * or not compatible with other configuration context domain */
	ERR_CFG_1001,
	/** Error in effectivity expression */
	ERR_CFG_1002,
/**
 * Default Exception for Configuration.
 */
ERR_CFG_0000;

}
