/*
 * Stand-in for the GTK file chooser UI that Program registers by name for the GTK look and feel;
 * no registry serves it. It gives the JDK's own Metal file chooser.
 */
package eu.kostia.gtkjfilechooser.ui;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

public class GtkFileChooserUI extends MetalFileChooserUI {

	public GtkFileChooserUI(JFileChooser chooser) {
		super(chooser);
	}

	/**
	 * Called by UIManager for each file chooser.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new GtkFileChooserUI((JFileChooser) c);
	}
}
