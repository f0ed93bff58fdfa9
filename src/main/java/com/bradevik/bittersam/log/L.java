/*
 * Logging entry points per level (d, e, i, w) that take the calling class, a message and sometimes
 * an exception; every body is empty, so calls do nothing.
 */
package com.bradevik.bittersam.log;

public class L {

	public static void d(Class<?> parent, String msg) {
	}

	public static void d(Class<?> parent, String msg, Exception e) {
	}

	public static void e(Class<?> parent, String msg) {
	}

	public static void e(Class<?> parent, String msg, Exception e) {
	}

	public static void i(Class<?> parent, String msg) {
	}

	public static void w(Class<?> parent, String msg) {
	}

	public static void w(Class<?> parent, String msg, Exception e) {
	}
}
