/*
 * Reads a database expression object to decide whether coexistence attribute cleaning is switched
 * on, and treats a missing expression as enabled. isCoexistenceCleaningActivated calls
 * getCoexistenceCleaningActivationFlagInDatabase. That method first calls
 * isFlagExistingInDatabase, which lists expressions through MQL, and only then prints the value of
 * the expression named by _ExpressionName. The stored value is reduced to one of two tokens, and
 * the boolean answer is true only for the enable token.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.itf.IConfigCoexistenceCleaningActivation;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class CoexistenceCleaningActivationServices implements IConfigCoexistenceCleaningActivation {

	/**
	 * Name of the expression object that holds the switch; the getter below returns one of the two
	 * tokens that follow.
	 */
	public static final String _ExpressionName = "CoexistenceCleaningActivation";
	public static final String _CoexCleaningActivated = "EnableCleaning";
	public static final String _CoexCleaningDeactivated = "DisableCleaning";

	private static final String strTraceKey = "ConfigurationParameter";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvebex.plm.config.expression.itf.IConfigCoexistenceCleaningActivation
	 * #isCoexistenceCleaningActivated(matrix.db.Context)
	 */
	@Override
	public boolean isCoexistenceCleaningActivated(Context iContext) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "isCoexistenceCleaningActivated");
		// Starts true so that a failed lookup leaves cleaning enabled; the catch below does not
		// reset it.
		boolean boolCoexCleaningActivated = true;
		ConfigTrace.Trace(strTraceKey, "Coexistence Attributes Cleaning default Value[" + boolCoexCleaningActivated + "]");
		ConfigTrace.Trace(strTraceKey, "Retrieving coexistence cleaning activation thanks to expression");
		try {
			String coexCleaningValue = getCoexistenceCleaningActivationFlagInDatabase(iContext);
			// Any value other than the enable token, including the disable token, gives false.
			if (coexCleaningValue.equals(_CoexCleaningActivated))
				boolCoexCleaningActivated = true;
			else
				boolCoexCleaningActivated = false;
			ConfigTrace.Trace(strTraceKey, "Coexistence cleaning value after MQL Expression check [" + boolCoexCleaningActivated + "]");
		} catch (Exception e) {
			// Failures are logged and not rethrown, so callers get the default true rather than an
			// exception.
			ConfigTrace.Trace(strTraceKey,
					"No context Found. Impossible to get information for coexistence cleaning activation via the MQL Expression. Using default value [" + boolCoexCleaningActivated + "]");
		}

		ConfigTrace.TraceOut(strTraceKey);
		return boolCoexCleaningActivated;
	}

	public boolean isFlagExistingInDatabase(Context iContext) throws Exception {
		boolean bRet = false;
		String sCreResult = "";
		try (ConfigTrace config = ConfigTrace.getInstance(strTraceKey)) {
			try {
				MQLCommand mCommand = new MQLCommand();
				mCommand.executeCommand(iContext, "list $1", new String[] { "expression" });
				sCreResult = mCommand.getResult().trim();
				// The expression counts as present if its name occurs anywhere in the trimmed
				// listing text; the value is read only when this returns true.
				int iStart = sCreResult.indexOf(_ExpressionName);
				if (iStart == -1) {
					ConfigTrace.Trace(strTraceKey, "CoexistenceCleaningActivationServices.isFlagExistingInDatabase - " + _ExpressionName
							+ " expression is NOT found in the list of expressions");
					bRet = false;
				} else {
					bRet = true;
					ConfigTrace.Trace(strTraceKey, "CoexistenceCleaningActivationServices.isFlagExistingInDatabase - " + _ExpressionName + " expression is found in the list of expressions");
				}
			} catch (Exception ex) {
				throw ex;
			}
		} catch (Exception e) {
			// Errors from the inner block are rethrown and then reported through
			// ConfigTrace.ThrowException with this method's prefix.
			ConfigTrace.ThrowException(strTraceKey, "CoexistenceCleaningActivationServices.isFlagExistingInDatabase - ERROR - ", e);
		}
		return bRet;
	}

	public String getCoexistenceCleaningActivationFlagInDatabase(Context iContext) throws Exception {

		// Defaults to the enable token, which is what callers get when the expression does not
		// exist.
		String strRet = _CoexCleaningActivated;
		try (ConfigTrace config = ConfigTrace.getInstance(strTraceKey)) {
			try {
				if (isFlagExistingInDatabase(iContext) == false) {
					ConfigTrace.Trace(strTraceKey, "CoexistenceCleaningActivationServices.getCoexistenceCleaningActivationFlagInDatabase - Flag does not exist in the database...!");
					return strRet;
				}
				ConfigTrace.Trace(strTraceKey, "CoexistenceCleaningActivationServices.getCoexistenceCleaningActivationFlagInDatabase - Flag found in the database.. getting it's value");
				String strCommand = "print expression $1 select value dump";
				MQLCommand mCommand = new MQLCommand();
				mCommand.executeCommand(iContext, strCommand, new String[] { _ExpressionName });
				String strResultDB = mCommand.getResult().trim();
				ConfigTrace.Trace(strTraceKey, "CoexistenceCleaningActivationServices.getCoexistenceCleaningActivationFlagInDatabase - Flag value in the database - " + strResultDB);
				// The dump output is trimmed and then compared case-sensitively: "EnableCleaning "
				// gives the enable token, while "enablecleaning" or an empty value gives
				// DisableCleaning.
				if (strResultDB.equals(_CoexCleaningActivated)) {
					strRet = _CoexCleaningActivated;
				} else
					strRet = _CoexCleaningDeactivated;
			} catch (Exception ex) {
				throw ex;
			}
		} catch (Exception e) {
			ConfigTrace.ThrowException(strTraceKey, "CoexistenceCleaningActivationServices.getCoexistenceCleaningActivationFlagInDatabase - ERROR - ", e);
		}
		return strRet;
	}
}
