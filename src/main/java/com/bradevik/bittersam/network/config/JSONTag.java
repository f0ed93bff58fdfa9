package com.bradevik.bittersam.network.config;

/**
 * Response key names shared by the operations that parse server JSON replies.
 */
public final class JSONTag {
    /**
     * The root Node
     */
    public static final String MESSAGE_POST_RESPONCE_ROOT = "data";

    /**
     * Request type value.
     */
    public static final String REQUEST_TYPE_VALUE = "value";

    private JSONTag() {
        // Utility class should not have public constructor
    }
}
