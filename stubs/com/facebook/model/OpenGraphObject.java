package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's Open Graph object (see GraphObject in this folder).
 */
public interface OpenGraphObject extends GraphObject {
}
