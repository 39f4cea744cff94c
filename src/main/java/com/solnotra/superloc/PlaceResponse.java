/*
 * Plain holder pairing an integer status with a message string.
 */
package com.solnotra.superloc;

public class PlaceResponse {
	int status;
	String msg;
}
