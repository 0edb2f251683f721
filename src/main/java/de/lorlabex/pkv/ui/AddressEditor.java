/*
 * Builds an application-modal form with a multi-line street area, a zip field and editable combo
 * boxes for city, state and country, and copies the given address into them. Outside designer mode
 * the combos first receive suggestion lists from the address storage, and only then are the
 * address values selected. Save and Cancel end the dialog through save and cancel; because the
 * dialog is modal, a caller's setVisible(true) returns only once the dialog is hidden or closed.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.model.AddressStorage;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.ui.base.BaseDialog;
import de.lorlabex.pkv.ui.base.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that edits the given Address in place. Save writes the fields back and sets
 * DIALOGRESULT_OK. Cancel sets DIALOGRESULT_CANCEL and leaves the address untouched.
 */
public class AddressEditor extends BaseDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * The dialog keeps no copy of the address, and its fields are written only in save, so a
	 * caller sees changes only after Save.
	 */
	private final Address address;

	private JTextArea txtStreet;
	private JTextField txtZip;
	private JComboBox cmbCity;
	private JComboBox cmbState;
	private JComboBox cmbCountry;

	public AddressEditor(Window owner, Address address) {
		super(owner);
		initializeComponents();
		this.address = address;

		if (!UIUtilities.isDesignerMode()) {
			// loadData replaces the combo models, so it must run before the selections below; a
			// selection made on the old model would be lost with it.
			loadData();
		}

		txtStreet.setText(address.getStreet());
		txtZip.setText(address.getZip());

		// The value is set on the model directly, and a DefaultComboBoxModel accepts it even when
		// it is not one of the listed suggestions.
		cmbCity.getModel().setSelectedItem(address.getCity());
		cmbState.getModel().setSelectedItem(address.getState());
		cmbCountry.getModel().setSelectedItem(address.getCountry());
	}

	private void loadData() {
		// The storage registered for Address is cast to AddressStorage; any other storage type
		// would throw ClassCastException here.
		AddressStorage addressStorage = (AddressStorage) StorageManager
				.getDefault().getStorage(Address.class);

		cmbCity.setModel(new DefaultComboBoxModel<String>(addressStorage
				.getAllCities()));
		cmbState.setModel(new DefaultComboBoxModel<String>(addressStorage
				.getAllStates()));
		cmbCountry.setModel(new DefaultComboBoxModel<String>(addressStorage
				.getAllCountries()));
	}

	private void save() {
		address.setStreet(txtStreet.getText());
		address.setZip(txtZip.getText());
		// Each value is read from the combo's editor, so text typed but not chosen from the list
		// is saved as well.
		address.setCity(cmbCity.getEditor().getItem().toString());
		address.setState(cmbState.getEditor().getItem().toString());
		address.setCountry(cmbCountry.getEditor().getItem().toString());

		// Callers treat DIALOGRESULT_OK as saved and ignore any other value.
		setDialogResult(DIALOGRESULT_OK);
		setVisible(false);
	}

	private void cancel() {
		// Only the result is set; the address keeps its old values because nothing is copied back.
		setDialogResult(DIALOGRESULT_CANCEL);
		setVisible(false);
	}

	private void initializeComponents() {
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing through the window frame disposes the dialog without calling cancel, so no
		// result is set on that path.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle(Messages.getString("AddressEditor.Title")); //$NON-NLS-1$
		setBounds(100, 100, 379, 329);
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		contentPane.add(panel);
		SpringLayout sl_panel = new SpringLayout();
		// The rows are chained from the bottom up: country is pinned 10 px above the panel's
		// bottom edge, each label sits just above its field, and each field row ends 6 px above
		// the next row's label.
		panel.setLayout(sl_panel);

		JLabel lblStreet = new JLabel(Messages.getString("AddressEditor.Street")); //$NON-NLS-1$
		sl_panel.putConstraint(SpringLayout.NORTH, lblStreet, 10,
				SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, lblStreet, 10,
				SpringLayout.WEST, panel);
		panel.add(lblStreet);

		JLabel lblZip = new JLabel(Messages.getString("AddressEditor.Zip")); //$NON-NLS-1$
		sl_panel.putConstraint(SpringLayout.WEST, lblZip, 0, SpringLayout.WEST,
				lblStreet);
		panel.add(lblZip);

		cmbCity = new JComboBox();
		cmbCity.setEditable(true);
		sl_panel.putConstraint(SpringLayout.EAST, cmbCity, -5,
				SpringLayout.EAST, panel);
		panel.add(cmbCity);

		JLabel lblState = new JLabel(Messages.getString("AddressEditor.State")); //$NON-NLS-1$
		sl_panel.putConstraint(SpringLayout.NORTH, cmbCity, -28,
				SpringLayout.NORTH, lblState);
		sl_panel.putConstraint(SpringLayout.SOUTH, cmbCity, -6,
				SpringLayout.NORTH, lblState);
		sl_panel.putConstraint(SpringLayout.WEST, lblState, 0,
				SpringLayout.WEST, lblStreet);
		panel.add(lblState);

		cmbState = new JComboBox();
		sl_panel.putConstraint(SpringLayout.NORTH, lblState, -19,
				SpringLayout.NORTH, cmbState);
		sl_panel.putConstraint(SpringLayout.SOUTH, lblState, -5,
				SpringLayout.NORTH, cmbState);
		sl_panel.putConstraint(SpringLayout.WEST, cmbState, 5,
				SpringLayout.WEST, lblState);
		// The state and country combos stop 100 px short of the right edge, while the city combo
		// and the street area reach to 5 px from it.
		sl_panel.putConstraint(SpringLayout.EAST, cmbState, -100,
				SpringLayout.EAST, panel);
		cmbState.setEditable(true);
		panel.add(cmbState);

		JLabel lblCountry = new JLabel(Messages.getString("AddressEditor.Country")); //$NON-NLS-1$
		sl_panel.putConstraint(SpringLayout.NORTH, cmbState, -28,
				SpringLayout.NORTH, lblCountry);
		sl_panel.putConstraint(SpringLayout.SOUTH, cmbState, -6,
				SpringLayout.NORTH, lblCountry);
		sl_panel.putConstraint(SpringLayout.WEST, lblCountry, 0,
				SpringLayout.WEST, lblStreet);
		panel.add(lblCountry);

		cmbCountry = new JComboBox();
		// North -32 and south -10 from the panel's bottom give the country combo a height of 22
		// px; the state, city and zip rows get the same 22 from -28 and -6.
		sl_panel.putConstraint(SpringLayout.NORTH, cmbCountry, -32,
				SpringLayout.SOUTH, panel);
		sl_panel.putConstraint(SpringLayout.SOUTH, cmbCountry, -10,
				SpringLayout.SOUTH, panel);
		// Each label spans from 19 px to 5 px above its field's top edge, so every label is 14 px
		// high.
		sl_panel.putConstraint(SpringLayout.NORTH, lblCountry, -19,
				SpringLayout.NORTH, cmbCountry);
		sl_panel.putConstraint(SpringLayout.SOUTH, lblCountry, -5,
				SpringLayout.NORTH, cmbCountry);
		sl_panel.putConstraint(SpringLayout.EAST, cmbCountry, -100,
				SpringLayout.EAST, panel);
		cmbCountry.setEditable(true);
		sl_panel.putConstraint(SpringLayout.WEST, cmbCountry, 5,
				SpringLayout.WEST, lblCountry);
		panel.add(cmbCountry);

		txtZip = new JTextField();
		sl_panel.putConstraint(SpringLayout.NORTH, lblZip, -19,
				SpringLayout.NORTH, txtZip);
		sl_panel.putConstraint(SpringLayout.SOUTH, lblZip, -5,
				SpringLayout.NORTH, txtZip);
		sl_panel.putConstraint(SpringLayout.NORTH, txtZip, -28,
				SpringLayout.NORTH, lblState);
		// The zip field starts 15 px from the left edge and ends 45 px past the right edge of the
		// zip label.
		sl_panel.putConstraint(SpringLayout.WEST, txtZip, 15,
				SpringLayout.WEST, panel);
		sl_panel.putConstraint(SpringLayout.SOUTH, txtZip, -6,
				SpringLayout.NORTH, lblState);
		sl_panel.putConstraint(SpringLayout.EAST, txtZip, 45,
				SpringLayout.EAST, lblZip);
		panel.add(txtZip);
		txtZip.setColumns(10);

		JLabel lblCity = new JLabel(Messages.getString("AddressEditor.City")); //$NON-NLS-1$
		// The city label sits 53 px right of the zip label on the same top line, so city shares
		// the zip row.
		sl_panel.putConstraint(SpringLayout.WEST, lblCity, 53,
				SpringLayout.EAST, lblZip);
		sl_panel.putConstraint(SpringLayout.WEST, cmbCity, 5,
				SpringLayout.WEST, lblCity);
		sl_panel.putConstraint(SpringLayout.NORTH, lblCity, 0,
				SpringLayout.NORTH, lblZip);
		panel.add(lblCity);

		JScrollPane scrStreet = new JScrollPane();
		// The scroll pane takes the text-field border and the area's own border is removed, so the
		// street input shows a single border like the other fields.
		scrStreet.setBorder(UIManager.getBorder("TextField.border"));
		txtStreet = new JTextArea();
		txtStreet.setFont(txtZip.getFont());
		// The street area runs from the street label, which is pinned to the top, down to the
		// bottom-anchored zip label, so it takes up any extra height when the dialog grows.
		sl_panel.putConstraint(SpringLayout.SOUTH, scrStreet, -6,
				SpringLayout.NORTH, lblZip);
		txtStreet.setBorder(null);
		scrStreet.setViewportView(txtStreet);
		sl_panel.putConstraint(SpringLayout.NORTH, scrStreet, 6,
				SpringLayout.SOUTH, lblStreet);
		sl_panel.putConstraint(SpringLayout.WEST, scrStreet, 5,
				SpringLayout.WEST, lblStreet);
		sl_panel.putConstraint(SpringLayout.EAST, scrStreet, -5,
				SpringLayout.EAST, panel);
		panel.add(scrStreet);

		JPanel pnlButton = new JPanel();
		contentPane.add(pnlButton, BorderLayout.SOUTH);
		pnlButton.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		JButton btnSave = new JButton(Messages.getString("AddressEditor.Save")); //$NON-NLS-1$
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		pnlButton.add(btnSave);

		JButton btnCancel = new JButton(Messages.getString("AddressEditor.Cancel")); //$NON-NLS-1$
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		pnlButton.add(btnCancel);
	}
}
