package org.ralnorex.adapbig.base.parameters;

import java.util.ArrayList;

/**
 * A list of parameters.
 */
@Deprecated
public class ParameterList extends ArrayList<Parameter> {

    /**
     * Finds an existing parameter in the list and returns it.
     * @param parameter A parameter to find
     * @return The found parameter
     * @param <T> The type of the data to store.
     */
    public <T extends Parameter<?>> T findParameter(T parameter) throws IllegalArgumentException {
        for (Parameter p : this) {
            // Tags match regardless of case, and with duplicates the first one wins. The cast is
            // unchecked, so a same-tag parameter of another type fails at the caller's assignment.
            if (p.getTag().equalsIgnoreCase(parameter.getTag())) {
                return (T)p;
            }
        }
        
        // Never returns null; a missing tag always throws.
        throw new IllegalArgumentException("Parameter " + parameter.getTag() + " does not exist");
    }
}
