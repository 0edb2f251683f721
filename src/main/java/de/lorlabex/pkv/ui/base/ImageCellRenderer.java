package de.lorlabex.pkv.ui.base;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the image file named by the cell value as a thumbnail of the row's height.
 */
public class ImageCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Thumbnails by file name, read once per renderer. Stored image files get new names and are
	 * never changed in place.
	 */
	private final Map<String, ImageIcon> thumbnails = new HashMap<String, ImageIcon>();

	public static ImageCellRenderer get() {
		return new ImageCellRenderer();
	}

	private ImageCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		setIcon(value == null ? null : getThumbnail(value.toString(), table.getRowHeight(row)));
		return this;
	}

	private ImageIcon getThumbnail(String filename, int size) {
		if (!thumbnails.containsKey(filename)) {
			ImageIcon icon = null;
			try {
				BufferedImage image = ImageIO.read(new File(filename));
				if (image != null) {
					double scale = Math.min((double) size / image.getWidth(), (double) size / image.getHeight());
					icon = new ImageIcon(image.getScaledInstance(Math.max(1, (int) (image.getWidth() * scale)),
							Math.max(1, (int) (image.getHeight() * scale)), Image.SCALE_SMOOTH));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			thumbnails.put(filename, icon);
		}
		return thumbnails.get(filename);
	}
}
