package com.getjar.sdk;

/**
 * Stand-in for the Getjar SDK's licence class (Getjar, a billing service that can't be had here):
 * only the scope a product is sold under.
 */
public class GetjarLicense {

	public enum Scope {
		USER
	}
}
