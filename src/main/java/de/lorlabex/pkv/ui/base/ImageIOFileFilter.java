/*
 * Accepts files whose extension ImageIO can read, serving both the Swing chooser as a FileFilter
 * and the AWT dialog as a FilenameFilter.
 */
package de.lorlabex.pkv.ui.base;

import de.lorlabex.pkv.ui.Messages;

import java.io.File;
import java.io.FilenameFilter;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

public class ImageIOFileFilter extends FileFilter
		implements FilenameFilter {

	/**
	 * Read once per filter instance and compared exactly against the lower-cased extension.
	 */
	private final String[] readerFileSuffixes = ImageIO.getReaderFileSuffixes();

	@Override
	public String getDescription() {
		return Messages.getString("ImageIOFileFilter.Images");
	}

	@Override
	public boolean accept(File f) {
		// Directories always pass so the user can browse into them.
		if (f.isDirectory())
			return true;
		String extension = f.getName().toLowerCase();
		// With no dot, lastIndexOf gives -1 and substring(0) keeps the whole name, so a file named
		// just png would pass.
		int dotPos = extension.lastIndexOf(".");
		extension = extension.substring(dotPos + 1);

		for (String suffix : readerFileSuffixes)
			if (extension.equals(suffix))
				return true;
		return false;
	}

	@Override
	public boolean accept(File dir, String name) {
		String extension = name.toLowerCase();
		int dotPos = extension.lastIndexOf(".");
		extension = extension.substring(dotPos + 1);

		for (String suffix : readerFileSuffixes)
			if (extension.equals(suffix))
				return true;
		return false;
	}
}
