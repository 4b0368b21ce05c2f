package common.lqnModel;

import java.util.Vector;

/**
 * An entry of a task: its activities and the entries it calls
 */
public class Entry {
	public String name;
	public Vector<Activity> activities = new Vector<Activity>();
	public Vector<Entry> calls = new Vector<Entry>();

	public Entry(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
