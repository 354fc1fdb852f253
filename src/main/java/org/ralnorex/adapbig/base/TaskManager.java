/*
 * Runs task groups on two thread pools: groups whose module class is named InputModule go to a
 * one-thread input pool, and all others go to a module pool sized by the CPU_CORES setting. One
 * dispatcher thread per pool takes groups one at a time from a blocking queue and runs each
 * group's tasks with invokeAll. A per-batch latch makes module groups wait for their batch's input
 * group. Listeners hear added, removed, completed and canceled events, and one instance is cached
 * per core count.
 */
package org.ralnorex.adapbig.base;

import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.commons.Task;

public class TaskManager {

    private static final Logger LOGGER = LogManager.getLogger(TaskManager.class);
    private final static Map<Integer, TaskManager> NUM_CORES_TO_TASK_MANAGER_MAP = new HashMap<>();

    BlockingQueue<TaskGroup> inputTaskGroups, moduleTaskGroups;
    private final ExecutorService inputExecutorService, moduleExecutorService;
    private final PropertyChangeSupport propertyChangeSupport;

    /**
     * Cleared only by waitAndStop; dispatchers loop until it is false and their queue is empty.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private TaskGroup completedTaskGroup = null;
    // The task group that each dispatcher thread is executing, by thread name
    private final Map<String, TaskGroup> threadToCurrentTaskGroupMap = new ConcurrentHashMap<>();

    private final static String CPU_CORES = "CPU_CORES";
    /**
     * Static and shared by every instance; the constructor, setNumCores and getInstance all
     * overwrite it.
     */
    private static Integer numCores;

    // Module task groups of a batch wait until the input task group of that batch has finished
    private final Map<String, CountDownLatch> batchToLatchMap = new ConcurrentHashMap<>();

    public TaskManager() {
        // A configured core count wins; otherwise the processor count is used and written back so
        // later reads agree.
        if (Configuration.readConfiguration().containsKey(CPU_CORES)) {
            numCores = Integer.valueOf(Configuration.readConfiguration().get(CPU_CORES));
        } else {
            numCores = Runtime.getRuntime().availableProcessors();
            Configuration.addConfiguration(CPU_CORES, String.valueOf(numCores));
        }

        inputExecutorService = Executors.newFixedThreadPool(1);
        moduleExecutorService = Executors.newFixedThreadPool(numCores);
        inputTaskGroups = new LinkedBlockingQueue<>();
        moduleTaskGroups = new LinkedBlockingQueue<>();
        this.propertyChangeSupport = new PropertyChangeSupport(this);

        // The module dispatcher blocks on the batch latch before running a group and the input
        // dispatcher counts it down afterwards; passing null for one side turns that step off.
        Consumer<CountDownLatch> preExecution = latch -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };
        Consumer<CountDownLatch> postExecution = latch -> latch.countDown();

        initializeExecutor(inputExecutorService, inputTaskGroups, null, postExecution);
        initializeExecutor(moduleExecutorService, moduleTaskGroups, preExecution, null);
    }

    private void initializeExecutor(ExecutorService executorService, BlockingQueue<TaskGroup> taskGroups,
                                    Consumer<CountDownLatch> preExecution, Consumer<CountDownLatch> postExecution) {
        String threadName = "ADAP-BIG Task Manager " + (postExecution != null ? "Input" : "Module");
        Thread thread = new Thread(() -> {
            while (running.get() || !taskGroups.isEmpty()) {
                try {
                    // A timed wait, so that an empty queue sees the cleared flag after waitAndStop.
                    TaskGroup taskGroup = taskGroups.poll(100, TimeUnit.MILLISECONDS);
                    if (taskGroup == null) {
                        continue;
                    }
                    String batchName = taskGroup.getBatchName();
                    // A group with no batch name, or whose batch has no latch (no input group was
                    // added, or cancel cleared the latches), runs without waiting.
                    CountDownLatch latch = (batchName != null) ? batchToLatchMap.get(batchName) : null;

                    if (preExecution != null && latch != null) {
                        preExecution.accept(latch);
                    }

                    long start = System.currentTimeMillis();
                    threadToCurrentTaskGroupMap.put(threadName, taskGroup);
                    // Blocks until every task in the group has finished, so each pool runs one
                    // group at a time.
                    executorService.invokeAll(taskGroup);

                    // For example, batch A's input group finishes, its latch goes from 1 to 0, and
                    // A's waiting module group starts.
                    if (postExecution != null && latch != null) {
                        postExecution.accept(latch);
                    }

                    propertyChangeSupport.firePropertyChange("removed", taskGroup, null);
                    threadToCurrentTaskGroupMap.remove(threadName);
                    setCompletedTaskGroup(taskGroup);
                } catch (InterruptedException e) {
                    LOGGER.info("Task group is interrupted: " + e.getMessage(), e);
                } catch (Throwable t) {
                    LOGGER.error("Unknown error: " + t.getMessage(), t);
                    cancel();
                    propertyChangeSupport.firePropertyChange("canceled", null, null);
                }
            }

            executorService.shutdown();
        }, threadName);

        thread.setPriority(Thread.MIN_PRIORITY + 1);
        thread.start();
    }

    public TaskGroup getCompletedTaskGroup() {
        return completedTaskGroup;
    }

    public void setCompletedTaskGroup(TaskGroup completedTaskGroup) {
        // Fired before the field changes, so listeners get the previous group as the old value;
        // PropertyChangeSupport skips the event if old and new are equal and non-null.
        propertyChangeSupport.firePropertyChange("completed", this.completedTaskGroup, completedTaskGroup);
        this.completedTaskGroup = completedTaskGroup;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    /**
     * An input group first installs a fresh count-1 latch for its batch, replacing any earlier
     * one, so module groups of that batch dequeued later wait on it.
     */
    public void add(TaskGroup taskGroup) {
        try {
            if (taskGroup.getModuleClass().getSimpleName().equals("InputModule")) {
                batchToLatchMap.put(taskGroup.getBatchName(), new CountDownLatch(1));
                inputTaskGroups.put(taskGroup);
            } else {
                moduleTaskGroups.put(taskGroup);
            }

            propertyChangeSupport.firePropertyChange("added", null, taskGroup);
            // A task group reporting ERROR status cancels everything the manager holds, not only
            // that group.
            taskGroup.getPropertyChangeSupport().addPropertyChangeListener("status",
                    evt -> {
                        if (evt.getNewValue() == Task.Status.ERROR) {
                            cancel();
                        }
                    });
        } catch (InterruptedException e) {
            LOGGER.info(String.format("Task group %s is interrupted: " + e.getMessage(), taskGroup.getName()), e);
            throw new IllegalStateException(String.format("Task group %s is interrupted: " + e.getMessage(), taskGroup.getName()), e);
        }
    }

    public boolean running() {
        // True while a dispatcher holds a group or either queue has entries.
        return !threadToCurrentTaskGroupMap.isEmpty() || inputTaskGroups.size() > 0 || moduleTaskGroups.size() > 0;
    }

    public void waitAndStop() {
        // Does not block; dispatchers finish the queued groups, then shut down their pools.
        running.set(false);
    }

    public void cancel() {
        for (TaskGroup taskGroup : threadToCurrentTaskGroupMap.values()) {
            taskGroup.cancel();
        }

        for (TaskGroup taskGroup : inputTaskGroups) {
            taskGroup.cancel();
        }

        for (TaskGroup taskGroup : moduleTaskGroups) {
            taskGroup.cancel();
        }

        // Without latches, module groups dequeued after this no longer wait for an input group.
        batchToLatchMap.clear();
    }

    /**
     * Caps the request at the available processors, for example 16 on an 8-processor machine gives
     * 8, and stores the result so later getInstance calls use it.
     */
    public static void setNumCores(Integer numberOfCores) {
        int numberOfAvailableCores = Runtime.getRuntime().availableProcessors();

        if (numberOfAvailableCores < numberOfCores) {
            numCores = numberOfAvailableCores;
        } else {
            numCores = numberOfCores;
        }

        Configuration.addConfiguration(CPU_CORES, String.valueOf(numCores));
    }

    /**
     * Unlike the constructor, this path does not write a missing CPU_CORES back to the
     * configuration.
     */
    public static TaskManager getInstance() {
        if (Configuration.readConfiguration().containsKey(CPU_CORES)) {
            numCores = Integer.valueOf(Configuration.readConfiguration().get(CPU_CORES));
        } else {
            numCores = Runtime.getRuntime().availableProcessors();
        }

        // A changed core count yields a new manager, while the earlier one and its threads stay
        // cached.
        if (!NUM_CORES_TO_TASK_MANAGER_MAP.containsKey(numCores)) {
            NUM_CORES_TO_TASK_MANAGER_MAP.put(numCores, new TaskManager());
        }
        return NUM_CORES_TO_TASK_MANAGER_MAP.get(numCores);
    }
}
