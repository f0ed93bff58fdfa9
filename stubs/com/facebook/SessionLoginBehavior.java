package com.facebook;

/**
 * Stand-in for the Facebook SDK's login behaviours (see Session in this folder); the stand-in
 * session logs in the same way whatever is chosen.
 */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
