/*
 * Static helpers for the Swing UI: choosing an image file with the platform's native or Swing
 * dialog, filling placeholders in a template, and detecting whether code runs inside a GUI
 * designer tool.
 */
package de.lorlabex.pkv.ui.base;

import de.lorlabex.pkv.Environment;
import de.lorlabex.pkv.PkvPreferences;

import java.awt.FileDialog;
import java.io.File;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public final class UIUtilities {

	public static File chooseFile(JComponent owner) {
		if (Environment.MAC_OS_X) {
			// On macOS the AWT native dialog is used; the root of the owner is cast to JDialog, so
			// the owner must sit in a dialog.
			FileDialog fd = new FileDialog(
					(JDialog) SwingUtilities.getRoot(owner));
			fd.setFilenameFilter(new ImageIOFileFilter());
			fd.setVisible(true);
			// getFile is null when the user cancels.
			if (fd.getFile() == null) {
				return null;
			}
			return new File(fd.getDirectory() + fd.getFile());
		} else {

			
			JFileChooser fc = new JFileChooser(PkvPreferences.getDefault().getLastImagePath());
			// Adding a filter no longer makes it the current one, so it is set, and only images show.
			fc.setFileFilter(new ImageIOFileFilter());

			// A file that is only highlighted counts as chosen only when the user approves it.
			if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			File file = fc.getSelectedFile();
			if (file == null) {
				return null;
			}
			// Storing the parent folder lets the next Swing chooser open there; the macOS branch
			// neither reads nor stores it.
			PkvPreferences.getDefault().setLastImagePath(file.getParent());	
			return file;
		}
	}
	
	/**
	 * Replaces each {key} with its value, null becoming empty text and line breaks becoming <br
	 * />; for example "Hi {name}" with name "A\nB" gives "Hi A<br />B". Placeholders with no map
	 * entry stay as written.
	 */
	public static String parseTemplate(String template, Map<String, String> valueMap) {
		String text = template;
		for (Map.Entry<String, String> item : valueMap.entrySet()) {
			String value = item.getValue();
			if (value == null) {
				value = "";
			} else {
				// The platform separator is replaced first, so a CRLF becomes one break rather
				// than a stray CR plus a break.
				value = value.replace(Environment.lineSeparator, "<br />").replace("\n", "<br />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			text = text.replace("{" + item.getKey() + "}", value);     //$NON-NLS-1$ //$NON-NLS-2$	
		}
		return text;
	}
	
	/**
	 * Cached after the first check; null means not checked yet.
	 */
	private static Boolean designerMode = null;
	
	public static boolean isDesignerMode() {
		if (designerMode == null) {
			designerMode = false;
			// Scans the current call stack once for a frame whose class name contains the designer
			// package below.
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			for (StackTraceElement element : elements) {
				if (element.getClassName().contains("com.instantiations.designer")) {  //$NON-NLS-1$
					designerMode = true;
					break;
				}
			}
		}
		return designerMode;
	}
}
