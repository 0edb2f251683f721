/*
 * Callbacks fired by AddressList after an address is added, edited or removed, and after the
 * default changes.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Address;

import java.util.EventListener;

public interface AddressListListener extends EventListener {

	public void defaultAddressChanged(Address defaultAddress);

	public void addAddress(Address address);
	
	public void removeAddress(Address address);

	public void changeAddress(Address address);
}
