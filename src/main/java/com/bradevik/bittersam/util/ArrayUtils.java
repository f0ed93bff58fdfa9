/*
 * Holds a static linear-search helper for long arrays; the class cannot be instantiated.
 */
package com.bradevik.bittersam.util;

public final class ArrayUtils
{
	private ArrayUtils() {
		//avoid instantiation.
	}
	
	/**
	 * Returns true at the first equal element; an empty array gives false.
	 */
	public static boolean inArray(long[] idArray, long idArrayItem) {
        for (final long id : idArray) {
            if (id == idArrayItem) {
                return true;
            }
        }
		
		return false;
	}
	 
}
