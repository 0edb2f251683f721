package de.lorlabex.pkv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lorlabex.pkv.model.AbstractEntity;
import de.lorlabex.pkv.model.Card;
import de.lorlabex.pkv.model.IStorage;
import de.lorlabex.pkv.model.IStorageManager;
import de.lorlabex.pkv.model.Image;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.ui.MainWindow;
import de.lorlabex.pkv.ui.base.OverlayBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.text.JTextComponent;

/**
 * Drives the program from a test thread: starts it on an empty home folder, finds its windows and
 * components, and acts on them on the event dispatch thread as a user would.
 */
public final class Gui {

	private static final long TIMEOUT = 20000;

	private Gui() {
	}

	public static MainWindow start() throws Exception {
		return start(Files.createTempDirectory("pkv-home").toFile());
	}

	/**
	 * Starts the program as its main method does, with the given folder as home, and waits for the
	 * main window and its first search.
	 */
	public static MainWindow start(File home) throws Exception {
		System.setProperty("user.home", home.getPath());
		Program.main(new String[0]);
		MainWindow window = window(MainWindow.class);
		JTable table = field(window, "table");
		waitFor("the transfer list", () -> table.getRowCount() > 0);
		return window;
	}

	/**
	 * Hides every window but the main window, so that a test that failed leaves no dialog open.
	 */
	public static void closeDialogs() {
		run(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && !(w instanceof MainWindow)) {
					w.setVisible(false);
				}
			}
		});
	}

	/**
	 * Calls on the event dispatch thread and waits for the result; failures come through as they
	 * are.
	 */
	public static <T> T edt(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				task.run();
			} else {
				SwingUtilities.invokeAndWait(task);
			}
			return task.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw new AssertionError(e.getCause());
		} catch (InterruptedException | InvocationTargetException e) {
			throw new AssertionError(e);
		}
	}

	public static void run(Runnable action) {
		edt(Executors.callable(action));
	}

	/**
	 * For actions that open a modal dialog, which would block until the dialog is closed.
	 */
	public static void later(Runnable action) {
		SwingUtilities.invokeLater(action);
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!edt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits for a showing window of the type and checks that it shows no missing bundle key.
	 */
	public static <T extends Window> T window(Class<T> type) {
		waitFor(type.getSimpleName(), () -> showing(type) != null);
		T window = edt(() -> showing(type));
		run(() -> {
			for (String text : texts(window)) {
				assertFalse("missing key: " + text, text.matches("!.*!"));
			}
		});
		return window;
	}

	private static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing() && find(w, JOptionPane.class) == null) {
				return type.cast(w);
			}
		}
		return null;
	}

	private static List<String> texts(Container root) {
		List<String> texts = new ArrayList<String>();
		if (root instanceof JDialog) {
			texts.add(((JDialog) root).getTitle());
		}
		if (root instanceof JFrame) {
			texts.add(((JFrame) root).getTitle());
		}
		for (Component c : all(root, Component.class)) {
			if (c instanceof JLabel) {
				texts.add(((JLabel) c).getText());
			} else if (c instanceof AbstractButton) {
				texts.add(((AbstractButton) c).getText());
			} else if (c instanceof JTable) {
				for (int i = 0; i < ((JTable) c).getColumnCount(); i++) {
					texts.add(((JTable) c).getColumnName(i));
				}
			}
		}
		texts.remove(null);
		return texts;
	}

	/**
	 * Waits for a message or confirm dialog, answers it with the option and returns its message.
	 */
	public static String answer(int option) {
		waitFor("a message", () -> optionPane() != null);
		return edt(() -> {
			JOptionPane pane = optionPane();
			String message = String.valueOf(pane.getMessage());
			pane.setValue(option);
			return message;
		});
	}

	/**
	 * The message or confirm dialog that shows, or null.
	 */
	public static JOptionPane optionPane() {
		return inShowingWindow(JOptionPane.class);
	}

	private static <T extends Component> T inShowingWindow(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && find(w, type) != null) {
				return find(w, type);
			}
		}
		return null;
	}

	/**
	 * Waits for a file chooser to show.
	 */
	public static JFileChooser fileChooser() {
		waitFor("a file chooser", () -> inShowingWindow(JFileChooser.class) != null);
		return edt(() -> inShowingWindow(JFileChooser.class));
	}

	/**
	 * Chooses the file in the file chooser that shows.
	 */
	public static void choose(JFileChooser chooser, File file) {
		run(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	public static <T extends Component> T find(Container root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof JMenu) {
				found.addAll(all(((JMenu) c).getPopupMenu(), type));
			} else if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	public static <T extends AbstractButton> T button(Container root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				@SuppressWarnings("unchecked")
				T button = (T) b;
				return button;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/**
	 * Clicks a button that the user can see, or a menu item, after this call returns, since it may
	 * open a modal dialog.
	 */
	public static void click(Container root, String text) {
		AbstractButton button = edt(() -> button(root, text));
		if (!(button instanceof JMenuItem)) {
			assertFalse("hidden: " + text, edt(() -> button.getVisibleRect().isEmpty()));
		}
		later(button::doClick);
	}

	/**
	 * Closes the window as its close button does, and waits for it to go.
	 */
	public static void close(Window window) {
		later(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		waitFor("the window to close", () -> !window.isShowing());
	}

	/**
	 * A private field of a window, such as one of its controls.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the super class
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("No field " + name);
	}

	/**
	 * Tells the component's focus listeners that the user left it.
	 */
	public static void leave(Component c) {
		for (FocusListener l : c.getFocusListeners()) {
			l.focusLost(new FocusEvent(c, FocusEvent.FOCUS_LOST));
		}
	}

	/**
	 * Presses, releases and clicks the mouse over the middle of the component, which gets the
	 * events directly: routed through the window, they could meet the real pointer's events.
	 */
	public static void mouse(Component target, int clickCount, boolean popupTrigger) {
		mouse(target, new Point(target.getWidth() / 2, target.getHeight() / 2), clickCount, popupTrigger);
	}

	/**
	 * Double-clicks the table row whose first column holds the value.
	 */
	public static void doubleClick(JTable table, Object value) {
		int row = column(table, 0).indexOf(value);
		Rectangle cell = edt(() -> table.getCellRect(row, 0, true));
		mouse(table, new Point(cell.x + cell.width / 2, cell.y + cell.height / 2), 2, false);
	}

	private static void mouse(Component target, Point p, int clickCount, boolean popupTrigger) {
		int button = popupTrigger ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		int mask = popupTrigger ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
		long now = System.currentTimeMillis();
		run(() -> {
			target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, now, mask, p.x, p.y, clickCount,
					popupTrigger, button));
			target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, now, 0, p.x, p.y, clickCount,
					false, button));
		});
		later(() -> target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_CLICKED, now, 0, p.x, p.y,
				clickCount, false, button)));
	}

	/**
	 * Opens the component's popup menu and chooses the item.
	 */
	public static void popup(Component target, String item) {
		mouse(target, 1, true);
		waitFor("popup menu", () -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
		JMenuItem menuItem = edt(() -> {
			MenuElement popup = MenuSelectionManager.defaultManager().getSelectedPath()[0];
			return button((Container) popup.getComponent(), item);
		});
		later(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			menuItem.doClick();
		});
	}

	/**
	 * The tiles of an image or address list, the newest first.
	 */
	public static List<OverlayBox> tiles(Container list) {
		return edt(() -> all(list, OverlayBox.class));
	}

	/**
	 * Whether the tile shows its mark, the check mark of the default image or address.
	 */
	public static boolean isMarked(OverlayBox tile) {
		return Gui.<Boolean> field(tile, "active");
	}

	/**
	 * Types the text into the field, ending with a key release, as the search fields listen.
	 */
	public static void type(Container searchField, String text) {
		run(() -> {
			JTextField field = find(searchField, JTextField.class);
			field.setText(text);
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
		});
	}

	/**
	 * The text as shown, without markup.
	 */
	public static String text(JTextComponent component) {
		return edt(() -> component.getDocument().getText(0, component.getDocument().getLength()));
	}

	public static List<Object> column(JTable table, int column) {
		return edt(() -> {
			List<Object> values = new ArrayList<Object>();
			for (int row = 0; row < table.getRowCount(); row++) {
				values.add(table.getValueAt(row, column));
			}
			return values;
		});
	}

	/**
	 * The entries of the combo box as it shows them.
	 */
	public static List<Object> items(JComboBox<?> combo) {
		return edt(() -> {
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < combo.getItemCount(); i++) {
				items.add(String.valueOf(combo.getItemAt(i)));
			}
			return items;
		});
	}

	/**
	 * Picks the entry that the combo box shows as the text, as a click in its list does.
	 */
	public static void pick(JComboBox<?> combo, String text) {
		run(() -> {
			int index = items(combo).indexOf(text);
			if (index < 0) {
				throw new AssertionError("No entry " + text);
			}
			combo.setSelectedIndex(index);
		});
	}

	/**
	 * Set once the table's model tells its listeners that the row changed, or with
	 * TableModelEvent.INSERT that it was inserted.
	 */
	public static AtomicBoolean watch(JTable table, int type, int row) {
		AtomicBoolean told = new AtomicBoolean();
		run(() -> table.getModel().addTableModelListener(e -> {
			if (e.getType() == type && e.getFirstRow() <= row && row <= e.getLastRow()) {
				told.set(true);
			}
		}));
		return told;
	}

	/**
	 * The statements that the program creates from now on through its storage manager's
	 * connection, which hands them out as before and keeps a list of them.
	 */
	public static List<Statement> watchStatements() {
		IStorageManager manager = StorageManager.getDefault();
		Connection connection = manager.getConnection();
		List<Statement> statements = new Vector<Statement>();
		Connection watched = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					Object result;
					try {
						result = method.invoke(connection, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					if (result instanceof Statement) {
						statements.add((Statement) result);
					}
					return result;
				});
		try {
			Field field = manager.getClass().getDeclaredField("connection");
			field.setAccessible(true);
			field.set(manager, watched);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return statements;
	}

	/**
	 * Checks that each statement of the list has been closed.
	 */
	public static void assertClosed(List<Statement> statements) throws SQLException {
		assertFalse(statements.isEmpty());
		for (Statement statement : statements) {
			assertTrue("left open", statement.isClosed());
		}
	}

	public static void select(JTable table, int column, Object value) {
		int row = column(table, column).indexOf(value);
		run(() -> table.setRowSelectionInterval(row, row));
	}

	/**
	 * A one-colour image file.
	 */
	public static File image(File folder, String name, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		File file = new File(folder, name);
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
		return file;
	}

	/**
	 * A card on no transfer with an image of each colour, the last one its default, stored as
	 * CardEditor and CardManagement store it.
	 */
	public static Card saveCard(String keywords, int... colours) throws Exception {
		Card card = new Card();
		card.setKeywords(keywords);
		for (int rgb : colours) {
			Image image = new Image();
			image.setFilename(image(Files.createTempDirectory("pkv").toFile(), "card.png", rgb).getPath());
			image.setCard(card);
			storage(Image.class).save(image);
			card.getImages().add(image);
			card.setDefaultImage(image);
		}
		return storage(Card.class).save(card);
	}

	public static <T extends AbstractEntity> IStorage<T> storage(Class<T> type) {
		return StorageManager.getDefault().getStorage(type);
	}

	/**
	 * The first column of the query's rows, read straight from the database.
	 */
	public static List<Object> query(String sql) throws SQLException {
		Statement statement = StorageManager.getDefault().getConnection().createStatement();
		ResultSet rs = statement.executeQuery(sql);
		List<Object> values = new ArrayList<Object>();
		while (rs.next()) {
			values.add(rs.getObject(1));
		}
		statement.close();
		return values;
	}
}
