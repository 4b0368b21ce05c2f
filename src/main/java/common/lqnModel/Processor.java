package common.lqnModel;

/**
 * A processor of the model
 */
public class Processor {
	public String name;

	public Processor(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
