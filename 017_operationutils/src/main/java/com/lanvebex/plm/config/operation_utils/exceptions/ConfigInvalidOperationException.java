/*
 * Checked exception for an invalid configuration operation; each constructor just forwards its
 * arguments to the matching Exception constructor.
 */
package com.lanvebex.plm.config.operation_utils.exceptions;

public class ConfigInvalidOperationException extends Exception {

	private static final long serialVersionUID = 4386571072976291102L;

	public ConfigInvalidOperationException() {
		super();
	}

	public ConfigInvalidOperationException(String msg) {
		super(msg);
	}

	public ConfigInvalidOperationException(Throwable cause) {
		super(cause);
	}

	public ConfigInvalidOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With writableStackTrace false no stack trace is recorded; with enableSuppression false,
	 * added suppressed exceptions are dropped.
	 */
	public ConfigInvalidOperationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
