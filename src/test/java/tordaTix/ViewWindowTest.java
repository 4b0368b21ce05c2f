/*
 * Tests drive the real editor on the Swing event thread. Each test starts the main window, builds
 * a small model straight into its lists, and opens the view through the menu. It then presses menu
 * items and dispatches mouse presses to the drawing, and checks model fields, the selection, the
 * status text and the saved or printed images. Helpers find menu items and dialog components by
 * walking component trees, and they answer modal dialogs from the test thread by polling for a
 * showing JDialog. The @After method disposes every window, so the next test finds only its own
 * main window.
 */
package tordaTix;

import static org.junit.Assert.*;

import common.lqnModel.Activity;
import common.lqnModel.Entry;
import common.lqnModel.Task;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the view window does, driven through its menus and clicks on its drawing
 */
public class ViewWindowTest {
	MainWindow main;
	ViewWindow view;
	DrawArea draw;
	Task t1, t2, t3;
	Entry e1, e2, e3;
	Activity a1;

	@Before
	public void start() throws Exception {
		// main returns nothing, so the showing MainWindow is picked out of Window.getWindows once
		// main has run.
		edt(() -> MainWindow.main(null));
		for (Window w : Window.getWindows())
			if (w instanceof MainWindow && w.isShowing())
				main = (MainWindow) w;
	}

	@After
	public void stop() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * invokeAndWait blocks until the runnable has finished on the event thread, so the state read
	 * afterwards includes its effects.
	 */
	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Clicks the frame's menu item of that text */
	static void menu(JFrame f, String text) throws Exception {
		edt(() -> item(f.getJMenuBar(), text).doClick());
	}

	static JMenuItem item(MenuElement m, String text) {
		// Depth-first search through menus and their popups; returns the first item with matching
		// text, or null.
		for (MenuElement e : m.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
				return (JMenuItem) e;
			JMenuItem i = item(e, text);
			if (i != null)
				return i;
		}
		return null;
	}

	/** Starts the action on the event thread, then answers the modal dialog it opens */
	static void answer(Runnable action, Consumer<JDialog> answer) throws Exception {
		// invokeLater rather than invokeAndWait, because the action opens a modal dialog that does
		// not return until it is closed, and waiting on it here would block the test forever.
		SwingUtilities.invokeLater(action);
		JDialog d = null;
		// Polls at most 100 times, 50 ms apart, which is about five seconds, before the assertion
		// fails.
		for (int i = 0; d == null && i < 100; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					d = (JDialog) w;
		}
		assertNotNull("no dialog", d);
		JDialog dialog = d;
		edt(() -> answer.accept(dialog));
		// The empty runnable waits for the events queued before it to run, so the rest of the
		// action has finished before the test reads state.
		edt(() -> {});
	}

	/** Starts the action, then closes the error dialog it opens and returns its message */
	static String error(Runnable action) throws Exception {
		String[] message = new String[1];
		// The error dialog is built around a JOptionPane, so its message is read from that pane
		// before the dialog is disposed.
		answer(action, d -> { message[0] = (String) find(d, JOptionPane.class, null).getMessage(); d.dispose(); });
		return message[0];
	}

	/** The first component of that type, and of that text for a button */
	static <T> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// A non-null text is compared through AbstractButton, so it only suits button types.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			T t = k instanceof Container ? find((Container) k, type, text) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	static void press(JDialog d, String button) {
		find(d, AbstractButton.class, button).doClick();
	}

	/** Opens the view on two processors and three tasks in two layers; E1 calls E3 */
	void openModel() throws Exception {
		// Two processors, P1 and P2, so the task dialog's combo box offers two items.
		menu(main, "Processor");
		menu(main, "Processor");
		Task[] t = new Task[3];
		Entry[] e = new Entry[3];
		for (int i = 0; i < 3; i++) {
			t[i] = new Task(main.model);
			t[i].setName("T" + (i + 1));
			t[i].processor = main.model.processors.get(0);
			// i / 2 places T1 and T2 in layer 0 and T3 in layer 1.
			t[i].layer = i / 2;
			main.model.tasks.add(t[i]);
			e[i] = new Entry("E" + (i + 1));
			t[i].entries.add(e[i]);
		}
		t1 = t[0]; t2 = t[1]; t3 = t[2];
		e1 = e[0]; e2 = e[1]; e3 = e[2];
		a1 = new Activity("A1");
		e1.activities.add(a1);
		e1.calls.add(e3);
		menu(main, "View");
		view = main.view;
		draw = view.draw;
	}

	void click(int x, int y) throws Exception {
		// DrawArea divides these coordinates by its scale before hit-testing, so at scale 1 they
		// are layout coordinates.
		edt(() -> draw.dispatchEvent(new MouseEvent(draw, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false)));
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Supplier<T> s) throws Exception {
		Object[] r = new Object[1];
		edt(() -> r[0] = s.get());
		return (T) r[0];
	}

	/** The box of a task, entry or activity, or of the layer of that number, laid out now */
	Rectangle box(Object o) throws Exception {
		return get(() -> {
			// getNormalSize rebuilds boxes and layerBoxes, so the returned box matches the model
			// as it is now.
			draw.getNormalSize();
			return o instanceof Integer ? draw.layerBoxes.get((Integer) o) : draw.boxes.get(o);
		});
	}

	/** Clicks inside the object's box, clear of the boxes within it */
	void click(Object o) throws Exception {
		Rectangle r = box(o);
		// A point 5 pixels in lies in the box's margin, because inner boxes start at least 5
		// pixels further in. The click then hits this object, since click keeps the last
		// containing box and inner boxes come later in the map.
		click(r.x + 5, r.y + 5);
	}

	String status() {
		return find(view.getContentPane(), JTextField.class, null).getText();
	}

	@Test
	public void viewOpensClosesAndReopens() throws Exception {
		menu(main, "View");
		view = main.view;
		assertTrue(view.isShowing() && main.viewOn);
		assertFalse(main.viewMenu.isEnabled());
		assertFalse(view.addTaskMenu.isEnabled());
		menu(main, "Processor");
		assertTrue(view.addTaskMenu.isEnabled());
		menu(view, "Close");
		assertFalse(view.isShowing() || main.viewOn);
		assertTrue(main.viewMenu.isEnabled());
		DrawArea old = view.draw;
		menu(main, "View");
		assertTrue(view.isShowing());
		assertNotSame(old, view.draw);
		// Closing through a window event must leave the main window in the same state as the Close
		// menu.
		edt(() -> view.dispatchEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSING)));
		assertFalse(view.isShowing());
		assertTrue(main.viewMenu.isEnabled());
	}

	@Test
	public void clickSelectsAndEnablesMenus() throws Exception {
		openModel();
		click(t1);
		assertSame(t1, draw.selected);
		assertEquals("Selected task T1", status());
		assertTrue(view.selectionMenu.isEnabled() && view.addEntryMenu.isEnabled() && view.layerMenu.isEnabled());
		assertTrue(view.moveTaskMenu.isEnabled());
		assertFalse(view.addCallMenu.isEnabled() || view.addActivityMenu.isEnabled());
		click(e1);
		assertSame(e1, ((GraphicalEntry) draw.selected).entry);
		assertTrue(view.addCallMenu.isEnabled() && view.addActivityMenu.isEnabled());
		assertFalse(view.addEntryMenu.isEnabled() || view.layerMenu.isEnabled() || view.moveTaskMenu.isEnabled());
		click(a1);
		assertSame(a1, draw.selected);
		assertTrue(view.selectionMenu.isEnabled());
		assertFalse(view.addCallMenu.isEnabled() || view.addEntryMenu.isEnabled());
		// Point (2, 2) lies in layer 0 but outside every task box, which start at x = 10 and y =
		// 10, so nothing is selected.
		click(2, 2);
		assertNull(draw.selected);
		assertFalse(view.selectionMenu.isEnabled());
	}

	@Test
	public void newTaskGoesIntoTheSelectedLayer() throws Exception {
		openModel();
		// With T3 selected, addTask gives the new task T3's layer, 1.
		click(t3);
		answer(() -> view.addTaskMenu.doClick(), d -> {
			assertEquals("T4", find(d, JTextField.class, null).getText());
			assertEquals(2, ((TaskDialog) d).processorBox.getItemCount());
			press(d, "OK");
		});
		Task t4 = main.model.tasks.get(3);
		assertEquals("T4", t4.name);
		assertEquals(1, t4.layer);
		assertNotNull(box(t4));
		// Deselecting makes the next added task go to layer 0.
		click(2, 2);
		answer(() -> view.addTaskMenu.doClick(), d -> press(d, "Cancel"));
		assertEquals(4, main.model.getNumberTask());
		answer(() -> view.addTaskMenu.doClick(), d -> press(d, "OK"));
		assertEquals(0, main.model.tasks.get(4).layer);
	}

	@Test
	public void insertLayerAboveAndBelow() throws Exception {
		openModel();
		click(t1);
		// Inserting below T1 in layer 0 shifts every layer from 1 up, so T3 goes to 2. Inserting
		// above T3 then shifts layers from 2 up, so T3 goes to 3 and there are 4 layers.
		menu(view, "Insert below");
		assertEquals(0, t2.layer);
		assertEquals(2, t3.layer);
		click(t3);
		menu(view, "Insert above");
		assertEquals(3, t3.layer);
		assertEquals(0, t1.layer);
		assertEquals(4, draw.layers);
		assertNotNull(box(3));
	}

	@Test
	public void newEntryAndActivity() throws Exception {
		openModel();
		click(t2);
		menu(view, "Entry");
		// Three entries already exist, so addEntry names the new one E(3 + 1) = E4.
		assertEquals("E4", t2.entries.get(1).name);
		click(e3);
		menu(view, "Activity");
		assertEquals("A2", e3.activities.get(0).name);
		assertNotNull(box(e3.activities.get(0)));
	}

	@Test
	public void newCallToTheClickedEntry() throws Exception {
		openModel();
		click(e2);
		menu(view, "Call");
		assertEquals("Click on the target entry", status());
		click(e3);
		assertEquals(e3, e2.calls.get(0));
		assertFalse(draw.addingCall);
		menu(view, "Call");
		// A click outside any entry ends the call mode without adding a call.
		click(2, 2);
		assertEquals(1, e2.calls.size());
		assertFalse(draw.addingCall);
		assertEquals("No call added", status());
	}

	@Test
	public void editTaskAndEntry() throws Exception {
		openModel();
		click(t1);
		answer(() -> item(view.getJMenuBar(), "Edit").doClick(), d -> {
			find(d, JTextField.class, null).setText("Server");
			((TaskDialog) d).processorBox.setSelectedIndex(1);
			press(d, "OK");
		});
		assertEquals("Server", t1.name);
		assertEquals("P2", t1.processor.name);
		assertEquals(3, main.model.getNumberTask());
		click(e1);
		answer(() -> item(view.getJMenuBar(), "Edit").doClick(), d -> {
			find(d, JTextField.class, null).setText("Start");
			press(d, "OK");
		});
		assertEquals("Start", e1.name);
	}

	@Test
	public void deleteTakesEntriesAndCalls() throws Exception {
		openModel();
		click(t3);
		// Deleting T3 removes its entries from every call list, so E1's call to E3 disappears.
		menu(view, "Delete");
		assertFalse(main.model.tasks.contains(t3));
		assertTrue(e1.calls.isEmpty());
		assertNull(draw.selected);
		// A call into E1 checks that deleting an entry also removes the calls made to it.
		e2.calls.add(e1);
		click(e1);
		menu(view, "Delete");
		assertTrue(t1.entries.isEmpty());
		assertTrue(e2.calls.isEmpty());
		assertNull(box(e1));
	}

	@Test
	public void deleteOfAMissingObjectShowsTheError() throws Exception {
		openModel();
		click(a1);
		// Taking A1 out of its list here leaves deleteSelected with no owner, so it throws, and
		// the error dialog shows the exception's text.
		e1.activities.remove(a1);
		String message = error(() -> item(view.getJMenuBar(), "Delete").doClick());
		assertTrue(message, message.startsWith("tordaTix.BadIndexException: A1"));
	}

	@Test
	public void moveTaskToTheClickedLayer() throws Exception {
		openModel();
		click(t1);
		menu(view, "Move");
		assertTrue(draw.movingTask);
		Rectangle layer = box(1);
		// Layer 1 spans x from 0 to 210 and starts at y = 95, under layer 0, which is 95 high
		// because T1 is 75 high. T3 occupies x 10 to 100, so (207, 98) is in the layer and clear
		// of every task.
		click(layer.x + layer.width - 3, layer.y + 3);
		assertEquals(1, t1.layer);
		assertFalse(draw.movingTask);
	}

	/** Saves the drawing as GIF to the file, answering the file chooser */
	void saveAsGif(File f) throws Exception {
		// The file chooser runs as a modal dialog; approving the selection closes it and lets the
		// save go on.
		answer(() -> item(view.getJMenuBar(), "Save as GIF...").doClick(), d -> {
			JFileChooser chooser = find(d, JFileChooser.class, null);
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
	}

	@Test
	public void saveAsGifAtNormalSizeWithoutSelection() throws Exception {
		openModel();
		click(t1);
		edt(() -> draw.setScale(2f));
		File f = new File(Files.createTempDirectory("gif").toFile(), "model.gif");
		saveAsGif(f);
		BufferedImage image = ImageIO.read(f);
		// The GIF has the drawing's size at scale 1 even though the view is zoomed to 2. It has no
		// red pixel, so the selection is not drawn. The scale is back at 2 afterwards.
		assertEquals(get(draw::getNormalSize), new Dimension(image.getWidth(), image.getHeight()));
		assertEquals(0xFFFFFF, image.getRGB(2, 2) & 0xFFFFFF);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				assertNotEquals(0xFF0000, image.getRGB(x, y) & 0xFFFFFF);
		assertEquals(2f, draw.getScale(), 0);
	}

	@Test
	public void saveAsGifToAnUnwritablePathShowsTheError() throws Exception {
		openModel();
		File f = new File(Files.createTempDirectory("gif").toFile(), "missing/model.gif");
		saveAsGif(f);
		// The error dialog opens after the chooser has closed, so an empty action is enough to
		// wait for it.
		String message = error(() -> {});
		assertTrue(message, message.startsWith("java.io.FileNotFoundException"));
		assertFalse(f.exists());
		// On Linux, writing to /dev/full fails with an IOException. The /proc/self/fd scan then
		// checks that no descriptor for /dev/full stays open after the failure.
		saveAsGif(new File("/dev/full"));
		message = error(() -> {});
		assertTrue(message, message.startsWith("java.io.IOException"));
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals("/dev/full", fd.getCanonicalPath());
	}

	@Test
	public void zoomToFitAndBack() throws Exception {
		openModel();
		menu(view, "Zoom to Fit");
		Dimension extent = get(() -> view.drawScrollPane.getViewport().getExtentSize());
		Dimension size = get(draw::getPreferredSize);
		assertTrue(size.width <= extent.width && size.height <= extent.height);
		// At least one side has to be within a pixel of the viewport, which allows for rounding.
		assertTrue(size.width >= extent.width - 1 || size.height >= extent.height - 1);
		menu(view, "Zoom 100%");
		assertEquals(1f, draw.getScale(), 0);
	}

	@Test
	public void printCutsTheDrawingIntoTilesAcrossAndDown() throws Exception {
		openModel();
		click(t1);
		PageFormat pf = new PageFormat();
		Paper paper = new Paper();
		paper.setImageableArea(10, 20, 100, 60);
		pf.setPaper(paper);
		Dimension n = get(draw::getNormalSize);
		// These are ceiling divisions. For the 211 x 171 layout of this model they give 3 pages
		// across and 3 down.
		int across = (n.width + 99) / 100, down = (n.height + 59) / 60;
		assertEquals(across * down, (int) get(() -> draw.paginate(pf)));
		BufferedImage whole = new BufferedImage(n.width, n.height, BufferedImage.TYPE_INT_RGB);
		edt(() -> {
			draw.drawOnScreen = false;
			draw.paintComponent(whole.getGraphics());
			draw.drawOnScreen = true;
		});
		// Page across + 1 (page 4 here) is the tile in the second column and the second row, so it
		// checks both offsets.
		for (int page : new int[] {0, across + 1}) {
			BufferedImage tile = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
			assertEquals(Printable.PAGE_EXISTS, (int) get(() -> draw.print(tile.getGraphics(), pf, page)));
			// Only the part of the tile that lies inside the drawing is compared, shifted by the
			// imageable origin (10, 20).
			for (int x = 0; x < 100 && page % across * 100 + x < n.width; x++)
				for (int y = 0; y < 60 && page / across * 60 + y < n.height; y++)
					assertEquals(whole.getRGB(page % across * 100 + x, page / across * 60 + y), tile.getRGB(10 + x, 20 + y));
		}
		// Pages are numbered from 0, so across * down is one past the last page.
		assertEquals(Printable.NO_SUCH_PAGE, (int) get(() -> draw.print(whole.getGraphics(), pf, across * down)));
	}
}
