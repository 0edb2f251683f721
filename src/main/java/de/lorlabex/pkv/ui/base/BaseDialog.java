/*
 * Dialog base that adds the macOS close shortcut, sets the application icon from a classpath
 * resource, and holds a result code that code using the dialog can set and read.
 */
package de.lorlabex.pkv.ui.base;

import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

public class BaseDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	
	public static final int DIALOGRESULT_OK = 1;
	public static final int DIALOGRESULT_CANCEL = 2;
	
	/**
	 * Starts at 0, which matches neither constant, until setDialogResult is called.
	 */
	private int dialogResult;

	public BaseDialog() {
		super();
		initializeComponents();
	}

	public BaseDialog(Window owner) {
		super(owner);
		initializeComponents();
	}
	
	private void initializeComponents() {
    	CloseAction.addCloseBinding(this);
    	setIconImage(new ImageIcon(BaseFrame.class.getResource("/de/lorlabex/pkv/ui/app_icon.png")).getImage());
	}
	
	public int getDialogResult() {
		return dialogResult;
	}

	public void setDialogResult(int dialogResult) {
		this.dialogResult = dialogResult;
	}

}
