/*
 * An unchecked exception that carries a message and an optional help-printing callback. A null
 * message becomes an empty string and a null callback a no-op, so printHelp never dereferences
 * null.
 */
package org.ralnorex.adapbig.base.Exceptions;

public class CmdLineException extends RuntimeException {

    private final String message;
    private final Runnable printHelpFunction;

    public CmdLineException(String message, Runnable printHelpFunction) {
        this.message = message != null ? message : "";
        this.printHelpFunction = printHelpFunction != null ? printHelpFunction : () -> {};
    }

    public CmdLineException(String message) {
        this(message, null);
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public void printHelp() {
        printHelpFunction.run();
    }
}
