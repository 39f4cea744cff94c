/*
 * Plain data record for a menu entry, holding ids, keyword, image and text.
 */
package com.solnotra.superloc;

public class Menu {
	int imagePosition,id;
	String keyword,strImage,strText;
}
