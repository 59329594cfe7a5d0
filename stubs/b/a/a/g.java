// Stand-in for the JSON exception class of the obfuscated JSON library (b.a.a).
package b.a.a;

/**
 * Stand-in for the JSON exception class of the obfuscated JSON library (b.a.a). Thrown by i and f
 * when text does not parse or a key or index is missing or of the wrong type; it carries the
 * message of the org.json failure it replaces.
 */
public class g extends Exception {

	public g(String message) {
		super(message);
	}

	public g(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
