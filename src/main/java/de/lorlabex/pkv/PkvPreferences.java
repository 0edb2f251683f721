/*
 * Keeps the user's last image folder and the application data path in the Java Preferences node
 * for this package, through one instance shared by all callers. The setters change the node right
 * away, but the backing store is written only when save flushes it. A failed flush is printed, not
 * thrown.
 */
package de.lorlabex.pkv;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PkvPreferences {

	private static final String LAST_IMAGE_PATH = "lastImagePath";
	private static final String APP_DATA_PATH = "appDataPath";
	private final Preferences preferences;

	/**
	 * The holder class loads on the first getDefault call, so the preferences node is opened then
	 * and not at start-up.
	 */
	private static class PreferencesHolder {
		public static PkvPreferences INSTANCE = new PkvPreferences();
	}

	public static PkvPreferences getDefault() {
		return PreferencesHolder.INSTANCE;
	}

	private PkvPreferences() {
		preferences = Preferences.userNodeForPackage(PkvPreferences.class);
		System.out.println("Read preferences from file "
				+ preferences.absolutePath());
	}

	public String getLastImagePath() {
		return preferences.get(LAST_IMAGE_PATH, System.getProperty("user.home")); 
	}

	public void setLastImagePath(String lastImagePath) {
		preferences.put(LAST_IMAGE_PATH, lastImagePath);
	}

	public void save() {
		try {
			preferences.flush();
			System.out.println("Preferences saved.");
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the application data path.
	 * @category files
	 * @return a path for application data
	 */
	public String getAppDataPath() {
		// The null default means "not set yet": Path.getAppDataPath then works out an OS-specific
		// folder and stores it through setAppDataPath.
		return preferences.get(APP_DATA_PATH, null);
	}

	public void setAppDataPath(String appDataPath) {
		preferences.put(APP_DATA_PATH, appDataPath);
	}
}
