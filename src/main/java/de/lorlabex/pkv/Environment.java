package de.lorlabex.pkv;

import java.awt.Toolkit;

/**
 * @category environment
 * 
 * The class Environment contains environment variables and primitive methods to read or convert them.
 *
 */
public class Environment {

	/**
	 * what shall be pressed along with other button to trigger the menu shortcut?
	 */
	public static final int MENU_MASK = Toolkit.getDefaultToolkit()
	.getMenuShortcutKeyMask();

	/**
	 * Am I running on Mac OS X?
	 */
	public static boolean MAC_OS_X = System.getProperty("os.name").toLowerCase()
	.startsWith("mac os x");

	/**
	 * Am I running on Windows?
	 */
	public static boolean WINDOWS = System.getProperty("os.name").toLowerCase()
	.startsWith("windows");

	/**
	 * Read once when the class loads, so later changes to the line.separator property are not
	 * seen.
	 */
	public static String lineSeparator = System.getProperty("line.separator");

}
