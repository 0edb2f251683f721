/*
 * Picks the search field variant for the platform: the styled one on macOS, the one with an icon
 * label elsewhere.
 */
package de.lorlabex.pkv.ui.base;

import de.lorlabex.pkv.Environment;

import javax.swing.JTable;

public class ControlFactory {
	
	public static SearchField createSearchField() {
		if (Environment.MAC_OS_X) {
			return new AppleSearchField();
		} else {
			return new DefaultSearchField();
		}
	}
	
	public static JTable createJTable() {
		return new JTable();
	}

}
