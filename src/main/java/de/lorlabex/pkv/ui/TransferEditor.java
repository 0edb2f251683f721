/*
 * Shows a modal dialog that edits one Transfer in place. The constructor builds the widgets and
 * fills the combo boxes from the default StorageManager. It then copies the transfer's values into
 * the widgets while the refreshing flag is set, so no listener reacts to that first load. While
 * the dialog is open, the sent date, received date and day count keep each other in step through
 * listeners guarded by the same flag. Choosing a partner writes the partner and the default
 * address straight to the transfer, and card list callbacks save each added or removed card at
 * once. Save copies the remaining fields back onto the transfer and Cancel does not, and both end
 * by setting a dialog result and hiding the dialog.
 */
package de.lorlabex.pkv.ui;

import com.toedter.calendar.JDateChooser;

import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.model.Card;
import de.lorlabex.pkv.model.IStorage;
import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.PersonStorage;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.model.StringComparator;
import de.lorlabex.pkv.model.Transfer;
import de.lorlabex.pkv.ui.base.BaseDialog;
import de.lorlabex.pkv.ui.base.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Fenster zum Bearbeiten eines Tausches.
 * 
 * @see Transfer
 */
public class TransferEditor extends BaseDialog implements CardListListener {

	/*
	 * Fields
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The transfer being edited; every setter call in this class changes this object itself, and
	 * the code that passed it in sees the changes.
	 */
	private final Transfer transfer;

	/**
	 * Placeholder shown first in the parent combo to mean "no parent". Save recognises it by
	 * reference, not by id. It stays null when loadData is skipped in designer mode.
	 */
	private Transfer noSelection;

	/**
	 * Komponente zum Darstellen der Bilder des Tausches.
	 */
	private CardList cardList;

	/*
	 * Components
	 */
	private JPanel contentPane;
	/**
	 * Right-hand side of the split pane, holding the card list and the comment area, laid out by
	 * slPanel.
	 */
	private JPanel panel;
	private JTextField txtTransferID;
	private JTextField txtDays;
	private JTextField txtRelated;
	private JComboBox cmbUser;
	private JComboBox cmbPartner;
	private JCheckBox chkPrivateSwap;
	private JCheckBox chkIsSent;
	private JDateChooser dcSent;
	private JDateChooser dcReceived;
	private JDateChooser dcExpired;
	private JComboBox cmbParent;
	private JComboBox cmbTag;
	private JTextPane textPane;
	private JTextArea txtComments;
	/**
	 * Kept as a field for the right panel only; the left panel uses a local SpringLayout of its
	 * own.
	 */
	private SpringLayout slPanel;
	private JLabel lblCards;
	private JLabel lblComment;

	/**
	 * Flag, to prevent recursive calls caused by event handling
	 */
	private boolean refreshing;

	/**
	 * Konstruktor. Erzeugt das Fenster fuer die Sicht auf den Tausch.
	 * 
	 * @param owner
	 *            Eigentuemer
	 * @param transfer
	 *            Tausch
	 */
	public TransferEditor(JFrame owner, Transfer transfer) {
		// The widgets must exist before loadData installs the combo models and before the values
		// below are written into them.
		super(owner);
		initializeComponents();

		this.transfer = transfer;

		// In designer mode no storage is read, so the combos keep the empty models from
		// initializeComponents and noSelection stays null.
		if (!UIUtilities.isDesignerMode()) {
			loadData();
		}

		// Each setter below could otherwise reach a listener: the date choosers and the day field
		// would recompute each other. The flag must be cleared again once all values are in place.
		refreshing = true;
		txtTransferID.setText(this.transfer.getTransferId());
		chkPrivateSwap.setSelected(this.transfer.isPrivateSwap());
		chkIsSent.setSelected(this.transfer.isSent());
		dcSent.setDate(this.transfer.getDateSent());
		dcReceived.setDate(this.transfer.getDateReceived());
		// A missing day count shows as an empty field; a count of 7 becomes the text "7".
		txtDays.setText(this.transfer.getDays() == null ? "" : "" + this.transfer.getDays());
		dcExpired.setDate(this.transfer.getDateExpired());
		cmbTag.getModel().setSelectedItem(this.transfer.getTag());
		txtRelated.setText(this.transfer.getRelated());
		txtComments.setText(this.transfer.getComment());

		// Without a parent the placeholder is chosen, so save later leaves the parent id null.
		if (this.transfer.getParentId() == null) {
			cmbParent.getModel().setSelectedItem(noSelection);
		} else {
			cmbParent.getModel().setSelectedItem(this.transfer.getParentId());
		}

		Person person = this.transfer.getPartner();
		// Selecting the partner fires the item listener, which refreshing holds back, so the
		// stored address stays on the transfer and is shown instead of the partner's default.
		Address address = this.transfer.getAddressOfPartner();
		// The partner is preselected only together with a stored address. A partner without one
		// stays unselected, and the address pane stays empty.
		if (person != null && address != null) {
			cmbPartner.getModel().setSelectedItem(person);
			setAddress(person, address);
		}

		// A null user leaves the user combo untouched.
		Person user = this.transfer.getUser();
		if (user != null)
			cmbUser.getModel().setSelectedItem(user);

		cardList.addCards(this.transfer.getCards());
		// From here on user edits drive the listeners.
		refreshing = false;
	}

	/**
	 * Stellt eine Addresse dar.
	 * 
	 * @param person
	 *            Partner
	 * @param address
	 *            Adresse
	 */
	private void setAddress(Person person, Address address) {
		// Renders the partner in two passes. The address template is filled first, and its result
		// becomes the Address value of the partner template. The dialog's font family and size are
		// passed as template values as well.
		String personTemplate = Messages
				.getString("TransferEditor.partnerDetails");
		Map<String, String> personMap = new HashMap<String, String>();
		personMap.put("fontName", getFont().getFamily());
		personMap.put("fontSize", "" + getFont().getSize());
		personMap.put("Name", person.getName());

		String addressTemplate = Messages
				.getString("PersonManagement.addressTemplate");
		Map<String, String> addressMap = new HashMap<String, String>();
		// Each address key maps to null when address is null. Only selectPartner can cause that,
		// since the constructor checks the address before calling.
		addressMap.put("City", (address != null ? address.getCity() : null));
		addressMap.put("State", (address != null ? address.getState() : null));
		addressMap.put("Street", (address != null ? address.getStreet() : null));
		addressMap.put("Country",
				(address != null ? address.getCountry() : null));
		addressMap.put("Zip", (address != null ? address.getZip() : null));

		personMap.put("Address",
				UIUtilities.parseTemplate(addressTemplate, addressMap));

		// setText replaces the whole document, which is HTML because of the content type set in
		// initializeComponents.
		textPane.setText(UIUtilities.parseTemplate(personTemplate, personMap));
		textPane.repaint();
	}

	/**
	 * Laedt die benoetigten Daten.
	 */
	private void loadData() {
		// The cast needs the storage registered for Person to be a PersonStorage, which provides
		// the split into own and other accounts used below.
		PersonStorage personStorage = (PersonStorage) StorageManager
				.getDefault().getStorage(Person.class);
		java.util.List<Person> myPersons = personStorage.getOwnAccount();
		Vector<Person> persons = new Vector<Person>(myPersons);

		// Own accounts fill the user combo, and all other persons fill the partner combo.
		cmbUser.setModel(new PersonComboBoxModel(persons));

		myPersons = personStorage.getNotOwnAccount();
		persons = new Vector<Person>(myPersons);

		cmbPartner.setModel(new PersonComboBoxModel(persons));

		IStorage<Transfer> transferStorage = StorageManager.getDefault()
				.getStorage(Transfer.class);
		// The placeholder comes first, followed by each stored transfer in the order getAll
		// returns them. The list is not filtered, so the edited transfer itself appears if the
		// storage holds it.
		Vector<Transfer> transfers = new Vector<Transfer>();
		noSelection = new Transfer();
		noSelection
				.setTransferId(Messages.getString("TransferEditor.NoParent"));
		transfers.add(noSelection);
		// Collects distinct tags through Vector.contains, which compares with equals: transfers
		// tagged A, B, A give [A, B]. A null tag is added once as well.
		Vector<String> tags = new Vector<String>();
		for (Transfer t : transferStorage.getAll()) {
			transfers.add(t);
			if (!tags.contains(t.getTag())) {
				tags.add(t.getTag());
			}
		}
		// Only the tags are sorted; the transfer list keeps its order, so the placeholder stays at
		// the top.
		Collections.sort(tags, new StringComparator());
		cmbParent.setModel(new TransferComboBoxModel(transfers));
		cmbTag.setModel(new DefaultComboBoxModel<String>(tags));
	}

	private void initializeComponents() {
		// Application-modal, so showing the dialog blocks the code that showed it until save or
		// cancel hides it again.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 832, 537);
		setTitle(Messages.getString("TransferEditor.Title")); //$NON-NLS-1$

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));

		JSplitPane splitPane = new JSplitPane();
		// The left side, 400 pixels wide at first, holds the form fields; the right side holds the
		// cards and the comments.
		splitPane.setDividerLocation(400);
		splitPane.setBorder(null);
		contentPane.add(splitPane);

		panel = new JPanel();
		panel.setBorder(null);
		splitPane.setRightComponent(panel);

		slPanel = new SpringLayout();
		panel.setLayout(slPanel);

		lblComment = new JLabel(Messages.getString("TransferEditor.lblComment.text")); //$NON-NLS-1$
		panel.add(lblComment);

		lblCards = new JLabel(Messages.getString("TransferEditor.lblLabel.text")); //$NON-NLS-1$
		slPanel.putConstraint(SpringLayout.WEST, lblComment, 0,
				SpringLayout.WEST, lblCards);
		slPanel.putConstraint(SpringLayout.NORTH, lblCards, 5,
				SpringLayout.NORTH, panel);
		slPanel.putConstraint(SpringLayout.WEST, lblCards, 5,
				SpringLayout.WEST, panel);
		panel.add(lblCards);

		JPanel panelLeft = new JPanel();
		splitPane.setLeftComponent(panelLeft);
		SpringLayout slPanelLeft = new SpringLayout();
		panelLeft.setLayout(slPanelLeft);

		chkPrivateSwap = new JCheckBox(
				Messages.getString("TransferEditor.chkPrivateSwap.text")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.NORTH, chkPrivateSwap, 5,
				SpringLayout.NORTH, panelLeft);
		slPanelLeft.putConstraint(SpringLayout.WEST, chkPrivateSwap, 5,
				SpringLayout.WEST, panelLeft);
		panelLeft.add(chkPrivateSwap);

		chkIsSent = new JCheckBox(Messages.getString("TransferEditor.chkIsSent.text")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.NORTH, chkIsSent, 5,
				SpringLayout.NORTH, panelLeft);
		slPanelLeft.putConstraint(SpringLayout.WEST, chkIsSent, 5,
				SpringLayout.EAST, chkPrivateSwap);
		panelLeft.add(chkIsSent);

		txtTransferID = new JTextField();
		// Fixed right edge 130 pixels from the panel's left edge, so this field does not grow with
		// the dialog. The user combo ends at 260 and the parent combo at 344 pixels. Partner, tag,
		// related field and address pane stretch to 5 pixels short of the right edge.
		slPanelLeft.putConstraint(SpringLayout.EAST, txtTransferID, 130,
				SpringLayout.WEST, panelLeft);
		panelLeft.add(txtTransferID);
		txtTransferID.setColumns(10);

		JLabel lblTransferID = new JLabel(
				Messages.getString("TransferEditor.lblTransferid.text")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.NORTH, txtTransferID, 5,
				SpringLayout.SOUTH, lblTransferID);
		slPanelLeft.putConstraint(SpringLayout.WEST, txtTransferID, 5,
				SpringLayout.WEST, lblTransferID);
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblTransferID, 6,
				SpringLayout.SOUTH, chkPrivateSwap);
		slPanelLeft.putConstraint(SpringLayout.WEST, lblTransferID, 5,
				SpringLayout.WEST, panelLeft);
		panelLeft.add(lblTransferID);

		JLabel lblUser = new JLabel(Messages.getString("TransferEditor.lblNick.text")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblUser, 0,
				SpringLayout.NORTH, lblTransferID);
		slPanelLeft.putConstraint(SpringLayout.WEST, lblUser, 5,
				SpringLayout.EAST, txtTransferID);
		panelLeft.add(lblUser);

		JLabel lblPartner = new JLabel(Messages.getString("TransferEditor.lblUser.text")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblPartner, 0,
				SpringLayout.NORTH, lblUser);
		panelLeft.add(lblPartner);

		JLabel lblAddress = new JLabel(
				Messages.getString("TransferEditor.lblAdress.text")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblAddress, 6,
				SpringLayout.SOUTH, txtTransferID);
		slPanelLeft.putConstraint(SpringLayout.WEST, lblAddress, 0,
				SpringLayout.WEST, lblTransferID);
		panelLeft.add(lblAddress);

		cmbUser = new JComboBox();
		slPanelLeft.putConstraint(SpringLayout.NORTH, cmbUser, 5,
				SpringLayout.SOUTH, lblUser);
		slPanelLeft.putConstraint(SpringLayout.WEST, cmbUser, 5,
				SpringLayout.WEST, lblUser);
		slPanelLeft.putConstraint(SpringLayout.EAST, cmbUser, 260,
				SpringLayout.WEST, panelLeft);
		slPanelLeft.putConstraint(SpringLayout.WEST, lblPartner, 5,
				SpringLayout.EAST, cmbUser);
		panelLeft.add(cmbUser);

		cmbPartner = new JComboBox();
		// Only SELECTED events count, so the DESELECTED event Swing fires for the previous partner
		// does nothing.
		cmbPartner.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED && !refreshing) {
					selectPartner((Person) e.getItem());
				}
			}
		});
		slPanelLeft.putConstraint(SpringLayout.NORTH, cmbPartner, 5,
				SpringLayout.SOUTH, lblPartner);
		slPanelLeft.putConstraint(SpringLayout.WEST, cmbPartner, 5,
				SpringLayout.WEST, lblPartner);
		slPanelLeft.putConstraint(SpringLayout.EAST, cmbPartner, -5,
				SpringLayout.EAST, panelLeft);
		panelLeft.add(cmbPartner);

		JLabel lblSent = new JLabel(Messages.getString("TransferEditor.lblPosted.text")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.WEST, lblSent, 0,
				SpringLayout.WEST, lblTransferID);
		panelLeft.add(lblSent);

		JLabel lblReceived = new JLabel(Messages.getString("TransferEditor.lblReceived.text")); //$NON-NLS-1$
		panelLeft.add(lblReceived);

		JLabel lblDays = new JLabel(Messages.getString("TransferEditor.lblDay.text")); //$NON-NLS-1$
		panelLeft.add(lblDays);

		txtDays = new JTextField();
		// Two triggers run the same calculation: a "text" property event and leaving the field.
		// The calculation ignores both while refreshing is true.
		txtDays.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("text")) {
					calculateDatesByDays();
				}
			}
		});
		txtDays.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				calculateDatesByDays();
			}
		});
		slPanelLeft.putConstraint(SpringLayout.WEST, txtDays, 5,
				SpringLayout.WEST, lblDays);
		// In the lower rows each label spans from 19 to 5 pixels above its field, giving 14 pixels
		// of text height. Each field spans about 28 to 6 pixels above the label below it, giving
		// roughly 22 pixels.
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblDays, -19,
				SpringLayout.NORTH, txtDays);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, lblDays, -5,
				SpringLayout.NORTH, txtDays);
		panelLeft.add(txtDays);
		txtDays.setColumns(5);

		JLabel lblExpired = new JLabel(
				Messages.getString("TransferEditor.lblExpired.text")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.NORTH, txtDays, -28,
				SpringLayout.NORTH, lblExpired);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, txtDays, -6,
				SpringLayout.NORTH, lblExpired);
		slPanelLeft.putConstraint(SpringLayout.WEST, lblExpired, 0,
				SpringLayout.WEST, lblTransferID);
		panelLeft.add(lblExpired);

		JLabel lblParent = new JLabel(
				Messages.getString("TransferEditor.lblParent.text")); //$NON-NLS-1$
		panelLeft.add(lblParent);

		JLabel lblTag = new JLabel(Messages.getString("TransferEditor.lblTag.text")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.WEST, lblTag, 0,
				SpringLayout.WEST, lblTransferID);
		panelLeft.add(lblTag);

		JLabel lblRelated = new JLabel(
				Messages.getString("TransferEditor.lblRelated.text")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.WEST, lblRelated, 0,
				SpringLayout.WEST, lblTransferID);
		panelLeft.add(lblRelated);

		cmbTag = new JComboBox();
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblTag, -19,
				SpringLayout.NORTH, cmbTag);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, lblTag, -5,
				SpringLayout.NORTH, cmbTag);
		slPanelLeft.putConstraint(SpringLayout.NORTH, cmbTag, -28,
				SpringLayout.NORTH, lblRelated);
		slPanelLeft.putConstraint(SpringLayout.WEST, cmbTag, 5,
				SpringLayout.WEST, lblTag);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, cmbTag, -6,
				SpringLayout.NORTH, lblRelated);
		slPanelLeft.putConstraint(SpringLayout.EAST, cmbTag, -5,
				SpringLayout.EAST, panelLeft);
		// Editable, so a tag that no stored transfer uses yet can be typed in.
		cmbTag.setEditable(true);
		panelLeft.add(cmbTag);

		txtRelated = new JTextField();
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblRelated, -19,
				SpringLayout.NORTH, txtRelated);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, lblRelated, -5,
				SpringLayout.NORTH, txtRelated);
		// Anchors the lower stack to the bottom edge, 32 to 10 pixels above it. Related, tag,
		// parent and expiry, and the date rows are each placed relative to the row beneath, so the
		// whole stack moves down when the dialog grows.
		slPanelLeft.putConstraint(SpringLayout.NORTH, txtRelated, -32,
				SpringLayout.SOUTH, panelLeft);
		slPanelLeft.putConstraint(SpringLayout.WEST, txtRelated, 5,
				SpringLayout.WEST, lblRelated);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, txtRelated, -10,
				SpringLayout.SOUTH, panelLeft);
		slPanelLeft.putConstraint(SpringLayout.EAST, txtRelated, -5,
				SpringLayout.EAST, panelLeft);
		txtRelated.setColumns(10);
		panelLeft.add(txtRelated);

		cmbParent = new JComboBox();
		slPanelLeft.putConstraint(SpringLayout.NORTH, cmbParent, -28,
				SpringLayout.NORTH, lblTag);
		slPanelLeft.putConstraint(SpringLayout.WEST, cmbParent, 5,
				SpringLayout.WEST, lblParent);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, cmbParent, -5,
				SpringLayout.NORTH, lblTag);
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblParent, -19,
				SpringLayout.NORTH, cmbParent);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, lblParent, -5,
				SpringLayout.NORTH, cmbParent);
		slPanelLeft.putConstraint(SpringLayout.EAST, cmbParent, 344,
				SpringLayout.WEST, panelLeft);
		panelLeft.add(cmbParent);

		dcExpired = new JDateChooser();
		slPanelLeft.putConstraint(SpringLayout.NORTH, dcExpired, -28,
				SpringLayout.NORTH, lblTag);
		slPanelLeft.putConstraint(SpringLayout.WEST, dcExpired, 5,
				SpringLayout.WEST, lblExpired);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, dcExpired, -6,
				SpringLayout.NORTH, lblTag);
		slPanelLeft.putConstraint(SpringLayout.WEST, lblParent, 5,
				SpringLayout.EAST, dcExpired);
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblExpired, -19,
				SpringLayout.NORTH, dcExpired);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, lblExpired, -5,
				SpringLayout.NORTH, dcExpired);
		panelLeft.add(dcExpired);

		dcSent = new JDateChooser();
		// A "date" event and losing focus both recompute the day count from the two chosen dates.
		dcSent.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("date")) {
					calculateDatesBySentDate();
				}
			}
		});
		dcSent.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				calculateDatesBySentDate();
			}
		});
		slPanelLeft.putConstraint(SpringLayout.NORTH, dcSent, -28,
				SpringLayout.NORTH, lblExpired);
		slPanelLeft.putConstraint(SpringLayout.WEST, dcSent, 5,
				SpringLayout.WEST, lblSent);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, dcSent, -6,
				SpringLayout.NORTH, lblExpired);
		slPanelLeft.putConstraint(SpringLayout.WEST, lblReceived, 5,
				SpringLayout.EAST, dcSent);
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblSent, -19,
				SpringLayout.NORTH, dcSent);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, lblSent, -5,
				SpringLayout.NORTH, dcSent);
		panelLeft.add(dcSent);

		dcReceived = new JDateChooser();
		// Mirrors the sent-date chooser: focus loss and "date" events recompute the day count.
		dcReceived.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				calculateDatesByReceivedDate();
			}
		});
		dcReceived.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("date")) {
					calculateDatesByReceivedDate();
				}
			}
		});
		slPanelLeft.putConstraint(SpringLayout.NORTH, dcReceived, -28,
				SpringLayout.NORTH, lblExpired);
		slPanelLeft.putConstraint(SpringLayout.WEST, dcReceived, 5,
				SpringLayout.WEST, lblReceived);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, dcReceived, -6,
				SpringLayout.NORTH, lblExpired);
		slPanelLeft.putConstraint(SpringLayout.WEST, lblDays, 5,
				SpringLayout.EAST, dcReceived);
		slPanelLeft.putConstraint(SpringLayout.NORTH, lblReceived, -19,
				SpringLayout.NORTH, dcReceived);
		slPanelLeft.putConstraint(SpringLayout.SOUTH, lblReceived, -5,
				SpringLayout.NORTH, dcReceived);
		panelLeft.add(dcReceived);

		JScrollPane scrollPane = new JScrollPane();
		// The address pane spans from below its label down to the row of date labels. It takes
		// whatever height the top rows and the bottom-anchored stack leave free.
		slPanelLeft.putConstraint(SpringLayout.SOUTH, scrollPane, -6,
				SpringLayout.NORTH, lblSent);
		scrollPane.setBorder(UIManager.getBorder("TextField.border")); //$NON-NLS-1$
		slPanelLeft.putConstraint(SpringLayout.NORTH, scrollPane, 5,
				SpringLayout.SOUTH, lblAddress);
		slPanelLeft.putConstraint(SpringLayout.WEST, scrollPane, 5,
				SpringLayout.WEST, lblAddress);
		slPanelLeft.putConstraint(SpringLayout.EAST, scrollPane, -5,
				SpringLayout.EAST, panelLeft);
		panelLeft.add(scrollPane);

		textPane = new JTextPane();
		textPane.setEditable(false);
		// HTML content, so setAddress can pass the filled template markup directly.
		textPane.setContentType("text/html"); //$NON-NLS-1$
		textPane.setText(""); //$NON-NLS-1$
		scrollPane.setViewportView(textPane);

		JPanel pnlButtons = new JPanel();
		// FlowLayout is the default layout of a new JPanel, which makes this cast hold; right
		// alignment puts Save and Cancel at the bottom right.
		FlowLayout flButtons = (FlowLayout) pnlButtons.getLayout();
		flButtons.setAlignment(FlowLayout.RIGHT);
		contentPane.add(pnlButtons, BorderLayout.SOUTH);

		JButton btnSave = new JButton(Messages.getString("TransferEditor.btnSave.text")); //$NON-NLS-1$
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		pnlButtons.add(btnSave);

		JButton btnCancel = new JButton(Messages.getString("TransferEditor.btnCancel.text")); //$NON-NLS-1$
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		pnlButtons.add(btnCancel);

		JScrollPane spComments = new JScrollPane();
		// The comment area is a fixed 145 pixels tall (150 to 5 above the bottom), so the card
		// list above it takes all extra height when the dialog grows.
		slPanel.putConstraint(SpringLayout.NORTH, spComments, -150,
				SpringLayout.SOUTH, panel);
		slPanel.putConstraint(SpringLayout.WEST, spComments, 5,
				SpringLayout.WEST, lblComment);
		slPanel.putConstraint(SpringLayout.SOUTH, spComments, -5,
				SpringLayout.SOUTH, panel);
		slPanel.putConstraint(SpringLayout.EAST, spComments, -5,
				SpringLayout.EAST, panel);
		slPanel.putConstraint(SpringLayout.NORTH, lblComment, -19,
				SpringLayout.NORTH, spComments);
		spComments.setBorder(UIManager.getBorder("TextField.border")); //$NON-NLS-1$
		panel.add(spComments);

		txtComments = new JTextArea();
		txtComments.setText(""); //$NON-NLS-1$
		spComments.setViewportView(txtComments);

		cardList = new CardList();
		// Card additions and removals made in the list reach addCard and removeCard below.
		cardList.addCardListListener(this);
		slPanel.putConstraint(SpringLayout.NORTH, cardList, 5,
				SpringLayout.SOUTH, lblCards);
		slPanel.putConstraint(SpringLayout.WEST, cardList, 5,
				SpringLayout.WEST, lblCards);
		slPanel.putConstraint(SpringLayout.SOUTH, cardList, -6,
				SpringLayout.NORTH, lblComment);
		slPanel.putConstraint(SpringLayout.EAST, cardList, -5,
				SpringLayout.EAST, panel);
		panel.add(cardList);
	}

	protected void calculateDatesBySentDate() {
		// Returns at once while another update runs. For example, when setDays moves this date
		// because the day field changed, the day field is not rewritten.
		if (refreshing) {
			return;
		}
		System.out.println("Changed sent date...");
		// Set before touching txtDays, so the text change cannot feed back into
		// calculateDatesByDays and move a date again.
		refreshing = true;
		// The count needs both dates; with only the sent date set, the day field keeps its old
		// text.
		if (dcReceived.getDate() != null) {
			txtDays.setText("" + this.getDays());
		}

		refreshing = false;
	}

	protected void calculateDatesByReceivedDate() {
		if (refreshing) {
			return;
		}
		System.out.println("Changed received date...");
		refreshing = true;
		// Needs the sent date as well; otherwise the day field stays unchanged.
		if (dcSent.getDate() != null) {
			txtDays.setText("" + this.getDays());
		}
		refreshing = false;
	}

	protected void calculateDatesByDays() {
		if (refreshing) {
			return;
		}
		System.out.println("Changed days...");
		refreshing = true;
		// Empty or non-numeric text such as "" or "3d" throws NumberFormatException, which is
		// printed, and the dates stay as they are. "5" moves one date by five days through
		// setDays; "-2" also parses and moves it the other way.
		try {
			this.setDays(Integer.valueOf(txtDays.getText()));
		} catch (NumberFormatException fe) {
			fe.printStackTrace();
		}
		// The date listeners that setDays set off have already run and returned early, because
		// property change events are delivered synchronously.
		refreshing = false;
	}

	/**
	 * Reads the choosers, not the transfer, so unsaved edits in the dialog are counted.
	 */
	public Integer getDays() {
		// Counted as the transfer counts them once saved
		return Transfer.days(dcSent.getDate(), dcReceived.getDate());
	}

	/**
	 * With both dates set, chkIsSent decides which date stays. Checked keeps the sent date and
	 * sets received to sent plus days; unchecked keeps received and moves sent back by days. A
	 * sent date on the 30th of a 31-day month plus 3 days gives the 2nd of the next month, as
	 * Calendar.add carries into the next month.
	 */
	public void setDays(Integer days) {
		System.out.println("Set days to " + days);
		if (dcSent.getDate() != null && dcReceived.getDate() != null) {
			if (chkIsSent.isSelected()) {
				// sent date doesn't depend on receive date, change received
				Calendar c = Calendar.getInstance();
				// Only the day changes; the time of day stored in the chooser's date is carried
				// over unchanged.
				c.setTime(dcSent.getDate());
				c.add(Calendar.DATE, days);
				dcReceived.setDate(c.getTime());
			} else {
				// received depends on send-date, change sent-date:
				Calendar c = Calendar.getInstance();
				c.setTime(dcReceived.getDate());
				c.add(Calendar.DATE, -1 * days);
				dcSent.setDate(c.getTime());
			}
		} else {
			// only one of received or sent date is set:
			if (dcSent.getDate() != null) {
				Calendar c = Calendar.getInstance();
				c.setTime(dcSent.getDate());
				c.add(Calendar.DATE, days);
				dcReceived.setDate(c.getTime());
			} else if (dcReceived.getDate() != null) {
				Calendar c = Calendar.getInstance();
				c.setTime(dcReceived.getDate());
				c.add(Calendar.DATE, -1 * days);
				dcSent.setDate(c.getTime());
			}
		}
	}

	/**
	 * Runs when the user picks a partner. Partner and default address go onto the transfer right
	 * away, not at save, so Cancel keeps this change, and any address stored earlier is replaced
	 * by the default.
	 */
	protected void selectPartner(Person person) {
		this.setAddress(person, person.getDefaultAddress());

		transfer.setPartner(person);
		transfer.setAddressOfPartner(person.getDefaultAddress());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lorlabex.pkv.ui.CardListListener#addCard(de.lorlabex.pkv.model.Card)
	 */
	@Override
	public void addCard(Card card) {
		// Links the card both ways, then saves the card through the card storage at once, whatever
		// the dialog result turns out to be.
		transfer.getCards().add(card);
		card.setTransfer(transfer);

		StorageManager.getDefault().getStorage(Card.class).save(card);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.lorlabex.pkv.ui.CardListListener#removeCard(de.lorlabex.pkv.model.Card)
	 */
	@Override
	public void removeCard(Card card) {
		// Clears the card's link to this transfer and saves the card immediately, independent of
		// Save or Cancel.
		transfer.getCards().remove(card);
		card.setTransfer(null);

		StorageManager.getDefault().getStorage(Card.class).save(card);
	}
	
	private void save() {
		// Partner and partner address are not copied here; selectPartner has already written them.
		transfer.setTransferId(txtTransferID.getText());
		transfer.setPrivateSwap(chkPrivateSwap.isSelected());
		transfer.setSent(chkIsSent.isSelected());
		transfer.setDateSent(dcSent.getDate());
		transfer.setDateReceived(dcReceived.getDate());
		transfer.setDateExpired(dcExpired.getDate());
		// Reads the combo's editor rather than its selection, so a typed tag that is not in the
		// list is kept.
		transfer.setTag(cmbTag.getEditor().getItem().toString());
		Transfer selectedParent = (Transfer) cmbParent.getModel()
				.getSelectedItem();
		
		// Identity comparison with the placeholder created in loadData. A real transfer whose id
		// equals the placeholder text still counts as a parent. Nothing is selected when the
		// stored parent is no longer listed, and then the parent id stays.
		if (selectedParent == noSelection) {
			transfer.setParentId(null);
		} else if (selectedParent != null) {
			transfer.setParentId(selectedParent.getTransferId());
		}

		transfer.setRelated(txtRelated.getText());
		transfer.setComment(txtComments.getText());

		// With no user selected, the transfer's user is set to null.
		transfer.setUser((Person) cmbUser.getModel().getSelectedItem());

		// The transfer is not written to storage here; only the result is recorded. Hiding the
		// modal dialog returns control to the code that showed it.
		this.setDialogResult(DIALOGRESULT_OK);
		this.setVisible(false);
		
	}

	private void cancel() {
		// No field is copied back, but partner, address and card changes made during editing
		// remain in place.
		this.setDialogResult(DIALOGRESULT_CANCEL);
		this.setVisible(false);
	}

}
