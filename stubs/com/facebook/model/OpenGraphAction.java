package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's Open Graph action (see GraphObject in this folder).
 */
public interface OpenGraphAction extends GraphObject {
}
