/*
 * Search field used off macOS that places an icon-only label beside the text box.
 */
package de.lorlabex.pkv.ui.base;

import de.lorlabex.pkv.ui.PersonManagement;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class DefaultSearchField extends SearchField {

	private static final long serialVersionUID = 1L;

	public DefaultSearchField() {
		super();
		initializeComponents();
	}

	private void initializeComponents() {
		// The label has empty text so only the icon shows; WEST puts it left of the text box that
		// the base class placed in CENTER.
		JLabel lblSuchen = new JLabel("");
		lblSuchen.setIcon(new ImageIcon(PersonManagement.class.getResource("/de/lorlabex/pkv/ui/icon_lupe.gif")));
		add(lblSuchen, BorderLayout.WEST);
	}

}
