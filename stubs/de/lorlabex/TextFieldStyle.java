/*
 * Stand-in for the maker's Swing styling library, which no registry serves: only the members that
 * PKV calls. Styles are applied through the client properties that the macOS look and feel reads;
 * other look and feels ignore them.
 */
package de.lorlabex;

import java.awt.event.ActionListener;

import javax.swing.JTextField;

public final class TextFieldStyle {

	private TextFieldStyle() {
	}

	/**
	 * Shows the field as a rounded search field with a magnifier.
	 */
	public static void setSearchField(JTextField field) {
		field.putClientProperty("JTextField.variant", "search"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The listener is called when the search field's cancel button is pressed.
	 */
	public static void setCancelAction(JTextField field, ActionListener listener) {
		field.putClientProperty("JTextField.Search.CancelAction", listener); //$NON-NLS-1$
	}
}
