package com.facebook;

/**
 * Stand-in for the Facebook SDK's Graph API response (see Request in this folder): empty, since
 * no request is sent.
 */
public class Response {

	Response() {
	}
}
