package tordaTix;

/**
 * Thrown when an object is no longer in its owner's list
 */
public class BadIndexException extends Exception {
	BadIndexException(String message) {
		super(message);
	}
}
