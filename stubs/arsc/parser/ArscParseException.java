/*
 * Stand-in for the resources.arsc reader that AppStringListActivity and AppColorListActivity use
 * as a fallback (no served package has this name). Thrown when the table cannot be read.
 */
package arsc.parser;

public class ArscParseException extends Exception {
    public ArscParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
