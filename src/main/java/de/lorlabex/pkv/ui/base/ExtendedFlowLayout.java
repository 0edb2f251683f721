package de.lorlabex.pkv.ui.base;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;

/**
 * FlowLayout whose preferred size wraps the components into rows at the available width, so that
 * they wrap inside a scroll pane without a horizontal scroll bar.
 */
public class ExtendedFlowLayout extends FlowLayout {

	private static final long serialVersionUID = 1L;

	public ExtendedFlowLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			// In a scroll pane the viewport's width counts, since the panel itself only grows.
			int availableWidth = target.getParent() instanceof JViewport ? target.getParent().getWidth() : target
					.getWidth();
			if (availableWidth == 0) {
				availableWidth = Integer.MAX_VALUE;
			}
			Insets insets = target.getInsets();
			int maxRowWidth = availableWidth - insets.left - insets.right - 2 * getHgap();

			int width = 0;
			int height = 0;
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = c.getPreferredSize();
				if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxRowWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth) + insets.left + insets.right + 2 * getHgap();
			height += rowHeight + insets.top + insets.bottom + 2 * getVgap();
			return new Dimension(width, height);
		}
	}
}
