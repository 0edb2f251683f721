/*
 * Gives every caller one shared DefaultStorageManager, created lazily when getDefault first loads
 * the holder class.
 */
package de.lorlabex.pkv.model;

public class StorageManager {
	private static class StorageManagerHolder {
		static public IStorageManager INSTANCE = new DefaultStorageManager();
	}

	public static IStorageManager getDefault() {
		return StorageManagerHolder.INSTANCE;
	}
}
