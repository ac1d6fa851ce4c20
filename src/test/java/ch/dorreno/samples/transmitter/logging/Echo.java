/*
 * Returns its text unchanged and throws for null or empty text, so callers get both an answer and
 * a fault.
 */
package ch.dorreno.samples.transmitter.logging;

/** The example service; an empty text is refused, so that a fault flows back. */
public class Echo {
	/** @return The text it is given. */
	public String echo(String text) {
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException("Empty text");
		}
		return text;
	}
}
