/*
 * Holds an integer code and a string key as shared constants.
 */
package com.solnotra.superloc;

public class SolnotraConstants {
	
	public static final int EDIT_SUMMARY = 1000 ;
	public static final String EDIT_TEXT = "edit_text" ;
}
