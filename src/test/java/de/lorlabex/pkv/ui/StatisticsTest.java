/*
 * Builds on the demo data with extra persons and expired transfers once for the class, then opens
 * the expired-cards, country and custom-query statistics windows from the main window and checks
 * their tab titles and table cells. A single table field serves every tab: showTab selects a tab,
 * rows waits for that table to be refilled and then reads it on the event thread, and titles reads
 * the tab labels. The counts asserted below follow from the transfers set up in addTransfers
 * together with those the demo data brings, so changing either changes every expected row.
 */
package de.lorlabex.pkv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.lorlabex.pkv.Gui;
import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.Transfer;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

public class StatisticsTest extends ProgramWindowTest {

	/**
	 * Beside the demo transfers (User1 sent to User2 in Finland and to User3 in the USA): User1
	 * received from User3, a second own account User4 sent to User5 in Texas, and XX-3 from User1
	 * to User2, which the country statistics leave out. All but DE-123456 have expired.
	 */
	@BeforeClass
	public static void addTransfers() {
		// User4 is marked as an own account, which is what gives the windows their third tab,
		// "Account: User4".
		Person user4 = new Person();
		user4.setUsername("User4");
		user4.setOwnAccount(true);
		Gui.storage(Person.class).save(user4);
		// The address is saved before User5 is, and is tied to User5 both ways: in its address
		// list, as its default, and through setPerson.
		Address texas = new Address();
		texas.setCountry("USA");
		texas.setState("Texas");
		Gui.storage(Address.class).save(texas);
		Person user5 = new Person();
		user5.setUsername("User5");
		user5.getAddresses().add(texas);
		user5.setDefaultAddress(texas);
		texas.setPerson(user5);
		Gui.storage(Person.class).save(user5);

		Person user1 = Gui.storage(Person.class).get("Username = 'User1'").get(0);
		// The demo transfer to User3 is found by its id through the full-text search and given an
		// expiry date, so it counts in the expired statistics.
		Transfer demo = Gui.storage(Transfer.class).getByFulltextSearch("DE-99999").get(0);
		demo.setDateExpired(new Date());
		Gui.storage(Transfer.class).save(demo);
		// DE-1 is a received transfer (sent is false) from the demo transfer's partner, User3 in
		// the USA.
		save("DE-1", user1, demo.getPartner(), false);
		save("DE-2", user4, user5, true);
		save("XX-3", user1, Gui.storage(Person.class).get("Username = 'User2'").get(0), true);
	}

	private static void save(String id, Person user, Person partner, boolean sent) {
		Transfer t = new Transfer();
		t.setTransferId(id);
		t.setUser(user);
		t.setPartner(partner);
		// Each transfer takes its partner's default address, which for User5 is the Texas one and
		// so yields the state row under USA.
		t.setAddressOfPartner(partner.getDefaultAddress());
		t.setSent(sent);
		t.setDateExpired(new Date());
		Gui.storage(Transfer.class).save(t);
	}

	/**
	 * The rows of the table once the tab's deferred load has filled it.
	 */
	private static List<List<Object>> rows(JTable table, int columns) {
		// Both conditions are awaited, because a nonzero row count alone could still be the
		// previous tab's layout with a different number of columns.
		Gui.waitFor("the statistics", () -> table.getColumnCount() == columns && table.getRowCount() > 0);
		return Gui.edt(() -> {
			List<List<Object>> rows = new ArrayList<List<Object>>();
			for (int r = 0; r < table.getRowCount(); r++) {
				List<Object> row = new ArrayList<Object>();
				for (int c = 0; c < columns; c++) {
					Object value = table.getValueAt(r, c);
					// percentages to two places
					row.add(value instanceof Double ? Math.round((Double) value * 100) / 100.0 : value);
				}
				rows.add(row);
			}
			return rows;
		});
	}

	/**
	 * Tab 0 is the overview; index 1 is User1 and index 2 is User4, in the order that titles
	 * reports.
	 */
	private static JTable showTab(Object statistics, int tab) {
		JTabbedPane tabs = Gui.field(statistics, "tabbedPane");
		JTable table = Gui.field(statistics, "table");
		Gui.run(() -> tabs.setSelectedIndex(tab));
		return table;
	}

	private static List<Object> titles(Object statistics) {
		JTabbedPane tabs = Gui.field(statistics, "tabbedPane");
		return Gui.edt(() -> {
			List<Object> titles = new ArrayList<Object>();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				titles.add(tabs.getTitleAt(i));
			}
			return titles;
		});
	}

	@Test
	public void expiredStatisticsCountPerCountryMostFirstWithTheSum() throws Exception {
		Gui.click(window, "Abgelaufene Karten");
		ExpiredStatistics statistics = Gui.window(ExpiredStatistics.class);
		assertEquals(Arrays.asList("Übersicht", "Account: User1", "Account: User4"), titles(statistics));
		// Expired are DE-99999, DE-1 and DE-2 to or from the USA and XX-3 to User2 in Finland,
		// giving 3 + 1 = 4; unlike the country statistics, XX-3 is counted here.
		assertEquals(Arrays.asList(Arrays.asList(3, "USA"), Arrays.asList(1, "Finnland"), Arrays.asList("---", "---"),
				Arrays.asList(4, "Summe")), rows(Gui.field(statistics, "table"), 2));
		assertEquals(Arrays.asList(Arrays.asList(1, "USA"), Arrays.asList("---", "---"), Arrays.asList(1, "Summe")),
				rows(showTab(statistics, 2), 2));
		Gui.run(statistics::dispose);
	}

	@Test
	public void countryStatisticsCountPerCountryAndStateWithSharesLeavingOutXX() throws Exception {
		List<Statement> statements = Gui.watchStatements();
		Gui.click(window, "Länderstatistik");
		CountryStatistics statistics = Gui.window(CountryStatistics.class);
		assertEquals(Arrays.asList("Übersicht", "Account: User1", "Account: User4"), titles(statistics));
		List<List<Object>> rows = rows(Gui.field(statistics, "table"), 7);
		assertEquals(5, rows.size());
		// USA has 2 of the 3 sent transfers (66.67), the single received one (100.0) and 3 of all
		// 4 (75.0); XX-3 is not among them.
		assertTrue(rows.contains(Arrays.asList("USA", 2, 66.67, 1, 100.0, 3, 75.0)));
		// A state's shares are taken of its country's row: Texas has 1 of USA's 2 sent (50.0) and
		// 1 of USA's 3 in all (33.33).
		assertEquals(Arrays.asList(" - Texas", 1, 50.0, 0, 0.0, 1, 33.33), rows.get(rows.indexOf(Arrays.asList(
				"USA", 2, 66.67, 1, 100.0, 3, 75.0)) + 1));
		assertTrue(rows.contains(Arrays.asList("Finnland", 1, 33.33, 0, 0.0, 1, 25.0)));
		assertEquals(Arrays.asList("---", "---", "---", "---", "---", "---", "---"), rows.get(3));
		// The sum row holds whole numbers of 100, not doubles, so rows leaves them unrounded.
		assertEquals(Arrays.asList("Summe", 3, 100, 1, 100, 4, 100), rows.get(4));

		rows = rows(showTab(statistics, 2), 7);
		assertEquals(Arrays.asList(Arrays.asList("USA", 1, 100.0, 0, 0.0, 1, 100.0),
				Arrays.asList(" - Texas", 1, 100.0, 0, 0.0, 1, 100.0), Arrays.asList("---", "---", "---", "---",
						"---", "---", "---"), Arrays.asList("Summe", 1, 100, 0, 100, 1, 100)), rows);
		Gui.assertClosed(statements);
		Gui.run(statistics::dispose);
	}

	@Test
	public void customQueryShowsASelectAndRefusesAnythingElse() throws Exception {
		Gui.click(window, "Eigene Abfrage");
		CustomStatistics statistics = Gui.window(CustomStatistics.class);
		JTextArea query = Gui.field(statistics, "txtQueryString");
		JTable table = Gui.field(statistics, "table");

		Gui.run(() -> query.setText("UPDATE Person SET Name = 'x'"));
		Gui.click(statistics, "Ausführen");
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Es sind nur SELECT-Abfragen erlaubt"));
		// The refused UPDATE must have changed nothing in the database, not just shown the
		// message.
		assertEquals(Arrays.asList(0), Gui.query("SELECT COUNT(*) FROM Person WHERE Name = 'x'"));

		Gui.run(() -> query.setText("select Username from Person where IsOwnAccount = 1 order by Username"));
		Gui.click(statistics, "Ausführen");
		Gui.waitFor("the result", () -> table.getRowCount() == 2);
		assertEquals(Arrays.asList("User1", "User4"), Gui.column(table, 0));
		// The column header is the name as the database reports it, in upper case, not as typed in
		// the query.
		assertEquals("USERNAME", Gui.edt(() -> table.getColumnName(0)));

		Gui.run(() -> query.setText("select Nonsense from Nowhere"));
		Gui.click(statistics, "Ausführen");
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Die Abfrage konnte nicht ausgeführt werden"));
		// A failing query leaves the table empty rather than showing the previous result.
		assertEquals(0, Gui.edt(table::getRowCount).intValue());
		Gui.run(statistics::dispose);
	}
}
