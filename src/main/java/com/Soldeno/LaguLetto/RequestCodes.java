package com.Soldeno.LaguLetto;

/**
 * Hands out request codes for pending intents, a new one on each call, so that one pending intent
 * does not replace another.
 */
public class RequestCodes {
	private static int lastCode;

	public static int next() {
		return ++lastCode;
	}
}
