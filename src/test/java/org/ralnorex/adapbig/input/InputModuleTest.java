package org.ralnorex.adapbig.input;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralnorex.adapbig.TestData;
import org.ralnorex.adapbig.base.Precursor;
import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.SampleType;
import org.ralnorex.adapbig.base.Scan;
import org.ralnorex.adapbig.base.commons.WritableObject;

class InputModuleTest {

    @TempDir
    Path dir;

    /**
     * Runs the launcher's main with -p and -i ahead of the extra options and reads the result from
     * BATCH000001, so a call through here must not name another batch.
     */
    private RawDataFile importFile(Path file, String... options) {
        String[] args = new String[options.length + 4];
        System.arraycopy(new String[] {"-p", dir.resolve("project").toString(), "-i", file.toString()}, 0, args, 0, 4);
        System.arraycopy(options, 0, args, 4, options.length);
        InputModuleLauncher.main(args);
        return read("BATCH000001", file.getFileName().toString());
    }

    /**
     * The path mirrors the module's output layout: the batch folder, then 1.RAW_DATA, then the
     * input's file name plus .ser.
     */
    private RawDataFile read(String batch, String sampleName) {
        return WritableObject.fromFile(dir.resolve("project").resolve(batch).resolve("1.RAW_DATA")
                .resolve(sampleName + ".ser").toFile(), RawDataFile.class);
    }

    /** Both MS1 scans, at 0.5 and 1.5 min, and the MS2 scan under the first where the format has it. */
    private static void assertScans(RawDataFile rawDataFile, String fileName, boolean withMs2) {
        // The sample keeps the input's file name as given, extension included.
        assertEquals(fileName, rawDataFile.getSample().getFileName());
        List<Scan> scans = rawDataFile.getScans();
        assertEquals(2, scans.size());
        assertArrayEquals(TestData.MZ1, scans.get(0).getMzValues(), 1e-4);
        assertArrayEquals(TestData.INTENSITY1, scans.get(0).getIntensities(), 1e-4);
        assertArrayEquals(TestData.MZ3, scans.get(1).getMzValues(), 1e-4);
        assertEquals(0.5f, scans.get(0).getRetTime(), 1e-5);
        assertEquals(1.5f, scans.get(1).getRetTime(), 1e-5);
        // The second scan points at a sample with the file's own file name, so scans carry the
        // sample of their file.
        assertEquals(rawDataFile.getSample().getFileName(), scans.get(1).getSample().getFileName());
        if (withMs2) {
            // The MS2 scan is not in the top-level list, which holds only the two MS1 scans, but
            // hangs under the first. Its retention time of 0.75 lies between the two MS1 scans.
            Scan ms2 = scans.get(0).getMs2Scans().get(0);
            assertEquals(2, ms2.getMsLevel());
            assertArrayEquals(TestData.INTENSITY2, ms2.getIntensities(), 1e-4);
            assertEquals(150.0, ms2.getPrecursorMz(), 1e-6);
            assertEquals(0.75f, ms2.getRetTime(), 1e-5);
        }
    }

    @Test
    void importsMzXML() throws Exception {
        assertScans(importFile(TestData.mzXML(dir.resolve("run1.mzXML"))), "run1.mzXML", true);
        // scanCount of msRun is optional
        Path withoutCount = Files.writeString(dir.resolve("run2.mzXML"), Files.readString(dir.resolve("run1.mzXML")).replace(" scanCount=\"3\"", ""));
        assertScans(importFile(withoutCount), "run2.mzXML", true);
    }

    @Test
    void importsMzML() throws Exception {
        RawDataFile rawDataFile = importFile(TestData.mzML(dir.resolve("run1.mzML")));
        assertScans(rawDataFile, "run1.mzML", true);
        Precursor precursor = rawDataFile.getScans().get(0).getMs2Scans().get(0).getPrecursor();
        // The mzML precursor carries an intensity, here 5000.
        assertEquals(5000.0, precursor.getIntensity());
        // The second MS1 scan keeps number 3 rather than taking its position in the list.
        assertEquals(3, rawDataFile.getScans().get(1).getScanNumber());
    }

    @Test
    void importsNetCDF() throws Exception {
        // The netCDF data has no MS2 scan, so only the MS1 part of assertScans is checked.
        assertScans(importFile(TestData.cdf(dir.resolve("run1.cdf"))), "run1.cdf", false);
        // The file is closed after the import: no open file descriptor of this JVM points at it
        Path file = dir.resolve("run1.cdf").toRealPath();
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            assertTrue(descriptors.noneMatch(fd -> {
                try {
                    // An entry can vanish between listing and reading, such as the listing's own
                    // descriptor; that IOException counts as not matching.
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }

    @Test
    void importsThermoRawThroughTheConverter() throws Exception {
        // Given relative to the working folder, not to the converter's
        Path folder = Files.createTempDirectory(Path.of(""), "raw");
        try {
            assertScans(importFile(TestData.raw(folder.resolve("run1.raw"))), "run1.raw", true);
            // The converter's progress output of a long run does not hold it up
            StringBuilder scans = new StringBuilder();
            // 5000 lines, each one MS1 scan with one peak at 100.1 and its scan number as
            // retention time, later written as run2.raw.
            for (int scan = 1; scan <= 5000; scan++) {
                scans.append(String.format("scan=%d level=1 rt=%d polarity=+ peaks=100.1:2000%n", scan, scan));
            }
            Path longRun = Files.writeString(folder.resolve("run2.raw"), scans);
            // assertTimeoutPreemptively runs the import in another thread and fails after 120 s,
            // so a stalled converter fails the test instead of hanging it; all 5000 scans must
            // arrive.
            assertEquals(5000, assertTimeoutPreemptively(Duration.ofSeconds(120), () -> importFile(longRun)).getScans().size());
        } finally {
            org.apache.commons.io.FileUtils.deleteDirectory(folder.toFile());
        }
    }

    @Test
    void optionsFillTheSample() throws Exception {
        // The sample type, injection order and batch come from options. The batch must be the last
        // option because importFileToBatch reads it from there.
        RawDataFile rawDataFile = importFileToBatch(TestData.mzXML(dir.resolve("blank1.mzXML")), "-st", "blank", "-inj", "7", "-m", "BATCH000002");
        assertEquals(SampleType.BLANK, rawDataFile.getSample().getSampleType());
        assertEquals(7, rawDataFile.getSample().getInjection());
        assertEquals("BATCH000002", rawDataFile.getBatch());
    }

    /**
     * Like importFile, but runs InputModule directly with safeRun and reads from the batch named
     * by the last option, which must be the value of -m.
     */
    private RawDataFile importFileToBatch(Path file, String... options) {
        String[] args = new String[options.length + 4];
        System.arraycopy(new String[] {"-p", dir.resolve("project").toString(), "-i", file.toString()}, 0, args, 0, 4);
        System.arraycopy(options, 0, args, 4, options.length);
        new InputModule(args).safeRun();
        return read(options[options.length - 1], file.getFileName().toString());
    }

    @Test
    void factorsFileNamesTheSample() throws Exception {
        // Only the pool1.mzXML row should apply: injection 5, type pool and group b. The other row
        // is there to be skipped.
        Path factors = Files.writeString(dir.resolve("factors.csv"),
                "injection,file,sample_type,batch,group\n3,other.mzXML,study,1,a\n5,pool1.mzXML,pool,2,b\n");
        RawDataFile rawDataFile = importFileToBatch(TestData.mzXML(dir.resolve("pool1.mzXML")),
                "--factors", factors.toString(), "-m", "BATCH000002");
        assertEquals(SampleType.POOl, rawDataFile.getSample().getSampleType());
        assertEquals(5, rawDataFile.getSample().getInjection());
        assertEquals("b", rawDataFile.getSample().getProperties().get("group"));
    }

    @Test
    void withoutInputPrintsTheHelpAndWritesNothing() {
        // System.out is swapped to capture the help and restored in finally, so a failure does not
        // leave output redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            new InputModule(new String[] {"-p", dir.resolve("project").toString()}).safeRun();
        } finally {
            System.setOut(out);
        }
        // The message names the missing option, and the help lists the others, such as
        // --injection-order.
        assertTrue(printed.toString().contains("Option '--input' is missing"));
        assertTrue(printed.toString().contains("--injection-order"));
        // Nothing is created, not even the project folder.
        assertFalse(Files.exists(dir.resolve("project")));
    }

    @Test
    void unknownExtensionAndUnreadableFileFail() throws Exception {
        // The three inputs are an unknown extension, an mzML cut off after its opening tags, and a
        // .raw scan line without retention time or peaks.
        Path text = Files.writeString(dir.resolve("notes.txt"), "text");
        Path broken = Files.writeString(dir.resolve("broken.mzML"), "<mzML><run>");
        Path brokenRaw = Files.writeString(dir.resolve("broken.raw"), "scan=1 level=1\n");
        for (Path file : new Path[] {text, broken, brokenRaw}) {
            // Each failure is an IllegalStateException whose message names the file, and no batch
            // folder is left behind.
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> new InputModule(new String[] {"-p", dir.resolve("project").toString(), "-i", file.toString()}).safeRun());
            assertTrue(e.getMessage().contains(file.getFileName().toString()), e.getMessage());
        }
        assertFalse(Files.exists(dir.resolve("project").resolve("BATCH000001")));
    }
}
