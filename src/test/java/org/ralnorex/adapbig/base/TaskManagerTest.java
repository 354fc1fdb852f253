/*
 * Builds task groups of module runs, hands them to a TaskManager and polls group status until the
 * expected state shows, then stops the manager. Each task gets the project folder under the
 * temporary directory and a batch name through "-m"; input groups get one task per file through
 * "-i". The tests check that a batch's input groups finish before its other groups, that a failing
 * task cancels the groups queued after it, that cancel reaches a running module, and that a
 * cancelled ModuleTask never runs its module. TestModule.SEEN and TestModule.waitForCancel are
 * static, so one test's settings reach later tests unless they are reset.
 */
package org.ralnorex.adapbig.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralnorex.adapbig.TestData;
import org.ralnorex.adapbig.TestModule;
import org.ralnorex.adapbig.base.commons.Task;
import org.ralnorex.adapbig.input.InputModule;

/**
 * Task groups of two batches run by the task manager: the real InputModule, then a module that
 * reads what it imported.
 */
class TaskManagerTest {

    @TempDir
    Path dir;

    /**
     * Polls up to 600 times with 100 ms sleeps, about one minute in all. The last check evaluates
     * the condition again, so a condition that becomes true after the final sleep still passes;
     * otherwise the test fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /**
     * Builds one task per file. With no files it adds a single task without "-i", which is how the
     * counting module is run, since it reads the batch's already imported data.
     */
    private TaskGroup group(Class<? extends org.ralnorex.adapbig.base.commons.Module> moduleClass, String batch, Path... files) {
        TaskGroup group = new TaskGroup(moduleClass.getSimpleName(), batch, moduleClass);
        if (files.length == 0) {
            group.add(moduleClass, new String[] {"-p", dir.resolve("project").toString(), "-m", batch});
        }
        for (Path file : files) {
            group.add(moduleClass, new String[] {"-p", dir.resolve("project").toString(), "-i", file.toString(), "-m", batch});
        }
        return group;
    }

    /**
     * Finds threads by name prefix only. The caller takes this set before and after building a
     * manager, and the difference holds just that manager's dispatchers, not threads left alive by
     * other tests.
     */
    private static Set<Thread> dispatchers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("ADAP-BIG Task Manager")).collect(Collectors.toSet());
    }

    @Test
    void inputGroupsOfABatchRunBeforeItsOtherGroupsAndTheManagerStops() throws Exception {
        Set<Thread> others = dispatchers();
        TaskManager manager = new TaskManager();
        Set<Thread> threads = dispatchers();
        // Removing the threads that existed before leaves only those started by the new
        // TaskManager constructor.
        threads.removeAll(others);
        TaskGroup input1 = group(InputModule.class, "BATCH000011",
                TestData.mzXML(dir.resolve("a.mzXML")), TestData.mzML(dir.resolve("b.mzML")));
        TaskGroup count1 = group(TestModule.class, "BATCH000011");
        TaskGroup input2 = group(InputModule.class, "BATCH000012", TestData.cdf(dir.resolve("c.cdf")));
        TaskGroup count2 = group(TestModule.class, "BATCH000012");
        // Groups are added as input, count, input, count. Each count group can report the files of
        // its batch only if that batch's input group has finished first.
        for (TaskGroup group : new TaskGroup[] {input1, count1, input2, count2}) {
            manager.add(group);
        }
        waitFor(() -> count1.getStatus() == Task.Status.COMPLETED && count2.getStatus() == Task.Status.COMPLETED);
        // Both dispatcher threads, idle on empty queues, end
        manager.waitAndStop();
        // Exactly two dispatcher threads are expected, and both must have ended after waitAndStop.
        waitFor(() -> threads.size() == 2 && threads.stream().noneMatch(Thread::isAlive));

        // BATCH000011 imported a.mzXML and b.mzML, so its count reads 2; BATCH000012 imported only
        // c.cdf, so its count reads 1.
        assertTrue(TestModule.SEEN.get("BATCH000011").startsWith("2 files"), TestModule.SEEN.get("BATCH000011"));
        assertTrue(TestModule.SEEN.get("BATCH000012").startsWith("1 files"), TestModule.SEEN.get("BATCH000012"));
        assertEquals(Task.Status.COMPLETED, input1.getStatus());
        assertEquals(1.0, input1.getProgress());
    }

    @Test
    void aFailingTaskCancelsTheQueuedGroups() throws Exception {
        TaskManager manager = new TaskManager();
        // A plain text file is given to the input module, so this group's task fails.
        TaskGroup failing = group(InputModule.class, "BATCH000021", Files.writeString(dir.resolve("notes.txt"), "text"));
        TaskGroup queued = group(InputModule.class, "BATCH000022", TestData.mzXML(dir.resolve("a.mzXML")));
        manager.add(failing);
        manager.add(queued);
        // The cancelled group still shows up as the completed task group, which is what the wait
        // relies on.
        waitFor(() -> manager.getCompletedTaskGroup() == queued);
        manager.waitAndStop();

        assertEquals(Task.Status.CANCELLED, queued.getStatus());
        assertEquals(0.0, queued.getProgress());
        // No batch folder exists for the queued batch, so its import never ran.
        assertFalse(Files.exists(dir.resolve("project").resolve("BATCH000022")));
    }

    @Test
    void cancelWhileATaskRunsLeavesItAndItsGroupCancelled() throws Exception {
        TaskManager manager = new TaskManager();
        TaskGroup running = group(TestModule.class, "BATCH000041");
        // With this flag set, TestModule records "waiting" and then blocks until it is cancelled.
        // The finally block clears it so later runs of TestModule do not block.
        TestModule.waitForCancel = true;
        try {
            manager.add(running);
            waitFor(() -> "waiting".equals(TestModule.SEEN.get("BATCH000041")));
            // An input group of another batch ends on the other dispatcher while the module runs
            TaskGroup input = group(InputModule.class, "BATCH000042", TestData.mzXML(dir.resolve("a.mzXML")));
            manager.add(input);
            waitFor(() -> manager.getCompletedTaskGroup() == input);
            // The blocked module keeps the manager running even after the other batch's input
            // group has completed.
            assertTrue(manager.running());
            manager.cancel();
            waitFor(() -> manager.getCompletedTaskGroup() == running);
        } finally {
            TestModule.waitForCancel = false;
            manager.waitAndStop();
        }
        // Both the running task and its group end as CANCELLED.
        assertEquals(Task.Status.CANCELLED, running.get(0).getStatus());
        assertEquals(Task.Status.CANCELLED, running.getStatus());
    }

    @Test
    void cancelledTaskDoesNotRunAndFailingTaskReportsError() {
        ModuleTask cancelled = new ModuleTask(TestModule.class, new String[] {"-p", dir.toString(), "-m", "BATCH000031"});
        cancelled.cancel();
        // The task was cancelled before call, so the module never records its batch.
        cancelled.call();
        assertFalse(TestModule.SEEN.containsKey("BATCH000031"));

        // An unknown option makes call throw IllegalStateException. Because the task belongs to a
        // group, the group's status becomes ERROR.
        ModuleTask failing = new ModuleTask(TestModule.class, new String[] {"--unknown"});
        TaskGroup group = new TaskGroup("group", null, TestModule.class);
        group.add(failing);
        assertThrows(IllegalStateException.class, failing::call);
        assertEquals(Task.Status.ERROR, group.getStatus());
    }
}
