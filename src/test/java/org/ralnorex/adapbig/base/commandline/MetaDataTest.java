/*
 * Builds a project with samples S1, S2 and S3 in the default batch and S4 in the second batch. It
 * writes a factors.csv that gives injection numbers only for S1 and S3, and an excluded-samples
 * file listing S2 and S4. It then parses "-p" so that CmdLineHandler reads this project. The tests
 * check that the feature iterators drop excluded samples, sort by injection order, and leave out
 * batches with no included sample, and that FileUtils.findLargestFileName ignores excluded
 * samples.
 */
package org.ralnorex.adapbig.base.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralnorex.adapbig.TestData;
import org.ralnorex.adapbig.base.Batch;
import org.ralnorex.adapbig.base.FeatureList;
import org.ralnorex.adapbig.base.FeatureListIterator;
import org.ralnorex.adapbig.base.FeatureType;
import org.ralnorex.adapbig.base.utils.FileUtils;
import org.ralnorex.adapbig.base.utils.MetaDataUtils;

/**
 * Excluded samples and injection order, read by MetaDataUtils from the project folder, as the
 * feature iterators of CmdLineHandler and FileUtils.findLargestFileName use them.
 */
class MetaDataTest {

    @TempDir
    Path project;

    private CmdLineHandler handler;

    @BeforeEach
    void createProject() throws Exception {
        Batch batch2 = new Batch(2);
        TestData.sample(project, Batch.DEFAULT_BATCH, "S1", 2);
        TestData.sample(project, Batch.DEFAULT_BATCH, "S2", 9);
        TestData.sample(project, Batch.DEFAULT_BATCH, "S3", 1);
        TestData.sample(project, batch2, "S4", 1);
        // S3 has injection 1 and S1 has injection 2. S2 has no row, so it has no injection number.
        Files.writeString(project.resolve("factors.csv"), "injection,file,group\n2,S1.mzXML,a\n1,S3.mzXML,b\n");
        // S4 is the only sample of the second batch, so excluding it leaves that batch empty.
        Files.writeString(project.resolve(MetaDataUtils.EXCLUDED_SAMPLES_FILENAME), "BATCH000001,S2\nBATCH000002,S4\n");
        handler = new CmdLineHandler();
        handler.parseArguments(new String[] {"-p", project.toString()});
    }

    private static List<String> names(FeatureListIterator iterator) {
        return iterator.getFiles().stream().map(File::getName).collect(Collectors.toList());
    }

    @Test
    void iteratorLeavesOutExcludedSamplesAndSortsByInjection() {
        FeatureListIterator iterator = handler.getAllFeaturesIterator(FeatureType.COMPONENT, (String) null);
        iterator.sort(project);
        // S2 is excluded, and the rest are ordered by injection: S3 (1) comes before S1 (2).
        assertEquals(List.of("S3.ser", "S1.ser"), names(iterator));
        FeatureList featureList = iterator.next(true);
        assertEquals("S3", featureList.getSampleName());
        assertEquals(3, featureList.getFeatures().get(0).getChromatogram().getDataPoints().size());
    }

    @Test
    void samplesWithoutInjectionGoLastInNameOrder() throws Exception {
        // Without the exclusion file, S2 is included again. Having no injection number, it goes
        // after the numbered samples.
        Files.delete(project.resolve(MetaDataUtils.EXCLUDED_SAMPLES_FILENAME));
        FeatureListIterator iterator = handler.getAllFeaturesIterator(FeatureType.COMPONENT, "BATCH000001");
        iterator.sort(project);
        assertEquals(List.of("S3.ser", "S1.ser", "S2.ser"), names(iterator));
        // With nothing excluded, both batches count as included.
        assertEquals(List.of("BATCH000001", "BATCH000002"), MetaDataUtils.getIncludedBatches(project));
    }

    @Test
    void sampleNamesAreTakenWholeForTheInjectionOrder() throws Exception {
        TestData.sample(project, Batch.DEFAULT_BATCH, "laser", 1);
        // The expected order laser, S3, S1 follows the injection numbers 1, 2 and 3. This holds
        // only if each row's file name is matched to a whole sample name.
        Files.writeString(project.resolve("factors.csv"), "injection,file\n1,laser.mzXML\n2,S3.mzXML\n3,S1.mzXML\n");
        FeatureListIterator iterator = handler.getAllFeaturesIterator(FeatureType.COMPONENT, "BATCH000001");
        iterator.sort(project);
        assertEquals(List.of("laser.ser", "S3.ser", "S1.ser"), names(iterator));
    }

    @Test
    void batchWithAllSamplesExcludedIsLeftOut() {
        assertEquals(List.of("BATCH000001"), MetaDataUtils.getIncludedBatches(project));
        // Only the batches are filtered here: S1, S2 and S3 of the first batch
        assertEquals(3, handler.getAllFeaturesAllBatchesIterator(FeatureType.COMPONENT).size());
        // Every sample of the second batch is excluded, so no feature lists are returned for it.
        assertEquals(0, handler.getAllFeaturesWithChromatograms(FeatureType.COMPONENT, "BATCH000002").size());
        List<FeatureList> lists = handler.getAllFeaturesWithChromatograms(FeatureType.COMPONENT, null);
        // A null batch gives two lists: S1 and S3 of the first batch, with S2 excluded.
        assertEquals(2, lists.size());
        assertEquals(3, lists.get(0).getFeatures().get(0).getChromatogram().getDataPoints().size());
    }

    @Test
    void allBatchesIteratorTakesAProjectNamedRelatively() throws Exception {
        // A one-part name in the working folder, with a file at the project's top level
        Path relative = Path.of("metadata-test-project");
        // The relative folder lives in the working directory rather than the temporary one, so the
        // finally block deletes it even when an assertion fails.
        try {
            TestData.sample(relative, Batch.DEFAULT_BATCH, "S1", 2);
            Files.writeString(relative.resolve("workflow.xml"), "<workflow/>");
            CmdLineHandler relativeHandler = new CmdLineHandler();
            relativeHandler.parseArguments(new String[] {"-p", relative.toString()});
            // The top-level workflow.xml is a plain file, not a batch folder, and the iterator
            // still yields only S1.
            assertEquals(List.of("S1.ser"), names(relativeHandler.getAllFeaturesAllBatchesIterator(FeatureType.COMPONENT)));
        } finally {
            org.apache.commons.io.FileUtils.deleteDirectory(relative.toFile());
        }
    }

    @Test
    void largestFileIsTheLargestIncludedSample() {
        // S2 is the largest raw data file but excluded
        assertEquals("S1", FileUtils.findLargestFileName(project, null));
        // A batch whose samples are all excluded has no largest file, so the result is null.
        assertNull(FileUtils.findLargestFileName(project, "BATCH000002"));
    }
}
