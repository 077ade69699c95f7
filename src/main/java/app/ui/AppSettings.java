/*
 * Holds display, layout, sound, vibration and notification settings as int values plus a language
 * code. With no setters, every getter returns its field's initial value, for example layout mode
 * 1, orientation 0 and language "en".
 */
package app.ui;

public class AppSettings {
	private int displayMode = 1;
	private int layoutMode = 1;
	private int orientation = 0;
	private int fontScale = 1;
	private int colorScheme = 0;
	private int soundEnabled = 1;
	private int vibrateEnabled = 1;
	private int notificationsEnabled = 1;
	private String language = "en";

	public int getLayoutMode( ) {
		return layoutMode;
	}

	public int getDisplayMode( ) {
		return displayMode;
	}

	public String getLanguage( ) {
		return language;
	}

	public int getVibrateEnabled( ) {
		return vibrateEnabled;
	}

	public int getSoundEnabled( ) {
		return soundEnabled;
	}

	public int getColorScheme( ) {
		return colorScheme;
	}

	public int getNotificationsEnabled( ) {
		return notificationsEnabled;
	}

	public int getOrientation( ) {
		return orientation;
	}

	public int getFontScale( ) {
		return fontScale;
	}
}
