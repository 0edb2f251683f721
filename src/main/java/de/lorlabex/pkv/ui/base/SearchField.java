/*
 * Text box component that hands its current text to registered listeners after each key release
 * and on Enter, so they can refilter as the user types. Subclasses decorate it and may call
 * fireEventChanged themselves.
 */
package de.lorlabex.pkv.ui.base;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

public class SearchField extends JComponent {

	private static final long serialVersionUID = 1L;
	/**
	 * Protected so subclasses can style the text box or place components around it.
	 */
	protected JTextField searchField;

	private final EventListenerList eventListener = new EventListenerList();

	public synchronized void addSearchFieldChangeListener(
			SearchFieldChangeListener l) {
		// Null listeners are ignored rather than stored.
		if (l == null) {
			return;
		}
		eventListener.add(SearchFieldChangeListener.class, l);
	}

	public synchronized void removeSearchFieldChangeListener(
			SearchFieldChangeListener l) {

		if (l == null) {
			return;
		}
		eventListener.remove(SearchFieldChangeListener.class, l);
	}

	protected void fireEventChanged(String searchString) {
		// getListeners returns a new array, so a listener may add or remove listeners while being
		// notified.
		for (SearchFieldChangeListener listener : eventListener
				.getListeners(SearchFieldChangeListener.class)) {
			listener.newSearchRequest(searchString);
		}
	}

	public SearchField() {
		super();
		initializeComponents();
	}

	private void initializeComponents() {
		setLayout(new BorderLayout());
		
		searchField = new JTextField();
		add(searchField, BorderLayout.CENTER);
		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Every released key fires, including arrows and modifiers, so listeners may get
				// the same text several times.
				fireEventChanged(searchField.getText());
			}
		});
		searchField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				fireEventChanged(searchField.getText());
				
			}
		});
	}

}
