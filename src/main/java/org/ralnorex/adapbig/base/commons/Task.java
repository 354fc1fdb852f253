/*
 * Contract for a named unit of work that reports progress and a Status and exposes
 * PropertyChangeSupport; PROGRESS and STATUS hold the matching property names.
 */
package org.ralnorex.adapbig.base.commons;

import java.beans.PropertyChangeSupport;

public interface Task {

    public static final String PROGRESS = "progress";
    public enum Status {
        WAITING,
        IN_PROGRESS,
        COMPLETED,
        CANCELLED,
        ERROR,
        NONE
    };
    public static final String STATUS = "status";

    String getName();

    public double getProgress();

    Status getStatus();

    PropertyChangeSupport getPropertyChangeSupport();

}
