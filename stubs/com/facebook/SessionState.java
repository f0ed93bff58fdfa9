package com.facebook;

/**
 * Stand-in for the Facebook SDK's session states (see Session in this folder).
 */
public enum SessionState {
	CREATED, OPENING, OPENED
}
