/*
 * Comment record, sent as the body of postComment and received from getComments.
 */
package com.solnotra.superloc;

public class PlaceComment {
	int id,id_place;
	String email,nickname,comment,date_update;

}
