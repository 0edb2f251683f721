/*
 * Starts the program on its home folder and checks, in one test, the data folders it creates, the
 * three demo persons with their addresses, the two demo transfers and their links to those
 * persons, and what the main window shows first. Persons and transfers go into maps keyed by
 * username and transfer id, so the assertions don't depend on the order getAll returns.
 */
package de.lorlabex.pkv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.Transfer;
import de.lorlabex.pkv.ui.MainWindow;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.JTextPane;

import org.junit.Test;

public class ProgramTest {

	@Test
	public void startsOnAnEmptyHomeWithTheDemoData() throws Exception {
		MainWindow window = Gui.start();

		File data = new File(System.getProperty("user.home"), ".PKV");
		// PKV.db must be a directory, not a single file, for this to pass.
		assertTrue(new File(data, "PKV.db").isDirectory());
		assertTrue(new File(data, "images").isDirectory());
		assertEquals(Arrays.asList(3), Gui.query("SELECT COUNT(*) FROM Person"));

		Map<String, Person> persons = new HashMap<String, Person>();
		for (Person p : Gui.storage(Person.class).getAll()) {
			persons.put(p.getUsername(), p);
		}
		assertEquals(3, persons.size());
		Person user1 = persons.get("User1");
		assertTrue(user1.isOwnAccount());
		assertEquals(2, user1.getAddresses().size());
		assertEquals("Musterstadt", user1.getDefaultAddress().getCity());
		assertEquals("Finnland", persons.get("User2").getDefaultAddress().getCountry());
		assertEquals("USA", persons.get("User3").getDefaultAddress().getCountry());

		Map<String, Transfer> transfers = new HashMap<String, Transfer>();
		for (Transfer t : Gui.storage(Transfer.class).getAll()) {
			transfers.put(t.getTransferId(), t);
		}
		assertEquals(2, transfers.size());
		assertEquals(user1, transfers.get("DE-123456").getUser());
		assertEquals(persons.get("User2"), transfers.get("DE-123456").getPartner());
		assertEquals(persons.get("User2").getDefaultAddress(), transfers.get("DE-123456").getAddressOfPartner());
		assertEquals(user1, transfers.get("DE-99999").getUser());
		assertEquals(persons.get("User3"), transfers.get("DE-99999").getPartner());

		assertEquals("PKV", Gui.edt(window::getTitle));
		JTable table = Gui.field(window, "table");
		// The table lists the transfers by id in this order, and row 0 becomes selected without a
		// click, so the details pane is read only after that selection is seen.
		assertEquals(Arrays.asList("DE-123456", "DE-99999"), Gui.column(table, 0));
		Gui.waitFor("the first row's details", () -> table.getSelectedRow() == 0);
		JTextPane details = Gui.field(window, "textPane");
		String text = Gui.edt(details::getText);
		assertTrue(text, text.contains("DE-123456") && text.contains("User2") && text.contains("Finnland"));
	}
}
