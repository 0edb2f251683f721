/*
 * Drives the transfer list of the main window and the transfer editor as a user would: searching,
 * selecting, adding, editing, attaching cards and deleting, then checks the table, the details
 * pane and the database. The table field is looked up once and shared by all tests, while search
 * types into the search field and details reads the details pane. Every test works in the one
 * program started for the class, so each one stores transfers under its own id and searches for it
 * before looking at the table. saveTransfer writes fixtures straight through storage, and date
 * builds midnight-based dates in 2026 for exact comparisons.
 */
package de.lorlabex.pkv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.lorlabex.pkv.Gui;
import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.model.Card;
import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.PersonStorage;
import de.lorlabex.pkv.model.Transfer;
import de.lorlabex.pkv.ui.base.ImageBox;

import com.toedter.calendar.JDateChooser;

import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransferTest extends ProgramWindowTest {

	private static JTable table;

	@BeforeClass
	public static void findTable() {
		table = Gui.field(window, "table");
	}

	private static void search(String text) throws Exception {
		Gui.type(Gui.field(window, "searchField"), text);
	}

	private static String details() throws Exception {
		return Gui.text(Gui.field(window, "textPane"));
	}

	/**
	 * Set once the combo box's model tells its listeners of a change.
	 */
	private static AtomicBoolean told(JComboBox<?> combo) {
		// Only contentsChanged sets the flag; a combo box model reports a change of selection
		// through that event, while items added or removed are ignored.
		AtomicBoolean told = new AtomicBoolean();
		// The listener is added on the event thread, like the other component calls here.
		Gui.run(() -> combo.getModel().addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e) {
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				told.set(true);
			}
		}));
		return told;
	}

	private static Date date(int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// Clearing first also zeroes seconds and milliseconds, so two calls with the same
		// arguments give equal dates; months are zero-based in Calendar, so date(4, 13, 0) is 13
		// April 2026 at midnight.
		c.clear();
		c.set(2026, month - 1, day, hour, 0);
		return c.getTime();
	}

	/**
	 * A transfer from User1 to User3 with the cards on it.
	 */
	private static Transfer saveTransfer(String id, Card... cards) {
		PersonStorage persons = (PersonStorage) Gui.storage(Person.class);
		Transfer t = new Transfer();
		t.setTransferId(id);
		// The first own account is the sender and User3 the partner, with User3's default address
		// on the transfer.
		t.setUser(persons.getOwnAccount().get(0));
		Person partner = persons.get("Username = 'User3'").get(0);
		t.setPartner(partner);
		t.setAddressOfPartner(partner.getDefaultAddress());
		t.setSent(true);
		// The transfer is saved before its cards so that each card can point at a stored transfer.
		Gui.storage(Transfer.class).save(t);
		for (Card c : cards) {
			c.setTransfer(t);
			t.getCards().add(c);
			Gui.storage(Card.class).save(c);
		}
		return t;
	}

	@Test
	public void searchFindsAnyFieldWhateverItsCaseAndClearingListsAll() throws Exception {
		List<Statement> statements = Gui.watchStatements();
		// the partner's address
		search("fINNLAND");
		assertEquals(Arrays.asList("DE-123456"), Gui.column(table, 0));
		search("99999");
		assertEquals(Arrays.asList("DE-99999"), Gui.column(table, 0));
		search("O'Brien");
		assertEquals(Collections.emptyList(), Gui.column(table, 0));
		search("");
		// An empty search lists all transfers again, at least both demo ones.
		assertTrue(Gui.column(table, 0).containsAll(Arrays.asList("DE-123456", "DE-99999")));
		Gui.assertClosed(statements);
	}

	@Test
	public void selectingATransferShowsItsDetailsAndCards() throws Exception {
		// Sent on 1 March and received on 11 March, the details show 10 days.
		Transfer t = saveTransfer("DE-4711", Gui.saveCard("Hafen", 0xff0000));
		t.setDateSent(date(3, 1, 0));
		t.setDateReceived(date(3, 11, 0));
		t.setDateExpired(date(5, 2, 0));
		t.setRelated("Runde 5");
		Gui.storage(Transfer.class).save(t);

		search("DE-4711");
		Gui.waitFor("the details", () -> table.getSelectedRow() == 0);
		String text = details();
		for (String part : new String[] { "DE-4711", "gesendet", "Tage:\n10", "Runde 5", "User1", "User3", "Marco M.",
				"USA" }) {
			assertTrue(part + " in " + text, text.contains(part));
		}
		CardList cards = Gui.field(window, "cardList");
		List<ImageBox> tiles = Gui.edt(() -> Gui.all(cards, ImageBox.class));
		assertEquals(1, tiles.size());
		// The card tile is 200 pixels wide and carries an image loaded from the saved card.
		assertEquals(200, tiles.get(0).getPreferredSize().width);
		assertNotNull(Gui.field(tiles.get(0), "image"));
	}

	@Test
	public void addStoresTheNewTransferAndSelectsItWhileCancelAddsNothing() throws Exception {
		search("");
		// The count after an empty search is the baseline; only DE-5000 may add a row to it.
		int rows = table.getRowCount();
		// an id longer than its column is not stored, and so not listed
		Gui.click(window, "Hinzufügen");
		TransferEditor tooLong = Gui.window(TransferEditor.class);
		Gui.run(() -> ((JTextField) Gui.field(tooLong, "txtTransferID")).setText("DE-1234567890123"));
		Gui.click(tooLong, "Speichern");
		Gui.waitFor("the editor to close", () -> !tooLong.isShowing());

		Gui.click(window, "Hinzufügen");
		TransferEditor editor = Gui.window(TransferEditor.class);
		JTextField days = Gui.field(editor, "txtDays");
		JDateChooser received = Gui.field(editor, "dcReceived");
		Gui.run(() -> {
			((JTextField) Gui.field(editor, "txtTransferID")).setText("DE-5000");
			Gui.pick(Gui.field(editor, "cmbUser"), "User1");
			Gui.pick(Gui.field(editor, "cmbPartner"), "User3");
			((JDateChooser) Gui.field(editor, "dcSent")).setDate(date(4, 1, 0));
			// days typed with one date set fill in the other
			days.setText("12");
			Gui.leave(days);
		});
		// Sent on 1 April plus the 12 days typed gives 13 April as the received date.
		assertEquals(date(4, 13, 0), Gui.edt(received::getDate));
		// The watch expects the insert at index rows, that is at the end of the list.
		AtomicBoolean inserted = Gui.watch(table, TableModelEvent.INSERT, rows);
		Gui.click(editor, "Speichern");
		// The new transfer is selected after saving, which also fills the details pane.
		Gui.waitFor("the new row", () -> table.getSelectedRow() == rows);
		assertTrue(inserted.get());
		assertEquals("DE-5000", Gui.edt(() -> table.getValueAt(rows, 0)));
		assertTrue(details().contains("Marco M."));
		// Besides the date, the query checks that the chosen user and partner were stored as ids.
		assertEquals("[2026-04-13]", Gui.query("SELECT DateReceived FROM Transfer "
				+ "WHERE Transfer_ID = 'DE-5000' AND User_ID IS NOT NULL AND Partner_ID IS NOT NULL").toString());

		Gui.click(window, "Hinzufügen");
		TransferEditor second = Gui.window(TransferEditor.class);
		Gui.run(() -> ((JTextField) Gui.field(second, "txtTransferID")).setText("DE-5001"));
		Gui.click(second, "Abbrechen");
		Gui.waitFor("the editor to close", () -> !second.isShowing());
		// Cancelling the second editor leaves only the one new row and nothing stored under
		// DE-5001.
		assertEquals(rows + 1, table.getRowCount());
		assertEquals(Collections.emptyList(), Gui.query("SELECT ID FROM Transfer WHERE Transfer_ID = 'DE-5001'"));
	}

	@Test
	public void editorOffersTheListsAndStoresTheChanges() throws Exception {
		saveTransfer("DE-5500");
		search("DE-99999");
		Gui.doubleClick(table, "DE-99999");
		TransferEditor editor = Gui.window(TransferEditor.class);
		JComboBox<?> partner = Gui.field(editor, "cmbPartner");
		JComboBox<?> parent = Gui.field(editor, "cmbParent");
		JComboBox<?> tag = Gui.field(editor, "cmbTag");
		JTextPane partnerDetails = Gui.field(editor, "textPane");
		// Only own accounts are offered as user, the other persons as partner, and the parent list
		// starts with the entry for no parent.
		assertEquals(Arrays.asList("User1"), Gui.items(Gui.field(editor, "cmbUser")));
		assertEquals(Arrays.asList("User2", "User3"), Gui.items(partner));
		assertEquals("(keiner)", Gui.items(parent).get(0));
		assertTrue(Gui.items(parent).containsAll(Arrays.asList("DE-123456", "DE-5500")));
		assertTrue(Gui.text(partnerDetails).contains("USA"));

		AtomicBoolean partnerTold = told(partner);
		AtomicBoolean parentTold = told(parent);
		Gui.pick(partner, "User2");
		// Picking another partner refreshes the partner details in the editor at once.
		assertTrue(Gui.text(partnerDetails).contains("Finnland"));
		Gui.run(() -> {
			Gui.pick(partner, "User3");
			((JDateChooser) Gui.field(editor, "dcSent")).setDate(date(3, 1, 0));
			((JDateChooser) Gui.field(editor, "dcReceived")).setDate(date(3, 8, 0));
			Gui.pick(parent, "DE-5500");
			tag.getEditor().setItem("Ostern");
		});
		assertTrue(partnerTold.get() && parentTold.get());
		// 1 March to 8 March gives 7 days, filled in from the two dates.
		assertEquals("7", Gui.edt(((JTextField) Gui.field(editor, "txtDays"))::getText));
		// The search left DE-99999 as the only row, so its update is watched at index 0.
		AtomicBoolean rowUpdated = Gui.watch(table, TableModelEvent.UPDATE, 0);
		Gui.click(editor, "Speichern");
		Gui.waitFor("the details", () -> !editor.isShowing());
		assertTrue(rowUpdated.get());
		assertTrue(details().contains("DE-5500"));
		assertEquals(Arrays.asList("Ostern"),
				Gui.query("SELECT Tag FROM Transfer WHERE Transfer_ID = 'DE-99999' AND Parent_ID = 'DE-5500'"));

		Gui.doubleClick(table, "DE-99999");
		TransferEditor again = Gui.window(TransferEditor.class);
		assertTrue(Gui.items(Gui.field(again, "cmbTag")).contains("Ostern"));
		JComboBox<?> parentAgain = Gui.field(again, "cmbParent");
		assertEquals("DE-5500", Gui.edt(parentAgain::getSelectedItem).toString());
		// its entry is the one marked in the list
		assertEquals(Gui.items(parentAgain).indexOf("DE-5500"), Gui.edt(parentAgain::getSelectedIndex).intValue());
		Gui.click(again, "Abbrechen");
	}

	@Test
	public void savingAnUnchangedTransferKeepsItsPartnerAddressAndAParentNoLongerListed() throws Exception {
		Transfer parent = saveTransfer("DE-8000");
		Transfer t = saveTransfer("DE-8001");
		// an address of the partner other than the default
		Address old = new Address();
		old.setCity("Altort");
		old.setPerson(t.getPartner());
		Gui.storage(Address.class).save(old);
		t.getPartner().getAddresses().add(old);
		t.setAddressOfPartner(old);
		t.setParentId("DE-8000");
		Gui.storage(Transfer.class).save(t);
		// The parent is deleted, so DE-8000 is no longer in the editor's parent list when the
		// editor opens.
		Gui.storage(Transfer.class).delete(parent);

		search("DE-8001");
		Gui.doubleClick(table, "DE-8001");
		TransferEditor editor = Gui.window(TransferEditor.class);
		assertTrue(Gui.text(Gui.field(editor, "textPane")).contains("Altort"));
		Gui.click(editor, "Speichern");
		Gui.waitFor("the editor to close", () -> !editor.isShowing());
		// Saving without changes still stores the non-default partner address and the parent id of
		// the deleted transfer.
		assertEquals(Arrays.asList(old.getId()), Gui.query("SELECT Partner_Address_ID FROM Transfer "
				+ "WHERE Transfer_ID = 'DE-8001' AND Parent_ID = 'DE-8000'"));
	}

	@Test
	public void aCardChosenInTheEditorIsStoredWithTheTransferAndRemovedFromIt() throws Exception {
		// red is the default
		Card card = Gui.saveCard("Leuchtturm", 0x00ff00, 0xff0000);
		Transfer t = saveTransfer("DE-6000");
		search("DE-6000");
		Gui.doubleClick(table, "DE-6000");
		TransferEditor editor = Gui.window(TransferEditor.class);
		CardList cards = Gui.field(editor, "cardList");
		// A transfer with no cards shows one tile; a single click on it opens the card chooser.
		Gui.mouse(Gui.edt(() -> Gui.find(cards, ImageBox.class)), 1, false);

		CardManagement chooser = Gui.window(CardManagement.class);
		JTable free = Gui.field(chooser, "table");
		Gui.waitFor("the free cards", () -> Gui.column(free, 1).contains("Leuchtturm"));
		Gui.select(free, 1, "Leuchtturm");
		Gui.click(chooser, "Auswählen");
		// The chosen card adds a second tile and is stored with the transfer's id and in its card
		// list.
		Gui.waitFor("the card tile", () -> Gui.all(cards, ImageBox.class).size() == 2);
		assertEquals(Arrays.asList(t.getId()), Gui.query("SELECT Transfer_ID FROM Card WHERE ID = " + card.getId()));
		assertTrue(t.getCards().contains(card));

		ImageBox tile = Gui.edt(() -> Gui.all(cards, ImageBox.class).get(0));
		assertNotNull(Gui.field(tile, "image"));
		// a card whose default image changed in its editor is still removed
		Gui.mouse(tile, 2, false);
		CardEditor cardEditor = Gui.window(CardEditor.class);
		Gui.popup(Gui.tiles(Gui.field(cardEditor, "imageList")).get(1), "Als Standard festlegen");
		Gui.click(cardEditor, "Speichern");
		Gui.waitFor("the card editor to close", () -> !cardEditor.isShowing());
		Gui.popup(tile, "Entfernen");
		Gui.waitFor("the tile to go", () -> Gui.all(cards, ImageBox.class).size() == 1);
		// Removing a card detaches it from the transfer but keeps the card itself.
		assertEquals(Arrays.asList((Object) null), Gui.query("SELECT Transfer_ID FROM Card WHERE ID = " + card.getId()));
		assertFalse(t.getCards().contains(card));
		Gui.click(editor, "Abbrechen");
	}

	@Test
	public void deleteAsksAndKeepsTheCardsOnNoTransfer() throws Exception {
		Card card = Gui.saveCard("Kirche", 0x0000ff);
		Transfer t = saveTransfer("DE-7000", card);
		search("DE-7000");
		Gui.waitFor("the row", () -> table.getSelectedRow() == 0);
		Gui.click(window, "Löschen");
		// Answering no keeps the transfer listed; only yes deletes it.
		Gui.answer(JOptionPane.NO_OPTION);
		assertEquals(Arrays.asList("DE-7000"), Gui.column(table, 0));

		Gui.click(window, "Löschen");
		Gui.answer(JOptionPane.YES_OPTION);
		Gui.waitFor("the row to go", () -> table.getRowCount() == 0);
		assertEquals(Collections.emptyList(), Gui.query("SELECT ID FROM Transfer WHERE Transfer_ID = 'DE-7000'"));
		assertFalse(Gui.storage(Transfer.class).getAll().contains(t));
		// Deleting the transfer keeps its card, now on no transfer.
		assertEquals(Arrays.asList((Object) null), Gui.query("SELECT Transfer_ID FROM Card WHERE ID = " + card.getId()));
	}

	@Test
	public void daysCountCalendarDaysAndSetDaysMovesTheDateTheSentBoxChooses() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Berlin time is set so that the summer-time change falls in the dates used, and the old
		// default is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			Transfer t = new Transfer();
			// a time of day on the sent date only
			t.setDateSent(date(3, 1, 18));
			t.setDateReceived(date(3, 4, 0));
			// Calendar days are counted: 18:00 on 1 March to midnight on 4 March is 3 days, not
			// the 2 whole 24-hour spans between them.
			assertEquals(Integer.valueOf(3), t.getDays());
			// across the change to summer time on March 29
			t.setDateSent(date(3, 20, 0));
			t.setDateReceived(date(4, 5, 0));
			// The summer-time change cuts the span to 383 hours, under 16 days of 24 hours, yet
			// the result must still be 16.
			assertEquals(Integer.valueOf(16), t.getDays());
			t.setDateSent(null);
			assertNull(t.getDays());

			// The editor is built on the event thread for a new, empty transfer.
			TransferEditor editor = Gui.edt(() -> new TransferEditor(window, new Transfer()));
			JDateChooser sent = Gui.field(editor, "dcSent");
			JDateChooser received = Gui.field(editor, "dcReceived");
			JTextField days = Gui.field(editor, "txtDays");
			JCheckBox isSent = Gui.field(editor, "chkIsSent");
			Gui.run(() -> {
				sent.setDate(date(3, 20, 0));
				received.setDate(date(4, 5, 0));
				assertEquals("16", days.getText());
				sent.setDate(date(3, 1, 18));
				received.setDate(date(3, 11, 0));
				assertEquals("10", days.getText());
				sent.setDate(date(3, 1, 0));
				isSent.setSelected(true);
				// With the sent box ticked, setDays keeps the sent date and moves the received
				// date: 1 March plus 5 gives 6 March.
				editor.setDays(5);
				assertEquals(date(3, 1, 0), sent.getDate());
				assertEquals(date(3, 6, 0), received.getDate());
				isSent.setSelected(false);
				// Unticked, the received date stays and the sent date moves back: 6 March minus 2
				// gives 4 March.
				editor.setDays(2);
				assertEquals(date(3, 4, 0), sent.getDate());
				assertEquals(date(3, 6, 0), received.getDate());
				sent.setDate(null);
				// With no sent date, setDays(1) still counts back from the received date, giving 5
				// March.
				editor.setDays(1);
				assertEquals(date(3, 5, 0), sent.getDate());
				editor.dispose();
			});
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
