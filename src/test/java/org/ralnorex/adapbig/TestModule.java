/*
 * A module used in the tests and driven through Module: the constructor registers the feature-type
 * option, run checks the options and records the outcome, and Launcher starts the module through
 * Main. SEEN and waitForCancel are static, so a test sets the flag before a run and reads results
 * after it, whatever instance or thread ran the module. Parameter defaults are set once, when
 * Parameters is initialised.
 */
package org.ralnorex.adapbig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.cli.Options;
import org.ralnorex.adapbig.base.Exceptions.CmdLineException;
import org.ralnorex.adapbig.base.RawDataFileIterator;
import org.ralnorex.adapbig.base.annotations.ModuleDescriptor;
import org.ralnorex.adapbig.base.commandline.CommandLineOptions;
import org.ralnorex.adapbig.base.commons.Main;
import org.ralnorex.adapbig.base.commons.Module;
import org.ralnorex.adapbig.base.parameters.DoubleParameter;
import org.ralnorex.adapbig.base.parameters.MzParameter;
import org.ralnorex.adapbig.base.parameters.UniversalParameters;

/**
 * A module as module programs write them: it counts the raw data files of its batch and keeps
 * what it saw, by batch name, for the tests. "--type fail" makes it fail with a command-line error;
 * while waitForCancel is set, it waits until it is cancelled.
 */
@ModuleDescriptor(name = "Test module", parameters = TestModule.Parameters.class, helpFile = "TestModule.html")
public class TestModule extends Module {

    /**
     * Keyed by batch name, so a later run of the same batch replaces the earlier entry. A
     * ConcurrentHashMap lets module threads put and the test thread read without locking.
     */
    public static final Map<String, String> SEEN = new ConcurrentHashMap<>();
    /**
     * Volatile, so a value set by the test thread is seen by a module already running.
     */
    public static volatile boolean waitForCancel;

    public static class Parameters {
        public static final DoubleParameter THRESHOLD = new DoubleParameter("test.threshold", "Intensity threshold");
        public static final MzParameter MZ_TOLERANCE = new MzParameter("test.mz.tolerance", "M/z tolerance", null,
                UniversalParameters.mzTolerance);

        static {
            // Defaults of 1.0 and 0.1 Da, used when the command line sets no other value.
            THRESHOLD.setValue(1.0);
            MZ_TOLERANCE.setValue(0.1, MzParameter.DA);
        }
    }

    public TestModule(String[] args) {
        // Registers the feature-type option so that --type parses; run then rejects it.
        super(args, new Options().addOption(CommandLineOptions.FEATURE_TYPE_OPTION));
    }

    @Override
    protected void run() {
        // Any use of --type ends the run with a CmdLineException, which is the failure path the
        // tests drive.
        if (cmdLineHandler.hasOption(CommandLineOptions.FEATURE_TYPE_OPTION)) {
            throw new CmdLineException("Cannot run with --type");
        }
        if (waitForCancel) {
            // Records "waiting" before the loop, so a test can see that the module has started
            // before it cancels it.
            SEEN.put(cmdLineHandler.getBatch().getName(), "waiting");
            while (!isCancelled()) {
                // Checks for cancellation about once a millisecond. parkNanos may return early,
                // which only adds an extra check.
                LockSupport.parkNanos(1_000_000);
            }
            return;
        }
        RawDataFileIterator files = cmdLineHandler.getRawDataFileIterator();
        MzParameter tolerance = findParameter(Parameters.MZ_TOLERANCE);
        // With two files and the defaults, the entry reads "2 files, threshold 1.0, tolerance 0.1
        // " followed by the unit.
        SEEN.put(cmdLineHandler.getBatch().getName(), String.format("%d files, threshold %s, tolerance %s %s",
                files.size(), findParameter(Parameters.THRESHOLD).getValue(), tolerance.getValue(), tolerance.getUnit()));
    }

    public static class Launcher extends Main {
        public static void main(String[] args) {
            // Hands the arguments and the module class to Main's shared entry point.
            main(args, TestModule.class);
        }
    }
}
