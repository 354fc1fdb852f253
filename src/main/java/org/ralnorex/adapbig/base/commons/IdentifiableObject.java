package org.ralnorex.adapbig.base.commons;

import java.io.Serializable;
import java.util.UUID;

/**
 * An object with a unique id given when it is constructed. The id is serialized with the object.
 */
public abstract class IdentifiableObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public IdentifiableObject() {
        this.id = UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }
}
