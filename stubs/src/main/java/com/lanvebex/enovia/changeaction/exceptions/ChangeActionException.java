// Stand-in for the platform's change action module: the error its services raise.
package com.lanvebex.enovia.changeaction.exceptions;

public class ChangeActionException extends Exception {

	public ChangeActionException(String message) {
		super(message);
	}
}
