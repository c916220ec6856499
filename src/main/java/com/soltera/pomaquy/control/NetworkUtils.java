/*
 * Stores two UI switches as booleans in the private "_settings" SharedPreferences, each with a
 * setter and getter that share one key. A switch that was never written reads as true.
 */
package com.soltera.pomaquy.control;

import android.content.Context;

public class NetworkUtils {
	
	private static String playGifKey = "is_play_gif";
	public static void setPlayGif(Context c, boolean playGif) {
		// commit() writes synchronously and blocks the caller until the write finishes.
		c.getSharedPreferences("_settings", Context.MODE_PRIVATE).edit().putBoolean(playGifKey, playGif).commit();
	}
	public static boolean isPlayGif(Context c) {
		return c.getSharedPreferences("_settings", Context.MODE_PRIVATE).getBoolean(playGifKey, true);
	}
	
	private static String autoHideBottombarKey = "is_auto_hide_bottombar";
	public static void setAutoHideBottombar(Context c, boolean autoHide) {
		c.getSharedPreferences("_settings", Context.MODE_PRIVATE).edit().putBoolean(autoHideBottombarKey, autoHide).commit();
	}
	public static boolean isAutoHideBottombar(Context c) {
		return c.getSharedPreferences("_settings", Context.MODE_PRIVATE).getBoolean(autoHideBottombarKey, true);
	}
}
