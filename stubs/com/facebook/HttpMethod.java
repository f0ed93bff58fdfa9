package com.facebook;

/**
 * Stand-in for the Facebook SDK's request methods (see Request in this folder).
 */
public enum HttpMethod {
	POST
}
