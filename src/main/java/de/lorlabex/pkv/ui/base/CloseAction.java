/*
 * On macOS only, binds Ctrl+W and Cmd+W to an action that asks a window to close. It posts the
 * same WINDOW_CLOSING event that the title-bar close button sends, so the window's own close
 * listeners and default close operation decide what happens.
 */
package de.lorlabex.pkv.ui.base;

import de.lorlabex.pkv.Environment;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

public class CloseAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
	private final Window window;

	public static void addCloseBinding(RootPaneContainer frame) {
		if (Environment.MAC_OS_X) {
			// The container is cast to Window, so it must be one; both key strokes below map to
			// this one action key.
			frame.getRootPane().getActionMap().put("close-window", new CloseAction((Window)frame));
			frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control W"), "close-window");
			frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("meta W"), "close-window");

		}
	}
	
	public CloseAction(Window window) {
		this.window = window;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (window == null) {
			return;
		}
		window.dispatchEvent(new WindowEvent(this.window, WindowEvent.WINDOW_CLOSING));
	}

}
