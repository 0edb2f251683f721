/*
 * Covers the help menu entries and the two ways of ending the program. The manual test compares
 * the bundled manual's bytes with new PDF files in the temporary folder, dismisses an error box if
 * one shows, then checks the About box. The ending test runs this class's main in a second JVM on
 * a fresh home folder, once closing the window and once choosing Beenden, and reads its merged
 * output and exit code.
 */
package de.lorlabex.pkv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.lorlabex.pkv.Gui;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

import org.junit.Test;

public class HelpTest extends ProgramWindowTest {

	/**
	 * Copies left by earlier runs also match, so the caller keeps a set taken before the click and
	 * ignores those.
	 */
	private static File[] manuals() {
		return new File(System.getProperty("java.io.tmpdir")).listFiles(
				(dir, name) -> name.startsWith("Postkartenverwaltung_") && name.endsWith(".pdf"));
	}

	@Test
	public void documentationCopiesTheManualForTheDesktopAndAboutShowsTheProgram() throws Exception {
		byte[] manual;
		try (InputStream in = MainWindow.class.getResourceAsStream(Messages.getString("Menu.UserManual"))) {
			manual = in.readAllBytes();
		}
		Set<File> before = new HashSet<File>(Arrays.asList(manuals()));
		Gui.click(window, "Benutzerhandbuch");
		Gui.waitFor("the copy of the manual", () -> {
			for (File f : manuals()) {
				try {
					if (!before.contains(f) && Arrays.equals(manual, Files.readAllBytes(f.toPath()))) {
						return true;
					}
				} catch (Exception e) {
					// still being written
				}
			}
			return false;
		});
		assertTrue(new String(manual, "ISO-8859-1").startsWith("%PDF"));
		// where the desktop can't open it, the error shows in a message box
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			if (Gui.edt(Gui::optionPane) != null) {
				Gui.answer(JOptionPane.OK_OPTION);
				break;
			}
			Thread.sleep(100);
		}

		Gui.click(window, "Über PKV");
		AboutBox about = Gui.window(AboutBox.class);
		String text = Gui.text(Gui.find(about, JTextPane.class));
		assertTrue(text, text.contains("PKV") && text.contains("Postkartenverwaltung"));
		assertNotNull(Gui.edt(() -> Gui.find(about, JLabel.class).getIcon()));
		Gui.click(about, "OK");
		Gui.waitFor("About to close", () -> !about.isShowing());
	}

	/**
	 * Run in a JVM of its own: starts the program in the home folder args[1] and ends it through
	 * File > Quit or by closing the main window (args[0]).
	 */
	public static void main(String[] args) throws Exception {
		MainWindow window = Gui.start(new File(args[1]));
		if ("quit".equals(args[0])) {
			Gui.click(window, "Beenden");
		} else {
			Gui.later(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		}
		// runUntilItEnds expects exit code 0, so reaching exit(2) after 30 seconds fails it.
		Thread.sleep(30000);
		// the program did not end
		System.exit(2);
	}

	private static String runUntilItEnds(String how) throws Exception {
		File home = Files.createTempDirectory("pkv-home").toFile();
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), HelpTest.class.getName(), how, home.getPath())
				.redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe can't stall the child; it also serves
		// as the failure message for a non-zero exit.
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(output, 0, process.exitValue());
		return output;
	}

	@Test
	public void quitEndsTheProgramAndClosingTheWindowSavesAndClosesFirst() throws Exception {
		String output = runUntilItEnds("close");
		// Closing the window prints these lines in this order, while Beenden ends without the
		// goodbye line.
		assertTrue(output, output.contains("Preferences saved.\nShutdown database...\n  Bye."));
		output = runUntilItEnds("quit");
		assertFalse(output, output.contains("Bye."));
	}
}
