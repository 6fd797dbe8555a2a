package com.Soldeno.LaguLetto;

/**
 * Stand-in for the ad service, which this build does not include. The screens call it where ads
 * would load and refresh; here nothing happens.
 */
public class AdHelper {

	public static void loadAds() {
	}

	public static void refresh() {
	}
}
