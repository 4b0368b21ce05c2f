package common.lqnModel;

import java.util.Vector;

/**
 * A task: its processor, its entries and the layer it is drawn in
 */
public class Task {
	public String name;
	public Processor processor;
	public Vector<Entry> entries = new Vector<Entry>();
	/** -1 until the view places the task in a layer */
	public int layer = -1;

	/** The task does not add itself to the model */
	public Task(Model model) {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
