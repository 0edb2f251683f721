/*
 * Drives the address management window and its person and address editors against the demo
 * persons, checking the table, the details pane and the Person and Address rows. open waits until
 * the table has rows, newPerson opens an editor on an empty person, and addAddress fills and saves
 * one address through the add tile of an editor's list. Each test disposes the management window,
 * and persons made here use their own usernames or cities, so later tests still find the three
 * demo persons unchanged.
 */
package de.lorlabex.pkv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lorlabex.pkv.Gui;
import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.ui.base.ImageBox;
import de.lorlabex.pkv.ui.base.OverlayBox;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;

import org.junit.Test;

public class PersonTest extends ProgramWindowTest {

	private static PersonManagement open() throws Exception {
		Gui.click(window, "Adressverwaltung");
		PersonManagement management = Gui.window(PersonManagement.class);
		JTable table = Gui.field(management, "table");
		Gui.waitFor("the persons", () -> table.getRowCount() > 0);
		return management;
	}

	/**
	 * Opens PersonEditor on a new person through the add button.
	 */
	private static PersonEditor newPerson(PersonManagement management) {
		Gui.click(management, "+");
		return Gui.window(PersonEditor.class);
	}

	/**
	 * Adds an address through the add tile and AddressEditor; city and country are typed or chosen
	 * in their lists.
	 */
	private static void addAddress(AddressList list, String street, String city, String country) throws Exception {
		// City goes in as typed text through the combo box editor, so a city not yet stored can be
		// entered; country is picked as an item.
		Gui.mouse(Gui.edt(() -> Gui.find(list, ImageBox.class)), 1, false);
		AddressEditor editor = Gui.window(AddressEditor.class);
		Gui.run(() -> {
			((JTextArea) Gui.field(editor, "txtStreet")).setText(street);
			((JComboBox<?>) Gui.field(editor, "cmbCity")).getEditor().setItem(city);
			((JComboBox<?>) Gui.field(editor, "cmbCountry")).setSelectedItem(country);
		});
		Gui.click(editor, "Speichern");
		Gui.waitFor("the address editor to close", () -> !editor.isShowing());
	}

	@Test
	public void listsAndSearchesThePersonsAndShowsTheSelectedOne() throws Exception {
		PersonManagement management = open();
		JTable table = Gui.field(management, "table");
		// containsAll leaves room for persons other tests add.
		assertTrue(Gui.column(table, 0).containsAll(Arrays.asList("User1", "User2", "User3")));
		// a field of an address
		Gui.type(Gui.field(management, "searchField"), "MUSTERSTADT");
		assertEquals(Arrays.asList("User1"), Gui.column(table, 0));
		String details = Gui.text(Gui.field(management, "textPane"));
		for (String part : new String[] { "User1", "Max M.", "Musterstraße 4", "Musterstadt", "Hinzugefügt am",
				"Eigener Account" }) {
			assertTrue(part + " in " + details, details.contains(part));
		}
		Gui.type(Gui.field(management, "searchField"), "User3");
		assertEquals(Arrays.asList("User3"), Gui.column(table, 0));
		details = Gui.text(Gui.field(management, "textPane"));
		// User3 is not the own account, so that note must be absent.
		assertTrue(details, details.contains("USA") && !details.contains("Eigener Account"));
		Gui.run(management::dispose);
	}

	@Test
	public void addStoresThePersonWithItsAddressesAndDefault() throws Exception {
		PersonManagement management = open();
		PersonEditor editor = newPerson(management);
		AddressList list = Gui.field(editor, "addressList");
		Gui.run(() -> ((JTextField) Gui.field(editor, "txtUsername")).setText("User7"));

		// This first editor only checks that the city and country lists offer the demo values,
		// then is cancelled.
		Gui.mouse(Gui.edt(() -> Gui.find(list, ImageBox.class)), 1, false);
		AddressEditor first = Gui.window(AddressEditor.class);
		List<Object> cities = Gui.items(Gui.field(first, "cmbCity"));
		assertTrue(cities.containsAll(Arrays.asList("Musterhausen", "Musterstadt")));
		assertTrue(Gui.items(Gui.field(first, "cmbCountry")).containsAll(Arrays.asList("Finnland", "USA")));
		Gui.click(first, "Abbrechen");
		addAddress(list, "Hauptstraße 1", "Neustadt", "Finnland");
		// The first address becomes the default; the second goes in front as tile 0, unmarked.
		OverlayBox neustadt = Gui.tiles(list).get(0);
		assertTrue(Gui.isMarked(neustadt));
		addAddress(list, "Nebenweg 2", "Altdorf", "USA");
		OverlayBox altdorf = Gui.tiles(list).get(0);
		assertFalse(Gui.isMarked(altdorf));

		// The edited address reaches the database at once, before the person is saved.
		Gui.mouse(altdorf, 2, false);
		AddressEditor change = Gui.window(AddressEditor.class);
		Gui.run(() -> ((JComboBox<?>) Gui.field(change, "cmbCity")).getEditor().setItem("Altstadt"));
		Gui.click(change, "Speichern");
		Gui.waitFor("the changed tile", () -> Gui.find(altdorf, AddressBox.class).getText().contains("Altstadt"));
		assertEquals(Arrays.asList("Altstadt"), Gui.query("SELECT City FROM Address WHERE Street = 'Nebenweg 2'"));

		Gui.popup(altdorf, "Als Standard festlegen");
		Gui.waitFor("the new default", () -> Gui.isMarked(altdorf) && !Gui.isMarked(neustadt));
		Gui.popup(altdorf, "Entfernen");
		Gui.waitFor("the tile to go", () -> Gui.tiles(list).size() == 1);
		// the remaining address becomes the default
		assertTrue(Gui.isMarked(neustadt));
		// Removing an address deletes its row at once, before the person is saved.
		assertEquals(Collections.emptyList(), Gui.query("SELECT ID FROM Address WHERE Street = 'Nebenweg 2'"));

		Gui.click(editor, "Speichern");
		JTable table = Gui.field(management, "table");
		Gui.waitFor("the new row", () -> table.getSelectedRow() >= 0
				&& "User7".equals(table.getValueAt(table.getSelectedRow(), 0)));
		// The join checks that the person's default Address_ID points at Neustadt and that this
		// address belongs to the person.
		assertEquals(Arrays.asList("Neustadt"), Gui.query("SELECT a.City FROM Person p JOIN Address a "
				+ "ON a.ID = p.Address_ID AND a.Person_ID = p.ID WHERE p.Username = 'User7'"));
		Gui.run(management::dispose);
	}

	@Test
	public void editKeepsTheOwnUsernameAndAnAddressThatATransferUses() throws Exception {
		PersonManagement management = open();
		JTable table = Gui.field(management, "table");
		Gui.doubleClick(table, "User2");
		PersonEditor editor = Gui.window(PersonEditor.class);
		AddressList list = Gui.field(editor, "addressList");
		// User2's only address is the one a demo transfer uses, so removal is refused with a
		// message and the tile stays.
		Gui.popup(Gui.tiles(list).get(0), "Entfernen");
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("von einem Tausch verwendet"));
		assertEquals(1, Gui.tiles(list).size());

		Gui.run(() -> ((JTextField) Gui.field(editor, "txtName")).setText("Marta Meier"));
		// The row to watch is found by username, as the table's order isn't fixed here.
		AtomicBoolean rowUpdated = Gui.watch(table, TableModelEvent.UPDATE, Gui.column(table, 0).indexOf("User2"));
		Gui.click(editor, "Speichern");
		Gui.waitFor("the editor to close", () -> !editor.isShowing());
		assertTrue(rowUpdated.get());
		assertEquals(Arrays.asList("Marta Meier"), Gui.query("SELECT Name FROM Person WHERE Username = 'User2'"));
		assertTrue(Gui.text(Gui.field(management, "textPane")).contains("Marta Meier"));
		assertEquals(Arrays.asList(1), Gui.query("SELECT COUNT(*) FROM Address a JOIN Person p ON p.ID = a.Person_ID "
				+ "WHERE p.Username = 'User2'"));
		Gui.run(management::dispose);
	}

	@Test
	public void anEmptyOrAnotherPersonsUsernameIsRefused() throws Exception {
		PersonManagement management = open();
		PersonEditor editor = newPerson(management);
		Gui.click(editor, "Speichern");
		// Two refusals in turn, an empty username and then one another person has; the editor
		// stays open after each.
		assertEquals("Sie müssen einen Benutzernamen eingeben", Gui.answer(JOptionPane.OK_OPTION));
		Gui.run(() -> ((JTextField) Gui.field(editor, "txtUsername")).setText("User3"));
		Gui.click(editor, "Speichern");
		assertEquals("Dieser User ist schon in der Datenbank vorhanden", Gui.answer(JOptionPane.OK_OPTION));
		assertTrue(Gui.edt(editor::isShowing));
		Gui.click(editor, "Abbrechen");
		Gui.waitFor("the editor to close", () -> !editor.isShowing());
		assertEquals(Arrays.asList(1), Gui.query("SELECT COUNT(*) FROM Person WHERE Username = 'User3'"));
		Gui.run(management::dispose);
	}

	@Test
	public void removeIsRefusedWhileATransferNamesThePersonAndOtherwiseDeletesItsAddresses() throws Exception {
		// a new default address is stored with the person
		Person person = new Person();
		person.setUsername("User8");
		Address address = new Address();
		address.setCity("Irgendwo");
		address.setPerson(person);
		person.getAddresses().add(address);
		person.setDefaultAddress(address);
		// Saved through storage, not the editor, so the join below checks that storage writes both
		// the default address id and the address's person link.
		Gui.storage(Person.class).save(person);
		assertEquals(Arrays.asList("Irgendwo"), Gui.query("SELECT a.City FROM Person p JOIN Address a "
				+ "ON a.ID = p.Address_ID AND a.Person_ID = p.ID WHERE p.Username = 'User8'"));

		PersonManagement management = open();
		JTable table = Gui.field(management, "table");
		// User3 is a partner in a demo transfer, so removal is refused; User8 has none and goes,
		// with its address, after a yes.
		Gui.select(table, 0, "User3");
		Gui.click(management, "-");
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("von einem Tausch verwendet"));
		assertTrue(Gui.column(table, 0).contains("User3"));

		Gui.select(table, 0, "User8");
		Gui.click(management, "-");
		Gui.answer(JOptionPane.YES_OPTION);
		Gui.waitFor("the row to go", () -> !Gui.column(table, 0).contains("User8"));
		assertEquals(Collections.emptyList(), Gui.query("SELECT ID FROM Person WHERE Username IN ('User8')"));
		assertEquals(Collections.emptyList(), Gui.query("SELECT ID FROM Address WHERE City = 'Irgendwo'"));
		assertEquals(Arrays.asList(1), Gui.query("SELECT COUNT(*) FROM Person WHERE Username = 'User3'"));
		Gui.run(management::dispose);
	}

	@Test
	public void cancellingOrClosingANewPersonDeletesTheAddressesStoredMeanwhile() throws Exception {
		PersonManagement management = open();
		PersonEditor editor = newPerson(management);
		addAddress(Gui.field(editor, "addressList"), "Feldweg 9", "Kleinstadt", "USA");
		// The address row is written as soon as the address editor saves, though the person isn't
		// stored yet; cancelling or closing the person editor must delete it again.
		assertEquals(Arrays.asList("Feldweg 9"), Gui.query("SELECT Street FROM Address WHERE City = 'Kleinstadt'"));
		Gui.click(editor, "Abbrechen");
		Gui.waitFor("the editor to close", () -> !editor.isShowing());
		assertEquals(Collections.emptyList(), Gui.query("SELECT Street FROM Address WHERE City = 'Kleinstadt'"));

		PersonEditor closed = newPerson(management);
		addAddress(Gui.field(closed, "addressList"), "Feldweg 10", "Kleinstadt", "USA");
		Gui.close(closed);
		assertEquals(Collections.emptyList(), Gui.query("SELECT Street FROM Address WHERE City = 'Kleinstadt'"));
		Gui.run(management::dispose);
	}
}
