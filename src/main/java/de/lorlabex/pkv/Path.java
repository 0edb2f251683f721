package de.lorlabex.pkv;

import java.io.File;

/**
 * Resolves and caches the application's file locations. Each directory path it returns ends with a
 * separator, so callers append file names directly.
 */
public final class Path {

	public static String imageDataPath;
	public static String appDataPath;
	
	/**
	 * Gets the absolute path for image data storage.
	 * @category files
	 * @see getAppDataPath();
	 * @return the path for image data storage
	 */
	public static String getImageDataPath() {
		if (imageDataPath == null) {
			// Depends on the app data path, so that is resolved first. mkdirs also creates missing
			// parent folders and does nothing if the folder already exists.
			imageDataPath = getAppDataPath() + "images" + File.separatorChar;
			File imageDirectory = new File(imageDataPath);
			imageDirectory.mkdirs();
		}
		return imageDataPath;
	}

	
	/**
	 * Gets the absolute path for storage of application data.
	 * Depending on the operating system, this will be either the users home directory, the home directory with Library application data directory or
	 * a windows application data directory.
	 * @return the path for application data storage
	 */
	public static String getAppDataPath() {
		if (appDataPath == null) {
			// A folder stored in the preferences takes priority over the operating system default.
			appDataPath = PkvPreferences.getDefault().getAppDataPath();
		}
		if (appDataPath == null) {
			String appDir = System.getProperty("user.home") + File.separatorChar;
			if (Environment.MAC_OS_X) {
				appDir += "Library" + File.separatorChar + "Application Support" + File.separatorChar;
			} else {
				if (Environment.WINDOWS) {
					String appData = System.getenv("APPDATA");
					if (appData != null) {
						appDir = appData + File.separatorChar;
					} else {
						appDir += "Application Data" + File.separatorChar;
					}
				} else {
					// On other systems this gives a hidden folder in the home directory, for
					// example ~/.PKV/.
					appDir += ".";
				}
			}
		
			appDataPath = appDir + "PKV" + File.separatorChar;
			// Stored so that later runs reuse this folder even if APPDATA or the home directory
			// changes.
			PkvPreferences.getDefault().setAppDataPath(appDataPath);
		}
		
		// A path from the preferences may lack the trailing separator, and callers concatenate
		// file names onto it.
		if (!appDataPath.endsWith(File.separator)) {
			appDataPath += File.separator;
		}
		
		return appDataPath;
	}


	public static File preferencesFile;
	public static File getPreferencesFile() {
		if (preferencesFile == null) {
			preferencesFile = new File(Path.getAppDataPath() + "pkv.properties");
		}
		return preferencesFile;
	}


	public static File databaseFile;
	public static File getDatabaseFile() {
		if (databaseFile == null) {
			databaseFile = new File (Path.getAppDataPath() + Program.APP_NAME + ".db");
		}
		return databaseFile;
	}
}
