/*
 * Holds the fixed restaurant id that DBUtility uses to filter every local query.
 */
package com.caldetro.krungsiam.util;

public class GeneralSettings {
	/** The one restaurant this app orders from; a whole number, as every caller parses it with Integer.parseInt. */
	public static final String RESTAURANT_ID = "101";
}
