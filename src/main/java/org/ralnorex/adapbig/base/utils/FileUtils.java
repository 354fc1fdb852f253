package org.ralnorex.adapbig.base.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.Batch;
import org.ralnorex.adapbig.base.FeatureType;
import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.ResourceFile;
import org.xml.sax.SAXException;

/**
 * Include all tools help getting file path, file name, and etc.
 */
public class FileUtils {

    private static final Logger LOGGER = LogManager.getLogger(FileUtils.class);

    /**
     * The prefix check is case-sensitive.
     */
    private static final FilenameFilter BATCH_FILTER = (dir, name) -> name.startsWith("BATCH");
    /**
     * The name passes when it equals any feature type's folder name, ignoring case.
     */
    private static final FilenameFilter FOLDER_FILTER = (dir, name) -> {
        for (FeatureType featureType : FeatureType.values()) {
            if (featureType.getFolderName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    };

    /**
     * Names must end in one of these extensions, in any letter case, so "A.MZXML" matches.
     * Directories are not excluded by this pattern.
     */
    private static final Pattern RAW_DATA_FILE_PATTERN = Pattern.compile("(.*)(\\.mzXML|\\.cdf|\\.mzML|\\.raw)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * The whole name must match, so only names that end in ".ser" pass.
     */
    private static final FilenameFilter JAVA_SERIALIZATION_FILTER = (dir, name) -> name
            .matches(String.format("(.*)(\\%s)", ".ser"));

    /**
     * Creates the directory for the project.
     * 
     * @param name         - project name.
     * @param location     - full path to the project.
     * @param workflowFile - workflow definition file.
     * @param settingsFile - output settings file.
     * @throws IOException if the project cannot be created.
     * @return a path to the project directory.
     */
    public static Path createProject(String name, Path location, ResourceFile workflowFile, ResourceFile settingsFile)
            throws IOException {
        Path pathToProject = location.resolve(name);
        File projectDirectory = pathToProject.toFile();

        // Refusing an existing directory keeps files of another project from being mixed in or
        // overwritten. Because mkdir creates only the last level, the location itself must already
        // exist.
        if (projectDirectory.exists()) {
            throw new IOException(String.format("Cannot create a project. Directory %s already exists.",
                    projectDirectory.getAbsolutePath()));
        }

        if (!projectDirectory.mkdir()) {
            throw new IOException("Cannot create a project at " + projectDirectory.getAbsolutePath());
        }

        // Copies happen only after the directory exists, since they target it.
        workflowFile.copyToDirectory(pathToProject);
        settingsFile.copyToDirectory(pathToProject);

        return pathToProject;
    }

    public static Path createProject(String name,
                                     Path location,
                                     ResourceFile workflowFile,
                                     ResourceFile settingsFile,
                                     List<Batch> batches) throws IOException,
                                                                 ParserConfigurationException,
                                                                 TransformerException,
                                                                 SAXException {
        Path pathToProject = location.resolve(name);
        File projectDirectory = pathToProject.toFile();

        if (projectDirectory.exists()) {
            throw new IOException(String.format("Cannot create a project. Directory %s already exists.",
                    projectDirectory.getAbsolutePath()));
        }

        if (!projectDirectory.mkdir()) {
            throw new IOException("Cannot create a project at " + projectDirectory.getAbsolutePath());
        }

        workflowFile.copyToDirectory(pathToProject);
        settingsFile.copyToDirectory(pathToProject);

        // Append ReferenceSampleName to the workflow.xml
        XMLUtils.addReferenceSampleNameToXMLFile(pathToProject.resolve("workflow.xml").toString(), batches);

        return pathToProject;
    }

    public static Path createMultiBatchProject(String name,
                                               Path location,
                                               ResourceFile workflowFile,
                                               ResourceFile settingsFile,
                                               List<Batch> batches) throws IOException,
                                                                           ParserConfigurationException,
                                                                           TransformerException,
                                                                           SAXException {

        Path pathToProject = location.resolve(name);
        File projectDirectory = pathToProject.toFile();

        if (projectDirectory.exists()) {
            throw new IOException(String.format("Cannot create a project. Directory %s already exists.",
                    projectDirectory.getAbsolutePath()));
        }

        if (!projectDirectory.mkdir()) {
            throw new IOException("Cannot create a project at " + projectDirectory.getAbsolutePath());
        }

        // Data folder without batch feature
        File file = new File(String.valueOf(pathToProject.resolve(Batch.ALL_BATCHES.getName())));
        if (!file.mkdir()) {
            throw new IOException("Directory could not be made!");
        }
        workflowFile.copyToDirectory(pathToProject);
        settingsFile.copyToDirectory(pathToProject);

        // Append ReferenceSampleName to the workflow.xml
        XMLUtils.addReferenceSampleNameToXMLFile(pathToProject.resolve("workflow.xml").toString(), batches);
        // Append all batches to the XML file
        XMLUtils.addMultiBatchListToXMLFile(pathToProject.resolve("workflow.xml").toString(), batches);

        return pathToProject;
    }

    /**
     * Finds raw data file(s) in a directory.
     * 
     * @param path - path to raw data file(s)
     * @return an array of paths
     */
    public static Path[] findPathsToRawData(Path path) {
        // listFiles gives null when the path is not a readable directory, and that null is passed
        // on. An existing directory with no matches gives an empty array instead.
        File[] rawDataFiles = path.toFile().listFiles();
        if (rawDataFiles == null) {
            return null;
        }

        return Arrays.stream(rawDataFiles).filter(f -> RAW_DATA_FILE_PATTERN.matcher(f.getName()).matches())
                .map(File::toPath).toArray(Path[]::new);
    }

    /**
     * Finds the factors file in a project location.
     * 
     * @param path - path to the directory with the factors file
     * @return the first CSV file in the directory, or {@code null} if there is none
     */
    public static File findPathToFactorsFile(Path path) {
        File[] files = path.toFile().listFiles();
        if (files == null) {
            return null;
        }

        // The order of listFiles is not specified, so with several CSV files any of them may be
        // returned.
        return Arrays.stream(files).filter(f -> f.getName().toLowerCase().endsWith(".csv")).findFirst().orElse(null);
    }

    public static File[] findAllRawDataFile(Path pathToProject, Batch batch) {
        if (pathToProject == null) {
            return null;
        }

        Path pathToRawDataFiles = pathToProject.resolve(batch.getName()).resolve(FeatureType.RAW_DATA_FILE.getFolderName());
        // The result is null when the raw data folder does not exist, and only ".ser" files are
        // listed.
        return pathToRawDataFiles.toFile().listFiles(JAVA_SERIALIZATION_FILTER);
    }

    /**
     * Finds the names of all raw data files in a batch.
     *
     * @param pathToProject - path to the project directory.
     * @param batch         - the batch for which all sample names are found.
     * @return a sorted array of the found sample names.
     */
    public static String[] findAllRawDataFileNames(Path pathToProject, Batch batch) {
        if (pathToProject == null) {
            return null;
        }

        Path pathToRawDataFiles = pathToProject.resolve(batch.getName()).resolve(FeatureType.RAW_DATA_FILE.getFolderName());

        return findAllRawDataFileNames(pathToRawDataFiles);
    }

    /**
     * Finds all raw data files in a directory.
     *
     * @param pathToRawDataFiles - path to the directory with raw data files
     * @return a sorted array of the found sample names.
     */
    public static String[] findAllRawDataFileNames(Path pathToRawDataFiles) {
        File[] rawDataFiles = pathToRawDataFiles.toFile().listFiles(JAVA_SERIALIZATION_FILTER);
        if (rawDataFiles == null) {
            return null;
        }

        // Use a set to remove duplicate names
        Set<String> rawDataFileNameSet = new HashSet<>();
        // Names are compared after only the last extension is stripped, so "S1.ser" and a second
        // "S1.*" entry collapse into one. Sorting ignores case, so "b" and "A" come out as "A",
        // "b".
        for (File rawDataFile : rawDataFiles) {
            if (!rawDataFile.getName().equals("injection_order.csv") && !rawDataFile.getName().equals(".DS_Store")) {
                rawDataFileNameSet.add(FilenameUtils.removeExtension(rawDataFile.getName()));
            }
        }

        List<String> rawDataFileNameList = new ArrayList<>(rawDataFileNameSet);
        rawDataFileNameList.sort(String.CASE_INSENSITIVE_ORDER);
        return rawDataFileNameList.toArray(new String[0]);
    }

    /**
     * Converts an array of path objects into file object.
     * 
     * @param paths - paths to be converted
     * @return an array of file objects equal to the array of paths.
     */
    public static File[] pathArrayToFileArray(Path[] paths) {
        if (paths == null) {
            return null;
        }

        // Order is kept, so files[i] matches paths[i].
        File[] files = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = paths[i].toFile();
        }

        return files;
    }

    /**
     * Retrieves the path to the folder with raw data files in a project.
     * 
     * @param pathToProject path to the project folder.
     * @return the path to raw data files.
     */
    public static Path getPathToRawDataFiles(Path pathToProject, Batch batch) {
        if (pathToProject == null) {
            return null;
        }

        // The path is built without checking that it exists. The batch must be non-null.
        return pathToProject.resolve(batch.getName()).resolve(FeatureType.RAW_DATA_FILE.getFolderName());
    }

    /**
     * Compare all the minRetTimes and return the smallest one.
     * @param rawDataFiles
     * @return the smallest minRetTime
     */
    public static Double getRawFilesMinRet(List<RawDataFile> rawDataFiles) {
        // An empty list returns Double.MAX_VALUE unchanged.
        Double minRet = Double.MAX_VALUE;
        for (RawDataFile rawDataFile : rawDataFiles) {
            if (rawDataFile.getMinRetTime() < minRet) {
                minRet = rawDataFile.getMinRetTime();
            }
        }
        return minRet;
    }

    /**
     * Compare all the maxRetTime and return the biggest one.
     * @param rawDataFiles
     * @return the biggest maxRetTime
     */
    public static Double getRawFilesMaxRet(List<RawDataFile> rawDataFiles) {
        // An empty list returns Double.MIN_VALUE unchanged.
        Double maxRet = Double.MIN_VALUE;
        for (RawDataFile rawDataFile : rawDataFiles) {
            if (rawDataFile.getMaxRetTime() > maxRet) {
                maxRet = rawDataFile.getMaxRetTime();
            }
        }
        return maxRet;
    }

    /**
     * Compare all the minMz and return the smallest one.
     * @param rawDataFiles
     * @return the smallest minMz.
     */
    public static Double getRawFilesMinMz(List<RawDataFile> rawDataFiles) {
        Double minMz = Double.MAX_VALUE;
        for (RawDataFile rawDataFile : rawDataFiles) {
            if (rawDataFile.getMinMz() < minMz) {
                minMz = rawDataFile.getMinMz();
            }
        }
        return minMz;
    }

    /**
     * Compare all the maxMz and return the biggest one.
     * @param rawDataFiles
     * @return the biggest maxMz.
     */
    public static Double getRawFilesMaxMz(List<RawDataFile> rawDataFiles) {
        Double maxMz = Double.MIN_VALUE;
        for (RawDataFile rawDataFile : rawDataFiles) {
            if (rawDataFile.getMaxMz() > maxMz) {
                maxMz = rawDataFile.getMaxMz();
            }
        }
        return maxMz;
    }

    /**
     * Finds the largest serialized raw data file in a batch, given only the path to the project directory.
     *
     * @param pathToProject - path to the directory of the project where the batch belongs to.
     * @param batchName - name of the batch whose included samples are searched.
     * @return the name of the largest serialized raw data file, or {@code null} if all the samples were removed.
     */
    @Nullable
    public static String findLargestFileName(Path pathToProject, String batchName) {
        if (pathToProject == null) {
            return null;
        }

        // A null batch name means the default batch folder, but the sample lookup still receives
        // the original null name.
        Path pathToRawDataFiles = pathToProject.resolve(batchName == null ? Batch.DEFAULT_BATCH.getName() : batchName).resolve(FeatureType.RAW_DATA_FILE.getFolderName());
        String[] includedSamples = MetaDataUtils.getSamplesFromBatch(pathToProject, batchName);
        String largestFile = null;
        long largestSize = 0;

        // A file counts as included when its name contains any included sample name as a
        // substring. Only a strictly larger size replaces the current pick, so on a tie the first
        // file listed wins and an empty file is never picked. The result is null when no included
        // sample matches, the sample list is null or the folder cannot be read.
        File[] rawDataFiles = pathToRawDataFiles.toFile().listFiles(JAVA_SERIALIZATION_FILTER);
        if (rawDataFiles == null) {
            return null;
        }
        for (File rawDataFile : rawDataFiles) {
            if (includedSamples != null && Arrays.stream(includedSamples).anyMatch(sample -> rawDataFile.getName().contains(sample))) {
                long size = rawDataFile.length();
                if (size > largestSize) {
                    largestSize = size;
                    largestFile = FilenameUtils.removeExtension(rawDataFile.getName());
                }
            }
        }

        return largestFile;
    }

    /**
     * Finds the largest file in a collection of files.
     *
     * @param files     Collection of raw data files
     * @return the largest file in the collection
     */
    public static File findLargestFile(Collection<File> files) {
        // An empty collection throws. Missing files have length 0.
        return files.stream().max(Comparator.comparingLong(File::length)).orElseThrow(() -> new IllegalStateException("Cannot find the largest file"));
    }

    /**
     * Checks if the file is a raw data file and remove the extension.
     * @return the file name without extension if its a raw data file
     *          OR just the file original name if it's not a raw data file.
     */
    public static String removeRawDataFileExtension(String filename) {
        // The extension check ignores case and must sit at the very end. Group 1 is greedy, so
        // "run.1.RAW" gives "run.1" and "notes.txt" comes back unchanged.
        Matcher matcher = RAW_DATA_FILE_PATTERN.matcher(filename);
        if (matcher.matches()) {
            return matcher.group(1);
        }

        return filename;
    }

    /**
     * Finds a serialized feature file of a sample in the default batch.
     * 
     * @param pathToProject - path to the directory of the project where the batch belongs to.
     * @return the serialized file. If the file does not exist,
     * an {@linkplain IllegalStateException} is thrown.
     * @throws IllegalStateException if the file cannot be found in the specified location
     */
    public static File find(@NotNull Path pathToProject, @NotNull FeatureType featureType, @NotNull String sampleName) {
        return find(pathToProject, Batch.DEFAULT_BATCH, featureType, sampleName);
    }

    public static File find(@NotNull Path pathToProject, @NotNull Batch batch, @NotNull FeatureType featureType, @NotNull String sampleName) {
        return find(pathToProject, batch.getName(), featureType, sampleName);
    }

      /**
       * The path is project/batch/feature folder/sample name plus ".ser", and it must already
       * exist. A null sample name falls back to the feature type's own file name, and a null batch
       * falls back to the folder "BATCH000001", whatever the annotations say.
       */
      public static File find(@NotNull Path pathToProject, @NotNull String batch, @NotNull FeatureType featureType, @NotNull String sampleName) {

        if (sampleName == null) {
            sampleName = featureType.getFilename();
        }
        if (batch == null) {
            batch = Batch.DEFAULT_BATCH.getName();
        }

        Path pathToFile = pathToProject.resolve(batch).resolve(featureType.getFolderName()).resolve(sampleName + ".ser");
        File file = pathToFile.toFile();

        if (!file.exists()) {
            throw new IllegalStateException("Cannot find file " + file.getAbsolutePath());
        }

        return file;
    }

    /**
     * Replaces a batch name in the path of a file.
     * 
     * @param batchName - the part of the path to be replaced
     * @param batchNameToBeReplace - the replacement
     * @param file - the file whose path is changed
     * @return the path of the file with the replaced part
     */

    public static String replaceFolderName(String batchName, String batchNameToBeReplace, File file) {
        // This is a literal replacement, not a regex, and it hits every occurrence in the whole
        // path. For example, "/p/B1/x/B1.ser" with "B1" to "B2" gives "/p/B2/x/B2.ser".
        return file.getPath().replace(batchName, batchNameToBeReplace);
    }
    
    
    public static String getADAPBIGVersion() {
        String versionNumber = "";
        try (InputStream inputStream = FileUtils.class.getClassLoader().getResourceAsStream("version.properties");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            // When several lines contain "version", the last one wins, and its value is the text
            // after "version=". If reading fails, the empty string is returned.
            while ((line = reader.readLine()) != null) {
                if (line.contains("version")) {
                    versionNumber = line.split("version=")[1];
                }
            }
        } catch (IOException ignore) {
            LOGGER.warn("Cannot read the ADAP-BIG version");
        }
        
        return versionNumber;

    }
}
