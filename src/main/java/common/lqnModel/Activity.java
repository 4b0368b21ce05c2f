package common.lqnModel;

/**
 * An activity of an entry
 */
public class Activity {
	public String name;

	public Activity(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
