/*
 * Plain error payload pairing a nullable numeric id with a message.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.outputs;

public class OutExceptionError {

	public Integer errorID;

	public String errorMessage ;

}
