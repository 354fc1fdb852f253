/*
 * Records the id of a parent IdentifiableObject at construction; a null parent, or the no-argument
 * constructor, leaves the parent id null.
 */
package org.ralnorex.adapbig.base.commons;

public abstract class IdentifiableObjectWithParent extends IdentifiableObject {

    private String parentId;

    public IdentifiableObjectWithParent(IdentifiableObject parent) {
        super();
        this.parentId = (parent != null) ? parent.getId() : null;
    }

    public IdentifiableObjectWithParent() {
        super();
    }

    public String getParentId() {
        return this.parentId;
    }

}
