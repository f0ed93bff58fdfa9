package com.facebook;

/**
 * Stand-in for the Facebook SDK's error type; the stand-ins in this folder never raise it.
 */
public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
