package com.getjar.sdk.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stand-in for the Getjar SDK's Base64 utility (Getjar, a billing service that can't be had
 * here). It does the real work: an object in Java serialization, as Base64 text, handed on to
 * java.util.Base64.
 */
public class Base64 {

	public static String encodeObject(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
		return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/** Throws IllegalArgumentException on text that is not Base64. */
	public static Object decodeToObject(String encodedObject) throws IOException, ClassNotFoundException {
		byte[] bytes = java.util.Base64.getDecoder().decode(encodedObject);
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
