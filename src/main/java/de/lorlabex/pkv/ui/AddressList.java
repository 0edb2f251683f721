/*
 * Shows a panel of address cards, each an AddressBox wrapped in an OverlayBox, with an image
 * button after them that adds a new address. Three maps link each Address to its box, each box to
 * its overlay and each overlay back to its address, and every add and remove has to update all
 * three. A double-click edits a card, a popup menu makes it the default or removes it, and each
 * change is reported to registered AddressListListeners. The default address is the one whose
 * overlay is active.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.model.IStorage;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.model.Transfer;
import de.lorlabex.pkv.ui.base.BaseDialog;
import de.lorlabex.pkv.ui.base.ExtendedFlowLayout;
import de.lorlabex.pkv.ui.base.ImageBox;
import de.lorlabex.pkv.ui.base.OverlayBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class AddressList extends JComponent {

	private static final long serialVersionUID = 1L;

	private final Map<Address, AddressBox> addressMap = new HashMap<>();
	private final Map<AddressBox, OverlayBox> overlayMap = new HashMap<>();
	/**
	 * Mouse handlers and menu actions only know the overlay, so this reverse map is how they find
	 * the address.
	 */
	private final Map<OverlayBox, Address> backMap = new HashMap<>();
	private Address defaultAddress;

	private JPanel pnlAddresses;
	private JPopupMenu popupAddress;

	/**
	 * Holds the overlay the popup menu was last opened on; both menu actions read it to know which
	 * address to act on.
	 */
	private OverlayBox selectedBox = null;

	private final EventListenerList addressListListeners = new EventListenerList();

	public synchronized void addAddressListListener(AddressListListener l) {
		if (l == null) {
			return;
		}

		addressListListeners.add(AddressListListener.class, l);
	}

	public synchronized void removeAddressListListener(AddressListListener l) {
		if (l == null) {
			return;
		}
		addressListListeners.remove(AddressListListener.class, l);
	}

	private void fireEventAddAddress(Address newAddress) {
		// getListeners returns an array of the listeners registered at call time, so adding or
		// removing one during dispatch only affects later events.
		for (AddressListListener listener : addressListListeners
				.getListeners(AddressListListener.class)) {
			listener.addAddress(newAddress);
		}
		System.out.println("Added a new address..."); //$NON-NLS-1$
	}

	private void fireEventChangeAddress(Address address) {
		for (AddressListListener listener : addressListListeners
				.getListeners(AddressListListener.class)) {
			listener.changeAddress(address);
		}
		System.out.println("Changed an address..."); //$NON-NLS-1$
	}

	private void fireEventRemoveAddress(Address address) {
		for (AddressListListener listener : addressListListeners
				.getListeners(AddressListListener.class)) {
			listener.removeAddress(address);
		}
		System.out.println("Removed an address..."); //$NON-NLS-1$
	}

	private void fireEventDefaultAddressChanged(Address defaultAddress) {
		for (AddressListListener listener : addressListListeners
				.getListeners(AddressListListener.class)) {
			listener.defaultAddressChanged(defaultAddress);
		}
		System.out.println("Set an address as default..."); //$NON-NLS-1$
	}

	public AddressList() {
		initializeComponents();

	}

	private void removeAddress(@SuppressWarnings("hiding") Address address) {
		IStorage<Transfer> transferStorage = StorageManager.getDefault()
				.getStorage(Transfer.class);

		// An address that any stored transfer uses as its partner address is not removed; the user
		// gets a message and nothing changes.
		if (transferStorage.get("Partner_Address_ID=" + address.getId()).size() > 0) { //$NON-NLS-1$
			JOptionPane.showMessageDialog(this,
					Messages.getString("AddressList.AddressInUse")); //$NON-NLS-1$
			return;
		}

		AddressBox ab = addressMap.get(address);
		OverlayBox ob = overlayMap.get(ab);
		pnlAddresses.remove(ob);
		if (address == defaultAddress) {
			// The overlay is already gone, so the count includes only the add button and the other
			// cards. Example: [B, A, add] with default A leaves [B, add], count 2, and B at index
			// 0 becomes the default; [A, add] leaves only the add button, so the default becomes
			// null.
			if (pnlAddresses.getComponentCount() > 1) {
				OverlayBox firstOverlay = (OverlayBox) pnlAddresses.getComponent(0);
				Address firstAddress = backMap.get(firstOverlay);
				// setDefault runs before the map entries are removed because it looks up the old
				// default's overlay through them to deactivate it.
				setDefault(firstAddress);
			} else {
				setDefault(null);
			}
		}

		pnlAddresses.revalidate();
		pnlAddresses.repaint();
		addressMap.remove(address);
		overlayMap.remove(ab);
		backMap.remove(ob);

		fireEventRemoveAddress(address);
	}

	/**
	 * The new address is kept only if the editor returns DIALOGRESULT_OK. The first address added
	 * becomes the default.
	 */
	private void addNew() {
		System.out.println("Add new address..."); //$NON-NLS-1$
		Address address = new Address();
		AddressEditor addressEditor = new AddressEditor(
				(Window) SwingUtilities.getRoot(this), address);
		addressEditor.setVisible(true);
		if (addressEditor.getDialogResult() == BaseDialog.DIALOGRESULT_OK) {
			System.out.println(address.getCountry());
			// addAddress must run before setDefault, which finds the new address's overlay through
			// the maps.
			addAddress(address);
			fireEventAddAddress(address);
			if (defaultAddress == null) {
				setDefault(address);
			}
		}
	}

	/**
	 * A non-null address must already have been added, since its overlay is found through the
	 * maps. The old default's overlay is deactivated first, and listeners are notified even when
	 * the new default is null.
	 */
	public void setDefault(Address address) {
		if (defaultAddress != null) {
			AddressBox ab = addressMap.get(defaultAddress);
			OverlayBox ob = overlayMap.get(ab);
			ob.setActive(false);
		}

		defaultAddress = address;
		if (address != null) {
			AddressBox nab = addressMap.get(defaultAddress);
			OverlayBox nob = overlayMap.get(nab);
			nob.setActive(true);
		}
		fireEventDefaultAddressChanged(defaultAddress);
	}

	private void doubleClicked(OverlayBox ob) {
		Address address = backMap.get(ob);
		AddressEditor addressEditor = new AddressEditor(
				(Window) SwingUtilities.getRoot(this), address);
		addressEditor.setVisible(true);
		if (addressEditor.getDialogResult() == BaseDialog.DIALOGRESULT_OK) {
			System.out.println(address.getCountry());
			AddressBox ab = addressMap.get(address);
			// The editor changed the shared Address in place, so the box only needs to render its
			// text again.
			ab.setAddress(address);
			this.fireEventChangeAddress(address);
		}
	}

	public void addAddress(@SuppressWarnings("hiding") Address address) {
		AddressBox abAddress = null;
		OverlayBox overlay = null;
		try {
			abAddress = new AddressBox(address);
			overlay = new OverlayBox(abAddress);
			// The checkmark image the overlay draws is loaded relative to the CardEditor class's
			// package.
			overlay.setImage(ImageIO.read(CardEditor.class
					.getResource("CheckMark.png"))); //$NON-NLS-1$
			overlay.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.isConsumed()) {
						return;
					}
					if (e.getClickCount() == 2) {
						doubleClicked((OverlayBox) e.getComponent());
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					handlePopup(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					handlePopup(e);
				}

				// The popup trigger is checked on both press and release because platforms differ
				// in which of the two events carries it.
				private void handlePopup(MouseEvent e) {
					if (e.isPopupTrigger()) {
						selectedBox = (OverlayBox) e.getComponent();
						popupAddress.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		addressMap.put(address, abAddress);
		overlayMap.put(abAddress, overlay);
		backMap.put(overlay, address);

		// Inserting at index 0 keeps the add button last and puts the newest card first.
		pnlAddresses.add(overlay, 0);
		pnlAddresses.revalidate();
	}

	public void addAddresses(List<Address> addresses) {
		for (Address address : addresses) {
			addAddress(address);
		}
	}

	private void initializeComponents() {
		setLayout(new BorderLayout());

		JScrollPane scrollPane = new JScrollPane();
		scrollPane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane, BorderLayout.CENTER);

		pnlAddresses = new JPanel();
		pnlAddresses.setBackground(Color.WHITE);
		scrollPane.setViewportView(pnlAddresses);
		pnlAddresses.setLayout(new ExtendedFlowLayout(FlowLayout.LEADING, 5, 5));

		ImageBox btnAddImage = new ImageBox();
		btnAddImage.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Any click on the add image opens the editor for a new address.
				addNew();
			}
		});
		btnAddImage.setIcon(new ImageIcon(CardEditor.class
				.getResource("/de/lorlabex/pkv/ui/add_img.png"))); //$NON-NLS-1$
		btnAddImage.setText(""); //$NON-NLS-1$
		pnlAddresses.add(btnAddImage);

		// PopUp
		popupAddress = new JPopupMenu();
		JMenuItem miDefault;
		popupAddress.add(miDefault = new JMenuItem(
				Messages.getString("AddressList.SetAsDefault"))); //$NON-NLS-1$
		miDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Address address = backMap.get(selectedBox);
				setDefault(address);
			}
		});
		popupAddress.addSeparator();

		JMenuItem miRemove;
		popupAddress.add(miRemove = new JMenuItem(
				Messages.getString("AddressList.Remove"))); //$NON-NLS-1$
		miRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Address address = backMap.get(selectedBox);
				removeAddress(address);
			}
		});
	}

}
