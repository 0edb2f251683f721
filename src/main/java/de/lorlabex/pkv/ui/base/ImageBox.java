package de.lorlabex.pkv.ui.base;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Square tile of a fixed size that shows an image scaled to fit. Without an image it shows its
 * icon and text, which makes it the "add" tile.
 */
public class ImageBox extends JLabel {

	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_SIZE = 120;

	private BufferedImage image;

	public ImageBox() {
		this(DEFAULT_SIZE);
	}

	public ImageBox(int size) {
		Dimension d = new Dimension(size, size);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (image == null) {
			super.paintComponent(g);
			return;
		}
		// Scaled by the same factor in both directions, so the whole image fits and keeps its
		// proportions, centred in the tile.
		double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
		int w = (int) (image.getWidth() * scale);
		int h = (int) (image.getHeight() * scale);
		g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
	}
}
