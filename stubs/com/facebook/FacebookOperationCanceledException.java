package com.facebook;

/**
 * Stand-in for the Facebook SDK's "cancelled by the user" error; the stand-ins in this folder
 * never raise it.
 */
public class FacebookOperationCanceledException extends FacebookException {

	private static final long serialVersionUID = 1L;
}
