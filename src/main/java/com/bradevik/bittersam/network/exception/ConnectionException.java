package com.bradevik.bittersam.network.exception;

/**
 * Thrown when a request gets no usable reply from the server: the connection failed, or the
 * server answered with a status outside 2xx. The status code tells which.
 */
public final class ConnectionException extends CustomRequestException {

	private static final long	serialVersionUID	= -1843129528353124632L;

	/**
	 * Status code when no HTTP status was received (no connection, timeout, broken reply).
	 */
	public static final int		NO_RESPONSE			= -1;

	private final int			mStatusCode;

	public ConnectionException(String detailMessage, int statusCode)
	{
		super(detailMessage);
		mStatusCode = statusCode;
	}

	public ConnectionException(Throwable throwable)
	{
		super(throwable);
		mStatusCode = NO_RESPONSE;
	}

	/**
	 * @return the HTTP status of the reply, or {@link #NO_RESPONSE}
	 */
	public int getStatusCode()
	{
		return mStatusCode;
	}
}
