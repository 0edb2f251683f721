/*
 * Gives the search field's text box the TextFieldStyle search look and routes its cancel action to
 * this object.
 */
package de.lorlabex.pkv.ui.base;

import de.lorlabex.TextFieldStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AppleSearchField extends SearchField implements ActionListener {

	private static final long serialVersionUID = 1L;

	public AppleSearchField() {
		super();
		initializeComponents();
	}

	private void initializeComponents() {
		TextFieldStyle.setSearchField(searchField);
		TextFieldStyle.setCancelAction(searchField, this);
	}

	

	@Override
	public void actionPerformed(ActionEvent e) {
		// The cancel action reports an empty search string to every registered listener.
		fireEventChanged("");
	}

}
