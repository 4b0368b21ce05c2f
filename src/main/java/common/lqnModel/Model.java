package common.lqnModel;

import java.util.Vector;

/**
 * An LQN model: its processors and its tasks, in order
 */
public class Model {
	public Vector<Processor> processors = new Vector<Processor>();
	public Vector<Task> tasks = new Vector<Task>();

	public int getNumberTask() {
		return tasks.size();
	}

	public int getNumberProcessor() {
		return processors.size();
	}
}
