/*
 * Bus message naming a list row, the place it shows, and an action; mode 1 removes that row.
 */
package com.solnotra.superloc;

public class FavoriteEvent {
    int mode; //1=delete
    int rowPosition;
    int idPlace;
}
