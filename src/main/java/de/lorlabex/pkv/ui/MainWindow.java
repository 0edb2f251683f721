/*
 * Builds the application's main frame and keeps its transfer list, detail view and card list in
 * step. Each search from the search field, and the first one when the window opens, goes through
 * newSearchRequest, which reloads transferList from storage and puts a new TransferTableModel on
 * the table. Selecting a row runs clicked, which passes the transfer at that row of transferList
 * to select. select fills the HTML detail pane from a template and fills the card list.
 * transferList and model stay null until that first search, and both clicked and doubleClicked use
 * the table's selected row as an index into transferList, so the table rows and the list have to
 * stay in the same order.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.ButtonStyle;
import de.lorlabex.ButtonType;
import de.lorlabex.pkv.Environment;
import de.lorlabex.pkv.Program;
import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.PersonStorage;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.model.Transfer;
import de.lorlabex.pkv.model.TransferTableModel;
import de.lorlabex.pkv.ui.base.BaseDialog;
import de.lorlabex.pkv.ui.base.BaseFrame;
import de.lorlabex.pkv.ui.base.ControlFactory;
import de.lorlabex.pkv.ui.base.SearchField;
import de.lorlabex.pkv.ui.base.SearchFieldChangeListener;
import de.lorlabex.pkv.ui.base.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

/**
 * This is the main window, which is application dependent.
 * 
 */
public class MainWindow extends BaseFrame implements SearchFieldChangeListener {

	private static final long serialVersionUID = 1L;
	/**
	 * The root panel.
	 */
	private JPanel contentPane;
	/**
	 * Right side of the split pane, which holds the detail text, the cards label and the card
	 * list.
	 */
	private JPanel panel;
	/**
	 * Its selected row index is also used to look up the transfer in transferList.
	 */
	private JTable table;
	private SearchField searchField;
	/**
	 * Replaced by a new instance on every search; add, remove and row updates go through it.
	 */
	private TransferTableModel model;
	/**
	 * Result of the latest full-text search.
	 */
	private List<Transfer> transferList;
	/**
	 * Read-only HTML view of the selected transfer, built by select from a message template.
	 */
	private JTextPane textPane;
	/**
	 * Shows the cards of the selected transfer and is emptied when nothing is selected.
	 */
	private CardList cardList;
	
	/**
	 * Main application window
	 */
	public MainWindow() {
		initializeComponents();
		if (UIUtilities.isDesignerMode())
			return;
	}

	/**
	 * Creates and builds the UI elements for this {@link JFrame} object.
	 */
	private void initializeComponents() {
		// Closing the window calls Program.exit, and opening it runs the first search so the list
		// is filled as soon as the window is shown.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				Program.exit();
			}

			@Override
			public void windowOpened(WindowEvent e) {
				newSearchRequest(null);
			}
		});
		// Swing runs the windowClosing listener before it acts on this close operation, so
		// Program.exit is called first.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Places the frame at 100,100 with a size of 900 by 600 pixels.
		setBounds(100, 100, 900, 600);
		setTitle(Messages.getString("AppTitle")); //$NON-NLS-1$

		contentPane = new JPanel();
		contentPane.setBorder(null);
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JMenuBar mainMenuBar = new JMenuBar();
		setJMenuBar(mainMenuBar);

		// Menus appear in call order: File (not on macOS), Master data, Statistics, Help.
		buildFileMenu(mainMenuBar);
		buildMasterDataMenu(mainMenuBar);
		buildStatistics(mainMenuBar);
		buildHelpMenu(mainMenuBar);

		JSplitPane splitPane = new JSplitPane();
		splitPane.setBorder(null);
		// The left side, which holds the list, starts 400 pixels wide.
		splitPane.setDividerLocation(400);
		contentPane.add(splitPane, BorderLayout.CENTER);

		panel = new JPanel();
		panel.setBorder(null);
		splitPane.setRightComponent(panel);
		// The constraints below stack the right side: textPane starts 29 pixels below the top, the
		// label sits 5 pixels under it, and the card list sits 5 pixels under the label and
		// stretches to 5 pixels from the bottom and right edges.
		SpringLayout sl_panel = new SpringLayout();
		panel.setLayout(sl_panel);

		// Card list
		JLabel label = new JLabel(Messages.getString("MainWindow.Cards"));
		sl_panel.putConstraint(SpringLayout.WEST, label, 5, SpringLayout.WEST, panel);
		panel.add(label);

		cardList = new CardList(200, true);
		sl_panel.putConstraint(SpringLayout.NORTH, cardList, 5, SpringLayout.SOUTH, label);
		sl_panel.putConstraint(SpringLayout.WEST, cardList, 5, SpringLayout.WEST, label);
		sl_panel.putConstraint(SpringLayout.SOUTH, cardList, -5, SpringLayout.SOUTH, panel);
		sl_panel.putConstraint(SpringLayout.EAST, cardList, -5, SpringLayout.EAST, panel);
		panel.add(cardList);

		textPane = new JTextPane();
		sl_panel.putConstraint(SpringLayout.NORTH, textPane, 29, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, textPane, 5, SpringLayout.WEST, panel);
		// textPane has no south constraint, so its preferred height decides where the label and
		// card list begin.
		sl_panel.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.SOUTH, textPane);
		sl_panel.putConstraint(SpringLayout.EAST, textPane, -5, SpringLayout.EAST, panel);
		textPane.setText(Messages.getString("MainWindow.detailsTemplate"));
		textPane.setEditable(false);
		textPane.setContentType("text/html");
		// Uses the system control colour so the read-only pane does not look like an input field.
		textPane.setBackground(SystemColor.control);
		panel.add(textPane);

		JPanel pnlList = new JPanel();
		splitPane.setLeftComponent(pnlList);
		pnlList.setLayout(new BorderLayout(0, 0));
		{
			JScrollPane scrollPane = new JScrollPane();
			pnlList.add(scrollPane);
			{
				table = ControlFactory.createJTable();
				// With single selection, getSelectedRow names exactly one transfer or returns -1.
				table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				table.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						// A double click opens the editor for the selected row.
						if (e.getClickCount() == 2) {
							doubleClicked();
						}
					}
				});
				table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						// Ignores intermediate events so clicked runs once for each final
						// selection.
						if (e.getValueIsAdjusting())
							return;
						clicked();
					}
				});
				scrollPane.setViewportView(table);

				Panel pnlColumnHeader = new Panel();
				scrollPane.setColumnHeaderView(pnlColumnHeader);

				searchField = ControlFactory.createSearchField();
				pnlList.add(searchField, BorderLayout.NORTH);
				// Every change in the search field calls newSearchRequest on this window.
				searchField.addSearchFieldChangeListener(this);
			}
		}

		JPanel pnlButtonBar = new JPanel();
		pnlList.add(pnlButtonBar, BorderLayout.SOUTH);
		// Buttons are right-aligned in the order they are added, so Delete appears to the left of
		// Add.
		pnlButtonBar.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		JButton addButton = new JButton(Messages.getString("MainWindow.addButton.text"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addTransfer();
			}

		});

		JButton deleteButton = new JButton(Messages.getString("MainWindow.DeleteButton.text"));
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeTransfer();
			}
		});
		ButtonStyle.setButtonStyle(deleteButton, ButtonType.square);
		pnlButtonBar.add(deleteButton);

		ButtonStyle.setButtonStyle(addButton, ButtonType.square);
		pnlButtonBar.add(addButton);
	}

	private void buildHelpMenu(JMenuBar mainMenuBar) {
		String helpName;
		// On macOS the menu is always titled with the fixed English word Help instead of the
		// localised text.
		if (Environment.MAC_OS_X) {
			helpName = "Help"; //$NON-NLS-1$
		} else {
			helpName = Messages.getString("Menu.Help"); //$NON-NLS-1$
		}

		JMenu helpMenu;
		mainMenuBar.add(helpMenu = new JMenu(helpName));

		JMenuItem docsMI;
		helpMenu.add(docsMI = new JMenuItem(Messages.getString("Menu.Documentation"))); //$NON-NLS-1$

		docsMI.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					// The manual's resource path comes from the messages, so it can differ per
					// locale. If the resource is missing, the stream is null, and the exception
					// that follows is shown in a message box by the catch below.
					InputStream inputStream = getClass().getResourceAsStream(Messages.getString("Menu.UserManual")); //$NON-NLS-1$
					// The manual is copied to a temporary PDF so that the desktop can open it as a
					// file. The file is deleted when the JVM exits.
					File tempOutputFile = File.createTempFile("Postkartenverwaltung_", ".pdf"); //$NON-NLS-1$ //$NON-NLS-2$
					tempOutputFile.deleteOnExit();
					FileOutputStream out = new FileOutputStream(tempOutputFile);

					byte buffer[] = new byte[1024];
					int len;
					// Copies the manual in chunks of at most 1024 bytes until read returns -1 at
					// the end of the stream.
					while ((len = inputStream.read(buffer)) > 0)
						out.write(buffer, 0, len);

					out.close();
					inputStream.close();

					// Opens the copy with the program the system has registered for PDF files.
					Desktop.getDesktop().open(tempOutputFile);

				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog((Component) e.getSource(), ex.getMessage());
				}
			}
		});
		helpMenu.addSeparator();

		JMenuItem docsOnlineMI;
		helpMenu.add(docsOnlineMI = new JMenuItem(Messages.getString("Menu.OnlineDocumentation"))); //$NON-NLS-1$
		docsOnlineMI.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Desktop desktop = Desktop.getDesktop();
				try {
					// A URISyntaxException is only printed below and the user sees nothing.
					desktop.browse(new URI("http://cards.example/")); //$NON-NLS-1$
				} catch (IOException | UnsupportedOperationException ioe) {
					// As for the manual, the user learns that no program could open it.
					ioe.printStackTrace();
					JOptionPane.showMessageDialog((Component) e.getSource(), ioe.getMessage());
				} catch (URISyntaxException urise) {
					urise.printStackTrace();
				}
			}

		});
		JMenuItem supportMI;
		helpMenu.add(supportMI = new JMenuItem(Messages.getString("Menu.TechnicalSupport"))); //$NON-NLS-1$
		supportMI.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Desktop desktop = Desktop.getDesktop();
				try {
					desktop.browse(new URI("mailto:support@cards.example")); //$NON-NLS-1$
				} catch (IOException | UnsupportedOperationException ioe) {
					// As for the manual, the user learns that no program could open it.
					ioe.printStackTrace();
					JOptionPane.showMessageDialog((Component) e.getSource(), ioe.getMessage());
				} catch (URISyntaxException urise) {
					urise.printStackTrace();
				}
			}

		});
		// The About item and its separator are added only outside macOS.
		if (!Environment.MAC_OS_X) {
			helpMenu.addSeparator();

			JMenuItem aboutMI;
			helpMenu.add(aboutMI = new JMenuItem(Messages.getString("Menu.About"))); //$NON-NLS-1$

			aboutMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AboutBox dialog = new AboutBox();
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.setVisible(true);
				}
			});
		}
	}

	/**
	 * Each statistics item opens a new window every time it is chosen.
	 */
	private void buildStatistics(JMenuBar mainMenuBar) {
		JMenu statistics;
		mainMenuBar.add(statistics = new JMenu(Messages.getString("Menu.Statistics"))); //$NON-NLS-1$

		JMenuItem expiredStatistic;
		statistics.add(expiredStatistic = new JMenuItem(Messages.getString("Menu.ExpiredStatistic"))); //$NON-NLS-1$
		expiredStatistic.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				ExpiredStatistics es = new ExpiredStatistics();
				es.setVisible(true);
			}
		});

		JMenuItem countryStatistics;
		statistics.add(countryStatistics = new JMenuItem(Messages.getString("Menu.CountryStatistic"))); //$NON-NLS-1$
		countryStatistics.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				CountryStatistics cs = new CountryStatistics();
				cs.setVisible(true);
			}
		});

		JMenuItem userStatistic;
		statistics.add(userStatistic = new JMenuItem(Messages.getString("Menu.UserStatistic"))); //$NON-NLS-1$
		userStatistic.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				CustomStatistics cs = new CustomStatistics();
				cs.setVisible(true);
			}
		});
	}

	/**
	 * Each master-data item opens a new management window every time it is chosen.
	 */
	private void buildMasterDataMenu(JMenuBar mainMenuBar) {
		JMenu masterDataMenu;
		mainMenuBar.add(masterDataMenu = new JMenu(Messages.getString("Menu.MasterData"))); //$NON-NLS-1$

		JMenuItem addressManagementMI;
		masterDataMenu.add(addressManagementMI = new JMenuItem(Messages.getString("Menu.AddressManagement"))); //$NON-NLS-1$
		addressManagementMI.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				PersonManagement pm = new PersonManagement();
				pm.setVisible(true);
			}
		});

		JMenuItem cardManagementMI;
		masterDataMenu.add(cardManagementMI = new JMenuItem(Messages.getString("Menu.CardManagement"))); //$NON-NLS-1$
		cardManagementMI.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				CardManagement cm = new CardManagement();
				cm.setVisible(true);
			}
		});
	}

	private void buildFileMenu(JMenuBar mainMenuBar) {
		// hook for non-mac OS X platforms
		if (!Environment.MAC_OS_X) {
			JMenu fileMenu;
			mainMenuBar.add(fileMenu = new JMenu(Messages.getString("Menu.File"))); //$NON-NLS-1$

			JMenuItem quitMI;
			fileMenu.add(quitMI = new JMenuItem(Messages.getString("Menu.Quit"))); //$NON-NLS-1$
			// Ctrl-Q or Cmd-Q, depending on the platform's menu mask, quits the program.
			quitMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Environment.MENU_MASK));
			quitMI.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Ends the JVM with System.exit(0) directly, so unlike closing the window it
					// does not go through Program.exit.
					System.exit(0);
				}
			});
		}
	}

	/**
	 * show the preferences dialog
	 */
	public void showPreferences() {

	}

	/**
	 * Reading the dialog result right after setVisible relies on the editor being modal.
	 */
	private void addTransfer() {
		Transfer transfer = new Transfer();
		TransferEditor transferEditor = new TransferEditor(this, transfer);
		transferEditor.setVisible(true);
		if (transferEditor.getDialogResult() == BaseDialog.DIALOGRESULT_OK) {
			// The value returned by model.add, minus one, is used as the new row. For example, a
			// return of 5 selects row 4, the last row of a five-row table.
			int index = model.add(transfer) - 1;
			table.setRowSelectionInterval(index, index);
			// Shows the new transfer's details and cards after the row is selected.
			clicked();
		}
	}

	private void clicked() {
		int index = table.getSelectedRow();
		if (index < 0) {
			// No transfer selected, for example after a search without results: its details go too.
			textPane.setText("");
			cardList.removeAllCards();
			return;
		}

		// The row index is valid for transferList because the table shows this list in the same
		// order.
		Transfer transfer = transferList.get(index);
		// Logs each selection change to standard output.
		System.out.println(String.format("Selection changed, Index: %d, Transfer: %s", index, transfer.getTransferId()));
		select(transfer);
	}

	private void select(Transfer transfer) {
		// UIUtilities.parseTemplate fills the template's placeholders from valueMap, and values
		// that are missing are written as "-" or null.
		String template = Messages.getString("MainWindow.detailsTemplate");

		Map<String, String> valueMap = new HashMap<String, String>();

		// Takes the frame's font so the HTML text matches the rest of the window.
		valueMap.put("fontName", getFont().getFamily());
		valueMap.put("fontSize", "" + getFont().getSize());
		valueMap.put("transferId", transfer.getTransferId());
		if (transfer.getDateSent() == null)
			valueMap.put("dateSent", "-");
		else
			valueMap.put("dateSent", DateFormat.getDateInstance().format(transfer.getDateSent()));

		if (transfer.getDateReceived() == null)
			valueMap.put("dateReceived", "-");
		else
			valueMap.put("dateReceived", DateFormat.getDateInstance().format(transfer.getDateReceived()));

		// A null day count is shown as "-", while a count of 12 becomes the string "12".
		valueMap.put("days", transfer.getDays() == null ? "-" : "" + transfer.getDays());
		valueMap.put("parentId", transfer.getParentId());
		valueMap.put("related", transfer.getRelated());
		// The received key holds the Sent label when isSent is true, otherwise the Received label.
		valueMap.put("received", transfer.isSent()?Messages.getString("MainWindow.Sent"):Messages.getString("MainWindow.Received"));
		if (transfer.getDateExpired() == null)
			valueMap.put("resend", "-");
		else
			valueMap.put("resend", DateFormat.getDateInstance().format(transfer.getDateExpired()));

		Person person = transfer.getPartner();
		Address address = transfer.getAddressOfPartner();
		// Partner name, username and address are filled only when the partner and the address are
		// both present; otherwise all three are null.
		if (person != null && address != null) {
			valueMap.put("Partner", person.getUsername());
			valueMap.put("partnerName", person.getName());

			String addressTemplate = Messages.getString("PersonManagement.addressTemplate");
			Map<String, String> addressMap = new HashMap<String, String>();
			addressMap.put("City", address != null ? address.getCity() : null);
			addressMap.put("State", address != null ? address.getState() : null);
			addressMap.put("Street", address != null ? address.getStreet() : null);
			addressMap.put("Country", address != null ? address.getCountry() : null);
			addressMap.put("Zip", address != null ? address.getZip() : null);
			// The address is built from its own template first, and the result is then placed into
			// the details template as one value.
			valueMap.put("Address", UIUtilities.parseTemplate(addressTemplate, addressMap));
		} else {
			valueMap.put("Partner", null);
			valueMap.put("partnerName", null);
			valueMap.put("Address", null);
		}

		Person user = transfer.getUser();
		if (user == null){
			valueMap.put("User", null);			
		} else {
			valueMap.put("User", user.getUsername());
		}

		// Replaces the whole detail text each time a transfer is selected.
		textPane.setText(UIUtilities.parseTemplate(template, valueMap));
		textPane.repaint();

		// Empties the card list before adding this transfer's cards, so cards from the previous
		// selection do not stay in the list.
		cardList.removeAllCards();
		cardList.addCards(transfer.getCards());
	}

	private void doubleClicked() {
		int index = table.getSelectedRow();
		if (index < 0)
			return;

		// The editor changes this same object, so after accepting, it is saved, its row is told of
		// the change and the details are redrawn.
		Transfer transfer = transferList.get(index);
		TransferEditor transferEditor = new TransferEditor(this, transfer);
		transferEditor.setVisible(true);
		if (transferEditor.getDialogResult() == BaseDialog.DIALOGRESULT_OK) {
			// The changed transfer is written to the transfer storage only when the editor closes
			// with OK.
			StorageManager.getDefault().getStorage(Transfer.class).save(transfer);
			// Redraws only the edited row; the rest of the table keeps its state.
			model.fireTableRowsUpdated(index, index);
			select(transfer);
		}
	}

	private void removeTransfer() {
		int index = table.getSelectedRow();
		if (index < 0)
			return;

		// Removes the selected row only if the user answers Yes.
		if (JOptionPane.showConfirmDialog(this, Messages.getString("MainWindow.ConfirmRemoveMessage"), Messages.getString("MainWindow.ConfirmRemoveTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			model.remove(index);
		}
	}

	public void newSearchRequest(String searchString) {
		PersonStorage personStorage = (PersonStorage) StorageManager.getDefault().getStorage(Person.class);
		// oneUser is true when exactly one own account exists, and it is passed on to the table
		// model.
		boolean oneUser = personStorage.getOwnAccount().size() == 1;

		// The search string is passed through unchanged, including null on the first search when
		// the window opens.
		transferList = StorageManager.getDefault().getStorage(Transfer.class).getByFulltextSearch(searchString);
		model = new TransferTableModel(transferList, oneUser);

		// Setting a new model rebuilds the table's columns and clears the old selection, and the
		// selection listener then runs clicked.
		table.setModel(model);
		TableColumnModel colModel = table.getColumnModel();
		// The width is set after setModel because that call rebuilds the columns and would reset
		// it.
		colModel.getColumn(0).setPreferredWidth(120);
		// Selecting the first row fires the selection listener and shows its details. On an empty
		// result nothing is selected and the detail pane is cleared.
		if (transferList.size() > 0) {
			table.getSelectionModel().setSelectionInterval(0, 0);
		}
	}
}
