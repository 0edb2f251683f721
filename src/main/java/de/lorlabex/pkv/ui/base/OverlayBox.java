package de.lorlabex.pkv.ui.base;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Wraps a tile and draws a mark over its top right corner while active. The tile has no mouse
 * listeners of its own, so its mouse events reach this box.
 */
public class OverlayBox extends JComponent {

	private static final long serialVersionUID = 1L;

	private BufferedImage image;
	private boolean active;

	public OverlayBox(JComponent tile) {
		setLayout(new BorderLayout());
		add(tile, BorderLayout.CENTER);
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	public void setActive(boolean active) {
		this.active = active;
		repaint();
	}

	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		if (active && image != null) {
			g.drawImage(image, getWidth() - image.getWidth(), 0, null);
		}
	}
}
