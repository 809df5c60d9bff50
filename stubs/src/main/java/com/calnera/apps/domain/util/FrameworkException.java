// Stand-in for the platform's application framework (domain utilities): the framework's checked exception.
package com.calnera.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {

	public FrameworkException(Exception cause) {
		super(cause.getMessage());
		initCause(cause);
	}
}
