/*
 * Shows one address as a fixed 180 by 120 label with a rounded border. Its text is built from two
 * message templates: the five address fields fill an address template, and that result is placed
 * with font name, font size and width into an outer HTML template.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.ui.base.RoundEdgedBorder;
import de.lorlabex.pkv.ui.base.UIUtilities;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

public class AddressBox extends JLabel {

	private static final long serialVersionUID = 1L;

	public AddressBox(Address address) {
		// The size must be set before setAddress, because the width written into the template is
		// read from getSize; here that gives 180.
		setSize(180, 120);
		setBorder(new RoundEdgedBorder());
		setAddress(address);
	}

	public void setAddress(Address address) {
		final String template = Messages
				.getString("AddressBox.htmlTemplate"); //$NON-NLS-1$
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put("fontName", getFont().getFamily()); //$NON-NLS-1$
		valueMap.put("fontSize", "" + getFont().getSize()); //$NON-NLS-1$ //$NON-NLS-2$
		valueMap.put("width", "" + getSize().width); //$NON-NLS-1$ //$NON-NLS-2$

		final String addressTemplate = Messages
				.getString("PersonManagement.addressTemplate"); //$NON-NLS-1$

		Map<String, String> addressMap = new HashMap<String, String>();
		// A null address still renders the template, with each of the five fields mapped to null.
		addressMap.put("City", address != null ? address.getCity() : null); //$NON-NLS-1$
		addressMap.put("State", address != null ? address.getState() : null); //$NON-NLS-1$
		addressMap.put("Street", address != null ? address.getStreet() : null); //$NON-NLS-1$
		addressMap.put("Country", address != null ? address.getCountry() : null); //$NON-NLS-1$
		addressMap.put("Zip", address != null ? address.getZip() : null); //$NON-NLS-1$

		valueMap.put("Address", UIUtilities.parseTemplate(addressTemplate, addressMap)); //$NON-NLS-1$

		setText(UIUtilities.parseTemplate(template, valueMap));
		repaint();
	}
	
	@Override
	public Dimension getMinimumSize() {
		// Reporting the current size as both minimum and preferred size keeps layout managers from
		// resizing the box to fit its text.
		return getSize();
	}
	
	@Override
	public Dimension getPreferredSize() {
			return getSize();
	}
}
