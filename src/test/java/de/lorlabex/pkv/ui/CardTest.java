/*
 * Drives the card management and card editor windows from the main window, checking both what they
 * show and the Card and Image rows and image files behind them. Tests act through buttons, popup
 * menus and the file chooser, wait for the Swing state they expect, and dispose any management
 * window they opened. Images are one-colour files in temporary folders, so a tile's pixel tells
 * which image it shows, and each test searches by keywords only it uses.
 */
package de.lorlabex.pkv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.lorlabex.pkv.Gui;
import de.lorlabex.pkv.Path;
import de.lorlabex.pkv.PkvPreferences;
import de.lorlabex.pkv.model.Card;
import de.lorlabex.pkv.model.Image;
import de.lorlabex.pkv.model.ImageStorage;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.model.Transfer;
import de.lorlabex.pkv.ui.base.ImageBox;
import de.lorlabex.pkv.ui.base.ImageIOFileFilter;
import de.lorlabex.pkv.ui.base.OverlayBox;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;

import org.junit.BeforeClass;
import org.junit.Test;

public class CardTest extends ProgramWindowTest {

	/**
	 * Shared by the tests for image files and created once before any of them; the test that
	 * checks the chooser's start folder picks a file from another folder first.
	 */
	private static File folder;

	@BeforeClass
	public static void makeFolder() throws Exception {
		folder = Files.createTempDirectory("pkv-pictures").toFile();
	}

	/**
	 * The search is typed straight away, so the table starts filtered; an empty string leaves it
	 * unfiltered.
	 */
	private static CardManagement open(String search) throws Exception {
		Gui.click(window, "Kartenverwaltung");
		CardManagement management = Gui.window(CardManagement.class);
		Gui.type(Gui.field(management, "searchField"), search);
		return management;
	}

	/**
	 * Adds an image file through the add tile and the file chooser, and returns the folder that
	 * the chooser started in.
	 */
	private static File addImage(ImageList list, File file) throws Exception {
		// The tile count is taken before the chooser opens, so the wait below sees exactly one new
		// tile; the chooser must also offer the image filter as its current one.
		int before = Gui.tiles(list).size();
		JFileChooser chooser = openChooser(list);
		assertTrue(Gui.edt(chooser::getFileFilter) instanceof ImageIOFileFilter);
		File start = Gui.edt(chooser::getCurrentDirectory);
		Gui.choose(chooser, file);
		Gui.waitFor("the new tile", () -> Gui.tiles(list).size() == before + 1);
		return start;
	}

	/**
	 * Clicks the add tile of the image list and returns the file chooser that opens.
	 */
	private static JFileChooser openChooser(ImageList list) {
		// Image tiles sit inside OverlayBoxes, so the add tile is the first ImageBox whose parent
		// is not one; null comes back if none is found.
		ImageBox addTile = Gui.edt(() -> {
			for (ImageBox box : Gui.all(list, ImageBox.class)) {
				if (!(box.getParent() instanceof OverlayBox)) {
					return box;
				}
			}
			return null;
		});
		Gui.mouse(addTile, 1, false);
		return Gui.fileChooser();
	}

	/**
	 * The mask drops the alpha byte, so an opaque blue pixel 0xff0000ff compares equal to
	 * 0x0000ff.
	 */
	private static int colour(ImageBox tile) {
		return Gui.<BufferedImage> field(tile, "image").getRGB(0, 0) & 0xffffff;
	}

	/**
	 * Asks the renderer of column 0 for its component as painting would and returns the JLabel's
	 * icon; null means no thumbnail was rendered.
	 */
	private static Object thumbnail(JTable table, int row) {
		return Gui.edt(() -> ((JLabel) table.getCellRenderer(row, 0).getTableCellRendererComponent(table,
				table.getValueAt(row, 0), false, false, row, 0)).getIcon());
	}

	@Test
	public void addCopiesTheChosenImagesAndStoresTheCardWithItsDefault() throws Exception {
		CardManagement management = open("");
		Gui.click(management, "+");
		CardEditor editor = Gui.window(CardEditor.class);
		ImageList list = Gui.field(editor, "imageList");
		Card card = Gui.field(editor, "card");
		File pictures = Files.createTempDirectory("pkv-holiday").toFile();
		addImage(list, Gui.image(pictures, "rot.png", 0xff0000));
		Image red = card.getImages().get(0);
		assertTrue(Gui.isMarked(Gui.tiles(list).get(0)));
		// the chooser starts in the folder last used
		File start = addImage(list, Gui.image(folder, "blau.gif", 0x0000ff));
		assertEquals(pictures.getCanonicalFile(), start.getCanonicalFile());
		Image blue = card.getImages().get(1);
		// Both chosen files were copied into the program's image folder, keeping their extensions.
		assertTrue(red.getFilename().startsWith(Path.getImageDataPath()) && red.getFilename().endsWith(".png"));
		assertTrue(blue.getFilename().startsWith(Path.getImageDataPath()) && blue.getFilename().endsWith(".gif"));
		assertTrue(new File(red.getFilename()).exists() && new File(blue.getFilename()).exists());

		// A newly added image goes in front, so after two adds blue is tile 0 and red tile 1.
		OverlayBox blueTile = Gui.tiles(list).get(0);
		OverlayBox redTile = Gui.tiles(list).get(1);
		Gui.popup(blueTile, "Als Standard festlegen");
		Gui.waitFor("the new default", () -> Gui.isMarked(blueTile) && !Gui.isMarked(redTile));
		Gui.popup(redTile, "Entfernen");
		Gui.waitFor("the tile to go", () -> Gui.tiles(list).size() == 1);
		// Removing the tile deletes the copied file at once, before the card is saved.
		assertFalse(new File(red.getFilename()).exists());

		Gui.run(() -> ((JTextField) Gui.field(editor, "txtKeywords")).setText("Leuchtturm am Meer"));
		Gui.click(editor, "Speichern");
		JTable table = Gui.field(management, "table");
		Gui.waitFor("the new row", () -> table.getSelectedRow() >= 0
				&& "Leuchtturm am Meer".equals(table.getValueAt(table.getSelectedRow(), 1)));
		assertNotNull(thumbnail(table, Gui.edt(table::getSelectedRow)));
		// The card row points at blue as its default, and the card's only image row holds just the
		// file name, not the full path getFilename returns.
		assertEquals(Arrays.asList(blue.getId()),
				Gui.query("SELECT Image_ID FROM Card WHERE Keywords = 'Leuchtturm am Meer'"));
		assertEquals(Arrays.asList(new File(blue.getFilename()).getName()),
				Gui.query("SELECT Filename FROM Image WHERE Card_ID = " + card.getId()));
		// only the file name is stored, and a storage that reads the row anew finds the file
		ImageStorage fresh = new ImageStorage(StorageManager.getDefault());
		assertEquals(blue.getFilename(), fresh.getById(blue.getId()).getFilename());
		Gui.run(management::dispose);
	}

	@Test
	public void cancellingOrClosingTheEditorUndoesItsImageChanges() throws Exception {
		CardManagement management = open("");
		Gui.click(management, "+");
		CardEditor editor = Gui.window(CardEditor.class);
		ImageList list = Gui.field(editor, "imageList");
		// a file highlighted in the chooser that is then cancelled is not added
		String last = PkvPreferences.getDefault().getLastImagePath();
		File grey = Gui.image(Files.createTempDirectory("pkv-other").toFile(), "grau.png", 0x888888);
		JFileChooser chooser = openChooser(list);
		Gui.run(() -> {
			chooser.setSelectedFile(grey);
			chooser.cancelSelection();
		});
		assertEquals(0, Gui.tiles(list).size());
		// The last image path preference is unchanged, so a cancelled chooser doesn't move where
		// the next one starts.
		assertEquals(last, PkvPreferences.getDefault().getLastImagePath());

		addImage(list, Gui.image(folder, "gruen.png", 0x00ff00));
		Image green = ((Card) Gui.field(editor, "card")).getImages().get(0);
		assertTrue(new File(green.getFilename()).exists());
		Gui.click(editor, "Abbrechen");
		Gui.waitFor("the editor to close", () -> !editor.isShowing());
		// Abbrechen deletes the file copied for this editor and its image row, though the card was
		// never saved.
		assertFalse(new File(green.getFilename()).exists());
		assertEquals(Collections.emptyList(), Gui.query("SELECT ID FROM Image WHERE ID = " + green.getId()));

		// closing the window cancels too; a file that is not there gives a blank tile
		Gui.click(management, "+");
		CardEditor closed = Gui.window(CardEditor.class);
		// The file doesn't exist, yet addImage waits for a new tile, so a missing file must still
		// add one.
		addImage(Gui.field(closed, "imageList"), new File(folder, "fehlt.png"));
		Image missing = ((Card) Gui.field(closed, "card")).getImages().get(0);
		Gui.close(closed);
		assertEquals(Collections.emptyList(), Gui.query("SELECT ID FROM Image WHERE ID = " + missing.getId()));

		// a stored card gets back the image removed, with its default, and loses the one added
		Card card = Gui.saveCard("Brücke", 0xff0000);
		Image red = card.getImages().get(0);
		Gui.type(Gui.field(management, "searchField"), "Brücke");
		// Column 0 of the management table shows the default image's path, which is how the row is
		// found.
		Gui.doubleClick(Gui.field(management, "table"), red.getFilename());
		CardEditor stored = Gui.window(CardEditor.class);
		ImageList storedList = Gui.field(stored, "imageList");
		addImage(storedList, Gui.image(folder, "blau.png", 0x0000ff));
		Image blue = card.getImages().get(1);
		// The new blue tile is first, so index 1 is the stored red image.
		Gui.popup(Gui.tiles(storedList).get(1), "Entfernen");
		Gui.waitFor("the tile to go", () -> Gui.tiles(storedList).size() == 1);
		Gui.click(stored, "Abbrechen");
		Gui.waitFor("the editor to close", () -> !stored.isShowing());
		// After Abbrechen the card object has red back as its only image and default, red's file
		// is present, blue's is gone, and only red's row remains.
		assertEquals(Arrays.asList(red), card.getImages());
		assertEquals(red, card.getDefaultImage());
		assertTrue(new File(red.getFilename()).exists());
		assertFalse(new File(blue.getFilename()).exists());
		assertEquals(Arrays.asList(red.getId()), Gui.query("SELECT ID FROM Image WHERE Card_ID = " + card.getId()));
		Gui.run(management::dispose);
	}

	@Test
	public void searchNarrowsTheFreeCardsByKeywordsAndShowsTheSelectedOne() throws Exception {
		Gui.saveCard("Segelboot", 0x336699);
		Card onTransfer = Gui.saveCard("Segelflieger", 0x996633);
		// Tied to a demo transfer and saved again, so the search below must leave it out.
		onTransfer.setTransfer(Gui.storage(Transfer.class).getAll().get(0));
		Gui.storage(Card.class).save(onTransfer);

		// Searching in capitals finds Segelboot, so matching ignores case.
		CardManagement management = open("SEGEL");
		JTable table = Gui.field(management, "table");
		assertEquals(Arrays.asList("Segelboot"), Gui.column(table, 1));
		// Row 0 becomes selected by itself and fills the keywords field and the image list of the
		// management window.
		Gui.waitFor("the selected card", () -> table.getSelectedRow() == 0);
		assertEquals("Segelboot", Gui.edt(((JTextField) Gui.field(management, "txtKeywords"))::getText));
		assertEquals(1, Gui.tiles(Gui.field(management, "imageList")).size());
		Gui.run(management::dispose);
	}

	@Test
	public void editStoresTheKeywordsImagesAndDefaultAndASearchKeepsThem() throws Exception {
		Card card = Gui.saveCard("Mühle", 0xff0000);
		CardManagement management = open("Mühle");
		JTable table = Gui.field(management, "table");
		Gui.doubleClick(table, card.getDefaultImage().getFilename());
		CardEditor editor = Gui.window(CardEditor.class);
		ImageList list = Gui.field(editor, "imageList");
		addImage(list, Gui.image(folder, "gelb.png", 0xffff00));
		// Yellow was added in front, so tile 0 is the one made default.
		Gui.popup(Gui.tiles(list).get(0), "Als Standard festlegen");
		Gui.run(() -> ((JTextField) Gui.field(editor, "txtKeywords")).setText("Windmühle"));
		// The watch is armed before Speichern so the update event for row 0 that the save causes
		// is caught.
		AtomicBoolean rowUpdated = Gui.watch(table, TableModelEvent.UPDATE, 0);
		Gui.click(editor, "Speichern");
		Gui.waitFor("the editor to close", () -> !editor.isShowing());
		assertTrue(rowUpdated.get());
		// Yellow is tile 0 in the editor but comes after red in the card's own list.
		Image yellow = card.getImages().get(1);
		assertEquals(Arrays.asList(yellow.getId()),
				Gui.query("SELECT Image_ID FROM Card WHERE Keywords = 'Windmühle' AND ID = " + card.getId()));
		assertEquals(Arrays.asList(card.getId()), Gui.query("SELECT Card_ID FROM Image WHERE ID = " + yellow.getId()));

		// The lower-case search finds the renamed card, with yellow's path in column 0 as the new
		// default and both images in the lower list.
		Gui.type(Gui.field(management, "searchField"), "windmühle");
		assertEquals(Arrays.asList(yellow.getFilename()), Gui.column(table, 0));
		assertNotNull(thumbnail(table, 0));
		assertEquals(2, Gui.tiles(Gui.field(management, "imageList")).size());
		Gui.run(management::dispose);
	}

	@Test
	public void saveAsNewStoresACopyWithImagesOfItsOwnAndKeepsTheOriginal() throws Exception {
		Card card = Gui.saveCard("Glockenturm", 0x123456);
		Image image = card.getImages().get(0);
		CardManagement management = open("Glockenturm");
		JTable table = Gui.field(management, "table");
		Gui.doubleClick(table, image.getFilename());
		CardEditor editor = Gui.window(CardEditor.class);
		Gui.run(() -> ((JTextField) Gui.field(editor, "txtKeywords")).setText("Glockenturm Kopie"));
		Gui.click(editor, "Als neue Karte speichern");
		Gui.waitFor("the editor to close", () -> !editor.isShowing());

		// the original unchanged, and the copy selected
		assertEquals(Arrays.asList("Glockenturm", "Glockenturm Kopie"), Gui.column(table, 1));
		assertEquals(1, Gui.edt(table::getSelectedRow).intValue());
		assertEquals(Arrays.asList(image.getId()), Gui.query("SELECT ID FROM Image WHERE Card_ID = " + card.getId()));
		Card copy = Gui.storage(Card.class)
				.getById((Integer) Gui.query("SELECT ID FROM Card WHERE Keywords = 'Glockenturm Kopie'").get(0));
		Image copied = copy.getDefaultImage();
		assertEquals(Arrays.asList(copied.getId()), Gui.query("SELECT ID FROM Image WHERE Card_ID = " + copy.getId()));
		// The copy's image has a file of its own, and both files exist.
		assertNotEquals(image.getFilename(), copied.getFilename());
		assertTrue(new File(image.getFilename()).exists() && new File(copied.getFilename()).exists());

		// The original is edited again, so the save must go to its own row and leave the copy's
		// keywords alone.
		Gui.doubleClick(table, image.getFilename());
		CardEditor again = Gui.window(CardEditor.class);
		Gui.run(() -> ((JTextField) Gui.field(again, "txtKeywords")).setText("Alter Glockenturm"));
		Gui.click(again, "Speichern");
		Gui.waitFor("the editor to close", () -> !again.isShowing());
		assertEquals(Arrays.asList("Alter Glockenturm"), Gui.query("SELECT Keywords FROM Card WHERE ID = " + card.getId()));
		assertEquals(Arrays.asList("Glockenturm Kopie"), Gui.query("SELECT Keywords FROM Card WHERE ID = " + copy.getId()));
		Gui.run(management::dispose);
	}

	@Test
	public void removeAsksAndDeletesTheCardWithItsImageRowsAndFiles() throws Exception {
		Card card = Gui.saveCard("Schloss", 0x654321);
		File file = new File(card.getImages().get(0).getFilename());
		CardManagement management = open("Schloss");
		JTable table = Gui.field(management, "table");
		Gui.waitFor("the card", () -> table.getSelectedRow() == 0);
		Gui.click(management, "-");
		// The first removal is answered no and keeps the row; the second, answered yes, deletes
		// the card row, its image rows and the file.
		Gui.answer(JOptionPane.NO_OPTION);
		assertEquals(1, Gui.edt(table::getRowCount).intValue());

		Gui.click(management, "-");
		Gui.answer(JOptionPane.YES_OPTION);
		Gui.waitFor("the row to go", () -> table.getRowCount() == 0);
		assertEquals(Collections.emptyList(), Gui.query("SELECT ID FROM Card WHERE ID = " + card.getId()));
		assertEquals(Collections.emptyList(), Gui.query("SELECT ID FROM Image WHERE Card_ID = " + card.getId()));
		assertFalse(file.exists());
		Gui.run(management::dispose);
	}

	@Test
	public void theCardsOfATransferShowTheirDefaultImage() throws Exception {
		// blue is the default of the two
		Card card = Gui.saveCard("Kathedrale", 0xff0000, 0x0000ff);
		Transfer transfer = Gui.storage(Transfer.class).getByFulltextSearch("DE-123456").get(0);
		card.setTransfer(transfer);
		// The link is set on the card and also added to the transfer's own card list before the
		// card is saved.
		transfer.getCards().add(card);
		Gui.storage(Card.class).save(card);

		// Searching the main window for the transfer id shows its one card, painted in the default
		// image's colour.
		Gui.type(Gui.field(window, "searchField"), "DE-123456");
		CardList shown = Gui.field(window, "cardList");
		Gui.waitFor("the card", () -> Gui.all(shown, ImageBox.class).size() == 1);
		assertEquals(0x0000ff, colour(Gui.edt(() -> Gui.find(shown, ImageBox.class))));

		Gui.doubleClick(Gui.field(window, "table"), "DE-123456");
		TransferEditor editor = Gui.window(TransferEditor.class);
		List<ImageBox> tiles = Gui.edt(() -> Gui.all((CardList) Gui.field(editor, "cardList"), ImageBox.class));
		// the card's tile, then the add tile
		assertEquals(2, tiles.size());
		assertEquals(0x0000ff, colour(tiles.get(0)));
		Gui.click(editor, "Abbrechen");
	}
}
