package de.lorlabex.pkv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A swap partner or one of the own accounts, with its addresses.
 */
public class Person extends AbstractEntity {

	private String username;
	private String name;
	private String mail;
	private boolean ownAccount;
	private boolean deleted;
	private Address defaultAddress;
	private List<Address> addresses = new ArrayList<Address>();

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public boolean isOwnAccount() {
		return ownAccount;
	}

	public void setOwnAccount(boolean ownAccount) {
		this.ownAccount = ownAccount;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Address getDefaultAddress() {
		return defaultAddress;
	}

	public void setDefaultAddress(Address defaultAddress) {
		this.defaultAddress = defaultAddress;
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	/**
	 * PersonComboBoxModel hands the Person itself to the combo box, which draws it as this text.
	 */
	@Override
	public String toString() {
		return username;
	}
}
