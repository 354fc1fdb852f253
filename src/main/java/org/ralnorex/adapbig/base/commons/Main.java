/*
 * Launches a Module subclass from main: it builds the module reflectively with the arguments, runs
 * safeRun, and turns failures into exit codes. An exception thrown inside the constructor is
 * unwrapped first; a CmdLineException prints help and exits with 0, and any other throwable is
 * logged and exits with 1.
 */
package org.ralnorex.adapbig.base.commons;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.Exceptions.CmdLineException;

public abstract class Main {

    private static final Logger LOGGER = LogManager.getLogger(Main.class);

    protected static <T extends Module> void main(String[] args, Class<T> clazz) {

        T singleton;
        try {
            try {
                // Casting to Object passes the whole array as the single constructor argument
                // instead of spreading its elements as varargs.
                singleton = clazz.getDeclaredConstructor(args.getClass()).newInstance((Object) args);
            } catch (InvocationTargetException e) {
                Throwable targetException = e.getTargetException();
                if (targetException instanceof CmdLineException) {
                    throw (CmdLineException) targetException;
                }
                throw targetException;
            }
            singleton.safeRun();
        } catch (CmdLineException e) {
            System.out.println(e.getMessage());
            e.printHelp();
            System.exit(0);
        } catch (Throwable e) {
            LOGGER.error("Unknown error: " + e.getMessage(), e);
            System.exit(1);
        }

    }

}
