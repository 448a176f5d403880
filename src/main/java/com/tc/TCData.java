/*
 * Static screen size and doubled-artwork flag, overwritten whenever a guide screen is created and
 * read from anywhere.
 */
package com.tc;

/**
 * Screen facts shared by the screens. SGBaseActivity stores them when a guide screen is created.
 */
public class TCData {
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	/**
	 * True on screens at least 640 pixels wide, where the doubled artwork is used.
	 */
	public static boolean USE_2X;
}
