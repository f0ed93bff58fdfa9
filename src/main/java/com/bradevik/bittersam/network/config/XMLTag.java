/*
 * Groups eight public string constants used as XML tag names for a person record and its fields;
 * the private constructor leaves the class with static members only and no instances.
 */
package com.bradevik.bittersam.network.config;

public final class XMLTag {
    public static final String TAG_PERSON = "person";
    public static final String TAG_PERSON_FIRST_NAME = "firstName";
    public static final String TAG_PERSON_LAST_NAME = "lastName";
    public static final String TAG_PERSON_AGE = "age";
    public static final String TAG_PERSON_IS_WORKING = "isWorking";
    public static final String TAG_PERSON_CITY = "city";
    public static final String TAG_PERSON_POSTAL_CODE = "postalCode";
    public static final String TAG_PERSON_EMAIL = "email";

    private XMLTag() {
        // Utility class should not have public constructor
    }
}
