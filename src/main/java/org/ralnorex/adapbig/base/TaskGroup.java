package org.ralnorex.adapbig.base;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.commons.Module;
import org.ralnorex.adapbig.base.commons.Task;

/**
 * Represents a list of tasks needed to process all samples
 */
public class TaskGroup extends ArrayList<ModuleTask> implements Task {

    private static final Logger LOGGER = LogManager.getLogger(TaskGroup.class);

    private final String batchName;
    private final String name;
    private final Class<? extends Module> moduleClass;
    private final PropertyChangeSupport propertyChangeSupport;

    private Status status;

    /**
     * Constructs a TaskGroup object
     * <p>
     * @param name        the task group's name
     * @param batchName   the group name of all the tasks
     * @param moduleClass the module class of the tasks
     */
    public TaskGroup(String name, String batchName, Class<? extends Module> moduleClass) {
        this.name = name;
        this.batchName = batchName;
        this.moduleClass = moduleClass;
        // A new group is WAITING until a task's status event changes it.
        this.status = Status.WAITING;
        propertyChangeSupport = new PropertyChangeSupport(this);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The group name of all the tasks
     */
    public String getBatchName() {
        return batchName;
    }

    /**
     * The module class of the tasks
     */
    public Class<? extends Module> getModuleClass() {
        return moduleClass;
    }

    /**
     * Add a task to the list of tasks
     * <p>
     * @param moduleClass      the corresponding module's class
     * @param moduleArguments  the corresponding module's arguments
     * <p>
     */
    public void add(Class<? extends Module> moduleClass, String[] moduleArguments) {
        ModuleTask task = new ModuleTask(moduleClass, moduleArguments);
        // Goes through the overridden add(ModuleTask), so the task is registered with ignoreErrors
        // false.
        add(task);
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    @Override
    public double getProgress() {
        // An empty group reports 0 rather than dividing by zero.
        if (isEmpty()) {
            return 0;
        }

        double progressSum = 0;
        for (ModuleTask task : this) {
            progressSum += task.getProgress();
        }

        // The plain mean of task progress. For example, tasks at 1.0, 0.5 and 0.0 give 0.5.
        return progressSum / size();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /**
     * Set the task's status
     * <p>
     * @param status the status of the task
     */
    public void setStatus(Status status) {
        // The event fires before the field changes, so listeners calling getStatus still see the
        // old value. PropertyChangeSupport sends no event when old and new are equal and non-null.
        propertyChangeSupport.firePropertyChange("status", this.status, status);
        this.status = status;
    }

    /**
     * Cancel the task. Set the task's state to {@link Status#CANCELLED} and
     * cancels all submitted module tasks
     */
    public void cancel() {
        // The group is marked CANCELLED before its tasks are cancelled.
        setStatus(Status.CANCELLED);

        forEach(ModuleTask::cancel);
    }

    /**
     * Add a task
     * <p>
     * @param task         the adding task
     * @param ignoreErrors whether or not to ignore errors caused by the task
     */
    public boolean add(ModuleTask task, boolean ignoreErrors) {

        // ArrayList.add always returns true, so the listener is always attached.
        boolean added = super.add(task);

        if (added) {
            task.getPropertyChangeSupport().addPropertyChangeListener("status", evt -> {
                switch ((Status) evt.getNewValue()) {
                    case COMPLETED:
                        // The group becomes COMPLETED only when every task in it is COMPLETED.
                        // The reporting task changes its own status only after this event.
                        boolean allCompleted = true;
                        for (Task t : this) {
                            if (t != task && t.getStatus() != Status.COMPLETED) {
                                allCompleted = false;
                                break;
                            }
                        }
                        if (allCompleted) {
                            setStatus(Status.COMPLETED);
                        }
                        break;
                    case ERROR:
                        // With ignoreErrors, a failing task leaves the group's status unchanged.
                        if (!ignoreErrors) {
                            setStatus(Status.ERROR);
                        }
                        break;
                    default:
                        // Any other status is copied to the group, so the group follows the latest
                        // such change of any task.
                        if (evt.getNewValue() != status) {
                            setStatus((Status) evt.getNewValue());
                        }
                        break;
                }
            });
        }

        // Reset after the listener is attached, so any status event this fires also reaches the
        // group.
        task.setStatus(Status.WAITING);

        return added;
    }

    @Override
    public boolean add(ModuleTask task) {
        // By default, a task error puts the whole group into ERROR.
        return add(task, false);
    }

}
