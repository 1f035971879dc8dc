/*
 * Exception subclass of ArscParseException, created with or without a detail message.
 */
package app.compat;

import app.arsc.ArscParseException;

public class CompatBase extends ArscParseException {
    public CompatBase() {
    }

    public CompatBase(String message) {
        super(message);
    }
}
