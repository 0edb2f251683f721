/*
 * Stand-in for the maker's Swing styling library, which no registry serves: only the members that
 * PKV calls. Styles are applied through the client properties that the macOS look and feel reads;
 * other look and feels ignore them.
 */
package de.lorlabex;

import javax.swing.JButton;

public final class ButtonStyle {

	private ButtonStyle() {
	}

	public static void setButtonStyle(JButton button, ButtonType type) {
		button.putClientProperty("JButton.buttonType", type.name()); //$NON-NLS-1$
	}
}
