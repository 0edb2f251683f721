/*
 * Builds a fixed about dialog with the application icon at the left, a read-only text pane in the
 * center and one OK button at the bottom that hides the dialog. The title, the pane's content type
 * and text, the button label and its action command all come from Messages, so changing the
 * wording means editing the message bundle.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.ui.base.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class AboutBox extends BaseDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();

	/**
	 * Create the dialog.
	 */
	public AboutBox() {
		setTitle(Messages.getString("AboutBox.this.title")); //$NON-NLS-1$
		// Position and size are fixed at 100,100 with 550 by 356 pixels; nothing here centres the
		// dialog on a parent.
		setBounds(100, 100, 550, 356);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBackground(Color.WHITE);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(20, 20));
		{
			JPanel panel = new JPanel();
			panel.setBorder(new EmptyBorder(5, 5, 5, 5));
			panel.setBackground(Color.WHITE);
			contentPanel.add(panel, BorderLayout.WEST);
			panel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
			{
				JLabel lblIcon = new JLabel();
				panel.add(lblIcon);
				lblIcon.setVerticalAlignment(SwingConstants.TOP);
				// The leading slash makes getResource resolve the icon path from the classpath
				// root.
				lblIcon.setIcon(new ImageIcon(AboutBox.class
						.getResource("/de/lorlabex/pkv/ui/app_icon.png"))); //$NON-NLS-1$
			}
		}
		{
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBorder(null);
			contentPanel.add(scrollPane, BorderLayout.CENTER);
			{
				JTextPane txtContent = new JTextPane();
				txtContent.setEditable(false);
				// The content type is set before the text, so the text is read in that format
				// rather than as plain text.
				txtContent.setContentType(Messages
						.getString("AboutBox.txtContent.contentType")); //$NON-NLS-1$
				txtContent.setText(Messages.getString("AboutBox.Text")); //$NON-NLS-1$
				scrollPane.setViewportView(txtContent);
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(
						Messages.getString("AboutBox.OkButton")); //$NON-NLS-1$
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Hiding keeps the dialog instance alive, so it can be shown again without
						// being rebuilt.
						setVisible(false);
					}
				});
				okButton.setActionCommand(Messages.getString("AboutBox.OK")); //$NON-NLS-1$
				buttonPane.add(okButton);
				// Making OK the default button lets the Enter key close the dialog.
				getRootPane().setDefaultButton(okButton);
			}
		}

	}

}
