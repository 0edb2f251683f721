/*
 * Frame base that, on construction, registers the close shortcut through CloseAction and loads the
 * application icon from a classpath resource.
 */
package de.lorlabex.pkv.ui.base;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class BaseFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public BaseFrame() {
		super();
		initializeComponents();
	}

	private void initializeComponents() {
    	CloseAction.addCloseBinding(this);
    	setIconImage(new ImageIcon(BaseFrame.class.getResource("/de/lorlabex/pkv/ui/app_icon.png")).getImage());
	}

}
