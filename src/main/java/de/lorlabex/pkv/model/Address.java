/*
 * Holds one postal address as plain text fields, together with the Person it belongs to. The id
 * and the created and modified dates come from AbstractEntity.
 */
package de.lorlabex.pkv.model;

/**
 * A postal address of a person.
 */
public class Address extends AbstractEntity {

	private String street;
	private String zip;
	private String city;
	private String state;
	private String country;
	/**
	 * setPerson only assigns this field: it does not add the address to Person.getAddresses() or
	 * make it the default address.
	 */
	private Person person;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}
}
