/*
 * Saves feature lists, raw data files, chromatogram maps and Kryo streams into a temporary project
 * and reads them back, both directly and through a CmdLineHandler. The tests check the folder
 * layout (BATCH plus six digits, then a numbered type folder, then sample.ser), that chromatograms
 * stored apart are attached again by sample, and how the batch and reference-sample options
 * resolve.
 */
package org.ralnorex.adapbig.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralnorex.adapbig.TestData;
import org.ralnorex.adapbig.base.Exceptions.CmdLineException;
import org.ralnorex.adapbig.base.commandline.CmdLineHandler;
import org.ralnorex.adapbig.base.commandline.CommandLineOptions;
import org.ralnorex.adapbig.base.commons.WritableObject;
import org.ralnorex.adapbig.base.machinelearning.ClusteringResultsList;

/**
 * Project data stored in its files and read back, directly and through CmdLineHandler.
 */
class ProjectDataTest {

    /**
     * JUnit creates a new directory for each test, so the files of one test never appear in
     * another.
     */
    @TempDir
    Path project;

    /**
     * Adds the reference-sample and feature-type options, which -p, -f, -m and --multi-batch do
     * not cover. The arguments are parsed at once.
     */
    private CmdLineHandler handler(String... args) {
        CmdLineHandler handler = new CmdLineHandler(new Options().addOption(CommandLineOptions.REFERENCE_SAMPLE)
                .addOption(CommandLineOptions.FEATURE_TYPE_OPTION));
        handler.parseArguments(args);
        return handler;
    }

    @Test
    void featureListsAreStoredWithTheirChromatograms() {
        Feature feature = TestData.feature(120.0f, 5, 40, 10);
        FeatureList featureList = new FeatureList(new Batch(2), FeatureType.PEAK, "S1", new ArrayList<>(List.of(feature)));
        ClusteringResultsList clustering = new ClusteringResultsList();
        clustering.setStatus("OK");
        featureList.setClusteringResultsList(clustering);
        Path file = featureList.featureListToFile(project);
        // Batch 2 becomes BATCH000002, peak lists go into 3.PEAKS, and the file is named after the
        // sample.
        assertEquals(project.resolve("BATCH000002").resolve("3.PEAKS").resolve("S1.ser"), file);

        // The true flag reads the chromatograms as well; 40 is the largest of 5, 40 and 10.
        FeatureList read = FeatureList.fromFile(file.toFile(), true);
        Feature readFeature = read.getFeatures().get(0);
        assertEquals(feature.getId(), readFeature.getId());
        assertEquals(40.0, readFeature.getChromatogram().getMaxIntensity());
        assertEquals("OK", read.getClusteringResultsList().getStatus());
        // Read through WritableObject, the list has null data points, so the chromatograms are
        // kept outside the list file.
        FeatureList bare = WritableObject.fromFile(file.toFile(), FeatureList.class);
        assertNull(bare.getFeatures().get(0).getChromatogram().getDataPoints());
        // A list takes the chromatograms of its own sample, not those of S10
        new CmdLineHandler().addChromatograms(List.of(bare), List.of(
                new ChromatogramMap(FeatureType.PEAK, "S10", new HashMap<>(Map.of(feature.getFeatureId(), TestData.feature(120.0f, 1, 2).getChromatogram()))),
                new ChromatogramMap(FeatureType.PEAK, "S1", new HashMap<>(Map.of(feature.getFeatureId(), readFeature.getChromatogram())))));
        // The maximum of 40 shows the S1 chromatogram was taken, not the S10 one with its maximum
        // of 2.
        assertEquals(40.0, bare.getFeatures().get(0).getChromatogram().getMaxIntensity());

        // -f S1 and -m BATCH000002 select the sample and batch saved above.
        CmdLineHandler handler = handler("-p", project.toString(), "-f", "S1", "-m", "BATCH000002");
        // "peak" selects the PEAK type; the three points are the intensities 5, 40 and 10.
        assertEquals(3, handler.getFeatures("peak", handler.getBatch(), true).getFeatures().get(0)
                .getChromatogram().getDataPoints().size());
        assertEquals(feature.getFeatureId(), handler.getChromatogramMap(read, handler.getBatch()).getChromatograms().keySet().iterator().next());
        // An unknown feature-type name raises a CmdLineException.
        assertThrows(CmdLineException.class, () -> handler.getFeatures("unknown", handler.getBatch(), false));
    }

    @Test
    void rawDataFilesAndBatchesAreFoundInTheProject() {
        // The default batch is BATCH000001, as the list of batches below shows.
        TestData.sample(project, Batch.DEFAULT_BATCH, "S1", 2);
        TestData.sample(project, new Batch(3), "S5", 1);
        CmdLineHandler handler = handler("-p", project.toString(), "-f", "S1");
        RawDataFile rawDataFile = handler.getRawDataFile(Batch.DEFAULT_BATCH.getName());
        // numScans of 2 gives two scans, and each scan links back to its sample.
        assertEquals(2, rawDataFile.getScans().size());
        assertEquals("S1", rawDataFile.getScans().get(1).getSample().getFileName());
        RawDataFileIterator iterator = handler.getRawDataFileIterator();
        assertEquals("S1", iterator.next().getSample().getFileName());
        assertEquals(List.of("BATCH000001", "BATCH000003"),
                handler.getAllBatches().stream().map(Batch::getName).sorted().toList());
        assertEquals(FeatureType.PEAK, handler.getFeatureType(FeatureType.PEAK));
        // A handler with nothing parsed has no project path and throws.
        assertThrows(IllegalStateException.class, () -> new CmdLineHandler().getPathToProject());
    }

    @Test
    void referenceSampleIsTakenForTheMultiBatchBatchOnly() {
        // --reference takes a sample and then a batch, and --multi-batch selects the batch that
        // getBatch returns.
        CmdLineHandler handler = handler("-p", project.toString(), "--reference", "S7", "BATCH000002",
                "--multi-batch", "BATCH000002");
        Batch batch2 = handler.getBatch();
        assertEquals("S7", handler.getReferenceSampleOption(batch2));
        // The reference components file is BATCH000002/4.COMPONENTS/S7.ser.
        assertEquals(project.resolve("BATCH000002").resolve("4.COMPONENTS").resolve("S7.ser").toFile(),
                handler.getReferenceFile(batch2, FeatureType.COMPONENT));
        // No reference was given for the default batch, so it gets no sample and, below, no file.
        assertNull(handler.getReferenceSampleOption(Batch.DEFAULT_BATCH));
        // A reference option without its batch at the end of the arguments gives no sample
        assertNull(handler("-p", project.toString(), "--multi-batch", "BATCH000002", "--reference", "S7")
                .getReferenceSampleOption(batch2));
        assertNull(handler.getReferenceFile(Batch.DEFAULT_BATCH, FeatureType.COMPONENT));
    }

    @Test
    void objectsAreReadFromAKryoStream() {
        Feature feature = TestData.feature(120.0f, 5, 40, 10);
        Sample sample = new Sample("S1");
        sample.setInjection("4");
        feature.setSample(sample);
        FeatureList featureList = new FeatureList(FeatureType.COMPONENT, "S1", new ArrayList<>(List.of(feature)));

        Kryo kryo = new Kryo();
        // The stream is written with VersionFieldSerializer as the default serializer, and
        // fromInputStream must read it back.
        kryo.setDefaultSerializer(VersionFieldSerializer.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Output output = new Output(bytes)) {
            kryo.writeObject(output, featureList);
        }
        FeatureList read = WritableObject.fromInputStream(new ByteArrayInputStream(bytes.toByteArray()), FeatureList.class);
        assertEquals("S1", read.getSampleName());
        // The injection is set as the string "4" and reads back as the number 4.
        assertEquals(4, read.getFeatures().get(0).getSample().getInjection());
        assertEquals(3, read.getFeatures().get(0).getChromatogram().getDataPoints().size());
        // The list id is the same after the round trip.
        assertTrue(read.getId().equals(featureList.getId()));
    }

    @Test
    void chromatogramMapIsWrittenAndRead() {
        Feature feature = TestData.feature(120.0f, 5, 40, 10);
        ChromatogramMap map = new ChromatogramMap(FeatureType.CHROMATOGRAM, "S2",
                new java.util.HashMap<>(java.util.Map.of(feature.getFeatureId(), feature.getChromatogram())));
        // The suffix follows the sample name: S2 gives S2.Chromatograms.ser.
        File file = map.toFile(project, WritableObject.CHROMATOGRAMS_SUFFIX).toFile();
        assertEquals("S2.Chromatograms.ser", file.getName());
        // The area before writing equals the area after reading.
        assertEquals(feature.getChromatogram().getArea(),
                WritableObject.fromFile(file, ChromatogramMap.class).getChromatograms().get(feature.getFeatureId()).getArea());
    }
}
