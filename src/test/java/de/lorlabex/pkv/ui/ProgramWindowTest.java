package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.Gui;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Starts the program once for the test class on an empty home folder, and closes any dialog that
 * a test leaves open.
 */
public abstract class ProgramWindowTest {

	protected static MainWindow window;

	@BeforeClass
	public static void startProgram() throws Exception {
		window = Gui.start();
	}

	@After
	public void closeDialogs() {
		Gui.closeDialogs();
	}
}
