/*
 * Stores four colours and a theme name for each widget id in a private SharedPreferences file,
 * under keys made of the widget id, an underscore and the colour's key. getWidgetValues always
 * loads the kept values first, using the defaults where none are kept. For an update broadcast it
 * then lays the intent's extras over them and writes all five back. WidgetColor carries the result
 * to the caller, and alphaCal scales a colour's alpha by a hex factor.
 */
package com.almero.appwidget.multitasking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Colours of each home-screen widget. A theme broadcast (ACTION_MYWIDGET_UPDATE) carries a
 * widget's new colours; they are kept per widget id, so later redraws use them again.
 */
public class MyWidgetManager {

	public static final String ACTION_MYWIDGET_UPDATE = "com.almero.intent.action.MYWIDGET_UPDATE";

	public static final int DEFAULT_BG1_COLOR = 0xb3000000;
	public static final int DEFAULT_TEXT1_COLOR = 0xffffffff;
	public static final int DEFAULT_TEXT2_COLOR = 0xffb4b4b4;
	public static final int DEFAULT_OUTLINE1_COLOR = 0x4dffffff;
	/**
	 * Used as the theme when none has been kept for the widget.
	 */
	private static final String DEFAULT_THEME = "white";

	private static final String PREFS = "com.almero.appwidget.multitasking.widget_color";
	/**
	 * Order matters: index i of KEYS pairs with defaults[i] in getWidgetValues and with the
	 * WidgetColor getter that reads mColors[i] (0 bg1, 1 text1, 2 text2, 3 outline1).
	 */
	private static final String[] KEYS = { "bg1_color", "text1_color", "text2_color", "outline1_color" };

	public static class WidgetColor {
		/**
		 * Holds the array built in getWidgetValues as it is, so its length is KEYS.length.
		 */
		private final int[] mColors;
		private final String mTheme;

		WidgetColor(int[] colors, String theme) {
			mColors = colors;
			mTheme = theme;
		}

		public int getBg1() { return mColors[0]; }
		public int getText1() { return mColors[1]; }
		public int getText2() { return mColors[2]; }
		public int getOutline1() { return mColors[3]; }
		public String getTheme() { return mTheme; }
	}

	/**
	 * With a theme intent, the colours it carries (extras bg1_color, text1_color, text2_color,
	 * outline1_color and theme) replace the kept ones of widgetId and are kept; any other intent,
	 * or none, gives the kept colours, or the defaults for a widget never themed.
	 */
	public static WidgetColor getWidgetValues(Context context, int widgetId, Intent intent) {
		SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int[] defaults = { DEFAULT_BG1_COLOR, DEFAULT_TEXT1_COLOR, DEFAULT_TEXT2_COLOR, DEFAULT_OUTLINE1_COLOR };
		int[] colors = new int[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			// For widget 7 this reads "7_bg1_color" and so on; the theme is kept under "7_theme".
			colors[i] = pref.getInt(widgetId + "_" + KEYS[i], defaults[i]);
		}
		String theme = pref.getString(widgetId + "_theme", DEFAULT_THEME);

		if (intent != null && ACTION_MYWIDGET_UPDATE.equals(intent.getAction())) {
			SharedPreferences.Editor editor = pref.edit();
			for (int i = 0; i < KEYS.length; i++) {
				// An extra missing from the intent falls back to the value just loaded, so a
				// broadcast that carries only text1_color changes that colour and rewrites the
				// other three unchanged.
				colors[i] = intent.getIntExtra(KEYS[i], colors[i]);
				editor.putInt(widgetId + "_" + KEYS[i], colors[i]);
			}
			// A missing or null theme extra keeps the loaded theme.
			if (intent.getStringExtra("theme") != null) {
				theme = intent.getStringExtra("theme");
			}
			editor.putString(widgetId + "_theme", theme);
			// commit writes synchronously, so a redraw right after this call reads the new values.
			editor.commit();
		}
		return new WidgetColor(colors, theme);
	}

	/**
	 * The alpha of color scaled by alpha (two hex digits, "33" is 20 %), as two hex digits: an
	 * opaque colour with "33" gives "33", a half-transparent one "19".
	 */
	public static String alphaCal(int color, String alpha) {
		// Integer division truncates the result. A factor of "ff" returns the colour's own alpha,
		// and a non-hex alpha makes parseInt throw NumberFormatException.
		return String.format("%02x", Color.alpha(color) * Integer.parseInt(alpha, 16) / 255);
	}
}
