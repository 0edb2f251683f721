/*
 * Starts the application. It sets the Mac system properties, settles the data and image folders,
 * picks the system look and feel, builds the main window, preloads every stored entity type, adds
 * demo data and then shows the window on the event thread. exit saves the preferences and then
 * shuts down storage.
 */
package de.lorlabex.pkv;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;

import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.model.Card;
import de.lorlabex.pkv.model.DemoData;
import de.lorlabex.pkv.model.IStorageManager;
import de.lorlabex.pkv.model.Image;
import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.model.Transfer;
import de.lorlabex.pkv.ui.AboutBox;
import de.lorlabex.pkv.ui.MainWindow;
import de.lorlabex.pkv.ui.Messages;

import java.awt.EventQueue;

import javax.swing.UIManager;

public class Program {

	public static final String APP_NAME = "PKV"; //$NON-NLS-1$

	public static void main(String[] args) {
		try {
			System.setProperty("apple.awt.graphics.EnableQ2DX", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty("apple.laf.useScreenMenuBar", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty(
					"com.apple.mrj.application.apple.menu.about.name", //$NON-NLS-1$
					Messages.getString("AppTitle")); //$NON-NLS-1$
			// These calls do more than print. On first run they compute the data path and store it
			// in the preferences, and they create the images folder with mkdirs.
			System.out.println(String.format("Base directory: %s", //$NON-NLS-1$
					Path.getAppDataPath()));
			System.out.println(String.format("Image data directory: %s", //$NON-NLS-1$
					Path.getImageDataPath()));

			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			// Only the UI class name is registered here; Swing loads that class when a file
			// chooser is built.
			if ("GTK look and feel".equals(UIManager.getLookAndFeel() //$NON-NLS-1$
					.getName())) {
				UIManager.put("FileChooserUI", //$NON-NLS-1$
						"eu.kostia.gtkjfilechooser.ui.GtkFileChooserUI"); //$NON-NLS-1$
			}

			final MainWindow window = new MainWindow();
			if (Environment.MAC_OS_X) {
				setUpMacOSX(window);
			}

			initData();
			// After initData, so the person cache is filled only once the addresses are read.
			DemoData.setUpDemoData();

			// Showing the window goes to the event dispatch thread only after all data has been
			// read on the main thread.
			EventQueue.invokeLater(new Runnable() {

				public void run() {
					try {
						window.setVisible(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The read order matters. CardStorage.get fills each card's images from ImageStorage.cardMap,
	 * so images are read before cards. A card read earlier would keep an empty image list, because
	 * cached cards are not rebuilt.
	 */
	private static void initData() {
		// Just load all required data so the UI will not be blocked.
		StorageManager.getDefault().getStorage(Address.class).getAll();
		StorageManager.getDefault().getStorage(Person.class).getAll();
		StorageManager.getDefault().getStorage(Image.class).getAll();
		StorageManager.getDefault().getStorage(Card.class).getAll();
		StorageManager.getDefault().getStorage(Transfer.class).getAll();

	}

	/**
	 * exit does not stop the JVM. It flushes preferences before storage is shut down.
	 */
	public static void exit() {
		// save preferences
		PkvPreferences.getDefault().save();
		IStorageManager storageManager = StorageManager.getDefault();

		// close all data streams
		storageManager.shutdown();
		System.out.println("  Bye."); //$NON-NLS-1$
	}

	/**
	 * Only the About menu item is hooked. Each choice opens a new AboutBox, which is disposed when
	 * it closes.
	 */
	private static void setUpMacOSX(final MainWindow window) {
		Application macApplication = Application.getApplication();
		macApplication.setAboutHandler(new AboutHandler() {
			public void handleAbout(AppEvent.AboutEvent e) {
				AboutBox dialog = new AboutBox();
				dialog.setDefaultCloseOperation(AboutBox.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);
			}
		});

	}
}
