/*
 * Place record whose field names match the JSON keys the converter fills, and toString gives the
 * title.
 */
package com.solnotra.superloc;

public class Place {
	int id_place,used_expired,reviewer,totUserRating;
	double lat,lng,distance;
	String added_email,added_nickname,date_insert,date_expired;
	String title,summary,url,contact_email,phone,address;
	float popularity,user_score;
	public String toString() {
		return(title);
	}
}
