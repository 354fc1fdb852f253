/*
 * A checked exception, so callers must declare or catch it, holding a message and an optional help
 * callback. A null or omitted message defaults to "Internal Server Error" and a missing callback
 * becomes a no-op.
 */
package org.ralnorex.adapbig.base.Exceptions;

public class InternalServerException extends Exception {

    private final String message;
    private final Runnable printHelpFunction;

    public InternalServerException(String message, Runnable printHelpFunction) {
        this.message = message != null ? message : "Internal Server Error";
        this.printHelpFunction = printHelpFunction != null ? printHelpFunction : () -> {};
    }

    public InternalServerException(String message) {
        this(message, null);
    }

    public InternalServerException() {
        this(null);
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public void printHelp() {
        printHelpFunction.run();
    }
}
