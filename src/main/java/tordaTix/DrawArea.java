package tordaTix;

import common.lqnModel.Activity;
import common.lqnModel.Entry;
import common.lqnModel.Task;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Drawing of the LQN model: layers, tasks, entries, activities and calls
 */
public class DrawArea extends JPanel implements Printable {
	static final int GAP = 10, ENTRY_WIDTH = 70, ENTRY_HEIGHT = 25, ACTIVITY_HEIGHT = 20;
	MainWindow parent;
	ViewWindow view;
	float scale = 1f;
	int layers = 1;
	boolean addingCall, movingTask;
	boolean drawOnScreen = true;
	GraphicalEntry entrySource;
	/** a Task, a GraphicalEntry, an Activity or null */
	Object selected;
	/** boxes at scale 1 of the tasks, entries and activities, each inside the one before */
	LinkedHashMap<Object, Rectangle> boxes;
	Vector<Rectangle> layerBoxes;

	/**
	 *Creates the drawing of the current model, with nothing selected
	 **/
	DrawArea(MainWindow parent, ViewWindow view) {
		this.parent = parent;
		this.view = view;
		setBackground(Color.WHITE);
		for (Task t : parent.model.tasks)
			layers = Math.max(layers, t.layer + 1);
		enableMenus();
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				click(new Point((int) (e.getX() / scale), (int) (e.getY() / scale)));
			}
		});
	}

	/**
	 *Adds a call, moves a task or selects, as the mode says
	 **/
	void click(Point p) {
		getNormalSize();
		Object hit = null;
		for (Object o : boxes.keySet())
			if (boxes.get(o).contains(p))
				hit = o;
		if (addingCall) {
			addingCall = false;
			view.setCursor(Cursor.getDefaultCursor());
			if (hit instanceof Entry) {
				entrySource.entry.calls.add((Entry) hit);
				changed("Call added from " + entrySource.entry + " to " + hit);
			} else
				changed("No call added");
		} else if (movingTask) {
			movingTask = false;
			view.setCursor(Cursor.getDefaultCursor());
			for (int l = 0; l < layers; l++)
				if (layerBoxes.get(l).contains(p)) {
					((Task) selected).layer = l;
					changed("Task " + selected + " moved to layer " + (l + 1));
					return;
				}
			changed("Task not moved");
		} else {
			selected = hit instanceof Entry ? new GraphicalEntry((Entry) hit) : hit;
			enableMenus();
			changed(hit == null ? "Nothing selected"
					: "Selected " + hit.getClass().getSimpleName().toLowerCase() + " " + hit);
		}
	}

	/**
	 *Enables the view's menus that act on the selection
	 **/
	void enableMenus() {
		boolean task = selected instanceof Task, entry = selected instanceof GraphicalEntry;
		view.selectionMenu.setEnabled(selected != null);
		view.addEntryMenu.setEnabled(task);
		view.layerMenu.setEnabled(task);
		view.moveTaskMenu.setEnabled(task);
		view.addActivityMenu.setEnabled(entry);
		view.addCallMenu.setEnabled(entry);
	}

	/**
	 *Redraws after a change and tells it in the status bar
	 **/
	void changed(String text) {
		revalidate();
		repaint();
		view.setStatusText(text);
	}

	/** The selected model object */
	Object item() {
		return selected instanceof GraphicalEntry ? ((GraphicalEntry) selected).entry : selected;
	}

	/** All entries of the model */
	Vector<Entry> entries() {
		Vector<Entry> v = new Vector<Entry>();
		for (Task t : parent.model.tasks)
			v.addAll(t.entries);
		return v;
	}

	void insertLayer(boolean above) {
		int l = ((Task) selected).layer + (above ? 0 : 1);
		for (Task t : parent.model.tasks)
			if (t.layer >= l)
				t.layer++;
		layers++;
		changed("Layer " + (l + 1) + " inserted");
	}

	/**
	 *Places the task that the dialog has just added to the model
	 **/
	void addTask() {
		for (Task t : parent.model.tasks)
			if (t.layer < 0) {
				t.layer = selected instanceof Task ? ((Task) selected).layer : 0;
				changed("Task " + t + " added");
			}
	}

	void addEntry() {
		Entry e = new Entry("E" + (entries().size() + 1));
		((Task) selected).entries.add(e);
		changed("Entry " + e + " added");
	}

	void addActivity() {
		int n = 0;
		for (Entry e : entries())
			n += e.activities.size();
		Activity a = new Activity("A" + (n + 1));
		((GraphicalEntry) selected).entry.activities.add(a);
		changed("Activity " + a + " added");
	}

	void editSelected() {
		Object o = item();
		if (o instanceof Task) {
			if (parent.taskDialog == null)
				parent.taskDialog = new TaskDialog(parent, false, (Task) o, parent.model);
			else
				parent.taskDialog.open(parent.model, (Task) o, false);
		} else {
			String name = JOptionPane.showInputDialog(view, "New name", o);
			if (name == null)
				return;
			if (o instanceof Entry)
				((Entry) o).name = name;
			else
				((Activity) o).name = name;
		}
		changed(o + " edited");
	}

	/**
	 *Removes the selection from the model: a task with its entries, an entry with the calls
	 *to and from it, an activity
	 **/
	void deleteSelected() throws BadIndexException {
		Object o = item();
		Vector<?> owner = null;
		if (parent.model.tasks.contains(o))
			owner = parent.model.tasks;
		for (Task t : parent.model.tasks) {
			if (t.entries.contains(o))
				owner = t.entries;
			for (Entry e : t.entries)
				if (e.activities.contains(o))
					owner = e.activities;
		}
		if (owner == null)
			throw new BadIndexException(o + " is not in its owner's list");
		owner.remove(o);
		Collection<?> gone = o instanceof Task ? ((Task) o).entries : Collections.singleton(o);
		for (Entry e : entries())
			e.calls.removeAll(gone);
		selected = null;
		enableMenus();
		changed(o + " deleted");
	}

	/**
	 *Lays the model out at scale 1 and returns the drawing's size, 0 x 0 without tasks
	 **/
	Dimension getNormalSize() {
		boxes = new LinkedHashMap<Object, Rectangle>();
		layerBoxes = new Vector<Rectangle>();
		int y = 0, width = 0;
		for (int l = 0; l < layers; l++) {
			int x = GAP, height = 5 * GAP;
			for (Task t : parent.model.tasks)
				if (t.layer == l) {
					int activities = 0;
					for (Entry e : t.entries)
						activities = Math.max(activities, e.activities.size());
					Rectangle r = new Rectangle(x, y + GAP, Math.max(9 * GAP, GAP + t.entries.size() * (ENTRY_WIDTH + GAP)),
							2 * GAP + ENTRY_HEIGHT + activities * ACTIVITY_HEIGHT + GAP);
					boxes.put(t, r);
					for (Entry e : t.entries) {
						boxes.put(e, new Rectangle(x + GAP, r.y + 2 * GAP, ENTRY_WIDTH, ENTRY_HEIGHT));
						for (int i = 0; i < e.activities.size(); i++)
							boxes.put(e.activities.get(i), new Rectangle(x + GAP + 5,
									r.y + 2 * GAP + ENTRY_HEIGHT + 2 + i * ACTIVITY_HEIGHT, ENTRY_WIDTH - 10, ACTIVITY_HEIGHT - 2));
						x += ENTRY_WIDTH + GAP;
					}
					x = r.x + r.width + GAP;
					height = Math.max(height, r.height + 2 * GAP);
				}
			width = Math.max(width, x);
			layerBoxes.add(new Rectangle(0, y, 0, height));
			y += height;
		}
		for (Rectangle r : layerBoxes)
			r.width = width;
		return boxes.isEmpty() ? new Dimension() : new Dimension(width + 1, y + 1);
	}

	public Dimension getPreferredSize() {
		Dimension d = getNormalSize();
		return new Dimension(Math.round(d.width * scale), Math.round(d.height * scale));
	}

	/**
	 *Draws the model at the scale, on white; the selection only while drawOnScreen
	 **/
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Dimension d = getNormalSize();
		Graphics2D g2 = (Graphics2D) g;
		g2.scale(scale, scale);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, d.width, d.height);
		g2.setColor(Color.GRAY);
		if (d.width > 0)
			for (Rectangle r : layerBoxes)
				g2.drawRect(r.x, r.y, r.width, r.height);
		g2.setColor(Color.BLACK);
		for (Object o : boxes.keySet()) {
			Rectangle r = boxes.get(o);
			g2.drawRect(r.x, r.y, r.width, r.height);
			g2.drawString(o.toString(), r.x + 4, r.y + 14);
		}
		for (Entry e : entries())
			for (Entry c : e.calls) {
				Rectangle a = boxes.get(e), b = boxes.get(c);
				g2.drawLine((int) a.getCenterX(), a.y + a.height, (int) b.getCenterX(), b.y);
				g2.fillOval((int) b.getCenterX() - 3, b.y - 3, 6, 6);
			}
		Rectangle r = boxes.get(item());
		if (drawOnScreen && r != null) {
			g2.setColor(Color.RED);
			g2.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
		}
	}

	float getScale() {
		return scale;
	}

	void setScale(float scale) {
		this.scale = scale;
		revalidate();
		repaint();
	}

	/** Zooms so that the drawing just fits the size */
	void scaleToFit(Dimension size) {
		Dimension d = getNormalSize();
		if (d.width > 0)
			setScale(Math.min((float) size.width / d.width, (float) size.height / d.height));
	}

	void scaleToOriginal() {
		setScale(1f);
	}

	/**
	 *Number of pages the drawing takes at the scale, across and down
	 **/
	int paginate(PageFormat pf) {
		Dimension d = getPreferredSize();
		return (int) (Math.ceil(d.width / pf.getImageableWidth()) * Math.ceil(d.height / pf.getImageableHeight()));
	}

	/**
	 *Prints the page's tile of the drawing at the imageable origin
	 **/
	public int print(Graphics g, PageFormat pf, int page) {
		if (page >= paginate(pf))
			return NO_SUCH_PAGE;
		double w = pf.getImageableWidth(), h = pf.getImageableHeight();
		int across = (int) Math.ceil(getPreferredSize().width / w);
		Graphics2D g2 = (Graphics2D) g;
		g2.clip(new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(), w, h));
		g2.translate(pf.getImageableX() - page % across * w, pf.getImageableY() - page / across * h);
		drawOnScreen = false;
		paintComponent(g2);
		drawOnScreen = true;
		return PAGE_EXISTS;
	}
}
