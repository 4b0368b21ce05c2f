package tordaTix;

import common.lqnModel.Model;
import common.lqnModel.Processor;
import common.lqnModel.Task;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Modal dialog that names a task and chooses its processor
 */
public class TaskDialog extends JDialog implements ActionListener {
	JTextField nameField = new JTextField(12);
	JComboBox<Processor> processorBox = new JComboBox<Processor>();
	Model model;
	Task task;
	boolean newTask;

	/**
	 *Builds the dialog and opens it on the task
	 **/
	TaskDialog(MainWindow parent, boolean newTask, Task task, Model model) {
		super(parent, "Task", true);
		getContentPane().setLayout(new GridLayout(3, 2, 5, 5));
		getContentPane().add(new JLabel("Name"));
		getContentPane().add(nameField);
		getContentPane().add(new JLabel("Processor"));
		getContentPane().add(processorBox);
		for (String s : new String[] {"OK", "Cancel"}) {
			JButton b = new JButton(s);
			b.addActionListener(this);
			getContentPane().add(b);
		}
		open(model, task, newTask);
	}

	/**
	 *Shows the task's name and processor; returns when the dialog is closed
	 **/
	void open(Model model, Task task, boolean newTask) {
		this.model = model;
		this.task = task;
		this.newTask = newTask;
		nameField.setText(task.name);
		processorBox.setModel(new DefaultComboBoxModel<Processor>(model.processors));
		if (task.processor != null)
			processorBox.setSelectedItem(task.processor);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/**
	 *OK sets the task and adds a new one to the model; Cancel changes nothing
	 **/
	public void actionPerformed(ActionEvent e) {
		if ("OK".equals(e.getActionCommand())) {
			task.setName(nameField.getText());
			task.processor = (Processor) processorBox.getSelectedItem();
			if (newTask)
				model.tasks.add(task);
		}
		setVisible(false);
	}
}
