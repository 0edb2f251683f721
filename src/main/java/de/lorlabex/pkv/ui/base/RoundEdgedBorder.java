/*
 * Paints a one-pixel grey outline with rounded corners around a component and reserves 6 pixels of
 * inset on every side.
 */
package de.lorlabex.pkv.ui.base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * Thin grey line with rounded corners.
 */
public class RoundEdgedBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private static final int ARC = 12;
	private static final int INSET = 6;

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Drawing on a copy keeps the antialiasing hint and the grey colour out of later painting,
		// and dispose releases the copy.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.GRAY);
		g2.drawRoundRect(x, y, width - 1, height - 1, ARC, ARC);
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(INSET, INSET, INSET, INSET);
	}
}
