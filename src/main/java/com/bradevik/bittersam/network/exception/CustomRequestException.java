package com.bradevik.bittersam.network.exception;

/**
 * This is a generic class that is extended by network request exceptions
 */
public abstract class CustomRequestException extends Exception {
	/**
	 * Fixed because Exception is Serializable; changing it breaks deserializing instances written
	 * under the old value.
	 */
	private static final long	serialVersionUID	= 4658308128254827562L;

	public CustomRequestException()
	{
		super();
	}

	public CustomRequestException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public CustomRequestException(String detailMessage)
	{
		super(detailMessage);
	}

	public CustomRequestException(Throwable throwable)
	{
		super(throwable);
	}
}
