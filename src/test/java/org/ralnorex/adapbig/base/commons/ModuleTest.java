/*
 * Runs TestModule in three ways: through its Launcher, through its constructor with safeRun, and
 * by reading its descriptions through Utils. The first test writes TestModule's parameters into
 * the project's settings.xml under the module's class name, then checks what the run recorded in
 * TestModule.SEEN. The second captures System.out to check the message and help printed for a
 * rejected option. It also checks that a cancelled module records nothing and that an unknown
 * option fails in the constructor. The third reads module names, parameter names and help file
 * paths.
 */
package org.ralnorex.adapbig.base.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralnorex.adapbig.TestData;
import org.ralnorex.adapbig.TestModule;
import org.ralnorex.adapbig.base.Batch;
import org.ralnorex.adapbig.base.ResourceFile;
import org.ralnorex.adapbig.base.parameters.DoubleParameter;
import org.ralnorex.adapbig.base.parameters.MzParameter;
import org.ralnorex.adapbig.base.parameters.Parameter;
import org.ralnorex.adapbig.base.parameters.UniversalParameters;
import org.ralnorex.adapbig.base.utils.FileUtils;
import org.ralnorex.adapbig.base.utils.Utils;
import org.ralnorex.adapbig.base.utils.XMLUtils;
import org.ralnorex.adapbig.input.InputModule;

/**
 * A module run from the command line of a project, with the settings of the project's settings.xml.
 */
class ModuleTest {

    @TempDir
    Path dir;

    @Test
    void runsWithTheProjectSettingsOverItsDefaults() throws Exception {
        Path project = FileUtils.createProject("study", dir, ResourceFile.GC_MS_WORKFLOW, ResourceFile.DEFAULT_SETTINGS);
        File settingsFile = project.resolve("settings.xml").toFile();
        DoubleParameter threshold = new DoubleParameter("test.threshold");
        // The threshold saved as 5.0 overrides the module's default and shows up in the recorded
        // line.
        threshold.setValue(5.0);
        MzParameter tolerance = new MzParameter("test.mz.tolerance", "M/z tolerance", null, UniversalParameters.mzTolerance);
        tolerance.setValue(0.2, MzParameter.DA);
        // The tolerance is stored as 0.2 Da but marked to use the universal value, so the run
        // reports the settings file's universal tolerance instead.
        tolerance.setUseUniversalValue(true);
        Map<String, List<Parameter<?>>> settings = XMLUtils.loadAllParameters(settingsFile);
        // Settings are keyed by the module's fully qualified class name.
        settings.put(TestModule.class.getName(), List.of(threshold, tolerance));
        XMLUtils.saveAllParameters(settingsFile, settings);
        TestData.sample(project, Batch.DEFAULT_BATCH, "S1", 1);

        TestModule.Launcher.main(new String[] {"-p", project.toString()});
        // The tolerance takes the universal value of the settings file (10 ppm)
        assertEquals("1 files, threshold 5.0, tolerance 10.0 ppm", TestModule.SEEN.get("BATCH000001"));
        // A parameter read from one that uses the universal value takes that value with its unit
        Parameter<Double> copy = Parameter.copy(tolerance, new MzParameter("test.mz.tolerance", "M/z tolerance", null, UniversalParameters.mzTolerance));
        assertEquals("10.0 ppm", copy.toString());
        // The copy keeps the flag that says it uses the universal value, not just the value
        // itself.
        assertTrue(copy.useUniversalValue());
    }

    @Test
    void commandLineErrorsPrintTheHelpAndCancelledModulesDoNotRun() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the printed help and restored in finally, so later
        // output is not lost.
        System.setOut(new PrintStream(printed));
        try {
            // "--type x" is rejected at run time, and the output holds both the message and the
            // usage line for that option.
            new TestModule(new String[] {"-p", dir.toString(), "--type", "x", "-m", "BATCH000008"}).safeRun();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Cannot run with --type"));
        assertTrue(printed.toString().contains("-t,--type <arg>"));

        TestModule cancelled = new TestModule(new String[] {"-p", dir.toString(), "-m", "BATCH000009"});
        // A module cancelled before safeRun does not record its batch.
        cancelled.setCancelled(true);
        cancelled.safeRun();
        assertFalse(TestModule.SEEN.containsKey("BATCH000009"));

        // An unknown option fails already in the constructor, with CmdLineException.
        assertThrows(org.ralnorex.adapbig.base.Exceptions.CmdLineException.class,
                () -> new TestModule(new String[] {"--unknown"}));
    }

    @Test
    void moduleDescriptionsAreRead() {
        assertEquals("Test module", Utils.getModuleName(TestModule.class));
        // A class without a description falls back to its simple name.
        assertEquals("String", Utils.getModuleName(String.class));
        assertEquals("Intensity threshold", Utils.getParameterName(TestModule.class, new DoubleParameter("test.threshold")));
        // A tag that TestModule does not describe falls back to the tag itself.
        assertEquals("other.tag", Utils.getParameterName(TestModule.class, new DoubleParameter("other.tag")));
        assertTrue(Utils.getPathToHelpFile(TestModule.class).endsWith("org/ralnorex/adapbig/TestModule.html"));
        // InputModule has no help file, so the path is null.
        assertNull(Utils.getPathToHelpFile(InputModule.class));
    }
}
