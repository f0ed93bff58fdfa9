package com.bradevik.bittersam.network.exception;

/**
 * Thrown when the server's reply arrived but could not be used: it is empty, not the expected
 * JSON, or its content could not be stored.
 */
public final class DataException extends CustomRequestException {

	private static final long	serialVersionUID	= 2263817035398441216L;

	public DataException(Throwable throwable)
	{
		super(throwable);
	}
}
