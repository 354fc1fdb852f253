package org.ralnorex.adapbig.base.utils;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.ralnorex.adapbig.base.Batch;

/**
 * Sample meta data of a project, read from plain files in the project folder: the injection order
 * from the factors file (column 0 injection, column 1 file name) and the excluded samples from
 * {@value #EXCLUDED_SAMPLES_FILENAME}, one "batch,sample" line per excluded sample.
 */
public class MetaDataUtils {

    public static final String EXCLUDED_SAMPLES_FILENAME = "excluded_samples.txt";

    /**
     * Names of the samples excluded from a batch. A null batch name means the default batch.
     * Without the file nothing is excluded.
     */
    public static String[] getExcludedSamplesFromBatch(Path pathToProject, String batchName) {
        String batch = batchName == null ? Batch.DEFAULT_BATCH.getName() : batchName;
        Path file = pathToProject.resolve(EXCLUDED_SAMPLES_FILENAME);
        if (!Files.exists(file)) {
            return new String[0];
        }
        try {
            return Files.readAllLines(file).stream()
                    .map(line -> line.split(",", 2))
                    .filter(parts -> parts.length == 2 && parts[0].trim().equals(batch))
                    .map(parts -> parts[1].trim())
                    .toArray(String[]::new);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read file " + file, e);
        }
    }

    /**
     * Names of the raw data files of a batch less the excluded ones, or null when the batch has no
     * raw data folder.
     */
    public static String[] getSamplesFromBatch(Path pathToProject, String batchName) {
        Batch batch = batchName == null ? Batch.DEFAULT_BATCH : Batch.fromBatchName(batchName);
        String[] samples = FileUtils.findAllRawDataFileNames(pathToProject, batch);
        if (samples == null) {
            return null;
        }
        List<String> excludedSamples = Arrays.asList(getExcludedSamplesFromBatch(pathToProject, batch.getName()));
        return Arrays.stream(samples).filter(sample -> !excludedSamples.contains(sample)).toArray(String[]::new);
    }

    /**
     * Batch folders of the project, less those whose samples are all excluded.
     */
    public static List<String> getIncludedBatches(Path pathToProject) {
        File[] folders = pathToProject.toFile().listFiles(File::isDirectory);
        if (folders == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(folders).map(File::getName).filter(Batch::checkBatchName)
                .filter(batch -> {
                    String[] samples = getSamplesFromBatch(pathToProject, batch);
                    return samples == null || samples.length > 0
                            || getExcludedSamplesFromBatch(pathToProject, batch).length == 0;
                })
                .sorted().collect(Collectors.toList());
    }

    /**
     * Sorts the files in place by the injection order of their samples, given by the factors file of
     * the project. Files whose sample has no injection go last, in name order.
     */
    public static void sortByInjectionOrder(Path pathToProject, List<File> files, Function<File, String> getSampleName) {
        Map<String, Integer> injections = readInjectionOrder(pathToProject);
        Function<File, String> key = f -> FileUtils.removeRawDataFileExtension(getSampleName.apply(f)).toLowerCase();
        files.sort(Comparator.<File, Integer>comparing(f -> injections.getOrDefault(key.apply(f), Integer.MAX_VALUE))
                .thenComparing(key));
    }

    private static Map<String, Integer> readInjectionOrder(Path pathToProject) {
        Map<String, Integer> injections = new HashMap<>();
        File factorsFile = FileUtils.findPathToFactorsFile(pathToProject);
        if (factorsFile == null) {
            return injections;
        }
        try (CSVReader csvReader = new CSVReader(new FileReader(factorsFile))) {
            // The first line is the header
            csvReader.readNext();
            String[] line;
            while ((line = csvReader.readNext()) != null) {
                if (line.length > 1) {
                    injections.put(FileUtils.removeRawDataFileExtension(line[1].trim()).toLowerCase(),
                            Integer.parseInt(line[0].trim()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read file " + factorsFile, e);
        }
        return injections;
    }
}
