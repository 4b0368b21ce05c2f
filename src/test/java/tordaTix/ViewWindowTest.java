package tordaTix;

import static org.junit.Assert.*;

import common.lqnModel.Activity;
import common.lqnModel.Entry;
import common.lqnModel.Task;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The view window's jobs, driven through its menus and clicks on its drawing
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

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Clicks the frame's menu item of that text */
	static void menu(JFrame f, String text) throws Exception {
		edt(() -> item(f.getJMenuBar(), text).doClick());
	}

	static JMenuItem item(MenuElement m, String text) {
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
		SwingUtilities.invokeLater(action);
		JDialog d = null;
		for (int i = 0; d == null && i < 100; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					d = (JDialog) w;
		}
		assertNotNull("no dialog", d);
		JDialog dialog = d;
		edt(() -> answer.accept(dialog));
		edt(() -> {});
	}

	/** The first component of that type, and of that text for a button */
	static <T> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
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
		menu(main, "Processor");
		menu(main, "Processor");
		Task[] t = new Task[3];
		Entry[] e = new Entry[3];
		for (int i = 0; i < 3; i++) {
			t[i] = new Task(main.m);
			t[i].setName("T" + (i + 1));
			t[i].processor = main.m.processors.get(0);
			t[i].layer = i / 2;
			main.m.tasks.add(t[i]);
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
		edt(() -> draw.dispatchEvent(new MouseEvent(draw, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false)));
	}

	/** The box of a task, entry or activity, or of the layer of that number, laid out now */
	Rectangle box(Object o) throws Exception {
		Rectangle[] r = new Rectangle[1];
		edt(() -> {
			draw.getNormalSize();
			r[0] = o instanceof Integer ? draw.layerBoxes.get((Integer) o) : draw.boxes.get(o);
		});
		return r[0];
	}

	/** Clicks inside the object's box, clear of the boxes within it */
	void click(Object o) throws Exception {
		Rectangle r = box(o);
		click(r.x + 5, r.y + 5);
	}

	String status() {
		return ((JTextField) find(view.getContentPane(), JTextField.class, null)).getText();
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
		click(2, 2);
		assertNull(draw.selected);
		assertFalse(view.selectionMenu.isEnabled());
	}

	@Test
	public void newTaskGoesIntoTheSelectedLayer() throws Exception {
		openModel();
		click(t3);
		answer(() -> view.addTaskMenu.doClick(), d -> {
			assertEquals("T4", find(d, JTextField.class, null).getText());
			assertEquals(2, ((TaskDialog) d).processorBox.getItemCount());
			press(d, "OK");
		});
		Task t4 = main.m.tasks.get(3);
		assertEquals("T4", t4.name);
		assertEquals(1, t4.layer);
		assertNotNull(box(t4));
		click(2, 2);
		answer(() -> view.addTaskMenu.doClick(), d -> press(d, "Cancel"));
		assertEquals(4, main.m.getNumberTask());
		answer(() -> view.addTaskMenu.doClick(), d -> press(d, "OK"));
		assertEquals(0, main.m.tasks.get(4).layer);
	}

	@Test
	public void insertLayerAboveAndBelow() throws Exception {
		openModel();
		click(t1);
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
		assertEquals(3, main.m.getNumberTask());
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
		menu(view, "Delete");
		assertFalse(main.m.tasks.contains(t3));
		assertTrue(e1.calls.isEmpty());
		assertNull(draw.selected);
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
		e1.activities.remove(a1);
		String[] message = new String[1];
		answer(() -> item(view.getJMenuBar(), "Delete").doClick(),
				d -> { message[0] = (String) find(d, javax.swing.JOptionPane.class, null).getMessage(); d.dispose(); });
		assertTrue(message[0], message[0].startsWith("tordaTix.BadIndexException: A1"));
	}

	@Test
	public void moveTaskToTheClickedLayer() throws Exception {
		openModel();
		click(t1);
		menu(view, "Move");
		assertTrue(draw.movingTask);
		Rectangle layer = box(1);
		click(layer.x + layer.width - 3, layer.y + 3);
		assertEquals(1, t1.layer);
		assertFalse(draw.movingTask);
	}
}
