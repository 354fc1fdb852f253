/*
 * An unchecked exception with a message and an optional help callback. Its three constructors
 * chain down to the two-argument one, where a null message becomes an empty string and a null
 * callback becomes a no-op that printHelp can run.
 */
package org.ralnorex.adapbig.base.Exceptions;

public class EmptyFeatureListException extends RuntimeException {
    private final String message;
    private final Runnable printHelpFunction;

    public EmptyFeatureListException(String message, Runnable printHelpFunction) {
        this.message = message != null ? message : "";
        this.printHelpFunction = printHelpFunction != null ? printHelpFunction : () -> {};
    }

    public EmptyFeatureListException(String message) {
        this(message, null);
    }

    public EmptyFeatureListException() {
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
