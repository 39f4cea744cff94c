/*
 * Wraps a list of places so they can travel as one object.
 */
package com.solnotra.superloc;

import java.util.List;

public class PlaceCatalog {
	List<Place> places;
}
