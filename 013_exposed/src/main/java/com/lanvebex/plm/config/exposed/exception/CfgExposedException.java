package com.lanvebex.plm.config.exposed.exception;

/**
 * Exception thrown by the exposed configuration services.
 *
 * 
 */
public class CfgExposedException extends Exception {
	
	private static final long serialVersionUID = 1L;

	/** The Type of the exception. */
	private EnumCfgExposedException mType = null;
	
	/** The message that is returned when the exception is thrown. */
	private String messageThrown= null;
	
	/**
	 * Instantiates a new cfg exposed exception.
	 *
	 * @param pExcep the cause
	 * @param pPublicType the exception type
	 * @param pMessage the message
	 */
	public CfgExposedException(Exception pExcep, EnumCfgExposedException pPublicType, String pMessage) {
		// The cause becomes the superclass detail, but getMessage below ignores it and reports
		// only the type and pMessage.
		super(pExcep);
		mType = pPublicType;
		messageThrown= pMessage;
    }

	/**
	 * Instantiates a new cfg exposed exception.
	 *
	 * @param pPublicType the exception type
	 * @param pMessage the message
	 */
	public CfgExposedException(EnumCfgExposedException pPublicType, String pMessage) {
		super(pMessage);
		mType = pPublicType;
		messageThrown= pMessage;
    }
	

	/*
	 * Method redefinition in order to produce the correct message
	 * to (@see java.lang.Throwable#getMessage())
	 */
	@Override
	public String getMessage() {
		// Output is always "CfgExposedException(<type>) : <message>". For example, ERR_CFG_0002
		// with "Input is null" gives "CfgExposedException(ERR_CFG_0002) : Input is null". A null
		// type or message prints as "null".
		final StringBuilder messageExc = new StringBuilder();

		messageExc.append(CfgExposedException.class.getSimpleName());
		messageExc.append("(");
		messageExc

		.append(mType).append(") : ").append(messageThrown);

		return messageExc.toString();
	}
	
	/**
	 * Null only when the constructor was given a null type.
	 */
	public EnumCfgExposedException getExceptionType() {
		return this.mType;
	}

}
