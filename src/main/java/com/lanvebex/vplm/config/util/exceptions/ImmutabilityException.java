package com.lanvebex.vplm.config.util.exceptions;

/**
 * Raised when an operation would change something that is frozen (immutable), such as an
 * effectivity on a released evolution criterion.
 */
public class ImmutabilityException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImmutabilityException(String message) {
		super(message);
	}
}
