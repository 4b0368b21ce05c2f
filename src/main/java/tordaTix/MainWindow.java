/*
 * Starts the editor window, whose Model menu adds numbered processors to the shared model and
 * opens the view window on it. The view is built on its first opening and reopened afterwards, and
 * adding a processor enables the task menu of a view that already exists.
 */
package tordaTix;

import common.lqnModel.Model;
import common.lqnModel.Processor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Main window of the editor: holds the model and opens its view
 */
public class MainWindow extends JFrame implements ActionListener {
	Model model = new Model();
	TaskDialog taskDialog;
	ViewWindow view;
	boolean viewOn;
	JMenuItem viewMenu;

	MainWindow() {
		super("LQN Editor");
		JMenu menu = new JMenu("Model");
		JMenuItem menuIt = new JMenuItem("Processor");
		menuIt.addActionListener(this);
		menuIt.setActionCommand("Processor");
		menu.add(menuIt);
		viewMenu = new JMenuItem("View");
		viewMenu.addActionListener(this);
		viewMenu.setActionCommand("View");
		menu.add(viewMenu);
		JMenuBar mbar = new JMenuBar();
		mbar.add(menu);
		setJMenuBar(mbar);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(300, 100);
	}

	public static void main(String[] args) {
		new MainWindow().setVisible(true);
	}

	/**
	 *Event handler
	 **/
	public void actionPerformed(ActionEvent e) {
		if ("Processor".equals(e.getActionCommand())) {
			// Names count on from the list's size: with two processors already present, the next
			// is P3.
			model.processors.add(new Processor("P" + (model.getNumberProcessor()+1)));
			if (view != null)
				view.addTaskMenu.setEnabled(true);
		}
		if ("View".equals(e.getActionCommand())) {
			if (view == null)
				view = new ViewWindow(this);
			view.openWindow();
		}
	}
}
