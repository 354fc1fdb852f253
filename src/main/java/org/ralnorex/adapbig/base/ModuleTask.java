/*
 * Runs one pipeline module as a Task and Callable: call builds the module by reflection from its
 * class and argument array, runs it and moves the status from NONE through IN_PROGRESS to
 * COMPLETED, ERROR or CANCELLED. Each status change goes through setStatus, which fires a "status"
 * property change. The module reference exists only while call runs, and getName and getProgress
 * fall back to fixed values outside it.
 */
package org.ralnorex.adapbig.base;

import java.beans.PropertyChangeSupport;
import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.commons.Module;
import org.ralnorex.adapbig.base.commons.Task;

public class ModuleTask implements Task, Callable<Void> {

    private static final Logger LOGGER = LogManager.getLogger(ModuleTask.class);

    private final Class<? extends Module> moduleClass;
    private final String[] moduleArguments;

    private final PropertyChangeSupport propertyChangeSupport;

    private Module module;
    private Status status;

    public ModuleTask(Class<? extends Module> moduleClass,
                      String[] moduleArguments) {
        this.moduleClass = moduleClass;
        this.moduleArguments = moduleArguments;
        this.propertyChangeSupport = new PropertyChangeSupport(this);
        this.setStatus(Status.NONE);
    }

    @Override
    public Void call() {
        // A task cancelled before it starts never builds or runs its module.
        if (this.status == Status.CANCELLED) {
            return null;
        }
        try {
            this.setStatus(Status.IN_PROGRESS);
            Constructor<? extends Module> constructor = moduleClass.getConstructor(String[].class);
            // The array is wrapped in Object[] so newInstance passes it as the single String[]
            // argument instead of spreading it as varargs.
            this.module = constructor.newInstance(new Object[] { moduleArguments });
            this.module.safeRun();
            // A task cancelled while it runs stays CANCELLED.
            if (this.status != Status.CANCELLED) {
                this.setStatus(Status.COMPLETED);
            }
        }
        catch (Throwable t) {
            this.setStatus(Status.ERROR);
            LOGGER.error("Unknown error: " + t.getMessage(), t);
            // Rethrow so that the uncaught exception handler is triggered
            throw new IllegalStateException("Unknown error: " + t.getMessage(), t);
        }
        finally {
            // Allow the module to be garbage-collected
            this.module = null;
        }
        return null;
    }

    @Override
    public String getName() {
        return this.module != null ? this.module.getName() : null;
    }

    @Override
    public double getProgress() {
        if (this.module == null) {
            // With no module, as after call has finished, progress is 1.0 only if COMPLETED; an
            // errored or cancelled task reports 0.0.
            return this.status == Status.COMPLETED ? 1.0 : 0.0;
        }
        return this.module.getProgress();
    }

    @Override
    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        // Fires before the field changes; PropertyChangeSupport sends nothing when old and new are
        // equal and non-null.
        this.propertyChangeSupport.firePropertyChange("status", this.status, status);
        this.status = status;
    }

    public void cancel() {
        this.setStatus(Status.CANCELLED);
        if (this.module != null) {
            this.module.setCancelled(true);
        }
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }
}
